/*
 * Converts between AES secret keys and key specifications for the JCA SecretKeyFactory API.
 * engineGenerateSecret builds an AESSecretKey from an AESKeySpec or a SecretKeySpec.
 * engineGetKeySpec turns a key that passes the algorithm and format checks back into an
 * AESKeySpec. engineTranslateKey chains the two to rebuild a key of another class as an
 * AESSecretKey. The spec class used by translation is loaded once and kept in the static
 * cachedClass, which every instance shares.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AESKeyFactory extends SecretKeyFactorySpi
{
    public AESKeyFactory() { IBMJCE.c(); }

    protected SecretKey engineGenerateSecret(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        // Only these two spec types are accepted, so null or any other spec fails before any key
        // bytes are read.
        if(keyspec == null || (!(keyspec instanceof AESKeySpec) && !(keyspec instanceof SecretKeySpec)))
            throw new InvalidKeySpecException(_UNSCRAMBLE(""));
        AESSecretKey aeskey = null;
        // Both constructors report bad key bytes as InvalidKeyException, and the catch rewraps it
        // as InvalidKeySpecException with the cause kept, as this method's contract requires.
        try
        {
            // A SecretKeySpec is routed through AESKeySpec so its encoded bytes pass the
            // AESKeySpec constructor's checks before AESSecretKey copies them.
            if(keyspec instanceof SecretKeySpec)
            {
                byte encoded[] = ((SecretKeySpec)keyspec).getEncoded();
                AESKeySpec encodedSpec = new AESKeySpec(encoded);
                aeskey = new AESSecretKey(encodedSpec.getKey());
            } else
            {
                AESKeySpec aesKeySpec = (AESKeySpec)keyspec;
                aeskey = new AESSecretKey(aesKeySpec.getKey());
            }
        }
        catch(InvalidKeyException e) { throw new InvalidKeySpecException(e.getMessage(), e); }
        return aeskey;
    }

    /**
     * Returns an AESKeySpec only when the key's algorithm and format match decoded constants and
     * the requested type is assignable to the class loaded by name. Every other case, including a
     * null key or a null type, ends in InvalidKeySpecException.
     */
    protected KeySpec engineGetKeySpec(SecretKey secretkey, Class keySpecType)
        throws InvalidKeySpecException
    {
        try
        {
            if(secretkey != null && (secretkey instanceof SecretKey) && secretkey.getAlgorithm().equalsIgnoreCase(_UNSCRAMBLE("")) && secretkey.getFormat().equalsIgnoreCase(_UNSCRAMBLE("")))
            {
                // The spec class is looked up by a decoded name on each call. isAssignableFrom
                // then accepts a requested type equal to that class or a subclass of it.
                Class aesKeySpecClass = Class.forName(_UNSCRAMBLE(""));
                if(keySpecType != null && aesKeySpecClass.isAssignableFrom(keySpecType))
                    return new AESKeySpec(secretkey.getEncoded());
                throw new InvalidKeySpecException(_UNSCRAMBLE(""));
            } else
            {
                throw new InvalidKeySpecException(_UNSCRAMBLE(""));
            }
        }
        catch(InvalidKeyException e)
        {
            // Bad encoded bytes rejected by the AESKeySpec constructor end up here, and only a
            // decoded message is reported.
            throw new InvalidKeySpecException(_UNSCRAMBLE(""));
        }
        catch(ClassNotFoundException ex)
        {
            throw new InvalidKeySpecException(_UNSCRAMBLE("") + ex.getMessage());
        }
    }

    /**
     * A key that is already an AESSecretKey is returned unchanged. Any other key that passes the
     * algorithm and format check is copied into a new AESSecretKey by a round trip through
     * engineGetKeySpec and then engineGenerateSecret.
     */
    protected SecretKey engineTranslateKey(SecretKey secretkey)
        throws InvalidKeyException
    {
        try
        {
            if(secretkey == null || !secretkey.getAlgorithm().equalsIgnoreCase(_UNSCRAMBLE("")) || !secretkey.getFormat().equalsIgnoreCase(_UNSCRAMBLE("")))
                throw new InvalidKeyException(_UNSCRAMBLE(""));
            if(secretkey instanceof AESSecretKey)
                return secretkey;
            // cachedClass is filled on first use and reused afterwards. classForName reports a
            // missing class as NoClassDefFoundError instead of a checked exception.
            AESKeySpec aeskeyspec = (AESKeySpec)engineGetKeySpec(secretkey, cachedClass != null ? cachedClass : (cachedClass = classForName(_UNSCRAMBLE(""))));
            return engineGenerateSecret(aeskeyspec);
        }
        catch(InvalidKeySpecException e)
        {
            throw new InvalidKeyException(_UNSCRAMBLE(""));
        }
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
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
                // Masks cycle with index % 5, so character 7 gets the case-2 mask. XOR with the
                // same mask restores the character, and the array is changed in place before a new
                // String is built from it.
                switch(index % 5)
                {
                case 0:
                    mask = 37;
                    break;

                case 1:
                    mask = 50;
                    break;

                case 2:
                    mask = 34;
                    break;

                case 3:
                    mask = 112;
                    break;

                default:
                    mask = 26;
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
     * Set by the first translation and shared by every instance afterwards.
     */
    static Class cachedClass;
}
