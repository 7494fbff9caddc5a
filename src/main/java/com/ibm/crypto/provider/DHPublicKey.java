/*
 * Represents a Diffie-Hellman public key: the value y with the group parameters p and g and an
 * optional length l. It converts both ways between these values and a DER structure of the form
 * SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g [, l] } }, BIT STRING }, where the BIT STRING holds y
 * as a DER INTEGER. The component constructors build that encoding right away. The byte-array
 * constructor parses it, checks it and keeps a copy of the input. getEncoded caches the encoding
 * and returns copies of it, and equals and hashCode both work from those encoded bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey
implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable {
    static final long serialVersionUID = 2607870640963059136L;
    private BigInteger y;
    /**
     * Holds y as a complete DER INTEGER, which is the content of the BIT STRING. decodeY reads y
     * back out of it.
     */
    private byte[] key;
    /**
     * Caches the full encoding. getEncoded builds it only while it is null and always hands out
     * clones of it.
     */
    private byte[] encodedKey;
    private BigInteger p;
    private BigInteger g;
    /**
     * Holds the optional length, where 0 means it is absent. It is then left out of the encoding,
     * of getParams and of toString.
     */
    private int l;
    private int[] DH_data = new int[]{};

    public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
        this(y, p, g, 0);
    }

    public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
        this.y = y;
        this.p = p;
        this.g = g;
        this.l = l;
        try {
            // Tag 2 is INTEGER. For example, y = 255 gives toByteArray() = 00 FF, so key becomes
            // 02 02 00 FF.
            this.key = new DerValue((byte)2, this.y.toByteArray()).toByteArray();
            // encodedKey is still null at this point, so getEncoded builds the encoding and caches
            // it.
            this.encodedKey = this.getEncoded();
        } catch (IOException iOException) {
            throw new InvalidKeyException(DHPublicKey.decryptString(""));
        }
    }

    public DHPublicKey(byte[] in) throws InvalidKeyException {
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(in);
            try {
                DerValue derKey = new DerValue(inStream);
                // Tag 48 (0x30) is a DER SEQUENCE, so the outer structure must be one.
                if (derKey.getTag() != 48) {
                    throw new InvalidKeyException(DHPublicKey.decryptString(""));
                }
                // The first element is the algorithm identifier, which must also be a SEQUENCE.
                DerValue derValue = derKey.getData().getDerValue();
                if (derValue.getTag() != 48) {
                    throw new InvalidKeyException(DHPublicKey.decryptString(""));
                }
                DerInputStream derValue2 = derValue.toDerInputStream();
                // The OID is read only to move past it, and its value is not compared.
                derValue2.getOID();
                if (derValue2.available() == 0) {
                    throw new InvalidKeyException(DHPublicKey.decryptString(""));
                }
                derValue = derValue2.getDerValue();
                // A NULL (tag 5) where the parameters belong is rejected, since p and g are
                // required.
                if (derValue.getTag() == 5) {
                    throw new InvalidKeyException(DHPublicKey.decryptString(""));
                }
                if (derValue.getTag() != 48) {
                    throw new InvalidKeyException(DHPublicKey.decryptString(""));
                }
                // The stream is rewound so the reads below start at its first integer, in the
                // order p, g, then the optional l.
                derValue.getData().reset();
                this.p = derValue.getData().getInteger();
                this.g = derValue.getData().getInteger();
                if (derValue.getData().available() != 0) {
                    this.l = derValue.getData().getInteger().intValue();
                }
                if (derValue.getData().available() != 0) {
                    // Anything after l makes the parameters invalid.
                    throw new InvalidKeyException(DHPublicKey.decryptString(""));
                }
                // The BIT STRING content becomes key, and decodeY turns it into y.
                this.key = derKey.getData().getBitString();
                this.decodeY();
                // The outer SEQUENCE may end right after the BIT STRING and nowhere else.
                if (derKey.getData().available() != 0) {
                    throw new InvalidKeyException(DHPublicKey.decryptString(""));
                }
                // The input is cloned, so later changes to the caller's array cannot alter this
                // key's encoding.
                this.encodedKey = (byte[])in.clone();
            } catch (NumberFormatException numberFormatException) {
                throw new InvalidKeyException(DHPublicKey.decryptString(""));
            } catch (IOException iOException) {
                throw new InvalidKeyException(iOException.toString());
            }
        } catch (Throwable t) {
            // rethrow lets checked exceptions such as InvalidKeyException pass out unchanged,
            // without any wrapping.
            throw DHPublicKey.<RuntimeException>rethrow(t);
        }
    }

    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        // Any PublicKey counts as equal when its encoding matches byte for byte, whatever class
        // implements it.
        if (!(anObject instanceof PublicKey)) {
            return false;
        }
        byte[] publicKeyBytes = this.getEncoded();
        return Arrays.equals(publicKeyBytes, ((PublicKey)anObject).getEncoded());
    }

    public String getAlgorithm() {
        return DHPublicKey.decryptString("");
    }

    /**
     * It is synchronized so that concurrent callers build and store the cached encoding only once.
     */
    public synchronized byte[] getEncoded() {
        try {
            if (this.encodedKey == null) {
                try {
                    DerOutputStream derOutputStream = new DerOutputStream();
                    derOutputStream.putOID(new ObjectIdentifier(this.DH_data));
                    DerOutputStream derOutputStream2 = new DerOutputStream();
                    derOutputStream2.putInteger(this.p);
                    derOutputStream2.putInteger(this.g);
                    if (this.l != 0) {
                        derOutputStream2.putInteger(BigInteger.valueOf(this.l));
                    }
                    // The parameters p, g and optional l are wrapped in a SEQUENCE that follows
                    // the OID, which forms the algorithm identifier.
                    derOutputStream.putDerValue(new DerValue((byte)48, derOutputStream2.toByteArray()));
                    DerOutputStream derKey = new DerOutputStream();
                    derKey.write((byte)48, derOutputStream);
                    derKey.putBitString(this.key);
                    DerOutputStream derValue = new DerOutputStream();
                    // The outer SEQUENCE wraps the algorithm identifier and the BIT STRING holding
                    // key.
                    derValue.write((byte)48, derKey);
                    this.encodedKey = derValue.toByteArray();
                } catch (IOException iOException) {
                    return null;
                }
            }
            // A clone is returned so that callers cannot change the cached bytes.
            return (byte[])this.encodedKey.clone();
        } catch (Throwable t) {
            throw DHPublicKey.<RuntimeException>rethrow(t);
        }
    }

    public String getFormat() {
        return DHPublicKey.decryptString("");
    }

    public DHParameterSpec getParams() {
        // The three-argument spec is used only when l was given or parsed as nonzero.
        if (this.l != 0) {
            return new DHParameterSpec(this.p, this.g, this.l);
        }
        return new DHParameterSpec(this.p, this.g);
    }

    public BigInteger getY() {
        return this.y;
    }

    public int hashCode() {
        byte[] publicKeyBytes = this.getEncoded();
        int retval = 0;
        // The loop starts at index 1, so the first byte (the SEQUENCE tag) is skipped. For bytes
        // {30, 03, 05}, the result is 3*1 + 5*2 = 13. Bytes are signed, so values above 0x7F make
        // negative contributions.
        for (int i = 1; i < publicKeyBytes.length; ++i) {
            retval += publicKeyBytes[i] * i;
        }
        return retval;
    }

    private void decodeY() throws InvalidKeyException {
        try {
            // key holds a full DER INTEGER, so a single getInteger call gives y.
            DerInputStream derVal = new DerInputStream(this.key);
            this.y = derVal.getInteger();
        } catch (IOException iOException) {
            throw new InvalidKeyException(iOException.toString());
        }
    }

    public String toString() {
        // The labelled values y, p and g are each placed on their own line.
        StringBuffer retval = new StringBuffer(DHPublicKey.decryptString("")).append(this.y.toString()).append("\n").append(DHPublicKey.decryptString("")).append(this.p.toString()).append("\n").append(DHPublicKey.decryptString("")).append(this.g.toString());
        if (this.l != 0) {
            retval.append(new StringBuffer(DHPublicKey.decryptString("")).append(this.l).toString());
        }
        return retval.toString();
    }

    /**
     * Each character at position n is XORed with the key character at n modulo the key length. The
     * result is returned as a new String.
     */
    private static String decryptString(String decryptString) {
        char[] chars = decryptString.toCharArray();
        int length = chars.length;
        boolean done = false;
        int n = 0;
        while (true) {
            if (!done) {
                chars[n] = (char)(chars[n] ^ "wL`\u0013=".charAt(n % "wL`\u0013=".length()));
                if (++n < length) continue;
                done = length != 0;
                continue;
            }
            return new String(chars);
        }
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
