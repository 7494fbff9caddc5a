/*
 * Holds a password and an algorithm name as a KeySpec, cloning the password both when it is stored
 * and when it is read, so callers never share the stored array.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class PKCS5KeySpec implements KeySpec{

    private String algorithm;
    private char[] password;

    public PKCS5KeySpec(char[] encoding, String algorithm) {
        // Both arguments must be non-null and non-empty; the password is checked and cloned before
        // the algorithm is checked.
        if ((encoding == null) || (encoding.length == 0))
            throw new IllegalArgumentException(decryptString(""));
        password = (char[]) encoding.clone();
        if ((algorithm == null) || (algorithm.length() == 0))
            throw new IllegalArgumentException(
                decryptString(""));
        this.algorithm = new String(algorithm);
    }
    /**
     * When the object is garbage collected, the stored password is overwritten with spaces and the
     * reference is cleared.
     */
    protected void finalize() {
        if (password != null) {
            java.util.Arrays.fill(password, ' ');
            password = null;
        }
    }
    public final String getAlgorithm() {
        return (new String(algorithm));
    }
    public final char[] getPassword() {
        return ((char[])password.clone());
    }

    /**
     * Each character is XORed with the entry of this class's five-value table at its index modulo
     * five.
     */
    private static String decryptString( String x )
    {
        char[] xc = x.toCharArray();
        final int nStaticKeyLength = 5;
        final int sScamble[] = 
        { 0x06D,0x05F,0x04D,0x009,0x002,
          0x06D,0x05F,0x04D,0x009,0x002  };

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
