/*
 * Reads a text configuration line by line and turns it into a list of EmvApp and EmvCapk objects.
 * Only lines containing '<' count. Lines mentioning app or capk mark sections, and every other
 * such line becomes a TLV hex string through parseLine and buildTlv and is collected in a pending
 * list. createEntry packs the pending lines into one object when certain pairs of section lines
 * follow each other, and once more after input ends. The static excludedTags list is shared by all
 * calls, and its tags yield empty strings.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.ByteUtils;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigItem;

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
     * Tags whose records are dropped. This is static state read by buildTlv, so adding to it
     * affects every later parse.
     */
    static ArrayList<String> excludedTags = new ArrayList<>();

    static {
        excludedTags.add("9F73");
    }

    /**
     * @describe: 逐行读取配置数据，按app与capk标签分组生成对象
     */
    public static ArrayList<EmvConfigItem> parse(InputStream is) throws IOException {
        // Uses the platform default charset. Closing this reader in the finally block also closes
        // the caller's stream.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String str = null;
        ArrayList<String> dats = new ArrayList<>();
        ArrayList<EmvConfigItem> dates = new ArrayList<>();
        String TAG_APP = "app";
        String TAG_CAPK = "capk";
        // Holds the last line that contained '<', not just the last section line, because lines
        // without '<' skip the update.
        String pre = "";
        // Kind of the most recent section line (0 for app, 1 for capk). It is used only for the
        // final group.
        int lastKind = 1;
        try {
            while ((str = in.readLine()) != null) {
                if (!str.contains("<")) {
                    continue;
                }
                //表明联合前面生成的行进行打包
                if (str.contains(TAG_APP) && pre.contains(TAG_APP)) {
                    dates.add(createEntry(0, dats));
                    dats.clear();
                }
                //表明联合前面生成的行进行打包
                if (str.contains(TAG_CAPK) && pre.contains(TAG_APP)) {
                    dates.add(createEntry(0, dats));
                    dats.clear();
                }
                //表明联合前面生成的capk行进行打包
                if (str.contains(TAG_CAPK) && pre.contains(TAG_CAPK)) {
                    dates.add(createEntry(1, dats));
                    dats.clear();
                }
                // The substring tests are case-sensitive and match anywhere in the line, so any
                // line containing app or capk is a section line and is never parsed as TLV.
                if (!(str.contains(TAG_APP) || str.contains(TAG_CAPK))) {

                    // An excluded tag adds "" here, which contributes nothing when createEntry
                    // joins the list.
                    dats.add(parseLine(str));
                }
                if (str.contains(TAG_APP)) {
                    lastKind = 0;
                } else if (str.contains(TAG_CAPK)) {
                    lastKind = 1;
                }
                pre = str;
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // The last group is built as the kind of the last section read, and as EmvCapk for empty
        // input.
        dates.add(createEntry(lastKind, dats));
        return dates;
    }

    /**
     * @describe: 根据AID数据与CAPK数据进行分别进行生成对象
     */

    private static EmvConfigItem createEntry(int kind, ArrayList<String> dats) {
        // Joins the records in their original order, so the entry's data is one continuous hex
        // string.
        StringBuffer buffer = new StringBuffer();
        String aidOrRid = "";
        for (String temp : dats) {
            // Matches a line starting with 9F06, ignoring case. substring(6) assumes a 4-character
            // tag and a one-byte length: "9F0607A0000000031010" gives "A0000000031010". The last
            // matching line wins, and with no match aid stays "".
            if (temp.toUpperCase().startsWith("9F06")) {
                aidOrRid = temp.substring(6);
            }
            buffer.append(temp);
        }
        EmvConfigItem resolvableInterface;
        if (kind == 0) {
            resolvableInterface = new EmvApp(buffer.toString());
        } else {
            resolvableInterface = new EmvCapk(buffer.toString());
        }
        // Both kinds receive the 9F06 value here, and for EmvCapk it is stored as the RID.
        resolvableInterface.setAid(aidOrRid);
        return resolvableInterface;
    }

    /**
     * @describe: 对每一行数据进行处理，解析tag与value并拼装TLV
     */
    private static String parseLine(String str) {
        //tag
        Pattern p = Pattern.compile("<(.*?)>");
        Matcher m = p.matcher(str);
        List<String> result = new ArrayList<>();
        while (m.find()) {
            result.add(m.group());
        }
        // The first <...> match is the tag. A line with '<' but no '>' after it makes get(0) throw
        // IndexOutOfBoundsException.
        String tag = result.get(0);

        //value
        p = Pattern.compile(">(.*?)<");
        m = p.matcher(str);
        result = new ArrayList<>();
        while (m.find()) {
            result.add(m.group());
        }
        // The first >...< match is the value. For "<9F06> A0000000031010 </9F06>" this is ">
        // A0000000031010 <", and a line without such a pair throws at get(0).
        String value = result.get(0);

        //去掉<>
        tag = tag.substring(1, tag.length() - 1).trim();
        // Strips the delimiters, then trims the spaces, leaving "9F06" and "A0000000031010".
        value = value.substring(1, value.length() - 1).trim();

        return buildTlv(tag, value);
    }

    /**
     * @describe: 拼装得到的TLV结构数据
     */
    private static String buildTlv(String tag, String value) {

        // Byte count is half the hex length, rounded down, so 14 characters give 7.
        int L = value.length() / 2;
        String len = null;

        // Short form below 128 is one length byte; an odd-length result from intToHex gets a
        // leading 0, so 7 becomes "07". From 128 to 255 the byte is prefixed with 81.
        if (L < powerOfTwo(7)) {
            L = getLowByte(L);
            len = ByteUtils.intToHex(L);
            len = len.length() % 2 == 0 ? len : "0".concat(len);
        } else if (L >= powerOfTwo(7) && L < powerOfTwo(8)) {
            len = ByteUtils.intToHex(L);
            len = "81".concat(len.length() % 2 == 0 ? len : "0".concat(len));
        } else if (L >= powerOfTwo(8) && L < powerOfTwo(16)) {
            // Two bytes after 82, most significant first: 300 splits into a middle byte of 1 and a
            // low byte of 44, giving "82012C".
            len = ByteUtils.intToHex(getLowByte(L));
            String LHLen = ByteUtils.intToHex(getMiddleByte(L));
            len = "82".concat(LHLen.length() % 2 == 0 ? LHLen : "0".concat(LHLen)).concat(len.length() % 2 == 0 ? len : "0".concat(len));
        } else if (L >= powerOfTwo(16) && L < powerOfTwo(24)) {
            // Three bytes after 83, up to 2^24-1. Larger counts leave len null, and the concat
            // below then throws NullPointerException.
            len = ByteUtils.intToHex(getLowByte(L));
            String HLLen = ByteUtils.intToHex(getHighByte(L));
            String LHLen = ByteUtils.intToHex(getMiddleByte(L));
            len = "83".concat(HLLen.length() % 2 == 0 ? HLLen : "0".concat(HLLen)).concat(LHLen.length() % 2 == 0 ? LHLen : "0".concat(LHLen)).concat(len.length() % 2 == 0 ? len : "0".concat(len));
        }
        for (String filter : excludedTags) {
            // Exact, case-sensitive match on the trimmed tag, so "9f73" is kept.
            if (tag.equals(filter)) {
                return "";
            }
        }
        // Tag, length and value as hex, so 9F06 with 7 bytes gives "9F0607" followed by the value.
        return tag.concat(len).concat(value);
    }


    public static int getHighByte(int value) {
        // Bits 16 to 23, the top byte of a three-byte length.
        return ((value >> 16) & 0xFF);

    }

    public static int getMiddleByte(int value) {
        return ((value >> 8) & 0xFF);
    }

    public static int getLowByte(int value) {
        return (0xFF & value);
    }

    public static int powerOfTwo(int exponent) {
        // Gives the bounds 128, 256, 65536 and 16777216 that choose the length form in buildTlv.
        return 1 << exponent;
    }
}
