/*
 * Relays events from the card reader library to a single EmvSwipeController, so the rest of the
 * codec layer sees EmvDefinitions types instead of the library's types. Each handler logs through
 * the empty log method, then either drops the event, forwards its arguments unchanged, or converts
 * them first through a switch or a CodecUtils helper before calling the controller. Shared state
 * lives in static fields of EmvSwipeController (deviceActive, sessionKey, autoConfigProgress) and
 * in this listener's own reconnectNeeded flag. For USB loss, the static fields are cleared and
 * resetMode and deleteDeviceController run before the controller is told.
 */
package com.bbpos.codec;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice001.CalibrationListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts every callback of the device interface to the controller, translating each device enum
 * into the matching EmvDefinitions value. Any enum value that no switch below lists is dropped
 * without a callback, and many events are only logged or ignored.
 */
class DeviceListener implements CalibrationListener.Callback {

    /**
     * Target of every forwarded event, assigned by the constructor. Because it is not final,
     * same-package code can swap it later. A null value makes each handler that calls the
     * controller throw NullPointerException, while the log-only handlers keep working.
     */
    protected EmvSwipeController controller;
    /**
     * Set on USB connect, device plug and device unplug. Nothing in this class ever clears it, so
     * it stays true once any of those events arrives.
     */
    protected boolean reconnectNeeded = false;
    private final static String CALLBACK_INTERFACE_NAME = CalibrationListener.Callback.class.getName();

    /**
     * The body is empty, so every log call is a no-op and the bracketed labels only name each
     * callback in the source.
     */
    private void log(String message) {
    }

    /**
     * Protected, so only classes in this package or subclasses can build a listener. The
     * controller is stored as given, with no null check.
     */
    protected DeviceListener(EmvSwipeController controller) {
        this.controller = controller;
    }

    /**
     * Bluetooth connection events only log. The controller is not told, and deviceActive and
     * sessionKey are not touched, unlike the USB path further down.
     */
    @Override
    public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
        log("[onBTv2Connected]");
    }

    @Override
    public void onBTv2DeviceListRefresh(List<BluetoothDevice> deviceList) {
        log("[onBTv2DeviceListRefresh]");
    }

    /**
     * A Bluetooth disconnect triggers none of the teardown that onUsbDisconnected performs. The
     * session key and device controller survive it.
     */
    @Override
    public void onBTv2Disconnected() {
        log("[onBTv2Disconnected]");
    }

    @Override
    public void onBTv4Connected(BluetoothDevice bluetoothDevice) {
        log("[onBTv4Connected]");
    }

    /**
     * Same as the Bluetooth v2 pair: connect and disconnect are logged and go no further.
     */
    @Override
    public void onBTv4Disconnected() {
        log("[onBTv4Disconnected]");
    }

    /**
     * Serial connect and disconnect are also log-only, so among the wired links only USB reaches
     * the controller.
     */
    @Override
    public void onSerialConnected() {
        log("[onSerialConnected]");
    }

    @Override
    public void onSerialDisconnected() {
        log("[onSerialDisconnected]");
    }

    /**
     * USB is the one connection type whose connect event reaches the controller from this
     * listener.
     */
    @Override
    public void onUsbConnected() {
        log("[onUsbConnected]");
        // Marks that a reconnect is needed before the controller hears of the new connection.
        reconnectNeeded = true;
        controller.onUsbConnected();
    }

    @Override
    public void onUsbDisconnected() {
        log("[onUsbDisconnected]");
        // Clears the static session state before the mode reset and controller teardown. The
        // controller callback comes last, so its listener already sees the device inactive, the
        // session key cleared and the device controller deleted.
        EmvSwipeController.deviceActive = false;
        EmvSwipeController.sessionKey = null;
        // resetMode runs before deleteDeviceController. The USB branches of onError repeat the
        // same sequence, so a change to the order here should be copied there too.
        controller.resetMode();
        controller.deleteDeviceController();
        controller.onUsbDisconnected();
    }

    @Override
    public void onWaitingForCard(CalibrationListener.CheckCardMode cardCheckMode) {
        log("[onWaitingForCard]");
        // The device's card check mode is converted to the controller's legacy entry mode before
        // it is passed on.
        controller.onWaitingForCard(CodecUtils.toLegacyEntryMode(cardCheckMode));
    }

    /**
     * Batch, online and reversal notices carry no data. The data itself arrives later through
     * onReturnBatchData, onRequestOnlineProcess and onReturnReversalData.
     */
    @Override
    public void onBatchDataDetected() {
        log("[onBatchDataDetected]");
        controller.onBatchDataDetected();
    }

    @Override
    public void onOnlineProcessDataDetected() {
        log("[onOnlineProcessDataDetected]");
        // Delivered to the controller under the name onOnlineDataDetected, which differs from the
        // device callback's name.
        controller.onOnlineDataDetected();
    }

    @Override
    public void onReversalDataDetected() {
        log("[onReversalDataDetected]");
        controller.onReversalDataDetected();
    }

    @Override
    public void onRequestClearDisplay() {
        log("[onRequestClearDisplay]");
        controller.onRequestClearDisplay();
    }

    /**
     * The asterisk count is discarded, so the controller never receives masked-entry display
     * requests through this listener.
     */
    @Override
    public void onRequestDisplayAsterix(int arg1) {
        log("[onRequestDisplayAsterix]");
    }

    @Override
    public void onRequestDisplayText(CalibrationListener.DisplayText displayMessage) {
        log("[onRequestDisplayText]");
        // Message values not listed here are silently ignored, so no display update happens for
        // them.
        switch (displayMessage) {
            // The case labels and the EmvDefinitions constants share their names one to one.
            // Renaming a constant on either side therefore stops compilation here, rather than
            // quietly sending a message down the default path.
            case AMOUNT:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.AMOUNT);
                break;
            case AMOUNT_OK_OR_NOT:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.AMOUNT_OK_OR_NOT);
                break;
            case APPROVED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.APPROVED);
                break;
            case CALL_YOUR_BANK:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.CALL_YOUR_BANK);
                break;
            case CANCEL_OR_ENTER:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.CANCEL_OR_ENTER);
                break;
            case CAPK_LOADING_FAILED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.CAPK_LOADING_FAILED);
                break;
            case CARD_ERROR:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.CARD_ERROR);
                break;
            case DECLINED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.DECLINED);
                break;
            case ENTER_AMOUNT:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.ENTER_AMOUNT);
                break;
            case ENTER_PIN:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.ENTER_PIN);
                break;
            case INCORRECT_PIN:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.INCORRECT_PIN);
                break;
            case INSERT_CARD:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.INSERT_CARD);
                break;
            case LAST_PIN_TRY:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.LAST_PIN_TRY);
                break;
            case NOT_ACCEPTED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.NOT_ACCEPTED);
                break;
            case ONLINE_REQUIRED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.ONLINE_REQUIRED);
                break;
            case PIN_OK:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.PIN_OK);
                break;
            case PLEASE_WAIT:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.PLEASE_WAIT);
                break;
            case PRESENT_ONLY_ONE_CARD:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.PRESENT_ONLY_ONE_CARD);
                break;
            case PROCESSING:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.PROCESSING);
                break;
            case PROCESSING_ERROR:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.PROCESSING_ERROR);
                break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
                break;
            case REMOVE_CARD:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.REMOVE_CARD);
                break;
            case TRANSACTION_TERMINATED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.TRANSACTION_TERMINATED);
                break;
            case TRY_AGAIN:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.TRY_AGAIN);
                break;
            case TRY_ANOTHER_INTERFACE:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.TRY_ANOTHER_INTERFACE);
                break;
            case USE_CHIP_READER:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.USE_CHIP_READER);
                break;
            case USE_MAG_STRIPE:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.USE_MAG_STRIPE);
                break;
            case WELCOME:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.WELCOME);
                break;
            case INSERT_OR_TAP_CARD:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.INSERT_OR_TAP_CARD);
                break;
            case SELECT_ACCOUNT:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.SELECT_ACCOUNT);
                break;
            case APPROVED_PLEASE_SIGN:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.APPROVED_PLEASE_SIGN);
                break;
            case TAP_CARD_AGAIN:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.TAP_CARD_AGAIN);
                break;
            case AUTHORISING:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.AUTHORISING);
                break;
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
                break;
            case INSERT_OR_SWIPE_CARD:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.INSERT_OR_SWIPE_CARD);
                break;
            case MULTIPLE_CARDS_DETECTED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.MULTIPLE_CARDS_DETECTED);
                break;
            case TIMEOUT:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.TIMEOUT);
                break;
            case APPLICATION_EXPIRED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.APPLICATION_EXPIRED);
                break;
            case FINAL_CONFIRM:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.FINAL_CONFIRM);
                break;
            case SHOW_THANK_YOU:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.SHOW_THANK_YOU);
                break;
            case PIN_TRY_LIMIT_EXCEEDED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED);
                break;
            case NOT_ICC_CARD:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.NOT_ICC_CARD);
                break;
            case CARD_INSERTED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.CARD_INSERTED);
                break;
            case CARD_REMOVED:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.CARD_REMOVED);
                break;
            case NO_EMV_APPS:
                controller.onRequestDisplayText(EmvDefinitions.DisplayMessage.NO_EMV_APPS);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the device's final-confirm prompt with no arguments. The answer has to come back
     * through the controller, not through this listener.
     */
    @Override
    public void onRequestFinalConfirm() {
        log("[onRequestFinalConfirm]");
        controller.onRequestFinalConfirm();
    }

    /**
     * The online-process payload string is passed through as is, with no parsing or null handling.
     */
    @Override
    public void onRequestOnlineProcess(String arg) {
        log("[onRequestOnlineProcess]");
        controller.onRequestOnlineProcess(arg);
    }

    /**
     * The PIN entry source argument is discarded, so the controller cannot tell from this call
     * where the PIN will be entered.
     */
    @Override
    public void onRequestPinEntry(CalibrationListener.PinEntrySource inputMethod) {
        log("[onRequestPinEntry]");
        controller.onRequestPinEntry();
    }

    /**
     * Both print arguments are dropped. Together with onPrintDataEnd, onPrintDataCancelled and
     * onReturnPrintResult, this means no printing event reaches the controller.
     */
    @Override
    public void onRequestPrintData(int arg1, boolean arg2) {
        log("[onRequestPrintData]");
    }

    /**
     * The isEmv flag is discarded. Only the application names reach the controller, in the order
     * the device listed them.
     */
    @Override
    public void onRequestSelectApplication(List<String> applicationList, boolean isEmv) {
        log("[onRequestSelectApplication]");
        // The cast requires the device to supply an ArrayList. Any other List implementation
        // throws ClassCastException here.
        controller.onRequestSelectApplication((ArrayList<String>) applicationList);
    }

    @Override
    public void onRequestSetAmount() {
        log("[onRequestSetAmount]");
        controller.onRequestSetAmount();
    }

    @Override
    public void onRequestTerminalTime() {
        log("[onRequestTerminalTime]");
        controller.onRequestTerminalTime();
    }

    /**
     * Forwarded to the controller's onRequestVerifyId, whose capitalisation differs from the
     * device callback's.
     */
    @Override
    public void onRequestVerifyID(String arg) {
        log("[onRequestVerifyID]");
        controller.onRequestVerifyId(arg);
    }

    /**
     * The amount table the device returns is dropped, as is the amount-confirm result below.
     */
    @Override
    public void onReturnAmount(Hashtable<String, String> arg1) {
        log("[onReturnAmount]");
    }

    @Override
    public void onReturnAmountConfirmResult(boolean arg) {
        log("[onReturnAmountConfirmResult]");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        log("[onReturnApduResult]");
        // A null map still produces a callback, with an empty APDU and length 0.
        if (decodeData == null) {
            controller.onReturnApduResult(isSuccess, "", 0);
        } else {
            // The lookups use the literal keys apdu and apduLength. If both are missing, apdu
            // becomes "", its length 0, parseInt(null) throws and is caught, and the controller
            // receives "" and 0.
            String apdu = decodeData.get("apdu");
            // A missing "apdu" entry is treated as an empty string, so the length default below
            // never sees null.
            if (apdu == null) {
                apdu = "";
            }
            // The length defaults to the string length, for example "9000" gives 4. A missing or
            // non-numeric "apduLength" entry makes parseInt throw, the catch swallows it, and this
            // default stays.
            int apduLength = apdu.length();
            try {
                // A parsed length wins over the default and is not compared with the string. For
                // example, apdu "9000" with apduLength "2" forwards 2, not 4.
                apduLength = Integer.parseInt(decodeData.get("apduLength"));
            } catch (Exception e) {
            }
            controller.onReturnApduResult(isSuccess, apdu, apduLength);
        }
    }

    @Override
    public void onReturnBatchData(String tlv) {
        log("[onReturnBatchData]");
        controller.onReturnBatchData(tlv);
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        log("[onReturnCancelCheckCardResult]");
        controller.onReturnCancelCheckCardResult(isSuccess);
    }

    /**
     * The device record is converted by CodecUtils.copyFromDeviceInfo, so the controller works
     * with the codec's CAPK type rather than the library's record.
     */
    @Override
    public void onReturnCAPKDetail(com.bbpos.bbdevice001.DeviceRecord deviceRecord) {
        log("[onReturnCAPKDetail]");
        controller.onReturnCapkDetail(CodecUtils.copyFromDeviceInfo(deviceRecord));
    }

    /**
     * A null list throws NullPointerException at the size() call before any callback is made.
     */
    @Override
    public void onReturnCAPKList(List<com.bbpos.bbdevice001.DeviceRecord> deviceRecordList) {
        log("[onReturnCAPKList]");
        List<Capk> r = new ArrayList<Capk>();
        // Converts each record in order. An empty list still produces a callback, with an empty
        // list.
        for (int i = 0; i < deviceRecordList.size(); i++) {
            // Each index maps to the same index in r. The controller receives a fresh list that
            // this listener keeps no reference to.
            r.add(CodecUtils.copyFromDeviceInfo(deviceRecordList.get(i)));
        }
        controller.onReturnCapkList(r);
    }

    @Override
    public void onReturnCAPKLocation(String arg) {
        log("[onReturnCAPKLocation]");
        controller.onReturnCapkLocation(arg);
    }

    @Override
    public void onReturnCheckCardResult(CalibrationListener.CheckCardResult cardCheckResult, Hashtable<String, String> decodeData) {
        log("[onReturnCheckCardResult]");
        // Results not listed here, and a null result, never reach the controller. The device's
        // NO_CARD is reported as NONE.
        switch (cardCheckResult) {
            // decodeData is passed unchanged in every branch, null included. Only the card status
            // is translated.
            case BAD_SWIPE:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.BAD_SWIPE, decodeData);
                break;
            case INSERTED_CARD:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.INSERTED_CARD, decodeData);
                break;
            case MAG_HEAD_FAIL:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.MAG_HEAD_FAIL, decodeData);
                break;
            case MCR:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.MCR, decodeData);
                break;
            case NOT_ICC:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.NOT_ICC, decodeData);
                break;
            case NO_CARD:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.NONE, decodeData);
                break;
            case TAP_CARD_DETECTED:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.TAP_CARD_DETECTED, decodeData);
                break;
            case MANUAL_PAN_ENTRY:
                controller.onReturnCheckCardResultWithData(EmvDefinitions.CardStatus.MANUAL_PAN_ENTRY, decodeData);
                break;
            default:
                break;
        }
    }

    /**
     * The device info table is forwarded as the same object the device supplied. This listener
     * adds, removes and checks no keys.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        log("[onReturnDeviceInfo]");
        controller.onReturnDeviceInfo(deviceInfoData);
    }

    /**
     * Results of enabling or disabling amount input, and of enabling Bluetooth, are logged and
     * dropped.
     */
    @Override
    public void onReturnDisableInputAmountResult(boolean arg) {
        log("[onReturnDisableInputAmountResult]");
    }

    /**
     * The three EMV card queries below each forward their success flag and TLV string as given. No
     * TLV parsing happens in this class.
     */
    @Override
    public void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
        log("[onReturnEmvCardBalance]");
        controller.onReturnEmvCardBalance(isSuccess, tlv);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        log("[onReturnEmvCardDataResult]");
        controller.onReturnEmvCardDataResult(isSuccess, tlv);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String tlv) {
        log("[onReturnEmvCardNumber]");
        controller.onReturnEmvCardNumber(isSuccess, tlv);
    }

    /**
     * The load log and transaction log arrays are handed over as the same array references the
     * device passed in.
     */
    @Override
    public void onReturnEmvLoadLog(String[] values) {
        log("[onReturnEmvLoadLog]");
        controller.onReturnEmvLoadLog(values);
    }

    @Override
    public void onReturnEmvReport(String arg) {
        log("[onReturnEmvReport]");
        controller.onReturnEmvReport(arg);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
        log("[onReturnEmvReportList]");
        controller.onReturnEmvReportList(emvReportList);
    }

    @Override
    public void onReturnEmvTransactionLog(String[] logs) {
        log("[onReturnEmvTransactionLog]");
        controller.onReturnEmvTransactionLog(logs);
    }

    /**
     * The card result and card number are both dropped, so a magnetic stripe card number never
     * reaches the controller through this callback.
     */
    @Override
    public void onReturnMagStripeCardNumber(CalibrationListener.CheckCardResult cardCheckResult, String cardNumber) {
        log("[onReturnMagStripeCardNumber]");
    }

    @Override
    public void onReturnEnableBluetoothResult(boolean arg) {
        log("[onReturnEnableBluetoothResult]");
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean arg) {
        log("[onReturnEnableInputAmountResult]");
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        log("[onReturnEncryptDataResult]");
        controller.onReturnEncryptDataResult(isSuccess, decodeData);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        log("[onReturnEncryptPinResult]");
        controller.onReturnEncryptPinResult(isSuccess, decodeData);
    }

    /**
     * Within this listener, the control result is the only route to the controller's
     * onReturnInjectMasterKeyResult. Unlike its neighbours, it skips the log call.
     */
    @Override
    public void onReturnControlResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        controller.onReturnInjectMasterKeyResult(isSuccess, decodeData);
    }

    @Override
    public void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        log("[onReturnKeyExchangeResult]");
        controller.onReturnKeyExchangeResult(isSuccess, decodeData);
    }

    /**
     * The KSN table is forwarded unchanged. No key is read here, and sessionKey is not touched.
     */
    @Override
    public void onReturnKsn(Hashtable<String, String> decodeData) {
        log("[onReturnKsn]");
        controller.onReturnKsn(decodeData);
    }

    /**
     * Phone number entry and PIN entry results are logged only, so neither outcome nor its table
     * reaches the controller.
     */
    @Override
    public void onReturnPhoneNumber(CalibrationListener.PhoneEntryResult phoneEntryOutcome, String arg) {
        log("[onReturnPhoneNumber]");
    }

    @Override
    public void onReturnPinEntryResult(CalibrationListener.PinEntryResult pinEntryOutcome, Hashtable<String, String> decodeData) {
        log("[onReturnPinEntryResult]");
    }

    /**
     * Only the success flag of the ICC power-off is forwarded. deviceActive and sessionKey are
     * left alone.
     */
    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        log("[onReturnPowerOffIccResult]");
        controller.onReturnPowerOffIccResult(isSuccess);
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        log("[onReturnPowerOnIccResult]");
        // With a null table the controller still gets a callback, with null KSN, null ATR and
        // length 0.
        if (decodeData == null) {
            controller.onReturnPowerOnIccResult(isSuccess, null, null, 0);
            return;
        }
        // Unlike onReturnApduResult, a missing atr entry stays null instead of becoming "", and
        // the length does not default to the ATR's length.
        String atr = decodeData.get("atr");
        int atrLength = 0;
        try {
            // Only NumberFormatException is caught. parseInt throws that same exception for a null
            // argument, so a missing atrLength leaves 0, while "12" gives 12.
            atrLength = Integer.parseInt(decodeData.get("atrLength"));
        } catch (NumberFormatException e) {
        }
        String ksn = decodeData.get("ksn");
        // The controller takes ksn before atr, the reverse of the order they are read above.
        // Swapping the arguments would still compile, because both are strings.
        controller.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
    }

    @Override
    public void onReturnPrintResult(CalibrationListener.PrintResult printOutcome) {
        log("[onReturnPrintResult]");
    }

    /**
     * The setting status is turned into a controller status code by CodecUtils.toStatusCode. The
     * accompanying string is passed as given.
     */
    @Override
    public void onReturnReadTerminalSettingResult(CalibrationListener.SettingStatus outcome, String arg) {
        log("[onReturnReadTerminalSettingResult]");
        controller.onReturnReadTerminalSettingResult(CodecUtils.toStatusCode(outcome), arg);
    }

    @Override
    public void onReturnReversalData(String arg) {
        log("[onReturnReversalData]");
        controller.onReturnReversalData(arg);
    }

    @Override
    public void onReturnTransactionResult(CalibrationListener.TransactionResult outcome) {
        log("[onReturnTransactionResult]");
        // Every forwarded result carries a new, empty table, so no transaction data reaches the
        // controller through this path.
        switch (outcome) {
            case APPLICATION_BLOCKED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.APPLICATION_BLOCKED, new Hashtable<String, String>());
                break;
            case APPROVED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.APPROVED, new Hashtable<String, String>());
                break;
            case CANCELED_OR_TIMEOUT:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.CANCELED_OR_TIMEOUT, new Hashtable<String, String>());
                break;
            case CAPK_FAIL:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.CAPK_FAIL, new Hashtable<String, String>());
                break;
            case CARD_BLOCKED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.CARD_BLOCKED, new Hashtable<String, String>());
                break;
            case CARD_NOT_SUPPORTED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.CARD_NOT_SUPPORTED, new Hashtable<String, String>());
                break;
            case CONDITION_NOT_SATISFIED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.CONDITION_NOT_SATISFIED, new Hashtable<String, String>());
                break;
            case DECLINED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.DECLINED, new Hashtable<String, String>());
                break;
            case DEVICE_ERROR:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.DEVICE_ERROR, new Hashtable<String, String>());
                break;
            case ICC_CARD_REMOVED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.ICC_CARD_REMOVED, new Hashtable<String, String>());
                break;
            case INVALID_ICC_DATA:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.INVALID_ICC_DATA, new Hashtable<String, String>());
                break;
            case MISSING_MANDATORY_DATA:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.MISSING_MANDATORY_DATA, new Hashtable<String, String>());
                break;
            // NOT_ACCEPTED is reported as DECLINED, so the controller cannot tell a not-accepted
            // transaction from a declined one.
            case NOT_ACCEPTED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.DECLINED, new Hashtable<String, String>());
                break;
            case NOT_ICC:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.NOT_ICC, new Hashtable<String, String>());
                break;
            case NO_EMV_APPS:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.NO_EMV_APPS, new Hashtable<String, String>());
                break;
            case TERMINATED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.TERMINATED, new Hashtable<String, String>());
                break;
            case CANCELED:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.CANCELED, new Hashtable<String, String>());
                break;
            case TIMEOUT:
                controller.onReturnTransactionResult(EmvDefinitions.TransactionResult.TIMEOUT, new Hashtable<String, String>());
                break;
            default:
                break;
        }
    }

    /**
     * The CAPK update outcome is forwarded as a bare success flag.
     */
    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        log("[onReturnUpdateCAPKResult]");
        controller.onReturnUpdateCapkResult(isSuccess);
    }

    /**
     * Uses the same CodecUtils.toStatusCode conversion as the read-setting result above, so both
     * report statuses in one code space.
     */
    @Override
    public void onReturnUpdateTerminalSettingResult(CalibrationListener.SettingStatus outcome) {
        log("[onReturnUpdateTerminalSettingResult]");
        controller.onReturnUpdateTerminalSettingResult(CodecUtils.toStatusCode(outcome));
    }

    /**
     * The Integer-keyed response table is forwarded unchanged, keys and all.
     */
    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> hash) {
        log("[onReturnViposBatchExchangeApduResult]");
        controller.onReturnViposBatchExchangeApduResult(hash);
    }

    @Override
    public void onReturnViposExchangeApduResult(String hexResponse) {
        log("[onReturnViposExchangeApduResult]");
        controller.onReturnViposExchangeApduResult(hexResponse);
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String deviceName) {
        log("[onAutoConfigCompleted]");
        // Only a non-default configuration is passed to ControllerConfig.applyConfigString. The controller
        // is told of completion in both cases.
        if (!isDefaultSettings) {
            ControllerConfig.applyConfigString(deviceName);
        }
        // This call follows applyConfigString, so when the settings are not the defaults, the
        // controller is notified only after that call has returned.
        controller.onAutoConfigCompleted(isDefaultSettings, deviceName);
    }

    @Override
    public void onAutoConfigError(CalibrationListener.ConfigStatus autoConfigError) {
        log("[onAutoConfigError]");
        // Only INTERRUPTED and PHONE_NOT_SUPPORTED are forwarded. Any other auto-config error is
        // dropped.
        switch (autoConfigError) {
            case INTERRUPTED:
                controller.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                break;
            case PHONE_NOT_SUPPORTED:
                controller.onAutoConfigError(EmvDefinitions.AutoConfigError.PHONE_NOT_SUPPORTED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAutoConfigProgressUpdate(double progress) {
        log("[onAutoConfigProgressUpdate]");
        // Keeps the reported progress from moving backwards. If the device reports less than the
        // stored value, the stored value creeps up by 1 instead and is held below 100. For
        // example, stored 42 and reported 30 gives 43, while stored 99 and reported 50 gives 100,
        // which is pulled back to 99. When the report is not lower, it is passed through as is and
        // the stored value is left unchanged here.
        if (progress < EmvSwipeController.autoConfigProgress) {
            EmvSwipeController.autoConfigProgress += 1;
            if (EmvSwipeController.autoConfigProgress >= 100) {
                EmvSwipeController.autoConfigProgress -= 1;
            }
            // autoConfigProgress is static on EmvSwipeController, so every listener in the process
            // shares the held value. Nothing in this class resets it between auto-config runs.
            controller.onAutoConfigProgressUpdate(EmvSwipeController.autoConfigProgress);
        } else {
            controller.onAutoConfigProgressUpdate(progress);
        }
    }

    /**
     * Print completion and cancellation are logged only, like the other print events.
     */
    @Override
    public void onPrintDataCancelled() {
        log("[onPrintDataCancelled]");
    }

    @Override
    public void onPrintDataEnd() {
        log("[onPrintDataEnd]");
    }

    @Override
    public void onBatteryLow(CalibrationListener.BatteryStatus batteryLevel) {
        log("[onBatteryLow]");
        // Only the two low levels are reported. Any other battery level produces no callback.
        switch (batteryLevel) {
            case CRITICALLY_LOW:
                controller.onBatteryLow(EmvDefinitions.BatteryLevel.CRITICALLY_LOW);
                break;
            case LOW:
                controller.onBatteryLow(EmvDefinitions.BatteryLevel.LOW);
                break;
            default:
                break;
        }
    }

    /**
     * Forwarded with no change to deviceActive or reconnectNeeded.
     */
    @Override
    public void onNoDeviceDetected() {
        log("[onNoDeviceDetected]");
        controller.onNoDeviceDetected();
    }

    /**
     * The presence flag is passed straight through. No state here depends on it.
     */
    @Override
    public void onDeviceHere(boolean bol) {
        log("[onDeviceHere]");
        controller.onDeviceHere(bol);
    }

    /**
     * Plug and unplug events only set the reconnect flag. The controller gets no callback for
     * them.
     */
    @Override
    public void onDevicePlugged() {
        log("[onDevicePlugged]");
        reconnectNeeded = true;
    }

    @Override
    public void onDeviceUnplugged() {
        log("[onDeviceUnplugged]");
        reconnectNeeded = true;
    }

    /**
     * Errors fall into three groups: those relayed as the ErrorState of the same name, those
     * merged into another state (CMD_NOT_SUPPORT and WAITING_FOR_DEVICE), and those that also
     * clear controller state before reporting (the audio and USB failures).
     */
    @Override
    public void onError(CalibrationListener.Error errorCode, String message) {
        log("[onError]");
        switch (errorCode) {
            case CMD_NOT_AVAILABLE:
                controller.onError(EmvDefinitions.ErrorState.CMD_NOT_AVAILABLE, message);
                break;
            // Deliberately reported with the same state as CMD_NOT_AVAILABLE, so callers cannot
            // tell the two apart.
            case CMD_NOT_SUPPORT:
                controller.onError(EmvDefinitions.ErrorState.CMD_NOT_AVAILABLE, message);
                break;
            case COMM_ERROR:
                controller.onError(EmvDefinitions.ErrorState.COMM_ERROR, message);
                break;
            case COMM_LINK_UNINITIALIZED:
                controller.onError(EmvDefinitions.ErrorState.COMM_LINK_UNINITIALIZED, message);
                break;
            case CRC_ERROR:
                controller.onError(EmvDefinitions.ErrorState.CRC_ERROR, message);
                break;
            case DEVICE_BUSY:
                controller.onError(EmvDefinitions.ErrorState.DEVICE_BUSY, message);
                break;
            case INPUT_INVALID:
                controller.onError(EmvDefinitions.ErrorState.INPUT_INVALID, message);
                break;
            case CASHBACK_NOT_SUPPORTED:
                controller.onError(EmvDefinitions.ErrorState.CASHBACK_NOT_SUPPORTED, message);
                break;
            case INVALID_FUNCTION_IN_CURRENT_MODE:
                controller.onError(EmvDefinitions.ErrorState.INVALID_FUNCTION_IN_CURRENT_MODE, message);
                break;
            case TIMEOUT:
                controller.onError(EmvDefinitions.ErrorState.TIMEOUT, message);
                break;
            case UNKNOWN:
                controller.onError(EmvDefinitions.ErrorState.UNKNOWN, message);
                break;
            case VOLUME_WARNING_NOT_ACCEPTED:
                controller.onError(EmvDefinitions.ErrorState.VOLUME_WARNING_NOT_ACCEPTED, message);
                break;
            // Reported as DEVICE_BUSY, because ErrorState has no separate waiting state.
            case WAITING_FOR_DEVICE:
                controller.onError(EmvDefinitions.ErrorState.DEVICE_BUSY, message);
                break;
            case FAIL_TO_START_AUDIO:
                // Only the active flag and the mode are reset here. Unlike the USB errors below,
                // the session key and the device controller are kept.
                EmvSwipeController.deviceActive = false;
                controller.resetMode();
                controller.onError(EmvDefinitions.ErrorState.FAIL_TO_START_AUDIO, message);
                break;
            case USB_DEVICE_NOT_FOUND:
                // The three USB failures below repeat the teardown from the USB disconnect
                // handler, in the same order, before the error is reported.
                EmvSwipeController.deviceActive = false;
                EmvSwipeController.sessionKey = null;
                controller.resetMode();
                controller.deleteDeviceController();
                controller.onError(EmvDefinitions.ErrorState.USB_DEVICE_NOT_FOUND, message);
                break;
            case USB_DEVICE_PERMISSION_DENIED:
                EmvSwipeController.deviceActive = false;
                EmvSwipeController.sessionKey = null;
                controller.resetMode();
                controller.deleteDeviceController();
                controller.onError(EmvDefinitions.ErrorState.USB_DEVICE_PERMISSION_DENIED, message);
                break;
            case USB_NOT_SUPPORTED:
                EmvSwipeController.deviceActive = false;
                EmvSwipeController.sessionKey = null;
                controller.resetMode();
                controller.deleteDeviceController();
                controller.onError(EmvDefinitions.ErrorState.USB_NOT_SUPPORTED, message);
                break;
            // Hardware, tamper and PCI errors are only relayed. deviceActive stays as it was and
            // the session key is kept.
            case HARDWARE_NOT_SUPPORTED:
                controller.onError(EmvDefinitions.ErrorState.HARDWARE_NOT_SUPPORTED, message);
                break;
            case TAMPER:
                controller.onError(EmvDefinitions.ErrorState.TAMPER, message);
                break;
            case PCI_ERROR:
                controller.onError(EmvDefinitions.ErrorState.PCI_ERROR, message);
                break;
            default:
                break;
        }
    }

    /**
     * Power-down is forwarded without clearing deviceActive or sessionKey, unlike the USB
     * disconnect path.
     */
    @Override
    public void onPowerDown() {
        log("[onPowerDown]");
        controller.onPowerDown();
    }

    @Override
    public void onRequestUpdateScreen(String messageId) {
        // Ignore this event.
    }

    /**
     * The three production-test callbacks are logged only, so test items, results and responses
     * never reach the controller.
     */
    @Override
    public void onProductionTest(CalibrationListener.TestItem productionTestType, String hexResponse) {
        log("[onProductionTest]");
    }

    @Override
    public void onProductionTestResult(CalibrationListener.TestItem productionTestType, CalibrationListener.TestResult productionTestOutcome, String hexResponse) {
        log("[onProductionTestResult]");
    }

    @Override
    public void onProductionTestCancel(CalibrationListener.TestItem productionTestType, boolean isSuccess) {
        log("[onProductionTestCancel]");
    }

    /**
     * The disable-master-key and inject-session-key results are logged and dropped. In particular,
     * EmvSwipeController.sessionKey is not set from the returned table.
     */
    @Override
    public void onReturnDisableInjectMasterKey(boolean arg0) {
        log("[onReturnDisableInjectMasterKey]");
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1) {
        log("[onReturnInjectSessionKeyResult]");
    }

    /**
     * The PAN confirm request and its result are both logged only. The controller is never asked
     * to confirm a PAN through this listener.
     */
    @Override
    public void onRequestPanConfirm() {
        log("[onRequestPanConfirm]");
    }

    @Override
    public void onReturnPanConfirmResult(boolean isSuccess) {
        log("[onReturnPanConfirmResult]");
    }

    /**
     * The integrity check outcome is forwarded as a bare boolean.
     */
    @Override
    public void onReturnIntegrityCheckResult(boolean bol) {
        log("[onReturnIntegrityCheckResult]");
        controller.onReturnIntegrityCheckResult(bol);
    }

    @Override
    public void onReturnBeepResult(boolean flag) {
        // Ignore this event.
    }

    @Override
    public void onReturnDebugLog(Hashtable<String, String> table) {
        // Ignore this event.
    }

    @Override
    public void onDebugMessage(String messageId) {
        // Ignore this event.
    }

    /**
     * These reads are ignored. AID data reaches the controller instead through
     * onReturnReadConfigResult, which calls the controller's onReturnReadAidResult.
     */
    @Override
    public void onReturnReadSettingsResult(boolean flag, Hashtable<String, Object> table) {
        // Ignore this event.
    }

    @Override
    public void onReturnReadAidResult(boolean flag, Hashtable<String, Object> table) {
        // Ignore this event.
    }

    @Override
    public void onReturnUpdateSettingsResult(boolean flag, Hashtable<String, CalibrationListener.SettingStatus> table) {
        // Ignore this event.
    }

    /**
     * AID update outcomes are ignored here and reach the controller through
     * onReturnUpdateConfigResult instead.
     */
    @Override
    public void onReturnUpdateAidResult(boolean flag, Hashtable<String, CalibrationListener.SettingStatus> table) {
        // Ignore this event.
    }

    /**
     * The NFC exchange result and its table are forwarded unchanged.
     */
    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        log("[onReturnNfcDataExchangeResult]");
        controller.onReturnNfcDataExchangeResult(isSuccess, decodeData);
    }

    /**
     * The detection result goes through CodecUtils.toCardDetectionStatus, while the Object-valued
     * table is forwarded unchanged.
     */
    @Override
    public void onReturnNfcDetectCardResult(CalibrationListener.CardDetectResult cardDetectionStatus, Hashtable<String, Object> hash) {
        log("[onReturnNfcDetectCardResult]");
        controller.onReturnNfcDetectCardResult(CodecUtils.toCardDetectionStatus(cardDetectionStatus), hash);
    }

    /**
     * The session error code is converted by CodecUtils.toSessionError, and the message is passed
     * as given. No static session state is cleared here.
     */
    @Override
    public void onSessionError(CalibrationListener.SessionErrorCode sessionError, String message) {
        log("[onSessionError]");
        controller.onSessionError(CodecUtils.toSessionError(sessionError), message);
    }

    /**
     * Signals the controller with no arguments. sessionKey is not set here.
     */
    @Override
    public void onSessionInitialized() {
        log("[onSessionInitialized]");
        controller.onSessionInitialized();
    }

    @Override
    public void onReturnPowerResult(boolean flag) {
        // Ignore this event.
    }

    @Override
    public void onReturnProgress(int count) {
        // Ignore this event.
    }

    @Override
    public void onDisplayStateChanged(CalibrationListener.ReaderStatus status) {
        // Ignore this event.
    }

    @Override
    public void onKeypadEvent(CalibrationListener.IndicatorResult info) {
        // Ignore this event.
    }

    @Override
    public void onReturnReadConfigResult(Hashtable<String, Object> hash) {
        // The AID table is converted by CodecUtils before it reaches the controller.
        controller.onReturnReadAidResult(CodecUtils.toSortedParamMap(hash));
    }

    @Override
    public void onReturnUpdateConfigResult(Hashtable<String, CalibrationListener.SettingStatus> hash) {
        // Each per-AID outcome is converted to a status code before it is forwarded.
        controller.onReturnUpdateAidResult(CodecUtils.toStatusCodeMap(hash));
    }

    /**
     * Forwarded with no log call and no change to any state.
     */
    @Override
    public void onPowerButtonPressed() {
        controller.onPowerButtonPressed();
    }

    /**
     * A device reset is only relayed. deviceActive, sessionKey and the device controller are left
     * as they were, unlike the USB teardown.
     */
    @Override
    public void onDeviceReset() {
        controller.onDeviceReset();
    }

    @Override
    public void onReaderIdle() {
        // Ignore this event.
    }

    @Override
    public void onReturnAccountSelectionResult(CalibrationListener.AccountSelectionResult feature, int status) {
        // Ignore this event.
    }

    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        // Ignore this event.
    }

    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
        // Ignore this event.
    }

    /**
     * The device's sleep notice reaches the controller as onEnterStandbyMode.
     */
    @Override
    public void onDeviceSleep() {
        controller.onEnterStandbyMode();
    }

    @Override
    public void onReturnDeviceCommandResult(boolean isSuccess, String message) {
        // Ignore this event.
    }

    /**
     * The VAS status is converted by CodecUtils.toVasStatus, and the table is forwarded unchanged.
     */
    @Override
    public void onReturnVasResult(CalibrationListener.VasResult vasStatus, Hashtable<String, Object> hash) {
        controller.onReturnVasResult(CodecUtils.toVasStatus(vasStatus), hash);
    }

    /**
     * Forwarded with no arguments or logging.
     */
    @Override
    public void onRequestStartEmv() {
        controller.onRequestStartEmv();
    }

}
