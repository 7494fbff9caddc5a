/*
 * Walks a byte array of concatenated DER values with a cursor, pos. Each get method reads one
 * value at the cursor and moves past it, so calls must follow the order of the encoded fields.
 * Typed getters check the tag and throw IOException on a mismatch, and reset rewinds to the start.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Reads DER-encoded ASN.1 values one after the other from a byte array.
 */
public class DerInputStream
{
	private final byte[] buf;
	private int pos;

	public DerInputStream(byte[] data)
	{
		buf = data;
	}

	public DerValue getDerValue() throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(buf, pos, buf.length - pos);
		DerValue v = new DerValue(in);
		// The ByteArrayInputStream ends at buf.length, so the bytes it has left show how far the
		// value reached. For example, a 10-byte buffer with 4 bytes left puts pos at 6.
		pos = buf.length - in.available();
		return v;
	}

	public BigInteger getInteger() throws IOException
	{
		return getDerValue().getInteger();
	}

	public BigInteger getBigInteger() throws IOException
	{
		return getInteger();
	}

	public byte[] getOctetString() throws IOException
	{
		DerValue v = getDerValue();
		if (v.getTag() != DerValue.tag_OctetString)
			throw new IOException("DER value is no OCTET STRING");
		return v.getValue().clone();
	}

	/** The bits of a BIT STRING, without its count of unused bits. */
	public byte[] getBitString() throws IOException
	{
		DerValue v = getDerValue();
		byte[] value = v.getValue();
		if (v.getTag() != DerValue.tag_BitString || value.length == 0)
			throw new IOException("DER value is no BIT STRING");
		// The first contents byte is the count of unused bits, and it is dropped here. Empty
		// contents are refused because that byte must be present.
		byte[] bits = new byte[value.length - 1];
		System.arraycopy(value, 1, bits, 0, bits.length);
		return bits;
	}

	public ObjectIdentifier getOID() throws IOException
	{
		DerValue v = getDerValue();
		if (v.getTag() != DerValue.tag_ObjectId)
			throw new IOException("DER value is no OBJECT IDENTIFIER");
		return ObjectIdentifier.decode(v.getValue());
	}

	/** The elements of the SEQUENCE that comes next; startLen is a hint of their count. */
	public DerValue[] getSequence(int startLen) throws IOException
	{
		DerValue seq = getDerValue();
		if (seq.getTag() != DerValue.tag_Sequence)
			throw new IOException("DER value is no SEQUENCE");
		DerInputStream in = seq.toDerInputStream();
		ArrayList<DerValue> items = new ArrayList<DerValue>(startLen);
		// The elements are read from a separate stream over the SEQUENCE contents, while this
		// stream has already moved past the whole SEQUENCE.
		while (in.available() > 0)
			items.add(in.getDerValue());
		return items.toArray(new DerValue[0]);
	}

	public int peekByte() throws IOException
	{
		if (pos >= buf.length)
			throw new IOException("DER stream at its end");
		return buf[pos] & 0xff;
	}

	public int available()
	{
		return buf.length - pos;
	}

	public void reset()
	{
		pos = 0;
	}
}
