/*
 * Decodes a hex-encoded parameter block into named hex fields. The constructor hands the string to
 * parse, which converts it to bytes once and then moves a running byte offset through fixed-width
 * slices, turning each slice back into hex through a setter. That offset is the only shared state,
 * and each slice starts where the previous step left it, so reordering or resizing one step shifts
 * every later field. The tail of the block becomes nine groups of three short KSN values. Getters
 * and setters expose the fields afterwards without any checking.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.PosLog;
import com.gardazo.xpos.Util;

import java.util.ArrayList;

public class RtcParamEntity extends BaseEntity {

    private  String usedFlag;//备份参数是否有效标志

    private  String mkey;

    private  String trackKsnPart;//磁道KSN值

    private  String emvKsnPart;//EMVKSN值

    private  String trackIpekPart;//磁道加密的IPEK密文值

    private  String pinKsnPart;//PINKSN值

    private  String emvIpekPart;//EMV加密的IPEK密文值

    private  String pinIpekPart;//pin加密的IPEK密文值

    private  String reserved1Part;//保留

    /**
     * Filled by parse with nine arrays, each holding three hex strings, one per 3-byte slice of
     * the table at the end of the block.
     */
    private ArrayList<String[]> paramKsnPartT;

    @Override
    public String toString() {
        // Prints every field, including mkey and the IPEK values, and puts the inherited separator
        // before each entry.
        return separator + "RTCPARAMEntity{" +
                 separator+"rtc_para_used_flag='" + usedFlag + '\'' +
                 separator+", rtc_para_mkey='" + mkey + '\'' +
                 separator+", rtc_para_track_ksn_part='" + trackKsnPart + '\'' +
                 separator+", rtc_para_emv_ksn_part='" + emvKsnPart + '\'' +
                 separator+", rtc_para_track_ipek_part='" + trackIpekPart + '\'' +
                 separator+", rtc_para_pin_ksn_part='" + pinKsnPart + '\'' +
                 separator+", rtc_para_emv_ipek_part='" + emvIpekPart + '\'' +
                 separator+", rtc_para_pin_ipek_part='" + pinIpekPart + '\'' +
                 separator+", rtc_para_reserved1_part='" + reserved1Part + '\'' +
                 separator+", Param_Ksn_Part_t=" + paramKsnPartT +
                 separator+'}';
    }

    public RtcParamEntity(String serializedNonAscii){
        // the raw parameter block carries key material, so it is not logged
        PosLog.logDebug("RTCPARAMEntity");
        parse(serializedNonAscii);
    }

    private  void parse(String arr){
        // TextUtils.isEmpty is true for both null and an empty string, so either one is rejected
        // before any decoding starts.
        if (TextUtils.isEmpty(arr)) {
            throw new NullPointerException("param is null");
        }
        byte[] x = Util.HexStringToByteArray(arr);
        int offSet = 0;
        // The flag is read as 4 bytes, but the offset then moves by 5, so byte 4 is passed over
        // and mkey starts at byte 5.
        this.setUsedFlag(Util.byteArray2Hex(subBytes(x,offSet,4)));
        offSet += 5;

        // Running offsets from here are mkey 5, track KSN 13, EMV KSN 16, track IPEK 19, PIN KSN
        // 27, EMV IPEK 30, PIN IPEK 38 and reserved 46.
        this.setMkey(Util.byteArray2Hex(subBytes(x,offSet,8)));
        offSet += 8;

        this.setTrackKsnPart(Util.byteArray2Hex(subBytes(x,offSet,3)));
        offSet += 3;

        this.setEmvKsnPart(Util.byteArray2Hex(subBytes(x,offSet,3)));
        offSet += 3;

        this.setTrackIpekPart(Util.byteArray2Hex(subBytes(x,offSet,8)));
        offSet += 8;

        this.setPinKsnPart(Util.byteArray2Hex(subBytes(x,offSet,3)));
        offSet += 3;

        this.setEmvIpekPart(Util.byteArray2Hex(subBytes(x,offSet,8)));
        offSet += 8;

        this.setPinIpekPart(Util.byteArray2Hex(subBytes(x,offSet,8)));
        offSet += 8;

        this.setReserved1Part(Util.byteArray2Hex(subBytes(x,offSet,8)));
        // Only 8 bytes are read as reserved, but the offset skips 20, so bytes 54 to 65 are not
        // read and the KSN table starts at byte 66; with its 81 bytes the layout spans 147 bytes,
        // or 294 hex characters.
        offSet += 20;

        // 9 groups of three 3-byte KSN parts
        byte[] data = subBytes(x,offSet,81);
        ArrayList<String[]> param = new ArrayList<>();
        String[] part = null;
        // offSet2 is not reset for each group, so part j of group i starts at 9*i + 3*j within
        // data; for example, group 2, part 1 begins at byte 21.
        int offSet2 = 0;
        for (int i=0 ; i < 9; i++) {
            // A new array is needed for each group because the list keeps references; reusing one
            // array would leave all nine entries holding the last group's values.
            part = new String[3];
            for (int j = 0; j < part.length; j++) {
                part[j] = Util.byteArray2Hex(subBytes(data, offSet2, 3));
                offSet2 += 3;
            }
            param.add(part);
        }
        this.setParamKsnPartT(param);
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

    public ArrayList<String[]> getParamKsnPartT() {
        return paramKsnPartT;
    }

    public void setParamKsnPartT(ArrayList<String[]> paramKsnPartT) {
        this.paramKsnPartT = paramKsnPartT;
    }

}
