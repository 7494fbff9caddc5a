/*
 * Password-based cipher that derives a DES key and IV from a password key plus an 8-byte salt by
 * iterated digesting, then hands all data processing to an inner DESCipher. The constructor runs
 * the provider checks and builds the inner cipher with its mode and padding given as arguments.
 * All three engineInit overloads end in the AlgorithmParameterSpec one, which stores salt and
 * iterationCount in fields that engineGetParameters later reports. An init must come before
 * update, doFinal, wrap or unwrap, which forward to the inner cipher. Wrap and unwrap reuse
 * engineDoFinal on key encodings.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements password-based encryption/decryption
 * with MD5 and DES.
 */

public final class PBEWithMD5AndDESCipher extends CipherSpi
{
    /**
     * Does the actual block work; update, doFinal, IV and size queries are forwarded to it.
     */
    protected DESCipher cipher;
    /**
     * Holds the 8-byte salt of the last engineInit, either random or from the caller's spec.
     */
    protected byte[] salt;
    /**
     * Digest rounds; stays 10 unless a spec supplies a count, and an init that generates its own
     * salt keeps the previous count.
     */
    protected int iterationCount=10;

    public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException, 
						NoSuchPaddingException {
        IBMJCE.verifyProvider();
        if (!IBMJCE.isVerifiedClass(getClass()))
            throw new SecurityException(xorString(""));
        // Mode and padding are fixed here at construction; engineSetMode and engineSetPadding only
        // validate names.
        cipher = new DESCipher(xorString(""), xorString(""));
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, 
				   int inputLen) throws IllegalBlockSizeException, BadPaddingException {
	    return cipher.engineDoFinal(input, inputOffset, inputLen);
    }
    protected int engineDoFinal(byte[] input, int inputOffset, 
			  int inputLen, byte[] output, int outputOffset) 
    	    throws ShortBufferException, IllegalBlockSizeException,
			    BadPaddingException {
	    return cipher.engineDoFinal(input, inputOffset, inputLen, output, 
					outputOffset);
    }

    protected int engineGetBlockSize() {
	return cipher.engineGetBlockSize();
    }
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {

	// Reports 56 for any key passed, without inspecting it.
	return 56;

    }
    protected int engineGetOutputSize(int inputLen) {
	return cipher.engineGetOutputSize(inputLen);
    }

    protected AlgorithmParameters engineGetParameters()
    {
	AlgorithmParameters params = null;
	// Reflects the salt and count of the most recent engineInit.
	final PBEParameterSpec spec = new PBEParameterSpec(salt, 
							   iterationCount);
	try
	{
	    params = AlgorithmParameters.getInstance(xorString(""), 
						     xorString(""));
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new RuntimeException(xorString(""));
	}
	catch (NoSuchProviderException e)
	{
	    throw new RuntimeException(xorString(""));
	}
	try
	{
	    params.init(spec);
	}
	catch (InvalidParameterSpecException e)
	{
	    throw new RuntimeException(xorString(""));
	}
	return(params);
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so callers need no throws clause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Spec class looked up lazily on first use and shared by all instances.
     */
    static Class paramSpecClass;

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
        SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
	PBEParameterSpec spec = null;
	// Null params leaves spec null, so the spec overload generates a fresh salt.
	if (params != null)
	    try {
		if (paramSpecClass == null) {
		    paramSpecClass = classForName(xorString(""));
		}
		spec = (PBEParameterSpec)  
		 params.getParameterSpec(paramSpecClass);
	    } 
	    catch (InvalidParameterSpecException e) {
		throw new InvalidAlgorithmParameterException(xorString(""));
	    }

	engineInit(opmode, key, spec, random);
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) 
                    throws InvalidKeyException {
        // Decrypt and unwrap need the original salt, which this overload cannot supply, so they
        // are refused first.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
	    throw new InvalidKeyException(xorString(""));
        try {
            // The cast selects the spec overload; null params outside decrypt and unwrap throws no
            // InvalidAlgorithmParameterException there, so any such exception is rethrown
            // unchecked.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
	    throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
	AlgorithmParameterSpec params, SecureRandom random) 
	throws InvalidKeyException, InvalidAlgorithmParameterException  {
        // Both DECRYPT_MODE and UNWRAP_MODE must reuse the wrapping side's salt and count, so a
        // null spec is rejected for either.
        if (((opmode == Cipher.DECRYPT_MODE) || 
	 (opmode == Cipher.UNWRAP_MODE)) && (params==null))
	    throw new InvalidAlgorithmParameterException(xorString(""));
	try {
	    // The key must be non-null and its upper-cased algorithm name must start with the expected
	    // prefix.
	    if (key==null || !(key.getAlgorithm().toUpperCase().startsWith(xorString(""))))
		throw new InvalidKeyException(xorString(""));
	    if (params == null) {
	        //generate the parameters
		salt = new byte[8];
		// random is dereferenced here, so a null random with null params throws
		// NullPointerException.
		random.nextBytes(salt);
 	    }
	    else {
		if (!(params instanceof PBEParameterSpec)) 
		    throw new InvalidAlgorithmParameterException(xorString(""));
		salt = ((PBEParameterSpec)params).getSalt();
		// Exactly 8 salt bytes are accepted.
		if (salt.length != 8) 
	            throw new InvalidAlgorithmParameterException(xorString(""));
		iterationCount = ((PBEParameterSpec)params).getIterationCount();
	    }
	    // Digest input is the password encoding followed by the salt; an 8-byte password gives a
	    // 16-byte input.
	    byte[] keyEncoded = key.getEncoded();
	    byte[] result = new byte[keyEncoded.length+salt.length];
	    System.arraycopy(keyEncoded, 0, result, 0, keyEncoded.length);
	    // The password copy is zeroed as soon as it sits in result, and result itself is zeroed
	    // after digesting.
	    Arrays.fill(keyEncoded, (byte)0);
	    System.arraycopy(salt, 0, result, keyEncoded.length, salt.length);

	    MessageDigest md = MessageDigest.getInstance(xorString(""), xorString(""));
	    byte[] results = result;
	    // The first round hashes password plus salt; each later round hashes only the previous
	    // digest.
	    for (int i=0; i<iterationCount; i++) {
		md.update(results);
		results=md.digest();
	    }
	    Arrays.fill(result, (byte)0);

	    DESKey k = new DESKey(results);
	    // Bytes 8-15 of the final digest become the IV, so the digest must be at least 16 bytes
	    // long; the key is built from the same array.
	    IvParameterSpec ivParams = new IvParameterSpec(results, 8, 8);
	    cipher.engineInit(opmode, k, ivParams, random);
	} catch (NoSuchAlgorithmException e) {
	    // A missing digest algorithm or provider surfaces as an unchecked exception.
	    throw new RuntimeException(e.getMessage());
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(e.getMessage());
	}
    }

    protected void engineSetMode(String modeName) 
	throws NoSuchAlgorithmException {
         // Null is accepted; any other name must match, else the exception message ends with the
         // rejected name.
         if ((modeName!=null) && (!modeName.equalsIgnoreCase(xorString(""))))
	     throw new NoSuchAlgorithmException(xorString("")+modeName);
    }
 
    protected void engineSetPadding(String paddingName)
	throws NoSuchPaddingException {
        if ((paddingName!=null) && (!paddingName.equalsIgnoreCase(xorString(""))))
            throw new NoSuchPaddingException(xorString("")+paddingName);
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, 
			       int wrappedKeyType)
   	throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encoding = null;

        try {
	    // Decrypts with the inner cipher's current state; padding and block-size failures become
	    // InvalidKeyException.
	    encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
	} catch (IllegalBlockSizeException ibse) {
 	    throw new InvalidKeyException();
	}

        // Rebuilds the key by type from the decrypted encoding; any other type returns null.
        switch(wrappedKeyType) {
        case Cipher.SECRET_KEY:
            key = ConstructKeys.constructSecretKey(encoding, 
						   wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.constructPrivateKey(encoding, 
						    wrappedKeyAlgorithm);
            break;
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.constructPublicKey(encoding, 
						   wrappedKeyAlgorithm);
            break;
        }

        return key;
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
	return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
	byte[] output, int outputOffset) throws ShortBufferException { 
	return cipher.engineUpdate(input, inputOffset, inputLen, output, 
				   outputOffset);
    }

    /**
     * Encrypts the key's encoding in a single doFinal; a null or empty encoding is rejected.
     */
    protected byte[] engineWrap(Key key) 
	throws IllegalBlockSizeException, InvalidKeyException {
	// wrap the key by encrypting its encoding with the DESCipher
	byte[] keyEncoded = null;
	byte[] result = null;
	try {
	    keyEncoded = key.getEncoded();
	    if ((keyEncoded == null) || (keyEncoded.length == 0))
		throw new InvalidKeyException(xorString(""));
	    result = engineDoFinal(keyEncoded, 0, keyEncoded.length);
	} catch (BadPaddingException e) { }
	return result;
    }

    // Decodes an obfuscated string constant.
    private static String xorString(String str) {
      // XORs each char with one of five values chosen by index modulo 5; repeating it restores the
      // input.
      char[] ca = str.toCharArray();

      for (int i = 0; i < ca.length; i++)
        ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 0x24 : (i % 5 == 1 ? 0x6C : (i % 5 == 2 ? 0x6F : (i % 5 == 3 ? 0x0B : 0x54)))));

      return new String(ca);
    }
}
