package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ReaderStandIn;

/**
 * The console demos' jobs run over the serial port "COM4", which a socat pseudo-terminal pair
 * links to the card-reader stand-in.
 */
public class ConsoleDemoJobsTest {

    private static Process socat;

    @BeforeClass
    public static void linkReader() throws Exception {
        File dir = Files.createTempDirectory("com4").toFile();
        // RXTX locks a port by its file name (/var/lock/LCK..NAME, a short name): the link is named
        // after this JVM, so that test runs beside this one (other JVMs) don't hold its lock
        File com4 = new File(dir, "COM" + ProcessHandle.current().pid());
        File reader = new File(dir, "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + com4, "pty,raw,echo=0,link=" + reader)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(com4.exists() && reader.exists()); i++) {
            Thread.sleep(50);
        }
        Thread standIn = new Thread(new ReaderStandIn(new FileInputStream(reader), new FileOutputStream(reader)));
        standIn.setDaemon(true);
        standIn.start();
        System.setProperty("xpos.port.COM4", com4.getPath());
    }

    @AfterClass
    public static void unlink() {
        socat.destroy();
    }

    @After
    public void freePort() {
        SerialTransport.getInstance().close();
    }

    static String runPrinting(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void tradePrintsTheSwipedCard() {
        String out = runPrinting(() -> DemoApp.main(new String[0]));
        assertTrue(out, out.contains("swipe card result"));
        assertTrue(out, out.contains("maskedPAN: 622848*********0018"));
        assertTrue(out, out.contains("expiryDate: 2912"));
        assertTrue(out, out.contains("cardHolderName: ZHANG/SAN"));
        assertTrue(out, out.contains("track2Length: 34"));
        assertTrue(out, out.contains("encTrack2: 363232383438303430323536343839303031383D3239313232323030303030303030"));
        assertTrue(out, out.trim().endsWith("true"));
    }

    @Test
    public void tradeWithNoAmountYetAsksTheListenerForIt() {
        Service service = new Service();
        assertTrue(service.openUart("COM4"));
        service.setListener(new DemoApp().new DemoListener() {
            @Override
            public void onRequestSetAmount() {
                service.setAmount("100", "", "156", Service.TransactionType.GOODS);
            }
        });
        String out = runPrinting(() -> System.out.println(service.doTrade(20)));
        assertTrue(out, out.contains("maskedPAN: 622848*********0018"));
        assertTrue(out, out.trim().endsWith("true"));
    }

    @Test
    public void withNoReaderOnTheLineTheDemoPrintsFail() {
        String linked = System.getProperty("xpos.port.COM4");
        System.setProperty("xpos.port.COM4", linked + "-unlinked");
        try {
            String out = runPrinting(() -> ConsoleDemo.main(new String[0]));
            assertTrue(out, out.trim().endsWith("fail"));
        } finally {
            System.setProperty("xpos.port.COM4", linked);
        }
    }

    @Test
    public void getPinReturnsThePinBlockForTheCard() throws Exception {
        TradeDemo demo = new TradeDemo();
        assertTrue(demo.openDevice());
        String out = runPrinting(() -> demo.getPin(1, 0, 6, "请输入密码", "6228480402564890026", "", 20));
        assertTrue(out, out.contains("success"));
        Field f = TradeDemo.class.getDeclaredField("service");
        f.setAccessible(true);
        Hashtable<String, String> pin = ((Service) f.get(demo)).getPinResult();
        // ISO 9564 format 0 of PIN 123456 and the card's 12 digits 040256489002 (the GBK prompt
        // before them counted in GBK bytes)
        assertEquals("06123054A9B76FFD", pin.get("pinBlock"));
        assertEquals(20, pin.get("pinKsn").length());
    }

    @Test
    public void ipekKeysAreTakenWithTheirCheckValuesAndCloseFreesThePort() {
        Service service = new Service();
        assertTrue(service.openUart("COM4"));
        // the key 1111111111111111 2222222222222222 under the reader's master key, and its check value
        String ksn = "FFFF9876543210E00000", ipek = "9B3A7B883A100F73B4ABA2BB791C50E7", kcv = "D2B91C0000000000";
        assertTrue(service.doUpdateIPEKOperation("00", ksn, ipek, kcv, ksn, ipek, kcv, ksn, ipek, kcv));
        assertFalse(service.doUpdateIPEKOperation("00", ksn, ipek, kcv, ksn, ipek, kcv, ksn, ipek, "D2B91D0000000000"));
        service.closeUart();
        assertTrue(service.openUart("COM4"));
    }
}
