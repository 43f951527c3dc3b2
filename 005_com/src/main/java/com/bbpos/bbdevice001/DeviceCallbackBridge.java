/*
 * Adapts callbacks from the bb03z reader controller's Listener interface into calls on a
 * PaymentEventHandler. Each implemented callback does one of three things: it forwards its
 * arguments unchanged, it translates a reader enum into the matching handler enum through a
 * switch, or it packs loose arguments into a Hashtable of named strings before forwarding. A null
 * or unmatched enum value is still forwarded, as null, so the handler is told that the event
 * happened even when no translation exists. Three callbacks act on static members of
 * PaymentEventHandler (currentProgress and reader) instead of the handler instance. The only
 * per-instance state is the handler reference and a stopped flag that a cancel request sets.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bb03z.ReaderController.AudioErrorType;
import com.bbpos.bb03z.ReaderController.BatteryStatus;
import com.bbpos.bb03z.ReaderController.CardMode;
import com.bbpos.bb03z.ReaderController.CardType;
import com.bbpos.bb03z.ReaderController.DeviceState;
import com.bbpos.bb03z.ReaderController.DisplayMessageType;
import com.bbpos.bb03z.ReaderController.Listener;
import com.bbpos.bb03z.ReaderController.PinInputEvent;
import com.bbpos.bb03z.ReaderController.RequestErrorType;
import com.bbpos.bb03z.ReaderController.ResultType;
import com.bbpos.bb03z.ReaderController.TransactionEntryErrorType;
import com.bbpos.bb03z.ReaderDevice;
import com.bbpos.bbdevice001.PaymentEventHandler.BatteryLevel;
import com.bbpos.bbdevice001.PaymentEventHandler.CardCheckResult;
import com.bbpos.bbdevice001.PaymentEventHandler.CardModePrompt;
import com.bbpos.bbdevice001.PaymentEventHandler.DisplayMessage;
import com.bbpos.bbdevice001.PaymentEventHandler.ErrorCode;
import com.bbpos.bbdevice001.PaymentEventHandler.PinSource;
import com.bbpos.bbdevice001.PaymentEventHandler.TransactionOutcome;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Package-private and final. Each bridge forwards to exactly one handler, which is fixed at
 * construction.
 */
final class DeviceCallbackBridge implements Listener
{
    /**
     * Target of every notify call in this class. It is assigned only in the constructor. If it is
     * null, every forwarding callback throws NullPointerException.
     */
    private PaymentEventHandler controller;
    /**
     * Becomes true on onCancelRequested and is never cleared in this class, so once set it stays
     * set for the life of this bridge. Being protected, it is also visible to other classes in
     * this package.
     */
    protected boolean stopped = false;

    /**
     * No null check is made here, so a null handler only fails later, on the first callback that
     * forwards.
     */
    protected DeviceCallbackBridge(PaymentEventHandler c) {
        this.controller = c;
    }

    @Override
    public void onLog(boolean isPrompt, String text) {
        // Forwarded unchanged, with no filtering on either the prompt flag or the text.
        controller.notifyLog(isPrompt, text);
    }

    @Override
    public void onErrorCode(AudioErrorType errorCode) {
        // Starts as null so that both a null argument and any reader value without a case below
        // reach the handler as null instead of being dropped.
        PaymentEventHandler.AudioError errorCode2 = null;
        // The guard is required because a Java switch on a null enum reference throws
        // NullPointerException.
        if (errorCode != null) {
            switch (errorCode) {
                case PHONE_NOT_SUPPORTED:
                    errorCode2 = PaymentEventHandler.AudioError.PHONE_NOT_SUPPORTED;
                    break;
                case INTERRUPTED:
                    errorCode2 = PaymentEventHandler.AudioError.INTERRUPTED;
                    break;
                // Any reader audio error other than the two listed ends up here and is reported as
                // null.
                default:
                    break;
            }
        }
        controller.notifyAudioError(errorCode2);
    }

    @Override
    public void onProgress(double progress) {
        // Keeps reported progress from moving backwards. currentProgress is static, so it is
        // shared by every bridge. If the reader reports 40 while currentProgress is 55,
        // currentProgress becomes 56 and 56 is reported. If currentProgress is 99 and a lower
        // value arrives, it goes to 100, is pulled back to 99, and 99 is reported, so this branch
        // never reports 100. In the other branch the raw value is reported and currentProgress is
        // not written by this method.
        if (progress < PaymentEventHandler.currentProgress) {
            PaymentEventHandler.currentProgress++;
            if (PaymentEventHandler.currentProgress >= 100)
                PaymentEventHandler.currentProgress--;
            controller.notifyProgress(PaymentEventHandler.currentProgress);
        } else {
            controller.notifyProgress(progress);
        }
    }

    @Override
    public void onStart() {
        // Stub
    }

    @Override
    public void onBatteryLow(BatteryStatus batteryStatus) {
        // Same pattern as the audio error mapping: null or any unlisted battery status reaches the
        // handler as null.
        BatteryLevel batteryLevel = null;
        if (batteryStatus != null) {
            switch (batteryStatus) {
                case LOW:
                    batteryLevel = PaymentEventHandler.BatteryLevel.LOW;
                    break;
                case CRITICALLY_LOW:
                    batteryLevel = PaymentEventHandler.BatteryLevel.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        controller.notifyBatteryLevel(batteryLevel);
    }

    @Override
    public void onStateChange(boolean isReady) {
        controller.notifyStateChange(isReady);
    }

    @Override
    public void onCancelRequested() {
        // Only the flag changes here. The handler is not notified of the cancel request by this
        // method.
        this.stopped = true;
    }

    @Override
    public void onFinish() {
        // Stub
    }

    @Override
    public void onCommandError(RequestErrorType requestErrorType, String errorResponse) {
        // Reader request errors map to handler error codes. Null or unlisted values become null,
        // and errorResponse is forwarded alongside whatever code results.
        ErrorCode errorCode = null;
        if (requestErrorType != null) {
            switch (requestErrorType) {
                case UNKNOWN:
                    errorCode = PaymentEventHandler.ErrorCode.UNKNOWN;
                    break;
                case CMD_NOT_AVAILABLE:
                    errorCode = PaymentEventHandler.ErrorCode.CMD_NOT_AVAILABLE;
                    break;
                case TIMEOUT:
                    errorCode = PaymentEventHandler.ErrorCode.TIMEOUT;
                    break;
                case DEVICE_BUSY:
                    errorCode = PaymentEventHandler.ErrorCode.DEVICE_BUSY;
                    break;
                // This case and the next four (invalid format, zero values, generic invalid input
                // and cashback not supported) all collapse into INPUT_INVALID, so the handler
                // cannot tell them apart from the code alone. Only errorResponse keeps any detail.
                case INPUT_OUT_OF_RANGE:
                    errorCode = PaymentEventHandler.ErrorCode.INPUT_INVALID;
                    break;
                case INPUT_INVALID_FORMAT:
                    errorCode = PaymentEventHandler.ErrorCode.INPUT_INVALID;
                    break;
                case INPUT_ZERO_VALUES:
                    errorCode = PaymentEventHandler.ErrorCode.INPUT_INVALID;
                    break;
                case INPUT_INVALID:
                    errorCode = PaymentEventHandler.ErrorCode.INPUT_INVALID;
                    break;
                case CASHBACK_NOT_SUPPORTED:
                    errorCode = PaymentEventHandler.ErrorCode.INPUT_INVALID;
                    break;
                case CRC_ERROR:
                    errorCode = PaymentEventHandler.ErrorCode.CRC_ERROR;
                    break;
                case COMM_ERROR:
                    errorCode = PaymentEventHandler.ErrorCode.COMM_ERROR;
                    break;
                case VOLUME_WARNING_NOT_ACCEPTED:
                    errorCode = PaymentEventHandler.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
                    break;
                case FAIL_TO_START_AUDIO:
                    errorCode = PaymentEventHandler.ErrorCode.FAIL_TO_START_AUDIO;
                    break;
                default:
                    break;
            }
        }
        // Sent even when errorCode is null, so handlers must accept a null code paired with a
        // response string.
        controller.notifyError(errorCode, errorResponse);
    }

    @Override
    public void onWaiting() {
        // No arguments, nothing to translate; the waiting event is passed straight through.
        controller.notifyWaiting();
    }

    @Override
    public void onDetached() {
        // Stub
    }

    @Override
    public void onConnected() {
        // Stub
    }

    @Override
    public void onAudioEnabled() {
        // Acts on the static reader instead of the handler, and the handler is not told.
        // PaymentEventHandler.reader must already be assigned when this callback arrives,
        // otherwise it throws NullPointerException.
        PaymentEventHandler.reader.setEnabled(true);
    }

    @Override
    public void onConnectionLost() {
        // Connection loss is forwarded with no local state change; stopped is not touched.
        controller.notifyConnectionLost();
    }

    @Override
    public void onDisplayMessage(DisplayMessageType message) {
        // Every listed display message maps to the handler constant of the same name. Null or any
        // reader value not listed below reaches the handler as null.
        DisplayMessage pcDisplayMessage = null;
        if (message != null) {
            switch (message) {
                case AMOUNT:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.AMOUNT;
                    break;
                case AMOUNT_OK_OR_NOT:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.AMOUNT_OK_OR_NOT;
                    break;
                case APPROVED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.APPROVED;
                    break;
                case CALL_YOUR_BANK:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.CALL_YOUR_BANK;
                    break;
                case CANCEL_OR_ENTER:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.CANCEL_OR_ENTER;
                    break;
                case CARD_ERROR:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.CARD_ERROR;
                    break;
                case DECLINED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.DECLINED;
                    break;
                case ENTER_AMOUNT:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.ENTER_AMOUNT;
                    break;
                case ENTER_PIN:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.ENTER_PIN;
                    break;
                case INCORRECT_PIN:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.INCORRECT_PIN;
                    break;
                case INSERT_CARD:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.INSERT_CARD;
                    break;
                case NOT_ACCEPTED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.NOT_ACCEPTED;
                    break;
                case PIN_OK:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.PIN_OK;
                    break;
                case PLEASE_WAIT:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.PLEASE_WAIT;
                    break;
                case PROCESSING_ERROR:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.PROCESSING_ERROR;
                    break;
                case REMOVE_CARD:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.REMOVE_CARD;
                    break;
                case USE_CHIP_READER:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.USE_CHIP_READER;
                    break;
                case USE_MAG_STRIPE:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.USE_MAG_STRIPE;
                    break;
                case TRY_AGAIN:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.TRY_AGAIN;
                    break;
                case REFER_TO_YOUR_PAYMENT_DEVICE:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case TRANSACTION_TERMINATED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case TRY_ANOTHER_INTERFACE:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.TRY_ANOTHER_INTERFACE;
                    break;
                case ONLINE_REQUIRED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.ONLINE_REQUIRED;
                    break;
                case PROCESSING:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.PROCESSING;
                    break;
                case WELCOME:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.WELCOME;
                    break;
                case PRESENT_ONLY_ONE_CARD:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.PRESENT_ONLY_ONE_CARD;
                    break;
                case CAPK_LOADING_FAILED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.CAPK_LOADING_FAILED;
                    break;
                case LAST_PIN_TRY:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.LAST_PIN_TRY;
                    break;
                case INSERT_OR_TAP_CARD:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case SELECT_ACCOUNT:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.SELECT_ACCOUNT;
                    break;
                case APPROVED_PLEASE_SIGN:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case TAP_CARD_AGAIN:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case AUTHORISING:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.AUTHORISING;
                    break;
                case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                    break;
                case INSERT_OR_SWIPE_CARD:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case MULTIPLE_CARDS_DETECTED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                case TIMEOUT:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.TIMEOUT;
                    break;
                case APPLICATION_EXPIRED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.APPLICATION_EXPIRED;
                    break;
                case FINAL_CONFIRM:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.FINAL_CONFIRM;
                    break;
                case SHOW_THANK_YOU:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.SHOW_THANK_YOU;
                    break;
                case PIN_TRY_LIMIT_EXCEEDED:
                    pcDisplayMessage = PaymentEventHandler.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
                    break;
                default:
                    break;
            }
        }

        // Called even when no mapping matched, so a null display message is a normal input for the
        // handler.
        controller.notifyDisplayMessage(pcDisplayMessage);
    }

    @Override
    public void onPinRequest() {
        // PIN requests are forwarded with no payload; the PIN source is reported separately by
        // onPhoneInterface.
        controller.notifyPinRequest();
    }

    @Override
    public void onDisplayText(String text) {
        controller.notifyDisplayText(text);
    }

    @Override
    public void onPhoneInterface() {
        // Reports PHONE as the PIN source. No other PinSource value is sent from this class.
        controller.notifyPinSource(PinSource.PHONE);
    }

    @Override
    public void onApproved() {
        // Writes the APPROVED result straight onto the static reader, bypassing the handler, and
        // has the same requirement that reader be non-null. It is separate from
        // onTransactionResult, which does notify the handler.
        PaymentEventHandler.reader.setResult(ResultType.APPROVED);
    }

    @Override
    public void onAccountList(ArrayList<String> accounts) {
        // The account list is passed on as received, with a fixed false as the second argument.
        controller.notifyAccountList(accounts, false);
    }

    @Override
    public void onDataReady() {
        controller.notifyDataReady();
    }

    @Override
    public void onDataComplete() {
        controller.notifyDataComplete();
    }

    @Override
    public void onStatus(String responseString) {
        controller.notifyStatus(responseString);
    }

    @Override
    public void onApdu(boolean hasTlv, String apduResponse, int length) {
        // A new table is built for each call, holding "apdu" and "apduLength"; the length is
        // stored as text, so 12 becomes "12". Hashtable rejects null values, so a null
        // apduResponse throws NullPointerException from put before the handler is called.
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        decodeData.put("apdu", apduResponse);
        decodeData.put("apduLength", String.valueOf(length));
        controller.notifyApduResult(hasTlv, decodeData);
    }

    @Override
    public void onApduResponse(boolean hasTlv, String apduResponse) {
        // Uses the same "apdu" key as onApdu but adds no "apduLength", so consumers of
        // notifyApduResult must allow that key to be absent. A null response throws here for the
        // same Hashtable reason.
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        decodeData.put("apdu", apduResponse);
        controller.notifyApduResult(hasTlv, decodeData);
    }

    @Override
    public void onMessage(String message) {
        controller.notifyMessage(message);
    }

    @Override
    public void onCardMode(CardMode cardMode) {
        // One-to-one mapping by name from reader card modes to prompts. Null or unlisted modes are
        // forwarded as null.
        CardModePrompt pcCardModePrompt = null;
        if (cardMode != null) {
            switch (cardMode) {
                case SWIPE:
                    pcCardModePrompt = CardModePrompt.SWIPE;
                    break;
                case INSERT:
                    pcCardModePrompt = CardModePrompt.INSERT;
                    break;
                case TAP:
                    pcCardModePrompt = CardModePrompt.TAP;
                    break;
                case SWIPE_OR_INSERT:
                    pcCardModePrompt = CardModePrompt.SWIPE_OR_INSERT;
                    break;
                case SWIPE_OR_TAP:
                    pcCardModePrompt = CardModePrompt.SWIPE_OR_TAP;
                    break;
                case INSERT_OR_TAP:
                    pcCardModePrompt = CardModePrompt.INSERT_OR_TAP;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    pcCardModePrompt = CardModePrompt.SWIPE_OR_INSERT_OR_TAP;
                    break;
                default:
                    break;
            }
        }
        controller.notifyCardModePrompt(pcCardModePrompt);
    }

    @Override
    public void onDevice(ReaderDevice device) {
        // Conversion from the reader's device type is done entirely by TypeConverter; this method
        // adds nothing.
        controller.notifyDevice(TypeConverter.toDevice(device));
    }

    @Override
    public void onDeviceList(List<ReaderDevice> foundDevice) {
        // Builds a raw list in the same order as the input, converting each device through
        // TypeConverter. An empty input yields an empty list, and a null input throws
        // NullPointerException at size() before the handler is called.
        List list = new ArrayList();
        for (int i = 0; i < foundDevice.size(); i++) {
            ReaderDevice device = foundDevice.get(i);
            list.add(TypeConverter.toDevice(device));
        }
        controller.notifyDeviceList(list);
    }

    @Override
    public void onWarning(String warningMessage) {
        controller.notifyWarning(warningMessage);
    }

    @Override
    public void onOnlineChange(boolean isOnline) {
        controller.notifyOnlineChange(isOnline);
    }

    @Override
    public void onCardDetected(CardType cardType, Hashtable<String, String> cardDataHashtable) {
        // Translates the detected card type. Null or unlisted types become null, and the card data
        // table is forwarded regardless.
        CardCheckResult cardCheckResult = null;
        if (cardType != null) {
            switch (cardType) {
                case NO_CARD:
                    cardCheckResult = CardCheckResult.NO_CARD;
                    break;
                case ICC:
                    cardCheckResult = CardCheckResult.ICC;
                    break;
                case NOT_ICC:
                    cardCheckResult = CardCheckResult.NOT_ICC;
                    break;
                case BAD_SWIPE:
                    cardCheckResult = CardCheckResult.BAD_SWIPE;
                    break;
                case MCR:
                    cardCheckResult = CardCheckResult.MCR;
                    break;
                case MAG_HEAD_FAIL:
                    cardCheckResult = CardCheckResult.MAG_HEAD_FAIL;
                    break;
                // A combined chip and stripe detection is reported as plain MCR, exactly as a
                // swipe-only read is, so the handler cannot tell the two apart.
                case ICC_MCR:
                    cardCheckResult = CardCheckResult.MCR;
                    break;
                // The reader's chip-required signal is renamed to USE_ICC_CARD on the handler
                // side.
                case ICC_REQUIRED:
                    cardCheckResult = CardCheckResult.USE_ICC_CARD;
                    break;
                case TAP_CARD_DETECTED:
                    cardCheckResult = CardCheckResult.TAP_CARD_DETECTED;
                    break;
                default:
                    break;
            }
        }
        // cardDataHashtable is passed on as received, with no copy or filtering in this method,
        // even when cardCheckResult is null.
        controller.notifyCardCheckResult(cardCheckResult, cardDataHashtable);
    }

    @Override
    public void onDataReceived(Hashtable<String, String> decodeData) {
        // Decoded data goes straight through; no keys are added or removed here.
        controller.notifyDataReceived(decodeData);
    }

    @Override
    public void onRawResponse(boolean isEncrypted, String data) {
        // The raw response, data and status callbacks below all forward the encryption flag and
        // string unchanged.
        controller.notifyRawResponse(isEncrypted, data);
    }

    @Override
    public void onRawData(boolean isEncrypted, String data) {
        controller.notifyRawData(isEncrypted, data);
    }

    @Override
    public void onRawStatus(boolean isEncrypted, String data) {
        controller.notifyRawStatus(isEncrypted, data);
    }

    @Override
    public void onKeyList(String[] strings) {
        // Stub
    }

    @Override
    public void onErrorText(String errorMessage) {
        // Error text travels on its own path, separate from the coded errors in onCommandError.
        controller.notifyErrorText(errorMessage);
    }

    @Override
    public void onDeviceData(Hashtable<String, String> deviceInfo) {
        // Device info is passed on as received, with no translation.
        controller.notifyDeviceData(deviceInfo);
    }

    @Override
    public void onCommandList(String[] commandList) {
        // Stub
    }

    @Override
    public void onTagsReceived(boolean isEncrypted, Hashtable<String, String> decodeData) {
        // Received tags and updated tags go to two different handler methods, each keeping the
        // encryption flag.
        controller.notifyTagsReceived(isEncrypted, decodeData);
    }

    @Override
    public void onTagsUpdated(boolean isEncrypted, Hashtable<String, String> decodeData) {
        controller.notifyTagsUpdated(isEncrypted, decodeData);
    }

    @Override
    public void onConfig(Hashtable<String, String> decodeData) {
        // Configuration data is passed on as received.
        controller.notifyConfig(decodeData);
    }

    @Override
    public void onPower(boolean isOff) {
        // The power flag is forwarded unchanged; no local state depends on it.
        controller.notifyPower(isOff);
    }

    @Override
    public void onAtr(boolean isEncrypted, String ksn, String atr, int length) {
        // Packs the three values under "ksn", "atr" and "atrLength", with the length stored as
        // text. A null ksn or atr makes Hashtable.put throw NullPointerException, so the handler
        // is never notified in that case.
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        decodeData.put("ksn", ksn);
        decodeData.put("atr", atr);
        decodeData.put("atrLength", String.valueOf(length));
        controller.notifyAtr(isEncrypted, decodeData);
    }

    @Override
    public void onExtraData(PinInputEvent pinInputEvent, Hashtable<String, Object> key) {
        // Stub
    }

    @Override
    public void onDeviceStatus(DeviceState deviceState, String data) {
        // The reader device state is converted by TypeConverter, and data is forwarded beside it
        // untouched.
        controller.notifyDeviceStatus(TypeConverter.toDeviceState(deviceState), data);
    }

    @Override
    public void onPrompt(String promptString) {
        // The prompt string is forwarded unchanged, separately from the enum-based
        // onDisplayMessage.
        controller.notifyPrompt(promptString);
    }

    @Override
    public void onTransactionResult(TransactionEntryErrorType transactionEntryErrorType, Hashtable<String, String> decodeData) {
        // Maps reader transaction results to handler outcomes. Null or unlisted results reach the
        // handler as null, and only the outcome is passed to notifyTransactionResult.
        TransactionOutcome pcTransactionOutcome = null;
        if (transactionEntryErrorType != null) {
            switch (transactionEntryErrorType) {
                case APPROVED:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.APPROVED;
                    break;
                case TERMINATED:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.TERMINATED;
                    break;
                case DECLINED:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.DECLINED;
                    break;
                case CANCEL:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.CANCEL;
                    break;
                case CAPK_FAIL:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.CAPK_FAIL;
                    break;
                case NOT_ICC:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.NOT_ICC;
                    break;
                // An application selection failure is reported to the handler as CARD_BLOCKED, not
                // under a name of its own.
                case SELECT_APP_FAIL:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.CARD_BLOCKED;
                    break;
                // A command-not-available result is reported as DECLINED, so the handler sees it
                // the same way as a real decline.
                case COMMAND_NOT_AVAILABLE:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.DECLINED;
                    break;
                case CARD_NOT_SUPPORTED:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.CARD_NOT_SUPPORTED;
                    break;
                case MISSING_MANDATORY_DATA:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.MISSING_MANDATORY_DATA;
                    break;
                case NO_EMV_APPS:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.NO_EMV_APPS;
                    break;
                case INVALID_ICC_DATA:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.INVALID_ICC_DATA;
                    break;
                case CONDITION_NOT_SATISFIED:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.CONDITION_NOT_SATISFIED;
                    break;
                case APPLICATION_BLOCKED:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.APPLICATION_BLOCKED;
                    break;
                case ICC_CARD_REMOVED:
                    pcTransactionOutcome = PaymentEventHandler.TransactionOutcome.ICC_CARD_REMOVED;
                    break;
                default:
                    break;
            }
        }
        controller.notifyTransactionResult(pcTransactionOutcome);
    }

    @Override
    public void onSleep(boolean isTimeout) {
        // The sleep flag is forwarded unchanged.
        controller.notifySleep(isTimeout);
    }

    @Override
    public void onDeviceStatusChange(DeviceState deviceState) {
        // Uses the same TypeConverter mapping as onDeviceStatus but carries no data string.
        controller.notifyDeviceStatusChange(TypeConverter.toDeviceState(deviceState));
    }

    @Override
    public void onTimeout() {
        // Stub
    }

    @Override
    public void onFinished() {
        // Stub
    }

    @Override
    public void onClose() {
        // Stub
    }

    @Override
    public void onUnusedData(boolean isError, Hashtable<String, String> decodeData) {
        // Stub
    }

    @Override
    public void onIndexedData(Hashtable<Integer, String> decodeData) {
        // Unlike the other decoded-data callbacks, this table is keyed by Integer, and it is
        // forwarded as received.
        controller.notifyIndexedData(decodeData);
    }

    @Override
    public void onEvent(String event) {
        // Generic event strings are forwarded unchanged, with no parsing in this class.
        controller.notifyEvent(event);
    }
}
