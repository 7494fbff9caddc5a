/*
 * Generates random RC2 secret keys of a configurable bit length, 64 bits unless engineInit sets
 * another. The random source can be supplied through engineInit. If none is set when a key is
 * requested, one is created at that point and kept for later keys. Initialization with a parameter
 * spec is always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
This class represents a key generator.
*/

final public class RC2KeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom secureRandom = null;
    /**
     * Key length in bits; engineGenerateKey turns it into size / 8 bytes.
     */
    private int size = 64;

    public RC2KeyGenerator() {
        IBMJCE.checkProvider();
    }

    /**
    Generate an RC2 key
    */
    protected SecretKey engineGenerateKey() {
        if( secureRandom == null ) {
            try {
                // A named SecureRandom algorithm is tried first, falling back to the platform
                // default when that algorithm is not available.
                secureRandom = java.security.SecureRandom.getInstance(decryptString(""));
            }
            catch( java.security.NoSuchAlgorithmException no ) {
                secureRandom = new java.security.SecureRandom();
            }
        }
        // Integer division drops any remainder, so a size of 12 bits gives a 1-byte key and the
        // default 64 gives 8 bytes.
        byte[] temp = new byte[ size / 8 ];
        secureRandom.nextBytes( temp );
        RC2SecretKey key = null;
        try {
            key = new RC2SecretKey( temp );
        }
        catch( InvalidKeyException z ) {
        }
        return key;
    }

    /**
    Accepts a key size in bits in the range between 8 - 1024.
    */
    protected void engineInit(int keySize, java.security.SecureRandom random) {

        // Both bounds are inclusive; an out-of-range size throws before the current size and
        // random source are touched.
        if( (keySize < 8) || (keySize > 1024 ) ) {
            throw new InvalidParameterException( decryptString("") );
        }

        size = keySize;
        // A null random here defers to the lazy creation in engineGenerateKey.
        secureRandom = random;
    }

    /**
     * Only replaces the random source; the previously set key size is kept.
     */
    protected void engineInit(java.security.SecureRandom random) {
        secureRandom = random;
    }

    protected void engineInit(AlgorithmParameterSpec algparamspec, java.security.SecureRandom random) throws InvalidAlgorithmParameterException{
        throw new InvalidAlgorithmParameterException( decryptString("") );
    }

    private static String decryptString( String x )
    {
        char[] xc = x.toCharArray();
        final int nStaticKeyLength = 5;
        final int sScamble[] = 
        { 0x008,0x045,0x059,0x007,0x016,
          0x008,0x045,0x059,0x007,0x016  };

        boolean skipped = xc.length <= 1;

        for (int n = 0, i = 0; i < xc.length; i++)
        {
            if ( !skipped )
            {
                i += n;
                n ++;
                skipped ^= true;
            }
            char t = xc[i];

            t ^= sScamble[i%nStaticKeyLength];

            xc[i] = t;
        }

        return new String( xc );
    }
}
