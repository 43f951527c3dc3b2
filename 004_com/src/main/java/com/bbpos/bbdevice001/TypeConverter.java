package com.bbpos.bbdevice001;

import com.bbpos.codec.Capk;
import com.bbpos.codec.EmvDefinitions;
import com.bbpos.bbdevice001.CalibrationListener.BatteryLevel;
import com.bbpos.bbdevice001.CalibrationListener.CardCheckMode;
import com.bbpos.bbdevice001.CalibrationListener.CardCheckResult;
import com.bbpos.bbdevice001.CalibrationListener.DisplayMessage;
import com.bbpos.bbdevice001.CalibrationListener.ErrorCode;
import com.bbpos.bbdevice001.CalibrationListener.Status;
import com.bbpos.bbdevice001.CalibrationListener.TerminalSettingOutcome;
import com.bbpos.bbdevice001.CalibrationListener.TransactionOutcome;

/**
 * Maps values between the codec library's EmvDefinitions types and the CalibrationListener types,
 * in both directions. Every method returns null for null input, and also for any value that has no
 * case, since the default branch leaves the result null.
 */
class TypeConverter {

	/**
	 * Several specific input errors, including CASHBACK_NOT_SUPPORTED, INPUT_INVALID_FORMAT,
	 * INPUT_OUT_OF_RANGE and INPUT_ZERO_VALUES, all come out as INPUT_INVALID, so the caller
	 * cannot tell them apart.
	 */
	protected static ErrorCode convertError(EmvDefinitions.ErrorState error) {
		if (error == null) {
			return null;
		}
		ErrorCode errorCode = null;
		switch (error) {
			case CASHBACK_NOT_SUPPORTED:
				errorCode = ErrorCode.INPUT_INVALID;
				break;
			case CMD_NOT_AVAILABLE:
				errorCode = ErrorCode.CMD_NOT_AVAILABLE;
				break;
			case COMM_ERROR:
				errorCode = ErrorCode.COMM_ERROR;
				break;
			case CRC_ERROR:
				errorCode = ErrorCode.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				errorCode = ErrorCode.DEVICE_BUSY;
				break;
			case FAIL_TO_START_AUDIO:
				errorCode = ErrorCode.FAIL_TO_START_AUDIO;
				break;
			case INPUT_INVALID:
				errorCode = ErrorCode.INPUT_INVALID;
				break;
			case INPUT_INVALID_FORMAT:
				errorCode = ErrorCode.INPUT_INVALID;
				break;
			case INPUT_OUT_OF_RANGE:
				errorCode = ErrorCode.INPUT_INVALID;
				break;
			case INPUT_ZERO_VALUES:
				errorCode = ErrorCode.INPUT_INVALID;
				break;
			case TIMEOUT:
				errorCode = ErrorCode.TIMEOUT;
				break;
			case UNKNOWN:
				errorCode = ErrorCode.UNKNOWN;
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				errorCode = ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			default:
				break;
		}
		return errorCode;
	}
	
	/**
	 * Only the critically low and low levels have a mapping; any other level from the library
	 * returns null, the same result as null input.
	 */
	protected static CalibrationListener.BatteryLevel convertBatteryLevel(EmvDefinitions.BatteryLevel batteryLevel) {
		if (batteryLevel == null) {
			return null;
		}
		CalibrationListener.BatteryLevel calBatteryLevel = null;
		switch (batteryLevel) {
			case CRITICALLY_LOW:
				calBatteryLevel = BatteryLevel.CRITICALLY_LOW;
				break;
			case LOW:
				calBatteryLevel = BatteryLevel.LOW;
				break;
			default:
				break;
		}
		return calBatteryLevel;
	}
	
	/**
	 * Each library message maps to the listener message of the same name; a message added to the
	 * library without a case here silently becomes null.
	 */
	protected static CalibrationListener.DisplayMessage convertDisplayMessage(EmvDefinitions.DisplayMessage displayMessage) {
		if (displayMessage == null) {
			return null;
		}
		CalibrationListener.DisplayMessage calDisplayMessage = null;
		switch (displayMessage) {
			case AMOUNT:
				calDisplayMessage = DisplayMessage.AMOUNT;
				break;
			case AMOUNT_OK_OR_NOT:
				calDisplayMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
				break;
			case APPROVED:
				calDisplayMessage = DisplayMessage.APPROVED;
				break;
			case APPROVED_PLEASE_SIGN:
				calDisplayMessage = DisplayMessage.APPROVED_PLEASE_SIGN;
				break;
			case AUTHORISING:
				calDisplayMessage = DisplayMessage.AUTHORISING;
				break;
			case CALL_YOUR_BANK:
				calDisplayMessage = DisplayMessage.CALL_YOUR_BANK;
				break;
			case CANCEL_OR_ENTER:
				calDisplayMessage = DisplayMessage.CANCEL_OR_ENTER;
				break;
			case CAPK_LOADING_FAILED:
				calDisplayMessage = DisplayMessage.CAPK_LOADING_FAILED;
				break;
			case CARD_ERROR:
				calDisplayMessage = DisplayMessage.CARD_ERROR;
				break;
			case DECLINED:
				calDisplayMessage = DisplayMessage.DECLINED;
				break;
			case ENTER_AMOUNT:
				calDisplayMessage = DisplayMessage.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				calDisplayMessage = DisplayMessage.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				calDisplayMessage = DisplayMessage.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				calDisplayMessage = DisplayMessage.INSERT_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				calDisplayMessage = DisplayMessage.INSERT_OR_SWIPE_CARD;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				calDisplayMessage = DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case INSERT_OR_TAP_CARD:
				calDisplayMessage = DisplayMessage.INSERT_OR_TAP_CARD;
				break;
			case LAST_PIN_TRY:
				calDisplayMessage = DisplayMessage.LAST_PIN_TRY;
				break;
			case MULTIPLE_CARDS_DETECTED:
				calDisplayMessage = DisplayMessage.MULTIPLE_CARDS_DETECTED;
				break;
			case NOT_ACCEPTED:
				calDisplayMessage = DisplayMessage.NOT_ACCEPTED;
				break;
			case ONLINE_REQUIRED:
				calDisplayMessage = DisplayMessage.ONLINE_REQUIRED;
				break;
			case PIN_OK:
				calDisplayMessage = DisplayMessage.PIN_OK;
				break;
			case PLEASE_WAIT:
				calDisplayMessage = DisplayMessage.PLEASE_WAIT;
				break;
			case PRESENT_ONLY_ONE_CARD:
				calDisplayMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
				break;
			case PROCESSING:
				calDisplayMessage = DisplayMessage.PROCESSING;
				break;
			case PROCESSING_ERROR:
				calDisplayMessage = DisplayMessage.PROCESSING_ERROR;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				calDisplayMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case REMOVE_CARD:
				calDisplayMessage = DisplayMessage.REMOVE_CARD;
				break;
			case SELECT_ACCOUNT:
				calDisplayMessage = DisplayMessage.SELECT_ACCOUNT;
				break;
			case TAP_CARD_AGAIN:
				calDisplayMessage = DisplayMessage.TAP_CARD_AGAIN;
				break;
			case TRANSACTION_TERMINATED:
				calDisplayMessage = DisplayMessage.TRANSACTION_TERMINATED;
				break;
			case TRY_AGAIN:
				calDisplayMessage = DisplayMessage.TRY_AGAIN;
				break;
			case TRY_ANOTHER_INTERFACE:
				calDisplayMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
				break;
			case USE_CHIP_READER:
				calDisplayMessage = DisplayMessage.USE_CHIP_READER;
				break;
			case USE_MAG_STRIPE:
				calDisplayMessage = DisplayMessage.USE_MAG_STRIPE;
				break;
			case WELCOME:
				calDisplayMessage = DisplayMessage.WELCOME;
				break;
			case TIMEOUT:
				calDisplayMessage = DisplayMessage.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				calDisplayMessage = DisplayMessage.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				calDisplayMessage = DisplayMessage.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				calDisplayMessage = DisplayMessage.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				calDisplayMessage = DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
				break;
			default:
				break;
		}
		return calDisplayMessage;
	}
	
	/**
	 * Copies the fields by reference, so any array fields end up shared between the Capk and the
	 * DeviceRecord rather than duplicated.
	 */
	protected static DeviceRecord toDeviceRecord(Capk data) {
		if (data == null) {
			return null;
		}
		DeviceRecord calData = new DeviceRecord();
		calData.size = data.size;
		calData.modulus = data.modulus;
		calData.exponent = data.exponent;
		calData.rid = data.rid;
		calData.checksum = data.checksum;
		calData.index = data.index;
		calData.expiryDate = data.expiryDate;
		return calData;
	}
	
	/**
	 * Inverse of toDeviceRecord, and it shares field references the same way.
	 */
	protected static Capk toLibraryData(DeviceRecord data) {
		if (data == null) {
			return null;
		}
		Capk data2 = new Capk();
		data2.size = data.size;
		data2.modulus = data.modulus;
		data2.exponent = data.exponent;
		data2.rid = data.rid;
		data2.checksum = data.checksum;
		data2.index = data.index;
		data2.expiryDate = data.expiryDate;
		return data2;
	}
	
	/**
	 * Library NONE becomes NO_CARD, and TRACK2_ONLY is reported as MCR, the same as a full
	 * magnetic read.
	 */
	protected static CalibrationListener.CardCheckResult convertCardDetection(EmvDefinitions.CardStatus cardStatus) {
		if (cardStatus == null) {
			return null;
		}
		CardCheckResult cardCheckResult = null;
		switch (cardStatus) {
			case BAD_SWIPE:
				cardCheckResult = CardCheckResult.BAD_SWIPE;
				break;
			case INSERTED_CARD:
				cardCheckResult = CardCheckResult.INSERTED_CARD;
				break;
			case MAG_HEAD_FAIL:
				cardCheckResult = CardCheckResult.MAG_HEAD_FAIL;
				break;
			case MCR:
				cardCheckResult = CardCheckResult.MCR;
				break;
			case NONE:
				cardCheckResult = CardCheckResult.NO_CARD;
				break;
			case NOT_ICC:
				cardCheckResult = CardCheckResult.NOT_ICC;
				break;
			case TAP_CARD_DETECTED:
				cardCheckResult = CardCheckResult.TAP_CARD_DETECTED;
				break;
			// A track-2-only read is treated as an ordinary magnetic stripe read.
			case TRACK2_ONLY:
				cardCheckResult = CardCheckResult.MCR;
				break;
			case USE_ICC_CARD:
				cardCheckResult = CardCheckResult.USE_ICC_CARD;
				break;
			case MANUAL_PAN_ENTRY:
				cardCheckResult = CardCheckResult.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
		}
		return cardCheckResult;
	}
	
	protected static TerminalSettingOutcome convertTagResult(EmvDefinitions.TerminalSettingStatus tagResult) {
		if (tagResult == null) {
			return null;
		}
		TerminalSettingOutcome terminalSettingOutcome = null;
		switch (tagResult) {
			case LENGTH_INCORRECT:
				terminalSettingOutcome = TerminalSettingOutcome.INVALID_LENGTH;
				break;
			case SUCCESS:
				terminalSettingOutcome = TerminalSettingOutcome.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				terminalSettingOutcome = TerminalSettingOutcome.TAG_NOT_FOUND;
				break;
			case TLV_INCORRECT:
				terminalSettingOutcome = TerminalSettingOutcome.INVALID_TLV_FORMAT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				terminalSettingOutcome = TerminalSettingOutcome.BOOTLOADER_NOT_SUPPORTED;
				break;
			case TAG_NOT_ALLOWED_TO_ACCESS:
				terminalSettingOutcome = TerminalSettingOutcome.TAG_NOT_ALLOWED_TO_ACCESS;
				break;
			case USER_DEFINED_DATA_NOT_ENALBLED:
				terminalSettingOutcome = TerminalSettingOutcome.USER_DEFINED_DATA_NOT_ENALBLED;
				break;
			case TAG_NOT_WRITTEN_CORRECTLY:
				terminalSettingOutcome = TerminalSettingOutcome.TAG_NOT_WRITTEN_CORRECTLY;
				break;
			case INVALID_VALUE:
				terminalSettingOutcome = TerminalSettingOutcome.INVALID_VALUE;
				break;
			default:
				break;
		}
		return terminalSettingOutcome;
	}
	
	/**
	 * DEVICE_ERROR is reported as DECLINED, so the listener sees a device failure the same way as
	 * a card decline.
	 */
	protected static TransactionOutcome convertTransactionResult(EmvDefinitions.TransactionResult transactionResult) {
		if (transactionResult == null) {
			return null;
		}
		TransactionOutcome transactionOutcome = null;
		switch (transactionResult) {
			case APPLICATION_BLOCKED:
				transactionOutcome = TransactionOutcome.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				transactionOutcome = TransactionOutcome.APPROVED;
				break;
			case CANCELED_OR_TIMEOUT:
				transactionOutcome = TransactionOutcome.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				transactionOutcome = TransactionOutcome.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				transactionOutcome = TransactionOutcome.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				transactionOutcome = TransactionOutcome.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				transactionOutcome = TransactionOutcome.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				transactionOutcome = TransactionOutcome.DECLINED;
				break;
			// A device failure has no outcome of its own here and reaches the listener as a
			// decline.
			case DEVICE_ERROR:
				transactionOutcome = TransactionOutcome.DECLINED;
				break;
			case ICC_CARD_REMOVED:
				transactionOutcome = TransactionOutcome.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				transactionOutcome = TransactionOutcome.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				transactionOutcome = TransactionOutcome.MISSING_MANDATORY_DATA;
				break;
			case NOT_ICC:
				transactionOutcome = TransactionOutcome.NOT_ICC;
				break;
			case NO_EMV_APPS:
				transactionOutcome = TransactionOutcome.NO_EMV_APPS;
				break;
			case TERMINATED:
				transactionOutcome = TransactionOutcome.TERMINATED;
				break;
			case CANCELED:
				transactionOutcome = TransactionOutcome.CANCELED;
				break;
			case TIMEOUT:
				transactionOutcome = TransactionOutcome.TIMEOUT;
				break;
			default:
				break;
		}
		return transactionOutcome;
	}
	
	/**
	 * Together with convertInputModeToLibrary this is a one-to-one mapping over the same eight
	 * modes, so a mode added on one side needs a case added on both sides.
	 */
	protected static CalibrationListener.CardCheckMode convertInputMode(EmvDefinitions.CheckCardMode inputMode) {
		if (inputMode == null) {
			return null;
		}
		CalibrationListener.CardCheckMode m = null;
		switch (inputMode) {
			case INSERT:
				m = CardCheckMode.INSERT;
				break;
			case SWIPE:
				m = CardCheckMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				m = CardCheckMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				m = CardCheckMode.TAP;
				break;
			case SWIPE_OR_TAP:
				m = CardCheckMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				m = CardCheckMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				m = CardCheckMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				m = CardCheckMode.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
		}
		return m;
	}

	protected static EmvDefinitions.CheckCardMode convertInputModeToLibrary(CalibrationListener.CardCheckMode inputMode) {
		if (inputMode == null) {
			return null;
		}
		EmvDefinitions.CheckCardMode m = null;
		switch (inputMode) {
			case INSERT:
				m = EmvDefinitions.CheckCardMode.INSERT;
				break;
			case SWIPE:
				m = EmvDefinitions.CheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				m = EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				m = EmvDefinitions.CheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				m = EmvDefinitions.CheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				m = EmvDefinitions.CheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				m = EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				m = EmvDefinitions.CheckCardMode.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
		}
		return m;
	}
	
	/**
	 * Only START and START_WITH_FORCE_ONLINE are mapped; any other option gives null.
	 */
	protected static EmvDefinitions.EmvOption convertStartMode(CalibrationListener.EmvStartOption startMode) {
		if (startMode == null) {
			return null;
		}
		EmvDefinitions.EmvOption m = null;
		switch (startMode) {
			case START:
				m = EmvDefinitions.EmvOption.START;
				break;
			case START_WITH_FORCE_ONLINE:
				m = EmvDefinitions.EmvOption.START_WITH_FORCE_ONLINE;
				break;
			default:
				break;
		}
		return m;
	}
	
	protected static EmvDefinitions.TransactionType convertTransactionType(CalibrationListener.TransactionKind transactionKind) {
		if (transactionKind == null) {
			return null;
		}
		EmvDefinitions.TransactionType t = null;
		switch(transactionKind) {
			case CASHBACK:
				t = EmvDefinitions.TransactionType.CASHBACK;
				break;
			case GOODS:
				t = EmvDefinitions.TransactionType.GOODS;
				break;
			case INQUIRY:
				t = EmvDefinitions.TransactionType.INQUIRY;
				break;
			case PAYMENT:
				t = EmvDefinitions.TransactionType.PAYMENT;
				break;
			case REFUND:
				t = EmvDefinitions.TransactionType.REFUND;
				break;
			case SERVICES:
				t = EmvDefinitions.TransactionType.SERVICES;
				break;
			case TRANSFER:
				t = EmvDefinitions.TransactionType.TRANSFER;
				break;
			default:
				break;
		}
		return t;
	}
	
	/**
	 * Only INTERRUPTED and PHONE_NOT_SUPPORTED are mapped; every other auto-config error returns
	 * null.
	 */
	protected static CalibrationListener.Status convertInterruptReason(EmvDefinitions.AutoConfigError interruptReason) {
		if (interruptReason == null) {
			return null;
		}
		CalibrationListener.Status s = null;
		switch (interruptReason) {
			case INTERRUPTED:
				s = Status.INTERRUPTED;
				break;
			case PHONE_NOT_SUPPORTED:
				s = Status.PHONE_NOT_SUPPORTED;
				break;
			default:
				break;
		}
		return s;
	}
}
