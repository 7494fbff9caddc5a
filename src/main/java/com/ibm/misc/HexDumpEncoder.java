package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A hex dump: per line of 16 bytes, the offset, the bytes in hex (split after 8) and the printable ones as text.
 */
public class HexDumpEncoder extends CharacterEncoder
{
	public void encodeBuffer(byte[] buf, OutputStream out) throws IOException
	{
		StringBuffer s = new StringBuffer();
		for (int line = 0; line < buf.length; line += 16) {
			s.append(hex(line >> 8)).append(hex(line)).append(": ");
			int n = Math.min(16, buf.length - line);
			for (int i = 0; i < 16; i++) {
				// A short last line is padded with blanks so its text column lines up.
				s.append(i < n ? hex(buf[line + i]) : "  ").append(i == 7 ? "  " : " ");
			}
			s.append(' ');
			for (int i = 0; i < n; i++) {
				char c = (char) (buf[line + i] & 0xff);
				// Only printable ASCII shows as itself; every other byte shows as '.'.
				s.append(c >= ' ' && c < 0x7f ? c : '.');
			}
			s.append('\n');
		}
		out.write(s.toString().getBytes("ISO-8859-1"));
	}

	private static String hex(int b)
	{
		String h = Integer.toHexString(b & 0xff).toUpperCase();
		return h.length() == 1 ? "0" + h : h;
	}
}
