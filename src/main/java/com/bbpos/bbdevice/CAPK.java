/*
 * A plain holder of seven public String fields with no logic; each is null until a caller sets it.
 */
package com.bbpos.bbdevice;

/**
 * A certification authority public key as the reader stores it: its location in the reader's
 * table, RID, key index, key size, modulus, exponent and SHA-1 checksum, all hex.
 */
public class CAPK {
	public String location;
	public String rid;
	public String index;
	public String size;
	public String modulus;
	public String exponent;
	public String checksum;
}
