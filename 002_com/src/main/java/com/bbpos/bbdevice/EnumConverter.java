/*
 * Translates values between the library's CAPK callback types and the types BBDeviceController
 * exposes, in both directions: a CAPK record, transaction types, card input modes and per-tag
 * setting statuses. Every method is static and stateless, so they can be called in any order. Each
 * enum converter matches constants by their same name and returns null for null input. Any
 * constant without a case also leaves the result null. The two map converters iterate sorted keys
 * and reuse toTerminalSettingStatus for each status value.
 */
package com.bbpos.bbdevice;

import com.bbpos.audio.CapkCallback;
import com.bbpos.audio.CapkRecord;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Converts values of the BB03Z library into the types exposed by {@link BBDeviceController} and back.
 */
final class EnumConverter {

	/**
	 * Builds a new CAPK by assigning each of the seven fields from the record; a null record
	 * yields null rather than an empty CAPK.
	 */
	protected static CAPK toCapk(CapkRecord capk) {
        CAPK result = null;
        if (capk != null) {
            result = new CAPK();
            result.checksum = capk.checksum;
            result.exponent = capk.exponent;
            result.index = capk.index;
            result.location = capk.location;
            result.modulus = capk.modulus;
            result.rid = capk.rid;
            result.size = capk.size;
        }
        return result;
    }

    /**
     * Maps the controller's transaction type onto the callback enum of the same name. There is no
     * default branch, so a constant not listed here returns null, just as null input does.
     */
    protected static CapkCallback.TransactionType toTransactionType(BBDeviceController.TransactionType transactionType) {
        CapkCallback.TransactionType result = null;
        if (transactionType != null) {
            switch(transactionType) {
                case GOODS:
                    result = CapkCallback.TransactionType.GOODS;
                    break;

                case SERVICES:
                    result = CapkCallback.TransactionType.SERVICES;
                    break;

                case CASHBACK:
                    result = CapkCallback.TransactionType.CASHBACK;
                    break;

                case INQUIRY:
                    result = CapkCallback.TransactionType.INQUIRY;
                    break;

                case TRANSFER:
                    result = CapkCallback.TransactionType.TRANSFER;
                    break;

                case PAYMENT:
                    result = CapkCallback.TransactionType.PAYMENT;
                    break;

                case REFUND:
                    result = CapkCallback.TransactionType.REFUND;
                    break;
            }
        }
        return result;
    }
    
    /**
     * Converts the controller's check-card mode into the callback's card input mode, one case per
     * constant. Null input, or a mode without a case, returns null.
     */
    protected static CapkCallback.CardInputMode toCardInputMode(BBDeviceController.CheckCardMode checkCardMode) {
        CapkCallback.CardInputMode result = null;
        if (checkCardMode != null) {
            switch(checkCardMode) {
                case SWIPE_OR_INSERT:
                    result = CapkCallback.CardInputMode.SWIPE_OR_INSERT;
                    break;

                case SWIPE:
                    result = CapkCallback.CardInputMode.SWIPE;
                    break;

                case INSERT:
                    result = CapkCallback.CardInputMode.INSERT;
                    break;

                case TAP:
                    result = CapkCallback.CardInputMode.TAP;
                    break;

                case SWIPE_OR_TAP:
                    result = CapkCallback.CardInputMode.SWIPE_OR_TAP;
                    break;

                case INSERT_OR_TAP:
                    result = CapkCallback.CardInputMode.INSERT_OR_TAP;
                    break;

                case SWIPE_OR_INSERT_OR_TAP:
                    result = CapkCallback.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
                    break;

                case MANUAL_PAN_ENTRY:
                    result = CapkCallback.CardInputMode.MANUAL_PAN_ENTRY;
                    break;
            }
        }
        return result;
    }

    /**
     * Turns the callback's TLV status into the terminal setting status shown to controller
     * callers; USER_DEFINED_DATA_NOT_ENALBLED keeps the same spelling on both sides. An unlisted
     * status returns null.
     */
    protected static BBDeviceController.TerminalSettingStatus toTerminalSettingStatus(CapkCallback.TlvStatus tlvStatus) {
        BBDeviceController.TerminalSettingStatus result = null;
        if (tlvStatus != null) {
            switch(tlvStatus) {
                case SUCCESS:
                    result = BBDeviceController.TerminalSettingStatus.SUCCESS;
                    break;

                case TAG_NOT_FOUND:
                    result = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
                    break;

                case LENGTH_INCORRECT:
                    result = BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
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
        }
        return result;
    }

    /**
     * Builds a new table with the same keys and converted status values; the input table is left
     * unchanged. A null map throws at keySet.
     */
    protected static Hashtable<String, BBDeviceController.TerminalSettingStatus> toTerminalSettingStatusMap(Hashtable<String, CapkCallback.TlvStatus> tlvStatusMap) {
        Hashtable<String, BBDeviceController.TerminalSettingStatus> result = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
        
        Object[] arrObj;
        // Sorts the keys by natural String order, so "A" is visited before "B". Every key must be
        // a String or the cast below fails.
        Arrays.sort(arrObj = tlvStatusMap.keySet().toArray());
        for (Object key : arrObj) {
            // A Hashtable rejects null values, so a status that converts to null makes put throw
            // NullPointerException.
            result.put((String) key, toTerminalSettingStatus(tlvStatusMap.get(key)));
        }
        return result;
    }
	
    /**
     * Filters a mixed setting table by value type. String values are copied as they are, TLV
     * statuses are converted, and any other value type is dropped. For example, {"a":"x",
     * "b":SUCCESS, "c":5} gives {"a":"x", "b":SUCCESS}, where SUCCESS is now the controller's
     * status.
     */
    protected static Hashtable<String, Object> convertSettingValues(Hashtable<String, Object> data) {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        
        Object[] arrObj;
        // Keys are visited in sorted String order, the same as in toTerminalSettingStatusMap.
        Arrays.sort(arrObj = data.keySet().toArray());
        for (Object key : arrObj) {
            if (data.get(key) instanceof String) {
                result.put((String) key, (String) data.get(key));
            } else if (data.get(key) instanceof CapkCallback.TlvStatus) {
                // The converted status must be non-null, because Hashtable.put throws on a null
                // value.
                result.put((String) key, toTerminalSettingStatus((CapkCallback.TlvStatus) data.get(key)));
            }
        }
        // The result is always a new table. It is empty when data is empty, or when no value is a
        // String or TLV status.
        return result;
    }
}
