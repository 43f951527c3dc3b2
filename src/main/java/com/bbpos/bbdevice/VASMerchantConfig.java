/*
 * A plain holder whose public fields the caller fills in directly; nothing here checks them.
 */
package com.bbpos.bbdevice;

/**
 * One VAS merchant entry of startVasTransaction's "vasMerchantConfigs" list: protocol mode,
 * merchant ID, and the optional URL (required in URL mode) and filter.
 */
public class VASMerchantConfig {
	public BBDeviceController.VASProtocolMode protocolMode;
	public String merchantID;
	public String url;
	public String filter;
}
