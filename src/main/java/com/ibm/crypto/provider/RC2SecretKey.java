/*
 * Holds RC2 key material as a SecretKey, copying between 1 and 128 bytes out of a caller's array
 * at construction and returning a fresh copy on each getEncoded call.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class RC2SecretKey implements SecretKey {

    /**
     * Fixed so the serialized form stays compatible across builds of the class.
     */
    static final long serialVersionUID = 6747031219036560126L;
    private byte[] key;

    public RC2SecretKey(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }

    public RC2SecretKey(byte[] keyBytes, int offset)
            throws InvalidKeyException {
        // At least one byte must remain after the offset.
        if ((keyBytes == null) || (keyBytes.length - offset < 1)) {
            throw new InvalidKeyException(decode(""));
        } else {
            // Longer input is truncated: 200 bytes with offset 10 leave 190, of which only the
            // first 128 are kept.
            int i = keyBytes.length - offset <= 128
                    ? keyBytes.length - offset
                    : 128;
            key = new byte[i];
            System.arraycopy(keyBytes, offset, key, 0, i);
        }
    }

    public String getAlgorithm() {
        return decode("");
    }

    public byte[] getEncoded() {
        byte[] copy = null;
        // A clone is returned so callers cannot modify the stored key.
        copy = (byte[])key.clone();
        return copy;
    }

    public String getFormat() {
        return decode("");
    }

    //Unmasks a stored string by XOR-ing each char with a repeating five-value key.
    private static String decode(String s) {
        // Uses its own mask sequence, unlike the other classes' decode methods.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
