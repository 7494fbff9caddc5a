package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Diffie-Hellman Key Agreement class. Follows standard system 
 * Key-Agreement engine convention of phases and also provides for
 * intermediate key computation.
 */
final public class DHKeyAgreement extends KeyAgreementSpi implements KeyAgreementTag 
{
	/**
	 * <p>
	 * Creates the key agreement after checking in with {@link IBMJCE}.
	 */
	public DHKeyAgreement() 
	{
		super();

		IBMJCE.ensureInitialized();
	}

	/**
	 * A phase of a key agreement protocol is executed. The
	 * <code>key</code> delivered must be a key in the
	 * <code>javax.crypto.interfaces.DHPublicKey</code> interface.
	 * @param key The key for the next key agreement phase.
	 * @param lastPhase Whether this is the last phase of the key agreement
	 * protocol.
	 * @return An intermediate key if this is not the last phase, else null.
	 * @exception InvalidKeyException If the <code>key</code> is incorrect
	 * for this key-agreement algorithm or has incompatible parameters.
	 * @exception IllegalStateException If the <code>engineInit()</code> method has not
	 * been called.
	 */
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException 
	{
		if (!(key instanceof javax.crypto.interfaces.DHPublicKey))
			throw new InvalidKeyException(decodeString(""));

		// get the javax key
		javax.crypto.interfaces.DHPublicKey pubKey = (javax.crypto.interfaces.DHPublicKey) key;

		// if we are not already initialized, throw an exception
		if (prime == null || generator == null)
			throw new IllegalStateException(decodeString(""));

		BigInteger tmpPrime = pubKey.getParams().getP();
		BigInteger tmpGenerator = pubKey.getParams().getG();

		if (tmpPrime != null && !prime.equals(tmpPrime))
			throw new InvalidKeyException(decodeString(""));
		if (tmpGenerator != null && !generator.equals(tmpGenerator)) 
			throw new InvalidKeyException(decodeString(""));
		publicValue = pubKey.getY();

		// we are ready to generate
		ready = true;

		// for intermediate result: return a dh key with the secret as y value
		if (!lastPhase) 
		{
			byte sBytes[] = engineGenerateSecret();

			BigInteger y = new BigInteger(1, sBytes);
			return new DHPublicKey(y, prime, generator);
		}
		return null;
	}

	/**
	 * Generate the secret key and return it as a byte array.
	 * @return The byte array representing the computed secret value.
	 * @exception IllegalStateException If the state of this object is not
	 * valid for key agreement.
	 */
	protected byte[] engineGenerateSecret() throws IllegalStateException 
	{
		if (ready == false)
			throw new IllegalStateException(decodeString(""));

		// not ready anymore
		ready = false;

		// generate the value
		BigInteger sValue = publicValue.modPow(privateValue, prime);

		byte sBytes[] = sValue.toByteArray();

		// a full top byte means toByteArray added a leading sign byte
		if (sValue.bitLength() % 8 == 0) 
		{
			// shorten the sBytes array
			byte tmpBytes[] = new byte[sBytes.length - 1];
			System.arraycopy(sBytes, 1, tmpBytes, 0, tmpBytes.length);
			sBytes = tmpBytes;
		}
		return sBytes;
	}

	/**
	 * Generate the secret key and return it as a {@link javax.crypto.SecretKey}.
	 * The {@link #engineGenerateSecret()} method is used to generate
	 * a <i>raw</i> secret key (byte array), which is wrapped in a
	 * <code>DESKey</code>, a <code>DESedeKey</code> or a
	 * <code>SecretKeySpec</code> of at most 56 bytes.
	 * 
	 * @param algorithm The requested secret key algorithm
	 * @return The generated secret key.
	 * 
	 * @exception IllegalStateException If the state of this object is not
	 * valid for key agreement.
	 * @exception NoSuchAlgorithmException If the algorithm is null or not
	 * supported.
	 * @exception InvalidKeyException If the key cannot be built from the secret.
	 */
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException 
	{
		// return the secret key based on algorithm
		if (algorithm == null)
			throw new NoSuchAlgorithmException(decodeString(""));

		// new key
		SecretKey generatedKey = null;

		byte sBytes[] = engineGenerateSecret();

		// return proper key based on type
		if (algorithm.equalsIgnoreCase(decodeString(""))) 
		{
			generatedKey = new DESKey(sBytes);
		}
		else if (
			algorithm.equalsIgnoreCase(decodeString(""))	|| algorithm.equalsIgnoreCase(decodeString("")))	
		{
			generatedKey = new DESedeKey(sBytes);
		}
		else if (algorithm.equalsIgnoreCase(decodeString(""))) 
		{
			// use at most 56 bytes of the secret
			int algLen =
				(sBytes.length < 56
					? sBytes.length
					: 56);

			generatedKey = new SecretKeySpec(sBytes, 0, algLen, decodeString(""));
		} else 
			throw new NoSuchAlgorithmException(new StringBuffer(
				decodeString("")).append(algorithm).toString());
		
		// return the new key
		return (generatedKey);
	}

	/**
	 * Generate the secret key into the given array.
	 * 
	 * @param presharedSecret The buffer receiving the secret.
	 * @param offset The offset into the buffer.
	 * @return The number of bytes written.
	 * 
	 * @exception IllegalStateException If the state of this object is not
	 * valid for key agreement.
	 * @exception ShortBufferException If buffer is null or too small to hold the value.
	 */
	protected int engineGenerateSecret(byte[] presharedSecret, int offset) throws IllegalStateException, ShortBufferException 
	{
		if (ready == false)
			throw new IllegalStateException(decodeString(""));

		if (presharedSecret == null) 
			throw new ShortBufferException(decodeString(""));

		BigInteger sValue = publicValue.modPow(privateValue, prime);

		byte sBytes[] = sValue.toByteArray();

		// a full top byte means toByteArray added a leading sign byte
		if (sValue.bitLength() % 8 == 0) 
		{
			// need to chop off one byte
			if (presharedSecret.length - offset < sBytes.length - 1) 
			{
				throw new ShortBufferException(decodeString(""));
			}

			// array copy
			System.arraycopy(
				sBytes,
				1,
				presharedSecret,
				offset,
				sBytes.length - 1);

			// do not solve the same problem twice
			ready = false;
			return (sBytes.length - 1);
		} else // no sign byte to strip
			{
			// can we copy the number of bytes?
			if (presharedSecret.length - offset < sBytes.length) 
			{
				throw new ShortBufferException(decodeString(""));
			}

			System.arraycopy(sBytes, 0, presharedSecret, offset, sBytes.length);

			// do not solve the same problem twice
			ready = false;
			return (sBytes.length);
		}
	}

	/**
	 * Initialize this key agreement with a Key. The given key is required
	 * to contain all the algorithm parameters required for this key
	 * agreement. The key must be a key in the <code>DHPrivateKey</code>
	 * interface.
	 * 
	 * @param key The party's private information.
	 * @param random The source of randomness.
	 * @exception InvalidKeyException If the key is improper or not suitable
	 * for this object.
	 */
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException 
	{
		try 
		{
			engineInit(key, null, random);
		} 
		catch (InvalidAlgorithmParameterException iape) 
		{
			// cannot happen
		}
	}

	/**
	 * Initialize this key agreement with a Key and a set of algorithm
	 * parameters. The key must be a key in the
	 * <code>DHPrivateKey</code> interface. The algorithm parameters must be
	 * a <code>DHParameterSpec</code>.
	 * 
	 * @param key The party's private information.
	 * @param params The <code>DHParameterSpec</code> object used to
	 * create the key which includes P and G. May be null.
	 * @param random The source of randomness.
	 * @exception InvalidKeyException If the key is improper, its parameters
	 * do not match <code>params</code>, or P or G is missing from both.
	 * @exception InvalidAlgorithmParameterException If <code>params</code>
	 * is not a <code>DHParameterSpec</code>.
	 */
	protected void engineInit(
		Key key,
		AlgorithmParameterSpec params,
		SecureRandom random)
		throws
			InvalidKeyException,
			InvalidAlgorithmParameterException	
	{
		// make sure state is okay for this operation
		ready = false;
		prime = null;
		generator = null;

		if ((params != null) && !(params instanceof DHParameterSpec))
			throw new InvalidAlgorithmParameterException(decodeString(""));

		// make sure the key passed into us is a private key
		if (!(key instanceof javax.crypto.interfaces.DHPrivateKey))
			throw new InvalidKeyException(decodeString(""));

		javax.crypto.interfaces.DHPrivateKey dhKey = (javax.crypto.interfaces.DHPrivateKey) key;

		// do we have a parameters we can use
		if (params != null) 
		{
			prime = ((DHParameterSpec) params).getP();
			generator = ((DHParameterSpec) params).getG();
		}

		BigInteger tmpPrime = dhKey.getParams().getP();
		BigInteger tmpGenerator = dhKey.getParams().getG();

		if (prime != null && tmpPrime != null && !prime.equals(tmpPrime))
			throw new InvalidKeyException(decodeString(""));
		if (generator != null && tmpGenerator != null && !generator.equals(tmpGenerator)) 
			throw new InvalidKeyException(decodeString(""));
		// P and G must come from the spec or the key
		if (((prime == null) && (tmpPrime == null)) 
				|| ((generator == null) && (tmpGenerator == null)))
			throw new InvalidKeyException(decodeString(""));

		prime = tmpPrime;
		generator = tmpGenerator;
		privateValue = dhKey.getX();
	}

	/**
	 * Decodes an obfuscated string literal by XOR with a five-value key.
	 */
	private static String decodeString(String s) 
	{
		char[] chars = s.toCharArray();
		int i = 0;

		// the first character is read before any length check
		do 
		{
			int mask;
			switch (i % 5) 
			{
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 116;
					break;
				case 2:
					mask = 11;
					break;
				case 3:
					mask = 8;
					break;
				default:
					mask = 44;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);

		return new String(chars);
	}
	
	/**
	 * Private Value for Diffie-Hellman secret.
	 */
	private BigInteger privateValue;
	/**
	 * DH Public Value.
	 */
	private BigInteger publicValue;
	/**
	 * DH prime number shared with other party.
	 */
	private BigInteger prime = null;
	/**
	 * DH generator shared with other party.
	 */
	private BigInteger generator = null;
	/**
	 * Whether a phase has completed and a secret can be generated.
	 */
	private boolean ready = false;
}
