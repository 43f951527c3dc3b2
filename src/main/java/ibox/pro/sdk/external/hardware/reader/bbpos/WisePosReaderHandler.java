/*
 * Provides one shared handler for the WisePOS reader, reached through getInstance. It reports EMV,
 * NFC and PIN input, no wireless link and no USB, and it uses the serial path via isSerial. It
 * asks for a signature only for swiped cards. After the base handler processes a PIN entry
 * request, it also marks that a PIN is awaited.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class WisePosReaderHandler extends AbstractBbposReader {

    /**
     * The one instance created by getInstance.
     */
    private static WisePosReaderHandler instance;

    public static WisePosReaderHandler getInstance(Context context, ReaderListener readerListener) {
        // Created on the first call only. Later calls return the same object and ignore their
        // context and listener.
        if(instance == null) {
            instance = new WisePosReaderHandler(context, readerListener);
        }
        return instance;
    }

    protected  WisePosReaderHandler(Context context, ReaderListener readerListener) {
        super(context, readerListener, null, null);
    }

    @Override
    protected String getLogTag() {
        return "WISEPOS";
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return false;
    }

    @Override
    protected boolean isSerial() {
        return true;
    }

    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        super.onRequestPinEntry(pinEntrySource);
        // Set after the base handler has run, so the PIN wait is marked whatever the base handler
        // did.
        isWaiting4Pin = true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }
}
