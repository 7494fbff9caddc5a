package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * <b>Internal:</b><i>Triple DES (3DES, DESede) 
 * key generator producing 112-bit or 168-bit keys.</i>
 * 
 * @see DESKeyGenerator
 * @see DESKey
 * 
 * @see javax.crypto.KeyGeneratorSpi
 * @see javax.crypto.KeyGenerator
 */

final public class DESedeKeyGenerator extends KeyGeneratorSpi {
	/**
	 * <p>
	 * Creates the generator after checking in with {@link IBMJCE}.
	 */
	public DESedeKeyGenerator() {
		super();

		IBMJCE.ensureInitialized();
	}

	/** 
	 * <p>
	 * Generate a new random <code>javax.crypto.SecretKey</code> object.
	 * 
	 * @return Generated {@link javax.crypto.SecretKey}
	 * believed to be 3DES (Triple DES) key 
	 */
	protected SecretKey engineGenerateKey() {
		DESedeKey key = null;

		if (random == null) {
			try {
				random = SecureRandom.getInstance(decodeString(""));
			} catch (NoSuchAlgorithmException e) {
				random = new SecureRandom();
			}
		}

		byte myTripleKey[] = new byte[24];

		if (keySize == 168) {
			// set 24 bytes of data for the key
			random.nextBytes(myTripleKey);

			DESKeyGenerator.setOddParity(myTripleKey, 0);
			DESKeyGenerator.setOddParity(myTripleKey, 8);
			DESKeyGenerator.setOddParity(myTripleKey, 16);
			// need to set parity bits within
			// DES key independently
		} else {
			// 112 bit key, also used when no size was requested
			byte myDoubleKey[] = new byte[16];
			random.nextBytes(myDoubleKey);

			DESKeyGenerator.setOddParity(myDoubleKey, 0);
			DESKeyGenerator.setOddParity(myDoubleKey, 8);

			// concatenate K1, K2 and K1 as byte[]
			System.arraycopy(myDoubleKey, 0, myTripleKey, 0, myDoubleKey.length);
			System.arraycopy(myDoubleKey, 0, myTripleKey, 16, 8);
			Arrays.fill(myDoubleKey, (byte) 0);
		}

		try {
			key = new DESedeKey(myTripleKey);
		} catch (InvalidKeyException ike) {
			throw new RuntimeException(ike.getMessage());
		}

		Arrays.fill(myTripleKey, (byte) 0);

		return (key);
	}
	/**
	 * <p>
	 * Initialize this key generator with the desired key length
	 * in bits and the given source of randomness.
	 * If keyLength is neither 168 nor 112, an
	 * <code>InvalidParameterException</code> is thrown.
	 * 
	 * @param keyLength Specify key size to be used
	 * @param random Random seed (optional)
	 */
	protected void engineInit(int keyLength, SecureRandom random)
	{
		if ((keyLength != 168) && (keyLength != 112))
			throw new InvalidParameterException(decodeString(""));
		keySize = keyLength;
		
		engineInit(random);
	}
	/**
	 * <p>
	 * Initialize this key generator with the provided source of
	 * randomness. The key length is left unchanged.
	 * 
	 * @param random Random seed (optional)
	 *  
	 * @see #engineInit(int, SecureRandom)
	 */
	protected void engineInit(SecureRandom random) {
		this.random = random;
	}
	/**
	 * <p>
	 * Parameter specifications are not supported by this generator.
	 *
	 * @param params Parameter material to be used
	 * @param random Random seed (optional)
	 *  
	 * @exception InvalidAlgorithmParameterException Always.
	 */
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(decodeString(""));
	}
	/**
	 * <p>
	 * Decodes an obfuscated string literal by XOR with a five-value key.
	 */
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;

		// the first character is read before any length check
		do {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 3;
					break;
				case 1:
					mask = 16;
					break;
				case 2:
					mask = 69;
					break;
				case 3:
					mask = 60;
					break;
				default:
					mask = 15;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);

		return new String(chars);
	}
	// private local variables and classes
	/**
	 * <b>Internal:</b>Source of randomness for key generation.
	 */
	private java.security.SecureRandom random;
	/**
	 * <b>Internal:</b>Key length as requested by {@link javax.crypto.KeyGenerator}.
	 */
	private int keySize;
}
