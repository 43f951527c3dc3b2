package com.gardazo.xpos.utils;

import com.gardazo.xpos.Util;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers of the session-key and PIN paths. Hex in, hex out; the callers pad the data to whole
 * 16-byte blocks themselves, so no padding is added. CBC runs with a zero IV.
 */
public class AESUtil {

    private static byte[] run(int mode, String transformation, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (transformation.startsWith("AES/CBC")) {
                cipher.init(mode, spec, new IvParameterSpec(new byte[16]));
            } else {
                cipher.init(mode, spec);
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptCBC(String keyHex, String dataHex) {
        return Util.byteArray2Hex(run(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding",
                Util.HexStringToByteArray(keyHex), Util.HexStringToByteArray(dataHex)));
    }

    public static String decryptCBC(String keyHex, String dataHex) {
        return Util.byteArray2Hex(run(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding",
                Util.HexStringToByteArray(keyHex), Util.HexStringToByteArray(dataHex)));
    }

    public static byte[] decryptCBC(byte[] key, byte[] data) {
        return run(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", key, data);
    }

    public static String encrypt(String keyHex, String dataHex) {
        return Util.byteArray2Hex(run(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding",
                Util.HexStringToByteArray(keyHex), Util.HexStringToByteArray(dataHex)));
    }

    public static String encrypt(String keyHex, byte[] data) {
        return Util.byteArray2Hex(run(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding",
                Util.HexStringToByteArray(keyHex), data));
    }

    public static String decrypt(String keyHex, String dataHex) {
        return Util.byteArray2Hex(run(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding",
                Util.HexStringToByteArray(keyHex), Util.HexStringToByteArray(dataHex)));
    }

    /** A fresh 16-byte AES key in hex. */
    public static String generateKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Util.byteArray2Hex(key);
    }

    /** Eight random bytes in hex, the challenge of the pairing exchange. */
    public static String generateRandom() {
        byte[] r = new byte[8];
        new SecureRandom().nextBytes(r);
        return Util.byteArray2Hex(r);
    }

    /** base^exponent mod modulus, the Diffie-Hellman step of the pairing exchange. */
    public static double largeMOD(long base, long exponent, long modulus) {
        return BigInteger.valueOf(base).modPow(BigInteger.valueOf(exponent), BigInteger.valueOf(modulus)).doubleValue();
    }
}
