package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardBoardStandIn;

/**
 * The terminal's own card-reader board (the by-goods trade): the board's serial line is one end of
 * a socat pseudo-terminal pair, the board stand-in the other.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleDisplayTest {

    private static Process socat;
    private static CardBoardStandIn board;

    @BeforeClass
    public static void linkBoard() throws Exception {
        File dir = Files.createTempDirectory("board").toFile();
        File port = new File(dir, "ttyS3");
        File far = new File(dir, "board");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
            Thread.sleep(50);
        }
        board = new CardBoardStandIn(new FileInputStream(far), new FileOutputStream(far));
        Thread t = new Thread(board);
        t.setDaemon(true);
        t.start();
        System.setProperty("serialport.path", port.getPath());
    }

    @AfterClass
    public static void unlink() {
        System.clearProperty("serialport.path");
        socat.destroy();
    }

    private volatile QPOSService.DoTradeResult result;
    private volatile Hashtable<String, String> card;

    @Test
    public void cardSwipedOnTheBoardReachesOnDoTradeResult() {
        MPOSService pos = MPOSService.getInstance(RuntimeEnvironment.getApplication(), QPOSService.CommunicationMode.UART);
        pos.initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onDoTradeResult(QPOSService.DoTradeResult r, Hashtable<String, String> decodeData) {
                result = r;
                card = decodeData;
            }
        });
        pos.setWaitingForCard(true);
        board.swipeCard("B6228480402564890018^ZHANG/SAN^2912220", "6228480402564890018=2912220", "");

        boolean swiped = pos.console.startTrade(null, "100", 10, "", "", "", "", 0,
                QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD, "00", "156", "");

        assertTrue(swiped);
        assertEquals(QPOSService.DoTradeResult.MCR, result);
        assertEquals("6228480402564890018", card.get("maskedPAN"));
        assertEquals("ZHANG/SAN", card.get("cardholderName"));
        assertEquals("2912", card.get("expiryDate"));
        assertEquals("220", card.get("serviceCode"));
    }
}
