/*
 * All work goes through run, which gets a Cipher for the given transformation, keys it as DESede,
 * adds an eight-byte zero IV only when the transformation names CBC and returns doFinal's bytes;
 * the hex methods wrap it with HexUtil conversions both ways. With NoPadding the data must be a
 * whole number of eight-byte blocks.
 */
package com.bbpos.bbdevice;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES helpers of the reader controller: the session-key check (ECB) and the decryption of
 * encrypted card data (CBC, zero IV), on hex strings or bytes.
 */
class TripleDesMac {

	/**
	 * Part of the card-data key, which ResponseHandler assembles from several such parts. Its
	 * value is not part of this code.
	 */
	protected static final byte[] keySeed = new byte[4];

	/**
	 * A double-length key (K1 K2) as the triple-length key K1 K2 K1; a triple-length key as it is.
	 */
	protected static String expandKeyHex(String keyHex) {
		// Example: a 32-digit key (16 bytes) comes back as 48 digits, its first 16 digits appended
		// at the end; null and every other length are returned untouched.
		if (keyHex != null && keyHex.length() == 32) {
			return keyHex + keyHex.substring(0, 16);
		}
		return keyHex;
	}

	protected static String encryptHex(String dataHex, String keyHex) {
		return HexUtil.toHexString(run(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", HexUtil.hexToBytes(dataHex), HexUtil.hexToBytes(keyHex)));
	}

	/**
	 * The session key the reader sends wrapped under the current key, unwrapped.
	 */
	protected static String macHex(String dataHex, String keyHex) {
		return HexUtil.toHexString(run(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", HexUtil.hexToBytes(dataHex), HexUtil.hexToBytes(keyHex)));
	}

	/**
	 * Encrypted card data, decrypted.
	 */
	protected static byte[] cbcMac(byte[] data, byte[] key) {
		return run(Cipher.DECRYPT_MODE, "DESede/CBC/NoPadding", data, key);
	}

	private static byte[] run(int mode, String transformation, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec spec = new SecretKeySpec(key, "DESede");
			// CBC needs an IV and ECB takes none, so the IV parameter is added only for CBC
			// transformations.
			if (transformation.contains("CBC")) {
				cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
			} else {
				cipher.init(mode, spec);
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
