/*
 * Holds an OID as its int components and converts it to and from the DER contents of an OBJECT
 * IDENTIFIER in base-128 groups. Equality and hashing are based on those components.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER, held as its list of components.
 */
public final class ObjectIdentifier
{
	private final int[] components;

	public ObjectIdentifier(int[] values)
	{
		components = values.clone();
	}

	static ObjectIdentifier decode(byte[] contents) throws IOException
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		long v = 0;
		for (int i = 0; i < contents.length; i++) {
			// Each byte adds seven bits, and a clear high bit ends a component. For example, 0x86
			// 0x48 gives (6 << 7) | 0x48 = 840.
			v = (v << 7) | (contents[i] & 0x7f);
			if (v > Integer.MAX_VALUE)
				throw new IOException("OID component too large");
			if ((contents[i] & 0x80) == 0) {
				if (list.isEmpty()) {
					// The first encoded number packs two components as 40 * a + b, so 42 gives 1
					// and 2, and any value from 80 up belongs to arc 2.
					int first = v < 80 ? (int) v / 40 : 2;
					list.add(first);
					list.add((int) v - 40 * first);
				} else
					list.add((int) v);
				v = 0;
			}
		}
		if (list.isEmpty() || (contents[contents.length - 1] & 0x80) != 0)
			throw new IOException("OID encoding cut short");
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = list.get(i);
		return new ObjectIdentifier(values);
	}

	byte[] encode() throws IOException
	{
		if (components.length < 2 || components[0] > 2 || (components[0] < 2 && components[1] >= 40))
			throw new IOException("not a valid OID: " + this);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putComponent(out, 40 * components[0] + components[1]);
		for (int i = 2; i < components.length; i++)
			putComponent(out, components[i]);
		return out.toByteArray();
	}

	private static void putComponent(ByteArrayOutputStream out, int v)
	{
		// Writes the 7-bit groups from the highest nonzero one down with the high bit set, then
		// the last group with it clear, so 840 writes 0x86 then 0x48.
		for (int shift = 28; shift > 0; shift -= 7)
			if ((v >>> shift) != 0)
				out.write(0x80 | ((v >>> shift) & 0x7f));
		out.write(v & 0x7f);
	}

	public boolean equals(Object other)
	{
		return other instanceof ObjectIdentifier && Arrays.equals(components, ((ObjectIdentifier) other).components);
	}

	public int hashCode()
	{
		return Arrays.hashCode(components);
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < components.length; i++)
			s.append(i == 0 ? "" : ".").append(components[i]);
		return s.toString();
	}
}
