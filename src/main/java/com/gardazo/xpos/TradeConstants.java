/*
 * Holds protected static values shared by the package: six four-digit string codes, integer status
 * and result values, and one mutable trade state that starts as WAITING.
 */
package com.gardazo.xpos;

public class TradeConstants {
    /**
     * The codes are zero-padded strings, so compare them as strings, for example with equals,
     * since "0002" and "2" differ.
     */
    protected static final String CODE_A = "0002";
    protected static final String CODE_B = "0007";
    protected static final String CODE_C = "0008";
    protected static final String CODE_D = "0018";
    protected static final String CODE_E = "0020";
    protected static final String CODE_F = "0000";

    /**
     * Shared static state across all users of this class, not per trade.
     */
    protected static DoEmvApp.EmvTradeState currentState = DoEmvApp.EmvTradeState.WAITING;

    protected static final int STATUS_3 = 3;
    protected static final int STATUS_4 = 4;
    protected static final int STATUS_5 = 5;
    protected static final int STATUS_6 = 6;

    /**
     * Results 160 to 163 lie outside the status range 3 to 17, so no result equals a status.
     */
    protected static final int RESULT_160 = 160;
    protected static final int RESULT_161 = 161;

    protected static final int STATUS_7 = 7;

    protected static final int RESULT_162 = 162;
    protected static final int RESULT_163 = 163;

    protected static final int STATUS_8 = 8;

    protected static final int STATUS_10 = 10;

    protected static final int STATUS_9 = 9;

    protected static final int STATUS_15 = 15;

    /**
     * Both constants hold 16; code comparing against either matches the same value.
     */
    protected static final int STATUS_16A = 16;
    protected static final int STATUS_16B = 16;

    protected static final int STATUS_17 = 17;

}
