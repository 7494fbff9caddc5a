package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/** Counter mode: the register, a big-endian counter that starts at the IV, is encrypted into the key stream. */
final class CtrMode extends FeedbackCipher
{
	public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		stream(in, inOff, len, out, outOff, false);
	}

	public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		// Decryption is the same XOR with the key stream, so decrypting is false here too.
		stream(in, inOff, len, out, outOff, false);
	}

	void feed(byte[] keyStream, byte[] cipherText, int n)
	{
		// Adds one to the big-endian counter: ..00ff becomes ..0100, and all 0xff wraps to zero.
		for (int i = register.length - 1; i >= 0 && ++register[i] == 0; i--)
			;
	}
}
