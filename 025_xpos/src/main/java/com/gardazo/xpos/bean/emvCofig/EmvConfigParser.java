/*
 * Turns a line-based, tag-wrapped EMV config stream into a list of EmvApp and EmvCapk records.
 * parse keeps lines holding '<', treats those containing "app" or "capk" as section markers, and
 * passes every other line through parseLine and encodeTlv to get a tag-length-value hex string.
 * When a marker closes a section, buildEntry joins the buffered strings into one record of that
 * section's type. The static appTypeCode is reset to 1 by each parse and set to 0 when a DF72 tag
 * appears, so it reflects only the latest parse.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.HexUtil;
import com.gardazo.xpos.bean.emvCofig.inter.EmvRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmvConfigParser {
    /**
     * parseLine reads these by index: the first (DF72) sets appTypeCode to 0, and the second
     * (9F73) is dropped from the record.
     */
    private static ArrayList<String> skippedTags = new ArrayList<>();
    public static int appTypeCode = 1;

    static {
        skippedTags.add("DF72");
        skippedTags.add("9F73");
    }


    public static ArrayList<EmvRecord> parse(InputStream input) throws IOException {
        appTypeCode = 1;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String str = null;
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<EmvRecord> entries = new ArrayList<>();
        String TAG_APP = "app";
        String TAG_CAPK = "capk";

        String pre = "";
        int lastType = 1;
        try {
            while ((str = reader.readLine()) != null) {
                // Lines without '<' are ignored and do not update pre.
                if (!str.contains("<")) {
                    continue;
                }
                // A record is built only when this tagged line and the previous one both contain a
                // marker, e.g. "</app>" then "<app>"; the buffered lines belong to the earlier
                // section, so an app section followed by capk still yields an EmvApp.
                if (str.contains(TAG_APP) && pre.contains(TAG_APP)) {
                    entries.add(buildEntry(0, lines));
                    lines.clear();
                }
                if (str.contains(TAG_CAPK) && pre.contains(TAG_APP)) {
                    entries.add(buildEntry(0, lines));
                    lines.clear();
                }
                if (str.contains(TAG_CAPK) && pre.contains(TAG_CAPK)) {
                    entries.add(buildEntry(1, lines));
                    lines.clear();
                }

                // Marker lines themselves are never buffered.
                if (!str.contains(TAG_APP) && !str.contains(TAG_CAPK)) {
                    lines.add(parseLine(str));
                }
                if (str.contains(TAG_APP)) {
                    lastType = 0;
                } else if (str.contains(TAG_CAPK)) {
                    lastType = 1;
                }
                pre = str;
            }
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }

        }
        // Whatever remains is built as the type of the last section read, and as a capk for empty
        // input.
        entries.add(buildEntry(lastType, lines));
        return entries;
    }


    private static EmvRecord buildEntry(int type, ArrayList<String> lines) {
        StringBuffer buffer = new StringBuffer();
        String aidOrRid = "";
        for (String temp : lines) {
            if (temp.toUpperCase().startsWith(EmvRecord.AID_TAG)) {
                // Skips the four-character tag and two-character length, e.g.
                // "9F0607A0000000031010" gives "A0000000031010"; a later 9F06 line overwrites an
                // earlier one.
                aidOrRid = temp.substring(6);
            }
            buffer.append(temp);
        }
        EmvRecord resolvableInterface;
        if (type == 0) {
            resolvableInterface = new EmvApp(buffer.toString());
        } else {
            resolvableInterface = new EmvCapk(buffer.toString());
        }
        resolvableInterface.setIdentifier(aidOrRid);
        return resolvableInterface;
    }

    /**
     * Takes the first <...> as the tag and the first >...< as the value, both trimmed, e.g.
     * "<9F06> A0000000031010 </9F06>" gives tag 9F06 and value A0000000031010; a line lacking
     * either match makes result.get(0) throw IndexOutOfBoundsException.
     */
    private static String parseLine(String str) {
        Pattern pattern = Pattern.compile("<(.*?)>");
        Matcher matcher = pattern.matcher(str);
        List<String> result = new ArrayList<String>();
        while (matcher.find()) {
            result.add(matcher.group());
        }
        String tag = result.get(0);

        pattern = Pattern.compile(">(.*?)<");
        matcher = pattern.matcher(str);
        result = new ArrayList<String>();
        while (matcher.find()) {
            result.add(matcher.group());
        }
        String value = result.get(0);

        tag = tag.substring(1, tag.length() - 1).trim();
        value = value.substring(1, value.length() - 1).trim();
        // The DF72 match is case-insensitive and the entry is still encoded; it only flips the
        // shared flag.
        if (skippedTags.get(0).toUpperCase().equals(tag.toUpperCase())) {
            appTypeCode = 0;
        }
        if (skippedTags.get(1).toUpperCase().equals(tag.toUpperCase())) {
            return "";
        }
        return encodeTlv(tag, value);
    }

    // Builds tag + BER-TLV length + value as a hex string
    private static String encodeTlv(String tag, String value) {
        // Counts bytes as half the hex length, so 400 hex characters mean 200 bytes, which falls
        // in the 128–255 branch and gets the "81" prefix; under 128 a single length byte is used,
        // and 2^24 bytes or more leave len null so concat throws NullPointerException.
        int length = value.length() / 2;
        String len = null;
        if (length < powerOfTwo(7)) {
            length = lowByte(length);
            len = HexUtil.intToHex(length);
            len = len.length() % 2 == 0 ? len : "0".concat(len);
        } else if ((length >= powerOfTwo(7)) && (length < powerOfTwo(8))) {
            len = HexUtil.intToHex(length);
            len = len.length() % 2 == 0 ? len : "0".concat(len);
            len = "81".concat(len);
        } else if ((length >= powerOfTwo(8)) && (length < powerOfTwo(16))) {
            len = HexUtil.intToHex(length);
            String LHLen = HexUtil.intToHex(middleByte(length));
            LHLen = LHLen.length() % 2 == 0 ? LHLen : "0".concat(LHLen);
            len = len.length() % 2 == 0 ? len : "0".concat(len);
            len = "82".concat(LHLen).concat(len);
        } else if ((length >= powerOfTwo(16)) && (length < powerOfTwo(24))) {
            len = HexUtil.intToHex(length);
            String HLLen = HexUtil.intToHex(highByte(length));
            String LHLen = HexUtil.intToHex(middleByte(length));
            HLLen = HLLen.length() % 2 == 0 ? HLLen : "0".concat(HLLen);
            LHLen = LHLen.length() % 2 == 0 ? LHLen : "0".concat(LHLen);
            len = len.length() % 2 == 0 ? len : "0".concat(len);
            len = "83".concat(HLLen).concat(LHLen).concat(len);
        }

        return tag.concat(len).concat(value);
    }


    /**
     * These extract bits 16–23, 8–15 and 0–7, e.g. 0x012345 gives 0x01, 0x23 and 0x45.
     */
    public static int highByte(int value) {
        return value >> 16 & 255;
    }

    public static int middleByte(int value) {
        return value >> 8 & 255;
    }

    public static int lowByte(int value) {
        return value & 255;
    }

    public static int powerOfTwo(int exponent) {
        return 1 << exponent;
    }

}
