/*
 * Turns keys into encrypted bytes and back by running them through the subclass's own
 * engineDoFinal, so wrapping and unwrapping depend on the mode and key the subclass cipher was
 * initialized with. On unwrap, the decrypted bytes are rebuilt by the requested key type: PKCS#8
 * for private keys, X.509 for public keys, or raw bytes for secret keys. Each asymmetric rebuild
 * first asks one named provider for a KeyFactory and falls back to the default provider search
 * only when that provider lacks the algorithm.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi extends CipherSpi
{
    // private methods

    //
    // Construct a private key using the specified algorithm
    //
    private final PrivateKey unwrapPrivateKey(byte[] encodedKey,
            String algorithm) throws InvalidKeyException,
                NoSuchAlgorithmException {
        // Stays null if the named provider is not installed, because that catch does not retry
        // with another provider.
        PrivateKey privKey = null;
        try {
            // Only NoSuchAlgorithmException from this named lookup triggers the fallback below. A
            // bad key encoding goes straight to the outer InvalidKeySpecException handler.
            KeyFactory kf = KeyFactory.getInstance(algorithm,
                    decryptString(""));
            PKCS8EncodedKeySpec pks = new PKCS8EncodedKeySpec(encodedKey);
            // generatePrivate parses the bytes as PKCS#8. A malformed encoding raises
            // InvalidKeySpecException, which is rethrown as InvalidKeyException with the original
            // as its cause.
            privKey = kf.generatePrivate(pks);
        } catch (NoSuchAlgorithmException NoSuchAlgEx) {
            try {
                // The retry uses the installed providers in preference order, so any provider that
                // supports the algorithm may build the key.
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                PKCS8EncodedKeySpec pks = new PKCS8EncodedKeySpec(encodedKey);
                privKey = kf.generatePrivate(pks);
            } catch (NoSuchAlgorithmException NSAEx) {
                // Reached only when no provider at all offers a KeyFactory for this algorithm
                // name.
                throw new  NoSuchAlgorithmException(
                        decryptString("") + algorithm + decryptString(""));
            } catch (InvalidKeySpecException IKSEx) {
                throw new InvalidKeyException(IKSEx.getMessage(), IKSEx);
            }
        } catch (InvalidKeySpecException IKSEx) {
            throw new InvalidKeyException(IKSEx.getMessage(), IKSEx);
        } catch (NoSuchProviderException NSPEx) {
            // ignore and return null
        }

        return privKey;
    }

    //
    // Construct a public key using the specified algorithm
    //
    private final PublicKey unwrapPublicKey(byte[] encodedKey,
            String algorithm) throws InvalidKeyException,
                NoSuchAlgorithmException {
        // Mirrors unwrapPrivateKey, but reads the bytes as an X.509 SubjectPublicKeyInfo encoding
        // and returns a PublicKey.
        PublicKey pubKey = null;
        try {
            KeyFactory kf = KeyFactory.getInstance(algorithm,
                    decryptString(""));
            X509EncodedKeySpec xks = new X509EncodedKeySpec(encodedKey);
            pubKey = kf.generatePublic(xks);
        } catch (NoSuchAlgorithmException NoSuchAlgEx) {
            try {
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                X509EncodedKeySpec xks = new X509EncodedKeySpec(encodedKey);
                pubKey = kf.generatePublic(xks);
            } catch (NoSuchAlgorithmException NSAEx) {
                throw new  NoSuchAlgorithmException(
                        decryptString("") + algorithm + decryptString(""));
            } catch (InvalidKeySpecException IKSEx) {
                throw new InvalidKeyException(IKSEx.getMessage(), IKSEx);
            }
        } catch (InvalidKeySpecException IKSEx) {
            throw new InvalidKeyException(IKSEx.getMessage(), IKSEx);
        } catch (NoSuchProviderException NSPEx) {
            // ignore and return null
        }

        return pubKey;
    }

    //
    // Construct a secret key from the raw key bytes and the given algorithm
    //
    private final SecretKey toSecretKey(byte[] encodedKey,
            String algorithm) {
        // The bytes are used as they are, with no format check. SecretKeySpec throws
        // IllegalArgumentException for a null or empty array.
        return new SecretKeySpec(encodedKey, algorithm);
    }

    // protected methods

    //
    // unwrapping mode: convert byte array back into private, public, and
    // secret keys
    //
    protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encodedKey;
        Key processedKey = null;

        try {
            // The whole wrapped array is decrypted in one final call. Padding and block-size
            // failures both become an InvalidKeyException with no message, so callers cannot tell
            // the two apart.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException BPEx) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException IBSEx) {
            throw new InvalidKeyException();
        }

        // The type must be one of the Cipher key-type constants. Any other value skips every
        // branch and leaves processedKey null.
        switch(wrappedKeyType) {
            case Cipher.PRIVATE_KEY:
                processedKey = unwrapPrivateKey(encodedKey,
                        wrappedKeyAlgorithm);
                break;
            case Cipher.PUBLIC_KEY:
                processedKey = unwrapPublicKey(encodedKey,
                        wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                processedKey = toSecretKey(encodedKey,
                        wrappedKeyAlgorithm);
                break;
            default:
                break;
        }

        return processedKey;
    }

    // wrapping mode: convert private, public, and secret keys into byte array
    protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] sessionKey;
        byte[] wrappedKey = null;

        try {
            // getEncoded can return null for keys that have no encoding. Both null and zero-length
            // results are rejected before anything is encrypted.
            sessionKey = key.getEncoded();
            if ((sessionKey == null) || (sessionKey.length == 0)) {
                throw new InvalidKeyException(decryptString(""));
            }
            // The whole encoding is encrypted in one final call. An IllegalBlockSizeException from
            // the subclass reaches the caller unchanged.
            wrappedKey = engineDoFinal(sessionKey, 0, sessionKey.length);
        } catch (BadPaddingException BEPEx) {
            // ignore and return null
        }
        return wrappedKey;
    }
    
/**
 * XORs each char with one of five constants, chosen by index mod 5. Indices 0 and 5 share the
 * first constant, and so on. Applying it twice to the same string gives back the input.
 */
private static String decryptString(String stringToDecrypt) {
   char[] bytes = stringToDecrypt.toCharArray();
   for (int i = 0, length = bytes.length; i < length; i++) 
       bytes[i] = switch (i % 5) {
           case 0 ->(char) ((int) bytes[i] ^ 0x18);
           case 1 ->(char) ((int) bytes[i] ^ 0x55);
           case 2 ->(char) ((int) bytes[i] ^ 0x42);
           case 3 ->(char) ((int) bytes[i] ^ 0x39);
           default ->(char) ((int) bytes[i] ^ 0x55);
       };
   return new String(bytes);
}

}
