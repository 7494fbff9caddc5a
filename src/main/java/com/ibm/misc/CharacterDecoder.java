package com.ibm.misc;

import java.io.IOException;

/**
 * Turns printable text back into bytes; subclasses give the form.
 */
public abstract class CharacterDecoder
{
	/** The bytes that all of the text stands for. */
	public abstract byte[] decodeBuffer(String text) throws IOException;
}
