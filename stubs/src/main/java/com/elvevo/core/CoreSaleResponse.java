/* Stand-in for the host payment framework ("elvevo core"): the payment server's reply to a sale. */
package com.elvevo.core;

public class CoreSaleResponse extends CoreResponse {
    /** The card issuer's authentication data (EMV tag 91) as hex, or null. */
    private final String issuerAuthenticationData;

    public CoreSaleResponse(String responseCode, String issuerAuthenticationData) {
        super(responseCode);
        this.issuerAuthenticationData = issuerAuthenticationData;
    }

    public String getIssuerAuthenticationData() {
        return issuerAuthenticationData;
    }

    @Override
    public String toString() {
        return "CoreSaleResponse{responseCode=" + getResponseCode() + ", issuerAuthenticationData=" + issuerAuthenticationData + "}";
    }
}
