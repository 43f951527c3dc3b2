/*
 * Decodes a hex string of RTC parameter data into named string fields by cutting fixed-width byte
 * slices at hard-coded offsets. The constructor passes its argument to parseBody. parseBody moves
 * one running offset through the decoded bytes and stores each slice back as hex through the
 * setters. It ends by splitting an 81-byte block into nine three-part groups. Fields hold values
 * only after the constructor returns, and toString then shows them under rtc_para_ labels.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.AppLog;
import com.gardazo.xpos.HexUtil;

import java.util.ArrayList;

public class RtcParamEntity extends BaseEntity {
    private String usedFlag; //4
    private String mkey;//8
    private String trackKsnPart;//3
    private String emvKsnPart;//3
    private String trackIpekPart;//8
    private String pinKsnPart;//3
    private String emvIpekPart;//8
    private String pinIpekPart;//8
    private String reserved1Part;//8
    /**
     * Holds nine String arrays of length three, in the order the groups appear in the data; only
     * parseBody or setKsnPartList fill it.
     */
    private ArrayList<String[]> ksnPartList;

    @Override
    public String toString() {
        // The printed labels are rtc_para_ names that differ from the Java field names, so log
        // searches must use the labels, not the field names.
        return lineSeparator +"RTCPARAMEntity{" +lineSeparator +
                "rtc_para_used_flag='" + usedFlag + '\'' +lineSeparator +
                ", rtc_para_mkey='" + mkey + '\'' +lineSeparator +
                ", rtc_para_track_ksn_part='" + trackKsnPart + '\'' +lineSeparator +
                ", rtc_para_emv_ksn_part='" + emvKsnPart + '\'' +lineSeparator +
                ", rtc_para_track_ipek_part='" + trackIpekPart + '\'' +lineSeparator +
                ", rtc_para_pin_ksn_part='" + pinKsnPart + '\'' +lineSeparator +
                ", rtc_para_emv_ipek_part='" + emvIpekPart + '\'' +lineSeparator +
                ", rtc_para_pin_ipek_part='" + pinIpekPart + '\'' +lineSeparator +
                ", rtc_para_reserved1_part='" + reserved1Part + '\'' +lineSeparator +
                ", Param_Ksn_Part_t=" + ksnPartList +lineSeparator +
                '}';
    }

    /**
     * The log line is written before parsing, so it appears even when parseBody throws; the
     * exception then leaves the constructor and no instance is returned.
     */
    public RtcParamEntity(String param){
        AppLog.info("RTCPARAMEntity");
        parseBody(param);
    }

    private void parseBody(String param){
        // TextUtils.isEmpty is true for both null and "", so either input stops here with a
        // NullPointerException before any hex decoding.
        if (TextUtils.isEmpty(param)){
            throw new NullPointerException("param is null");
        }

        //0~3 4
        byte[] datas = HexUtil.hex2ByteArray(param);
        int index = 0;
        setUsedFlag(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        // The offset moves by 5 after a 4-byte read, so byte 4 is skipped and mkey fills bytes 5
        // to 12.
        index += 5;
        setMkey(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        // From here each step advances by exactly the width just read: track KSN part at 13, EMV
        // KSN part at 16, track IPEK part at 19, PIN KSN part at 27, EMV IPEK part at 30, PIN IPEK
        // part at 38, reserved part at 46.
        setTrackKsnPart(HexUtil.byteArray2Hex(subBytes(datas, index, 3)));
        index += 3;
        setEmvKsnPart(HexUtil.byteArray2Hex(subBytes(datas, index, 3)));
        index += 3;
        setTrackIpekPart(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        setPinKsnPart(HexUtil.byteArray2Hex(subBytes(datas, index, 3)));
        index += 3;
        setEmvIpekPart(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        setPinIpekPart(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        setReserved1Part(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));

        // 9 groups of three 3-byte KSN parts (81 bytes)
        index += 20;
        // The reserved part is read as 8 bytes at 46, but the offset then jumps by 20, so bytes 54
        // to 65 are passed over and the KSN block runs from 66 through 146.
        byte[] ksnpro = subBytes(datas, index, 81);
        ArrayList<String[]> ksnlist = new ArrayList<>();
        // parts_index keeps counting across all groups instead of restarting, so part i of group j
        // starts at 9*j + 3*i in ksnpro; group 2, part 1 starts at 21, and the last part starts at
        // 78.
        int parts_index = 0;
        String[] ksnpartmodel = null;
        for (int j = 0; j < 9; j++){
            // A new array is needed for each group because the list keeps references; reusing one
            // array would leave all nine entries showing the last group's parts.
            ksnpartmodel = new String[3];
            for (int i = 0; i < ksnpartmodel.length; i++){
                ksnpartmodel[i] = HexUtil.byteArray2Hex(subBytes(ksnpro, parts_index, 3));
                parts_index += 3;
            }
            ksnlist.add(ksnpartmodel);
        }
        setKsnPartList(ksnlist);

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

    public ArrayList<String[]> getKsnPartList() {
        return ksnPartList;
    }

    /**
     * Keeps the caller's list itself, so later changes made through that reference show up here.
     */
    public void setKsnPartList(ArrayList<String[]> ksnPartList) {
        this.ksnPartList = ksnPartList;
    }
}
