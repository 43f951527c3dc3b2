/*
 * Splits one long hex-encoded response into the fixed-width key fields of a single record and
 * keeps each field as text. The constructor hands its argument straight to parse. Parse converts
 * the whole string to bytes once, then walks a single running offset through the array. It cuts
 * consecutive slices of fixed width (16, 264, 24, 1 and 128 bytes) and passes each one, re-encoded
 * by Util.byteArray2Hex, to the matching setter. A 756-byte block in the middle is further split
 * into nine six-entry arrays held in dukptGroup. Getters and setters expose every field, and
 * toString prints them all with the newLine separator inherited from BaseEntity.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

import java.util.ArrayList;

/**
 * Holds only String values plus one list. Apart from the empty-input check in parse nothing is
 * validated, so each field holds whatever its byte slice contained.
 */
public class CustomEntity extends BaseEntity {
    /**
     * Fields are declared in the same order parse reads them from the input, so this list doubles
     * as a map of the byte layout: groups 0 to 4 of pin, mack, trk and tmk keys fill offsets 0 to
     * 320.
     */
    private String pinKey0;
    private String mackKey0;
    private String trkKey0;
    private String tmkKey0;
    private String pinKey1;
    private String mackKey1;
    private String trkKey1;
    private String tmkKey1;
    private String pinKey2;
    private String mackKey2;
    private String trkKey2;
    private String tmkKey2;
    private String pinKey3;
    private String mackKey3;
    private String trkKey3;
    private String tmkKey3;
    private String pinKey4;
    private String mackKey4;
    private String trkKey4;
    private String tmkKey4;
    private String tckKey;
    private String magKey;
    /**
     * The four RSA fields are the only 264-byte slices, read back to back from byte offset 352 up
     * to 1408.
     */
    private String posRsaPuk;
    private String posRsaPrk;
    private String configRsaPuk;
    private String mangeRsaPuk;
    /**
     * mposTek through mposTsk4 are seven 16-byte slices covering offsets 1408 to 1520.
     */
    private String mposTek;
    private String mposAuk;
    private String mposTsk0;
    private String mposTsk1;
    private String mposTsk2;
    private String mposTsk3;
    private String mposTsk4;
    /**
     * transmitPart1 and transmitPart2 are consecutive 16-byte slices at offsets 1520 and 1536;
     * nothing here joins them.
     */
    private String transmitPart1;
    private String transmitPart2;
    /**
     * Key group 5 starts at offset 1552, and groups 5 through 9 run to offset 1872 in the same
     * pin, mack, trk, tmk order as groups 0 to 4.
     */
    private String pinKey5;
    private String mackKey5;
    private String trkKey5;
    private String tmkKey5;
    private String pinKey6;
    private String mackKey6;
    private String trkKey6;
    private String tmkKey6;
    private String pinKey7;
    private String mackKey7;
    private String trkKey7;
    private String tmkKey7;
    private String pinKey8;
    private String mackKey8;
    private String trkKey8;
    private String tmkKey8;
    private String pinKey9;
    private String mackKey9;
    private String trkKey9;
    private String tmkKey9;
    /**
     * Nine String arrays of length six, built by parse from the 756 bytes at offset 1872. The
     * field holds the very list object passed to setDukptGroup.
     */
    private ArrayList<String[]> dukptGroup;
    /**
     * Group 10 keys are 24 bytes wide, unlike the 16-byte groups 0 to 9, and sit at offsets 2628
     * to 2724.
     */
    private String pinKey10;
    private String mackKey10;
    private String trkKey10;
    private String tmkKey10;
    /**
     * Text of the single byte at offset 2724.
     */
    private String rsaStrLen;
    /**
     * Text of the 128 bytes at offset 2725. Parse always takes 128 bytes here and never consults
     * rsaStrLen, so the length byte has no effect on this field's width.
     */
    private String rsaStr;


    /**
     * Parsing happens inside the constructor, so any exception from parse escapes the constructor
     * and no instance is returned. That includes the NullPointerException for null or empty input.
     * Tip.d is called with a fixed tag before parsing begins.
     */
    public CustomEntity(String trim) {
        Tip.d("CUSTOMEEntity");
        parse(trim);

    }

    /**
     * Labels in the output use encryp_key_ names that differ from the Java field names. dukptGroup
     * is printed through ArrayList.toString, which shows each String[] in Java's default array
     * form rather than listing its elements.
     */
    @Override
    public String toString() {
        return newLine + "CUSTOMEEntity{" + newLine +
                "encryp_key_pink_0='" + pinKey0 + '\'' + newLine +
                ", encryp_key_mack_0='" + mackKey0 + '\'' + newLine +
                ", encryp_key_trk_0='" + trkKey0 + '\'' + newLine +
                ", encryp_key_tmk_0='" + tmkKey0 + '\'' + newLine +
                ", encryp_key_pink_1='" + pinKey1 + '\'' + newLine +
                ", encryp_key_mack_1='" + mackKey1 + '\'' + newLine +
                ", encryp_key_trk_1='" + trkKey1 + '\'' + newLine +
                ", encryp_key_tmk_1='" + tmkKey1 + '\'' + newLine +
                ", encryp_key_pink_2='" + pinKey2 + '\'' + newLine +
                ", encryp_key_mack_2='" + mackKey2 + '\'' + newLine +
                ", encryp_key_trk_2='" + trkKey2 + '\'' + newLine +
                ", encryp_key_tmk_2='" + tmkKey2 + '\'' + newLine +
                ", encryp_key_pink_3='" + pinKey3 + '\'' + newLine +
                ", encryp_key_mack_3='" + mackKey3 + '\'' + newLine +
                ", encryp_key_trk_3='" + trkKey3 + '\'' + newLine +
                ", encryp_key_tmk_3='" + tmkKey3 + '\'' + newLine +
                ", encryp_key_pink_4='" + pinKey4 + '\'' + newLine +
                ", encryp_key_mack_4='" + mackKey4 + '\'' + newLine +
                ", encryp_key_trk_4='" + trkKey4 + '\'' + newLine +
                ", encryp_key_tmk_4='" + tmkKey4 + '\'' + newLine +
                ", encryp_key_tck='" + tckKey + '\'' + newLine +
                ", encryp_key_magk='" + magKey + '\'' + newLine +
                ", encryp_key_pos_rsa_puk='" + posRsaPuk + '\'' + newLine +
                ", encryp_key_pos_rsa_prk='" + posRsaPrk + '\'' + newLine +
                ", encryp_key_config_rsa_puk='" + configRsaPuk + '\'' + newLine +
                ", encryp_key_mange_rsa_puk='" + mangeRsaPuk + '\'' + newLine +
                ", encryp_key_mpos_tek='" + mposTek + '\'' + newLine +
                ", encryp_key_mpos_auk='" + mposAuk + '\'' + newLine +
                ", encryp_key_mpos_tsk_0='" + mposTsk0 + '\'' + newLine +
                ", encryp_key_mpos_tsk_1='" + mposTsk1 + '\'' + newLine +
                ", encryp_key_mpos_tsk_2='" + mposTsk2 + '\'' + newLine +
                ", encryp_key_mpos_tsk_3='" + mposTsk3 + '\'' + newLine +
                ", encryp_key_mpos_tsk_4='" + mposTsk4 + '\'' + newLine +
                ", encryp_key_transmit_part_1='" + transmitPart1 + '\'' + newLine +
                ", encryp_key_transmit_part_2='" + transmitPart2 + '\'' + newLine +
                ", encryp_key_pink_5='" + pinKey5 + '\'' + newLine +
                ", encryp_key_mack_5='" + mackKey5 + '\'' + newLine +
                ", encryp_key_trk_5='" + trkKey5 + '\'' + newLine +
                ", encryp_key_tmk_5='" + tmkKey5 + '\'' + newLine +
                ", encryp_key_pink_6='" + pinKey6 + '\'' + newLine +
                ", encryp_key_mack_6='" + mackKey6 + '\'' + newLine +
                ", encryp_key_trk_6='" + trkKey6 + '\'' + newLine +
                ", encryp_key_tmk_6='" + tmkKey6 + '\'' + newLine +
                ", encryp_key_pink_7='" + pinKey7 + '\'' + newLine +
                ", encryp_key_mack_7='" + mackKey7 + '\'' + newLine +
                ", encryp_key_trk_7='" + trkKey7 + '\'' + newLine +
                ", encryp_key_tmk_7='" + tmkKey7 + '\'' + newLine +
                ", encryp_key_pink_8='" + pinKey8 + '\'' + newLine +
                ", encryp_key_mack_8='" + mackKey8 + '\'' + newLine +
                ", encryp_key_trk_8='" + trkKey8 + '\'' + newLine +
                ", encryp_key_tmk_8='" + tmkKey8 + '\'' + newLine +
                ", encryp_key_pink_9='" + pinKey9 + '\'' + newLine +
                ", encryp_key_mack_9='" + mackKey9 + '\'' + newLine +
                ", encryp_key_trk_9='" + trkKey9 + '\'' + newLine +
                ", encryp_key_tmk_9='" + tmkKey9 + '\'' + newLine +
                ", dukpt_group=" + dukptGroup +newLine+
                ", encryp_key_pink_10='" + pinKey10 + '\'' + newLine +
                ", encryp_key_mack_10='" + mackKey10 + '\'' + newLine +
                ", encryp_key_trk_10='" + trkKey10 + '\'' + newLine +
                ", encryp_key_tmk_10='" + tmkKey10 + '\'' + newLine +
                ", encryp_rsa_str_len='" + rsaStrLen + '\'' + newLine +
                ", encryp_rsa_str='" + rsaStr + '\'' + newLine +
                '}';
    }


    /**
     * Expects the whole record in one string and takes slices covering byte offsets 0 to 2853. In
     * order these are 352 bytes of 16-byte keys, 1056 bytes of RSA fields, 464 more bytes of
     * 16-byte fields, 756 grouped bytes, 96 bytes of group 10 keys, 1 length byte and 128 trailing
     * bytes. Each read starts where the previous one ended, so inserting, removing or resizing any
     * field shifts every field after it. Every currentSeek increment must equal the width just
     * passed to subBytes.
     */
    private void parse(String response) {
        // TextUtils.isEmpty is true for both null and a zero-length string, so both are reported
        // as the same NullPointerException. Whitespace-only input passes this check.
        if (TextUtils.isEmpty(response)) {
            throw new NullPointerException("param is null");
        }
        // The hex text is decoded once into allBytes. Every later offset counts bytes in this
        // array, not characters in response.
        byte[] allBytes = Util.HexStringToByteArray(response);

        // currentSeek is the running byte offset. After the twenty keys of groups 0 to 4 (20 × 16)
        // it is 320, and after tck and mag it is 352.
        int currentSeek = 0;
        setPinKey0(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey0(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey0(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey0(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey1(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey1(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey1(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey1(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey2(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey2(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey2(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey2(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey3(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey3(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey3(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey3(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey4(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey4(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey4(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey4(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        // tckKey is read at offset 320 and magKey at 336.
        setTckKey(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));//TCK密钥
        currentSeek += 16;
        setMagKey(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        // First 264-byte slice. The RSA fields start at offsets 352, 616, 880 and 1144, and each
        // increment must stay 264 to keep them aligned.
        setPosRsaPuk(Util.byteArray2Hex(subBytes(allBytes,currentSeek,264)));
        currentSeek += 264;
        setPosRsaPrk(Util.byteArray2Hex(subBytes(allBytes,currentSeek,264)));
        currentSeek += 264;
        setConfigRsaPuk(Util.byteArray2Hex(subBytes(allBytes,currentSeek,264)));
        currentSeek += 264;
        setMangeRsaPuk(Util.byteArray2Hex(subBytes(allBytes,currentSeek,264)));
        currentSeek += 264;
        // Slices return to 16 bytes here, starting at offset 1408 with mposTek and then mposAuk at
        // 1424.
        setMposTek(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMposAuk(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        // Five sequential 16-byte slices for tsk0 to tsk4, from 1440 to 1520.
        setMposTsk0(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMposTsk1(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMposTsk2(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMposTsk3(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMposTsk4(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTransmitPart1(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));//发送根密钥的一半密文
        currentSeek += 16;
        setTransmitPart2(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));//发送根密钥的一半密文
        currentSeek += 16;
        setPinKey5(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey5(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey5(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey5(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey6(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey6(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey6(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey6(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey7(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey7(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey7(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey7(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey8(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey8(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey8(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTmkKey8(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setPinKey9(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setMackKey9(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        setTrkKey9(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        // tmkKey9 is the last 16-byte slice; it ends at offset 1872, where the grouped block
        // begins.
        setTmkKey9(Util.byteArray2Hex(subBytes(allBytes,currentSeek,16)));
        currentSeek += 16;
        // The grouped block is copied out as its own array so the inner loop can index it from
        // zero with the separate counter group. Meanwhile currentSeek jumps past the whole block
        // in one step.
        byte[] dukptGroupBytes = subBytes(allBytes,currentSeek,756);
        // 9 groups, each of three 11-byte and three 17-byte entries
        currentSeek += 756;
        // This local list shadows the field of the same name. The field only changes when
        // setDukptGroup is called after the loop.
        ArrayList<String[]> dukptGroup = new ArrayList<>();
        String[] eleArr = null;
        // group is declared outside both loops and never reset, so each set of six continues where
        // the previous one stopped. Set j starts at 84 × j, so set 1 starts at byte 84 of the
        // block and set 8 at 672.
        int group = 0;
        for (int j = 0; j < 9; j++) {
            // A new array is needed on each pass because the list stores the array reference.
            // Reusing one array would leave all nine list entries pointing at the values of the
            // final set.
            eleArr = new String[6];
            for (int i = 0; i < eleArr.length; i++) {
                // Indices 0 to 2 take 11 bytes and 3 to 5 take 17. Within set 1 the entries
                // therefore start at 84, 95, 106, 117, 134 and 151, and the set ends at 168.
                if(i<3){
                    eleArr[i] = Util.byteArray2Hex(subBytes(dukptGroupBytes,group,11));
                    group += 11;
                }else{
                    eleArr[i] = Util.byteArray2Hex(subBytes(dukptGroupBytes,group,17));
                    group += 17;
                }
            }
            dukptGroup.add(eleArr);
        }
        // Stored only after all nine sets are built. At this point currentSeek is already 2628,
        // past the grouped block.
        setDukptGroup(dukptGroup);
        // Group 10 keys use 24-byte slices at offsets 2628, 2652, 2676 and 2700.
        setPinKey10(Util.byteArray2Hex(subBytes(allBytes,currentSeek,24)));
        currentSeek += 24;
        setMackKey10(Util.byteArray2Hex(subBytes(allBytes,currentSeek,24)));
        currentSeek += 24;
        setTrkKey10(Util.byteArray2Hex(subBytes(allBytes,currentSeek,24)));
        currentSeek += 24;
        setTmkKey10(Util.byteArray2Hex(subBytes(allBytes,currentSeek,24)));
        currentSeek += 24;
        // The single byte at offset 2724 is stored as text, not converted to a number.
        setRsaStrLen(Util.byteArray2Hex(subBytes(allBytes,currentSeek,1)));
        currentSeek += 1;
        // currentSeek is not advanced after this last read because nothing follows it. Any bytes
        // beyond offset 2853 are left unread.
        setRsaStr(Util.byteArray2Hex(subBytes(allBytes,currentSeek,128)));
    }


    public String getPinKey0() {
        return pinKey0;
    }

    /**
     * Setters are public and non-final, and parse calls them rather than writing fields directly.
     * A subclass overriding any of them therefore changes what parse stores.
     */
    public void setPinKey0(String pinKey0) {
        this.pinKey0 = pinKey0;
    }

    public String getMackKey0() {
        return mackKey0;
    }

    public void setMackKey0(String mackKey0) {
        this.mackKey0 = mackKey0;
    }

    public String getTrkKey0() {
        return trkKey0;
    }

    public void setTrkKey0(String trkKey0) {
        this.trkKey0 = trkKey0;
    }

    public String getTmkKey0() {
        return tmkKey0;
    }

    public void setTmkKey0(String tmkKey0) {
        this.tmkKey0 = tmkKey0;
    }

    public String getPinKey1() {
        return pinKey1;
    }

    public void setPinKey1(String pinKey1) {
        this.pinKey1 = pinKey1;
    }

    public String getMackKey1() {
        return mackKey1;
    }

    public void setMackKey1(String mackKey1) {
        this.mackKey1 = mackKey1;
    }

    public String getTrkKey1() {
        return trkKey1;
    }

    public void setTrkKey1(String trkKey1) {
        this.trkKey1 = trkKey1;
    }

    public String getTmkKey1() {
        return tmkKey1;
    }

    public void setTmkKey1(String tmkKey1) {
        this.tmkKey1 = tmkKey1;
    }

    public String getPinKey2() {
        return pinKey2;
    }

    public void setPinKey2(String pinKey2) {
        this.pinKey2 = pinKey2;
    }

    public String getMackKey2() {
        return mackKey2;
    }

    public void setMackKey2(String mackKey2) {
        this.mackKey2 = mackKey2;
    }

    public String getTrkKey2() {
        return trkKey2;
    }

    public void setTrkKey2(String trkKey2) {
        this.trkKey2 = trkKey2;
    }

    public String getTmkKey2() {
        return tmkKey2;
    }

    public void setTmkKey2(String tmkKey2) {
        this.tmkKey2 = tmkKey2;
    }

    public String getPinKey3() {
        return pinKey3;
    }

    public void setPinKey3(String pinKey3) {
        this.pinKey3 = pinKey3;
    }

    public String getMackKey3() {
        return mackKey3;
    }

    public void setMackKey3(String mackKey3) {
        this.mackKey3 = mackKey3;
    }

    public String getTrkKey3() {
        return trkKey3;
    }

    public void setTrkKey3(String trkKey3) {
        this.trkKey3 = trkKey3;
    }

    public String getTmkKey3() {
        return tmkKey3;
    }

    public void setTmkKey3(String tmkKey3) {
        this.tmkKey3 = tmkKey3;
    }

    public String getPinKey4() {
        return pinKey4;
    }

    public void setPinKey4(String pinKey4) {
        this.pinKey4 = pinKey4;
    }

    public String getMackKey4() {
        return mackKey4;
    }

    public void setMackKey4(String mackKey4) {
        this.mackKey4 = mackKey4;
    }

    public String getTrkKey4() {
        return trkKey4;
    }

    public void setTrkKey4(String trkKey4) {
        this.trkKey4 = trkKey4;
    }

    public String getTmkKey4() {
        return tmkKey4;
    }

    public void setTmkKey4(String tmkKey4) {
        this.tmkKey4 = tmkKey4;
    }

    public String getTckKey() {
        return tckKey;
    }

    public void setTckKey(String tckKey) {
        this.tckKey = tckKey;
    }

    public String getMagKey() {
        return magKey;
    }

    public void setMagKey(String magKey) {
        this.magKey = magKey;
    }

    /**
     * Returns the text form of the first 264-byte slice. The setter below replaces it with no
     * length check.
     */
    public String getPosRsaPuk() {
        return posRsaPuk;
    }

    public void setPosRsaPuk(String posRsaPuk) {
        this.posRsaPuk = posRsaPuk;
    }

    public String getPosRsaPrk() {
        return posRsaPrk;
    }

    public void setPosRsaPrk(String posRsaPrk) {
        this.posRsaPrk = posRsaPrk;
    }

    public String getConfigRsaPuk() {
        return configRsaPuk;
    }

    public void setConfigRsaPuk(String configRsaPuk) {
        this.configRsaPuk = configRsaPuk;
    }

    public String getMangeRsaPuk() {
        return mangeRsaPuk;
    }

    public void setMangeRsaPuk(String mangeRsaPuk) {
        this.mangeRsaPuk = mangeRsaPuk;
    }

    public String getMposTek() {
        return mposTek;
    }

    public void setMposTek(String mposTek) {
        this.mposTek = mposTek;
    }

    public String getMposAuk() {
        return mposAuk;
    }

    public void setMposAuk(String mposAuk) {
        this.mposAuk = mposAuk;
    }

    public String getMposTsk0() {
        return mposTsk0;
    }

    public void setMposTsk0(String mposTsk0) {
        this.mposTsk0 = mposTsk0;
    }

    public String getMposTsk1() {
        return mposTsk1;
    }

    public void setMposTsk1(String mposTsk1) {
        this.mposTsk1 = mposTsk1;
    }

    public String getMposTsk2() {
        return mposTsk2;
    }

    public void setMposTsk2(String mposTsk2) {
        this.mposTsk2 = mposTsk2;
    }

    public String getMposTsk3() {
        return mposTsk3;
    }

    public void setMposTsk3(String mposTsk3) {
        this.mposTsk3 = mposTsk3;
    }

    public String getMposTsk4() {
        return mposTsk4;
    }

    public void setMposTsk4(String mposTsk4) {
        this.mposTsk4 = mposTsk4;
    }

    public String getTransmitPart1() {
        return transmitPart1;
    }

    public void setTransmitPart1(String transmitPart1) {
        this.transmitPart1 = transmitPart1;
    }

    public String getTransmitPart2() {
        return transmitPart2;
    }

    public void setTransmitPart2(String transmitPart2) {
        this.transmitPart2 = transmitPart2;
    }

    public String getPinKey5() {
        return pinKey5;
    }

    public void setPinKey5(String pinKey5) {
        this.pinKey5 = pinKey5;
    }

    public String getMackKey5() {
        return mackKey5;
    }

    public void setMackKey5(String mackKey5) {
        this.mackKey5 = mackKey5;
    }

    public String getTrkKey5() {
        return trkKey5;
    }

    public void setTrkKey5(String trkKey5) {
        this.trkKey5 = trkKey5;
    }

    public String getTmkKey5() {
        return tmkKey5;
    }

    public void setTmkKey5(String tmkKey5) {
        this.tmkKey5 = tmkKey5;
    }

    public String getPinKey6() {
        return pinKey6;
    }

    public void setPinKey6(String pinKey6) {
        this.pinKey6 = pinKey6;
    }

    public String getMackKey6() {
        return mackKey6;
    }

    public void setMackKey6(String mackKey6) {
        this.mackKey6 = mackKey6;
    }

    public String getTrkKey6() {
        return trkKey6;
    }

    public void setTrkKey6(String trkKey6) {
        this.trkKey6 = trkKey6;
    }

    public String getTmkKey6() {
        return tmkKey6;
    }

    public void setTmkKey6(String tmkKey6) {
        this.tmkKey6 = tmkKey6;
    }

    public String getPinKey7() {
        return pinKey7;
    }

    public void setPinKey7(String pinKey7) {
        this.pinKey7 = pinKey7;
    }

    public String getMackKey7() {
        return mackKey7;
    }

    public void setMackKey7(String mackKey7) {
        this.mackKey7 = mackKey7;
    }

    public String getTrkKey7() {
        return trkKey7;
    }

    public void setTrkKey7(String trkKey7) {
        this.trkKey7 = trkKey7;
    }

    public String getTmkKey7() {
        return tmkKey7;
    }

    public void setTmkKey7(String tmkKey7) {
        this.tmkKey7 = tmkKey7;
    }

    public String getPinKey8() {
        return pinKey8;
    }

    public void setPinKey8(String pinKey8) {
        this.pinKey8 = pinKey8;
    }

    public String getMackKey8() {
        return mackKey8;
    }

    public void setMackKey8(String mackKey8) {
        this.mackKey8 = mackKey8;
    }

    public String getTrkKey8() {
        return trkKey8;
    }

    public void setTrkKey8(String trkKey8) {
        this.trkKey8 = trkKey8;
    }

    public String getTmkKey8() {
        return tmkKey8;
    }

    public void setTmkKey8(String tmkKey8) {
        this.tmkKey8 = tmkKey8;
    }

    public String getPinKey9() {
        return pinKey9;
    }

    public void setPinKey9(String pinKey9) {
        this.pinKey9 = pinKey9;
    }

    public String getMackKey9() {
        return mackKey9;
    }

    public void setMackKey9(String mackKey9) {
        this.mackKey9 = mackKey9;
    }

    public String getTrkKey9() {
        return trkKey9;
    }

    public void setTrkKey9(String trkKey9) {
        this.trkKey9 = trkKey9;
    }

    public String getTmkKey9() {
        return tmkKey9;
    }

    public void setTmkKey9(String tmkKey9) {
        this.tmkKey9 = tmkKey9;
    }

    /**
     * Returns the same list instance the entity holds. Changes made through it, or to its arrays,
     * are seen by later calls and by toString.
     */
    public ArrayList<String[]> getDukptGroup() {
        return dukptGroup;
    }

    /**
     * Keeps the given reference as is; parse passes a freshly built list. Passing null makes
     * toString print null for dukpt_group.
     */
    public void setDukptGroup(ArrayList<String[]> dukptGroup) {
        this.dukptGroup = dukptGroup;
    }

    public String getPinKey10() {
        return pinKey10;
    }

    public void setPinKey10(String pinKey10) {
        this.pinKey10 = pinKey10;
    }

    public String getMackKey10() {
        return mackKey10;
    }

    public void setMackKey10(String mackKey10) {
        this.mackKey10 = mackKey10;
    }

    public String getTrkKey10() {
        return trkKey10;
    }

    public void setTrkKey10(String trkKey10) {
        this.trkKey10 = trkKey10;
    }

    public String getTmkKey10() {
        return tmkKey10;
    }

    public void setTmkKey10(String tmkKey10) {
        this.tmkKey10 = tmkKey10;
    }

    /**
     * Returns the single-byte length field as text, exactly as parse stored it.
     */
    public String getRsaStrLen() {
        return rsaStrLen;
    }

    public void setRsaStrLen(String rsaStrLen) {
        this.rsaStrLen = rsaStrLen;
    }

    /**
     * Returns the text of the trailing 128-byte field, whose width parse fixes regardless of
     * rsaStrLen.
     */
    public String getRsaStr() {
        return rsaStr;
    }

    public void setRsaStr(String rsaStr) {
        this.rsaStr = rsaStr;
    }
}
