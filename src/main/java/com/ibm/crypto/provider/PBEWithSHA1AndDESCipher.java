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
 * Password-based cipher that derives a DES key and IV from a password,
 * a salt and an iteration count.
 * 
 */
public final class PBEWithSHA1AndDESCipher extends CipherSpi {

	/**
	 * The DES cipher to be used
	 */
	protected DESCipher cipher;
	/**
	 * The default IterationCount
	 */
	protected int iterationCount = 10;
	/**
	 * The salt used for the initialization
	 */
	protected byte[] salt;
	/**
	 * Cached class object to save
	 * the cost of the forName() call.
	 */
	static Class paramSpecClass;

	/**
	 * Create a new instance of this cipher
	 */
	public PBEWithSHA1AndDESCipher()
		throws NoSuchAlgorithmException, NoSuchPaddingException {

		IBMJCE.ensureInitialized();
		if (!(IBMJCE.isTrusted(this.getClass())))
			throw new SecurityException(decodeString(""));
		cipher = new DESCipher(decodeString(""), decodeString(""));
	}

	/**
	 * Loads a class by name.
	 * @exception NoClassDefFoundError if the class cannot be found
	 * @return Class
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage()); 
		}
	}


	/**
	 * @see CipherSpi#engineDoFinal
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	/**
	 * @see CipherSpi#engineDoFinal
	 */
	protected int engineDoFinal(
		byte[] input,
		int inputOffset,
		int inputLen,
		byte[] output,
		int outputOffset)
		throws
			ShortBufferException,
			IllegalBlockSizeException,
			BadPaddingException {

		return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * @see CipherSpi#engineGetBlockSize
	 */
	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	/**
	 * @see CipherSpi#engineGetIV
	 */
	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	/**
	 * Get the key size for the PBEWithSHA1AndDESCipher algorithm.
	 * It's 56 bits.
	 * @see CipherSpi#engineGetKeySize
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return 56;
	}

	/**
	 * @see CipherSpi#engineGetOutputSize
	 */
	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}

	/**
	 * @see CipherSpi#engineGetParameters
	 */
	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters params = null;
		PBEParameterSpec paramSpec =
			new PBEParameterSpec(salt, iterationCount);
		try {
			params = AlgorithmParameters.getInstance(decodeString(""), decodeString(""));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(decodeString(""));
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(decodeString(""));
		}
		try {
			params.init(paramSpec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(decodeString(""));
		}
		return params;
	}

	/**
	 * @see CipherSpi#engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
	 */
	protected void engineInit(
		int opmode,
		Key key,
		AlgorithmParameters params,
		SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec paramSpec = null;
		if (params != null) {
			try {
				paramSpec = (PBEParameterSpec) params.getParameterSpec(
					(paramSpecClass != null ) ? paramSpecClass : (paramSpecClass = classForName(decodeString(""))));
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(decodeString(""));
			}
		}
		engineInit(opmode, key, paramSpec, random);
	}

	/**
	 * @see CipherSpi#engineInit(int opmode, Key key, SecureRandom random)
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException {
		if ((opmode == Cipher.DECRYPT_MODE)
			|| (opmode == Cipher.UNWRAP_MODE))
			throw new InvalidKeyException(decodeString(""));

		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * This method extracts the <code>PBEParameterSpec</code> parameters
	 * (which includes the salt and iteration count) and derives the
	 * DES key and IV from the password by iterated hashing.
	 * <p>
	 * @see CipherSpi#engineInit
	 */
	protected void engineInit(
		int opmode,
		Key key,
		AlgorithmParameterSpec params,
		SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
			&& (params == null))
			throw new InvalidAlgorithmParameterException(decodeString(""));

		try {
			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(decodeString("")))
				throw new InvalidKeyException(decodeString(""));
			if (params == null) {
				// No parameters: use a random salt
				salt = new byte[8];
				random.nextBytes(salt);
			} else if (params instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec) params).getSalt();
				if (salt.length != 8)
					// The salt must be 8 bytes long.
					throw new InvalidAlgorithmParameterException(decodeString(""));
				iterationCount =
					((PBEParameterSpec) params).getIterationCount();
			} else {
				throw new InvalidAlgorithmParameterException(decodeString(""));
			}
			byte[] pwd = key.getEncoded();
			byte[] pwdPlusSalt = new byte[pwd.length + salt.length];
			System.arraycopy(pwd, 0, pwdPlusSalt, 0, pwd.length);
			// Clean the previous byte[] pwd array.
			Arrays.fill(pwd, (byte) 0);
			
			System.arraycopy(salt, 0, pwdPlusSalt, pwd.length, salt.length);

			MessageDigest messageDigest =
				MessageDigest.getInstance(decodeString(""), decodeString(""));
			byte[] digest = pwdPlusSalt;
			for (int i = 0; i < iterationCount; i++) {
				messageDigest.update(digest);
				digest = messageDigest.digest();
			}
			// Clean the previous byte[] pwdPlusSalt array.
			Arrays.fill(pwdPlusSalt, (byte) 0);
			// The digest supplies the DES key; bytes 8..15 are the IV.
			DESKey DESKey = new DESKey(digest);
			IvParameterSpec IV = new IvParameterSpec(digest, 8, 8);
			cipher.engineInit(opmode, DESKey, IV, random);
			return;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}

	}

	/**
	 * Set the mode. Only one mode is accepted.
	 * 
	 * @see CipherSpi#engineSetMode
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null)
			return;
		if (mode.equalsIgnoreCase(decodeString("")))
			return;
		else
			throw new NoSuchAlgorithmException(decodeString("") + mode);
	}

	/**
	 * Set the padding method to use. Only one padding is accepted.
	 * 
	 * @see CipherSpi#engineSetPadding
	 */
	protected void engineSetPadding(String pad)
		throws NoSuchPaddingException {
		if (pad == null)
			return;
		if (pad.equalsIgnoreCase(decodeString("")))
			return;
		else
			throw new NoSuchPaddingException(decodeString("") + pad);
	}

	/**
	 * @see CipherSpi#engineUnwrap
	 */

	protected Key engineUnwrap(byte[] wrappedKey, String
		wrappedKeyAlgorithm, int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] encoded;
		Key key = null;
		try {
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		switch (wrappedKeyType) {
			case Cipher.PUBLIC_KEY :
				key =
					ConstructKeys.constructPublicKey(encoded, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY :
				key =
					ConstructKeys.constructPrivateKey(
						encoded,
						wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY :
				key =
					ConstructKeys.constructSecretKey(encoded, wrappedKeyAlgorithm);
				break;
		}
		return key;
	}

	/**
	 * @see CipherSpi#engineUpdate
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	/**
	 * @see CipherSpi#engineUpdate
	 */
	protected int engineUpdate(
		byte[] input,
		int inputOffset,
		int inputLen,
		byte[] output,
		int outputOffset)
		throws ShortBufferException {
		return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * @see CipherSpi#engineWrap
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] encoded = null;
		try {
			encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0)
				throw new InvalidKeyException(decodeString(""));
			return engineDoFinal(encoded, 0 , encoded.length);
		} catch (BadPaddingException e) {
		}
		return null;
	}
		
	private static String decodeString( String i_string){
		char[] charArray = i_string.toCharArray();
		char c;
		char bitKey;
		char[] jeq = charArray;
		int howLongItIs = charArray.length;
		int keyFlux = 0;
		int bail;
		if(howLongItIs>1)
			bail = 1;
		else
			bail =0;
		while(true){
			if (bail!=0){
				if(keyFlux>=howLongItIs)
					return new String(jeq);
				bail=0;
			}
			c = jeq[keyFlux];
			switch(keyFlux % 5){
			case 0:{
				bitKey = 83;
				break;
			}
			case 1:{
				bitKey = 90;
				break;
			}
			case 2:{
				bitKey = 79;
				break;
			}
			case 3:{
				bitKey = 56;
				break;
			}
			default:{
				bitKey = 35;
			}
			}
			jeq[keyFlux] = (char)(c ^ bitKey);
			keyFlux++;
			if(howLongItIs != 0)
				bail = 1;
			else{
				jeq = charArray;
				keyFlux = howLongItIs;
			}
		}
	}
}
