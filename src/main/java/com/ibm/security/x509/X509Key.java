/*
 * Keeps a public key as an algorithm ID plus raw key bits, together with its DER
 * SubjectPublicKeyInfo encoding. decode fills the first two from bytes, and encode builds the
 * bytes from them. Subclasses do the algorithm-specific reading in parseKeyBits, which decode
 * calls once the outer structure checks out.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * A public key in its X.509 SubjectPublicKeyInfo form; subclasses read the key bits.
 */
public class X509Key implements PublicKey
{
	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;

	/** The key bits (the contents of the BIT STRING). */
	protected byte[] key;

	/**
	 * Null until encode or decode succeeds; getEncoded, equals and hashCode all read it.
	 */
	private byte[] encodedKey;

	public X509Key()
	{
	}

	/** Reads the key bits into the subclass's fields. */
	protected void parseKeyBits() throws IOException, InvalidKeyException
	{
	}

	/** Computes the encoding from algid and key. */
	public void encode() throws InvalidKeyException
	{
		try {
			DerOutputStream bytes = new DerOutputStream();
			algid.encode(bytes);
			bytes.putBitString(key);
			DerOutputStream out = new DerOutputStream();
			// The algorithm ID and the BIT STRING go into one buffer first, which is then wrapped
			// as the contents of a single SEQUENCE.
			out.write(DerValue.tag_Sequence, bytes);
			encodedKey = out.toByteArray();
		} catch (IOException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void decode(byte[] encoded) throws InvalidKeyException
	{
		try {
			DerValue val = new DerValue(encoded);
			if (val.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException("X.509 key is no SEQUENCE");
			DerInputStream in = val.toDerInputStream();
			algid = AlgorithmId.parse(in.getDerValue());
			key = in.getBitString();
			// Bytes left in the SEQUENCE after the BIT STRING are rejected.
			if (in.available() != 0)
				throw new InvalidKeyException("X.509 key has extra data");
			parseKeyBits();
			// Stored only after parseKeyBits succeeds, and as a copy, so later changes to the
			// caller's array do not alter the key.
			encodedKey = encoded.clone();
		} catch (IOException e) {
			throw new InvalidKeyException("X.509 key: " + e.getMessage());
		}
	}

	public String getAlgorithm()
	{
		return algid.getName();
	}

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		return encodedKey == null ? null : encodedKey.clone();
	}

	public boolean equals(Object other)
	{
		// Equality is by encoding, against any PublicKey of any class; two keys whose encodings
		// are both null compare equal.
		return other instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey) other).getEncoded());
	}

	public int hashCode()
	{
		return Arrays.hashCode(getEncoded());
	}
}
