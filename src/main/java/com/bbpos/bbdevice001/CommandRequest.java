/*
 * Plain holder for one key's fields as hex strings; nothing here checks them, so callers must fill
 * every field.
 */
package com.bbpos.bbdevice001;

/**
 * One CAPK as the command layer loads it into the device (setCapkData): RID, key index, hash
 * and algorithm indicators, modulus, exponent and checksum, all hex.
 */
public class CommandRequest {
	public String rid;
	public String caPublicKeyIndex;
	public String hashIndicator;
	public String algorithmIndicator;
	public String modulus;
	public String exponent;
	public String checksum;
}
