package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes ASN.1 values in DER.
 */
public class DerOutputStream extends ByteArrayOutputStream
{
	public DerOutputStream()
	{
	}

	/** Writes a value of the given tag whose contents are the given bytes. */
	public void write(byte tag, byte[] contents) throws IOException
	{
		writeTLV(tag, contents);
	}

	/** Writes a value of the given tag whose contents are what out holds. */
	public void write(byte tag, DerOutputStream out) throws IOException
	{
		writeTLV(tag, out.toByteArray());
	}

	public void putInteger(BigInteger i) throws IOException
	{
		// toByteArray gives the minimal two's-complement form DER wants: 128 is written as 02 02
		// 00 80.
		writeTLV(DerValue.tag_Integer, i.toByteArray());
	}

	public void putOctetString(byte[] octets) throws IOException
	{
		writeTLV(DerValue.tag_OctetString, octets);
	}

	/** Writes the bytes as a BIT STRING with no unused bits. */
	public void putBitString(byte[] bits) throws IOException
	{
		// The leading 0 byte says no bits are unused.
		byte[] contents = new byte[bits.length + 1];
		System.arraycopy(bits, 0, contents, 1, bits.length);
		writeTLV(DerValue.tag_BitString, contents);
	}

	public void putNull() throws IOException
	{
		writeTLV(DerValue.tag_Null, new byte[0]);
	}

	public void putOID(ObjectIdentifier oid) throws IOException
	{
		writeTLV(DerValue.tag_ObjectId, oid.encode());
	}

	public void putPrintableString(String s) throws IOException
	{
		writeTLV(DerValue.tag_PrintableString, s.getBytes("ASCII"));
	}

	public void putSequence(DerValue[] seq) throws IOException
	{
		DerOutputStream contents = new DerOutputStream();
		for (int i = 0; i < seq.length; i++)
			contents.putDerValue(seq[i]);
		write(DerValue.tag_Sequence, contents);
	}

	public void putDerValue(DerValue v)
	{
		writeTLV(v.getTag(), v.getValue());
	}

	private void writeTLV(byte tag, byte[] contents)
	{
		write(tag);
		int len = contents.length;
		// Short form below 128; otherwise 0x80 or'd with the count of length bytes, then the
		// length big-endian: 300 gives 82 01 2C.
		if (len < 0x80)
			write(len);
		else {
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				write(len >>> (8 * i));
		}
		write(contents, 0, len);
	}
}
