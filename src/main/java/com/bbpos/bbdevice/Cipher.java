/*
 * A single static helper; the private constructor keeps it from being instantiated.
 */
package com.bbpos.bbdevice;

import javax.crypto.spec.SecretKeySpec;

/**
 * Payload encryption of the controller's own packets under the session key: triple DES (ECB), the
 * data zero-padded to whole 8-byte blocks (the checksum byte the caller appends marks its end);
 * a 16-byte key is used as K1 K2 K1.
 */
final class Cipher {

	private Cipher() {
	}

	protected static byte[] encrypt(byte[] data, byte[] key) {
		// Rounds the length up to a multiple of 8: 9 bytes give (9 + 7) / 8 * 8 = 16, and 8 bytes
		// stay 8.
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		byte[] fullKey = key;
		if (key.length == 16) {
			fullKey = new byte[24];
			System.arraycopy(key, 0, fullKey, 0, 16);
			System.arraycopy(key, 0, fullKey, 16, 8);
		}
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(fullKey, "DESede"));
			return cipher.doFinal(padded);
		} catch (Exception e) {
			// Setup errors, such as a key of unsupported length, surface as
			// IllegalArgumentException wrapping the original exception.
			throw new IllegalArgumentException(e);
		}
	}
}
