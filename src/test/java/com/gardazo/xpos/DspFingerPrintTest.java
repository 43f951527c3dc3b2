/*
 * Runs the DspFingerPrint facade over a Robolectric Bluetooth socket. A class-wide watcher thread
 * notices each socket that ConnectThread opens and attaches a FingerModuleStandIn to it, copying
 * every byte the SDK writes into sent. Before each test, connect links the singleton facade to
 * ADDRESS with a listener that answers amount requests from the amount and currency fields and
 * pushes every other callback into results. Callbacks go through a Handler on the main looper, so
 * results only fill while the test thread idles that looper, which next and awaitOnMainLooper do
 * in 50 ms steps. The trade tests listen on the QPOSService listener instead, and the last test
 * checks the AES helpers without any link.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.gardazo.xpos.bluetoothUtil.BluetoothTools;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;

import standin.FingerModuleStandIn;

/**
 * The fingerprint facade over Bluetooth: the reader stand-in (with its fingerprint module)
 * answers on the RFCOMM socket the SDK opens; each callback lands in {@code results}.
 */
@RunWith(RobolectricTestRunner.class)
public class DspFingerPrintTest {

    /**
     * The one address every test links to, both in connect and when relinking after the reader
     * drops the link.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Holds callbacks in arrival order: strings, Error values, Booleans and Hashtables, so callers
     * cast what next returns. It is an instance field, so each test starts with an empty queue,
     * and connect clears it again after the reset.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * getInstance hands back the same object for the same mode, so every test and stopServing work
     * on one facade; only its listener and context are set again per test.
     */
    private DspFingerPrint dsp;
    /** The amount and currency the app gives when the trade asks for them. */
    private String amount = "100", currency = "156";

    /** Starts the reader stand-in on each RFCOMM socket the SDK opens while this class runs. */
    private static Thread reader;
    /** Every byte the SDK has sent to the reader. */
    private static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private static void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket link = shadowOf(socket);
        InputStream fromSdk = new FilterInputStream(link.getOutputStreamSink()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                // A read of -1 at end of stream adds nothing to the copy.
                if (b >= 0) {
                    sent.write(b);
                }
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                // Only the n bytes actually read are copied, starting at off, so a short read
                // never copies stale buffer contents.
                if (n > 0) {
                    sent.write(buf, off, n);
                }
                return n;
            }
        };
        Thread t = new Thread(new FingerModuleStandIn(fromSdk, link.getInputStreamFeeder()));
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopServing() {
        // drops the link as an app does when it is done, so a later class that links to the same
        // address does not find this class's socket still connected
        DspFingerPrint.getInstance(DspFingerPrint.CommunicationMode.BLUETOOTH).disconnectBT();
        reader.interrupt();
    }

    @Before
    public void connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The watcher is static, so it starts in the first test and later tests reuse it. Before
        // it starts, the shared socket field and the connect state are cleared, so a socket left
        // by earlier code is not served as this class's link.
        if (reader == null) {
            ConnectThread.socket = null;
            BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.NOCONNECT);
            reader = new Thread(() -> {
                BluetoothSocket served = null;
                try {
                    while (true) {
                        BluetoothSocket s = ConnectThread.socket;
                        // served remembers the last socket handled, so each new socket is wired
                        // exactly once even though the field is polled every 10 ms.
                        if (s != null && s != served) {
                            served = s;
                            serve(s);
                        }
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    // class ends
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        dsp = DspFingerPrint.getInstance(DspFingerPrint.CommunicationMode.BLUETOOTH);
        assertNotNull(dsp);
        dsp.setConext(RuntimeEnvironment.getApplication());
        dsp.initListener(new Handler(Looper.getMainLooper()), new DspFingerPrint.DspFingerPrintListener() {
            public void onRequestSetAmount() {
                // Reads the fields when the request arrives, so a test that changes amount or
                // currency before doTrade changes what the trade is given.
                dsp.setAmount(amount, "", currency, QPOSService.TransactionType.GOODS);
            }
            public void onRequestNoQposDetected() { results.add("no reader"); }
            public void onError(DspFingerPrint.Error errorState) { results.add(errorState); }
            public void onLcdShowCustomDisplay(boolean shown) { results.add(shown); }
            public void onFingerPrintTranmis(Hashtable<String, String> data) { results.add(data); }
            public void onQposInfoResult(Hashtable<String, String> posInfoData) { results.add(posInfoData); }
        });
        // ends whatever an earlier test left running, as an app does before its next request
        dsp.resetPosStatus();
        // the reader's answer to the reset is reported as DEVICE_RESET
        ShadowLooper.idleMainLooper();
        // Drops the reset's report so that the first result a test takes is its own.
        results.clear();
        assertTrue(dsp.connectBluetoothDevice(false, 10, ADDRESS));
    }

    /** The next callback, running the main looper while waiting. */
    private Object next() throws InterruptedException {
        // 200 rounds of idling plus a 50 ms poll give about 10 s before the test fails with "no
        // callback".
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Object r = results.poll(50, TimeUnit.MILLISECONDS);
            if (r != null) {
                return r;
            }
        }
        throw new AssertionError("no callback");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void qposInfoOverBluetoothReachesListener() throws Exception {
        dsp.getQposInfo();
        Hashtable<String, String> info = (Hashtable<String, String>) next();
        assertEquals("2.1.0", info.get("firmwareVersion"));
        assertEquals("4000 mV", info.get("batteryLevel"));
    }

    @Test
    public void swipedCardOfAnAmountTradeReachesTheServiceListener() throws Exception {
        final BlockingQueue<Hashtable<String, String>> trade = new LinkedBlockingQueue<>();
        MPOSService.getQposService().initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> data) {
                // Writes the result into the trade's own table, so one queue element carries both
                // the result and the data.
                data.put("result", String.valueOf(result));
                trade.add(data);
            }
        });
        dsp.doTrade(30);
        Hashtable<String, String> data = awaitOnMainLooper(trade);
        assertNotNull("onDoTradeResult", data);
        assertEquals("MCR", data.get("result"));
        assertEquals("622848*********0018", data.get("maskedPAN"));
        assertTrue("the reader answers the reset's ping", dsp.resetPosStatus());
    }

    /** The first result the queue gets, the main looper run while it waits (about 10 s at most). */
    private static <T> T awaitOnMainLooper(BlockingQueue<T> results) throws InterruptedException {
        T result = null;
        // Unlike next, this returns null after about 10 s instead of failing, so each caller
        // asserts on the null itself.
        for (int i = 0; i < 200 && result == null; i++) {
            ShadowLooper.idleMainLooper();
            result = results.poll(50, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    /** Waits until the custom display's worker has held on for the time it was given. */
    private static void awaitDisplayWorker() throws InterruptedException {
        // Checks every live thread for a stack frame named sendLcdCommand and sleeps 50 ms while
        // one exists, for at most 200 rounds (about 10 s). It returns quietly even if the worker
        // is still there.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().values().stream().anyMatch(
                trace -> java.util.Arrays.stream(trace).anyMatch(f -> f.getMethodName().equals("sendLcdCommand"))); i++) {
            Thread.sleep(50);
        }
    }

    /** The trade results the service reports from now on. */
    private static BlockingQueue<QPOSService.DoTradeResult> tradeResults() {
        final BlockingQueue<QPOSService.DoTradeResult> trade = new LinkedBlockingQueue<>();
        // Replaces the service's listener on each call, so only the queue from the latest call
        // gets results.
        MPOSService.getQposService().initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> data) {
                trade.add(result);
            }
        });
        return trade;
    }

    /** A dong (704) amount of nine digits is within that currency's limit and is traded. */
    @Test
    public void nineDigitDongAmountIsTraded() throws Exception {
        final BlockingQueue<QPOSService.DoTradeResult> trade = tradeResults();
        // amount and currency are instance fields, so these values last only for this test.
        amount = "123456789";
        currency = "704";
        dsp.doTrade(30);
        QPOSService.DoTradeResult result = awaitOnMainLooper(trade);
        assertEquals(QPOSService.DoTradeResult.MCR, result);
    }

    @Test
    public void aLinkTheReaderDropsEndsTheTradeSoTheReaderCanBeLinkedAgain() throws Exception {
        final BlockingQueue<QPOSService.DoTradeResult> trade = tradeResults();
        // the trade waits for its amount (the request stays on the main looper) when the link drops
        dsp.doTrade(30);
        // Closing the feeder ends the SDK's input from the reader's side, which is what drops the
        // link here.
        shadowOf(ConnectThread.socket).getInputStreamFeeder().close();
        // Waits at most 5 s (100 × 50 ms) for the facade to give up the trade; the loop itself
        // never fails.
        for (int i = 0; i < 100 && dsp.isTradeInProgress(); i++) {
            Thread.sleep(50);
        }
        assertTrue("linked again", dsp.connectBluetoothDevice(false, 10, ADDRESS));
        // the amount is given, and the trade goes on over the new link
        QPOSService.DoTradeResult result = awaitOnMainLooper(trade);
        assertEquals(QPOSService.DoTradeResult.MCR, result);
    }

    @Test
    public void debitOrCreditFlagReachesTheTradeCommand() throws Exception {
        final BlockingQueue<QPOSService.DoTradeResult> trade = tradeResults();
        sent.reset();
        dsp.setJudgeDebitOrCreditFlag(true);
        try {
            dsp.doTrade(30);
            QPOSService.DoTradeResult result = awaitOnMainLooper(trade);
            assertNotNull("onDoTradeResult", result);
        } finally {
            // Reset in finally, so later tests trade without the flag even when an assertion above
            // fails.
            dsp.setJudgeDebitOrCreditFlag(false);
        }
        // the 0x16/0x20 trade frame: amount "100" (length-prefixed), card mode, no amount icon,
        // then the trade-mode byte, 03 for debit-or-credit
        byte[] out = sent.toByteArray();
        int f = 0;
        // Scans for a frame start: 'M' with 0x16 and 0x20 at offsets 4 and 5, the code and sub
        // code in the layout that MPOSServiceUartTest.frame builds. The bound keeps offset 15
        // inside the array.
        while (f + 15 < out.length && !(out[f] == 'M' && out[f + 4] == 0x16 && out[f + 5] == 0x20)) {
            f++;
        }
        assertTrue("a trade frame was sent", f + 15 < out.length);
        // Offset 9 is the first data byte, the amount's length of 3. Offsets 10 to 12 hold "100",
        // 13 the card mode and 14 the icon length, which leaves 15 as the trade-mode byte.
        assertEquals(3, out[f + 9]);
        assertEquals(3, out[f + 15]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fingerModuleAnswersThroughTheReader() throws Exception {
        dsp.getFingerInfo(10);
        Hashtable<String, String> info = (Hashtable<String, String>) next();
        assertEquals("Capacitive 160x160", info.get("sensorPro"));
        assertEquals("FW 3.2.1", info.get("softwarePro"));
        // The last argument picks which line comes back: 1 gives the serial line and 2 the product
        // line, each with a trailing space.
        assertEquals("OEM S/N:FP20261214 ", dsp.getModuleAndSerial("0501002F", 10, 1));
        assertEquals("Product Name:FPM-10 ", dsp.getModuleAndSerial("0501002F", 10, 2));
        String payload = dsp.FingerTrasmission("0501002F", 10);
        assertTrue(payload, payload.startsWith("29") && payload.endsWith(Util.byteArray2Hex("FW 3.2.1".getBytes())));
        // FingerPenetrate gives the same payload as FingerTrasmission for the same command.
        assertEquals(payload, dsp.FingerPenetrate("0501002F", 10));
        // a command the module does not know
        assertNull(dsp.FingerTrasmission("05010030", 10));
        assertEquals(DspFingerPrint.Error.ILVERR_ERROR, next());
    }

    /** The frame's sequence byte wraps after FF: the module still answers once 256 frames have gone out. */
    @Test
    public void fingerModuleAnswersPastTheSequenceByteWrap() throws Exception {
        // 257 requests make the sequence byte go through all 256 values and start again at least
        // once.
        for (int i = 0; i < 257; i++) {
            assertNotNull("request " + i, dsp.FingerTrasmission("0501002F", 10));
        }
    }

    @Test
    public void customDisplayIsShown() throws Exception {
        dsp.lcdShowCustomDisplay(DspFingerPrint.LcdModeAlign.LCD_MODE_ALIGNCENTER,
                Util.byteArray2Hex("WELCOME".getBytes()), 1);
        assertEquals(Boolean.TRUE, next());
        // the display's worker holds on for the 1 s given: it is left to end here, not in the next
        // test's trade
        awaitDisplayWorker();
    }

    /** A trade started while the custom display's worker waits out its time still holds the reader after that wait. */
    @Test
    public void tradeStartedDuringTheCustomDisplayKeepsTheReaderBusy() throws Exception {
        final BlockingQueue<QPOSService.DoTradeResult> trade = tradeResults();
        dsp.lcdShowCustomDisplay(DspFingerPrint.LcdModeAlign.LCD_MODE_ALIGNCENTER,
                Util.byteArray2Hex("WELCOME".getBytes()), 1);
        assertEquals(Boolean.TRUE, next());
        // the trade waits for its amount (the request stays on the main looper) past the display's 1 s
        dsp.doTrade(30);
        // Waits until the display worker has finished, so the check below sees the trade after the
        // display has let go of the reader.
        awaitDisplayWorker();
        assertTrue("the trade still holds the reader", dsp.isTradeInProgress());
        QPOSService.DoTradeResult result = awaitOnMainLooper(trade);
        assertEquals(QPOSService.DoTradeResult.MCR, result);
    }

    @Test
    public void aesBlocksAreEncryptedAndDecryptedUnderTheKey() throws Exception {
        // FIPS-197 appendix C.1
        byte[] cipher = DspFingerPrint.encrypt("00112233445566778899AABBCCDDEEFF", "00CF3BA3E3CC6CC2887CA4115725F521");
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", Util.byteArray2Hex(cipher));
        assertEquals("00112233445566778899AABBCCDDEEFF", DspFingerPrint.decrypt(cipher, "00CF3BA3E3CC6CC2887CA4115725F521"));
    }
}
