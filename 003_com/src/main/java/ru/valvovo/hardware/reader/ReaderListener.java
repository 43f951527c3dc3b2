/*
 * A reader driver calls back through this interface to report connection changes, a card swipe, a
 * chip insert or NFC tap, EMV application choice and online processing, PIN pad activity,
 * card-wait state, auto-configuration progress and initialization. Only onSelectApplication and
 * onProcessOnline return values, so the driver depends on what those implementations hand back.
 */
package ru.valvovo.hardware.reader;

import java.util.List;

public interface ReaderListener {
    /**
     * Every outcome carries a fixed number from getValue, in four groups: two negative values, 1
     * for APPROVED, 20 and 30 to 43, and 2001 to 2014. Declaration order does not follow numeric
     * order, so compare by getValue rather than ordinal when the code matters.
     */
    public enum TransactionResult{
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
        ICC_CARD_REMOVED(2014);

        private int mValue;
        TransactionResult(int value) {mValue = value;}
        public int getValue(){return mValue;}
    }

    public enum ReaderEvent{
        BAD_SWIPE,
        LOW_BATTERY
    }

    public enum PinPadKeyCode {
        KEY_NUM,
        KEY_CANCEL,
        KEY_OK
    }

    public void onConnectionChanged(boolean hasConnection);

    public void onCardSwiped(String track2);

    public void onEMVInserted();
    
    public void onNFCDetected();

    /**
     * Gets the list of candidate application names and returns an int to the driver.
     */
    public int onSelectApplication(List<String> applications);

    /**
     * Gets the card data as a tags string; the returned string goes back to the driver.
     */
    public String onProcessOnline(String tags);

    public void onEMVFinished(TransactionResult result, String errMsg);

    public void onBatteryStatus(int percent);

    public void onEvent(ReaderEvent event);

    public void onError();

    public void onPinRequest();

    public void onPinTimeout();

    public void onPinEntered(String pin);

    public void onPinPadPressed(PinPadKeyCode keyCode);

    public void onWaitingForCard();

    public void onWaitingForCardCanceled();

    public void onAutoConfigProgress(double progress);

    public void onAutoConfigError();

    public void onAutoConfigFinished(String config, boolean finished);

    public void onStartInit();

    public void onStopInit(boolean connect);
}
