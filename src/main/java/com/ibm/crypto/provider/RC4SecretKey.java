/*
 * Wraps raw RC4 key bytes as a SecretKey, reporting a fixed algorithm and format name and
 * returning the bytes as its encoding. One constructor keeps the caller's array as given; the
 * other copies the tail of an array from an offset and checks its length.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class RC4SecretKey
    implements SecretKey
{

    static final long serialVersionUID = -5823718662294584643L;
    private byte key[];

    public RC4SecretKey(byte key[]) throws InvalidKeyException
    {
        if(key == null)
        {
            throw new InvalidKeyException(decryptString(""));
        } else
        {
            // The array is stored, not copied, so later writes by the caller change this key; only
            // null is rejected, so an empty array is accepted.
            this.key = key;
            return;
        }
    }

    public RC4SecretKey(byte key[], int offset) throws InvalidKeyException
    {
        // At least one and at most 256 bytes must remain after offset; an offset equal to the
        // length fails the first test.
        if(key != null && key.length - offset >= 1)
        {
            if(key.length - offset > 256)
            {
                throw new InvalidKeyException(decryptString(""));
            } else
            {
                int len = key.length - offset;
                this.key = new byte[len];
                System.arraycopy(key, offset, this.key, 0, len);
                return;
            }
        } else
        {
            throw new InvalidKeyException(decryptString(""));
        }
    }

    public String getAlgorithm()
    {
        return new String(decryptString(""));
    }

    public byte[] getEncoded()
    {
        // A clone, so callers cannot change the stored key through the returned array.
        return (byte[])key.clone();
    }

    public String getFormat()
    {
        return new String(decryptString(""));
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
                byte0 = 27;
                break;

            case 1:
                byte0 = 12;
                break;

            case 2:
                byte0 = 24;
                break;

            case 3:
                byte0 = 45;
                break;

            default:
                byte0 = 112;
                break;
            }
            ac[j] = (char)(c ^ byte0);
            j++;
        } while(j < i);

        return new String(ac);
    }
}
