package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 *	<p>This class is instantiated by the engine 'Factory'-like methods
 *  of javax.crypto.Cipher and implements the AES cryptographic algorithm.
 * 
 */
public final class AESCipher extends javax.crypto.CipherSpi
	implements com.ibm.crypto.provider.ProviderCipher
{
  // the plaintext buffer and attributes
  private byte[] buffer = null;

  private int blockSize = 0;
  private int bufferedCount = 0;
  private int padCount = 0X10;

  // padding schemes and instantiated mode engines
  private Padding          padding = null;

  private BlockMode modeEngine = null;

  private int mode;


  // is the cipher being used for encryption or decryption
  private boolean decrypting = false;

  // constants used for the mode attribute above and for the operation modes
  private static final int NONE_MODE    = 0;
  private static final int ENCRYPT_MODE = 1;
  private static final int DECRYPT_MODE = 2;
  private static final int WRAP_MODE    = 3;
  private static final int UNWRAP_MODE  = 4;

  private KeySchedule keySchedule;
  
  /**
   * Construct a AES cipher.
   */ 
  public AESCipher()
  {
	super();
	com.ibm.crypto.provider.IBMJCE.checkInitialized();
	if (!com.ibm.crypto.provider.IBMJCE.isClassVerified(getClass())) {
	  throw new java.lang.SecurityException(decode(""));
	}
	try {
	  createKeySchedule();
	  blockSize = 0X10;
	  buffer = new byte[blockSize * 2];
	  mode = NONE_MODE;

	  EcbMode impl = new EcbMode();
	  impl.setKeySchedule(keySchedule);
	  modeEngine = impl;
	  padding = new PKCS5Padding(blockSize);
	} catch (java.security.NoSuchAlgorithmException nsae) {}
  }

  /**
   * Construct an AES cipher from the specified mode and padding scheme.
   *
   * @param mode The mode to use (ECB, CBC, etc).
   * @param padding The padding algorithm (PKCS5PADDING, NOPADDING).
   *
   * @exception NoSuchAlgorithmException on unsupported modes.
   * @exception NoSuchPaddingException on unsupported padding scheme.
   */ 
  public AESCipher(String mode, String padding)
	throws java.security.NoSuchAlgorithmException,
		   javax.crypto.NoSuchPaddingException
  {
	super();
	com.ibm.crypto.provider.IBMJCE.checkInitialized();
	if (!com.ibm.crypto.provider.IBMJCE.isClassVerified(getClass())) {
	  throw new java.lang.SecurityException(decode(""));
	}
	createKeySchedule();
	blockSize = 0X10;
	buffer = new byte[blockSize * 2];
	if (mode.equalsIgnoreCase(decode(""))) {
	  this.mode = NONE_MODE;
	  EcbMode impl = new EcbMode();
	  impl.setKeySchedule(keySchedule);
	  modeEngine = impl;
	} else {
	  engineSetMode(mode);
	}
	if (padding.equalsIgnoreCase(decode(""))) {
	  this.padding = new PKCS5Padding(blockSize);
	} else {
	  engineSetPadding(padding);
	}
  }

  /**
   * Loads a class by name, reporting a missing class as an error.
   */
   static final Class classForName( final String name ) {
		try {
		 	return Class.forName( name );
		} 
		catch ( ClassNotFoundException ex ) {
			throw new NoClassDefFoundError( ex.getMessage() );
		}
	}
	
  /*
   *  CipherSpi methods.
   */

  /**
   * Encrypt/decrypt the buffered bytes together with the input.
   *
   * @param input The input byte sequence.
   * @param inputOffset The offset of the input byte sequence.
   * @param inputLength The length of the input byte sequence.
   *
   * @exception IllegalBlockSizeException on incorrect block size.
   * @exception BadPaddingException on incorrect padding.
   */ 
  protected byte[] engineDoFinal(byte[] input,
								 int inputOffset,
								 int inputLength)
	throws javax.crypto.IllegalBlockSizeException,
		   javax.crypto.BadPaddingException
  {
    byte[] newBuffer = null;
    byte[] result = null;
    try {
	  newBuffer = new byte[engineGetOutputSize(inputLength)];
	  int n = engineDoFinal(input, inputOffset, inputLength, newBuffer, 0);
	  if (n < newBuffer.length) {
		result = new byte[n];
		if (n != 0) {
		  System.arraycopy(newBuffer, 0, result, 0, n);
		}
	  } else {
		result = newBuffer;
	  }
	} catch (javax.crypto.ShortBufferException sbe) {}

	return result;
  }

  /**
   * Encrypt/decrypt the buffered bytes together with the input.
   *
   * @param input The input byte sequence.
   * @param inputOffset The offset of the input byte sequence.
   * @param inputLength The length of the input byte sequence.
   * @param output The output buffer for the result.
   * @param outputOffset The offset in the output buffer.
   *
   * @exception ShortBufferException on a short output buffer.
   * @exception IllegalBlockSizeException on incorrect block size.
   * @exception BadPaddingException on incorrect padding.
   */ 
  protected int engineDoFinal(byte[] input,
							  int inputOffset,
							  int inputLength,
							  byte[] output,
							  int outputOffset)
	throws javax.crypto.ShortBufferException,
		   javax.crypto.IllegalBlockSizeException,
		   javax.crypto.BadPaddingException
  {
	int totalLength = bufferedCount + inputLength;
	// number of ciphertext bytes to generate
	int resultLength;
	// number of padding bytes added when encrypting
	int padLength = 0;

	// if the block size for the mode is not 16 bytes
	if (blockSize != 0X10) {

	  // bytes left up to the next 16 byte boundary
	  if (totalLength < padCount)
		padCount = padCount - totalLength;
	  else
		padCount = 0X10 - (totalLength - padCount) % 0X10;
	  padLength = padCount;
	} else // two modes have been initialized
	  if (padding != null) {
		// size the results with the padding if necessary
		padLength = padding.padLength(totalLength);
	  }

    // padded input being decrypted must end on a full block
	if (padCount > 0 && padCount != 0X10 && padding != null && decrypting) {
	  throw new javax.crypto.IllegalBlockSizeException
		(decode(""));
	}
	resultLength = totalLength
	  + ((decrypting || padding == null)? 0X0 : padLength);


	if (output == null
		|| (output.length - outputOffset < resultLength
			&& !(decrypting && padding != null))) {
	  throw new javax.crypto.ShortBufferException
		(new java.lang.StringBuffer
		 (decode("")
		  ).append(output.length - outputOffset
				  ).append(decode(""
						   )).append(
									 resultLength).append(
													 decode("")).toString());
	}
	byte[] holdBuffer = null;
	byte[] state = null;
	if (padding != null && !decrypting)
	  {
	    // the buffered bytes and the input are joined and padded
		// before they are encrypted.
		state = new byte[resultLength];
		// get results from buffer if it is there
		if (bufferedCount != 0) {
		  System.arraycopy(buffer, 0, state, 0, bufferedCount);
		}
		// now get the rest from the input array
		if (inputLength != 0) {
		  System.arraycopy(input, inputOffset, state, bufferedCount,
						   inputLength);
		}
		padding.padWithLen(state, totalLength, padLength);
		resultLength = cryptBlocks(state, 0, output, outputOffset, resultLength);
	  } else {
	  holdBuffer = output;
	  int holdStart = outputOffset;
	  if (padding != null) { // if unpadding, decrypt all the old bytes plus the new ones
		// into a temporary buffer first.
	    holdBuffer = new byte[totalLength];
		holdStart = 0;
	  }
	  if (bufferedCount == 0) {
		if (padding != null) {
		  resultLength = cryptBlocks(input, inputOffset, holdBuffer, holdStart, inputLength);
		} else {
		  resultLength = cryptBlocks(input, inputOffset, output, outputOffset, inputLength);
		}      
	  } else { // there are old bytes and new to do
		byte [] old = new byte[totalLength];
		System.arraycopy(buffer, 0, old, 0, bufferedCount);
		if (inputLength != 0) {
		  System.arraycopy(input, inputOffset, old, bufferedCount, inputLength);
		}
		if (padding != null) {
		  resultLength = cryptBlocks(old, 0, holdBuffer, holdStart, totalLength);
		} else {
		  resultLength = cryptBlocks(old, 0, output, outputOffset, totalLength);
		}        
	  }

	}

	// strip the padding after decryption
	if (decrypting && padding != null) {
	  int itemp = padding.unpad(holdBuffer, 0, resultLength);
	  if (itemp < 0) {
		throw new javax.crypto.BadPaddingException
		  (decode(""));
	  } else {
		resultLength = itemp;
	  }
	  if (output.length - outputOffset < resultLength) {
		throw new javax.crypto.ShortBufferException
		  (new java.lang.StringBuffer
		   (decode("")).append(output.length
						  - outputOffset).append(
												 decode("")).append(
															   resultLength).append(decode("")).toString());
	  }
	  for (int i = 0; i < resultLength; ++i) {
		output[outputOffset + i] = holdBuffer[i];
	  }
	}

	bufferedCount = 0;
	padCount = 0X10;

	// reset the feedback state of the mode
	if (mode != NONE_MODE) ((FeedbackCipher)modeEngine).reset();
	return resultLength;
  }

  /**
   * Returns the blocksize for the underlying cipher.
   *
   * @return The blocksize.
   */ 
  protected int engineGetBlockSize() {
	return 0X10;
  }

  /**
   * Returns the initialization vector (IV) for this cipher or null if the
   * cipher is running in ECB mode.
   *
   * @return The IV.
   */ 
  protected byte[] engineGetIV() {
	if (mode == NONE_MODE) {
	  return null;
	} else {
	  return ((FeedbackCipher)modeEngine).getIV();
	}
  }

  /**
   * Returns the length of the key.
   *
   * @param key The key which length value is to be returned.
   *
   * @return The length of the key.
   *
   * @exception InvalidKeyException on an invalid key.
   */ 
  protected int engineGetKeySize(Key key) 
	throws java.security.InvalidKeyException
  {
	return key.getEncoded().length * 8;
  }

  /**
   * Returns the length in bytes that an output buffer would need to be in
   * order to hold the result of the next update or engineDoFinal operation
   * on the cipher. This call takes into account any unprocessed (buffered)
   * data from a previous update and the padding.
   *
   * @param inputLength The length of the input byte sequence.
   */ 
  protected int engineGetOutputSize(int inputLength)
  {
	int totalLength = bufferedCount + inputLength;
	if (padding == null) return totalLength;
	if (decrypting) {
	  return totalLength;
	} else {
	  if (blockSize != 0X10) {
		if (totalLength < padCount) {
		  return padCount;
		} else {
		  return totalLength + 0X10
			- (totalLength - padCount) % 0X10;
		}
	  }
	  return totalLength + padding.padLength(totalLength);
	}
  }

  /**
   * Returns the parameters used with this cipher or null if the
   * algorithm parameters are not applicable.
   *
   * @return The AlgorithmParameters.
   */ 
  protected java.security.AlgorithmParameters engineGetParameters()
  {
	AlgorithmParameters params = null;
	if (mode == NONE_MODE) return null;
	
	IvParameterSpec ivps = new IvParameterSpec(engineGetIV());
	try {
	  params = java.security.AlgorithmParameters.getInstance(decode(""), decode(""));
	} catch (java.security.NoSuchAlgorithmException nsae) {
	  throw new RuntimeException(decode(""));
	} catch (java.security.NoSuchProviderException nspe) {
	  throw new RuntimeException(decode(""));
	}

	try {
	  params.init(ivps);
	} catch (java.security.spec.InvalidParameterSpecException ipse) {
	  throw new RuntimeException(decode(""));
	}
	return params;
  }

  /**
   * Initializes this cipher with a key, a set of algorithm
   * parameters, and a source of randomness.
   *
   * @param opmode The operation mode of this cipher(ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE).
   * @param key The key.
   * @param params The algorithm parameters.
   * @param random The source of randomness.
   *
   * @exception InvalidKeyException on an invalid key.
   * @exception InvalidAlgorithmParameterException on invalid parameters.
   */ 
  protected void engineInit(int opmode,
							Key key,
							AlgorithmParameters params,
							java.security.SecureRandom random)
	throws java.security.InvalidKeyException,
		   java.security.InvalidAlgorithmParameterException
  {
	IvParameterSpec ivps = null;

	if (params != null) {
	  try {
		ivps = (IvParameterSpec)
		  params.getParameterSpec
		  (ivParameterSpecClass != null ? ivParameterSpecClass
			: (ivParameterSpecClass = classForName(decode(""))));
	  } catch (java.security.spec.InvalidParameterSpecException ipse) {
		throw new java.security.InvalidAlgorithmParameterException
		  (decode(""));
	  }
	}
	engineInit(opmode, key, ivps, random);
  }

  /**
   * Initializes this cipher with a key and a source of randomness.
   *
   * @param opmode The operation mode of this cipher (ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE).
   * @param key The key, must be AES.
   * @param random The source of randomness.
   *
   * @exception InvalidKeyException on an invalid key.
   */ 
  protected void engineInit(int opmode, 
							Key key,
							java.security.SecureRandom random)
	throws java.security.InvalidKeyException
  {
	if (opmode == DECRYPT_MODE || opmode == UNWRAP_MODE) {
	  if (mode != NONE_MODE) {
		throw new java.security.InvalidKeyException
		  (decode(""));
      }
	  decrypting = true;
	} else {
	  decrypting = false;
	}
	if (key == null) {
	  throw new java.security.InvalidKeyException
		(decode(""));
	}
	
	// reset
	bufferedCount = 0;
	padCount = 0X10;
	
	// if it isn't ECB mode and randomness is given, init with a random IV
	if (mode != NONE_MODE && random != null) {
		// generate an IV
		byte iv[] = new byte[0X10];

		random.nextBytes(iv);
		 
		IvParameterSpec ivps = new IvParameterSpec(iv);

		try {
		  modeEngine.initWithIv(key, ivps);
		  keySchedule.prepare();
		} catch (InvalidAlgorithmParameterException  ex) {}
		return;
	}
	modeEngine.init(key);
	keySchedule.prepare();
  }

  /**
   * Initializes this cipher with a key, a set of algorithm
   * parameters, and a source of randomness.
   *
   * @param opmode The operation mode of this cipher (ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE).
   * @param key The key, must be AES.
   * @param params The algorithm parameters.
   * @param random The source of randomness.
   *
   * @exception InvalidKeyException on an invalid key.
   * @exception InvalidAlgorithmParameterException on invalid parameters.
   */ 
  protected void engineInit(int opmode,
							Key key,
							AlgorithmParameterSpec params,
							java.security.SecureRandom random)
	throws java.security.InvalidKeyException,
		   java.security.InvalidAlgorithmParameterException
  {
	if (opmode == DECRYPT_MODE || opmode == UNWRAP_MODE) {
	  // a feedback mode needs parameters for decryption
	  if (mode != NONE_MODE && params == null) {
		throw new java.security.InvalidAlgorithmParameterException
		  (decode(""));
	  }
	  decrypting = true;
	} else {
	  decrypting = false;
	}
	if (key == null) {
	  throw new java.security.InvalidKeyException
		(decode(""));
	}
	
	// reset
	bufferedCount = 0;
	padCount = 0X10;
	
	// if it isn't ECB mode we need to init with an IV
	if (mode == NONE_MODE) {
	  modeEngine.init(key);
	  keySchedule.prepare();
	} else {
	  if (params != null) {
		if (params instanceof IvParameterSpec) {
		  modeEngine.initWithIv(key, (IvParameterSpec)params);
		  keySchedule.prepare();
		} else {
		  throw new java.security.InvalidAlgorithmParameterException
			(decode(""));
		}
	  } else {
		if (random == null) {
		  // no given IV, don't set an IV
		  modeEngine.init(key);
		  keySchedule.prepare();
		} else {
		  // generate an IV
		  byte iv[] = new byte[0X10];

		  random.nextBytes(iv);
		  
		  IvParameterSpec ivps = new IvParameterSpec(iv);

		  modeEngine.initWithIv(key, ivps);
		  keySchedule.prepare();
		}
	  }
	}
  }

  /**
   * Set the encryption mode of AES block cipher.
   *
   * @exception NoSuchAlgorithmException
   */ 
  protected void engineSetMode(String mode)
	throws java.security.NoSuchAlgorithmException
  {
	if (mode == null) {
	  throw new NoSuchAlgorithmException
		(decode(""));
	}
	String modeName = mode.toUpperCase();

	if (modeName.equals(decode(""))) {
	  return;
	} else if (modeName.equals(decode(""))) {
	  this.mode = ENCRYPT_MODE;
	  CbcMode impl = new CbcMode();
	  impl.setKeySchedule(keySchedule);
	  modeEngine = impl;
	} else if (modeName.startsWith(decode(""))) {
	  this.mode = DECRYPT_MODE;
	  CfbMode impl = null;
	  if (mode.length() > 3) {
		Integer blockSizeInt = null;
		try {
		  blockSizeInt = Integer.valueOf(mode.substring(3));
		} catch (NumberFormatException nfe) {
		  throw new NoSuchAlgorithmException
			(new java.lang.StringBuffer
			 (decode("")
			  ).append(mode).append(decode("")).toString());

		}
		if (blockSizeInt != null) {
		  int cfbBlockSize = blockSizeInt.intValue();
		  if (cfbBlockSize % 8 == 0) {
			this.blockSize = cfbBlockSize >> 3;
			if (blockSize > 128/8) {
			  throw new NoSuchAlgorithmException
				(new java.lang.StringBuffer
				 (decode("")
				  ).append(mode).toString());
			}
			impl = new CfbMode(blockSize);
		  } else {
			throw new NoSuchAlgorithmException
			  (new java.lang.StringBuffer
			   (decode("")
				).append(mode).toString());
		  }
		}
	  } else {
		impl = new CfbMode(128/8);
	  }
	  impl.setKeySchedule(keySchedule);
	  modeEngine = impl;
	} else if (modeName.startsWith(decode(""))) {
	  this.mode = WRAP_MODE;
	  OfbMode impl = null;
	  if (mode.length() > 3) {
		Integer blockSizeInt = null;
		try {
		  blockSizeInt = Integer.valueOf(mode.substring(3));
		} catch (NumberFormatException nfe) {
		  throw new NoSuchAlgorithmException
			(new java.lang.StringBuffer
			 (decode("")
			  ).append(mode).append(decode("")).toString());

		}
		if (blockSizeInt != null) {
		  int ofbBlockSize = blockSizeInt.intValue();
		  if (ofbBlockSize % 8 == 0) {
			this.blockSize = ofbBlockSize >> 3;
			if (blockSize > 128/8) {
			  throw new NoSuchAlgorithmException
				(new java.lang.StringBuffer
				 (decode("")
				  ).append(mode).toString());
			}
			impl = new OfbMode(blockSize);
		  } else {
			throw new NoSuchAlgorithmException
			  (new java.lang.StringBuffer
			   (decode("")
				).append(mode).toString());
		  }
		}
	  } else {
		impl = new OfbMode(128/8);
	  }
	  impl.setKeySchedule(keySchedule);
	  modeEngine = impl;
	} else if (modeName.equals(decode(""))) {
	  this.mode = UNWRAP_MODE;
	  CtrMode impl = new CtrMode();
	  impl.setKeySchedule(keySchedule);
	  modeEngine = impl;
	} else {
	  throw new NoSuchAlgorithmException
		(new java.lang.StringBuffer
		 (decode("")
		  ).append(mode).append(decode("")).toString());
	}
  }

  /**
   * Sets the padding scheme of this cipher.
   *
   * @param padding The padding algorithm (PKCS5PADDING, NOPADDING)
   *
   * @exception NoSuchPaddingException The padding is not supported.
   */ 
  protected void engineSetPadding(String padding)
	throws javax.crypto.NoSuchPaddingException
  {
	if (padding == null) {
	  throw new NoSuchPaddingException
		(decode(""));
	}
	
	if (padding.equalsIgnoreCase(decode(""))) {
	  return;
	} else if (padding.equalsIgnoreCase(decode(""))) {
	  this.padding = null;
	} else {
	  throw new NoSuchPaddingException
		(new java.lang.StringBuffer
		 (decode("")
		  ).append(padding).append(decode("")).toString());
	}

  }

  /**
   * Unencrypt a key that was encrypted using engineWrap with the
   * specified cipher.
   *
   * @param wrappedKey The key to be unwrapped or a ciphertext.
   * @param wrappedKeyAlgorithm The algorithm of the key to be unwrapped.
   * @param wrappedKeyType The type of the key to be unwrapped (SECRET_KEY, PRIVATE_KEY or PUBLIC_KEY).
   *
   * @exception InvalidKeyException on an invalid key.
   * @exception NoSuchAlgorithmException if the key cannot be constructed.
   */ 
  protected java.security.Key engineUnwrap(byte[] wrappedKey,
										   String wrappedKeyAlgorithm,
										   int wrappedKeyType)
	throws java.security.InvalidKeyException,
		   java.security.NoSuchAlgorithmException
  {
	Key key = null;
	byte [] result;
	try {
	  result = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (javax.crypto.BadPaddingException bpe) {
	  throw new java.security.InvalidKeyException();
	} catch (javax.crypto.IllegalBlockSizeException ibse) {
	  throw new java.security.InvalidKeyException();
	}

	switch (wrappedKeyType) {
	case javax.crypto.Cipher.PUBLIC_KEY:
	  key = ConstructKeys.constructPublicKey(result, wrappedKeyAlgorithm); 
	  break;
	case javax.crypto.Cipher.PRIVATE_KEY:
	  key = ConstructKeys.constructPrivateKey(result, wrappedKeyAlgorithm); 
	  break;
	case javax.crypto.Cipher.SECRET_KEY:
	  key = ConstructKeys.constructSecretKey(result, wrappedKeyAlgorithm); 
	  break;
	}

	return key;
  }

  /**
   * Continue a multiple-part conversion.
   *
   * @param input The next input byte sequence.
   * @param inputOffset The offset of the input sequence.
   * @param inputLength The length of the input byte sequence.
   *
   * @return The enciphered input byte sequence.
   */ 
  protected byte[] engineUpdate(byte[] input,
								int inputOffset,
								int inputLength)
  {
	byte[] newBuffer = null;
	try {
	  newBuffer = new byte[engineGetOutputSize(inputLength)];
	  int n = engineUpdate(input, inputOffset, inputLength, newBuffer, 0);
	  if (n < newBuffer.length) {
		byte[] results = new byte[n];
		System.arraycopy(newBuffer, 0, results, 0, n);
		return results;
	  } else {
		return newBuffer;
	  }
	} catch (javax.crypto.ShortBufferException sbe) {}
	return null;
  }

  /**
   * Continue a multiple-part conversion.
   *
   * @param input The next input byte sequence.
   * @param inputOffset The offset of the input sequence.
   * @param inputLength The length of the input sequence.
   * @param output The result of the continued conversion.
   * @param outputOffset The offset in the output sequence.

   * @exception ShortBufferException on a short output buffer.
   *
   */ 
  protected int engineUpdate(byte[] input, 
							 int inputOffset,
							 int inputLength,
							 byte[] output,
							 int outputOffset)
	throws javax.crypto.ShortBufferException 
  {
	int len = bufferedCount + inputLength;
	
	// when unpadding, the last 16 bytes are held back for the final call
	if (padding != null && decrypting) {
	  len -= 0X10;
	}
	if (len < 0) {
	  len = 0;
	}
    len = len - (len % blockSize);
	if (output == null || output.length - outputOffset < len) {
	  throw new javax.crypto.ShortBufferException
		(new java.lang.StringBuffer
		 (decode("")).append(len).append(decode("")).toString());
	}
	if (len > 0) {
      // use previously buffered bytes
	  byte[] state = new byte[len];

	  int neededCount = len - bufferedCount;
	  int oldBufferedCount = bufferedCount;

	  if (neededCount < 0) {
		neededCount = 0;
		oldBufferedCount = len;
	  }

	  if (bufferedCount != 0) {
		System.arraycopy(buffer, 0, state, 0, oldBufferedCount);
	  }

	  if (neededCount > 0) {
		System.arraycopy(input, inputOffset, state, oldBufferedCount, neededCount);
	  }
	  
	  try {
		if (decrypting) {
		  modeEngine.decrypt(state, 0, len, output, outputOffset);
		} else {
		  modeEngine.encrypt(state, 0, len, output, outputOffset);
		}
	  } catch (javax.crypto.IllegalBlockSizeException ibe) {}
	  if (blockSize != 0X10) {
		if (len < padCount) {
		  padCount -= len;
		} else {
		  padCount = 0X10 - (len - padCount) % 0X10;
		}
	  }
	  
	  inputLength -= neededCount;
	  inputOffset += neededCount;
	  
	  outputOffset += len;
	
	  bufferedCount -= oldBufferedCount;

	  if (bufferedCount > 0) {
		System.arraycopy(buffer, oldBufferedCount, buffer, 0, bufferedCount);
	  }
	}
	if (inputLength > 0) {
	  System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLength);
	}
	bufferedCount += inputLength;

	return len < 0 ? 0 : len;
  }

  /**
   * Encrypt the key using this cipher.
   *
   * @param key The key to be wrapped.
   *
   * @exception IllegalBlockSizeException on an incorrect block size.
   * @exception InvalidKeyException on an invalid key.
   */ 
  protected byte[] engineWrap(java.security.Key key)
	throws javax.crypto.IllegalBlockSizeException,
		   java.security.InvalidKeyException
  {
	byte[] ciphertext = null;

	try {
	  byte[] encoded = key.getEncoded();
	  if (encoded == null || encoded.length == 0) {
		throw new java.security.InvalidKeyException
		  (decode(""));
	  }

	  ciphertext = engineDoFinal(encoded, 0, encoded.length);
	} catch (javax.crypto.BadPaddingException bpe) {}

	return ciphertext;
  }

  /**
   * Private functions.
   */
  private int cryptBlocks(byte[] input, int inputOffset,
						   byte[] output, int outputOffset,
						   int len)
	throws javax.crypto.IllegalBlockSizeException
  {
		 
	if (input == null || len == 0) {
	  return 0;
	}
	// the CFB and OFB modes accept partial blocks
	if (mode != DECRYPT_MODE && mode != WRAP_MODE && len % blockSize != 0) {
	  if (padding != null) {
		throw new javax.crypto.IllegalBlockSizeException
		  (new java.lang.StringBuffer
		   (decode("")
			).append(blockSize).append(decode("")).toString());
	  } else {
		throw new javax.crypto.IllegalBlockSizeException
		  (new java.lang.StringBuffer
		   (decode("")
			).append(blockSize).append(decode("")).toString());
	  }
	}
	if (decrypting) {
	  modeEngine.decrypt(input, inputOffset, len, output, outputOffset);
	} else {
	  modeEngine.encrypt(input, inputOffset, len, output, outputOffset);
	}
	return len;
  }

  // cached class for the IV parameter lookup
  static Class ivParameterSpecClass;
  
  private void createKeySchedule()
  {
	keySchedule = new KeySchedule();
  }
  
 private static String decode(String e)
 {

	char[] data = e.toCharArray();
	int charsTotal = data.length;
	int indx = 0;
	// each character is xored with a repeating five value key
	do
	{
	  int key;
	  switch (indx % 5)
	  {
	  case 0:
		key = 81;
		break;
	  case 1:
		key = 41;
		break;
	  case 2:
		key = 13;
		break;
	  case 3:
		key = 110;
		break;
	  default:
		key = 44;
		break;
	  }
	  data[indx] = (char)(data[indx] ^ key);
	  indx++;
	}
	while (indx < charsTotal);
	return new String(data);
 }
 
}
