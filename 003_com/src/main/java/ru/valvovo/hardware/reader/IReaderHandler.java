/*
 * Defines what a card-reader driver offers the app: lifecycle control (start, stop, pause,
 * resume), capability checks for wireless, chip, PIN, EMV, NFC, USB and multi-input, prompts for
 * card and PIN, signature policy per entry method, and the start of EMV or NFC payments. Results
 * come back through the ReaderListener set with setListener, so set one before start or before any
 * transaction begins.
 */
package ru.valvovo.hardware.reader;

public interface IReaderHandler {
    public static class Consts{
        public static final int DEF_DECIMALS_COUNT = 2;
    }

    public void stop();

    public void start();

    public void pause();

    public void resume();

    public boolean isConnected();

    public boolean isWireless();

    public boolean canDetectChip();

    public boolean isPinInputSupported();

    public boolean isEMVSupported();

    public boolean isNFCSupported();

    public boolean isUSBSupported();

    public boolean isMultiInputSupported();

    public void startAutoConfig();

    public void requestInsertCard();

    public void requestPin();
    
    public void cancelRequestPin();

    public boolean requestSignForSwipe();

    public boolean requestSignForEMV();

    public boolean requestSignForNFC();

    public void finalizeTransaction();

    public void setAcceptEMV(boolean acceptEMV);

    public void setAcceptSwipe(boolean acceptSwipe);

    public void setAcceptNFC(boolean acceptNFC);

    public void setCurrencyName(String currencyName);

    public void setListener(ReaderListener readerListener);

    /**
     * The amount is a double with a separate decimal count; Consts.DEF_DECIMALS_COUNT supplies 2
     * as a ready value for that parameter.
     */
    public void startEMVTransaction(double dblAmount, String reference,int decimalCount);
    public void startNFCTransaction(double dblAmount, String reference,int decimalCount);

}
