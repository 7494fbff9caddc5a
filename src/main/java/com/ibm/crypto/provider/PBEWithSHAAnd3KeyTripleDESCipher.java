/*
 * Implements a password-based cipher that turns a password key plus a salt and iteration count
 * into a three-key Triple DES key and IV, then passes all data work to a wrapped DESedeCipher. The
 * three engineInit overloads all lead to the AlgorithmParameterSpec one. That overload fixes the
 * salt and count, derives 24 key bytes and 8 IV bytes with PKCS12KeyDerivation, and initializes
 * the inner cipher. Update, doFinal, block size, IV and output size pass straight through, so
 * engineInit must run before any of them. engineGetParameters reports the salt and count chosen by
 * the last init, and wrap and unwrap both go through engineDoFinal.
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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{
  /**
   * Replaced on every init, either by 20 random bytes or by the salt of the supplied
   * PBEParameterSpec; engineGetParameters reads it back.
   */
  protected byte[] salt;
  /**
   * Kept when init gets no spec; a spec overwrites it, and nothing resets it, so a later init
   * without a spec keeps the overwritten count.
   */
  protected int iterationCount = 10;
  /**
   * Created once in the constructor and re-initialized with a freshly derived key and IV on each
   * engineInit.
   */
  protected DESedeCipher cipher;
  
  public PBEWithSHAAnd3KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // The provider check and the trusted-class test both run before the inner cipher exists; an
    // untrusted class gets a SecurityException.
    IBMJCE.checkProvider();
    if (!IBMJCE.isTrustedClass(getClass())) {
      throw new SecurityException(decryptString(""));
    }
    this.cipher = new DESedeCipher();
    // The inner mode and padding are fixed here; engineSetMode and engineSetPadding below only
    // validate names and never touch the inner cipher.
    this.cipher.engineSetMode(decryptString(""));
    this.cipher.engineSetPadding(decryptString(""));
  }
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }
  
  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }
  
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Always 168 whatever key is passed: three DES keys of 56 effective bits each, from the 24
    // derived bytes without their parity bits.
    return 168;
  }
  
  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    AlgorithmParameters algorithmParameters = null;
    try
    {
      // The stored salt and count are packed into a parameters object found by fixed algorithm and
      // provider names; lookup or init failures become unchecked RuntimeExceptions.
      algorithmParameters = AlgorithmParameters.getInstance(decryptString(""), decryptString(""));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(decryptString(""));
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(decryptString(""));
    }
    
    try
    {
      algorithmParameters.init(pbeSpec);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException(decryptString(""));
    }
    
    return algorithmParameters;
  }
  
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError with the same message.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeSpec = null;
    if (params != null) {
      try {
        // The spec class is loaded once into the static cache, and later calls from any instance
        // reuse it.
        Class cachedClass = pbeParamSpecClass;
        Class specClass = cachedClass == null ? (pbeParamSpecClass = loadClass(decryptString(""))) : cachedClass;
        pbeSpec = (PBEParameterSpec)params.getParameterSpec(specClass);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(decryptString(""));
      }
    }
    engineInit(opmode, key, pbeSpec, random);
  }
  
  static Class pbeParamSpecClass;
  
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Opmode 2 (DECRYPT_MODE) and 4 (UNWRAP_MODE) need the salt and count used to encrypt, which
    // this overload has no way to receive.
    if ((opmode == 2) || (opmode == 4)) {
      throw new InvalidKeyException(decryptString(""));
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Decryption with no spec is rejected before the key is examined.
    if ((opmode == 2) && (params == null)) {
      throw new InvalidAlgorithmParameterException(decryptString(""));
    }
    try
    {
      // The key must be non-null, and its upper-cased algorithm name must start with a fixed
      // prefix.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(decryptString(""))))
      {
        throw new InvalidKeyException(decryptString(""));
      }
      byte[] encodedKey = key.getEncoded();
      // Without a spec a new salt is drawn from random, so random must be non-null on this path.
      if (params == null) {
        this.salt = new byte[20];
        random.nextBytes(this.salt);
      } else {
        if (!(params instanceof PBEParameterSpec))
        {
          throw new InvalidAlgorithmParameterException(decryptString(""));
        }
        PBEParameterSpec pbeSpec = (PBEParameterSpec)params;
        this.salt = pbeSpec.getSalt();
        this.iterationCount = pbeSpec.getIterationCount();
      }
      String algorithmName = decryptString("");
      // Each encoded byte becomes a char with its top bit cleared; for example 0xE1 and 0x61 both
      // become 0x61. The byte array is zeroed afterwards.
      char[] password = new char[encodedKey.length];
      for (int i = 0; i < password.length; i++) password[i] = ((char)(encodedKey[i] & 0x7F));
      Arrays.fill(encodedKey, (byte)0);
      // id 1 derives key material, id 2 derives the IV
      byte[] keyBytes = PKCS12KeyDerivation.deriveKey((byte)1, algorithmName, password, this.salt, this.iterationCount, 24);
      DESedeKey desedeKey = new DESedeKey(keyBytes);
      byte[] ivBytes = PKCS12KeyDerivation.deriveKey((byte)2, algorithmName, password, this.salt, this.iterationCount, 8);
      // The password chars are blanked only after both derivations have used them.
      Arrays.fill(password, ' ');
      // Eight bytes from offset 0, one DES block.
      IvParameterSpec ivSpec = new IvParameterSpec(ivBytes, 0, 8);
      this.cipher.engineInit(opmode, desedeKey, ivSpec, random);
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidKeyException(e.toString());
    }
  }
  
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // Null is accepted; any other name must equal one fixed value, ignoring case. Otherwise the
    // message is a fixed prefix followed by the rejected name.
    if ((mode != null) && (!mode.equalsIgnoreCase(decryptString("")))) {
      throw new NoSuchAlgorithmException(new StringBuffer(decryptString("")).append(mode).toString());
    }
  }
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if ((padding != null) && (!padding.equalsIgnoreCase(decryptString("")))) {
      throw new NoSuchPaddingException(new StringBuffer(decryptString("")).append(padding).toString());
    }
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] encodedKey = null;
    try {
      // The whole wrapped array is decrypted in one doFinal. Padding or length errors become an
      // InvalidKeyException with no message.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }
    Object unwrappedKey = null;
    // The type follows the Cipher constants: 3 secret, 1 public, 2 private. Any other value
    // returns null.
    switch (wrappedKeyType)
    {
    case 3:
      unwrappedKey = ConstructKeys.constructSecretKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case 1:
      unwrappedKey = ConstructKeys.constructPublicKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case 2:
      unwrappedKey = ConstructKeys.constructPrivateKey(encodedKey, wrappedKeyAlgorithm);
    }
    
    return (Key)unwrappedKey;
  }
  
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }
  
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try {
      byte[] encodedKey = key.getEncoded();
      // A key with a null or empty encoding cannot be wrapped.
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(decryptString(""));
      }
      wrapped = engineDoFinal(encodedKey, 0, encodedKey.length);
    } catch (BadPaddingException e) {
    }
    return wrapped;
  }
  
  /**
   * XORs each char with one of five fixed values chosen by its index mod 5, so chars 0, 5 and 10
   * share a value. Every name and message in the class goes through it.
   */
  private static String decryptString(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      switch (i % 5)
      {
      case 0:
        chars[i] = ((char)(chars[i] ^ 'e'));
        break;
      case 1:
        chars[i] = ((char)(chars[i] ^ '_'));
        break;
      case 2:
        chars[i] = ((char)(chars[i] ^ 0x1C));
        break;
      case 3:
        chars[i] = ((char)(chars[i] ^ 'L'));
        break;
      default:
        chars[i] = ((char)(chars[i] ^ 0x1D));
      }
    }
    return new String(chars);
  }
}
