/* Stand-in for the host payment framework ("elvevo core"): the messages a plug-in has the host show, only those the plug-in names. */
package com.elvevo.core.common.enums;

public enum CoreMessage {
    CARD_ERROR,
    CARD_INSERT_SWIPE,
    CARD_REQUIRES_CHIP_READ,
    CARD_SWIPE_DETECTED,
    DEVICE_INITIALISING,
    DEVICE_NOT_CONNECTED,
    ENTER_PIN,
    REINSERT_OR_SWIPE,
    SCAN_STARTED,
    SWIPE_AGAIN_PLEASE,
    // The reader's own prompts, which the plug-in passes on by name (QPOSService.Display).
    TRY_ANOTHER_INTERFACE,
    PLEASE_WAIT,
    REMOVE_CARD,
    CLEAR_DISPLAY_MSG,
    PROCESSING,
    PIN_OK,
    TRANSACTION_TERMINATED,
    INPUT_PIN_ING,
    MAG_TO_ICC_TRADE,
    INPUT_OFFLINE_PIN_ONLY,
    CARD_REMOVED,
    MSR_DATA_READY,
    INPUT_LAST_OFFLINE_PIN,
    INPUT_NEW_PIN,
    NFC_CLOSRD,
    NOT_ALLOWED_LOW_TRADE,
    PLEASE_SECOND_TAP,
    PlEASE_TAP_CARD_AGAIN
}
