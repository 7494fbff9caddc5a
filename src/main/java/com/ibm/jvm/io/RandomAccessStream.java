package com.ibm.jvm.io;

import java.io.IOException;

/**
 * Big-endian reads from storage that can be positioned anywhere, either at
 * the current position (which then moves on) or at a given offset.
 */
public interface RandomAccessStream
{
	void seek(long offset) throws IOException;

	int readInt() throws IOException;

	int readInt(long offset) throws IOException;

	/**
	 * Returns 0 to 255; readByte returns the same byte signed, -128 to 127.
	 */
	int readUnsignedByte() throws IOException;

	int readUnsignedByte(long offset) throws IOException;

	byte readByte() throws IOException;

	byte readByte(long offset) throws IOException;
}
