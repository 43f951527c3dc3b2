/*
 * A WisePad driver variant with NFC turned off: it ignores the NFC accept flag and reports no NFC
 * support. Everything else comes from WisePadReaderHandler.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;

import ru.valvovo.hardware.reader.ReaderListener;

public class EMVSwipeBtHandler extends WisePadReaderHandler {

    private static final String LogTag = "EMVSwipeBT";
    @Override
    protected String getLogTag() {
        return LogTag;
    }
    public EMVSwipeBtHandler(Context context, String btMAC, ReaderListener readerListener) {
        super(context, btMAC, readerListener);
    }

    @Override
    public void setAcceptNFC(boolean acceptNFC){
        //not supported
    }

    @Override
    public boolean isNFCSupported() {
        return false;
    }
}
