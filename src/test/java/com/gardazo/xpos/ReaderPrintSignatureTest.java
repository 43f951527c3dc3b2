package com.gardazo.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PrinterStandIn;

/**
 * Printing through the reader and capturing the cardholder's signature, over the UART link: the
 * serial port is one end of a socat pseudo-terminal pair, the stand-in reader with printer and
 * signature pad the other.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPrintSignatureTest {

    /**
     * Kept so unlink can end the pseudo-terminal pair by destroying the process.
     */
    private static Process socat;
    private static PrinterStandIn reader;

    @BeforeClass
    public static void linkReader() throws Exception {
        File dir = Files.createTempDirectory("uart").toFile();
        File port = new File(dir, "ttyS1");
        File far = new File(dir, "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        // Up to 100 polls of 50 ms, about five seconds, for socat to create both links; if they
        // never appear the loop just ends and opening the far end below throws.
        for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
            Thread.sleep(50);
        }
        reader = new PrinterStandIn(new FileInputStream(far), new FileOutputStream(far));
        Thread t = new Thread(reader);
        t.setDaemon(true);
        t.start();
        System.setProperty("serialport.path", port.getPath());
    }

    @AfterClass
    public static void unlink() {
        System.clearProperty("serialport.path");
        socat.destroy();
    }

    /**
     * One-shot latches mark each callback the tests wait for; the fields are volatile so the test
     * thread sees values written by whichever thread calls back.
     */
    static class Listener implements QPOSService.QPOSServiceListener {
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch printed = new CountDownLatch(1);
        final CountDownLatch signed = new CountDownLatch(1);
        volatile boolean printOk;
        volatile String printState;
        volatile byte[] signature;
        volatile QPOSService.Error error;

        @Override
        public void onError(QPOSService.Error e) {
            error = e;
        }

        @Override
        public void onRequestNoQposDetected() {
            // A missing reader is recorded as UNKNOWN so it shows in the print assertion's
            // message.
            error = QPOSService.Error.UNKNOWN;
        }

        @Override
        public void onRequestQposConnected() {
            connected.countDown();
        }

        @Override
        public void onQposReturnPrintResult(boolean isSuccess, String result) {
            printOk = isSuccess;
            printState = result;
            printed.countDown();
        }

        @Override
        public void onRequestSignatureResult(byte[] data) {
            signature = data;
            signed.countDown();
        }
    }

    /** The service takes the next request once the one before has ended. */
    private static void idle(MPOSService pos) throws InterruptedException {
        // Returns silently after 100 polls of 50 ms, so a trade that never ends surfaces as the
        // next await timing out.
        for (int i = 0; i < 100 && pos.isTradeFlag(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void imageIsPrintedAndSignatureReachesListener() throws Exception {
        MPOSService pos = MPOSService.getInstance(RuntimeEnvironment.getApplication(), QPOSService.CommunicationMode.UART);
        Listener listener = new Listener();
        pos.initListener(listener);
        pos.openUart();
        assertTrue("connected", listener.connected.await(10, TimeUnit.SECONDS));
        idle(pos);

        // two rows of 48 bytes
        StringBuilder image = new StringBuilder();
        for (int i = 0; i < 96; i++) {
            image.append(i % 2 == 0 ? "FF" : "00");
        }
        // The hex strings 0030 and 0002 are 48 and 2, the row width and row count of the image
        // above.
        pos.doPrintInfo(10, "0x01", "0030", "0002", image.toString(), "", "", "", "", "", "", "", "", "", "");
        assertTrue("print result, error " + listener.error, listener.printed.await(20, TimeUnit.SECONDS));
        assertTrue(listener.printOk);
        assertEquals("Normal", listener.printState);
        assertEquals(96, reader.getBitmapBytes());

        idle(pos);
        byte[] drawn = {0x00, 0x3C, 0x42, 0x3C};
        reader.setSignature(drawn);
        pos.signature();
        assertTrue("signature", listener.signed.await(20, TimeUnit.SECONDS));
        assertArrayEquals(drawn, listener.signature);
        pos.closeUart();
    }

    /** An image chunk the reader refuses ends the print with a failed result. */
    @Test
    public void refusedImageChunkReportsTheFailedPrint() throws Exception {
        MPOSService pos = MPOSService.getInstance(RuntimeEnvironment.getApplication(), QPOSService.CommunicationMode.UART);
        Listener listener = new Listener();
        pos.initListener(listener);
        pos.openUart();
        assertTrue("connected", listener.connected.await(10, TimeUnit.SECONDS));
        idle(pos);

        // 50 rows of 48 bytes go out in two chunks; the reader refuses the first
        StringBuilder image = new StringBuilder();
        // 2400 bytes at 48 per row, the 50 rows that 0032 gives in hex below.
        for (int i = 0; i < 50 * 48; i++) {
            image.append("FF");
        }
        reader.setImageResult(1);
        try {
            pos.doPrintInfo(10, "0x01", "0030", "0032", image.toString(), "", "", "", "", "", "", "", "", "", "");
            assertTrue("print result, error " + listener.error, listener.printed.await(20, TimeUnit.SECONDS));
            assertFalse(listener.printOk);
        } finally {
            reader.setImageResult(0);
        }
        idle(pos);
        pos.closeUart();
    }
}
