/*
 * Receives every callback of the device controller's listener interface and relays many of them to
 * one ReaderController, turning the device library's enums into CapkCallback types through inline
 * switches or TypeConverter. Callbacks with empty bodies drop their event. A few events also
 * change state: device-ready and initialization callbacks set deviceInitialized. Disconnect and
 * some USB or audio-start errors clear the static ReaderController.isStarted field, and most of
 * them also clear activeDevice. Those paths then call stopSession, and for most of them
 * resetDevice, before notifying. Progress values are checked against the static
 * ReaderController.lastProgress before being passed on.
 */
package com.bbpos.audio;

import com.bbpos.bbdevice001.DeviceController;
import com.bbpos.bbdevice001.DeviceController.BatteryLevel;
import com.bbpos.bbdevice001.DeviceController.CardInputMode;
import com.bbpos.bbdevice001.DeviceController.CardStatus;
import com.bbpos.bbdevice001.DeviceController.DisplayMessage;
import com.bbpos.bbdevice001.DeviceController.ErrorCode;
import com.bbpos.bbdevice001.DeviceController.ErrorCode2;
import com.bbpos.bbdevice001.DeviceController.ErrorType;
import com.bbpos.bbdevice001.DeviceController.FailureType;
import com.bbpos.bbdevice001.DeviceController.NotificationType;
import com.bbpos.bbdevice001.DeviceController.PhoneEntryResult;
import com.bbpos.bbdevice001.DeviceController.PinEntryError;
import com.bbpos.bbdevice001.DeviceController.PinEntryResult;
import com.bbpos.bbdevice001.DeviceController.PinEntryState;
import com.bbpos.bbdevice001.DeviceController.ProductInfo;
import com.bbpos.bbdevice001.DeviceController.ResponseType;
import com.bbpos.bbdevice001.DeviceController.TransactionOutcome;
import com.bbpos.bbdevice001.PaymentDeviceError;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class DeviceListenerAdapter implements DeviceController.Listener {
    static {
        // The returned name is discarded; the statement only references the listener interface
        // class when this class is initialized.
        DeviceController.Listener.class.getName();
    }
    
	/**
	 * Receives every forwarded event; it is set once by the constructor and never reassigned here.
	 */
	private ReaderController controller;
	/**
	 * Set to true by onDeviceReady, onDeviceInitialized and onDeviceReinitialized, and nothing in
	 * this class sets it back to false, not even a disconnect. Protected so code in the same
	 * package can read it.
	 */
	protected boolean deviceInitialized = false;
	
	/**
	 * The given controller is used without a null check, so a null argument fails only when the
	 * first forwarded callback runs.
	 */
	protected DeviceListenerAdapter(ReaderController dev) {
		super();
		this.controller = dev;
	}
	
	/**
	 * Reader state changes from busy through wake-up, and the keypad activity callbacks below, are
	 * received but not passed on.
	 */
	@Override
	public final void onReaderBusy() {
	}
	
	@Override
	public final void onReaderReady() {
	}
	
	@Override
	public final void onReaderIdle() {
	}
	
	@Override
	public final void onReaderSleep() {
	}
	
	@Override
	public final void onReaderWakeUp() {
	}
	
	@Override
	public final void onKeypadActive() {
	}
	
	@Override
	public final void onKeypadInactive() {
	}
	
	@Override
	public final void onDeviceReady() {
		// The flag is set before notifying, so anything the notification triggers already sees the
		// device as initialized.
		deviceInitialized = true;
		controller.notifyDeviceReady();
	}
	
	@Override
	public final void onDeviceDisconnected() {
		// Teardown order: the static started flag and active device are cleared first, then the
		// session is stopped and the device reset, and listeners are told last, when that state is
		// already cleared.
		ReaderController.isStarted = false;
		ReaderController.activeDevice = null;
		controller.stopSession();
		controller.resetDevice();
		controller.notifyDeviceDisconnected();
	}
	
	@Override
	public final void onWaitingForCard(CardInputMode cardInputMode) {
		// The device library's input mode is converted before forwarding, so the controller never
		// receives the library's own enum.
		controller.notifyWaitingForCard(TypeConverter.convertCardInputMode(cardInputMode));
	}
	
	@Override
	public final void onCardWaitCancelled() {
	}
	
	@Override
	public final void onSwipeStarted() {
		controller.notifySwipeStarted();
	}
	
	@Override
	public final void onSwipeEnded() {
		controller.notifySwipeEnded();
	}
	
	@Override
	public final void onPinEntryStarted() {
		controller.notifyPinEntryStarted();
	}
	
	@Override
	public final void onPinEntryEnded() {
		controller.notifyPinEntryEnded();
	}
	
	/**
	 * Numeric battery levels are ignored; only the LOW and CRITICALLY_LOW warnings from
	 * onBatteryLow reach the controller.
	 */
	@Override
	public final void onBatteryLevelChanged(int batteryLevel) {
	}
	
	@Override
	public final void onDisplayMessage(DisplayMessage displayMessage) {
		// Each library message maps to the CapkCallback.DisplayMessage constant of the same name;
		// a constant not listed here falls to default and nothing is shown. Every case stops after
		// one call, whether by return or break.
		switch (displayMessage) {
		case AMOUNT:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.AMOUNT);
			return;
		
		case AMOUNT_OK_OR_NOT:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.AMOUNT_OK_OR_NOT);
			return;

		case APPROVED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.APPROVED);
			return;

		case CALL_YOUR_BANK:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.CALL_YOUR_BANK);
			return;

		case CANCEL_OR_ENTER:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.CANCEL_OR_ENTER);
			return;

		case CARD_ERROR:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.CARD_ERROR);
			return;

		case DECLINED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.DECLINED);
			return;

		case ENTER_AMOUNT:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.ENTER_AMOUNT);
			return;

		case ENTER_PIN:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.ENTER_PIN);
			return;

		case INCORRECT_PIN:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.INCORRECT_PIN);
			return;

		case INSERT_CARD:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.INSERT_CARD);
			return;

		case NOT_ACCEPTED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.NOT_ACCEPTED);
			return;

		case PIN_OK:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.PIN_OK);
			return;

		case PLEASE_WAIT:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.PLEASE_WAIT);
			return;

		case PROCESSING_ERROR:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.PROCESSING_ERROR);
			return;

		case REMOVE_CARD:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.REMOVE_CARD);
			return;

		case USE_CHIP_READER:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.USE_CHIP_READER);
			return;

		case USE_MAG_STRIPE:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.USE_MAG_STRIPE);
			return;

		case TRY_AGAIN:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.TRY_AGAIN);
			return;

		case WELCOME:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.WELCOME);
			return;

		case INSERT_OR_TAP_CARD:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.INSERT_OR_TAP_CARD);
			return;

		case PROCESSING:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.PROCESSING);
			return;

		case INSERT_OR_SWIPE_CARD:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.INSERT_OR_SWIPE_CARD);
			return;

		case PRESENT_ONLY_ONE_CARD:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.PRESENT_ONLY_ONE_CARD);
			return;

		case APPROVED_PLEASE_SIGN:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.APPROVED_PLEASE_SIGN);
			return;

		case AUTHORISING:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.AUTHORISING);
			return;

		case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
			return;

		case REFER_TO_YOUR_PAYMENT_DEVICE:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
			return;

		case TAP_CARD_AGAIN:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.TAP_CARD_AGAIN);
			return;

		case LAST_PIN_TRY:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.LAST_PIN_TRY);
			return;

		case TRANSACTION_TERMINATED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.TRANSACTION_TERMINATED);
			return;

		case SELECT_ACCOUNT:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.SELECT_ACCOUNT);
			return;

		case TRY_ANOTHER_INTERFACE:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.TRY_ANOTHER_INTERFACE);
			return;

		case ONLINE_REQUIRED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.ONLINE_REQUIRED);
			return;

		case CAPK_LOADING_FAILED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.CAPK_LOADING_FAILED);
			return;

		case MULTIPLE_CARDS_DETECTED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.MULTIPLE_CARDS_DETECTED);
			return;

		case TIMEOUT:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.TIMEOUT);
			return;

		case APPLICATION_EXPIRED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.APPLICATION_EXPIRED);
			return;

		case FINAL_CONFIRM:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.FINAL_CONFIRM);
			return;

		case SHOW_THANK_YOU:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.SHOW_THANK_YOU);
			return;

		case PIN_TRY_LIMIT_EXCEEDED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED);
			return;

		case NOT_ICC_CARD:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.NOT_ICC_CARD);
			return;

		case CARD_INSERTED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.CARD_INSERTED);
			return;

		case CARD_REMOVED:
			controller.showDisplayMessage(CapkCallback.DisplayMessage.CARD_REMOVED);
			break;

		default:
			break;
		}
		
	}
	
	@Override
	public final void onDisplayCleared() {
		// Clearing is forwarded unconditionally, independent of which message was last shown.
		controller.clearDisplay();
	}
	
	@Override
	public final void onApplicationLabel(String label) {
		controller.notifyApplicationLabel(label);
	}
	
	@Override
	public final void onFailure(FailureType error) {
		// The failure type is dropped; the controller only learns that some failure happened.
		controller.notifyFailure();
	}
	
	@Override
	public final void onSubEvent(int musr, boolean subEvent) {
	}
	
	@Override
	public final void onSelectApplication(List<String> applicationLabels) {
		// The cast requires the library to pass an ArrayList; any other List implementation throws
		// ClassCastException here, before the controller is called.
		controller.requestSelectApplication((ArrayList<String>) applicationLabels);
	}
	
	@Override
	public final void onAmountRequested() {
		controller.requestAmount();
	}
	
	@Override
	public final void onConfirmationRequested() {
		controller.requestConfirmation();
	}
	
	@Override
	public final void onDataReceived(String data) {
		controller.notifyDataReceived(data);
	}
	
	@Override
	public final void onDecodeData(Hashtable<String, String> decodeData) {
	}
	
	@Override
	public final void onSupportChecked(boolean isSupported) {
	}
	
	@Override
	public final void onApduResult(boolean isOnline, Hashtable<String, String> tlv) {
		// With no TLV table the controller still gets a result, with an empty APDU string and
		// length 0.
		if (tlv == null) {
	        controller.notifyApduResult(isOnline, "", 0);
		}
		else {
	        // A missing "apdu" entry is treated as an empty string rather than passed on as null.
	        String tlvString = tlv.get("apdu");
	        if (tlvString == null) {
	            tlvString = "";
	        }
	        
	        // The string length is the fallback length, used when "apduLength" is missing or not a
	        // number.
	        int tlvLength = tlvString.length();
	        try {
	            // A null or non-numeric value makes parseInt throw; the exception is swallowed so
	            // the fallback stays. For example, apdu "9000" with apduLength "2" reports 2,
	            // while apdu "9000" with no apduLength reports 4.
	            tlvLength = Integer.parseInt(tlv.get("apduLength"));
	        }
	        catch (Exception e) {
	        }
	        controller.notifyApduResult(isOnline, tlvString, tlvLength);
		}
	}
	
	@Override
	public final void onTrackData(String data) {
		controller.notifyTrackData(data);
	}
	
	@Override
	public final void onServiceStatus(boolean isOutOfSerice) {
		controller.notifyServiceStatus(isOutOfSerice);
	}
	
	@Override
	public final void onPaymentDeviceError(PaymentDeviceError paymentDeviceError) {
		controller.notifyPaymentDeviceError(TypeConverter.convertPaymentDeviceError(paymentDeviceError));
	}
	
	@Override
	public final void onPaymentDeviceErrors(List<PaymentDeviceError> paymentDeviceError) {
		// Each error is converted in list order into a new list, so the controller gets the same
		// count as received; an empty input yields an empty list notification.
		List list = new ArrayList<>();
		for (int i = 0; i < paymentDeviceError.size(); i++) {
			list.add(TypeConverter.convertPaymentDeviceError(paymentDeviceError.get(i)));
		}
		
		controller.notifyPaymentDeviceErrors(list);
	}
	
	@Override
	public final void onDeviceData(String data) {
		controller.notifyDeviceData(data);
	}
	
	@Override
	public final void onCardStatus(CardStatus sr, Hashtable<String, String> decodeData) {
		CapkCallback.CardEvent cardEvent;
		// NO_CARD becomes CardEvent.NONE and the other listed statuses keep their names; any
		// unlisted status returns early, so no card event is sent. The decode table is passed
		// through unchanged.
		switch (sr) {
		case NO_CARD:
			cardEvent = CapkCallback.CardEvent.NONE;
			break;
		case INSERTED_CARD:
			cardEvent = CapkCallback.CardEvent.INSERTED_CARD;
			break;
		case NOT_ICC:
			cardEvent = CapkCallback.CardEvent.NOT_ICC;
			break;
		case BAD_SWIPE:
			cardEvent = CapkCallback.CardEvent.BAD_SWIPE;
			break;
		case MCR:
			cardEvent = CapkCallback.CardEvent.MCR;
			break;
		case MAG_HEAD_FAIL:
			cardEvent = CapkCallback.CardEvent.MAG_HEAD_FAIL;
			break;
		case TAP_CARD_DETECTED:
			cardEvent = CapkCallback.CardEvent.TAP_CARD_DETECTED;
			break;
		case MANUAL_PAN_ENTRY:
			cardEvent = CapkCallback.CardEvent.MANUAL_PAN_ENTRY;
			break;
		default:
			return;
		}
		controller.notifyCardEvent(cardEvent, decodeData);
	}

	@Override
	public final void onCardData(Hashtable<String, String> decodeData) {
		controller.notifyCardData(decodeData);
	}
	
	@Override
	public final void onCardChecked(boolean b) {
	}
	
	@Override
	public final void onFallbackChecked(boolean isChipCard, String fallbackReason) {
		controller.notifyFallbackChecked(isChipCard, fallbackReason);
	}
	
	@Override
	public final void onServiceDate(boolean isOutOfSerice, String date) {
		controller.notifyServiceDate(isOutOfSerice, date);
	}
	
	@Override
	public final void onSupportDate(boolean isSupported, String date) {
		controller.notifySupportDate(isSupported, date);
	}
	
	@Override
	public final void onValueKeys(String[] valueKeys) {
		controller.notifyValueKeys(valueKeys);
	}
	
	@Override
	public final void onExponent(String exponent) {
		controller.notifyExponent(exponent);
	}
	
	@Override
	public final void onTableData(Hashtable<String, String> data) {
		controller.notifyTableData(data);
	}
	
	@Override
	public final void onValueKeysUpdated(String[] valueKeys) {
		controller.notifyValueKeysUpdated(valueKeys);
	}
	
	/**
	 * Card status messages, card check results and skipped checks are received but not forwarded.
	 */
	@Override
	public final void onCardStatusMessage(CardStatus sr, String data) {
	}
	
	@Override
	public final void onCardCheckSkipped() {
	}
	
	@Override
	public final void onCardCheckFinished(boolean b) {
	}
	
	@Override
	public final void onSupportResult(boolean isSupported, Hashtable<String, String> data) {
		controller.notifySupportResult(isSupported, data);
	}
	
	@Override
	public final void onServiceResult(boolean isOutOfSerice, Hashtable<String, String> data) {
		controller.notifyServiceResult(isOutOfSerice, data);
	}
	
	@Override
	public final void onSupportDetails(boolean isSupported, Hashtable<String, String> data) {
		controller.notifySupportDetails(isSupported, data);
	}
	
	@Override
	public final void onHttpsResult(boolean isHttps, Hashtable<String, String> data) {
		controller.notifyHttpsResult(isHttps, data);
	}
	
	@Override
	public final void onDataTable(Hashtable<String, String> data) {
		controller.notifyDataTable(data);
	}
	
	@Override
	public final void onPhoneEntryResult(PhoneEntryResult phoneEntryResult, String phone) {
	}
	
	@Override
	public final void onPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> results) {
	}
	
	@Override
	public final void onBluetoothStatus(boolean bluetoothStatus) {
		controller.notifyBluetoothStatus(bluetoothStatus);
	}
	
	@Override
	public final void onPowerOnIccResult(boolean success, Hashtable<String, String> data) {
		// Unlike onApduResult, there is no fallback here: a missing or non-numeric "atrLength"
		// makes parseInt throw out of this callback, and a null table fails on the first get. The
		// controller receives the KSN before the ATR.
		String atr = data.get("atr");
		int atrLength = Integer.parseInt(data.get("atrLength"));
		String ksn = data.get("ksn");
		controller.notifyPowerOnIccResult(success, ksn, atr, atrLength);
	}
	
	@Override
	public final void onNotification(NotificationType notification) {
	}
	
	@Override
	public final void onErrorDescription(ErrorType error, String description) {
		controller.notifyErrorDescription(TypeConverter.convertErrorType(error), description);
	}
	
	@Override
	public final void onRawData(String data) {
		controller.notifyRawData(data);
	}
	
	@Override
	public final void onTransactionResult(TransactionOutcome transactionResult) {
		CapkCallback.TransactionResult t;
		// Most outcomes map to the constant of the same name, but NOT_ACCEPTED is reported as
		// DECLINED. An outcome not listed returns without any notification.
		switch (transactionResult) {
		case APPROVED:
			t = CapkCallback.TransactionResult.APPROVED;
			break;
		case TERMINATED:
			t = CapkCallback.TransactionResult.TERMINATED;
			break;
		case DECLINED:
			t = CapkCallback.TransactionResult.DECLINED;
			break;
		case CANCELED_OR_TIMEOUT:
			t = CapkCallback.TransactionResult.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			t = CapkCallback.TransactionResult.CAPK_FAIL;
			break;
		case NOT_ICC:
			t = CapkCallback.TransactionResult.NOT_ICC;
			break;
		case CARD_BLOCKED:
			t = CapkCallback.TransactionResult.CARD_BLOCKED;
			break;
		case DEVICE_ERROR:
			t = CapkCallback.TransactionResult.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED:
			t = CapkCallback.TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			t = CapkCallback.TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			t = CapkCallback.TransactionResult.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			t = CapkCallback.TransactionResult.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			t = CapkCallback.TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			t = CapkCallback.TransactionResult.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			t = CapkCallback.TransactionResult.ICC_CARD_REMOVED;
			break;
		case NOT_ACCEPTED:
			t = CapkCallback.TransactionResult.DECLINED;
			break;
		case CANCELED:
			t = CapkCallback.TransactionResult.CANCELED;
			break;
		case TIMEOUT:
			t = CapkCallback.TransactionResult.TIMEOUT;
			break;
		default:
			return;
		}
		
		// A new empty table is passed on every call, so the controller never gets null but also
		// gets no transaction data from this path.
		controller.notifyTransactionResult(t, new Hashtable<String, String>());
	}
	
	@Override
	public final void onOfflinePinEncrypted(boolean offlinePinEncrypted) {
		controller.notifyOfflinePinEncrypted(offlinePinEncrypted);
	}
	
	@Override
	public final void onErrorType(ErrorType paymentDeviceError) {
		controller.notifyErrorType(TypeConverter.convertErrorType(paymentDeviceError));
	}
	
	@Override
	public final void onIndexedData(Hashtable<Integer, String> data) {
		controller.notifyIndexedData(data);
	}
	
	@Override
	public final void onNewKeyIndex(String newKeyIndex) {
		controller.notifyNewKeyIndex(newKeyIndex);
	}
	
	@Override
	public final void onChipCardResult(boolean isChipCard, String fallbackReason) {
		// Only a non-chip result stores its fallback reason in AudioConfig; chip results skip that
		// step, but both are forwarded with the reason.
		if (!isChipCard) {
			AudioConfig.recordFallbackReason(fallbackReason);
		}
		controller.notifyChipCardResult(isChipCard, fallbackReason);
	}
	
	@Override
	public final void onInterruption(ErrorCode errorCode) {
		// Only PHONE_NOT_SUPPORTED and INTERRUPTED are forwarded; every other error code is
		// dropped.
		switch (errorCode) {
		case PHONE_NOT_SUPPORTED:
			controller.notifyInterruption(CapkCallback.InterruptionType.PHONE_NOT_SUPPORTED);
			return;
		case INTERRUPTED:
			controller.notifyInterruption(CapkCallback.InterruptionType.INTERRUPTED);
			return;
		default:
			return;
		}
			
	}
	
	@Override
	public final void onProgress(double percentage) {
		// A value below the last one reported nudges the stored progress up by one instead, staying under 100
		if (percentage < ReaderController.lastProgress) {
			// For example, with lastProgress 40 and an incoming 30, lastProgress becomes 41 and 41
			// is reported.
			ReaderController.lastProgress = ReaderController.lastProgress + 1.0;
			// The step back keeps the value below 100: lastProgress 99 becomes 100 and is set back
			// to 99, so repeated low inputs keep reporting 99.
			if (ReaderController.lastProgress >= 100) {
				ReaderController.lastProgress = ReaderController.lastProgress - 1.0;
			}
			controller.notifyProgress(ReaderController.lastProgress);
		}
		else {
			// This branch reports the incoming value as is and leaves lastProgress untouched; in
			// this method the stored value changes only in the branch above.
			controller.notifyProgress(percentage);
		}
	}
	
	@Override
	public final void onAudioRecordingStarted() {
	}
	
	@Override
	public final void onAudioRecordingStopped() {
	}
	
	@Override
	public final void onBatteryLow(BatteryLevel batteryLevel) {
		// LOW and CRITICALLY_LOW map to the CapkCallback levels of the same name; any other level
		// is ignored.
		switch (batteryLevel) {
		case LOW:
			controller.notifyBatteryLevel(CapkCallback.BatteryLevel.LOW);
			break;
		case CRITICALLY_LOW:
			controller.notifyBatteryLevel(CapkCallback.BatteryLevel.CRITICALLY_LOW);
			return;
		default:
			break;
		}
	}
	
	@Override
	public final void onCardRemovalRequested() {
		controller.requestCardRemoval();
	}
	
	@Override
	public final void onStatusChanged(boolean newStatus) {
		controller.notifyStatusChanged(newStatus);
	}
	
	@Override
	public final void onDeviceInitialized() {
		// Only the flag changes; unlike onDeviceReady, no notification is sent to the controller.
		deviceInitialized = true;
	}
	
	@Override
	public final void onDeviceReinitialized() {
		deviceInitialized = true;
	}
	
	@Override
	public final void onError(ErrorCode2 errorCode2, String data) {
		// Most codes keep their names, but CMD_NOT_SUPPORT is reported as CMD_NOT_AVAILABLE and
		// WAITING_FOR_DEVICE as DEVICE_BUSY. FIRMWARE_NOT_SUPPORTED and unlisted codes send
		// nothing.
		switch (errorCode2) {
		case CMD_NOT_AVAILABLE:
			controller.notifyDeviceError(CapkCallback.DeviceError.CMD_NOT_AVAILABLE, data);
			return;
		case CMD_NOT_SUPPORT:
			controller.notifyDeviceError(CapkCallback.DeviceError.CMD_NOT_AVAILABLE, data);
			return;
		case COMM_ERROR:
			controller.notifyDeviceError(CapkCallback.DeviceError.COMM_ERROR, data);
			return;
		case COMM_LINK_UNINITIALIZED:
			controller.notifyDeviceError(CapkCallback.DeviceError.COMM_LINK_UNINITIALIZED, data);
			return;
		case CRC_ERROR:
			controller.notifyDeviceError(CapkCallback.DeviceError.CRC_ERROR, data);
			return;
		case DEVICE_BUSY:
			controller.notifyDeviceError(CapkCallback.DeviceError.DEVICE_BUSY, data);
			return;
		case FIRMWARE_NOT_SUPPORTED:
			return;
		case INPUT_INVALID:
			controller.notifyDeviceError(CapkCallback.DeviceError.INPUT_INVALID, data);
			return;
		case CASHBACK_NOT_SUPPORTED:
			controller.notifyDeviceError(CapkCallback.DeviceError.CASHBACK_NOT_SUPPORTED, data);
			return;
		case TIMEOUT:
			controller.notifyDeviceError(CapkCallback.DeviceError.TIMEOUT, data);
			return;
		case UNKNOWN:
			controller.notifyDeviceError(CapkCallback.DeviceError.UNKNOWN, data);
			return;
		case VOLUME_WARNING_NOT_ACCEPTED:
			controller.notifyDeviceError(CapkCallback.DeviceError.VOLUME_WARNING_NOT_ACCEPTED, data);
			return;
		case WAITING_FOR_DEVICE:
			controller.notifyDeviceError(CapkCallback.DeviceError.DEVICE_BUSY, data);
			return;
		case INVALID_FUNCTION_IN_CURRENT_MODE:
			controller.notifyDeviceError(CapkCallback.DeviceError.INVALID_FUNCTION_IN_CURRENT_MODE, data);
			return;
		case FAIL_TO_START_AUDIO:
			// An audio start failure clears the started flag and stops the session, but keeps
			// activeDevice and does not reset the device.
			ReaderController.isStarted = false;
			controller.stopSession();
			controller.notifyDeviceError(CapkCallback.DeviceError.FAIL_TO_START_AUDIO, data);
			return;
		case USB_DEVICE_NOT_FOUND:
			// Each USB failure below repeats the full teardown of onDeviceDisconnected, in the
			// same order, before reporting its specific error in place of the disconnect
			// notification.
			ReaderController.isStarted = false;
			ReaderController.activeDevice = null;
			controller.stopSession();
			controller.resetDevice();
			controller.notifyDeviceError(CapkCallback.DeviceError.USB_DEVICE_NOT_FOUND, data);
			return;
		case USB_DEVICE_PERMISSION_DENIED:
			ReaderController.isStarted = false;
			ReaderController.activeDevice = null;
			controller.stopSession();
			controller.resetDevice();
			controller.notifyDeviceError(CapkCallback.DeviceError.USB_DEVICE_PERMISSION_DENIED, data);
			return;
		case USB_NOT_SUPPORTED:
			ReaderController.isStarted = false;
			ReaderController.activeDevice = null;
			controller.stopSession();
			controller.resetDevice();
			controller.notifyDeviceError(CapkCallback.DeviceError.USB_NOT_SUPPORTED, data);
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onKeyLoaded() {
		controller.notifyKeyLoaded();
	}
	
	@Override
	public final void onSessionOpened() {
	}
	
	@Override
	public final void onSessionClosed() {
	}
	
	@Override
	public final void onSessionPaused() {
	}
	
	@Override
	public final void onSessionResumed() {
	}
	
	@Override
	public final void onStatusReported(boolean status) {
	}
	
	@Override
	public final void onStatusData(boolean status, Hashtable<String, String> data) {
	}
	
	@Override
	public final void onScreenCleared() {
	}
	
	@Override
	public final void onStatusConfirmed(boolean status) {
	}
	
	@Override
	public final void onStatusUpdated(boolean status) {
		controller.notifyStatusUpdated(status);
	}
	
	@Override
	public final void onPrintStarted() {
	}
	
	@Override
	public final void onPrintFinished() {
	}
	
	@Override
	public final void onPrintCancelled() {
	}
	
	@Override
	public final void onObjectData(boolean status, Hashtable<String, Object> data) {
	}
	
	@Override
	public final void onObjectDataUpdated(boolean status, Hashtable<String, Object> data) {
	}
	
	@Override
	public final void onErrorTable(boolean status, Hashtable<String, ErrorType> data) {
	}
	
	@Override
	public final void onErrorTableUpdated(boolean status, Hashtable<String, ErrorType> data) {
	}
	
	@Override
	public final void onSupportTable(boolean isSupported, Hashtable<String, String> data) {
		controller.notifySupportTable(isSupported, data);
	}
	
	@Override
	public final void onProductInfo(ProductInfo productInfo, Hashtable<String, Object> data) {
		// Product info is converted, while the accompanying data table is forwarded unchanged.
		controller.notifyProductInfo(TypeConverter.convertProductInfo(productInfo), data);
	}
	
	@Override
	public final void onPinEntryError(PinEntryError pinEntryError, String errorMessage) {
		// The error kind goes through TypeConverter; the message text is forwarded unchanged.
		controller.notifyPinEntryError(TypeConverter.convertPinEntryError(pinEntryError), errorMessage);
	}
	
	@Override
	public final void onPrintRequested() {
		controller.requestPrint();
	}
	
	@Override
	public final void onSerialConnected() {
	}
	
	@Override
	public final void onSerialDisconnected() {
	}
	
	@Override
	public final void onResponse(ResponseType response) {
	}
	
	@Override
	public final void onPinEntryState(PinEntryState pinEntryResult) {		
	}
	
	@Override
	public final void onObjectTable(Hashtable<String, Object> data) {
		// The whole table is converted by TypeConverter before the controller sees it.
		controller.notifyObjectTable(TypeConverter.convertObjectTable(data));
	}
	
	@Override
	public final void onErrorTypeTable(Hashtable<String, ErrorType> data) {
		controller.notifyErrorTypeTable(TypeConverter.convertErrorTypeTable(data));
	}
	
	@Override
	public final void onDeviceReset() {
		// Reset and restart are forwarded without touching deviceInitialized or the static started
		// state.
		controller.notifyDeviceReset();
	}
	
	@Override
	public final void onDeviceRestarted() {
		controller.notifyDeviceRestarted();
	}
	
	@Override
	public final void onUsbDetached() {
	}
	
}
