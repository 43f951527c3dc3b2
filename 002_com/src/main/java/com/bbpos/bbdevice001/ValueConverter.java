/*
 * Translates values between the com.bbpos.audio types and this package's types. It copies a
 * CapkRecord into a new CapkEntry, maps CapkCallback.TagStatus to DeviceController.TagResult, and
 * maps DeviceController.CardInputMode to CapkCallback.EntryMode. All three methods are static and
 * stateless, and return null for null input.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audio.CapkCallback;
import com.bbpos.audio.CapkRecord;

class ValueConverter {

	/**
	 * Assigns each field directly, so any mutable field values are shared with the source record
	 * rather than duplicated.
	 */
	protected static CapkEntry copyInfo(CapkRecord info) {
		if (info == null) {
			return null;
		} else {
			CapkEntry newInfo = new CapkEntry();
			newInfo.index = info.index;
			newInfo.rid = info.rid;
			newInfo.keyIndex = info.keyIndex;
			newInfo.modulus = info.modulus;
			newInfo.expiryDate = info.expiryDate;
			newInfo.exponent = info.exponent;
			newInfo.checksum = info.checksum;
			return newInfo;
		}
	}

	/**
	 * Most constants map to the same name; LENGTH_INCORRECT becomes INVALID_LENGTH, TLV_INCORRECT
	 * becomes INVALID_TLV_FORMAT, and BOOTLOADER_NOT_SUPPORT becomes BOOTLOADER_NOT_SUPPORTED.
	 */
	protected static DeviceController.TagResult toTagResult(CapkCallback.TagStatus result) {
		if (result == null) {
			return null;
		} else {
			DeviceController.TagResult status = null;
			switch (result) {
				case SUCCESS:					status = DeviceController.TagResult.SUCCESS; break;
				case TAG_NOT_FOUND:				status = DeviceController.TagResult.TAG_NOT_FOUND; break;
				case LENGTH_INCORRECT:			status = DeviceController.TagResult.INVALID_LENGTH; break;
				case TLV_INCORRECT:				status = DeviceController.TagResult.INVALID_TLV_FORMAT; break;
				case BOOTLOADER_NOT_SUPPORT:	status = DeviceController.TagResult.BOOTLOADER_NOT_SUPPORTED; break;
				case TAG_NOT_ALLOWED_TO_ACCESS:	status = DeviceController.TagResult.TAG_NOT_ALLOWED_TO_ACCESS; break;
				case USER_DEFINED_DATA_NOT_ENALBLED:					status = DeviceController.TagResult.USER_DEFINED_DATA_NOT_ENALBLED; break;
				case TAG_NOT_WRITTEN_CORRECTLY:					status = DeviceController.TagResult.TAG_NOT_WRITTEN_CORRECTLY; break;
				case INVALID_VALUE:					status = DeviceController.TagResult.INVALID_VALUE; break;
				// A TagStatus constant not listed above leaves status null, so callers must handle
				// null even for non-null input.
				default:	 break;
			}
			return status;
		}
	}

	/**
	 * Maps the opposite way from toTagResult, into the audio library's enum, and every listed
	 * constant keeps its name.
	 */
	protected static CapkCallback.EntryMode toEntryMode(DeviceController.CardInputMode result) {
		if (result == null) {
			return null;
		} else {
			CapkCallback.EntryMode entryMode = null;
			switch (result) {
				case SWIPE: entryMode = CapkCallback.EntryMode.SWIPE; break;
				case INSERT: entryMode = CapkCallback.EntryMode.INSERT; break;
				case TAP: entryMode = CapkCallback.EntryMode.TAP; break;
				case SWIPE_OR_INSERT: entryMode = CapkCallback.EntryMode.SWIPE_OR_INSERT; break;
				case SWIPE_OR_TAP: entryMode = CapkCallback.EntryMode.SWIPE_OR_TAP; break;
				case INSERT_OR_TAP: entryMode = CapkCallback.EntryMode.INSERT_OR_TAP; break;
				case SWIPE_OR_INSERT_OR_TAP: entryMode = CapkCallback.EntryMode.SWIPE_OR_INSERT_OR_TAP; break;
				case MANUAL_PAN_ENTRY: entryMode = CapkCallback.EntryMode.MANUAL_PAN_ENTRY; break;
				// Any unlisted input mode likewise yields null.
				default: break;
			}
			return entryMode;
		}
	}

}
