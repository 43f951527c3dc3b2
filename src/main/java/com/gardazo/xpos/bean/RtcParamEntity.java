/*
 * Decodes a fixed-layout parameter block, given as a hex string, into hex-string fields. The
 * constructor calls parse, which turns the text into bytes and walks a running offset pos. At each
 * step it cuts a field with subBytes and re-encodes it with Util.byteArray2Hex. Every offset is
 * hard-coded, so changing one field's width means shifting every later read. Reading ends with
 * nine groups of three 3-byte KSN segments collected into ksnParts, and toString prints every
 * field on its own line using the inherited newLine.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

import java.util.ArrayList;

public class RtcParamEntity extends BaseEntity {
    private String usedFlag;      //使用标志
    private String mkey;      //MKEY
    private String trackKsnPart;      //磁道KSN部分
    private String emvKsnPart;      //EMVKSN部分
    private String trackIpekPart;      //磁道IPEK部分
    private String pinKsnPart;     //PINKSN部分
    private String emvIpekPart;     //EMVIPEK部分
    private String pinIpekPart;     //PINIPEK部分
    private String reserved1Part;     //预留
    /**
     * Nine entries, one per group, each a fresh three-element array of hex strings for consecutive
     * 3-byte segments; it is filled only by parse or setKsnParts.
     */
    private ArrayList<String[]> ksnParts;


    public RtcParamEntity(String param) {
        Tip.d("RTCPARAMEntity");
        parse(param);
    }

    /**
     * Throws NullPointerException for an empty string as well as for null, since TextUtils.isEmpty
     * covers both. The reads below reach offset 146, so the input must encode at least 147 bytes.
     */
    private void parse(String param) {
        if (TextUtils.isEmpty(param)) {
            throw new NullPointerException("param is null");
        }

        byte[] bytes = Util.HexStringToByteArray(param);

        int pos = 0;
        setUsedFlag(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//--使用标志

        // Byte 4 is skipped, so the MKEY starts at offset 5. Each later field starts where the
        // previous one ended: track KSN at 13, EMV KSN at 16, track IPEK at 19, PIN KSN at 27, EMV
        // IPEK at 30, PIN IPEK at 38 and the reserved part at 46.
        pos += 4 + 1;//偏移1位
        setMkey(Util.byteArray2Hex(subBytes(bytes, pos, 8)));//--MKEY

        pos += 8;
        setTrackKsnPart(Util.byteArray2Hex(subBytes(bytes, pos, 3)));//--磁道KSN部分
        pos += 3;
        setEmvKsnPart(Util.byteArray2Hex(subBytes(bytes, pos, 3)));//--EMVKSN部分
        pos += 3;
        setTrackIpekPart(Util.byteArray2Hex(subBytes(bytes, pos, 8)));//--磁道IPEK部分
        pos += 8;
        setPinKsnPart(Util.byteArray2Hex(subBytes(bytes, pos, 3)));//--PINKSN部分
        pos += 3;
        setEmvIpekPart(Util.byteArray2Hex(subBytes(bytes, pos, 8)));//--EMVIPEK部分
        pos += 8;
        setPinIpekPart(Util.byteArray2Hex(subBytes(bytes, pos, 8)));//--PINIPEK部分
        pos += 8;
        setReserved1Part(Util.byteArray2Hex(subBytes(bytes, pos, 8)));//--预留

        // pos is still 46, the start of the 8-byte reserved part, so adding 20 puts the KSN block
        // at 66 and bytes 54 to 65 are never read.
        pos += 20;//偏移20位
        // 9组KSN部分，每组3段，每段3字节
        byte[] ksnParsByte = subBytes(bytes, pos, 81);
        ArrayList<String[]> ksnParArray = new ArrayList<>();
        String[] ksnParStr = null;
        int subPos = 0;
        // subPos keeps running across groups, so segment j of group i is read at 9*i + 3*j within
        // the block; group 2, segment 1 sits at 21, which is absolute offset 87.
        for (int size = 0; size < 9; size++) {
            // A fresh array on each pass keeps the list entries independent; reusing one array
            // would leave all nine entries pointing at the last group's values.
            ksnParStr = new String[3];
            for (int j = 0; j < ksnParStr.length; j++) {
                ksnParStr[j] = Util.byteArray2Hex(subBytes(ksnParsByte, subPos, 3));
                subPos += 3;
            }
            ksnParArray.add(ksnParStr);
        }
        setKsnParts(ksnParArray);
    }

    public String getUsedFlag() {
        return usedFlag;
    }

    public void setUsedFlag(String usedFlag) {
        this.usedFlag = usedFlag;
    }

    public String getMkey() {
        return mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public String getTrackKsnPart() {
        return trackKsnPart;
    }

    public void setTrackKsnPart(String trackKsnPart) {
        this.trackKsnPart = trackKsnPart;
    }

    public String getEmvKsnPart() {
        return emvKsnPart;
    }

    public void setEmvKsnPart(String emvKsnPart) {
        this.emvKsnPart = emvKsnPart;
    }

    public String getTrackIpekPart() {
        return trackIpekPart;
    }

    public void setTrackIpekPart(String trackIpekPart) {
        this.trackIpekPart = trackIpekPart;
    }

    public String getPinKsnPart() {
        return pinKsnPart;
    }

    public void setPinKsnPart(String pinKsnPart) {
        this.pinKsnPart = pinKsnPart;
    }

    public String getEmvIpekPart() {
        return emvIpekPart;
    }

    public void setEmvIpekPart(String emvIpekPart) {
        this.emvIpekPart = emvIpekPart;
    }

    public String getPinIpekPart() {
        return pinIpekPart;
    }

    public void setPinIpekPart(String pinIpekPart) {
        this.pinIpekPart = pinIpekPart;
    }

    public String getReserved1Part() {
        return reserved1Part;
    }

    public void setReserved1Part(String reserved1Part) {
        this.reserved1Part = reserved1Part;
    }

    public ArrayList<String[]> getKsnParts() {
        return ksnParts;
    }

    public void setKsnParts(ArrayList<String[]> ksnParts) {
        this.ksnParts = ksnParts;
    }

    @Override
    public String toString() {
        return newLine + "RTCPARAMEntity{" +
                newLine + "rtc_para_used_flag='" + usedFlag + '\'' +
                newLine + ", rtc_para_mkey='" + mkey + '\'' +
                newLine + ", rtc_para_track_ksn_part='" + trackKsnPart + '\'' +
                newLine + ", rtc_para_emv_ksn_part='" + emvKsnPart + '\'' +
                newLine + ", rtc_para_track_ipek_part='" + trackIpekPart + '\'' +
                newLine + ", rtc_para_pin_ksn_part='" + pinKsnPart + '\'' +
                newLine + ", rtc_para_emv_ipek_part='" + emvIpekPart + '\'' +
                newLine + ", rtc_para_pin_ipek_part='" + pinIpekPart + '\'' +
                newLine + ", rtc_para_reserved1_part='" + reserved1Part + '\'' +
                newLine + ", Param_Ksn_Part_t=" + ksnParts +
                newLine + '}';
    }
}
