/*
 * Holds a private copy of a 16-, 24- or 32-byte AES key as a KeySpec. The constructors check the
 * source array and the requested length, then copy that slice. getKey hands out a fresh copy on
 * each call, so callers cannot alter the stored bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec
    implements KeySpec
{
    /**
     * Takes 16 bytes starting at offset 0, and any bytes past them are ignored.
     */
    public AESKeySpec(byte bytes[]) throws InvalidKeyException { this(bytes, 0, 16); }

    public AESKeySpec(byte bytes[], int offset, int length) throws InvalidKeyException
    {
        if(bytes == null)
            throw new InvalidKeyException(_UNSCRAMBLE(""));
        if(bytes.length == 0)
            throw new InvalidKeyException(_UNSCRAMBLE(""));
        // Only the three AES key lengths in bytes are accepted, for example 24 for a 192-bit key.
        if(length != 16 && length != 24 && length != 32)
            throw new InvalidKeyException(_UNSCRAMBLE(""));
        // Ensures enough bytes remain after offset. A 20-byte array at offset 8 has 12 left, fewer
        // than 16, so it fails.
        if(bytes.length - offset < length)
            throw new InvalidKeyException(_UNSCRAMBLE(""));
        key = new byte[length];
        System.arraycopy(bytes, offset, key, 0, length);
    }

    public byte[] getKey() { return (byte[])key.clone(); }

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
                // Each character is XORed with one of five masks chosen by its position modulo 5.
                // Position 6, for example, uses the case-1 mask.
                switch(index % 5)
                {
                case 0:
                    mask = 23;
                    break;

                case 1:
                    mask = 91;
                    break;

                case 2:
                    mask = 26;
                    break;

                case 3:
                    mask = 2;
                    break;

                default:
                    mask = 125;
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

    private byte key[];
}
