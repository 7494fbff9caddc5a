/*
 * SealedObject subclass that is built either by sealing an object with a cipher or by copying an
 * existing SealedObject. It rebuilds the AlgorithmParameters stored with the sealed data from the
 * inherited encodedParams bytes, using a fixed algorithm and provider.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

final class SealedObjectForKeyProtector extends SealedObject
{
    static final long serialVersionUID = 2921156667515366531L;
    SealedObjectForKeyProtector(Serializable obj, Cipher c) throws IOException, IllegalBlockSizeException
    {
		super(obj, c);
	}

    /**
     * Copying lets a plain SealedObject gain getAlgorithmParameters without resealing its
     * contents.
     */
    SealedObjectForKeyProtector(SealedObject so)
    {
		super(so);
    }

    AlgorithmParameters getAlgorithmParameters()
    {
		AlgorithmParameters params = null;
		// Returns null when nothing was sealed with parameters; a missing algorithm or provider is
		// also swallowed, leaving null.
		if(this.encodedParams != null) {
	    	try {
				// The algorithm and provider names are fixed here rather than read from the sealed
				// data.
				params = AlgorithmParameters.getInstance(decodeString(""), decodeString(""));
				params.init(this.encodedParams);
			} catch (NoSuchProviderException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (IOException e) {
			}
		}
		return params;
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
				target[position] = (char) (c ^ (slot == 0 ? 23 : (slot == 1 ? 68
						: (slot == 2 ? 55 : (slot == 3 ? 66 : 66)))));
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
