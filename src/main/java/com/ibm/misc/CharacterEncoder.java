package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns bytes into printable text; subclasses give the form.
 */
public abstract class CharacterEncoder
{
	/** Writes the text form of all of buf to out. */
	public abstract void encodeBuffer(byte[] buf, OutputStream out) throws IOException;

	/** The text form of all of buf. */
	public String encodeBuffer(byte[] buf)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encodeBuffer(buf, out);
		} catch (IOException e) {
			// The in-memory stream itself does not throw, so only an override of encodeBuffer can
			// get here.
			throw new InternalError(e);
		}
		// Bytes are turned to text with the platform's default charset.
		return out.toString();
	}
}
