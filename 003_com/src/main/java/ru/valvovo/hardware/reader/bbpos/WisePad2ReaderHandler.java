/*
 * A driver for a wireless BBPOS pad with EMV, NFC, PIN, USB and multi-input support. It holds back
 * the device's transaction result until the device asks to show its thank-you screen. While it
 * waits for a card with EMV accepted, it treats a PROCESSING display request as a chip insert.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import ru.valvovo.hardware.reader.ReaderListener;

public class WisePad2ReaderHandler extends AbstractBbposReader {
    private static final String LogTag = "WISEPAD_2";
    @Override
    protected String getLogTag() {
        return LogTag;
    }

    public WisePad2ReaderHandler(Context context, String btMAC, ReaderListener readerListener, boolean isUSB) {
        super(context, readerListener, null, btMAC, isUSB);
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
        // Clears any result held over from an earlier transaction, so the next thank-you display
        // cannot release it.
        tankYou = false;
        super.requestInsertCard();
        if(isStopped || isPaused) return;
        // The reader is marked as waiting only when active, and that mark gates the
        // PROCESSING-to-onEMVInserted mapping below.
        isWaiting4Card = true;
    }

    private boolean tankYou;
    private BBDeviceController.TransactionResult transactionResult;

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        super.onRequestDisplayText(displayText);
        if(isStopped || isPaused) return;

        if(isMultiInputSupported() && acceptEMV && isWaiting4Card && displayText == BBDeviceController.DisplayText.PROCESSING && readerListener != null){
            readerListener.onEMVInserted();
        }

        // Passes the stored result to the base handler once and clears the flag, so a repeated
        // thank-you display does not deliver it again.
        if(tankYou && displayText == BBDeviceController.DisplayText.SHOW_THANK_YOU){
            tankYou = false;
            super.onReturnTransactionResult(transactionResult);
        }
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        // A result that arrives while stopped or paused is dropped; any other result is kept until
        // the SHOW_THANK_YOU display request arrives.
        if(isStopped || isPaused) return;
        tankYou = true;
        this.transactionResult = transactionResult;
    }

}
