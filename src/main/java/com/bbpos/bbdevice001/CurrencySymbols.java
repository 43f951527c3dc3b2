/*
 * Holds a fixed lookup table from CalibrationListener.CurrencyChar values to 16-byte arrays. The
 * static initializer fills it once, when the class is first initialized. Letters A to Z and a set
 * of currency and punctuation characters each get one entry.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Various currency symbols and their bytes
 * 
 */
public class CurrencySymbols {
	/**
	 * Shared by every reader because it is static. Hashtable.get returns null for a CurrencyChar
	 * with no entry, and Hashtable rejects null keys and values. The stored arrays are returned by
	 * reference, so writing into one changes it for all later lookups.
	 */
	public final static Hashtable<CalibrationListener.CurrencyChar, byte[]> currencyBytes = new Hashtable<CalibrationListener.CurrencyChar, byte[]>();

	static {
		// Java bytes are signed, so values above 127 are written as negatives. For example, -32
		// here is the unsigned value 224 and -4 is 252. Every array in this table has exactly 16
		// elements.
		currencyBytes.put(CalibrationListener.CurrencyChar.A, new byte[]{0, 0, -32, 63, 16, 2, 8, 2, 4, 2, 4, 2, -4, 63, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.B, new byte[]{0, 0, -4, 63, -124, 32, -124, 32, -124, 32, -124, 32, 120, 31, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.C, new byte[]{0, 0, -16, 15, 8, 16, 4, 32, 4, 32, 4, 32, 8, 16, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.D, new byte[]{0, 0, -4, 63, 4, 32, 4, 32, 4, 32, 4, 32, -8, 31, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.E, new byte[]{0, 0, -4, 63, -124, 32, -124, 32, -124, 32, -124, 32, 4, 32, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.F, new byte[]{0, 0, -4, 63, -124, 0, -124, 0, -124, 0, -124, 0, 4, 0, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.G, new byte[]{0, 0, -8, 31, 4, 32, 4, 32, 4, 34, 4, 34, 8, 30, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.H, new byte[]{0, 0, -4, 63, -128, 0, -128, 0, -128, 0, -128, 0, -4, 63, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.I, new byte[]{0, 0, 4, 32, 4, 32, 4, 32, -4, 63, 4, 32, 4, 32, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.J, new byte[]{0, 0, 0, 24, 4, 32, 4, 32, 4, 32, 4, 32, -4, 31, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.K, new byte[]{0, 0, -4, 63, -128, 1, 96, 1, 16, 2, 8, 4, 4, 56, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.L, new byte[]{0, 0, -4, 63, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.M, new byte[]{0, 0, -4, 63, 8, 0, 16, 0, 16, 0, 8, 0, -4, 63, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.N, new byte[]{0, 0, -4, 63, 32, 0, 64, 0, -128, 0, 0, 1, -4, 63, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.O, new byte[]{0, 0, -8, 31, 4, 32, 4, 32, 4, 32, 4, 32, -8, 31, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.P, new byte[]{0, 0, -4, 63, -124, 0, -124, 0, -124, 0, -124, 0, 120, 0, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.Q, new byte[]{0, 0, -8, 31, 4, 16, 4, 16, 4, 16, 4, 16, -8, 47, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.R, new byte[]{0, 0, -4, 63, 4, 1, 4, 1, 4, 3, 4, 5, -8, 56, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.S, new byte[]{0, 0, 120, 16, -124, 32, -124, 32, -124, 32, -124, 32, 8, 31, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.T, new byte[]{0, 0, 4, 0, 4, 0, 4, 0, -4, 63, 4, 0, 4, 0, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.U, new byte[]{0, 0, -4, 63, 0, 32, 0, 32, 0, 32, 0, 32, -4, 63, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.V, new byte[]{0, 0, -4, 15, 0, 16, 0, 32, 0, 32, 0, 16, -4, 15, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.W, new byte[]{0, 0, -4, 63, 0, 32, 0, 60, 0, 32, 0, 32, -4, 31, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.X, new byte[]{0, 0, 60, 60, 64, 2, -128, 0, 0, 1, 64, 2, 60, 60, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.Y, new byte[]{0, 0, 60, 0, 64, 0, -128, 0, -128, 63, 64, 0, 60, 0, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.Z, new byte[]{0, 0, 4, 60, 4, 34, 4, 33, -124, 32, 68, 32, 60, 32, 0, 0});
		// The non-letter entries follow the same 16-byte length as the letters. A few of them,
		// such as WON, DIRHAM, EURO and NEW_SHEKEL, have nonzero values in their first or last
		// byte pair, unlike the letter entries.
		currencyBytes.put(CalibrationListener.CurrencyChar.RUPEE, new byte[]{0, 0, 54, 3, 54, 15, -66, 61, -2, -15, -10, -64, 54, 0, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.YEN, new byte[]{0, 0, 28, 5, 96, 5, -128, 63, -128, 63, 96, 5, 28, 5, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.POUND, new byte[]{0, 0, 0, 97, -8, 127, -4, 95, 12, 65, 12, 65, 24, 64, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.EURO, new byte[]{0, 0, 64, 1, -8, 31, -4, 63, 68, 33, 68, 33, 76, 48, 24, 24});
		currencyBytes.put(CalibrationListener.CurrencyChar.WON, new byte[]{-128, 2, -8, 15, -128, 18, -8, 15, -128, 18, -8, 15, -128, 2, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.DIRHAM, new byte[]{-2, 103, 0, 0, 0, 16, 0, 0, 48, 8, 96, 8, -64, 8, -128, 7});
		currencyBytes.put(CalibrationListener.CurrencyChar.RIYAL, new byte[]{0, 0, 0, 14, 0, 24, 0, 16, 0, 16, 0, 24, -4, 15, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.RIYAL_2, new byte[]{-4, 79, 0, 24, 0, 80, 0, 24, 0, 78, 0, 96, 0, 60, 0, 0});
		currencyBytes.put(CalibrationListener.CurrencyChar.DOLLAR, new byte[]{0, 0, 112, 8, -120, 16, -4, 63, -120, 16, 16, 15, 0, 0, 0, 0});
		// new byte[16] is zero-filled by Java, which gives a 16-byte entry of zeros without
		// writing the values out.
		currencyBytes.put(CalibrationListener.CurrencyChar.SPACE, new byte[16]);
		currencyBytes.put(CalibrationListener.CurrencyChar.SLASH_AND_DOT, new byte[]{0, 0, 0, 48, 0, 12, 0, 3, -64, 0, 48, 48, 12, 48, 0, 0});
		// Putting a key that already has an entry replaces the earlier array, so each CurrencyChar
		// here appears only once.
		currencyBytes.put(CalibrationListener.CurrencyChar.DOT, new byte[]{0, 0, 0, 48, 0, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});

		// Holds the same 16 values as the YEN entry but as a separate array object, so changing
		// one does not affect the other.
		currencyBytes.put(CalibrationListener.CurrencyChar.YUAN, new byte[]{0, 0, 28, 5, 96, 5, -128, 63, -128, 63, 96, 5, 28, 5, 0, 0});
		// Last entry filled in the static block. Any CurrencyChar not put here has no entry in the
		// table.
		currencyBytes.put(CalibrationListener.CurrencyChar.NEW_SHEKEL, new byte[]{0, 0, -8, 31, 8, 0, -24, 31, 8, 16, -8, 23, 0, 16, -8, 31});
	}
}
