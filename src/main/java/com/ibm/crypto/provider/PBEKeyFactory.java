/*
 * Builds PBEKey objects from password-style key specs and turns keys back into PBEKeySpec.
 * engineGenerateSecret only filters spec types and hands the spec to PBEKey unchecked.
 * engineGetKeySpec converts a key's encoded bytes into 7-bit characters and wipes its temporary
 * arrays. engineTranslateKey passes a PBEKey through and otherwise round-trips the key through
 * engineGetKeySpec and engineGenerateSecret, loading the spec class once into cachedSpecClass.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBEKeyFactory
extends SecretKeyFactorySpi
{
    public PBEKeyFactory()
    { IBMJCE.c(); }

    // lazily loaded key specification class used by engineTranslateKey
    static Class cachedSpecClass; 

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so it is not caught by the
     * InvalidKeySpecException handler in engineTranslateKey.
     */
    static Class loadClass(String s)
    {
    	try
    	{ return Class.forName(s); }
    	catch(ClassNotFoundException classnotfoundexception)
    	{ throw new NoClassDefFoundError(classnotfoundexception.getMessage()); }
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException {
    	if (keySpec == null || !(keySpec instanceof PBEKeySpec
    	|| keySpec instanceof PKCS5KeySpec
    	|| keySpec instanceof SecretKeySpec))
    	    { throw new InvalidKeySpecException(decodeString("")); }

    	// The spec's contents are not checked here; PBEKey receives it as given.
    	return new PBEKey(keySpec);
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
	throws InvalidKeySpecException {
	try {
	    // The upper-cased algorithm name only has to start with the checked text, so longer names
	    // pass, unlike the exact match in MarsSecretKeyFactory.
	    if (key == null || !(key instanceof SecretKey)
	    || !key.getAlgorithm().toUpperCase().startsWith(decodeString(""))
	    || !key.getFormat().equalsIgnoreCase(decodeString("")))
    	    { throw new InvalidKeySpecException(decodeString("")); }

    	Class sKClass = Class.forName(decodeString(""));
	if (keySpecClass == null || !sKClass.isAssignableFrom(keySpecClass))
    	    { throw new InvalidKeySpecException(decodeString("")); }

	byte[] KPhi = key.getEncoded();
	char[] KPc = new char[KPhi.length];

	// Only the low 7 bits of each byte are kept, e.g. 0xC1 becomes 0x41, so bytes above 0x7F do
	// not come back unchanged.
	for (int i = 0; i < KPc.length; i++)
	    { KPc[i] = (char) (KPhi[i] & 0x7F); }

	KeySpec keySpec = new PBEKeySpec(KPc);
	// PBEKeySpec keeps its own copy of the password, so both temporaries can be wiped before
	// returning.
	java.util.Arrays.fill(KPc, ' ');
	java.util.Arrays.fill(KPhi, (byte)0x00);
	return keySpec;
	} catch (ClassNotFoundException cnfe) {
	    throw new InvalidKeySpecException
	    ((new StringBuffer(decodeString(""))).append(cnfe.getMessage()).toString());
	}
    }

    protected SecretKey engineTranslateKey(SecretKey inputKey)
	throws InvalidKeyException {
	try {
	    if (inputKey == null ||
		!inputKey.getAlgorithm().toUpperCase().startsWith(decodeString(""))
		||  !inputKey.getFormat().equalsIgnoreCase(
		decodeString("")))
		{ throw new InvalidKeyException(decodeString("")); }
	    else if (inputKey instanceof PBEKey) { return inputKey; }
	    else {
		// The cast holds because engineGetKeySpec returns only a PBEKeySpec.
		PBEKeySpec pbeKeySpec = (PBEKeySpec)
		engineGetKeySpec(inputKey, (cachedSpecClass != null) ? cachedSpecClass : (cachedSpecClass = loadClass(decodeString(""))));
		return engineGenerateSecret(pbeKeySpec);
	    }
	} catch (InvalidKeySpecException e) {
	    // Failures from either step leave as InvalidKeyException, their message appended to a
	    // fixed text.
	    throw new InvalidKeyException
		(new StringBuffer(decodeString("")).append(e.getMessage()).toString());
	}
    }

    /**
     * Decodes a string by XOR-ing each character with a five-character key.
     */
    private static String decodeString(String s) {
	char c[] = s.toCharArray();
	int x = c.length;
	int y = 0;
	do
	{
	    char cc = c[y];
	    char cx;
	    // Each character is XORed with one of five characters chosen by index mod 5; index 5 wraps
	    // back to case 0.
	    switch(y % 5) {
	    case 0:
	        cx = '1';
	        break;

	    case 1:
	        cx = '\003';
	        break;

	    case 2:
	        cx = '\f';
	        break;

	    case 3:
	        cx = '\025';
	        break;

	    default:
	        cx = ';';
	        break;
	    }
	    c[y] = (char)(cc ^ cx);
	    y++;
	} while (y < x);
	
	return new String(c);
    }
}
