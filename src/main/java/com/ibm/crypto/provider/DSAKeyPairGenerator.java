/*
 * Produces DSA key pairs. Domain parameters come from initialize with a spec, from the built-in
 * 512-, 768- or 1024-bit sets held by DSAParameterGenerator, or from a freshly generated set for
 * any other accepted size. They are fixed lazily on the first generateKeyPair after initialization
 * and then reused for later pairs. Each pair draws a private value x by hashing a random 160-bit
 * sum and reducing it modulo q, then computes the public value y = g^x mod p. Calling initialize
 * with a size clears the cached parameters so the next pair uses the new size.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi {

	/**
	 * Default modulus size of 512 bits, so a generator that was never initialized uses the
	 * built-in 512-bit parameters.
	 */
	private int keySize = 0x200;
	private java.security.SecureRandom random;
	/**
	 * Null until initialize(spec) sets it or initParams fills it; initialize(int, ...) resets it
	 * to null.
	 */
	private DSAParameterSpec paramSpec;
	private static final BigInteger two;
	/**
	 * Class object for the parameter spec lookup, loaded and cached on its first use in
	 * initParams.
	 */
	static Class dsaParamSpecClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * inline call in initParams needs no handler.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public KeyPair generateKeyPair() {
		// Parameters are settled before random is filled in. On a first call without initialize,
		// initParams therefore passes a null random to the parameter generator.
		if (paramSpec == null)
			initParams();
		if (random == null)
			try {
				// If the named algorithm is unavailable, the default SecureRandom constructor is
				// used instead.
				random = java.security.SecureRandom.getInstance(decodeString(""));
			} catch (NoSuchAlgorithmException e) {
				random = new java.security.SecureRandom();
			}
		// The private value is reduced by paramSpec.getQ(), which is why the parameters must be
		// set above first.
		BigInteger privateValue = generatePrivateValue();
		DSAPrivateKey privateKey = null;
		try {
			privateKey = new DSAPrivateKey(privateValue, paramSpec.getP(), paramSpec.getQ(), paramSpec.getG());
		} catch (Exception e) {
		}
		BigInteger publicValue = computePublicValue(privateValue);
		DSAPublicKey publicKey = null;
		try {
			publicKey = new DSAPublicKey(publicValue, paramSpec.getP(), paramSpec.getQ(), paramSpec.getG());
		} catch (Exception e) {
		}
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * Sizes 512, 768 and 1024 reuse the built-in constants. Any other size reaches the default
	 * branch and runs a full parameter search, which can be slow. For example, a key size of 576
	 * passes initialize but has no built-in set.
	 */
	private void initParams() {
		switch (keySize) {
		case 512:
			paramSpec = new DSAParameterSpec(DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512);
			break;

		case 768:
			paramSpec = new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768);
			break;

		case 1024:
			paramSpec = new DSAParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024, DSAParameterGenerator.g1024);
			break;

		default:
			// No precomputed parameters for this size, so generate them
			AlgorithmParameterGenerator paramGenerator = null;
			try {
				// The provider named in the getInstance call depends on whether a named provider
				// is registered. Lookup failures are rethrown unchecked.
				if (Security.getProvider(decodeString("")) == null)
					paramGenerator = AlgorithmParameterGenerator.getInstance(decodeString(""), decodeString(""));
				else
					paramGenerator = AlgorithmParameterGenerator.getInstance(decodeString(""), decodeString(""));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e.getMessage());
			} catch (NoSuchProviderException e) {
				throw new RuntimeException(e.getMessage());
			}
			paramGenerator.init(keySize, random);
			AlgorithmParameters algorithmParameters = paramGenerator.generateParameters();
			try {
				// Converts the generated parameters into a DSAParameterSpec. If the conversion
				// fails, an Error is thrown rather than a checked exception.
				paramSpec = (DSAParameterSpec) algorithmParameters.getParameterSpec(dsaParamSpecClass != null ? dsaParamSpecClass : (dsaParamSpecClass = loadClass(decodeString(""))));
			} catch (InvalidParameterSpecException e) {
				throw new Error();
			}
			break;
		}
	}

	/**
	 * Adds two independent 20-byte random values modulo 2^160, hashes the minimal big-endian bytes
	 * of the sum, and reduces the digest modulo q, giving x in [0, q). For example, seeds 2^160-1
	 * and 2 sum to 2^160+1, which reduces to 1 before hashing.
	 */
	private BigInteger generatePrivateValue() {
		int seedBits = 160;
		byte seedA[] = new byte[20];
		random.nextBytes(seedA);
		byte seedB[] = new byte[20];
		random.nextBytes(seedB);
		BigInteger seed = (new BigInteger(1, seedA)).add(new BigInteger(1, seedB)).mod(two.pow(seedBits));
		// toByteArray adds a leading zero byte when bit 159 is set and drops leading zero bytes,
		// so the digest input can be shorter or longer than 20 bytes.
		byte seedBytes[] = seed.toByteArray();
		MessageDigest messageDigest = null;
		try {
			if (Security.getProvider(decodeString("")) == null)
				messageDigest = MessageDigest.getInstance(decodeString(""), decodeString(""));
			else
				messageDigest = MessageDigest.getInstance(decodeString(""), decodeString(""));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
		messageDigest.update(seedBytes, 0, seedBytes.length);
		byte hash[] = messageDigest.digest();
		return (new BigInteger(1, hash)).mod(paramSpec.getQ());
	}

	private BigInteger computePublicValue(BigInteger privateValue) {
		return paramSpec.getG().modPow(privateValue, paramSpec.getP());
	}

	/**
	 * Accepts multiples of 64 from 512 to 1024. For example, 576 passes, while 600 fails because
	 * 600 % 64 = 24. Clearing paramSpec makes the next generateKeyPair pick parameters for the new
	 * size.
	 */
	public void initialize(int i, java.security.SecureRandom secureRandom) {
		if (i < 512 || i > 1024 || i % 64 != 0)
			throw new InvalidParameterException(decodeString(""));
		keySize = i;
		random = secureRandom;
		paramSpec = null;
	}

	/**
	 * A spec that is not a DSAParameterSpec fails the cast with ClassCastException. keySize is
	 * left as it was, but it is not consulted while paramSpec is set.
	 */
	public void initialize(AlgorithmParameterSpec algorithmParameterSpec, java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
		paramSpec = (DSAParameterSpec) algorithmParameterSpec;
		random = secureRandom;
	}

	static {
		two = BigInteger.valueOf(2L);
	}

	// Reverses the XOR obfuscation of string constants
	private static String decodeString(String s) {
		char ac[] = s.toCharArray();
		// The key for each character depends on its position modulo 5. Positions 0 to 3 have their
		// own keys, and position 4 uses the default key.
		for (int i = 0, j = ac.length; i < (j > 1 ? j : 1); i++) {
			char c = ac[i];
			switch (i % 5) {
			default:
				c ^= 0x34;
				break;

			case 0: // '\0'
				c ^= 0x67;
				break;

			case 1: // '\001'
				c ^= 0x44;
				break;

			case 2: // '\002'
				c ^= 0x3a;
				break;

			case 3: // '\003'
				c ^= 0x29;
				break;
			}
			ac[i] = c;
		}

		s = new String(ac);
		return s;
	}

}
