/*
 * Produces Diffie-Hellman domain parameters from DSA ones: a parameter generator looked up by
 * algorithm and provider name is asked for parameters of the chosen prime size, and the DSA prime
 * and generator are wrapped with the exponent size into a DHParameterSpec. engineInit sets the
 * prime size, or both sizes from a DHGenParameterSpec; engineGenerateParameters fills defaults and
 * does the work. DHKeyPairGenerator calls it directly whenever it holds no group. Checked lookup
 * and spec errors are rethrown as RuntimeException with the original message.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {
    /**
     * Prime size in bits used when engineInit is never called.
     */
    private int primeSize = 1024;
    /**
     * Stays 0 until set by a DHGenParameterSpec or defaulted at generation; engineInit with a
     * plain key size leaves it unchanged.
     */
    private int exponentSize;
    private SecureRandom random;
    /**
     * Cached after the first lookup by name.
     */
    static Class dsaParameterSpecClass;

    static Class classForName(String str) {
	try {
	    return Class.forName(str);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    protected AlgorithmParameters engineGenerateParameters() {
	// For example, the default 1024-bit prime gives an exponent size of 1023.
	if (exponentSize == 0)
	    exponentSize = primeSize - 1;
	// Without a supplied SecureRandom, a named algorithm is tried before falling back to the
	// default SecureRandom; the instance is kept.
	if (random == null) {
	    try {
		random = SecureRandom.getInstance(decodeString(""));
	    } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
		random = new SecureRandom();
	    }
	}
	try {
	    AlgorithmParameterGenerator algorithmparametergenerator
		= (AlgorithmParameterGenerator.getInstance
		   (decodeString(""), decodeString("")));
	    // The prime size becomes the DSA modulus length, e.g. 512 requests a 512-bit p.
	    algorithmparametergenerator.init(primeSize);
	    AlgorithmParameters dsaparameters
		= algorithmparametergenerator.generateParameters();
	    DSAParameterSpec dsaparameterspec
		= ((DSAParameterSpec)
		   dsaparameters.getParameterSpec(((dsaParameterSpecClass
						    != null)
						   ? dsaParameterSpecClass
						   : (dsaParameterSpecClass
						      = (classForName
							 (decodeString("")))))));
	    DHParameterSpec dhparameterspec;
	    // The exponent size becomes the spec's private value length L, which DHKeyPairGenerator
	    // later reads back as its exponent size.
	    if (exponentSize > 0)
		dhparameterspec
		    = (new DHParameterSpec
		       (dsaparameterspec.getP(), dsaparameterspec.getG(),
			exponentSize));
	    else
		dhparameterspec
		    = new DHParameterSpec(dsaparameterspec.getP(),
					  dsaparameterspec.getG());
	    // The spec is wrapped in a parameters object looked up by algorithm and provider name, so
	    // callers read it back through getParameterSpec.
	    AlgorithmParameters algorithmparameters
		= (AlgorithmParameters.getInstance
		   (decodeString(""), decodeString("")));
	    algorithmparameters.init(dhparameterspec);
	    return algorithmparameters;
	} catch (InvalidParameterSpecException invalidparameterspecexception) {
	    throw new RuntimeException(invalidparameterspecexception
					   .getMessage());
	} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
	    throw new RuntimeException(nosuchalgorithmexception.getMessage());
	} catch (NoSuchProviderException nosuchproviderexception) {
	    throw new RuntimeException(nosuchproviderexception.getMessage());
	}
    }

    /**
     * Same range as the key pair generator: 256 to 1024 bits in steps of 64, so 768 passes and 700
     * fails.
     */
    protected void engineInit(int keysize, SecureRandom securerandom) {
	if (keysize < 256 || keysize > 1024 || keysize % 64 != 0)
	    throw (new InvalidParameterException
		   (decodeString("")));
	primeSize = keysize;
	random = securerandom;
    }

    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec,
			      SecureRandom securerandom)
	throws InvalidAlgorithmParameterException {
	// Only DHGenParameterSpec is accepted; the prime size must be 256 to 1024 in steps of 64 and
	// the exponent size strictly between 0 and the prime size, e.g. 1..511 for a 512-bit prime.
	if (algorithmparameterspec instanceof DHGenParameterSpec) {
	    primeSize
		= ((DHGenParameterSpec) algorithmparameterspec).getPrimeSize();
	    if (primeSize < 256 || primeSize > 1024 || primeSize % 64 != 0)
		throw (new InvalidAlgorithmParameterException
		       (decodeString("")));
	    exponentSize
		= ((DHGenParameterSpec) algorithmparameterspec).getExponentSize();
	    if (exponentSize <= 0)
		throw (new InvalidAlgorithmParameterException
		       (decodeString("")));
	    if (exponentSize >= primeSize)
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
		    key = 32;
		    break;
		case 1:
		    key = 21;
		    break;
		case 2:
		    key = 25;
		    break;
		case 3:
		    key = 99;
		    break;
		default:
		    key = 63;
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
