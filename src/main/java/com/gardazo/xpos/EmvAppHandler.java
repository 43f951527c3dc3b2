/*
 * Declares the one abstract method a chip trade step implements; amount, trade type, terminal
 * time, currency code and cashback arrive as text, along with the channel to talk over.
 */
package com.gardazo.xpos;

/**
 * The chip (EMV) step that Service hands a trade to once the amount is set. Service only names
 * it: its emvTrader field is set by no code, and the step is reached only from a status that
 * nothing raises. The EMV flow itself stands in DoEmvApp (QPOSService side).
 */
public abstract class EmvAppHandler {
	protected abstract void startEmvTrade(String tradeAmount, String tradeType, String terminalTime,
			String currencyCode, ChannelBase pos, String cashbackAmount);
}
