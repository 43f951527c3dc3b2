/*
 * Declares the callback interface for key exchange, master key injection and integrity check
 * results. Each callback reports success, and the first two also pass a string table.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Key exchange results: a BBDeviceControllerListener that also implements KeyExchangeListener
 * receives them.
 */
public class KeyExchange {

	public interface KeyExchangeListener {
		void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnIntegrityCheckResult(boolean isSuccess);
	}
}
