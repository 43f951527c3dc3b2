/*
 * Encrypts or decrypts with the platform's DES/ECB/NoPadding cipher. getSubkeys splits a key into
 * 8-byte parts, and cipher uses them in one pass for a single key or three passes otherwise.
 */
package com.rennetix.lib;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES block cipher in ECB mode for single (8-byte), double (16) and triple (24) length keys,
 * run as encrypt-decrypt-encrypt over the 8-byte key parts.
 */
public class ACSDES {

    /**
     * Splits a key into its 8-byte DES keys K1, K2, K3 (K3 = K1 for a double-length key).
     */
    public static byte[][] getSubkeys(byte[] key) {
        int parts = key.length / 8;
        // A 16-byte key gives parts 2, so K3 reuses bytes 0-7; a 24-byte key uses all three parts.
        byte[][] subKeys = new byte[parts == 1 ? 1 : 3][8];
        for (int i = 0; i < subKeys.length; i++) {
            System.arraycopy(key, (i < parts ? i : 0) * 8, subKeys[i], 0, 8);
        }
        return subKeys;
    }

    /**
     * Enciphers ("E") or deciphers ("D") data whose length is a multiple of 8 bytes.
     */
    public static byte[] cipher(byte[] data, byte[][] subKeys, String op) throws Exception {
        boolean encrypt = "E".equals(op);
        if (subKeys.length == 1) {
            return des(data, subKeys[0], encrypt);
        }
        if (encrypt) {
            return des(des(des(data, subKeys[0], true), subKeys[1], false), subKeys[2], true);
        }
        // Decryption reverses the steps: decrypt with K3, encrypt with K2, then decrypt with K1.
        return des(des(des(data, subKeys[2], false), subKeys[1], true), subKeys[0], false);
    }

    private static byte[] des(byte[] data, byte[] key, boolean encrypt) throws Exception {
        // With NoPadding, doFinal throws unless the data length is a multiple of 8.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(data);
    }
}
