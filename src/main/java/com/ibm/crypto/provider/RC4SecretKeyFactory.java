/*
 * Converts between RC4 secret keys and key specs for the SecretKeyFactorySpi contract. RC4KeySpec
 * and SecretKeySpec inputs become RC4SecretKey objects built from their raw bytes. Keys whose
 * algorithm and format names match fixed constants can be turned back into either spec type or
 * translated into this provider's key class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC4SecretKeyFactory extends SecretKeyFactorySpi
{

    public RC4SecretKeyFactory()
    {
        IBMJCE.c();
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        RC4SecretKey key = null;
        try
        {
            // Any other spec type, or null, raises InvalidKeySpecException, which the
            // InvalidKeyException handler below does not catch.
            if(keySpec == null || !(keySpec instanceof RC4KeySpec) && !(keySpec instanceof SecretKeySpec))
                throw new InvalidKeySpecException(decryptString(""));
            if(keySpec instanceof RC4KeySpec)
            {
                RC4KeySpec spec = (RC4KeySpec)keySpec;
                key = new RC4SecretKey(spec.getKey());
            } else
            {
                // The SecretKeySpec's own algorithm name is not checked; only its encoded bytes
                // are used.
                javax.crypto.spec.SecretKeySpec spec = (SecretKeySpec)keySpec;
                key = new RC4SecretKey(spec.getEncoded());
            }
        }
        catch(InvalidKeyException e) { }
        // If RC4SecretKey rejects the bytes, key is still null here and null is returned.
        return key;
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
        throws InvalidKeySpecException
    {
        try
        {
            // Names are compared ignoring case, so a key reporting its algorithm in different case
            // still matches.
            if(key != null && key instanceof SecretKey && key.getAlgorithm().equalsIgnoreCase(decryptString("")) && key.getFormat().equalsIgnoreCase(decryptString("")))
            {
                Class rc4KeySpecClass = Class.forName(decryptString(""));
                Class secretKeySpecClass = Class.forName(decryptString(""));
                // isAssignableFrom holds when the requested class is the loaded class or a
                // subclass of it; the RC4 spec is tried before SecretKeySpec, and an unmatched or
                // null request falls through to the exception.
                if(keySpec != null && rc4KeySpecClass.isAssignableFrom(keySpec))
                    return new RC4KeySpec(key.getEncoded());
                if(keySpec != null && secretKeySpecClass.isAssignableFrom(keySpec))
                    return new SecretKeySpec(key.getEncoded(), decryptString(""));
                throw new InvalidKeySpecException(decryptString(""));
            } else
            {
                throw new InvalidKeySpecException(decryptString(""));
            }
        }
        catch(InvalidKeyException e)
        {
            throw new InvalidKeySpecException(decryptString(""));
        }
        catch(ClassNotFoundException e)
        {
            throw new InvalidKeySpecException((new StringBuffer(decryptString(""))).append(e.getMessage()).toString());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        try
        {
            if(key != null && key.getAlgorithm().equalsIgnoreCase(decryptString("")) && key.getFormat().equalsIgnoreCase(decryptString("")))
            {
                // A key already of this provider's class is returned as is; any other matching key
                // is copied into a new RC4SecretKey.
                if(key instanceof RC4SecretKey)
                    return key;
                else
                    return new RC4SecretKey(key.getEncoded());
            } else
            {
                throw new InvalidKeyException(decryptString(""));
            }
        }
        catch(InvalidKeyException ike)
        {
            // Both the mismatch thrown above and any constructor failure land here, so callers see
            // this one message.
            throw new InvalidKeyException(decryptString(""));
        }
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
                byte0 = 50;
                break;

            case 1:
                byte0 = 44;
                break;

            case 2:
                byte0 = 33;
                break;

            case 3:
                byte0 = 5;
                break;

            default:
                byte0 = 9;
                break;
            }
            ac[j] = (char)(c ^ byte0);
            j++;
        } while(j < i);

        return new String(ac);
    }
}
