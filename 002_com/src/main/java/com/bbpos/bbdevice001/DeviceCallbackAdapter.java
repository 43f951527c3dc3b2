/*
 * Adapts callbacks from the card-reader library's CapkCallback.Listener onto one DeviceController,
 * which is passed in at construction and receives almost every event. Each callback takes one of
 * four paths: it forwards its arguments unchanged, packs scalar arguments into a Hashtable keyed
 * by name, passes CapkRecord objects through TypeConverter.copyInfo, or maps a library enum onto
 * the matching DeviceController enum in a switch. A null enum, or any constant the switch does not
 * list, reaches the controller as null. Some callbacks forward nothing, and a few write static
 * state on DeviceController or CardInputMode instead of calling the controller instance.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audio.CapkCallback;
import com.bbpos.audio.CapkRecord;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Package-private and final, so only classes in this package can create it and no subclass can
 * change how events are routed.
 */
final class DeviceCallbackAdapter implements CapkCallback.Listener {

	/**
	 * Set to true only by onFinished and never reset in this class; it is protected so other code
	 * in the package can read it.
	 */
	protected boolean finished = false;

	/**
	 * Target of every forwarding call. The constructor does not check it, so a null controller
	 * surfaces as a NullPointerException on the first event that forwards.
	 */
	private DeviceController device;

	protected DeviceCallbackAdapter (DeviceController device) {
		this.device = device;
	}

	@Override
	public final void onAtr(boolean isDetected, String ksn, String atr, int atrLength) {
		// Hashtable rejects null values, so a null ksn or atr makes put throw before the
		// controller is called. The length is stored as decimal text, for example 19 becomes "19".
		Hashtable<String, String > atrInfo = new Hashtable<String, String>();
		atrInfo.put("ksn", ksn);
		atrInfo.put("atr", atr);
		atrInfo.put("atrLength", String.valueOf(atrLength));
		device.onAtr(isDetected, atrInfo);
	}

	@Override
	public final void onPhoneEnabled(boolean isEnabled) {
		// Forwards to setPhoneEnabled, not an onX method, so the controller stores the flag rather
		// than handling it as an event.
		device.setPhoneEnabled(isEnabled);
	}

	@Override
	public final void onEnabled(boolean isEnabled) {
		device.onEnabled(isEnabled);
	}

	@Override
	public void onInputEnabled() {
		// Calls a static setter on CardInputMode, so the flag is shared by every controller. It is
		// always set to true and never touches the device field.
		DeviceController.CardInputMode.setInputEnabled(true);
	}

	@Override
	public final void onApdu(boolean isDetected, String apdu, int apduLength) {
		// The map carries the keys "apdu" and "apduLength"; a null apdu makes put throw, as in
		// onAtr.
		Hashtable<String, String> apduInfo = new Hashtable<String, String>();
		apduInfo.put("apdu", apdu);
		apduInfo.put("apduLength", String.valueOf(apduLength));
		device.onApdu(isDetected, apduInfo);
	}

	@Override
	public final void onApduSent(boolean isDeviceError, String apduSent) {
		// Goes to the same device.onApdu as onApdu, but the map holds only the "apdu" key with no
		// "apduLength", and the boolean passed is the device-error flag rather than a detection
		// flag.
		Hashtable<String, String> apduSentInfo = new Hashtable<String, String>();
		apduSentInfo.put("apdu", apduSent);
		device.onApdu(isDeviceError, apduSentInfo);
	}

	@Override
	public final void onPrompt(String promptCode) {
		device.onPrompt(promptCode);
	}

	@Override
	public final void onCapkRecord(CapkRecord record) {
		// The record goes through TypeConverter.copyInfo before it reaches the controller, and so
		// does each record in onCapkRecords.
		device.onCapkRecord(TypeConverter.copyInfo(record));
	}

	@Override
	public final void onCapkRecords(List<CapkRecord> records) {
		// Builds a new list in the original order, one converted entry per input record. An empty
		// input forwards an empty list, and a null list throws at records.size().
		List<com.bbpos.audio.CapkRecord> _records = new ArrayList<com.bbpos.audio.CapkRecord>();
		for (int i = 0; i < records.size(); i++) {
			_records.add(TypeConverter.copyInfo(records.get(i)));
		}
		device.onCapkRecords(_records);
	}

	@Override
	public final void onReset(String resetCode) {
		device.onReset(resetCode);
	}

	/**
	 * Ignored: no state changes and nothing is forwarded. The same holds for onReady, onInfo,
	 * onCodes, onPlaybackStarted and onUnused.
	 */
	@Override
	public final void onIdle() {
	}

	@Override
	public final void onReady() {
	}

	@Override
	public final void onVolumeLevel() {
		device.onVolumeLevel();
	}

	@Override
	public final void onOptions(ArrayList<String> options) {
		// The second argument to onOptions is always false on this path.
		device.onOptions(options, false);
	}

	@Override
	public final void onApproved() {
		// Reports approval through a static CardInputMode method rather than the controller
		// instance, always with APPROVED.
		DeviceController.CardInputMode.showResult(CapkCallback.ApprovalResult.APPROVED);
	}

	@Override
	public void onProgress(double progress) {
		// keep the reported progress moving forward, but below 100
		if (progress < DeviceController.progress) {
			DeviceController.progress++;
			// The step back holds the bumped value under 100 only if it was at most 99 beforehand.
			// For example, stored 99 becomes 100 and then drops back to 99, which is what gets
			// reported.
			if (DeviceController.progress >= 100) {
				DeviceController.progress--;
			}
			device.onProgress(DeviceController.progress);
		} else {
			// Values at or above the stored one are forwarded as received, and the stored progress
			// is not updated on this branch.
			device.onProgress(progress);
		}
	}

	@Override
	public final void onInfo(String[] infos) {
	}

	@Override
	public final void onStart() {
		device.onStart();
	}

	@Override
	public final void onSwipe(boolean isDecoded, String trackInfo) {
		device.onSwipe(isDecoded, trackInfo);
	}

	@Override
	public final void onTag(CapkCallback.TagResult result, String value) {
		device.onTag(TypeConverter.toTagResult(result), value);
	}

	@Override
	public final void onMessage(String text) {
		device.onMessage(text);
	}

	@Override
	public final void onCommand(String command) {
		device.onCommand(command);
	}

	@Override
	public final void onStop() {
		device.onStop();
	}

	@Override
	public final void onError(CapkCallback.InterruptionType type) {
		// Stays null when type is null or is a constant not listed below, and the controller is
		// then called with a null error.
		DeviceController.ErrorCode error = null;
		if (type != null) {
			switch (type) {
			case INTERRUPTED:
				error = DeviceController.ErrorCode.INTERRUPTED;
				break;
			case PHONE_NOT_SUPPORTED:
				error = DeviceController.ErrorCode.PHONE_NOT_SUPPORTED;
				break;
			}
		}
		device.onError(error);
	}

	@Override
	public final void onBatteryLevel(CapkCallback.BatteryLevel batteryLevel) {
		// Only CRITICALLY_LOW and LOW are mapped; a null level or any other constant forwards
		// null.
		com.bbpos.bbdevice001.DeviceController.BatteryLevel _batteryLevel = null;
		if (batteryLevel != null) {
			switch (batteryLevel) {
			case CRITICALLY_LOW:
				_batteryLevel = DeviceController.BatteryLevel.CRITICALLY_LOW;
				break;
			case LOW:
				_batteryLevel = DeviceController.BatteryLevel.LOW;
				break;
			}
		}
		device.onBatteryLevel(_batteryLevel);
	}

	@Override
	public final void onDeviceError(CapkCallback.DeviceError error, String errorMessage) {
		// Maps library device errors to ErrorCode2 by name. A null error or an unlisted constant
		// forwards null together with the unchanged message.
		DeviceController.ErrorCode2 _error = null;
		if (error != null) {
			switch (error) {
			case COMM_ERROR:
				_error = DeviceController.ErrorCode2.COMM_ERROR;
				break;
			case CMD_NOT_AVAILABLE:
				_error = DeviceController.ErrorCode2.CMD_NOT_AVAILABLE;
				break;
			case CRC_ERROR:
				_error = DeviceController.ErrorCode2.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				_error = DeviceController.ErrorCode2.DEVICE_BUSY;
				break;
			// The five INPUT_INVALID variants fall through to one INPUT_INVALID, so the controller
			// cannot tell them apart.
			case INPUT_INVALID:
			case INPUT_INVALID_2:
			case INPUT_INVALID_3:
			case INPUT_INVALID_4:
			case INPUT_INVALID_5:
				_error = DeviceController.ErrorCode2.INPUT_INVALID;
				break;
			case TIMEOUT:
				_error = DeviceController.ErrorCode2.TIMEOUT;
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				_error = DeviceController.ErrorCode2.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			case UNKNOWN:
				_error = DeviceController.ErrorCode2.UNKNOWN;
				break;
			case FAIL_TO_START_AUDIO:
				_error = DeviceController.ErrorCode2.FAIL_TO_START_AUDIO;
				break;
			}
		}
		device.onDeviceError(_error, errorMessage);
	}

	@Override
	public final void onDisplayMessage(CapkCallback.DisplayMessage displayMessage) {
		// Each listed library message maps to the DeviceController constant with the same name. A
		// null message or an unlisted constant is forwarded as null.
		com.bbpos.bbdevice001.DeviceController.DisplayMessage _displayMessage = null;
		if (displayMessage != null) {
			switch (displayMessage) {
			case AMOUNT:
				_displayMessage = DeviceController.DisplayMessage.AMOUNT;
				break;
			case AMOUNT_OK_OR_NOT:
				_displayMessage = DeviceController.DisplayMessage.AMOUNT_OK_OR_NOT;
				break;
			case APPROVED:
				_displayMessage = DeviceController.DisplayMessage.APPROVED;
				break;
			case CALL_YOUR_BANK:
				_displayMessage = DeviceController.DisplayMessage.CALL_YOUR_BANK;
				break;
			case CANCEL_OR_ENTER:
				_displayMessage = DeviceController.DisplayMessage.CANCEL_OR_ENTER;
				break;
			case CARD_ERROR:
				_displayMessage = DeviceController.DisplayMessage.CARD_ERROR;
				break;
			case DECLINED:
				_displayMessage = DeviceController.DisplayMessage.DECLINED;
				break;
			case ENTER_AMOUNT:
				_displayMessage = DeviceController.DisplayMessage.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				_displayMessage = DeviceController.DisplayMessage.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				_displayMessage = DeviceController.DisplayMessage.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				_displayMessage = DeviceController.DisplayMessage.INSERT_CARD;
				break;
			case NOT_ACCEPTED:
				_displayMessage = DeviceController.DisplayMessage.NOT_ACCEPTED;
				break;
			case PIN_OK:
				_displayMessage = DeviceController.DisplayMessage.PIN_OK;
				break;
			case PLEASE_WAIT:
				_displayMessage = DeviceController.DisplayMessage.PLEASE_WAIT;
				break;
			case PROCESSING_ERROR:
				_displayMessage = DeviceController.DisplayMessage.PROCESSING_ERROR;
				break;
			case REMOVE_CARD:
				_displayMessage = DeviceController.DisplayMessage.REMOVE_CARD;
				break;
			case USE_CHIP_READER:
				_displayMessage = DeviceController.DisplayMessage.USE_CHIP_READER;
				break;
			case USE_MAG_STRIPE:
				_displayMessage = DeviceController.DisplayMessage.USE_MAG_STRIPE;
				break;
			case TRY_AGAIN:
				_displayMessage = DeviceController.DisplayMessage.TRY_AGAIN;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				_displayMessage = DeviceController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case TRANSACTION_TERMINATED:
				_displayMessage = DeviceController.DisplayMessage.TRANSACTION_TERMINATED;
				break;
			case TRY_ANOTHER_INTERFACE:
				_displayMessage = DeviceController.DisplayMessage.TRY_ANOTHER_INTERFACE;
				break;
			case ONLINE_REQUIRED:
				_displayMessage = DeviceController.DisplayMessage.ONLINE_REQUIRED;
				break;
			case PROCESSING:
				_displayMessage = DeviceController.DisplayMessage.PROCESSING;
				break;
			case WELCOME:
				_displayMessage = DeviceController.DisplayMessage.WELCOME;
				break;
			case PRESENT_ONLY_ONE_CARD: 
				_displayMessage = DeviceController.DisplayMessage.PRESENT_ONLY_ONE_CARD;
				break;
			case CAPK_LOADING_FAILED: 
				_displayMessage = DeviceController.DisplayMessage.CAPK_LOADING_FAILED;
				break;
			case LAST_PIN_TRY:
				_displayMessage = DeviceController.DisplayMessage.LAST_PIN_TRY;
				break;
			case INSERT_OR_TAP_CARD:
				_displayMessage = DeviceController.DisplayMessage.INSERT_OR_TAP_CARD;
				break;
			case SELECT_ACCOUNT:
				_displayMessage = DeviceController.DisplayMessage.SELECT_ACCOUNT;
				break;
			case APPROVED_PLEASE_SIGN:
				_displayMessage = DeviceController.DisplayMessage.APPROVED_PLEASE_SIGN;
				break;
			case TAP_CARD_AGAIN:
				_displayMessage = DeviceController.DisplayMessage.TAP_CARD_AGAIN;
				break;
			case AUTHORISING:
				_displayMessage = DeviceController.DisplayMessage.AUTHORISING;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				_displayMessage = DeviceController.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				_displayMessage = DeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD;
				break;
			case MULTIPLE_CARDS_DETECTED:
				_displayMessage = DeviceController.DisplayMessage.MULTIPLE_CARDS_DETECTED;
				break;
			case TIMEOUT:
				_displayMessage = DeviceController.DisplayMessage.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				_displayMessage = DeviceController.DisplayMessage.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				_displayMessage = DeviceController.DisplayMessage.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				_displayMessage = DeviceController.DisplayMessage.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				_displayMessage = DeviceController.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
				break;
			}
		}
		device.onDisplayMessage(_displayMessage);
	}

	@Override
	public final void onData(Hashtable<String,String> dataInfo) {
		device.onData(dataInfo);
	}

	@Override
	public final void onResult(Hashtable<String,String> dataInfo) {
		device.onResult(dataInfo);
	}

	@Override
	public final void onStatus(boolean isReady, String statusCode) {
		// Forwards to notifyStatus, whose name differs from the callback's.
		device.notifyStatus(isReady, statusCode);
	}

	/**
	 * Ignored: the codes array is dropped without being read.
	 */
	@Override
	public final void onCodes(String[] codes) {
	}

	@Override
	public final void onDevice(boolean isReady, Hashtable<String,String> statusInfo) {
		device.onDevice(isReady, statusInfo);
	}

	@Override
	public final void onEmv(boolean isRequestApproved, Hashtable<String, String> dataMap) {
		device.onEmv(isRequestApproved, dataMap);
	}

	@Override
	public final void onTags(Hashtable<String, String> tagsMap) {
		device.onTags(tagsMap);
	}

	@Override
	public final void onConnectionPhone() {
		// The callback has no arguments; it is turned into an onConnectionType call with a fixed
		// PHONE value.
		device.onConnectionType(DeviceController.ConnectionType.PHONE);
	}

	@Override
	public final void onFinished() {
		// Only records completion on this adapter; the controller is not told.
		finished = true;
	}
	
	@Override
	public final void onPlaybackStarted() {
	}

	@Override
	public final void onNotice(String warningCode) {
		device.onNotice(warningCode);
	}

	@Override
	public final void onInit(boolean isDetected) {
		device.onInit(isDetected);
	}

	@Override
	public final void onCard(boolean isEncrypted, String cardData) {
		// Card data and chip data go to separate controller methods, onCardData and onChipData,
		// and keep the encryption flag.
		device.onCardData(isEncrypted, cardData);
	}

	@Override
	public final void onChip(boolean isEncrypted, String cardData) {
		device.onChipData(isEncrypted, cardData);
	}

	@Override
	public final void onFirmware(String firmwareVersion) {
		device.onFirmware(firmwareVersion);
	}

	@Override
	public final void onOutput(CapkCallback.TransactionResult result, Hashtable<String, String> outputInfo) {
		// Maps the library transaction result to a TransactionOutcome by name; a null result or an
		// unlisted constant forwards null, and outputInfo is never passed on.
		com.bbpos.bbdevice001.DeviceController.TransactionOutcome _result = null;
		if (result != null) {
			switch (result) {
			case APPROVED:
				_result = DeviceController.TransactionOutcome.APPROVED;
				break;
			case CANCELED_OR_TIMEOUT:
				_result = DeviceController.TransactionOutcome.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				_result = DeviceController.TransactionOutcome.CAPK_FAIL;
				break;
			case NOT_ICC:
				_result = DeviceController.TransactionOutcome.NOT_ICC;
				break;
			case CARD_BLOCKED:
				_result = DeviceController.TransactionOutcome.CARD_BLOCKED;
				break;
			// DECLINED and DECLINED_2 both become DECLINED.
			case DECLINED:
			case DECLINED_2:
				_result = DeviceController.TransactionOutcome.DECLINED;
				break;
			case TERMINATED:
				_result = DeviceController.TransactionOutcome.TERMINATED;
				break;
			case CARD_NOT_SUPPORTED: 
				_result = DeviceController.TransactionOutcome.CARD_NOT_SUPPORTED;
				break;
			case MISSING_MANDATORY_DATA: 
				_result = DeviceController.TransactionOutcome.MISSING_MANDATORY_DATA;
				break;
			case NO_EMV_APPS:
				_result = DeviceController.TransactionOutcome.NO_EMV_APPS;
				break;
			case INVALID_ICC_DATA:
				_result = DeviceController.TransactionOutcome.INVALID_ICC_DATA;
				break;
			case CONDITION_NOT_SATISFIED:
				_result = DeviceController.TransactionOutcome.CONDITION_NOT_SATISFIED;
				break;
			case APPLICATION_BLOCKED:
				_result = DeviceController.TransactionOutcome.APPLICATION_BLOCKED;
				break;
			case ICC_CARD_REMOVED:
				_result = DeviceController.TransactionOutcome.ICC_CARD_REMOVED;
				break;
			case CANCELED:
				_result = DeviceController.TransactionOutcome.CANCELED;
				break;
			case TIMEOUT:
				_result = DeviceController.TransactionOutcome.TIMEOUT;
				break;
			}
		}
		device.onTransactionOutcome(_result);
	}

	@Override
	public final void onLock(boolean isLocked) {
		device.onLock(isLocked);
	}

	@Override
	public final void onTagResult(CapkCallback.TagResult result) {
		// Uses the same TypeConverter.toTagResult conversion as onTag, but sends no value string.
		device.onTagResult(TypeConverter.toTagResult(result));
	}

	@Override
	public final void onIntegers(Hashtable<Integer, String> integers) {
		device.onIntegers(integers);
	}

	@Override
	public final void onSerial(String serial) {
		device.onSerial(serial);
	}

	@Override
	public void onInputMode(CapkCallback.InputMode inputMode) {
		// Mirrors the library input modes onto CardInputMode by name. A null or unlisted mode
		// forwards null.
		com.bbpos.bbdevice001.DeviceController.CardInputMode _inputMode = null;
		if (inputMode != null) {
			switch (inputMode) {
			case SWIPE:
				_inputMode = DeviceController.CardInputMode.SWIPE;
				break;
			case TAP:
				_inputMode = DeviceController.CardInputMode.TAP;
				break;
			case INSERT:
				_inputMode = DeviceController.CardInputMode.INSERT;
				break;
			case SWIPE_OR_TAP:
				_inputMode = DeviceController.CardInputMode.SWIPE_OR_TAP;
				break;
			case SWIPE_OR_INSERT:
				_inputMode = DeviceController.CardInputMode.SWIPE_OR_INSERT;
				break;
			case INSERT_OR_TAP:
				_inputMode = DeviceController.CardInputMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				_inputMode = DeviceController.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				_inputMode = DeviceController.CardInputMode.MANUAL_PAN_ENTRY;
				break;
			}
		}
		device.onInputMode(_inputMode);
	}

	@Override
	public void onCardEvent(CapkCallback.CardEvent event, Hashtable<String, String> cardEventInfo) {
		// Converts library card events to CardStatus. A null or unlisted event forwards null,
		// while the info map is forwarded as received.
		com.bbpos.bbdevice001.DeviceController.CardStatus _cardEvent = null;
		if (event != null) {
			switch (event) {
			case BAD_SWIPE:
				_cardEvent = DeviceController.CardStatus.BAD_SWIPE;
				break;
			case INSERTED_CARD:
				_cardEvent = DeviceController.CardStatus.INSERTED_CARD;
				break;
			case MAG_HEAD_FAIL:
				_cardEvent = DeviceController.CardStatus.MAG_HEAD_FAIL;
				break;
			// MCR and MCR_2 fall through to a single MCR status.
			case MCR:
			case MCR_2:
				_cardEvent = DeviceController.CardStatus.MCR;
				break;
			case USE_ICC_CARD:
				_cardEvent = DeviceController.CardStatus.USE_ICC_CARD;
				break;
			case NOT_ICC:
				_cardEvent = DeviceController.CardStatus.NOT_ICC;
				break;
			case TAP_CARD_DETECTED:
				_cardEvent = DeviceController.CardStatus.TAP_CARD_DETECTED;
				break;
			case MANUAL_PAN_ENTRY:
				_cardEvent = DeviceController.CardStatus.MANUAL_PAN_ENTRY;
				break;
			case NO_CARD:
				_cardEvent = DeviceController.CardStatus.NO_CARD;
				break;
			}
		}
		device.onCardStatus(_cardEvent, cardEventInfo);
	}

	/**
	 * This and the other onEmpty callbacks have empty bodies, so their data, detail, status,
	 * object and tag maps are discarded.
	 */
	@Override
	public void onEmptyA() {
	}

	@Override
	public void onEmptyB() {
	}

	@Override
	public void onEmptyC() {
	}

	@Override
	public void onEmptyData(boolean isErrorDetected, Hashtable<String, String> dataMap) {
	}

	@Override
	public void onEmptyDetail(CapkCallback.Detail detail, Hashtable<String,Object> detailInfo) {
	}

	@Override
	public void onEmptyStatus(CapkCallback.Status status, String statusCode) {
	}

	@Override
	public void onEmptyObjects(Hashtable<String, Object> dataMap) {
	}

	@Override
	public void onEmptyTags(Hashtable<String,CapkCallback.TagResult> tagsMap) {
	}

	@Override
	public void onCancel() {
		// onCancel, onRetry, onPauseAudio, onHalt and onResumeAudio each pass straight through to
		// the controller method of the same name.
		device.onCancel();
	}

	@Override
	public void onRetry() {
		device.onRetry();
	}

	@Override
	public void onPauseAudio() {
		device.onPauseAudio();
	}

	@Override
	public void onUnused() {
	}

	@Override
	public void onHalt() {
		device.onHalt();
	}

	@Override
	public void onResumeAudio() {
		device.onResumeAudio();
	}

}
