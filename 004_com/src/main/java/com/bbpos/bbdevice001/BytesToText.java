package com.bbpos.bbdevice001;

/**
 * Hex and text helpers of the bbdevice001 stack. Hex strings are upper case, two digits a byte.
 */
class BytesToText {

	protected static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		int len = hex.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	protected static byte[] fromHex(String hex) {
		return hexToBytes(hex);
	}

	protected static String toText(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(toText(b));
		}
		return sb.toString();
	}

	protected static String toText(byte b) {
		return String.format("%02X", b & 0xff);
	}

	protected static String toHex(byte[] data) {
		return toText(data);
	}

	protected static String bytesToHex(byte[] data) {
		return toText(data);
	}

	protected static String byteToHex(byte b) {
		return toText(b);
	}

	/** Hex to the text its bytes spell (one char a byte). */
	protected static String hexToAscii(String hex) {
		byte[] raw = hexToBytes(hex);
		if (raw == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : raw) {
			sb.append((char) (b & 0xff));
		}
		return sb.toString();
	}

	protected static String hexToRaw(String hex) {
		return hexToAscii(hex);
	}

	protected static String asciiToHex(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			sb.append(toText((byte) text.charAt(i)));
		}
		return sb.toString();
	}

	protected static boolean isHexString(String s) {
		return s != null && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]*");
	}
}
