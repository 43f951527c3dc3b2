/* Stand-in for the host payment framework ("elvevo core"): a swiped (magnetic stripe) sale, with the reader's encrypted track data. */
package com.elvevo.core;

public class CoreSaleTrack extends CoreSale {
    private String ksn;
    private String encryptedTrackData;

    public CoreSaleTrack(CoreSale sale) {
        super(sale);
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    @Override
    public String toString() {
        return super.toString() + "{ksn=" + ksn + ", encryptedTrack=" + encryptedTrackData + "}";
    }
}
