package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Various currency symbols and their bytes
 * 
 */
class CurrencySymbols {
	protected final static Hashtable<CalibrationListener.CurrencyChar, byte[]> currencyBytes = new Hashtable<CalibrationListener.CurrencyChar, byte[]>();

	static {
		currencyBytes.put(CalibrationListener.CurrencyChar.A, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.B, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.C, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.D, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.E, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.F, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.G, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.H, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.I, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.J, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.K, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.L, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.M, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.N, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.o, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.P, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.Q, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.R, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.S, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.T, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.U, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.V, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.W, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.X, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.Y, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.Z, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.RUPEE, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.YEN, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.POUND, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.EURO, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.WON, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.DIRHAM, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.RIYAL, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.RIYAL_2, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.DOLLAR, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.SPACE, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.SLASH_AND_DOT, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.DOT, new byte[] {});

		currencyBytes.put(CalibrationListener.CurrencyChar.YUAN, new byte[] {});
		currencyBytes.put(CalibrationListener.CurrencyChar.NEW_SHEKEL, new byte[] {});
	}
}
