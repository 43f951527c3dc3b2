/*
 * Plain enumeration with no fields; ordinals follow the declaration order.
 */
package com.rennetix.lib;

/**
 * The screen that is showing, one per server request.
 */
public enum ActivityType {
    HAND_SHAKE, LOGIN, SALE, CAPTURE_SIGNATURE, EMAIL, RECEIPT, TRANSACTION_RECEIPT, PRE_AUTH,
    SALE_COMPLETE_LIST, SALE_COMPLETE, SMS, REFUND, RESET_PIN, VOID_LIST, VOID, SETTLEMENT, HISTORY
}
