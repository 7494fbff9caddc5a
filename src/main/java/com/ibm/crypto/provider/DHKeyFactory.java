/*
 * Converts Diffie-Hellman keys between this provider's DHPublicKey and DHPrivateKey classes and
 * the standard key specs, which are either a raw value with prime and generator, or an X.509 or
 * PKCS#8 encoding. engineGeneratePublic and engineGeneratePrivate build keys from specs, and
 * engineGetKeySpec goes the other way for any key implementing the javax.crypto DH interfaces.
 * engineTranslateKey chains the two to rebuild a foreign DH key as one of this provider's own.
 * Spec classes needed for translation are looked up by name on first use and cached in static
 * fields.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class DHKeyFactory extends KeyFactorySpi {
    /**
     * Both fields are null until engineTranslateKey first needs them, then keep the loaded class
     * for later calls.
     */
    static Class publicKeySpecClass;
    static Class privateKeySpecClass;

    public DHKeyFactory() {
	IBMJCE.ensureInitialized();
    }

    /**
     * Turns a missing class into a NoClassDefFoundError, so the lazy lookups in engineTranslateKey
     * need no checked-exception handling.
     */
    static Class classForName(String str) {
	try {
	    return Class.forName(str);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    /**
     * Accepts either the raw x with p and g, or a PKCS#8 encoding; any other spec type is
     * rejected, and an InvalidKeyException from the DHPrivateKey constructor is rethrown as
     * InvalidKeySpecException without keeping the cause.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keyspec)
	throws InvalidKeySpecException
    {
	try {
	    if (keyspec instanceof DHPrivateKeySpec) {
		DHPrivateKeySpec dhprivatekeyspec = (DHPrivateKeySpec) keyspec;
		return new DHPrivateKey(dhprivatekeyspec.getX(),
					dhprivatekeyspec.getP(),
					dhprivatekeyspec.getG());
	    }
	    if (keyspec instanceof PKCS8EncodedKeySpec)
		return new DHPrivateKey(((PKCS8EncodedKeySpec) keyspec)
					.getEncoded());
	    throw new InvalidKeySpecException(decodeString(""));
	} catch (InvalidKeyException invalidkeyexception) {
	    throw new InvalidKeySpecException(decodeString(""));
	}
    }

    /**
     * Mirrors engineGeneratePrivate for public keys: the raw y with p and g, or an X.509 encoding.
     */
    protected PublicKey engineGeneratePublic(KeySpec keyspec)
	throws InvalidKeySpecException
    {
	try {
	    if (keyspec instanceof DHPublicKeySpec) {
		DHPublicKeySpec dhpublickeyspec = (DHPublicKeySpec) keyspec;
		return new DHPublicKey(dhpublickeyspec.getY(),
				       dhpublickeyspec.getP(),
				       dhpublickeyspec.getG());
	    }
	    if (keyspec instanceof X509EncodedKeySpec)
		return new DHPublicKey(((X509EncodedKeySpec) keyspec)
				       .getEncoded());
	    throw new InvalidKeySpecException(decodeString(""));
	} catch (InvalidKeyException invalidkeyexception) {
	    throw new InvalidKeySpecException(decodeString(""));
	}
    }

    /**
     * Two spec classes are loaded by name on every call, and a request matches one when
     * keySpecClass is that class or a subtype of it, as isAssignableFrom tests.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpecClass)
	throws InvalidKeySpecException
    {
	try {
	    if (key instanceof javax.crypto.interfaces.DHPublicKey) {
		Class publicSpecClass = Class.forName(decodeString(""));
		Class x509SpecClass = Class.forName(decodeString(""));
		// The raw spec is tried before the encoded one, so a keySpecClass assignable to both gets
		// the raw form.
		if (publicSpecClass.isAssignableFrom(keySpecClass)) {
		    javax.crypto.interfaces.DHPublicKey dhpublickey =
			(javax.crypto.interfaces.DHPublicKey) key;
		    // P and G are taken from the key's parameter spec, not from the key itself.
		    DHParameterSpec dhparameterspec = dhpublickey.getParams();
		    return new DHPublicKeySpec(dhpublickey.getY(),
					       dhparameterspec.getP(),
					       dhparameterspec.getG());
		}
		if (x509SpecClass.isAssignableFrom(keySpecClass))
		    return new X509EncodedKeySpec(key.getEncoded());
	    } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
		Class privateSpecClass = Class.forName(decodeString(""));
		Class pkcs8SpecClass = Class.forName(decodeString(""));
		if (privateSpecClass.isAssignableFrom(keySpecClass)) {
		    javax.crypto.interfaces.DHPrivateKey dhprivatekey =
			(javax.crypto.interfaces.DHPrivateKey) key;
		    DHParameterSpec dhparameterspec = dhprivatekey.getParams();
		    return new DHPrivateKeySpec(dhprivatekey.getX(),
						dhparameterspec.getP(),
						dhparameterspec.getG());
		}
		if (pkcs8SpecClass.isAssignableFrom(keySpecClass))
		    return new PKCS8EncodedKeySpec(key.getEncoded());
	    } else {
		// Keys implementing neither DH interface are rejected before any spec class is consulted.
		throw new InvalidKeySpecException(decodeString(""));
	    }
	    // Reached when the key is a DH key but keySpecClass matches neither of the two loaded
	    // classes.
	    throw new InvalidKeySpecException(decodeString(""));
	}
	catch (ClassNotFoundException classnotfoundexception) {
	    // A failed class lookup is reported with the lookup error's message appended.
	    throw new InvalidKeySpecException(decodeString("") +
					      classnotfoundexception
						  .getMessage());
	}
    }

    /**
     * Keys already of this provider's classes come back unchanged; other DH keys are rebuilt by
     * extracting a raw spec with engineGetKeySpec and passing it to the matching generate method.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
	try {
	    if (key instanceof javax.crypto.interfaces.DHPublicKey) {
		if (key instanceof DHPublicKey)
		    return key;
		// Loaded on the first translation of a foreign public key and kept in the static field
		// afterwards.
		if (publicKeySpecClass == null)
		    publicKeySpecClass =
			classForName(decodeString(""));
		return engineGeneratePublic
		    ((DHPublicKeySpec) engineGetKeySpec(key, publicKeySpecClass));
	    }
	    if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
		if (key instanceof DHPrivateKey)
		    return key;
		if (privateKeySpecClass == null)
		    privateKeySpecClass =
			classForName(decodeString(""));
		return engineGeneratePrivate
		    ((DHPrivateKeySpec)
		     engineGetKeySpec(key, privateKeySpecClass));
	    }
	    // Keys that are neither DH public nor DH private keys cannot be translated.
	    throw new InvalidKeyException(decodeString(""));
	} catch (InvalidKeySpecException invalidkeyspecexception) {
	    // Any spec failure during the round trip surfaces as InvalidKeyException, with the cause
	    // dropped.
	    throw new InvalidKeyException(decodeString(""));
	}
    }

    // XOR-decodes an obfuscated string with a five-value repeating key
    private static String decodeString(String string) {
	// The array from toCharArray is modified in place: the char at each index i is XORed with the
	// switch entry for i mod 5, left to right, and the result is wrapped in a new String.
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
	    // checkEnd is set after each char, so the end test runs before the next char is touched.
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
		    key = 5;
		    break;
		case 1:
		    key = 78;
		    break;
		case 2:
		    key = 72;
		    break;
		case 3:
		    key = 92;
		    break;
		default:
		    key = 35;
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
