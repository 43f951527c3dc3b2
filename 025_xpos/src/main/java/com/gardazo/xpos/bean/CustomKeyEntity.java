/*
 * Splits one long hex string into named key fields. The string is turned into a byte buffer, cut
 * into fixed-size slices at a running offset, and each slice is stored back as hex text. Parsing
 * runs once, from the constructor, so an instance exists only after the whole layout has been
 * read. The layout is strictly positional: sets 0 to 4 of 16-byte keys, single keys, four 264-byte
 * RSA blocks, more 16-byte keys, sets 5 to 9, a 756-byte group of nine six-part records, set 10 of
 * 24-byte keys, a one-byte length and a 128-byte block.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.AppLog;
import com.gardazo.xpos.HexUtil;

import java.util.ArrayList;

/**
 * Holds the parsed pieces; separator and subBytes are not declared in this class and are inherited
 * through BaseEntity. The fields carry no validation of their own, and the public setters can
 * overwrite any value parseData stored.
 */
public class CustomKeyEntity extends BaseEntity {

    /**
     * Sets 0 to 4 fill the first 320 bytes. Each set is four consecutive 16-byte slices in the
     * order pink, mack, trk, tmk, so set n starts at byte 64*n; for example set 2 starts at 128
     * and its tmk slice at 176.
     */
    private String encryp_key_pink_0;
    private String encryp_key_mack_0;
    private String encryp_key_trk_0;
    private String encryp_key_tmk_0;
    private String encryp_key_pink_1;
    private String encryp_key_mack_1;
    private String encryp_key_trk_1;
    private String encryp_key_tmk_1;
    private String encryp_key_pink_2;
    private String encryp_key_mack_2;
    private String encryp_key_trk_2;
    private String encryp_key_tmk_2;
    private String encryp_key_pink_3;
    private String encryp_key_mack_3;
    private String encryp_key_trk_3;
    private String encryp_key_tmk_3;
    private String encryp_key_pink_4;
    private String encryp_key_mack_4;
    private String encryp_key_trk_4;
    private String encryp_key_tmk_4;// end 0-4

    /**
     * These two come right after set 4: tck at byte 320 and magk at 336, 16 bytes each.
     */
    private String encryp_key_tck;
    private String encryp_key_magk;
    /**
     * Each of the four RSA fields is a 264-byte slice: pos_rsa_puk at 352, pos_rsa_prk at 616,
     * config at 880 and mange at 1144, together ending at 1408.
     */
    private String encryp_key_pos_rsa_puk;
    private String encryp_key_pos_rsa_prk;
    private String encryp_key_config_rsa_puk;
    private String encryp_key_mange_rsa_puk;
    /**
     * mpos_tek sits at 1408 and mpos_auk at 1424, then the five mpos_tsk slices run from 1440 to
     * 1520 and the two transmit parts sit at 1520 and 1536, all 16 bytes, ending at 1552.
     */
    private String encryp_key_mpos_tek;
    private String encryp_key_mpos_auk;
    private String encryp_key_mpos_tsk_0;
    private String encryp_key_mpos_tsk_1;
    private String encryp_key_mpos_tsk_2;
    private String encryp_key_mpos_tsk_3;
    private String encryp_key_mpos_tsk_4;
    private String encryp_key_transmit_part_1;
    private String encryp_key_transmit_part_2;

    /**
     * Sets 5 to 9 repeat the pink, mack, trk, tmk pattern of sets 0 to 4 in another 320 bytes,
     * from 1552 to 1872.
     */
    private String encryp_key_pink_5;
    private String encryp_key_mack_5;
    private String encryp_key_trk_5;
    private String encryp_key_tmk_5;
    private String encryp_key_pink_6;
    private String encryp_key_mack_6;
    private String encryp_key_trk_6;
    private String encryp_key_tmk_6;
    private String encryp_key_pink_7;
    private String encryp_key_mack_7;
    private String encryp_key_trk_7;
    private String encryp_key_tmk_7;
    private String encryp_key_pink_8;
    private String encryp_key_mack_8;
    private String encryp_key_trk_8;
    private String encryp_key_tmk_8;
    private String encryp_key_pink_9;
    private String encryp_key_mack_9;
    private String encryp_key_trk_9;
    private String encryp_key_tmk_9;// end 5-9
    /**
     * Nine records in input order, read from the 756 bytes that start at 1872. Each array holds
     * six hex strings: the first three from 11-byte slices and the last three from 17-byte slices.
     */
    private ArrayList<String[]> dukpt_group;
    /**
     * Set 10 differs from the other sets: its four slices are 24 bytes each, at 2628, 2652, 2676
     * and 2700.
     */
    private String encryp_key_pink_10;
    private String encryp_key_mack_10;
    private String encryp_key_trk_10;
    private String encryp_key_tmk_10;

    /**
     * One byte at 2724, kept as hex text; parseData does not use its value to size the next field.
     */
    private String encryp_rsa_str_len;
    /**
     * Always the 128 bytes at 2725, so a complete input is 2853 bytes long, and any bytes after
     * that are never read.
     */
    private String encryp_rsa_str;

    /**
     * Parses eagerly, so the object is usable only if customeCode has the full layout; a null or
     * empty argument makes construction throw. This class declares no other constructor, so every
     * instance goes through parseData.
     */
    public CustomKeyEntity(String customeCode) {
        // key material is not written to the log
        AppLog.log("CUSTOMEEntity");
        // This is the only place the fields are filled from input. A change to the layout means
        // changing parseData and the field list together.
        parseData(customeCode);
    }

    /**
     * Builds the text by placing separator before each field, in the same order the fields are
     * declared and parsed, and every stored value appears in the result. dukpt_group is printed
     * through ArrayList.toString, which for String[] elements shows each array's type and identity
     * hash rather than its six strings.
     */
    @Override
    public String toString() {
        return separator + "CUSTOMEEntity{" + separator +
                "encryp_key_pink_0='" + encryp_key_pink_0 + '\'' + separator +
                ", encryp_key_mack_0='" + encryp_key_mack_0 + '\'' + separator +
                ", encryp_key_trk_0='" + encryp_key_trk_0 + '\'' + separator +
                ", encryp_key_tmk_0='" + encryp_key_tmk_0 + '\'' + separator +
                ", encryp_key_pink_1='" + encryp_key_pink_1 + '\'' + separator +
                ", encryp_key_mack_1='" + encryp_key_mack_1 + '\'' + separator +
                ", encryp_key_trk_1='" + encryp_key_trk_1 + '\'' + separator +
                ", encryp_key_tmk_1='" + encryp_key_tmk_1 + '\'' + separator +
                ", encryp_key_pink_2='" + encryp_key_pink_2 + '\'' + separator +
                ", encryp_key_mack_2='" + encryp_key_mack_2 + '\'' + separator +
                ", encryp_key_trk_2='" + encryp_key_trk_2 + '\'' + separator +
                ", encryp_key_tmk_2='" + encryp_key_tmk_2 + '\'' + separator +
                ", encryp_key_pink_3='" + encryp_key_pink_3 + '\'' + separator +
                ", encryp_key_mack_3='" + encryp_key_mack_3 + '\'' + separator +
                ", encryp_key_trk_3='" + encryp_key_trk_3 + '\'' + separator +
                ", encryp_key_tmk_3='" + encryp_key_tmk_3 + '\'' + separator +
                ", encryp_key_pink_4='" + encryp_key_pink_4 + '\'' + separator +
                ", encryp_key_mack_4='" + encryp_key_mack_4 + '\'' + separator +
                ", encryp_key_trk_4='" + encryp_key_trk_4 + '\'' + separator +
                ", encryp_key_tmk_4='" + encryp_key_tmk_4 + '\'' + separator +
                ", encryp_key_tck='" + encryp_key_tck + '\'' + separator +
                ", encryp_key_magk='" + encryp_key_magk + '\'' + separator +
                ", encryp_key_pos_rsa_puk='" + encryp_key_pos_rsa_puk + '\'' + separator +
                ", encryp_key_pos_rsa_prk='" + encryp_key_pos_rsa_prk + '\'' + separator +
                ", encryp_key_config_rsa_puk='" + encryp_key_config_rsa_puk + '\'' + separator +
                ", encryp_key_mange_rsa_puk='" + encryp_key_mange_rsa_puk + '\'' + separator +
                ", encryp_key_mpos_tek='" + encryp_key_mpos_tek + '\'' + separator +
                ", encryp_key_mpos_auk='" + encryp_key_mpos_auk + '\'' + separator +
                ", encryp_key_mpos_tsk_0='" + encryp_key_mpos_tsk_0 + '\'' + separator +
                ", encryp_key_mpos_tsk_1='" + encryp_key_mpos_tsk_1 + '\'' + separator +
                ", encryp_key_mpos_tsk_2='" + encryp_key_mpos_tsk_2 + '\'' + separator +
                ", encryp_key_mpos_tsk_3='" + encryp_key_mpos_tsk_3 + '\'' + separator +
                ", encryp_key_mpos_tsk_4='" + encryp_key_mpos_tsk_4 + '\'' + separator +
                ", encryp_key_transmit_part_1='" + encryp_key_transmit_part_1 + '\'' + separator +
                ", encryp_key_transmit_part_2='" + encryp_key_transmit_part_2 + '\'' + separator +
                ", encryp_key_pink_5='" + encryp_key_pink_5 + '\'' + separator +
                ", encryp_key_mack_5='" + encryp_key_mack_5 + '\'' + separator +
                ", encryp_key_trk_5='" + encryp_key_trk_5 + '\'' + separator +
                ", encryp_key_tmk_5='" + encryp_key_tmk_5 + '\'' + separator +
                ", encryp_key_pink_6='" + encryp_key_pink_6 + '\'' + separator +
                ", encryp_key_mack_6='" + encryp_key_mack_6 + '\'' + separator +
                ", encryp_key_trk_6='" + encryp_key_trk_6 + '\'' + separator +
                ", encryp_key_tmk_6='" + encryp_key_tmk_6 + '\'' + separator +
                ", encryp_key_pink_7='" + encryp_key_pink_7 + '\'' + separator +
                ", encryp_key_mack_7='" + encryp_key_mack_7 + '\'' + separator +
                ", encryp_key_trk_7='" + encryp_key_trk_7 + '\'' + separator +
                ", encryp_key_tmk_7='" + encryp_key_tmk_7 + '\'' + separator +
                ", encryp_key_pink_8='" + encryp_key_pink_8 + '\'' + separator +
                ", encryp_key_mack_8='" + encryp_key_mack_8 + '\'' + separator +
                ", encryp_key_trk_8='" + encryp_key_trk_8 + '\'' + separator +
                ", encryp_key_tmk_8='" + encryp_key_tmk_8 + '\'' + separator +
                ", encryp_key_pink_9='" + encryp_key_pink_9 + '\'' + separator +
                ", encryp_key_mack_9='" + encryp_key_mack_9 + '\'' + separator +
                ", encryp_key_trk_9='" + encryp_key_trk_9 + '\'' + separator +
                ", encryp_key_tmk_9='" + encryp_key_tmk_9 + '\'' + separator +
                ", dukpt_group=" + dukpt_group + separator +
                ", encryp_key_pink_10='" + encryp_key_pink_10 + '\'' + separator +
                ", encryp_key_mack_10='" + encryp_key_mack_10 + '\'' + separator +
                ", encryp_key_trk_10='" + encryp_key_trk_10 + '\'' + separator +
                ", encryp_key_tmk_10='" + encryp_key_tmk_10 + '\'' + separator +
                ", encryp_rsa_str_len='" + encryp_rsa_str_len + '\'' + separator +
                ", encryp_rsa_str='" + encryp_rsa_str + '\'' + separator +
                '}';
    }

    /**
     * Walks the buffer with a running offset. Each step takes a slice at offset and then advances
     * offset by exactly that slice's length, so inserting, removing or resizing one step shifts
     * every field after it. The method never compares the buffer length with 2853 itself; a short
     * buffer is handled however subBytes handles a range past its end.
     */
    private void parseData(String customeCode) {
        // TextUtils.isEmpty is true for both null and a zero-length string, so both cases end in
        // the NullPointerException below rather than in an empty parse.
        if (TextUtils.isEmpty(customeCode)) {
            throw new NullPointerException("param is null");
        }
        int offset = 0;
        // All later slicing works on this array, so every offset below counts bytes of
        // SectionBuffer, not characters of customeCode.
        byte[] SectionBuffer = HexUtil.hexStringToBytes(customeCode);
        // Each slice is taken with subBytes and stored as the text HexUtil.byteArray2Hex makes of
        // it, so the fields hold text rather than byte arrays.
        setEncryp_key_pink_0(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_0(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_0(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_0(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_1(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_1(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_1(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_1(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_2(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_2(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_2(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_2(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_3(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_3(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_3(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_3(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_4(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_4(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_4(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_4(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;

        // offset is 320 here, after twenty 16-byte slices for sets 0 to 4.
        setEncryp_key_tck(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_magk(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        // The RSA slices are 264 bytes, not 16; offset moves from 352 to 1408 across the four of
        // them.
        setEncryp_key_pos_rsa_puk(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 264)));
        offset += 264;
        setEncryp_key_pos_rsa_prk(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 264)));
        offset += 264;
        setEncryp_key_config_rsa_puk(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 264)));
        offset += 264;
        setEncryp_key_mange_rsa_puk(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 264)));
        offset += 264;
        // offset is 1408 here; the nine 16-byte slices that start here end at 1552.
        setEncryp_key_mpos_tek(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mpos_auk(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mpos_tsk_0(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mpos_tsk_1(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mpos_tsk_2(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mpos_tsk_3(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mpos_tsk_4(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_transmit_part_1(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_transmit_part_2(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;

        // Second run of sets, 5 to 9, identical in shape to the first run and starting at byte
        // 1552.
        setEncryp_key_pink_5(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_5(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_5(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_5(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_6(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_6(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_6(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_6(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_7(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_7(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_7(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_7(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_8(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_8(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_8(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_8(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_pink_9(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_mack_9(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_trk_9(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        setEncryp_key_tmk_9(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 16)));
        offset += 16;
        // The whole record group is cut out first so the inner loop can index it from zero. 756 is
        // nine records of 3*11 + 3*17 = 84 bytes each.
        byte[] dukptSection = subBytes(SectionBuffer, offset, 9 * 84);  //9*84
        ArrayList<String[]> setParam_Ksn_Part_t = new ArrayList<>();
        // This index is not reset between records, so record j begins at 84*j inside dukptSection.
        // For example, record 1, part 3 starts at 84 + 33 = 117 and ends before 134.
        int Idx_param_ksn = 0;
        String[] temp_ksn_part;
        // The fixed count of nine must stay in step with the 9 * 84 slice size above and the 756
        // added to offset below.
        for (int j = 0; j < 9; j++) {
            temp_ksn_part = new String[6];
            for (int i = 0; i < temp_ksn_part.length; i++) {
                // Parts 0 to 2 are 11 bytes and parts 3 to 5 are 17 bytes. Within a record, part i
                // starts at 11*i when i is below 3 and at 33 + 17*(i-3) otherwise, so part 5
                // starts at 67 and ends at 84.
                if (i < 3) {
                    temp_ksn_part[i] = HexUtil.byteArray2Hex(subBytes(dukptSection, Idx_param_ksn, 11));
                    Idx_param_ksn += 11;
                } else {
                    temp_ksn_part[i] = HexUtil.byteArray2Hex(subBytes(dukptSection, Idx_param_ksn, 17));
                    Idx_param_ksn += 17;
                }
            }
            // A new array is created for each record, so the nine list entries never share an
            // array.
            setParam_Ksn_Part_t.add(temp_ksn_part);
        }
        // The list built above is stored as it is; its order is the order of the records in the
        // input.
        setDukpt_group(setParam_Ksn_Part_t);  // group
        // offset did not move during the loop, which used its own index. This jump of 756, from
        // 1872 to 2628, is what positions set 10, and it must match the size passed to subBytes
        // above.
        offset += 756;

        // Set 10 uses 24-byte slices, unlike the 16-byte slices of sets 0 to 9; offset goes from
        // 2628 to 2724.
        setEncryp_key_pink_10(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 24)));
        offset += 24;
        setEncryp_key_mack_10(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 24)));
        offset += 24;
        setEncryp_key_trk_10(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 24)));
        offset += 24;
        setEncryp_key_tmk_10(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 24)));
        offset += 24;
        // A single byte at 2724, stored as its hex text.
        setEncryp_rsa_str_len(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 1)));
        offset += 1;
        // Read at 2725 with a fixed size of 128, whatever value the length byte holds. offset is
        // not advanced afterward because nothing follows.
        setEncryp_rsa_str(HexUtil.byteArray2Hex(subBytes(SectionBuffer, offset, 128)));
    }

    /**
     * Hex text of bytes 0 to 15 of the parsed input.
     */
    public String getEncryp_key_pink_0() {
        return encryp_key_pink_0;
    }

    /**
     * Setters such as this one replace a parsed value directly, with no check of length or format.
     */
    public void setEncryp_key_pink_0(String encryp_key_pink_0) {
        this.encryp_key_pink_0 = encryp_key_pink_0;
    }

    public String getEncryp_key_mack_0() {
        return encryp_key_mack_0;
    }

    public void setEncryp_key_mack_0(String encryp_key_mack_0) {
        this.encryp_key_mack_0 = encryp_key_mack_0;
    }

    public String getEncryp_key_trk_0() {
        return encryp_key_trk_0;
    }

    public void setEncryp_key_trk_0(String encryp_key_trk_0) {
        this.encryp_key_trk_0 = encryp_key_trk_0;
    }

    public String getEncryp_key_tmk_0() {
        return encryp_key_tmk_0;
    }

    public void setEncryp_key_tmk_0(String encryp_key_tmk_0) {
        this.encryp_key_tmk_0 = encryp_key_tmk_0;
    }

    /**
     * Set 1 begins at byte 64.
     */
    public String getEncryp_key_pink_1() {
        return encryp_key_pink_1;
    }

    public void setEncryp_key_pink_1(String encryp_key_pink_1) {
        this.encryp_key_pink_1 = encryp_key_pink_1;
    }

    public String getEncryp_key_mack_1() {
        return encryp_key_mack_1;
    }

    public void setEncryp_key_mack_1(String encryp_key_mack_1) {
        this.encryp_key_mack_1 = encryp_key_mack_1;
    }

    public String getEncryp_key_trk_1() {
        return encryp_key_trk_1;
    }

    public void setEncryp_key_trk_1(String encryp_key_trk_1) {
        this.encryp_key_trk_1 = encryp_key_trk_1;
    }

    public String getEncryp_key_tmk_1() {
        return encryp_key_tmk_1;
    }

    public void setEncryp_key_tmk_1(String encryp_key_tmk_1) {
        this.encryp_key_tmk_1 = encryp_key_tmk_1;
    }

    public String getEncryp_key_pink_2() {
        return encryp_key_pink_2;
    }

    public void setEncryp_key_pink_2(String encryp_key_pink_2) {
        this.encryp_key_pink_2 = encryp_key_pink_2;
    }

    public String getEncryp_key_mack_2() {
        return encryp_key_mack_2;
    }

    public void setEncryp_key_mack_2(String encryp_key_mack_2) {
        this.encryp_key_mack_2 = encryp_key_mack_2;
    }

    public String getEncryp_key_trk_2() {
        return encryp_key_trk_2;
    }

    public void setEncryp_key_trk_2(String encryp_key_trk_2) {
        this.encryp_key_trk_2 = encryp_key_trk_2;
    }

    public String getEncryp_key_tmk_2() {
        return encryp_key_tmk_2;
    }

    public void setEncryp_key_tmk_2(String encryp_key_tmk_2) {
        this.encryp_key_tmk_2 = encryp_key_tmk_2;
    }

    public String getEncryp_key_pink_3() {
        return encryp_key_pink_3;
    }

    public void setEncryp_key_pink_3(String encryp_key_pink_3) {
        this.encryp_key_pink_3 = encryp_key_pink_3;
    }

    public String getEncryp_key_mack_3() {
        return encryp_key_mack_3;
    }

    public void setEncryp_key_mack_3(String encryp_key_mack_3) {
        this.encryp_key_mack_3 = encryp_key_mack_3;
    }

    public String getEncryp_key_trk_3() {
        return encryp_key_trk_3;
    }

    public void setEncryp_key_trk_3(String encryp_key_trk_3) {
        this.encryp_key_trk_3 = encryp_key_trk_3;
    }

    public String getEncryp_key_tmk_3() {
        return encryp_key_tmk_3;
    }

    public void setEncryp_key_tmk_3(String encryp_key_tmk_3) {
        this.encryp_key_tmk_3 = encryp_key_tmk_3;
    }

    public String getEncryp_key_pink_4() {
        return encryp_key_pink_4;
    }

    public void setEncryp_key_pink_4(String encryp_key_pink_4) {
        this.encryp_key_pink_4 = encryp_key_pink_4;
    }

    public String getEncryp_key_mack_4() {
        return encryp_key_mack_4;
    }

    public void setEncryp_key_mack_4(String encryp_key_mack_4) {
        this.encryp_key_mack_4 = encryp_key_mack_4;
    }

    public String getEncryp_key_trk_4() {
        return encryp_key_trk_4;
    }

    public void setEncryp_key_trk_4(String encryp_key_trk_4) {
        this.encryp_key_trk_4 = encryp_key_trk_4;
    }

    /**
     * Bytes 304 to 319, the last 16-byte slice of set 4.
     */
    public String getEncryp_key_tmk_4() {
        return encryp_key_tmk_4;
    }

    public void setEncryp_key_tmk_4(String encryp_key_tmk_4) {
        this.encryp_key_tmk_4 = encryp_key_tmk_4;
    }

    /**
     * tck holds bytes 320 to 335.
     */
    public String getEncryp_key_tck() {
        return encryp_key_tck;
    }

    public void setEncryp_key_tck(String encryp_key_tck) {
        this.encryp_key_tck = encryp_key_tck;
    }

    public String getEncryp_key_magk() {
        return encryp_key_magk;
    }

    public void setEncryp_key_magk(String encryp_key_magk) {
        this.encryp_key_magk = encryp_key_magk;
    }

    /**
     * Bytes 352 to 615.
     */
    public String getEncryp_key_pos_rsa_puk() {
        return encryp_key_pos_rsa_puk;
    }

    public void setEncryp_key_pos_rsa_puk(String encryp_key_pos_rsa_puk) {
        this.encryp_key_pos_rsa_puk = encryp_key_pos_rsa_puk;
    }

    /**
     * Bytes 616 to 879.
     */
    public String getEncryp_key_pos_rsa_prk() {
        return encryp_key_pos_rsa_prk;
    }

    public void setEncryp_key_pos_rsa_prk(String encryp_key_pos_rsa_prk) {
        this.encryp_key_pos_rsa_prk = encryp_key_pos_rsa_prk;
    }

    public String getEncryp_key_config_rsa_puk() {
        return encryp_key_config_rsa_puk;
    }

    public void setEncryp_key_config_rsa_puk(String encryp_key_config_rsa_puk) {
        this.encryp_key_config_rsa_puk = encryp_key_config_rsa_puk;
    }

    public String getEncryp_key_mange_rsa_puk() {
        return encryp_key_mange_rsa_puk;
    }

    public void setEncryp_key_mange_rsa_puk(String encryp_key_mange_rsa_puk) {
        this.encryp_key_mange_rsa_puk = encryp_key_mange_rsa_puk;
    }

    public String getEncryp_key_mpos_tek() {
        return encryp_key_mpos_tek;
    }

    public void setEncryp_key_mpos_tek(String encryp_key_mpos_tek) {
        this.encryp_key_mpos_tek = encryp_key_mpos_tek;
    }

    public String getEncryp_key_mpos_auk() {
        return encryp_key_mpos_auk;
    }

    public void setEncryp_key_mpos_auk(String encryp_key_mpos_auk) {
        this.encryp_key_mpos_auk = encryp_key_mpos_auk;
    }

    /**
     * mpos_tsk_0 to mpos_tsk_4 hold bytes 1440 to 1519 in order, 16 bytes each.
     */
    public String getEncryp_key_mpos_tsk_0() {
        return encryp_key_mpos_tsk_0;
    }

    public void setEncryp_key_mpos_tsk_0(String encryp_key_mpos_tsk_0) {
        this.encryp_key_mpos_tsk_0 = encryp_key_mpos_tsk_0;
    }

    public String getEncryp_key_mpos_tsk_1() {
        return encryp_key_mpos_tsk_1;
    }

    public void setEncryp_key_mpos_tsk_1(String encryp_key_mpos_tsk_1) {
        this.encryp_key_mpos_tsk_1 = encryp_key_mpos_tsk_1;
    }

    public String getEncryp_key_mpos_tsk_2() {
        return encryp_key_mpos_tsk_2;
    }

    public void setEncryp_key_mpos_tsk_2(String encryp_key_mpos_tsk_2) {
        this.encryp_key_mpos_tsk_2 = encryp_key_mpos_tsk_2;
    }

    public String getEncryp_key_mpos_tsk_3() {
        return encryp_key_mpos_tsk_3;
    }

    public void setEncryp_key_mpos_tsk_3(String encryp_key_mpos_tsk_3) {
        this.encryp_key_mpos_tsk_3 = encryp_key_mpos_tsk_3;
    }

    public String getEncryp_key_mpos_tsk_4() {
        return encryp_key_mpos_tsk_4;
    }

    public void setEncryp_key_mpos_tsk_4(String encryp_key_mpos_tsk_4) {
        this.encryp_key_mpos_tsk_4 = encryp_key_mpos_tsk_4;
    }

    /**
     * Bytes 1520 to 1535; part 2 follows at 1536 to 1551.
     */
    public String getEncryp_key_transmit_part_1() {
        return encryp_key_transmit_part_1;
    }

    public void setEncryp_key_transmit_part_1(String encryp_key_transmit_part_1) {
        this.encryp_key_transmit_part_1 = encryp_key_transmit_part_1;
    }

    public String getEncryp_key_transmit_part_2() {
        return encryp_key_transmit_part_2;
    }

    public void setEncryp_key_transmit_part_2(String encryp_key_transmit_part_2) {
        this.encryp_key_transmit_part_2 = encryp_key_transmit_part_2;
    }

    /**
     * Set 5 starts at byte 1552.
     */
    public String getEncryp_key_pink_5() {
        return encryp_key_pink_5;
    }

    public void setEncryp_key_pink_5(String encryp_key_pink_5) {
        this.encryp_key_pink_5 = encryp_key_pink_5;
    }

    public String getEncryp_key_mack_5() {
        return encryp_key_mack_5;
    }

    public void setEncryp_key_mack_5(String encryp_key_mack_5) {
        this.encryp_key_mack_5 = encryp_key_mack_5;
    }

    public String getEncryp_key_trk_5() {
        return encryp_key_trk_5;
    }

    public void setEncryp_key_trk_5(String encryp_key_trk_5) {
        this.encryp_key_trk_5 = encryp_key_trk_5;
    }

    public String getEncryp_key_tmk_5() {
        return encryp_key_tmk_5;
    }

    public void setEncryp_key_tmk_5(String encryp_key_tmk_5) {
        this.encryp_key_tmk_5 = encryp_key_tmk_5;
    }

    public String getEncryp_key_pink_6() {
        return encryp_key_pink_6;
    }

    public void setEncryp_key_pink_6(String encryp_key_pink_6) {
        this.encryp_key_pink_6 = encryp_key_pink_6;
    }

    public String getEncryp_key_mack_6() {
        return encryp_key_mack_6;
    }

    public void setEncryp_key_mack_6(String encryp_key_mack_6) {
        this.encryp_key_mack_6 = encryp_key_mack_6;
    }

    public String getEncryp_key_trk_6() {
        return encryp_key_trk_6;
    }

    public void setEncryp_key_trk_6(String encryp_key_trk_6) {
        this.encryp_key_trk_6 = encryp_key_trk_6;
    }

    public String getEncryp_key_tmk_6() {
        return encryp_key_tmk_6;
    }

    public void setEncryp_key_tmk_6(String encryp_key_tmk_6) {
        this.encryp_key_tmk_6 = encryp_key_tmk_6;
    }

    public String getEncryp_key_pink_7() {
        return encryp_key_pink_7;
    }

    public void setEncryp_key_pink_7(String encryp_key_pink_7) {
        this.encryp_key_pink_7 = encryp_key_pink_7;
    }

    public String getEncryp_key_mack_7() {
        return encryp_key_mack_7;
    }

    public void setEncryp_key_mack_7(String encryp_key_mack_7) {
        this.encryp_key_mack_7 = encryp_key_mack_7;
    }

    public String getEncryp_key_trk_7() {
        return encryp_key_trk_7;
    }

    public void setEncryp_key_trk_7(String encryp_key_trk_7) {
        this.encryp_key_trk_7 = encryp_key_trk_7;
    }

    public String getEncryp_key_tmk_7() {
        return encryp_key_tmk_7;
    }

    public void setEncryp_key_tmk_7(String encryp_key_tmk_7) {
        this.encryp_key_tmk_7 = encryp_key_tmk_7;
    }

    public String getEncryp_key_pink_8() {
        return encryp_key_pink_8;
    }

    public void setEncryp_key_pink_8(String encryp_key_pink_8) {
        this.encryp_key_pink_8 = encryp_key_pink_8;
    }

    public String getEncryp_key_mack_8() {
        return encryp_key_mack_8;
    }

    public void setEncryp_key_mack_8(String encryp_key_mack_8) {
        this.encryp_key_mack_8 = encryp_key_mack_8;
    }

    public String getEncryp_key_trk_8() {
        return encryp_key_trk_8;
    }

    public void setEncryp_key_trk_8(String encryp_key_trk_8) {
        this.encryp_key_trk_8 = encryp_key_trk_8;
    }

    public String getEncryp_key_tmk_8() {
        return encryp_key_tmk_8;
    }

    public void setEncryp_key_tmk_8(String encryp_key_tmk_8) {
        this.encryp_key_tmk_8 = encryp_key_tmk_8;
    }

    /**
     * Set 9 starts at 1808, and its tmk slice ends at 1871, right before the record group.
     */
    public String getEncryp_key_pink_9() {
        return encryp_key_pink_9;
    }

    public void setEncryp_key_pink_9(String encryp_key_pink_9) {
        this.encryp_key_pink_9 = encryp_key_pink_9;
    }

    public String getEncryp_key_mack_9() {
        return encryp_key_mack_9;
    }

    public void setEncryp_key_mack_9(String encryp_key_mack_9) {
        this.encryp_key_mack_9 = encryp_key_mack_9;
    }

    public String getEncryp_key_trk_9() {
        return encryp_key_trk_9;
    }

    public void setEncryp_key_trk_9(String encryp_key_trk_9) {
        this.encryp_key_trk_9 = encryp_key_trk_9;
    }

    public String getEncryp_key_tmk_9() {
        return encryp_key_tmk_9;
    }

    public void setEncryp_key_tmk_9(String encryp_key_tmk_9) {
        this.encryp_key_tmk_9 = encryp_key_tmk_9;
    }

    /**
     * Returns the list held by this object itself, so any change a caller makes to it or to its
     * arrays is seen by later reads here.
     */
    public ArrayList<String[]> getDukpt_group() {
        return dukpt_group;
    }

    /**
     * Stores the given reference as it is; parseData passes in a list that it builds and does not
     * keep.
     */
    public void setDukpt_group(ArrayList<String[]> dukpt_group) {
        this.dukpt_group = dukpt_group;
    }

    /**
     * Bytes 2628 to 2651, 24 bytes rather than 16.
     */
    public String getEncryp_key_pink_10() {
        return encryp_key_pink_10;
    }

    public void setEncryp_key_pink_10(String encryp_key_pink_10) {
        this.encryp_key_pink_10 = encryp_key_pink_10;
    }

    public String getEncryp_key_mack_10() {
        return encryp_key_mack_10;
    }

    public void setEncryp_key_mack_10(String encryp_key_mack_10) {
        this.encryp_key_mack_10 = encryp_key_mack_10;
    }

    public String getEncryp_key_trk_10() {
        return encryp_key_trk_10;
    }

    public void setEncryp_key_trk_10(String encryp_key_trk_10) {
        this.encryp_key_trk_10 = encryp_key_trk_10;
    }

    /**
     * Bytes 2700 to 2723, the last slice before the length byte.
     */
    public String getEncryp_key_tmk_10() {
        return encryp_key_tmk_10;
    }

    public void setEncryp_key_tmk_10(String encryp_key_tmk_10) {
        this.encryp_key_tmk_10 = encryp_key_tmk_10;
    }

    /**
     * The text of one byte; it does not decide how much of the input goes into encryp_rsa_str.
     */
    public String getEncryp_rsa_str_len() {
        return encryp_rsa_str_len;
    }

    public void setEncryp_rsa_str_len(String encryp_rsa_str_len) {
        this.encryp_rsa_str_len = encryp_rsa_str_len;
    }

    /**
     * Hex text of the last 128 bytes parsed, 2725 to 2852.
     */
    public String getEncryp_rsa_str() {
        return encryp_rsa_str;
    }

    /**
     * Like the other setters, this accepts any value, including one whose length differs from the
     * parsed layout.
     */
    public void setEncryp_rsa_str(String encryp_rsa_str) {
        this.encryp_rsa_str = encryp_rsa_str;
    }


}
