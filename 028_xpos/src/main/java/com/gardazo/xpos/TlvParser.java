/*
 * Parses a hex string of BER-TLV records into TlvEntry objects. Each record is a tag of one or two
 * bytes, a short or long-form length and a value of length bytes. Positions count hex characters,
 * two per byte. A truncated or non-hex input throws from substring or parseInt.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TlvParser {

    /**
     * Keeps records in input order, duplicates included. An empty string yields an empty list.
     */
    public static List parseTlvList(String str) {
        List tlvList = new ArrayList();
        int startPos = 0;
        while (startPos != str.length()) {
            String tag = readTag(str, startPos);
            startPos += tag.length();
            PositionedValue length = readLength(str, startPos);
            int len = length.getValue();
            startPos = length.get_position();
            String value = str.substring(startPos, startPos + len * 2);
            startPos += value.length();
            tlvList.add(new TlvEntry(tag, len, value));
        }
        return tlvList;
    }

    /**
     * Keyed by tag, so a repeated tag keeps only its last record.
     */
    public static Map parseTlvMap(String str) {
        Map tlvMap = new HashMap();
        int startPos = 0;

        while (startPos != str.length()) {
            String tag = readTag(str, startPos);
            startPos += tag.length();
            PositionedValue length = readLength(str, startPos);
            int len = length.getValue();
            startPos = length.get_position();
            String value = str.substring(startPos, startPos + len * 2);
            startPos += value.length();
            tlvMap.put(tag, new TlvEntry(tag, len, value));
        }

        return tlvMap;
    }

    /**
     * High bit clear means the byte itself is the length, as in "1A" = 26. Otherwise the low 7
     * bits count the length bytes that follow: "8181" reads one more byte, 0x81 = 129, and returns
     * a position 4 characters later.
     */
    private static PositionedValue readLength(String source, int startPos) {
        String length = "";
        int oneByte = Integer.parseInt(source.substring(startPos, startPos + 2), 16);
        int firstBit = oneByte >>> 7 & 1;

        if (firstBit == 0) {
            length = source.substring(startPos, startPos + 2);
            startPos += 2;
        } else {
            int byteCount = oneByte & 127;
            startPos += 2;
            length = source.substring(startPos, startPos + byteCount * 2);
            startPos += byteCount * 2;
        }
        return new PositionedValue(Integer.parseInt(length, 16), startPos);
    }

    /**
     * A first byte whose low five bits are all set takes one more byte: "9F02" has 0x9F & 31 = 31,
     * so the tag is "9F02". "5A" has 0x5A & 31 = 26, so it is one byte.
     */
    private static String readTag(String source, int startPos) {
        String tag = "";
        int fifthToFirstBits = Integer.parseInt(source.substring(startPos, startPos + 2), 16) & 31;
        if (fifthToFirstBits == 31)
            tag = source.substring(startPos, startPos + 4);
        else
            tag = source.substring(startPos, startPos + 2);
        return tag;
    }

}
