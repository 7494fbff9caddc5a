/*
 * Stores AES key bytes as a JCA SecretKey. The constructors check the length, then copy the bytes
 * from an offset to the end of the array. getEncoded returns a fresh copy on each call. The
 * algorithm and format names come from decoded constants.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class AESSecretKey
    implements SecretKey
{
    public AESSecretKey(byte bytes[]) throws InvalidKeyException { this(bytes, 0); }

    public AESSecretKey(byte bytes[], int offset) throws InvalidKeyException
    {
        // Length is every byte from offset to the end. It must be 16 to 32 and a multiple of 8, so
        // only 16, 24 or 32 pass: 20 fails the multiple-of-8 test and 40 fails the upper bound.
        int length = bytes.length - offset;
        if(bytes == null || length < 16 || length > 32 || length % 8 != 0)
        {
            throw new InvalidKeyException(_UNSCRAMBLE(""));
        } else
        {
            key = new byte[length];
            System.arraycopy(bytes, offset, key, 0, length);
            return;
        }
    }

    public String getAlgorithm() { return _UNSCRAMBLE(""); }

    /**
     * Returns a clone, so callers cannot alter the stored key.
     */
    public byte[] getEncoded() { return (byte[])key.clone(); }

    public String getFormat() { return _UNSCRAMBLE(""); }

    // Decodes an XOR-masked string constant.
    private static String _UNSCRAMBLE(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if(length <= 1)
            checkEnd = 0;
        else
            checkEnd = 1;
        do
        {
            if(checkEnd != 0)
            {
                if(index >= length)
                    return new String(chars);
                checkEnd = 0;
                continue;
            }
            char target[] = chars;
            int pos = index;
            do
            {
                char ch = target[pos];
                int mask;
                // Each character's mask depends on its index modulo 5, so the sequence repeats
                // every five characters. The XOR is done in the char array before the result
                // string is built.
                switch(index % 5)
                {
                case 0:
                    mask = 71;
                    break;

                case 1:
                    mask = 21;
                    break;

                case 2:
                    mask = 82;
                    break;

                case 3:
                    mask = 38;
                    break;

                default:
                    mask = 119;
                    break;
                }
                target[pos] = (char)(ch ^ mask);
                index++;
                if(length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                pos = length;
            } while(true);
        } while(true);
    }

    /**
     * Key bytes set once by the constructor and never handed out directly.
     */
    private byte key[];
}
