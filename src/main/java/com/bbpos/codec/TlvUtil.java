/*
 * Forwards to shared helpers with no logic of its own. parseTlvTags and decodeTlvData make the
 * identical call with the same argument, so they are interchangeable.
 */
package com.bbpos.codec;

import com.bbpos.bbdevice001.BytesToText;
import com.bbpos.bbdevice001.TlvParser;

import java.util.Hashtable;

/**
 * TLV helpers of the codec: the BER length field of a value, and the top-level tags of a TLV run
 * with their values.
 */
class TlvUtil {

	/**
	 * One byte below 0x80, else 0x81/0x82 followed by the length bytes, as uppercase hex.
	 */
	protected static String lengthToHex(int length) {
		return BytesToText.encodeLength(length);
	}

	protected static Hashtable<String, String> parseTlvTags(String tlv) {
		return TlvParser.decode(tlv);
	}

	protected static Hashtable<String, String> decodeTlvData(String tlv) {
		return TlvParser.decode(tlv);
	}
}
