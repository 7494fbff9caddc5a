/*
 * Builds, inspects and translates RSA keys for the KeyFactorySpi contract. Public keys come from a
 * modulus and exponent or from X.509 bytes, and private keys from a modulus and private exponent
 * or from PKCS#8 bytes, each becoming one of this package's RSA key classes. engineGetKeySpec goes
 * the other way, choosing by key interface and requested spec class. engineTranslateKey chains the
 * two for keys of other classes and caches the spec classes it asks for in static fields after the
 * first lookup.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class RSAKeyFactory extends KeyFactorySpi
{

    /**
     * Filled lazily by engineTranslateKey through classForName and reused afterwards; null means
     * not yet looked up.
     */
    static Class publicKeySpecClass;
    static Class privateCrtKeySpecClass;
    static Class privateKeySpecClass;

    static Class classForName(String cname)
    {
        Class cls;
        try
        {
            cls = Class.forName(cname);
        }
        catch(ClassNotFoundException cnfe)
        {
            // A missing class becomes an unchecked error, so engineTranslateKey's handler for
            // InvalidKeySpecException does not catch it.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
        return cls;
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        try
        {
            // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so CRT specs also take this branch
            // and only their modulus and private exponent are used.
            if(keySpec instanceof RSAPrivateKeySpec)
            {
                RSAPrivateKeySpec rsaKeySpec = (RSAPrivateKeySpec)keySpec;
                return new RSAPrivateKey(rsaKeySpec.getModulus(), rsaKeySpec.getPrivateExponent());
            }
            if(keySpec instanceof PKCS8EncodedKeySpec)
                try
                {
                    // The bytes are parsed as a CRT key first; if that is rejected they are parsed
                    // again as a plain private key, and a second failure reaches the outer
                    // handler.
                    return new RSAPrivateCrtKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
                }
                catch(InvalidKeyException e)
                {
                    return new RSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
                }
            else
                throw new InvalidKeySpecException(decryptString(""));
        }
        catch(InvalidKeyException e)
        {
            // The cause's message is appended so its reason survives the change of exception type.
            throw new InvalidKeySpecException((new StringBuffer(decryptString(""))).append(e.getMessage()).toString());
        }
    }

    protected PublicKey engineGeneratePublic(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        try
        {
            if(keySpec instanceof RSAPublicKeySpec)
            {
                RSAPublicKeySpec rsaPublic = (RSAPublicKeySpec)keySpec;
                return new RSAPublicKey(rsaPublic.getModulus(), rsaPublic.getPublicExponent());
            }
            if(keySpec instanceof X509EncodedKeySpec)
                return new RSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
            throw new InvalidKeySpecException(decryptString(""));
        }
        catch(InvalidKeyException e)
        {
            throw new InvalidKeySpecException((new StringBuffer(decryptString(""))).append(e.getMessage()).toString());
        }
    }

    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
        throws InvalidKeySpecException
    {
        try
        {
            // Order matters: RSAPrivateCrtKey extends RSAPrivateKey, so the CRT test must come
            // before the plain private-key test or it would never be reached.
            if(key instanceof java.security.interfaces.RSAPublicKey)
            {
                // Spec classes are looked up by name on every call here, unlike
                // engineTranslateKey, which caches them.
                Class rsaPublic = Class.forName(decryptString(""));
                Class x509Class = Class.forName(decryptString(""));
                // Matches when the requested class is the loaded class or a subclass of it; the
                // field-based spec is tried before the encoded one.
                if(rsaPublic.isAssignableFrom(keySpec))
                {
                    java.security.interfaces.RSAPublicKey rpub = (java.security.interfaces.RSAPublicKey)key;
                    return new RSAPublicKeySpec(rpub.getModulus(), rpub.getPublicExponent());
                }
                if(x509Class.isAssignableFrom(keySpec))
                    return new X509EncodedKeySpec(key.getEncoded());
                else
                    throw new InvalidKeySpecException(decryptString(""));
            }
            if(key instanceof java.security.interfaces.RSAPrivateCrtKey)
            {
                Class rsaPrivate = Class.forName(decryptString(""));
                Class pkcs8KeyClass = Class.forName(decryptString(""));
                if(rsaPrivate.isAssignableFrom(keySpec))
                {
                    // Only the modulus and private exponent are copied, so the CRT values do not
                    // reach the spec, giving the same result as the plain private-key branch.
                    java.security.interfaces.RSAPrivateKey rpriv = (java.security.interfaces.RSAPrivateCrtKey)key;
                    return new RSAPrivateKeySpec(rpriv.getModulus(), rpriv.getPrivateExponent());
                }
                if(pkcs8KeyClass.isAssignableFrom(keySpec))
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                else
                    throw new InvalidKeySpecException(decryptString(""));
            }
            if(key instanceof java.security.interfaces.RSAPrivateKey)
            {
                Class rsaPriv2 = Class.forName(decryptString(""));
                Class pkcs8KeyClass = Class.forName(decryptString(""));
                if(rsaPriv2.isAssignableFrom(keySpec))
                {
                    java.security.interfaces.RSAPrivateKey rpriv = (java.security.interfaces.RSAPrivateKey)key;
                    return new RSAPrivateKeySpec(rpriv.getModulus(), rpriv.getPrivateExponent());
                }
                if(pkcs8KeyClass.isAssignableFrom(keySpec))
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                else
                    throw new InvalidKeySpecException(decryptString(""));
            } else
            {
                throw new InvalidKeySpecException(decryptString(""));
            }
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new InvalidKeySpecException((new StringBuffer(decryptString(""))).append(cnfe.getMessage()).toString());
        }
    }

    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        try
        {
            if(key instanceof java.security.interfaces.RSAPublicKey)
            {
                // Keys already of this package's classes are returned unchanged; others are
                // rebuilt from their fields.
                if(key instanceof RSAPublicKey)
                    return key;
                Class pclass = publicKeySpecClass != null ? publicKeySpecClass : (publicKeySpecClass = classForName(decryptString("")));
                // The cast needs engineGetKeySpec to return an RSAPublicKeySpec for the cached
                // class, and engineGeneratePublic then builds a new RSAPublicKey from the modulus
                // and exponent.
                return engineGeneratePublic((RSAPublicKeySpec)engineGetKeySpec(key, pclass));
            }
            if(key instanceof java.security.interfaces.RSAPrivateCrtKey)
            {
                if(key instanceof RSAPrivateCrtKey)
                    return key;
                Class crtclass = privateCrtKeySpecClass != null ? privateCrtKeySpecClass : (privateCrtKeySpecClass = classForName(decryptString("")));
                // engineGetKeySpec's CRT branch yields a plain RSAPrivateKeySpec, so a CRT key of
                // another class is rebuilt as an RSAPrivateKey without its CRT values.
                return engineGeneratePrivate((RSAPrivateKeySpec)engineGetKeySpec(key, crtclass));
            }
            if(key instanceof java.security.interfaces.RSAPrivateKey)
            {
                if(key instanceof RSAPrivateKey)
                    return key;
                Class pclass = privateKeySpecClass != null ? privateKeySpecClass : (privateKeySpecClass = classForName(decryptString("")));
                return engineGeneratePrivate((RSAPrivateKeySpec)engineGetKeySpec(key, pclass));
            } else
            {
                // This InvalidKeyException is outside the handler below, which catches only
                // InvalidKeySpecException, so it leaves with its own message.
                throw new InvalidKeyException(decryptString(""));
            }
        }
        catch(InvalidKeySpecException ikse)
        {
            throw new InvalidKeyException((new StringBuffer(decryptString(""))).append(ikse.getMessage()).toString());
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
                byte0 = 40;
                break;

            case 1:
                byte0 = 100;
                break;

            case 2:
                byte0 = 39;
                break;

            case 3:
                byte0 = 86;
                break;

            default:
                byte0 = 79;
                break;
            }
            ac[j] = (char)(c ^ byte0);
            j++;
        } while(j < i);

        return new String(ac);
    }
}
