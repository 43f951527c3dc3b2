/*
 * Translates enum values between the PaymentEventHandler types and the BBDeviceController types,
 * one direction per method: currency character codes go from the handler side to the controller,
 * and terminal-setting statuses come back from the controller to the handler side. Both methods
 * are static and keep no state, so they can be called in any order and each result depends only on
 * its argument. Each mapping is written out case by case rather than by matching names, because
 * some constant names differ between the two sides. A null input gives null, and an input with no
 * matching case also ends in null.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

/**
 * A class that helps in the conversion between the BBDeviceController's enum and the PaymentEventHandler's enum
 */
final class EnumSwitchMaps {
    
    /**
     * Converts a PaymentEventHandler.CurrencyCharacterCode enum array to a BBDeviceController.CurrencyCharacter enum array
     * 
     * @param currencyCharacterCodes an array of PaymentEventHandler.CurrencyCharacterCode enum
     * @return an array BBDeviceController.CurrencyCharacter enum
     */
    protected static BBDeviceController.CurrencyCharacter[] toCurrencyCharacters(PaymentEventHandler.CurrencyCharacterCode[] currencyCharacterCodes) {
        // A null array gives null, but an empty array is not rejected: it skips the loop and comes
        // back as a new empty array of length 0.
        if (currencyCharacterCodes == null) {
            return null;
        }
        
        // The result has the same length as the input, and slot i holds the match for input slot
        // i, so order is kept; for example {A, EURO, DOT} becomes the controller's {A, EURO, DOT}
        // in the same three positions.
        BBDeviceController.CurrencyCharacter[] currencyCharacters = new BBDeviceController.CurrencyCharacter[currencyCharacterCodes.length];
        for (int i = 0; i < currencyCharacterCodes.length; i++) {
            // Only the array itself is checked for null. A Java switch on an enum reads the value
            // first, so a null element throws a NullPointerException here instead of returning
            // null.
            switch (currencyCharacterCodes[i]) {
                case A:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.A;
                    break;
                case B:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.B;
                    break;
                case C:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.C;
                    break;
                case D:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.D;
                    break;
                case E:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.E;
                    break;
                case F:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.F;
                    break;
                case G:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.G;
                    break;
                case H:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.H;
                    break;
                case I:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.I;
                    break;
                case J:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.J;
                    break;
                case K:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.K;
                    break;
                case L:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.L;
                    break;
                case M:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.M;
                    break;
                // The handler constant is the lowercase n while the controller constant is N.
                // Name-based conversion such as valueOf would miss this pair, so it must stay as
                // its own case.
                case n:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.N;
                    break;
                case O:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.O;
                    break;
                case P:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.P;
                    break;
                case Q:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.Q;
                    break;
                case R:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.R;
                    break;
                case S:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.S;
                    break;
                case T:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.T;
                    break;
                case U:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.U;
                    break;
                case V:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.V;
                    break;
                case W:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.W;
                    break;
                case X:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.X;
                    break;
                case Y:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.Y;
                    break;
                case Z:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.Z;
                    break;
                case RUPEE:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.RUPEE;
                    break;
                case YEN:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.YEN;
                    break;
                case POUND:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.POUND;
                    break;
                case EURO:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.EURO;
                    break;
                case WON:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.WON;
                    break;
                case DIRHAM:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.DIRHAM;
                    break;
                case RIYAL:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.RIYAL;
                    break;
                case RIYAL_2:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.RIYAL_2;
                    break;
                case DOLLAR:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.DOLLAR;
                    break;
                case SPACE:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.SPACE;
                    break;
                case SLASH_AND_DOT:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.SLASH_AND_DOT;
                    break;
                case DOT:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.DOT;
                    break;
                case YUAN:
                    currencyCharacters[i] = BBDeviceController.CurrencyCharacter.YUAN;
                    break;
                // One code with no case throws away the whole partly filled array. For example, if
                // a constant were added to CurrencyCharacterCode without a case here, the input
                // {A, thatConstant} would fill slot 0 and then return null. Any new constant
                // therefore needs its own case above.
                default:
                    return null;
            }
        }
        // Reached only when every element matched a case, so every slot of the returned array is
        // filled.
        return currencyCharacters;
    }
    
    /**
     * Converts a BBDeviceController.TerminalSettingStatus enum to a PaymentEventHandler.TerminalSettingResult enum
     * 
     * @param terminalSettingStatus a BBDeviceController.TerminalSettingStatus enum
     * @return a PaymentEventHandler.TerminalSettingResult enum
     */
    protected static PaymentEventHandler.TerminalSettingResult toTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
        // A null status gives null, which the caller cannot tell apart from a status that has no
        // case below.
        if (terminalSettingStatus == null) {
            return null;
        }
        
        // There is no default branch, so a status not listed below leaves this null and the method
        // returns null for it.
        PaymentEventHandler.TerminalSettingResult terminalSettingResult = null;
        switch (terminalSettingStatus) {
            case SUCCESS:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.TAG_NOT_FOUND;
                break;
            // Three pairs change name across the mapping: LENGTH_INCORRECT becomes INVALID_LENGTH,
            // TLV_INCORRECT becomes INVALID_TLV_FORMAT, and BOOTLOADER_NOT_SUPPORT becomes
            // BOOTLOADER_NOT_SUPPORTED. The other listed statuses keep the same constant name on
            // both sides.
            case LENGTH_INCORRECT:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.INVALID_LENGTH;
                break;
            case TLV_INCORRECT:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.INVALID_TLV_FORMAT;
                break;
            case BOOTLOADER_NOT_SUPPORT:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
                break;
            case TAG_NOT_ALLOWED_TO_ACCESS:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
                break;
            case USER_DEFINED_DATA_NOT_ENALBLED:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
                break; 
            case TAG_NOT_WRITTEN_CORRECTLY:
                terminalSettingResult = PaymentEventHandler.TerminalSettingResult.TAG_NOT_WRITTEN_CORRECTLY;
                break;
        }
        // The result is null for null input or for any status with no case, and otherwise it is
        // the matching handler-side value.
        return terminalSettingResult;
    }
}
