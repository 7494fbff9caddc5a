package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/** Cipher feedback: the register takes in each segment of ciphertext. */
final class CfbMode extends FeedbackCipher
{
	CfbMode()
	{
	}

	/** @param segment bytes per step, at most the block size */
	CfbMode(int segment)
	{
		// A segment of 0 means a full block, as in the no-argument constructor.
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
		stream(in, inOff, len, out, outOff, true);
	}

	void feed(byte[] keyStream, byte[] cipherText, int n)
	{
		// The register takes ciphertext in both directions; stream passes the right bytes.
		shiftIn(cipherText, n);
	}
}
