/*
 * Contract for parsed records: identifier setter, payload bytes, footer bytes.
 */
package com.gardazo.xpos.bean.emvCofig.inter;

public interface EmvRecord {
    String AID_TAG = "9F06";

    void setIdentifier(String identifier);

    byte[] getPaddedData();

    byte[] getTlvFooter();
}
