/*
 * Translates values between the types the public controller API exposes (the CAPK class and enums
 * nested in BBDeviceController) and the matching types of the com.bbpos.codec layer. Methods named
 * toInternal carry caller input down to codec types. The toPublic methods and
 * convertTerminalSettings carry codec results back up, and toCapk is the one reverse CAPK copy.
 * Every single-value mapper returns null for null input, and every enum mapper also returns null
 * for any constant its switch does not list, because each result starts as null and no switch has
 * a default. No state is kept, and the two table converters reuse toPublicTerminalSettingStatus
 * for each entry.
 */
package com.bbpos.bbdevice;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Holds only static conversion helpers and no fields, so calls need no instance and can run in any
 * order; the class is package-private, so only code in com.bbpos.bbdevice can reach it.
 */
class EnumConverter {

	/**
	 * Builds a fresh codec Capk and assigns it the seven fields of the public CAPK by name; the
	 * assignments are plain references and nothing is cloned, so any mutable field value ends up
	 * shared by both objects.
	 */
	protected static com.bbpos.codec.Capk toInternalCapk(CAPK capk) {
		// A null CAPK maps to null rather than to an empty Capk, so callers must treat a null
		// result as no key at all.
		if (capk == null) {
			return null;
		}

		com.bbpos.codec.Capk internalCapk = new com.bbpos.codec.Capk();

		internalCapk.checksum = capk.checksum;
		internalCapk.exponent = capk.exponent;
		internalCapk.index = capk.index;
		internalCapk.location = capk.location;
		internalCapk.modulus = capk.modulus;
		internalCapk.rid = capk.rid;
		internalCapk.size = capk.size;

		return internalCapk;
	}

	/**
	 * Field-for-field inverse of toInternalCapk: the same seven fields are assigned in the other
	 * direction, so converting a CAPK to the codec type and back yields a new CAPK whose fields
	 * hold the same values.
	 */
	protected static CAPK toCapk(com.bbpos.codec.Capk internalCapk) {
		if (internalCapk == null) {
			return null;
		}

		CAPK capk = new CAPK();

		capk.checksum = internalCapk.checksum;
		capk.exponent = internalCapk.exponent;
		capk.index = internalCapk.index;
		capk.location = internalCapk.location;
		capk.modulus = internalCapk.modulus;
		capk.rid = internalCapk.rid;
		capk.size = internalCapk.size;

		return capk;
	}

	/**
	 * Maps the public encryption key source onto the codec enum by identical constant name; all
	 * six cases are one-to-one, so, for example, BY_SERVER_8_BYTES_WORKING_KEY becomes the codec
	 * BY_SERVER_8_BYTES_WORKING_KEY.
	 */
	protected static com.bbpos.codec.EmvDefinitions.KeySource toInternalKeySource(BBDeviceController.EncryptionKeySource keySource) {
		if (keySource == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.KeySource result = null;

		// There is no default branch, so a public constant not listed here leaves result at null.
		// The same holds for every switch below: adding a constant to either enum needs a matching
		// case, or that constant quietly converts to null.
		switch (keySource) {
			case BOTH:
				result = com.bbpos.codec.EmvDefinitions.KeySource.BOTH;
				break;
			case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
				result = com.bbpos.codec.EmvDefinitions.KeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
				break;
			case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
				result = com.bbpos.codec.EmvDefinitions.KeySource.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
				break;
			case BY_SERVER_16_BYTES_WORKING_KEY:
				result = com.bbpos.codec.EmvDefinitions.KeySource.BY_SERVER_16_BYTES_WORKING_KEY;
				break;
			case BY_SERVER_8_BYTES_WORKING_KEY:
				result = com.bbpos.codec.EmvDefinitions.KeySource.BY_SERVER_8_BYTES_WORKING_KEY;
				break;
			case STORED_IN_DEVICE_16_BYTES_KEY:
				result = com.bbpos.codec.EmvDefinitions.KeySource.STORED_IN_DEVICE_16_BYTES_KEY;
				break;
		}

		return result;
	}

	/**
	 * Maps the three public key usages TAK, TEK and TPK to the codec constants of the same names.
	 */
	protected static com.bbpos.codec.EmvDefinitions.KeyUsage toInternalKeyUsage(BBDeviceController.EncryptionKeyUsage keyUsage) {
		if (keyUsage == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.KeyUsage result = null;

		switch (keyUsage) {
			case TAK:
				result = com.bbpos.codec.EmvDefinitions.KeyUsage.TAK;
				break;
			case TEK:
				result = com.bbpos.codec.EmvDefinitions.KeyUsage.TEK;
				break;
			case TPK:
				result = com.bbpos.codec.EmvDefinitions.KeyUsage.TPK;
				break;
		}

		return result;
	}

	/**
	 * Maps the public encryption method onto the codec enum. Each of the eight cases, covering the
	 * AES and TDES block modes and the MAC methods, keeps its constant name.
	 */
	protected static com.bbpos.codec.EmvDefinitions.EncryptionMethod toInternalEncryptionMethod(BBDeviceController.EncryptionMethod encryptionMethod) {
		if (encryptionMethod == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.EncryptionMethod result = null;

		switch (encryptionMethod) {
			case AES_CBC:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.AES_CBC;
				break;
			case AES_ECB:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.AES_ECB;
				break;
			case MAC_ANSI_X9_19:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.MAC_ANSI_X9_19;
				break;
			case MAC_ANSI_X9_9:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.MAC_ANSI_X9_9;
				break;
			case MAC_METHOD_1:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.MAC_METHOD_1;
				break;
			case MAC_METHOD_2:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.MAC_METHOD_2;
				break;
			case TDES_CBC:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.TDES_CBC;
				break;
			case TDES_ECB:
				result = com.bbpos.codec.EmvDefinitions.EncryptionMethod.TDES_ECB;
				break;
		}

		return result;
	}

	/**
	 * Translates the public padding choice, PKCS7 or ZERO_PADDING, into the codec padding enum
	 * constant of the same name.
	 */
	protected static com.bbpos.codec.EmvDefinitions.PaddingMethod toInternalPaddingMethod(BBDeviceController.EncryptionPaddingMethod paddingMethod) {
		if (paddingMethod == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.PaddingMethod result = null;

		switch (paddingMethod) {
			case PKCS7:
				result = com.bbpos.codec.EmvDefinitions.PaddingMethod.PKCS7;
				break;
			case ZERO_PADDING:
				result = com.bbpos.codec.EmvDefinitions.PaddingMethod.ZERO_PADDING;
				break;
		}

		return result;
	}

	/**
	 * Converts the public transaction type to the codec type by name; the seven listed types each
	 * map to exactly one codec constant.
	 */
	protected static com.bbpos.codec.EmvDefinitions.TransactionType toInternalTransactionType(BBDeviceController.TransactionType transactionType) {
		if (transactionType == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.TransactionType result = null;

		switch (transactionType) {
			case CASHBACK:
				result = com.bbpos.codec.EmvDefinitions.TransactionType.CASHBACK;
				break;
			case GOODS:
				result = com.bbpos.codec.EmvDefinitions.TransactionType.GOODS;
				break;
			case INQUIRY:
				result = com.bbpos.codec.EmvDefinitions.TransactionType.INQUIRY;
				break;
			case PAYMENT:
				result = com.bbpos.codec.EmvDefinitions.TransactionType.PAYMENT;
				break;
			case REFUND:
				result = com.bbpos.codec.EmvDefinitions.TransactionType.REFUND;
				break;
			case SERVICES:
				result = com.bbpos.codec.EmvDefinitions.TransactionType.SERVICES;
				break;
			case TRANSFER:
				result = com.bbpos.codec.EmvDefinitions.TransactionType.TRANSFER;
				break;
		}

		return result;
	}

	/**
	 * Turns the public card-reading mode into the codec mode; the eight cases, from single modes
	 * such as INSERT to combined ones such as SWIPE_OR_INSERT_OR_TAP, match one-to-one by name.
	 */
	protected static com.bbpos.codec.EmvDefinitions.CheckCardMode toInternalCheckCardMode(BBDeviceController.CheckCardMode checkCardMode) {
		if (checkCardMode == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.CheckCardMode result = null;

		switch (checkCardMode) {
			case INSERT:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.INSERT;
				break;
			case SWIPE:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				result = com.bbpos.codec.EmvDefinitions.CheckCardMode.MANUAL_PAN_ENTRY;
				break;
		}

		return result;
	}

	/**
	 * Reverse of toInternalCheckCardMode: the same eight names are listed in both directions, so a
	 * mode survives a round trip as long as the two switches are kept in step.
	 */
	protected static BBDeviceController.CheckCardMode toPublicCheckCardMode(com.bbpos.codec.EmvDefinitions.CheckCardMode checkCardMode) {
		if (checkCardMode == null) {
			return null;
		}

		BBDeviceController.CheckCardMode result = null;

		switch (checkCardMode) {
			case INSERT:
				result = BBDeviceController.CheckCardMode.INSERT;
				break;
			case SWIPE:
				result = BBDeviceController.CheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				result = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				result = BBDeviceController.CheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				result = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				result = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				result = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				result = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
				break;
		}

		return result;
	}

	/**
	 * Maps the public EMV start option to the codec one; only START and START_WITH_FORCE_ONLINE
	 * are handled.
	 */
	protected static com.bbpos.codec.EmvDefinitions.EmvOption toInternalEmvOption(BBDeviceController.EmvOption emvOption) {
		if (emvOption == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.EmvOption result = null;

		switch (emvOption) {
			case START:
				result = com.bbpos.codec.EmvDefinitions.EmvOption.START;
				break;
			case START_WITH_FORCE_ONLINE:
				result = com.bbpos.codec.EmvDefinitions.EmvOption.START_WITH_FORCE_ONLINE;
				break;
		}

		return result;
	}

	/**
	 * Maps the public ReadNdefRecord value onto the codec NdefReadMode, READ_1ST to READ_1ST and
	 * READ_NEXT to READ_NEXT.
	 */
	protected static com.bbpos.codec.EmvDefinitions.NdefReadMode toInternalNdefRecord(BBDeviceController.ReadNdefRecord rec) {
		if (rec == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.NdefReadMode result = null;

		switch (rec) {
			case READ_1ST:
				result = com.bbpos.codec.EmvDefinitions.NdefReadMode.READ_1ST;
				break;
			case READ_NEXT:
				result = com.bbpos.codec.EmvDefinitions.NdefReadMode.READ_NEXT;
				break;
		}

		return result;
	}

	/**
	 * Converts a codec auto-configuration error into the public audio auto-config error;
	 * INTERRUPTED and PHONE_NOT_SUPPORTED are the only listed cases.
	 */
	protected static BBDeviceController.AudioAutoConfigError toPublicAudioAutoConfigError(com.bbpos.codec.EmvDefinitions.AutoConfigError autoConfigError) {
		if (autoConfigError == null) {
			return null;
		}

		BBDeviceController.AudioAutoConfigError result = null;

		switch (autoConfigError) {
			case INTERRUPTED:
				result = BBDeviceController.AudioAutoConfigError.INTERRUPTED;
				break;
			case PHONE_NOT_SUPPORTED:
				result = BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED;
				break;
		}

		return result;
	}

	/**
	 * Turns the codec battery level into the public battery status; only CRITICALLY_LOW and LOW
	 * are listed, so any other codec level comes back as null.
	 */
	protected static BBDeviceController.BatteryStatus toPublicBatteryStatus(com.bbpos.codec.EmvDefinitions.BatteryLevel batteryLevel) {
		if (batteryLevel == null) {
			return null;
		}

		BBDeviceController.BatteryStatus result = null;

		switch (batteryLevel) {
			case CRITICALLY_LOW:
				result = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
				break;
			case LOW:
				result = BBDeviceController.BatteryStatus.LOW;
				break;
		}

		return result;
	}

	/**
	 * Maps codec error states to public errors. The mapping is not one-to-one: several codec
	 * states share one public constant, and one public constant has a different name from its
	 * codec source.
	 */
	protected static BBDeviceController.Error toPublicError(com.bbpos.codec.EmvDefinitions.ErrorState errorState) {
		if (errorState == null) {
			return null;
		}

		BBDeviceController.Error result = null;

		switch (errorState) {
			case CASHBACK_NOT_SUPPORTED:
				result = BBDeviceController.Error.CASHBACK_NOT_SUPPORTED;
				break;
			case CMD_NOT_AVAILABLE:
				result = BBDeviceController.Error.CMD_NOT_AVAILABLE;
				break;
			case COMM_ERROR:
				result = BBDeviceController.Error.COMM_ERROR;
				break;
			case CRC_ERROR:
				result = BBDeviceController.Error.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				result = BBDeviceController.Error.DEVICE_BUSY;
				break;
			case FAIL_TO_START_AUDIO:
				result = BBDeviceController.Error.FAIL_TO_START_AUDIO;
				break;
			case INPUT_INVALID:
				result = BBDeviceController.Error.INPUT_INVALID;
				break;
			// INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE and INPUT_ZERO_VALUES are all folded into
			// the public INPUT_INVALID, so whoever receives the public error cannot tell which
			// input check failed; an out-of-range value and an all-zero value both arrive as
			// INPUT_INVALID.
			case INPUT_INVALID_FORMAT:
				result = BBDeviceController.Error.INPUT_INVALID;
				break;
			case INPUT_OUT_OF_RANGE:
				result = BBDeviceController.Error.INPUT_INVALID;
				break;
			case INPUT_ZERO_VALUES:
				result = BBDeviceController.Error.INPUT_INVALID;
				break;
			case TIMEOUT:
				result = BBDeviceController.Error.TIMEOUT;
				break;
			case UNKNOWN:
				result = BBDeviceController.Error.UNKNOWN;
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				result = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			case COMM_LINK_UNINITIALIZED:
				result = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
				break;
			// The codec INVALID_FUNCTION_IN_CURRENT_MODE is renamed to the public
			// INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, so searching by the codec name alone
			// will not find the public constant.
			case INVALID_FUNCTION_IN_CURRENT_MODE:
				result = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
				break;
			case USB_DEVICE_NOT_FOUND:
				result = BBDeviceController.Error.USB_DEVICE_NOT_FOUND;
				break;
			case USB_DEVICE_PERMISSION_DENIED:
				result = BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED;
				break;
			case USB_NOT_SUPPORTED:
				result = BBDeviceController.Error.USB_NOT_SUPPORTED;
				break;
		}

		return result;
	}

	/**
	 * Converts codec display messages to public display texts. Most cases keep their name, but two
	 * tap-related messages map to differently named public constants.
	 */
	protected static BBDeviceController.DisplayText toPublicDisplayText(com.bbpos.codec.EmvDefinitions.DisplayMessage displayMessage) {
		if (displayMessage == null) {
			return null;
		}

		BBDeviceController.DisplayText result = null;

		switch (displayMessage) {
			case APPROVED:
				result = BBDeviceController.DisplayText.APPROVED;
				break;
			case APPROVED_PLEASE_SIGN:
				result = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
				break;
			case AUTHORISING:
				result = BBDeviceController.DisplayText.AUTHORISING;
				break;
			case CALL_YOUR_BANK:
				result = BBDeviceController.DisplayText.CALL_YOUR_BANK;
				break;
			case DECLINED:
				result = BBDeviceController.DisplayText.DECLINED;
				break;
			case ENTER_AMOUNT:
				result = BBDeviceController.DisplayText.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				result = BBDeviceController.DisplayText.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				result = BBDeviceController.DisplayText.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				result = BBDeviceController.DisplayText.INSERT_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				result = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				result = BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			// INSERT_OR_TAP_CARD becomes the public PRESENT_CARD rather than a constant of the
			// same name.
			case INSERT_OR_TAP_CARD:
				result = BBDeviceController.DisplayText.PRESENT_CARD;
				break;
			case LAST_PIN_TRY:
				result = BBDeviceController.DisplayText.LAST_PIN_TRY;
				break;
			case MULTIPLE_CARDS_DETECTED:
				result = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
				break;
			case NOT_ACCEPTED:
				result = BBDeviceController.DisplayText.NOT_ACCEPTED;
				break;
			case PIN_OK:
				result = BBDeviceController.DisplayText.PIN_OK;
				break;
			case PLEASE_WAIT:
				result = BBDeviceController.DisplayText.PLEASE_WAIT;
				break;
			case PROCESSING:
				result = BBDeviceController.DisplayText.PROCESSING;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				result = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case REMOVE_CARD:
				result = BBDeviceController.DisplayText.REMOVE_CARD;
				break;
			case SELECT_ACCOUNT:
				result = BBDeviceController.DisplayText.SELECT_ACCOUNT;
				break;
			// TAP_CARD_AGAIN is likewise reported as PRESENT_CARD_AGAIN.
			case TAP_CARD_AGAIN:
				result = BBDeviceController.DisplayText.PRESENT_CARD_AGAIN;
				break;
			case TRANSACTION_TERMINATED:
				result = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
				break;
			case TRY_AGAIN:
				result = BBDeviceController.DisplayText.TRY_AGAIN;
				break;
			case USE_MAG_STRIPE:
				result = BBDeviceController.DisplayText.USE_MAG_STRIPE;
				break;
			case NOT_ICC_CARD:
				result = BBDeviceController.DisplayText.NOT_ICC_CARD;
				break;
			case CARD_INSERTED:
				result = BBDeviceController.DisplayText.CARD_INSERTED;
				break;
			case CARD_REMOVED:
				result = BBDeviceController.DisplayText.CARD_REMOVED;
				break;
			case NO_EMV_APPS:
				result = BBDeviceController.DisplayText.NO_EMV_APPS;
				break;
			case TIMEOUT:
				result = BBDeviceController.DisplayText.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				result = BBDeviceController.DisplayText.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				result = BBDeviceController.DisplayText.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				result = BBDeviceController.DisplayText.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				result = BBDeviceController.DisplayText.PIN_TRY_LIMIT_EXCEEDED;
				break;
		}

		return result;
	}

	/**
	 * Converts the codec card status into the public check-card result. Two codec statuses merge
	 * into one public value, and others are renamed.
	 */
	protected static BBDeviceController.CheckCardResult toPublicCheckCardResult(com.bbpos.codec.EmvDefinitions.CardStatus cardStatus) {
		if (cardStatus == null) {
			return null;
		}

		BBDeviceController.CheckCardResult result = null;

		switch (cardStatus) {
			case BAD_SWIPE:
				result = BBDeviceController.CheckCardResult.BAD_SWIPE;
				break;
			case INSERTED_CARD:
				result = BBDeviceController.CheckCardResult.INSERTED_CARD;
				break;
			case MAG_HEAD_FAIL:
				result = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
				break;
			// Both MCR and TRACK2_ONLY map to the public MSR, so a caller receiving MSR cannot
			// tell whether only track 2 was read.
			case MCR:
				result = BBDeviceController.CheckCardResult.MSR;
				break;
			// The codec NONE is exposed as NO_CARD.
			case NONE:
				result = BBDeviceController.CheckCardResult.NO_CARD;
				break;
			case NOT_ICC:
				result = BBDeviceController.CheckCardResult.NOT_ICC;
				break;
			case TAP_CARD_DETECTED:
				result = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
				break;
			case TRACK2_ONLY:
				result = BBDeviceController.CheckCardResult.MSR;
				break;
			case USE_ICC_CARD:
				result = BBDeviceController.CheckCardResult.USE_ICC_CARD;
				break;
			case MANUAL_PAN_ENTRY:
				result = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
				break;
		}

		return result;
	}

	/**
	 * Maps each codec terminal-setting status to the public constant of the same name. The nine
	 * cases are one-to-one, including the USER_DEFINED_DATA_NOT_ENALBLED spelling that both enums
	 * share.
	 */
	protected static BBDeviceController.TerminalSettingStatus toPublicTerminalSettingStatus(com.bbpos.codec.EmvDefinitions.TerminalSettingStatus terminalSettingStatus) {
		if (terminalSettingStatus == null) {
			return null;
		}

		BBDeviceController.TerminalSettingStatus result = null;

		switch (terminalSettingStatus) {
			case LENGTH_INCORRECT:
				result = BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
				break;
			case SUCCESS:
				result = BBDeviceController.TerminalSettingStatus.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				result = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
				break;
			case TLV_INCORRECT:
				result = BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				result = BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
				break;
			case TAG_NOT_ALLOWED_TO_ACCESS:
				result = BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
				break;
			case USER_DEFINED_DATA_NOT_ENALBLED:
				result = BBDeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
				break;
			case TAG_NOT_WRITTEN_CORRECTLY:
				result = BBDeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
				break;
			case INVALID_VALUE:
				result = BBDeviceController.TerminalSettingStatus.INVALID_VALUE;
				break;
		}

		return result;
	}

	/**
	 * Builds a new table that keeps every key and replaces each codec status value with its public
	 * one. The argument must be non-null, since keySet is called on it directly. Keys are sorted
	 * with Arrays.sort and cast back to String. Because Hashtable rejects null values, every
	 * status must be one that toPublicTerminalSettingStatus lists; an unlisted one would yield
	 * null and make put throw a NullPointerException.
	 */
	protected static Hashtable<String, BBDeviceController.TerminalSettingStatus> toPublicTerminalSettingStatusTable(Hashtable<String, com.bbpos.codec.EmvDefinitions.TerminalSettingStatus> statusTable) {
		Hashtable<String, BBDeviceController.TerminalSettingStatus> table = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
		// The keys are taken as a snapshot array before the loop, and the source table is only
		// read while the result is filled.
		Object[] keys = statusTable.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			table.put((String) key, toPublicTerminalSettingStatus(statusTable.get(key)));
		}

		return table;
	}

	/**
	 * Produces a public copy of mixed terminal settings. String values are copied as they are,
	 * codec TerminalSettingStatus values are converted, and entries holding any other type are
	 * dropped without notice. For example, with A mapped to the String 0156, B to the codec
	 * TAG_NOT_FOUND and C to an Integer, the result holds A with 0156 and B with the public
	 * TAG_NOT_FOUND, and C is left out. As in the table method above, the argument must be
	 * non-null.
	 */
	protected static Hashtable<String, Object> convertTerminalSettings(Hashtable<String, Object> terminalSettings) {
		Hashtable<String, Object> publicTerminalSettings = new Hashtable<String, Object>();
		Object[] keys = terminalSettings.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			if (terminalSettings.get(key) instanceof String) {
				publicTerminalSettings.put((String) key, (String) terminalSettings.get(key));
			} else if (terminalSettings.get(key) instanceof com.bbpos.codec.EmvDefinitions.TerminalSettingStatus) {
				// A status that toPublicTerminalSettingStatus does not list would come back null,
				// which Hashtable.put rejects with a NullPointerException, so such a status must
				// not appear among the values.
				publicTerminalSettings.put((String) key, toPublicTerminalSettingStatus((com.bbpos.codec.EmvDefinitions.TerminalSettingStatus) terminalSettings.get(key)));
			}
		}

		return publicTerminalSettings;
	}

	/**
	 * Converts the codec transaction result to the public one; every listed case keeps its name
	 * except DEVICE_ERROR.
	 */
	protected static BBDeviceController.TransactionResult toPublicTransactionResult(com.bbpos.codec.EmvDefinitions.TransactionResult transactionResult) {
		if (transactionResult == null) {
			return null;
		}

		BBDeviceController.TransactionResult result = null;

		switch (transactionResult) {
			case APPLICATION_BLOCKED:
				result = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				result = BBDeviceController.TransactionResult.APPROVED;
				break;
			case CANCELED_OR_TIMEOUT:
				result = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				result = BBDeviceController.TransactionResult.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				result = BBDeviceController.TransactionResult.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				result = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				result = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				result = BBDeviceController.TransactionResult.DECLINED;
				break;
			// A codec DEVICE_ERROR is reported as the public DECLINED, so a public DECLINED can
			// stand for either the codec DECLINED or the codec DEVICE_ERROR.
			case DEVICE_ERROR:
				result = BBDeviceController.TransactionResult.DECLINED;
				break;
			case ICC_CARD_REMOVED:
				result = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				result = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				result = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NOT_ICC:
				result = BBDeviceController.TransactionResult.NOT_ICC;
				break;
			case NO_EMV_APPS:
				result = BBDeviceController.TransactionResult.NO_EMV_APPS;
				break;
			case TERMINATED:
				result = BBDeviceController.TransactionResult.TERMINATED;
				break;
			case CANCELED:
				result = BBDeviceController.TransactionResult.CANCELED;
				break;
			case TIMEOUT:
				result = BBDeviceController.TransactionResult.TIMEOUT;
				break;
		}

		return result;
	}

	/**
	 * Converts codec NFC detection results to the public NFC detect-card result; the seven listed
	 * states keep their names one-to-one.
	 */
	protected static BBDeviceController.NfcDetectCardResult toPublicNfcDetectCardResult(com.bbpos.codec.EmvDefinitions.NfcDetectResult nfcDetectResult) {
		if (nfcDetectResult == null) {
			return null;
		}

		BBDeviceController.NfcDetectCardResult result = null;

		switch (nfcDetectResult) {
			case WAITING_FOR_CARD:
				result = BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
				break;
			case CARD_DETECTED:
				result = BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
				break;
			case WAITING_CARD_REMOVAL:
				result = BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
				break;
			case CARD_REMOVED:
				result = BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
				break;
			case TIMEOUT:
				result = BBDeviceController.NfcDetectCardResult.TIMEOUT;
				break;
			case CARD_NOT_SUPPORTED:
				result = BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
				break;
			case MULTIPLE_CARD_DETECTED:
				result = BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
				break;
		}

		return result;
	}

	/**
	 * Maps the four listed codec session errors to public session errors of the same name.
	 */
	protected static BBDeviceController.SessionError toPublicSessionError(com.bbpos.codec.EmvDefinitions.SessionError sessionError) {
		if (sessionError == null) {
			return null;
		}

		BBDeviceController.SessionError result = null;

		switch (sessionError) {
			case FIRMWARE_NOT_SUPPORTED:
				result = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
				break;
			case INVALID_SESSION:
				result = BBDeviceController.SessionError.INVALID_SESSION;
				break;
			case INVALID_VENDOR_TOKEN:
				result = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
				break;
			case SESSION_NOT_INITIALIZED:
				result = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
				break;
		}

		return result;
	}

	/**
	 * Turns the public VAS terminal mode into the codec mode; VAS, DUAL, SINGLE and PAYMENT map by
	 * name.
	 */
	protected static com.bbpos.codec.EmvDefinitions.VasTerminalMode toInternalVasTerminalMode(BBDeviceController.VASTerminalMode vasMode) {
		if (vasMode == null) {
			return null;
		}

		com.bbpos.codec.EmvDefinitions.VasTerminalMode result = null;

		switch (vasMode) {
			case VAS:
				result = com.bbpos.codec.EmvDefinitions.VasTerminalMode.VAS;
				break;
			case DUAL:
				result = com.bbpos.codec.EmvDefinitions.VasTerminalMode.DUAL;
				break;
			case SINGLE:
				result = com.bbpos.codec.EmvDefinitions.VasTerminalMode.SINGLE;
				break;
			case PAYMENT:
				result = com.bbpos.codec.EmvDefinitions.VasTerminalMode.PAYMENT;
				break;
		}

		return result;
	}

	/**
	 * Converts the codec VAS result to the public one. All seven listed results keep their names,
	 * and an unlisted codec result returns null, as with every other enum mapper here.
	 */
	protected static BBDeviceController.VASResult toPublicVasResult(com.bbpos.codec.EmvDefinitions.VasResult vasResult) {
		if (vasResult == null) {
			return null;
		}

		BBDeviceController.VASResult result = null;

		switch (vasResult) {
			case SUCCESS:
				result = BBDeviceController.VASResult.SUCCESS;
				break;
			case VAS_DATA_NOT_FOUND:
				result = BBDeviceController.VASResult.VAS_DATA_NOT_FOUND;
				break;
			case VAS_DATA_NOT_ACTIVATED:
				result = BBDeviceController.VASResult.VAS_DATA_NOT_ACTIVATED;
				break;
			case USER_INTERVENTION_REQUIRED:
				result = BBDeviceController.VASResult.USER_INTERVENTION_REQUIRED;
				break;
			case INCORRECT_COMMAND_DATA:
				result = BBDeviceController.VASResult.INCORRECT_COMMAND_DATA;
				break;
			case UNSUPPORTED_APP_VERSION:
				result = BBDeviceController.VASResult.UNSUPPORTED_APP_VERSION;
				break;
			case NON_VAS_CARD_DETECTED:
				result = BBDeviceController.VASResult.NON_VAS_CARD_DETECTED;
				break;
		}

		return result;
	}
	
}
