/*
 * Holds an RSA public key, its modulus and public exponent, as an X.509 key. The component
 * constructor stores both values and writes them as a two-integer DER sequence into the inherited
 * key bytes. The byte constructor passes an encoding to the inherited decode, and parseKeyBits
 * reads the modulus and exponent back from that sequence. toString prints both values in decimal.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;

final class RSAPublicKey extends X509Key
implements java.security.interfaces.RSAPublicKey, Serializable
{
	public RSAPublicKey(BigInteger bigInteger, BigInteger publicExponent)
	throws InvalidKeyException
	{
		super.algid = new AlgIdRSA();
		this.modulus = bigInteger;
		this.publicExponent = publicExponent;
		try
		{
			DerValue[] derquences = new DerValue[2];
			// Tag 2 marks each value as a DER INTEGER; the modulus comes before the exponent, the
			// order parseKeyBits expects.
			derquences[0] = new DerValue((byte)2, bigInteger.toByteArray());
			derquences[1] = new DerValue((byte)2, publicExponent.toByteArray());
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

	public RSAPublicKey(byte[] bs)
	throws InvalidKeyException
	{
		// Unlike the private key classes, exceptions from decode are not wrapped here.
		super.decode(bs);
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getPublicExponent()
	{
		return publicExponent;
	}

	protected void parseKeyBits()
	throws InvalidKeyException
	{
		try
		{
			DerInputStream derinputstream = new DerInputStream(super.key);
			DerValue[] derquences = derinputstream.getSequence(2);
			// The first element is the modulus and the second the exponent, as the constructor
			// wrote them.
			modulus = derquences[0].getInteger();
			publicExponent = derquences[1].getInteger();
		}
		catch(Exception exception)
		{
			// Every parsing error becomes an InvalidKeyException with a prefix added to its
			// message.
			throw new InvalidKeyException(xorString("") + exception.getMessage());
		}
	}

	public String toString()
	{
		// The prefix depends on whether a provider with the given name is registered.
		String s = Security.getProvider(xorString("")) == null ? new String(xorString("")) : new String(xorString(""));
		return s + xorString("") + xorString("") + modulus.toString() + "\n" + xorString("") + publicExponent.toString() + "\n";
	}

	static final long serialVersionUID = -6195576206650062694L;

	private BigInteger modulus;

	private BigInteger publicExponent;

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
			// Each index uses the mask for i % 5, so index 8 uses the case 3 mask.
			switch(i % 5)
			{
			case 0:
				mask = 18;
				break;
			case 1:
				mask = 22;
				break;
			case 2:
				mask = 6;
				break;
			case 3:
				mask = 67;
				break;
			default:
				mask = 79;
				break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while(i < length);
		return new String(chars);
	}
}
