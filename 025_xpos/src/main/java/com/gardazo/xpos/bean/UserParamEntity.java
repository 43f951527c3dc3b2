/*
 * Decodes a hex string of user parameters into 37 string fields. The data is laid out as a
 * one-byte length followed by a fixed-width value, repeated eighteen times, then one trailing
 * status byte. The constructor hands the string to parseBody, which moves a running offset forward
 * by exactly the width just read, so the fields are packed with no gaps and span bytes 0 to 223.
 * The length bytes are stored beside their values but never change how many bytes are read.
 * toString prints every field, and the remaining members are plain accessors.
 */
package com.gardazo.xpos.bean;

import com.gardazo.xpos.HexUtil;

public class UserParamEntity extends BaseEntity {

    /**
     * Each *Len field keeps the single length byte that comes before its value in the data, as hex
     * text rather than a number; callers who want the count must convert it themselves.
     */
    private String pcbIdLen;
    private String pcbId;
    private String posIdLen;
    private String posId;
    private String psamIdLen;
    private String psamId;
    private String bankIdLen;
    private String bankId;
    private String merchantIdLen;
    private String merchantId;
    private String vendorCodeLen;
    private String vendorCode;
    private String trackKsnLen;
    private String trackKsn;
    private String emvKsnLen;
    private String emvKsn;
    private String pinKsnLen;
    private String pinKsn;
    private String trackIpekLen;
    private String trackIpek;
    private String emvIpekLen;
    private String emvIpek;
    private String pinIpekLen;
    private String pinIpek;
    private String reserved1Len;
    private String reserved1Key;
    private String deviceNumberLen;
    private String deviceNumber;
    private String encryptionModeLen;
    /**
     * At two bytes this is the narrowest of the eighteen length-prefixed values.
     */
    private String encryptionMode;
    private String psamNoLen;
    private String psamNo;
    private String transcreditLen;
    private String transcredit;
    private String tscLen;
    private String tsc;
    /**
     * The only field with no length byte in front of it; it is the single byte at offset 223, the
     * last one parseBody reads.
     */
    private String battChargeCtrlStatus;

    @Override
    public String toString() {
        // Prints all 37 fields in the same order parseBody reads them, using lineSeparator from
        // BaseEntity, so a logged dump can be matched against the byte layout from top to bottom.
        return lineSeparator +"USEREntity{" +lineSeparator +
                "user_para_pcb_id_len='" + pcbIdLen + '\'' +lineSeparator +
                ", user_para_pcb_id='" + pcbId + '\'' +lineSeparator +
                ", user_para_pos_id_len='" + posIdLen + '\'' +lineSeparator +
                ", user_para_pos_id='" + posId + '\'' +lineSeparator +
                ", user_para_psam_id_len='" + psamIdLen + '\'' +lineSeparator +
                ", user_para_psam_id='" + psamId + '\'' +lineSeparator +
                ", user_para_bank_id_len='" + bankIdLen + '\'' +lineSeparator +
                ", user_para_bank_id='" + bankId + '\'' +lineSeparator +
                ", user_para_merchant_id_len='" + merchantIdLen + '\'' +lineSeparator +
                ", user_para_merchant_id='" + merchantId + '\'' +lineSeparator +
                ", user_para_vendor_code_len='" + vendorCodeLen + '\'' +lineSeparator +
                ", user_para_vendor_code='" + vendorCode + '\'' +lineSeparator +
                ", user_para_track_ksn_len='" + trackKsnLen + '\'' +lineSeparator +
                ", user_para_track_ksn='" + trackKsn + '\'' +lineSeparator +
                ", user_para_emv_ksn_len='" + emvKsnLen + '\'' +lineSeparator +
                ", user_para_emv_ksn='" + emvKsn + '\'' +lineSeparator +
                ", user_para_pin_ksn_len='" + pinKsnLen + '\'' +lineSeparator +
                ", user_para_pin_ksn='" + pinKsn + '\'' +lineSeparator +
                ", user_para_track_ipek_len='" + trackIpekLen + '\'' +lineSeparator +
                ", user_para_track_ipek='" + trackIpek + '\'' +lineSeparator +
                ", user_para_emv_ipek_len='" + emvIpekLen + '\'' +lineSeparator +
                ", user_para_emv_ipek='" + emvIpek + '\'' +lineSeparator +
                ", user_para_pin_ipek_len='" + pinIpekLen + '\'' +lineSeparator +
                ", user_para_pin_ipek='" + pinIpek + '\'' +lineSeparator +
                ", user_para_reserved1_len='" + reserved1Len + '\'' +lineSeparator +
                ", user_para_reserved1_key='" + reserved1Key + '\'' +lineSeparator +
                ", user_para_device_number_len='" + deviceNumberLen + '\'' +lineSeparator +
                ", user_para_device_number='" + deviceNumber + '\'' +lineSeparator +
                ", user_para_data_encryption_mode_len='" + encryptionModeLen + '\'' +lineSeparator +
                ", user_para_data_encryption_mode='" + encryptionMode + '\'' +lineSeparator +
                ", user_para_psam_no_len='" + psamNoLen + '\'' +lineSeparator +
                ", user_para_psam_no='" + psamNo + '\'' +lineSeparator +
                ", user_para_transcredit_len='" + transcreditLen + '\'' +lineSeparator +
                ", user_para_transcredit='" + transcredit + '\'' +lineSeparator +
                ", user_para_tsc_len='" + tscLen + '\'' +lineSeparator +
                ", user_para_tsc='" + tsc + '\'' +lineSeparator +
                ", user_para_batt_charge_ctrl_status='" + battChargeCtrlStatus + '\'' +lineSeparator +
                '}';
    }

    /**
     * Unlike RtcParamEntity and SysParamEntity, this method has no isEmpty check, so a null or
     * empty param goes straight into HexUtil.hex2ByteArray. Every value width is a fixed constant
     * that the length byte read just before it does not change: if posIdLen holds 06, posId still
     * takes the full 10 bytes, 18 to 27.
     */
    private void parseBody(String param){

        byte[] datas = HexUtil.hex2ByteArray(param);
        int index = 0;
        // The first pair covers bytes 0 to 16: the length byte at 0 and the 16-byte value at 1 to
        // 16.
        setPcbIdLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setPcbId(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        index += 16;
        // posId's length byte is at 17 and its value at 18 to 27; psamId's length byte follows at
        // 28 and its value at 29 to 36.
        setPosIdLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setPosId(HexUtil.byteArray2Hex(subBytes(datas, index, 10)));
        index += 10;
        setPsamIdLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setPsamId(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        // The bankId pair sits at 37 and 38 to 45; the merchantId value after it is 15 bytes, at
        // 47 to 61, behind its length byte at 46.
        setBankIdLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setBankId(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        setMerchantIdLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setMerchantId(HexUtil.byteArray2Hex(subBytes(datas, index, 15)));
        index += 15;
        // The vendorCode pair sits at 62 and 63 to 70.
        setVendorCodeLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setVendorCode(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        // Each of the three KSN values is 10 bytes: track at 72 to 81, EMV at 83 to 92 and PIN at
        // 94 to 103, each behind its own length byte.
        setTrackKsnLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setTrackKsn(HexUtil.byteArray2Hex(subBytes(datas, index, 10)));
        index += 10;
        setEmvKsnLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setEmvKsn(HexUtil.byteArray2Hex(subBytes(datas, index, 10)));
        index += 10;
        setPinKsnLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setPinKsn(HexUtil.byteArray2Hex(subBytes(datas, index, 10)));
        index += 10;
        // The three IPEK values and the reserved key are each 16 bytes: track at 105 to 120, EMV
        // at 122 to 137, PIN at 139 to 154 and reserved at 156 to 171.
        setTrackIpekLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setTrackIpek(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        index += 16;
        setEmvIpekLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setEmvIpek(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        index += 16;
        setPinIpekLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setPinIpek(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        index += 16;
        setReserved1Len(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setReserved1Key(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        index += 16;
        // deviceNumber takes 16 bytes at 173 to 188; the 2-byte encryption mode follows its length
        // byte at 189 and fills 190 and 191.
        setDeviceNumberLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setDeviceNumber(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        index += 16;
        setEncryptionModeLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setEncryptionMode(HexUtil.byteArray2Hex(subBytes(datas, index, 2)));
        index += 2;
        // psamNo is 16 bytes at 193 to 208, transcredit is 8 bytes at 210 to 217, and tsc is 4
        // bytes at 219 to 222.
        setPsamNoLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setPsamNo(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        index += 16;
        setTranscreditLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setTranscredit(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        setTscLen(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));
        index += 1;
        setTsc(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        // After this step the offset is 223, one past the tsc value and the spot where the final
        // status byte sits; bytes beyond 223 are not read.
        index += 4;
        setBattChargeCtrlStatus(HexUtil.byteArray2Hex(subBytes(datas, index, 1)));


    }


    /**
     * Returns the stored hex text, not a parsed length; it need not agree with pcbId, which
     * parseBody reads as 16 bytes whatever this byte says.
     */
    public String getPcbIdLen() {
        return pcbIdLen;
    }

    public void setPcbIdLen(String pcbIdLen) {
        this.pcbIdLen = pcbIdLen;
    }

    public String getPcbId() {
        return pcbId;
    }

    /**
     * Setters accept any string with no width check, so a value set here need not match the width
     * parseBody reads for the field.
     */
    public void setPcbId(String pcbId) {
        this.pcbId = pcbId;
    }

    public String getPosIdLen() {
        return posIdLen;
    }

    public void setPosIdLen(String posIdLen) {
        this.posIdLen = posIdLen;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getPsamIdLen() {
        return psamIdLen;
    }

    public void setPsamIdLen(String psamIdLen) {
        this.psamIdLen = psamIdLen;
    }

    public String getPsamId() {
        return psamId;
    }

    public void setPsamId(String psamId) {
        this.psamId = psamId;
    }

    public String getBankIdLen() {
        return bankIdLen;
    }

    public void setBankIdLen(String bankIdLen) {
        this.bankIdLen = bankIdLen;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getMerchantIdLen() {
        return merchantIdLen;
    }

    public void setMerchantIdLen(String merchantIdLen) {
        this.merchantIdLen = merchantIdLen;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getVendorCodeLen() {
        return vendorCodeLen;
    }

    public void setVendorCodeLen(String vendorCodeLen) {
        this.vendorCodeLen = vendorCodeLen;
    }

    public String getVendorCode() {
        return vendorCode;
    }

    public void setVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
    }

    public String getTrackKsnLen() {
        return trackKsnLen;
    }

    public void setTrackKsnLen(String trackKsnLen) {
        this.trackKsnLen = trackKsnLen;
    }

    public String getTrackKsn() {
        return trackKsn;
    }

    public void setTrackKsn(String trackKsn) {
        this.trackKsn = trackKsn;
    }

    public String getEmvKsnLen() {
        return emvKsnLen;
    }

    public void setEmvKsnLen(String emvKsnLen) {
        this.emvKsnLen = emvKsnLen;
    }

    public String getEmvKsn() {
        return emvKsn;
    }

    public void setEmvKsn(String emvKsn) {
        this.emvKsn = emvKsn;
    }

    public String getPinKsnLen() {
        return pinKsnLen;
    }

    public void setPinKsnLen(String pinKsnLen) {
        this.pinKsnLen = pinKsnLen;
    }

    public String getPinKsn() {
        return pinKsn;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }

    public String getTrackIpekLen() {
        return trackIpekLen;
    }

    public void setTrackIpekLen(String trackIpekLen) {
        this.trackIpekLen = trackIpekLen;
    }

    public String getTrackIpek() {
        return trackIpek;
    }

    public void setTrackIpek(String trackIpek) {
        this.trackIpek = trackIpek;
    }

    public String getEmvIpekLen() {
        return emvIpekLen;
    }

    public void setEmvIpekLen(String emvIpekLen) {
        this.emvIpekLen = emvIpekLen;
    }

    public String getEmvIpek() {
        return emvIpek;
    }

    public void setEmvIpek(String emvIpek) {
        this.emvIpek = emvIpek;
    }

    public String getPinIpekLen() {
        return pinIpekLen;
    }

    public void setPinIpekLen(String pinIpekLen) {
        this.pinIpekLen = pinIpekLen;
    }

    public String getPinIpek() {
        return pinIpek;
    }

    public void setPinIpek(String pinIpek) {
        this.pinIpek = pinIpek;
    }

    public String getReserved1Len() {
        return reserved1Len;
    }

    public void setReserved1Len(String reserved1Len) {
        this.reserved1Len = reserved1Len;
    }

    public String getReserved1Key() {
        return reserved1Key;
    }

    public void setReserved1Key(String reserved1Key) {
        this.reserved1Key = reserved1Key;
    }

    public String getDeviceNumberLen() {
        return deviceNumberLen;
    }

    public void setDeviceNumberLen(String deviceNumberLen) {
        this.deviceNumberLen = deviceNumberLen;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getEncryptionModeLen() {
        return encryptionModeLen;
    }

    public void setEncryptionModeLen(String encryptionModeLen) {
        this.encryptionModeLen = encryptionModeLen;
    }

    public String getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(String encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public String getPsamNoLen() {
        return psamNoLen;
    }

    public void setPsamNoLen(String psamNoLen) {
        this.psamNoLen = psamNoLen;
    }

    public String getPsamNo() {
        return psamNo;
    }

    public void setPsamNo(String psamNo) {
        this.psamNo = psamNo;
    }

    public String getTranscreditLen() {
        return transcreditLen;
    }

    public void setTranscreditLen(String transcreditLen) {
        this.transcreditLen = transcreditLen;
    }

    public String getTranscredit() {
        return transcredit;
    }

    public void setTranscredit(String transcredit) {
        this.transcredit = transcredit;
    }

    public String getTscLen() {
        return tscLen;
    }

    public void setTscLen(String tscLen) {
        this.tscLen = tscLen;
    }

    public String getTsc() {
        return tsc;
    }

    public void setTsc(String tsc) {
        this.tsc = tsc;
    }

    /**
     * A single status byte in hex form; parseBody reads it last.
     */
    public String getBattChargeCtrlStatus() {
        return battChargeCtrlStatus;
    }

    public void setBattChargeCtrlStatus(String battChargeCtrlStatus) {
        this.battChargeCtrlStatus = battChargeCtrlStatus;
    }

    /**
     * Parsing runs inside the constructor and nothing is logged, so an exception raised while
     * decoding leaves the constructor and no instance is returned.
     */
    public UserParamEntity(String param) {
        parseBody(param);
    }
}
