/*
 * Parses one tag-length-contents value from a stream or byte array, or builds one from a tag and
 * contents, keeping the tag and the contents bytes. Only one-byte tags and definite lengths of at
 * most four bytes are read, and a truncated or indefinite encoding throws IOException.
 * DerInputStream and DerOutputStream use getValue to reach the raw contents.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * One DER-encoded ASN.1 value: its tag and its contents.
 */
public class DerValue
{
	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_Null = 0x05;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_PrintableString = 0x13;
	public static final byte tag_Sequence = 0x30;

	private final byte tag;
	private final byte[] value;
	private final DerInputStream data;

	public DerValue(byte tag, byte[] value)
	{
		this.tag = tag;
		// Copies the contents so that later changes to the caller's array do not reach this value.
		this.value = value.clone();
		this.data = new DerInputStream(this.value);
	}

	public DerValue(byte[] encoding) throws IOException
	{
		this(new ByteArrayInputStream(encoding));
	}

	public DerValue(InputStream in) throws IOException
	{
		int t = in.read();
		if (t < 0)
			throw new IOException("DER value: no tag");
		tag = (byte) t;
		int len = in.read();
		if (len < 0)
			throw new IOException("DER value: no length");
		// Above 0x80, the low bits count the big-endian length bytes that follow, so 0x82 0x01
		// 0x00 gives n = 2 and len = 256. Below 0x80, the byte is the length itself.
		if (len > 0x80) {
			int n = len & 0x7f;
			if (n > 4)
				throw new IOException("DER value: length too long");
			len = 0;
			for (int i = 0; i < n; i++) {
				int b = in.read();
				if (b < 0)
					throw new IOException("DER value: length cut short");
				len = (len << 8) | b;
			}
		} else if (len == 0x80)
			throw new IOException("DER value: indefinite length");
		// Four length bytes can set the int sign bit, which shows up as a negative len.
		if (len < 0)
			throw new IOException("DER value: bad length");
		value = in.readNBytes(len);
		if (value.length != len)
			throw new IOException("DER value: contents cut short");
		data = new DerInputStream(value);
	}

	/** Builds a tag byte from its class bits, whether it is constructed, and its number. */
	public static byte createTag(byte tagClass, boolean form, byte val)
	{
		// For example, class 0x80, constructed, with number 0 gives 0x80 | 0x20 | 0 = 0xA0.
		return (byte) (tagClass | (form ? 0x20 : 0) | val);
	}

	public byte getTag()
	{
		return tag;
	}

	/** The contents as a stream; the same stream on every call. */
	public DerInputStream getData()
	{
		return data;
	}

	/** A fresh stream over the contents. */
	public DerInputStream toDerInputStream()
	{
		return new DerInputStream(value);
	}

	public BigInteger getInteger() throws IOException
	{
		if (tag != tag_Integer)
			throw new IOException("DER value is no INTEGER");
		if (value.length == 0)
			throw new IOException("DER INTEGER is empty");
		return new BigInteger(value);
	}

	public String getPrintableString() throws IOException
	{
		if (tag != tag_PrintableString)
			throw new IOException("DER value is no PrintableString");
		return new String(value, "ASCII");
	}

	public byte[] toByteArray() throws IOException
	{
		DerOutputStream out = new DerOutputStream();
		out.putDerValue(this);
		return out.toByteArray();
	}

	byte[] getValue()
	{
		return value;
	}
}
