/*
 * Implements a java.security.Signature that hashes the data given to update with a MessageDigest
 * and then signs or verifies that hash with RSA through RSASignature. engineInitSign or
 * engineInitVerify runs first: each copies the key's BigInteger components into fields and resets
 * the digest. engineSign or engineVerify then finishes the digest and passes the hash to
 * RSASignature together with those components. The DER encoding of the algorithm identifier is
 * built once for the class in the static initializer and is shared by every signing call.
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
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class SHA1withRSA
extends Signature {
    /**
     * Modulus of the current key; both init methods set it, and both signing paths and
     * verification read it.
     */
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    /**
     * This field and the next four are CRT components; they are set only from an RSAPrivateCrtKey
     * and read only by the CRT signing path.
     */
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    /**
     * True after a CRT private key was loaded, and engineSign uses it to choose signWithCrt over
     * the plain-exponent path. engineInitVerify leaves it unchanged.
     */
    private boolean isCrtKey;
    private int reserved;
    /**
     * Accumulates the data between init and sign or verify; the digest() call in those methods
     * also resets it for the next message.
     */
    private MessageDigest digest;
    /**
     * DER-encoded algorithm identifier, computed once in the static block and passed to every
     * signing call; it stays null if encoding threw.
     */
    private static byte[] encodedAlgorithmId;
    private static String algorithmName;

    /**
     * The digest comes from one of two providers, chosen by whether Security.getProvider finds a
     * named provider installed. A failing getInstance surfaces as one of the declared exceptions.
     */
    public SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        super(unscramble(""));
        if (Security.getProvider(unscramble("")) == null) {
            this.digest = MessageDigest.getInstance(unscramble(""), unscramble(""));
        } else {
            this.digest = MessageDigest.getInstance(unscramble(""), unscramble(""));
        }
    }

    /**
     * No parameters are supported, so every name yields null.
     */
    protected Object engineGetParameter(String param) {
        return null;
    }

    /**
     * The CRT test must come before the plain RSAPrivateKey test because RSAPrivateCrtKey extends
     * RSAPrivateKey. In the reverse order, CRT keys would be handled as plain keys and never reach
     * signWithCrt.
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)privateKey;
            this.isCrtKey = true;
            this.modulus = crtKey.getModulus();
            this.publicExponent = crtKey.getPublicExponent();
            this.primeP = crtKey.getPrimeP();
            this.primeQ = crtKey.getPrimeQ();
            this.primeExponentP = crtKey.getPrimeExponentP();
            this.primeExponentQ = crtKey.getPrimeExponentQ();
            this.crtCoefficient = crtKey.getCrtCoefficient();
            this.privateExponent = crtKey.getPrivateExponent();
            // Resetting drops any data fed before this init, so the signature covers only bytes
            // supplied afterwards.
            this.digest.reset();
        } else if (privateKey instanceof RSAPrivateKey) {
            RSAPrivateKey rsaKey = (RSAPrivateKey)privateKey;
            this.isCrtKey = false;
            this.modulus = rsaKey.getModulus();
            this.privateExponent = rsaKey.getPrivateExponent();
            this.digest.reset();
        } else {
            // Any other key type, including null, is rejected with the key's string form appended
            // to the message.
            throw new InvalidKeyException(new StringBuffer(unscramble("")).append(privateKey).toString());
        }
    }

    /**
     * Only the modulus and public exponent are needed. The CRT fields and isCrtKey left by an
     * earlier signing init stay as they are, but verification never reads them.
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
            this.modulus = rsaPublicKey.getModulus();
            this.publicExponent = rsaPublicKey.getPublicExponent();
            this.digest.reset();
        } else {
            throw new InvalidKeyException(new StringBuffer(unscramble("")).append(publicKey).toString());
        }
    }

    /**
     * Accepts and ignores every parameter.
     */
    protected void engineSetParameter(String param, Object value) {
    }

    protected byte[] engineSign() throws SignatureException {
        // digest() completes the hash and resets the digest, so the same object can sign a further
        // message.
        byte[] hash = this.digest.digest();
        if (this.isCrtKey) {
            return RSASignature.signWithCrt(this.modulus, this.publicExponent, this.privateExponent, this.primeP, this.primeQ, this.primeExponentP, this.primeExponentQ, this.crtCoefficient, hash, 0, hash.length, encodedAlgorithmId);
        }
        // A non-CRT key is passed as two byte arrays, modulus first and then private exponent, in
        // the two's-complement big-endian form of BigInteger.toByteArray.
        return RSASignature.sign(new byte[][]{this.modulus.toByteArray(), this.privateExponent.toByteArray()}, hash, 0, hash.length, encodedAlgorithmId);
    }

    protected void engineUpdate(byte value) {
        this.digest.update(value);
    }

    protected void engineUpdate(byte[] data, int offset, int length) {
        this.digest.update(data, offset, length);
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // Key parts follow the same modulus-then-exponent order as the plain signing path, here
        // with the public exponent.
        byte[][] keyParts = new byte[][]{this.modulus.toByteArray(), this.publicExponent.toByteArray()};
        byte[] hash = this.digest.digest();
        // The whole signature array is checked against the freshly finished hash.
        return RSASignature.verify(keyParts, hash, 0, hash.length, signature, 0, signature.length, true);
    }

    static {
        // Resolves the name through AlgorithmId and DER-encodes it once for all instances; any
        // exception skips the assignment for every later signature.
        algorithmName = SHA1withRSA.unscramble("");
        try {
            AlgorithmId algorithmId = AlgorithmId.getAlgorithmId(algorithmName);
            DerOutputStream derOutputStream = new DerOutputStream();
            algorithmId.encode(derOutputStream);
            // The cast relies on DerOutputStream being a ByteArrayOutputStream, whose toByteArray
            // returns a copy of the encoded bytes.
            encodedAlgorithmId = ((ByteArrayOutputStream)derOutputStream).toByteArray();
        }
        catch (Exception exception) {
            // the encoded algorithm identifier stays unset
        }
    }

    /**
     * XORs each character with the key character at its index modulo 5, cycling through the
     * five-character key, so applying it twice gives back the input.
     */
    private static String unscramble(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            chars[index] = (char)(chars[index] ^ "\u0019?4gE".charAt(index % 5));
            ++index;
        } while (index < length);
        return new String(chars);
    }
}
