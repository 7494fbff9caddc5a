/*
 * Generates random AES keys for the JCA KeyGenerator API. Initialization picks a key size in bits,
 * 128 by default, and an optional SecureRandom. engineGenerateKey later draws keySize / 8 random
 * bytes and wraps them in an AESSecretKey. Initialization from a parameter spec is refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AESKeyGenerator extends KeyGeneratorSpi
{
    public AESKeyGenerator() { IBMJCE.c(); }

    protected SecretKey engineGenerateKey()
    {
        // If init set no random source, a SecureRandom is requested by a decoded algorithm name,
        // falling back to the default SecureRandom. The chosen source is kept for later calls.
        if(random == null)
            try
            {
                random = SecureRandom.getInstance(_UNSCRAMBLE(""));
            }
            catch(NoSuchAlgorithmException e)
            {
                random = new SecureRandom();
            }
        // Converts bits to bytes: 128, 192 or 256 give 16, 24 or 32. All of these fall inside
        // AESSecretKey's accepted lengths, so its constructor does not throw here.
        byte keyBytes[] = new byte[keySize / 8];
        random.nextBytes(keyBytes);
        AESSecretKey aeskey = null;
        try
        {
            aeskey = new AESSecretKey(keyBytes);
        }
        catch(InvalidKeyException e) { }
        return aeskey;
    }

    protected void engineInit(int size, SecureRandom secureRandom)
    {
        // Only the three AES sizes are accepted, and a rejected size leaves both keySize and
        // random unchanged.
        if(size != 128 && size != 192 && size != 256)
        {
            throw new InvalidParameterException(_UNSCRAMBLE(""));
        } else
        {
            keySize = size;
            // Delegates so the random source is stored the same way. Passing null clears it, and
            // engineGenerateKey then picks its own.
            engineInit(secureRandom);
            return;
        }
    }

    protected void engineInit(SecureRandom secureRandom)
    {
        random = secureRandom;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException
    {
        // Every parameter spec, null included, is refused.
        throw new InvalidAlgorithmParameterException(_UNSCRAMBLE(""));
    }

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
                // The mask is picked by index % 5, so positions 0 and 5 share a mask. Each
                // character is XORed in place once.
                switch(index % 5)
                {
                case 0:
                    mask = 43;
                    break;

                case 1:
                    mask = 43;
                    break;

                case 2:
                    mask = 54;
                    break;

                case 3:
                    mask = 38;
                    break;

                default:
                    mask = 37;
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

    private SecureRandom random = null;
    /**
     * Key length in bits used by engineGenerateKey until engineInit(int, SecureRandom) changes it.
     */
    private int keySize = 128;
}
