/*
 * Factory that builds RC2SecretKey objects from key specs, turns such keys back into specs, and
 * translates foreign keys into this provider's type. Every path passes the raw key bytes through
 * the RC2SecretKey constructor, so its 1 to 128 byte rule applies throughout. Algorithm and format
 * names are compared case-insensitively against masked literals before any conversion.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC2SecretKeyFactory extends SecretKeyFactorySpi {

    public RC2SecretKeyFactory() {
        // The provider check runs on every construction, before the factory can be used.
        IBMJCE.checkProvider();
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        SecretKey sKey = null;
        try {
            // Only the two supported spec types are accepted; null is rejected with them.
            if (keySpec == null || (!(keySpec instanceof RC2KeySpec) &&
                    !(keySpec instanceof SecretKeySpec))) {
                throw new InvalidKeySpecException(decode(""));
            } else {
                if (keySpec instanceof RC2KeySpec) {
                    RC2KeySpec rc2KeySpec = (RC2KeySpec)keySpec;
                    // The RC2SecretKey constructor rejects empty keys and cuts longer ones to 128
                    // bytes.
                    sKey = new RC2SecretKey(rc2KeySpec.getKey());
                } else {
                    SecretKeySpec skSpec = (SecretKeySpec)keySpec;
                    sKey = new RC2SecretKey(skSpec.getEncoded());
                }
            }
        } catch (InvalidKeyException e) {
            // The key error is rewrapped with its message and cause preserved.
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        return sKey;
    }

    protected KeySpec engineGetKeySpec(SecretKey sKey, Class keySpec)
            throws InvalidKeySpecException {
        KeySpec cSp = null;
        try {
            if ((sKey == null) || !(sKey instanceof javax.crypto.SecretKey) ||
                    !(sKey.getAlgorithm().equalsIgnoreCase(decode(""))) ||
                    !(sKey.getFormat().equalsIgnoreCase(decode("")))) {
                throw new InvalidKeySpecException(decode(""));
            } else {
                // Both spec classes are resolved by name at run time; a missing one ends up in the
                // ClassNotFoundException handler.
                Class rc2KeySpec = Class.forName(decode(""));
                Class secretKeySpec = Class.forName(decode(""));
                // The RC2KeySpec check comes first, so a requested class that passes it never
                // reaches the SecretKeySpec branch; a null class falls through to the final
                // rejection.
                if ((keySpec != null) && rc2KeySpec.isAssignableFrom(keySpec)) {
                    cSp = new RC2KeySpec(sKey.getEncoded());
                } else if ((keySpec != null) &&
                        secretKeySpec.isAssignableFrom(keySpec)) {
                    cSp = new SecretKeySpec(sKey.getEncoded(),
                            decode(""));
                } else {
                    throw new InvalidKeySpecException(decode(""));
                }
            }
        } catch (InvalidKeyException e) {
            // The original cause is dropped here and replaced by a fixed message.
            throw new InvalidKeySpecException(decode(""));
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidKeySpecException(decode("") + cnfe.getMessage());
        }
        return cSp;
    }

    protected SecretKey engineTranslateKey(SecretKey key)
            throws InvalidKeyException {
        try {
            if ((key == null) || !(key.getAlgorithm().equalsIgnoreCase(decode(""))) ||
                    !(key.getFormat().equalsIgnoreCase(decode("")))) {
                throw new InvalidKeyException(decode(""));
            } else {
                // A key that is already this provider's type is returned as the same instance; any
                // other key is rebuilt from its encoded bytes.
                if (key instanceof RC2SecretKey) {
                    return key;
                } else {
                    return new RC2SecretKey(key.getEncoded());
                }
            }
        } catch (InvalidKeyException e) {
            // This catch also receives the rejection thrown at the top of the try, so every
            // failure leaves with the same fixed message.
            throw new InvalidKeyException(decode(""));
        }
    }

    //Unmasks a stored string by XOR-ing each char with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 86;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }

}
