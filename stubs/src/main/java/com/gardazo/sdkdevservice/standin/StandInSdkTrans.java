/* Stand-in: the transaction part of the terminal's device-SDK service, written from its callers. */
package com.gardazo.sdkdevservice.standin;

import com.gardazo.xpos.Util;
import android.os.Bundle;

import com.gardazo.sdkdevservice.aidl.emv.SDKEmvTransListener;
import com.gardazo.sdkdevservice.aidl.trans.SDKTrans;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Transaction stand-in: a contact EMV trade with the chip card that presentCard puts in the slot.
 * On its own thread it waits for the card, asks for the application when the card has several,
 * asks for the online PIN, sends the card's request (ARQC: a triple-DES CBC MAC under the card key
 * over amount, other amount, currency, date, type and ATC) for authorisation and finishes with the
 * card's TC when the issuer approves ("00"), else with error -13 (declined). abortTrans ends it
 * with -3, no card within the time-out with -4.
 */
public class StandInSdkTrans extends SDKTrans.Stub {

    /** A chip card: number, expiry (YYMMDD), name, service code, applications (AID -> label), card key. */
    public static class Card {
        final String pan;
        final String expiry;
        final String name;
        final String serviceCode;
        final Map<String, String> apps = new LinkedHashMap<>();
        final byte[] key;
        int atc;

        public Card(String pan, String expiry, String name, String serviceCode, byte[] key) {
            this.pan = pan;
            this.expiry = expiry;
            this.name = name;
            this.serviceCode = serviceCode;
            this.key = key;
        }

        public Card addApp(String aid, String label) {
            apps.put(aid, label);
            return this;
        }
    }

    private final byte[] dataKey;
    private final StandInSdkPed ped;
    private Card card;
    private boolean aborted;
    private String selectedApp;
    private Integer pinResult;
    private Bundle onlineResult;
    private int tradesStarted;

    public StandInSdkTrans(byte[] dataKey, StandInSdkPed ped) {
        this.dataKey = dataKey;
        this.ped = ped;
    }

    public synchronized void presentCard(Card card) {
        this.card = card;
        notifyAll();
    }

    /** How many trades startTrans has begun. */
    public synchronized int getTradesStarted() {
        return tradesStarted;
    }

    @Override
    public synchronized void startTrans(final Bundle param, final SDKEmvTransListener listener) {
        tradesStarted++;
        aborted = false;
        selectedApp = null;
        pinResult = null;
        onlineResult = null;
        new Thread(() -> {
            try {
                run(param, listener);
            } catch (Exception e) {
                try {
                    finish(listener, -6, null);
                } catch (Exception ignored) {
                }
            }
        }, "StandInSdkTrans").start();
    }

    @Override
    public synchronized void abortTrans() {
        aborted = true;
        notifyAll();
    }

    @Override
    public synchronized void importAppSelection(int result, String appId) {
        selectedApp = appId;
        notifyAll();
    }

    @Override
    public synchronized void importOnlineResult(Bundle result) {
        onlineResult = result;
        notifyAll();
    }

    @Override
    public synchronized void importPin(int result, byte[] pinBlock) {
        pinResult = result;
        notifyAll();
    }

    private interface Condition {
        boolean met();
    }

    /** Waits until the condition holds; false when the trade was aborted or the time ran out. */
    private synchronized boolean await(Condition c, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!aborted && !c.met() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return !aborted && c.met();
    }

    private void run(Bundle p, SDKEmvTransListener l) throws Exception {
        int timeoutMs = Math.max(1, p.getInt("timeout", 30)) * 1000;
        l.onStartCheckCard(p.getInt("readerType"), p.getInt("timeout"));
        if (!await(() -> card != null, timeoutMs)) {
            finish(l, aborted ? -3 : -4, null);
            return;
        }
        Card c;
        synchronized (this) {
            c = card;
        }
        l.onStopCheckCard(2);
        List<String> labels = new ArrayList<>(c.apps.values());
        String label = labels.get(0);
        if (labels.size() > 1) {
            l.onSelectApp(labels);
            if (!await(() -> selectedApp != null, timeoutMs)) {
                finish(l, aborted ? -3 : -4, null);
                return;
            }
            label = selectedApp;
        }
        String aid = null;
        for (Map.Entry<String, String> e : c.apps.entrySet()) {
            if (e.getValue().equals(label)) {
                aid = e.getKey();
            }
        }
        if (aid == null) {
            finish(l, -12, null);
            return;
        }
        String masked = mask(c.pan, p.getInt("panFrontLen", 6), p.getInt("panBackLen", 4));
        l.onRequestPin(false, 3, c.pan);
        if (!await(() -> pinResult != null, timeoutMs) || pinResult != 0) {
            finish(l, aborted || (pinResult != null && pinResult == -3) ? -3 : -4, null);
            return;
        }
        c.atc++;
        String date = p.getString("dateTime", "20000101000000").substring(2, 8);
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("4F", aid);
        tags.put("50", Util.byteArray2Hex(label.getBytes("US-ASCII")));
        tags.put("5F20", Util.byteArray2Hex(c.name.getBytes("US-ASCII")));
        tags.put("5F24", c.expiry);
        tags.put("5F30", "0" + c.serviceCode);
        tags.put("9F02", String.format("%012d", p.getLong("authAmount")));
        tags.put("9F03", String.format("%012d", p.getLong("otherAmount")));
        tags.put("5F2A", p.getString("transCurrencyCode", "0156"));
        tags.put("9A", date);
        tags.put("9C", String.format("%02X", p.getInt("transType") & 0xFF));
        tags.put("9F36", String.format("%04X", c.atc));
        tags.put("9F27", "80");
        tags.put("9F26", Util.byteArray2Hex(cryptogram(c, tags)));
        String arqc = tlv(tags);
        String ksn = Util.byteArray2Hex(StandInSdkPed.toBytes(java.math.BigInteger.valueOf(c.atc), 10));
        Bundle online = new Bundle();
        online.putString("arqcData", arqc);
        online.putString("encArqcData", Util.byteArray2Hex(encrypt(Util.HexStringToByteArray(arqc))));
        online.putString("emvKsn", ksn);
        online.putString("maskedPAN", masked);
        l.onRequestOnline(online);
        if (!await(() -> onlineResult != null, timeoutMs)) {
            finish(l, aborted ? -3 : -4, null);
            return;
        }
        String respCode = onlineResult.getString("respCode");
        if (!"00".equals(respCode)) {
            finish(l, -13, null);
            return;
        }
        tags.put("8A", Util.byteArray2Hex(respCode.getBytes("US-ASCII")));
        tags.put("9F27", "40");
        tags.remove("9F26");
        tags.put("9F26", Util.byteArray2Hex(cryptogram(c, tags)));
        String tc = tlv(tags);
        Bundle done = new Bundle();
        done.putInt("authRet", 1);
        done.putString("tcData", tc);
        done.putString("encTcData", Util.byteArray2Hex(encrypt(Util.HexStringToByteArray(tc))));
        done.putString("emvKsn", ksn);
        done.putString("maskedPAN", masked);
        finish(l, 0, done);
    }

    private static void finish(SDKEmvTransListener l, int errorCode, Bundle b) throws Exception {
        Bundle out = b == null ? new Bundle() : b;
        out.putInt("errorCode", errorCode);
        l.onTransFinish(out);
    }

    static String mask(String pan, int front, int back) {
        StringBuilder sb = new StringBuilder(pan.substring(0, front));
        for (int i = front; i < pan.length() - back; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - back)).toString();
    }

    static String tlv(Map<String, String> tags) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            sb.append(e.getKey()).append(String.format("%02X", e.getValue().length() / 2)).append(e.getValue());
        }
        return sb.toString();
    }

    /** Triple-DES CBC MAC (last block) under the card key over the amounts, currency, date, type, ATC and response code. */
    static byte[] cryptogram(Card c, Map<String, String> tags) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String t : new String[]{"9F02", "9F03", "5F2A", "9A", "9C", "9F36", "8A"}) {
            if (tags.containsKey(t)) {
                data.write(Util.HexStringToByteArray(tags.get(t)));
            }
        }
        byte[] padded = new byte[(data.size() / 8 + 1) * 8];
        System.arraycopy(data.toByteArray(), 0, padded, 0, data.size());
        padded[data.size()] = (byte) 0x80;
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StandInSdkPed.tdesKey(c.key), "DESede"), new IvParameterSpec(new byte[8]));
        byte[] out = cipher.doFinal(padded);
        byte[] mac = new byte[8];
        System.arraycopy(out, out.length - 8, mac, 0, 8);
        return mac;
    }

    private byte[] encrypt(byte[] data) throws Exception {
        byte[] padded = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StandInSdkPed.tdesKey(dataKey), "DESede"));
        return cipher.doFinal(padded);
    }
}
