/*
 * Holds a secret key of 16, 24 or 32 bytes in a private array that callers never share: the
 * constructor copies bytes in, getEncoded hands out clones, and deserialization re-clones. Two
 * keys are equal when the other key's algorithm name matches and the bytes match. The hash mixes
 * the key bytes with a fixed string's hash, and finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class MarsSecretKey
implements SecretKey
{
    static final long serialVersionUID = 7035674341296138699L;

    private byte[] key;

    MarsSecretKey(byte[] K) throws InvalidKeyException {
    	this(K, 0);
    }

    /**
     * The length checked is K.length - offset, so bytes before offset are skipped; e.g. a 40-byte
     * array with offset 8 yields a 32-byte key.
     */
    MarsSecretKey(byte[] K, int offset) throws InvalidKeyException {
	if (K == null || K.length-offset != 16/*128-bits*/ && K.length-offset != 24/*192-bits*/
		&& K.length-offset != 32/*256-bits*/)
	    { throw new InvalidKeyException(decodeString("")); }

	int length = K.length-offset;
	key = new byte[length];
	System.arraycopy(K, offset, key, 0/*destOffset*/, length);
    }

    public boolean equals(Object that) {
	if (this == that) return true;

	if (!(that instanceof SecretKey)) return false;
	if (!((SecretKey) that).getAlgorithm().equalsIgnoreCase(decodeString("")))
	    return false;
	byte[] thatKey = ((SecretKey) that).getEncoded();

	boolean result = java.util.Arrays.equals(key, thatKey);
	// The other key's bytes are zeroed once the result is known, so they do not stay in memory.
	java.util.Arrays.fill(thatKey, (byte)0x00);
	return result;
    }

    protected void finalize() {
	if (key != null) {
	    java.util.Arrays.fill(key, (byte)0x00);
	    key = null;
	}
    }

    public String getAlgorithm() {
	return decodeString("");
    }

    public byte[] getEncoded() { return (byte[]) key.clone(); }

    public String getFormat() {
	return decodeString("");
    }

    public int hashCode() {
	int retval = 0;
	// Starting at 1 leaves the first byte out of the hash; bytes are signed, so 0xFF at index 2
	// adds -2.
	for (int i = 1; i < key.length; i++)
	    { retval += key[i] * i; }

	return (retval ^= decodeString("").hashCode());
    }

    private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException {
	s.defaultReadObject();
	// Gives this object its own array instead of the one read from the stream.
	key = (byte[])key.clone();
    }

    /**
     * Decodes a string by XOR-ing each character with a five-character key.
     */
    private static String decodeString(String s) {
	char c[] = s.toCharArray();
	int x = c.length;
	int y = 0;
	do
	{
	    char cc = c[y];
	    char cx;
	    // Each character is XORed with one of five key characters chosen by index mod 5, so index
	    // 7 uses case 2; running it twice restores the input.
	    switch(y % 5) {
	    case 0:
	        cx = '.';
	        break;

	    case 1:
	        cx = 'V';
	        break;

	    case 2:
	        cx = 'O';
	        break;

	    case 3:
	        cx = 'G';
	        break;

	    default:
	        cx = '\r';
	        break;
	    }
	    c[y] = (char)(cc ^ cx);
	    y++;
	} while (y < x);
	
	return new String(c);
    }
}
