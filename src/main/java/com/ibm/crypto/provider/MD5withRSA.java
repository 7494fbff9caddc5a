/*
 * Implements an RSA Signature engine that hashes the message with a MessageDigest fetched in the
 * constructor. engineInitSign or engineInitVerify stores the needed key components and resets the
 * digest, then engineUpdate feeds data into it. engineSign and engineVerify finish the hash and
 * delegate the RSA step to RSASignature, signing with a DER-encoded algorithm identifier prepared
 * once per class. An init call must precede sign or verify, since both read fields only the init
 * methods set.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

/******************************************************************************
 *
 * Implementation of MD5withRSA signature scheme.
 *
 ******************************************************************************
 */


public final
class MD5withRSA extends Signature

{

    /*!*************************************************************************
     * Public
     **************************************************************************
     */


    public MD5withRSA ()
    {
        // The name given to Signature is what getAlgorithm later reports.
        super (unscramble (""));

        try
        {
            // The digest's provider is chosen by whether a particular provider is installed at
            // construction time.
            if (Security.getProvider (unscramble ("")) == null)
            {
                digest = MessageDigest.getInstance (unscramble (""), unscramble (""));
            }
            else
            {
                digest = MessageDigest.getInstance (unscramble (""), unscramble (""));
            }
        }
        catch (NoSuchAlgorithmException ex)
        {
            // Lookup failures are rethrown unchecked, keeping only the original message.
            throw new RuntimeException (ex.getMessage ());
        }
        catch (NoSuchProviderException ex)
        {
            throw new RuntimeException (ex.getMessage ());
        }
    }


    protected
    Object engineGetParameter (String param)
    {
        // Parameters are not supported; every query returns null.
        return null;
    }


    protected
    void engineInitSign (PrivateKey key)

        throws InvalidKeyException

    {
        // RSAPrivateCrtKey extends RSAPrivateKey, so it must be tested first or CRT keys would
        // take the plain branch.
        if (key instanceof java.security.interfaces.RSAPrivateCrtKey)
        {
            java.security.interfaces.RSAPrivateCrtKey rsaKey;

            rsaKey = (java.security.interfaces.RSAPrivateCrtKey) key;

            useCrt          = true;
            modulus         = rsaKey.getModulus ();
            publicExponent  = rsaKey.getPublicExponent ();
            primeP          = rsaKey.getPrimeP ();
            primeQ          = rsaKey.getPrimeQ ();
            primeExponentP  = rsaKey.getPrimeExponentP ();
            primeExponentQ  = rsaKey.getPrimeExponentQ ();
            crtCoefficient  = rsaKey.getCrtCoefficient ();
            privateExponent = rsaKey.getPrivateExponent ();

            // Resetting discards data fed before this init, so a reused instance hashes only new
            // input.
            digest.reset ();
        }
        else
            if (key instanceof java.security.interfaces.RSAPrivateKey)
        {
            java.security.interfaces.RSAPrivateKey rsaKey;
            rsaKey = (java.security.interfaces.RSAPrivateKey) key;

            // CRT fields from an earlier init are left in place, but signing ignores them while
            // useCrt is false.
            useCrt          = false;
            modulus         = rsaKey.getModulus ();
            privateExponent = rsaKey.getPrivateExponent ();

            digest.reset ();
        }
        else
        {
            // Any other key type is rejected, and the message includes the key's toString.
            throw new InvalidKeyException (unscramble ("") + key);
        }
    }


    protected
    void engineInitVerify (PublicKey key)

        throws InvalidKeyException

    {
        if (key instanceof java.security.interfaces.RSAPublicKey)
        {
            java.security.interfaces.RSAPublicKey rsaKey;

            rsaKey = (java.security.interfaces.RSAPublicKey) key;

            // Only the modulus and public exponent are needed to verify; useCrt is left unchanged
            // because verification does not read it.
            modulus = rsaKey.getModulus ();
            publicExponent = rsaKey.getPublicExponent ();

            digest.reset ();
        }
        else
        {
            throw new InvalidKeyException (unscramble ("") + key);
        }
    }


    protected
    void engineSetParameter (String param, Object value)
    {
    }


    protected
    byte [] engineSign ()

        throws SignatureException

    {
        // Finishing the digest also resets it, so each signature covers only data fed since the
        // last init, sign or verify.
        byte [] hash = digest.digest ();

        if (useCrt)
        {
            return RSASignature.sign (modulus,
                                       publicExponent,
                                       privateExponent,
                                       primeP,
                                       primeQ,
                                       primeExponentP,
                                       primeExponentQ,
                                       crtCoefficient,
                                       hash,
                                       0,
                                       hash.length,
                                       algorithmIdBytes);
        }

        // The plain path passes the modulus and private exponent as BigInteger.toByteArray output,
        // which may begin with a zero sign byte.
        return RSASignature.sign (new byte [][]{modulus.toByteArray (), privateExponent.toByteArray ()},
                                              hash,
                                              0,
                                              hash.length,
                                              algorithmIdBytes);
    }


    protected
    void engineUpdate (byte byte_)
    {
        digest.update (byte_);
    }


    protected
    void engineUpdate (byte [] buffer, int offset, int len)
    {
        digest.update (buffer, offset, len);
    }


    protected
    boolean engineVerify (byte [] signature)

        throws SignatureException

    {
        // Same two-array layout as non-CRT signing: modulus first, then the public exponent.
        byte [][] keyBlock = {modulus.toByteArray (), publicExponent.toByteArray ()};
        byte []   hash     = digest.digest ();

        return RSASignature.verify (keyBlock,
                                   hash,
                                   0,
                                   hash.length,
                                   signature,
                                   0,
                                   signature.length,
                                   true);
    }


    /*!*************************************************************************
     * Attributes
     **************************************************************************
     */

    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    private boolean useCrt;

    private  MessageDigest digest;

    /**
     * DER-encoded algorithm identifier shared by every instance, set once by the static block.
     */
    private static byte [] algorithmIdBytes;

    /**
     * Its position above the static block means Java initializes it before the block runs.
     */
    private static String algorithmName = unscramble ("");



    /*!*************************************************************************
     * Methods
     **************************************************************************
     */

    // xors every character with a five-value repeating key; the first
    // character is always processed
    private static
    String unscramble (String s)
    {
        char carr [] = s.toCharArray ();
        int clen = carr.length;
        int i = 0;

        do
        {
            // The character at index 8 is xored with the value for 8 % 5 = 3; applying the method
            // again undoes it.
            carr [i] ^= ((i % 5 == 0) ? '@' :
                         (i % 5 == 1) ? 'Q' :
                         (i % 5 == 2) ? (char) 0x18 :
                         (i % 5 == 3) ? (char) 0x16 : 0x1e);
            i++;
        }
        while (i < clen);

        return new String (carr);
    }

    static {
        try
        {
            // Resolves the identifier from algorithmName and DER-encodes it; an exception at any
            // step is discarded, leaving algorithmIdBytes null.
            AlgorithmId algid = AlgorithmId.getAlgorithmId (algorithmName);
            DerOutputStream stream = new DerOutputStream ();

            algid.encode (stream);
            algorithmIdBytes = ((ByteArrayOutputStream) stream).toByteArray ();
        }
        catch (Exception ex)
        {
        }
    }
}
