package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A mode of operation over a cipher core (KeySchedule, CipherCore2 or
 * MarsEngine). It holds the IV and the feedback register, which reset()
 * sets back to the IV at the end of each message.
 */
abstract class FeedbackCipher implements BlockMode
{
	BlockMode core;
	// bytes per step of the stream modes; the block size when 0
	private final int segment;
	private byte[] iv;
	byte[] register;

	FeedbackCipher()
	{
		this(0);
	}

	FeedbackCipher(int segment)
	{
		this.segment = segment;
	}

	void setCore(BlockMode core) throws NoSuchAlgorithmException
	{
		// A null core fails here rather than at the first encrypt.
		if (core == null)
			throw new NoSuchAlgorithmException("no cipher core");
		this.core = core;
	}

	void setKeySchedule(KeySchedule keySchedule) throws NoSuchAlgorithmException
	{
		setCore(keySchedule);
	}

	public int getBlockSize()
	{
		return core.getBlockSize();
	}

	/** Initialises with the key and an IV of zeros. */
	public void init(Key key) throws InvalidKeyException
	{
		core.init(key);
		// No IV given means a block of zeros, e.g. 16 zero bytes for AES.
		iv = new byte[getBlockSize()];
		reset();
	}

	public void init(Key key, IvParameterSpec ivSpec)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		byte[] v = ivSpec.getIV();
		// Checked before core.init, so a wrong-length IV leaves the key as it was.
		if (v.length != getBlockSize())
			throw new InvalidAlgorithmParameterException("the IV must be " + getBlockSize() + " bytes long");
		core.init(key);
		// reset clones this array, so the register never shares it.
		iv = v;
		reset();
	}

	byte[] getIV()
	{
		// null before init.
		return iv == null ? null : iv.clone();
	}

	void reset()
	{
		// Cloned so that feeding the register never changes the IV.
		register = iv.clone();
	}

	void checkBlocks(int len) throws IllegalBlockSizeException
	{
		// A length of 0 passes.
		if (len % getBlockSize() != 0)
			throw new IllegalBlockSizeException("input length not a multiple of " + getBlockSize() + " bytes");
	}

	/**
	 * The stream modes: each segment of the input is XORed with the
	 * encrypted register, then feed() moves the register on.
	 */
	void stream(byte[] in, int inOff, int len, byte[] out, int outOff, boolean decrypting)
		throws IllegalBlockSizeException
	{
		int bs = getBlockSize();
		// Example: a segment of 1 on AES takes 16 steps per block, and each step encrypts the full
		// register.
		int seg = segment == 0 ? bs : segment;
		byte[] keyStream = new byte[bs];
		for (int done = 0; done < len; done += seg) {
			// The last segment may be short: len 20 with seg 16 gives steps of 16 and 4.
			int n = Math.min(seg, len - done);
			byte[] s = new byte[n];
			byte[] r = new byte[n];
			System.arraycopy(in, inOff + done, s, 0, n);
			core.encrypt(register, 0, bs, keyStream, 0);
			for (int i = 0; i < n; i++)
				r[i] = (byte)(s[i] ^ keyStream[i]);
			System.arraycopy(r, 0, out, outOff + done, n);
			// feed always gets ciphertext: the input when decrypting, the output when encrypting.
			feed(keyStream, decrypting ? s : r, n);
		}
	}

	/** Moves the register on after a segment of n bytes (stream modes). */
	void feed(byte[] keyStream, byte[] cipherText, int n)
	{
	}

	/** Shifts the register left by n bytes and appends n bytes of src. */
	void shiftIn(byte[] src, int n)
	{
		// n must be at most the register length; n of 1 on 16 bytes drops the first byte.
		System.arraycopy(register, n, register, 0, register.length - n);
		System.arraycopy(src, 0, register, register.length - n, n);
	}
}
