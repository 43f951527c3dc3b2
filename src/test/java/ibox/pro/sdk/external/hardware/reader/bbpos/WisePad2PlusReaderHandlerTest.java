/*
 * Checks WisePad2PlusReaderHandler's printing over the Bluetooth link that
 * WisePadReaderHandlerTest.PairedReader shadows. Each test starts the handler and waits for "init
 * done" before printing. printText blocks until the reader answers, and those answers arrive on
 * the main looper. So printText runs on its own thread through a FutureTask while the test thread
 * keeps idling the main looper. The @After method stops the handler so no link outlives its test.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.Layout;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The WisePad 2 Plus handler's printer, on BBDeviceController's Bluetooth link through the host's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WisePadReaderHandlerTest.PairedReader.class)
public class WisePad2PlusReaderHandlerTest {

    /**
     * Stays null if a test fails before started(), which is why unlink checks it before calling
     * stop.
     */
    private WisePad2PlusReaderHandler handler;

    @After
    public void unlink() {
        if (handler != null) handler.stop();
    }

    /** The handler on the linked reader, started and initialised. */
    private void started() throws Exception {
        Application app = WisePadReaderHandlerTest.PairedReader.bluetoothApp();
        RecordingReaderListener listener = new RecordingReaderListener();
        handler = new WisePad2PlusReaderHandler(app, "00:11:22:33:44:55", listener);
        handler.start();
        // Blocks until the listener records "init done", so printing never starts before the
        // handler is initialised.
        listener.await("init done");
    }

    /**
     * printText blocks until the printer answers: it runs off the main looper, which carries the
     * reader's callbacks.
     */
    private PaymentController.PrintResult print(String text) throws Exception {
        FutureTask<PaymentController.PrintResult> print = new FutureTask<>(
                () -> handler.printText(text, Layout.Alignment.ALIGN_NORMAL));
        new Thread(print).start();
        // Allows the print 5 seconds. Each round idles the main looper so the reader's callbacks
        // get delivered, and the final get throws if the print has still not finished after one
        // more second.
        long end = System.currentTimeMillis() + 5000;
        while (!print.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return print.get(1, TimeUnit.SECONDS);
    }

    /**
     * Printing: printText renders the text as one image, starts the print job, sends the receipt
     * when the reader asks for it and returns the reader's print result.
     */
    @Test
    public void printTextPrints() throws Exception {
        started();
        assertEquals(PaymentController.PrintResult.SUCCESS, print("SALE  1.50 RUB\nAPPROVED"));
    }

    /** Out of paper: the reader refuses the print, and printText says no paper (not a printer error). */
    @Test
    public void printWithoutPaperSaysNoPaper() throws Exception {
        started();
        // Set after started() and before the print, so it is this print that meets the empty
        // paper.
        WisePadReaderHandlerTest.PairedReader.standIn.paperOut = true;
        assertEquals(PaymentController.PrintResult.NO_PAPER, print("REFUND  2.00 RUB"));
    }

    /** The reader is stopped while printText waits for the printer: printText ends with a printer error. */
    @Test
    public void stopDuringPrintEndsPrint() throws Exception {
        started();
        // Clears what start-up left on the main looper, so the wait below ends only when
        // printText's own work reaches it.
        ShadowLooper.idleMainLooper();
        FutureTask<PaymentController.PrintResult> print = new FutureTask<>(
                () -> handler.printText("SALE  1.50 RUB", Layout.Alignment.ALIGN_NORMAL));
        new Thread(print).start();
        long end = System.currentTimeMillis() + 5000;
        // Waits, without running anything, until the main looper has pending work, which shows
        // printText is now waiting on the reader.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Called while the print's callbacks are still queued, so printText must end without a
        // normal print result.
        handler.stop();
        end = System.currentTimeMillis() + 5000;
        while (!print.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(PaymentController.PrintResult.PRINTER_ERROR, print.get(1, TimeUnit.SECONDS));
    }
}
