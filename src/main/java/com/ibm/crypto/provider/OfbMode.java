package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/** Output feedback: the register takes in each segment of key stream. */
final class OfbMode extends FeedbackCipher
{
	/**
	 * The segment size is left to FeedbackCipher's own default.
	 */
	OfbMode()
	{
	}

	/** @param segment bytes per step, at most the block size */
	OfbMode(int segment)
	{
		super(segment);
	}

	public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		stream(in, inOff, len, out, outOff, false);
	}

	public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		// Decryption runs exactly as encryption, since only key stream goes back into the
		// register.
		stream(in, inOff, len, out, outOff, false);
	}

	void feed(byte[] keyStream, byte[] cipherText, int n)
	{
		// Cipher text is never fed back, so the key stream does not depend on the data.
		shiftIn(keyStream, n);
	}
}
