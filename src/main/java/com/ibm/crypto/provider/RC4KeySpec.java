/*
 * Holds a private copy of RC4 key bytes taken from an array, optionally starting at an offset, and
 * hands out copies of them. The constructor rejects a null or empty array, an offset past the end,
 * and more than 256 remaining bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class RC4KeySpec
    implements KeySpec
{

    private byte key[];

    public RC4KeySpec(byte key[]) throws InvalidKeyException
    {
        this(key, 0);
    }

    public RC4KeySpec(byte key[], int offset) throws InvalidKeyException
    {
        if(key == null)
            throw new InvalidKeyException(decryptString(""));
        if(key.length == 0)
            throw new InvalidKeyException(decryptString(""));
        if(key.length - offset < 0)
            throw new InvalidKeyException(decryptString(""));
        // The limit applies to the bytes after the offset: a 300-byte array with offset 50 keeps
        // 250 bytes and passes, while offset 40 would keep 260 and fail.
        if(key.length - offset > 256)
        {
            throw new InvalidKeyException(decryptString(""));
        } else
        {
            this.key = new byte[key.length - offset];
            System.arraycopy(key, offset, this.key, 0, key.length - offset);
            return;
        }
    }

    public byte[] getKey()
    {
        // Returning a clone keeps callers from altering the stored bytes.
        return (byte[])key.clone();
    }

    // XORs each character with a rotating five-value key
    private static String decryptString(String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        int j = 0;
        do
        {
            char c = ac[j];
            byte byte0;
            switch(j % 5)
            {
            case 0:
                byte0 = 73;
                break;

            case 1:
                byte0 = 58;
                break;

            case 2:
                byte0 = 119;
                break;

            case 3:
                byte0 = 122;
                break;

            default:
                byte0 = 21;
                break;
            }
            ac[j] = (char)(c ^ byte0);
            j++;
        } while(j < i);

        return new String(ac);
    }
}
