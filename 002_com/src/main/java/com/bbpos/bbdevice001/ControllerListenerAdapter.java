/*
 * Translates callbacks from the BBDeviceController SDK listener into calls on a DeviceController,
 * converting SDK enums into DeviceController's own enums on the way. Each callback either forwards
 * to the held handler, after passing any enum argument through one of the private to* converters,
 * or has an empty body, so events such as disconnects, USB, audio, NFC and CAPK results stop here.
 * Most converters follow one pattern: null in gives null out; otherwise the SDK value's ordinal
 * indexes a table from SwitchMaps, and the case number stored there picks the target constant.
 * Bluetooth connections are also split into a classic path and a low-energy path, depending on
 * platform support and device type.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements every BBDeviceControllerListener method, because the interface requires them, whether
 * or not the event goes on to the handler.
 */
final class ControllerListenerAdapter implements BBDeviceController.BBDeviceControllerListener {

    /**
     * Receives every forwarded event, and also supplies the Android context that onBTConnected
     * uses to query Bluetooth LE support. It is set once in the constructor and never reassigned
     * here.
     */
    private DeviceController handler;

    protected ControllerListenerAdapter(DeviceController handler) {
        this.handler = handler;
    }

    /**
     * The SDK's CheckCardMode is converted first, so a null or unmapped mode still reaches the
     * handler, as a null CardInputMode, rather than being dropped.
     */
    public final void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        handler.onWaitingForCard(toCardInputMode(checkCardMode));
    }

	/**
	 * Reprint prompts are not forwarded; printing reaches the handler only through the print data
	 * requests and the print result.
	 */
	public final void onWaitingReprintOrPrintNext() {
	}

	/**
	 * Scan results are ignored, so the handler hears about a reader only once onBTConnected fires.
	 */
	public final void onBTReturnScanResults(List<BluetoothDevice> devices) {
	}
	
	public final void onBTConnected(BluetoothDevice bluetoothDevice) {

		// BluetoothDevice.getType exists only from API level 18, so the type is inspected only
		// there, and only when the device reports the BLE feature; otherwise the connection is
		// always treated as classic.
		if (Build.VERSION.SDK_INT >= 18
				&& handler.context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Only DEVICE_TYPE_LE goes to the LE callback. Classic, dual-mode and unknown devices
			// all take the classic path, so a dual-mode reader is handled like a classic one. A
			// type value outside these four constants calls neither handler method.
			if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
				handler.onBluetoothConnected(bluetoothDevice);
			} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
				handler.onBluetoothLeConnected(bluetoothDevice);
			} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
				handler.onBluetoothConnected(bluetoothDevice);
			} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
				handler.onBluetoothConnected(bluetoothDevice);
			}
		} else {
			handler.onBluetoothConnected(bluetoothDevice);
		}
	}
	
	/**
	 * Disconnection is not passed on, so the handler learns nothing from this adapter when the
	 * Bluetooth link drops.
	 */
	public final void onBTDisconnected() {
	}

	public final void onBTScanStopped() {
	}

	public final void onBTScanTimeout() {
	}

	public final void onReturnCheckCardResult(
		BBDeviceController.CheckCardResult checkCardResult,
		Hashtable<String, String> decodeData
	) {
        // decodeData is passed on unchanged beside the converted status. For a null or unmapped
        // result, the handler gets a null status with the same data.
        handler.onCheckCardResult(toCardStatus(checkCardResult), decodeData);
    }

	public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        handler.onCancelCheckCardResult(isSuccess);
    }

	public final void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        handler.onDeviceInfo(deviceInfoData);
    }

	public final void onReturnTransactionResult(
		BBDeviceController.TransactionResult transactionResult
	) {
        // Depending on which SDK result arrives, the handler may see the combined
        // CANCELED_OR_TIMEOUT or the separate CANCELED and TIMEOUT outcomes, so code branching on
        // cancellation should check all three.
        handler.onTransactionResult(toTransactionOutcome(transactionResult));
    }

	public final void onReturnBatchData(String tlv) {
        handler.onBatchData(tlv);
    }
	
	public final void onReturnReversalData(String tlv) {
        handler.onReversalData(tlv);
    }	

    public final void onReturnAmountConfirmResult(boolean isSuccess) {
        handler.onAmountConfirmResult(isSuccess);
    }

	public final void onReturnPinEntryResult(
		BBDeviceController.PinEntryResult entryResult,
		Hashtable<String, String> decodeData
	) {
        // The decoded data travels alongside the converted PIN outcome untouched; an unmapped
        // outcome arrives as null.
        handler.onPinEntryResult(toPinEntryResult(entryResult), decodeData);
    }

	public final void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        handler.onPrintResult(toPrintStatus(printResult));
    }

	public final void onReturnAmount(Hashtable<String, String> data) {
        handler.onAmount(data);
    }

	public final void onReturnUpdateTerminalSettingResult(
		BBDeviceController.TerminalSettingStatus status
	) {
        // Both terminal-setting callbacks, update and read, share toTerminalSettingResult, so they
        // convert status the same way.
        handler.onUpdateTerminalSettingResult(toTerminalSettingResult(status));
    }

	public final void onReturnReadTerminalSettingResult(
		BBDeviceController.TerminalSettingStatus status,
		String value
	) {
        handler.onReadTerminalSettingResult(toTerminalSettingResult(status), value);
    }

	public final void onReturnEnableInputAmountResult(boolean isSuccess) {
        handler.onEnableInputAmountResult(isSuccess);
    }

	public final void onReturnDisableInputAmountResult(boolean isSuccess) {
        handler.onDisableInputAmountResult(isSuccess);
    }

	public final void onReturnPhoneNumber(
		BBDeviceController.PhoneEntryResult entryResult,
		String phone
	) {
        // The phone number string is forwarded as is, whatever the entry result, so it can
        // accompany a TIMEOUT or CANCEL outcome.
        handler.onPhoneNumber(toPhoneEntryResult(entryResult), phone);
    }

	public final void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        handler.onEmvCardDataResult(isSuccess, cardData);
    }

	public final void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        handler.onEmvCardNumber(isSuccess, cardNumber);
    }

	public final void onReturnEncryptPinResult(
		boolean isSuccess,
		Hashtable<String, String> data
	) {
        handler.onEncryptPinResult(isSuccess, data);
    }

	public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        handler.onEncryptDataResult(isSuccess, data);
    }

	/**
	 * ICC power-on and power-off results, including the ksn and atr values, are discarded here.
	 */
	public final void onReturnPowerOnIccResult(
		boolean isSuccess,
		String ksn,
		String atr,
		int atrLength
	) {	
	}

	public final void onReturnPowerOffIccResult(boolean isSuccess) {
	}	
	
	public final void onRequestSelectApplication(ArrayList<String> apps) {
        // The application list is forwarded as received, and false is always given as the second
        // argument.
        handler.onSelectApplication(apps, false);
    }

	public final void onRequestSetAmount() {
        handler.onSetAmountRequested();
    }

	public final void onRequestPinEntry(BBDeviceController.PinEntrySource entrySource) {
        // The PIN entry source becomes a ConnectionType, either PHONE or KEYPAD, or null when the
        // source is null or has no case.
        handler.onPinEntryRequested(toConnectionType(entrySource));
    }

	public final void onRequestOnlineProcess(String tlv) {
        handler.onOnlineProcessRequested(tlv);
    }

	public final void onRequestTerminalTime() {
        handler.onTerminalTimeRequested();
    }

	public final void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        // Display prompts go through toDisplayMessage, so a null message reaches the handler for
        // any SDK text without a case.
        handler.onDisplayTextRequested(toDisplayMessage(displayText));
    }

	public final void onRequestClearDisplay() {
        handler.onClearDisplayRequested();
    }

	public final void onRequestFinalConfirm() {
        handler.onFinalConfirmRequested();
    }

	public final void onRequestPrintData(int index, boolean isReprint) {
        // The receipt index and the reprint flag pass through with no conversion or range check.
        handler.onPrintDataRequested(index, isReprint);
    }

	public final void onPrintDataCancelled() {
        handler.onPrintDataCancelled();
    }

	public final void onPrintDataEnd() {
        handler.onPrintDataEnd();
    }

	public final void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        // Only the two battery states with cases arrive as LOW or CRITICALLY_LOW; anything else
        // reaches onBatteryLow as null.
        handler.onBatteryLow(toBatteryLevel(batteryStatus));
    }

	/**
	 * From here on, the empty callbacks (audio jack, USB, GPRS and Wi-Fi settings, NFC, APDU,
	 * session, serial, barcode, CAPK, EMV report and AID) end their events here. Only onError,
	 * onPowerDown, onPowerButtonPressed and onDeviceReset below reach the handler.
	 */
	public final void onAudioDevicePlugged() {
	}

	public final void onAudioDeviceUnplugged() {
	}

	public final void onError(BBDeviceController.Error error, String errorMessage) {
        // The narrowed ErrorCode2 is sent together with the SDK's message string, which is passed
        // on unchanged.
        handler.onError(toErrorCode(error), errorMessage);
    }

	public final void onDeviceHere(boolean arg0) {
	}

	public final void onNoAudioDeviceDetected() {
	}

	public final void onUsbConnected() {
	}

	public final void onUsbDisconnected() {
	}

	public final void onReturnReadGprsSettingsResult(
		boolean isSuccess,
		Hashtable<String, Object> settings
	) {
	}

    public final void onReturnReadWiFiSettingsResult(
		boolean isSuccess,
		Hashtable<String, Object> settings
	) {
	}

    public final void onReturnUpdateGprsSettingsResult(
		boolean isSuccess,
		Hashtable<String, BBDeviceController.TerminalSettingStatus> settingsResult
	) {
	}

    public final void onReturnUpdateWiFiSettingsResult(
		boolean isSuccess,
		Hashtable<String, BBDeviceController.TerminalSettingStatus> settingsResult
	) {
	}

    public final void onReturnNfcDataExchangeResult(
		boolean isSuccess,
		Hashtable<String, String> nfcData
	) {
	}

	public final void onReturnNfcDetectCardResult(
		BBDeviceController.NfcDetectCardResult nfcDetectCardResult,
		Hashtable<String, Object> standardNfcData
	) {
	}

    public final void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduData) {
	}

	public final void onReturnUpdateCAPKResult(boolean isSuccess) {
	}

	public final void onSessionError(
		BBDeviceController.SessionError sessionError,
		String errorMessage
	) {
	}

	public final void onSessionInitialized() {
	}

    public final void onReturnInjectSessionKeyResult(
		boolean isSuccess,
		Hashtable<String, String> data
	) {
	}

	public final void onRequestDisplayAsterisk(int arg0) {
	}

	/**
	 * The SDK's serial connect and disconnect events are not forwarded; SerialConnection reports
	 * port open and close to DeviceController directly.
	 */
	public final void onSerialConnected() {
	}

	public final void onSerialDisconnected() {
	}

	public final void onBarcodeReaderConnected() {
	}

	public final void onBarcodeReaderDisconnected() {
	}

	public final void onReturnBarcode(String barcode) {
	}

	public final void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {	
	}

	public final void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessTone) {	
	}

	public final void onReturnCAPKList(List<CAPK> list) {	
	}

	public final void onReturnCAPKDetail(CAPK capk) {	
	}

	public final void onReturnCAPKLocation(String str) {
	}

	public final void onReturnEmvReport(String str) {
	}	
	
	public final void onReturnEmvReportList(Hashtable<String, String> str) {
	}

	/**
	 * The three device power events below carry no arguments and are forwarded one to one.
	 */
	public final void onPowerDown() {
        handler.onPowerDown();
    }

	public final void onPowerButtonPressed() {
        handler.onPowerButtonPressed();
    }

	public final void onDeviceReset() {
        handler.onDeviceReset();
    }

	public final void onAudioAutoConfigProgressUpdate(double arg0) {	
	}

	public final void onAudioAutoConfigCompleted(boolean arg0, String arg1) {
	}

	public final void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError arg0) {	
	}

	public final void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> arg0) {	
	}

	public final void onReturnReadAIDResult(Hashtable<String, Object> arg0) {	
	}

    /**
     * Returns null for a null mode. Otherwise the mode's ordinal selects a slot in
     * SwitchMaps.checkCardModeMap(), and the number in that slot picks the result; for example, a
     * slot holding 5 yields SWIPE_OR_TAP. A number with no case yields null.
     */
    private DeviceController.CardInputMode toCardInputMode(BBDeviceController.CheckCardMode
															   checkCardMode) {
        if (checkCardMode == null) {
            return null;
        }
        // The switch keys on the number SwitchMaps stores at the ordinal's slot, so a case label
        // here and its table entry must be changed together.
        switch (SwitchMaps.checkCardModeMap()[checkCardMode.ordinal()]) {
            case 1:
                return DeviceController.CardInputMode.SWIPE_OR_INSERT;
            case 2:
                return DeviceController.CardInputMode.SWIPE;
            case 3:
                return DeviceController.CardInputMode.INSERT;
            case 4:
                return DeviceController.CardInputMode.TAP;
            case 5:
                return DeviceController.CardInputMode.SWIPE_OR_TAP;
            case 6:
                return DeviceController.CardInputMode.INSERT_OR_TAP;
            case 7:
                return DeviceController.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
            case 8:
                return DeviceController.CardInputMode.MANUAL_PAN_ENTRY;
        }
        return null;
    }

    /**
     * Same lookup as toCardInputMode, over nine cases; for example, a table value of 8 yields
     * TAP_CARD_DETECTED and 1 yields NO_CARD. Unlisted numbers and null give null.
     */
    private DeviceController.CardStatus toCardStatus(BBDeviceController.CheckCardResult
														 checkCardResult) {
        if (checkCardResult == null) {
            return null;
        }
        switch (SwitchMaps.checkCardResultMap()[checkCardResult.ordinal()]) {
            case 1:
                return DeviceController.CardStatus.NO_CARD;
            case 2:
                return DeviceController.CardStatus.INSERTED_CARD;
            case 3:
                return DeviceController.CardStatus.NOT_ICC;
            case 4:
                return DeviceController.CardStatus.BAD_SWIPE;
            case 5:
                return DeviceController.CardStatus.MCR;
            case 6:
                return DeviceController.CardStatus.MAG_HEAD_FAIL;
            case 7:
                return DeviceController.CardStatus.USE_ICC_CARD;
            case 8:
				return DeviceController.CardStatus.TAP_CARD_DETECTED;
			case 9:
				return DeviceController.CardStatus.MANUAL_PAN_ENTRY;
        }
        return null;
    }

    /**
     * Table values 1 to 16, 18 and 19 each select an outcome; for example, 4 gives
     * CANCELED_OR_TIMEOUT. A number without a case returns null, the same as a null input.
     */
    private DeviceController.TransactionOutcome toTransactionOutcome(BBDeviceController
																			.TransactionResult
																			transactionResult) {
        if (transactionResult == null) {
            return null;
        }
        switch (SwitchMaps.transactionResultMap()[transactionResult.ordinal()]) {
            case 1:
                return DeviceController.TransactionOutcome.APPROVED;
            case 2:
                return DeviceController.TransactionOutcome.TERMINATED;
            case 3:
                return DeviceController.TransactionOutcome.DECLINED;
            case 4:
                return DeviceController.TransactionOutcome.CANCELED_OR_TIMEOUT;
            case 5:
                return DeviceController.TransactionOutcome.CAPK_FAIL;
            case 6:
                return DeviceController.TransactionOutcome.NOT_ICC;
            case 7:
                return DeviceController.TransactionOutcome.SELECT_APP_FAIL;
            case 8:
                return DeviceController.TransactionOutcome.DEVICE_ERROR;
            case 9:
                return DeviceController.TransactionOutcome.APPLICATION_BLOCKED;
            case 10:
                return DeviceController.TransactionOutcome.ICC_CARD_REMOVED;
            case 11:
                return DeviceController.TransactionOutcome.CARD_BLOCKED;
            case 12:
				return DeviceController.TransactionOutcome.CARD_NOT_SUPPORTED;
			case 13:
				return DeviceController.TransactionOutcome.CONDITION_NOT_SATISFIED;
			case 14:
				return DeviceController.TransactionOutcome.INVALID_ICC_DATA;
			case 15:
				return DeviceController.TransactionOutcome.MISSING_MANDATORY_DATA;
			case 16:
				return DeviceController.TransactionOutcome.NO_EMV_APPS;
			case 18:
				return DeviceController.TransactionOutcome.CANCELED;
			case 19:
				return DeviceController.TransactionOutcome.TIMEOUT;
        }
        return null;
    }

    /**
     * Six PIN outcomes are mapped, from ENTERED (1) through INCORRECT_PIN (6); null or an unlisted
     * number gives null.
     */
    private DeviceController.PinEntryResult toPinEntryResult(BBDeviceController
																	.PinEntryResult entryResult) {
        if (entryResult == null) {
            return null;
        }
        switch (SwitchMaps.pinEntryResultMap()[entryResult.ordinal()]) {
            case 1:
                return DeviceController.PinEntryResult.ENTERED;
            case 2:
                return DeviceController.PinEntryResult.BYPASS;
            case 3:
                return DeviceController.PinEntryResult.CANCEL;
            case 4:
                return DeviceController.PinEntryResult.TIMEOUT;
            case 5:
                return DeviceController.PinEntryResult.WRONG_PIN_LENGTH;
            case 6:
                return DeviceController.PinEntryResult.INCORRECT_PIN;
        }
        return null;
    }

    /**
     * Five print states are mapped; for example, a table value of 2 gives
     * NO_PAPER_OR_COVER_OPENED. Null or an unlisted number gives null.
     */
    private DeviceController.PrintStatus toPrintStatus(BBDeviceController.PrintResult
														   printResult) {
        if (printResult == null) {
            return null;
        }
        switch (SwitchMaps.printResultMap()[printResult.ordinal()]) {
            case 1:
                return DeviceController.PrintStatus.SUCCESS;
            case 2:
                return DeviceController.PrintStatus.NO_PAPER_OR_COVER_OPENED;
            case 3:
                return DeviceController.PrintStatus.WRONG_PRINTER_COMMAND;
            case 4:
                return DeviceController.PrintStatus.OVERHEAT;
            case 5:
                return DeviceController.PrintStatus.PRINTER_ERROR;
        }
        return null;
    }
    
    /**
     * The phone-entry table uses its own numbering: here 2 means TIMEOUT and 5 means BYPASS,
     * unlike the PIN mapping. Each to* method must be read against its own table.
     */
    private DeviceController.PhoneEntryResult toPhoneEntryResult(BBDeviceController
																		.PhoneEntryResult
																		phoneEntryResult) {
        if (phoneEntryResult == null) {
            return null;
        }
        switch (SwitchMaps.phoneEntryResultMap()[phoneEntryResult.ordinal()]) {
            case 1:
                return DeviceController.PhoneEntryResult.ENTERED;
            case 2:
                return DeviceController.PhoneEntryResult.TIMEOUT;
            case 3:
                return DeviceController.PhoneEntryResult.CANCEL;
            case 4:
                return DeviceController.PhoneEntryResult.WRONG_LENGTH;
            case 5:
                return DeviceController.PhoneEntryResult.BYPASS;
        }
        return null;
    }
    
    /**
     * Unlike the other converters, there is no null check or switch here;
     * SwitchMaps.toTerminalSettingResult does the whole conversion, null input included.
     */
    private DeviceController.TerminalSettingResult toTerminalSettingResult(BBDeviceController
																				  .TerminalSettingStatus
																				  status) {
        return SwitchMaps.toTerminalSettingResult(status);
    }
    
    /**
     * Only two sources are recognised: 1 gives PHONE and 2 gives KEYPAD. Everything else, null
     * included, gives null.
     */
    private DeviceController.ConnectionType toConnectionType(BBDeviceController.PinEntrySource
																 pinEntrySource) {
        if (pinEntrySource == null) {
            return null;
        }
        switch (SwitchMaps.pinEntrySourceMap()[pinEntrySource.ordinal()]) {
            case 1:
                return DeviceController.ConnectionType.PHONE;
            case 2:
                return DeviceController.ConnectionType.KEYPAD;
        }
        return null;
    }
    
    /**
     * Thirty display texts are mapped one to one; for example, a table value of 18 yields
     * INSERT_OR_TAP_CARD and 30 yields PIN_TRY_LIMIT_EXCEEDED. Null or an unlisted number gives
     * null.
     */
    private DeviceController.DisplayMessage toDisplayMessage(BBDeviceController.DisplayText
																 displayText) {
        if (displayText == null) {
            return null;
        }
        switch (SwitchMaps.displayTextMap()[displayText.ordinal()]) {
            case 1:
                return DeviceController.DisplayMessage.APPROVED;
            case 2:
                return DeviceController.DisplayMessage.CALL_YOUR_BANK;
            case 3:
                return DeviceController.DisplayMessage.DECLINED;
            case 4:
                return DeviceController.DisplayMessage.ENTER_AMOUNT;
            case 5:
                return DeviceController.DisplayMessage.ENTER_PIN;
            case 6:
                return DeviceController.DisplayMessage.INCORRECT_PIN;
            case 7:
                return DeviceController.DisplayMessage.INSERT_CARD;
            case 8:
                return DeviceController.DisplayMessage.NOT_ACCEPTED;
            case 9:
                return DeviceController.DisplayMessage.PIN_OK;
            case 10:
                return DeviceController.DisplayMessage.PLEASE_WAIT;
            case 11:
                return DeviceController.DisplayMessage.REMOVE_CARD;
            case 12:
                return DeviceController.DisplayMessage.USE_MAG_STRIPE;
            case 13:
                return DeviceController.DisplayMessage.TRY_AGAIN;
            case 14:
                return DeviceController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
            case 15:
                return DeviceController.DisplayMessage.TRANSACTION_TERMINATED;
            case 16:
                return DeviceController.DisplayMessage.PROCESSING;
            case 17:
                return DeviceController.DisplayMessage.LAST_PIN_TRY;
            case 18:
                return DeviceController.DisplayMessage.INSERT_OR_TAP_CARD;
            case 19:
                return DeviceController.DisplayMessage.SELECT_ACCOUNT;
            case 20:
                return DeviceController.DisplayMessage.APPROVED_PLEASE_SIGN;
            case 21:
                return DeviceController.DisplayMessage.TAP_CARD_AGAIN;
            case 22:
                return DeviceController.DisplayMessage.AUTHORISING;
            case 23:
                return DeviceController.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
            case 24:
                return DeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD;
            case 25:
				return DeviceController.DisplayMessage.MULTIPLE_CARDS_DETECTED;
			case 26:
				return DeviceController.DisplayMessage.TIMEOUT;
			case 27:
				return DeviceController.DisplayMessage.APPLICATION_EXPIRED;
			case 28:
				return DeviceController.DisplayMessage.FINAL_CONFIRM;
			case 29:
				return DeviceController.DisplayMessage.SHOW_THANK_YOU;
			case 30:
				return DeviceController.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
        }
        return null;
    }
    
    /**
     * Two battery states are mapped, 1 to LOW and 2 to CRITICALLY_LOW; anything else is null.
     */
    private DeviceController.BatteryLevel toBatteryLevel(BBDeviceController.BatteryStatus
															 batteryStatus) {
        if (batteryStatus == null) {
            return null;
        }
        switch (SwitchMaps.batteryStatusMap()[batteryStatus.ordinal()]) {
            case 1:
                return DeviceController.BatteryLevel.LOW;
            case 2:
                return DeviceController.BatteryLevel.CRITICALLY_LOW;
        }
        return null;
    }
    
    /**
     * Several SDK errors collapse into one code: table values 5 through 8 all give INPUT_INVALID,
     * so the handler cannot tell those apart from the code alone. A number with no case, like a
     * null input, yields null.
     */
    private DeviceController.ErrorCode2 toErrorCode(BBDeviceController.Error error) {
    	if (error == null) {
    		return null;
    	}
    	switch (SwitchMaps.errorMap()[error.ordinal()]) {
			case 1:
				return DeviceController.ErrorCode2.UNKNOWN;
			case 2:
				return DeviceController.ErrorCode2.CMD_NOT_AVAILABLE;
			case 3:
				return DeviceController.ErrorCode2.TIMEOUT;
			case 4:
				return DeviceController.ErrorCode2.DEVICE_BUSY;
			case 5:
				return DeviceController.ErrorCode2.INPUT_INVALID;
			case 6:
				return DeviceController.ErrorCode2.INPUT_INVALID;
			case 7:
				return DeviceController.ErrorCode2.INPUT_INVALID;
			case 8:
				return DeviceController.ErrorCode2.INPUT_INVALID;
			case 9:
				return DeviceController.ErrorCode2.CRC_ERROR;
			case 10:
				return DeviceController.ErrorCode2.COMM_ERROR;
			case 11:
				return DeviceController.ErrorCode2.FAIL_TO_START_BTV2;
			case 13:
				return DeviceController.ErrorCode2.FAIL_TO_START_AUDIO;
			case 14:
				return DeviceController.ErrorCode2.INVALID_FUNCTION_IN_CURRENT_MODE;
			case 15:
				return DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED;
			case 16:
				return DeviceController.ErrorCode2.BTV4_NOT_SUPPORTED;
			case 17:
				return DeviceController.ErrorCode2.FAIL_TO_START_SERIAL;
    	}
    	return null;
    }
}
