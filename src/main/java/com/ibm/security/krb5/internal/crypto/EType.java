/*
 * Wraps one platform Kerberos encryption type and runs its encryption and decryption over raw byte
 * arrays. Instances come only from getInstance, which looks the type up by number. Each shorter
 * encrypt or decrypt overload supplies what its arguments lack, key usage 0 or a zero initial
 * vector one cipher block long, and passes on to the four-argument form. Only that form calls the
 * platform and turns its exceptions into this package's ones.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type: encrypts and decrypts with a key, a key usage number and an initial vector where given
 * (key usage 0 and a zero vector where not).
 */
public class EType {
    private final sun.security.krb5.internal.crypto.EType etype;

    private EType(sun.security.krb5.internal.crypto.EType etype) {
        this.etype = etype;
    }

    /**
     * The platform lookup fails with its own KdcErrException, rethrown here with the same message
     * and code.
     */
    public static EType getInstance(int etype) throws KdcErrException {
        try {
            return new EType(sun.security.krb5.internal.crypto.EType.getInstance(etype));
        } catch (sun.security.krb5.internal.KdcErrException e) {
            throw new KdcErrException(e.getMessage(), e.returnCode());
        }
    }

    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        return encrypt(data, key, 0);
    }

    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        // The vector is sized by the type's block size, so a block size of 16 gives 16 zero bytes.
        return encrypt(data, key, new byte[etype.blockSize()], usage);
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        return encrypt(data, key, ivec, 0);
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        try {
            return etype.encrypt(data, key, ivec, usage);
        } catch (sun.security.krb5.KrbCryptoException e) {
            throw new KrbCryptoException(e.getMessage(), e.returnCode());
        }
    }

    public byte[] decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
        return decrypt(cipher, key, 0);
    }

    public byte[] decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        return decrypt(cipher, key, new byte[etype.blockSize()], usage);
    }

    public byte[] decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        return decrypt(cipher, key, ivec, 0);
    }

    /**
     * Reached only through the three public overloads; each platform exception maps to the local
     * class of the same name.
     */
    private byte[] decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
        try {
            return etype.decrypt(cipher, key, ivec, usage);
        } catch (sun.security.krb5.internal.KrbApErrException e) {
            throw new KrbApErrException(e.getMessage(), e.returnCode());
        } catch (sun.security.krb5.KrbCryptoException e) {
            throw new KrbCryptoException(e.getMessage(), e.returnCode());
        }
    }

    /**
     * Passes decrypt output to the platform type and returns what it gives; no exception wrapping
     * happens here.
     */
    public byte[] decryptedData(byte[] data) {
        return etype.decryptedData(data);
    }
}
