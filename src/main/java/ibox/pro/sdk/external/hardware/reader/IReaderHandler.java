/*
 * Defines the contract every card reader handler meets. A caller starts, pauses, resumes and stops
 * the reader, asks which inputs it can handle, switches EMV, swipe and NFC acceptance on or off,
 * and starts chip or contactless transactions with an amount, currency code and decimals count.
 * Results come back through the ReaderListener given to setListener.
 */
package ibox.pro.sdk.external.hardware.reader;

public interface IReaderHandler {
    class Consts {
        public static final int DEF_DECIMALS_COUNT = 2;
    }

    void stop();
    void start();
    void pause();
    void resume();

    boolean isConnected();
    boolean isWireless();
    boolean canDetectChip();
    boolean isPinInputSupported();
    boolean isUSBSupported();

    void startAutoConfig();

    void requestInsertCard();
    void requestPin();
    void cancelRequestPin();

    boolean requestSignForSwipe();
    boolean requestSignForEMV();
    boolean requestSignForNFC();

    void finalizeTransaction();

    void setAcceptEMV(boolean accept);
    void setAcceptSwipe(boolean accept);
    void setAcceptNFC(boolean accept);
    void setCurrencyName(String currencyName);

    void setListener(ReaderListener readerListener);

    /**
     * The kind of chip transaction that startEMVTransaction and startNFCTransaction receive.
     */
    enum ChipTransactionType {
        SALE,
        CANCEL,
        RETURN
    }

    void startEMVTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);
    void startNFCTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);

    boolean isNFCSupported();
    boolean isEMVSupported();
    boolean isMultiInputSupported();
}
