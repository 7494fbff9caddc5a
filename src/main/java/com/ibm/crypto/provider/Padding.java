package com.ibm.crypto.provider;

/** A padding scheme of a block cipher. */
interface Padding
{
	/** The number of bytes to add to len bytes of data. */
	int padLength(int len);

	/** Writes padLen bytes of padding at buf[off]. */
	void padWithLen(byte[] buf, int off, int padLen);

	/** The length of the len bytes at buf[off] without their padding, or -1 if the padding is bad. */
	int unpad(byte[] buf, int off, int len);
}
