package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * A private key in its PKCS #8 PrivateKeyInfo form; subclasses read the key bits.
 */
public class PrivateKeyInfo implements PrivateKey
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set by decode, or by a subclass before encode runs.
	 */
	protected AlgorithmId algid;

	/** The key bits (the contents of the OCTET STRING). */
	protected byte[] key;

	/**
	 * DER of the whole PrivateKeyInfo; null until encode or decode runs.
	 */
	private byte[] encodedKey;

	public PrivateKeyInfo()
	{
	}

	public PrivateKeyInfo(byte[] encoded) throws IOException
	{
		decode(encoded);
	}

	/** Reads the key bits into the subclass's fields. */
	protected void parseKeyBits() throws IOException
	{
	}

	/** Computes the encoding from algid and key (version 0). */
	public void encode() throws IOException
	{
		DerOutputStream bytes = new DerOutputStream();
		// Version 0, the only version decode accepts.
		bytes.putInteger(BigInteger.ZERO);
		algid.encode(bytes);
		bytes.putOctetString(key);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, bytes);
		encodedKey = out.toByteArray();
	}

	public void decode(byte[] encoded) throws IOException
	{
		DerValue val = new DerValue(encoded);
		if (val.getTag() != DerValue.tag_Sequence)
			throw new IOException("PKCS #8 key is no SEQUENCE");
		DerInputStream in = val.toDerInputStream();
		if (in.getInteger().signum() != 0)
			throw new IOException("PKCS #8 key of an unknown version");
		algid = AlgorithmId.parse(in.getDerValue());
		key = in.getOctetString();
		// optional attributes [0] may follow; they are not kept
		parseKeyBits();
		// Keeps the bytes as read, attributes included, rather than re-encoding them; the clone
		// keeps later changes to the caller's array out.
		encodedKey = encoded.clone();
	}

	public String getAlgorithm()
	{
		return algid.getName();
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		// Returns a copy; null before encode or decode.
		return encodedKey == null ? null : encodedKey.clone();
	}
}
