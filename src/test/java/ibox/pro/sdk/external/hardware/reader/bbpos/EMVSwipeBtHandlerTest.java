package ibox.pro.sdk.external.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler.ChipTransactionType;
import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Bluetooth EMVSwipe handler on BBDeviceController's Bluetooth link, through the host's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WisePadReaderHandlerTest.PairedReader.class)
public class EMVSwipeBtHandlerTest {

    /**
     * EMV sale with taps asked for: the reader takes no taps (the request is ignored), so the
     * inserted chip starts the EMV flow, whose online step is not reported as a tap, and the
     * online reply approves it.
     */
    @Test
    public void emvSaleWithoutTap() throws Exception {
        Application app = WisePadReaderHandlerTest.PairedReader.bluetoothApp();
        RecordingReaderListener listener = new RecordingReaderListener();
        EMVSwipeBtHandler handler = new EMVSwipeBtHandler(app, "00:11:22:33:44:55", listener);
        handler.setCurrencyName("RUB");
        handler.start();
        listener.await("init done");
        handler.setAcceptNFC(true);
        handler.startEMVTransaction(ChipTransactionType.SALE, 1.5, "643", 2);
        handler.requestInsertCard();
        listener.await("inserted");
        // the online step is not taken for a tap: no NFC event comes before it; the host gets
        // the reader's online TLV (the card, the amount and currency of the sale)
        assertEquals("online 5A084761739001010010" + "9F0206000000000150" + "5F2A020643", listener.await(""));
        String result = listener.await("emv ");
        handler.stop();
        assertTrue(result, result.startsWith("emv APPROVED"));
    }
}
