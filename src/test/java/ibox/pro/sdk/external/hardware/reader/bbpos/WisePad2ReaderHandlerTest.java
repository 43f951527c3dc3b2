/*
 * Runs WisePad2ReaderHandler through EMV sales over the Bluetooth link that
 * WisePadReaderHandlerTest.PairedReader shadows. Each test builds the handler, starts it and waits
 * for "init done" on a RecordingReaderListener. It then starts a sale of 1.5 and asks for the card
 * to be inserted. Progress is read in order as strings from the listener's await calls, each
 * blocking until a matching entry is recorded. The second test runs the same sale under a locale
 * that writes decimals with a comma.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler.ChipTransactionType;
import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The WisePad 2 handler on BBDeviceController's Bluetooth link, through the host's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WisePadReaderHandlerTest.PairedReader.class)
public class WisePad2ReaderHandlerTest {

    /**
     * EMV sale: the card request starts the EMV flow at once (multi-input reader), whose processing
     * display reports the inserted card, the amount the reader asks for is sent (the stand-in goes
     * online only with it), the reader asks for online processing; the result is reported once the
     * reader shows its thank-you.
     */
    @Test
    public void emvSaleEndsApproved() throws Exception {
        Application app = WisePadReaderHandlerTest.PairedReader.bluetoothApp();
        RecordingReaderListener listener = new RecordingReaderListener();
        WisePad2ReaderHandler handler = new WisePad2ReaderHandler(app, "00:11:22:33:44:55", listener, false);
        // Set before start, so the handler has it for the whole sale.
        handler.setCurrencyName("RUB");
        handler.start();
        listener.await("init done");

        handler.setAcceptNFC(true);
        // The sale must be started before requestInsertCard, whose card request then runs on this
        // transaction's amount and codes.
        handler.startEMVTransaction(ChipTransactionType.SALE, 1.5, "643", 2);
        handler.requestInsertCard();
        // The awaits run in the flow's order: the inserted card, then the online request, then the
        // final result line starting with "emv ".
        listener.await("inserted");
        listener.await("online");
        String result = listener.await("emv ");
        handler.stop();
        // The message of a failed assertion shows the full result line.
        assertTrue(result, result.startsWith("emv APPROVED"));
    }

    /** A phone whose locale writes decimals with a comma: the reader still gets 1.50 and goes online. */
    @Test
    public void amountInCommaLocaleReachesReader() throws Exception {
        Locale locale = Locale.getDefault();
        // ru_RU writes 1.5 as "1,5". The previous default is restored in the finally block so
        // other tests keep their locale.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            Application app = WisePadReaderHandlerTest.PairedReader.bluetoothApp();
            RecordingReaderListener listener = new RecordingReaderListener();
            WisePad2ReaderHandler handler = new WisePad2ReaderHandler(app, "00:11:22:33:44:55", listener, false);
            handler.start();
            listener.await("init done");

            handler.startEMVTransaction(ChipTransactionType.SALE, 1.5, "643", 2);
            handler.requestInsertCard();
            String online = listener.await("online");
            handler.stop();
            // The online request must carry the amount as the digits 000000000150 with no
            // separator, the same form as under a period locale.
            assertTrue(online, online.contains("9F0206000000000150"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
