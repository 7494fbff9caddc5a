/*
 * Static helpers that rebuild keys from their encoded bytes. Private keys are read as PKCS#8 and
 * public keys as X.509 through a KeyFactory, which is taken first from one named provider and, if
 * that provider lacks the algorithm, from the default provider search. Secret keys are wrapped
 * directly from raw bytes with SecretKeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

//
// This class serves as a helper to convert byte arrays back into keys.
//
final class ConstructKeys
{
    // final class methods

    //
    // Construct a private key using a named provider.
    // If that provider lacks the algorithm, use any installed provider.
    //
    final static PrivateKey constructPrivateKey(byte[] encodedKey,
	String keyAlgorithm) throws InvalidKeyException,
	    NoSuchAlgorithmException {

	// Returned as null when the named provider is missing, because that catch does not fall back
	// to other providers.
	PrivateKey privKey = null;
	try {
	    // Only a missing algorithm in this provider leads to the retry. An InvalidKeySpecException
	    // here goes to the outer handler.
	    KeyFactory kf = KeyFactory.getInstance(keyAlgorithm,
                decodeString(""));
	    PKCS8EncodedKeySpec pks = new PKCS8EncodedKeySpec(encodedKey);
	    privKey = kf.generatePrivate(pks);
        } catch (NoSuchAlgorithmException NoSuchAlgEx) {
	    try {
		// The retry searches all installed providers in preference order.
		KeyFactory kf = KeyFactory.getInstance(keyAlgorithm);
		PKCS8EncodedKeySpec pks = new PKCS8EncodedKeySpec(encodedKey);
		privKey = kf.generatePrivate(pks);
	    } catch (NoSuchAlgorithmException NSAEx) {
		// Both lookups failed, so no provider offers this algorithm. The message wraps the
		// algorithm name between two decoded fragments.
		throw new NoSuchAlgorithmException(
                        decodeString("") +
		    keyAlgorithm + decodeString(""));
	    } catch (InvalidKeySpecException IKSEx) {
		// Bad PKCS#8 bytes become InvalidKeyException, with the spec exception kept as the cause.
		throw new InvalidKeyException(IKSEx.getMessage(), IKSEx);
	    }
	} catch (InvalidKeySpecException IKSEx) {
	    throw new InvalidKeyException(IKSEx.getMessage(), IKSEx);
	} catch (NoSuchProviderException NSPEx) {
	    // ignore and return null
	}

	return privKey;
    }

    // Construct a public key using a named provider.
    // If that provider lacks the algorithm, use any installed provider.
    final static PublicKey constructPublicKey(byte[] encodedKey,
	String keyAlgorithm) throws InvalidKeyException,
	    NoSuchAlgorithmException {
	PublicKey pubKey = null;
	try {
	    // Same two-step lookup as for private keys, but the bytes are parsed as an X.509
	    // SubjectPublicKeyInfo.
	    KeyFactory kf = KeyFactory.getInstance(keyAlgorithm,
                    decodeString(""));
	    X509EncodedKeySpec xks = new X509EncodedKeySpec(encodedKey);
	    pubKey = kf.generatePublic(xks);
	} catch (NoSuchAlgorithmException NoSuchAlgEx) {
	    try {
		KeyFactory kf = KeyFactory.getInstance(keyAlgorithm);
		X509EncodedKeySpec xks = new X509EncodedKeySpec(encodedKey);
		pubKey = kf.generatePublic(xks);
	    } catch (NoSuchAlgorithmException NSAEx) {
		throw new  NoSuchAlgorithmException(decodeString("") +
		    keyAlgorithm + decodeString(""));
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

    // Construct a secret (symmetric) key
    final static SecretKey constructSecretKey(byte[] encodedKey,
	String keyAlgorithm) {
	// No check of length or format is made here. SecretKeySpec throws IllegalArgumentException for
	// a null or empty array.
	return new SecretKeySpec(encodedKey, keyAlgorithm);
    }

    /**
     * Each char is XORed with a constant picked by index mod 5. Positions 2 and 3 use the same
     * constant, and running the method twice restores the input.
     */
    private static String decodeString(String stringToDecrypt) {
    char[] bytes = stringToDecrypt.toCharArray();
    int length = bytes.length;
    for (int i = 0; i < length; i++) {
      switch (i % 5) {
        case 0:
          bytes[i] = (char) ((int) bytes[i] ^ 0x08);
          break;
        case 1:
          bytes[i] = (char) ((int) bytes[i] ^ 0x71);
          break;
        case 2:
          bytes[i] = (char) ((int) bytes[i] ^ 0x5c);
          break;
        case 3:
          bytes[i] = (char) ((int) bytes[i] ^ 0x5c);
          break;
        default:
          bytes[i] = (char) ((int) bytes[i] ^ 0x18);
      }
    }
    return new String(bytes);
  }
}
