/*
 * Holds an RSA private key with its Chinese Remainder Theorem components and its encoded form. The
 * component constructor turns zero arguments into absent values and lets completeCrtComponents
 * order the primes and fill in anything missing. It stores the results in the fields and writes
 * them as a nine-integer DER sequence into the inherited key bytes. The byte constructor decodes
 * an existing encoding instead, and parseKeyBits reads the nine integers back in the order the
 * constructor wrote them.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;

final class RSAPrivateCrtKey
extends PrivateKeyInfo
implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
	public RSAPrivateCrtKey(BigInteger bignum, BigInteger d, BigInteger e, BigInteger p, BigInteger q, BigInteger dp, BigInteger dq, BigInteger qi)
	throws InvalidKeyException
	{
	// Version is zero for keys built from components and is the first integer in the encoded
	// sequence.
	version = BigInteger.ZERO;
		super.algid = new AlgIdRSA();
		// A zero argument becomes null, which completeCrtComponents treats as a value to derive.
		byte[] modulusBytes = bignum.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : bignum.toByteArray();
		byte[] privateExponentBytes = d.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : d.toByteArray();
		byte[] publicExponentBytes = e.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : e.toByteArray();
		byte[] pBytes = p.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : p.toByteArray();
		byte[] qBytes = q.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : q.toByteArray();
		byte[] pExponentBytes = dp.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : dp.toByteArray();
		byte[] qExponentBytes = dq.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : dq.toByteArray();
		byte[] qiBytes = qi.compareTo(BigInteger.ZERO) == 0 ? (byte[])null : qi.toByteArray();
		byte[][] components =
				{
			modulusBytes, privateExponentBytes, publicExponentBytes, pBytes, qBytes, pExponentBytes, qExponentBytes, qiBytes
				};
		try
		{
			// Any failure, such as a null p or q or a value with no modular inverse, is rethrown
			// as InvalidKeyException.
			completeCrtComponents(components);
		}
		catch(Exception exception)
		{
			throw new InvalidKeyException(xorString("") + exception.getMessage());
		}
		// The arrays come from toByteArray, so reading them as signed two's complement gives back
		// the same positive values.
		modulus = new BigInteger(components[0]);
		privateExponent = new BigInteger(components[1]);
		publicExponent = new BigInteger(components[2]);
		primeP = new BigInteger(components[3]);
		primeQ = new BigInteger(components[4]);
		primeExponentP = new BigInteger(components[5]);
		primeExponentQ = new BigInteger(components[6]);
		crtCoefficient = new BigInteger(components[7]);
		try
		{
			// Tag 2 is the DER INTEGER tag; the order version, n, e, d, p, q, dp, dq, qi must
			// match the order parseKeyBits reads.
			DerValue[] derquences = new DerValue[9];
			derquences[0] = new DerValue((byte)2, version.toByteArray());
			derquences[1] = new DerValue((byte)2, modulus.toByteArray());
			derquences[2] = new DerValue((byte)2, publicExponent.toByteArray());
			derquences[3] = new DerValue((byte)2, privateExponent.toByteArray());
			derquences[4] = new DerValue((byte)2, primeP.toByteArray());
			derquences[5] = new DerValue((byte)2, primeQ.toByteArray());
			derquences[6] = new DerValue((byte)2, primeExponentP.toByteArray());
			derquences[7] = new DerValue((byte)2, primeExponentQ.toByteArray());
			derquences[8] = new DerValue((byte)2, crtCoefficient.toByteArray());
			DerOutputStream derostream = new DerOutputStream();
			derostream.putSequence(derquences);
			super.key = derostream.toByteArray();
			super.encode();
		}
		catch(IOException ioexception)
		{
			throw new InvalidKeyException(xorString("") + ioexception.getMessage());
		}
	}

	public RSAPrivateCrtKey(byte[] bs)
	throws InvalidKeyException
	{
	// Version is preset to zero; parseKeyBits replaces it with the decoded value.
	version = BigInteger.ZERO;
		try
		{
			super.decode(bs);
		}
		catch(IOException ioexception)
		{
			throw new InvalidKeyException(ioexception.getMessage());
		}
	}

	public BigInteger getCrtCoefficient()
	{
		return crtCoefficient;
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getPrimeExponentP()
	{
		return primeExponentP;
	}

	public BigInteger getPrimeExponentQ()
	{
		return primeExponentQ;
	}

	public BigInteger getPrimeP()
	{
		return primeP;
	}

	public BigInteger getPrimeQ()
	{
		return primeQ;
	}

	public BigInteger getPrivateExponent()
	{
		return privateExponent;
	}

	public BigInteger getPublicExponent()
	{
		return publicExponent;
	}

	protected void parseKeyBits()
	throws IOException
	{
		try
		{
			DerValue derval = new DerValue(super.key);
			version = derval.getData().getInteger();
			modulus = derval.getData().getInteger();
			publicExponent = derval.getData().getInteger();
			privateExponent = derval.getData().getInteger();
			primeP = derval.getData().getInteger();
			primeQ = derval.getData().getInteger();
			primeExponentP = derval.getData().getInteger();
			primeExponentQ = derval.getData().getInteger();
			crtCoefficient = derval.getData().getInteger();
			// Bytes left after the ninth integer make the encoding invalid.
			if(derval.getData().available() != 0)
				throw new IOException(xorString(""));
		}
		catch(Exception ioexception)
		{
			// Every parsing error, including the trailing-data case, becomes an IOException with a
			// prefix added to its message.
			throw new IOException(xorString("") + ioexception.getMessage());
		}
	}

	// Orders the primes so that p > q and derives any missing CRT components.
	private static void completeCrtComponents(byte[][] components)
	{
		// The bytes are read as unsigned magnitudes; absent entries stay null.
		BigInteger[] bnums = new BigInteger[8];
		for(int i = 0; i < 8; i++)
			if(components[i] != null)
				bnums[i] = new BigInteger(1, components[i]);

		// Ensures p > q by swapping the primes and their exponents. qi is dropped because it is
		// the inverse of q mod p and no longer fits after the swap. For example, p = 7 and q = 11
		// become p = 11 and q = 7, and qi is recomputed as 8, since 7 * 8 = 56 = 1 mod 11.
		if(bnums[3].compareTo(bnums[4]) < 0)
		{
			BigInteger bigInteger = bnums[3];
			bnums[3] = bnums[4];
			bnums[4] = bigInteger;
			bigInteger = bnums[5];
			bnums[5] = bnums[6];
			bnums[6] = bigInteger;
			bnums[7] = null;
		}
		if(bnums[7] == null)
			bnums[7] = bnums[4].modInverse(bnums[3]);
		// A missing n is p * q, for example 11 * 7 = 77.
		if(bnums[0] == null)
			bnums[0] = bnums[3].multiply(bnums[4]);
		// A missing d is the inverse of e modulo (p-1)(q-1), so e must be present. With e = 7 the
		// modulus is 10 * 6 = 60, and d = 43 since 7 * 43 = 301 = 1 mod 60.
		if(bnums[1] == null)
			bnums[1] = bnums[2].modInverse(bnums[3].subtract(BigInteger.ONE).multiply(bnums[4].subtract(BigInteger.ONE)));
		// dp and dq are d reduced modulo p-1 and q-1; with d = 43 that gives 43 mod 10 = 3 and 43
		// mod 6 = 1.
		if(bnums[5] == null)
			bnums[5] = bnums[1].remainder(bnums[3].subtract(BigInteger.ONE));
		if(bnums[6] == null)
			bnums[6] = bnums[1].remainder(bnums[4].subtract(BigInteger.ONE));
		// An entry still null here, such as a missing e when d was supplied, throws; the
		// constructor turns that into InvalidKeyException.
		for(int i = 0; i < 8; i++)
			components[i] = bnums[i].toByteArray();

	}

	public String toString()
	{
		// The prefix depends on whether a provider with the given name is registered; each
		// component then follows in decimal on its own line.
		String s = Security.getProvider(xorString("")) == null ? new String(xorString("")) : new String(xorString(""));
		return s + xorString("")
	       	  + xorString("") + modulus.toString() + "\n"
	       	  + xorString("") + publicExponent.toString() + "\n"
	       	  + xorString("") + privateExponent.toString() + "\n"
	       	  + xorString("") + primeP.toString() + "\n"
	       	  + xorString("") + primeQ.toString() + "\n"
	       	  + xorString("") + primeExponentP.toString() + "\n"
	       	  + xorString("") + primeExponentQ.toString() + "\n"
	       	  + xorString("") + crtCoefficient.toString() + "\n";
	}

	static final long serialVersionUID = 4979297236007557055L;

	/**
	 * Zero for keys built from components; for a decoded key it is whatever version the encoding
	 * held.
	 */
	private BigInteger version;

	private BigInteger modulus;

	private BigInteger publicExponent;

	private BigInteger privateExponent;

	private BigInteger primeP;

	private BigInteger primeQ;

	private BigInteger primeExponentP;

	private BigInteger primeExponentQ;

	private BigInteger crtCoefficient;

	// Decodes a string hidden by XOR with a repeating five-value key.
	private static String xorString(String _s)
	{
		char[] chars = _s.toCharArray();
		int length = chars.length;
		int i = 0;
		// the first character is decoded before the length is checked
		do
		{
			int mask;
			switch(i % 5)
			{
			case 0:
				mask = 72;
				break;
			case 1:
				mask = 48;
				break;
			case 2:
				mask = 75;
				break;
			case 3:
				mask = 117;
				break;
			default:
				mask = 125;
				break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while(i < length);
		return new String(chars);
	}
}
