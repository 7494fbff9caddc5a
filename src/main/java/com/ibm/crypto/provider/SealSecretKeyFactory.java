/*
 * Converts between key specs and SealSecretKey objects. engineGenerateSecret wraps the bytes of a
 * SealKeySpec or a SecretKeySpec, engineGetKeySpec exports a key's bytes as either spec type, and
 * engineTranslateKey adopts a SecretKey from elsewhere. The last two accept a key only when its
 * algorithm and format, ignoring case, equal strings decoded in this class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class SealSecretKeyFactory extends SecretKeyFactorySpi
{

    public SealSecretKeyFactory ()
    {
		IBMJCE.ensureInitialized();
	}

    protected SecretKey engineGenerateSecret (KeySpec keySpec) throws InvalidKeySpecException
    {
		SecretKey key = null;
	    if (keySpec == null ||
		(!(keySpec instanceof SealKeySpec) && !(keySpec instanceof SecretKeySpec)))
			throw new InvalidKeySpecException(decodeString(""));
		try {
	        if(keySpec instanceof SealKeySpec) {
		    	SealKeySpec SealKeySpec = (SealKeySpec) keySpec;
		    	key = new SealSecretKey(SealKeySpec.getKey());
			}
	        else {
		    	// Neither the SecretKeySpec's algorithm name nor its byte length is checked, so
		    	// the resulting key can differ from the exact 20 bytes a SealKeySpec yields.
		    	SecretKeySpec sks = (SecretKeySpec)keySpec;
		    	key = new SealSecretKey(sks.getEncoded());
			}
		} catch (InvalidKeyException e) {}
		return key;
    }


    protected KeySpec engineGetKeySpec (SecretKey key, Class keySpec) throws InvalidKeySpecException
    {
		KeySpec spec = null;
	    if (key == null || !(key instanceof SecretKey) ||
		!(key.getAlgorithm().equalsIgnoreCase(decodeString("")) &&
		      key.getFormat().equalsIgnoreCase(decodeString(""))))
			throw new InvalidKeySpecException(decodeString(""));
        try {
			Class sealKeySpecClass = Class.forName(decodeString(""));
        	Class secretKeySpecClass = Class.forName(decodeString(""));
			// The class in sealKeySpecClass is tested first, so a requested type assignable to
			// both classes gets a SealKeySpec. A key shorter than 20 bytes makes SealKeySpec
			// throw, and that surfaces as InvalidKeySpecException.
			if(keySpec != null && sealKeySpecClass.isAssignableFrom(keySpec))
                spec = new SealKeySpec(key.getEncoded());
            else if(keySpec != null && secretKeySpecClass.isAssignableFrom(keySpec))
                spec = new SecretKeySpec(key.getEncoded(), decodeString(""));
            else throw new InvalidKeySpecException(decodeString(""));
		} catch (InvalidKeyException e) { throw new InvalidKeySpecException(decodeString("")); }
		catch (ClassNotFoundException e) { throw new InvalidKeySpecException(decodeString("") + e.getMessage()); }
		return spec;
    }

    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
    {
        try {
	    	if (key != null &&
		    key.getAlgorithm().equalsIgnoreCase(decodeString("")) &&
		    key.getFormat().equalsIgnoreCase(decodeString(""))) {

				// An existing SealSecretKey is returned as it is. Any other matching key is
				// rebuilt from its encoded bytes; a null encoding raises the InvalidKeyException
				// caught below, which is rethrown with a new message.
				if (key instanceof SealSecretKey) {
			    	return key;
				} else {
                    return new SealSecretKey (key.getEncoded());
            	}
	    	} else
            	throw new InvalidKeyException(decodeString(""));
		}
		catch (InvalidKeyException e) { throw new InvalidKeyException(decodeString("")); }
    }

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int length = chars.length;
		int index = 0;
		int checkEnd = length <= 1 ? 0 : 1;
		while (true) {
			if (checkEnd != 0) {
				if (index >= length) {
					return new String(chars);
				}
				checkEnd = 0;
				continue;
			}
			char[] target = chars;
			int position = index;
			while (true) {
				char c = target[position];
				int slot = index % 5;
				target[position] = (char) (c ^ (slot == 0 ? 76 : (slot == 1 ? 73
						: (slot == 2 ? 77 : (slot == 3 ? 6 : 86)))));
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
