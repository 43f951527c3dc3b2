/* Stand-in for the host payment framework ("elvevo core"): a reply of the payment server. */
package com.elvevo.core;

public class CoreResponse {
    /** The server's two-character response code; "00" is approved. */
    private final String responseCode;

    public CoreResponse(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public boolean isApproved() {
        return "00".equals(responseCode);
    }
}
