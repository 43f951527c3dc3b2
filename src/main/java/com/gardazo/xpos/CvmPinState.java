/*
 * Shares a single EMV PIN state across threads through one volatile static field.
 */
package com.gardazo.xpos;

/**
 * Where the cardholder's answer to a PIN request stands: sendCvmPin sets it to SET or CANCEL, the
 * EMV flow reads it when the reader asks for the PIN and puts it back to WAITING.
 */
public class CvmPinState {
    protected static volatile DoEmvApp.EmvTradeState tradeState = DoEmvApp.EmvTradeState.WAITING;
}
