package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import standin.PrinterStandIn;

/**
 * Printing over the K7 UART: the serial port is a socat pseudo-terminal pair whose far end is the
 * printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    private static Process socat;
    private static PrinterStandIn printer;

    @BeforeClass
    public static void linkPrinter() throws Exception {
        File dir = Files.createTempDirectory("k7").toFile();
        File port = new File(dir, "ttyK7");
        File far = new File(dir, "printer");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        // Waits at most 100 × 50 ms = 5 s for both links. If they never appear the loop just ends,
        // and opening the far end below then fails with FileNotFoundException.
        for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
            Thread.sleep(50);
        }
        printer = new PrinterStandIn(new FileInputStream(far), new FileOutputStream(far));
        Thread t = new Thread(printer);
        t.setDaemon(true);
        t.start();
        System.setProperty("serialport.path", port.getPath());
    }

    @AfterClass
    public static void unlink() {
        // Cleared so a later class can link its own pair under the same property.
        System.clearProperty("serialport.path");
        socat.destroy();
    }

    @Test
    public void gbkTextIsPrintedLineByLineAndMissingPaperIsReported() {
        int state = VposPrinter.getInstance().printGbkText("商户名称: 测试\nAMOUNT 1.00", 5);
        assertEquals(VposPrinter.SUCCESS, state);
        // containsAll, not equals, because lines from earlier tests stay recorded. The newline
        // split the text into these two lines.
        assertTrue(printer.getLines().containsAll(Arrays.asList("商户名称: 测试", "AMOUNT 1.00")));
        assertTrue(printer.getJobs() >= 1);

        printer.setPaper(false);
        assertEquals(VposPrinter.NO_PAPER, VposPrinter.getInstance().printGbkText("x", null));
        printer.setPaper(true);
    }

    @Test
    public void printerHelperPrintsOverTheChannelItIsGiven() {
        PinpadVpos k7 = PinpadVpos.getInstance();
        k7.openConnection();
        try {
            assertEquals(PrinterHelper.SUCCESS, new PrinterHelper().printText(k7, "TOTAL 2.00", null));
            assertTrue(printer.getLines().contains("TOTAL 2.00"));
        } finally {
            k7.close();
        }
    }

    @Test
    public void textAfterAPictureOfSeveralRowsAFrameIsPrintedAsText() {
        // Baseline for the cumulative bitmap counter.
        int bitmap = printer.getBitmapBytes();
        PinpadVpos k7 = PinpadVpos.getInstance();
        k7.openConnection();
        try {
            // 165 rows of 26 bytes go out 16 rows a frame; lines of text follow
            new PrinterHelper().printPicture(k7, new byte[165 * 26]);
            assertEquals(165 * 26, printer.getBitmapBytes() - bitmap);
            // new char[16] holds 16 NUL characters; replacing each with 一 gives the 16-character
            // line expected after the picture.
            assertTrue(printer.getLines().contains(new String(new char[16]).replace("\0", "一")));
        } finally {
            k7.close();
        }
    }

    @Test
    public void pictureOfOtherHeightIsPrintedWhole() {
        int bitmap = printer.getBitmapBytes();
        PinpadVpos k7 = PinpadVpos.getInstance();
        k7.openConnection();
        try {
            // 40 rows of 26 bytes: two frames of 16 rows, then 8
            new PrinterHelper().printPicture(k7, new byte[40 * 26]);
            // 40 × 26 = 1040 bytes must all arrive, including the short last frame.
            assertEquals(40 * 26, printer.getBitmapBytes() - bitmap);
        } finally {
            k7.close();
        }
    }

    @Test
    public void testPageCarriesItsPicture() {
        int bitmap = printer.getBitmapBytes(), jobs = printer.getJobs();
        // 165 rows of 26 bytes
        VposPrinter.getInstance().printTestPage(new byte[165 * 26]);
        assertEquals(165 * 26, printer.getBitmapBytes() - bitmap);
        // One test page counts as exactly one job.
        assertEquals(jobs + 1, printer.getJobs());
    }

    @Test
    public void testPageOfATallerPictureCarriesItWhole() {
        int bitmap = printer.getBitmapBytes();
        // 200 × 26 = 5200 bytes, all of which must arrive although the picture is taller than 165
        // rows.
        VposPrinter.getInstance().printTestPage(new byte[200 * 26]);
        assertEquals(200 * 26, printer.getBitmapBytes() - bitmap);
    }
}
