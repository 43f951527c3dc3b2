/*
 * Reads an EMV config stream line by line, turns each tagged data line into a TLV hex string, and
 * groups those strings into EmvApp or EmvCapk items. parse drives the loop, parseLine extracts tag
 * and value and hands them to encodeTlv, and buildEntry joins a finished group and attaches its
 * 9F06 value. A group is closed when a marker line directly follows another marker line, and the
 * last group is flushed after the stream ends.
 */
package com.gardazo.xpos.bean.emvCofig;



import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.inter.EmvItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 解析EMV配置文件工具类
 */
public class EmvConfigParser {
    /**
     * parseLine reads these by position, index 0 and index 1, so their order matters.
     */
    private static ArrayList<String> specialTags = new ArrayList<>();
    /**
     * Static, so it holds the result of the most recent parse for every caller; it drops to 0 once
     * a DF72 line is seen.
     */
    public static int capkFlag = 1;

    static {
        //特殊TAG
        specialTags.add("DF72"); //出现时 capkFlag 置为 0
        specialTags.add("9F73"); //不入库

    }

    /**
     * 解析EMV配置文件
     */
    public static ArrayList<EmvItem> parse(InputStream is) throws IOException {
        capkFlag = 1;
        // 读取配置文件数据
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String str = null;
        ArrayList<String> dats = new ArrayList<>();//拆分用
        ArrayList<EmvItem> dates = new ArrayList<>(); //传给底层的用
        // 解析标签，格式如下
        // <APP>……</APP>
        // <CAPK>……</CAPK>
        String TAG_APP = "app";
        String TAG_CAPK = "capk";
        // Last line that passed the tag filter; a closing marker followed by an opening one, such
        // as </app> then <capk>, flushes the app group.
        String pre = "";
        int lastType = 1;
        try {
            while ((str = in.readLine()) != null) {
                Tip.logInfo("pre == " + pre + " str == " + str);
                // Lines without < and lines starting with <!-- are skipped entirely, so they do
                // not update pre either.
                if (str.contains("<") && !str.trim().startsWith("<!--")) {
                    // 处理新应用
                    if (str.contains(TAG_APP) && pre.contains(TAG_APP) && dats.size() != 0) {
                        dates.add(buildEntry(0, dats));
                        dats.clear();
                    }
                    // 处理应用末尾
                    if (str.contains(TAG_CAPK) && pre.contains(TAG_APP) && dats.size() != 0) {
                        dates.add(buildEntry(0, dats));
                        dats.clear();
                    }
                    // 处理新公钥
                    if (str.contains(TAG_CAPK) && pre.contains(TAG_CAPK)) {
                        Tip.logWarning("dats.size() = " + dats.size());
                        if (dats.size() != 0) {
                            dates.add(buildEntry(1, dats));
                            dats.clear();
                        }
                    }

                    // A 9F73 line still adds an empty string here, which makes dats non-empty but
                    // adds nothing to the joined text.
                    if (!str.contains(TAG_APP) && !str.contains(TAG_CAPK)) {
                        //解析标签和值并编码为TLV
                        dats.add(parseLine(str));
                    }
                    if (str.contains(TAG_APP)) {
                        lastType = 0;
                    } else if (str.contains(TAG_CAPK)) {
                        lastType = 1;
                    }
                    pre = str;
                }
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Tip.logErrorMessage("exception =" + e.toString());
            }
        }

        // Whatever is left at the end of the file is built as the type of the last section read.
        if (dats.size() != 0 && !dats.equals("")) {
            dates.add(buildEntry(lastType, dats));
        }

        return dates;
    }

    /**不同数据类型的构造
     * @param dats
     * @return
     */
    private static EmvItem buildEntry(int i, ArrayList<String> dats) {
        StringBuffer buffer = new StringBuffer();
        String aid = "";
        // Entries are appended in file order; if several start with 9F06, the last one sets aid.
        for (String temp : dats) {
            if (temp.toUpperCase().startsWith(EmvItem.AID_TAG)) {
                // Skips four tag characters and two length characters, so it yields just the value
                // only when the length took one byte, that is under 128 bytes.
                aid = temp.substring(6); //aid  第6位开始
            }
            buffer.append(temp);
        }
        EmvItem emvItem;
        if (i == 0) { //app
            emvItem = new EmvApp(buffer.toString());
        } else {
            emvItem = new EmvCapk(buffer.toString());
        }
        emvItem.setAid(aid);

        return emvItem;
    }

    /*
    解析一行标签和值并编码为TLV
    */
    private static String parseLine(String str) {
        Tip.logInfo("praseLine = " + str);
        String tag = "";
        String value = "";

        // Lazy matching: the first <...> gives the tag and the first >...< gives the value, so
        // <DF01>0102</DF01> yields DF01 and 0102; a line with no such match makes result.get(0)
        // throw IndexOutOfBoundsException.
        Pattern p = Pattern.compile("<(.*?)>");
        Matcher m = p.matcher(str);
        List<String> result = new ArrayList<>();
        while (m.find()) {
            result.add(m.group());
        }
        tag = result.get(0);

        p = Pattern.compile(">(.*?)<");
        m = p.matcher(str);
        result = new ArrayList<>();
        while (m.find()) {
            result.add(m.group());
        }
        value = result.get(0);

        tag = tag.substring(1, tag.length() - 1).trim();
        value = value.substring(1, value.length() - 1).trim();
        Tip.logDebug("tag: " + tag + "value: " + value);


        if (specialTags.get(0).toUpperCase().equals(tag.toUpperCase())) {
            capkFlag = 0;
        }

        if (specialTags.get(1).toUpperCase().equals(tag.toUpperCase())) {
            //国密加密 key 不用入库。直接返回空字符串
            return "";
        }
        return encodeTlv(tag, value);
    }

    /**
     * 按TLV规则编码长度，并拼接标签、长度和值
     */
    private static String encodeTlv(String tag, String value) {
        // Byte count taken from the hex length; an odd length drops the last nibble from the
        // count.
        int L = value.length() / 2;
        String len = null;
        // Up to 127 bytes uses one length byte, so value 0102 gives 02 and DF01020102; 128–255
        // bytes use 81 plus one byte, up to 65535 use 82 plus two bytes, and up to 2^24−1 use 83
        // plus three bytes, so 300 bytes gives 82 01 2C.
        if (L < powerOfTwo(7)) {
            //len* 代表tag的长短
            L = getLowByte(L);
            len = Util.intToHexStr(L);
            len = len.length() % 2 == 0 ? len : ("0".concat(len));
        } else if (L >= powerOfTwo(7) && L < powerOfTwo(8)) {
            len = Util.intToHexStr(L);
            len = "81".concat(len.length() % 2 == 0 ? len : ("0".concat(len)));
        } else if (L >= powerOfTwo(8) && L < powerOfTwo(16)) {
            len = Util.intToHexStr(getLowByte(L));
            String LHLen = Util.intToHexStr(getMiddleByte(L));
            len = "82".concat(LHLen.length() % 2 == 0 ? LHLen : ("0".concat(LHLen))).concat(len.length() % 2 == 0 ? len : ("0".concat(len)));
        } else if (L >= powerOfTwo(16) && L < powerOfTwo(24)) {
            len = Util.intToHexStr(getLowByte(L));
            String HLLen = Util.intToHexStr(getHighByte(L));
            String LHLen = Util.intToHexStr(getMiddleByte(L));
            len = "83".concat(HLLen.length() % 2 == 0 ? HLLen : ("0".concat(HLLen))).concat(LHLen.length() % 2 == 0 ? LHLen : ("0".concat(LHLen))).concat(len.length() % 2 == 0 ? len : ("0".concat(len)));
        }
        // At 2^24 bytes or more no branch matches, len stays null and concat throws
        // NullPointerException.
        return tag.concat(len).concat(value);
    }

    /**
     * Bits 16–23 of l, so 0x12345 gives 0x01.
     */
    public static int getHighByte(int l) {
        return (l >> 16) & 0xFF;
    }

    public static int getMiddleByte(int l) {
        return (l >> 8) & 0xFF;
    }

    public static int getLowByte(int l) {
        return (l) & 0xFF;
    }

    /**
     * 2的i次方
     */
    public static int powerOfTwo(int i) {
        return 1 << i;
    }
}
