/*
 * Implements a password-based cipher that turns a password key into a 40-bit RC4 key and then
 * hands all encryption and decryption to an inner RC4 instance. Every engineInit overload ends in
 * the AlgorithmParameterSpec version. That version takes the salt and iteration count from a
 * PBEParameterSpec, or makes a random 8-byte salt when none is given. It then derives a 5-byte key
 * with PKCS12KeyDerivation and initializes rc4Cipher. The salt and iterationCount fields set there
 * are what engineGetParameters later reports, so parameters are only meaningful after init. Key
 * wrapping and unwrapping simply run the key bytes through doFinal.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHAAnd40BitRC4 extends CipherSpi {
    /**
     * Does every update, doFinal, block size, IV and output size call; it is created once in the
     * constructor and re-keyed on each init.
     */
    protected RC4 rc4Cipher;
    protected byte[] salt;
    /**
     * Stays at 10 until a PBEParameterSpec supplies another count, and is not reset by a later
     * init without parameters.
     */
    protected int iterationCount = 10;

	/**
	 * Fails with SecurityException before creating rc4Cipher when the provider does not authorize
	 * this class.
	 */
	public PBEWithSHAAnd40BitRC4() throws NoSuchAlgorithmException, NoSuchPaddingException {
		IBMJCE.checkProvider();
		if ( !IBMJCE.isAuthorized(getClass()) ) {
			throw new SecurityException(decodeString(""));
		}
		rc4Cipher = new RC4();
    }

    protected byte[] engineDoFinal(byte[] in, int inOffset, int inLength) throws IllegalBlockSizeException, BadPaddingException {
        return rc4Cipher.engineDoFinal(in,inOffset,inLength);
    }

    protected int  engineDoFinal(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return rc4Cipher.engineDoFinal(in,inOffset,inLength,out,outOffset);
    }

    protected int engineGetBlockSize() {
        return rc4Cipher.engineGetBlockSize();
    }

    protected byte[] engineGetIV() {
        return rc4Cipher.engineGetIV();
    }

    /**
     * Always 40, matching the 5-byte key derived in engineInit, whatever key is passed.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 40;
    }

    protected int engineGetOutputSize(int inputLen) {
        return rc4Cipher.engineGetOutputSize(inputLen);
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters a = null;
        // Uses the salt and count stored by the last engineInit, so the encoded parameters let the
        // receiver derive the same RC4 key.
        PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
        try {
            a = AlgorithmParameters.getInstance(decodeString(""),decodeString(""));
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodeString(""));
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(decodeString(""));
        }
        try {
            a.init(ps);
        }
        catch (InvalidParameterSpecException e) {
            throw new RuntimeException(decodeString(""));
        }
        return a;
    }

    /**
     * Lazily cached Class used by the AlgorithmParameters init path, so the class lookup happens
     * only on first use.
     */
    static Class paramSpecClass;
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pSpec = null;
        // A null AlgorithmParameters leaves pSpec null, which the next overload treats like no
        // parameters and answers with a random salt.
        if (params != null) {
            try {
                pSpec = (PBEParameterSpec) params.getParameterSpec(paramSpecClass != null ? paramSpecClass : (paramSpecClass = classForName(decodeString(""))));
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(decodeString(""));
            }
        }
        engineInit(opmode, key, pSpec, random);
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decryption needs the sender's salt, and this overload has no parameters to supply it, so
        // decrypt and unwrap modes are refused here.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(decodeString(""));
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Without parameters a fresh random salt would be chosen, which would derive a different
        // key from the one used to encrypt.
        if (opmode == Cipher.DECRYPT_MODE && params == null) {
            throw new InvalidAlgorithmParameterException(decodeString(""));
        }
        try {
            if (key == null || !(key.getAlgorithm().toUpperCase().startsWith(decodeString("")))) {
                throw new InvalidKeyException(decodeString(""));
            }
            if (params == null) {
                // Only the salt is new; the iteration count keeps its current value, 10 unless an
                // earlier init changed it.
                salt = new byte[8];
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) params).getSalt();
                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(decodeString(""));
            }
            byte[] keyBytes = key.getEncoded();
            char[] password = new char[keyBytes.length]; //will hold chars corresponding to all bytes in keyBytes
            for (int i=0; i<password.length; i++)
                password[i] = (char) (keyBytes[i] & 0x007F);
            // The encoded key copy is zeroed once its bytes are in password, and password is
            // blanked right after derivation.
            Arrays.fill(keyBytes,(byte) 0);
            // ID byte 1 asks the PKCS #12 derivation for key material, and the final 5 requests 5
            // bytes, which is 40 bits.
            byte [] derivedKey = PKCS12KeyDerivation.derive((byte) 1, decodeString(""), password, salt, iterationCount, 5);
            Arrays.fill(password,' ');  //clear password values
            //Secret key
            RC4SecretKey secret = new RC4SecretKey(derivedKey);
            rc4Cipher.engineInit(opmode, secret, random);
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * This cipher has no modes or padding, so any attempt to set either throws.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(decodeString(""));
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException(decodeString(""));
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException{
        byte[] encodedKey = null;
        Key key = null;
        try {
            // Decrypts the whole wrapped array in one doFinal; a padding or block-size failure is
            // reported as an InvalidKeyException.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length); 
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.constructPublicKey(encodedKey,wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.constructPrivateKey(encodedKey,wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.constructSecretKey(encodedKey,wrappedKeyAlgorithm);
                break;
            // Any type other than public, private or secret leaves key null, and null is returned.
            default:
                break;
        }
        return key;   
    }

    protected byte[] engineUpdate(byte[] in, int inOffset, int inLength) {
        return rc4Cipher.engineUpdate(in,inOffset,inLength);
    }

    protected int engineUpdate(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws ShortBufferException {
        return rc4Cipher.engineUpdate(in,inOffset,inLength,out,outOffset);
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrapped = (byte[]) null;
        try {
            byte[] k = key.getEncoded();
            // A key with no encoded form, null or empty, cannot be wrapped.
            if ((k == null) || (k.length == 0)) throw new InvalidKeyException(decodeString(""));
            wrapped = engineDoFinal(k, 0, k.length);
        } catch(BadPaddingException e) { }
        return wrapped;
    }

    // XOR-decodes an obfuscated string constant with a 5-character rolling key
    private static String decodeString(String s) {
		char ac[] = s.toCharArray();
		int i = ac.length;
		int j = 0;
		do {
			char c1;
			switch(j % 5) {
			case 0:
				c1 = 'W';
				break;
			case 1:
				c1 = '#';
				break;
			case 2:
				c1 = 'q';
				break;
			case 3:
				c1 = 'X';
				break;
			default:
				c1 = '2';
				break;
			}
			ac[j] = (char)(ac[j] ^ c1);
			j++;
		} while(j < i);
		return new String(ac);
    }
}
