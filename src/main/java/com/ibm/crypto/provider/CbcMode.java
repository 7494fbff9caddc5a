/*
 * Chains blocks through the register that FeedbackCipher sets to the IV. Encrypt and decrypt both
 * need whole blocks, and the register carries over from call to call until reset.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/** Cipher block chaining: each plaintext block is XORed with the previous ciphertext block. */
final class CbcMode extends FeedbackCipher
{
	public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		checkBlocks(len);
		int bs = getBlockSize();
		for (int off = 0; off < len; off += bs) {
			for (int i = 0; i < bs; i++)
				register[i] ^= in[inOff + off + i];
			core.encrypt(register, 0, bs, out, outOff + off);
			// The ciphertext block just written becomes the register that the next plaintext block
			// is XORed with.
			System.arraycopy(out, outOff + off, register, 0, bs);
		}
	}

	public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		checkBlocks(len);
		int bs = getBlockSize();
		byte[] c = new byte[bs];
		for (int off = 0; off < len; off += bs) {
			// The ciphertext is copied first so that decrypting in place, with out over in, still
			// leaves it for the register.
			System.arraycopy(in, inOff + off, c, 0, bs);
			core.decrypt(c, 0, bs, out, outOff + off);
			for (int i = 0; i < bs; i++)
				out[outOff + off + i] ^= register[i];
			System.arraycopy(c, 0, register, 0, bs);
		}
	}
}
