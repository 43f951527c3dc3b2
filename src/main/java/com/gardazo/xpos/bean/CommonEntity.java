/*
 * Decodes a terminal parameter record, given as a hex string, into sixteen fields. Each field is
 * cut at a fixed byte offset and width and kept as hex text. The constructor logs a tag and calls
 * parse once. Parse walks the byte array in order with a running index, so each field's position
 * depends on the widths of the fields before it. The getters and setters only read and write the
 * fields, and toString lists all of them.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

/**
 * 终端参数信息
 */
public class CommonEntity extends BaseEntity {


    /**
     * The output contains every field value, including tdeskey and pos_admin_key, each starting on
     * its own line after LINE_SEP.
     */
    @Override
    public String toString() {
        return LINE_SEP +
                "COMMONEntity{" + LINE_SEP +
                "tdeskey='" + tdeskey + '\'' + LINE_SEP +
                ", emvcfg_app_addr='" + emvcfg_app_addr + '\'' + LINE_SEP +
                ", emvcfg_app_size='" + emvcfg_app_size + '\'' + LINE_SEP +
                ", emvcfg_capk_addr='" + emvcfg_capk_addr + '\'' + LINE_SEP +
                ", emvcfg_capk_size='" + emvcfg_capk_size + '\'' + LINE_SEP +
                ", disp_welcome_info='" + disp_welcome_info + '\'' + LINE_SEP +
                ", lang_id='" + lang_id + '\'' + LINE_SEP +
                ", bt_type='" + bt_type + '\'' + LINE_SEP +
                ", money_type='" + money_type + '\'' + LINE_SEP +
                ", password_len='" + password_len + '\'' + LINE_SEP +
                ", upd_flag='" + upd_flag + '\'' + LINE_SEP +
                ", posid_begin='" + posid_begin + '\'' + LINE_SEP +
                ", posid_end='" + posid_end + '\'' + LINE_SEP +
                ", mcu_type='" + mcu_type + '\'' + LINE_SEP +
                ", flash_error_record='" + flash_error_record + '\'' + LINE_SEP +
                ", pos_admin_key='" + pos_admin_key + '\'' + LINE_SEP +
                '}';
    }

    /**
     * When info is null or empty, parse throws a NullPointerException, so the constructor fails
     * and no entity is returned.
     */
    public CommonEntity(String info) {
        // the raw payload carries key material, so only the tag is logged
        Tip.d("COMMONEntity");
        parse(info);
    }

    /**
     * @param hexStr 待解析的字符串
     */
    private void parse(String hexStr) {
        // TextUtils.isEmpty is true for both null and "", and both cases raise the same
        // NullPointerException with the same message.
        if (TextUtils.isEmpty(hexStr)) throw new NullPointerException("param is null");

        // Every offset and width below counts bytes of this decoded array, not characters of the
        // input string.
        byte[] byte_array = Util.HexStringToByteArray(hexStr);
        int index = 0;
        // 1. tdeskey
        this.setTdeskey(Util.byteArray2Hex(subBytes(byte_array, index, 16)));
        index += 16;
        // 2. emvcfg_app_addr
        this.setEmvcfgAppAddr(Util.byteArray2Hex(subBytes(byte_array, index, 4)));
        index += 4;
        // 3. emvcfg_app_size
        this.setEmvcfgAppSize(Util.byteArray2Hex(subBytes(byte_array, index, 4)));
        index += 4;
        // 4. emvcfg_capk_addr
        this.setEmvcfgCapkAddr(Util.byteArray2Hex(subBytes(byte_array, index, 4)));
        index += 4;
        // 5. emvcfg_capk_size (the 4 bytes after it are skipped)
        this.setEmvcfgCapkSize(Util.byteArray2Hex(subBytes(byte_array, index, 4)));
        // Advancing by 8 rather than 4 moves index from 28 to 36, so the 64-byte welcome field
        // occupies bytes 36 to 99.
        index += 8;
        // 6. disp_welcome_info
        this.setDispWelcomeInfo(Util.byteArray2Hex(subBytes(byte_array, index, 64)));
        index += 64;
        // 7. lang_id
        this.setLangId(Util.byteArray2Hex(subBytes(byte_array, index, 1)));
        index += 1;
        // 8. bt_type
        this.setBtType(Util.byteArray2Hex(subBytes(byte_array, index, 1)));
        index += 1;
        // 9. money_type
        this.setMoneyType(Util.byteArray2Hex(subBytes(byte_array, index, 1)));
        index += 1;
        // 10. password_len
        this.setPasswordLen(Util.byteArray2Hex(subBytes(byte_array, index, 1)));
        index += 1;
        // 11. upd_flag
        this.setUpdFlag(Util.byteArray2Hex(subBytes(byte_array, index, 4)));
        index += 4;
        // 12. posid_begin
        this.setPosidBegin(Util.byteArray2Hex(subBytes(byte_array, index, 10)));
        index += 10;
        // 13. posid_end
        this.setPosidEnd(Util.byteArray2Hex(subBytes(byte_array, index, 10)));
        index += 10;
        // 14. mcu_type
        this.setMcuType(Util.byteArray2Hex(subBytes(byte_array, index, 1)));
        index += 1;
        // 15. flash_error_record
        this.setFlashErrorRecord(Util.byteArray2Hex(subBytes(byte_array, index, 37)));
        index += 37;
        // 16. pos_admin_key
        this.setPosAdminKey(Util.byteArray2Hex(subBytes(byte_array, index, 8)));
    }

    /**
     * 终端参数
     * hex
     */

    private String tdeskey;
    /**
     * This field and the others in the list, like tdeskey above, hold the hex text that
     * Util.byteArray2Hex produced from each slice. They keep Java's default null until parse
     * assigns them.
     */
    private String emvcfg_app_addr;
    private String emvcfg_app_size;
    private String emvcfg_capk_addr;
    private String emvcfg_capk_size;
    private String disp_welcome_info;
    private String lang_id;
    private String bt_type;
    private String money_type;
    private String password_len;
    private String upd_flag;
    private String posid_begin;
    private String posid_end;
    private String mcu_type;
    private String flash_error_record;
    private String pos_admin_key;

    /**
     * The accessors below neither decode nor check the hex text. A setter can replace a parsed
     * value with any string, including null, and toString will print whatever is stored.
     */
    public String getTdeskey() {
        return tdeskey;
    }

    public void setTdeskey(String tdeskey) {
        this.tdeskey = tdeskey;
    }

    public String getEmvcfgAppAddr() {
        return emvcfg_app_addr;
    }

    public void setEmvcfgAppAddr(String emvcfg_app_addr) {
        this.emvcfg_app_addr = emvcfg_app_addr;
    }

    public String getEmvcfgAppSize() {
        return emvcfg_app_size;
    }

    public void setEmvcfgAppSize(String emvcfg_app_size) {
        this.emvcfg_app_size = emvcfg_app_size;
    }

    public String getEmvcfgCapkAddr() {
        return emvcfg_capk_addr;
    }

    public void setEmvcfgCapkAddr(String emvcfg_capk_addr) {
        this.emvcfg_capk_addr = emvcfg_capk_addr;
    }

    public String getEmvcfgCapkSize() {
        return emvcfg_capk_size;
    }

    public void setEmvcfgCapkSize(String emvcfg_capk_size) {
        this.emvcfg_capk_size = emvcfg_capk_size;
    }

    public String getDispWelcomeInfo() {
        return disp_welcome_info;
    }

    public void setDispWelcomeInfo(String disp_welcome_info) {
        this.disp_welcome_info = disp_welcome_info;
    }

    public String getLangId() {
        return lang_id;
    }

    public void setLangId(String lang_id) {
        this.lang_id = lang_id;
    }

    public String getBtType() {
        return bt_type;
    }

    public void setBtType(String bt_type) {
        this.bt_type = bt_type;
    }

    public String getMoneyType() {
        return money_type;
    }

    public void setMoneyType(String money_type) {
        this.money_type = money_type;
    }

    public String getPasswordLen() {
        return password_len;
    }

    public void setPasswordLen(String password_len) {
        this.password_len = password_len;
    }

    public String getUpdFlag() {
        return upd_flag;
    }

    public void setUpdFlag(String upd_flag) {
        this.upd_flag = upd_flag;
    }

    public String getPosidBegin() {
        return posid_begin;
    }

    public void setPosidBegin(String posid_begin) {
        this.posid_begin = posid_begin;
    }

    public String getPosidEnd() {
        return posid_end;
    }

    public void setPosidEnd(String posid_end) {
        this.posid_end = posid_end;
    }

    public String getMcuType() {
        return mcu_type;
    }

    public void setMcuType(String mcu_type) {
        this.mcu_type = mcu_type;
    }

    public String getFlashErrorRecord() {
        return flash_error_record;
    }

    public void setFlashErrorRecord(String flash_error_record) {
        this.flash_error_record = flash_error_record;
    }

    public String getPosAdminKey() {
        return pos_admin_key;
    }

    /**
     * Reassigning pos_admin_key changes only this object's field. Nothing is written back to the
     * hex string the entity was built from.
     */
    public void setPosAdminKey(String pos_admin_key) {
        this.pos_admin_key = pos_admin_key;
    }

}
