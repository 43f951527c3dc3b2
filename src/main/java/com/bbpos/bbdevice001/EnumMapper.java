/*
 * Translates enum values between the nested enums of BBDeviceController and those of
 * CalibrationListener, with one static switch-based method per enum pair. Methods named toLegacy
 * take a BBDeviceController value and return the matching CalibrationListener value. The three
 * single-value fromLegacy methods and the currency-array method go the other way. Most cases keep
 * the constant name, but several are renamed, and the error mapper folds several device errors
 * into one listener error. Every method returns null for null input and for any constant without a
 * case, holds no state and can be called in any order.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

/**
 * The class is package-private and has no fields, so its protected static methods can be called
 * from com.bbpos.bbdevice001 and from subclasses without creating an instance.
 */
class EnumMapper {
    /**
     * This method maps the device CheckCardMode to the listener CardCheckMode, and
     * fromLegacyCheckCardMode below is its exact inverse for the eight listed modes. A round trip
     * through both returns the starting value only for those eight. Any other constant comes back
     * as null, and a mode added to one method should be added to the other as well.
     */
    protected static CalibrationListener.CheckCardMode toLegacyCheckCardMode(BBDeviceController.CheckCardMode mode) {
        // Null is handled before the switch because switching on a null enum reference throws
        // NullPointerException; every single-value mapper below opens with the same guard.
        if (null == mode) { return null; }

        CalibrationListener.CheckCardMode targetMode = null;
        // The case labels are BBDeviceController.CheckCardMode constants, written unqualified as
        // Java requires in an enum switch, and each one picks the listener constant of the same
        // name.
        switch (mode) {
            case INSERT: targetMode = CalibrationListener.CheckCardMode.INSERT; break;
            case SWIPE: targetMode = CalibrationListener.CheckCardMode.SWIPE; break;
            case SWIPE_OR_INSERT: targetMode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT; break;
            case TAP: targetMode = CalibrationListener.CheckCardMode.TAP; break;
            case SWIPE_OR_TAP: targetMode = CalibrationListener.CheckCardMode.SWIPE_OR_TAP; break;
            case INSERT_OR_TAP: targetMode = CalibrationListener.CheckCardMode.INSERT_OR_TAP; break;
            case SWIPE_OR_INSERT_OR_TAP: targetMode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT_OR_TAP; break;
            case MANUAL_PAN_ENTRY: targetMode = CalibrationListener.CheckCardMode.MANUAL_PAN_ENTRY; break;
            // Any device mode outside the eight cases reaches this branch, so a non-null mode can
            // still map to null and callers must handle null in both situations.
            default: targetMode = null; break;
        }

        // The switch only assigns, so a null from the default branch and a null from an unmatched
        // case leave through this same return.
        return targetMode;
    }

    /**
     * Switches on the listener CheckCardMode and returns the BBDeviceController constant with the
     * same name; for example, SWIPE_OR_TAP becomes BBDeviceController.CheckCardMode.SWIPE_OR_TAP,
     * and passing that result to toLegacyCheckCardMode gives SWIPE_OR_TAP back.
     */
    protected static BBDeviceController.CheckCardMode fromLegacyCheckCardMode(CalibrationListener.CheckCardMode mode) {
        if (null == mode) { return null; }

        BBDeviceController.CheckCardMode targetMode = null;
        switch (mode) {
            case INSERT: targetMode = BBDeviceController.CheckCardMode.INSERT; break;
            case SWIPE: targetMode = BBDeviceController.CheckCardMode.SWIPE; break;
            case SWIPE_OR_INSERT: targetMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT; break;
            case TAP: targetMode = BBDeviceController.CheckCardMode.TAP; break;
            case SWIPE_OR_TAP: targetMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP; break;
            case INSERT_OR_TAP: targetMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP; break;
            case SWIPE_OR_INSERT_OR_TAP: targetMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP; break;
            case MANUAL_PAN_ENTRY: targetMode = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY; break;

            // Any listener mode other than the eight handled ones yields null here, which also
            // ends a round trip early.
            default: targetMode = null; break;
        }

        return targetMode;
    }

    /**
     * Like every fromLegacy method, this goes from CalibrationListener.CurrencyChar to
     * BBDeviceController.CurrencyCharacter, the same direction as fromLegacyTransactionKind and
     * fromLegacyEmvOption. Unlike the single-value mappers, it gives up on the whole array when
     * any element has no case and returns null instead of a partly filled array. An empty input
     * yields an empty array, not null.
     */
    protected static BBDeviceController.CurrencyCharacter[] fromLegacyCurrencyChars(final CalibrationListener.CurrencyChar[] chars) {
        // Only the array itself is checked for null; each element must be non-null, since
        // switching on a null element throws NullPointerException instead of returning.
        if (null == chars) { return null; }

        // The result has the same length as the input, so position i of a returned array always
        // matches position i of chars; for example, {DOLLAR, DOT} becomes
        // {CurrencyCharacter.DOLLAR, CurrencyCharacter.DOT}.
        BBDeviceController.CurrencyCharacter[] targetChars = new BBDeviceController.CurrencyCharacter[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // The cases cover the letters A through Z, the symbols DOT, SPACE and SLASH_AND_DOT,
            // and the named currency signs, each kept under its own name; their order in the
            // switch does not affect the result.
            switch (chars[i]) {
                case A: targetChars[i] = BBDeviceController.CurrencyCharacter.A; break;
                case B: targetChars[i] = BBDeviceController.CurrencyCharacter.B; break;
                case C: targetChars[i] = BBDeviceController.CurrencyCharacter.C; break;
                case D: targetChars[i] = BBDeviceController.CurrencyCharacter.D; break;
                case DIRHAM: targetChars[i] = BBDeviceController.CurrencyCharacter.DIRHAM; break;
                case DOLLAR: targetChars[i] = BBDeviceController.CurrencyCharacter.DOLLAR; break;
                case DOT: targetChars[i] = BBDeviceController.CurrencyCharacter.DOT; break;
                case E: targetChars[i] = BBDeviceController.CurrencyCharacter.E; break;
                case EURO: targetChars[i] = BBDeviceController.CurrencyCharacter.EURO; break;
                case F: targetChars[i] = BBDeviceController.CurrencyCharacter.F; break;
                case G: targetChars[i] = BBDeviceController.CurrencyCharacter.G; break;
                case H: targetChars[i] = BBDeviceController.CurrencyCharacter.H; break;
                case I: targetChars[i] = BBDeviceController.CurrencyCharacter.I; break;
                case J: targetChars[i] = BBDeviceController.CurrencyCharacter.J; break;
                case K: targetChars[i] = BBDeviceController.CurrencyCharacter.K; break;
                case L: targetChars[i] = BBDeviceController.CurrencyCharacter.L; break;
                case M: targetChars[i] = BBDeviceController.CurrencyCharacter.M; break;
                case N: targetChars[i] = BBDeviceController.CurrencyCharacter.N; break;
                case O: targetChars[i] = BBDeviceController.CurrencyCharacter.O; break;
                case P: targetChars[i] = BBDeviceController.CurrencyCharacter.P; break;
                case POUND: targetChars[i] = BBDeviceController.CurrencyCharacter.POUND; break;
                case Q: targetChars[i] = BBDeviceController.CurrencyCharacter.Q; break;
                case R: targetChars[i] = BBDeviceController.CurrencyCharacter.R; break;
                case RIYAL: targetChars[i] = BBDeviceController.CurrencyCharacter.RIYAL; break;
                case RIYAL_2: targetChars[i] = BBDeviceController.CurrencyCharacter.RIYAL_2; break;
                case RUPEE: targetChars[i] = BBDeviceController.CurrencyCharacter.RUPEE; break;
                case S: targetChars[i] = BBDeviceController.CurrencyCharacter.S; break;
                case SLASH_AND_DOT: targetChars[i] = BBDeviceController.CurrencyCharacter.SLASH_AND_DOT; break;
                case SPACE: targetChars[i] = BBDeviceController.CurrencyCharacter.SPACE; break;
                case T: targetChars[i] = BBDeviceController.CurrencyCharacter.T; break;
                case U: targetChars[i] = BBDeviceController.CurrencyCharacter.U; break;
                case V: targetChars[i] = BBDeviceController.CurrencyCharacter.V; break;
                case W: targetChars[i] = BBDeviceController.CurrencyCharacter.W; break;
                case WON: targetChars[i] = BBDeviceController.CurrencyCharacter.WON; break;
                case X: targetChars[i] = BBDeviceController.CurrencyCharacter.X; break;
                case Y: targetChars[i] = BBDeviceController.CurrencyCharacter.Y; break;
                case YEN: targetChars[i] = BBDeviceController.CurrencyCharacter.YEN; break;
                case YUAN: targetChars[i] = BBDeviceController.CurrencyCharacter.YUAN; break;
                case Z: targetChars[i] = BBDeviceController.CurrencyCharacter.Z; break;
                case NEW_SHEKEL: targetChars[i] = BBDeviceController.CurrencyCharacter.NEW_SHEKEL; break;

                // This return leaves the method from inside the loop, so no later element is
                // examined once one element has no case.
                default: return null;
            }
        }

        // This is reached only after every element matched a case, so a returned array never holds
        // null entries.
        return targetChars;
    }

    /**
     * This maps from the listener's TransactionKind to the device's
     * TransactionType. All nine kinds keep their names across the two enums.
     */
    protected static BBDeviceController.TransactionType fromLegacyTransactionKind(final CalibrationListener.TransactionKind kind) {
        if (null == kind) { return null; }

        BBDeviceController.TransactionType targetKind = null;
        // Each listener kind selects the device TransactionType of the same name; for example,
        // REFUND becomes BBDeviceController.TransactionType.REFUND.
        switch (kind) {
            case CASHBACK: targetKind = BBDeviceController.TransactionType.CASHBACK; break;
            case GOODS: targetKind = BBDeviceController.TransactionType.GOODS; break;
            case INQUIRY: targetKind = BBDeviceController.TransactionType.INQUIRY; break;
            case PAYMENT: targetKind = BBDeviceController.TransactionType.PAYMENT; break;
            case REFUND: targetKind = BBDeviceController.TransactionType.REFUND; break;
            case REVERSAL: targetKind = BBDeviceController.TransactionType.REVERSAL; break;
            case SERVICES: targetKind = BBDeviceController.TransactionType.SERVICES; break;
            case TRANSFER: targetKind = BBDeviceController.TransactionType.TRANSFER; break;
            case VOID: targetKind = BBDeviceController.TransactionType.VOID; break;
            // Only a listener kind outside the nine cases reaches this default. This class has no
            // mapper going the other way for this pair.
            default: targetKind = null; break;
        }

        return targetKind;
    }

    /**
     * Maps the listener's EmvStartOption to the device's EmvOption. The enum type names differ,
     * but the two handled constants, START and START_WITH_FORCE_ONLINE, keep their names.
     */
    protected static BBDeviceController.EmvOption fromLegacyEmvOption(CalibrationListener.EmvStartOption option) {
        if (null == option) { return null; }

        BBDeviceController.EmvOption targetOption = null;
        switch (option) {
            case START: targetOption = BBDeviceController.EmvOption.START; break;
            case START_WITH_FORCE_ONLINE: targetOption = BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE; break;
            // Any option other than the two handled ones yields null.
            default: targetOption = null; break;
        }

        return targetOption;
    }

    /**
     * Maps the device check-card result to the listener's, name for name, except for one renamed
     * constant.
     */
    protected static CalibrationListener.CheckCardResult toLegacyCheckCardResult(BBDeviceController.CheckCardResult result) {
        if (null == result) { return null; }

        CalibrationListener.CheckCardResult targetResult = null;
        switch (result) {
            case BAD_SWIPE: targetResult = CalibrationListener.CheckCardResult.BAD_SWIPE; break;
            case INSERTED_CARD: targetResult = CalibrationListener.CheckCardResult.INSERTED_CARD; break;
            case MAG_HEAD_FAIL: targetResult = CalibrationListener.CheckCardResult.MAG_HEAD_FAIL; break;
            // The device constant MSR maps to the listener constant MCR, so code comparing
            // listener values must test MCR.
            case MSR: targetResult = CalibrationListener.CheckCardResult.MCR; break;
            case NO_CARD: targetResult = CalibrationListener.CheckCardResult.NO_CARD; break;
            case NOT_ICC: targetResult = CalibrationListener.CheckCardResult.NOT_ICC; break;
            case TAP_CARD_DETECTED: targetResult = CalibrationListener.CheckCardResult.TAP_CARD_DETECTED; break;
            case USE_ICC_CARD: targetResult = CalibrationListener.CheckCardResult.USE_ICC_CARD; break;
            case MANUAL_PAN_ENTRY: targetResult = CalibrationListener.CheckCardResult.MANUAL_PAN_ENTRY; break;
            // Device results without a case, as well as null, come back as null.
            default: targetResult = null; break;
        }

        return targetResult;
    }

    /**
     * Carries each of the eighteen handled device transaction results to the listener constant of
     * the same name. CANCELED, TIMEOUT and CANCELED_OR_TIMEOUT stay three separate values and are
     * not merged.
     */
    protected static CalibrationListener.TransactionResult toLegacyTransactionResult(BBDeviceController.TransactionResult result) {
        if (null == result) { return null; }

        CalibrationListener.TransactionResult targetResult = null;
        switch (result) {
            case APPLICATION_BLOCKED: targetResult = CalibrationListener.TransactionResult.APPLICATION_BLOCKED; break;
            case APPROVED: targetResult = CalibrationListener.TransactionResult.APPROVED; break;
            case CANCELED_OR_TIMEOUT: targetResult = CalibrationListener.TransactionResult.CANCELED_OR_TIMEOUT; break;
            case CAPK_FAIL: targetResult = CalibrationListener.TransactionResult.CAPK_FAIL; break;
            case CARD_BLOCKED: targetResult = CalibrationListener.TransactionResult.CARD_BLOCKED; break;
            case CARD_NOT_SUPPORTED: targetResult = CalibrationListener.TransactionResult.CARD_NOT_SUPPORTED; break;
            case CONDITION_NOT_SATISFIED: targetResult = CalibrationListener.TransactionResult.CONDITION_NOT_SATISFIED; break;
            case DECLINED: targetResult = CalibrationListener.TransactionResult.DECLINED; break;
            case DEVICE_ERROR: targetResult = CalibrationListener.TransactionResult.DEVICE_ERROR; break;
            case ICC_CARD_REMOVED: targetResult = CalibrationListener.TransactionResult.ICC_CARD_REMOVED; break;
            case INVALID_ICC_DATA: targetResult = CalibrationListener.TransactionResult.INVALID_ICC_DATA; break;
            case MISSING_MANDATORY_DATA: targetResult = CalibrationListener.TransactionResult.MISSING_MANDATORY_DATA; break;
            case NOT_ICC: targetResult = CalibrationListener.TransactionResult.NOT_ICC; break;
            case NO_EMV_APPS: targetResult = CalibrationListener.TransactionResult.NO_EMV_APPS; break;
            case SELECT_APP_FAIL: targetResult = CalibrationListener.TransactionResult.SELECT_APP_FAIL; break;
            case TERMINATED: targetResult = CalibrationListener.TransactionResult.TERMINATED; break;
            case CANCELED: targetResult = CalibrationListener.TransactionResult.CANCELED; break;
            case TIMEOUT: targetResult = CalibrationListener.TransactionResult.TIMEOUT; break;
            // Any device result outside the eighteen cases yields null, so callers cannot tell an
            // unmapped result from a null one.
            default: targetResult = null; break;
        }

        return targetResult;
    }

    /**
     * Six PIN entry outcomes map by identical name. A caller that treats null as an error will see
     * it both for null input and for any unmapped outcome.
     */
    protected static CalibrationListener.PinEntryResult toLegacyPinEntryResult(BBDeviceController.PinEntryResult result) {
        if (null == result) { return null; }

        CalibrationListener.PinEntryResult targetResult = null;
        switch (result) {
            case BYPASS: targetResult = CalibrationListener.PinEntryResult.BYPASS; break;
            case CANCEL: targetResult = CalibrationListener.PinEntryResult.CANCEL; break;
            case ENTERED: targetResult = CalibrationListener.PinEntryResult.ENTERED; break;
            case INCORRECT_PIN: targetResult = CalibrationListener.PinEntryResult.INCORRECT_PIN; break;
            case TIMEOUT: targetResult = CalibrationListener.PinEntryResult.TIMEOUT; break;
            case WRONG_PIN_LENGTH: targetResult = CalibrationListener.PinEntryResult.WRONG_PIN_LENGTH; break;
            default: targetResult = null; break;
        }

        return targetResult;
    }

    /**
     * The five handled print outcomes map by identical name, from SUCCESS to the printer fault
     * states.
     */
    protected static CalibrationListener.PrintResult toLegacyPrintResult(BBDeviceController.PrintResult result) {
        if (null == result) { return null; }

        CalibrationListener.PrintResult targetResult = null;
        switch (result) {
            case NO_PAPER_OR_COVER_OPENED: targetResult = CalibrationListener.PrintResult.NO_PAPER_OR_COVER_OPENED; break;
            case OVERHEAT: targetResult = CalibrationListener.PrintResult.OVERHEAT; break;
            case PRINTER_ERROR: targetResult = CalibrationListener.PrintResult.PRINTER_ERROR; break;
            case SUCCESS: targetResult = CalibrationListener.PrintResult.SUCCESS; break;
            case WRONG_PRINTER_COMMAND: targetResult = CalibrationListener.PrintResult.WRONG_PRINTER_COMMAND; break;
            // Any other device print result yields null.
            default: targetResult = null; break;
        }

        return targetResult;
    }

    /**
     * Maps the device TerminalSettingStatus to the listener's SettingStatus, whose constants are
     * partly renamed. The mapping stays one to one, so each listener value here comes from exactly
     * one device value.
     */
    protected static CalibrationListener.SettingStatus toLegacyTerminalSettingStatus(BBDeviceController.TerminalSettingStatus status) {
        if (null == status) { return null; }

        CalibrationListener.SettingStatus targetStatus = null;
        switch (status) {
            // LENGTH_INCORRECT becomes INVALID_LENGTH. Further down, TLV_INCORRECT becomes
            // INVALID_TLV_FORMAT and BOOTLOADER_NOT_SUPPORT becomes BOOTLOADER_NOT_SUPPORTED; the
            // other six cases keep their names.
            case LENGTH_INCORRECT: targetStatus = CalibrationListener.SettingStatus.INVALID_LENGTH; break;
            case SUCCESS: targetStatus = CalibrationListener.SettingStatus.SUCCESS; break;
            case TAG_NOT_FOUND: targetStatus = CalibrationListener.SettingStatus.TAG_NOT_FOUND; break;
            case TLV_INCORRECT: targetStatus = CalibrationListener.SettingStatus.INVALID_TLV_FORMAT; break;
            case BOOTLOADER_NOT_SUPPORT: targetStatus = CalibrationListener.SettingStatus.BOOTLOADER_NOT_SUPPORTED; break;
            case TAG_NOT_ALLOWED_TO_ACCESS: targetStatus = CalibrationListener.SettingStatus.TAG_NOT_ALLOWED_TO_ACCESS; break;
            case USER_DEFINED_DATA_NOT_ENALBLED: targetStatus = CalibrationListener.SettingStatus.USER_DEFINED_DATA_NOT_ENALBLED; break;
            case TAG_NOT_WRITTEN_CORRECTLY: targetStatus = CalibrationListener.SettingStatus.TAG_NOT_WRITTEN_CORRECTLY; break;
            case INVALID_VALUE: targetStatus = CalibrationListener.SettingStatus.INVALID_VALUE; break;

            // Any device status without a case yields null, not SUCCESS or another fallback.
            default: targetStatus = null; break;
        }

        return targetStatus;
    }

    /**
     * Five phone entry outcomes map by identical name, with the same cases as the PIN mapper
     * except that WRONG_LENGTH replaces WRONG_PIN_LENGTH and there is no INCORRECT_PIN.
     */
    protected static CalibrationListener.PhoneEntryResult toLegacyPhoneEntryResult(BBDeviceController.PhoneEntryResult result) {
        if (null == result) { return null; }

        CalibrationListener.PhoneEntryResult targetResult = null;
        switch (result) {
            case BYPASS: targetResult = CalibrationListener.PhoneEntryResult.BYPASS; break;
            case CANCEL: targetResult = CalibrationListener.PhoneEntryResult.CANCEL; break;
            case ENTERED: targetResult = CalibrationListener.PhoneEntryResult.ENTERED; break;
            case TIMEOUT: targetResult = CalibrationListener.PhoneEntryResult.TIMEOUT; break;
            case WRONG_LENGTH: targetResult = CalibrationListener.PhoneEntryResult.WRONG_LENGTH; break;
            // Any other device outcome yields null.
            default: targetResult = null; break;
        }

        return targetResult;
    }

    /**
     * Thirty device display texts map to listener texts; twenty-eight keep their names and two are
     * renamed.
     */
    protected static CalibrationListener.DisplayText toLegacyDisplayMessage(BBDeviceController.DisplayText message) {
        if (null == message) { return null; }

        CalibrationListener.DisplayText targetMessage = null;
        switch (message) {
            case APPROVED: targetMessage = CalibrationListener.DisplayText.APPROVED; break;
            case APPROVED_PLEASE_SIGN: targetMessage = CalibrationListener.DisplayText.APPROVED_PLEASE_SIGN; break;
            case AUTHORISING: targetMessage = CalibrationListener.DisplayText.AUTHORISING; break;
            case CALL_YOUR_BANK: targetMessage = CalibrationListener.DisplayText.CALL_YOUR_BANK; break;
            case DECLINED: targetMessage = CalibrationListener.DisplayText.DECLINED; break;
            case ENTER_AMOUNT: targetMessage = CalibrationListener.DisplayText.ENTER_AMOUNT; break;
            case ENTER_PIN: targetMessage = CalibrationListener.DisplayText.ENTER_PIN; break;
            case INCORRECT_PIN: targetMessage = CalibrationListener.DisplayText.INCORRECT_PIN; break;
            case INSERT_CARD: targetMessage = CalibrationListener.DisplayText.INSERT_CARD; break;
            case INSERT_OR_SWIPE_CARD: targetMessage = CalibrationListener.DisplayText.INSERT_OR_SWIPE_CARD; break;
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD: targetMessage = CalibrationListener.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD; break;
            // PRESENT_CARD maps to the listener's INSERT_OR_TAP_CARD, so a listener checking for
            // that constant receives it when the device reports PRESENT_CARD.
            case PRESENT_CARD: targetMessage = CalibrationListener.DisplayText.INSERT_OR_TAP_CARD; break;
            case LAST_PIN_TRY: targetMessage = CalibrationListener.DisplayText.LAST_PIN_TRY; break;
            case MULTIPLE_CARDS_DETECTED: targetMessage = CalibrationListener.DisplayText.MULTIPLE_CARDS_DETECTED; break;
            case NOT_ACCEPTED: targetMessage = CalibrationListener.DisplayText.NOT_ACCEPTED; break;
            case PIN_OK: targetMessage = CalibrationListener.DisplayText.PIN_OK; break;
            case PLEASE_WAIT: targetMessage = CalibrationListener.DisplayText.PLEASE_WAIT; break;
            case PROCESSING: targetMessage = CalibrationListener.DisplayText.PROCESSING; break;
            case REFER_TO_YOUR_PAYMENT_DEVICE: targetMessage = CalibrationListener.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE; break;
            case REMOVE_CARD: targetMessage = CalibrationListener.DisplayText.REMOVE_CARD; break;
            case SELECT_ACCOUNT: targetMessage = CalibrationListener.DisplayText.SELECT_ACCOUNT; break;
            // PRESENT_CARD_AGAIN likewise maps to the listener's TAP_CARD_AGAIN, keeping the two
            // renamed display texts distinct.
            case PRESENT_CARD_AGAIN: targetMessage = CalibrationListener.DisplayText.TAP_CARD_AGAIN; break;
            case TRANSACTION_TERMINATED: targetMessage = CalibrationListener.DisplayText.TRANSACTION_TERMINATED; break;
            case TRY_AGAIN: targetMessage = CalibrationListener.DisplayText.TRY_AGAIN; break;
            case USE_MAG_STRIPE: targetMessage = CalibrationListener.DisplayText.USE_MAG_STRIPE; break;
            case TIMEOUT: targetMessage = CalibrationListener.DisplayText.TIMEOUT; break;
            case APPLICATION_EXPIRED: targetMessage = CalibrationListener.DisplayText.APPLICATION_EXPIRED; break;
            case FINAL_CONFIRM: targetMessage = CalibrationListener.DisplayText.FINAL_CONFIRM; break;
            case SHOW_THANK_YOU: targetMessage = CalibrationListener.DisplayText.SHOW_THANK_YOU; break;
            case PIN_TRY_LIMIT_EXCEEDED: targetMessage = CalibrationListener.DisplayText.PIN_TRY_LIMIT_EXCEEDED; break;
            // Any device display text outside the thirty cases yields null, so callers must not
            // assume every device message has a listener message.
            default: targetMessage = null; break;
        }

        return targetMessage;
    }

    /**
     * Takes and returns BatteryStatus values. Only CRITICALLY_LOW and LOW have cases, and any
     * other device status returns null.
     */
    protected static CalibrationListener.BatteryStatus toLegacyBatteryLevel(BBDeviceController.BatteryStatus batteryStatus) {
        if (null == batteryStatus) { return null; }

        CalibrationListener.BatteryStatus targetStatus = null;
        switch (batteryStatus) {
            case CRITICALLY_LOW: targetStatus = CalibrationListener.BatteryStatus.CRITICALLY_LOW; break;
            case LOW: targetStatus = CalibrationListener.BatteryStatus.LOW; break;
            default: targetStatus = null; break;
        }

        return targetStatus;
    }

    /**
     * Maps device errors to listener errors mostly by name, but not one to one. Four device
     * constants end in INPUT_INVALID, so that listener value cannot be traced back to a single
     * device error.
     */
    protected static CalibrationListener.Error toLegacyErrorCode(BBDeviceController.Error error) {
        if (null == error) { return null; }

        CalibrationListener.Error targetError = null;
        switch (error) {
            case BTV4_NOT_SUPPORTED: targetError = CalibrationListener.Error.BTV4_NOT_SUPPORTED; break;
            // CASHBACK_NOT_SUPPORTED is reported as INPUT_INVALID, the same value as the three
            // input errors below; for example, a cashback refusal and an out-of-range value look
            // identical after mapping.
            case CASHBACK_NOT_SUPPORTED: targetError = CalibrationListener.Error.INPUT_INVALID; break;
            case CMD_NOT_AVAILABLE: targetError = CalibrationListener.Error.CMD_NOT_AVAILABLE; break;
            case COMM_ERROR: targetError = CalibrationListener.Error.COMM_ERROR; break;
            case COMM_LINK_UNINITIALIZED: targetError = CalibrationListener.Error.COMM_LINK_UNINITIALIZED; break;
            case CRC_ERROR: targetError = CalibrationListener.Error.CRC_ERROR; break;
            case DEVICE_BUSY: targetError = CalibrationListener.Error.DEVICE_BUSY; break;
            case FAIL_TO_START_AUDIO: targetError = CalibrationListener.Error.FAIL_TO_START_AUDIO; break;
            // FAIL_TO_START_BT maps to the listener's FAIL_TO_START_BTV2, while BTV4_NOT_SUPPORTED
            // above keeps its name.
            case FAIL_TO_START_BT: targetError = CalibrationListener.Error.FAIL_TO_START_BTV2; break;
            case FAIL_TO_START_SERIAL: targetError = CalibrationListener.Error.FAIL_TO_START_SERIAL; break;
            case INPUT_INVALID: targetError = CalibrationListener.Error.INPUT_INVALID; break;
            // INPUT_INVALID_FORMAT and, on the next line, INPUT_OUT_OF_RANGE both collapse into
            // INPUT_INVALID.
            case INPUT_INVALID_FORMAT: targetError = CalibrationListener.Error.INPUT_INVALID; break;
            case INPUT_OUT_OF_RANGE: targetError = CalibrationListener.Error.INPUT_INVALID; break;
            // The longer device constant maps to the listener's INVALID_FUNCTION_IN_CURRENT_MODE.
            case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE: targetError = CalibrationListener.Error.INVALID_FUNCTION_IN_CURRENT_MODE; break;
            case TIMEOUT: targetError = CalibrationListener.Error.TIMEOUT; break;
            case UNKNOWN: targetError = CalibrationListener.Error.UNKNOWN; break;
            // Device errors without a case yield null rather than UNKNOWN; only the device UNKNOWN
            // constant maps to the listener UNKNOWN.
            default: targetError = null; break;
        }

        return targetError;
    }

    /**
     * Only KEYPAD and PHONE are handled, each mapping to the listener constant of the same name;
     * any other source, and null, returns null.
     */
    protected static CalibrationListener.PinEntrySource toLegacyPinEntrySource(BBDeviceController.PinEntrySource source) {
        if (null == source) { return null; }

        CalibrationListener.PinEntrySource targetSource = null;
        switch (source) {
            case KEYPAD: targetSource = CalibrationListener.PinEntrySource.KEYPAD; break;
            case PHONE: targetSource = CalibrationListener.PinEntrySource.PHONE; break;
            default: targetSource = null; break;
        }

        return targetSource;
    }
}
