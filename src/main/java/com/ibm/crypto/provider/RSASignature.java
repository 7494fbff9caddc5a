package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * RSA signatures in the PKCS #1 v1.5 form: the hash, wrapped in a DigestInfo
 * with the encoded algorithm identifier of its digest, padded as block type 1.
 * A key block holds the modulus and the exponent as unsigned big-endian bytes.
 */
final class RSASignature
{
	private RSASignature()
	{
	}

	/** Signs with the private exponent keyBlock[1] modulo keyBlock[0]. */
	static byte[] sign(byte[][] keyBlock, byte[] hash, int offset, int length, byte[] algId)
	throws SignatureException
	{
		// The modulus, read as an unsigned big-endian number.
		BigInteger n = new BigInteger(1, keyBlock[0]);
		BigInteger m = pad(n, hash, offset, length, algId);
		// The result is given exactly as many bytes as the modulus.
		return toBytes(m.modPow(new BigInteger(1, keyBlock[1]), n), n);
	}

	/** Signs with the CRT form of the private key. */
	static byte[] sign(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
		BigInteger dp, BigInteger dq, BigInteger qInv, byte[] hash, int offset, int length, byte[] algId)
	throws SignatureException
	{
		BigInteger m = pad(n, hash, offset, length, algId);
		BigInteger m1 = m.modPow(dp, p);
		BigInteger m2 = m.modPow(dq, q);
		// BigInteger.mod never returns a negative value, so m1 < m2 still gives h in [0, p).
		BigInteger h = qInv.multiply(m1.subtract(m2)).mod(p);
		// s = m2 + h·q is the signature modulo p·q.
		return toBytes(m2.add(h.multiply(q)), n);
	}

	/**
	 * The same as the CRT sign.
	 */
	static byte[] signWithCrt(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
		BigInteger dp, BigInteger dq, BigInteger qInv, byte[] hash, int offset, int length, byte[] algId)
	throws SignatureException
	{
		return sign(n, e, d, p, q, dp, dq, qInv, hash, offset, length, algId);
	}

	/**
	 * Checks a signature with the public exponent keyBlock[1] modulo keyBlock[0]; with
	 * digestInfo the signed block holds the hash inside a DigestInfo, else the hash alone.
	 */
	static boolean verify(byte[][] keyBlock, byte[] hash, int hashOffset, int hashLength,
		byte[] signature, int sigOffset, int sigLength, boolean digestInfo)
	throws SignatureException
	{
		BigInteger n = new BigInteger(1, keyBlock[0]);
		// The signature is read as unsigned, and any value of n or more cannot be a valid
		// signature.
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, sigOffset, sigOffset + sigLength));
		if (s.compareTo(n) >= 0)
			return false;
		// A fixed length keeps the leading 00 01 at positions 0 and 1.
		byte[] block = toBytes(s.modPow(new BigInteger(1, keyBlock[1]), n), n);
		// 00 01 FF .. FF 00 T
		int i = 2;
		if (block[0] != 0 || block[1] != 1)
			return false;
		while (i < block.length && block[i] == (byte) 0xff)
			i++;
		// i < 10 means fewer than 8 FF bytes. Running off the end means no 00 separator.
		if (i < 10 || i >= block.length || block[i] != 0)
			return false;
		byte[] t = Arrays.copyOfRange(block, i + 1, block.length);
		if (digestInfo)
			try {
				DerValue info = new DerValue(t);
				// The DigestInfo must fill T exactly, with no trailing bytes.
				if (info.getTag() != DerValue.tag_Sequence || info.toByteArray().length != t.length)
					return false;
				DerInputStream in = info.toDerInputStream();
				DerValue alg = in.getDerValue();
				if (alg.getTag() != DerValue.tag_Sequence)
					return false;
				DerInputStream a = alg.toDerInputStream();
				a.getOID();
				// Parameters may be absent, or a NULL encoded as exactly 05 00.
				if (a.available() != 0) {
					DerValue params = a.getDerValue();
					if (params.getTag() != DerValue.tag_Null || params.toByteArray().length != 2)
						return false;
				}
				// Nothing may follow the parameters.
				if (a.available() != 0)
					return false;
				t = in.getOctetString();
				// Nothing may follow the digest.
				if (in.available() != 0)
					return false;
			} catch (IOException ex) {
				return false;
			}
		// Without digestInfo, the whole of T must equal the hash.
		return Arrays.equals(t, Arrays.copyOfRange(hash, hashOffset, hashOffset + hashLength));
	}

	// the PKCS #1 block of type 1 around the DigestInfo, as a number
	private static BigInteger pad(BigInteger n, byte[] hash, int offset, int length, byte[] algId)
	throws SignatureException
	{
		// algId is an encoded AlgorithmIdentifier, copied into the DigestInfo as it stands.
		if (algId == null)
			throw new SignatureException("no algorithm identifier for the digest");
		DerOutputStream t = new DerOutputStream();
		try {
			DerOutputStream info = new DerOutputStream();
			info.write(algId, 0, algId.length);
			info.putOctetString(Arrays.copyOfRange(hash, offset, offset + length));
			t.write(DerValue.tag_Sequence, info);
		} catch (IOException ex) {
			throw new SignatureException(ex.getMessage());
		}
		// The modulus length in bytes: 2048 bits give 256.
		int k = (n.bitLength() + 7) / 8;
		byte[] digestInfo = t.toByteArray();
		// 11 bytes are for 00 01, at least 8 FF bytes and 00. A SHA-256 DigestInfo of 51 bytes
		// needs k of at least 62.
		if (k < digestInfo.length + 11)
			throw new SignatureException("RSA key too short for the digest");
		byte[] block = new byte[k];
		block[1] = 1;
		// The fill stops one byte short of the DigestInfo, leaving the 00 separator. block[0]
		// stays 0, so the block is below n.
		Arrays.fill(block, 2, k - digestInfo.length - 1, (byte) 0xff);
		System.arraycopy(digestInfo, 0, block, k - digestInfo.length, digestInfo.length);
		return new BigInteger(1, block);
	}

	// the number as exactly as many bytes as the modulus
	private static byte[] toBytes(BigInteger v, BigInteger n)
	{
		byte[] b = v.toByteArray();
		int k = (n.bitLength() + 7) / 8;
		byte[] out = new byte[k];
		int len = Math.min(b.length, k);
		// Right-aligned: a leading sign byte of toByteArray is dropped, and a shorter value is
		// padded with zeros in front.
		System.arraycopy(b, b.length - len, out, k - len, len);
		return out;
	}
}
