/*
 * unpackFrame turns a raw reply into one array, with the tag at index 0 and the value from index
 * 1, and every other method reads that array, so callers unpack first. Tag tests tell the reply
 * kind, and the readers pull status bytes, flags, hex strings or name=value fields from the value.
 * Card and EPB parsing fill a map that the caller keeps across calls. finalizeCardData needs the
 * maskedPAN of at least four characters that isCardDataValid checks.
 */
package com.bbpos.cswiper;

import com.bbpos.bbdevice001.Checksum;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Reads the reader's reply frames. A frame is a tag byte, a two-byte big-endian value length, the
 * value and a CRC-8 of everything before it; bytes after the CRC (the signal's tail) are ignored.
 * unpackFrame hands on the tag followed by the value, which the other methods read.
 */
final class ResponseParser {

	enum TlvTag {
		ACK(0x06),
		ERROR(0x15),
		/** Card data frames carry their format ID as tag, 0x34 to 0x55. */
		FORMAT_ID_34(0x34),
		FORMAT_ID_55(0x55),
		KSN(0x60),
		DEVICE_INFO(0x61),
		BATTERY_VOLTAGE(0x62),
		PIN_RESULT(0x63),
		COMMAND_GET_EPB(0x64),
		EXCHANGE_DATA(0x65),
		APDU_RESPONSE(0x66),
		TIMEOUT(0x67),
		SWIPE_ERROR(0x68),
		ENCRYPTED_DATA(0x69);

		private final int value;

		TlvTag(int value) {
			this.value = value;
		}

		/**
		 * All tag values are below 0x80, so the cast byte stays positive and matches the signed
		 * frame byte it is compared with in isTag.
		 */
		final byte getValue() {
			return (byte) value;
		}

		/** Seconds the reader takes to answer a command, by the command's ordinal. */
		static double getResponseTime(int commandOrdinal) {
			// values()[commandOrdinal] throws ArrayIndexOutOfBoundsException for an ordinal
			// outside CommandType. Only the four status queries listed get the shorter time.
			switch (CommandBuilder.CommandType.values()[commandOrdinal]) {
			case GET_KSN:
			case GET_KSN_BY_COMMAND:
			case GET_DEVICE_INFO:
			case GET_BATTERY_VOLTAGE:
				return 1.0;
			default:
				return 2.0;
			}
		}
	}

	static byte[] unpackFrame(byte[] frame) {
		if (frame == null || frame.length < 4) {
			return null;
		}
		int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
		// The frame must hold the 3 header bytes, the value and one CRC byte. Example: tag 0x62,
		// length 0x0002 and value 0x0F 0xA0 need 6 bytes and unpack to {0x62, 0x0F, 0xA0}.
		if (3 + length + 1 > frame.length || Checksum.compute(Arrays.copyOf(frame, 3 + length)) != frame[3 + length]) {
			return null;
		}
		byte[] bytes = new byte[1 + length];
		bytes[0] = frame[0];
		System.arraycopy(frame, 3, bytes, 1, length);
		return bytes;
	}

	private static boolean isTag(byte[] bytes, TlvTag tag) {
		return bytes != null && bytes.length > 0 && bytes[0] == tag.getValue();
	}

	private static int valueAt(byte[] bytes, int index) {
		// Returns 0 for an index past the end, so a short value reads as a status or flags of
		// zero; bytes itself must not be null.
		return bytes.length > index ? bytes[index] & 0xFF : 0;
	}

	private static String valueHex(byte[] bytes) {
		return AudioLinkLayerSettings.toHexString(Arrays.copyOfRange(bytes, 1, bytes.length));
	}

	/** Value text "name=value;name=value" into the map; false when an entry has no '='. */
	private static boolean putFields(byte[] bytes, int from, HashMap<String, String> map) {
		// The value bytes become text in the platform default charset, and split drops trailing
		// empties, so a closing ';' is allowed. An empty value gives one empty field and fails.
		// Example: 'a=1;b=x=y' maps a to 1 and b to x=y.
		for (String field : new String(bytes, from, bytes.length - from).split(";")) {
			int eq = field.indexOf('=');
			// An eq of 0 rejects an empty name. Entries already put stay in the map when a later
			// one fails, and a repeated name overwrites the earlier one.
			if (eq <= 0) {
				return false;
			}
			map.put(field.substring(0, eq), field.substring(eq + 1));
		}
		return true;
	}

	static HashMap<String, String> parseDeviceInfo(byte[] bytes) {
		HashMap<String, String> info = new HashMap<String, String>();
		return isTag(bytes, TlvTag.DEVICE_INFO) && putFields(bytes, 1, info) ? info : null;
	}

	/** Volts from the millivolts in the value, or -1. */
	static double parseBatteryVoltage(byte[] bytes) {
		if (!isTag(bytes, TlvTag.BATTERY_VOLTAGE) || bytes.length != 3) {
			return -1;
		}
		// Continuing the unpackFrame example, 0x0FA0 is 4000 millivolts, giving 4.0.
		return (((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF)) / 1000.0;
	}

	static String parseKsn(byte[] bytes) {
		return isTag(bytes, TlvTag.KSN) && bytes.length == 11 ? valueHex(bytes) : null;
	}

	/** KSN (10 bytes) then the encrypted data. */
	private static HashMap<String, String> parseEncrypted(byte[] value) {
		if (value.length <= 10) {
			return null;
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("ksn", AudioLinkLayerSettings.toHexString(Arrays.copyOf(value, 10)));
		data.put("encData", AudioLinkLayerSettings.toHexString(Arrays.copyOfRange(value, 10, value.length)));
		return data;
	}

	static HashMap<String, String> parseEncryptedData(byte[] bytes) {
		return isTag(bytes, TlvTag.ENCRYPTED_DATA) ? parseEncrypted(Arrays.copyOfRange(bytes, 1, bytes.length)) : null;
	}

	static HashMap<String, String> parseEncryptedExchangeData(HashMap<String, Object> exchangeData) {
		// The 'data' entry from parseExchangeData starts after the command set ID byte, so the KSN
		// here is read from the bytes after that ID.
		return parseEncrypted(AudioLinkLayerSettings.hexToBytes((String) exchangeData.get("data")));
	}

	static boolean isAckResponse(byte[] bytes) {
		return isTag(bytes, TlvTag.ACK);
	}

	static boolean isErrorResponse(byte[] bytes) {
		return isTag(bytes, TlvTag.ERROR);
	}

	/** ACK value: status (1 = done), error code, PIN entry status. */
	static int parseAckStatus(byte[] bytes) {
		return valueAt(bytes, 1);
	}

	static int parseErrorCode(byte[] bytes) {
		return isErrorResponse(bytes) ? valueAt(bytes, 1) : valueAt(bytes, 2);
	}

	static int parsePinEntryStatus(byte[] bytes) {
		return valueAt(bytes, 3);
	}

	static boolean isPinResponse(byte[] bytes) {
		return isTag(bytes, TlvTag.PIN_RESULT);
	}

	static int parsePinResult(byte[] bytes) {
		return valueAt(bytes, 1);
	}

	static boolean isEpbResponse(byte[] bytes) {
		return isTag(bytes, TlvTag.COMMAND_GET_EPB);
	}

	static void parseEpb(byte[] bytes, HashMap<String, String> cardData) {
		// The putFields result is not checked, so fields read before a bad entry stay in cardData;
		// isEpbValid then decides by the epb entry.
		putFields(bytes, 1, cardData);
	}

	static boolean isEpbValid(HashMap<String, String> cardData) {
		String epb = cardData.get("epb");
		return epb != null && epb.length() > 0;
	}

	static boolean isExchangeDataResponse(byte[] bytes) {
		return isTag(bytes, TlvTag.EXCHANGE_DATA);
	}

	/** Command set ID byte, then the data. */
	static HashMap<String, Object> parseExchangeData(byte[] bytes) {
		if (bytes.length < 2) {
			return null;
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("cmdSetID", Integer.valueOf(bytes[1] & 0xFF));
		data.put("data", AudioLinkLayerSettings.toHexString(Arrays.copyOfRange(bytes, 2, bytes.length)));
		return data;
	}

	static boolean isApduResponse(byte[] bytes) {
		return isTag(bytes, TlvTag.APDU_RESPONSE);
	}

	static String parseApduResponse(byte[] bytes) {
		return bytes.length > 1 ? valueHex(bytes) : null;
	}

	/** Card value: a flag byte (bit 0: PIN entry flag given, bit 1: PIN entry required), then fields. */
	static void parseCardData(byte[] bytes, HashMap<String, String> cardData) {
		// bytes[0] is the frame tag, here the format ID, and an empty array throws. Fields start
		// after the flag byte at index 1.
		cardData.put("formatID", AudioLinkLayerSettings.toHexString(new byte[] { bytes[0] }));
		if (bytes.length > 2) {
			putFields(bytes, 2, cardData);
		}
	}

	static boolean isCardDataValid(byte[] bytes, HashMap<String, String> cardData) {
		String pan = cardData.get("maskedPAN");
		// The signed byte comparison works because both bounds are below 0x80. A PAN shorter than
		// 4 fails here, which keeps finalizeCardData in range.
		return bytes[0] >= TlvTag.FORMAT_ID_34.getValue() && bytes[0] <= TlvTag.FORMAT_ID_55.getValue() && pan != null && pan.length() >= 4;
	}

	static boolean hasPinEntryFlag(byte[] bytes) {
		return (valueAt(bytes, 1) & 0x01) != 0;
	}

	static boolean isPinEntryRequired(byte[] bytes) {
		return (valueAt(bytes, 1) & 0x02) != 0;
	}

	static void finalizeCardData(HashMap<String, String> cardData) {
		String pan = cardData.get("maskedPAN");
		// Takes the last four characters, so '411111******1111' gives '1111'. A missing or shorter
		// maskedPAN throws.
		cardData.put("last4Digits", pan.substring(pan.length() - 4));
	}

	static CSwiperController.DecodeResult getDecodeResult(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return CSwiperController.DecodeResult.DECODE_COMM_ERROR;
		}
		// Only a null or empty array is a communication error; any tag except SWIPE_ERROR, ACK
		// included, maps to unknown error.
		return isTag(bytes, TlvTag.SWIPE_ERROR) ? CSwiperController.DecodeResult.DECODE_SWIPE_FAIL : CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
	}

	static boolean isTimeoutResponse(byte[] bytes) {
		return isTag(bytes, TlvTag.TIMEOUT);
	}
}
