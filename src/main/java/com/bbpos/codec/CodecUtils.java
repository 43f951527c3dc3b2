/*
 * Static helpers shared by the codec code. Most methods translate between two parallel enum
 * families, EmvDefinitions types and CalibrationListener types, by matching constant names (a few
 * are renamed). Each of them returns null for null input or for any constant without a case.
 * Alongside them are hex/byte conversion, a BER-TLV tag splitter built on that conversion, and
 * format checks for Capk records and for field-name maps. There is also a SHA-1 fingerprint over a
 * Capk's key fields, plus loose Object-to-type coercions. Shared static state is the controller
 * field, the HEX_DIGITS constant and the tagCodes table, which is filled once when the class
 * loads; no method writes to any of them, so calls can come in any order.
 */
package com.bbpos.codec;

import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.DeviceRecord;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds no instance state; every member is static, so callers use the class name directly.
 */
class CodecUtils {

    /** The controller of the running session, set when it is built. */
    protected static EmvSwipeController controller;

    /**
     * Four-digit string keys, each mapped to 0, 2 or 3. It is a Hashtable, so lookups are
     * synchronized and a get for an absent key returns null rather than a default. The static
     * block below fills it before any method of the class can run.
     */
    protected static final Hashtable<String, Integer> tagCodes= new Hashtable<String, Integer>();
    static {
        // Entries are grouped by value: the 0 group first, then the 2 group, then the 3 group. The
        // order of the puts has no effect on lookups.
        tagCodes.put("0108", 0);
        tagCodes.put("0152", 0);
        tagCodes.put("0174", 0);
        tagCodes.put("0218", 0);
        tagCodes.put("0262", 0);
        tagCodes.put("0324", 0);
        tagCodes.put("0352", 0);
        tagCodes.put("0392", 0);
        tagCodes.put("0410", 0);
        tagCodes.put("0548", 0);
        tagCodes.put("0600", 0);
        tagCodes.put("0646", 0);
        tagCodes.put("0704", 0);
        tagCodes.put("0800", 0);
        tagCodes.put("0940", 0);
        tagCodes.put("0950", 0);
        tagCodes.put("0952", 0);
        tagCodes.put("0953", 0);
        tagCodes.put("0974", 0);
        tagCodes.put("0990", 0);
        tagCodes.put("0008", 2);
        tagCodes.put("0012", 2);
        tagCodes.put("0032", 2);
        tagCodes.put("0036", 2);
        tagCodes.put("0044", 2);
        tagCodes.put("0050", 2);
        tagCodes.put("0051", 2);
        tagCodes.put("0052", 2);
        tagCodes.put("0060", 2);
        tagCodes.put("0064", 2);
        tagCodes.put("0068", 2);
        tagCodes.put("0072", 2);
        tagCodes.put("0084", 2);
        tagCodes.put("0090", 2);
        tagCodes.put("0096", 2);
        tagCodes.put("0104", 2);
        tagCodes.put("0116", 2);
        tagCodes.put("0124", 2);
        tagCodes.put("0132", 2);
        tagCodes.put("0136", 2);
        tagCodes.put("0144", 2);
        tagCodes.put("0156", 2);
        tagCodes.put("0170", 2);
        tagCodes.put("0188", 2);
        tagCodes.put("0191", 2);
        tagCodes.put("0192", 2);
        tagCodes.put("0203", 2);
        tagCodes.put("0208", 2);
        tagCodes.put("0214", 2);
        tagCodes.put("0222", 2);
        tagCodes.put("0230", 2);
        tagCodes.put("0232", 2);
        tagCodes.put("0238", 2);
        tagCodes.put("0242", 2);
        tagCodes.put("0270", 2);
        tagCodes.put("0292", 2);
        tagCodes.put("0320", 2);
        tagCodes.put("0328", 2);
        tagCodes.put("0332", 2);
        tagCodes.put("0340", 2);
        tagCodes.put("0344", 2);
        tagCodes.put("0348", 2);
        tagCodes.put("0356", 2);
        tagCodes.put("0360", 2);
        tagCodes.put("0364", 2);
        tagCodes.put("0376", 2);
        tagCodes.put("0388", 2);
        tagCodes.put("0398", 2);
        tagCodes.put("0404", 2);
        tagCodes.put("0408", 2);
        tagCodes.put("0417", 2);
        tagCodes.put("0418", 2);
        tagCodes.put("0422", 2);
        tagCodes.put("0426", 2);
        tagCodes.put("0428", 2);
        tagCodes.put("0430", 2);
        tagCodes.put("0440", 2);
        tagCodes.put("0446", 2);
        tagCodes.put("0454", 2);
        tagCodes.put("0458", 2);
        tagCodes.put("0462", 2);
        tagCodes.put("0478", 2);
        tagCodes.put("0480", 2);
        tagCodes.put("0484", 2);
        tagCodes.put("0496", 2);
        tagCodes.put("0498", 2);
        tagCodes.put("0504", 2);
        tagCodes.put("0516", 2);
        tagCodes.put("0524", 2);
        tagCodes.put("0532", 2);
        tagCodes.put("0533", 2);
        tagCodes.put("0554", 2);
        tagCodes.put("0558", 2);
        tagCodes.put("0566", 2);
        tagCodes.put("0578", 2);
        tagCodes.put("0586", 2);
        tagCodes.put("0590", 2);
        tagCodes.put("0598", 2);
        tagCodes.put("0604", 2);
        tagCodes.put("0608", 2);
        tagCodes.put("0634", 2);
        tagCodes.put("0643", 2);
        tagCodes.put("0654", 2);
        tagCodes.put("0678", 2);
        tagCodes.put("0682", 2);
        tagCodes.put("0690", 2);
        tagCodes.put("0694", 2);
        tagCodes.put("0702", 2);
        tagCodes.put("0706", 2);
        tagCodes.put("0710", 2);
        tagCodes.put("0728", 2);
        tagCodes.put("0748", 2);
        tagCodes.put("0752", 2);
        tagCodes.put("0756", 2);
        tagCodes.put("0760", 2);
        tagCodes.put("0764", 2);
        tagCodes.put("0776", 2);
        tagCodes.put("0780", 2);
        tagCodes.put("0784", 2);
        tagCodes.put("0807", 2);
        tagCodes.put("0818", 2);
        tagCodes.put("0826", 2);
        tagCodes.put("0834", 2);
        tagCodes.put("0840", 2);
        tagCodes.put("0858", 2);
        tagCodes.put("0860", 2);
        tagCodes.put("0882", 2);
        tagCodes.put("0886", 2);
        tagCodes.put("0901", 2);
        tagCodes.put("0931", 2);
        tagCodes.put("0932", 2);
        tagCodes.put("0934", 2);
        tagCodes.put("0936", 2);
        tagCodes.put("0937", 2);
        tagCodes.put("0938", 2);
        tagCodes.put("0941", 2);
        tagCodes.put("0943", 2);
        tagCodes.put("0944", 2);
        tagCodes.put("0946", 2);
        tagCodes.put("0947", 2);
        tagCodes.put("0948", 2);
        tagCodes.put("0949", 2);
        tagCodes.put("0951", 2);
        tagCodes.put("0967", 2);
        tagCodes.put("0968", 2);
        tagCodes.put("0969", 2);
        tagCodes.put("0970", 2);
        tagCodes.put("0971", 2);
        tagCodes.put("0972", 2);
        tagCodes.put("0973", 2);
        tagCodes.put("0975", 2);
        tagCodes.put("0976", 2);
        tagCodes.put("0977", 2);
        tagCodes.put("0978", 2);
        tagCodes.put("0979", 2);
        tagCodes.put("0980", 2);
        tagCodes.put("0981", 2);
        tagCodes.put("0984", 2);
        tagCodes.put("0985", 2);
        tagCodes.put("0986", 2);
        tagCodes.put("0997", 2);
        tagCodes.put("0998", 2);
        tagCodes.put("0933", 2);
        tagCodes.put("0048", 3);
        tagCodes.put("0368", 3);
        tagCodes.put("0400", 3);
        tagCodes.put("0414", 3);
        tagCodes.put("0434", 3);
        tagCodes.put("0512", 3);
        tagCodes.put("0788", 3);
    }

    /**
     * Decodes pairs of hex digits, either case, into bytes, high nibble first: "0aFF" gives {0x0A,
     * (byte)0xFF}, and an empty string gives an empty array. Length must be even: with odd length
     * the last pass reads charAt(len), which throws StringIndexOutOfBoundsException.
     */
    protected static byte[] hexToBytes(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // Character.digit returns -1 for a character that is not a hex digit. Any such pair
            // aborts the whole decode with IllegalArgumentException, and no partial array is
            // returned.
            if (Character.digit(s.charAt(i), 16) == -1 || Character.digit(s.charAt(i + 1), 16) == -1) {
                throw new IllegalArgumentException();
            }

            // The shift puts the first digit in the high four bits. For example, 'F','F' is
            // (15<<4)+15 = 255, which the byte cast stores as -1.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * True only for a non-null, non-empty, even-length string that hexToBytes decodes without
     * throwing. The evenness test rejects odd input before any decoding is tried; the catch of
     * Exception would also absorb the out-of-bounds throw that hexToBytes raises on odd length.
     */
    protected static boolean isHexString(String s)
    {
        if (s == null || s.length() == 0) {
            return false;
        }

        if (s.length() % 2 != 0) {
            return false;
        }

        try {
            // Decoding is done only for the exception it may throw; the bytes themselves are
            // discarded.
            hexToBytes(s);
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Maps each of the seven listed EmvDefinitions transaction types to the CalibrationListener
     * constant of the same name. Null input returns null. Any constant without a case here also
     * returns null, because kind starts as null and the switch has no default.
     */
    protected static CalibrationListener.TransactionKind toTransactionKind(EmvDefinitions.TransactionType type) {
        if (type == null) {
            return null;
        }

        CalibrationListener.TransactionKind kind = null;
        switch (type) {
            case CASHBACK:
                kind = CalibrationListener.TransactionKind.CASHBACK;
                break;
            case GOODS:
                kind = CalibrationListener.TransactionKind.GOODS;
                break;
            case INQUIRY:
                kind = CalibrationListener.TransactionKind.INQUIRY;
                break;
            case PAYMENT:
                kind = CalibrationListener.TransactionKind.PAYMENT;
                break;
            case REFUND:
                kind = CalibrationListener.TransactionKind.REFUND;
                break;
            case SERVICES:
                kind = CalibrationListener.TransactionKind.SERVICES;
                break;
            case TRANSFER:
                kind = CalibrationListener.TransactionKind.TRANSFER;
                break;
        }
        return kind;
    }

    /**
     * Runs the reverse direction of toCardCheckMode: a CalibrationListener card-check mode becomes
     * the EmvDefinitions constant of the same name. Both methods cover the same eight modes, so
     * the two round-trip each other for those modes; other modes and null give null.
     */
    protected static EmvDefinitions.CheckCardMode toLegacyEntryMode(CalibrationListener.CheckCardMode mode) {
        if (mode == null) {
            return null;
        }

        EmvDefinitions.CheckCardMode legacyMode = null;
        switch (mode) {
            case INSERT:
                legacyMode = EmvDefinitions.CheckCardMode.INSERT;
                break;
            case INSERT_OR_TAP:
                legacyMode = EmvDefinitions.CheckCardMode.INSERT_OR_TAP;
                break;
            case SWIPE:
                legacyMode = EmvDefinitions.CheckCardMode.SWIPE;
                break;
            case SWIPE_OR_INSERT:
                legacyMode = EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE_OR_INSERT_OR_TAP:
                legacyMode = EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                break;
            case SWIPE_OR_TAP:
                legacyMode = EmvDefinitions.CheckCardMode.SWIPE_OR_TAP;
                break;
            case TAP:
                legacyMode = EmvDefinitions.CheckCardMode.TAP;
                break;
            case MANUAL_PAN_ENTRY:
                legacyMode = EmvDefinitions.CheckCardMode.MANUAL_PAN_ENTRY;
                break;
        }
        return legacyMode;
    }

    /**
     * Counterpart of toLegacyEntryMode. A mode added to either enum needs a case in both methods,
     * or it comes back as null.
     */
    protected static CalibrationListener.CheckCardMode toCardCheckMode(EmvDefinitions.CheckCardMode mode) {
        if (mode == null) {
            return null;
        }

        CalibrationListener.CheckCardMode newMode = null;
        switch (mode) {
            case INSERT:
                newMode = CalibrationListener.CheckCardMode.INSERT;
                break;
            case INSERT_OR_TAP:
                newMode = CalibrationListener.CheckCardMode.INSERT_OR_TAP;
                break;
            case SWIPE:
                newMode = CalibrationListener.CheckCardMode.SWIPE;
                break;
            case SWIPE_OR_INSERT:
                newMode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE_OR_INSERT_OR_TAP:
                newMode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                break;
            case SWIPE_OR_TAP:
                newMode = CalibrationListener.CheckCardMode.SWIPE_OR_TAP;
                break;
            case TAP:
                newMode = CalibrationListener.CheckCardMode.TAP;
                break;
            case MANUAL_PAN_ENTRY:
                newMode = CalibrationListener.CheckCardMode.MANUAL_PAN_ENTRY;
                break;
        }
        return newMode;
    }

    /**
     * Only START and START_WITH_FORCE_ONLINE have cases. Any other option yields null, just as a
     * null argument does, so callers must handle null either way.
     */
    protected static CalibrationListener.EmvStartOption toStartMode(EmvDefinitions.EmvOption emvOption) {
        if (emvOption == null) {
            return null;
        }

        CalibrationListener.EmvStartOption mode = null;
        switch (emvOption) {
            case START:
                mode = CalibrationListener.EmvStartOption.START;
                break;
            case START_WITH_FORCE_ONLINE:
                mode = CalibrationListener.EmvStartOption.START_WITH_FORCE_ONLINE;
                break;

        }
        return mode;
    }

    /**
     * Copies the seven fields one by one in the Capk-to-DeviceRecord direction. A field
     * added to both classes must be added here and in copyFromDeviceInfo, or it is silently dropped
     * on the round trip.
     */
    protected static DeviceRecord copyToDeviceInfo(Capk cardRecord) {
        if (cardRecord == null) {
            return null;
        }

        DeviceRecord dr = new DeviceRecord();
        dr.checksum = cardRecord.checksum;
        dr.exponent = cardRecord.exponent;
        dr.index = cardRecord.index;
        // Capk.location is the one field whose name differs; it travels as DeviceRecord.id.
        dr.id = cardRecord.location;
        dr.modulus = cardRecord.modulus;
        dr.rid = cardRecord.rid;
        dr.size = cardRecord.size;
        return dr;
    }

    /**
     * This is the mirror of copyToDeviceInfo, and the two have to stay field-for-field in step.
     */
    protected static Capk copyFromDeviceInfo(DeviceRecord dr) {
        if (dr == null) {
            return null;
        }

        Capk cardRecord = new Capk();
        cardRecord.checksum = dr.checksum;
        cardRecord.exponent = dr.exponent;
        cardRecord.index = dr.index;
        // DeviceRecord.id comes back into Capk.location, matching the renaming in
        // copyToDeviceInfo.
        cardRecord.location = dr.id;
        cardRecord.modulus = dr.modulus;
        cardRecord.rid = dr.rid;
        cardRecord.size = dr.size;
        return cardRecord;
    }

    /**
     * Six key-source constants map by name. The 8-byte and 16-byte variants are separate
     * constants, so each size needs its own case.
     */
    protected static CalibrationListener.KeySourceType toKeyMode(EmvDefinitions.KeySource mode) {
        if (mode == null) {
            return null;
        }

        CalibrationListener.KeySourceType newMode = null;
        switch (mode) {
            case BOTH:
                newMode = CalibrationListener.KeySourceType.BOTH;
                break;
            case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
                newMode = CalibrationListener.KeySourceType.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
                break;
            case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
                newMode = CalibrationListener.KeySourceType.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
                break;
            case BY_SERVER_16_BYTES_WORKING_KEY:
                newMode = CalibrationListener.KeySourceType.BY_SERVER_16_BYTES_WORKING_KEY;
                break;
            case BY_SERVER_8_BYTES_WORKING_KEY:
                newMode = CalibrationListener.KeySourceType.BY_SERVER_8_BYTES_WORKING_KEY;
                break;
            case STORED_IN_DEVICE_16_BYTES_KEY:
                newMode = CalibrationListener.KeySourceType.STORED_IN_DEVICE_16_BYTES_KEY;
                break;
        }

        return newMode;
    }

    /**
     * TAK, TEK and TPK map to the same-named KeyType constants. Only the enum type names differ
     * (KeyUsage in, KeyType out), not the constant names.
     */
    protected static CalibrationListener.KeyType toKeyType(EmvDefinitions.KeyUsage keyUsage) {
        if (keyUsage == null) {
            return null;
        }

        CalibrationListener.KeyType keyType = null;
        switch (keyUsage) {
            case TAK:
                keyType = CalibrationListener.KeyType.TAK;
                break;
            case TEK:
                keyType = CalibrationListener.KeyType.TEK;
                break;
            case TPK:
                keyType = CalibrationListener.KeyType.TPK;
                break;
        }

        return keyType;
    }

    /**
     * Eight methods map by identical name: AES and triple-DES in CBC and ECB modes, plus four MAC
     * schemes.
     */
    protected static CalibrationListener.EncryptionAlgorithm toCryptoAlgorithm(EmvDefinitions.EncryptionMethod method) {
        if (method == null) {
            return null;
        }

        CalibrationListener.EncryptionAlgorithm algorithm = null;
        switch (method) {
            case AES_CBC:
                algorithm = CalibrationListener.EncryptionAlgorithm.AES_CBC;
                break;
            case AES_ECB:
                algorithm = CalibrationListener.EncryptionAlgorithm.AES_ECB;
                break;
            case MAC_ANSI_X9_19:
                algorithm = CalibrationListener.EncryptionAlgorithm.MAC_ANSI_X9_19;
                break;
            case MAC_ANSI_X9_9:
                algorithm = CalibrationListener.EncryptionAlgorithm.MAC_ANSI_X9_9;
                break;
            case MAC_METHOD_1:
                algorithm = CalibrationListener.EncryptionAlgorithm.MAC_METHOD_1;
                break;
            case MAC_METHOD_2:
                algorithm = CalibrationListener.EncryptionAlgorithm.MAC_METHOD_2;
                break;
            case TDES_CBC:
                algorithm = CalibrationListener.EncryptionAlgorithm.TDES_CBC;
                break;
            case TDES_ECB:
                algorithm = CalibrationListener.EncryptionAlgorithm.TDES_ECB;
                break;
        }

        return algorithm;
    }

    /**
     * Only PKCS7 and ZERO_PADDING have cases; any other scheme gives null.
     */
    protected static CalibrationListener.PaddingScheme toPaddingScheme(EmvDefinitions.PaddingMethod scheme) {
        if (scheme == null) {
            return null;
        }

        CalibrationListener.PaddingScheme paddingScheme = null;
        switch (scheme) {
            case PKCS7:
                paddingScheme = CalibrationListener.PaddingScheme.PKCS7;
                break;
            case ZERO_PADDING:
                paddingScheme = CalibrationListener.PaddingScheme.ZERO_PADDING;
                break;
        }

        return paddingScheme;
    }

    /**
     * Runs the opposite way from most converters here, from a listener outcome to an
     * EmvDefinitions status. Six constants keep their names. Three are renamed on the way:
     * INVALID_LENGTH becomes LENGTH_INCORRECT, INVALID_TLV_FORMAT becomes TLV_INCORRECT, and
     * BOOTLOADER_NOT_SUPPORTED becomes BOOTLOADER_NOT_SUPPORT.
     */
    protected static EmvDefinitions.TerminalSettingStatus toStatusCode(CalibrationListener.SettingStatus outcome) {
        if (outcome == null) {
            return null;
        }

        EmvDefinitions.TerminalSettingStatus statusCode = null;

        switch (outcome) {
            case SUCCESS:
                statusCode = EmvDefinitions.TerminalSettingStatus.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                statusCode = EmvDefinitions.TerminalSettingStatus.TAG_NOT_FOUND;
                break;
            case INVALID_LENGTH:
                statusCode = EmvDefinitions.TerminalSettingStatus.LENGTH_INCORRECT;
                break;
            case INVALID_TLV_FORMAT:
                statusCode = EmvDefinitions.TerminalSettingStatus.TLV_INCORRECT;
                break;
            case BOOTLOADER_NOT_SUPPORTED:
                statusCode = EmvDefinitions.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
                break;
            case TAG_NOT_ALLOWED_TO_ACCESS:
                statusCode = EmvDefinitions.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                break;
            case USER_DEFINED_DATA_NOT_ENALBLED:
                statusCode = EmvDefinitions.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                break;
            case TAG_NOT_WRITTEN_CORRECTLY:
                statusCode = EmvDefinitions.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
                break;
            case INVALID_VALUE:
                statusCode = EmvDefinitions.TerminalSettingStatus.INVALID_VALUE;
                break;
        }
        return statusCode;
    }

    /**
     * Converts every value with toStatusCode and keeps the keys unchanged. A null argument throws
     * NullPointerException at keySet. Hashtable rejects null values, so an outcome constant with
     * no case in toStatusCode would make put throw NullPointerException.
     */
    protected static Hashtable<String, EmvDefinitions.TerminalSettingStatus> toStatusCodeMap(Hashtable<String, CalibrationListener.SettingStatus> outcomes) {
        Hashtable<String, EmvDefinitions.TerminalSettingStatus> result = new Hashtable<String, EmvDefinitions.TerminalSettingStatus>();

        // The keys are Strings, so Arrays.sort orders them by natural string order.
        Object[] sortedKeys = outcomes.keySet().toArray();
        Arrays.sort(sortedKeys);

        for (Object key : sortedKeys) {
            result.put((String)key, toStatusCode(outcomes.get(key)));
        }
        return result;
    }
    /**
     * Copies String values as they are and converts SettingStatus values with toStatusCode, so the
     * result can mix String and TerminalSettingStatus values. Entries of any other value type are
     * left out. For example, {"9F1A": "0840", "5F2A": SUCCESS, "x": 5} gives {"9F1A": "0840",
     * "5F2A": TerminalSettingStatus.SUCCESS}.
     */
    protected static Hashtable<String, Object> toSortedParamMap(Hashtable<String, Object> orgInfo) {
        Hashtable<String, Object> tlvList = new Hashtable<String, Object>();

        Object[] sortedKeys = orgInfo.keySet().toArray();
        Arrays.sort(sortedKeys);

        for (Object key : sortedKeys) {
            if (orgInfo.get(key) instanceof String ) {
                tlvList.put((String)key, orgInfo.get(key));
            }
            else if (orgInfo.get(key) instanceof CalibrationListener.SettingStatus ) {
                tlvList.put((String)key, toStatusCode((CalibrationListener.SettingStatus)orgInfo.get(key)));
            }
        }
        return tlvList;
    }

    /**
     * READ_1ST and READ_NEXT keep their names; only the enclosing enum type changes.
     */
    protected static CalibrationListener.ReadMode toReadMode(EmvDefinitions.NdefReadMode mode) {
        if (mode == null) {
            return null;
        }

        CalibrationListener.ReadMode nfcMode = null;
        switch (mode) {
            case READ_1ST:
                nfcMode = CalibrationListener.ReadMode.READ_1ST;
                break;
            case READ_NEXT:
                nfcMode = CalibrationListener.ReadMode.READ_NEXT;
                break;
        }
        return nfcMode;
    }

    /**
     * Seven card-detection states pass by identical name from the listener enum to
     * EmvDefinitions.NfcDetectResult.
     */
    protected static EmvDefinitions.NfcDetectResult toCardDetectionStatus(CalibrationListener.CardDetectResult status) {
        if (status == null) {
            return null;
        }

        EmvDefinitions.NfcDetectResult nfcStatus = null;
        switch (status) {
            case WAITING_FOR_CARD:
                nfcStatus = EmvDefinitions.NfcDetectResult.WAITING_FOR_CARD;
                break;
            case CARD_DETECTED:
                nfcStatus = EmvDefinitions.NfcDetectResult.CARD_DETECTED;
                break;
            case WAITING_CARD_REMOVAL:
                nfcStatus = EmvDefinitions.NfcDetectResult.WAITING_CARD_REMOVAL;
                break;
            case CARD_REMOVED:
                nfcStatus = EmvDefinitions.NfcDetectResult.CARD_REMOVED;
                break;
            case TIMEOUT:
                nfcStatus = EmvDefinitions.NfcDetectResult.TIMEOUT;
                break;
            case CARD_NOT_SUPPORTED:
                nfcStatus = EmvDefinitions.NfcDetectResult.CARD_NOT_SUPPORTED;
                break;
            case MULTIPLE_CARD_DETECTED:
                nfcStatus = EmvDefinitions.NfcDetectResult.MULTIPLE_CARD_DETECTED;
                break;
        }
        return nfcStatus;
    }

    /**
     * Drops the SessionError_ prefix and turns camel case into upper snake case; for example,
     * SessionError_InvalidVendorToken becomes INVALID_VENDOR_TOKEN. Four codes are handled.
     */
    protected static EmvDefinitions.SessionError toSessionError(CalibrationListener.SessionErrorCode sessionErrorType) {
        if (sessionErrorType == null) {
            return null;
        }

        EmvDefinitions.SessionError statusCode = null;

        switch (sessionErrorType) {
            case SessionError_FirmwareNotSupported:
                statusCode = EmvDefinitions.SessionError.FIRMWARE_NOT_SUPPORTED;
                break;
            case SessionError_InvalidSession:
                statusCode = EmvDefinitions.SessionError.INVALID_SESSION;
                break;
            case SessionError_InvalidVendorToken:
                statusCode = EmvDefinitions.SessionError.INVALID_VENDOR_TOKEN;
                break;
            case SessionError_SessionNotInitialized:
                statusCode = EmvDefinitions.SessionError.SESSION_NOT_INITIALIZED;
                break;
        }

        return statusCode;
    }

    /**
     * VAS, DUAL, SINGLE and PAYMENT map by name. PAYMENT here is a VasTerminalMode constant,
     * separate from the TransactionType.PAYMENT used in toTransactionKind.
     */
    protected static CalibrationListener.VasTerminalMode toAppType(EmvDefinitions.VasTerminalMode mode) {
        if (mode == null) {
            return null;
        }

        CalibrationListener.VasTerminalMode newMode = null;
        switch (mode) {
            case VAS:
                newMode = CalibrationListener.VasTerminalMode.VAS;
                break;

            case DUAL:
                newMode = CalibrationListener.VasTerminalMode.DUAL;
                break;
            case SINGLE:
                newMode = CalibrationListener.VasTerminalMode.SINGLE;
                break;
            case PAYMENT:
                newMode = CalibrationListener.VasTerminalMode.PAYMENT;
                break;
        }
        return newMode;
    }

    /**
     * Seven results pass by name from the listener type back to EmvDefinitions.VasResult.
     */
    protected static EmvDefinitions.VasResult toVasStatus(CalibrationListener.VasResult status) {
        if (status == null) {
            return null;
        }

        EmvDefinitions.VasResult vasStatus = null;
        switch (status) {
            case SUCCESS:
                vasStatus = EmvDefinitions.VasResult.SUCCESS;
                break;
            case VAS_DATA_NOT_FOUND:
                vasStatus = EmvDefinitions.VasResult.VAS_DATA_NOT_FOUND;
                break;
            case VAS_DATA_NOT_ACTIVATED:
                vasStatus = EmvDefinitions.VasResult.VAS_DATA_NOT_ACTIVATED;
                break;
            case USER_INTERVENTION_REQUIRED:
                vasStatus = EmvDefinitions.VasResult.USER_INTERVENTION_REQUIRED;
                break;
            case INCORRECT_COMMAND_DATA:
                vasStatus = EmvDefinitions.VasResult.INCORRECT_COMMAND_DATA;
                break;
            case UNSUPPORTED_APP_VERSION:
                vasStatus = EmvDefinitions.VasResult.UNSUPPORTED_APP_VERSION;
                break;
            case NON_VAS_CARD_DETECTED:
                vasStatus = EmvDefinitions.VasResult.NON_VAS_CARD_DETECTED;
                break;
        }
        return vasStatus;
    }



    /**
     * Always returns two lowercase hex digits. The & 0xff undoes sign extension, and adding 0x100
     * forces a three-digit result whose leading '1' substring(1) drops. Example: (byte)-1 gives
     * 255+256 = 511 = "1ff", then "ff"; 10 gives 266 = "10a", then "0a".
     */
    protected static String byteToHex(byte num) {
        return Integer.toString((num & 0xff) + 0x100, 16).substring(1);
    }

    /**
     * Formats each byte the same way as byteToHex and appends them in order. Output is 2 ×
     * data.length lowercase characters, and an empty array gives an empty string. A null array
     * throws NullPointerException at the loop. Because the output is lowercase, comparing it with
     * uppercase hex needs equalsIgnoreCase.
     */
    protected static String bytesToHex(byte[] data)
    {
        String s = "";
        for (byte aData : data) {
            s += Integer.toString((aData & 0xff) + 0x100, 16).substring(1);
        }
        return s;
    }

    // Splits a hex string of concatenated BER-TLV tags into the individual tags.
    protected static List<String> parseTlvTags(String s) {
        // The input must be valid even-length hex; otherwise hexToBytes throws before any tag is
        // produced.
        List<String> result = new ArrayList<String>();
        byte[] data = hexToBytes(s);

        // mode counts the bytes taken so far beyond the first byte of the current tag; 0 means the
        // next byte starts a new tag.
        int mode = 0;
        String tmp = "";

        for (int i = 0; i < data.length; i++)
        {
            // Each byte is re-encoded with byteToHex, so the returned tags are lowercase whatever
            // case the input used.
            tmp += byteToHex(data[i]);

            // A first byte whose low five bits are all 1 (0x1F) announces that more tag bytes
            // follow, as in BER-TLV.
            if (mode == 0 && (data[i] & 0x1f) == 0x1f) {
                mode++;
            }
            else if (mode > 0 && (data[i] & 0x80) == 0x80) {
                // After the first byte, a set high bit means yet another tag byte follows.
                mode++;
            }
            else {
                // Any other byte ends the tag. Trace for "9F0282": 0x9F has low bits 0x1F, so mode
                // becomes 1; 0x02 has bit 8 clear and ends tag "9f02"; 0x82 has low bits 0x02 and
                // is the one-byte tag "82". The result is ["9f02", "82"].
                result.add(tmp);
                tmp = "";
                mode = 0;
            }
        }

        // A tag still open at the end of the input, such as a lone "9F", is never added, so it is
        // dropped without any error.
        return result;
    }

    /**
     * Checks lengths in hex characters, two per byte: location and index are 1 byte, rid 5, size
     * 2, checksum 20, and exponent 1 or 3. All length checks run before the hex checks, so a
     * wrong-length field fails without decoding. modulus is not examined. A null field throws
     * NullPointerException at its length call rather than returning false.
     */
    protected static boolean isValidRecord(Capk record) {
        if (record.location.length() != 2) {
            return false;
        }
        if (record.rid.length() != 10) {
            return false;
        }
        if (record.exponent.length() != 2 && record.exponent.length() != 6) {
            return false;
        }
        // Forty characters is the hex length of the 20-byte SHA-1 digest that sha1Fingerprint
        // returns.
        if (record.checksum.length() != 40) {
            return false;
        }
        if (record.size.length() != 4) {
            return false;
        }
        if (record.index.length() != 2) {
            return false;
        }
        // Each length is already known to be even here, so isHexString can only fail on a
        // character that is not a hex digit.
        if (!isHexString(record.location)) {
            return false;
        }
        if (!isHexString(record.rid)) {
            return false;
        }
        if (!isHexString(record.exponent)) {
            return false;
        }
        if (!isHexString(record.checksum)) {
            return false;
        }
        if (!isHexString(record.size)) {
            return false;
        }
        if (!isHexString(record.index)) {
            return false;
        }

        return true;
    }

    /**
     * Applies the same per-field byte limits as isValidRecord, but to values in a map whose key
     * names are matched case-insensitively. One limit differs: exponent must be exactly 1 byte
     * here, while isValidRecord also allows 3. Keys with any other name are skipped, so an empty
     * map, or one with only unknown keys, returns true. The method returns false at the first
     * failing key in sorted order.
     */
    protected static boolean hasValidTagLengths(Hashtable<String, String> records) {

        Object[] keys = records.keySet().toArray();
        Arrays.sort(keys);

        for (Object key : keys) {
            String value = records.get(key);

            // Byte count expected for the current key, doubled below to get hex characters;
            // shouldCheck stays false for names not listed.
            int length = 1;
            boolean shouldCheck = false;
            if (((String)key).equalsIgnoreCase("location")) {
                length = 1;
                shouldCheck = true;
            }
            else if (((String)key).equalsIgnoreCase("rid")) {
                length = 5;
                shouldCheck = true;
            }
            else if (((String)key).equalsIgnoreCase("exponent")) {
                length = 1;
                shouldCheck = true;
            }
            else if (((String)key).equalsIgnoreCase("checksum")) {
                length = 20;
                shouldCheck = true;
            }
            else if (((String)key).equalsIgnoreCase("size")) {
                length = 2;
                shouldCheck = true;
            }
            else if (((String)key).equalsIgnoreCase("index")) {
                length = 1;
                shouldCheck = true;
            }

            if (shouldCheck == true) {
                // Example: rid "A000000003" has 10 characters (5 × 2) and decodes, so it passes;
                // "A0000000" fails on length.
                if (value.length() != length * 2 || !isHexString(value)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Concatenates rid, index, modulus and exponent as hex text, decodes that to bytes, and
     * returns the SHA-1 digest as 40 lowercase hex characters. The concatenation order matters:
     * changing it changes every fingerprint. Non-hex or odd-length input makes hexToBytes throw,
     * and that exception is not caught here. A null field joins as the text "null" and fails the
     * same way.
     */
    protected static String sha1Fingerprint(Capk record) {
        String s = record.rid + record.index + record.modulus + record.exponent;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(hexToBytes(s));
            s = bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // If no SHA-1 provider is available, the stack trace is printed and the method returns
            // the unhashed concatenation instead of a digest.
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Returns obj only when it is already a String; any other type, numbers included, gives null.
     * By contrast, toStringOrNull and toStringValue format numbers.
     */
    protected static String asString(Object obj) {
        if (obj == null) {
            return null;
        }

        String s = null;
        try {
            if (obj instanceof String) {
                s = (String)obj;
            }
        }
        catch (Exception e) {
            s = null;
        }
        return s;
    }


    /**
     * Formats Integer and Long in decimal and passes a String through unchanged; for example, 42L
     * gives "42". Every other type, including Short, Double and Float, returns null.
     */
    protected static String toStringOrNull(Object obj) {
        if (obj == null) {
            return null;
        }

        String s = null;
        try {
            if (obj instanceof String) {
                s = (String)obj;
            }
            else if (obj instanceof Integer) {
                s = Integer.toString((Integer)obj);
            }
            else if (obj instanceof Long) {
                s = Long.toString((Long)obj);
            }
        }
        catch (Exception e) {
            s = null;
        }
        return s;
    }

    /**
     * Extends toStringOrNull by also formatting Double and Float with their own toString. So 2.5
     * gives "2.5", 100.0 gives "100.0", and 1.0E7 stays in exponent form as "1.0E7". Other types
     * still return null.
     */
    protected static String toStringValue(Object obj) {
        if (obj == null) {
            return null;
        }

        String s = null;
        try {
            if (obj instanceof String) {
                s = (String)obj;
            }
            else if (obj instanceof Integer) {
                s = Integer.toString((Integer)obj);
            }
            else if (obj instanceof Long) {
                s = Long.toString((Long)obj);
            }
            else if (obj instanceof Double) {
                s = Double.toString((Double)obj);
            }
            else if (obj instanceof Float) {
                s = Float.toString((Float)obj);
            }
        }
        catch (Exception e) {
            s = null;
        }
        return s;
    }


    /**
     * Passes obj through only if it is already a TransactionType. A string such as "GOODS" is not
     * parsed and gives null.
     */
    protected static EmvDefinitions.TransactionType asTransactionType(Object obj) {
        if (obj == null) {
            return null;
        }

        EmvDefinitions.TransactionType type = null;
        try {
            if (obj instanceof EmvDefinitions.TransactionType) {
                type = (EmvDefinitions.TransactionType)obj;
            }
        }
        catch (Exception e) {
            type = null;
        }
        return type;
    }

    /**
     * Uppercase hex digits in value order, so HEX_DIGITS[n] is the character for nibble n, from 0
     * to 15.
     */
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

}
