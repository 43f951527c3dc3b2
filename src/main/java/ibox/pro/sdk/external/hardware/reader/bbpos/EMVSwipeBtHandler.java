/*
 * Makes the Bluetooth EMV and swipe reader a WisePad handler with contactless input switched off.
 * setAcceptNFC ignores its argument and isNFCSupported reports false, while everything else is
 * inherited.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class EMVSwipeBtHandler extends WisePadReaderHandler {
    private static final String LogTag = "EMVSwipeBT";

    public EMVSwipeBtHandler(Context context, String address, ReaderListener listener) {
        super(context, address, listener);
    }

    @Override
    public void setAcceptNFC(boolean canAccept) {
        // Do nothing, no NFC support
    }

    @Override
    public boolean isNFCSupported() {
        return false;
    }

    @Override
    protected String getLogTag() {
        return LogTag;
    }
}
