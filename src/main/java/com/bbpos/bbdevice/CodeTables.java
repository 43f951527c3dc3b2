/*
 * Builds currencyCharacterCodes once, at class load, by copying every entry of
 * CurrencySymbols.currencyBytes under the BBDeviceController.CurrencyCharacter of the same name.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.CurrencySymbols;

import java.util.Hashtable;

/**
 * The bytes each currency character is drawn with on the reader's display, keyed by the public
 * CurrencyCharacter (the same glyphs the core keeps per CurrencyChar).
 */
class CodeTables {
	protected static final Hashtable<BBDeviceController.CurrencyCharacter, byte[]> currencyCharacterCodes = new Hashtable<BBDeviceController.CurrencyCharacter, byte[]>();

	static {
		for (CalibrationListener.CurrencyChar c : CurrencySymbols.currencyBytes.keySet()) {
			// valueOf throws IllegalArgumentException for a name that has no matching constant,
			// which would fail this class's initialization.
			currencyCharacterCodes.put(BBDeviceController.CurrencyCharacter.valueOf(c.name()), CurrencySymbols.currencyBytes.get(c));
		}
	}
}
