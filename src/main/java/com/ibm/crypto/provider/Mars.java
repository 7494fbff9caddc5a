package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/** The engine spi class of Mars */
public final class Mars extends CipherSpi implements CipherInterface {

	// the buffer where data unable to be operated on is stored
	private byte[] pending;

	// block size
	private int blockSize;

	// the length of the data stored in the pending array
	private int pendingLength;

	// the current working mode of it
	private BlockMode mode;

	// the mode id of this object
	private int modeId;

	// whether this is decrypt
	private boolean decrypting;

	private static final int MODE_ECB = 0;

	private static final int MODE_CBC = 1;

	private static final int MODE_CFB = 2;

	private static final int MODE_OFB = 3;

	private static final int MODE_CTR = 4;

	private BlockMode core;

	private static boolean debug = false;

	// cached class object of the IV parameter spec
	static Class ivSpecClass;

	/** Constructor of Mars */
	public Mars() {
		super();
		pending = null;
		blockSize = 0;
		pendingLength = 0;
		mode = null;
		decrypting = false;
		core = null;
		IBMJCE.initialize();
		if (!IBMJCE.isAllowed(getClass())) {
			throw new SecurityException(decodeString(""));
		}
		try {
			initCore();
			blockSize = 16;
			pending = new byte[32];
			modeId = MODE_ECB;
			EcbMode ecb = new EcbMode();
			ecb.setCore(core);
			mode = ecb;
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Constructor of Mars
	 * 
	 * @param modeL
	 *            mode of this instance
	 * @param paddingL
	 *            pad of this instance
	 */
	public Mars(String modeL, String paddingL) throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		core = null;
		IBMJCE.initialize();
		if (!IBMJCE.isAllowed(getClass())) {
			throw new SecurityException(decodeString(""));
		}
		initCore();
		blockSize = 16;
		pending = new byte[32];
		if (!modeL.equalsIgnoreCase(decodeString(""))) {
			engineSetMode(modeL);
		} else {
			modeId = MODE_ECB;
			EcbMode ecb = new EcbMode();
			ecb.setCore(core);
			mode = ecb;
		}
		engineSetPadding(paddingL);
	}

	/**
	 * Load a class by its name
	 * 
	 * @param className
	 *            name of the class to load
	 * @return the class found
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Finish the calculation which is pending in the pending array, given a
	 * input array and an output array
	 * 
	 * @param in
	 *            input array
	 * @param inOff
	 *            the offset of the input array
	 * @param inLen
	 *            the length of the input
	 * @return the data calculated
	 */
	protected byte[] engineDoFinal(byte[] in, int inOff, int inLen)
			throws IllegalBlockSizeException, BadPaddingException {
		byte[] ret = null;
		try {
			byte[] temp = new byte[engineGetOutputSize(inLen)];
			int finalLen = engineDoFinal(in, inOff, inLen, temp, 0);
			if (finalLen < temp.length) {
				ret = new byte[finalLen];
				if (finalLen != 0) {
					System.arraycopy(temp, 0, ret, 0, finalLen);
				}
			} else {
				ret = temp;
			}
		} catch (ShortBufferException sbe) {
		}
		return ret;
	}

	/**
	 * Finish the calculation which is pending in the pending array, given a
	 * input array and an output array
	 * 
	 * @param in
	 *            input array
	 * @param inOff
	 *            the offset of the input array
	 * @param inLen
	 *            the length of data in the input array
	 * @param out
	 *            the output array
	 * @param outOff
	 *            the offset of the data in the output array
	 * @return the length of the final output
	 */
	protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out,
			int outOff) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		int rv = 0;
		int finalLen = pendingLength + inLen;

		if (out == null || out.length - outOff < finalLen) {
			throw new ShortBufferException(decodeString(""));
		}
		byte[] inBuf = null;
		if (pendingLength == 0) {
			inBuf = in;
			rv = cryptBlocks(inBuf, inOff, out, outOff, inLen);
		} else {
			inBuf = new byte[finalLen];
			System.arraycopy(pending, 0, inBuf, 0, pendingLength);
			if (inLen != 0) {
				System.arraycopy(in, inOff, inBuf, pendingLength, inLen);
			}
			rv = cryptBlocks(inBuf, 0, out, outOff, finalLen);
		}
		pendingLength = 0;
		if (modeId != MODE_ECB) {
			((FeedbackCipher) mode).reset();
		}
		return rv;
	}

	/**
	 * Return the block size
	 * 
	 * @return blockSize
	 */
	protected int engineGetBlockSize() {
		return 16;
	}

	/**
	 * @return the initial vector of the encryption algorithm
	 */
	protected byte[] engineGetIV() {
		if (modeId == MODE_ECB) {
			return null;
		} else {
			return ((FeedbackCipher) mode).getIV();
		}
	}

	/**
	 * @param key
	 *            the key of the algorithm
	 * @return the length of the key
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return key.getEncoded().length * 8;
	}

	/**
	 * Calculate the output length given the input length
	 * 
	 * @param inputLength
	 *            the length of the input
	 * @return the length of the output of this algorithm
	 */
	protected int engineGetOutputSize(int inputLength) {
		return pendingLength + inputLength;
	}

	/**
	 * @return the initial parameter of the cipher
	 */
	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters ap = null;
		if (modeId == MODE_ECB) {
			return ap;
		}
		IvParameterSpec ivps = new IvParameterSpec(engineGetIV());
		try {
			ap = AlgorithmParameters.getInstance(decodeString(""), decodeString(""));
		} catch (NoSuchAlgorithmException cannot) {
			throw new RuntimeException(decodeString(""));
		} catch (NoSuchProviderException impossible) {
			throw new RuntimeException(decodeString(""));
		}
		try {
			ap.init(ivps);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(decodeString(""));
		}
		return ap;
	}

	/**
	 * The method to initialize the instance of the algorithm
	 * 
	 * @param opmode
	 *            operation mode of the algorithm(encrypt or decrypt)
	 * @param key
	 *            unencrypted key
	 * @param params
	 *            parameters to use this instance.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			java.security.SecureRandom sr) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		IvParameterSpec ivps = null;
		if (params != null) {
			try {
				ivps = (IvParameterSpec) params
						.getParameterSpec(ivSpecClass != null ? ivSpecClass
								: (ivSpecClass = loadClass(decodeString(""))));
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(decodeString(""));
			}
		}
		engineInit(opmode, key, ivps, sr);
	}

	/**
	 * The engineInit routine for javax classes with no AlgorithmParameterSpec
	 * argument
	 * 
	 * @param opmode
	 *            encrypt or decrypt
	 * @param key
	 *            Key the key of this instance
	 */
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
			throws InvalidKeyException {
		if (opmode == 2 || opmode == 4) {
			if (modeId == MODE_ECB) {
				decrypting = true;
			} else {
				throw new InvalidKeyException(decodeString(""));
			}
		} else {
			decrypting = false;
		}
		if (key == null) {
			throw new InvalidKeyException(decodeString(""));
		}
		pendingLength = 0;
		if (modeId != MODE_ECB && random != null) {
			byte[] ivL = new byte[16];
			random.nextBytes(ivL); // use given random
			IvParameterSpec ivps = new IvParameterSpec(ivL);
			try {
				mode.initWithIv(key, ivps);
			} catch (InvalidAlgorithmParameterException iape) {
			}
		} else {
			mode.init(key);
		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, java.security.SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode == 2 || opmode == 4) {
			if (modeId != MODE_ECB && params == null) {
				throw new InvalidAlgorithmParameterException(decodeString(""));
			}
			decrypting = true;
		} else {
			decrypting = false;
		}
		if (key == null) {
			throw new InvalidKeyException(decodeString(""));
		}
		pendingLength = 0;
		if (modeId == MODE_ECB) {
			mode.init(key);
		} else {
			if (params != null) {
				if (params instanceof IvParameterSpec) {
					mode.initWithIv(key, (IvParameterSpec) params);
					return;
				} else {
					throw new InvalidAlgorithmParameterException(decodeString(""));
				}
			} else if (random == null) {
				mode.init(key);
				return;
			} else {
				byte[] ivL = new byte[16];
				random.nextBytes(ivL);
				IvParameterSpec ivps = new IvParameterSpec(ivL);
				mode.initWithIv(key, ivps);
			}
		}
	}

	/**
	 * Set the cipher's mode to the given mode
	 * 
	 * @param mode
	 *            the mode of the cipher
	 */
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null) {
			throw new NoSuchAlgorithmException(decodeString(""));
		}
		String modeL = mode.toUpperCase();
		if (modeL.equals(decodeString(""))) {
			return;
		} else if (modeL.equals(decodeString(""))) {
			modeId = MODE_CBC;
			CbcMode cbc = new CbcMode();
			cbc.setCore(core);
			this.mode = cbc;
		} else if (modeL.startsWith(decodeString(""))) {
			modeId = MODE_CFB;
			CfbMode cfb = null;
			if (mode.length() > 3) {
				Integer bits = null;
				try {
					bits = Integer.valueOf(mode.substring(3));
				} catch (NumberFormatException nfe) {
					throw new NoSuchAlgorithmException(
							decodeString("") + mode + decodeString(""));
				}
				if (bits != null) {
					int feedback = bits.intValue();
					if ((feedback % 8 == 0)
							&& ((blockSize = feedback >> 3) <= 16)) {
						cfb = new CfbMode(blockSize);
					} else {
						throw new NoSuchAlgorithmException(
								decodeString("") + mode);
					}
				} else {
					throw new NoSuchAlgorithmException(
							decodeString("") + mode);
				}
			} else {
				cfb = new CfbMode();
			}
			cfb.setCore(core);
			this.mode = cfb;
		} else if (modeL.startsWith(decodeString(""))) {
			modeId = MODE_OFB;
			OfbMode ofb = null;
			if (mode.length() > 3) {
				Integer bits = null;
				try {
					bits = Integer.valueOf(mode.substring(3));
				} catch (NumberFormatException nfe) {
					throw new NoSuchAlgorithmException(
							decodeString("") + mode + decodeString(""));
				}
				if (bits != null) {
					int feedback = bits.intValue();
					if ((feedback % 8 == 0)
							&& ((blockSize = feedback >> 3) <= 16)) {
						ofb = new OfbMode(blockSize);
					} else {
						throw new NoSuchAlgorithmException(
								decodeString("") + mode);
					}
				} else {
					throw new NoSuchAlgorithmException(
							decodeString("") + mode);
				}
			} else {
				ofb = new OfbMode();
			}
			ofb.setCore(core);
			this.mode = ofb;
		} else if (modeL.equals(decodeString(""))) {
			modeId = MODE_CTR;
			CtrMode ctr = new CtrMode();
			ctr.setCore(core);
			this.mode = ctr;
		} else {
			throw new NoSuchAlgorithmException(decodeString("") + mode
					+ decodeString(""));
		}
	}

	/**
	 * Set the padding of the cipher
	 * 
	 * @param paddingL
	 *            the padding scheme of the cipher
	 */
	public void engineSetPadding(String paddingL)
			throws NoSuchPaddingException {
		if (!paddingL.equalsIgnoreCase(decodeString("")))
			throw new NoSuchPaddingException(decodeString(""));
	}

	/***
	 * Unwrap a encrypted key to the specified format
	 * 
	 * @param wrappedKey
	 *            The encrypted key to be unwrapped
	 * @param wrappedKeyAlgorithm
	 *            the algorithm to get this instance
	 * @param wrappedKeyType
	 *            public, private or secret
	 */
	protected Key engineUnwrap(byte[] wrappedKey,
			String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException 
	{
		Key theUnwrappedKey = null;
		byte[] encodedKey;
		
		try {
			// Unwrap
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException bpe) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException ibse) {
			throw new InvalidKeyException();
		}
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			theUnwrappedKey = ConstructKeys.constructPublicKey(
					encodedKey, wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			theUnwrappedKey = ConstructKeys.constructPrivateKey(
					encodedKey, wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			theUnwrappedKey = ConstructKeys.constructSecretKey(encodedKey,
					wrappedKeyAlgorithm);
			break;
		default:
			break;
		}
		return theUnwrappedKey;
	}

	/**
	 * Update the pending data in the given array calculating given the input
	 * data in the array
	 * 
	 * @param in
	 *            input array
	 * @param inOff
	 *            where the valid data begins in the input array
	 * @param inLen
	 *            how long is the valid data in the input array
	 * @return The output of after the given input is calculated
	 */
	protected byte[] engineUpdate(byte[] in, int inOff, int inLen) {
		byte[] ret = null;
		try {
			byte[] temp = new byte[engineGetOutputSize(inLen)];
			int finalLen = engineUpdate(in, inOff, inLen, temp, 0);
			if (finalLen < temp.length) {
				ret = new byte[finalLen];
				System.arraycopy(temp, 0, ret, 0, finalLen);
			} else {
				ret = temp;
			}
		} catch (ShortBufferException sbe) {
		}
		return ret;
	}

	/**
	 * Update the pending data in the given array calculating given the input
	 * data in the array
	 * 
	 * @param in
	 *            input array
	 * @param inOff
	 *            where the valid data begins in the input array
	 * @param inLen
	 *            how long is the valid data in the input array
	 * @param out
	 *            the array to output the result data
	 * @param outOff
	 *            where you want to put the output data after outOff
	 * @return The output of after the given input is calculated
	 */
	protected int engineUpdate(byte[] in, int inOff, int inLen, byte[] out,
			int outOff) throws ShortBufferException {
		byte[] inBuf = null;
		int outLen = pendingLength + inLen;
		if (outLen < 0) {
			outLen = 0;
		}
		// Number of bytes we have to crypt out of this call
		int doCryptLen = outLen;
		int pendCopyLen = pendingLength;
		doCryptLen = doCryptLen - (doCryptLen % blockSize);

		// The output array must hold all whole blocks crypted by this call
		if (out != null && (out.length - outOff) >= doCryptLen) {
			int inCopyLen = -1;
			int inBufLen = doCryptLen - pendingLength;
			if (inBufLen < 0) {
				inCopyLen = 0;
				pendCopyLen = doCryptLen;
			} else {
				inCopyLen = inBufLen;
			}
			if (doCryptLen > 0) {
				inBuf = new byte[doCryptLen];
				if (pendingLength != 0)
					System.arraycopy(pending, 0, inBuf, 0, pendCopyLen);
				if (inCopyLen > 0) {
					System.arraycopy(in, inOff, inBuf, pendCopyLen, inCopyLen);
				}
				try {
					if (decrypting) {
						mode.decrypt(inBuf, 0, doCryptLen, out, outOff);
					} else {
						mode.encrypt(inBuf, 0, doCryptLen, out, outOff);
					}
				} catch (IllegalBlockSizeException ibse) {
				}

				inLen -= inCopyLen;
				inOff += inCopyLen;
				outOff += doCryptLen; // Start after last block op'd on
				pendingLength -= pendCopyLen;
				if (pendingLength > 0) {
					System.arraycopy(pending, pendCopyLen, pending, 0,
							pendingLength);
				}
			}
			if (inLen > 0) {
				System.arraycopy(in, inOff, pending, pendingLength, inLen);
			}
			pendingLength += inLen;
			return doCryptLen < 0 ? 0 : doCryptLen;
		} else {
			throw new ShortBufferException(decodeString("")
					+ doCryptLen + decodeString(""));
		}
	}

	/**
	 * Wrap the given key
	 * 
	 * @param key
	 *            the key to be wrapped
	 * @return the encrypted key
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] ret = null;
		try {
			byte[] cryptMe = key.getEncoded();
			if (cryptMe == null || cryptMe.length == 0) {
				throw new InvalidKeyException(decodeString(""));
			}
			ret = engineDoFinal(cryptMe, 0, cryptMe.length);
		} catch (BadPaddingException bpe) {
		}
		return ret;
	}

	/**
	 * Calculate the result given output array
	 * 
	 * @param input
	 * @param inOff
	 * @param len
	 * @param output
	 * @param outOff
	 * @return the length of the valid the output.
	 */
	private int cryptBlocks(byte[] input, int inOff, byte[] output,
			int outOff, int len) throws IllegalBlockSizeException {
		if ((input == null) || (len == 0)) {
			return 0;
		}
		// Only the CFB and OFB modes accept data that is not a whole number
		// of blocks.
		if (!(modeId == MODE_CFB || modeId == MODE_OFB)) {
			if (len % blockSize != 0) {
				throw new IllegalBlockSizeException(decodeString("")
						+ blockSize + decodeString(""));
			}
		}
		if (decrypting) {
			mode.decrypt(input, inOff, len, output, outOff);
		} else {
			mode.encrypt(input, inOff, len, output, outOff);
		}
		return len;
	}

	/**
	 * Init the core algorithm
	 */
	private void initCore() {
		core = new MarsEngine();
	}

	private static String decodeString(String s)
	{
	    char[] c = s.toCharArray();
	    int len = c.length;
	    int i = 0;
	    do
	    {
	        c[i]=(char)(c[i]^(i%5==0?0x04:i%5==1?0x55:i%5==2?0x59:i%5==3?0x45:0x08));
	        i++;
	    } while (i < len);
	    return new String(c);
	}
}
