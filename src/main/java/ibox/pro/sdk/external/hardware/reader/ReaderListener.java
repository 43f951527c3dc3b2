/*
 * Defines the callbacks a reader handler uses to report back to its user. They cover connection
 * changes, card detection by swipe, chip or NFC, and EMV application selection and online
 * processing. They also cover the final transaction result, PIN entry, waiting for a card, battery
 * and other events, auto-configuration progress and initialization. Two callbacks return a value,
 * onSelectApplication and onProcessOnline, so the listener answers those while the reader waits.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.util.List;

public interface ReaderListener {
    /**
     * Each result carries its own int code from getValue, and that code is not its position in the
     * enum. For example, APPROVED is 1 while ERROR is 20, and the not-supported and not-allowed
     * results use negative codes. Store or compare getValue, not ordinal().
     */
    enum TransactionResult{
        NFC_NOT_SUPPORTED(-2),
        EMV_NOT_ALLOWED(-1),
        ERROR(20),
        APPROVED(1),
        TERMINATED(30),
        DECLINED(31),
        CONDITION_NOT_SATISFIED(32),
        CANCEL(33),
        CAPK_FAIL(34),
        NOT_ICC(35),
        MISSING_MANDATORY_DATA(36),
        INVALID_ICC_DATA(37),
        NO_EMV_APPS(38),
        CARD_BLOCKED(39),
        APPLICATION_BLOCKED(40),
        DEVICE_ERROR(41),
        CARD_NOT_SUPPORTED(42),
        SELECT_APP_FAIL(43),
        CMD_NOT_AVAILABLE(2001),
        TIMEOUT(2002),
        DEVICE_RESET(2003),
        DEVICE_BUSY(2004),
        INPUT_OUT_OF_RANGE(2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES(2007),
        INPUT_INVALID(2008),
        CASHBACK_NOT_SUPPORTED(2009),
        CRC_ERROR(2010),
        COMM_ERROR(2011),
        ZERO_TRAN_EMV(2012),
        CARD_SCHEME_NOT_MATCHED(2013),
        ICC_CARD_REMOVED(2014),
        ;

        private int mValue;

        TransactionResult(int value){
            mValue = value;
        }

        public int getValue(){
            return mValue;
        }
    }

    void onConnectionChanged(boolean isConnected);

    void onCardSwiped(String msgTrackData);

    void onEMVInserted();

    void onNFCDetected();

    /**
     * Gets the candidate entries as a list of strings and answers with an int, so application
     * selection is decided synchronously by the listener.
     */
    int onSelectApplication(List<String> tags);

    /**
     * Takes the tag data as a string and returns the listener's answer as a string for the reader
     * to continue with.
     */
    String onProcessOnline(String tags);

    void onEMVFinished(TransactionResult result, String tags);

    void onBatteryStatus(int status);

    void onEvent(ReaderEvent event);

    void onError();

    void onPinRequest();

    void onPinTimeout();

    void onPinEntered(String pin);

    void onPinPadPressed(PinPadKeyCode keyCode);

    void onWaitingForCard();

    void onWaitingForCardCanceled();

    void onAutoConfigProgress(double progress);

    void onAutoConfigError();

    void onAutoConfigFinished(String config, boolean isDefaultConfig);

    void onStartInit();

    void onStopInit(boolean success);

    enum ReaderEvent  {
        BAD_SWIPE, LOW_BATTERY
    }

    enum PinPadKeyCode {
        KEY_NUM, KEY_CANCEL, KEY_OK
    }
}
