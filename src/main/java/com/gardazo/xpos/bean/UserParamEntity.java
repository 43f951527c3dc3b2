/*
 * Decodes a user parameter block, given as a hex string, into hex-string fields in a
 * length-prefixed layout. Each value is preceded by one length byte, and both are stored, the
 * length byte as its own hex string. parse reads with fixed widths and a running offset pos, so
 * the stored length bytes are kept for display but never decide how much is read. Changing a width
 * means changing that field's pos step too, or every later field shifts. The block spans 224
 * bytes, and toString prints each length and value pair on its own line.
 */
package com.gardazo.xpos.bean;

import com.gardazo.xpos.Util;

/**
 * Extends BaseEntity for subBytes and newLine, both used here without being defined in this class.
 */
public class UserParamEntity extends BaseEntity {
    /**
     * Hex text of the one-byte prefix read at offset 0, kept as text rather than converted to a
     * number.
     */
    private String pcbIdLen;

    /**
     * Each accessor reads or replaces one string and touches nothing else. Replacing a value does
     * not update its paired length field, so keep both consistent if both are printed.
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

    public String getDataEncryptionModeLen() {
        return dataEncryptionModeLen;
    }

    public void setDataEncryptionModeLen(String dataEncryptionModeLen) {
        this.dataEncryptionModeLen = dataEncryptionModeLen;
    }

    public String getDataEncryptionMode() {
        return dataEncryptionMode;
    }

    public void setDataEncryptionMode(String dataEncryptionMode) {
        this.dataEncryptionMode = dataEncryptionMode;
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

    public String getBattChargeCtrlStatus() {
        return battChargeCtrlStatus;
    }

    public void setBattChargeCtrlStatus(String battChargeCtrlStatus) {
        this.battChargeCtrlStatus = battChargeCtrlStatus;
    }

    /**
     * Declared in read order, alternating a ...Len field that holds a prefix byte's hex text with
     * the value it precedes; battChargeCtrlStatus at the end is the one unpaired field.
     */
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
    private String dataEncryptionModeLen;
    private String dataEncryptionMode;
    private String psamNoLen;
    private String psamNo;
    private String transcreditLen;
    private String transcredit;
    private String tscLen;
    private String tsc;
    /**
     * Read from offset 223, the last byte of the block.
     */
    private String battChargeCtrlStatus;


    // 每个字段前有1字节长度
    private void parse(String param) {
        // Unlike the other parameter parsers, this one runs no emptiness check before conversion.
        // Each step reads a length byte and advances pos by one, then reads a fixed-width value
        // and advances by that width.
        byte[] bytes = Util.HexStringToByteArray(param);
        int pos = 0;
        setPcbIdLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The PCB id is the first value, 16 bytes at 1 to 16, so the position id prefix sits at
        // 17.
        setPcbId(Util.byteArray2Hex(subBytes(bytes, pos, 16)));
        pos += 16;
        setPosIdLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The position id spans 18 to 27; the PSAM id prefix follows at 28, with its 8-byte value
        // at 29 to 36.
        setPosId(Util.byteArray2Hex(subBytes(bytes, pos, 10)));
        pos += 10;
        setPsamIdLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setPsamId(Util.byteArray2Hex(subBytes(bytes, pos, 8)));
        pos += 8;
        setBankIdLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The bank id is 8 bytes at 38 to 45, after its prefix at 37; the merchant id prefix
        // follows at 46.
        setBankId(Util.byteArray2Hex(subBytes(bytes, pos, 8)));
        pos += 8;
        setMerchantIdLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The merchant id is the only 15-byte value, so the vendor code length byte lands at the
        // odd offset 62 and the vendor code takes 63 to 70.
        setMerchantId(Util.byteArray2Hex(subBytes(bytes, pos, 15)));
        pos += 15;
        setVendorCodeLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setVendorCode(Util.byteArray2Hex(subBytes(bytes, pos, 8)));
        pos += 8;
        // The three KSN values are 10 bytes each, each right after its prefix byte: track at 72 to
        // 81, EMV at 83 to 92 and PIN at 94 to 103. The IPEK section therefore starts at 104.
        setTrackKsnLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setTrackKsn(Util.byteArray2Hex(subBytes(bytes, pos, 10)));
        pos += 10;
        setEmvKsnLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setEmvKsn(Util.byteArray2Hex(subBytes(bytes, pos, 10)));
        pos += 10;
        setPinKsnLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setPinKsn(Util.byteArray2Hex(subBytes(bytes, pos, 10)));
        pos += 10;
        // The IPEK values and the reserved key are 16 bytes each, which puts their prefixes at
        // 104, 121, 138 and 155 and moves the device number prefix to 172.
        setTrackIpekLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setTrackIpek(Util.byteArray2Hex(subBytes(bytes, pos, 16)));
        pos += 16;
        setEmvIpekLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setEmvIpek(Util.byteArray2Hex(subBytes(bytes, pos, 16)));
        pos += 16;
        setPinIpekLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setPinIpek(Util.byteArray2Hex(subBytes(bytes, pos, 16)));
        pos += 16;
        setReserved1Len(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The reserved key at 156 to 171 is read like the IPEK values, 16 bytes after its prefix
        // at 155.
        setReserved1Key(Util.byteArray2Hex(subBytes(bytes, pos, 16)));
        pos += 16;
        setDeviceNumberLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The device number takes 173 to 188, then the encryption mode prefix sits at 189.
        setDeviceNumber(Util.byteArray2Hex(subBytes(bytes, pos, 16)));
        pos += 16;
        setDataEncryptionModeLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The encryption mode value is only 2 bytes, at 190 and 191, so the PSAM number prefix
        // follows at 192.
        setDataEncryptionMode(Util.byteArray2Hex(subBytes(bytes, pos, 2)));
        pos += 2;
        setPsamNoLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The PSAM number takes 193 to 208; the transaction credit prefix follows at 209, with an
        // 8-byte value at 210.
        setPsamNo(Util.byteArray2Hex(subBytes(bytes, pos, 16)));
        pos += 16;
        setTranscreditLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        setTranscredit(Util.byteArray2Hex(subBytes(bytes, pos, 8)));
        pos += 8;
        setTscLen(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
        pos++;
        // The 4-byte TSC value at 219 to 222 is the last length-prefixed field.
        setTsc(Util.byteArray2Hex(subBytes(bytes, pos, 4)));
        pos += 4;
        // No pos advance follows because nothing is read after this byte; a field added after it
        // would need pos += 1 first.
        setBattChargeCtrlStatus(Util.byteArray2Hex(subBytes(bytes, pos, 1)));
    }

    /**
     * Prints every length and value pair in parse order, each preceded by the inherited newLine,
     * under keys that echo the block's field names.
     */
    @Override
    public String toString() {
        return newLine + "USEREntity{" +
                newLine + "user_para_pcb_id_len='" + pcbIdLen + '\'' +
                newLine + ", user_para_pcb_id='" + pcbId + '\'' +
                newLine + ", user_para_pos_id_len='" + posIdLen + '\'' +
                newLine + ", user_para_pos_id='" + posId + '\'' +
                newLine + ", user_para_psam_id_len='" + psamIdLen + '\'' +
                newLine + ", user_para_psam_id='" + psamId + '\'' +
                newLine + ", user_para_bank_id_len='" + bankIdLen + '\'' +
                newLine + ", user_para_bank_id='" + bankId + '\'' +
                newLine + ", user_para_merchant_id_len='" + merchantIdLen + '\'' +
                newLine + ", user_para_merchant_id='" + merchantId + '\'' +
                newLine + ", user_para_vendor_code_len='" + vendorCodeLen + '\'' +
                newLine + ", user_para_vendor_code='" + vendorCode + '\'' +
                newLine + ", user_para_track_ksn_len='" + trackKsnLen + '\'' +
                newLine + ", user_para_track_ksn='" + trackKsn + '\'' +
                newLine + ", user_para_emv_ksn_len='" + emvKsnLen + '\'' +
                newLine + ", user_para_emv_ksn='" + emvKsn + '\'' +
                newLine + ", user_para_pin_ksn_len='" + pinKsnLen + '\'' +
                newLine + ", user_para_pin_ksn='" + pinKsn + '\'' +
                newLine + ", user_para_track_ipek_len='" + trackIpekLen + '\'' +
                newLine + ", user_para_track_ipek='" + trackIpek + '\'' +
                newLine + ", user_para_emv_ipek_len='" + emvIpekLen + '\'' +
                newLine + ", user_para_emv_ipek='" + emvIpek + '\'' +
                newLine + ", user_para_pin_ipek_len='" + pinIpekLen + '\'' +
                newLine + ", user_para_pin_ipek='" + pinIpek + '\'' +
                newLine + ", user_para_reserved1_len='" + reserved1Len + '\'' +
                newLine + ", user_para_reserved1_key='" + reserved1Key + '\'' +
                newLine + ", user_para_device_number_len='" + deviceNumberLen + '\'' +
                newLine + ", user_para_device_number='" + deviceNumber + '\'' +
                newLine + ", user_para_data_encryption_mode_len='" + dataEncryptionModeLen + '\'' +
                newLine + ", user_para_data_encryption_mode='" + dataEncryptionMode + '\'' +
                newLine + ", user_para_psam_no_len='" + psamNoLen + '\'' +
                newLine + ", user_para_psam_no='" + psamNo + '\'' +
                newLine + ", user_para_transcredit_len='" + transcreditLen + '\'' +
                newLine + ", user_para_transcredit='" + transcredit + '\'' +
                newLine + ", user_para_tsc_len='" + tscLen + '\'' +
                newLine + ", user_para_tsc='" + tsc + '\'' +
                newLine + ", user_para_batt_charge_ctrl_status='" + battChargeCtrlStatus + '\'' +
                newLine + '}';
    }


    /**
     * Parses at once, with no logging or emptiness check, so every field is set from the input
     * unless conversion or subBytes throws.
     */
    public UserParamEntity(String param) {
        parse(param);
    }
}
