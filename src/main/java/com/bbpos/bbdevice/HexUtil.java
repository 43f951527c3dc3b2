package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.BytesToText;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.CommandRequest;
import com.bbpos.bbdevice001.DeviceRecord;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Hex, TLV and CAPK helpers of the reader controller, and the conversions of its public types to
 * and from the reader core's types (same-named values map onto each other).
 */
class HexUtil {

	/**
	 * The controller instance, kept for the helpers that report through it.
	 */
	protected static BBDeviceController controller;

	/**
	 * Part of the card-data key, which ResponseHandler assembles from several such parts. Its
	 * value is not part of this code.
	 */
	protected static final byte[] keyFragment = new byte[4];

	protected static String toHexString(byte[] data) {
		return BytesToText.toText(data);
	}

	protected static String byteToHex(byte b) {
		return BytesToText.toText(b);
	}

	protected static byte[] hexToBytes(String hex) {
		return BytesToText.hexToBytes(hex);
	}

	protected static boolean isHexString(String s) {
		return BytesToText.isHexString(s);
	}

	protected static String xorHex(String a, String b) {
		return BytesToText.xorHex(a, b);
	}

	/**
	 * The BER length field for a value of the given number of bytes.
	 */
	protected static String encodeLength(int length) {
		return BytesToText.encodeLength(length);
	}

	/**
	 * Tag, length and value as hex: hex text as it is, a number in as few whole bytes as it
	 * needs, a boolean as 01/00, an enum as its position. Null when the value does not convert.
	 */
	protected static String encodeTlv(Object value, String tag) {
		String hex = null;
		if (value instanceof String) {
			hex = isHexString((String) value) ? (String) value : null;
		} else if (value instanceof Integer || value instanceof Long) {
			long n = ((Number) value).longValue();
			if (n >= 0) {
				hex = Long.toHexString(n).toUpperCase();
				if (hex.length() % 2 == 1) {
					hex = "0" + hex;
				}
			}
		} else if (value instanceof Boolean) {
			hex = ((Boolean) value) ? "01" : "00";
		} else if (value instanceof byte[]) {
			hex = toHexString((byte[]) value);
		} else if (value instanceof Enum) {
			hex = byteToHex((byte) ((Enum<?>) value).ordinal());
		}
		return hex == null ? null : tag + encodeLength(hex.length() / 2) + hex;
	}

	/**
	 * Amount (9F02) and cashback (9F03) as 12 BCD digits in minor units, currency code (5F2A) and
	 * transaction type (9C), for the audio reader's transaction start.
	 */
	protected static String encodeAmountTlv(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
		String tlv = "";
		if (amount != null) {
			String bcd = toBcdAmount(amount);
			if (bcd == null) {
				return null;
			}
			tlv += "9F02" + encodeLength(6) + bcd;
		}
		if (cashbackAmount != null) {
			String bcd = toBcdAmount(cashbackAmount);
			if (bcd == null) {
				return null;
			}
			tlv += "9F03" + encodeLength(6) + bcd;
		}
		if (currencyCode != null) {
			String code = currencyCode.toString();
			if (!code.matches("\\d{1,4}")) {
				return null;
			}
			while (code.length() < 4) {
				code = "0" + code;
			}
			tlv += "5F2A" + encodeLength(2) + code;
		}
		if (transactionType != null) {
			if (!(transactionType instanceof BBDeviceController.TransactionType)) {
				return null;
			}
			tlv += "9C" + encodeLength(1) + transactionTypeCode((BBDeviceController.TransactionType) transactionType);
		}
		return tlv;
	}

	private static String toBcdAmount(Object amount) {
		try {
			java.math.BigDecimal value = new java.math.BigDecimal(amount.toString()).movePointRight(2);
			if (value.signum() < 0 || value.stripTrailingZeros().scale() > 0) {
				return null;
			}
			String digits = value.toBigInteger().toString();
			if (digits.length() > 12) {
				return null;
			}
			while (digits.length() < 12) {
				digits = "0" + digits;
			}
			return digits;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String transactionTypeCode(BBDeviceController.TransactionType type) {
		switch (type) {
		case CASHBACK:
			return "09";
		case INQUIRY:
			return "31";
		case TRANSFER:
			return "40";
		case PAYMENT:
			return "50";
		case REFUND:
			return "20";
		case VOID:
			return "02";
		case REVERSAL:
			return "03";
		default:
			return "00";
		}
	}

	/**
	 * The tags of a run of BER tags without lengths or values, for example "9F029F03".
	 */
	protected static List<String> splitTags(String hex) {
		List<String> tags = new ArrayList<String>();
		int i = 0;
		while (i + 2 <= hex.length()) {
			int end = i + 2;
			if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1f) == 0x1f) {
				while (end + 2 <= hex.length() && (Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
					end += 2;
				}
				end += 2;
			}
			if (end > hex.length()) {
				break;
			}
			tags.add(hex.substring(i, end).toUpperCase());
			i = end;
		}
		return tags;
	}

	protected static String listToString(List<?> list) {
		return String.valueOf(list);
	}

	protected static String describeDevice(BluetoothDevice device) {
		return device == null ? "null" : device.getName() + " (" + device.getAddress() + ")";
	}

	/**
	 * A barcode bit pattern ('1' bar, '0' space) as printer graphic rows, the same row format as
	 * getImageCommand's run-length rows: 1B 2A 43, the width low byte first, then run lengths
	 * alternating between spaces and bars, starting with spaces. The row is repeated height times.
	 */
	protected static byte[] toBarcodeCommand(String bitstring, int height) {
		ByteArrayOutputStream row = new ByteArrayOutputStream();
		row.write(0x1B);
		row.write(0x2A);
		row.write(0x43);
		row.write(bitstring.length() & 0xff);
		row.write(bitstring.length() >> 8);
		char current = '0';
		int count = 0;
		for (int i = 0; i < bitstring.length(); i++) {
			if (bitstring.charAt(i) == current) {
				count++;
			} else {
				row.write(count);
				current = bitstring.charAt(i);
				count = 1;
			}
		}
		row.write(count);
		byte[] rowBytes = row.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < height; i++) {
			out.write(rowBytes, 0, rowBytes.length);
		}
		return out.toByteArray();
	}

	// CAPK

	protected static boolean isValidCapkInput(Hashtable<String, String> data) {
		for (String value : data.values()) {
			if (!isHexString(value)) {
				return false;
			}
		}
		return true;
	}

	protected static boolean isValidCapk(CAPK capk) {
		return capk != null && isHexString(capk.rid) && capk.rid.length() == 10 && isHexString(capk.index)
				&& isHexString(capk.modulus) && capk.modulus.length() > 0 && isHexString(capk.exponent)
				&& capk.exponent.length() > 0 && isHexString(capk.checksum);
	}

	/**
	 * The EMV CAPK check value: SHA-1 over RID, key index, modulus and exponent.
	 */
	protected static String calculateChecksum(CAPK capk) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			return toHexString(sha1.digest(hexToBytes(capk.rid + capk.index + capk.modulus + capk.exponent)));
		} catch (Exception e) {
			return "";
		}
	}

	protected static String capkToString(CAPK capk) {
		return capk == null ? "null" : "location=" + capk.location + ", rid=" + capk.rid + ", index=" + capk.index + ", size=" + capk.size
				+ ", modulus=" + capk.modulus + ", exponent=" + capk.exponent + ", checksum=" + capk.checksum;
	}

	/**
	 * The CAPK for the reader core; RSA keys hashed with SHA-1 (indicators 01, the ones EMV
	 * defines).
	 */
	protected static CommandRequest convertCapk(CAPK capk) {
		CommandRequest request = new CommandRequest();
		request.rid = capk.rid;
		request.caPublicKeyIndex = capk.index;
		request.hashIndicator = "01";
		request.algorithmIndicator = "01";
		request.modulus = capk.modulus;
		request.exponent = capk.exponent;
		request.checksum = capk.checksum;
		return request;
	}

	protected static CAPK toPublicRecord(DeviceRecord record) {
		if (record == null) {
			return null;
		}
		CAPK capk = new CAPK();
		capk.location = record.id;
		capk.rid = record.rid;
		capk.index = record.index;
		capk.size = record.size;
		capk.modulus = record.modulus;
		capk.exponent = record.exponent;
		capk.checksum = record.checksum;
		return capk;
	}

	// public types to the core's types and back, value by value name

	private static <T extends Enum<T>> T map(Enum<?> value, Class<T> type) {
		if (value == null) {
			return null;
		}
		try {
			return Enum.valueOf(type, value.name());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	protected static CalibrationListener.CheckCardMode toCardCheckMode(BBDeviceController.CheckCardMode mode) {
		return map(mode, CalibrationListener.CheckCardMode.class);
	}

	protected static CalibrationListener.TransactionKind toTransactionKind(BBDeviceController.TransactionType type) {
		return map(type, CalibrationListener.TransactionKind.class);
	}

	protected static CalibrationListener.LedMode toLedMode(BBDeviceController.LEDMode mode) {
		return map(mode, CalibrationListener.LedMode.class);
	}

	protected static CalibrationListener.VasTerminalMode toVasTerminalMode(BBDeviceController.VASTerminalMode mode) {
		return map(mode, CalibrationListener.VasTerminalMode.class);
	}

	protected static CalibrationListener.ReadMode toNdefRecord(BBDeviceController.ReadNdefRecord record) {
		return map(record, CalibrationListener.ReadMode.class);
	}

	protected static CalibrationListener.EncryptionAlgorithm toEncryptionAlgorithm(BBDeviceController.EncryptionMethod method) {
		return map(method, CalibrationListener.EncryptionAlgorithm.class);
	}

	protected static CalibrationListener.KeySourceType toKeySourceType(BBDeviceController.EncryptionKeySource keySource) {
		return map(keySource, CalibrationListener.KeySourceType.class);
	}

	protected static CalibrationListener.PaddingScheme toPaddingScheme(BBDeviceController.EncryptionPaddingMethod paddingMethod) {
		return map(paddingMethod, CalibrationListener.PaddingScheme.class);
	}

	protected static CalibrationListener.KeyType toKeyType(BBDeviceController.EncryptionKeyUsage keyUsage) {
		return map(keyUsage, CalibrationListener.KeyType.class);
	}

	protected static CalibrationListener.CurrencyChar[] toCurrencyCharacters(BBDeviceController.CurrencyCharacter[] characters) {
		if (characters == null) {
			return null;
		}
		CalibrationListener.CurrencyChar[] result = new CalibrationListener.CurrencyChar[characters.length];
		for (int i = 0; i < characters.length; i++) {
			result[i] = map(characters[i], CalibrationListener.CurrencyChar.class);
		}
		return result;
	}

	protected static CalibrationListener.CurrencyChar[] toBleCurrencyCharacters(BBDeviceController.CurrencyCharacter[] characters) {
		return toCurrencyCharacters(characters);
	}

	protected static CalibrationListener.CurrencyChar[] encodeCurrencyCharacters(BBDeviceController.CurrencyCharacter[] characters) {
		return toCurrencyCharacters(characters);
	}

	protected static BBDeviceController.AccountSelectionResult toAccountSelectionResult(CalibrationListener.AccountSelectionResult result) {
		return map(result, BBDeviceController.AccountSelectionResult.class);
	}

	protected static BBDeviceController.NfcDetectCardResult toCardDetectResult(CalibrationListener.CardDetectResult result) {
		return map(result, BBDeviceController.NfcDetectCardResult.class);
	}

	protected static BBDeviceController.VASResult toVasResult(CalibrationListener.VasResult result) {
		return map(result, BBDeviceController.VASResult.class);
	}

	protected static BBDeviceController.TerminalSettingStatus toSettingStatus(CalibrationListener.SettingStatus status) {
		return map(status, BBDeviceController.TerminalSettingStatus.class);
	}

	/**
	 * The reader's prompt result, display state and keypad event reach the controller by name.
	 */
	protected static String toPromptResult(CalibrationListener.PromptResult result) {
		return result == null ? null : result.name();
	}

	protected static String toDisplayState(CalibrationListener.ReaderStatus state) {
		return state == null ? null : state.name();
	}

	protected static String toKeypadEvent(CalibrationListener.IndicatorResult event) {
		return event == null ? null : event.name();
	}

	/**
	 * The configuration table with each value as text.
	 */
	protected static Hashtable<String, String> toConfigTable(Hashtable<String, Object> table) {
		if (table == null) {
			return null;
		}
		Hashtable<String, String> out = new Hashtable<String, String>();
		for (String key : table.keySet()) {
			out.put(key, String.valueOf(table.get(key)));
		}
		return out;
	}

	/**
	 * A read result with each setting status the reader gave in the controller's own type; the
	 * values read stay as they are.
	 */
	protected static Hashtable<String, Object> toReadResultTable(Hashtable<String, Object> table) {
		if (table == null) {
			return null;
		}
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		for (String key : table.keySet()) {
			Object value = table.get(key);
			Object status = value instanceof CalibrationListener.SettingStatus ? toSettingStatus((CalibrationListener.SettingStatus) value) : null;
			result.put(key, status != null ? status : value);
		}
		return result;
	}

	protected static Hashtable<String, BBDeviceController.TerminalSettingStatus> toSettingStatusTable(Hashtable<String, CalibrationListener.SettingStatus> table) {
		Hashtable<String, BBDeviceController.TerminalSettingStatus> result = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
		for (String key : table.keySet()) {
			BBDeviceController.TerminalSettingStatus status = toSettingStatus(table.get(key));
			if (status != null) {
				result.put(key, status);
			}
		}
		return result;
	}
}
