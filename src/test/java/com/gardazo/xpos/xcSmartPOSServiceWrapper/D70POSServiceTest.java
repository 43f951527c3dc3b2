package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Util;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvAid;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.service.standin.StandInCard;
import com.pos.service.standin.StandInSecurityService;
import com.pos.service.standin.StandIns;
import com.pos.service.standin.TerminalServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class D70POSServiceTest {
    private static final String PAN = "4761739001010119";
    private static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";
    private static final String KSN = "FFFF9876543210E00000";
    private static final String CARD_KEY = "00112233445566778899AABBCCDDEEFF";

    private D70POSService service;
    /**
     * Holds every callback in arrival order; strings, enums, hashtables and exceptions are all
     * queued here, and next() takes them one at a time.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Flags read by the Recorder when the service asks for input; a test sets them before calling
     * doTrade so the answers are fixed before the first request arrives.
     */
    private boolean cardholderEntersPin = true;
    private boolean merchantSetsAmount = true;
    private final java.util.Queue<String> pins = new java.util.LinkedList<>();
    /**
     * Marked volatile so a value written inside a callback is visible to the test thread that
     * reads it after next() returns.
     */
    private volatile Hashtable<String, String> lastDecodeData;
    private String issuerAnswer = "8A023030";
    private boolean amountOnly;
    private boolean amountShownOnThePos;
    private volatile java.util.List<String> keysShown;
    private volatile int digitsTyped;
    /**
     * Despite its name, this flag also makes the online request cancel the trade, which the
     * cancellation test uses for its second trade.
     */
    private boolean cancelAtSelection;

    @Before
    public void setUp() {
        StandIns.register();
        service = D70POSService.getInstance2(RuntimeEnvironment.getApplication());
        service.setContext(RuntimeEnvironment.getApplication());
        service.initListener(new Recorder());
        // TerminalServices keeps its readers in static fields, so any card left inserted or tapped
        // by an earlier test is removed here; tapCard(null) clears the contactless field.
        TerminalServices.CARD_READER.getIcc().removeCard();
        TerminalServices.CARD_READER.tapCard(null);
    }

    /** Records every callback as a string and answers the requests a cardholder or host answers. */
    private class Recorder implements QPOSService.QPOSServiceListener {
        @Override
        public void onRequestSetAmount() {
            // The branches are checked in a fixed order: the display-flag amount first, then an
            // amount alone, then the plain amount in currency 0978, and only when all three are
            // off is the amount request cancelled.
            if (amountShownOnThePos) {
                service.setAmount("5000", "", "0840", QPOSService.TransactionType.GOODS, true);
            } else if (amountOnly) {
                service.updateAmount("777", "");
            } else if (merchantSetsAmount) {
                service.setAmount("1234", "", "0978", QPOSService.TransactionType.GOODS);
            } else {
                service.cancelSetAmount();
            }
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            lastDecodeData = decodeData;
            events.add("trade:" + result + (decodeData == null ? "" : ":" + decodeData.get("maskedPAN") + "/" + decodeData.get("trackksn")));
        }

        /** The cardholder picks the second application on the host's screen, later. */
        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            events.add("apps:" + appList);
            // The answer is posted rather than given inside the callback, so it runs only when
            // next() idles the main looper, after the apps event is already queued. Index 1 picks
            // the second application, which the chip-sale test then finds as A0000000032010 in its
            // online data.
            new android.os.Handler(Looper.getMainLooper()).post(cancelAtSelection ? service::cancelTrade : () -> service.selectEmvApp(1));
        }

        @Override
        public void onRequestSetPin(boolean isOfflinePin, int tryNum) {
            events.add("pin:" + isOfflinePin + "/" + tryNum);
            if (!cardholderEntersPin) {
                return;
            }
            try {
                // Each PIN request takes the next queued PIN, or 1234 once the queue is empty, so
                // a test that queues a wrong PIN and then a right one sees two requests. A failure
                // is queued and then thrown by next() as an AssertionError.
                TerminalServices.SECURITY.enterPin(pins.isEmpty() ? "1234" : pins.poll());
            } catch (Exception e) {
                events.add(e);
            }
        }

        @Override
        public void onReturnGetPinInputResult(int num) {
            digitsTyped = num;
        }

        /** The host lays out the PIN pad's keys: a key code, then its left, top, right and bottom. */
        @Override
        public void onQposRequestPinResult(java.util.List<String> keys, int offset) {
            keysShown = keys;
            service.pinMapSync("0001" + "0010002000300040", 30);
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            events.add("online:" + tlv);
            // When set, the online request is cancelled through the main looper instead of being
            // answered, so no issuer answer ever reaches the kernel.
            if (cancelAtSelection) {
                new android.os.Handler(Looper.getMainLooper()).post(service::cancelTrade);
                return;
            }
            service.sendOnlineProcessResult(issuerAnswer);
        }

        @Override
        public void onRequestBatchData(String tlv) {
            events.add("batch:" + tlv);
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult result) {
            events.add(result);
        }

        @Override
        public void onError(QPOSService.Error errorState) {
            events.add(errorState);
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
            events.add("masterKey:" + isSuccess);
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            events.add("workKey:" + result);
        }

        @Override
        public void onReturnUpdateIPEKResult(boolean isSuccess) {
            events.add("ipek:" + isSuccess);
        }

        @Override
        public void onGetKeyCheckValue(Hashtable<String, String> result) {
            events.add(result);
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
            events.add("config:" + isSuccess);
        }

        @Override
        public void onReturnUpdateEMVResult(boolean isSuccess) {
            events.add("emvApp:" + isSuccess);
        }

        @Override
        public void onReturnUpdateEMVRIDResult(boolean isSuccess) {
            events.add("capk:" + isSuccess);
        }

        @Override
        public void onReturnGetEMVListResult(String data) {
            events.add("list:" + data);
        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> info) {
            events.add(info);
        }

        @Override
        public void onRequestQposConnected() {
            events.add("connected");
        }

        @Override
        public void onRequestQposDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> id) {
            events.add("id:" + id.get("posId"));
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
            events.add("firmware:" + result);
        }
    }

    /** The next callback; the main looper runs meanwhile, since the terminal's clients post there. */
    private Object next() throws InterruptedException {
        // Waits at most 15 seconds in total, polling the queue every 20 ms; a trade that stalls
        // fails with "no callback" instead of hanging the run.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Object e = events.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (e != null) {
                // An exception in the queue comes from a Recorder answer that failed; throwing it
                // here makes the test fail at the point where it expected that callback.
                if (e instanceof Exception) {
                    throw new AssertionError(e);
                }
                return e;
            }
        }
        throw new AssertionError("no callback");
    }

    private static String tlv(String tag, String value) {
        // The length byte counts hex pairs, so a value of twenty hex digits gives 0A; for example
        // tlv("5F34", "01") yields 5F340101. The value must have an even number of digits, and
        // only one-byte lengths are written.
        return tag + Util.intToHexStr(value.length() / 2) + value;
    }

    private static String ascii(String s) {
        return Util.byteArray2Hex(s.getBytes());
    }

    private static byte[] hex(String s) {
        return Util.HexStringToByteArray(s);
    }

    /**
     * Builds a kernel application with a fixed version and TAC denial and a floor limit of zero;
     * the trade tests load one or two of these after clearing the kernel's list.
     */
    private static PosEmvAid aid(String aid) {
        PosEmvAid a = new PosEmvAid();
        a.AID = hex(aid);
        a.Version = hex("0096");
        a.TACDenial = hex("0010000000");
        a.FloorLimit = 0;
        return a;
    }

    private static byte[] tdes(int mode, String key, byte[] data) throws Exception {
        // Turns a 16-byte double-length key into the 24-byte key DESede needs by appending its
        // first half again: 32 hex digits become 48. ECB with no padding needs data in whole
        // 8-byte blocks.
        byte[] k = hex(key + key.substring(0, 16));
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    private static String kcv(String key) throws Exception {
        // The check value is the first four bytes of eight zero bytes encrypted under the key; the
        // service reports only the first three bytes, so the key test compares against
        // substring(0, 6).
        return Util.byteArray2Hex(tdes(Cipher.ENCRYPT_MODE, key, new byte[8])).substring(0, 8);
    }

    /** A Visa card with two applications, online PIN first in its CVM list, track 2 and CDOLs. */
    private static StandInCard visaCard() {
        return visaCard("4200");
    }

    private static StandInCard visaCard(String firstCvm) {
        // One record holds the PAN, track 2 equivalent data, name, expiry, both CDOLs and a CVM
        // list. The list begins with eight zero bytes and ends with 1F00, with the chosen method
        // placed in front of it.
        String record = tlv("5A", PAN) + tlv("57", PAN + "D30122010000000000000F")
                + tlv("5F20", ascii("TEST/CARD")) + tlv("5F24", "301231") + tlv("5F34", "01")
                + tlv("8C", "9F02069F03069F1A0295055F2A029A039C019F3704") + tlv("8D", "8A029F3704")
                + tlv("8E", "0000000000000000" + firstCvm + "1F00");
        // The card answers selection of either of two AIDs, each with its own label, and reads its
        // data from record 1 of file 1; CARD_KEY is handed to the card's EMV data.
        return new StandInCard(hex("3B6500002063CB6600"))
                .addApplication(hex("A0000000031010"), hex(tlv("6F", tlv("84", "A0000000031010") + tlv("A5", tlv("50", ascii("VISA CREDIT"))))))
                .addApplication(hex("A0000000032010"), hex(tlv("6F", tlv("84", "A0000000032010") + tlv("A5", tlv("50", ascii("VISA ELECTRON"))))))
                .setEmvData(hex("1800"), hex("08010100"), hex(CARD_KEY))
                .addRecord(1, 1, hex(tlv("70", record)));
    }

    @Test
    public void chipSaleSelectsTheApplicationTakesThePinGoesOnlineAndIsApproved() throws Exception {
        // The kernel's AIDs are deleted first so those loaded by an earlier test do not change
        // which applications are offered.
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000032010"));
        // DUKPT initial key of group 1 (in the clear: no master key at slot 99)
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        TerminalServices.CARD_READER.insertIccCard(visaCard());
        // A choice made before doTrade must not carry over: the online data below must show the
        // second application, picked during the trade.
        service.selectEmvApp(0);  // a choice left from an earlier trade

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertEquals("apps:[VISA CREDIT, VISA ELECTRON]", next());
        assertEquals("pin:false/0", next());
        String online = (String) next();
        assertTrue(online, online.startsWith("online:"));
        assertTrue(online, online.contains("4F07A0000000032010"));  // the application chosen
        assertTrue(online, online.contains("9F0206000000001234"));  // the amount set
        // Masked PAN in tag C4; the 8-byte KSN in C1 follows, then the PIN block in C7.
        assertTrue(online, online.contains("C408476173FFFFFF0119"));  // masked PAN
        assertTrue(online, online.contains("C10A" + KSN));
        // C708 introduces the eight-byte PIN block, so its sixteen hex digits start four
        // characters after the tag.
        int c7 = online.indexOf("C708");
        assertTrue(online, c7 > 0);
        // The block is decrypted with the IPEK loaded above and then XORed with the PAN field,
        // undoing an ISO 9564 format 0 block.
        byte[] pinBlock = tdes(Cipher.DECRYPT_MODE, IPEK, hex(online.substring(c7 + 4, c7 + 20)));
        // The PAN field is four zero digits followed by the twelve PAN digits before the check
        // digit: substring(3, 15) of 4761739001010119 gives 173900101011.
        byte[] panField = hex("0000" + PAN.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            pinBlock[i] ^= panField[i];
        }
        // After the XOR, 04 is the format and PIN length, 1234 is the PIN typed by the Recorder,
        // and F pads the rest.
        assertEquals("041234FFFFFFFFFF", Util.byteArray2Hex(pinBlock));
        String batch = (String) next();
        assertTrue(batch, batch.startsWith("batch:") && batch.contains("4F07A0000000032010"));
        assertEquals(QPOSService.TransactionResult.APPROVED, next());
        // the kernel holds the transaction's data: the card's cryptogram is a TC
        String iccTags = service.getICCTag(2, "9F279F26").get("tlv");
        // Tag 9F27 with value 40 and tag 9F26 with eight bytes make exactly thirty hex digits, so
        // nothing follows the cryptogram. In every call in this file, the first argument of
        // getICCTag matches the number of tags requested.
        assertTrue(iccTags, iccTags.startsWith("9F2701409F2608") && iccTags.length() == 30);
        // the PIN pad showed its keys to the host and took the host's layout
        java.util.List<String> keys = new java.util.ArrayList<>(keysShown);
        // The keys are sorted so the check does not depend on the order in which the PIN pad
        // reports them.
        java.util.Collections.sort(keys);
        assertEquals("[00, 01, 02, 03, 04, 05, 06, 07, 08, 09, 0D, 0E, 0F]", keys.toString());
        assertArrayEquals(hex("0010002000300040"), TerminalServices.SECURITY.getKeyLayout());
        // Four digits are expected because the Recorder types the default PIN 1234.
        assertEquals(4, digitsTyped);  // the host saw the digits typed
    }

    @Test
    public void chipSaleTheIssuerDeclinesEndsDeclined() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        // With only one AID loaded no application list is offered, and with this CVM list no PIN
        // request arrives, so the online request comes straight after the ICC event.
        TerminalServices.CARD_READER.insertIccCard(visaCard("1F00"));
        // This answer differs from the approving one only in its last byte; the kernel must end
        // the trade declined.
        issuerAnswer = "8A023035";

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertTrue(((String) next()).startsWith("online:"));
        assertEquals(QPOSService.TransactionResult.DECLINED, next());
        // Only one tag is asked for here, so the answer is that tag alone.
        assertEquals("9F270100", service.getICCTag(1, "9F27").get("tlv"));  // the card's AAC
    }

    /** The merchant cancels while the host shows the applications, then while it is asked online: the kernel stops, the trade ends. */
    @Test
    public void cancellingTheTradeAtTheApplicationChoiceOrTheOnlineRequestEndsItCancelled() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000032010"));
        TerminalServices.CARD_READER.insertIccCard(visaCard());
        cancelAtSelection = true;

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertEquals("apps:[VISA CREDIT, VISA ELECTRON]", next());
        assertEquals(QPOSService.TransactionResult.CANCEL, next());
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        // The second card has one application and no PIN, so the first request the Recorder can
        // cancel is the online one.
        TerminalServices.CARD_READER.insertIccCard(card("A0000000031010"));

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertTrue(((String) next()).startsWith("online:"));
        assertEquals(QPOSService.TransactionResult.CANCEL, next());
    }

    /** The issuer's answer brings its authentication data and a script that unblocks the card's PIN. */
    @Test
    public void issuerAuthenticationDataAndScriptsReachTheKernelAndTheCard() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        // The card allows one PIN try, so the wrong PIN queued below blocks it, and the request
        // reports one try left.
        StandInCard card = visaCard("4100").setPin("4321", 1);
        TerminalServices.CARD_READER.insertIccCard(card);
        pins.add("1111");  // wrong: the PIN is blocked
        // The answer carries issuer authentication data in tag 91 and, in tag 72, a script with
        // identifier 9F18 and one command in tag 86.
        issuerAnswer = "8A023030" + tlv("91", "11223344556677883030")
                + tlv("72", tlv("9F18", "00000001") + tlv("86", "8424000000"));

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertEquals("pin:true/1", next());
        assertTrue(((String) next()).startsWith("online:"));
        assertTrue(((String) next()).startsWith("batch:"));
        assertEquals(QPOSService.TransactionResult.APPROVED, next());
        assertEquals("910A11223344556677883030", service.getICCTag(1, "91").get("tlv"));
        // A GET DATA for 9F17 answers a counter of one with status 9000; after the wrong PIN it
        // would have no tries left had the script not reached the card.
        assertArrayEquals(hex("9F1701019000"), card.exchange(hex("80CA9F1700")));  // unblocked by the script
    }

    @Test
    public void tappedCardIsApprovedWithoutTheHostAndItsDataComesAsNfcBatchData() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        TerminalServices.CARD_READER.tapCard(visaCard("1F00"));

        service.doTrade(0, 30);

        // A tap produces no online request and no batch callback; the trade result itself carries
        // the masked PAN and the track KSN.
        assertEquals("trade:NFC_ONLINE:476173FFFFFF0119/" + KSN, next());
        assertEquals("TEST/CARD", lastDecodeData.get("cardholderName"));
        String batch = service.getNFCBatchData().get("tlv");
        // The NFC batch data is read from the service afterwards instead of arriving through a
        // callback.
        assertTrue(batch, batch.startsWith("C00A" + KSN + "C2"));  // the KSN, then the encrypted data
    }

    /** The amount set with its display flag: the trade goes on with that amount and currency. */
    @Test
    public void theAmountAndCurrencySetReachTheKernel() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        TerminalServices.CARD_READER.tapCard(visaCard("1F00"));
        amountShownOnThePos = true;

        service.doTrade(0, 30);

        assertEquals("trade:NFC_ONLINE:476173FFFFFF0119/" + KSN, next());
        // The amount 5000 and currency 0840 given in onRequestSetAmount appear unchanged in the
        // kernel's 9F02 and 5F2A.
        assertEquals("9F02060000000050005F2A020840", service.getICCTag(2, "9F025F2A").get("tlv"));
    }

    /** A trade set up from a table (taps only, key group as given), its amount given alone. */
    @Test
    public void tradeFromATableTakesTheAmountUpdated() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        TerminalServices.CARD_READER.insertIccCard(visaCard());
        TerminalServices.CARD_READER.tapCard(visaCard("1F00"));
        amountOnly = true;
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("timeout", 30);
        table.put("keyIndex", 1);
        // Both an inserted and a tapped card are present, so this mode decides which one is read.
        table.put("cardTradeMode", QPOSService.CardTradeMode.ONLY_TAP_CARD);
        table.put("transactionType", QPOSService.TransactionType.GOODS);
        table.put("currencyCode", "0978");
        table.put("TransactionTime", "20261214120000");

        service.doTrade(table);

        assertEquals("trade:NFC_ONLINE:476173FFFFFF0119/" + KSN, next());  // the tap, not the chip
        assertEquals("9F0206000000000777", service.getICCTag(1, "9F02").get("tlv"));
        // The service keeps this mode, so it is set back to accept all card types for the trades
        // that follow.
        service.setCardTradeMode(QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD);
    }

    @Test
    public void swipedCardIsApprovedWithoutTheHostWithItsTracksEncrypted() throws Exception {
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        String track2 = PAN + "=30122010000000000000";
        // The track 1 data starts with B, then the PAN, name and expiry separated by ^; no track 3
        // is given.
        TerminalServices.CARD_READER.swipeCard("B" + PAN + "^TEST/CARD^3012201000000000000000000000000", track2, null);

        service.doTrade(0, 30);

        assertEquals("trade:MCR:476173FFFFFF0119/" + KSN, next());
        // track 2 comes encrypted (triple DES, CBC, zero vector, padded with '0')
        byte[] padded = java.util.Arrays.copyOf(track2.getBytes(), 40);
        java.util.Arrays.fill(padded, track2.length(), 40, (byte) '0');
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(IPEK + IPEK.substring(0, 16)), "DESede"),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));
        // The service's value is compared in upper case so the case of its hex digits does not
        // matter.
        assertEquals(Util.byteArray2Hex(c.doFinal(padded)), lastDecodeData.get("encTrack2").toUpperCase());
    }

    @Test
    public void cancellingTheAmountEndsTheTradeBeforeTheCardIsRead() throws Exception {
        TerminalServices.CARD_READER.insertIccCard(visaCard());
        merchantSetsAmount = false;

        service.doTrade(0, 30);

        assertEquals(QPOSService.TransactionResult.CANCEL, next());
        // The pause and an extra idle give the service time to post any late event, so the empty
        // queue shows that none was posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.poll());  // the kernel never started: no card event follows
        merchantSetsAmount = true;
    }

    @Test
    public void offlinePinIsAskedAgainAfterAWrongPinAndTheCardAcceptsTheRightOne() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        TerminalServices.CARD_READER.insertIccCard(visaCard("4100").setPin("4321", 3));
        // The card allows three tries; the wrong PIN costs one, and the right PIN is taken on the
        // second request.
        pins.add("1111");
        pins.add("4321");

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertEquals("pin:true/3", next());
        assertEquals("pin:true/2", next());  // the card's status word 63C2: two tries left
        assertTrue(((String) next()).startsWith("online:"));
        assertTrue(((String) next()).startsWith("batch:"));
        assertEquals(QPOSService.TransactionResult.APPROVED, next());
        assertEquals("9F3403410002", service.getICCTag(1, "9F34").get("tlv"));  // offline PIN verified
    }

    /** A trade with offline PIN after one with online PIN: its online message carries no PIN block. */
    @Test
    public void theOnlinePinBlockOfOneTradeIsNotSentWithTheNext() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        TerminalServices.CARD_READER.insertIccCard(visaCard());
        service.doTrade(0, 30);
        assertEquals("trade:ICC", next());
        assertEquals("pin:false/0", next());
        // The online message of the first trade carries the KSN in C1 and a PIN block in C7 right
        // after the masked PAN.
        assertTrue(((String) next()).contains("476173FFFFFF0119C10A" + KSN + "C708"));
        assertTrue(((String) next()).startsWith("batch:"));
        assertEquals(QPOSService.TransactionResult.APPROVED, next());
        TerminalServices.CARD_READER.insertIccCard(visaCard("4100").setPin("4321", 3));
        pins.add("4321");

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertEquals("pin:true/3", next());
        String online = (String) next();
        // After an offline PIN the masked PAN is followed by C0 and the KSN, where the first trade
        // had C1 and C7.
        assertTrue(online, online.contains("476173FFFFFF0119C00A" + KSN));  // masked PAN, then no C1/C7
        assertTrue(((String) next()).startsWith("batch:"));
        assertEquals(QPOSService.TransactionResult.APPROVED, next());
    }

    @Test
    public void encipheredOfflinePinGoesToTheCardUnderItsKey() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        // The card holds a PIN key as well as its PIN, and its CVM list asks for enciphered
        // offline PIN first.
        TerminalServices.CARD_READER.insertIccCard(visaCard("4400").setPin("4321", 3).setPinKey());
        pins.add("4321");

        service.doTrade(0, 30);

        assertEquals("trade:ICC", next());
        assertEquals("pin:true/3", next());
        assertTrue(((String) next()).startsWith("online:"));
        assertTrue(((String) next()).startsWith("batch:"));
        assertEquals(QPOSService.TransactionResult.APPROVED, next());
        assertEquals("9F3403440002", service.getICCTag(1, "9F34").get("tlv"));  // enciphered PIN verified
    }

    @Test
    public void pinEntryWithoutAPinKeyCancelsTheTrade() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        POIEmvCoreManager.getDefault().EmvSetAid(aid("A0000000031010"));
        TerminalServices.CARD_READER.insertIccCard(visaCard());
        service.setFormatId("0002");  // master/session keys: the PIN key of the index, none loaded at 8
        cardholderEntersPin = false;

        service.doTrade(7, 30);

        assertEquals("trade:ICC", next());
        // the PIN pad's error may overtake the PIN request's report
        java.util.Set<Object> last = new java.util.HashSet<>(java.util.Arrays.asList(next(), next()));
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("pin:false/0",
                QPOSService.TransactionResult.CANCEL)), last);
        service.setFormatId("0000");
    }

    @Test
    public void keysLoadOnlyWithTheirCheckValues() throws Exception {
        String tmk = "0123456789ABCDEFFEDCBA9876543210";
        String pinKey = "11111111111111112222222222222222";
        String trackKey = "33333333333333334444444444444444";
        String macKey = "55555555555555556666666666666666";

        // A master key given with a wrong check value is refused; only the true check value lets
        // it load.
        service.setMasterKey(tmk, "00000000", 4);
        assertEquals("masterKey:false", next());
        service.setMasterKey(tmk, kcv(tmk), 4);
        assertEquals("masterKey:true", next());

        // Each work key is sent encrypted under the master key in ECB, together with the check
        // value of its clear form.
        service.updateWorkKey(4,
                Util.byteArray2Hex(tdes(Cipher.ENCRYPT_MODE, tmk, hex(pinKey))), kcv(pinKey),
                Util.byteArray2Hex(tdes(Cipher.ENCRYPT_MODE, tmk, hex(trackKey))), kcv(trackKey),
                Util.byteArray2Hex(tdes(Cipher.ENCRYPT_MODE, tmk, hex(macKey))), kcv(macKey));
        assertEquals("workKey:" + QPOSService.UpdateInformationResult.UPDATE_SUCCESS, next());
        // work keys arrive encrypted under the master key and are stored in the clear
        assertArrayEquals(hex(pinKey), TerminalServices.SECURITY.getKey(3, 5));
        assertArrayEquals(hex(trackKey), TerminalServices.SECURITY.getKey(9, 5));
        assertArrayEquals(hex(macKey), TerminalServices.SECURITY.getKey(4, 5));

        // Three sets of KSN, IPEK and check value follow the group: the first IPEK is encrypted
        // under the master key, the others are in clear.
        service.doUpdateIPEKOperation("4", KSN, Util.byteArray2Hex(tdes(Cipher.ENCRYPT_MODE, tmk, hex(IPEK))), kcv(IPEK),
                KSN, IPEK, kcv(IPEK), KSN, IPEK, kcv(IPEK));
        assertEquals("ipek:true", next());
        assertArrayEquals(hex(IPEK), TerminalServices.SECURITY.getKey(StandInSecurityService.KEY_TYPE_DUKPT, 5));
        assertArrayEquals(hex(KSN), TerminalServices.SECURITY.getKsn(5));

        service.getKeyCheckValue(4, QPOSService.CHECKVALUE_KEYTYPE.DUKPT_MKSK_ALLTYPE);
        Hashtable<?, ?> kcvs = (Hashtable<?, ?>) next();
        // Each reported check value has six hex digits, the first three bytes of the value kcv()
        // computes.
        assertEquals(kcv(tmk).substring(0, 6), kcvs.get("MKSK_TMK_KCV"));
        assertEquals(kcv(pinKey).substring(0, 6), kcvs.get("MKSK_PIK_KCV"));
        assertEquals(kcv(trackKey).substring(0, 6), kcvs.get("MKSK_TDK_KCV"));
        assertEquals(kcv(macKey).substring(0, 6), kcvs.get("MKSK_MCK_KCV"));
        assertEquals(kcv(IPEK).substring(0, 6), kcvs.get("DUKPT_TRK_IPEK_KCV"));
        assertEquals(KSN, kcvs.get("DUKPT_TRK_KSN"));
        assertEquals("", kcvs.get("DUKPT_PIN_KSN"));  // this copy loads the track key's group only
    }

    @Test
    public void emvConfigurationByXmlLoadsTerminalApplicationsAndKeys() throws Exception {
        // The application whose 9F06 is all zeros carries terminal settings, not an AID; the
        // second application and the CAPK are stored in the kernel.
        String xml = "<app>\n"
                + "<9F06>00000000000000000000000000000000</9F06>\n"
                + "<9F1A>0156</9F1A>\n<5F2A>0156</5F2A>\n<9F1C>3132333435363738</9F1C>\n"
                + "</app>\n<app>\n"
                + "<9F06>A0000000031010</9F06>\n<9F09>0096</9F09>\n<9F1B>00005000</9F1B>\n<9F66>36004000</9F66>\n"
                + "</app>\n<capk>\n"
                + "<9F06>A000000003</9F06>\n<9F22>92</9F22>\n<DF02>996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F</DF02>\n"
                + "<DF04>03</DF04>\n<DF03>429C954A3859CEF91295F663C963E582ED6EB253</DF03>\n"
                + "</capk>\n";

        service.updateEMVConfigByXml(xml);

        assertEquals("config:true", next());
        // The all-zero entry is not counted, so only one application is stored.
        assertEquals(1, TerminalServices.EMV_CORE.getAids().size());
        PosEmvAid aid = TerminalServices.EMV_CORE.getAids().get(0);
        assertEquals("A0000000031010", Util.byteArray2Hex(aid.AID));
        // The value 00005000 is read as decimal digits, giving 5000 and not the hex value 20480.
        assertEquals(5000, aid.FloorLimit);
        PosEmvCapk capk = TerminalServices.EMV_CORE.getCapks().get(0);
        assertEquals("A000000003", Util.byteArray2Hex(capk.RID));
        assertEquals((byte) 0x92, capk.CapkIndex);
        assertEquals("3132333435363738", Util.byteArray2Hex(TerminalServices.EMV_CORE.getTerminal(1).getByteArray("TerminalId")));
        assertNotNull(TerminalServices.EMV_CORE.getTerminal(3));  // the Visa kernel's settings
    }

    @Test
    public void emvConfigurationOfApplicationsOnlyLoadsTheApplication() throws Exception {
        service.updateEMVConfigByXml("<app>\n<9F06>A0000000031010</9F06>\n<9F1B>00005000</9F1B>\n</app>\n");

        assertEquals("config:true", next());
        assertEquals(1, TerminalServices.EMV_CORE.getAids().size());
        assertEquals("A0000000031010", Util.byteArray2Hex(TerminalServices.EMV_CORE.getAids().get(0).AID));
    }

    @Test
    public void emvConfigurationByTlvAddsListsAndClears() throws Exception {
        // Clearing first makes the list below hold only the application added here.
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Clear, "");
        assertEquals("emvApp:true", next());
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add,
                tlv("9F06", "A0000000031010") + tlv("9F09", "0096") + tlv("9F1B", "00001000") + tlv("9F66", "36004000"));
        assertEquals("emvApp:true", next());
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.AttainList, "");
        // The application list is a count byte, then each AID with its length: 01, then 07 and
        // A0000000031010.
        assertEquals("list:0107A0000000031010", next());

        service.updateEmvCAPKByTlv(QPOSService.EMVDataOperation.Clear, "");
        assertEquals("capk:true", next());
        service.updateEmvCAPKByTlv(QPOSService.EMVDataOperation.Add,
                tlv("9F06", "A000000004") + tlv("9F22", "F1") + tlv("DF02", "A0B1C2D3") + tlv("DF04", "03") + tlv("DF03", "00"));
        assertEquals("capk:true", next());
        service.updateEmvCAPKByTlv(QPOSService.EMVDataOperation.AttainList, "");
        // The CAPK list is a count byte, then each RID followed by its index, with no length byte.
        assertEquals("list:01A000000004F1", next());
        service.updateEmvCAPKByTlv(QPOSService.EMVDataOperation.getEmv, tlv("9F06", "A000000004") + tlv("9F22", "F1"));
        // The answer includes DF06 and DF07, which the added TLV did not contain, so the service
        // fills those tags in when it stores a key.
        assertEquals("list:9F0605A0000000049F2201F1DF0204A0B1C2D3DF030100DF040103DF060101DF070101", next());
    }

    /** A Mir application by its AID, with its contactless limit (DF53) and TTQ (DF55): stored, its TTQ bits in the kernel's 9F66. */
    @Test
    public void mirApplicationByTlvIsStoredWithItsTtq() throws Exception {
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Clear, "");
        assertEquals("emvApp:true", next());
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, tlv("9F06", "A0000006581010") + tlv("9F09", "0001")
                + tlv("DF53", "000000050000") + tlv("DF55", "36"));
        assertEquals("emvApp:true", next());
        assertEquals("A0000006581010", Util.byteArray2Hex(TerminalServices.EMV_CORE.getAids().get(0).AID));
        // The TTQ given in DF55 lands in the 9F66 of the kernel's contactless configuration as 36
        // followed by three zero bytes.
        String ttq = Util.byteArray2Hex(TerminalServices.EMV_CORE.getTerminal(8).getByteArray("Config"));
        assertTrue(ttq, ttq.contains("9F660436000000"));
    }

    /** An AID with no kernel type that no scheme's prefix takes is stored nowhere: the host hears so. */
    @Test
    public void applicationNoSchemeTakesIsReportedNotStored() throws Exception {
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Clear, "");
        assertEquals("emvApp:true", next());
        // The AID carries no 9F2A, so no kernel type can decide where it goes.
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, tlv("9F06", "A0000009991010") + tlv("9F09", "0001"));
        assertEquals("emvApp:false", next());
        assertTrue(TerminalServices.EMV_CORE.getAids().isEmpty());
    }

    /** A card of one application, with no cardholder verification. */
    private static StandInCard card(String aid) {
        // The CVM list holds only 1F00 and the selection answer holds only the AID in tag 84, so
        // these trades ask for no PIN and show no application list.
        String record = tlv("5A", PAN) + tlv("57", PAN + "D30122010000000000000F") + tlv("5F24", "301231")
                + tlv("8C", "9F02069F03069F1A0295055F2A029A039C019F3704") + tlv("8D", "8A029F3704")
                + tlv("8E", "00000000000000001F00");
        return new StandInCard(hex("3B6500002063CB6600"))
                .addApplication(hex(aid), hex(tlv("6F", tlv("84", aid))))
                .setEmvData(hex("1800"), hex("08010100"), hex(CARD_KEY))
                .addRecord(1, 1, hex(tlv("70", record)));
    }

    /**
     * The terminal's options, a PURE application by its AID and a RuPay one by its kernel type (9F2A), as is an
     * application whose AID no scheme names: both cards are approved.
     */
    @Test
    public void emvConfigurationTakesTheTerminalOptionsAndPureAndRupayApplications() throws Exception {
        POIEmvCoreManager.getDefault().EmvDeleteAid();
        assertEquals(0, POIHsmManage.getDefault().PedWriteTIKUnderTMK(1, 99, 16, 16, hex(IPEK), hex(KSN), null));
        // Another all-zero AID entry, this time setting terminal options: each tag that is given
        // switches one option on or off.
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, tlv("9F06", "00000000000000000000000000000000")
                + tlv("9F1E", "3132333435363738") + tlv("9F8117", "00") + tlv("9F8147", "01") + tlv("9F873B", "01"));
        assertEquals("emvApp:true", next());
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, tlv("9F06", "A0000003241010") + tlv("9F09", "0001")
                + tlv("DF01", "00") + tlv("9F8125", "9F3704") + tlv("9F8129", "5000") + tlv("9F8128", "20")
                + tlv("9F8127", "50") + tlv("9F66", "36004000"));
        assertEquals("emvApp:true", next());
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, tlv("9F06", "A0000005241010") + tlv("9F2A", "0D")
                + tlv("9F09", "0002") + tlv("9F6D", "0001") + tlv("9F6E", "20700000"));
        assertEquals("emvApp:true", next());
        service.updateEmvAPPByTlv(QPOSService.EMVDataOperation.Add, tlv("9F06", "A0000007771010") + tlv("9F2A", "0D")
                + tlv("9F6D", "0002") + tlv("9F6E", "20700000"));
        assertEquals("emvApp:true", next());

        android.os.Bundle terminal = TerminalServices.EMV_CORE.getTerminal(1);
        // The options are read back as booleans from the kernel's first terminal bundle.
        assertTrue(!terminal.getBoolean("Pse") && terminal.getBoolean("ForcedOnline") && !terminal.getBoolean("BypassPINEntry"));
        // options whose tags the configuration leaves out are off
        assertTrue(!terminal.getBoolean("CardHolderConfirm") && !terminal.getBoolean("FloorLimitChecking") && !terminal.getBoolean("VelocityChecking"));
        // The serial number is compared as text: the bytes stored are the characters of the hex
        // string itself, unlike the terminal ID that the XML test reads back decoded.
        assertEquals("3132333435363738", new String(terminal.getByteArray("IfdSerialNumber")));
        PosEmvAid pure = TerminalServices.EMV_CORE.getAids().get(0);
        assertEquals("A0000003241010", Util.byteArray2Hex(pure.AID));
        // Threshold and percentages are read as decimal digits like the floor limit: 5000, 20 and
        // 50. SelectIndicator is false because DF01 is 00.
        assertTrue(!pure.SelectIndicator && pure.Threshold == 5000 && pure.TargetPercentage == 20 && pure.MaxTargetPercentage == 50);
        assertEquals("9F3704", Util.byteArray2Hex(pure.dDOL));
        // CombinationData ends with the application's 9F66 wrapped in DF19, while the two
        // applications with a kernel type end with 9F6D and 9F6E wrapped in DF18.
        assertTrue(Util.byteArray2Hex(pure.CombinationData).endsWith("DF19079F660436004000"));
        PosEmvAid rupay = TerminalServices.EMV_CORE.getAids().get(1);
        assertTrue(Util.byteArray2Hex(rupay.CombinationData).endsWith("DF180C9F6D0200019F6E0420700000"));
        assertTrue(Util.byteArray2Hex(TerminalServices.EMV_CORE.getAids().get(2).CombinationData).endsWith("DF180C9F6D0200029F6E0420700000"));

        // Only two of the stored applications are traded; each trade needs a fresh card because
        // the reader holds one inserted card.
        for (String aid : new String[]{"A0000003241010", "A0000005241010"}) {
            TerminalServices.CARD_READER.insertIccCard(card(aid));
            service.doTrade(0, 30);
            assertEquals("trade:ICC", next());
            String online = (String) next();
            assertTrue(online, online.contains("4F07" + aid));
            // Skipping the seven characters of "online:" leaves the TLV; parsing it with
            // anlysEmvIccData must give the same string back.
            assertEquals(online.substring(7), service.anlysEmvIccData(online.substring(7)).get("tlv"));
            assertTrue(((String) next()).startsWith("batch:"));
            assertEquals(QPOSService.TransactionResult.APPROVED, next());
        }
    }

    @Test
    public void connectingReportsDeviceInfoAndIdFromTheTerminal() throws Exception {
        TerminalServices.ACCESSORY.setSpVersion("SP-1.2.3");
        TerminalServices.ACCESSORY.setVersion(4, "HW-V2");
        TerminalServices.ACCESSORY.setVersion(7, "SEC0012345");
        // The bootloader record is a | separated list of named fields that the service splits into
        // the separate entries of the info table checked below.
        TerminalServices.ACCESSORY.setVersion(17, "BOOT V1.0.7|SP|Track1:True|Track2:False|Track3:True|PCI FW:2.1.0|PCI HW:V3|Built:20261201");

        service.openUart();
        assertEquals("connected", next());
        service.getQposInfo();
        Hashtable<?, ?> info = (Hashtable<?, ?>) next();
        assertEquals("SP-1.2.3/HW-V2", info.get("firmwareVersion") + "/" + info.get("hardwareVersion"));
        // the PCI fields
        assertEquals("1.0.7/true/null/true/2.1.0/V3/20261201", info.get("bootloaderVersion") + "/" + info.get("isSupportedTrack1")
                + "/" + info.get("isSupportedTrack2") + "/" + info.get("isSupportedTrack3") + "/" + info.get("PCI_firmwareVersion")
                + "/" + info.get("PCI_hardwareVersion") + "/" + info.get("compileTime"));
        // The ID comes from accessory version slot 7, both through the callback and through the
        // synchronous call below.
        service.getQposId();
        assertEquals("id:SEC0012345", next());
        assertEquals("SEC0012345", service.syncGetQposId(5).get("posId"));
        service.closeUart();
        assertEquals("disconnected", next());
    }

    @Test
    public void firmwareUpdateInstallsTheImageAndReportsProgress() throws Exception {
        // The byte cast wraps every 256 values, so the image holds a repeating 0 to 255 pattern.
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }

        assertEquals(0, service.updatePosFirmware(image, ""));

        assertEquals("firmware:" + QPOSService.UpdateInformationResult.UPDATE_SUCCESS, next());
        assertEquals(100, service.getUpdateProgress());
        assertArrayEquals(image, TerminalServices.SP_UPDATE.getInstalled());
    }
}
