/*
 * Holds one application section of the EMV config as the joined TLV hex text built by
 * EmvConfigParser, plus the value cut from its 9F06 entry. getPaddedData turns that text into a
 * fixed 384-byte block, and getExtraData always returns an empty array.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.inter.EmvItem;

public class EmvApp implements EmvItem {
    /**
     * Joined TLV hex entries, for example DF01020102 for a single entry; set only in the
     * constructor.
     */
    private String datas;
    /**
     * Null until setAid is called; buildEntry always calls it, passing an empty string when the
     * section has no 9F06 entry.
     */
    private String aid;

    public EmvApp(String datas) {
        this.datas = datas;
    }

    @Override
    public byte[] getPaddedData() {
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
        return "EmvApp{" +
                "datas='" + datas + '\'' +
                '}';
    }

    @Override
    public void setAid(String AID) {
        this.aid = AID;
    }

    public String getDatas() {
        return datas;
    }

    public String getAid() {
        return aid;
    }


    // EMV应用参数记录结构
    static class EmvAppRecord {
        /**
         * Sets the length of both issuerPublicKey and iccPublicKey.
         */
        private static final int MODULUS_SIZE = 128;
        private static final int KEY_SIZE = 128;

        byte[] tacDenial = new byte[5];
        byte[] tacOnline = new byte[5];
        byte[] tacDefault = new byte[5];
        byte ecSupport;
        byte ppSupport;
        byte[] amountLimit = new byte[4]; // 事务金额限制
        byte[] thresholdValue = new byte[4]; // 阈值
        byte targetPercent; // 目标百分比
        byte[] dynamicData = new byte[8]; // 动态数据
        byte maxTargetPercent; // 最大目标百分比
        byte floorLimitCheck; //地板限检查
        byte[] terminalCapabilities = new byte[6];
        byte[] additionalCapabilities = new byte[6];
        byte[] transactionAmount = new byte[6];
        byte[] otherAmount = new byte[6];
        byte[] terminalCountryCode = new byte[4];
        byte[] transactionCurrencyCode = new byte[4];
        byte transactionType; // 交易类型
        byte transactionCurrencyExponent;
        byte[] transactionDate = new byte[3]; // 交易日期
        byte[] unpredictableNumber = new byte[5];
        byte[] merchantIdentifier = new byte[16];
        byte merchantCategory; //商户分类码
        byte[] acquirerId = new byte[2]; // 收单行识别码
        byte terminalType; //终端类型
        byte[] terminalId = new byte[6]; // 终端识别码
        byte[] merchantNameLength = new byte[2];
        byte[] merchantName = new byte[15]; // 商户名称
        byte[] terminalName = new byte[15];
        byte[] ifdSerial = new byte[2]; //接口设备序列号
        byte kernelVersion; //内核版本
        byte[] tagListLength = new byte[2];
        /**
         * Unlike the other arrays it gets no allocation, so it stays null until assigned.
         */
        byte[] tagList;

        byte[] dataLength = new byte[2];
        byte[] pinData = new byte[8]; //联机pin数据
        byte[] ksnData = new byte[8]; //联机ksn数据
        byte pinEntryMode;
        byte pinBypass;

        byte[] issuerPublicKey = new byte[MODULUS_SIZE];  //发卡行公钥
        byte[] exponentValue = new byte[3];
        byte[] cvmResults = new byte[5];
        byte[] issuerAuthData = new byte[6];
        byte[] cryptogram = new byte[8];
        byte cryptogramType;
        byte[] atc = new byte[5];
        byte[] iacDefault = new byte[5];
        byte[] iacDenial = new byte[5];
        byte reserved1;
        byte reserved2;
        byte reserved3;
        byte reserved4;
        byte[] cardPublicKey = new byte[82];
        byte[] iccPublicKey = new byte[MODULUS_SIZE];
        byte cdolFlag;
        byte[] cdolData = new byte[123];  // CDOL 数据
        byte pdolFlag; // PDOL标志

        byte[] pdolData = new byte[3];
    }
}
