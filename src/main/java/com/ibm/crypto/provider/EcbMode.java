/*
 * Sends each block through the core on its own, after checking that the length is whole blocks;
 * the IV and the register play no part.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/** Electronic codebook: each block on its own through the core. */
final class EcbMode extends FeedbackCipher
{
	public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		checkBlocks(len);
		core.encrypt(in, inOff, len, out, outOff);
	}

	public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		checkBlocks(len);
		core.decrypt(in, inOff, len, out, outOff);
	}
}
