/*
 * Generates Diffie-Hellman key pairs. initialize either sets a prime size and drops any held
 * group, or adopts a given DHParameterSpec; generateKeyPair then fills in defaults, asks
 * DHParameterGenerator for p and g if none are held, draws a random private exponent x and
 * computes the public value g^x mod p. Prime, generator and exponent size stay in fields, so
 * repeated generateKeyPair calls reuse one group until initialize is called again. Checked
 * failures while building parameters or keys are rethrown as RuntimeException carrying only the
 * message.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {
    private BigInteger publicValue;
    private BigInteger privateValue;
    private BigInteger prime;
    private BigInteger generator;
    /**
     * Prime size in bits used when initialize is never called.
     */
    private int primeSize = 1024;
    /**
     * Bit length of the private exponent; 0 means primeSize - 1, decided in generateKeyPair.
     */
    private int exponentSize;
    private SecureRandom random;
    /**
     * Cached after the first lookup by name.
     */
    static Class dhParameterSpecClass;

    static Class classForName(String str) {
	try {
	    return Class.forName(str);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    public KeyPair generateKeyPair() {
	// For example, a prime size of 1024 with no exponent size gives a 1023-bit exponent.
	if (exponentSize == 0)
	    exponentSize = primeSize - 1;
	// Without a supplied SecureRandom, an instance is requested by algorithm name, falling back to
	// the default SecureRandom if that algorithm is unavailable; the result is kept for later
	// calls.
	if (random == null) {
	    try {
		random = SecureRandom.getInstance(decodeString(""));
	    } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
		random = new SecureRandom();
	    }
	}
	try {
	    // With no group held, one is generated for the current sizes and kept in the fields for
	    // later pairs.
	    if (prime == null || generator == null) {
		DHGenParameterSpec dhgenparameterspec
		    = new DHGenParameterSpec(primeSize, exponentSize);
		DHParameterGenerator dhparametergenerator
		    = new DHParameterGenerator();
		// A null random lets the parameter generator pick its own source.
		dhparametergenerator.engineInit(dhgenparameterspec, null);
		AlgorithmParameters algorithmparameters
		    = dhparametergenerator.engineGenerateParameters();
		DHParameterSpec dhparameterspec
		    = (DHParameterSpec)
		      algorithmparameters.getParameterSpec((dhParameterSpecClass
							    != null)
							   ? (dhParameterSpecClass)
							   : (dhParameterSpecClass
							      = (classForName
								 (decodeString("")))));
		prime = dhparameterspec.getP();
		generator = dhparameterspec.getG();
	    }
	    // The value is uniform in 0 to 2^exponentSize - 1, and since exponentSize is below
	    // primeSize while p has primeSize bits, x is below p.
	    privateValue = new BigInteger(exponentSize, random);
	    // For example, p = 23, g = 5, x = 6 gives 5^6 = 15625, and 15625 mod 23 = 8.
	    publicValue = generator.modPow(privateValue, prime);
	    DHPublicKey dhpublickey
		= new DHPublicKey(publicValue, prime, generator, exponentSize);
	    DHPrivateKey dhprivatekey
		= new DHPrivateKey(privateValue, prime, generator,
				   exponentSize);
	    return new KeyPair(dhpublickey, dhprivatekey);
	} catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception) {
	    throw new RuntimeException(invalidalgorithmparameterexception
					   .getMessage());
	} catch (InvalidParameterSpecException invalidparameterspecexception) {
	    throw new RuntimeException(invalidparameterspecexception
					   .getMessage());
	} catch (InvalidKeyException invalidkeyexception) {
	    throw new RuntimeException(invalidkeyexception.getMessage());
	}
    }

    /**
     * Accepts 256 to 1024 bits in steps of 64: 512 passes, 1000 fails since 1000 mod 64 = 40.
     * Clearing the exponent size and the group makes the next generateKeyPair build a fresh group
     * of this size.
     */
    public void initialize(int keysize, SecureRandom securerandom) {
	if (keysize < 256 || keysize > 1024 || keysize % 64 != 0)
	    throw (new InvalidParameterException
		   (decodeString("")));
	primeSize = keysize;
	exponentSize = 0;
	prime = generator = null;
	random = securerandom;
    }

    public void initialize(AlgorithmParameterSpec algorithmparameterspec,
			   SecureRandom securerandom)
	throws InvalidAlgorithmParameterException {
	// The size check uses p's actual bit length, so a 1023-bit prime fails the multiple-of-64
	// test.
	if (algorithmparameterspec instanceof DHParameterSpec) {
	    prime = ((DHParameterSpec) algorithmparameterspec).getP();
	    primeSize = prime.bitLength();
	    if (primeSize < 256 || primeSize > 1024 || primeSize % 64 != 0)
		throw (new InvalidAlgorithmParameterException
		       (decodeString("")));
	    generator = ((DHParameterSpec) algorithmparameterspec).getG();
	    exponentSize = ((DHParameterSpec) algorithmparameterspec).getL();
	    random = securerandom;
	    // An L of 0 is left for generateKeyPair to default; otherwise it must be below the prime
	    // size, e.g. 1..511 for a 512-bit prime.
	    if (exponentSize != 0 && exponentSize >= primeSize)
		throw (new InvalidAlgorithmParameterException
		       (decodeString("")));
	} else
	    throw (new InvalidAlgorithmParameterException
		   (decodeString("")));
    }

    // XOR-decodes an obfuscated string with a five-value repeating key
    private static String decodeString(String string) {
	// Same in-place, index mod 5 XOR pass as in the other classes, with its own switch entries.
	char[] chars = string.toCharArray();
	int length = chars.length;
	int index = 0;
	int checkEnd;
	if (length <= 1) {
	    checkEnd = 0;
	} else {
	    checkEnd = 1;
	}
	while (true) {
	    if (checkEnd != 0) {
		if (index >= length)
		    return new String(chars);
		checkEnd = 0;
		continue;
	    }
	    char[] target = chars;
	    int position = index;
	    while (true) {
		char c = target[position];
		int key;
		switch (index % 5) {
		case 0:
		    key = 122;
		    break;
		case 1:
		    key = 32;
		    break;
		case 2:
		    key = 26;
		    break;
		case 3:
		    key = 47;
		    break;
		default:
		    key = 85;
		    break;
		}
		target[position] = (char) (c ^ key);
		index++;
		if (length != 0) {
		    checkEnd = 1;
		    break;
		}
		target = chars;
		position = length;
	    }
	}
    }
}
