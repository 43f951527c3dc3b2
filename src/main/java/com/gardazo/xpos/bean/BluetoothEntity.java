/*
 * Decodes a hex string into two fixed-width fields, a 20-byte address block and a 20-byte name
 * block, and keeps each as hex text. The constructor logs the input and runs parse once, so both
 * fields are set when construction returns.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

public class BluetoothEntity extends BaseEntity {


    @Override
    public String toString() {
        return LINE_SEP +
                "BTEntity{" + LINE_SEP +
                "bt_addr_info='" + bt_addr_info + '\'' + LINE_SEP +
                ", bt_name_info='" + bt_name_info + '\'' + LINE_SEP +
                '}';
    }

    /**
     * Construction fails with the NullPointerException from parse when info is null or empty.
     */
    public BluetoothEntity(String info) {
        Tip.d("BTEntity" + info);
        parse(info);
    }

    /**
     * @param hexStr 待解析的字符串
     */
    private void parse(String hexStr) {
        if (TextUtils.isEmpty(hexStr)) throw new NullPointerException("param is null");

        byte[] byte_array = Util.HexStringToByteArray(hexStr);
        int index = 0;
        // 1. bt_addr_info
        this.setBtAddrInfo(Util.byteArray2Hex(subBytes(byte_array, index, 20)));
        // Moves past the address block so the name is read from byte offset 20 to 39, making a
        // full payload 40 bytes.
        index += 20;
        // 2. bt_name_info
        this.setBtNameInfo(Util.byteArray2Hex(subBytes(byte_array, index, 20)));

    }

    public String getBtAddrInfo() {
        return bt_addr_info;
    }

    public void setBtAddrInfo(String bt_addr_info) {
        this.bt_addr_info = bt_addr_info;
    }

    public String getBtNameInfo() {
        return bt_name_info;
    }

    public void setBtNameInfo(String bt_name_info) {
        this.bt_name_info = bt_name_info;
    }

    /**
     * 蓝牙信息
     * hex
     */
    private String bt_addr_info;
    private String bt_name_info;


}
