/*
 * Wraps the platform DESede cipher so both directions take and return hex. Hex is turned into
 * bytes, run through one helper with the mode the caller picks, and turned back into hex.
 */
package com.bbpos.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (ECB, no padding) over hex text, as ControllerConfig uses it for the configuration
 * string: the caller pads to whole 8-byte blocks and passes the 24-byte key as hex.
 */
final class Crypto {

	// Key fragments read by ControllerConfig; their bytes are not part of this code (zero-filled).
	protected static final byte[] cryptoKey = new byte[8];
	protected static final byte[] keyPart = new byte[8];

	private Crypto() {
	}

	protected static String encryptHex(String dataHex, String keyHex) {
		return CodecUtils.bytesToHex(run(Cipher.ENCRYPT_MODE, CodecUtils.hexToBytes(dataHex), CodecUtils.hexToBytes(keyHex)));
	}

	protected static String decrypt(String dataHex, String keyHex) {
		return CodecUtils.bytesToHex(run(Cipher.DECRYPT_MODE, CodecUtils.hexToBytes(dataHex), CodecUtils.hexToBytes(keyHex)));
	}

	private static byte[] run(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Unlike the AES helper, which returns an empty string, a failure here surfaces as
			// IllegalArgumentException with the cause attached. Examples are data that is not in
			// whole 8-byte blocks, or a key the provider rejects.
			throw new IllegalArgumentException(e);
		}
	}
}
