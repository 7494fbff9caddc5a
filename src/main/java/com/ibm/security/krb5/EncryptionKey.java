package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.nio.ByteBuffer;
import java.util.HexFormat;

/**
 * A Kerberos key: the key bytes, the encryption type and, where known, the key version number.
 */
public class EncryptionKey extends sun.security.krb5.EncryptionKey {
    /** A DES (des-cbc-md5) key from a password and a salt. */
    public EncryptionKey(String password, String salt) throws KrbCryptoException {
        // The encryption type is fixed to des-cbc-md5, and no string-to-key parameters are given.
        this(stringToKey(password, salt, EncryptedData.ETYPE_DES_CBC_MD5, null));
    }

    /** A key of the encryption type from a string that holds the password and the salt, with a string-to-key iteration count. */
    public EncryptionKey(String saltedPassword, int etype, Integer s2kCount) throws KrbCryptoException {
        // The salt is empty because saltedPassword holds both parts. The count goes in as four
        // big-endian bytes: 4096 gives 00 00 10 00. null passes no parameters.
        this(stringToKey(saltedPassword, "", etype, s2kCount == null ? null : ByteBuffer.allocate(4).putInt(s2kCount.intValue()).array()));
    }

    /** A DES (des-cbc-md5) key from its bytes in hexadecimal, as a key table entry gives them. */
    public EncryptionKey(String keyString) {
        // The "0x" prefix is optional and matched in lowercase only. An odd length or a non-hex
        // character makes parseHex throw IllegalArgumentException. No key version number is set.
        super(HexFormat.of().parseHex(keyString.startsWith("0x") ? keyString.substring(2) : keyString), EncryptedData.ETYPE_DES_CBC_MD5, null);
    }

    public EncryptionKey(sun.security.krb5.EncryptionKey key) {
        // Keeps the bytes, the encryption type and the key version number of the given key.
        super(key.getBytes(), key.getEType(), key.getKeyVersionNumber());
    }

    private static sun.security.krb5.EncryptionKey stringToKey(String password, String salt, int etype, byte[] s2kParams) throws KrbCryptoException {
        try {
            // The JDK's KrbException becomes a KrbCryptoException with the same message and return
            // code.
            return acquireSecretKey(password.toCharArray(), salt, etype, s2kParams);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbCryptoException(e.getMessage(), e.returnCode());
        }
    }
}
