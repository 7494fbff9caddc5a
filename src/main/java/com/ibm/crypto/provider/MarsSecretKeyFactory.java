/*
 * Converts between key specs and MarsSecretKey objects. engineGenerateSecret accepts a MarsKeySpec
 * or SecretKeySpec and builds a MarsSecretKey, whose constructor enforces the key length.
 * engineGetKeySpec goes the other way and picks the spec type from the requested class.
 * engineTranslateKey passes a MarsSecretKey through or rebuilds one from another key's encoded
 * bytes. Each path checks algorithm name and format, ignoring case, and turns InvalidKeyException
 * into the exception type it declares.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class MarsSecretKeyFactory
extends SecretKeyFactorySpi
{
    public MarsSecretKeyFactory()
    { IBMJCE.c(); }

    protected SecretKey engineGenerateSecret(KeySpec keyspec)
	throws InvalidKeySpecException {
	SecretKey result = null;
	try {
	    if (keyspec != null
	    && (keyspec instanceof MarsKeySpec ||
	    keyspec instanceof SecretKeySpec))
		{
		if (keyspec instanceof MarsKeySpec)
		{
		    MarsKeySpec targetKeySpec = (MarsKeySpec) keyspec;
		    // A key length other than 16, 24 or 32 makes the constructor throw
		    // InvalidKeyException, which is rewrapped below with message and cause.
		    result = new MarsSecretKey(targetKeySpec.getKey());
		} else {  
		    SecretKeySpec targetKeySpec = (SecretKeySpec) keyspec;
		    result = new MarsSecretKey(targetKeySpec.getEncoded());
		}
	    } else { throw new InvalidKeySpecException(decodeString("")); }
	} catch (InvalidKeyException ike) 
        { throw new InvalidKeySpecException(ike.getMessage(), ike); } // an invalid key length is refused

	return result;
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keyspec)
	throws InvalidKeySpecException {
	try {
	    if (key == null || !(key instanceof SecretKey)
	    ||  !key.getAlgorithm().equalsIgnoreCase(decodeString(""))
	    ||  !key.getFormat().equalsIgnoreCase(decodeString("")))
		{ throw new InvalidKeySpecException(decodeString("")); }

		Class sKClass = Class.forName(decodeString(""));
		Class sK2Class = Class.forName(decodeString(""));
	    // The first loaded class is tested before the second, so a requested class assignable to
	    // both gets a MarsKeySpec; a null class, or one matching neither, is refused.
	    if (keyspec == null || !sKClass.isAssignableFrom(keyspec))
	    {
		if (keyspec != null && sK2Class.isAssignableFrom(keyspec))
		    { return new SecretKeySpec(key.getEncoded(), decodeString("")); } 
		else { throw new InvalidKeySpecException(decodeString("")); } }	

	    return new MarsKeySpec(key.getEncoded());
	} catch (InvalidKeyException ike) {
	    // The original exception's message is not kept here, unlike in engineGenerateSecret.
	    throw new InvalidKeySpecException(decodeString(""));
	} catch (ClassNotFoundException e) { // this exception doesn't normally occur
	    throw new InvalidKeySpecException
	    ((new StringBuffer(decodeString(""))).append(e.getMessage()).toString());
	}
    }

    protected SecretKey engineTranslateKey(SecretKey inputKey)
	throws InvalidKeyException {
	try {
	    if (inputKey == null ||
		!inputKey.getAlgorithm().equalsIgnoreCase(decodeString("")) ||
	    !inputKey.getFormat().equalsIgnoreCase(decodeString("")))
		{ throw new InvalidKeyException(decodeString("")); }
	    else if (inputKey instanceof MarsSecretKey) 
		{ return inputKey; }
	    else {
		// Rebuilding through the constructor applies the same length rule as engineGenerateSecret,
		// so a foreign key of any other length is refused.
		return new MarsSecretKey(inputKey.getEncoded());
	    }
	} catch (InvalidKeyException ike) {
	    throw new InvalidKeyException(decodeString(""));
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
	    // Same scheme as the other classes: each character is XORed with one of five characters
	    // chosen by index mod 5.
	    switch(y % 5) {
	    case 0:
	        cx = 'Y';
	        break;

	    case 1:
	        cx = '{';
	        break;

	    case 2:
	        cx = '\007';
	        break;

	    case 3:
	        cx = '{';
	        break;

	    default:
	        cx = 'I';
	        break;
	    }
	    c[y] = (char)(cc ^ cx);
	    y++;
	} while (y < x);
	
	return new String(c);
    }
}
