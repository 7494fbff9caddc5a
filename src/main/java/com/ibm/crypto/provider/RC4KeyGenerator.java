/*
 * Produces random RC4 secret keys through the KeyGeneratorSpi contract. Initialisation records a
 * size in bits and an optional SecureRandom, and engineGenerateKey fills an array of that many
 * whole bytes from the random source and wraps it in an RC4SecretKey. Initialisation by
 * AlgorithmParameterSpec is refused, so only the size and random paths can set the generator up.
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

public final class RC4KeyGenerator extends KeyGeneratorSpi
{

    /**
     * Size in bits; the division by 8 in engineGenerateKey drops any remainder, so the default 54
     * gives a 6-byte key and 60 would give 7.
     */
    private int keysize = 54;
    private SecureRandom random = null;

    public RC4KeyGenerator()
    {
        IBMJCE.c();
    }

    protected SecretKey engineGenerateKey()
    {
        // Created on first use when no source was supplied or null was passed to engineInit; the
        // named algorithm is tried first and the platform default is the fallback.
        if(random == null)
            try
            {
                random = SecureRandom.getInstance(decryptString(""));
            }
            catch(NoSuchAlgorithmException e)
            {
                random = new SecureRandom();
            }
        byte key[] = new byte[keysize / 8];
        random.nextBytes(key);
        RC4SecretKey skey = null;
        try
        {
            // The array is fresh and local, so passing it to the constructor that keeps it
            // uncopied leaves no other holder of the key bytes.
            skey = new RC4SecretKey(key);
        }
        catch(InvalidKeyException e) { }
        return skey;
    }

    protected void engineInit(int keysize, SecureRandom random)
    {
        if(keysize < 0)
            throw new InvalidParameterException(decryptString(""));
        this.keysize = keysize;
        // Delegating also replaces the random source, so passing null here makes the next key use
        // a lazily created one.
        engineInit(random);
    }

    protected void engineInit(SecureRandom random)
    {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(decryptString(""));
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
            // Position j uses the table entry at j % 5, so index 7 takes the case 2 value and the
            // pattern repeats every five characters.
            switch(j % 5)
            {
            case 0:
                byte0 = 3;
                break;

            case 1:
                byte0 = 102;
                break;

            case 2:
                byte0 = 1;
                break;

            case 3:
                byte0 = 29;
                break;

            default:
                byte0 = 59;
                break;
            }
            ac[j] = (char)(c ^ byte0);
            j++;
        } while(j < i);

        return new String(ac);
    }
}
