package com.gardazo.xpos.utils;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Derives key material of a given length from the agreed session key (SHA-256, repeated with a
 * counter byte when more than one digest is needed).
 */
public class KeyDerivation {
    public static byte[] derive(byte[] secret, int length) {
        try {
            byte[] out = new byte[length];
            int done = 0;
            for (byte counter = 1; done < length; counter++) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(secret);
                sha.update(counter);
                byte[] block = sha.digest();
                int n = Math.min(block.length, length - done);
                System.arraycopy(block, 0, out, done, n);
                done += n;
                Arrays.fill(block, (byte) 0);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
