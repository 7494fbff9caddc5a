/*
 * Generates RSA key pairs for the platform's KeyPairGeneratorSpi. The initialize methods check the
 * key size and store it, together with a random source, in shared fields. generateKeyPair draws
 * two probable primes of half that size and computes the modulus and private exponent. It then
 * passes these to the public key and CRT private key classes, which fill in the remaining CRT
 * values and build their encodings. If no random source has been set, one is created on the first
 * generation.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

public final class RSAKeyPairGenerator
extends KeyPairGeneratorSpi
{
	public RSAKeyPairGenerator()
	{
	}

	public KeyPair generateKeyPair()
	{
		// random is null before any initialize call, or after initialize(int, SecureRandom) was
		// given null, so a generator is chosen here: the named algorithm if available, else the
		// platform default.
		if(random == null)
			try
			{
			random = java.security.SecureRandom.getInstance(xorString(""));
			}
			catch(NoSuchAlgorithmException _ex)
			{
			random = new java.security.SecureRandom();
			}
		// Each prime has half the key size in bits, and certainty 10 keeps the chance of a
		// composite below 2^-10; the default 1024 gives two 512-bit primes.
		BigInteger biginteger = new BigInteger(keySize / 2, 10, random);
		BigInteger biginteger1 = new BigInteger(keySize / 2, 10, random);
		BigInteger biginteger2 = biginteger.multiply(biginteger1);
		BigInteger biginteger3 = new BigInteger(xorString(""));
		BigInteger biginteger4 = biginteger.subtract(BigInteger.ONE);
		BigInteger biginteger5 = biginteger1.subtract(BigInteger.ONE);
		BigInteger biginteger6 = biginteger4.multiply(biginteger5);
		// d is the inverse of e modulo (p-1)(q-1); modInverse throws ArithmeticException when e
		// shares a factor with that product, and that exception is not caught below.
		BigInteger biginteger7 = biginteger3.modInverse(biginteger6);
		try
		{
			RSAPublicKey rsapublickey = new RSAPublicKey(biginteger2, biginteger3);
			// The three CRT values are passed as zero so the private key constructor treats them
			// as absent and derives them.
			RSAPrivateCrtKey rsaprivatecrtkey = new RSAPrivateCrtKey(biginteger2, biginteger7, biginteger3, biginteger, biginteger1, BigInteger.valueOf(0L), BigInteger.valueOf(0L), BigInteger.valueOf(0L));
			return new KeyPair(rsapublickey, rsaprivatecrtkey);
		}
		catch(InvalidKeyException invalidkeyexception)
		{
			throw new ProviderException(invalidkeyexception.getMessage());
		}
	}

	public void initialize(int keySize)
	{
		// A size is rejected before any field changes, so a failed call keeps the previous size
		// and random source; 1000 passes, 1020 fails since 1020 % 8 = 4.
		if(keySize < 512)
			throw new InvalidParameterException(xorString(""));
		if(keySize % 8 != 0)
			throw new InvalidParameterException(xorString(""));
		this.keySize = keySize;
		try
		{
			random = java.security.SecureRandom.getInstance(xorString(""));
		}
		catch(NoSuchAlgorithmException _ex)
		{
			random = new java.security.SecureRandom();
		}
	}

	public void initialize(int keySize, java.security.SecureRandom random)
	{
		if(keySize < 512)
			throw new InvalidParameterException(xorString(""));
		if(keySize % 8 != 0)
			throw new InvalidParameterException(xorString(""));
		this.keySize = keySize;
		this.random = random;
	}

	public void initialize(AlgorithmParameterSpec algorithmparameterspec, java.security.SecureRandom securerandom)
	throws InvalidAlgorithmParameterException
	{
		// Only int key sizes are accepted; every parameter spec is refused.
		throw new InvalidAlgorithmParameterException(xorString(""));
	}

	private int keySize = 1024;
	java.security.SecureRandom random = null;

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
			// The mask cycles with the index, so index 7 uses the case 2 mask; XOR with the same
			// mask restores the input.
			switch(i % 5)
			{
			case 0:
				mask = 74;
				break;
			case 1:
				mask = 18;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 44;
				break;
			default:
				mask = 54;
				break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while(i < length);
		return new String(chars);
	}
}
