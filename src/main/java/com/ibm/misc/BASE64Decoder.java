package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 text (RFC 2045: line breaks and other characters outside the alphabet are skipped) to bytes.
 */
public class BASE64Decoder extends CharacterDecoder
{
	public byte[] decodeBuffer(String text) throws IOException
	{
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			// Malformed text, such as bad padding, is reported as an IOException instead.
			throw new IOException("bad base64 text: " + e.getMessage());
		}
	}
}
