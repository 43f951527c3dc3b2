/*
 * Translates values between the codec library's enums and Capk records and the types the
 * CalibrationListener side uses, with one static method per pair of types. Status values from the
 * library go toward the listener: errors, battery levels, display messages, card detection,
 * setting status, transaction results and auto-config errors. Start options and transaction kinds
 * go toward the library, while check-card modes and Capk records go both ways. The methods keep no
 * state and share nothing, so they can be called in any order. Where names differ, the switch
 * spells out each case, and in a few places several library values fold into one listener value.
 */
package com.bbpos.bbdevice001;

import com.bbpos.codec.Capk;
import com.bbpos.codec.EmvDefinitions;
import com.bbpos.bbdevice001.CalibrationListener.BatteryStatus;
import com.bbpos.bbdevice001.CalibrationListener.CheckCardMode;
import com.bbpos.bbdevice001.CalibrationListener.CheckCardResult;
import com.bbpos.bbdevice001.CalibrationListener.DisplayText;
import com.bbpos.bbdevice001.CalibrationListener.Error;
import com.bbpos.bbdevice001.CalibrationListener.ConfigStatus;
import com.bbpos.bbdevice001.CalibrationListener.SettingStatus;
import com.bbpos.bbdevice001.CalibrationListener.TransactionResult;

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
	protected static Error convertError(EmvDefinitions.ErrorState error) {
		// The guard is needed because a switch on a null enum reference throws
		// NullPointerException in Java. Returning early gives the caller a null it can test
		// instead.
		if (error == null) {
			return null;
		}
		Error errorCode = null;
		// Every case names a constant on both enums, so renaming or removing one on either side
		// breaks compilation here rather than failing at run time.
		switch (error) {
			case CASHBACK_NOT_SUPPORTED:
				errorCode = Error.INPUT_INVALID;
				break;
			case CMD_NOT_AVAILABLE:
				errorCode = Error.CMD_NOT_AVAILABLE;
				break;
			// COMM_ERROR and CRC_ERROR stay separate values, unlike the input errors, so a caller
			// can still tell a broken link from a checksum mismatch.
			case COMM_ERROR:
				errorCode = Error.COMM_ERROR;
				break;
			case CRC_ERROR:
				errorCode = Error.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				errorCode = Error.DEVICE_BUSY;
				break;
			case FAIL_TO_START_AUDIO:
				errorCode = Error.FAIL_TO_START_AUDIO;
				break;
			case INPUT_INVALID:
				errorCode = Error.INPUT_INVALID;
				break;
			case INPUT_INVALID_FORMAT:
				errorCode = Error.INPUT_INVALID;
				break;
			case INPUT_OUT_OF_RANGE:
				errorCode = Error.INPUT_INVALID;
				break;
			case INPUT_ZERO_VALUES:
				errorCode = Error.INPUT_INVALID;
				break;
			case TIMEOUT:
				errorCode = Error.TIMEOUT;
				break;
			case UNKNOWN:
				errorCode = Error.UNKNOWN;
				break;
			// VOLUME_WARNING_NOT_ACCEPTED keeps its own value and is not merged into
			// INPUT_INVALID, even though it also reports something the caller supplied or
			// declined.
			case VOLUME_WARNING_NOT_ACCEPTED:
				errorCode = Error.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			default:
				break;
		}
		// For example COMM_ERROR in gives COMM_ERROR out, and INPUT_OUT_OF_RANGE in gives
		// INPUT_INVALID out. An error with no case leaves errorCode at its initial null.
		return errorCode;
	}
	
	/**
	 * Only the critically low and low levels have a mapping; any other level from the library
	 * returns null, the same result as null input.
	 */
	protected static CalibrationListener.BatteryStatus convertBatteryLevel(EmvDefinitions.BatteryLevel batteryLevel) {
		if (batteryLevel == null) {
			return null;
		}
		CalibrationListener.BatteryStatus calBatteryLevel = null;
		switch (batteryLevel) {
			case CRITICALLY_LOW:
				// Both mapped levels keep their names, so CRITICALLY_LOW in gives CRITICALLY_LOW
				// out, and the two levels stay distinct for the listener.
				calBatteryLevel = BatteryStatus.CRITICALLY_LOW;
				break;
			case LOW:
				calBatteryLevel = BatteryStatus.LOW;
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
	protected static CalibrationListener.DisplayText convertDisplayMessage(EmvDefinitions.DisplayMessage displayMessage) {
		if (displayMessage == null) {
			return null;
		}
		CalibrationListener.DisplayText calDisplayMessage = null;
		// Every case maps to the constant of the identical name, so this switch is a plain
		// renaming between enum types and nothing is merged or split.
		switch (displayMessage) {
			case AMOUNT:
				calDisplayMessage = DisplayText.AMOUNT;
				break;
			case AMOUNT_OK_OR_NOT:
				calDisplayMessage = DisplayText.AMOUNT_OK_OR_NOT;
				break;
			case APPROVED:
				calDisplayMessage = DisplayText.APPROVED;
				break;
			case APPROVED_PLEASE_SIGN:
				calDisplayMessage = DisplayText.APPROVED_PLEASE_SIGN;
				break;
			case AUTHORISING:
				calDisplayMessage = DisplayText.AUTHORISING;
				break;
			case CALL_YOUR_BANK:
				calDisplayMessage = DisplayText.CALL_YOUR_BANK;
				break;
			case CANCEL_OR_ENTER:
				calDisplayMessage = DisplayText.CANCEL_OR_ENTER;
				break;
			case CAPK_LOADING_FAILED:
				calDisplayMessage = DisplayText.CAPK_LOADING_FAILED;
				break;
			case CARD_ERROR:
				calDisplayMessage = DisplayText.CARD_ERROR;
				break;
			case DECLINED:
				calDisplayMessage = DisplayText.DECLINED;
				break;
			case ENTER_AMOUNT:
				calDisplayMessage = DisplayText.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				calDisplayMessage = DisplayText.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				calDisplayMessage = DisplayText.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				calDisplayMessage = DisplayText.INSERT_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				calDisplayMessage = DisplayText.INSERT_OR_SWIPE_CARD;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				calDisplayMessage = DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case INSERT_OR_TAP_CARD:
				calDisplayMessage = DisplayText.INSERT_OR_TAP_CARD;
				break;
			case LAST_PIN_TRY:
				calDisplayMessage = DisplayText.LAST_PIN_TRY;
				break;
			case MULTIPLE_CARDS_DETECTED:
				calDisplayMessage = DisplayText.MULTIPLE_CARDS_DETECTED;
				break;
			case NOT_ACCEPTED:
				calDisplayMessage = DisplayText.NOT_ACCEPTED;
				break;
			case ONLINE_REQUIRED:
				calDisplayMessage = DisplayText.ONLINE_REQUIRED;
				break;
			case PIN_OK:
				calDisplayMessage = DisplayText.PIN_OK;
				break;
			case PLEASE_WAIT:
				calDisplayMessage = DisplayText.PLEASE_WAIT;
				break;
			case PRESENT_ONLY_ONE_CARD:
				calDisplayMessage = DisplayText.PRESENT_ONLY_ONE_CARD;
				break;
			case PROCESSING:
				calDisplayMessage = DisplayText.PROCESSING;
				break;
			case PROCESSING_ERROR:
				calDisplayMessage = DisplayText.PROCESSING_ERROR;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				calDisplayMessage = DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case REMOVE_CARD:
				calDisplayMessage = DisplayText.REMOVE_CARD;
				break;
			case SELECT_ACCOUNT:
				calDisplayMessage = DisplayText.SELECT_ACCOUNT;
				break;
			case TAP_CARD_AGAIN:
				calDisplayMessage = DisplayText.TAP_CARD_AGAIN;
				break;
			case TRANSACTION_TERMINATED:
				calDisplayMessage = DisplayText.TRANSACTION_TERMINATED;
				break;
			case TRY_AGAIN:
				calDisplayMessage = DisplayText.TRY_AGAIN;
				break;
			case TRY_ANOTHER_INTERFACE:
				calDisplayMessage = DisplayText.TRY_ANOTHER_INTERFACE;
				break;
			case USE_CHIP_READER:
				calDisplayMessage = DisplayText.USE_CHIP_READER;
				break;
			case USE_MAG_STRIPE:
				calDisplayMessage = DisplayText.USE_MAG_STRIPE;
				break;
			case WELCOME:
				calDisplayMessage = DisplayText.WELCOME;
				break;
			// This TIMEOUT is the display-message constant. It has no link to the TIMEOUT values
			// in the error and transaction-result mappings, which are converted separately.
			case TIMEOUT:
				calDisplayMessage = DisplayText.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				calDisplayMessage = DisplayText.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				calDisplayMessage = DisplayText.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				calDisplayMessage = DisplayText.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				calDisplayMessage = DisplayText.PIN_TRY_LIMIT_EXCEEDED;
				break;
			default:
				break;
		}
		// A null here means either null input or an unmatched message, so a caller that forwards
		// the result should check for null before use.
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
		// A new DeviceRecord is built on every call, so two calls with the same Capk give two
		// distinct records, even though their field values are shared.
		DeviceRecord calData = new DeviceRecord();
		// Seven fields are copied one by one. A field added to Capk or DeviceRecord is not carried
		// over unless a line is added here and in toLibraryData.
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
		// A new Capk is built on every call. The assignments mirror toDeviceRecord field for
		// field, so a round trip through both methods gives a new Capk holding the same field
		// values.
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
	protected static CalibrationListener.CheckCardResult convertCardDetection(EmvDefinitions.CardStatus cardStatus) {
		if (cardStatus == null) {
			return null;
		}
		// For example BAD_SWIPE maps to BAD_SWIPE. Because TRACK2_ONLY and MCR both give MCR, a
		// caller cannot learn from the result which of the two the library reported.
		CheckCardResult cardCheckResult = null;
		switch (cardStatus) {
			case BAD_SWIPE:
				cardCheckResult = CheckCardResult.BAD_SWIPE;
				break;
			case INSERTED_CARD:
				cardCheckResult = CheckCardResult.INSERTED_CARD;
				break;
			case MAG_HEAD_FAIL:
				cardCheckResult = CheckCardResult.MAG_HEAD_FAIL;
				break;
			case MCR:
				cardCheckResult = CheckCardResult.MCR;
				break;
			case NONE:
				cardCheckResult = CheckCardResult.NO_CARD;
				break;
			case NOT_ICC:
				cardCheckResult = CheckCardResult.NOT_ICC;
				break;
			case TAP_CARD_DETECTED:
				cardCheckResult = CheckCardResult.TAP_CARD_DETECTED;
				break;
			// A track-2-only read is treated as an ordinary magnetic stripe read.
			case TRACK2_ONLY:
				cardCheckResult = CheckCardResult.MCR;
				break;
			case USE_ICC_CARD:
				cardCheckResult = CheckCardResult.USE_ICC_CARD;
				break;
			// MANUAL_PAN_ENTRY passes through unchanged, matching the MANUAL_PAN_ENTRY check-card
			// mode handled by convertInputMode.
			case MANUAL_PAN_ENTRY:
				cardCheckResult = CheckCardResult.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
		}
		return cardCheckResult;
	}
	
	/**
	 * Converts a TerminalSettingStatus into a SettingStatus. Three values are renamed on the way:
	 * LENGTH_INCORRECT becomes INVALID_LENGTH, TLV_INCORRECT becomes INVALID_TLV_FORMAT and
	 * BOOTLOADER_NOT_SUPPORT becomes BOOTLOADER_NOT_SUPPORTED, while the other six keep their
	 * names. Null, or a status without a case, yields null.
	 */
	protected static SettingStatus convertTagResult(EmvDefinitions.TerminalSettingStatus tagResult) {
		if (tagResult == null) {
			return null;
		}
		SettingStatus terminalSettingOutcome = null;
		switch (tagResult) {
			case LENGTH_INCORRECT:
				terminalSettingOutcome = SettingStatus.INVALID_LENGTH;
				break;
			case SUCCESS:
				terminalSettingOutcome = SettingStatus.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				terminalSettingOutcome = SettingStatus.TAG_NOT_FOUND;
				break;
			case TLV_INCORRECT:
				terminalSettingOutcome = SettingStatus.INVALID_TLV_FORMAT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				terminalSettingOutcome = SettingStatus.BOOTLOADER_NOT_SUPPORTED;
				break;
			case TAG_NOT_ALLOWED_TO_ACCESS:
				terminalSettingOutcome = SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
				break;
			case USER_DEFINED_DATA_NOT_ENALBLED:
				terminalSettingOutcome = SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
				break;
			case TAG_NOT_WRITTEN_CORRECTLY:
				terminalSettingOutcome = SettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
				break;
			case INVALID_VALUE:
				terminalSettingOutcome = SettingStatus.INVALID_VALUE;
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
	protected static TransactionResult convertTransactionResult(EmvDefinitions.TransactionResult transactionResult) {
		if (transactionResult == null) {
			return null;
		}
		TransactionResult transactionOutcome = null;
		switch (transactionResult) {
			case APPLICATION_BLOCKED:
				transactionOutcome = TransactionResult.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				transactionOutcome = TransactionResult.APPROVED;
				break;
			// CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT each keep their own outcome, so the
			// combined value is neither split nor folded into one of the other two.
			case CANCELED_OR_TIMEOUT:
				transactionOutcome = TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				transactionOutcome = TransactionResult.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				transactionOutcome = TransactionResult.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				transactionOutcome = TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				transactionOutcome = TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				transactionOutcome = TransactionResult.DECLINED;
				break;
			// A device failure has no outcome of its own here and reaches the listener as a
			// decline.
			case DEVICE_ERROR:
				transactionOutcome = TransactionResult.DECLINED;
				break;
			case ICC_CARD_REMOVED:
				transactionOutcome = TransactionResult.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				transactionOutcome = TransactionResult.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				transactionOutcome = TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NOT_ICC:
				transactionOutcome = TransactionResult.NOT_ICC;
				break;
			case NO_EMV_APPS:
				transactionOutcome = TransactionResult.NO_EMV_APPS;
				break;
			case TERMINATED:
				transactionOutcome = TransactionResult.TERMINATED;
				break;
			case CANCELED:
				transactionOutcome = TransactionResult.CANCELED;
				break;
			case TIMEOUT:
				transactionOutcome = TransactionResult.TIMEOUT;
				break;
			default:
				break;
		}
		// For example APPROVED gives APPROVED and DEVICE_ERROR gives DECLINED. An outcome with no
		// case leaves transactionOutcome null.
		return transactionOutcome;
	}
	
	/**
	 * Together with convertInputModeToLibrary this is a one-to-one mapping over the same eight
	 * modes, so a mode added on one side needs a case added on both sides.
	 */
	protected static CalibrationListener.CheckCardMode convertInputMode(EmvDefinitions.CheckCardMode inputMode) {
		if (inputMode == null) {
			return null;
		}
		// For example SWIPE_OR_TAP from the library gives CheckCardMode.SWIPE_OR_TAP, and
		// convertInputModeToLibrary turns that back into the same library value.
		CalibrationListener.CheckCardMode m = null;
		switch (inputMode) {
			case INSERT:
				m = CheckCardMode.INSERT;
				break;
			case SWIPE:
				m = CheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				m = CheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				m = CheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				m = CheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				m = CheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				m = CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				m = CheckCardMode.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
		}
		return m;
	}

	/**
	 * Turns a listener-side CheckCardMode into the library's CheckCardMode, mapping each of the
	 * eight modes to the constant of the same name. Null, or a mode without a case, yields null.
	 * Feeding the result back through convertInputMode returns the starting mode.
	 */
	protected static EmvDefinitions.CheckCardMode convertInputModeToLibrary(CalibrationListener.CheckCardMode inputMode) {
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
		// START_WITH_FORCE_ONLINE is kept distinct and is never reduced to START. An option
		// without a case gives null, not a default, so the caller has to handle that case itself.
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
	
	/**
	 * Converts a TransactionKind into the library's TransactionType by identical names across
	 * seven kinds. Null, or a kind without a case, gives null rather than falling back to a kind
	 * such as GOODS.
	 */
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
	protected static CalibrationListener.ConfigStatus convertInterruptReason(EmvDefinitions.AutoConfigError interruptReason) {
		if (interruptReason == null) {
			return null;
		}
		CalibrationListener.ConfigStatus s = null;
		// Both mapped errors keep their names, so INTERRUPTED in gives ConfigStatus.INTERRUPTED
		// out. Any other AutoConfigError leaves s null, which the method returns unchanged.
		switch (interruptReason) {
			case INTERRUPTED:
				s = ConfigStatus.INTERRUPTED;
				break;
			case PHONE_NOT_SUPPORTED:
				s = ConfigStatus.PHONE_NOT_SUPPORTED;
				break;
			default:
				break;
		}
		return s;
	}
}
