/*
 * Adapts the device layer's CalibrationListener.Callback events into calls on a single
 * BBDeviceController. Most callbacks take one of four routes: a plain pass-through of their
 * arguments, a switch that maps the device layer's enum constant onto the controller's own nested
 * enum, a conversion through HexUtil helpers, or an empty body that drops the event. Constants a
 * switch does not list fall to a default that forwards nothing, so new device-layer values are
 * ignored until a case is added. The relay itself holds only the controller reference. The USB and
 * serial-failure paths also clear BBDeviceController's static isDeviceConnected and
 * connectedDevice and set the connection mode to NONE before notifying.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.DeviceRecord;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Relays callbacks from the internal device layer to BBDeviceController, translating the
 * internal enum values into the controller's own types.
 */
class ControllerCallbackRelay implements CalibrationListener.Callback {
	
	/**
	 * The controller that receives the relayed callbacks
	 */
	protected BBDeviceController controller;
	
	/**
	 * Constructor
	 * @param controller the instance of BBDeviceController that receives the relayed callbacks
	 */
	protected ControllerCallbackRelay(BBDeviceController controller) {
		// Each forwarding method below calls through this reference without checking it, so the
		// controller passed in must be non-null before the device layer starts delivering
		// callbacks.
		this.controller = controller;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Callback methods
	//

	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> arg0) {
		// relayed nowhere
	}

	/**
	 * Classic Bluetooth and BLE connections both reach handleConnected as
	 * ConnectionMode.BLUETOOTH, and the BluetoothDevice argument is not passed on.
	 */
	@Override
	public void onBTv2Connected(BluetoothDevice arg0) {
		controller.handleConnected(BBDeviceController.ConnectionMode.BLUETOOTH);
	}

	@Override
	public void onBTv4Connected(BluetoothDevice arg0) {
		// BLE as Bluetooth: the controller tells the two apart by its connection mode.
		controller.handleConnected(BBDeviceController.ConnectionMode.BLUETOOTH);
	}

	/**
	 * Plugging is forwarded, but the matching unplug callback further down has an empty body, so
	 * the controller only ever sees one half of the plug/unplug pair.
	 */
	@Override
	public void onDevicePlugged() {
		controller.notifyAudioDevicePlugged();
	}

	/**
	 * Disconnects from either Bluetooth stack are reported as ConnectionMode.BLUETOOTH. Unlike the
	 * USB and serial-failure paths, nothing here touches BBDeviceController's static connection
	 * fields.
	 */
	@Override
	public void onBluetoothDisconnected(BluetoothDevice arg0) {
		controller.handleDisconnected(BBDeviceController.ConnectionMode.BLUETOOTH);
	}

	@Override
	public void onDeviceUnplugged() {
		// relayed nowhere
	}

	/**
	 * Serial connect and disconnect go to onSerialConnected2 and onSerialDisconnected2 as they
	 * arrive, with no state changed in the relay.
	 */
	@Override
	public void onSerialConnected() {
		controller.onSerialConnected2();
	}

	@Override
	public void onSerialDisconnected() {
		controller.onSerialDisconnected2();
	}

	@Override
	public void onUsbConnected() {
		controller.onUsbConnected2();
	}

	/**
	 * USB disconnection is the only connect or disconnect callback that changes controller state
	 * here before notifying.
	 */
	@Override
	public void onUsbDisconnected() {
		// The static fields are cleared and the mode is set to NONE before onUsbDisconnected2
		// runs, so anything it reads back already shows no device. The same four-step teardown,
		// including releaseUsbSession, reappears in the USB cases of onError.
		BBDeviceController.isDeviceConnected = false;
		BBDeviceController.connectedDevice = null;
		controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
		controller.releaseUsbSession();
		controller.onUsbDisconnected2();
	}

	@Override
	public void onWaitingForCard(CalibrationListener.CheckCardMode arg0) {
		// Names match one to one. A mode missing from this list reaches default, and the
		// controller is never told that a card is awaited.
		switch (arg0) {
		case INSERT:
			controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.INSERT);
			break;
		case SWIPE:
			controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE);
			break;
		case SWIPE_OR_INSERT:
			controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
			break;
		case TAP:
			controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.TAP);
			break;
		case SWIPE_OR_TAP:
			controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
			break;
		case INSERT_OR_TAP:
			controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.INSERT_OR_TAP);
			break;
		case SWIPE_OR_INSERT_OR_TAP:
			controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDeviceResetFailed() {
		// relayed nowhere
	}

	@Override
	public void onDeviceResetNack() {
		// relayed nowhere
	}

	@Override
	public void onDeviceResetTimeout() {
		// relayed nowhere
	}

	/**
	 * Only a completed reset reaches the controller. The failure, NACK and timeout variants above
	 * all end in this relay.
	 */
	@Override
	public void onDeviceReset() {
		controller.notifyDeviceReset();
	}

	/**
	 * The int is handed to handleDisplayIndex unchanged; no range check is done here.
	 */
	@Override
	public void onRequestDisplayAsterix(int arg0) {
		controller.handleDisplayIndex(arg0);
	}

	@Override
	public void onRequestDisplayText(CalibrationListener.DisplayText arg0) {
		// Almost every constant maps to the controller constant of the same name; the two
		// exceptions are marked below. Any constant not listed falls to default, and no text
		// request is delivered.
		switch (arg0) {
		case APPROVED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.APPROVED);
			break;
		case CALL_YOUR_BANK:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.CALL_YOUR_BANK);
			break;
		case DECLINED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.DECLINED);
			break;
		case ENTER_PIN:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.ENTER_PIN);
			break;
		case INCORRECT_PIN:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.INCORRECT_PIN);
			break;
		case INSERT_CARD:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.INSERT_CARD);
			break;
		case LAST_PIN_TRY:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.LAST_PIN_TRY);
			break;
		case NOT_ACCEPTED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.NOT_ACCEPTED);
			break;
		case PIN_OK:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.PIN_OK);
			break;
		case PLEASE_WAIT:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.PLEASE_WAIT);
			break;
	    case PROCESSING:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.PROCESSING);
	    	break;
	    case REFER_TO_YOUR_PAYMENT_DEVICE:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
	    	break;
		case REMOVE_CARD:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.REMOVE_CARD);
			break;
	    case TRANSACTION_TERMINATED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.TRANSACTION_TERMINATED);
	    	break;
	    case TRY_AGAIN:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.TRY_AGAIN);
	    	break;
	    case USE_MAG_STRIPE:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.USE_MAG_STRIPE);
	    	break;
	    case INSERT_OR_TAP_CARD:
			// Renamed on the way: INSERT_OR_TAP_CARD becomes PRESENT_CARD.
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.PRESENT_CARD);
	    	break;
		case SELECT_ACCOUNT:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.SELECT_ACCOUNT);
			break;
	    case APPROVED_PLEASE_SIGN:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN);
	    	break;
	    case TAP_CARD_AGAIN:
			// Renamed on the way: TAP_CARD_AGAIN becomes PRESENT_CARD_AGAIN.
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.PRESENT_CARD_AGAIN);
	    	break;
	    case AUTHORISING:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.AUTHORISING);
	    	break;
	    case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
	    	break;
	    case INSERT_OR_SWIPE_CARD:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD);
	    	break;
	    case MULTIPLE_CARDS_DETECTED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED);
	    	break;
	    case TIMEOUT:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.TIMEOUT);
	    	break;
	    case APPLICATION_EXPIRED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.APPLICATION_EXPIRED);
	    	break;
	    case FINAL_CONFIRM:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.FINAL_CONFIRM);
	    	break;
	    case SHOW_THANK_YOU:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.SHOW_THANK_YOU);
	    	break;
		case PIN_TRY_LIMIT_EXCEEDED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.PIN_TRY_LIMIT_EXCEEDED);
			break;
		case NOT_ICC_CARD:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.NOT_ICC_CARD);
			break;
		case CARD_INSERTED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.CARD_INSERTED);
			break;
		case CARD_REMOVED:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.CARD_REMOVED);
			break;
		case NO_EMV_APPS:
			controller.notifyRequestDisplayText(BBDeviceController.DisplayText.NO_EMV_APPS);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.notifyRequestFinalConfirm();
	}

	/**
	 * The string goes to the controller exactly as received; no parsing or validation happens in
	 * the relay.
	 */
	@Override
	public void onRequestOnlineProcess(String arg0) {
		controller.notifyRequestOnlineProcess(arg0);
	}

	@Override
	public void onRequestPinEntry(CalibrationListener.PinEntrySource arg0) {
		// Only KEYPAD and PHONE are mapped. Any other source is dropped without notifying the
		// controller.
		switch (arg0) {
			case KEYPAD:
				controller.notifyRequestPinEntry(BBDeviceController.PinEntrySource.KEYPAD);
				break;
			case PHONE:
				controller.notifyRequestPinEntry(BBDeviceController.PinEntrySource.PHONE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPrintData(int arg0, boolean arg1) {
		controller.notifyRequestPrintData(arg0, arg1);
	}

	@Override
	public void onRequestSelectApplication(List<String> arg0, boolean arg1) {
		// The cast requires the device layer to hand over an ArrayList; any other List
		// implementation throws ClassCastException here. The boolean argument is not forwarded.
		controller.notifyRequestSelectApplication((ArrayList<String>)arg0);
	}

	@Override
	public void onRequestClearDisplay() {
		controller.notifyRequestClearDisplay();
	}

	@Override
	public void onRequestSetAmount() {
		controller.notifyRequestSetAmount();
	}
	
	/**
	 * Batch and reversal strings are forwarded unchanged to the controller's handlers with the 2
	 * suffix.
	 */
	@Override
	public void onReturnBatchData(String arg0) {
		controller.onReturnBatchData2(arg0);
	}

	@Override
	public void onReturnReversalData(String arg0) {
		controller.onReturnReversalData2(arg0);
	}
	
	/**
	 * The card-data table is passed by reference, with no key filtering or renaming in the relay.
	 */
	@Override
	public void onReturnCardData(Hashtable<String, String> arg0) {
		controller.handleCardData(arg0);
	}
	
	@Override
	public void onReturnAmountConfirmResult(boolean arg0) {
		controller.onReturnAmountConfirmResult2(arg0);
	}
	
	/**
	 * Reshapes the device's string table into a Hashtable<String, Object> for notifyApduResult,
	 * turning apduLength from text into an Integer when it parses.
	 */
	@Override
	public void onReturnApduResult(boolean arg0, Hashtable<String, String> arg1) {

		 // A null table still produces a callback, carrying an empty result table rather than
		 // null.
		 if(arg1 == null) {
			 controller.notifyApduResult(arg0, new Hashtable<String,Object>());
		 } else {
			 String apdu=arg1.get("apdu");
			 // Hashtable.put rejects null values with NullPointerException, so a missing apdu
			 // entry is replaced with the empty string before it is stored.
			 if (apdu==null) {apdu="";}
			 int length=apdu.length();
			 
			 boolean isIntLengthAlreadySet=false;
			int intLength=0;

			 // the length is only forwarded when the device reported a parsable one
			 try {
				 // A missing apduLength key hands parseInt a null, and text such as "0x10" or "
				 // 16" is not plain decimal. Each case throws NumberFormatException, which the
				 // catch absorbs, leaving the flag false.
				 intLength=Integer.parseInt(arg1.get("apduLength"));
				 isIntLengthAlreadySet=true;
			 } catch (Exception e) {
				 intLength=length;
			 }
			 
			 Hashtable<String, Object> hash=new Hashtable<String, Object>();
			 hash.put("apdu", apdu);
			 // Worked example: {apdu=ABCD, apduLength=2} yields {apdu=ABCD, apduLength=Integer 2}.
			 // {apdu=ABCD} alone yields {apdu=ABCD}, with no apduLength key at all rather than one
			 // taken from the string length.
			 if (isIntLengthAlreadySet==true) {
				 hash.put("apduLength", intLength);
			 }
			 controller.notifyApduResult(arg0, hash);
		 }
	}

	/**
	 * The KSN string is passed to handleKsnResult as received.
	 */
	@Override
	public void onReturnKsnResult(String arg0) {
		controller.handleKsnResult(arg0);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean arg0) {
		controller.onReturnCancelCheckCardResult2(arg0);
	}

	@Override
	public void onReturnCAPKDetail(DeviceRecord arg0) {
		// The device-layer record is converted by HexUtil.toPublicRecord before it reaches the
		// controller.
		controller.notifyCapkDetail(HexUtil.toPublicRecord(arg0));
	}

	@Override
	public void onReturnCAPKList(List<DeviceRecord> arg0) {
		// Records keep their device-layer order, and each is converted by HexUtil.toPublicRecord.
		// An empty input list is still reported, as an empty list. The list is raw-typed, so its
		// element type is not checked at compile time.
		List records = new ArrayList<>();
		for (int i = 0; i < arg0.size(); i++) {
			records.add(HexUtil.toPublicRecord(arg0.get(i)));
		}
		controller.notifyCapkList(records);
	}

	@Override
	public void onReturnCAPKLocation(String arg) {
		controller.notifyCapkLocation(arg);
	}

	/**
	 * EMV card data, card number and report strings pass through unchanged, together with their
	 * success flags where present.
	 */
	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		controller.notifyEmvCardDataResult(isSuccess, tlv);
	}

	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
		controller.notifyEmvCardNumber(isSuccess, cardNumber);
	}

	@Override
	public void onReturnEmvReport(String arg0) {
		controller.notifyEmvReport(arg0);
	}

	/**
	 * Maps the device check-card result onto the controller's enum and passes arg1 through
	 * unchanged to onReturnCheckCardResultData.
	 */
	@Override
	public void onReturnCheckCardResult(CalibrationListener.CheckCardResult code, Hashtable<String, String> arg1) {
		BBDeviceController.CheckCardResult checkCardResult;

		switch (code) {
		case BAD_SWIPE:
			checkCardResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
			break;
		case INSERTED_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
			break;
		case MAG_HEAD_FAIL:
			checkCardResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
			break;
		case MCR:
			// The device layer's MCR is reported under the controller's name MSR.
			checkCardResult = BBDeviceController.CheckCardResult.MSR;
			break;
		case NOT_ICC:
			checkCardResult = BBDeviceController.CheckCardResult.NOT_ICC;
			break;
		case NO_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.NO_CARD;
			break;
		case TAP_CARD_DETECTED:
			checkCardResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
			break;
		case USE_ICC_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
			break;
		case KEY_ERROR:
			// KEY_ERROR is not treated as a card result. It becomes an INPUT_INVALID error with an
			// empty message, and the early return keeps onReturnCheckCardResultData from running.
			controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
			return;
		case MANUAL_PAN_ENTRY:
			checkCardResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
			break;
		default:
			// Unlisted results return without any callback to the controller.
			return;
		}

		controller.onReturnCheckCardResultData(checkCardResult, arg1);
	}
	
	@Override
	public void onReturnEmvReportList(Hashtable<String, String> arg0) {
		controller.notifyEmvReportList(arg0);
	}

	@Override
	public void onReturnSetAmountResult(boolean arg0) {
		controller.handleSetAmountResult(arg0);
	}

	@Override
	public void onReturnSessionKeyResult(boolean arg0, String arg1) {
		controller.handleSessionKeyResult(arg0, arg1);
	}

	@Override
	public void onReturnKeyValueResult(boolean arg0, String arg1) {
		controller.handleKeyValueResult(arg0, arg1);
	}

	@Override
	public void onReturnKeyCheckResult(boolean arg0, String arg1) {
		controller.handleKeyCheckResult(arg0, arg1);
	}

	@Override
	public void onReturnApplicationList(String[] keys) {
		controller.handleApplicationList(keys);
	}

	@Override
	public void onReturnBarcode(String arg0) {
		controller.notifyReturnBarcode(arg0);
	}
	
	@Override
	public void onReturnTlvData(Hashtable<String, String> arg0) {
		controller.handleTlvData(arg0);
	}	
	
	@Override
	public void onReturnKeyList(String[] keys) {
		controller.handleKeyList(keys);
	}
	
	@Override
	public void onReturnSetDefaultDataResult(boolean isSuccess) {}
	
	@Override
	public void onReturnWritePublicKeyResult(boolean isSuccess) {
		// A public-key write result is reported to the controller as a CAPK update result.
		controller.notifyUpdateCapkResult(isSuccess);
	}

	@Override
	public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {
		// Encryption results keep both the success flag and the table, passed on unconverted.
		controller.notifyEncryptDataResult(arg0, arg1);
	}

	@Override
	public void onReturnEncryptPinResult(boolean arg0, Hashtable<String, String> arg1) {
		controller.onReturnEncryptPinResult(arg0, arg1);
	}

	@Override
	public void onReturnControlResult(boolean arg0, Hashtable<String, String> arg1) {
		controller.handleControlResult(arg0, arg1);
	}

	@Override
	public void onReturnKernelData(Hashtable<String, String> arg0) {}

	/**
	 * Uses a narrower mapping than onReturnCheckCardResult: TAP_CARD_DETECTED, USE_ICC_CARD and
	 * KEY_ERROR are not listed. They hit default, and no callback is made at all, not even an
	 * error for KEY_ERROR.
	 */
	@Override
	public void onReturnMagStripeCardNumber(CalibrationListener.CheckCardResult arg0, String maskedPAN) {
		BBDeviceController.CheckCardResult checkCardResult;

		switch (arg0) {
		case BAD_SWIPE:
			checkCardResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
			break;
		case INSERTED_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
			break;
		case MAG_HEAD_FAIL:
			checkCardResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
			break;
		case MCR:
			checkCardResult = BBDeviceController.CheckCardResult.MSR;
			break;
		case NOT_ICC:
			checkCardResult = BBDeviceController.CheckCardResult.NOT_ICC;
			break;
		case NO_CARD:
			checkCardResult = BBDeviceController.CheckCardResult.NO_CARD;
			break;
		case MANUAL_PAN_ENTRY:
			checkCardResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
			break;
		default:
			return;
		}

		controller.notifyMagStripeCardNumber(checkCardResult, maskedPAN);
	}

	@Override
	public void onReturnPhoneNumber(CalibrationListener.PhoneEntryResult result, String phoneNumber) {
		BBDeviceController.PhoneEntryResult phoneEntryResult;
		
		// Five outcomes map by name. Any other outcome returns before onReturnPhoneNumber2, so the
		// phone number is discarded with it.
		switch (result) {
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
		default:
			return;
		}
		controller.onReturnPhoneNumber2(phoneEntryResult, phoneNumber);

	}
	
	@Override
	public void onReturnPinEntryResult(CalibrationListener.PinEntryResult result, Hashtable<String, String> arg1) {
		BBDeviceController.PinEntryResult pinEntryResult;
		
		switch (result) {
		case BYPASS:
			pinEntryResult = BBDeviceController.PinEntryResult.BYPASS;
			break;
		case CANCEL:
			pinEntryResult = BBDeviceController.PinEntryResult.CANCEL;
			break;
		case ENTERED:
			pinEntryResult = BBDeviceController.PinEntryResult.ENTERED;
			break;
		case INCORRECT_PIN:
			pinEntryResult = BBDeviceController.PinEntryResult.INCORRECT_PIN;
			break;
		// As in onReturnCheckCardResult, a key error is reported through notifyError as
		// INPUT_INVALID, and the PIN result handler is skipped.
		case KEY_ERROR:
			controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
			return;
		case TIMEOUT:
			pinEntryResult = BBDeviceController.PinEntryResult.TIMEOUT;
			break;
		case WRONG_PIN_LENGTH:
			pinEntryResult = BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH;
			break;
		default:
			return;
		}
		controller.onReturnPinEntryResult2(pinEntryResult, arg1);
	}

	@Override
	public void onReturnCancelTransactionResult(boolean isSuccess) {
		controller.handleCancelTransactionResult(isSuccess);
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		controller.notifyPowerOffIccResult(isSuccess);
	}

	/**
	 * Expects tlv to be non-null and to hold atrLength as decimal text. Integer.parseInt throws
	 * NumberFormatException for a missing or malformed value, and no catch surrounds it here,
	 * unlike in onReturnApduResult.
	 */
	@Override
	public void onReturnPowerOnIccResult(boolean arg0, Hashtable<String, String> tlv) {
		String atr = tlv.get("atr");
		int atrLength = Integer.parseInt(tlv.get("atrLength"));
		String ksn = tlv.get("ksn");
		// The argument order is success, ksn, atr, atrLength. A missing atr or ksn key arrives as
		// null, since Hashtable.get returns null for absent keys.
		controller.notifyPowerOnIccResult(arg0, ksn, atr, atrLength);
	}

	@Override
	public void onReturnPrintResult(CalibrationListener.PrintResult arg0) {
		// Five print outcomes map by name. Any other outcome is dropped, and the controller gets
		// no print result.
		switch(arg0) {
		case NO_PAPER_OR_COVER_OPENED:
			controller.notifyPrintResult(BBDeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED);
			break;
		case OVERHEAT:
			controller.notifyPrintResult(BBDeviceController.PrintResult.OVERHEAT);
			break;
		case SUCCESS:
			controller.notifyPrintResult(BBDeviceController.PrintResult.SUCCESS);
			break;
		case WRONG_PRINTER_COMMAND:
			controller.notifyPrintResult(BBDeviceController.PrintResult.WRONG_PRINTER_COMMAND);
			break;
		case PRINTER_ERROR:
			controller.notifyPrintResult(BBDeviceController.PrintResult.PRINTER_ERROR);
			break;
		default:
			break;
		}
	}

	@Override
	public void onReturnReadTerminalSettingResult(CalibrationListener.SettingStatus arg0, String arg1) {
		// Status conversion is delegated to HexUtil.toSettingStatus; the value string is forwarded
		// as is.
		controller.notifyReadTerminalSettingResult(HexUtil.toSettingStatus(arg0), arg1);
	}

	@Override
	public void onReturnTerminalInfo(String maskedPAN) {
		// Terminal info is surfaced through the EMV card-number callback with success fixed at
		// true. The call alone therefore looks the same to the controller as a successful
		// onReturnEmvCardNumber.
		controller.notifyEmvCardNumber(true, maskedPAN);
	}

	@Override
	public void onReturnTransactionResult(CalibrationListener.TransactionResult arg0) {
		BBDeviceController.TransactionResult transactionResult;

		// Maps each device outcome by name except NOT_ACCEPTED. An unlisted outcome returns before
		// the controller is told that the transaction ended.
		switch (arg0) {
		case APPLICATION_BLOCKED:
			transactionResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
			break;
		case APPROVED:
			transactionResult = BBDeviceController.TransactionResult.APPROVED;
			break;
		case CANCELED_OR_TIMEOUT:
			transactionResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			transactionResult = BBDeviceController.TransactionResult.CAPK_FAIL;
			break;
		case CARD_BLOCKED:
			transactionResult = BBDeviceController.TransactionResult.CARD_BLOCKED;
			break;
		case CARD_NOT_SUPPORTED:
			transactionResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case CONDITION_NOT_SATISFIED:
			transactionResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case DECLINED:
			transactionResult = BBDeviceController.TransactionResult.DECLINED;
			break;
		case DEVICE_ERROR:
			transactionResult = BBDeviceController.TransactionResult.DEVICE_ERROR;
			break;
		case ICC_CARD_REMOVED:
			transactionResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
			break;
		case INVALID_ICC_DATA:
			transactionResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
			break;
		case MISSING_MANDATORY_DATA:
			transactionResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
			break;
		// NOT_ACCEPTED is reported to the controller as TERMINATED.
		case NOT_ACCEPTED:
			{
				transactionResult = BBDeviceController.TransactionResult.TERMINATED;
				break;
			}
		case NOT_ICC:
			transactionResult = BBDeviceController.TransactionResult.NOT_ICC;
			break;
		case NO_EMV_APPS:
			transactionResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
			break;
		case TERMINATED:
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
		// Every mapped result is delivered with a fresh, empty Hashtable, so no transaction data
		// reaches the controller through this path.
		controller.onReturnTransactionResult2(transactionResult, new Hashtable<String, String>());
	}

	@Override
	public void onReturnEnableResult(boolean isSuccess) {
		controller.handleEnableResult(isSuccess);
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(CalibrationListener.SettingStatus arg0) {
		controller.notifyUpdateTerminalSettingResult(HexUtil.toSettingStatus(arg0));
	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {
		// The Integer-keyed table is passed on unconverted.
		controller.notifyViposBatchExchangeApduResult(arg0);
	}

	@Override
	public void onReturnVersion(String arg0) {
		controller.handleVersion(arg0);
	}

	@Override
	public void onReturnDebugResult(boolean arg0, String arg1) {}

	@Override
	public void onAudioStatusChanged(CalibrationListener.AudioStatus arg0) {}

	@Override
	public void onReturnAmount(double arg0) {
	}	

	/**
	 * Of the two onReturnAmount overloads, only this table form is forwarded; the double form
	 * above has an empty body.
	 */
	@Override
	public void onReturnAmount(Hashtable<String, String> arg0) {
		controller.notifyAmount(arg0);
	}

	@Override
	public void onBarcodeReaderConnected() {
		controller.notifyBarcodeReaderConnected();
	}

	@Override
	public void onBarcodeReaderDisconnected() {
		controller.notifyBarcodeReaderDisconnected();
	}

	@Override
	public void onBatteryLow(CalibrationListener.BatteryStatus arg0) {
		// Only LOW and CRITICALLY_LOW are mapped. Any other status produces no battery
		// notification.
		switch(arg0) {
			case CRITICALLY_LOW:
				controller.notifyBatteryLow(BBDeviceController.BatteryStatus.CRITICALLY_LOW);
				break;
			case LOW:
				controller.notifyBatteryLow(BBDeviceController.BatteryStatus.LOW);
				break;
			default:
				break;
		}
	}

	@Override
	public void onCalibrationRequired() {}

	@Override
	public void onReturnLedResult(boolean arg0) {
		// LED results reuse the control-LED callback with an empty message string.
		controller.notifyReturnControlLedResult(arg0, "");
	}

	@Override
	public void onPrintDataCancelled() {
		controller.notifyPrintDataCancelled();
	}

	@Override
	public void onPrintDataEnd() {
		controller.notifyPrintDataEnd();
	}

	@Override
	public void onError(CalibrationListener.Error arg0, String arg1) {
		// Most errors map by name, but several collapse onto one controller error, as marked
		// below. Unlisted errors fall to default and are dropped.
		switch (arg0) {
			case CMD_NOT_AVAILABLE:
				controller.notifyError(BBDeviceController.Error.CMD_NOT_AVAILABLE, arg1);
				break;
			case CMD_NOT_SUPPORT:
				// CMD_NOT_SUPPORT is reported with the same controller error as CMD_NOT_AVAILABLE.
				controller.notifyError(BBDeviceController.Error.CMD_NOT_AVAILABLE, arg1);
				break;
			case COMM_ERROR:
				controller.notifyError(BBDeviceController.Error.COMM_ERROR, arg1);
				break;
			case COMM_LINK_UNINITIALIZED:
				controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, arg1);
				break;
			case CRC_ERROR:
				controller.notifyError(BBDeviceController.Error.CRC_ERROR, arg1);
				break;
			case DEVICE_BUSY:
				controller.notifyError(BBDeviceController.Error.DEVICE_BUSY, arg1);
				break;
			case FAIL_TO_START_BTV2:
				controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, arg1);
				break;
			case ILLEGAL_STATE:
				// ILLEGAL_STATE is reported as FAIL_TO_START_BT, the same value FAIL_TO_START_BTV2
				// produces, so the controller receives one error for both.
				controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, arg1);
				break;
			case INPUT_INVALID:
				controller.notifyError(BBDeviceController.Error.INPUT_INVALID, arg1);
				break;
			case CASHBACK_NOT_SUPPORTED:
				controller.notifyError(BBDeviceController.Error.CASHBACK_NOT_SUPPORTED, arg1);
				break;
			case INVALID_FUNCTION_IN_CURRENT_MODE:
				controller.notifyError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, arg1);
				break;
			case TIMEOUT:
				controller.notifyError(BBDeviceController.Error.TIMEOUT, arg1);
				break;
			case UNKNOWN:
				controller.notifyError(BBDeviceController.Error.UNKNOWN, arg1);
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				controller.notifyError(BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED, arg1);
				break;
			case WAITING_FOR_DEVICE:
				// WAITING_FOR_DEVICE is reported as DEVICE_BUSY.
				controller.notifyError(BBDeviceController.Error.DEVICE_BUSY, arg1);
				break;
			case FAIL_TO_START_SERIAL:
				// A serial start failure clears the static connection state and sets the mode to
				// NONE before the error goes out, but makes no releaseUsbSession call.
				BBDeviceController.isDeviceConnected = false;
				BBDeviceController.connectedDevice = null;
				controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
				controller.notifyError(BBDeviceController.Error.FAIL_TO_START_SERIAL, arg1);
				break;
			case USB_DEVICE_NOT_FOUND:
				// Each of the three USB errors repeats onUsbDisconnected's teardown, including
				// releaseUsbSession, but ends with notifyError rather than onUsbDisconnected2.
				BBDeviceController.isDeviceConnected = false;
				BBDeviceController.connectedDevice = null;
				controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
				controller.releaseUsbSession();
				controller.notifyError(BBDeviceController.Error.USB_DEVICE_NOT_FOUND, arg1);
				break;
			case USB_DEVICE_PERMISSION_DENIED:
				BBDeviceController.isDeviceConnected = false;
				BBDeviceController.connectedDevice = null;
				controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
				controller.releaseUsbSession();
				controller.notifyError(BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED, arg1);
				break;
			case USB_NOT_SUPPORTED:
				BBDeviceController.isDeviceConnected = false;
				BBDeviceController.connectedDevice = null;
				controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
				controller.releaseUsbSession();
				controller.notifyError(BBDeviceController.Error.USB_NOT_SUPPORTED, arg1);
				break;
			case CHANNEL_BUFFER_FULL:
				controller.notifyError(BBDeviceController.Error.CHANNEL_BUFFER_FULL, arg1);
				break;
			case BLUETOOTH_PERMISSION_DENIED:
				controller.notifyError(BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED, arg1);
				break;
			case HARDWARE_NOT_SUPPORTED:
				controller.notifyError(BBDeviceController.Error.HARDWARE_NOT_SUPPORTED, arg1);
				break;
			case TAMPER:
				controller.notifyError(BBDeviceController.Error.TAMPER, arg1);
				break;
			case PCI_ERROR:
				controller.notifyError(BBDeviceController.Error.PCI_ERROR, arg1);
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestUpdateScreen(String message) {}

	/**
	 * Configuration status, progress and result all have empty bodies, so none of the three
	 * reaches the controller.
	 */
	@Override
	public void onConfigStatus(CalibrationListener.ConfigStatus arg0, String message) {
		
	}

	@Override
	public void onConfigProgress(CalibrationListener.ConfigStatus arg0, CalibrationListener.ConfigStep arg1, String arg2) {
		
	}

	@Override
	public void onConfigResult(CalibrationListener.ConfigStatus arg0, boolean arg1) {
		
	}

	@Override
	public void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1) {
		controller.notifyReturnNfcDataExchangeResult(arg0, arg1);
	}

	@Override
	public void onReturnBuzzerResult(boolean arg0) {
		controller.handleBuzzerResult(arg0);
	}

	@Override
	public void onReturnDeviceInfoResult(boolean arg0, Hashtable<String, String> arg1) {
		// Only the info table is forwarded; the success flag is dropped.
		controller.onReturnDeviceInfo2(arg1);
	}

	@Override
	public void onNoDeviceDetected() {
		// A no-device-detected event is reported to the controller through handleWaitingForDevice.
		controller.handleWaitingForDevice();
	}

	@Override
	public void onReturnDisplayResult(boolean arg0) {
		controller.handleDisplayResult(arg0);
	}

	@Override
	public void onReturnSetPinPadResult(boolean arg0) {
		controller.handleSetPinPadResult(arg0);
	}

	@Override
	public void onReturnBeepResult(boolean arg0) {}

	@Override
	public void onReturnDebugLog(Hashtable<String, String> arg0) {}

	@Override
	public void onDebugMessage(String arg0) {
	}

	@Override
	public void onReturnReadSettingsResult(boolean arg0, Hashtable<String, Object> arg1) {
		// Settings reads keep their success flag, whereas the AID read below drops it. Both
		// convert the table through HexUtil.toReadResultTable.
		controller.handleReadSettingsResult(arg0, HexUtil.toReadResultTable(arg1));
	}

	@Override
	public void onReturnReadAidResult(boolean arg0, Hashtable<String, Object> arg1) {
		controller.notifyReadAidResult(HexUtil.toReadResultTable(arg1));
	}

	@Override
	public void onReturnUpdateSettingsResult(boolean arg0, Hashtable<String, CalibrationListener.SettingStatus> arg1) {
		// The same split applies to updates: settings keep the flag and AID updates lose it. Both
		// tables go through HexUtil.toSettingStatusTable.
		controller.handleUpdateSettingsResult(arg0, HexUtil.toSettingStatusTable(arg1));
	}

	@Override
	public void onReturnUpdateAidResult(boolean arg0, Hashtable<String, CalibrationListener.SettingStatus> arg1) {
		controller.notifyUpdateAidResult(HexUtil.toSettingStatusTable(arg1));
	}

	@Override
	public void onReturnNfcDetectCardResult(CalibrationListener.CardDetectResult arg0, Hashtable<String, Object> arg1) {
		// The detect result is converted by HexUtil, while the data table is passed on
		// unconverted.
		controller.notifyReturnNfcDetectCardResult(HexUtil.toCardDetectResult(arg0), arg1);
	}

	@Override
	public void onReturnRemoteKeyResult(boolean arg0, Hashtable<String, String> arg1) {
		controller.notifyInjectSessionKeyResult(arg0, arg1);
	}

	@Override
	public void onReturnPromptResult(CalibrationListener.PromptResult arg0, String arg1) {
		controller.handlePromptResult(HexUtil.toPromptResult(arg0), arg1);
	}

	@Override
	public void onPrintDataStart() {
		controller.handlePrintDataStart();
	}

	@Override
	public void onReturnPowerResult(boolean arg0) {}

	@Override
	public void onReturnProgress(int arg0) {}

	@Override
	public void onDisplayStateChanged(CalibrationListener.ReaderStatus arg0) {
		// Display state here and keypad events below are both converted through HexUtil before the
		// controller sees them.
		controller.handleDisplayState(HexUtil.toDisplayState(arg0));
	}

	@Override
	public void onKeypadEvent(CalibrationListener.IndicatorResult arg0) {
		controller.handleKeypadEvent(HexUtil.toKeypadEvent(arg0));
	}

	@Override
	public void onReturnReadConfigResult(Hashtable<String, Object> arg0) {
		// Config reads convert through HexUtil.toConfigTable, while config updates below reuse
		// toSettingStatusTable.
		controller.handleReadConfigResult(HexUtil.toConfigTable(arg0));
	}

	@Override
	public void onReturnUpdateConfigResult(Hashtable<String, CalibrationListener.SettingStatus> arg0) {
		controller.handleUpdateConfigResult(HexUtil.toSettingStatusTable(arg0));
	}

	@Override
	public void onSessionInitialized() {
		controller.notifySessionInitialized();
	}

	/**
	 * Both enums must keep their order aligned. A device code whose ordinal has no counterpart in
	 * SessionError throws ArrayIndexOutOfBoundsException, and a reorder reports a different error
	 * without any failure. Example: ordinal 2 selects SessionError.values()[2].
	 */
	@Override
	public void onSessionError(CalibrationListener.SessionErrorCode arg0, String arg1) {
		// Both enums list the same four errors in the same order.
		controller.notifySessionError(BBDeviceController.SessionError.values()[arg0.ordinal()], arg1);
	}

	@Override
	public void onDeviceSleep() {
		// Device sleep is reported to the controller as entering standby mode.
		controller.notifyEnterStandbyMode();
	}

	@Override
	public void onDeviceHere(boolean isHere) {
		controller.notifyDeviceHere(isHere);
	}

	@Override
	public void onPowerDown() {
		controller.notifyPowerDown();
	}

	@Override
	public void onReaderReady() {
		controller.handleReaderReady();
	}

	@Override
	public void onReaderIdle() {
		controller.handleReaderIdle();
	}

	@Override
	public void onReturnAccountSelectionResult(CalibrationListener.AccountSelectionResult arg0, int arg1) {
		// The result enum is converted by HexUtil.toAccountSelectionResult, and the int is passed
		// unchanged.
		controller.notifyAccountSelectionResult(HexUtil.toAccountSelectionResult(arg0), arg1);
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean arg0) {
		controller.notifyEnableInputAmountResult(arg0);
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean arg0) {
		controller.notifyDisableInputAmountResult(arg0);
	}

	@Override
	public void onReturnDisableAccountSelectionResult(boolean arg0) {
		controller.notifyDisableAccountSelectionResult(arg0);
	}

	@Override
	public void onRequestKeypadInput() {
		// This calls the no-argument notifyRequestPinEntry overload, which is distinct from the
		// PinEntrySource overload used by onRequestPinEntry.
		controller.notifyRequestPinEntry();
	}

	@Override
	public void onReturnDeviceCommandResult(boolean arg0, String arg1) {
		controller.handleDeviceCommandResult(arg0, arg1);
	}

	@Override
	public void onReturnVasResult(CalibrationListener.VasResult arg0, Hashtable<String, Object> arg1) {
		// VAS result conversion is done by HexUtil.toVasResult; the data table is forwarded as
		// received.
		controller.onReturnVasResult(HexUtil.toVasResult(arg0), arg1);
	}

	@Override
	public void onSessionCleared() {
		// Session clearing is forwarded with no local state to reset, since the relay holds only
		// the controller reference.
		controller.handleSessionCleared();
	}
	
	//
	// end of Callback methods
	////////////////////////////////////////////////////////////////////////////////////////////////

}
