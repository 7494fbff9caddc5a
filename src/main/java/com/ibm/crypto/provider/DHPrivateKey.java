/*
 * Builds or parses the PKCS #8 form of a Diffie-Hellman private key. The value constructors put p,
 * g and, when l is not 0, l as a DER sequence into the algorithm identifier, put x as a DER
 * INTEGER into the key bytes, and then encode. The byte constructor decodes instead, and
 * parseKeyBits reads the same fields back. Throughout, an l of 0 means no length was given.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key x with its parameters p, g and, where given, the
 * private value's length l; encoded in PKCS #8 with the PKCS #3 DHParameter.
 */
final class DHPrivateKey extends PrivateKeyInfo
implements javax.crypto.interfaces.DHPrivateKey, Serializable {
    static final long serialVersionUID = 1L;
    private BigInteger x;
    private BigInteger p;
    private BigInteger g;
    private int l;

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
        this(x, p, g, 0);
    }

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
        this.x = x;
        this.p = p;
        this.g = g;
        this.l = l;
        try {
            DerOutputStream params = new DerOutputStream();
            params.putInteger(p);
            params.putInteger(g);
            // Leaving l out when it is 0 keeps the sequence to two integers, so parseKeyBits finds
            // nothing after g and leaves l at 0.
            if (l != 0) {
                params.putInteger(BigInteger.valueOf(l));
            }
            this.algid = new AlgorithmId(AlgorithmId.getAlgorithmId("DH").getOID(),
                new DerValue(DerValue.tag_Sequence, params.toByteArray()));
            // BigInteger.toByteArray gives the big-endian two's-complement bytes that a DER
            // INTEGER holds.
            this.key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
            encode();
        } catch (IOException | NoSuchAlgorithmException e) {
            // Encoding and algorithm-lookup failures reach the caller as InvalidKeyException,
            // carrying only their message.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public DHPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void parseKeyBits() throws IOException {
        byte[] params = this.algid.getEncodedParams();
        // Without parameters there is no p or g, so the key can't be rebuilt.
        if (params == null) {
            throw new IOException("DH key without parameters");
        }
        DerInputStream in = new DerValue(params).toDerInputStream();
        this.p = in.getInteger();
        this.g = in.getInteger();
        // A third integer is the optional length of the private value.
        if (in.available() != 0) {
            this.l = in.getInteger().intValue();
        }
        this.x = new DerInputStream(this.key).getInteger();
    }

    public BigInteger getX() {
        return this.x;
    }

    public DHParameterSpec getParams() {
        // The three-argument spec is used only when a length was given.
        if (this.l != 0) {
            return new DHParameterSpec(this.p, this.g, this.l);
        }
        return new DHParameterSpec(this.p, this.g);
    }
}
