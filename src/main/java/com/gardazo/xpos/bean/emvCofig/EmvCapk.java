/*
 * Holds one CAPK section of the EMV config as joined TLV hex text and returns it as a zero-padded
 * 384-byte block, the same way EmvApp does. The identifier passed to setAid is kept as RID and
 * read back through getRid.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.inter.EmvItem;

public class EmvCapk implements EmvItem {
    /**
     * Fixed-length byte layout; modulus is sized by MAX_CAPK_LEN and the other arrays by literal
     * lengths.
     */
    static class CapkRecord {
        private static final int MAX_CAPK_LEN = 248;
        /**
         * CA公钥模数
         */
        byte[] modulus = new byte[MAX_CAPK_LEN];
        /**
         * CA公钥索引
         */
        byte index;
        /**
         * CA公钥指数
         */
        byte[] exponent = new byte[3];
        /**
         * CA公钥验证和
         */
        byte[] checksum = new byte[20];
        /**
         * CA公钥过期日期
         */
        byte[] expiryDate = new byte[4];
        /**
         * 生效日期
         */
        byte[] validFrom = new byte[5];
        /**
         * 算法指标
         */
        byte algorithmIndicator;

        /**
         * 哈希算法指标
         */
        byte hashAlgorithm;
        /**
         * 模长
         */
        byte keyLengthIndicator;
        /**
         * 保留
         */
        byte reserved;
        byte[] serialNumber = new byte[3];
    }

    private String datas;
    private String RID;

    public EmvCapk(String datas) {
        this.datas = datas;
    }

    @Override
    public byte[] getPaddedData() {
        // Converted data longer than 384 bytes makes System.arraycopy throw.
        byte[] bytes = new byte[384];
        byte[] byt = Util.HexStringToByteArray(this.datas);
        System.arraycopy(byt, 0, bytes, 0, byt.length);
        return bytes;
    }

    @Override
    public byte[] getExtraData() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "EmvCapk{" +
                "datas='" + datas + '\'' +
                '}';
    }

    /**
     * The parser passes the value of this section's 9F06 entry, or an empty string when there is
     * none.
     */
    @Override
    public void setAid(String RID) {
        this.RID = RID;
    }

    public String getDatas() {
        return datas;
    }

    public String getRid() {
        return RID;
    }
}
