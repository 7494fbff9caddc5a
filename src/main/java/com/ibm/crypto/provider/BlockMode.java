package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A block cipher in a mode of operation, or a cipher core (which works
 * block by block, as in ECB). encrypt and decrypt take whole blocks, or
 * any length in the stream modes (CFB, OFB, CTR).
 */
interface BlockMode
{
	int getBlockSize();

	void init(Key key) throws InvalidKeyException;

	void init(Key key, IvParameterSpec iv)
		throws InvalidKeyException, InvalidAlgorithmParameterException;

	/**
	 * Same as init(key, iv) unless an implementation overrides it.
	 */
	default void initWithIv(Key key, IvParameterSpec iv)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		init(key, iv);
	}

	/**
	 * len must be whole blocks except in the stream modes; out takes len bytes from outOff.
	 */
	void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException;

	void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException;
}
