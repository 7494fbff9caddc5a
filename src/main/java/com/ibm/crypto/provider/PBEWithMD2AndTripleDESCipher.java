/*
 * Password-based cipher that derives a 24-byte DESede key and an IV from a password key and an
 * 8-byte salt by iterated digesting, then hands all data processing to an inner DESedeCipher. The
 * constructor runs the provider checks, creates the inner cipher and fixes its mode and padding.
 * All three engineInit overloads end in the AlgorithmParameterSpec one, which stores salt and
 * iterationCount in fields that engineGetParameters later reports. An init must come before
 * update, doFinal, wrap or unwrap, since those forward to the inner cipher. Wrap and unwrap reuse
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
 * with MD2 and Triple DES.
 */

public final class PBEWithMD2AndTripleDESCipher extends CipherSpi
{
    /**
     * Does the actual block work; every update, doFinal, IV and size query is forwarded to it.
     */
    protected DESedeCipher cipher;
    /**
     * Holds the 8-byte salt of the last engineInit, either random or taken from the caller's spec.
     */
    protected byte[] salt;
    /**
     * Digest rounds per key half; stays 10 unless a spec supplies a count, and a later init that
     * generates its own salt keeps the previous count.
     */
    protected int iterationCount=10;

    public PBEWithMD2AndTripleDESCipher() throws NoSuchAlgorithmException, 
						 NoSuchPaddingException {
        // The provider and class checks run before the inner cipher is created, so a failed check
        // leaves no usable instance.
        IBMJCE.verifyProvider();
	if (!IBMJCE.isVerifiedClass(getClass()))
	    throw new SecurityException(xorString(""));
        cipher = new DESedeCipher();
	// Mode and padding are set on the inner cipher only here; engineSetMode and engineSetPadding
	// below just validate names.
	cipher.engineSetMode(xorString(""));
	cipher.engineSetPadding(xorString(""));
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, 
				   int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
	 		      byte[] output, int outputOffset) 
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

	// Reports 168 for any key passed, without inspecting it.
	return 168;
    }
 
    protected int engineGetOutputSize(int inputLen) {
	return cipher.engineGetOutputSize(inputLen);
    }

    protected AlgorithmParameters engineGetParameters()
    {
	AlgorithmParameters params = null;
	// Built from the current fields, so it reflects the salt and count of the most recent
	// engineInit.
	final PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
	try
	{
	    params = AlgorithmParameters.getInstance(xorString(""), xorString(""));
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
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so callers need no throws
     * clause.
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
     * Spec class looked up lazily by the AlgorithmParameters overload of engineInit and shared by
     * all instances.
     */
    static Class paramSpecClass;

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
        SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
	PBEParameterSpec spec = null;
	// Null params leaves spec null, so the spec overload generates a fresh salt.
	if (params != null)
	    try {
		if (paramSpecClass == null) paramSpecClass = classForName(xorString(""));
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
        // Without parameters the salt used at encryption is unknown, so decrypt and unwrap are
        // refused before any key work.
        if((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
	    throw new InvalidKeyException(xorString(""));
        try {
            // The cast selects the spec overload; with null params outside decrypt mode it throws
            // no InvalidAlgorithmParameterException, so any such exception is rethrown unchecked.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
	    throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
	AlgorithmParameterSpec params, SecureRandom random) 
      throws InvalidKeyException, InvalidAlgorithmParameterException  {
        // Decryption must reuse the encryptor's salt and count, so a null spec is rejected in
        // DECRYPT_MODE.
        if ((opmode == Cipher.DECRYPT_MODE) && (params==null))
	    throw new InvalidAlgorithmParameterException(xorString(""));
	try {
	    // The key must be non-null and its upper-cased algorithm name must start with the expected
	    // prefix.
	    if (key==null || !(key.getAlgorithm().toUpperCase().startsWith(xorString(""))))
	        throw new InvalidKeyException(xorString(""));
	    // These password bytes go into every digest round and are zeroed once both halves are
	    // derived.
	    byte[] keyEncoded = key.getEncoded();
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
		// Exactly 8 bytes are required because the derivation splits the salt into two 4-byte
		// halves.
		if (salt.length != 8) 
	            throw new InvalidAlgorithmParameterException(xorString(""));
		iterationCount = ((PBEParameterSpec)params).getIterationCount();
	    }
	    MessageDigest md = MessageDigest.getInstance(xorString(""), xorString(""));
	    // Counts leading bytes where the first half matches the second; salt 01 02 03 04 01 02 03
	    // 04 reaches 4.
	    int same =0;
	    for (same = 0; same < 4; same++) {
		if (salt[same] != salt[same+4])
		    break;
	    }
	    
	    // If both halves of the salt match, rearrange the bytes
	    // of the first half.
	    if (same == 4) {
		// Identical halves would give both parts the same digest input and hence the same digest,
		// so the first half is changed first.
		for(int i=0; i < 2; i++) {
		    byte tmp = salt[i];
		    salt[i] = salt[3-i];
		    salt[2] = tmp;
		}
	    }
	    byte[] results = null;
	    IvParameterSpec ivParams = null;
	    // Each part starts from its 4-byte salt half and repeats digest(previous value, password)
	    // iterationCount times; with count 10, round one hashes 4 salt bytes plus the password and
	    // each later round hashes the previous digest plus the password.
	    for (int part=0; part<2; part++) {
		byte[] digest = new byte[salt.length/2];

		// copy this part of the salt
		System.arraycopy(salt, part*(salt.length/2), digest, 0, digest.length);
		for (int i=0; i<iterationCount; i++) {
		    md.update(digest);
		    md.update(keyEncoded);
		    digest=md.digest();
		}
		if (part==0) {
		    // With a 16-byte digest, part 0 fills bytes 0-15 and part 1 fills bytes 16-23 from its
		    // first 8 bytes, leaving its last 8 bytes for the IV.
		    results = new byte[24];
		    // Fill the first bytes of the key with the first digest
		    System.arraycopy(digest, 0, results, 0,  digest.length);
		} else {
		    // fill the rest of the key with the first half of the second
		    // digest; its second half is the IV
		    System.arraycopy(digest, 0, results, digest.length, digest.length/2);
		    ivParams = new IvParameterSpec(digest, digest.length/2, digest.length/2);
		}
	    }

	    Arrays.fill(keyEncoded, (byte)0);
	    DESedeKey k = new DESedeKey(results);
	    // The inner cipher gets the derived key and IV; random is passed through.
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
         // rejected name. No state changes.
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
	    // Decrypts with the inner cipher's current state, so the same salt and count as the
	    // wrapping side are needed; padding and block-size failures become InvalidKeyException.
	    encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
	} catch (IllegalBlockSizeException ibse) {
 	    throw new InvalidKeyException();
	}

        // Rebuilds the key from the decrypted encoding by key type; any other type falls through
        // and null is returned.
        switch(wrappedKeyType) {
        case Cipher.SECRET_KEY:
            key = ConstructKeys.constructSecretKey(encoding, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.constructPrivateKey(encoding, wrappedKeyAlgorithm);
            break;
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.constructPublicKey(encoding, wrappedKeyAlgorithm);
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
	// wrap the key by encrypting its encoding with the DESedeCipher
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
      // XORs each char with one of five values chosen by its index modulo 5; XOR with the same
      // value twice restores the input, and empty input gives an empty string.
      char[] ca = str.toCharArray();

      for (int i = 0; i < ca.length; i++)
        ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 0x76 : (i % 5 == 1 ? 0x22 : (i % 5 == 2 ? 0x1E : (i % 5 == 3 ? 0x61 : 0x60)))));

      return new String(ca);
    }
}
