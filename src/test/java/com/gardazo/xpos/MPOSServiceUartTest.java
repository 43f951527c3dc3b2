package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;

/**
 * An app's calls over the UART link: getInstance(UART) picks the direct serial transport (no port
 * daemon installed), openUart opens the SerialPort, whose path setting points at one end of a socat
 * pseudo-terminal pair. The reader stand-in answers on the other end; a test may have one command
 * answered with another reply frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MPOSServiceUartTest {

    /**
     * The socat process that holds both linked pseudo-terminals open for the whole class; unlink
     * destroys it only after the service's port has been closed.
     */
    private static Process socat;
    /** Command (code << 8 | sub code) to the reply frame the reader sends instead. */
    private static final Map<Integer, byte[]> overrides = new ConcurrentHashMap<>();
    /** Command (code << 8 | sub code) to the data of the last such frame the reader got. */
    private static final Map<Integer, byte[]> sent = new ConcurrentHashMap<>();
    /** Whether the card sits in the chip slot (a chip of two applications) instead of being swiped. */
    private static volatile boolean chip;

    /**
     * The service each test drives, fetched again and reopened in connect before every test.
     */
    private MPOSService pos;
    /**
     * The callbacks registered on pos. A test that needs other handling builds a new Listener,
     * usually an anonymous subclass, and calls initListener again; assertions must then read that
     * new object.
     */
    private Listener listener;

    /**
     * Runs once before any test, so the link, the reader thread and the path property outlive
     * every test and are shared by all of them.
     */
    @BeforeClass
    public static void linkReader() throws Exception {
        // A fresh temporary directory keeps the two symlinks socat creates from clashing with
        // another run.
        File dir = Files.createTempDirectory("uart").toFile();
        File port = new File(dir, "ttyS1");
        File reader = new File(dir, "reader");
        // raw with echo=0 passes bytes through unchanged and unechoed. ignoreeof has socat keep
        // polling an end that reads end of file instead of ending the link, so one side closing
        // does not shut down the pair.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link=" + port, "pty,raw,echo=0,ignoreeof,link=" + reader)
                .redirectErrorStream(true).start();
        // socat creates the symlinks asynchronously, so this polls up to 100 × 50 ms = 5 s for
        // both to exist; if they never do, the loop still ends and the FileInputStream below
        // fails.
        for (int i = 0; i < 100 && !(port.exists() && reader.exists()); i++) {
            Thread.sleep(50);
        }
        // The thread reads and writes the reader end through two streams on the same path. It is a
        // daemon, so a thread still blocked in read does not keep the JVM alive after the tests.
        Thread standIn = new Thread(new Reader(new FileInputStream(reader), new FileOutputStream(reader)));
        standIn.setDaemon(true);
        standIn.start();
        // Points the service's SerialPort at the port end of the pair; it has to be set before the
        // first openUart in connect.
        System.setProperty("serialport.path", port.getPath());
    }

    /**
     * Undoes linkReader once all tests have run.
     */
    @AfterClass
    public static void unlink() {
        // getInstance with UART is asked again only to close its port, which happens before socat
        // goes away.
        MPOSService.getInstance(RuntimeEnvironment.getApplication(), QPOSService.CommunicationMode.UART).closeUart();
        // Destroying socat removes both pseudo-terminals; the reader thread then gets end of file
        // or an exception and stops.
        socat.destroy();
        // Cleared so a later test class that reads serialport.path does not inherit this class's
        // temporary port.
        System.clearProperty("serialport.path");
    }

    /** The reader stand-in, with the replies a test puts in overrides taking precedence. */
    static class Reader implements Runnable {
        private final InputStream in;
        private final OutputStream out;
        private final ReaderStandIn standIn;
        private final ReaderStandIn chipCard;
        private final Method answer;

        Reader(InputStream in, OutputStream out) throws Exception {
            this.in = in;
            this.out = out;
            standIn = new ReaderStandIn(in, out);
            chipCard = new ReaderStandIn(in, out, 2);
            // answer is looked up by reflection once and made accessible. If ReaderStandIn renames
            // it or changes its parameter, the constructor throws NoSuchMethodException and the
            // reader thread is never started.
            answer = ReaderStandIn.class.getDeclaredMethod("answer", byte[].class);
            answer.setAccessible(true);
        }

        /**
         * Serves one frame at a time until readFrame reports end of stream, so a reply is always
         * written before the next request is read.
         */
        @Override
        public void run() {
            try {
                byte[] frame;
                while ((frame = readFrame()) != null) {
                    // The command key puts the code byte above the sub code: code 0x10 with sub
                    // 0xF0 gives 0x10F0. The stored data skips the nine header bytes and the
                    // trailing check byte. A later frame with the same key replaces the earlier
                    // one, so a test sees only the last request of each kind.
                    if (frame[0] == 'M') sent.put(((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF), java.util.Arrays.copyOfRange(frame, 9, frame.length - 1));
                    byte[] reply = frame[0] == 'M' ? overrides.get(((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF)) : null;
                    if (reply == null) {
                        // The chip flag is read per frame, so a test sets it before starting the
                        // job.
                        reply = (byte[]) answer.invoke(chip ? chipCard : standIn, (Object) frame);
                    }
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // line closed
            }
        }

        /**
         * Skips bytes until an 'M' or 'D' start byte. This is how a stray byte in front of a
         * frame, such as the zero in replyAfterAZeroByteIsRead, gets dropped. Returns null at end
         * of stream.
         */
        private byte[] readFrame() throws IOException {
            int b;
            do {
                b = in.read();
                if (b < 0) return null;
            } while (b != 'M' && b != 'D');
            // Update frames have their own layout, so reading them is left to
            // ReaderStandIn.readUpdateFrame.
            if (b == 'D') return ReaderStandIn.readUpdateFrame(in);
            // The two length bytes, big-endian, count every byte after the three header bytes
            // except the XOR check. The whole frame is therefore that count plus 4: a frame with
            // no data has length 6 and is 10 bytes long.
            int hi = in.read(), lo = in.read();
            byte[] frame = new byte[((hi << 8) | lo) + 4];
            frame[0] = 'M';
            frame[1] = (byte) hi;
            frame[2] = (byte) lo;
            // read on a pseudo-terminal may return fewer bytes than asked, so the loop keeps
            // reading until the frame is full. End of stream part way through gives null.
            for (int n = 3; n < frame.length; ) {
                int r = in.read(frame, n, frame.length - n);
                if (r < 0) return null;
                n += r;
            }
            return frame;
        }
    }

    /** A reply frame: 'M', length, id, code, sub code, result, data length, data, XOR check. */
    static byte[] frame(int id, int code, int sub, int result, byte[] data) {
        // Ten bytes of framing surround the data: the start byte, two length bytes, id, code, sub
        // code, result, two data-length bytes and the check.
        byte[] f = new byte[data.length + 10];
        f[0] = 'M';
        // The frame length is written big-endian and leaves out the first three bytes and the
        // check. For three data bytes, f is 13 bytes long and the field reads 00 09.
        f[1] = (byte) ((f.length - 4) >> 8);
        f[2] = (byte) (f.length - 4);
        // Tests pass 0x24 for an ordinary reply and 0x26 for the device-error frame. The result
        // byte is set to 0x01 where a test wants the reader to refuse the request.
        f[3] = (byte) id;
        f[4] = (byte) code;
        f[5] = (byte) sub;
        f[6] = (byte) result;
        // The data length is also big-endian, so up to 65535 bytes fit; the casts keep only the
        // low byte of each half.
        f[7] = (byte) (data.length >> 8);
        f[8] = (byte) data.length;
        System.arraycopy(data, 0, f, 9, data.length);
        byte c = 0;
        // The check is the XOR of every byte before it, start byte and lengths included, and goes
        // in the last position.
        for (int i = 0; i < f.length - 1; i++) c ^= f[i];
        f[f.length - 1] = c;
        return f;
    }

    /** Answers the requests as an app does and records the callbacks the jobs end in. */
    class Listener implements QPOSService.QPOSServiceListener {
        /**
         * Counted down by onRequestQposConnected; connect waits on it after openUart.
         */
        final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Has a count of 1, so only the first callback that ends a job is waited for. A test that
         * waits on done for a second job has to install a new Listener first, as several tests do.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * When set, the amount request is answered with cancelSetAmount. holdAmount is checked
         * first and wins if both are set.
         */
        volatile boolean cancelAmount;
        /** Cancel the trade when asked to pick the chip's application. */
        volatile boolean cancelApp;
        /** Leave the amount request unanswered (the trade keeps the reader) and mark it here. */
        volatile boolean holdAmount;
        /**
         * Lets a test wait until the trade is parked at the amount request, with the reader still
         * held.
         */
        final CountDownLatch amountAsked = new CountDownLatch(1);
        /**
         * The result fields are volatile and written by callbacks. A test reads them only after
         * awaiting done or polling steps.
         */
        volatile QPOSService.DoTradeResult tradeResult;
        volatile Hashtable<String, String> data;
        volatile QPOSService.TransactionResult transactionResult;
        volatile Boolean ok;
        volatile String atr;
        volatile String text;
        volatile QPOSService.UpdateInformationResult update;
        /** Tags to read with getICCTag when the trade goes online, and what came back. */
        volatile String tagsToRead;
        volatile String tags;
        /** The results of a job of several steps, in order. */
        final BlockingQueue<Object> steps = new LinkedBlockingQueue<>();

        @Override
        public void onRequestQposConnected() {
            connected.countDown();
        }

        @Override
        public void onRequestSetAmount() {
            // The three answers are tried in order: hold, cancel, then a real amount. The real one
            // is "100" as GOODS, which swipedCardReachesOnDoTradeResult finds in the trade request
            // as 03 313030, the length byte followed by the ASCII digits.
            if (holdAmount) {
                amountAsked.countDown();
            } else if (cancelAmount) {
                pos.cancelSetAmount();
            } else {
                pos.setAmount("100", "", "156", QPOSService.TransactionType.GOODS);
            }
        }

        @Override
        public void onRequestTime() {
            // A fixed time string answers the reader's time request, so trades that ask for it go
            // on without depending on the clock.
            pos.sendTime("20261214120000");
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult r, Hashtable<String, String> decodeData) {
            // An ICC result does not end the job: the chip goes on through doEmvApp START, and the
            // job finishes later in onRequestTransactionResult or onTradeCancelled. Only other
            // results fill tradeResult and data and count done down.
            if (r == QPOSService.DoTradeResult.ICC) {
                pos.doEmvApp(QPOSService.EmvOption.START);
                return;
            }
            tradeResult = r;
            data = decodeData;
            done.countDown();
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
            // The PIN result arrives as a table, read by tests through the pinBlock and pinKsn
            // keys.
            data = result;
            done.countDown();
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            data = posIdTable;
            done.countDown();
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
            ok = isSuccess;
            this.atr = atr;
            done.countDown();
        }

        @Override
        public void onGetKeyCheckValue(java.util.List<String> checkValues) {
            // Several check values are joined with commas into text, so one value arrives without
            // a comma.
            text = String.join(",", checkValues);
            done.countDown();
        }

        @Override
        public void onReturnupdateKeyByTR_31Result(boolean isSuccess, String keyType) {
            ok = isSuccess;
            text = keyType;
            done.countDown();
        }

        @Override
        public void onUpdateRsaKeysResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onReturnRSAResult(String result) {
            text = result;
            done.countDown();
        }

        @Override
        public void onReturnAnalyseDigEnvelop(String result) {
            text = result;
            done.countDown();
        }

        /**
         * The callbacks that add to steps never count done down. This lets a job of several steps
         * be checked result by result with poll, in the order the service reported them.
         */
        @Override
        public void onWriteBusinessCardResult(boolean isSuccess) {
            steps.add(isSuccess);
        }

        @Override
        public void onReadBusinessCardResult(boolean isSuccess, String tlv) {
            // Success and data are joined by a space, so an empty result reads as "true " with the
            // trailing space.
            steps.add(isSuccess + " " + tlv);
        }

        @Override
        public void onConfirmAmountResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onSetPosBlePinCode(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
            // Used by the user-data and EMV config jobs, whose tests compare the joined string: an
            // empty result is "true ", a read of three bytes B2 F6 D4 is "true B2F6D4".
            steps.add(isSuccess + " " + result);
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {
            steps.add(isSuccess);
        }

        @Override
        public void onGetShutDownTime(String time) {
            // Times go to steps exactly as the service reports them, for example 300 s as the hex
            // text 012C.
            steps.add(time);
        }

        @Override
        public void onSetSleepModeTime(boolean isSuccess) {
            steps.add(isSuccess);
        }

        @Override
        public void onGetSleepModeTime(String time) {
            steps.add(time);
        }

        @Override
        public void onQposTestSelfCommandResult(boolean isSuccess, String result) {
            ok = isSuccess;
            text = result;
            done.countDown();
        }

        @Override
        public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
            steps.add(isSuccess);
        }

        @Override
        public void onReturnSetAESResult(boolean isSuccess, String result) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onCbcMacResult(String result) {
            text = result;
            done.countDown();
        }

        @Override
        public void onReturnStoreCertificatesResult(boolean isSuccess) {
            steps.add(isSuccess);
        }

        @Override
        public void onReturnDeviceSigningCertResult(String certificate, String chain) {
            steps.add(certificate + " " + chain);
        }

        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apduResult, int apduResultLen) {
            // A failed APDU with no answer reads as "false null", because string concatenation
            // turns the null answer into the word null.
            steps.add(isSuccess + " " + apduResult);
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {
            steps.add(isSuccess);
        }

        @Override
        public void onPinKey_TDES_Result(String result) {
            text = result;
            done.countDown();
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {
            ok = isSuccess;
            this.atr = atr;
            done.countDown();
        }

        @Override
        public void onSetBuzzerStatusResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onRequestCalculateMac(String calMacString) {
            text = calMacString;
            done.countDown();
        }

        @Override
        public void onQposDoGetTradeLogNum(String count) {
            text = count;
            done.countDown();
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            update = result;
            done.countDown();
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apduResult, int apduResultLen) {
            ok = isSuccess;
            text = apduResult;
            done.countDown();
        }

        @Override
        public void onReturnUpdateEMVResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onReturnUpdateEMVRIDResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }
        @Override
        public void onReturnOperateLEDByTypeResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onReturnPosFirmwareUpdateProgressResult(int progress) {
            // Each progress percentage is queued. The firmware test reads only the first one,
            // after done has been counted down by onUpdatePosFirmwareResult.
            steps.add(progress);
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
            update = result;
            done.countDown();
        }

        @Override
        public void onReturnSendApduFelicaResult(QPOSService.FelicaStatusCode status, String len, String result) {
            // Status, length and answer are joined by spaces; the length comes as text, for
            // example 11 for an eleven-byte answer.
            text = status + " " + len + " " + result;
            done.countDown();
        }

        @Override
        public void onSearchMifareCardResult(Hashtable<String, String> result) {
            steps.add(result);
        }

        @Override
        public void onVerifyMifareCardResult(boolean isSuccess) {
            steps.add(isSuccess);
        }

        @Override
        public void onWriteMifareCardResult(boolean isSuccess) {
            steps.add(isSuccess);
        }

        @Override
        public void onReadMifareCardResult(Hashtable<String, String> result) {
            steps.add(result);
        }

        @Override
        public void onQposGenerateSessionKeysResult(Hashtable<String, String> result) {
            data = result;
            done.countDown();
        }

        @Override
        public void onEncryptData(String cipherText) {
            text = cipherText;
            done.countDown();
        }

        /**
         * The application list is recorded before the choice is made. Then the trade is either
         * cancelled or index 1 is picked, the second entry, since the chip test expects the list
         * CREDIT, DEBIT.
         */
        @Override
        public void onRequestSelectEmvApp(java.util.ArrayList<String> appList) {
            steps.add(appList);
            if (cancelApp) pos.cancelTrade(); else pos.selectEmvApp(1);
        }

        /**
         * The whole online request TLV is kept in text, so tests can look for a tag inside it.
         */
        @Override
        public void onRequestOnlineProcess(String tlv) {
            text = tlv;
            // getICCTag runs while the trade is still waiting for its online answer. Its plaintext
            // TLV is what chipTradeWithTheSecondApplicationPickedGoesOnlineAndIsApproved later
            // finds again inside the online request.
            if (tagsToRead != null) {
                tags = pos.getICCTag(QPOSService.EncryptType.PLAINTEXT, 0, 1, tagsToRead).get("tlv");
            }
            // Only this answer lets the trade go on to onRequestTransactionResult, which counts
            // done down; it is a TLV under tag 8A.
            pos.sendOnlineProcessResult("8A023030");
        }

        /**
         * A cancel both queues a marker, so its order after the application list can be checked,
         * and ends the job.
         */
        @Override
        public void onTradeCancelled() {
            steps.add("cancelled");
            done.countDown();
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult r) {
            transactionResult = r;
            done.countDown();
        }

        @Override
        public void onQposSetLEDColorResult(boolean isSuccess) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onSetVendorIDResult(boolean isSuccess, Hashtable<String, Object> result) {
            ok = isSuccess;
            done.countDown();
        }

        @Override
        public void onReturnConverEncryptedBlockFormat(String result) {
            text = result;
            done.countDown();
        }
    }

    /**
     * The maps and the chip flag are static and shared with the reader thread, which outlives each
     * test. They are reset first, so an override left from an earlier test cannot answer this one.
     */
    @Before
    public void connect() throws Exception {
        overrides.clear();
        sent.clear();
        chip = false;
        pos = MPOSService.getInstance(RuntimeEnvironment.getApplication(), QPOSService.CommunicationMode.UART);
        listener = new Listener();
        // The listener is registered before openUart, so the connected callback counts down this
        // test's latch rather than an old listener's.
        pos.initListener(listener);
        pos.openUart();
        // Ten seconds for the connection; a test fails here before its body runs if the reader
        // never answers.
        assertTrue("connected", listener.connected.await(10, TimeUnit.SECONDS));
    }

    /** The next job starts once this one has left the service idle. */
    @After
    public void waitIdle() throws Exception {
        // Polls the trade flag for up to 100 × 50 ms = 5 s, then always waits 300 ms more. A job
        // that still holds the flag after 5 s does not fail here; the next test simply starts.
        for (int i = 0; i < 100 && pos.isTradeFlag(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, String> nextTable() throws Exception {
        // Waits up to 20 s for the next step and fails if none came.
        Object r = listener.steps.poll(20, TimeUnit.SECONDS);
        assertNotNull("step result", r);
        // Lets the service go idle before the caller starts its next job.
        waitIdle();
        // The cast is checked at run time, so a step that is not a Hashtable, such as a Boolean,
        // throws ClassCastException here.
        return (Hashtable<String, String>) r;
    }

    /** A swiped card's trade, the amount icon set going with the amount. */
    @Test
    public void swipedCardReachesOnDoTradeResult() throws Exception {
        // The icon is set before doTrade and reset to empty afterwards, so trades in later tests
        // go out without it.
        pos.setAmountIcon("EUR");
        pos.doTrade(30);
        // Only the 18 leading hex characters of the recorded request data are compared, which is
        // nine bytes.
        assertTrue("trade result", listener.done.await(20, TimeUnit.SECONDS));
        pos.setAmountIcon("");
        assertEquals(QPOSService.DoTradeResult.MCR, listener.tradeResult);
        assertEquals("622848*********0018", listener.data.get("maskedPAN"));
        assertEquals("ZHANG/SAN", listener.data.get("cardholderName"));
        // the amount "100" after its length, the card mode, then the icon's length and bytes
        assertEquals("03313030" + "03" + "03455552", Util.byteArray2Hex(sent.get((0x16 << 8) | 0x20)).substring(0, 18));
    }

    /** A swipe whose encrypted track 1 is 0x90 bytes long: its length byte reads as 144. */
    @Test
    public void longEncryptedTrackOneKeepsTheFieldsAfterIt() throws Exception {
        // Builds the swipe reply's data by hand: two leading bytes, then eleven fields, each
        // written as a single length byte followed by its bytes.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(0x12);
        // The first field is 0x90 bytes long. write(int) keeps the low eight bits, so its length
        // byte goes out as 0x90, which as a signed Java byte is -112. The later fields land where
        // they should only if that byte is read as 144.
        byte[][] fields = {new byte[0x90], "6228480402564890018D2912220".getBytes(), {}, "30".getBytes(),
                "622848*********0018".getBytes(), "2912".getBytes(), "220".getBytes(), "ZHANG/SAN".getBytes(), {},
                Util.HexStringToByteArray("FFFF9876543210E00001"), Util.HexStringToByteArray("FFFF9876543210E00002")};
        for (byte[] f : fields) {
            o.write(f.length);
            o.write(f);
        }
        overrides.put((0x16 << 8) | 0x20, frame(0x24, 0x16, 0x20, 0, o.toByteArray()));
        pos.doTrade(30);
        assertTrue("trade result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.DoTradeResult.MCR, listener.tradeResult);
        assertEquals("622848*********0018", listener.data.get("maskedPAN"));
        assertEquals("ZHANG/SAN", listener.data.get("cardholderName"));
    }

    /** A phone has none of the terminals' LEDs: a synchronous cancel leaves the reader to the next trade. */
    @Test
    public void syncCancelOnAPhoneLeavesTheReaderToTheNextTrade() throws Exception {
        // Cancels with no trade running; the trade that follows must still get the reader and end
        // in MCR.
        pos.syncCancelTrade();
        waitIdle();
        pos.doTrade(30);
        assertTrue("trade result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.DoTradeResult.MCR, listener.tradeResult);
    }

    @Test
    public void cancelledAmountEndsTheTradeAsCancelled() throws Exception {
        // The listener answers the amount request with cancelSetAmount, which the service must
        // turn into TransactionResult.CANCEL.
        listener.cancelAmount = true;
        pos.doTrade(30);
        assertTrue("transaction result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.TransactionResult.CANCEL, listener.transactionResult);
    }

    @Test
    public void jobRefusedWhileATradeHoldsTheReaderLeavesItUsable() throws Exception {
        // The amount request is left unanswered, so the trade keeps holding the reader while the
        // next job is attempted.
        listener.holdAmount = true;
        pos.doTrade(30);
        assertTrue("amount asked", listener.amountAsked.await(20, TimeUnit.SECONDS));
        // The powerOnNFC call is refused while the trade runs. The loop then waits up to 200 × 50
        // ms = 10 s for resetState to reach RESETED before the trade is ended.
        pos.powerOnNFC(false, 20); // refused: the trade holds the reader, which is reset
        for (int i = 0; i < 200 && pos.resetState != MPOSService.ResetState.RESETED; i++) {
            Thread.sleep(50);
        }
        pos.cancelSetAmount();
        assertTrue("trade ended", listener.done.await(20, TimeUnit.SECONDS));
        // done already fired for the cancelled trade, so a new Listener supplies a fresh latch for
        // the id request.
        listener = new Listener();
        pos.initListener(listener);
        // The id reply {0, 1, 0x01, 0, 0} is an empty psam id, a pos id of one byte 01, then empty
        // merchant id and vendor code, each field led by its length byte. A posId of 01 shows the
        // reader still answers after the refusal.
        overrides.put((0x10 << 8) | 0x00, frame(0x24, 0x10, 0x00, 0, new byte[]{0, 1, 0x01, 0, 0}));
        pos.getQposId();
        assertTrue("id result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("01", listener.data.get("posId"));
    }

    @Test
    public void pinEnteredOnTheReaderComesBackAsPinBlock() throws Exception {
        // The 16 hex characters of pinBlock are the eight bytes of a PIN block.
        pos.getPin(1, 0, 6, "Enter PIN", "6228480402564890018", "", 20);
        assertTrue("pin result", listener.done.await(20, TimeUnit.SECONDS));
        assertNotNull(listener.data);
        assertEquals(16, listener.data.get("pinBlock").length());
        assertTrue(listener.data.get("pinKsn").length() > 0);
    }

    /** A Chinese prompt goes out in GBK, its length byte counting those bytes. */
    @Test
    public void chinesePinPromptLeavesTheCardNumberWhereTheReaderReadsIt() throws Exception {
        // The prompt is five characters but takes ten bytes in GBK. The card number that follows
        // it is found only if the length byte counts bytes, and the expected block depends on that
        // card number.
        pos.getPin(1, 0, 6, "请输入密码", "6228480402564890026", "", 20);
        assertTrue("pin result", listener.done.await(20, TimeUnit.SECONDS));
        // ISO 9564 format 0 of PIN 123456 and the given card's 12 digits 040256489002
        assertEquals("06123054A9B76FFD", listener.data.get("pinBlock"));
    }

    /** The PIN request's text goes out with its length in bytes, not in characters. */
    @Test
    public void pinRequestTextOfChineseCharactersCountsItsBytes() throws Exception {
        // The reply's data holds 1234 and then, after a length byte of 2, 5678; the listener must
        // get 5678 as pinBlock.
        overrides.put((0x10 << 8) | 0x70, frame(0x24, 0x10, 0x70, 0, new byte[]{0, 2, 0x12, 0x34, 2, 0x56, 0x78}));
        // getBytes uses the platform's default charset, and the expected bytes are built the same
        // way. The sent data is then 06, one byte with the text's length in bytes, the text
        // itself, and 00.
        byte[] text = "金额 12.00".getBytes();
        pos.getPin("金额 12.00");
        assertTrue("pin result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("5678", listener.data.get("pinBlock"));
        assertEquals("06" + Util.byteArray2Hex(new byte[]{(byte) text.length}) + Util.byteArray2Hex(text) + "00",
                Util.byteArray2Hex(sent.get((0x10 << 8) | 0x70)));
    }

    @Test
    public void pinKeyLoadedThenPinEnteredOnTheReader() throws Exception {
        // With this listener the work-key result no longer counts done down, so done is reached by
        // the PIN result, and errors are queued so the refused call below can be checked.
        listener = new Listener() {
            @Override
            public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
                update = result;
            }

            @Override
            public void onError(QPOSService.Error e) {
                steps.add(e);
            }
        };
        pos.initListener(listener);
        // the PIN key under the reader's master key and its check value, then PIN entry for the card
        pos.buildPinBLock("9B3A7B883A100F73B4ABA2BB791C50E7", "D2B91C", 0, 0, 6, "6228480402564890018", "Enter PIN");
        // The key load and the PIN entry run as one job, so this waits 30 s instead of 20.
        assertTrue("pin result", listener.done.await(30, TimeUnit.SECONDS));
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, listener.update);
        assertEquals(16, listener.data.get("pinBlock").length());
        waitIdle();
        // Cleared so the check that nothing was sent is not fooled by the first call's frame under
        // the same key.
        sent.clear();
        // a key index past 9 is refused unsent, with no result after the error
        pos.buildPinBLock("9B3A7B883A100F73B4ABA2BB791C50E7", "D2B91C", 0, 10, 6, "6228480402564890018", "Enter PIN");
        // After INPUT_INVALID, a further second with nothing in steps shows that no result
        // callback follows the error.
        assertEquals(QPOSService.Error.INPUT_INVALID, listener.steps.poll(20, TimeUnit.SECONDS));
        assertEquals(null, listener.steps.poll(1, TimeUnit.SECONDS));
        assertFalse("nothing sent", sent.containsKey((0x10 << 8) | 0xF0));
    }

    @Test
    public void workKeyLoadedIntoTheKeyIndexGiven() throws Exception {
        // A QPOSService reference makes the call resolve to the overload QPOSService declares.
        QPOSService service = pos;
        // Key index 2 goes out as the last byte, 02. 13 is the 16 key bytes plus the 3 check-value
        // bytes; the empty track and MAC keys go as zero lengths.
        service.updateWorkKey(2, "9B3A7B883A100F73B4ABA2BB791C50E7", "D2B91C", "", "", "", "");
        assertTrue("work key result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, listener.update);
        // the PIN key's block (19 bytes), empty track and MAC key blocks, the key index
        assertEquals("13" + "9B3A7B883A100F73B4ABA2BB791C50E7D2B91C" + "00" + "00" + "02",
                Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF0)));
    }

    /** The key type's digit follows the key index in the key-slot byte; a KSN follows the block, typed or not. */
    @Test
    public void tr31KeyLoadedUnderItsKeyTypeThenWithItsKsn() throws Exception {
        // The block is the 16-character header plus 64 hex characters, 80 characters in all. It
        // goes out as ASCII, so its two-byte length reads 0050.
        String block = "B0080P0TE00E0000" + "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";
        // The first form gives a key index, a key block, a key type and a timeout; the slot byte
        // that results is compared as 17.
        pos.updateKeyByTR_31(2, block, QPOSService.TR31KeyType.TYPE_3, 20);
        assertTrue("tr-31 result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("P0", listener.text);
        assertEquals("17" + "0050", Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF5)).substring(0, 6));
        waitIdle();
        // Each step of this test gets a new Listener, because done cannot be counted down twice.
        listener = new Listener();
        pos.initListener(listener);
        String ksn = "FFFF9876543210E00001";
        // With a KSN the key goes out first; the KSN then travels in its own request, whose
        // recorded data is compared below.
        pos.updateKeyByTR_31(1, ksn, block, QPOSService.TR31KeyType.TYPE_2);
        assertTrue("tr-31 with ksn result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        // The KSN is 10 bytes, so each of its three copies is led by the length byte 0A.
        assertEquals("0C", Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF5)).substring(0, 2));
        // KSN set 04, then the KSN three times after its length
        assertEquals("00000004" + "0A" + ksn + "0A" + ksn + "0A" + ksn, Util.byteArray2Hex(sent.get((0x11 << 8) | 0x60)));
        waitIdle();
        listener = new Listener();
        pos.initListener(listener);
        // with no key type: the index alone in the slot byte, KSN set 07
        pos.updateKeyByTR_31(4, ksn, block);
        assertTrue("untyped tr-31 with ksn result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("04", Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF5)).substring(0, 2));
        assertEquals("00000007" + "0A" + ksn + "0A" + ksn + "0A" + ksn, Util.byteArray2Hex(sent.get((0x11 << 8) | 0x60)));
    }

    @Test
    public void pinOfTheCardGoesToTheReaderUnderTheKeyAsked() throws Exception {
        // The override answers with the bytes 12 34, which the service must pass on as the text
        // 1234.
        overrides.put((0x11 << 8) | 0x20, frame(0x24, 0x11, 0x20, 0, new byte[]{0x12, 0x34}));
        // Key index 3 leads the sent data as 03, and format 00 ends it.
        pos.pinKey_TDES_ALL(3, "1234", "6228480402564890018", 20);
        assertTrue("pin key result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("1234", listener.text);
        // key index, the ISO 9564 format 0 block of PIN 1234 and the card number, format 00
        assertEquals("03" + "041230FDA9B76FFE" + "00", Util.byteArray2Hex(sent.get((0x11 << 8) | 0x20)));
    }

    @Test
    public void readerErrorReplyReachesTheTransactionResult() throws Exception {
        // The reader answers the trade request with the device-error frame (id 0x26).
        overrides.put((0x16 << 8) | 0x20, frame(0x26, 0x16, 0x20, 0, new byte[0]));
        // The override replaces the trade request's reply, so the trade never gets past its first
        // request.
        pos.doTrade(30);
        assertTrue("transaction result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.TransactionResult.DEVICE_ERROR, listener.transactionResult);
    }

    /** The reader stops answering during the trade: the app hears TIMEOUT instead of waiting on. */
    @Test
    public void readerSilentDuringTheTradeReportsTimeout() throws Exception {
        // Errors are queued, so the TIMEOUT can be polled with its own wait instead of waiting on
        // done.
        listener = new Listener() {
            @Override
            public void onError(QPOSService.Error e) {
                steps.add(e);
            }
        };
        pos.initListener(listener);
        // An empty override is written as no bytes, so the reader never answers the trade request.
        overrides.put((0x16 << 8) | 0x20, new byte[0]);
        // A one-second trade timeout keeps the test short, yet the poll allows 30 s for the error
        // to arrive.
        pos.doTrade(1);
        assertEquals(QPOSService.Error.TIMEOUT, listener.steps.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void deviceIdsAreParsedFromTheReaderReply() throws Exception {
        // psam id, pos id (hex), merchant id, vendor code (text), each with a length byte
        overrides.put((0x10 << 8) | 0x00, frame(0x24, 0x10, 0x00, 0, new byte[]{
                2, 0x12, 0x34, 4, 0x00, 0x11, 0x22, 0x33, 3, 'M', '0', '1', 2, 'V', '9'}));
        pos.getQposId();
        assertTrue("id result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("00112233", listener.data.get("posId"));
        assertEquals("1234", listener.data.get("psamId"));
        assertEquals("M01", listener.data.get("merchantId"));
        assertEquals("V9", listener.data.get("vendorCode"));
    }

    /** The reply comes with a zero byte in front of it: the zero is dropped, the reply read. */
    @Test
    public void replyAfterAZeroByteIsRead() throws Exception {
        // The same id reply as above, shifted one place to the right so that a zero byte is
        // written first.
        byte[] reply = frame(0x24, 0x10, 0x00, 0, new byte[]{2, 0x12, 0x34, 4, 0x00, 0x11, 0x22, 0x33, 3, 'M', '0', '1', 2, 'V', '9'});
        byte[] zeroFirst = new byte[reply.length + 1];
        System.arraycopy(reply, 0, zeroFirst, 1, reply.length);
        overrides.put((0x10 << 8) | 0x00, zeroFirst);
        pos.getQposId();
        assertTrue("id result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("00112233", listener.data.get("posId"));
    }

    /** The key 3333333333333333 4444444444444444 under the reader's factory master key: its check value is checked. */
    @Test
    public void masterKeyIsTakenOnlyWithItsCheckValueAndShowsInTheReadersIds() throws Exception {
        // Set-master-key results are queued, so both attempts can be polled in order; done is
        // still counted down by getQposId at the end.
        listener = new Listener() {
            @Override
            public void onReturnSetMasterKeyResult(boolean isSuccess) {
                steps.add(isSuccess);
            }
        };
        pos.initListener(listener);
        // Same key with check value E18DE3: the reader refuses it. The next call, differing only
        // in its check value E18DE2, is accepted.
        pos.setMasterKey("5A83C8D673032174847D2BAC3847CFB9", "E18DE3", 1);
        assertEquals(Boolean.FALSE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.setMasterKey("5A83C8D673032174847D2BAC3847CFB9", "E18DE2", 1);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // Index 1 was given to setMasterKey, so tmk1Status reads 01 while tmk2Status stays 00.
        pos.getQposId();
        assertTrue("id result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("5153490020261214", listener.data.get("posId"));
        assertEquals("01", listener.data.get("tmk1Status"));
        assertEquals("00", listener.data.get("tmk2Status"));
    }

    @Test
    public void masterKeyRefusedByTheReaderIsReportedAndEndsTheSession() throws Exception {
        // A result byte of 0x01 makes the reader refuse the key; the service reports false and
        // leaves the trade flag down.
        overrides.put((0x10 << 8) | 0xE2, frame(0x24, 0x10, 0xE2, 0x01, new byte[0]));
        pos.setMasterKey("0123456789ABCDEFFEDCBA9876543210", "D5D44F");
        assertTrue("master key result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.FALSE, listener.ok);
        assertFalse("session ended", pos.isTradeFlag());
    }

    /**
     * The ten KSN bytes, the same as the hex text FFFF9876543210E00001 used by other tests.
     */
    private static final byte[] KSN = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};

    /** A listener that puts each IPEK update result and each error into steps. */
    private void listenForIpekResults() {
        // Both the IPEK result and any input error go to steps, so a refused call can be told
        // apart from one that never ends.
        listener = new Listener() {
            @Override
            public void onReturnUpdateIPEKResult(boolean isSuccess) {
                steps.add(isSuccess);
            }

            @Override
            public void onError(QPOSService.Error e) {
                steps.add(e);
            }
        };
        pos.initListener(listener);
    }

    /** The IPEKs under the reader's master key 0 are taken; an IPEK 2 digits short is refused unsent, with no result after the error. */
    @Test
    public void ipekTakenWithItsCheckValueAndAShortOneRefusedUnsent() throws Exception {
        // The three key sets share one KSN, one IPEK and one check value.
        listenForIpekResults();
        // the IPEK 6AC292FAA1315B4D858AB3A3D7D5933A under the master key, its check value AF8C07
        String ksn = "FFFF9876543210E00000", ipek = "D6BAB875F279357275DFF0395AA3CBBF";
        pos.doUpdateIPEKOperation("03", ksn, ipek, "AF8C07", ksn, ipek, "AF8C07", ksn, ipek, "AF8C07");
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        // 74 hex characters are 37 bytes: three leading bytes, the 10-byte KSN, the 16-byte IPEK,
        // then the 3-byte check value padded with zeros to 8 bytes.
        assertEquals("000003" + ksn + ipek + "AF8C070000000000", Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF2)).substring(0, 74));
        waitIdle();
        // Cleared so the absence check below sees only what the refused call could have sent.
        sent.clear();
        // ipek.substring(2) is 30 hex characters, 15 bytes. The call is refused with
        // INPUT_INVALID_FORMAT before any frame goes out.
        pos.doUpdateIPEKOperation("03", ksn, ipek.substring(2), "AF8C07", ksn, ipek, "AF8C07", ksn, ipek, "AF8C07");
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, listener.steps.poll(20, TimeUnit.SECONDS));
        assertEquals(null, listener.steps.poll(1, TimeUnit.SECONDS));
        assertFalse("nothing sent", sent.containsKey((0x10 << 8) | 0xF2));
    }

    /** The compact IPEK update sends an omitted section as its 00 length byte; an IPEK 2 digits short is refused unsent, with no result after the error. */
    @Test
    public void compactIpekUpdateSendsAnOmittedSectionEmptyAndRefusesAShortIpekUnsent() throws Exception {
        listenForIpekResults();
        // Answers with success, whatever the data looks like, so the test checks only the frame
        // the service builds.
        overrides.put((0x10 << 8) | 0xF2, frame(0x24, 0x10, 0xF2, 0x00, new byte[0]));
        String ksn = "FFFF9876543210E00000", ipek = "D6BAB875F279357275DFF0395AA3CBBF";
        // The middle section's KSN, IPEK and check value are empty strings.
        pos.updateIPEKOperationByKeyType("03", ksn, ipek, "AF8C07", "", "", "", ksn, ipek, "AF8C07");
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        // 22 is 34 in hex, the 10 + 16 + 8 bytes of one section. The omitted middle section is
        // only its 00 length byte between the other two.
        String section = "22" + ksn + ipek + "AF8C070000000000";
        assertEquals("010003" + section + "00" + section, Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF2)));
        waitIdle();
        sent.clear();
        pos.updateIPEKOperationByKeyType("03", ksn, ipek.substring(2), "AF8C07", ksn, ipek, "AF8C07", ksn, ipek, "AF8C07");
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, listener.steps.poll(20, TimeUnit.SECONDS));
        assertEquals(null, listener.steps.poll(1, TimeUnit.SECONDS));
        assertFalse("nothing sent", sent.containsKey((0x10 << 8) | 0xF2));
    }

    @Test
    public void chipInTheSlotPoweredOnGivesItsAtr() throws Exception {
        chip = true;
        pos.powerOnIcc();
        assertTrue("icc result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("3B6500002063CB6A00", listener.atr);
    }

    @Test
    public void chipPoweredOffEndsTheSession() throws Exception {
        pos.powerOffIcc();
        assertTrue("icc result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        // The trade flag is down once the power-off result arrives, so the job leaves the service
        // idle.
        assertFalse("session ended", pos.isTradeFlag());
    }

    @Test
    public void contactlessCardPoweredOnGivesItsAnswer() throws Exception {
        // Sixteen data bytes: a first byte of 1, the ten KSN bytes, two bytes of 3, then the three
        // answer bytes 6F 10 84 that come back as the ATR.
        byte[] data = new byte[1 + 10 + 2 + 3];
        data[0] = 1;
        System.arraycopy(KSN, 0, data, 1, 10);
        data[11] = 3;
        data[12] = 3;
        System.arraycopy(new byte[]{0x6F, 0x10, (byte) 0x84}, 0, data, 13, 3);
        overrides.put((0x17 << 8) | 0x00, frame(0x24, 0x17, 0x00, 0, data));
        pos.powerOnNFC(false, 20);
        assertTrue("nfc result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("6F1084", listener.atr);
    }

    @Test
    public void contactlessCardAnswersAnApduThenIsPoweredOff() throws Exception {
        pos.sendApduByNFC("00A4040007A000000333010100", 20);
        assertEquals("true 6F13" + "8407A0000003330101" + "A50850064352454449549000", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // Runs only after waitIdle, since powering off is a separate job that needs the reader
        // free.
        pos.powerOffNFC(20);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void contactlessApduRefusedByTheReaderIsReportedAsAnNfcResult() throws Exception {
        // A single zero byte of data makes the service report failure with no answer, which the
        // listener writes as "false null".
        overrides.put((0x17 << 8) | 0x10, frame(0x24, 0x17, 0x10, 0, new byte[]{0}));
        pos.sendApduByNFC("00A4040007A000000333010100", 20);
        assertEquals("false null", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void cardApduGoesToTheReaderWithItsByteCount() throws Exception {
        listener = new Listener() {
            @Override
            public void onReturnReadCardResult(boolean isSuccess, Hashtable<String, String> result) {
                steps.add(isSuccess + " " + result.get("dateString"));
            }
        };
        pos.initListener(listener);
        // operation 03, card type 0001, status 00, the answer's length (2), one more byte, the answer
        overrides.put((0x41 << 8) | 0xD2, frame(0x24, 0x41, 0xD2, 0, new byte[]{0x03, 0x00, 0x01, 0x00, 0x02, 0x00, (byte) 0x90, 0x00}));
        // The APDU 00A4040000 is five bytes, so its length goes out as 0005 after operation 03 and
        // card type 0001.
        pos.readCard(QPOSService.CardsType.CARD_NFC, "00A4040000", 20);
        assertEquals("true 9000", listener.steps.poll(20, TimeUnit.SECONDS));
        assertEquals("03" + "0001" + "0005" + "00A4040000", Util.byteArray2Hex(sent.get((0x41 << 8) | 0xD2)));
    }

    @Test
    public void simCardFoundKeepsItsTypeStatusAndAnswer() throws Exception {
        listener = new Listener() {
            @Override
            public void onReturnSearchCardResult(boolean isSuccess, Hashtable<String, String> result) {
                steps.add(result.get("cardType") + " " + result.get("status") + " " + result.get("dateString"));
            }
        };
        pos.initListener(listener);
        // operation 02, card type 0020, status 00, the answer's length (3), one more byte, the answer
        overrides.put((0x41 << 8) | 0xD2, frame(0x24, 0x41, 0xD2, 0, new byte[]{0x02, 0x00, 0x20, 0x00, 0x03, 0x00, 0x3B, 0x02, 0x14}));
        // The card type and status are kept as the hex text the reader sent, 0020 and 00; the
        // answer 3B 02 14 becomes dateString.
        pos.searchCard(QPOSService.CardsType.CARD_SIM, 20);
        assertEquals("0020 00 3B0214", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void buzzerSettingAcceptedByTheReaderIsReported() throws Exception {
        // this request's status travels in the sub-code byte of the reply
        overrides.put((0x23 << 8) | 0x10, frame(0x24, 0x23, 0x00, 0, new byte[0]));
        pos.setBuzzerStatus(1);
        assertTrue("buzzer result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
    }

    /** The MAC key 1111111111111111 2222222222222222 loaded under the master key, then MACs under it. */
    @Test
    public void macsAreComputedUnderTheMacKeyLoaded() throws Exception {
        // Both the key load and the MACs report through steps, so the three results can be polled
        // in turn.
        listener = new Listener() {
            @Override
            public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
                steps.add(result);
            }

            @Override
            public void onRequestCalculateMac(String calMacString) {
                steps.add(calMacString);
            }
        };
        pos.initListener(listener);
        // Only the fifth and sixth arguments, the MAC key and its check value, are filled; key
        // index 0, timeout 20 s.
        pos.updateWorkKey("", "", "", "", "9B3A7B883A100F73B4ABA2BB791C50E7", "D2B91C", 0, 20);
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // ANSI X9.9 under the key's left half, then X9.19 under the whole key
        pos.calcMacSingle("00112233445566778899AABBCCDDEEFF");
        assertEquals("B2244F3964B91FA0", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.calcMacDouble("00112233445566778899AABBCCDDEEFF", 0);
        assertEquals("F61069CF89C55FD1", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void swipedTradeIsKeptInTheReadersTradeLog() throws Exception {
        // This listener reports trades directly, so an ICC result here would not go through
        // doEmvApp.
        listener = new Listener() {
            @Override
            public void onDoTradeResult(QPOSService.DoTradeResult r, Hashtable<String, String> decodeData) {
                steps.add(r + " " + decodeData.get("maskedPAN"));
            }

            @Override
            public void onQposDoTradeLog(boolean isSuccess) {
                steps.add(isSuccess);
            }

            @Override
            public void onQposDoGetTradeLogNum(String count) {
                steps.add(count);
            }
        };
        pos.initListener(listener);
        // Clearing first makes the count below depend only on the trade this test runs.
        pos.doTradeLogOperation(QPOSService.DoTransactionType.Clear, 0);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.doTrade(30);
        assertEquals("MCR 622848*********0018", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.doTradeLogOperation(QPOSService.DoTransactionType.GetAll, 0);
        // One trade since the clear gives the count 01.
        assertEquals("01", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.doTradeLogOperation(QPOSService.DoTransactionType.GetOne, 0);
        // Reading entry 0 gives the logged swipe back through onDoTradeResult, with the same
        // masked card number.
        assertEquals("MCR 622848*********0018", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // an index past the log is refused
        pos.doTradeLogOperation(QPOSService.DoTransactionType.GetOne, 1);
        // The log holds only entry 0, so index 1 is refused with false.
        assertEquals(Boolean.FALSE, listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void tradeLogEntryRefusedWithNoDataIsReportedAsFailure() throws Exception {
        listener = new Listener() {
            @Override
            public void onQposDoTradeLog(boolean isSuccess) {
                steps.add(isSuccess);
            }
        };
        pos.initListener(listener);
        // the reader refuses the entry (status 01 in the sub code) and sends no data
        overrides.put((0x17 << 8) | 0xB0, frame(0x24, 0x17, 0x01, 0, new byte[0]));
        // The override answers any index, here 5, with the refusal.
        pos.doTradeLogOperation(QPOSService.DoTransactionType.GetOne, 5);
        assertEquals(Boolean.FALSE, listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void chipTradeInTheLogGivesItsIccDataAsKept() throws Exception {
        listener = new Listener() {
            @Override
            public void onRequestBatchData(String tlv) {
                steps.add("batch " + tlv);
            }

            @Override
            public void onQposDoGetTradeLog(String iccData, String orderId) {
                steps.add("log " + iccData);
            }
        };
        pos.initListener(listener);
        // a chip trade's entry (flag 99): approved (01) with batch data (03), no issuer script
        // result, no forced acceptance, then its ICC data with a two-byte length, ending the data;
        // the status 00 (done) in the sub code
        byte[] entry = Util.HexStringToByteArray("00" + "99" + "00" + "01" + "03" + "00" + "00" + "0004" + "9F270140");
        // The status goes in the sub code 0x00, while the data carries the entry; 0004 is the
        // two-byte length of the four ICC bytes 9F270140.
        overrides.put((0x17 << 8) | 0xB0, frame(0x24, 0x17, 0x00, 0, entry));
        pos.doTradeLogOperation(QPOSService.DoTransactionType.GetOne, 0);
        // The batch data is reported before the log entry, and both carry the same ICC data.
        assertEquals("batch 9F270140", listener.steps.poll(20, TimeUnit.SECONDS));
        assertEquals("log 9F270140", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void masterKeyCheckValueComesFromTheReader() throws Exception {
        // Index 0 of the master key, MKSK_TMK type.
        pos.getKeyCheckValue(0, QPOSService.CHECKVALUE_KEYTYPE.MKSK_TMK);
        assertTrue("check value result", listener.done.await(20, TimeUnit.SECONDS));
        // the reader's master key encrypting zeros, first three bytes
        assertEquals("08D7B4", listener.text);
        assertFalse("session ended", pos.isTradeFlag());
    }

    @Test
    public void tr31KeyBlockGoesToItsSlotAndEndsTheSession() throws Exception {
        // the reader names the key type it took ("P0", a PIN key)
        overrides.put((0x10 << 8) | 0xF5, frame(0x24, 0x10, 0xF5, 0, new byte[]{2, 'P', '0'}));
        // A null key type sends only the slot 03. The 16-character block goes out as ASCII after
        // its length 0010.
        pos.updateKeyByTR_31(3, "B0016P0TE00N0000", null, 20);
        assertTrue("tr-31 result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("P0", listener.text);
        // slot, the block's length in two bytes, the block in ASCII
        assertEquals("03" + "0010" + Util.byteArray2Hex("B0016P0TE00N0000".getBytes()), Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF5)));
        assertFalse("session ended", pos.isTradeFlag());
    }

    @Test
    public void hostRsaKeyGoesToTheReaderAndEndsTheSession() throws Exception {
        // this request's status travels in the sub-code byte of the reply
        overrides.put((0x10 << 8) | 0xF3, frame(0x24, 0x10, 0x00, 0, new byte[0]));
        java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) ReaderStandIn.SESSION_KEY_RECEIVER.getPublic();
        pos.updateRSA(key, "CN");
        assertTrue("rsa result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        // order, key type 01, the region, the modulus and exponent with two-byte lengths
        String modulus = key.getModulus().toString(16).toUpperCase();
        assertEquals("00" + "01" + "0A18" + "02434E" + String.format("%04X", modulus.length() / 2) + modulus + "0003010001",
                Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF3)));
        assertFalse("session ended", pos.isTradeFlag());
    }

    @Test
    public void rsaTextRequestCarriesItsValueToTheReader() throws Exception {
        overrides.put((0x21 << 8) | 0xA0, frame(0x24, 0x21, 0xA0, 0, new byte[]{0x12, 0x34}));
        // 0x108 goes out as two big-endian bytes, 0108.
        pos.getRSAText(0x108);
        assertTrue("rsa result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("1234", listener.text);
        assertEquals("0108", Util.byteArray2Hex(sent.get((0x21 << 8) | 0xA0)));
    }

    @Test
    public void digitalEnvelopeAnalysedByTheReaderIsReported() throws Exception {
        // a two-byte length, then the result
        overrides.put((0x40 << 8) | 0xF1, frame(0x24, 0x40, 0xF1, 0, new byte[]{0, 4, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}));
        // The first AnalyseDigEnvelopMode is sent as 01, and the eight data bytes follow their
        // length byte 08.
        pos.analyseDigEnvelop(MPOSService.AnalyseDigEnvelopMode.values()[0], "0011223344556677", 20);
        assertTrue("envelope result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("AABBCCDD", listener.text);
        assertEquals("01" + "08" + "0011223344556677", Util.byteArray2Hex(sent.get((0x40 << 8) | 0xF1)));
    }

    @Test
    public void workKeyWithItsCheckValueIsAccepted() throws Exception {
        // the PIN key 1111111111111111 2222222222222222 under the reader's master key, and its check value
        pos.updateWorkKey("9B3A7B883A100F73B4ABA2BB791C50E7", "D2B91C0000000000", "", "", "", "", 0, 5);
        assertTrue("work key result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, listener.update);
    }

    @Test
    public void transportKeyFollowsTheWorkKeysToTheReader() throws Exception {
        // The transport-key request gets an empty success reply, so its outcome depends only on
        // the data the service builds.
        overrides.put((0x10 << 8) | 0xF1, frame(0x24, 0x10, 0xF1, 0, new byte[0]));
        pos.updateWorkKey("9B3A7B883A100F73B4ABA2BB791C50E7", "D2B91C0000000000", "", "", "", "",
                "11223344556677881122334455667788", "AABBCC0000000000", 0, 5);
        assertTrue("work key result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, listener.update);
        // length 0x18, the transport key and its check value, then the key index
        assertEquals("18" + "11223344556677881122334455667788" + "AABBCC0000000000" + "00",
                Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF1)));
    }

    @Test
    public void pinBlockToConvertReachesTheReader() throws Exception {
        // The reply's sub code is 0x00, and its data 11 22 comes back as the text 1122.
        overrides.put((0x10 << 8) | 0x80, frame(0x24, 0x10, 0x00, 0, new byte[]{0x11, 0x22}));
        // Format 1 goes out as 01, then the block's length 08 and its eight bytes.
        pos.converEncryptedBlockFormat(1, "0123456789ABCDEF");
        assertTrue("conversion result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("1122", listener.text);
        assertEquals("01" + "08" + "0123456789ABCDEF", Util.byteArray2Hex(sent.get((0x10 << 8) | 0x80)));
    }

    @Test
    public void apduSelectingTheChipApplicationGetsItsFci() throws Exception {
        pos.sendApdu("00A4040007A000000333010100");
        assertTrue("apdu result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("6F13" + "8407A0000003330101" + "A50850064352454449549000", listener.text);
        assertFalse("session ended", pos.isTradeFlag());
    }

    @Test
    public void emvApplicationAddedToTheReaderIsReported() throws Exception {
        // Adds an application given as TLV: an AID under 9F06 with two more tags.
        pos.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, "9F0607A00000033301019F090200209F1B0400000000");
        assertTrue("emv app result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
    }

    @Test
    public void capkWithItsChecksumIsTakenByTheReader() throws Exception {
        // RID, index, 16-byte modulus, exponent 03, and the SHA-1 of those four as its checksum
        pos.updateEmvCAPKByTlv(QPOSService.EMVDataOperation.Add, "9F700773C4201B6B143DD89ADF0210"
                + "C696034213D7D8546984579D1D0F0EA5" + "DF040103" + "DF0314" + "A5618421A547330ECB08FE3D988AFD79B12787DE");
        assertTrue("capk result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
    }

    @Test
    public void emvConfigFileLoadsTheReadersApplicationAndKeyTables() throws Exception {
        // DF72 marks a file for the reader platform below 4.0 (the stand-in's boot loader is 0.9)
        pos.updateEMVConfigByXml("<app>\n<DF72>00</DF72>\n<9F06>A0000003330101</9F06>\n<9F1B>00005000</9F1B>\n</app>\n"
                + "<capk>\n<9F06>A000000333</9F06>\n<9F22>01</9F22>\n<DF02>C696034213D7D8546984579D1D0F0EA5</DF02>\n"
                + "<DF04>03</DF04>\n<DF03>A5618421A547330ECB08FE3D988AFD79B12787DE</DF03>\n</capk>\n");
        assertTrue(String.valueOf(listener.steps.poll(20, TimeUnit.SECONDS)).startsWith("true "));
        // 0x17A0 is the same key as (0x17 << 8) | 0xA0. Its data is 02 followed by the app's tags
        // as TLV, for example 9F1B with length 04 and value 00005000.
        assertEquals("02DF7201009F0607A00000033301019F1B0400005000", Util.byteArray2Hex(sent.get(0x17A0)));
    }

    @Test
    public void quickEmvSetOnTheApplicationsThenReadBack() throws Exception {
        // EMV update results and the quick EMV read both go to steps, the latter marked with
        // "quick".
        listener = new Listener() {
            @Override
            public void onReturnUpdateEMVResult(boolean isSuccess) {
                steps.add(isSuccess);
            }

            @Override
            public void onReturnGetQuickEmvResult(boolean isSuccess) {
                steps.add("quick " + isSuccess);
            }
        };
        pos.initListener(listener);
        // an application whose floor limit (9F1B) is not zero, so quick EMV is off
        pos.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, "9F0607A00000033301029F1B0400000100");
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // Turning quick EMV on succeeds for the application just added, and reading it back by AID
        // gives true.
        pos.setQuickEmvStatus(true);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.getQuickEMVStatus(QPOSService.EMVDataOperation.getEmv, "9F0607A0000003330102");
        assertEquals("quick true", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void mifareCardPolledAuthenticatedAndRead() throws Exception {
        pos.pollOnMifareCard(20);
        // nextTable also waits for the service to go idle, so the authentication call can follow
        // at once.
        Hashtable<String, String> card = nextTable();
        assertEquals("poll card success!", card.get("status"));
        assertEquals("A1B2C3D4", card.get("cardUid"));
        // Block 00 is authenticated with key A, all FF bytes, before it can be read.
        pos.authenticateMifareCard(QPOSService.MifareCardType.CLASSIC, "Key A", "00", "FFFFFFFFFFFF", 20);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.readMifareCard(QPOSService.MifareCardType.CLASSIC, "00", 20);
        Hashtable<String, String> block = nextTable();
        // UID, its BCC, SAK, ATQA, then the manufacturer bytes
        assertEquals("A1B2C3D404080004" + "0000000000000000", block.get("cardData"));
    }

    @Test
    public void businessCardWrittenThenReadBack() throws Exception {
        // Writes A1B2C3 at 0010 of card 01, then reads three bytes back from the same place; the
        // step result of the read is "true A1B2C3".
        pos.writeBusinessCard("01", "0010", "A1B2C3", "", false, 1, 20);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        pos.readBusinessCard("01", "0010", 3, "", 1, 20);
        assertEquals("true A1B2C3", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void amountConfirmedOnTheReaderEndsTheSession() throws Exception {
        // "1.00" is four ASCII bytes, 312E3030, sent after its length byte 04 and ending with 00.
        pos.confirmAmount("1.00", 20);
        assertTrue("confirm result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        // the text's length, the text, its 00 end
        assertEquals("0000" + "04" + "312E3030" + "00", Util.byteArray2Hex(sent.get((0x17 << 8) | 0x30)));
        assertFalse("session ended", pos.isTradeFlag());
    }

    @Test
    public void bluetoothConfigSetsTheReadersPinCodeAndEndsTheSession() throws Exception {
        // this request's status travels in the sub-code byte of the reply
        overrides.put((0x21 << 8) | 0x50, frame(0x24, 0x21, 0x00, 0, new byte[0]));
        // An empty argument still sends the PIN code 0000, as the expected data shows.
        pos.updateBluetoothConfig("", 20);
        assertTrue("bluetooth config result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        // "TSB", 02, the PIN code "0000" with its length
        assertEquals("0000" + "545342" + "02" + "04" + "30303030", Util.byteArray2Hex(sent.get((0x21 << 8) | 0x50)));
        assertFalse("session ended", pos.isTradeFlag());
    }

    @Test
    public void mifareBlockWrittenThenReadBack() throws Exception {
        pos.pollOnMifareCard(20);
        nextTable();
        // Block 01 is authenticated before it is written and read.
        pos.authenticateMifareCard(QPOSService.MifareCardType.CLASSIC, "Key A", "01", "FFFFFFFFFFFF", 20);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // Sixteen bytes, one whole block, are written and must come back unchanged.
        pos.writeMifareCard(QPOSService.MifareCardType.CLASSIC, "01", "00112233445566778899AABBCCDDEEFF", 20);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.readMifareCard(QPOSService.MifareCardType.CLASSIC, "01", 20);
        assertEquals("00112233445566778899AABBCCDDEEFF", nextTable().get("cardData"));
    }

    /** A second save, at an offset, changes only its own bytes. */
    @Test
    public void userDataSavedThenReadBack() throws Exception {
        // Five bytes from offset 0: A1 B2 C3 D4 E5.
        pos.saveUserData(0, "A1B2C3D4E5");
        assertEquals("true ", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // F6 at offset 2 replaces C3 only. Reading three bytes from offset 1 therefore gives B2 F6
        // D4.
        pos.saveUserData(2, "F6");
        assertEquals("true ", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.readUserData(1, 3);
        assertEquals("true B2F6D4", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void shutdownAndSleepTimesSetThenReadBack() throws Exception {
        // 300 s comes back as the two-byte hex 012C.
        pos.setShutDownTime(300);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.getShutDownTime();
        assertEquals("012C", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        // 90 s comes back as four bytes, 0000005A.
        pos.setSleepModeTime(90);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.getSleepModeTime();
        assertEquals("0000005A", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void emvConfigSavedThenReadBack() throws Exception {
        // Saves one application TLV and one CAPK TLV; each read returns only its own TLV after
        // "true ".
        pos.updateEmvConfig("9F0607A0000003330101", "9F700773C4201B6B143DD89A");
        assertEquals("true ", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.readEmvAppConfig();
        assertEquals("true 9F0607A0000003330101", listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.readEmvCapkConfig();
        assertEquals("true 9F700773C4201B6B143DD89A", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void ledLitInAnRgbColourIsReported() throws Exception {
        // Colour FF8000 on all LEDs, on for 500 ms and off for 500 ms, three times.
        pos.operateLEDByType(MPOSService.LEDType.RGB_COLOR, "FF8000", MPOSService.LEDDirection.ALL,
                MPOSService.LEDStatus.ON, 500, 500, 3);
        assertTrue("led result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
    }

    @Test
    public void ledColoursGoToTheReaderInTheirOrder() throws Exception {
        // this request's status travels in the sub-code byte of the reply
        overrides.put((0x23 << 8) | 0x32, frame(0x24, 0x23, 0x00, 0, new byte[0]));
        pos.setLedColor(20, "R", "G", "B", "Y", "W");
        assertTrue("led colour result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        // Each colour goes out as 01 and then its letter in ASCII: R 52, G 47, B 42, Y 59, W 57,
        // in the order given.
        assertEquals("0152" + "0147" + "0142" + "0159" + "0157", Util.byteArray2Hex(sent.get((0x23 << 8) | 0x32)));
    }

    @Test
    public void vendorIdIsSentToTheReader() throws Exception {
        overrides.put((0x21 << 8) | 0x10, frame(0x24, 0x21, 0x10, 0, new byte[0]));
        // "V9" goes out as its ASCII bytes 56 39 with no length byte.
        pos.setVendorID("V9", 20);
        assertTrue("vendor id result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("5639", Util.byteArray2Hex(sent.get((0x21 << 8) | 0x10)));
    }

    @Test
    public void selfTestResultComesFromTheReader() throws Exception {
        // this request's status travels in the sub-code byte of the reply
        overrides.put((0x51 << 8) | 0x51, frame(0x24, 0x51, 0x00, 0, new byte[]{0x00, 0x01}));
        pos.doPosSelfTest(20, MPOSService.PosSelfTestCommand.POS_SELF_TEST);
        assertTrue("self-test result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        assertEquals("0001", listener.text);
        // The recorded request data is the single byte 11 for POS_SELF_TEST; the reply's data 00
        // 01 comes back as text 0001.
        assertEquals("11", Util.byteArray2Hex(sent.get((0x51 << 8) | 0x51)));
    }

    @Test
    public void merchantAndTerminalIdsGoToTheReaderAsText() throws Exception {
        overrides.put((0x21 << 8) | 0x00, frame(0x24, 0x21, 0x00, 0, new byte[0]));
        overrides.put((0x21 << 8) | 0x40, frame(0x24, 0x21, 0x40, 0, new byte[0]));
        // The merchant and terminal ids go out as ASCII with no length byte: M01 as 4D3031, T9 as
        // 5439.
        pos.setMerchantID("M01", 20);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.setTerminalID("T9", 20);
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        assertEquals("4D3031", Util.byteArray2Hex(sent.get((0x21 << 8) | 0x00)));
        assertEquals("5439", Util.byteArray2Hex(sent.get((0x21 << 8) | 0x40)));
    }

    @Test
    public void aesKeyTakenByTheReaderIsReported() throws Exception {
        overrides.put((0x10 << 8) | 0xF4, frame(0x24, 0x10, 0xF4, 0, new byte[0]));
        String cipher = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";
        // The 32-byte cipher and the 4-byte CRC each follow their own length byte.
        pos.setAESKey(cipher, "0A0B0C0D", 20);
        assertTrue("aes result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
        // set (00), the cipher's length (32) and the cipher, the CRC's length (4) and the CRC
        assertEquals("0020" + cipher + "04" + "0A0B0C0D", Util.byteArray2Hex(sent.get((0x10 << 8) | 0xF4)));
    }

    @Test
    public void customTextShownOnTheReaderDisplayIsReported() throws Exception {
        // "PAY 1.00" in hex, centred; the display is held for one second
        pos.lcdShowCustomDisplay(MPOSService.LcdModeAlign.LCD_MODE_ALIGNCENTER, "50415920312E3030", 1);
        assertTrue("display result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, listener.ok);
    }

    @Test
    public void firmwareImageSentBlockByBlockReportsProgressAndSuccess() throws Exception {
        // Two firmware records, eight bytes at 0 and four bytes at 8, joined into one image.
        byte[] first = ReaderLink.firmwareRecord(0, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        byte[] second = ReaderLink.firmwareRecord(8, new byte[]{9, 10, 11, 12});
        byte[] image = new byte[first.length + second.length];
        System.arraycopy(first, 0, image, 0, first.length);
        System.arraycopy(second, 0, image, first.length, second.length);
        // updatePosFirmware returns 0 when the job starts; the outcome comes later through
        // onUpdatePosFirmwareResult.
        assertEquals(0, pos.updatePosFirmware(image, ""));
        assertTrue("firmware result", listener.done.await(30, TimeUnit.SECONDS));
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, listener.update);
        // The progress is polled without a wait, so it must already be queued when done is counted
        // down. It is the integer percentage the first record makes of the image.
        assertEquals(first.length * 100 / image.length, listener.steps.poll());
    }

    /** A record (a pause, type 0x02) whose length runs past the end of the image. */
    @Test
    public void firmwareImageWithARecordPastItsEndFails() throws Exception {
        // A type 0x02 record declares five bytes, 00 05, but only one byte, 01, follows it in the
        // image.
        assertEquals(0, pos.updatePosFirmware(new byte[]{0x02, 0x00, 0x05, 0x01}, ""));
        assertTrue("firmware result", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_FAIL, listener.update);
    }

    @Test
    public void felicaCommandReachesTheCardAndItsAnswerComesBack() throws Exception {
        // Request Response (length 0A, code 04, the card's IDm): the card answers code 05, IDm, mode 00
        pos.sendApduByFelica("0A04012E4CD5A2B3C4D5", 20);
        assertTrue("felica result", listener.done.await(20, TimeUnit.SECONDS));
        // The card's answer 0B05012E4CD5A2B3C4D500 is 22 hex characters, 11 bytes, which is the
        // length reported between status and answer.
        assertEquals("NFC_FELICA_SUCCESS 11 0B05012E4CD5A2B3C4D500", listener.text);
    }

    @Test
    public void felicaPoweredOnGivesTheCardsIdmPmmAndSystemCode() throws Exception {
        listener = new Listener() {
            @Override
            public void onReturnPowerOnFelicaResult(QPOSService.FelicaStatusCode status, Hashtable<String, String> result) {
                // The listener reads IDm, PMm and SystemCode from the result table and joins them
                // after the status.
                steps.add(status + " " + result.get("IDm") + " " + result.get("PMm") + " " + result.get("SystemCode"));
            }
        };
        pos.initListener(listener);
        pos.powerOnFelica(20);
        assertEquals("NFC_FELICA_SUCCESS 012E4CD5A2B3C4D5 0120220427674EFF 0003", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    /** The chip trade; while it waits for its online result, the cryptogram is read from the chip (getICCTag). */
    @Test
    public void chipTradeWithTheSecondApplicationPickedGoesOnlineAndIsApproved() throws Exception {
        chip = true;
        listener.tagsToRead = "9F26";
        pos.doTrade(30);
        assertTrue("transaction result", listener.done.await(30, TimeUnit.SECONDS));
        // poll with no wait works because the application list is queued before the trade reaches
        // its result.
        assertEquals(java.util.Arrays.asList("CREDIT", "DEBIT"), listener.steps.poll());
        // the online request carries the picked application's AID
        assertTrue(listener.text, listener.text.contains("4F07A0000003330102"));
        assertEquals(QPOSService.TransactionResult.APPROVED, listener.transactionResult);
        // The tag 9F26 read during the online wait starts with 9F26 and a length of 08, and the
        // same TLV appears in the online request.
        assertTrue(listener.tags, listener.tags.startsWith("9F2608") && listener.text.contains(listener.tags));
    }

    @Test
    public void tradeCancelledWhileTheApplicationIsPickedIsReportedCancelled() throws Exception {
        // The listener cancels instead of picking, so onTradeCancelled counts done down.
        chip = true;
        listener.cancelApp = true;
        pos.doTrade(30);
        assertTrue("trade cancelled", listener.done.await(25, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList("CREDIT", "DEBIT"), listener.steps.poll());
        // The list comes first and the cancel marker second, in the order the callbacks ran.
        assertEquals("cancelled", listener.steps.poll());
    }

    @Test
    public void dataPaddedToWholeBlocksIsEncryptedByTheReader() throws Exception {
        // 13 bytes padded with zeros to 16, under the reader's data key
        pos.getEncryptData(Util.HexStringToByteArray("0123456789ABCDEF0123456789"), "1", "0", 20);
        assertTrue("encrypt result", listener.done.await(20, TimeUnit.SECONDS));
        // The 13 bytes are padded with three zero bytes to two eight-byte blocks, so the answer is
        // 16 bytes, 32 hex characters.
        assertEquals("CB4AB541CD5AD4FC0AFD4E115C9909B5", listener.text);
    }

    @Test
    public void emptyDataToEncryptIsRefusedWithoutReachingTheReader() throws Exception {
        listener = new Listener() {
            @Override
            public void onError(QPOSService.Error e) {
                steps.add(e);
            }
        };
        pos.initListener(listener);
        // An empty array is refused before sending: the asynchronous call reports INPUT_INVALID.
        pos.getEncryptData(new byte[0], "1", "0", 20);
        assertEquals(QPOSService.Error.INPUT_INVALID, listener.steps.poll(20, TimeUnit.SECONDS));
        // The synchronous form returns null and reports the same error.
        assertEquals(null, pos.syncGetEncryptData(new byte[0], "2", "1", 20));
        assertEquals(QPOSService.Error.INPUT_INVALID, listener.steps.poll(20, TimeUnit.SECONDS));
        // connect cleared sent, so the absence of the encrypt key proves neither call reached the
        // reader.
        assertFalse("nothing sent", sent.containsKey((0x11 << 8) | 0x21));
    }

    @Test
    public void cbcMacOverSeveralFramesIsTheMacOfTheWholeMessage() throws Exception {
        // 400 bytes go out as 320, then the chaining value and the last 80
        String message = new String(new char[40]).replace("\0", "0123456789");
        pos.cbc_mac(16, 0, 0, message, 20);
        assertTrue("cbc mac result", listener.done.await(20, TimeUnit.SECONDS));
        // The expected MAC is the last block of triple-DES CBC with a zero IV over the whole
        // message, under 1111… 2222… 1111…, a double-length key with its first half repeated.
        // Splitting the message into frames must not change it.
        javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
        des.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
                Util.HexStringToByteArray("111111111111111122222222222222221111111111111111"), "DESede"),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));
        String all = Util.byteArray2Hex(des.doFinal(message.getBytes()));
        assertEquals(all.substring(all.length() - 16), listener.text);
    }

    @Test
    public void cbcMacOfAMessageEndingJustUnderAFrameSendsTheRestAsTheLastFrame() throws Exception {
        // the padding counts characters, so three two-byte ones leave a 635-byte message: 320, then the last 315
        String message = "\u00e9\u00e9\u00e9" + new String(new char[629]).replace("\0", "A");
        pos.cbc_mac(16, 0, 0, message, 20);
        assertTrue("cbc mac result", listener.done.await(20, TimeUnit.SECONDS));
        String last = Util.byteArray2Hex(sent.get((0x11 << 8) | 0x13));
        // From offset 8 of the last frame's hex, the marker 01 is followed by that 323 as two
        // bytes.
        assertEquals("01" + Util.byteArray2Hex(Util.IntToHex2(message.getBytes().length - 320 + 8)), last.substring(8, 14));
    }

    @Test
    public void deviceCertificatesStoredThenReadBack() throws Exception {
        // the device certificate is read back in two chunks
        String certificate = "3082" + new String(new char[198]).replace("\0", "A5");
        pos.loadCertificates(certificate, "3082BBCC");
        assertEquals(Boolean.TRUE, listener.steps.poll(20, TimeUnit.SECONDS));
        waitIdle();
        pos.getDeviceSigningCertificate();
        assertEquals(certificate + " 3082BBCC", listener.steps.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void devicePkiInitialisedUnderTheNameGiven() throws Exception {
        // this request's status travels in the sub-code byte of the reply
        overrides.put((0x11 << 8) | 0xA4, frame(0x24, 0x11, 0x00, 0, new byte[0]));
        // initDevicePKI returns true on success; the name POS-1 goes out after its length 05.
        assertTrue(pos.initDevicePKI("POS-1"));
        assertEquals("05" + Util.byteArray2Hex("POS-1".getBytes()), Util.byteArray2Hex(sent.get((0x11 << 8) | 0xA4)));
        assertFalse("session ended", pos.isTradeFlag());
    }

    /** The session key the host gets from the reader: RSA-decrypted, with its check value. */
    private static String[] sessionKey(String underRsa) throws Exception {
        // The reader encrypts each session key with OAEP under the receiver key pair, so the
        // private half recovers it.
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(javax.crypto.Cipher.DECRYPT_MODE, ReaderStandIn.SESSION_KEY_RECEIVER.getPrivate());
        byte[] key = rsa.doFinal(Util.HexStringToByteArray(underRsa));
        // key[i % 16] fills 24 bytes as K1 K2 K1, so the first 16 key bytes act as a double-length
        // triple-DES key. A key shorter than 16 bytes would throw ArrayIndexOutOfBoundsException.
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) k[i] = key[i % 16];
        javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "DESede"));
        // The check value is the first three bytes, six hex characters, of eight zero bytes
        // encrypted under the key.
        return new String[]{Util.byteArray2Hex(key), Util.byteArray2Hex(des.doFinal(new byte[8])).substring(0, 6)};
    }

    @Test
    public void sessionPinAndDataKeysReachTheHostWithTheirCheckValues() throws Exception {
        // two rounds on the reader: the PIN key, then the data key
        pos.generateSessionKeys();
        assertTrue("session keys result", listener.done.await(20, TimeUnit.SECONDS));
        String[] pin = sessionKey(listener.data.get("enPinKey"));
        String[] data = sessionKey(listener.data.get("enDataCardKey"));
        assertEquals(pin[1], listener.data.get("enPinKcvKey"));
        assertEquals(data[1], listener.data.get("enKcvDataCardKey"));
        // Both keys must match their own check values and differ from each other, so the two
        // rounds did not give the same key.
        assertTrue(!pin[0].equals(data[0]));
    }
}
