/*
 * Implements the JCE CipherSpi for triple DES with a 24-byte key. Block work is delegated to an
 * interchangeable mode engine (EcbMode, CbcMode, CfbMode, OfbMode or CtrMode), and each engine
 * shares the one CipherCore2 created by initCore. A constructor, engineSetMode and
 * engineSetPadding choose the engine, modeCode and padding. An engineInit overload must then run
 * to set the direction, the key and any IV before data flows. engineUpdate processes whole blocks
 * and keeps the remainder in buffer, while engineDoFinal joins buffered and final input, pads or
 * unpads it, and resets the per-message state; wrap and unwrap reuse the single-array
 * engineDoFinal.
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

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESedeCipher extends CipherSpi implements BlockCipherSpec
{
  /**
   * Holds input not yet processed between engineUpdate calls, and bufferedLength counts its valid
   * bytes. At most 15 bytes remain: less than one block, plus one held-back block when decrypting
   * with padding. That is why 16 bytes suffice.
   */
  private byte[] buffer = null;
  /**
   * The unit that engineUpdate and cryptBlocks process in: 8, or the segment size in bytes when
   * CFB or OFB is given a bit suffix.
   */
  private int blockSize = 0;
  private int bufferedLength = 0;
  /**
   * Bytes still needed to reach the next 8-byte boundary when blockSize is below 8, where 8 means
   * aligned. Example: starting from 8, processing 3 bytes leaves 5; processing 10 more then gives
   * 8 - (10 - 5) % 8 = 3.
   */
  private int padRemaining = 8;
  private Padding padding = null;
  private BlockMode engine = null;
  /**
   * Selects the engine: 0 EcbMode, 1 CbcMode, 2 CfbMode, 3 OfbMode, 4 CtrMode, as built by
   * engineSetMode. Value 0 means there is no IV.
   */
  protected int modeCode;
  /**
   * Set by engineInit; it chooses decrypt or encrypt in the engine and whether padding is removed
   * or added.
   */
  private boolean decrypting = false;
  protected static final int ENCRYPT_OPMODE = 0;
  protected static final int DECRYPT_OPMODE = 1;
  protected static final int WRAP_OPMODE = 2;
  protected static final int UNWRAP_OPMODE = 3;
  protected static final int MODE_COUNT = 4;
  protected CipherCore2 core;
  /**
   * Class passed to getParameterSpec in engineInit, loaded by name on first use and cached
   * afterwards.
   */
  static Class ivSpecClass;

  /**
   * Defaults to ECB with PKCS5Padding. Throws SecurityException when IBMJCE.isClassVerified
   * rejects this class.
   */
  public DESedeCipher()
  {
    IBMJCE.checkSelfIntegrity();
    if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException(decodeText(""));
    try {
      initCore();
      this.blockSize = 8;
      this.buffer = new byte[16];
      this.modeCode = 0;
      EcbMode ecbMode = new EcbMode();
      ecbMode.setCore(this.core);
      this.engine = ecbMode;
      this.padding = new PKCS5Padding();
    } catch (NoSuchAlgorithmException ignored) {
    }
  }

  public DESedeCipher(String mode, String paddingScheme) throws NoSuchAlgorithmException, NoSuchPaddingException {
    IBMJCE.checkSelfIntegrity();
    if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException(decodeText(""));
    initCore();
    this.blockSize = 8;
    this.buffer = new byte[16];
    // A mode name equal to the first constant builds ECB directly; any other name goes through
    // engineSetMode, which rejects unknown modes.
    if (mode.equalsIgnoreCase(decodeText("")))
    {
      this.modeCode = 0;
      EcbMode ecbMode = new EcbMode();
      ecbMode.setCore(this.core);
      this.engine = ecbMode;
    } else {
      engineSetMode(mode);
    }
    if (paddingScheme.equalsIgnoreCase(decodeText("")))
      this.padding = new PKCS5Padding();
    else
      engineSetPadding(paddingScheme);
  }

  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * engineGetOutputSize can reserve more than is written (padded decryption shrinks the data), so
   * the result is trimmed to the written count.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] outputBuffer = null;
    byte[] result = null;
    try {
      outputBuffer = new byte[engineGetOutputSize(inputLen)];
      int written = engineDoFinal(input, inputOffset, inputLen, outputBuffer, 0);
      if (written < outputBuffer.length)
      {
        result = new byte[written];
        if (written != 0) System.arraycopy(outputBuffer, 0, result, 0, written);
      } else {
        result = outputBuffer;
      }
    } catch (ShortBufferException ignored) {
    }
    return result;
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    // Bytes buffered by earlier engineUpdate calls come first, so every length check uses the
    // combined total.
    int totalLen = this.bufferedLength + inputLen;
    int outputLen = totalLen;
    int padLen = 0;
    // For CFB or OFB segments below 8 bytes, padding runs to the next 8-byte boundary tracked by
    // padRemaining rather than padding.padLength. Example: padRemaining 8 and totalLen 10 give 8 -
    // 2 % 8 = 6, so encryption outputs 16 bytes.
    if (this.blockSize != 8)
    {
      if (totalLen < this.padRemaining)
        this.padRemaining -= totalLen;
      else
        this.padRemaining = (8 - (totalLen - this.padRemaining) % 8);
      padLen = this.padRemaining;
    }
    else {
      if (this.padding != null)
        padLen = this.padding.padLength(totalLen);
    }
    // Padded decryption needs ciphertext that ends on an 8-byte boundary, so a partial final block
    // is rejected before any work is done.
    if ((this.padRemaining > 0) && (this.padRemaining != 8) && (this.padding != null) && (this.decrypting)) {
      throw new IllegalBlockSizeException(decodeText(""));
    }
    if ((!this.decrypting) && (this.padding != null))
      outputLen += padLen;
    // Encryption and unpadded decryption need room for the full outputLen. Padded decryption is
    // checked later against the unpadded length, because removing the padding shrinks it.
    if ((output == null) || ((output.length - outputOffset < outputLen) && ((!this.decrypting) || (this.padding == null)))) throw new ShortBufferException(new StringBuffer(decodeText("")).append(output.length - outputOffset).append(decodeText("")).append(outputLen).append(decodeText("")).toString());
    int resultLen;
    // holds the decrypted, still padded data until it has been unpadded
    byte[] paddedPlain = null;
    // Encryption with padding builds one array holding the buffered bytes, the final input and
    // padLen padding bytes, then encrypts it in one pass.
    if ((this.padding != null) && (!this.decrypting)) {
      byte[] padded = new byte[outputLen];
      if (this.bufferedLength != 0) System.arraycopy(this.buffer, 0, padded, 0, this.bufferedLength);
      if (inputLen != 0) System.arraycopy(input, inputOffset, padded, this.bufferedLength, inputLen);
      this.padding.padWithLen(padded, totalLen, padLen);
      resultLen = cryptBlocks(padded, 0, output, outputOffset, outputLen);
    } else {
      byte[] target = output;
      int targetOffset = outputOffset;
      // Padded decryption writes into paddedPlain first, so unpad can examine the padding before
      // anything reaches output.
      if (this.padding != null) {
        paddedPlain = new byte[totalLen];
        target = paddedPlain;
        targetOffset = 0;
      }
      // With nothing buffered the input is used directly; otherwise the buffered and new bytes are
      // joined so the engine sees one contiguous run.
      if (this.bufferedLength == 0)
      {
        resultLen = cryptBlocks(input, inputOffset, target, targetOffset, inputLen);
      }
      else {
        byte[] joined = new byte[totalLen];
        System.arraycopy(this.buffer, 0, joined, 0, this.bufferedLength);
        if (inputLen != 0) System.arraycopy(input, inputOffset, joined, this.bufferedLength, inputLen);
        resultLen = cryptBlocks(joined, 0, target, targetOffset, totalLen);
      }
    }
    if ((this.decrypting) && (this.padding != null)) {
      // A negative result from unpad means the padding is invalid and becomes BadPaddingException;
      // only the unpadded bytes are then copied to output.
      int unpaddedLen = this.padding.unpad(paddedPlain, 0, resultLen);
      if (unpaddedLen < 0) throw new BadPaddingException(decodeText(""));
      resultLen = unpaddedLen;
      if (output.length - outputOffset < resultLen) throw new ShortBufferException(new StringBuffer(decodeText("")).append(output.length - outputOffset).append(decodeText("")).append(resultLen).append(decodeText("")).toString());
      for (int index = 0; index < resultLen; index++) output[(outputOffset + index)] = paddedPlain[index]; }
    // Clears the buffer count and the boundary counter and, for every mode except ECB, calls reset
    // on the feedback engine before the next message.
    this.bufferedLength = 0;
    this.padRemaining = 8;
    if (this.modeCode != 0) ((FeedbackCipher)this.engine).reset();
    return resultLen;
  }

  protected int engineGetBlockSize()
  {
    return 8;
  }

  protected byte[] engineGetIV()
  {
    // ECB carries no IV, so this returns null; the other modes report the engine's IV.
    return this.modeCode == 0 ? null : ((FeedbackCipher)this.engine).getIV();
  }

  /**
   * Accepts only a 24-byte encoding whose three DES parts pass DESedeKeySpec.isParityAdjusted, and
   * reports 168 effective key bits (3 × 56).
   */
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    byte[] encoded = key.getEncoded();

    if (encoded.length != 24)
      throw new InvalidKeyException();
    if (!DESedeKeySpec.isParityAdjusted(encoded, 0)) {
      throw new InvalidKeyException();
    }

    return 168;
  }

  /**
   * Decryption and unpadded use return the plain total as an upper bound, while padded encryption
   * adds the padding engineDoFinal will append. Example in segment mode: padRemaining 8 and
   * totalLen 3 returns 8, matching engineDoFinal's 3 + 5.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    int totalLen = this.bufferedLength + inputLen;

    if (this.padding == null) return totalLen;
    if (this.decrypting) return totalLen;
    if (this.blockSize != 8) {
      if (totalLen < this.padRemaining) return this.padRemaining;
      return totalLen + 8 - (totalLen - this.padRemaining) % 8;
    }
    return totalLen + this.padding.padLength(totalLen);
  }

  /**
   * Returns null in ECB. Otherwise it wraps the current IV in an AlgorithmParameters instance
   * obtained by algorithm and provider name, and any lookup or init failure becomes
   * RuntimeException.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters params = null;
    IvParameterSpec ivSpec;
    if (this.modeCode == 0) return null;
    ivSpec = new IvParameterSpec(engineGetIV());
    try
    {
      params = AlgorithmParameters.getInstance(decodeText(""), decodeText(""));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(decodeText(""));
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(decodeText(""));
    }
    try
    {
      params.init(ivSpec);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(decodeText(""));
    }
    return params;
  }

  /**
   * Extracts a spec of the cached class from params and defers to the AlgorithmParameterSpec
   * overload; a null params passes a null spec.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec paramSpec = null;
    if (params != null)
      try {
        if (ivSpecClass != null)
          paramSpec = params.getParameterSpec(ivSpecClass);
        else
          paramSpec = params.getParameterSpec(ivSpecClass = loadClass(decodeText("")));
      }
      catch (InvalidParameterSpecException e)
      {
        throw new InvalidAlgorithmParameterException(decodeText(""));
      }
    engineInit(opmode, key, paramSpec, random);
  }

  /**
   * Opmodes 2 and 4 (DECRYPT_MODE and UNWRAP_MODE in javax.crypto.Cipher) set decrypting. Outside
   * ECB they are refused, because this overload cannot receive the IV that decryption needs.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    if ((opmode == 2) || (opmode == 4))
    {
      if (this.modeCode == 0)
        this.decrypting = true;
      else
        throw new InvalidKeyException(decodeText(""));
    }
    else {
      this.decrypting = false;
    }if (key == null) {
      throw new InvalidKeyException(decodeText(""));
    }
    this.bufferedLength = 0;
    this.padRemaining = 8;
    // Non-ECB encryption with a random source gets a fresh random 8-byte IV; otherwise the engine
    // is initialised with the key alone.
    if ((this.modeCode != 0) && (random != null))
    {
      byte[] iv = new byte[8];
      random.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      try
      {
        this.engine.init(key, ivSpec);
        this.core.setEncrypt(!this.decrypting);
      }
      catch (InvalidAlgorithmParameterException ignored)
      {
      }
    }
    else {
      this.engine.init(key);
      this.core.setEncrypt(!this.decrypting);
    }
  }

  /**
   * Decryption outside ECB requires a spec carrying the IV. On every path the buffered state is
   * cleared before the engine receives the key.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if ((opmode == 2) || (opmode == 4))
    {
      if ((this.modeCode == 0) || (paramSpec != null))
        this.decrypting = true;
      else
        throw new InvalidAlgorithmParameterException(decodeText(""));
    }
    else {
      this.decrypting = false;
    }if (key == null) {
      throw new InvalidKeyException(decodeText(""));
    }
    this.bufferedLength = 0;
    this.padRemaining = 8;
    // ECB ignores both paramSpec and random.
    if (this.modeCode == 0) {
      this.engine.init(key);
      this.core.setEncrypt(!this.decrypting);
      return;
    }

    byte[] iv;
    if (paramSpec != null)
    {
      if ((paramSpec instanceof IvParameterSpec)) {
        this.engine.init(key, (IvParameterSpec)paramSpec);
        // CFB and OFB run the block cipher forward in both directions, so the core is set to
        // encrypt even when decrypting.
        if ((this.modeCode == 2) || (this.modeCode == 3))
          this.core.setEncrypt(true);
        else
          this.core.setEncrypt(!this.decrypting);
      } else {
        // Only IvParameterSpec is accepted as a spec.
        throw new InvalidAlgorithmParameterException(decodeText(""));
      }
    }
    else if (random == null)
    {
      this.engine.init(key);
      if ((this.modeCode == 2) || (this.modeCode == 3))
        this.core.setEncrypt(true);
      else
        this.core.setEncrypt(!this.decrypting);
    } else {
      // With no spec but a random source, a random 8-byte IV is generated, and it can be read back
      // through engineGetIV.
      iv = new byte[8];
      random.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      this.engine.init(key, ivSpec);
      if ((this.modeCode == 2) || (this.modeCode == 3))
        this.core.setEncrypt(true);
      else
        this.core.setEncrypt(!this.decrypting);
    }
  }

  /**
   * Matches the upper-cased name against fixed constants and installs the matching engine, which
   * shares this.core. A match with the first constant returns with no change.
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (mode == null)
      throw new NoSuchAlgorithmException(decodeText(""));
    String upperMode = mode.toUpperCase();
    if (upperMode.equals(decodeText("")))
      return;
    if (upperMode.equals(decodeText("")))
    {
      this.modeCode = 1;
      CbcMode cbcMode = new CbcMode();
      cbcMode.setCore(this.core);
      this.engine = cbcMode;
    }
    else if (upperMode.startsWith(decodeText("")))
    {
      this.modeCode = 2;
      CfbMode cfbMode = null;
      int bits;
      Integer segmentBits;
      // The characters after the first three are parsed as a segment size in bits, which must be a
      // multiple of 8 and at most 64; bits / 8 becomes blockSize. Example: a suffix of 16 gives
      // blockSize 2 and CfbMode(2).
      if (mode.length() > 3) {
        segmentBits = null;
        try
        {
          segmentBits = Integer.valueOf(mode.substring(3));
        }
        catch (NumberFormatException e)
        {
          throw new NoSuchAlgorithmException(new StringBuffer(decodeText("")).append(mode).append(decodeText("")).toString());
        }

        if ((segmentBits == null) || ((bits = segmentBits.intValue()) % 8 != 0) || ((this.blockSize = (bits >> 3)) > 8))
        {
          throw new NoSuchAlgorithmException(new StringBuffer(decodeText("")).append(mode).toString());
        }

        cfbMode = new CfbMode(this.blockSize);
      }
      else {
        cfbMode = new CfbMode();
      }
      cfbMode.setCore(this.core);
      this.engine = cfbMode;
    }
    else if (upperMode.startsWith(decodeText("")))
    {
      this.modeCode = 3;
      OfbMode ofbMode = null;
      int bits;
      Integer segmentBits;
      // Uses the same segment-size parsing as the CFB branch and builds OfbMode(blockSize).
      if (mode.length() > 3) {
        segmentBits = null;
        try
        {
          segmentBits = Integer.valueOf(mode.substring(3));
        }
        catch (NumberFormatException e)
        {
          throw new NoSuchAlgorithmException(new StringBuffer(decodeText("")).append(mode).append(decodeText("")).toString());
        }

        if ((segmentBits == null) || ((bits = segmentBits.intValue()) % 8 != 0) || ((this.blockSize = (bits >> 3)) > 8))
        {
          throw new NoSuchAlgorithmException(new StringBuffer(decodeText("")).append(mode).toString());
        }

        ofbMode = new OfbMode(this.blockSize);
      }
      else {
        ofbMode = new OfbMode();
      }
      ofbMode.setCore(this.core);
      this.engine = ofbMode;
    }
    else if (upperMode.equals(decodeText("")))
    {
      this.modeCode = 4;
      CtrMode counterMode = new CtrMode();
      counterMode.setCore(this.core);
      this.engine = counterMode;
    } else {
      throw new NoSuchAlgorithmException(new StringBuffer(decodeText("")).append(mode).append(decodeText("")).toString());
    }
  }

  /**
   * One name keeps the current padding and another sets padding to null for unpadded operation;
   * anything else throws NoSuchPaddingException.
   */
  protected void engineSetPadding(String paddingScheme) throws NoSuchPaddingException {
    if (paddingScheme == null) {
      throw new NoSuchPaddingException(decodeText(""));
    }
    if (paddingScheme.equalsIgnoreCase(decodeText("")))
      return;
    if (paddingScheme.equalsIgnoreCase(decodeText("")))
    {
      this.padding = null;
    }
    else throw new NoSuchPaddingException(new StringBuffer(decodeText("")).append(paddingScheme).append(decodeText("")).toString());
  }

  /**
   * Decrypts the whole wrapped key in one engineDoFinal call and rebuilds a key by wrappedKeyType:
   * 1 public, 2 private, 3 secret, as in javax.crypto.Cipher. Any other type returns null, and
   * padding or length errors surface as InvalidKeyException.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encoded;
    try {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }
    switch (wrappedKeyType) {
    case 1:
      key = ConstructKeys.constructPublicKey(encoded, wrappedKeyAlgorithm);
      break;
    case 2:
      key = ConstructKeys.constructPrivateKey(encoded, wrappedKeyAlgorithm);
      break;
    case 3:
      key = ConstructKeys.constructSecretKey(encoded, wrappedKeyAlgorithm);
      break;
    default:
      break;
    }

    return key;
  }

  /**
   * engineGetOutputSize counts padding and held-back bytes that an update does not emit, so the
   * array is trimmed to the bytes actually written.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] result = null;
    byte[] outputBuffer = null;
    try {
      outputBuffer = new byte[engineGetOutputSize(inputLen)];
      int written = engineUpdate(input, inputOffset, inputLen, outputBuffer, 0);
      if (written < outputBuffer.length) {
        result = new byte[written];
        System.arraycopy(outputBuffer, 0, result, 0, written);
      }
      else {
        result = outputBuffer;
      }
    } catch (ShortBufferException ignored) {
    }
    return result;
  }

  /**
   * Processes as many whole blocks as the buffered plus new input allow, and stores the rest in
   * buffer for the next call or for engineDoFinal.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    int available = this.bufferedLength + inputLen;

    // when decrypting with padding, the last block is kept back for engineDoFinal
    if ((this.padding != null) && (this.decrypting)) {
      // Holds back the last 8 bytes so engineDoFinal can unpad them. Example: 3 buffered plus 14
      // new gives available 9, so processLen is 8 and 9 bytes stay buffered.
      available -= 8;
    }
    if (available < 0)
      available = 0;
    int processLen = available - available % this.blockSize;
    if ((output == null) || (output.length - outputOffset < processLen)) {
      throw new ShortBufferException(new StringBuffer(decodeText("")).append(processLen).append(decodeText("")).toString());
    }

    if (processLen > 0) {
      byte[] chunk = new byte[processLen];
      // The chunk takes buffered bytes first, then input. If the buffer alone exceeds processLen
      // (for example 12 buffered and 8 processed), only the buffer is used, and its unused 4 bytes
      // are shifted to the front below.
      int fromInput = processLen - this.bufferedLength;
      int fromBuffer = this.bufferedLength;
      if (fromInput < 0) {
        fromInput = 0;
        fromBuffer = processLen;
      }
      if (this.bufferedLength != 0) System.arraycopy(this.buffer, 0, chunk, 0, fromBuffer);
      if (fromInput > 0) System.arraycopy(input, inputOffset, chunk, fromBuffer, fromInput);
      try {
        if (this.decrypting)
          this.engine.decrypt(chunk, 0, processLen, output, outputOffset);
        else
          this.engine.encrypt(chunk, 0, processLen, output, outputOffset);
      }
      catch (IllegalBlockSizeException ignored) {
      }
      // Advances padRemaining by the bytes processed, using the same arithmetic as engineDoFinal,
      // so the final padding lines up with the 8-byte boundary.
      if (this.blockSize != 8)
      {
        if (processLen < this.padRemaining)
          this.padRemaining -= processLen;
        else
          this.padRemaining = (8 - (processLen - this.padRemaining) % 8);
      }
      inputLen -= fromInput;
      inputOffset += fromInput;
      outputOffset += processLen;
      this.bufferedLength -= fromBuffer;
      if (this.bufferedLength > 0) {
        System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedLength);
      }
    }
    // Any leftover input is appended after the remaining buffered bytes.
    if (inputLen > 0) System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLen);
    this.bufferedLength += inputLen;
    return processLen < 0 ? 0 : processLen;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] wrapped = null;
    try {
      byte[] encoded = key.getEncoded();
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(decodeText(""));
      }
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException ignored)
    {
    }return wrapped;
  }

  /**
   * Runs the engine over len bytes in the current direction. Null input or zero length returns 0
   * without calling the engine. Modes other than CFB and OFB reject lengths that are not a
   * multiple of blockSize, with a message that depends on whether padding is set.
   */
  private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int len) throws IllegalBlockSizeException {
    if ((input == null) || (len == 0))
      return 0;
    if ((this.modeCode != 2) && (this.modeCode != 3) && (len % this.blockSize != 0))
    {
      if (this.padding != null)
        throw new IllegalBlockSizeException(new StringBuffer(decodeText("")).append(this.blockSize).append(decodeText("")).toString());
      throw new IllegalBlockSizeException(new StringBuffer(decodeText("")).append(this.blockSize).append(decodeText("")).toString());
    }
    if (this.decrypting)
      this.engine.decrypt(input, inputOffset, len, output, outputOffset);
    else
      this.engine.encrypt(input, inputOffset, len, output, outputOffset);
    return len; }

  protected void initCore() {
    this.core = new CipherCore2();
  }

  /**
   * Returns a copy of text in which each character is XORed with one of five fixed values chosen
   * by its index modulo 5. The pending flag makes the loop alternate between an end check and
   * transforming one character.
   */
  private static String decodeText(String text)
  {
    char[] chars = text.toCharArray();
    int length = chars.length;
    int pending = length <= 1 ? 0 : 1;
    int index = 0;
    while (true) {
      if (pending != 0) {
        if (index >= length) break;
        pending = 0;
      } else {
        int keyChar;
        switch (index % 5) {
        case 0:
          keyChar = 66;
          break;
        case 1:
          keyChar = 10;
          break;
        case 2:
          keyChar = 83;
          break;
        case 3:
          keyChar = 84;
          break;
        default:
          keyChar = 26;
          break;
        }
        chars[index] = ((char)(chars[index] ^ keyChar));
        index++;
        if (length != 0)
          pending = 1;
      }
    }
    return new String(chars);
  }
}
