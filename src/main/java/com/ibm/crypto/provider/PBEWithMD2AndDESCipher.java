/*
 * Implements a password-based cipher provider that turns a password key and an 8-byte salt into a
 * DES key and IV, then hands all block work to an inner DESCipher. Only initialization has logic
 * of its own. It accepts a PBEParameterSpec directly, pulls one out of AlgorithmParameters, or
 * draws a random salt. It records salt and iteration count in fields, hashes password plus salt
 * repeatedly, and keys the inner cipher with the result. Update, final, block size, IV and output
 * size calls simply delegate, so engineInit must run before them; wrap and unwrap reuse the same
 * delegated final step on encoded key bytes.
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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndDESCipher
extends CipherSpi
{

    /**
     * Resolves a class by name for the lazily filled paramSpecClass cache, turning the checked
     * ClassNotFoundException into an unchecked NoClassDefFoundError so the call can sit inside an
     * expression.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Refuses to build unless the provider reports this runtime class as trusted, throwing
     * SecurityException; otherwise creates the inner DES cipher that every delegating method below
     * relies on.
     */
    public PBEWithMD2AndDESCipher()
      throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        IBMJCE.ensureInitialized();
        if(!IBMJCE.isTrustedClass(((Object) (this)).getClass()))
            throw new SecurityException(decryptString(""));
        else
        {
            cipher = new DESCipher(decryptString(""), decryptString(""));
            return;
        }
    }

    /**
     * Reports a fixed 56 bits for every key without inspecting the argument.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        return 56;
    }

    /**
     * Finishes the operation on the inner cipher keyed by engineInit; padding and block-size
     * errors come straight from it.
     */
    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    /**
     * Returns the IV the inner cipher was given, which engineInit takes from bytes 8 through 15 of
     * the derived digest.
     */
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * Packages the salt and iteration count recorded by the last engineInit into an
     * AlgorithmParameters object, so a decrypting side can rebuild the same key; lookup or init
     * failures become unchecked RuntimeExceptions.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        Object unused = null;
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
        AlgorithmParameters algorithmparameters = null;
        try
        {
            algorithmparameters = AlgorithmParameters.getInstance(decryptString(""), decryptString(""));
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
            algorithmparameters.init(paramSpec);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException(decryptString(""));
        }
        return algorithmparameters;
    }

    /**
     * Extracts a PBEParameterSpec from the parameters and forwards to the spec-based engineInit;
     * null params forward a null spec, which that method accepts only for encrypt or wrap.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        Object paramSpec = null;
        if(params != null)
            try
            {
                // The spec class is resolved once and kept in the static field, so later calls
                // skip the lookup.
                paramSpec = (PBEParameterSpec)params.getParameterSpec(paramSpecClass != null ? paramSpecClass : (paramSpecClass = classForName(decryptString(""))));
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(decryptString(""));
            }
        engineInit(opmode, key, ((AlgorithmParameterSpec) (paramSpec)), random);
    }

    /**
     * Modes 2 and 4 are Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE; both need the sender's salt,
     * which a random source cannot supply, so they are rejected before delegating with a null
     * spec.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException
    {
        if(opmode == 2 || opmode == 4)
            throw new InvalidKeyException(decryptString(""));
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Derives the DES key and IV and keys the inner cipher. With the default 10 rounds, the
     * password bytes followed by the 8 salt bytes are hashed once and that digest is hashed nine
     * more times; the final digest supplies the key and, from offset 8, the 8-byte IV.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Decrypt and unwrap must be given the salt used when encrypting, so a null spec is
        // refused for those modes.
        if((opmode == 2 || opmode == 4) && paramSpec == null)
            throw new InvalidAlgorithmParameterException(decryptString(""));
        if(key == null || !key.getAlgorithm().toUpperCase().startsWith(decryptString("")))
            throw new InvalidKeyException(decryptString(""));
        try
        {
            // Without a spec a fresh random 8-byte salt is drawn and the iteration count keeps its
            // current value, 10 unless an earlier init changed it.
            if(paramSpec == null)
            {
                salt = new byte[8];
                random.nextBytes(salt);
            } else
            {
                if(!(paramSpec instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException(decryptString(""));
                salt = ((PBEParameterSpec)paramSpec).getSalt();
                // Only exactly 8 salt bytes pass; a 16-byte salt, for example, is rejected here.
                if(salt.length != 8)
                    throw new InvalidAlgorithmParameterException(decryptString(""));
                iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
            }
            // Key and IV come from hashing password and salt iterationCount times
            byte encoded[] = key.getEncoded();
            byte passwordAndSalt[] = new byte[encoded.length + salt.length];
            System.arraycopy(encoded, 0, passwordAndSalt, 0, encoded.length);
            // The encoded key array is wiped as soon as its bytes are merged with the salt.
            Arrays.fill(encoded, (byte)0);
            System.arraycopy(salt, 0, passwordAndSalt, encoded.length, salt.length);
            MessageDigest messagedigest = MessageDigest.getInstance(decryptString(""), decryptString(""));
            byte digest[] = passwordAndSalt;
            // Each round hashes the previous output; digest() also resets the MessageDigest for
            // the next round.
            for(int round = 0; round < iterationCount; round++)
            {
                messagedigest.update(digest);
                digest = messagedigest.digest();
            }

            // The combined password-and-salt buffer is cleared once hashing is done.
            Arrays.fill(passwordAndSalt, (byte)0);
            DESKey deskey = new DESKey(digest);
            // IvParameterSpec reads digest bytes 8 to 15, so the digest must be at least 16 bytes
            // long or this constructor throws IllegalArgumentException.
            IvParameterSpec ivparameterspec = new IvParameterSpec(digest, 8, 8);
            cipher.engineInit(opmode, deskey, ivparameterspec, random);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineSetMode(String mode)
      throws NoSuchAlgorithmException
    {
        // A null mode or the single supported name, compared ignoring case, passes; any other name
        // is reported in a NoSuchAlgorithmException.
        if(mode != null && !mode.equalsIgnoreCase(decryptString("")))
            throw new NoSuchAlgorithmException((new StringBuffer(decryptString(""))).append(mode).toString());
        else
            return;
    }

    protected void engineSetPadding(String padding)
      throws NoSuchPaddingException
    {
        // Padding follows the same rule as mode: null or the one supported name, ignoring case,
        // else NoSuchPaddingException.
        if(padding != null && !padding.equalsIgnoreCase(decryptString("")))
            throw new NoSuchPaddingException((new StringBuffer(decryptString(""))).append(padding).toString());
        else
            return;
    }

    /**
     * Decrypts the wrapped bytes with the inner cipher, turning padding or block-size failures
     * into InvalidKeyException, then rebuilds a key by type: 3, 2 and 1 match Cipher.SECRET_KEY,
     * PRIVATE_KEY and PUBLIC_KEY; any other type leaves the result null.
     */
    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException
    {
        Object result = null;
        byte encodedKey[] = null;
        try
        {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }
        switch(wrappedKeyType)
        {
        case 3: // '\003'
            result = ConstructKeys.constructSecretKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case 2: // '\002'
            result = ConstructKeys.constructPrivateKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case 1: // '\001'
            result = ConstructKeys.constructPublicKey(encodedKey, wrappedKeyAlgorithm);
            break;
        }
        return ((Key) (result));
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
      throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Encrypts the key's encoded form in one final call; a key with null or empty encoding is
     * rejected. If a BadPaddingException is thrown, wrapped stays null and null is returned.
     */
    protected byte[] engineWrap(Key key)
      throws IllegalBlockSizeException, InvalidKeyException
    {
        byte wrapped[] = null;
        try
        {
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(decryptString(""));
            else
                wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        return wrapped;
    }

    // XORs each character with a repeating five-character mask
    private static String decryptString(String s)
    {
        // Each character at index i is XORed with the mask picked by i % 5; index 7, for example,
        // uses the third mask. Running the method twice on the same text restores it.
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        // The checkEnd flag alternates: when true it returns the result once index reaches length,
        // otherwise it clears itself; when false one character is transformed and the flag is set
        // again.
        for(boolean checkEnd = length > 1;;)
        {
            if(checkEnd)
            {
                if(index < length)
                {
                    checkEnd = false;
                    continue;
                }
                return new String(chars);
            }
            checkEnd = true;
            char buffer[] = chars;
            int pos = index;
            do
            {
                char ch = buffer[pos];
                char mask;
                switch(index % 5)
                {
                case 0: // '\0'
                    mask = '4';
                    break;

                case 1: // '\001'
                    mask = '0';
                    break;

                case 2: // '\002'
                    mask = 'G';
                    break;

                case 3: // '\003'
                    mask = '3';
                    break;

                default:
                    mask = 'l';
                    break;
                }
                buffer[pos] = (char)(ch ^ mask);
                index++;
                // For non-empty input this exits after one character, so each outer pass advances
                // index by exactly one.
                if(length != 0)
                    break;
                buffer = chars;
                pos = length;
            } while(true);
        }
    }

    /**
     * Inner DES cipher created in the constructor; every data method delegates to it.
     */
    protected DESCipher cipher;
    /**
     * Salt from the last engineInit, taken from the caller's spec or randomly generated;
     * engineGetParameters reports it.
     */
    protected byte salt[];
    /**
     * Hash rounds for key derivation; stays 10 until a spec supplies another count.
     */
    protected int iterationCount = 10;
    /**
     * Lazily resolved class used to extract a PBEParameterSpec, shared by all instances.
     */
    static Class paramSpecClass;
}
