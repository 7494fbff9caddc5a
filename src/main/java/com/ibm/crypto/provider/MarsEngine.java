package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.IvParameterSpec;

/**
 * The MARS block cipher core (128-bit blocks, keys of 4 to 14 words, the
 * revised key schedule), after the published algorithm description:
 * forward mixing, a keyed core of 16 rounds of the E-function, and
 * backwards mixing, each wrapped by key addition. Words are little-endian.
 */
final class MarsEngine implements BlockMode
{
	// the S-box: S0 is its first 256 words, S1 the next 256
	private static final int[] S = new int[512];

	// index and XOR mask of each word of the published fix-up
	private static final int[] FIX = {
		17, 0x09094a84, 67, 0x55254252, 76, 0x92929548,
		131, 0x15215522, 147, 0x40a254a2, 210, 0x95509222,
		297, 0x49049424, 351, 0x048aa284, 420, 0x09110902 };

	static {
		// S[5i+k] is word k of SHA-1(5i | c1 | c2 | c3), per the description (words little-endian)
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			int[] c = { 0, 0xb7e15162, 0x243f6a88, 0x02917d59 };
			// 103 digests of 5 words give 515 words; the bound drops the last 3.
			for (int i = 0; i < 103; i++) {
				// Only the first word changes between digests.
				c[0] = 5 * i;
				byte[] in = new byte[16];
				// Written little-endian, like the cipher's words.
				for (int w = 0; w < 4; w++)
					put(c[w], in, 4 * w);
				byte[] h = sha.digest(in);
				for (int k = 0; k < 5 && 5 * i + k < 512; k++)
					S[5 * i + k] = word(h, 4 * k);
			}
			// the published fix-up of the S-box: these words differ from SHA-1's by an XOR mask
			for (int f = 0; f < FIX.length; f += 2)
				S[FIX[f]] ^= FIX[f + 1];
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must supply SHA-1.
			throw new InternalError(e.getMessage());
		}
	}

	private static final int[] B = { 0xa4a8d57b, 0x5b5d193b, 0xc8a8309b, 0x73f9a978 };

	// the 40 words of the expanded key
	private final int[] K = new int[40];

	public int getBlockSize()
	{
		return 16;
	}

	public void init(Key key) throws InvalidKeyException
	{
		byte[] k = key.getEncoded();
		// 16 bytes is 4 words, 56 bytes is 14 words.
		if (k == null || k.length < 16 || k.length > 56 || k.length % 4 != 0)
			throw new InvalidKeyException("a MARS key is 16 to 56 bytes long, in steps of 4");
		int n = k.length / 4;
		int[] T = new int[15];
		for (int i = 0; i < n; i++)
			T[i] = word(k, 4 * i);
		// T[n] is the key length in words; the rest of the 15 words stay 0.
		T[n] = n;
		// Four passes, each giving 10 of the 40 key words.
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < 15; i++)
				T[i] ^= Integer.rotateLeft(T[(i + 8) % 15] ^ T[(i + 13) % 15], 3) ^ (4 * i + j);
			for (int r = 0; r < 4; r++)
				for (int i = 0; i < 15; i++)
					T[i] = Integer.rotateLeft(T[i] + S[T[(i + 14) % 15] & 0x1ff], 9);
			for (int i = 0; i < 10; i++)
				K[10 * j + i] = T[4 * i % 15];
		}
		// the multiplication keys lose their long runs of equal bits
		for (int i = 5; i <= 35; i += 2) {
			// Setting the low 2 bits makes every multiplication key odd.
			int w = K[i] | 3;
			// The old word's low 2 bits pick from B; the word before sets the rotation, low 5 bits
			// only.
			int p = Integer.rotateLeft(B[K[i] & 3], K[i - 1]);
			// Only bits inside long runs change; all others keep w.
			K[i] = w ^ (p & runMask(w));
		}
	}

	/** The bits 2..30 of w that lie inside a run of 10 or more equal bits, away from its ends. */
	private static int runMask(int w)
	{
		int mask = 0;
		int start = 0;
		// l reaching 32 closes the last run.
		for (int l = 1; l <= 32; l++) {
			if (l < 32 && (w >>> l & 1) == (w >>> start & 1))
				continue;
			// Example: bits 0..11 equal form a run of 12, so bits 1..10 are masked.
			if (l - start >= 10)
				for (int b = start + 1; b < l - 1; b++)
					mask |= 1 << b;
			start = l;
		}
		// Bits 0, 1 and 31 are never flipped.
		return mask & 0x7ffffffc;
	}

	public void init(Key key, IvParameterSpec iv) throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("a cipher core takes no IV");
	}

	public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		// len must be whole 16-byte blocks.
		for (int off = 0; off < len; off += 16)
			encryptBlock(in, inOff + off, out, outOff + off);
	}

	public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		for (int off = 0; off < len; off += 16)
			decryptBlock(in, inOff + off, out, outOff + off);
	}

	private void encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		// Key addition with K[0..3] comes before forward mixing.
		int a = word(in, inOff) + K[0], b = word(in, inOff + 4) + K[1];
		int c = word(in, inOff + 8) + K[2], d = word(in, inOff + 12) + K[3];
		int t;
		// forward mixing
		for (int i = 0; i < 8; i++) {
			b ^= S[a & 0xff];
			b += S[256 + (a >>> 8 & 0xff)];
			c += S[a >>> 16 & 0xff];
			d ^= S[256 + (a >>> 24)];
			a = Integer.rotateRight(a, 24);
			// The extra additions fall on rounds 0, 1, 4 and 5 only.
			if (i == 0 || i == 4)
				a += d;
			if (i == 1 || i == 5)
				a += b;
			t = a; a = b; b = c; c = d; d = t;
		}
		// keyed core
		for (int i = 0; i < 16; i++) {
			// Round i uses key words K[2i+4] and K[2i+5], so K[4..35] in all.
			int[] e = e(a, K[2 * i + 4], K[2 * i + 5]);
			a = Integer.rotateLeft(a, 13);
			c += e[1];
			// The first 8 rounds add to b and XOR d; the last 8 swap those roles.
			if (i < 8) {
				b += e[0];
				d ^= e[2];
			} else {
				d += e[0];
				b ^= e[2];
			}
			t = a; a = b; b = c; c = d; d = t;
		}
		// backwards mixing
		for (int i = 0; i < 8; i++) {
			if (i == 2 || i == 6)
				a -= d;
			if (i == 3 || i == 7)
				a -= b;
			b ^= S[256 + (a & 0xff)];
			c -= S[a >>> 24];
			d -= S[256 + (a >>> 16 & 0xff)];
			d ^= S[a >>> 8 & 0xff];
			a = Integer.rotateLeft(a, 24);
			t = a; a = b; b = c; c = d; d = t;
		}
		// Subtracting K[36..39] ends encryption; decryption starts by adding them back.
		put(a - K[36], out, outOff);
		put(b - K[37], out, outOff + 4);
		put(c - K[38], out, outOff + 8);
		put(d - K[39], out, outOff + 12);
	}

	private void decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		int a = word(in, inOff) + K[36], b = word(in, inOff + 4) + K[37];
		int c = word(in, inOff + 8) + K[38], d = word(in, inOff + 12) + K[39];
		int t;
		// backwards mixing undone
		for (int i = 7; i >= 0; i--) {
			// Undoes the word rotation first, the inverse of the swap that ends each forward
			// round.
			t = d; d = c; c = b; b = a; a = t;
			a = Integer.rotateRight(a, 24);
			d ^= S[a >>> 8 & 0xff];
			d += S[256 + (a >>> 16 & 0xff)];
			c += S[a >>> 24];
			b ^= S[256 + (a & 0xff)];
			if (i == 3 || i == 7)
				a += b;
			if (i == 2 || i == 6)
				a += d;
		}
		// keyed core undone
		for (int i = 15; i >= 0; i--) {
			t = d; d = c; c = b; b = a; a = t;
			// Undoes the rotate by 13 before E, so E sees the same input as in encryption.
			a = Integer.rotateRight(a, 13);
			int[] e = e(a, K[2 * i + 4], K[2 * i + 5]);
			c -= e[1];
			if (i < 8) {
				b -= e[0];
				d ^= e[2];
			} else {
				d -= e[0];
				b ^= e[2];
			}
		}
		// forward mixing undone
		for (int i = 7; i >= 0; i--) {
			t = d; d = c; c = b; b = a; a = t;
			if (i == 1 || i == 5)
				a -= b;
			if (i == 0 || i == 4)
				a -= d;
			a = Integer.rotateLeft(a, 24);
			d ^= S[256 + (a >>> 24)];
			c -= S[a >>> 16 & 0xff];
			b -= S[256 + (a >>> 8 & 0xff)];
			b ^= S[a & 0xff];
		}
		put(a - K[0], out, outOff);
		put(b - K[1], out, outOff + 4);
		put(c - K[2], out, outOff + 8);
		put(d - K[3], out, outOff + 12);
	}

	/** The E-function: outputs L, M and R of one word and two key words. */
	private static int[] e(int in, int k1, int k2)
	{
		int m = in + k1;
		// The multiplication is mod 2^32, by Java int overflow.
		int r = Integer.rotateLeft(in, 13) * k2;
		int l = S[m & 0x1ff];
		r = Integer.rotateLeft(r, 5);
		// rotateLeft uses only the low 5 bits of r.
		m = Integer.rotateLeft(m, r);
		l ^= r;
		r = Integer.rotateLeft(r, 5);
		l ^= r;
		l = Integer.rotateLeft(l, r);
		return new int[] { l, m, r };
	}

	private static int word(byte[] b, int off)
	{
		// Little-endian: bytes 01 02 03 04 give 0x04030201.
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	private static void put(int w, byte[] b, int off)
	{
		b[off] = (byte)w;
		b[off + 1] = (byte)(w >>> 8);
		b[off + 2] = (byte)(w >>> 16);
		b[off + 3] = (byte)(w >>> 24);
	}
}
