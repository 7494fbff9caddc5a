/*
 * Holds a fixed 20-byte key copied from a caller's array at a given offset. The length is checked
 * before the copy, and getKey hands out copies, so the stored bytes cannot be changed through it.
 * SealSecretKeyFactory turns the spec into a SealSecretKey.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SealKeySpec implements KeySpec
{
	private byte[] keyBytes;

    public SealKeySpec (byte[] keyBytes) throws InvalidKeyException
    {
		this(keyBytes, 0);
    }

    public SealKeySpec(byte[] keyBytes, int offset) throws InvalidKeyException
    {
		if(keyBytes == null)
			throw new InvalidKeyException(decodeString(""));
		if (keyBytes.length == 0)
	    	throw new InvalidKeyException(decodeString(""));
	    if (keyBytes.length - offset < 1)
	        throw new InvalidKeyException(decodeString(""));
		// At least 20 bytes must remain after offset, and extra bytes are ignored: a 32-byte array
		// with offset 10 yields bytes 10 through 29.
		if (keyBytes.length - offset < 20)
			throw new InvalidKeyException(decodeString(""));
		this.keyBytes = new byte[20];
		System.arraycopy(keyBytes, offset, this.keyBytes, 0, 20);
    }

    public byte[] getKey()
    {
		return (byte[])keyBytes.clone();
	}

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int length = chars.length;
		int index = 0;
		int checkEnd = length <= 1 ? 0 : 1;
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
				// Each character is XORed with one of five constants picked by its position modulo
				// 5, so position 7 uses the third constant.
				int slot = index % 5;
				target[position] = (char) (c ^ (slot == 0 ? 85 : (slot == 1 ? 85
						: (slot == 2 ? 90 : (slot == 3 ? 35 : 55)))));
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

	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable t) throws T {
		throw (T) t;
	}
}
