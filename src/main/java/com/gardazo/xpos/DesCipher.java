/*
 * Wraps JCE DES and triple-DES on raw byte arrays, always without padding, so data must be a whole
 * number of 8-byte blocks. Every failure is caught, printed and turned into a null return, so
 * callers must check for null. The triple-DES methods widen 8- and 16-byte keys to the 24 bytes
 * DESede takes, and the MAC helpers delegate unchanged to the encryption methods, sharing their
 * key and null rules.
 */
package com.gardazo.xpos;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

    /**
     * Data encryption
     *
     * @param key  encryption key byte stream
     * @param data Data to be encrypted byte stream
     * @return Encrypted byte stream
     */
    public static byte[] desEncrypt(byte[] key, byte[] data) {
        try {
            SecureRandom sr = new SecureRandom();
            // DESKeySpec uses the first 8 bytes of key; a shorter key throws and the method
            // returns null.
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            // With NoPadding, data whose length is not a multiple of 8 makes doFinal throw, which
            // also ends in null.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
            return cipher.doFinal(data);
        } catch (Exception e) {
            System.err.println("DES算法，加密数据出错!");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Data decryption
     *
     * @param key  decryption key byte stream
     * @param data The byte stream to be decrypted
     * @return decrypted byte stream
     */
    public static byte[] desDecrypt(byte[] key, byte[] data) {
        try {
            SecureRandom sr = new SecureRandom();
            // Mirror of desEncrypt, with the same 8-byte key and whole-block rules.
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);
            return cipher.doFinal(data);
        } catch (Exception e) {
            System.err.println("DES算法，解密出错。");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 3des ecb to encrypt
     */
    public static byte[] tripleDesEncryptEcb(byte[] key, byte[] data) {
        try {
            byte[] realKey = new byte[24];
            // A 16-byte key K1|K2 becomes K1|K2|K1 for two-key 3DES, and an 8-byte key K becomes
            // K|K|K, which gives the same result as single DES under K.
            if (key.length == 16) {
                System.arraycopy(key, 0, realKey, 0, 16);
                System.arraycopy(key, 0, realKey, 16, 8);
            } else if (key.length == 8) {
                System.arraycopy(key, 0, realKey, 0, 8);
                System.arraycopy(key, 0, realKey, 8, 8);
                System.arraycopy(key, 0, realKey, 16, 8);
            } else {
                // Any other length goes to the cipher as given; 24 bytes are used directly, and a
                // length the cipher rejects ends in null.
                realKey = key;
            }
            SecretKeySpec keySpec = new SecretKeySpec(realKey, "DESede");

            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 3des cbc decryption
     */
    public static byte[] tripleDesDecryptCbc(byte[] key, byte[] data) {

        // Key widening runs before the try here, so a null key throws instead of returning null.
        byte[] realKey = new byte[24];
        if (key.length == 16) {
            System.arraycopy(key, 0, realKey, 0, 16);
            System.arraycopy(key, 0, realKey, 16, 8);
        } else if (key.length == 8) {
            System.arraycopy(key, 0, realKey, 0, 8);
            System.arraycopy(key, 0, realKey, 8, 8);
            System.arraycopy(key, 0, realKey, 16, 8);
        } else {
            realKey = key;
        }
        try {
            SecretKey secretKey = null;
            // The IV is eight zero bytes, so the first block decrypts as in ECB and each later
            // block is XORed with the previous ciphertext block.
            byte[] ivBytes = new byte[8];
            DESedeKeySpec dks = new DESedeKeySpec(realKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("desede/CBC/NoPadding");
            IvParameterSpec ivps = new IvParameterSpec(ivBytes);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivps);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 3des ecb decryption
     */
    public static byte[] tripleDesDecryptEcb(byte[] key, byte[] data) {
        byte[] realKey = new byte[24];
        if (key.length == 16) {
            System.arraycopy(key, 0, realKey, 0, 16);
            System.arraycopy(key, 0, realKey, 16, 8);
        } else if (key.length == 8) {
            System.arraycopy(key, 0, realKey, 0, 8);
            System.arraycopy(key, 0, realKey, 8, 8);
            System.arraycopy(key, 0, realKey, 16, 8);
        } else {
            realKey = key;
        }
        SecretKey secretKey = null;
        try {
            // SecretKeySpec itself rejects only a null or empty key; a wrong length surfaces at
            // init in the second try.
            secretKey = new SecretKeySpec(realKey, "DESede");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One block of the Packet MAC chain: 3DES ECB under the 16-byte MAC key.
     */
    public static byte[] macBlock(byte[] key, byte[] data) {
        // Delegates unchanged, so the same key widening and null-on-failure rules apply to each
        // block.
        return tripleDesEncryptEcb(key, data);
    }

    /**
     * Last step of the Packet MAC: 3DES ECB under the same key.
     */
    public static byte[] macFinal(byte[] key, byte[] data) {
        // Same call as macBlock; the two differ only in name.
        return tripleDesEncryptEcb(key, data);
    }

    /**
     * Single DES under the 8-byte transport key.
     */
    public static byte[] singleDesMac(byte[] key, byte[] data) {
        // Only the first 8 key bytes are used, as in desEncrypt.
        return desEncrypt(key, data);
    }
}
