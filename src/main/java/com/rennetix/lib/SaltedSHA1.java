/*
 * Derives a salted PBKDF2-HMAC-SHA1 key from a password and packs the iteration count, salt and
 * derived bytes into one colon-separated string.
 */
package com.rennetix.lib;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2-HMAC-SHA1 hash of a PIN, stored as "iterations:salt:hash" in hex.
 */
public class SaltedSHA1 {
    private static final int ITERATIONS = 1300000;

    public static String createHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The 160-bit key length is 20 bytes, one SHA-1 output; a null password throws at
        // toCharArray.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 160);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return ITERATIONS + ":" + DESKey.bytesToHex(salt) + ":" + DESKey.bytesToHex(hash);
    }
}
