/*
 * Secret-key object holding raw key bytes. SealSecretKeyFactory compares the algorithm and format
 * strings it reports when generating, translating or exporting keys.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class SealSecretKey implements SecretKey
{
    static final long serialVersionUID = -3499551767078177917L;
	private byte[] key;

	public SealSecretKey (byte[] encodedKey) throws InvalidKeyException
    {
        if(encodedKey == null)
            throw new InvalidKeyException(decodeString(""));
        // Stores the caller's array itself rather than a copy and accepts any non-null length;
        // only the offset constructor enforces 20 bytes.
        key = encodedKey;
    }

    public SealSecretKey(byte[] keyBytes, int offset) throws InvalidKeyException
    {
		if (keyBytes == null || keyBytes.length - offset < 1)
			throw new InvalidKeyException(decodeString(""));
		// Needs 20 bytes past offset and copies exactly 20, just as SealKeySpec does.
		if (keyBytes.length - offset < 20)
			throw new InvalidKeyException(decodeString(""));
		key = new byte[20];
		System.arraycopy(keyBytes, offset, key, 0, 20);
    }

    public String getAlgorithm()
    {
		return new String(decodeString(""));
	}

    public byte[] getEncoded()
    {
        // Returns a clone, so callers cannot modify the stored key bytes through the result.
        return (byte[])key.clone();
	}

    public String getFormat()
    {
		return new String(decodeString(""));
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
				// Each character is XORed with the constant chosen by its position modulo 5; this
				// class uses its own five constants, so its strings decode only with this method.
				int slot = index % 5;
				target[position] = (char) (c ^ (slot == 0 ? 49 : (slot == 1 ? 8
						: (slot == 2 ? 77 : (slot == 3 ? 89 : 88)))));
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
