/*
 * Holds an RSA private key made of only a modulus and a private exponent, with no CRT values. The
 * component constructor stores both values and writes them as a two-integer DER sequence into the
 * inherited key bytes. The byte constructor decodes an encoding instead, and parseKeyBits reads
 * the same two integers back. toString prints both values in decimal.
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

final class RSAPrivateKey
extends PrivateKeyInfo
implements java.security.interfaces.RSAPrivateKey, Serializable
{
	public RSAPrivateKey(BigInteger bigInteger, BigInteger privateExponent)
	throws InvalidKeyException
	{
	// Unlike the CRT key, no version is encoded, and zero values are stored as given.
	super.algid = new AlgIdRSA();
		this.modulus = bigInteger;
		this.privateExponent = privateExponent;
		try
		{
			DerValue[] derquences = new DerValue[2];
			// Tag 2 marks each value as a DER INTEGER; the modulus comes first, matching the order
			// parseKeyBits reads.
			derquences[0] = new DerValue((byte)2, bigInteger.toByteArray());
			derquences[1] = new DerValue((byte)2, privateExponent.toByteArray());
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

	public RSAPrivateKey(byte[] bs)
	throws InvalidKeyException
	{
		try
		{
			super.decode(bs);
		}
		catch(IOException ioexception)
		{
			throw new InvalidKeyException(ioexception.getMessage());
		}
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getPrivateExponent()
	{
		return privateExponent;
	}

	protected void parseKeyBits()
	throws IOException
	{
		try
		{
			DerValue derval = new DerValue(super.key);
			modulus = derval.getData().getInteger();
			privateExponent = derval.getData().getInteger();
			// Any bytes after the two integers make the encoding invalid.
			if(derval.getData().available() != 0)
				throw new IOException(xorString(""));
		}
		catch(Exception ioexception)
		{
			// Unlike the CRT key, the message is passed on without a prefix.
			throw new IOException(ioexception.getMessage());
		}
	}

	public String toString()
	{
		// The prefix depends on whether a provider with the given name is registered.
		String s = Security.getProvider(xorString("")) == null ? new String(xorString("")) : new String(xorString(""));
		return s + xorString("") + xorString("") + modulus.toString() + "\n" + xorString("") + privateExponent.toString() + "\n";
	}

	static final long serialVersionUID = -5387735831354112582L;

	private BigInteger modulus;

	private BigInteger privateExponent;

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
			// Each index uses the mask for i % 5, so index 5 reuses the case 0 mask.
			switch(i % 5)
			{
			case 0:
				mask = 27;
				break;
			case 1:
				mask = 121;
				break;
			case 2:
				mask = 6;
				break;
			case 3:
				mask = 55;
				break;
			default:
				mask = 107;
				break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while(i < length);
		return new String(chars);
	}
}
