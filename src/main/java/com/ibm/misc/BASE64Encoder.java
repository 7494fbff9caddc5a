package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Bytes to Base64 text in lines of 76 characters, each ended by a line feed.
 */
public class BASE64Encoder extends CharacterEncoder
{
	public void encodeBuffer(byte[] buf, OutputStream out) throws IOException
	{
		out.write(Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(buf));
		// The MIME encoder puts line feeds only between lines, so the last one is added here.
		out.write('\n');
	}
}
