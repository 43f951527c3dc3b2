/* Stand-in for the host payment framework ("elvevo core"): a chip (EMV) sale, with the reader's TLV data for the payment server. */
package com.elvevo.core;

public class CoreSaleEmv extends CoreSale {
    private String ksn;
    private String tlvString;

    public CoreSaleEmv(CoreSale sale) {
        super(sale);
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }

    @Override
    public String toString() {
        return super.toString() + "{ksn=" + ksn + ", tlv=" + tlvString + "}";
    }
}
