/* Stand-in: a card log record of the terminal's device-SDK service, written from its callers (which only print it). */
package com.gardazo.sdkdevservice.aidl.emv;

/**
 * A transaction log record read from the card; its fields as the service reports them.
 */
public class SDKCardTransLog {
    public String record;

    @Override
    public String toString() {
        return "SDKCardTransLog{" + record + "}";
    }
}
