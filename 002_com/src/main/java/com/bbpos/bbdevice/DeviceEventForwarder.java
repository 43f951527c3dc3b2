/*
 * Translates callbacks from the core device layer into calls on a BBDeviceController. Each
 * listener method does one of three things: forwards its arguments unchanged, maps a core enum
 * constant onto the matching BBDeviceController constant, or drops the event. Structured values
 * such as CAPK entries, status codes, firmware and key-slot results and result tables are
 * converted by static HexDump methods before forwarding. Some events go to static
 * BBDeviceController methods rather than the held instance. Connection loss and several USB and
 * serial errors first clear the static connection fields before anything is reported.
 */
package com.bbpos.bbdevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.bbpos.bbdevice001.CapkEntry;
import com.bbpos.bbdevice001.CoreController;

/**
 * Adapter implementing the core Listener interface. Its only state is the target controller, so
 * each method's effect is the calls it makes on that controller or on BBDeviceController's static
 * members. Switches over core enums have no shared mapping table: each method lists its own cases,
 * and a constant missing from a switch produces no callback.
 */
final class DeviceEventForwarder implements CoreController.Listener {

	/**
	 * Target of every instance-level forwarded callback. It is assigned only in the constructor
	 * and is used without null checks, so it must be non-null before any callback arrives.
	 */
	private BBDeviceController	controller;

	/**
	 * Protected constructor. The instance forwards to this controller for its whole life because
	 * the field is never reassigned in this class.
	 */
	protected DeviceEventForwarder(BBDeviceController controller) {
		this.controller = controller;
	}

	/**
	 * Produces no call, so the controller never learns of this event through this adapter.
	 */
	@Override
	public void onDeviceHere() {
	}

	@Override
	public void onBluetoothConnected() {
		// The device reported is read from the static BluetoothManager.currentDevice at callback
		// time, not taken from the event. It is whatever that field holds when the core layer
		// calls in.
		controller.onBluetoothConnected(BluetoothManager.currentDevice);
	}

	@Override
	public void onBluetoothConnectTimeout() {
		controller.onBluetoothConnectTimeout();
	}

	@Override
	public void onBluetoothDisconnected() {
		// Reads BluetoothManager.currentDevice the same way as onBluetoothConnected, so connect
		// and disconnect report the same field's current value.
		controller.onBluetoothDisconnected(BluetoothManager.currentDevice);
	}

	/**
	 * No-device detection is swallowed here; nothing reaches the controller.
	 */
	@Override
	public void onNoDeviceDetected() {
	}

	@Override
	public void onAudioDevicePlugged() {
		controller.onAudioDevicePlugged();
	}

	@Override
	public void onAudioDeviceUnplugged() {
		controller.onAudioDeviceUnplugged();
	}

	@Override
	public void onAudioInterrupted() {
		controller.onAudioInterrupted();
	}

	@Override
	public void onConnectionLost() {
		// Reset the controller's connection state before notifying
		BBDeviceController.isConnected = false;
		// Clearing activeDevice alongside isConnected keeps the two static fields consistent: a
		// disconnected state never keeps a stale device reference.
		BBDeviceController.activeDevice = null;
		BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
		// The connection is released only after the static fields are cleared and the mode is
		// NONE.
		BBDeviceController.releaseConnection();
		// The listener's onConnectionLost runs last, so code reacting to it already sees
		// isConnected false, no active device and mode NONE.
		controller.onConnectionLost();
	}

	@Override
	public void onWaitingForCard(CoreController.CardInputMode cardInputMode) {
		// Maps each core input mode to the CheckCardMode constant of the same name. For example,
		// SWIPE_OR_TAP becomes CheckCardMode.SWIPE_OR_TAP. There is no default branch, so a
		// constant not listed falls through with no callback, just like MANUAL_PAN_ENTRY below.
		switch (cardInputMode) {
		case SWIPE:
			controller.onWaitingForCard(BBDeviceController.CheckCardMode.SWIPE);
			break;
		case INSERT:
			controller.onWaitingForCard(BBDeviceController.CheckCardMode.INSERT);
			break;
		case TAP:
			controller.onWaitingForCard(BBDeviceController.CheckCardMode.TAP);
			break;
		case SWIPE_OR_INSERT:
			controller.onWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
			break;
		case SWIPE_OR_TAP:
			controller.onWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
			break;
		case INSERT_OR_TAP:
			controller.onWaitingForCard(BBDeviceController.CheckCardMode.INSERT_OR_TAP);
			break;
		case SWIPE_OR_INSERT_OR_TAP:
			controller.onWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
			break;
		// Manual PAN entry has no CheckCardMode counterpart in this switch, so waiting for it is
		// not reported to the controller.
		case MANUAL_PAN_ENTRY:
			break;
		}
	}

	@Override
	public void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	/**
	 * Terminal-time, server-connectivity and online-process requests all stop in this adapter.
	 * None of the three empty methods reaches the controller.
	 */
	@Override
	public void onRequestTerminalTime() {
	}

	@Override
	public void onRequestCheckServerConnectivity() {
	}

	@Override
	public void onRequestOnlineProcess() {
	}

	@Override
	public void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	/**
	 * The remaining login attempt count is passed through as-is; no range check is done here.
	 */
	@Override
	public void onReturnLoginAttemptsLeft(int numberLoginAttemptsLeft) {
		controller.onReturnLoginAttemptsLeft(numberLoginAttemptsLeft);
	}

	@Override
	public void onRequestDisplayText(CoreController.DisplayMessage message) {
		// Most messages map to the DisplayText constant with the same name. Two are renamed:
		// INSERT_OR_TAP_CARD becomes PRESENT_CARD and TAP_CARD_AGAIN becomes PRESENT_CARD_AGAIN.
		// Twelve cases are dropped with a bare break: AMOUNT, CARD_ERROR, USE_CHIP_READER,
		// ENTER_AMOUNT, CANCEL_OR_ENTER, AMOUNT_OK_OR_NOT, PROCESSING_ERROR, WELCOME,
		// PRESENT_ONLY_ONE_CARD, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED and CAPK_LOADING_FAILED.
		switch (message) {
		case AMOUNT:
			break;
		case CARD_ERROR:
			break;
		case APPROVED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.APPROVED);
			break;
		case CALL_YOUR_BANK:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.CALL_YOUR_BANK);
			break;
		case USE_CHIP_READER:
			break;
		case ENTER_AMOUNT:
			break;
		case DECLINED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.DECLINED);
			break;
		case CANCEL_OR_ENTER:
			break;
		case ENTER_PIN:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.ENTER_PIN);
			break;
		case INCORRECT_PIN:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.INCORRECT_PIN);
			break;
		case INSERT_CARD:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.INSERT_CARD);
			break;
		case NOT_ACCEPTED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.NOT_ACCEPTED);
			break;
		case PIN_OK:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.PIN_OK);
			break;
		case PLEASE_WAIT:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.PLEASE_WAIT);
			break;
		case AMOUNT_OK_OR_NOT:
			break;
		case REMOVE_CARD:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.REMOVE_CARD);
			break;
		case PROCESSING_ERROR:
			break;
		case USE_MAG_STRIPE:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.USE_MAG_STRIPE);
			break;
		case TRY_AGAIN:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.TRY_AGAIN);
			break;
		case WELCOME:
			break;
		// The name changes here: the core's insert-or-tap prompt reaches the controller as
		// DisplayText.PRESENT_CARD.
		case INSERT_OR_TAP_CARD:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.PRESENT_CARD);
			break;
		case PROCESSING:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.PROCESSING);
			break;
		case INSERT_OR_SWIPE_CARD:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD);
			break;
		case PRESENT_ONLY_ONE_CARD:
			break;
		case APPROVED_PLEASE_SIGN:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN);
			break;
		case AUTHORISING:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.AUTHORISING);
			break;
		case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
			break;
		case REFER_TO_YOUR_PAYMENT_DEVICE:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
			break;
		// Renamed in the same way: TAP_CARD_AGAIN is reported as DisplayText.PRESENT_CARD_AGAIN.
		case TAP_CARD_AGAIN:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.PRESENT_CARD_AGAIN);
			break;
		case LAST_PIN_TRY:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.LAST_PIN_TRY);
			break;
		case TRANSACTION_TERMINATED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.TRANSACTION_TERMINATED);
			break;
		case SELECT_ACCOUNT:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.SELECT_ACCOUNT);
			break;
		// This case and the two after it are recognised but deliberately produce no display
		// callback.
		case TRY_ANOTHER_INTERFACE:
			break;
		case ONLINE_REQUIRED:
			break;
		case CAPK_LOADING_FAILED:
			break;
		case MULTIPLE_CARDS_DETECTED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED);
			break;
		case TIMEOUT:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.TIMEOUT);
			break;
		case APPLICATION_EXPIRED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.APPLICATION_EXPIRED);
			break;
		case FINAL_CONFIRM:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.FINAL_CONFIRM);
			break;
		case SHOW_THANK_YOU:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.SHOW_THANK_YOU);
			break;
		case PIN_TRY_LIMIT_EXCEEDED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.PIN_TRY_LIMIT_EXCEEDED);
			break;
		case NOT_ICC_CARD:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.NOT_ICC_CARD);
			break;
		case CARD_INSERTED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.CARD_INSERTED);
			break;
		case CARD_REMOVED:
			controller.onRequestDisplayText(BBDeviceController.DisplayText.CARD_REMOVED);
			break;
		}
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	@Override
	public void onReturnTamperData(String tamperData) {
		controller.onReturnTamperData(tamperData);
	}

	@Override
	public void onRequestPinEntry(CoreController.ConnectionType connectionType) {
		// Only PHONE and KEYPAD connection types have a PinEntrySource counterpart. Any other
		// connection type hits the default branch, and the PIN entry request is then not forwarded
		// at all.
		switch (connectionType) {
		case PHONE:
			controller.onRequestPinEntry(BBDeviceController.PinEntrySource.PHONE);
			break;
		case KEYPAD:
			controller.onRequestPinEntry(BBDeviceController.PinEntrySource.KEYPAD);
			break;
		default:
			break;
		}
	}

	@Override
	public void onReturnBufferStatus(int amountBeforeFlush, boolean hasNewData) {
		controller.onReturnBufferStatus(amountBeforeFlush, hasNewData);
	}

	@Override
	public void onReturnEmvTagList(List<String> emvTagList) {
		// A cast does not copy, so the controller receives the very list object the core layer
		// supplied.
		controller.onReturnEmvTagList((ArrayList<String>) emvTagList);
	}

	@Override
	public void onRequestStartEmv() {
		controller.onRequestStartEmv();
	}

	@Override
	public void onRequestVerifyId() {
		controller.onRequestVerifyId();
	}

	@Override
	public void onReturnMessage(String message) {
		// Goes to a static BBDeviceController method, not the held instance, so this message does
		// not depend on which controller this adapter wraps.
		BBDeviceController.onReturnMessage(message);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> result) {
		controller.onReturnDeviceInfo(result);
	}

	@Override
	public void onAutoConfigCompleted(boolean autoConfigSuccess) {
		controller.onAutoConfigCompleted(autoConfigSuccess);
	}

	@Override
	public void onReturnApduResult(boolean isVerified, Hashtable<String, String> data) {
		// A null data table still yields a callback, with an empty result table. The controller
		// therefore hears the verification flag whether or not data came with it.
		if (data == null) {
			controller.onReturnApduResult(isVerified, new Hashtable<String, Object>());
		} else {
			// A missing "apdu" key becomes an empty string, so the result table never holds a null
			// value. A Hashtable would reject a null value anyway.
			String apduString = data.get("apdu");
			if (apduString == null) {
				apduString = "";
			}

			// Without a parsable "apduLength" the length of the APDU string is used
			int apduLength = 0;
			boolean hasCustomIntLength = false;
			try {
				// Integer.parseInt throws NumberFormatException both when the key is absent (null)
				// and when the text is not a decimal integer. Both cases land in the catch.
				apduLength = Integer.parseInt(data.get("apduLength"));
				hasCustomIntLength = true;
			} catch (Exception e) {
				apduLength = apduString.length();
			}

			Hashtable<String, Object> result = new Hashtable<String, Object>();
			result.put("apdu", apduString);
			// Only a successfully parsed apduLength is stored, boxed as an Integer. For example,
			// {"apdu":"9000","apduLength":"2"} yields apdu "9000" and apduLength 2, while a
			// missing or non-numeric length leaves the apduLength key out of the result entirely.
			if (hasCustomIntLength) {
				result.put("apduLength", apduLength);
			}
			controller.onReturnApduResult(isVerified, result);
		}
	}

	@Override
	public void onReturnResponse(String response) {
		controller.onReturnResponse(response);
	}

	@Override
	public void onReturnUpdateResult(boolean updateResult) {
		controller.onReturnUpdateResult(updateResult);
	}

	@Override
	public void onReturnCapk(CapkEntry capkEntry) {
		// The CapkEntry is turned into a table by HexDump.convertCapk before reaching the
		// controller, so the controller never sees the core CapkEntry type.
		controller.onReturnCapk(HexDump.convertCapk(capkEntry));
	}

	@Override
	public void onReturnCapkList(List<CapkEntry> capkList) {
		// Builds a new list with one converted table per entry, in the same order as the input. An
		// empty input list still produces a forwarded, empty list.
		List<Hashtable<String, Object>> tempList = new ArrayList<Hashtable<String, Object>>();
		for (int i = 0; i < capkList.size(); i++) {
			CapkEntry capkEntry = capkList.get(i);
			tempList.add(HexDump.convertCapk(capkEntry));
		}

		controller.onReturnCapkList(tempList);
	}

	@Override
	public void onReturnLogMessage(String message) {
		controller.onReturnLogMessage(message);
	}

	@Override
	public void onReturnCheckCardResult(CoreController.CardStatus status, Hashtable<String, String> result) {
		// Maps each card status to the CheckCardResult of the same name, except MCR, which becomes
		// MSR. KEY_ERROR is reported as onError(INPUT_INVALID) with empty info and returns early,
		// so no check-card result is sent for it.
		BBDeviceController.CheckCardResult checkCardResult = null;
		switch (status) {
		case NO_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.NO_CARD;
			break;
		case MAG_HEAD_FAIL:
			checkCardResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
			break;
		case MCR:
			checkCardResult = BBDeviceController.CheckCardResult.MSR;
			break;
		case BAD_SWIPE:
			checkCardResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
			break;
		case INSERTED_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
			break;
		case NOT_ICC:
			checkCardResult = BBDeviceController.CheckCardResult.NOT_ICC;
			break;
		case TAP_CARD_DETECTED:
			checkCardResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
			break;
		case USE_ICC_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
			break;
		case KEY_ERROR:
			// Key errors are turned into a general input error, with an empty string as the
			// additional info, instead of a card result.
			controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
			return;
		case MANUAL_PAN_ENTRY:
			checkCardResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
			break;
		}

		// The result is still null only when the status is a constant this switch does not list.
		// In that case nothing is sent.
		if (checkCardResult == null) {
			return;
		}

		controller.onReturnCheckCardResult(checkCardResult, result);
	}

	@Override
	public void onReturnEmvCardInfo(Hashtable<String, String> emvCardInfo) {
		controller.onReturnEmvCardInfo(emvCardInfo);
	}

	@Override
	public void onReturnChecksumValid(boolean checksumValid) {
		controller.onReturnChecksumValid(checksumValid);
	}

	@Override
	public void onReturnChecksum(boolean checksumValid, String checksum) {
		// Checksum results go to a static BBDeviceController method, whereas onReturnChecksumValid
		// above uses the instance.
		BBDeviceController.onReturnChecksum(checksumValid, checksum);
	}

	@Override
	public void onReturnTlvSequence(boolean tlvOutOfSequence, String sequence) {
		controller.onReturnTlvSequence(tlvOutOfSequence, sequence);
	}

	@Override
	public void onReturnDataPackage(boolean isValid, String dataPackage) {
		controller.onReturnDataPackage(isValid, dataPackage);
	}

	@Override
	public void onReturnTlvArray(String[] tlv) {
		// The TLV array is handed to a static method of BBDeviceController, not to the wrapped
		// instance.
		BBDeviceController.onReturnTlvArray(tlv);
	}

	@Override
	public void onReturnErrorMessage(String errorMessage) {
		controller.onReturnErrorMessage(errorMessage);
	}

	@Override
	public void onReturnBatchData(Hashtable<String, String> result) {
		controller.onReturnBatchData(result);
	}

	@Override
	public void onReturnFeatures(String[] features) {
		// Feature lists, like TLV arrays, are routed to a static BBDeviceController method.
		BBDeviceController.onReturnFeatures(features);
	}

	@Override
	public void onRequestReferProcess() {
	}

	@Override
	public void onReturnSetupResult(boolean isSuccess) {
		controller.onReturnSetupResult(isSuccess);
	}

	@Override
	public void onReturnServiceCode(boolean isSuccess, Hashtable<String, String> serviceCode1) {
		controller.onReturnServiceCode(isSuccess, serviceCode1);
	}

	@Override
	public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> tlvDatas) {
		controller.onReturnEncryptPinResult(isSuccess, tlvDatas);
	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
		controller.onReturnEncryptDataResult(isSuccess, data);
	}

	@Override
	public void onReturnReversalData(Hashtable<String, String> result) {
	}

	@Override
	public void onReturnCheckCardError(CoreController.CardStatus status, String errorMessage) {
		// Covers fewer statuses than onReturnCheckCardResult. TAP_CARD_DETECTED, USE_ICC_CARD and
		// KEY_ERROR reach the default branch and are dropped rather than reported. MCR is again
		// renamed to MSR.
		BBDeviceController.CheckCardResult checkCardResult = null;
		switch (status) {
		case NO_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.NO_CARD;
			break;
		case MAG_HEAD_FAIL:
			checkCardResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
			break;
		case MCR:
			checkCardResult = BBDeviceController.CheckCardResult.MSR;
			break;
		case BAD_SWIPE:
			checkCardResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
			break;
		case INSERTED_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
			break;
		case NOT_ICC:
			checkCardResult = BBDeviceController.CheckCardResult.NOT_ICC;
			break;
		case MANUAL_PAN_ENTRY:
			checkCardResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
			break;
		default:
			break;
		}

		if (checkCardResult == null) {
			return;
		}

		// Unlike successful check-card results, errors are delivered through a static
		// BBDeviceController method.
		BBDeviceController.onReturnCheckCardError(checkCardResult, errorMessage);
	}

	@Override
	public void onReturnPhoneEntryResult(CoreController.PhoneEntryResult status, String encryptedPanAndPin) {
		// Each of the five listed outcomes maps to the PhoneEntryResult of the same name. The
		// encrypted PAN and PIN string is forwarded untouched alongside the outcome.
		BBDeviceController.PhoneEntryResult phoneEntryResult = null;
		switch (status) {
		case ENTERED:
			phoneEntryResult = BBDeviceController.PhoneEntryResult.ENTERED;
			break;
		case TIMEOUT:
			phoneEntryResult = BBDeviceController.PhoneEntryResult.TIMEOUT;
			break;
		case CANCEL:
			phoneEntryResult = BBDeviceController.PhoneEntryResult.CANCEL;
			break;
		case WRONG_LENGTH:
			phoneEntryResult = BBDeviceController.PhoneEntryResult.WRONG_LENGTH;
			break;
		case BYPASS:
			phoneEntryResult = BBDeviceController.PhoneEntryResult.BYPASS;
			break;
		}

		// Any outcome outside the listed five leaves the result null and ends the callback
		// silently.
		if (phoneEntryResult == null) {
			return;
		}

		controller.onReturnPhoneEntryResult(phoneEntryResult, encryptedPanAndPin);
	}

	@Override
	public void onReturnPinEntryResult(CoreController.PinEntryResult status, Hashtable<String, String> encryptedPinEntry) {
		// Six outcomes map by name. KEY_ERROR becomes a general INPUT_INVALID error with empty
		// info, and anything else returns. Because both of those paths return, pinEntryResult is
		// non-null whenever the final call is reached.
		BBDeviceController.PinEntryResult pinEntryResult = null;
		switch (status) {
		case ENTERED:
			pinEntryResult = BBDeviceController.PinEntryResult.ENTERED;
			break;
		case BYPASS:
			pinEntryResult = BBDeviceController.PinEntryResult.BYPASS;
			break;
		case CANCEL:
			pinEntryResult = BBDeviceController.PinEntryResult.CANCEL;
			break;
		case TIMEOUT:
			pinEntryResult = BBDeviceController.PinEntryResult.TIMEOUT;
			break;
		case KEY_ERROR:
			controller.onError(BBDeviceController.Error.INPUT_INVALID, "");
			return;
		case WRONG_PIN_LENGTH:
			pinEntryResult = BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH;
			break;
		case INCORRECT_PIN:
			pinEntryResult = BBDeviceController.PinEntryResult.INCORRECT_PIN;
			break;
		default:
			return;
		}

		controller.onReturnPinEntryResult(pinEntryResult, encryptedPinEntry);
	}

	@Override
	public void onReturnEncryptionStatus(boolean isEncrypted) {
		controller.onReturnEncryptionStatus(isEncrypted);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isTrack2Valid, Hashtable<String, String> tableEncTrack2) {
		// Pulls three values out of the table by key: "atr", "atrLength" parsed as a decimal int,
		// and "ksn".
		String encTrack = tableEncTrack2.get("atr");
		int atrLength = Integer.parseInt(tableEncTrack2.get("atrLength"));
		String atrKSN = tableEncTrack2.get("ksn");
		// The controller takes the KSN before the ATR, which is the reverse of the order the keys
		// are read above.
		controller.onReturnPowerOnIccResult(isTrack2Valid, atrKSN, encTrack, atrLength);
	}

	@Override
	public void onReturnPrintResult(CoreController.PrintStatus status) {
		// Each print status maps to the PrintResult of the same name. A constant outside the five
		// listed leaves the result null and no callback is made.
		BBDeviceController.PrintResult printResult = null;
		switch (status) {
		case SUCCESS:
			printResult = BBDeviceController.PrintResult.SUCCESS;
			break;
		case NO_PAPER_OR_COVER_OPENED:
			printResult = BBDeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED;
			break;
		case WRONG_PRINTER_COMMAND:
			printResult = BBDeviceController.PrintResult.WRONG_PRINTER_COMMAND;
			break;
		case OVERHEAT:
			printResult = BBDeviceController.PrintResult.OVERHEAT;
			break;
		case PRINTER_ERROR:
			printResult = BBDeviceController.PrintResult.PRINTER_ERROR;
			break;
		}

		if (printResult == null) {
			return;
		}

		controller.onReturnPrintResult(printResult);
	}

	@Override
	public void onReturnOptionalResult(CoreController.StatusCode optionalResults, String footerContent) {
		// The status code is converted by HexDump.convertStatusCode, and the footer text passes
		// through unchanged.
		controller.onReturnOptionalResult(HexDump.convertStatusCode(optionalResults), footerContent);
	}

	@Override
	public void onReturnTextResult(String result) {
		controller.onReturnTextResult(result);
	}

	@Override
	public void onReturnTransactionResult(CoreController.TransactionOutcome transactionOutcome) {
		// Most outcomes map to the TransactionResult of the same name. The result table is created
		// fresh for every call, and the default branch returns without notifying the controller.
		BBDeviceController.TransactionResult transactionResult = null;
		Hashtable<String, String> result = new Hashtable<String, String>();
		switch (transactionOutcome) {
		case APPROVED:
			transactionResult = BBDeviceController.TransactionResult.APPROVED;
			break;
		case TERMINATED:
			transactionResult = BBDeviceController.TransactionResult.TERMINATED;
			break;
		case DECLINED:
			transactionResult = BBDeviceController.TransactionResult.DECLINED;
			break;
		case CANCELED_OR_TIMEOUT:
			transactionResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			transactionResult = BBDeviceController.TransactionResult.CAPK_FAIL;
			break;
		case NOT_ICC:
			transactionResult = BBDeviceController.TransactionResult.NOT_ICC;
			break;
		case CARD_BLOCKED:
			transactionResult = BBDeviceController.TransactionResult.CARD_BLOCKED;
			break;
		case DEVICE_ERROR:
			transactionResult = BBDeviceController.TransactionResult.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED:
			transactionResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			transactionResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			transactionResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			transactionResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			transactionResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			transactionResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			transactionResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
			break;
		case NOT_ACCEPTED:
			// NOT_ACCEPTED has no separate constant in this mapping and is reported as TERMINATED.
			// The controller cannot tell the two apart from the result value alone.
			transactionResult = BBDeviceController.TransactionResult.TERMINATED;
			break;
		case CANCELED:
			transactionResult = BBDeviceController.TransactionResult.CANCELED;
			break;
		case TIMEOUT:
			transactionResult = BBDeviceController.TransactionResult.TIMEOUT;
			break;
		default:
			return;
		}

		if (transactionResult == null) {
			return;
		}

		controller.onReturnTransactionResult(transactionResult, result);
	}

	@Override
	public void onReturnCancelResult(boolean status) {
		controller.onReturnCancelResult(status);
	}

	@Override
	public void onReturnStatusCode(CoreController.StatusCode tlv) {
		// The single status code uses the same HexDump conversion as onReturnOptionalResult.
		controller.onReturnStatusCode(HexDump.convertStatusCode(tlv));
	}

	@Override
	public void onReturnRsaPublicKey(Hashtable<Integer, String> rsaPublicKey) {
		// The RSA public key table, keyed by Integer, is passed to a static BBDeviceController
		// method.
		BBDeviceController.onReturnRsaPublicKey(rsaPublicKey);
	}

	@Override
	public void onReturnPublicKeyModulus(String pubKeyModulus) {
		// The public key modulus string also goes to a static method.
		BBDeviceController.onReturnPublicKeyModulus(pubKeyModulus);
	}

	/**
	 * TLV data results, error codes and amounts end here: the three empty methods forward nothing.
	 */
	@Override
	public void onReturnTlvDataResult(boolean isSuccess, String tlvData) {
	}

	@Override
	public void onReturnErrorCode(CoreController.ErrorCode errorCode) {
	}

	@Override
	public void onReturnAmount(double amount) {
	}

	@Override
	public void onPrinterReady() {
		controller.onPrinterReady();
	}

	@Override
	public void onPrintDataEnd() {
		controller.onPrintDataEnd();
	}

	@Override
	public void onBatteryLow(CoreController.BatteryLevel batteryLevel) {
		// Only LOW and CRITICALLY_LOW become BatteryStatus callbacks. Any other battery level hits
		// the default branch and is not reported.
		switch (batteryLevel) {
		case LOW:
			controller.onBatteryLow(BBDeviceController.BatteryStatus.LOW);
			break;
		case CRITICALLY_LOW:
			controller.onBatteryLow(BBDeviceController.BatteryStatus.CRITICALLY_LOW);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestKeypadResponse() {
	}

	@Override
	public void onReturnEmvOption(boolean emvOption) {
		controller.onReturnEmvOption(emvOption);
	}

	@Override
	public void onSessionInitialized() {
		controller.onSessionInitialized();
	}

	@Override
	public void onSessionError() {
		controller.onSessionError();
	}

	@Override
	public void onError(CoreController.ErrorCode2 errorCode, String additionalInfo) {
		// Most codes map to the Error constant of the same name. Several merge instead:
		// CMD_NOT_SUPPORT becomes CMD_NOT_AVAILABLE, WAITING_FOR_DEVICE becomes DEVICE_BUSY,
		// ILLEGAL_STATE and FAIL_TO_START_BTV2 both become FAIL_TO_START_BT, and
		// INVALID_FUNCTION_IN_CURRENT_MODE becomes INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
		// FIRMWARE_NOT_SUPPORTED and unlisted codes produce no callback.
		switch (errorCode) {
		case CMD_NOT_AVAILABLE:
			controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, additionalInfo);
			break;
		case CMD_NOT_SUPPORT:
			controller.onError(BBDeviceController.Error.CMD_NOT_AVAILABLE, additionalInfo);
			break;
		case COMM_ERROR:
			controller.onError(BBDeviceController.Error.COMM_ERROR, additionalInfo);
			break;
		case COMM_LINK_UNINITIALIZED:
			controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, additionalInfo);
			break;
		case CRC_ERROR:
			controller.onError(BBDeviceController.Error.CRC_ERROR, additionalInfo);
			break;
		case DEVICE_BUSY:
			controller.onError(BBDeviceController.Error.DEVICE_BUSY, additionalInfo);
			break;
		case FIRMWARE_NOT_SUPPORTED:
			break;
		case INPUT_INVALID:
			controller.onError(BBDeviceController.Error.INPUT_INVALID, additionalInfo);
			break;
		case INVALID_FUNCTION_IN_CURRENT_MODE:
			controller.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, additionalInfo);
			break;
		case TIMEOUT:
			controller.onError(BBDeviceController.Error.TIMEOUT, additionalInfo);
			break;
		case UNKNOWN:
			controller.onError(BBDeviceController.Error.UNKNOWN, additionalInfo);
			break;
		case CASHBACK_NOT_SUPPORTED:
			controller.onError(BBDeviceController.Error.CASHBACK_NOT_SUPPORTED, additionalInfo);
			break;
		case WAITING_FOR_DEVICE:
			controller.onError(BBDeviceController.Error.DEVICE_BUSY, additionalInfo);
			break;
		case VOLUME_WARNING_NOT_ACCEPTED:
			controller.onError(BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED, additionalInfo);
			break;
		case ILLEGAL_STATE:
			// An illegal-state error is reported to the controller as a Bluetooth start failure.
			controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, additionalInfo);
			break;
		case FAIL_TO_START_BTV2:
			controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, additionalInfo);
			break;
		case FAIL_TO_START_SERIAL:
			// Clears the same three static connection fields as the USB cases below, but makes no
			// releaseConnection call before reporting.
			BBDeviceController.isConnected = false;
			BBDeviceController.activeDevice = null;
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			controller.onError(BBDeviceController.Error.FAIL_TO_START_SERIAL, additionalInfo);
			break;
		case USB_DEVICE_NOT_FOUND:
			// The USB failures follow the same order as onConnectionLost: clear isConnected and
			// activeDevice, set mode NONE, release the connection, then report the error. The
			// listener therefore already observes a disconnected state when it is called.
			BBDeviceController.isConnected = false;
			BBDeviceController.activeDevice = null;
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			BBDeviceController.releaseConnection();
			controller.onError(BBDeviceController.Error.USB_DEVICE_NOT_FOUND, additionalInfo);
			break;
		case USB_DEVICE_PERMISSION_DENIED:
			BBDeviceController.isConnected = false;
			BBDeviceController.activeDevice = null;
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			BBDeviceController.releaseConnection();
			controller.onError(BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED, additionalInfo);
			break;
		case USB_NOT_SUPPORTED:
			BBDeviceController.isConnected = false;
			BBDeviceController.activeDevice = null;
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			BBDeviceController.releaseConnection();
			controller.onError(BBDeviceController.Error.USB_NOT_SUPPORTED, additionalInfo);
			break;
		case CHANNEL_BUFFER_FULL:
			controller.onError(BBDeviceController.Error.CHANNEL_BUFFER_FULL, additionalInfo);
			break;
		case BLUETOOTH_PERMISSION_DENIED:
			controller.onError(BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED, additionalInfo);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDeviceResetCompleted() {
	}

	@Override
	public void onPowerDown() {
	}

	@Override
	public void onPowerButtonPressed() {
	}

	@Override
	public void onEnterStandbyMode() {
	}

	@Override
	public void onReturnPinBlock(boolean isPinCanceled, Hashtable<String, String> ksnAndDUKPTPINBlock) {
		controller.onReturnPinBlock(isPinCanceled, ksnAndDUKPTPINBlock);
	}

	@Override
	public void onReturnPinCanceled(boolean isPinCanceled) {
		controller.onReturnPinCanceled(isPinCanceled);
	}

	@Override
	public void onReturnKeyCheck(boolean isSuccess, Hashtable<String, String> keyCheck) {
		controller.onReturnKeyCheck(isSuccess, keyCheck);
	}

	@Override
	public void onTmsSessionStarted() {
		// Session start goes to a static BBDeviceController method, while the session result below
		// goes to the wrapped instance.
		BBDeviceController.onTmsSessionStarted();
	}

	@Override
	public void onReturnUserInputValidity(boolean isUserInputValid) {
		// Calls the static hook regardless of the validity flag.
		BBDeviceController.onUserInputChecked();
	}

	@Override
	public void onReturnTmsSessionResult(boolean isTMSSessionSuccessful) {
		controller.onReturnTmsSessionResult(isTMSSessionSuccessful);
	}

	@Override
	public void onBarcodeReaderConnected() {
	}

	@Override
	public void onBarcodeReaderDisconnected() {
	}

	@Override
	public void onRequestProduceAudioTone() {
	}

	@Override
	public void onReturnCardData(boolean status, Hashtable<String, Object> cardDataTable) {
		controller.onReturnCardData(status, cardDataTable);
	}

	@Override
	public void onReturnBatteryData(boolean status, Hashtable<String, Object> batteryData) {
		controller.onReturnBatteryData(status, batteryData);
	}

	@Override
	public void onReturnCardRemovalStatus(boolean isCardRemoved, Hashtable<String, CoreController.StatusCode> data) {
		// The table of core status codes is converted in one call by HexDump.convertStatusCodes
		// before forwarding. The removal flag is passed as-is.
		controller.onReturnCardRemovalStatus(isCardRemoved, HexDump.convertStatusCodes(data));
	}

	@Override
	public void onReturnBatteryStatusCodes(boolean status, Hashtable<String, CoreController.StatusCode> batteryData) {
		// Battery status codes use the same table conversion as card removal status.
		controller.onReturnBatteryStatusCodes(status, HexDump.convertStatusCodes(batteryData));
	}

	@Override
	public void onReturnTerminalTransactionData(CoreController.TerminalDataResult terminalTransactionDataList, Hashtable<String, Object> results) {
		// Only the terminal data result is converted; the accompanying results table is forwarded
		// unchanged.
		controller.onReturnTerminalTransactionData(HexDump.convertTerminalDataResult(terminalTransactionDataList), results);
	}

	@Override
	public void onReturnCardRemovedData(boolean isCardRemoved, Hashtable<String, String> data) {
		controller.onReturnCardRemovedData(isCardRemoved, data);
	}

	@Override
	public void onReturnApduResponse(CoreController.ResponseStatus responseData, String responseSW1SW2) {
		// The response status is converted by HexDump.convertResponseStatus, and the SW1SW2 string
		// passes through unchanged.
		controller.onReturnApduResponse(HexDump.convertResponseStatus(responseData), responseSW1SW2);
	}

	@Override
	public void onDeviceReset() {
		controller.onDeviceReset();
	}

	@Override
	public void onSleepModeEntered() {
	}

	@Override
	public void onWakeUp() {
	}

	@Override
	public void onReturnFirmwareStatus(CoreController.FirmwareStatus firmwareVersion) {
		// The core firmware status is converted by HexDump.convertFirmwareStatus before the
		// controller sees it.
		controller.onReturnFirmwareStatus(HexDump.convertFirmwareStatus(firmwareVersion));
	}

	@Override
	public void onReturnKeySlotResult(CoreController.KeySlotResult keySlotResult) {
		// The key-slot result is converted by HexDump.convertKeySlotResult in the same way.
		controller.onReturnKeySlotResult(HexDump.convertKeySlotResult(keySlotResult));
	}

	@Override
	public void onReturnConfigResult(Hashtable<String, Object> result) {
		// The config result table is rebuilt by HexDump.convertResultTable, not passed through as
		// the same object.
		controller.onReturnConfigResult(HexDump.convertResultTable(result));
	}

	@Override
	public void onReturnStatusCodes(Hashtable<String, CoreController.StatusCode> result) {
		// Status code tables share HexDump.convertStatusCodes with the card removal and battery
		// callbacks.
		controller.onReturnStatusCodes(HexDump.convertStatusCodes(result));
	}

	@Override
	public void onDisplayReady() {
		// Display and sound lifecycle events are forwarded with no arguments and in the order the
		// core layer raises them.
		controller.onDisplayReady();
	}

	@Override
	public void onDisplayCleared() {
		controller.onDisplayCleared();
	}

	@Override
	public void onSoundStarted() {
		controller.onSoundStarted();
	}

	@Override
	public void onSoundStopped() {
		controller.onSoundStopped();
	}
}
