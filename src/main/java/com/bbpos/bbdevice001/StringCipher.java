/*
 * Triple-DES helpers over 8-byte blocks. Keys of 8, 16 or 24 bytes are laid out as a 24-byte
 * DESede key. encrypt and decrypt chain blocks in CBC style with an all-zero starting vector, on
 * top of an ECB cipher. The hex wrappers turn strings into bytes, call these, and return lowercase
 * hex. Each direction keeps one shared static Cipher behind its own lock and re-keys it only when
 * the key changes.
 */
package com.bbpos.bbdevice001;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class StringCipher {

	protected final static byte[] defaultKey = new byte[]
			{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00, (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};

	/**
	 * An 8-byte key becomes 16 bytes: the key followed by its bitwise complement, so 0x12 gives
	 * 0x12 in the first half and 0xED eight places later. Any other length returns the new array
	 * untouched.
	 */
	protected static byte[] expandKey(byte[] smallKey) {
		byte[] bigKey = new byte[16];
		if (smallKey.length == 8) {
			for(int i=0;i<8;i++) {
				bigKey[i] = smallKey[i];
				bigKey[i+8] = (byte)~smallKey[i];
			}
		}
		return bigKey;
	}

	protected static String expandHexKey(String hexSmallKey) {
		return BytesToText.toHex(expandKey(BytesToText.fromHex(hexSmallKey)));
	}

	/**
	 * 8 bytes give K|K|K, 16 bytes give K1|K2|K1, and 24 bytes are copied as they are. Any other
	 * length leaves the new 24-byte array untouched.
	 */
	private static byte[] toTripleDesKey(byte[] smallKey) {
		byte[] tripleDesKey = new byte[24];
		if (smallKey.length == 8) {
			for(int i=0;i<8;i++) {
				tripleDesKey[i] = smallKey[i];
				tripleDesKey[i+8] = smallKey[i];
				tripleDesKey[i+16] = smallKey[i];
			}
		}
		else if (smallKey.length == 16) {
			for(int i=0;i<8;i++) {
				tripleDesKey[i] = smallKey[i];
				tripleDesKey[i+8] = smallKey[i+8];
				tripleDesKey[i+16] = smallKey[i];
			}
		}
		else if (smallKey.length == 24) {
			for(int i=0;i<24;i++) {
				tripleDesKey[i] = smallKey[i];
			}
		}
		return tripleDesKey;
	}

	private static String toHexString(byte[] bytes) {
		String result="";
		for (int i=0; i < bytes.length; i++) {
			// Each nibble becomes one lowercase digit, so the byte 0xA5 adds "a5".
			result +=
					Integer.toString( ( bytes[i] >> 4 ) & 0xF, 16 ) +
					Integer.toString( bytes[i] & 0xf, 16);
		}
		return result;
	}

	private static byte[] fromHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			// Expects an even number of digits; each pair is parsed in base 16 and narrowed to a
			// byte, so "FF" becomes -1.
			bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return bytes;
	}

	protected static byte[] encryptPadded(byte[] clearText, byte[] key) {
		// PKCS5 padding
		int blocksize = 8;
		// A length of 13 gives 3 pad bytes of value 3 and 16 bytes in all; a length of 16 adds a
		// whole block of eight 8s.
		int padamount = blocksize - clearText.length % blocksize;
		int paddedlen = clearText.length + padamount;
		byte[] input = new byte[paddedlen];
		System.arraycopy(clearText, 0, input, 0, clearText.length);
		for (int i = 0; i < padamount; i++) input[paddedlen-1-i] = (byte)padamount;
		return encrypt(input, key);
	}

	protected static String encryptHex(String clearTextHex, String hexKey) {
		return toHexString(encrypt(fromHexString(clearTextHex), fromHexString(hexKey)));
	}

	protected static String decryptHex(String cipherTextHex, String hexKey) {
		return toHexString(decrypt(fromHexString(cipherTextHex), fromHexString(hexKey)));
	}

	protected static Cipher encryptCipher = null;
	protected static byte[] lastEncryptKey = null;
	private static final Object encryptLock = new Object();

	protected static byte[] encrypt(byte[] input, byte[] smallKey) {
		synchronized (encryptLock) {
			try {
				if (encryptCipher == null) {
					encryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
				}
				// Re-keying only when the key changes saves init calls. The clone keeps a later
				// change to the caller's array from matching the cached key.
				if (false == Arrays.equals(smallKey, lastEncryptKey)) {
					SecretKeySpec key = new SecretKeySpec(toTripleDesKey(smallKey), "DESede");
					lastEncryptKey = smallKey.clone();
					encryptCipher.init(Cipher.ENCRYPT_MODE, key);
				}
				byte[] result = new byte[input.length];
				byte[] modifier = new byte[8];
				byte[] toxor = new byte[8];
				for (int i=0; i < input.length; i += 8) {
					for (int k=0; k < 8; k++) {
						// Each block is XORed with the previous ciphertext block before
						// encryption, using zeros for the first block. The input length must be a
						// multiple of 8; otherwise the index exception is caught below and null is
						// returned.
						toxor[k] = (byte) (input[i + k] ^ modifier[k]);
					}
					modifier = encryptCipher.doFinal(toxor);
					for (int k=0; k < 8; k++) {
						result[i + k] = modifier[k];
					}
				}
				return result;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	protected static Cipher decryptCipher = null;
	protected static byte[] lastDecryptKey = null;
	private static final Object decryptLock = new Object();
	
	protected static byte[] decrypt(byte[] input, byte[] smallKey) {
		synchronized (decryptLock) {
			try {
				byte[] result;
				if (decryptCipher == null) {
					decryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
				}
				if (false == Arrays.equals(smallKey, lastDecryptKey)) {
					SecretKeySpec key = new SecretKeySpec(toTripleDesKey(smallKey), "DESede");
					lastDecryptKey = smallKey.clone();
					decryptCipher.init(Cipher.DECRYPT_MODE, key);
				}
				result = decryptCipher.doFinal(input);
				// ECB decrypts every block in one call. XORing each block from the second onward
				// with the ciphertext block before it undoes the chaining. The first block needs
				// nothing, since its vector was zero.
				for (int i=8; i < result.length; i++) {
					result[i] ^= input[i-8];
				}
				return result;
			}
			catch (NoSuchPaddingException ex) {
				
			} 
			catch (NoSuchAlgorithmException ex) {
				
			} 
			catch (InvalidKeyException ex) {
				
			} 
			catch (BadPaddingException ex) {
				
			} 
			catch (IllegalBlockSizeException ex) {
				
			}
			return null;
		}
	}
}
