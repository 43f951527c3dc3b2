package com.bbpos.bbdevice001;

/**
 * One CAPK record as the device lists it: location id, RID, key index, key, expiry and checksum.
 */
public class DeviceRecord {
	public String id;
	public String rid;
	public String index;
	public String size;
	public String modulus;
	public String exponent;
	public String expiryDate;
	public String checksum;
}
