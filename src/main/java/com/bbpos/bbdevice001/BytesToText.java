/*
 * Static conversion helpers: hex text to bytes and back, hex to one-char-per-byte text, typed
 * values to device hex (convert), and BER lengths and TLV built on convert. It also parses BER tag
 * lists and handles CAPK records, AID names and key bundles. The builders return null rather than
 * throw when a value cannot be encoded, while the hex parsers throw on text that is not hex.
 */
package com.bbpos.bbdevice001;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.List;

/**
 * Hex and text helpers of the bbdevice001 stack. Hex strings are upper case, two digits a byte.
 */
public class BytesToText {

	/**
	 * An odd trailing digit is dropped ("0A1" gives one byte, 0x0A), and a non-hex pair makes
	 * parseInt throw NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex) {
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

	public static String toText(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(toText(b));
		}
		return sb.toString();
	}

	public static String toText(byte b) {
		// Masking with 0xff turns the signed byte into 0 to 255 before formatting, so (byte) 0x9F
		// gives "9F".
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
			// Each byte becomes the char with the same code, 0 to 255, so the text converts back
			// byte for byte through asciiToHex.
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
			// The cast keeps only the low eight bits of each char, so characters above 0xFF do not
			// survive; a null text throws.
			sb.append(toText((byte) text.charAt(i)));
		}
		return sb.toString();
	}

	public static boolean isHexString(String s) {
		// The empty string passes (even length, and the pattern allows zero digits), so "" counts
		// as valid hex in convert, validateParams and isValidCapk.
		return s != null && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]*");
	}

	/**
	 * A value as the device takes it: hex text as it is, a number in as few whole bytes as it
	 * needs, a boolean as 01/00, a card-check mode as its reader code, any other enum as its
	 * position in one byte (an array of them byte after byte), raw bytes as hex. Anything else,
	 * and text that is not hex, gives null.
	 */
	protected static String convert(Object value, Class<?> type) {
		if (value == null) {
			return null;
		}
		if (value instanceof byte[]) {
			return bytesToHex((byte[]) value);
		}
		if (value instanceof String) {
			// Hex text is upper-cased, so "9f02" gives "9F02"; text with an odd digit count or a
			// non-hex character gives null.
			return isHexString((String) value) ? ((String) value).toUpperCase() : null;
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			// Example: 300 gives "12C", padded to "012C"; 5 gives "05"; a negative number gives
			// null.
			long n = ((Number) value).longValue();
			if (n < 0) {
				return null;
			}
			String hex = Long.toHexString(n).toUpperCase();
			return hex.length() % 2 == 0 ? hex : "0" + hex;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "01" : "00";
		}
		// Tested before the general Enum case because it is an enum too: SWIPE goes out as its
		// code "01", not as its position 3.
		if (value instanceof CalibrationListener.CheckCardMode) {
			return toText((byte) ((CalibrationListener.CheckCardMode) value).code);
		}
		if (value instanceof Enum) {
			// The position is cast to one byte, so reordering or inserting constants changes what
			// the device receives.
			return toText((byte) ((Enum<?>) value).ordinal());
		}
		if (value instanceof Enum[]) {
			// A run of enum values, such as currency characters, one position byte each.
			StringBuilder hex = new StringBuilder();
			for (Enum<?> e : (Enum<?>[]) value) {
				hex.append(toText((byte) e.ordinal()));
			}
			return hex.toString();
		}
		return null;
	}

	/**
	 * The BER length field for a value of the given number of bytes.
	 */
	public static String encodeLength(int length) {
		// Short form up to 127; above that a byte 0x80 plus the count of length bytes leads.
		// Example: 200 gives "C8" and so "81C8"; 300 gives "82012C".
		if (length < 0x80) {
			return toText((byte) length);
		}
		String hex = convert(length, Integer.class);
		return toText((byte) (0x80 | hex.length() / 2)) + hex;
	}

	/**
	 * Tag, length and value as hex, or null when the value cannot be converted.
	 */
	protected static String encodeTlv(Object value, String tag) {
		String hex = convert(value, value == null ? null : value.getClass());
		if (hex == null) {
			return null;
		}
		// Example: Boolean.TRUE under tag "DF01" gives "DF01", length "01" and value "01", so
		// "DF010101".
		return tag + encodeLength(hex.length() / 2) + hex;
	}

	public static String xorHex(String a, String b) {
		byte[] x = hexToBytes(a);
		byte[] y = hexToBytes(b);
		byte[] r = new byte[x.length];
		for (int i = 0; i < r.length; i++) {
			// b repeats across a, and the result is as long as a: "FF00" with "0F" gives "F00F".
			// An empty b with a non-empty a makes i % 0 throw.
			r[i] = (byte) (x[i] ^ y[i % y.length]);
		}
		return bytesToHex(r);
	}

	/**
	 * A random 16-byte key as hex.
	 */
	protected static String randomKeyHex() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return bytesToHex(key);
	}

	/**
	 * The top-level tags of a parsed TLV list with their values.
	 */
	protected static Hashtable<String, String> toHashtable(List<TreeNode> nodes) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (nodes != null) {
			for (TreeNode node : nodes) {
				// A repeated top-level tag keeps only its last value, and Hashtable.put throws if
				// a node's tag or value is null.
				table.put(node.tag, node.value);
			}
		}
		return table;
	}

	/**
	 * One record per constructed node of a CAPK list, with the tags setCapkData writes: DF824A
	 * location, DF8250 RID, 9F22 index, DF824D modulus, DF824E exponent, DF824F checksum.
	 */
	protected static List<DeviceRecord> toDeviceRecords(List<TreeNode> nodes) {
		List<DeviceRecord> records = new java.util.ArrayList<DeviceRecord>();
		if (nodes == null) {
			return records;
		}
		for (TreeNode node : nodes) {
			// Primitive nodes at the top level are skipped; only constructed ones become records,
			// in list order.
			if (!node.constructed) {
				continue;
			}
			DeviceRecord record = new DeviceRecord();
			record.id = TlvParser.find(node.children, "DF824A").value;
			record.rid = TlvParser.find(node.children, "DF8250").value;
			record.index = TlvParser.find(node.children, "9F22").value;
			record.modulus = TlvParser.find(node.children, "DF824D").value;
			record.exponent = TlvParser.find(node.children, "DF824E").value;
			record.checksum = TlvParser.find(node.children, "DF824F").value;
			records.add(record);
		}
		return records;
	}

	/**
	 * The tags of a run of BER tags without lengths or values, for example "9F029F03".
	 */
	protected static List<String> parseTags(String hex) {
		List<String> tags = new java.util.ArrayList<String>();
		int i = 0;
		while (i + 2 <= hex.length()) {
			int end = i + 2;
			// A first byte whose low five bits are all set means more tag bytes follow; each later
			// byte with bit 0x80 set continues, and the first without it ends the tag. Example:
			// "9F02" is one tag, since 9F & 1F = 1F and 02 lacks 0x80; "95" is a one-byte tag.
			if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1f) == 0x1f) {
				while (end + 2 <= hex.length() && (Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
					end += 2;
				}
				end += 2;
			}
			// A tag cut off at the end is dropped, as is a single leftover digit, with no
			// exception.
			if (end > hex.length()) {
				break;
			}
			tags.add(hex.substring(i, end).toUpperCase());
			i = end;
		}
		return tags;
	}

	/**
	 * The tags of an application's parameters and the names setAidConfig takes them under.
	 */
	private static final String[][] AID_TAG_NAMES = {
		{"9F06", "aid"}, {"9F09", "appVersion"}, {"9F1B", "terminalFloorLimit"},
		{"DF8120", "contactTACDefault"}, {"DF8121", "contactTACDenial"}, {"DF8122", "contactTACOnline"},
		{"97", "defaultTDOL"}, {"9F49", "defaultDDOL"}, {"DF24", "contactlessTransactionLimit"},
		{"DF26", "contactlessCVMRequiredLimit"}, {"DF23", "contactlessFloorLimit"}, {"DF20", "contactlessTACDefault"},
		{"DF21", "contactlessTACDenial"}, {"DF22", "contactlessTACOnline"}, {"DF25", "contactlessTransactionLimitODCV"}};

	/**
	 * A read or updated AID setting keyed by the name it is set under ("9F06" gives "aid"); a tag
	 * with no name stays as it is.
	 */
	protected static String decodeAid(String key) {
		// The match ignores case, so "9f06" also gives "aid"; the first matching pair wins.
		for (String[] tagName : AID_TAG_NAMES) {
			if (tagName[0].equalsIgnoreCase(key)) {
				return tagName[1];
			}
		}
		return key;
	}

	/**
	 * A random transport key wrapped (3DES) under the key named by keyId.
	 */
	protected static String encryptKey(String keyId, String key) {
		// key is handed over as the data and keyId in the key position, both as hex.
		return StringCipher.encryptHex(key, keyId);
	}

	/**
	 * The three transport keys with the command text and key source that name them, as one hex
	 * block.
	 */
	protected static String buildKeyBundle(String commandText, String keyDataSource, String tsk, String tkek, String tcmack) {
		// Plain concatenation with no lengths or separators, so nothing marks where one part ends;
		// a null part becomes the text "null".
		return commandText + keyDataSource + tsk + tkek + tcmack;
	}

	/**
	 * The encryption settings of encryptDataWithSettings as one value: method, key source and
	 * padding as their positions, MAC length as a number, one byte each (00 when absent). The
	 * code names no tag for it; DF5B carries it here.
	 */
	protected static String encodeEncryptionSettings(Object method, Object keySource, Object padding, Object macLength) {
		String value = "";
		for (Object part : new Object[] { method, keySource, padding, macLength }) {
			// Each part must convert to exactly one byte: a number of 256 or more (300 gives
			// "012C") or non-hex text makes the whole result null. Example: an algorithm at
			// position 7, a key source at 0, no padding and MAC length 4 give "07000004", so
			// "DF5B0407000004".
			String hex = part == null ? "00" : convert(part, part.getClass());
			if (hex == null || hex.length() != 2) {
				return null;
			}
			value += hex;
		}
		return "DF5B" + encodeLength(value.length() / 2) + value;
	}

	/**
	 * The encrypted working key followed by its check value when given. The code names no tag for
	 * it; DF5D carries it here.
	 */
	protected static String encodeWorkingKey(Object encWorkingKey, Object kcv) {
		// A text key goes through convert's text branch, so lower-case hex is upper-cased and
		// non-hex text gives null.
		String value = convert(encWorkingKey, String.class);
		if (value == null) {
			return null;
		}
		if (kcv != null) {
			String check = convert(kcv, String.class);
			if (check == null) {
				return null;
			}
			// The check value follows the key directly, and one length covers both.
			value += check;
		}
		return "DF5D" + encodeLength(value.length() / 2) + value;
	}

	/**
	 * Every value of the table must be hex text.
	 */
	protected static boolean validateParams(Hashtable<String, String> params) {
		// A null table and empty values both pass.
		if (params == null) {
			return true;
		}
		for (String value : params.values()) {
			if (!isHexString(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * All fields present and hex, the modulus and exponent non-empty.
	 */
	protected static boolean isValidCapk(CommandRequest capk) {
		// Only modulus and exponent must be non-empty; the other fields may be "", since
		// isHexString accepts it, but none may be null.
		return capk != null && isHexString(capk.rid) && isHexString(capk.caPublicKeyIndex)
				&& isHexString(capk.hashIndicator) && isHexString(capk.algorithmIndicator)
				&& isHexString(capk.modulus) && capk.modulus.length() > 0
				&& isHexString(capk.exponent) && capk.exponent.length() > 0 && isHexString(capk.checksum);
	}

	/**
	 * The EMV CAPK check value: SHA-1 over RID, key index, modulus and exponent.
	 */
	protected static String computeChecksum(CommandRequest capk) {
		try {
			// The hash and algorithm indicators and the stored checksum stay out of the digest;
			// the result is 40 hex digits, and "" only if SHA-1 cannot be found.
			java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
			return bytesToHex(sha1.digest(hexToBytes(capk.rid + capk.caPublicKeyIndex + capk.modulus + capk.exponent)));
		} catch (java.security.NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * The CAPK as one hex run in the order setCapkData writes it, for an external reader.
	 */
	protected static String toRawString(CommandRequest capk) {
		// Variable-length fields are joined with no lengths, so the run cannot be split back
		// without knowing each field's size.
		return capk.rid + capk.caPublicKeyIndex + capk.hashIndicator + capk.algorithmIndicator + capk.modulus + capk.exponent + capk.checksum;
	}
}
