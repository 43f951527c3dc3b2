/* Stand-in: the PIN pad of the terminal's device-SDK service, written from its callers. */
package com.gardazo.sdkdevservice.standin;

import com.gardazo.xpos.Util;
import android.os.Bundle;
import android.os.RemoteException;

import com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener;
import com.gardazo.sdkdevservice.aidl.ped.SDKPed;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PIN pad stand-in. startEnterPin waits for the cardholder; enterPin(digits) stands for the keys
 * pressed: each digit is reported by onKeyDown, then the ISO 9564 format-0 PIN block (PIN xor PAN)
 * is encrypted with triple DES under the PIN key in the slot the entry names (keyIndex; no key
 * there is an error) and handed to onSuccess with the key serial number, which counts up by one
 * for each PIN when autoIncKsn is set. cancel() stands for the cancel key. Key structure 0
 * (DUKPT-style: a KSN goes with each PIN block).
 */
public class StandInSdkPed extends SDKPed.Stub {
    private final java.util.Map<Integer, byte[]> pinKeys = new java.util.HashMap<>();
    private BigInteger ksn;
    private Bundle param;
    private SDKEnterPinListener listener;

    public StandInSdkPed(byte[] pinKey, byte[] initialKsn) {
        pinKeys.put(0, pinKey);
        this.ksn = new BigInteger(1, initialKsn);
    }

    @Override
    public String getEncryptionMode() {
        return null;
    }

    @Override
    public int getKeyStruct() {
        return 0;
    }

    @Override
    public synchronized void startEnterPin(Bundle param, SDKEnterPinListener listener) {
        this.param = param;
        this.listener = listener;
        notifyAll();
    }

    /** Waits until a PIN entry has been started (true) or the time is up (false). */
    public synchronized boolean awaitPinEntry(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (listener == null && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return listener != null;
    }

    /** Loads a PIN key into a slot. */
    public synchronized void putPinKey(int index, byte[] key) {
        pinKeys.put(index, key);
    }

    public void enterPin(String digits) throws Exception {
        SDKEnterPinListener l;
        Bundle p;
        byte[] pinKey;
        synchronized (this) {
            l = listener;
            p = param;
            listener = null;
            pinKey = pinKeys.get(p.getInt("keyIndex"));
        }
        for (int i = 0; i < digits.length(); i++) {
            l.onKeyDown(i + 1, '*');
        }
        if (digits.length() < p.getInt("minLen", 4) || digits.length() > p.getInt("maxLen", 12)) {
            l.onError(-1, "PIN length");
            return;
        }
        if (pinKey == null) {
            l.onError(-2, "no PIN key");
            return;
        }
        byte[] block = pinBlock(digits, p.getString("cardNo"));
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tdesKey(pinKey), "DESede"));
        byte[] enc = c.doFinal(block);
        byte[] k;
        synchronized (this) {
            if (p.getBoolean("autoIncKsn")) {
                ksn = ksn.add(BigInteger.ONE);
            }
            k = toBytes(ksn, 10);
        }
        l.onSuccess(enc, k);
    }

    public void cancel() throws RemoteException {
        SDKEnterPinListener l;
        synchronized (this) {
            l = listener;
            listener = null;
        }
        l.onCancel();
    }

    /** ISO 9564 format 0: 0 + PIN length + PIN padded with F, xor 0000 + the 12 PAN digits before the check digit. */
    public static byte[] pinBlock(String pin, String pan) {
        StringBuilder p = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (p.length() < 16) {
            p.append('F');
        }
        String digits = pan == null ? "" : pan.replaceAll("[^0-9]", "");
        String pan12 = digits.length() >= 13 ? digits.substring(digits.length() - 13, digits.length() - 1) : "000000000000";
        byte[] a = Util.HexStringToByteArray(p.toString());
        byte[] b = Util.HexStringToByteArray("0000" + pan12);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return a;
    }

    static byte[] tdesKey(byte[] key) {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        return k;
    }

    static byte[] toBytes(BigInteger v, int len) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(raw.length, len);
        System.arraycopy(raw, raw.length - n, out, len - n, n);
        return out;
    }
}
