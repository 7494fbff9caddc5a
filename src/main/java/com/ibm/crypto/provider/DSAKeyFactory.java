/*
 * Implements a KeyFactorySpi for DSA keys that works with this package's DSAPublicKey and
 * DSAPrivateKey. The generate methods accept either a component spec (p, q, g with x or y) or an
 * encoded spec (PKCS#8 or X.509). Any key failure is reported as InvalidKeySpecException.
 * engineGetKeySpec loads its spec classes by name on every call and picks the result type by
 * isAssignableFrom. engineTranslateKey returns keys of this package's classes unchanged, and turns
 * any other DSA key into one of them by a trip through engineGetKeySpec and the matching generate
 * method.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory
extends KeyFactorySpi {
    /**
     * Filled lazily by engineTranslateKey and then reused. No lock is taken, so racing threads
     * simply resolve the same class.
     */
    static Class publicKeySpecClass;
    static Class privateKeySpecClass;

    /**
     * The checked ClassNotFoundException is turned into the unchecked NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DSAPrivateKeySpec) {
                DSAPrivateKeySpec dSAKeySpec = (DSAPrivateKeySpec)keySpec;
                BigInteger p = dSAKeySpec.getP();
                BigInteger q = dSAKeySpec.getQ();
                BigInteger g = dSAKeySpec.getG();
                BigInteger x = dSAKeySpec.getX();
                try {
                    // Any failure from the constructor becomes InvalidKeySpecException, keeping
                    // the original as its cause.
                    return new DSAPrivateKey(x, p, q, g);
                } catch (Exception e) {
                    throw new InvalidKeySpecException(e.getMessage(), e);
                }
            }
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                // The encoded bytes are parsed by DSAPrivateKey, and its InvalidKeyException is
                // caught below.
                return new DSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
            }
            throw new InvalidKeySpecException(DSAKeyFactory.decryptString(""));
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException(new StringBuffer(DSAKeyFactory.decryptString("")).append(ike).toString());
        }
    }

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DSAPublicKeySpec) {
                DSAPublicKeySpec dSAKeySpec = (DSAPublicKeySpec)keySpec;
                BigInteger p = dSAKeySpec.getP();
                BigInteger q = dSAKeySpec.getQ();
                BigInteger g = dSAKeySpec.getG();
                BigInteger y = dSAKeySpec.getY();
                try {
                    // The DSAPublicKey constructor takes y first, then the domain parameters p, q
                    // and g.
                    return new DSAPublicKey(y, p, q, g);
                } catch (Exception e) {
                    throw new InvalidKeySpecException(e.getMessage(), e);
                }
            }
            if (keySpec instanceof X509EncodedKeySpec) {
                // The X.509 bytes are parsed by DSAPublicKey, and parse failures are caught at the
                // outer handler.
                return new DSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
            }
            throw new InvalidKeySpecException(DSAKeyFactory.decryptString(""));
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException(new StringBuffer(DSAKeyFactory.decryptString("")).append(ike).toString());
        }
    }

    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        try {
            if (key instanceof java.security.interfaces.DSAPublicKey) {
                // The spec classes are looked up by name on each call. A lookup failure ends in
                // the ClassNotFoundException handler below.
                java.lang.Class<?> x509KeySpecClass = Class.forName(DSAKeyFactory.decryptString(""));
                java.lang.Class<?> rawKeySpecClass = Class.forName(DSAKeyFactory.decryptString(""));
                // isAssignableFrom is true when keySpec is the loaded class or a subtype of it.
                if (x509KeySpecClass.isAssignableFrom(keySpec)) {
                    java.security.interfaces.DSAPublicKey dSAkey = (java.security.interfaces.DSAPublicKey)key;
                    DSAParams dSAParams = dSAkey.getParams();
                    return new DSAPublicKeySpec(dSAkey.getY(), dSAParams.getP(), dSAParams.getQ(), dSAParams.getG());
                }
                if (rawKeySpecClass.isAssignableFrom(keySpec)) {
                    // The spec is built from whatever bytes the given key's own getEncoded
                    // returns.
                    return new X509EncodedKeySpec(key.getEncoded());
                }
                throw new InvalidKeySpecException(DSAKeyFactory.decryptString(""));
            }
            if (key instanceof java.security.interfaces.DSAPrivateKey) {
                java.lang.Class<?> pKCS8KeySpecClass = Class.forName(DSAKeyFactory.decryptString(""));
                java.lang.Class<?> rawKeySpecClass = Class.forName(DSAKeyFactory.decryptString(""));
                if (pKCS8KeySpecClass.isAssignableFrom(keySpec)) {
                    // The private value x and the domain parameters are copied out into a
                    // component spec.
                    java.security.interfaces.DSAPrivateKey dSAkey = (java.security.interfaces.DSAPrivateKey)key;
                    DSAParams dSAParams = dSAkey.getParams();
                    return new DSAPrivateKeySpec(dSAkey.getX(), dSAParams.getP(), dSAParams.getQ(), dSAParams.getG());
                }
                if (rawKeySpecClass.isAssignableFrom(keySpec)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                }
                throw new InvalidKeySpecException(DSAKeyFactory.decryptString(""));
            }
            // Keys that are neither DSA public nor DSA private keys are rejected.
            throw new InvalidKeySpecException(DSAKeyFactory.decryptString(""));
        } catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(new StringBuffer(DSAKeyFactory.decryptString("")).append(e.getMessage()).toString());
        }
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            if (key instanceof java.security.interfaces.DSAPublicKey) {
                // A key of this package's own class needs no conversion and is returned as is.
                if (key instanceof DSAPublicKey) {
                    return key;
                }
                // The spec class is resolved once and cached in the static field. The key is then
                // exported to a component spec and rebuilt with engineGeneratePublic.
                return this.engineGeneratePublic((DSAPublicKeySpec)this.engineGetKeySpec(key, publicKeySpecClass != null ? publicKeySpecClass : (publicKeySpecClass = DSAKeyFactory.classForName(DSAKeyFactory.decryptString("")))));
            }
            if (key instanceof java.security.interfaces.DSAPrivateKey) {
                if (key instanceof DSAPrivateKey) {
                    return key;
                }
                // The same round trip is made for private keys, going through privateKeySpecClass
                // and engineGeneratePrivate.
                return this.engineGeneratePrivate((DSAPrivateKeySpec)this.engineGetKeySpec(key, privateKeySpecClass != null ? privateKeySpecClass : (privateKeySpecClass = DSAKeyFactory.classForName(DSAKeyFactory.decryptString("")))));
            }
            throw new InvalidKeyException(DSAKeyFactory.decryptString(""));
        } catch (InvalidKeySpecException e) {
            // The key-spec failure is reported as InvalidKeyException, carrying only its message
            // text.
            throw new InvalidKeyException(new StringBuffer(DSAKeyFactory.decryptString("")).append(e.getMessage()).toString());
        }
    }

    /**
     * Uses the same per-character XOR as in DHPublicKey but with its own key string, cycling
     * through it by position.
     */
    private static String decryptString(String decryptString) {
        char[] chars = decryptString.toCharArray();
        int length = chars.length;
        boolean done = false;
        int n = 0;
        while (true) {
            if (!done) {
                chars[n] = (char)(chars[n] ^ "B>\n8>".charAt(n % "B>\n8>".length()));
                if (++n < length) continue;
                done = length != 0;
                continue;
            }
            return new String(chars);
        }
    }
}
