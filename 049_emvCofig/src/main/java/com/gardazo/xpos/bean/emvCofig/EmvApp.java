/*
 * Holds one application entry as hex text made of TLV records that EmvConfigParser joins together,
 * plus the AID that the parser sets afterwards from the group's 9F06 record. The parser first
 * builds the object with the data and then calls setAid, so aid is null until that call.
 * getPaddedData turns the hex into a fixed 384-byte block for consumers of EmvConfigItem, and
 * getExtraData adds no bytes.
 */
package com.gardazo.xpos.bean.emvCofig;

import com.gardazo.xpos.ByteUtils;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigItem;

public class EmvApp implements EmvConfigItem {
    /**
     * Set through setAid after construction. It is "" when the group had no 9F06 line, and
     * toString leaves it out.
     */
    private String aid;

    @Override
    public void setAid(String aid) {
        this.aid = aid;
    }

    /**
     * Continuous hex text of the group's records with no separators between them, such as
     * "9F0607A0000000031010" followed by the next record.
     */
    private String datas;

    public String getDatas() {
        return datas;
    }

    public String getAid() {
        return aid;
    }


    public EmvApp(String datas) {
        this.datas = datas;
    }


    @Override
    public byte[] getPaddedData() {
        // The output is always 384 bytes. Bytes past the decoded data stay zero: if hexToBytes
        // yields 5 bytes, they fill positions 0 to 4 and the other 379 stay zero. Decoded data
        // longer than 384 bytes makes arraycopy throw IndexOutOfBoundsException.
        byte[] bytes = new byte[384];
        byte[] byt = ByteUtils.hexToBytes(datas);
        System.arraycopy(byt, 0, bytes, 0, byt.length);
        return bytes;
    }

    @Override
    public byte[] getExtraData() {
        // Always a new empty array, so this entry carries nothing beyond the padded block.
        return new byte[0];
    }

    @Override
    public String toString() {
        return "EmvApp{" +
                "datas='" + datas + '\'' +
                '}';
    }

    /**
     * Each array field is allocated at its declared length when an instance is created, and the
     * byte fields start at zero.
     */
    static class EmvAppParams {
        private static final int keyBufferSize = 128;
        private static final int recordBufferSize = 128;

        byte[] tacDenial = new byte[5];
        byte[] tacOnline = new byte[5];
        byte[] tacDefault = new byte[5];

        byte transactionCurrencyExponent;
        byte terminalType;

        byte[] terminalCapabilities = new byte[4];
        byte[] additionalCapabilities = new byte[4];

        byte targetPercentage;

        byte[] transactionSequenceCounter = new byte[8];

        byte maxTargetPercentage;
        byte thresholdValueFlag;

        byte[] merchantCategoryCode = new byte[6];
        byte[] merchantIdentifier = new byte[6];
        byte[] acquirerIdentifier = new byte[6];
        byte[] terminalIdentifier = new byte[6];

        byte[] defaultDdol = new byte[4];
        byte[] defaultTdol = new byte[4];

        byte fallbackFlag;

        byte forceOnlineFlag;
        byte[] transactionCurrencyCode = new byte[3];
        byte[] countryCode = new byte[5];
        byte[] applicationVersion = new byte[16];
        byte zeroAmountFlag;
        byte[] issuerCountryCode = new byte[2];
        byte cvmRequiredFlag;
        byte[] referenceCurrencyCode = new byte[6];
        byte[] referenceCurrencyExponent = new byte[2];
        byte[] applicationLabel = new byte[15];
        byte[] applicationPreferredName = new byte[15];
        byte[] issuerCodeTableIndex = new byte[2];
        byte languagePreferenceFlag;
        byte[] transactionTypeCode = new byte[2];
        byte[] pinBypassData;
        byte[] cvmCapability = new byte[2];
        byte[] ifdSerialNumber = new byte[8];
        byte[] dynamicDataSeed = new byte[8];

        byte onlinePinSupported;
        byte offlinePinSupported;

        byte[] caPublicKeyBuffer = new byte[128];

        byte[] transactionDate = new byte[3];

        byte[] amountAuthorized = new byte[5];
        byte[] amountOther = new byte[6];

        byte[] cryptogramBuffer = new byte[8];

        byte trmVersion;

        byte[] tvrBuffer = new byte[5];

        byte[] cvmResultsBuffer = new byte[5];

        byte[] iacTacBuffer = new byte[5];

        byte txnStatusFlag;
        byte txnOutcomeFlag;
        byte pinTryCounter;
        byte riskManagementFlag;

        byte[] dataObjectListBuffer = new byte[82];

        byte[] issuerKeyBuffer = new byte[128];

        byte cdaSupportFlag;

        byte[] issuerPublicKeyCertBuffer = new byte[123];

        byte ddolLength;

        byte[] reservedBuffer = new byte[3];
    }
}
