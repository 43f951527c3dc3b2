/*
 * A plain holder with public mutable string fields and the default constructor. Every field is
 * null until it is set.
 */
package com.bbpos.codec;

/**
 * One CAPK record of the codec API: location, RID, key index, key size, modulus, exponent,
 * expiry date and checksum, each as a hex string.
 */
public class Capk {
	public String location;
	public String rid;
	public String index;
	public String size;
	public String modulus;
	public String exponent;
	public String expiryDate;
	public String checksum;
}
