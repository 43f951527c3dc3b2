/*
 * Adapts the WisePad 2 reader, which supports EMV, NFC, PIN entry, Bluetooth and USB and can watch
 * for several inputs at once. It holds back the transaction result the device reports until the
 * device shows its thank-you screen, then passes it to the base handler. When the device shows
 * PROCESSING while a card is awaited and EMV is accepted, it reports a chip insertion to the
 * listener.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class WisePad2ReaderHandler extends AbstractBbposReader {
    private static final String LogTag = "WISEPAD_2";

    /**
     * Set when a transaction result is being held for the thank-you screen, and cleared on
     * delivery or when a new card is requested.
     */
    private boolean tankYou;
    private BBDeviceController.TransactionResult transactionResult;

    public WisePad2ReaderHandler(Context context, String deviceName, ReaderListener readerListener, boolean usbMode) {
        super(context, readerListener, null, deviceName, usbMode);
    }

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    @Override
    public boolean isEMVSupported() {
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
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public void requestInsertCard() {
        // Clears any result still held from an earlier transaction, so a later thank-you screen
        // cannot deliver it.
        tankYou = false;
        super.requestInsertCard();
        if(isStopped || isPaused) {
            return;
        }
        // Marks the card wait only when the reader is running and not paused. onRequestDisplayText
        // needs this mark to report a chip insertion.
        isWaiting4Card = true;
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        super.onRequestDisplayText(displayText);
        if(isStopped || isPaused) {
            return;
        }
        // With several inputs watched at once, PROCESSING while waiting for a card is read as the
        // chip being inserted.
        if(isMultiInputSupported() && acceptEMV && isWaiting4Card && displayText == BBDeviceController.DisplayText.PROCESSING && readerListener != null ) {
            readerListener.onEMVInserted();
        }

        // The stored transaction result is delivered once the reader shows its thank-you screen
        if(tankYou && displayText == BBDeviceController.DisplayText.SHOW_THANK_YOU) {
            // Cleared first, so a repeated thank-you screen does not deliver the same result
            // twice.
            tankYou = false;
            super.onReturnTransactionResult(transactionResult);
        }
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult result) {
        if(isStopped || isPaused) {
            return;
        }
        // The result is only stored here. A second result before the thank-you screen replaces the
        // first.
        tankYou = true;
        transactionResult = result;
    }
}
