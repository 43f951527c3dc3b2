/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import com.gardazo.xpos.Util;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a chip card held in the terminal's stand-in readers. It answers the APDUs a card
 * reader client or the EMV kernel sends: SELECT by name (the FCI of an application it holds, else
 * 6A82), GET CHALLENGE (random bytes), GET PROCESSING OPTIONS (its AIP and AFL, counting the
 * transaction in its ATC), READ RECORD (its records by SFI and number, else 6A83), GENERATE AC
 * (an ARQC when the terminal asks for a TC or ARQC first, then what the terminal asks for; the
 * cryptogram is a triple-DES CBC MAC of the command data, ATC and CID under the card's key),
 * VERIFY of a plaintext PIN (format 2 block; 9000, else 63Cx with the tries left, 6983 once
 * blocked) or of an enciphered one (P2 88: 7F, the format 2 block and the card's last challenge,
 * padded, under its PIN encipherment key, which setPinKey makes), GET DATA of its PIN try counter (9F17), PIN UNBLOCK (an issuer script's
 * command: the try counter back to its limit) and, for anything else, 6D00.
 */
public class StandInCard {
    private final byte[] atr;
    private final Map<String, byte[]> applications = new LinkedHashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> records = new LinkedHashMap<String, byte[]>();
    private byte[] aip = new byte[2];
    private byte[] afl = new byte[0];
    private byte[] acKey;
    private int atc;
    private boolean arqcGiven;
    private String pin;
    private int pinTries;
    private int pinTryLimit;
    private java.security.interfaces.RSAPrivateKey pinKey;
    private java.security.interfaces.RSAPublicKey pinPublicKey;
    private byte[] challenge;

    public StandInCard(byte[] atr) {
        this.atr = atr;
    }

    /** Adds an application: its name (AID or "1PAY.SYS.DDF01" as bytes) and its FCI. */
    public StandInCard addApplication(byte[] name, byte[] fci) {
        applications.put(Util.byteArray2Hex(name), fci);
        return this;
    }

    /** Personalises the card's EMV data: its AIP, AFL and the key its cryptograms are made with. */
    public StandInCard setEmvData(byte[] aip, byte[] afl, byte[] acKey) {
        this.aip = aip;
        this.afl = afl;
        this.acKey = acKey;
        return this;
    }

    /** Sets the offline PIN and the number of tries it allows. */
    public StandInCard setPin(String pin, int tries) {
        this.pin = pin;
        this.pinTries = tries;
        this.pinTryLimit = tries;
        return this;
    }

    /** Makes the card's PIN encipherment key pair (1024 bits): the card then takes its PIN enciphered only. */
    public StandInCard setPinKey() throws Exception {
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(1024, random);
        java.security.KeyPair pair = g.generateKeyPair();
        pinKey = (java.security.interfaces.RSAPrivateKey) pair.getPrivate();
        pinPublicKey = (java.security.interfaces.RSAPublicKey) pair.getPublic();
        return this;
    }

    /**
     * The public PIN encipherment key (null if none), which a kernel recovers from the card's
     * certificates; the kernel stand-in, which performs no offline data authentication, reads it here.
     */
    public java.security.interfaces.RSAPublicKey getPinPublicKey() {
        return pinPublicKey;
    }

    /** Adds a record (a 70 template) that READ RECORD returns for this SFI and number. */
    public StandInCard addRecord(int sfi, int number, byte[] record) {
        records.put(sfi + "/" + number, record);
        return this;
    }

    public byte[] getAtr() {
        return atr;
    }

    /** Returns the response data followed by the two status bytes. */
    public byte[] exchange(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return new byte[]{0x67, 0x00};
        }
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4 && (apdu[2] & 0xFF) == 0x04 && apdu.length >= 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return new byte[]{0x67, 0x00};
            }
            byte[] fci = applications.get(Util.byteArray2Hex(Arrays.copyOfRange(apdu, 5, 5 + lc)));
            return fci == null ? new byte[]{0x6A, (byte) 0x82} : withSw(fci, 0x9000);
        }
        if (ins == 0xA8) {
            atc++;
            arqcGiven = false;
            byte[] rsp = new byte[2 + aip.length + afl.length];
            rsp[0] = (byte) 0x80;
            rsp[1] = (byte) (aip.length + afl.length);
            System.arraycopy(aip, 0, rsp, 2, aip.length);
            System.arraycopy(afl, 0, rsp, 2 + aip.length, afl.length);
            return withSw(rsp, 0x9000);
        }
        if (ins == 0xB2) {
            byte[] record = records.get(((apdu[3] & 0xFF) >> 3) + "/" + (apdu[2] & 0xFF));
            return record == null ? new byte[]{0x6A, (byte) 0x83} : withSw(record, 0x9000);
        }
        if (ins == 0xAE && apdu.length >= 5 && acKey != null) {
            return generateAc(apdu[2] & 0xC0, Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)));
        }
        if (ins == 0x20 && (apdu[3] & 0xFF) == 0x88 && pin != null && pinKey != null && apdu.length > 5) {
            byte[] raw = new java.math.BigInteger(1, Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)))
                    .modPow(pinKey.getPrivateExponent(), pinKey.getModulus()).toByteArray();
            byte[] plain = new byte[128];
            int n = Math.min(raw.length, plain.length);
            System.arraycopy(raw, raw.length - n, plain, plain.length - n, n);
            if (plain[0] != 0x7F || challenge == null || !Arrays.equals(challenge, Arrays.copyOfRange(plain, 9, 17))) {
                return new byte[]{0x69, (byte) 0x85};
            }
            challenge = null;
            return verify(Arrays.copyOfRange(plain, 1, 9));
        }
        if (ins == 0x20 && pin != null && pinKey == null && apdu.length >= 13) {
            return verify(Arrays.copyOfRange(apdu, 5, 13));
        }
        if (ins == 0xCA && (apdu[2] & 0xFF) == 0x9F && apdu[3] == 0x17 && pin != null) {
            return withSw(new byte[]{(byte) 0x9F, 0x17, 0x01, (byte) pinTries}, 0x9000);
        }
        // PIN UNBLOCK resets the try counter whatever the command carries, with no
        // secure-messaging MAC check; an EMV card takes it only with a valid issuer MAC.
        if (ins == 0x24 && pin != null) {
            pinTries = pinTryLimit;
            return new byte[]{(byte) 0x90, 0x00};
        }
        if (ins == 0x84 && apdu.length >= 5) {
            challenge = new byte[apdu[4] == 0 ? 8 : apdu[4] & 0xFF];
            random.nextBytes(challenge);
            return withSw(challenge, 0x9000);
        }
        return new byte[]{0x6D, 0x00};
    }

    private byte[] verify(byte[] block) {
        if (pinTries == 0) {
            return new byte[]{0x69, (byte) 0x83};
        }
        String digits = Util.byteArray2Hex(block).substring(2, 2 + (block[0] & 0x0F));
        if (digits.equals(pin)) {
            return new byte[]{(byte) 0x90, 0x00};
        }
        pinTries--;
        return new byte[]{0x63, (byte) (0xC0 | pinTries)};
    }

    private byte[] generateAc(int requested, byte[] data) {
        int cid;
        if (!arqcGiven && requested != 0x00) {
            cid = 0x80;
            arqcGiven = true;
        } else {
            cid = requested == 0x80 ? 0x00 : requested;
        }
        byte[] macInput = Arrays.copyOf(data, data.length + 3);
        macInput[data.length] = (byte) (atc >> 8);
        macInput[data.length + 1] = (byte) atc;
        macInput[data.length + 2] = (byte) cid;
        byte[] ac;
        try {
            // The MAC is made straight under the personalised key, with no session key; an EMV
            // card first derives a session key from its master key and the ATC.
            ac = cbcMac(acKey, macInput);
        } catch (Exception e) {
            return new byte[]{0x6F, 0x00};
        }
        byte[] rsp = new byte[]{(byte) 0x80, 11, (byte) cid, (byte) (atc >> 8), (byte) atc,
                0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(ac, 0, rsp, 5, 8);
        return withSw(rsp, 0x9000);
    }

    /** Triple-DES CBC MAC (zero IV, 80 00.. padding): the last cipher block. */
    static byte[] cbcMac(byte[] key, byte[] data) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "DESede"),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));
        byte[] out = c.doFinal(padded);
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    static byte[] withSw(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }
}
