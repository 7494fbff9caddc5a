/*
 * Wraps a copy of RC2 key bytes, taken from an optional starting offset to the end of the given
 * array, and hands out fresh copies through getKey.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
* This is a key specification for RC2 keys.
*/
public class RC2KeySpec implements KeySpec {

	private byte[] key;

    public RC2KeySpec( byte[] key ) throws InvalidKeyException {
        this(key, 0);
    }

    public RC2KeySpec(byte[] key, int offset) throws InvalidKeyException {
   
        if( key == null ) {
            throw new InvalidKeyException( decryptString("") );
        }
        if( key.length == 0 ) {
            throw new InvalidKeyException( decryptString("") );
        }
        // An offset equal to the length passes and yields an empty key, while a negative offset
        // also passes but makes arraycopy throw IndexOutOfBoundsException. For a 16-byte array and
        // offset 4, bytes 4 to 15 become a 12-byte key.
        if( key.length - offset < 0 ) {
            throw new InvalidKeyException( decryptString("") );
        }
        this.key = new byte[ key.length - offset ];
        System.arraycopy( key, offset, this.key, 0, key.length - offset );
    }

    public byte[] getKey() {
        return (byte[])key.clone();
    }

    private static String decryptString( String x )
    {
        char[] xc = x.toCharArray();
        final int nStaticKeyLength = 5;
        final int sScamble[] = 
        { 0x06D,0x01A,0x068,0x018,0x044,
          0x06D,0x01A,0x068,0x018,0x044  };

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
