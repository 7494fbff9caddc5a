/*
 * Implements a password-based cipher whose password key is turned into a 16-byte RC4 key by
 * PKCS12KeyDerivation, using a salt and iteration count, and which then hands all data processing
 * to an inner RC4 engine. The three engineInit overloads feed into the one that takes an
 * AlgorithmParameterSpec, and that is the only place the derivation happens and the salt and count
 * are set. Init must come before any update, final, wrap or unwrap call, because the inner cipher
 * is keyed only there. engineGetParameters reports the salt and count from the last init, so a
 * decrypting side can derive the same key.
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

/**
 * PBE_SHA1_128RC4 --
 *
 */

public final class PBEWithSHAAnd128BitRC4 extends CipherSpi
{
    /**
     * Set on each init, either to 8 fresh random bytes or to the salt from the supplied spec;
     * engineGetParameters reads it, so it has a value only after an init.
     */
    protected byte     salt[];
    /**
     * Only an init with a PBEParameterSpec changes this. An init without parameters reuses the
     * current value, which is 10 until a spec sets it.
     */
    protected int      iterationCount = 10;

    /**
     * Keyed in engineInit with the derived key; every update and final call passes straight
     * through to it.
     */
    protected RC4      cipher;

    /**
     * Static, so the spec class loaded by name in engineInit is looked up once and then shared by
     * all instances.
     */
    static Class       pbeSpecClass;

    public PBEWithSHAAnd128BitRC4()
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The verification check runs before the inner cipher is created, so an unverified class
        // fails with SecurityException and no instance is produced.
        IBMJCE.ensureVerified();
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(decryptString(""));

        cipher = new RC4();
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so engineInit can load the spec
     * class inside an expression.
     */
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
     * Fixed at 128 whatever key is passed, matching the 16-byte key derived in engineInit.
     */
    protected int engineGetKeySize(Key key)
    throws InvalidKeyException
   { return 128; }

    protected int engineGetOutputSize(int inputLen)
   { return cipher.engineGetOutputSize(inputLen); }

    /**
     * Wraps the current salt and count in a PBEParameterSpec and loads them into a
     * provider-specific AlgorithmParameters. A missing algorithm or provider, or a rejected spec,
     * comes out as an unchecked RuntimeException.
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
     * Converts the parameters to a PBEParameterSpec and forwards them. Null parameters become a
     * null spec, which the spec overload rejects for decrypt and unwrap.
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
        // Decryption needs the salt and count used to encrypt, so these modes are refused here
        // instead of generating a fresh random salt.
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
           // With a null spec, the overload below throws InvalidAlgorithmParameterException only
           // for the modes already excluded above, so any such exception is rethrown unchecked.
           throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params, SecureRandom sr)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
       // Encryption can pick its own salt, but decrypt and unwrap need the caller's spec to
       // rebuild the same key.
       if( ( opmode==Cipher.DECRYPT_MODE || opmode==Cipher.UNWRAP_MODE ) &&
           params==null )
       {
          throw new InvalidAlgorithmParameterException(decryptString(""));
       }

       try
       {
         // The key must be non-null, and its algorithm name, upper-cased, must start with a fixed
         // prefix. Any other key ends in InvalidKeyException.
         if( key!=null &&
             key.getAlgorithm().toUpperCase().startsWith(decryptString("")) )
         {
             if (params == null)
             {
               // This branch calls sr.nextBytes, so it needs a non-null SecureRandom.
               salt = new byte[8];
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

             byte[] keyBytes = key.getEncoded();
             byte type = 1;
             String passwd = decryptString("");
             char[] achars = new char[keyBytes.length];
             // Each password byte is masked to its low 7 bits, so 0xC1 becomes 0x41 ('A'). The
             // encoded bytes are then zeroed.
             for( int i=0 ; i < achars.length ; i ++ )
                achars[i] = (char) ( keyBytes[i] & 0x7f );
             Arrays.fill( keyBytes, (byte) 0 );

             final int KEY_LEN = 16;
             // Type 1 asks the derivation for key material. The 16 bytes give the 128 bits
             // reported by engineGetKeySize.
             byte[] derivedKey = PKCS12KeyDerivation.deriveKey(
               type, passwd, achars, salt, iterationCount, KEY_LEN);

             // The password characters are overwritten once derivation has used them.
             Arrays.fill( achars, ' ' );

             key = new RC4SecretKey(derivedKey);

             // RC4 takes no IV, so only the derived key and the random source are passed on.
             cipher.engineInit(opmode, key, sr);
          }
          else
          throw new InvalidKeyException(decryptString(""));
       }
       catch(NoSuchAlgorithmException e)
       {
         // The derivation's NoSuchAlgorithmException is reported as InvalidKeyException, one of
         // the exceptions this method declares.
         throw new InvalidKeyException(e.toString());
       }
    }

    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        // Every mode is rejected, including null.
        throw new NoSuchAlgorithmException(decryptString(""));
    }

    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
        // Every padding is rejected, including null.
        throw new NoSuchPaddingException(decryptString(""));
    }

    /**
     * Decrypts the whole wrapped array in one engineDoFinal call, so the cipher must already be
     * initialised for unwrapping. Decryption failures become an InvalidKeyException with no
     * message.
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
        // Any type other than these three constants leaves key null, and null is returned.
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
     * Encrypts the key's encoded form in one final call. Keys with no encoding, or an empty one,
     * are rejected before encryption.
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
     * XORs each character with one of five fixed characters, chosen by its index mod 5. The flag
     * switches between the bounds check and the XOR step, so the loop returns after the last
     * position. A one-character input starts with the flag false and is XORed at once.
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
                j = 'X';
                break;

            case 1:
                j = ',';
                break;

            case 2:
                j = '\004';
                break;

            case 3:
                j = '$';
                break;

            default:
                j = 'Z';
                break;
            }
            ac[pos] = (char)(ac[pos] ^ j);
            pos++;
            flag = true;
        } while(true);
    }
}
