/*
 * Key factory for PKCS5DerivedKey: engineGenerateSecret builds a key from a PKCS5DerivedKeySpec,
 * and the key's constructor does the derivation. engineGetKeySpec goes the other way, parsing a
 * key's DER encoding back into a spec. engineTranslateKey chains the two, so a foreign SecretKey
 * with the right format is rebuilt by deriving again from its stored password. specClass caches
 * the spec class the first time translation needs it.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * This class implements the SecretKeyFactory for PKCS5DerivedKeys
 *
 */

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {
    /**
     * Null until engineTranslateKey first loads it through classForName.
     */
    static Class specClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so the lookup can sit
     * inside an expression.
     */
    static Class classForName(String s)
    {
        Class c = null;
        try {
            c = Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        return c;
    }

    /**
     * This function generates  SecretKeys from PKCS5DerivedKeySpec
     * object.
     *
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {

	// Null and every other spec type are refused; derivation failures come from the
	// PKCS5DerivedKey constructor.
	if (keySpec != null && keySpec instanceof PKCS5DerivedKeySpec)
	    return new PKCS5DerivedKey((PKCS5DerivedKeySpec)keySpec);
	else
	    throw new InvalidKeySpecException
		(decodeString(""));
    }



    /**
     * This function returns the specification (key material) of
     * a PKCS5DerivedKey object
     *
     */
    protected KeySpec engineGetKeySpec(SecretKey secretkey, Class class1) throws InvalidKeySpecException {

	try {
	    // The format name must match, ignoring case, because the parsing below assumes
	    // PKCS5DerivedKey's encoding.
	    if (secretkey == null || !(secretkey instanceof SecretKey) ||
		!secretkey.getFormat().equalsIgnoreCase(decodeString("")))
		throw new InvalidKeySpecException
		    (decodeString(""));

		Class class2 = Class.forName(
		    decodeString(""));

	    // class1 must be the expected spec class or a subclass of it.
	    if (class1 == null || !class2.isAssignableFrom(class1))
		throw new InvalidKeySpecException
		    (decodeString(""));

	    byte[] key = secretkey.getEncoded();
	    DerInputStream der = new DerInputStream(key);
	    byte[] key1, salt;
	    int iter, keylen;
	    String encrFunction;

	    try {
		// The first value is the derived key itself; it is skipped because the spec holds only
		// inputs and the key is derived again.
		der.getOctetString();
	    } catch (IOException ex) {
		throw new InvalidKeySpecException
		  (decodeString(""));
	    }
	    try {
		key1 = der.getOctetString();
	    } catch (IOException ex) {
		throw new InvalidKeySpecException
		 (decodeString(""));
	    }

	    // Bytes become chars with the same 0x7F mask the key used when it stored them.
	    char[] pwd = new char[key1.length];
	    for (int i=0; i<pwd.length; i++)
	        pwd[i] = (char)(key1[i] & 0x7F);

	    try {
		salt = der.getOctetString();
	    } catch (IOException ex) {
		throw new InvalidKeySpecException
		  (decodeString(""));
	    }

	    try {
		iter = der.getInteger().intValue();
	    } catch (IOException ex) {
		throw new InvalidKeySpecException
		  (decodeString(""));
	    }

	    try {
		keylen = der.getInteger().intValue();
	    } catch (IOException ex) {
		throw new InvalidKeySpecException
		  (decodeString(""));
	    }

	    try {
		encrFunction = der.getDerValue().getPrintableString();
	    } catch (IOException ex) {
		throw new InvalidKeySpecException
		  (decodeString(""));
	    }

	    PKCS5DerivedKeySpec keyspec = new PKCS5DerivedKeySpec
		(pwd, salt, iter, keylen, encrFunction);
	    // The spec constructor clones the password, so the local char and byte copies can be wiped
	    // now.
	    Arrays.fill(pwd, ' ');
	    Arrays.fill(key1, (byte)0);
	    return (KeySpec)keyspec;
	} catch (ClassNotFoundException e) {
	    throw new InvalidKeySpecException(decodeString("")
					      + e.getMessage());
	}
    }

    /**
     * Translates a SecretKey into a PKCS5DerivedKey.
     *
     */

    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {

        PKCS5DerivedKeySpec pksp;

        try {

	    if (key == null)
                throw new InvalidKeyException
		    (decodeString(""));

	    // Keys of this class are returned as is; others take the spec round trip below.
	    if (key instanceof PKCS5DerivedKey)
		return key;

            pksp = (PKCS5DerivedKeySpec)engineGetKeySpec(key, specClass != null ?
						specClass :
						(specClass =
						 classForName(decodeString(""))));
            return engineGenerateSecret(pksp);

        } catch (InvalidKeySpecException ke) {
            // Spec errors become InvalidKeyException, the only checked exception this method
            // declares.
            throw new InvalidKeyException(decodeString("")+
					  ke.getMessage());
        }

    }

    private static String decodeString(String s) {
       char c[] = s.toCharArray();
       int len = c.length;
       int i = 0;
       // XOR each character with a five-value repeating key
       do {
           c[i] ^= (char)(i % 5) != 0 ? ((char)(i % 5) != 1 ? ((char)(i % 5) != 2 ? ((char)(i % 5) != 3 ? 89 : 29) : 31) : 36) : 58;
           i++;
       } while (i < len);

       return new String(c);
    }

}
