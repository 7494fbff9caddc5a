package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The key derivation of PKCS #12 (v1.0, appendix B): key material (id 1),
 * IVs (id 2) or MAC keys (id 3) from a password, a salt and an iteration count.
 */
final class PKCS12KeyDerivation
{
	private PKCS12KeyDerivation()
	{
	}

	static byte[] derive(byte id, String md, char[] password, byte[] salt, int iterations, int length)
	throws NoSuchAlgorithmException
	{
		// Same as deriveKey.
		return deriveKey(id, md, password, salt, iterations, length);
	}

	static byte[] deriveKey(byte id, String md, char[] password, byte[] salt, int iterations, int length)
	throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance(md);
		int u = digest.getDigestLength();
		// the digest's block size: 16 bytes for MD2, 64 for MD5 and SHA-1
		int v = md.toUpperCase().startsWith("MD2") ? 16 : 64;
		// the password as a BMPString with its two-byte terminator
		byte[] pwd = new byte[password.length == 0 ? 0 : 2 * password.length + 2];
		for (int i = 0; i < password.length; i++) {
			// High byte first: 'A' (0x0041) becomes 00 41.
			pwd[2 * i] = (byte) (password[i] >>> 8);
			pwd[2 * i + 1] = (byte) password[i];
		}
		// D is v copies of the id byte.
		byte[] d = new byte[v];
		Arrays.fill(d, id);
		// Salt repeated up to a whole number of v-byte blocks: 20 salt bytes with v = 64 give 64.
		// An empty salt gives none, so the modulo below never runs on a zero length.
		int sLen = v * ((salt.length + v - 1) / v);
		byte[] in = new byte[sLen + v * ((pwd.length + v - 1) / v)];
		for (int i = 0; i < sLen; i++)
			in[i] = salt[i % salt.length];
		for (int i = sLen; i < in.length; i++)
			in[i] = pwd[(i - sLen) % pwd.length];
		byte[] out = new byte[length];
		// Each round yields u bytes and the last is cut short: length 24 with SHA-1 takes 20, then
		// 4.
		for (int off = 0; off < length; off += u) {
			digest.update(d);
			digest.update(in);
			byte[] a = digest.digest();
			// An iteration count below 1 still hashes once.
			for (int r = 1; r < iterations; r++)
				a = digest.digest(a);
			System.arraycopy(a, 0, out, off, Math.min(u, length - off));
			// each v-byte block of the input becomes block + A (repeated to v bytes) + 1
			for (int j = 0; j < in.length; j += v) {
				int carry = 1;
				for (int k = v - 1; k >= 0; k--) {
					// A[k % u] repeats A to v bytes. Each block is added as a big-endian number,
					// and the carry out of its top byte is dropped.
					carry += (in[j + k] & 0xff) + (a[k % u] & 0xff);
					in[j + k] = (byte) carry;
					carry >>>= 8;
				}
			}
		}
		// Clears the copies of the password before returning.
		Arrays.fill(pwd, (byte) 0);
		Arrays.fill(in, (byte) 0);
		return out;
	}
}
