/*
 * Holds one application record from the config parser: its concatenated TLV hex text and the
 * identifier taken from its 9F06 entry. getPaddedData turns the hex into bytes placed at the start
 * of a fixed 384-byte array, and getTlvFooter adds no bytes. The nested AppTemplate only declares
 * fixed-size byte fields and holds no logic.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.HexUtil;
import com.gardazo.xpos.bean.emvCofig.inter.EmvRecord;

public class EmvApp implements EmvRecord {
    /**
     * Set after construction by setIdentifier; the parser passes the text after a 9F06 tag and its
     * length, or an empty string when the record has none.
     */
    private String aid;
    private String datas;

    @Override
    public void setIdentifier(String aid) {
        this.aid = aid;
    }

    public String getDatas() {
        return datas;
    }

    public String getAid() {
        return aid;
    }

    public EmvApp(String datas) {
        this.datas = datas;
    }

    /**
     * Decoded data starts at index 0 and the rest stays zero, e.g. 100 decoded bytes fill indexes
     * 0–99 and leave 100–383 zero; more than 384 decoded bytes make System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    @Override
    public byte[] getPaddedData() {
        byte[] bytes = new byte[384];
        byte[] byt = HexUtil.hexToBytes(datas);
        System.arraycopy(byt, 0, bytes, 0, byt.length);
        return bytes;
    }

    /**
     * No footer: callers get an empty array, never null.
     */
    @Override
    public byte[] getTlvFooter() {
        return new byte[0];
    }

    /**
     * Only datas is printed; the identifier is left out.
     */
    @Override
    public String toString() {
        return "EmvApp{" +
                "datas='" + datas + '\'' +
                '}';
    }

    /**
     * Fixed-size byte layout; KEY_SIZE_MAX gives caPublicKey and issuerPkRemainder 128 bytes each.
     */
    static class AppTemplate {
        private static final int KEY_SIZE_MAX = 0x80;
        private static final int KEY_BUFFER_SIZE = 0x80;
        byte[] tacDenial = new byte[5];
        byte[] tacOnline = new byte[5];
        byte[] tacDefault = new byte[5];
        byte terminalType;
        byte floorLimitCheck;
        byte[] thresholdValue = new byte[4];
        byte[] acquirerId = new byte[4];
        byte transactionCurrencyExp;
        byte[] merchantCategory = new byte[8];
        byte referenceCurrencyExp;
        byte countryCodeIndex;
        byte[] transactionCurrencyCode = new byte[6];
        byte[] referenceCurrencyCode = new byte[6];
        byte[] countryCode = new byte[6];
        byte[] merchantNameLoc = new byte[6];
        byte[] amountAuth = new byte[4];
        byte[] amountOther = new byte[4];
        byte defaultTdolLen;
        byte defaultDdolLen;
        byte[] tdolBytes = new byte[3];
        byte[] ddolBytes = new byte[5];
        byte[] merchantIdentifier = new byte[16];
        byte adviceEnabled;
        byte[] serviceCode = new byte[2];
        byte cvmLimit;
        byte[] terminalId = new byte[6];
        byte[] issuerCodeTableIndex = new byte[2];
        byte[] cardholderName = new byte[15];
        byte[] merchantLocation = new byte[15];
        byte[] transactionCategory = new byte[2];
        byte ecTtlFlag;
        byte[] paymentCountryIndex = new byte[2];
        /**
         * Unlike the other arrays this one has no initializer, so it is null until assigned.
         */
        byte[] extraData;
        byte[] forcedOnlineFlag = new byte[2];
        byte[] dynamicAuthData = new byte[8];
        byte[] iccSerial = new byte[8];
        byte ecThreshold;
        byte ecTerminalRiskFlag;
        byte[] caPublicKey = new byte[KEY_SIZE_MAX];
        byte[] transactionDate = new byte[3];
        byte[] transactionTime = new byte[5];
        byte[] kernelConfig = new byte[6];
        byte[] ksn = new byte[8];
        byte tvrSettings;
        byte[] fciTemplate = new byte[5];
        byte[] appPriorityIndicator = new byte[5];
        byte[] dfName = new byte[5];
        byte tacFlags;
        byte cdolFlag;
        byte pinBypassFlag;
        byte ocdLength;
        byte[] signedStaticData = new byte[0x52]; // 82 bytes
        byte[] issuerPkRemainder = new byte[KEY_SIZE_MAX];
        byte cvmMethodFlag;
        byte[] cdol1Data = new byte[123];
        byte cdol2Flag;
        byte[] terminalCountry = new byte[3];
    }
}
