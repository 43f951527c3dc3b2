package com.gardazo.xpos;

/**
 * for MAC algorithm
 */
enum MacAlgorithm {
    /**
     * Order fixes ordinal values; append new algorithms rather than insert them.
     */
    MAC_KEY_ENCRYPT,
    MAC_UNIONPAY_DOUBLE,
    MAC_UNIONPAY_SINGLE
}
