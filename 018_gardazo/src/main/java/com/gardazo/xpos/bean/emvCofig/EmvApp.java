/*
 * Wraps one EMV application entry held as a hex string, with its AID set separately through
 * setIdentifier. The string is kept as given and is only turned into bytes when getPaddedBytes is
 * called, which places those bytes at the start of a fixed 384-byte block with zero fill after
 * them. getExtraBytes supplies nothing further. The nested EmvAppParams class declares a
 * byte-level layout of terminal and application parameters, each sized by its array length.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigItem;

public class EmvApp implements EmvConfigItem {

    /**
     * Stays null until setIdentifier is called, because the constructor does not set it.
     */
    private String aid;

    private String datas;

    static class EmvAppParams {

        /**
         * 1024 bits divided by 8 gives 128 bytes, the size of issuerCertificate; MAX_KEY_LEN gives
         * the same 128 bytes for secretKey.
         */
        private static final int MAX_CERT_LEN = (1024 / 8);
        private static final int MAX_KEY_LEN = (1024 / 8);
        byte[] tacDenial = new byte[5];
        byte[] tacOnline = new byte[5];
        byte[] tacDefault = new byte[5];
        byte randomSelectionFlag;
        byte velocityCheckFlag;
        byte[] terminalCapabilities = new byte[4];
        byte[] additionalCapabilities = new byte[4];
        byte terminalType;
        byte[] acquirerId = new byte[8];
        byte floorLimitFlag;
        byte onlinePinFlag;
        byte[] transactionAmountLimit = new byte[6];
        byte[] contactlessLimit = new byte[6];
        byte[] cvmRequiredLimit = new byte[6];
        byte[] contactlessFloorLimit = new byte[6];
        byte[] terminalCountryCode = new byte[4];
        byte[] transactionCurrencyCode = new byte[4];
        byte forcedOnlineFlag;
        byte forcedAcceptFlag;
        byte[] transactionReferenceCurrency = new byte[3];
        byte[] merchantNameLocation = new byte[5];
        byte[] merchantId = new byte[16];
        byte merchantCategoryFlag;
        byte[] transactionCurrencyExponent = new byte[2];
        byte paymentSystemFlag;
        byte[] merchantCountryCode = new byte[6];
        byte[] languageCode = new byte[2];
        byte[] merchantNameLocal = new byte[15];

        byte[] terminalIdentifier = new byte[15];

        byte[] issuerCountryCode = new byte[2];

        byte terminalTypeFlag;
        byte[] lowerBoundCode = new byte[2];

        /**
         * Declared without a size, so it stays null, unlike the other arrays, which are created
         * zero-filled.
         */
        byte[] uncategorizedBytes;

        byte[] upperBoundCode = new byte[2];
        byte[] defaultDdol = new byte[8];
        byte[] applicationVersion = new byte[8];
        byte cvmFlag;
        byte statusFlagA;
        byte[] issuerCertificate = new byte[MAX_CERT_LEN];
        byte[] transactionTypeCode = new byte[3];
        byte[] interfaceDeviceSerial = new byte[5];
        byte[] dynamicDataLimit = new byte[6];
        byte[] tacRaw = new byte[8];
        byte paymentSystemIndex;
        byte[] dateBytes = new byte[5];
        byte[] timeBytes = new byte[5];
        byte[] dataTimeBytes = new byte[5];
        byte kernelFlag;
        byte fallbackFlag;
        byte statusFlagB;
        byte statusFlagC;
        byte[] extendedBytes = new byte[82];
        byte[] secretKey = new byte[MAX_KEY_LEN];
        byte statusFlagD;
        byte[] reservedBytes = new byte[123];
        byte statusFlagE;
        byte[] tailBytes = new byte[3];

    }

    @Override
    public void setIdentifier(String identifier) {
        this.aid = identifier;
    }

    public String getDatas() {
        return datas;
    }


    public String getAid() {
        return aid;
    }

    public EmvApp(String serializedNonAscii) {
        // No conversion or length check happens here; each call to getPaddedBytes decodes the
        // stored string again.
        this.datas = serializedNonAscii;
    }

    @Override
    public byte[] getPaddedBytes() {
        // Java zero-fills new arrays, so for 200 hex characters (100 bytes) bytes 100 to 383 stay
        // zero; decoded data longer than 384 bytes makes System.arraycopy throw
        // IndexOutOfBoundsException.
        byte[] paddedBytes = new byte[384];
        byte[] bcdDatas = Util.HexStringToByteArray(datas);
        System.arraycopy(bcdDatas, 0, paddedBytes, 0, bcdDatas.length);
        return paddedBytes;
    }

    @Override
    public byte[] getExtraBytes() {
        // Returns a new empty array rather than null, so callers can read its length without a
        // null check.
        return new byte[0];
    }

    @Override
    public String toString() {
        // Only datas is printed; the AID is left out.
        return "EmvApp{" +
                "datas='" + datas + '\'' +
                '}';
    }

}
