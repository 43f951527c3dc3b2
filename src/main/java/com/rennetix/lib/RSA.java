/*
 * Generates one shared 2048-bit RSA key pair on first use and offers raw modular exponentiation on
 * BigIntegers. The first getInstance call builds the static instance, whose n, e and d fields hold
 * the key. sendMessageTo and receiveMessageFrom each chain two exponentiations: first with the
 * caller's exponent prD and modulus prN, then with the given exp and mod. They convert between
 * text and decimal number strings.
 */
package com.rennetix.lib;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

public class RSA {
	/**
	 * Modulus n = p*q, private exponent d and public exponent e, all set once by the constructor.
	 */
	public BigInteger n, d, e;
	private static RSA rsa;

	private RSA(int bitlen) {
		// generate two random numbers as prime p and prime q
		SecureRandom random = new SecureRandom();
		BigInteger one = new BigInteger("1");
		BigInteger p = BigInteger.probablePrime(bitlen / 2, random);
		BigInteger q = BigInteger.probablePrime(bitlen / 2, random);
		// if GCD(p,q)not equal to 1 change q, untile GCD(p,q)==1
		while (p.gcd(q).intValue() > 1) {
			q = q.add(one);
		}
		// calculate n=p*q and m=(p-1)*(q-1)
		n = p.multiply(q);
		BigInteger m = p.subtract(one).multiply(q.subtract(one));
		e = new BigInteger("65537");
		// if gcd(e,n)and(e,m) not equal to 1 keep changing e, until gcd==1
		while (n.gcd(e).intValue() > 1) {
			e = e.add(one);
		}
		// Once this loop ends, e shares no factor with m, so modInverse can find d.
		while (m.gcd(e).intValue() > 1) {
			e = e.add(one);
		}
		// private key is calculated here
		d = e.modInverse(m);
	}

	public static RSA getInstance() throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		if (rsa == null) {
			synchronized (RSA.class) {
				// The second null check runs under the lock, so only the first caller builds the
				// key.
				if (rsa == null) {
					rsa = new RSA(2048);
				}
			}
		}
		return rsa;
	}

	public BigInteger encrypt(BigInteger message) {
		return message.modPow(e, n);
	}

	public BigInteger encrypt(BigInteger message, BigInteger exp, BigInteger mod) {
		return message.modPow(exp, mod);
	}

	public BigInteger decrypt(BigInteger message, BigInteger prD, BigInteger prN) {
		return message.modPow(prD, prN);
	}

	public String sendMessageTo(String msg, String exp, String mod,
			String prD, String prN) {
		// getBytes uses the platform default charset, and the bytes are read as a signed
		// big-endian number.
		BigInteger message = new BigInteger(msg.getBytes());
		BigInteger exponent = new BigInteger(exp);
		BigInteger modulus = new BigInteger(mod);
		BigInteger pwD = new BigInteger(prD);
		BigInteger pwN = new BigInteger(prN);
		return encrypt(decrypt(message, pwD, pwN), exponent, modulus)
				.toString();
	}

	public String receiveMessageFrom(String msg, String exp, String mod,
			String prD, String prN) {
		BigInteger message = new BigInteger(msg);
		BigInteger exponent = new BigInteger(exp);
		BigInteger modulus = new BigInteger(mod);
		BigInteger pwD = new BigInteger(prD);
		BigInteger pwN = new BigInteger(prN);
		BigInteger result = encrypt(decrypt(message, pwD, pwN), exponent,
				modulus);
		// toByteArray gives the value's big-endian two's-complement bytes, decoded here with the
		// default charset.
		return new String(result.toByteArray());
	}

}
