/*
 * Converts between password-based secret keys and PKCS5KeySpec objects for the provider's
 * SecretKeyFactory service. engineGenerateSecret wraps a spec in a PKCS5Key. engineGetKeySpec
 * reads the password and algorithm name back out of a key's DER encoding. engineTranslateKey
 * chains the two to turn another accepted key into a PKCS5Key, looking up a class by name and
 * holding it in the shared static cachedClass. Every message and name is passed through
 * decryptString first.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

final public class PKCS5KeyFactory extends SecretKeyFactorySpi {

    protected SecretKey engineGenerateSecret(KeySpec keySpec) 
        throws InvalidKeySpecException {
        // instanceof alone already rejects null, and any other spec type fails here instead of
        // with a ClassCastException on the cast below.
        if (keySpec == null || !(keySpec instanceof PKCS5KeySpec))
            throw new InvalidKeySpecException(decryptString(""));
        return new PKCS5Key((PKCS5KeySpec)keySpec);
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) 
        throws InvalidKeySpecException {
        try {
        // The key must report one of the accepted algorithm names, compared ignoring case, and the
        // expected encoding format before its encoded bytes are parsed.
        if  ( (key == null) 
            || !(key instanceof SecretKey)
            || 
              !( key.getAlgorithm().equalsIgnoreCase(decryptString("")) 
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                || key.getAlgorithm().equalsIgnoreCase(decryptString("")) ) 
            || !(key.getFormat().equalsIgnoreCase(decryptString(""))) )
            throw new InvalidKeySpecException(decryptString(""));

        // keySpecClass must be the reflected class or a subtype of it; a null class is refused
        // explicitly instead of causing a NullPointerException in isAssignableFrom.
        Class cls = Class.forName(decryptString("")); 
        if  (!(keySpecClass != null && cls.isAssignableFrom(keySpecClass)))
            throw new InvalidKeySpecException(
                decryptString(""));

        byte[] enc = key.getEncoded();
        // The encoding is read as two consecutive DER values: an octet string holding the password
        // bytes, then a printable string holding the algorithm name.
        DerInputStream derDecode = new DerInputStream(enc);
        byte[] clear;
        try {
            clear = derDecode.getOctetString();
        } 
        catch (IOException ioe) {
            throw new InvalidKeySpecException(
                decryptString(""));
        }
        // We have to remove the high bit since we have 7-bit chars,
        // not 8-bit.
        char[] pass = new char[clear.length];
        // Keeps only the low seven bits of each byte, so the byte 0xC1 (-63 in Java) becomes the
        // char 0x41.
        for (int i=0; i<pass.length; i++)
            pass[i] = (char) (clear[i] & 0x7F);

        String algorithm;
        try {
            // A missing or malformed algorithm field returns null instead of throwing;
            // engineTranslateKey then hands that null to engineGenerateSecret, which rejects it
            // with InvalidKeySpecException.
            algorithm = derDecode.getDerValue().getPrintableString();
        } catch (IOException ioe){
                return null;
        }
        KeySpec result = new PKCS5KeySpec(pass, algorithm);
        java.util.Arrays.fill(pass, ' ');
        java.util.Arrays.fill(clear, (byte) 0);
        return result;
        }
        catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(decryptString("")+e.getMessage());
        }
    }
    protected SecretKey engineTranslateKey(SecretKey key) 
        throws InvalidKeyException {
        //
        // check that we are in fact a PKCS5 key
        //
         try {
                if  ( (key != null) 
                    && 
                      ( key.getAlgorithm().equalsIgnoreCase(decryptString("")) 
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString(""))
                        || key.getAlgorithm().equalsIgnoreCase(decryptString("")) ) 
                    && 
                        key.getFormat().equalsIgnoreCase(decryptString("")) ) {
                        // A key that is already a PKCS5Key is returned as it is, not rebuilt.
                        if (key instanceof PKCS5Key) {
                              return key;
                        } else {
                              // Any other accepted key is rebuilt by extracting its spec and
                              // generating a new PKCS5Key from it; the spec class is resolved on
                              // the first such call and reused from cachedClass afterwards.
                              return (engineGenerateSecret(
                                  (PKCS5KeySpec) engineGetKeySpec(key, 
               cachedClass != null ? 
               cachedClass : (cachedClass = loadClass(decryptString(""))))));
                        }
                }
                throw new InvalidKeyException(decryptString(""));
         } catch (InvalidKeySpecException ex) {
              // Spec failures from either step surface as InvalidKeyException, with the original
              // message appended.
              throw new InvalidKeyException(
                  decryptString("")+ex.getMessage());
         }
    }

    /**
     * Use the caching pattern so that the Class.forName() call is only
     * made where it is actually needed: on the first engineTranslateKey
     * call with a non-PKCS5Key object.
     */
    static Class cachedClass = null;

    /**
     * A missing class becomes NoClassDefFoundError, an Error that engineTranslateKey does not
     * catch.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Returns a new string in which each character is XORed with the entry of the five-value table
     * at its index modulo five; the input string is not changed.
     */
    private static String decryptString( String x )
    {
        char[] xc = x.toCharArray();
        final int nStaticKeyLength = 5;
        final int sScamble[] = 
        { 0x011,0x077,0x047,0x044,0x058,
          0x011,0x077,0x047,0x044,0x058  };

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
