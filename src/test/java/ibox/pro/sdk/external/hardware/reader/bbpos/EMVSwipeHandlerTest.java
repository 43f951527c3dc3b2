package ibox.pro.sdk.external.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.codec.AudioReaderStandIn;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler.ChipTransactionType;
import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio-jack handler on BBDeviceController's audio link (codec EmvSwipeController): the
 * reader is plugged in and pulled out by the headset broadcasts the platform sends.
 */
@RunWith(RobolectricTestRunner.class)
public class EMVSwipeHandlerTest {
    private EMVSwipeHandler handler;

    @After
    public void stop() {
        if (handler != null) handler.stop();
    }

    private static void plug(Application app, int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
    }

    private RecordingReaderListener startPlugged(Application app) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordingReaderListener listener = new RecordingReaderListener();
        handler = new EMVSwipeHandler(app, listener, null);
        // The shared controller keeps the audio link of an earlier test's application (one per
        // test here, one per process on a device): a fresh one listens for this application's plugs.
        handler.deviceController.releaseBBDeviceController();
        BBDeviceController.getInstance(app, handler);
        handler.start();
        handler.setSimpleOnConnected(true);
        plug(app, 1);
        listener.await("connected true");
        return listener;
    }

    /**
     * Auto-config: started on the plugged reader, the calibration reports its progress; the
     * reader pulled out meanwhile ends it with an auto-config error.
     */
    @Test
    public void autoConfigEndsWithErrorWhenReaderIsPulledOut() throws Exception {
        try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
            Application app = RuntimeEnvironment.getApplication();
            RecordingReaderListener listener = startPlugged(app);
            listener.await("init done");
            handler.startAutoConfig();
            assertEquals("config 0.0", listener.await("config"));
            plug(app, 0);
            assertEquals("connected false", listener.await("connected"));
            assertEquals("config error", listener.await("config"));
        }
    }

    /**
     * A reader on the jack (the audio stand-in): plugging it in connects, its device information
     * reports the battery and ends the init; auto-config finds the current settings working, after
     * which the handler checks the reader again.
     */
    @Test
    public void pluggedReaderInitsAndAutoConfigKeepsDefaultSettings() throws Exception {
        try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
            RecordingReaderListener listener = startPlugged(RuntimeEnvironment.getApplication());
            assertEquals("battery 80", listener.await("battery"));
            assertEquals("init done true", listener.await("init done"));
            handler.startAutoConfig();
            assertEquals("config 0.0", listener.await("config"));
            assertEquals("config done null true", listener.await("config done"));
            // with the default settings kept, the handler checks the reader is there again
            assertEquals("connected true", listener.await("connected"));
        }
    }

    /**
     * A swipe: the card asked for, the reader waits for it; the swiped card's KSN reaches the
     * listener with its encTrack2 and encTrack1, which a card block of format 0x16 leaves empty
     * (it carries the tracks as one block, encTracks, which the handler does not pass on).
     */
    @Test
    public void swipedCardReachesListener() throws Exception {
        try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
            RecordingReaderListener listener = startPlugged(RuntimeEnvironment.getApplication());
            listener.await("init done");
            handler.requestInsertCard();
            listener.await("waiting");
            reader.swipe();
            assertEquals("swiped FFFF9876543210E00001;", listener.await("swiped"));
        }
    }

    /**
     * EMV sale: the inserted chip starts the EMV flow; amount, terminal time and the online reply
     * go to the reader, which approves; its batch data comes with the result.
     */
    @Test
    public void emvSaleIsApproved() throws Exception {
        try (AudioReaderStandIn reader = new AudioReaderStandIn()) {
            RecordingReaderListener listener = startPlugged(RuntimeEnvironment.getApplication());
            listener.await("init done");
            handler.setCurrencyName("RUB");
            handler.startEMVTransaction(ChipTransactionType.SALE, 1.5, "643", 2);
            handler.requestInsertCard();
            listener.await("waiting");
            reader.insert();
            listener.await("inserted");
            assertEquals("online 5A084761730000000010", listener.await("online"));
            assertEquals("emv APPROVED 9F270140", listener.await("emv"));
        }
    }
}
