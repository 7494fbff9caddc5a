/*
 * Adds and strips PKCS#5 padding for a block size fixed at construction, 8 by default; unpad
 * accepts only what padLength and padWithLen produce.
 */
package com.ibm.crypto.provider;

/**
 * PKCS#5 padding: n bytes of value n fill the last block, 1 <= n <= block size.
 */
final class PKCS5Padding implements Padding
{
	private final int blockSize;

	PKCS5Padding()
	{
		this(8);
	}

	PKCS5Padding(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public int padLength(int len)
	{
		// A whole extra block when len is a multiple: with 8, len 16 gives 8 and len 13 gives 3.
		return blockSize - len % blockSize;
	}

	public void padWithLen(byte[] buf, int off, int padLen)
	{
		for (int i = 0; i < padLen; i++)
			buf[off + i] = (byte)padLen;
	}

	public int unpad(byte[] buf, int off, int len)
	{
		if (len == 0 || len % blockSize != 0)
			return -1;
		int n = buf[off + len - 1] & 0xff;
		if (n < 1 || n > blockSize)
			return -1;
		for (int i = len - n; i < len; i++)
			if ((buf[off + i] & 0xff) != n)
				return -1;
		return len - n;
	}
}
