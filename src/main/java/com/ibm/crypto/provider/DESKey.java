/*
 * Holds a DES key of exactly 8 bytes, with parity set on its own copy. getEncoded hands out
 * clones, and equals matches any SecretKey that reports DES and has the same bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/** A DES key: 8 bytes. */
final class DESKey implements SecretKey
{
	static final long serialVersionUID = 7724971015953279128L;
	private byte[] key;

	DESKey(byte[] keyBytes) throws InvalidKeyException
	{
		if (keyBytes == null || keyBytes.length < DESKeySpec.DES_KEY_LEN)
			throw new InvalidKeyException("a DES key is 8 bytes long");
		// Only the first 8 bytes are kept, so a 24-byte input yields its first 8.
		key = Arrays.copyOf(keyBytes, DESKeySpec.DES_KEY_LEN);
		DESKeyGenerator.setOddParity(key, 0);
	}

	public String getAlgorithm()
	{
		return "DES";
	}

	public String getFormat()
	{
		return "RAW";
	}

	public byte[] getEncoded()
	{
		return key.clone();
	}

	public boolean equals(Object obj)
	{
		return obj instanceof SecretKey && "DES".equalsIgnoreCase(((SecretKey)obj).getAlgorithm())
			&& Arrays.equals(key, ((SecretKey)obj).getEncoded());
	}

	public int hashCode()
	{
		return Arrays.hashCode(key) ^ "DES".hashCode();
	}
}
