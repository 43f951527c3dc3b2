package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import standin.CardBoardStandIn;
import standin.ReaderStandIn;

/**
 * The terminal's own card-reader board (the "good" UART mode): the reader's serial line and the
 * board's (/dev/ttyS3) are each one end of a socat pseudo-terminal pair, the reader stand-in and
 * the board stand-in the other.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleDisplayTest {

    private static Process readerLine;
    private static Process boardLine;
    private static CardBoardStandIn board;

    private static Process link(File port, File far) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
            Thread.sleep(50);
        }
        return socat;
    }

    private static void start(Runnable standIn) {
        Thread t = new Thread(standIn);
        t.setDaemon(true);
        t.start();
    }

    @BeforeClass
    public static void linkBoard() throws Exception {
        File dir = Files.createTempDirectory("board").toFile();
        File reader = new File(dir, "reader");
        readerLine = link(new File(dir, "ttyS1"), reader);
        start(new ReaderStandIn(new FileInputStream(reader), new FileOutputStream(reader)));
        File far = new File(dir, "board");
        boardLine = link(new File(dir, "ttyS3"), far);
        board = new CardBoardStandIn(new FileInputStream(far), new FileOutputStream(far));
        start(board);
        System.setProperty("serialport.path", new File(dir, "ttyS1").getPath());
        System.setProperty("serialport.path./dev/ttyS3", new File(dir, "ttyS3").getPath());
    }

    @AfterClass
    public static void unlink() {
        System.clearProperty("serialport.path");
        System.clearProperty("serialport.path./dev/ttyS3");
        readerLine.destroy();
        boardLine.destroy();
    }

    /** A trade over the UART in which the board reads a swipe with the given track 2. */
    private static ReaderLink.Callbacks swipeOnTheBoard(final String track2) throws Exception {
        ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks() {
            @Override
            public void onRequestWaitingUser() {
                board.swipeCard("B6228480402564890018^ZHANG/SAN^2912220", track2, "");
            }
        };
        MPOSService pos = ReaderLink.service(QPOSService.CommunicationMode.UART_GOOD, callbacks);
        pos.openUart();
        pos.doTrade(10);

        ReaderLink.await(callbacks.traded, "trade result");
        pos.closeUart();
        return callbacks;
    }

    @Test
    public void cardSwipedOnTheBoardReachesOnDoTradeResult() throws Exception {
        ReaderLink.Callbacks callbacks = swipeOnTheBoard("6228480402564890018=2912220");
        assertEquals(QPOSService.DoTradeResult.MCR, callbacks.result);
        assertEquals("622848*********0018", callbacks.card.get("maskedPAN"));
        assertEquals("ZHANG/SAN", callbacks.card.get("cardholderName"));
        assertEquals("2912", callbacks.card.get("expiryDate"));
        assertEquals("220", callbacks.card.get("serviceCode"));
    }

    /** A swipe misread so that track 2 holds no separator ends the trade with NONE. */
    @Test
    public void swipeWithoutTrack2SeparatorEndsTheTradeWithNone() throws Exception {
        assertEquals(QPOSService.DoTradeResult.NONE, swipeOnTheBoard("62284804025648900182912220").result);
    }

    /** A track 2 cut short after its separator still gives the card, with what the track holds. */
    @Test
    public void swipeWithTrack2CutAfterTheSeparatorReachesOnDoTradeResult() throws Exception {
        ReaderLink.Callbacks callbacks = swipeOnTheBoard("6228480402564890018=29");
        assertEquals(QPOSService.DoTradeResult.MCR, callbacks.result);
        assertEquals("29", callbacks.card.get("expiryDate"));
    }

    /** Callbacks that note the board's wait for a card and a card timeout. */
    private static class CardWait extends ReaderLink.Callbacks {
        final CountDownLatch waiting = new CountDownLatch(1);
        final CountDownLatch timedOut = new CountDownLatch(1);

        @Override
        public void onRequestWaitingUser() {
            waiting.countDown();
        }

        @Override
        public void onError(QPOSService.Error error) {
            if (error == QPOSService.Error.CMD_TIMEOUT) {
                timedOut.countDown();
            }
        }
    }

    /** A wait of a minute or more for the card ends with the card timeout once it has passed. */
    @Test
    public void boardTradeOfAMinuteTimesOut() throws Exception {
        CardWait callbacks = new CardWait();
        MPOSService pos = ReaderLink.service(QPOSService.CommunicationMode.UART_GOOD, callbacks);
        pos.openUart();
        pos.doTrade(60);
        ReaderLink.await(callbacks.waiting, "waiting for the card");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        assertTrue("card timeout", callbacks.timedOut.await(10, TimeUnit.SECONDS));
        // the wait ends with no card read
        ReaderLink.await(callbacks.traded, "trade result");
        pos.closeUart();
    }

    /** A trade cancelled while the board waits for a card ends its wait: no card timeout follows. */
    @Test
    public void cancelledBoardTradeStopsWaitingForTheCard() throws Exception {
        CardWait callbacks = new CardWait();
        MPOSService pos = ReaderLink.service(QPOSService.CommunicationMode.UART_GOOD, callbacks);
        pos.openUart();
        pos.doTrade(2);
        ReaderLink.await(callbacks.waiting, "waiting for the card");
        pos.cancelTrade();
        // the wait polls once a second and its timeout runs on the (paused) clock: the clock is
        // moved past it once the wait has ended (the board's reader no longer busy), or after 10 s
        // of a wait that goes on, which then reports the timeout
        for (int i = 0; i < 200 && pos.console.cardReader.uart.isBusy(); i++) {
            Thread.sleep(50);
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertFalse("card timeout after the cancel", callbacks.timedOut.await(3, TimeUnit.SECONDS));
        pos.closeUart();
        // the cancel stays raised for every reader link (static) until the service next connects
        pos.resetCancelTradeFlag();
    }

    /** A chip on the board goes to the EMV kernel, which takes an amount of ten digits as the reader does (six bytes). */
    @Test
    @Config(shadows = ShadowA01Kernel.class, instrumentedPackages = "com.gardazo.xpos.A01Kernel")
    public void chipTradeOnTheBoardGivesTheKernelAnAmountOfTenDigits() throws Exception {
        final AtomicReference<QPOSService.Error> error = new AtomicReference<>();
        ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks() {
            @Override
            public void onRequestSetAmount() {
                service.setAmount("1234567890", "", "156", QPOSService.TransactionType.GOODS);
            }

            @Override
            public void onDoTradeResult(QPOSService.DoTradeResult r, Hashtable<String, String> decodeData) {
                service.doEmvApp(QPOSService.EmvOption.START);
            }

            @Override
            public void onError(QPOSService.Error e) {
                error.set(e);
            }
        };
        ShadowA01Kernel.amount = null;
        board.insertChipCard(true);
        try {
            MPOSService pos = ReaderLink.service(QPOSService.CommunicationMode.UART_GOOD, callbacks);
            pos.openUart();
            ReaderLink.await(callbacks.connected, "connected");
            pos.doTrade(10);
            for (int i = 0; i < 400 && ShadowA01Kernel.amount == null && error.get() == null; i++) {
                Thread.sleep(50);
            }
            assertEquals(null, error.get());
            assertEquals("FF1234567890", ShadowA01Kernel.amount);
            pos.closeUart();
        } finally {
            board.insertChipCard(false);
        }
    }
}
