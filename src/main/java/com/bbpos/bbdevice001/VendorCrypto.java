/*
 * Turns a hex key into an AES key and runs AES in ECB mode with no padding, in either direction,
 * over hex text. encrypt and decrypt share one helper that differs only in the cipher mode.
 */
package com.bbpos.bbdevice001;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over hex strings, for wrapping the session key with the vendor token.
 */
class VendorCrypto {

	protected static SecretKeySpec toKey(String hexKey) {
		return new SecretKeySpec(BytesToText.hexToBytes(hexKey), "AES");
	}

	protected static String encrypt(String hexData, SecretKeySpec key) {
		return run(Cipher.ENCRYPT_MODE, hexData, key);
	}

	protected static String decrypt(String hexData, SecretKeySpec key) {
		return run(Cipher.DECRYPT_MODE, hexData, key);
	}

	private static String run(int mode, String hexData, SecretKeySpec key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, key);
			return BytesToText.bytesToHex(cipher.doFinal(BytesToText.hexToBytes(hexData)));
		} catch (Exception e) {
			// Any failure comes back as an empty string, not an exception, so callers must test
			// for it. Examples are data that is not a whole number of 16-byte blocks, or a key
			// length AES rejects.
			return "";
		}
	}
}
