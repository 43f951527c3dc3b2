package ibox.pro.sdk.external.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bbpos.bbdevice001.ReaderStandIn;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler.ChipTransactionType;
import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The WisePOS handler on BBDeviceController's serial link: the port is one end of a socat
 * pseudo-terminal pair, the reader stand-in the other.
 */
@RunWith(RobolectricTestRunner.class)
public class WisePosReaderHandlerTest {

    private Process socat;
    private ReaderStandIn reader;
    private WisePosReaderHandler handler;

    @Before
    public void linkReader() throws Exception {
        File dir = Files.createTempDirectory("ttyMT").toFile();
        File port = new File(dir, "port");
        File far = new File(dir, "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
            Thread.sleep(50);
        }
        reader = ReaderStandIn.start(far);
        System.setProperty("serialport.path", port.getPath());
    }

    @After
    public void unlink() {
        if (handler != null) handler.stop();
        System.clearProperty("serialport.path");
        reader.stop();
        socat.destroy();
    }

    /** Open the reader: start() opens the serial link, reads the device info, reports battery and init. */
    @Test
    public void startReadsDeviceInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BBPOS");
        RecordingReaderListener listener = new RecordingReaderListener();
        handler = WisePosReaderHandler.getInstance(app, listener);

        handler.start();
        assertEquals("connected true", listener.await("connected"));
        assertEquals("battery 80", listener.await("battery"));
        assertEquals("init done true", listener.await("init done"));
    }

    /** A handler of its own (not the shared instance) on the linked reader, started and initialised. */
    private void started(RecordingReaderListener listener) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BBPOS");
        handler = new WisePosReaderHandler(app, listener);
        handler.setCurrencyName("RUB");
        handler.start();
        listener.await("init done");
    }

    /**
     * EMV sale: the card check (with its 120 s timeout) finds the chip, the EMV flow starts, the
     * amount is sent, the online reply approves it and the handler reports APPROVED.
     */
    @Test
    public void emvSaleApproved() throws Exception {
        RecordingReaderListener listener = new RecordingReaderListener();
        started(listener);
        handler.startEMVTransaction(ChipTransactionType.SALE, 1.5, "643", 2);
        handler.requestInsertCard();
        listener.await("inserted");
        listener.await("online");
        assertTrue(listener.await("emv ").startsWith("emv APPROVED"));
    }

    /**
     * NFC sale: with only taps accepted the handler starts EMV in tap mode, the amount is sent,
     * the first online request is reported as a tap, the online reply approves it.
     */
    @Test
    public void nfcSaleApproved() throws Exception {
        RecordingReaderListener listener = new RecordingReaderListener();
        started(listener);
        handler.setAcceptNFC(true);
        handler.setAcceptEMV(false);
        handler.setAcceptSwipe(false);
        handler.startNFCTransaction(ChipTransactionType.SALE, 2.5, "643", 2);
        handler.requestInsertCard();
        listener.await("nfc");
        listener.await("online");
        assertTrue(listener.await("emv ").startsWith("emv APPROVED"));
    }

    /** Swipe: the card check returns the swiped track, reported as KSN, track 2 and track 1. */
    @Test
    public void swipeReportsTracks() throws Exception {
        reader.swipedTrack2 = "4111111111111111=2512101";
        RecordingReaderListener listener = new RecordingReaderListener();
        started(listener);
        handler.startEMVTransaction(ChipTransactionType.SALE, 1.5, "643", 2);
        handler.requestInsertCard();
        assertEquals("swiped FFFF9876543210E00002" + "34313131313131313131313131313131"
                + "3D32353132313031;", listener.await("swiped"));
    }

    /** PIN entry on the reader's keypad: asked for, then the entered PIN comes back as KSN and PIN block. */
    @Test
    public void pinEntered() throws Exception {
        RecordingReaderListener listener = new RecordingReaderListener();
        started(listener);
        handler.requestPin();
        listener.await("pin request");
        assertEquals("pin FFFF9876543210E00001" + "41234FFFFFFFFFFF", listener.await("pin F"));
    }
}
