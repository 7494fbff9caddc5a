/*
 * Implements a password-based cipher that derives a two-key triple-DES key and an 8-byte IV from a
 * password key, a salt and an iteration count, then passes all data processing to an inner DESede
 * engine. The constructor fixes the inner engine's mode and padding. Every engineInit overload
 * ends in the spec overload, which chooses the salt, runs the derivation twice and keys the inner
 * cipher. Init must precede update, final, wrap and unwrap. engineGetParameters exposes the salt
 * and count, which are enough for a decrypting side to rebuild both key and IV.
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi
{
    /**
     * Twenty fresh random bytes when init gets no spec, otherwise the spec's salt.
     * engineGetParameters reads this, so it has a value only after an init.
     */
    protected byte     salt[];
    /**
     * Changed only by an init with a PBEParameterSpec; it starts at 10 and otherwise keeps the
     * last value set.
     */
    protected int      iterationCount = 10;

    /**
     * Receives every update and final call once engineInit has given it the derived key and IV.
     */
    protected DESedeCipher cipher;

    /**
     * Cached across instances after the first name lookup in engineInit.
     */
    static Class       pbeSpecClass;

    public PBEWithSHAAnd2KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The class must pass verification before the inner cipher exists; otherwise construction
        // throws SecurityException.
        IBMJCE.ensureVerified();
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(decryptString(""));

        cipher = new DESedeCipher();

        // Mode and padding are set on the inner engine once, here. This class's engineSetMode and
        // engineSetPadding only validate names and never reach the inner engine.
        cipher.engineSetMode(decryptString(""));
        cipher.engineSetPadding(decryptString(""));
    }

    static Class classForName(String className)
    {
        try
        {
           return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen)
    throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inOffset, inLen); 
    }

    protected int engineDoFinal(byte[] input, int inOffset, int inLen,
                                byte[] output, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inOffset, inLen, output, outOffset);
    }

    protected int engineGetBlockSize()
   { return cipher.engineGetBlockSize(); }

    protected byte[] engineGetIV()
   { return cipher.engineGetIV(); }

    /**
     * Reports 168 for any key passed.
     */
    protected int engineGetKeySize(Key key)
    throws InvalidKeyException
   { return 168; }

    protected int engineGetOutputSize(int inputLen)
   { return cipher.engineGetOutputSize(inputLen); }

    /**
     * Packages the current salt and count as provider-specific parameters. Lookup or spec failures
     * come out as unchecked RuntimeException.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null;
        PBEParameterSpec aparams = new PBEParameterSpec(salt, iterationCount);

        try
        {
            params = AlgorithmParameters.getInstance(
              decryptString(""), decryptString(""));
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(decryptString(""));
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(decryptString(""));
        }
        try
        {
            params.init(aparams);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException(decryptString(""));
        }

        return params;
    }

    /**
     * Turns the parameters into a PBEParameterSpec and forwards them; null parameters become a
     * null spec.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
      SecureRandom sr)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec aparams = null;
        if( params!=null )
           try
           {
              Class paramsSpecClass =
                pbeSpecClass!=null ? pbeSpecClass : (pbeSpecClass = classForName(decryptString("")));
              aparams = (PBEParameterSpec)
                params.getParameterSpec( paramsSpecClass );
            }
           catch(InvalidParameterSpecException e)
           {
              throw new InvalidAlgorithmParameterException(decryptString(""));
           }
        engineInit(opmode, key, aparams, sr);
    }

    protected void engineInit(int opmode, Key key, SecureRandom sr)
    throws InvalidKeyException
    {
        // Without parameters there is no salt or count to match the encrypting side, so decrypt
        // and unwrap are refused.
        if( opmode==Cipher.DECRYPT_MODE || opmode==Cipher.UNWRAP_MODE )
        {
           throw new InvalidKeyException(decryptString(""));
        }
        try
        {
           engineInit(opmode, key, (AlgorithmParameterSpec) null, sr);
        }
        catch(InvalidAlgorithmParameterException e)
        {
           // The spec overload's InvalidAlgorithmParameterException is rethrown unchecked, because
           // this overload declares only InvalidKeyException.
           throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params, SecureRandom sr)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
       // Decryption must receive the salt and count used to encrypt, or the derived key and IV
       // would not match.
       if( opmode==Cipher.DECRYPT_MODE && params==null )
       {
          throw new InvalidAlgorithmParameterException(decryptString(""));
       }

       try
       {
       // Only a non-null key whose upper-cased algorithm name starts with a fixed prefix goes on
       // to derivation.
       if( key!=null &&
           key.getAlgorithm().toUpperCase().startsWith(decryptString("")) )
       {

          // The encoded password is read here and zeroed once it has been copied into characters.
          byte keyBytes[] = key.getEncoded();

          if (params == null)
          {
             salt = new byte[20];
             // Needs a non-null SecureRandom when no spec is given.
             sr.nextBytes(salt);
          }
          else
          if (params instanceof PBEParameterSpec)
          {
             salt = ((PBEParameterSpec)params).getSalt();
             iterationCount = ((PBEParameterSpec)params).getIterationCount();
          }
          else
             throw new InvalidAlgorithmParameterException(decryptString(""));

          // Type 1 selects key material for the derivation, and passwd is a fixed string passed
          // with the password characters.
          byte type = 1;
          String passwd = decryptString("");
          char[] achars = new char[keyBytes.length];
          // Each byte keeps only its low 7 bits; for example 0x9A becomes 0x1A.
          for( int i=0 ; i < achars.length ; i ++ )
             achars[i] = (char) ( keyBytes[i] & 0x7f );
          Arrays.fill( keyBytes, (byte) 0 );
             
          // 3DES needs 16 bytes for the key.
          byte[] derivedKeyBytes = new byte[16];
          // The 16-byte array only supplies its length, because the call returns a new array that
          // replaces it.
          derivedKeyBytes = PKCS12KeyDerivation.deriveKey(
            type, passwd, achars, salt, iterationCount, 
            derivedKeyBytes.length);

          // Create the correct size of keybytes for DESede key.
          keyBytes = new byte[24];

          // Copy the first 16 bytes of derivedKeyBytes into keyBytes, then 
          // copy the first 8 bytes of derivedKeyBytes into the last 8 bytes of keyBytes.
          System.arraycopy( derivedKeyBytes, 0, keyBytes, 0, 16 );
          // Derived bytes 0 to 15 fill positions 0 to 15, and bytes 0 to 7 fill positions 16 to
          // 23, so the third 8-byte DES key equals the first.
          System.arraycopy( derivedKeyBytes, 0, keyBytes, 16, 8 );

          // The 24-byte array becomes the DESede key passed to the inner cipher.
          key = new DESedeKey(keyBytes);

          // Derive the IV.
          byte ivBytes[] = PKCS12KeyDerivation.deriveKey(
            (byte)2, passwd, achars, salt, iterationCount, 8);

          // The clearing comes after the IV derivation, because that derivation (type 2) still
          // reads achars. Clearing earlier would derive the IV from spaces.
          Arrays.fill( achars, ' ' );

          // Only the first 8 derived bytes are used, matching the DES block size.
          IvParameterSpec iv = 
            new IvParameterSpec(ivBytes, 0, 8); //TripleDES has 8 byte IV
          
          // Key and IV come from the same salt and count, so a decrypting side needs only the PBE
          // spec and not a separate IV.
          cipher.engineInit(opmode, key, iv, sr);
       }
       else
       throw new InvalidKeyException(decryptString(""));
       }
       catch(NoSuchAlgorithmException e)
       {
         // The derivation's NoSuchAlgorithmException is reported as InvalidKeyException.
         throw new InvalidKeyException(e.toString());
       }
    }

    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        // A null name, or one that matches the fixed mode ignoring case, is accepted as a no-op.
        // Any other name throws with that name appended.
        if( mode!=null && !mode.equalsIgnoreCase(decryptString("")) )
        {
           throw new NoSuchAlgorithmException(decryptString("")+mode);
        }
    }

    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
        // A null name, or one that matches the fixed padding ignoring case, does nothing; any
        // other name throws with the name appended.
        if( padding!=null &&
            !padding.equalsIgnoreCase(decryptString("")) )
        {
           throw new NoSuchPaddingException(decryptString("")+padding);
        }
    }

    /**
     * Decrypts the wrapped array in one final call on an already initialised cipher. Padding or
     * block-size failures become an InvalidKeyException with no message.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte keyBytes[] = null;
        try
        {
           keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
           throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
           throw new InvalidKeyException();
        }
        // A type other than these three constants returns null.
        switch( wrappedKeyType )
        {
        case Cipher.SECRET_KEY:
          key = ConstructKeys.constructSecretKey(keyBytes,
                                                 wrappedKeyAlgorithm);
          break;
        case Cipher.PRIVATE_KEY:
          key = ConstructKeys.constructPrivateKey(keyBytes,
                                                  wrappedKeyAlgorithm);
          break;
        case Cipher.PUBLIC_KEY:
          key = ConstructKeys.constructPublicKey(keyBytes,
                                                 wrappedKeyAlgorithm);
          break;
        }

        return key;
    }

    protected byte[] engineUpdate(byte[] input, int inOffset, int inLen)
    {
        return cipher.engineUpdate(input, inOffset, inLen);
    }

    protected int engineUpdate(byte[] input, int inOffset, int inLen,
                               byte[] output, int outOffset)
    throws ShortBufferException
    {
        return cipher.engineUpdate(input, inOffset, inLen, output, outOffset);
    }

    /**
     * The key's encoding is encrypted in one final call. A key with a null or empty encoding
     * throws InvalidKeyException before any encryption.
     */
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] result = null;

        try
        {
           byte[] wrappedKey = key.getEncoded();
           if( wrappedKey==null || wrappedKey.length==0)
              throw new InvalidKeyException(decryptString(""));

           result = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
           // This cannot really happen.
        }
        return result;
    }

    /**
     * XORs each character with one of five fixed characters, chosen by index mod 5. The flag
     * alternates between the bounds check and the XOR, so the loop returns once every position has
     * been processed.
     */
    private static String decryptString(String data)
    {
        char ac[] = data.toCharArray();
        boolean flag = ac.length > 1;
        int pos = 0;
        do
        {
            if(flag)
            {
                if(pos >= ac.length)
                    return new String(ac);
                flag = false;
                continue;
            }
            char j;
            switch(pos % 5)
            {
            case 0:
                j = '>';
                break;

            case 1:
                j = '4';
                break;

            case 2:
                j = '4';
                break;

            case 3:
                j = '\\';
                break;

            default:
                j = '\025';
                break;
            }
            ac[pos] = (char)(ac[pos] ^ j);
            pos++;
            flag = true;
        } while(true);
    }
}
