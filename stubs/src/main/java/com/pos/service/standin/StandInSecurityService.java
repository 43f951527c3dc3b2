/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import com.gardazo.xpos.Util;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.pos.sdk.security.IPosSecurity;
import com.pos.sdk.security.IPosSecurityListener;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.utils.PosByteArray;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's security service ("com.pos.service.security", the PED). It keeps
 * triple-DES keys by (type, index). PedWriteKey takes the key in clear when no key stands at its
 * source slot (or the source is the slot itself), else decrypts it under the source key, and with
 * check mode 1 refuses it (-2) unless the check value (a length byte, then the first bytes of the
 * key encrypting eight zero bytes) matches. PedWriteTIKWithMode stores an initial DUKPT key (type 7) and
 * its KSN under the master key the same way. PedGetKcv reports a stored key's check value,
 * PedGetDukptKsn a group's KSN.
 * enterPin(digits) stands for the cardholder answering PedGetPinBlock, whose card data starts with
 * the 16-digit PAN field ("0000" and 12 PAN digits): the ISO 9564 format-0 block (PIN field XOR
 * PAN field) goes to the registered listener's onPedPinBlockRet as a length byte and the block,
 * encrypted under the PIN key of the index (mode 1) or under the DUKPT initial key of the index
 * (mode 2, without per-transaction derivation) and then followed by a length byte and the KSN;
 * with no such key, onError(0, 65235) follows instead. After PedVerifyPlainPin, enterPin sends
 * the PIN in a plaintext block (format 2) to the card in the ICC slot with VERIFY and reports the
 * card's status word to onPedVerifyPin (134, then 00 SW1 SW2); after PedVerifyCipherPin it sends
 * it enciphered (7F, the block, the card's challenge, random padding, under the card's public
 * key: VERIFY P2 88) and reports the same way. Each PIN entry starts by showing its keyboard:
 * onKeyboardShow with the keys in a random order (digits, then cancel 1B, enter 0D, clear 08
 * shuffled in); PedSetKeyLayout keeps the layout the client answers with. The service's
 * other calls are not stood in for and throw UnsupportedOperationException.
 */
public class StandInSecurityService implements InvocationHandler {
    /** The key type of DUKPT initial keys, as D70POSService reads their check values. */
    public static final int KEY_TYPE_DUKPT = 7;
    /** Reported to the listener's onError when no PIN key stands at the index asked for. */
    public static final int NO_PIN_KEY = 65235;

    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[]> ksns = new HashMap<>();
    private final Binder binder = new Binder();
    private final IPosSecurity service;
    private IPosSecurityListener listener;
    private byte[] pinKey;
    private String pinPan;
    private byte[] pinKsn;
    private boolean verifyOffline;
    private PedRsaPinKey cipherKey;
    private byte[] keyLayout;
    private StandInCardReaderService cardReader;

    public StandInSecurityService() {
        service = (IPosSecurity) Proxy.newProxyInstance(IPosSecurity.class.getClassLoader(),
                new Class<?>[]{IPosSecurity.class}, this);
        binder.attachInterface(service, IPosSecurity.DESCRIPTOR);
    }

    /** The card reader whose ICC slot an offline PIN is verified against. */
    public void setCardReader(StandInCardReaderService cardReader) {
        this.cardReader = cardReader;
    }

    public IPosSecurity asInterface() {
        return service;
    }

    public synchronized byte[] getKey(int type, int index) {
        return keys.get(type + "/" + index);
    }

    /** The key layout the client last set for the PIN pad's keyboard. */
    public synchronized byte[] getKeyLayout() {
        return keyLayout;
    }

    private void showKeyboard() throws Exception {
        java.util.List<Byte> keys = new java.util.ArrayList<>();
        for (byte b : "1234567890\u001B\r\b".getBytes("US-ASCII")) {
            keys.add(b);
        }
        java.util.Collections.shuffle(keys, new java.security.SecureRandom());
        byte[] shown = new byte[keys.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = keys.get(i);
        }
        IPosSecurityListener l;
        synchronized (this) {
            l = listener;
        }
        l.onKeyboardShow(shown, shown.length);
    }

    public synchronized byte[] getKsn(int group) {
        return ksns.get(group);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
            case "asBinder":
                return binder;
            case "registerListener":
                synchronized (this) {
                    listener = (IPosSecurityListener) a[0];
                }
                return null;
            case "PedWriteKey":
                return writeKey((PedKeyInfo) a[0], (PedKcvInfo) a[1]);
            case "PedWriteTIKWithMode":
                return writeTik((Integer) a[0], (Integer) a[1], (byte[]) a[4], (byte[]) a[5], (PedKcvInfo) a[6]);
            case "PedGetKcv":
                return getKcv((Integer) a[0], (Integer) a[1], (PosByteArray) a[3]);
            case "PedGetDukptKsn":
                return getKsn((Integer) a[0], (PosByteArray) a[1]);
            case "PedVerifyPlainPin":
            case "PedVerifyCipherPin":
                synchronized (this) {
                    verifyOffline = true;
                    cipherKey = m.getName().equals("PedVerifyCipherPin") ? (PedRsaPinKey) a[4] : null;
                }
                showKeyboard();
                return 0;
            case "PedSetKeyLayout":
                synchronized (this) {
                    keyLayout = ((byte[]) a[0]).clone();
                }
                return 0;
            case "PedGetPinBlock":
                return startPinBlock((Integer) a[0], (Integer) a[1], (byte[]) a[4]);
            case "toString":
                return "StandInSecurityService";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            default:
                throw new UnsupportedOperationException(m.getName());
        }
    }

    private synchronized int writeKey(PedKeyInfo info, PedKcvInfo kcv) throws Exception {
        byte[] key = Arrays.copyOf(info.keyData, info.keyLen);
        byte[] src = keys.get(info.srcKeyType + "/" + info.srcKeyIndex);
        if (src != null && !(info.srcKeyType == info.dstKeyType && info.srcKeyIndex == info.dstKeyIndex)) {
            key = des(Cipher.DECRYPT_MODE, src, key);
        }
        if (!checkValueMatches(key, kcv)) {
            return -2;
        }
        keys.put(info.dstKeyType + "/" + info.dstKeyIndex, key);
        return 0;
    }

    private synchronized int writeTik(int group, int tmkIndex, byte[] ipek, byte[] ksn, PedKcvInfo kcv) throws Exception {
        byte[] tmk = keys.get("2/" + tmkIndex);
        byte[] key = tmk == null ? ipek : des(Cipher.DECRYPT_MODE, tmk, ipek);
        if (!checkValueMatches(key, kcv)) {
            return -2;
        }
        keys.put(KEY_TYPE_DUKPT + "/" + group, key);
        ksns.put(group, ksn);
        return 0;
    }

    private synchronized int getKcv(int type, int index, PosByteArray out) throws Exception {
        byte[] key = keys.get(type + "/" + index);
        if (key == null) {
            return -1;
        }
        out.buffer = Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
        out.len = 4;
        return 0;
    }

    private synchronized int getKsn(int group, PosByteArray out) {
        byte[] ksn = ksns.get(group);
        if (ksn == null) {
            return -1;
        }
        out.buffer = ksn.clone();
        out.len = ksn.length;
        return 0;
    }

    private synchronized int startPinBlock(int mode, int keyIndex, byte[] cardNo) throws Exception {
        verifyOffline = false;
        pinKey = keys.get((mode == 2 ? KEY_TYPE_DUKPT : 3) + "/" + keyIndex);
        pinKsn = mode == 2 ? ksns.get(keyIndex) : null;
        pinPan = cardNo == null || cardNo.length < 16 ? "0000000000000000" : new String(cardNo, 0, 16);
        if (pinKey == null) {
            final IPosSecurityListener l = listener;
            new Thread(() -> {
                try {
                    l.onError(0, NO_PIN_KEY);
                } catch (Exception ignored) {
                }
            }).start();
            return -1;
        }
        showKeyboard();
        return 0;
    }

    /** The cardholder types the PIN asked for by PedGetPinBlock. */
    public void enterPin(String digits) throws Exception {
        IPosSecurityListener l;
        byte[] block;
        synchronized (this) {
            l = listener;
        }
        for (int i = 1; i <= digits.length(); i++) {
            l.onKeyboardInput(i);  // the digits typed so far
        }
        synchronized (this) {
            if (verifyOffline) {
                verifyOffline = false;
                StringBuilder p = new StringBuilder("2").append(Integer.toHexString(digits.length())).append(digits);
                while (p.length() < 16) {
                    p.append('F');
                }
                byte[] apdu = new byte[13];
                apdu[1] = 0x20;
                apdu[3] = (byte) 0x80;
                apdu[4] = 8;
                System.arraycopy(Util.HexStringToByteArray(p.toString()), 0, apdu, 5, 8);
                if (cipherKey != null) {
                    byte[] plain = new byte[cipherKey.modulus.length];
                    new java.security.SecureRandom().nextBytes(plain);
                    plain[0] = 0x7F;
                    System.arraycopy(apdu, 5, plain, 1, 8);
                    System.arraycopy(cipherKey.iccRandom, 0, plain, 9, 8);
                    byte[] enc = new java.math.BigInteger(1, plain).modPow(new java.math.BigInteger(1, cipherKey.exponent),
                            new java.math.BigInteger(1, cipherKey.modulus)).toByteArray();
                    apdu = Arrays.copyOf(new byte[]{0x00, 0x20, 0x00, (byte) 0x88, (byte) plain.length}, 5 + plain.length);
                    System.arraycopy(enc, Math.max(0, enc.length - plain.length), apdu, 5 + Math.max(0, plain.length - enc.length),
                            Math.min(enc.length, plain.length));
                }
                StandInCard card = cardReader == null ? null : cardReader.getIcc().card();
                byte[] sw = card == null ? new byte[]{0x6A, (byte) 0x82} : card.exchange(apdu);
                block = new byte[]{0, sw[sw.length - 2], sw[sw.length - 1]};
            } else {
                block = null;
            }
        }
        if (block != null) {
            l.onPedVerifyPin(134, block);
            return;
        }
        synchronized (this) {
            StringBuilder p = new StringBuilder("0").append(Integer.toHexString(digits.length())).append(digits);
            while (p.length() < 16) {
                p.append('F');
            }
            byte[] clear = Util.HexStringToByteArray(p.toString());
            byte[] panField = Util.HexStringToByteArray(pinPan);
            for (int i = 0; i < 8; i++) {
                clear[i] ^= panField[i];
            }
            block = des(Cipher.ENCRYPT_MODE, pinKey, clear);
        }
        byte[] ksn;
        synchronized (this) {
            ksn = pinKsn;
        }
        byte[] rsp = new byte[1 + block.length + (ksn == null ? 0 : 1 + ksn.length)];
        rsp[0] = (byte) block.length;
        System.arraycopy(block, 0, rsp, 1, block.length);
        if (ksn != null) {
            rsp[1 + block.length] = (byte) ksn.length;
            System.arraycopy(ksn, 0, rsp, 2 + block.length, ksn.length);
        }
        l.onPedPinBlockRet(0, rsp);
    }

    private static boolean checkValueMatches(byte[] key, PedKcvInfo kcv) throws Exception {
        if (kcv == null || kcv.checkMode == 0) {
            return true;
        }
        int n = kcv.checkBuf[0] & 0xFF;
        byte[] expected = Arrays.copyOfRange(kcv.checkBuf, 1, 1 + n);
        return Arrays.equals(expected, Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key, new byte[8]), n));
    }

    static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }
}
