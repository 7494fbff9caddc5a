/*
 * Generates DSA domain parameters p, q and g, and holds the built-in 512-, 768- and 1024-bit sets
 * that DSAKeyPairGenerator reuses. engineInit with a size records that size and drops any cached
 * result. engineGenerateParameters then builds the parameters lazily and returns the same object
 * on later calls. generateParams hashes random seeds until it finds a 160-bit prime q. It then
 * assembles p candidates from seed-derived 160-bit blocks, computeGenerator picks g, and
 * initParamsFromSpec wraps the triple in AlgorithmParameters.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

	private int keySize = 1024;
	private java.security.SecureRandom random;
	/**
	 * Cached result; null means the next engineGenerateParameters call runs generateParams.
	 */
	private AlgorithmParameters params;
	static final BigInteger p512;
	static final BigInteger q512;
	static final BigInteger g512;
	static final BigInteger p768;
	static final BigInteger q768;
	static final BigInteger g768;
	static final BigInteger p1024;
	static final BigInteger q1024;
	static final BigInteger g1024;
	private static final BigInteger two;
	private static final int qBitLength = 160;
	/**
	 * Equals 2^160, the modulus that keeps every seed and block value within 160 bits.
	 */
	private static final BigInteger qLimit;
	/**
	 * With certainty 80, isProbablePrime wrongly accepts a composite with probability at most
	 * 2^-80.
	 */
	private static final int primeCertainty = 80;

	static {
		// Hex constants parsed during class initialization; a parse failure would stop the class
		// from loading.
		p512 = new BigInteger(decodeString(""), 16);
		q512 = new BigInteger(decodeString(""), 16);
		g512 = new BigInteger(decodeString(""), 16);
		p768 = new BigInteger(decodeString(""), 16);
		q768 = new BigInteger(decodeString(""), 16);
		g768 = new BigInteger(decodeString(""), 16);
		p1024 = new BigInteger(decodeString(""), 16);
		q1024 = new BigInteger(decodeString(""), 16);
		g1024 = new BigInteger(decodeString(""), 16);
		two = BigInteger.valueOf(2L);
		qLimit = two.pow(160);
	}

	protected AlgorithmParameters engineGenerateParameters() {
		if (random == null)
			random = new java.security.SecureRandom();
		if (params == null)
			generateParams();
		return params;
	}

	protected void engineInit(int i, java.security.SecureRandom secureRandom) {
		if (i < 512 || i > 1024 || i % 64 != 0)
			throw new InvalidParameterException(decodeString(""));
		keySize = i;
		random = secureRandom;
		params = null;
	}

	/**
	 * Sets params straight from the spec without touching keySize.
	 */
	protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
		random = secureRandom;
		initParamsFromSpec(algorithmParameterSpec);
	}

	// Searches for a prime q from a random seed, then tries up to 4096 candidates for p
	private void generateParams() {
		// i counts the whole 160-bit blocks below the top bit of p, and j holds the leftover bits.
		// For a key size of 1024, i = 1023/160 = 6 and j = 1023 - 960 = 63, so p is built from six
		// full blocks, 63 bits of a seventh, and 2^1023.
		int i = ((keySize - 1) / 160);
		int j = keySize - 1 - 160 * i;
		BigInteger pLowerBound = two.pow(keySize - 1);
		BigInteger lastBlockLimit = two.pow(j);
		// Both loops are unbounded; the only way out is the return once a prime p has been found
		// for a prime q.
		do
			do {
				byte seedBytes[] = new byte[20];
				random.nextBytes(seedBytes);
				BigInteger seed = new BigInteger(1, seedBytes);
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
				byte seedHash[] = messageDigest.digest();
				// The second digest, taken over seed+1 mod 2^160, is XORed with the first digest
				// to form q's bits.
				BigInteger nextSeed = seed.add(BigInteger.ONE).mod(qLimit);
				messageDigest.reset();
				byte nextSeedBytes[] = nextSeed.toByteArray();
				messageDigest.update(nextSeedBytes, 0, nextSeedBytes.length);
				byte nextSeedHash[] = messageDigest.digest();
				byte qBytes[] = xorBytes(seedHash, nextSeedHash);
				// Setting bit 0 makes q odd, and setting bit 159 gives it exactly 160 significant
				// bits when the digest is 20 bytes.
				BigInteger q = (new BigInteger(1, qBytes)).setBit(0).setBit(159);
				if (q.isProbablePrime(primeCertainty)) {
					int k = 0;
					// The offset starts at 2, so the p blocks begin past the seed and seed+1
					// already used for q.
					BigInteger offset = two;
					do {
						BigInteger blocks[] = new BigInteger[i + 1];
						BigInteger blockBase = seed.add(offset);
						// Each block is seed+offset+l mod 2^160.
						for (int l = 0; l <= i; l++)
							blocks[l] = blockBase.add(BigInteger.valueOf(l)).mod(qLimit);

						BigInteger candidate = blocks[0];
						for (int i1 = 1; i1 < i; i1++)
							candidate = candidate.add(blocks[i1].shiftLeft(160 * i1));

						// The top block is cut to j bits, so adding 2^(keySize-1) gives a
						// candidate of exactly keySize bits.
						candidate = candidate.add(blocks[i].mod(lastBlockLimit).shiftLeft(160 * i));
						candidate = candidate.add(pLowerBound);
						BigInteger twoQ = two.multiply(q);
						BigInteger remainder = candidate.mod(twoQ);
						// Subtracting remainder-1 makes p ≡ 1 (mod 2q), so q divides p-1. For
						// example, with candidate 100 and 2q = 22, the remainder is 12, p = 100 -
						// 11 = 89, and 89 mod 22 = 1.
						BigInteger p = candidate.subtract(remainder.subtract(BigInteger.ONE));
						// The subtraction can push p below 2^(keySize-1); such candidates are
						// skipped.
						if (p.compareTo(pLowerBound) >= 0 && p.isProbablePrime(primeCertainty)) {
							BigInteger g = computeGenerator(p, q);
							initParamsFromValues(p, q, g);
							return;
						}
						k++;
						// The offset becomes 2*offset + i + 1. With i = 6 the sequence runs 2, 11,
						// 29, and so on. After 4096 failed candidates, a fresh seed is drawn.
						offset = offset.add(offset).add(BigInteger.valueOf(i)).add(BigInteger.ONE);
					} while (k != 4096);
				}
			} while (true);
		while (true);
	}

	/**
	 * Computes g = h^((p-1)/q) mod p for a random h with 1 < h < p, and retries while g is 1.
	 * Because g^q = h^(p-1) = 1 and q is prime, a result other than 1 has order q.
	 */
	private BigInteger computeGenerator(BigInteger p, BigInteger q) {
		BigInteger exponent = (p.subtract(BigInteger.ONE)).divide(q);
		BigInteger g = null;
		do {
			BigInteger h;
			do {
				int i = p.bitLength();
				h = new BigInteger(i, random);
			} while (h.compareTo(p) >= 0 || h.compareTo(BigInteger.ONE) <= 0);
			g = h.modPow(exponent, p);
		} while (g.compareTo(BigInteger.ONE) == 0);
		return g;
	}

	/**
	 * If the parameters algorithm is not found, params is left null with no exception, while a
	 * missing provider is rethrown unchecked.
	 */
	private void initParamsFromSpec(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
		AlgorithmParameters algorithmParameters = null;
		try {
			if (Security.getProvider(decodeString("")) == null)
				algorithmParameters = AlgorithmParameters.getInstance(decodeString(""), decodeString(""));
			else
				algorithmParameters = AlgorithmParameters.getInstance(decodeString(""), decodeString(""));
		} catch (NoSuchAlgorithmException e) {
			params = null;
			return;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
		try {
			algorithmParameters.init(algorithmParameterSpec);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException();
		}
		params = algorithmParameters;
	}

	/**
	 * Turns a rejected spec into an unchecked exception, since generateParams declares no checked
	 * exceptions.
	 */
	private void initParamsFromValues(BigInteger p, BigInteger q, BigInteger g) {
		try {
			initParamsFromSpec(new DSAParameterSpec(p, q, g));
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Result length follows first, so second must be at least as long; here both are digests from
	 * the same MessageDigest.
	 */
	private byte[] xorBytes(byte first[], byte second[]) {
		byte result[] = new byte[first.length];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) (first[i] ^ second[i]);

		return result;
	}

	// Reverses the XOR obfuscation of string constants
	private static String decodeString(String s) {
		char ac[] = s.toCharArray();
		for (int i = 0, j = ac.length; i < (j > 1 ? j : 1); i++) {
			char c = ac[i];
			switch (i % 5) {
			default:
				c ^= 0x6a;
				break;

			case 0: // '\0'
				c ^= 0x18;
				break;

			case 1: // '\001'
				c ^= 0x1e;
				break;

			case 2: // '\002'
				c ^= 0x2d;
				break;

			case 3: // '\003'
				c ^= 0x14;
				break;
			}
			ac[i] = c;
		}

		s = new String(ac);
		return s;
	}

}
