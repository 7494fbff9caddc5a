/*
 * Implements a password-based cipher that turns a password key and an 8-byte salt into a 24-byte
 * DESede key and an 8-byte IV, then passes the data work to an inner DESedeCipher. All three
 * engineInit overloads end in the AlgorithmParameterSpec version, which derives the key and
 * initialises the inner cipher. Update, doFinal, wrap and unwrap therefore depend on an earlier
 * init. The salt and iteration count from the last init stay in fields, so engineGetParameters can
 * report them for a decrypting side to rebuild the same key.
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

public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi
{

    /**
     * Inner cipher that does all block work; its mode and padding are set once in the constructor,
     * and it is rekeyed on every init.
     */
    protected DESedeCipher desEdeCipher;
    /**
     * Starts at 10; a supplied PBEParameterSpec overwrites it, and the value carries over to later
     * inits that generate their own salt.
     */
    protected int iterationCount = 10;
    /**
     * Set only by engineInit, either to 8 fresh random bytes or to the spec's salt; it is null
     * before the first init.
     */
    protected byte salt[];
    /**
     * Cache, filled on first use, of the Class passed to getParameterSpec in the
     * AlgorithmParameters overload.
     */
    static Class paramSpecClass;

    public PBEWithSHA1AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Provider setup and a class check run first; a class the provider does not accept gets a
        // SecurityException and no inner cipher.
        IBMJCE.initialize();
        if(!IBMJCE.isProviderClass(getClass()))
            throw new SecurityException(decodeString(""));
        desEdeCipher = new DESedeCipher();
        desEdeCipher.engineSetMode(decodeString(""));
        desEdeCipher.engineSetPadding(decodeString(""));
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers have no checked
     * exception to handle.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    protected byte[] engineDoFinal(byte abyte0[], int i, int j)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return desEdeCipher.engineDoFinal(abyte0, i, j);
    }

    protected int engineDoFinal(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return desEdeCipher.engineDoFinal(abyte0, i, j, abyte1, k);
    }

    protected int engineGetBlockSize()
    {
        return desEdeCipher.engineGetBlockSize();
    }

    protected byte[] engineGetIV()
    {
        return desEdeCipher.engineGetIV();
    }

    /**
     * Returns 168 for any key: three DES keys of 56 effective bits each, built from the 24 derived
     * bytes.
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        return 168;
    }

    protected int engineGetOutputSize(int i)
    {
        return desEdeCipher.engineGetOutputSize(i);
    }

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters algorithmparameters = null;
        // Rebuilds the spec from the fields the last engineInit set, so the reported salt and
        // count match the derived key.
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            // Lookup failures are rethrown unchecked because this method declares no checked
            // exceptions.
            algorithmparameters = AlgorithmParameters.getInstance(decodeString(""), decodeString(""));
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw new RuntimeException(decodeString(""));
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new RuntimeException(decodeString(""));
        }
        try
        {
            algorithmparameters.init(pbeparameterspec);
        }
        catch(InvalidParameterSpecException invalidparameterspecexception)
        {
            throw new RuntimeException(decodeString(""));
        }
        return algorithmparameters;
    }

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeparameterspec = null;
        if(algorithmparameters != null)
            try
            {
                // The extracted spec, or null when no parameters were given, goes to the spec
                // overload, which does all checks and the derivation.
                pbeparameterspec = (PBEParameterSpec)algorithmparameters.getParameterSpec(paramSpecClass != null ? paramSpecClass : (paramSpecClass = classForName(decodeString(""))));
            }
            catch(InvalidParameterSpecException invalidparameterspecexception)
            {
                throw new InvalidAlgorithmParameterException(decodeString(""));
            }
        engineInit(i, key, pbeparameterspec, securerandom);
    }

    protected void engineInit(int i, Key key, SecureRandom securerandom)
        throws InvalidKeyException
    {
        // Modes 2 and 4 are Cipher.DECRYPT_MODE and UNWRAP_MODE; without parameters the salt would
        // be random and the key could not match the encrypting side.
        if(i == 2 || i == 4)
            throw new InvalidKeyException(decodeString(""));
        try
        {
            engineInit(i, key, (AlgorithmParameterSpec)null, securerandom);
        }
        catch(InvalidAlgorithmParameterException invalidalgorithmparameterexception)
        {
            // The spec overload declares InvalidAlgorithmParameterException, but this overload may
            // only throw InvalidKeyException, so that exception is rethrown unchecked.
            throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Only DECRYPT_MODE is refused here for a null spec; UNWRAP_MODE with a null spec goes on
        // and gets a random salt.
        if(i == 2 && algorithmparameterspec == null)
            throw new InvalidAlgorithmParameterException(decodeString(""));
        try
        {
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(decodeString("")))
                throw new InvalidKeyException(decodeString(""));
            byte abyte0[] = key.getEncoded();
            // No spec means 8 random salt bytes from the caller's SecureRandom, used with the
            // current iterationCount.
            if(algorithmparameterspec == null)
            {
                salt = new byte[8];
                securerandom.nextBytes(salt);
            } else
            {
                if(!(algorithmparameterspec instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException(decodeString(""));
                salt = ((PBEParameterSpec)algorithmparameterspec).getSalt();
                // A supplied salt must be exactly 8 bytes, because derivation splits it into two
                // 4-byte halves.
                if(salt.length != 8)
                    throw new InvalidAlgorithmParameterException(decodeString(""));
                iterationCount = ((PBEParameterSpec)algorithmparameterspec).getIterationCount();
            }
            MessageDigest messagedigest = MessageDigest.getInstance(decodeString(""), decodeString(""));
            int l = 0;
            // Counts matching bytes between salt[0..3] and salt[4..7]; l reaches 4 only when both
            // halves are identical.
            for(l = 0; l < 4 && salt[l] == salt[l + 4]; l++);
            // Both salt halves are equal: scramble the first half
            if(l == 4)
            {
                // With a first half of a,b,c,d the two passes give d,b,a,d and then d,a,b,d; the
                // result is written back into the salt field, so engineGetParameters reports the
                // changed salt.
                for(int k = 0; k < 2; k++)
                {
                    byte byte0 = salt[k];
                    salt[k] = salt[3 - k];
                    salt[2] = byte0;
                }

            }
            byte byte1[] = null;
            IvParameterSpec ivparameterspec = null;
            // Pass 0 hashes the first salt half and pass 1 the second; each pass replaces its
            // buffer with digest(buffer, password) iterationCount times.
            for(int j = 0; j < 2; j++)
            {
                byte byte2[] = new byte[salt.length / 2];
                System.arraycopy(salt, j * (salt.length / 2), byte2, 0, byte2.length);
                // An iterationCount of 0 or less leaves the 4-byte half unhashed, and the 16-byte
                // copy below then throws IndexOutOfBoundsException.
                for(int i1 = 0; i1 < iterationCount; i1++)
                {
                    messagedigest.update(byte2);
                    messagedigest.update(abyte0);
                    byte2 = messagedigest.digest();
                }

                // The digest must be at least 16 bytes: pass 0 supplies key bytes 0-15, and pass 1
                // supplies key bytes 16-23 from its first 8 bytes and the IV from its bytes 8-15.
                if(j == 0)
                {
                    byte1 = new byte[24];
                    System.arraycopy(byte2, 0, byte1, 0, 16);
                } else
                {
                    System.arraycopy(byte2, 0, byte1, 16, 8);
                    ivparameterspec = new IvParameterSpec(byte2, 8, 8);
                }
            }

            // The password's encoded bytes are wiped once both passes have used them.
            Arrays.fill(abyte0, (byte)0);
            DESedeKey desedekey = new DESedeKey(byte1);
            desEdeCipher.engineInit(i, desedekey, ivparameterspec, securerandom);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new RuntimeException(nosuchproviderexception.getMessage());
        }
    }

    protected void engineSetMode(String s)
        throws NoSuchAlgorithmException
    {
        // Accepts null or one fixed name, ignoring case, and stores nothing, since the inner
        // cipher's mode is set in the constructor; any other name throws with that name appended.
        if(s != null && !s.equalsIgnoreCase(decodeString("")))
            throw new NoSuchAlgorithmException(new StringBuffer(decodeString("")).append(s).toString());
        else
            return;
    }

    protected void engineSetPadding(String s)
        throws NoSuchPaddingException
    {
        // Same rule as engineSetMode, applied to padding names.
        if(s != null && !s.equalsIgnoreCase(decodeString("")))
            throw new NoSuchPaddingException(new StringBuffer(decodeString("")).append(s).toString());
        else
            return;
    }

    protected Key engineUnwrap(byte abyte0[], String s, int i)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte abyte1[] = null;
        try
        {
            // Decrypts the whole wrapped blob in one call; padding or length failures become a
            // bare InvalidKeyException.
            abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
        }
        catch(BadPaddingException badpaddingexception)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException illegalblocksizeexception)
        {
            throw new InvalidKeyException();
        }
        // Codes 3, 1 and 2 are Cipher.SECRET_KEY, PUBLIC_KEY and PRIVATE_KEY; any other code
        // returns null.
        switch(i)
        {
        case 3: // '\003'
            key = ConstructKeys.constructSecretKey(abyte1, s);
            break;

        case 1: // '\001'
            key = ConstructKeys.constructPublicKey(abyte1, s);
            break;

        case 2: // '\002'
            key = ConstructKeys.constructPrivateKey(abyte1, s);
            break;

        default:
            break;
        }
        return key;
    }

    protected byte[] engineUpdate(byte abyte0[], int i, int j)
    {
        return desEdeCipher.engineUpdate(abyte0, i, j);
    }

    protected int engineUpdate(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws ShortBufferException
    {
        return desEdeCipher.engineUpdate(abyte0, i, j, abyte1, k);
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte abyte0[] = null;
        try
        {
            byte abyte1[] = key.getEncoded();
            // A key without an encoding is refused before anything is encrypted.
            if(abyte1 == null || abyte1.length == 0)
                throw new InvalidKeyException(decodeString(""));
            // A BadPaddingException from this call is swallowed, and the method then returns null.
            abyte0 = engineDoFinal(abyte1, 0, abyte1.length);
        }
        catch(BadPaddingException badpaddingexception) { }
        return abyte0;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = ac.length;
        int i = 0;
        // byte0 is a two-state flag: 0 transforms the character at i and advances, and 1 checks
        // whether i has reached the end; alternating the two XORs each character once.
        byte byte0 = j > 1 ? (byte)1 : 0;
        do
        {
            if(byte0 == 0)
            {
                char ac1[] = ac;
                int i1 = i;
                do
                {
                    char c1 = ac1[i1];
                    char c;
                    // The key position cycles with i, so character 5 uses the same key value as
                    // character 0.
                    switch(i % 5)
                    {
                    case 0: // '\0'
                        c = '*';
                        break;

                    case 1: // '\001'
                        c = '\r';
                        break;

                    case 2: // '\002'
                        c = 'B';
                        break;

                    case 3: // '\003'
                        c = '3';
                        break;

                    default:
                        c = 'Z';
                        break;
                    }
                    ac1[i1] = (char)(c1 ^ c);
                    i++;
                    if(j != 0)
                    {
                        byte0 = 1;
                        break;
                    }
                    ac1 = ac;
                    i1 = j;
                } while(true);
            } else
            {
                if(i >= j)
                    break;
                byte0 = 0;
            }
        } while(true);
        return new String(ac);
    }
}
