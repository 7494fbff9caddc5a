package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public class EncryptedData implements Cloneable {

    int encType; // required
    Integer keyVersionNumber; // optional
    byte[] cipherText; // required
    byte[] plainText; // This is only present just after decrypt().
    public static final int ETYPE_NULL = 0;
    public static final int ETYPE_DES_CBC_CRC = 1;
    public static final int ETYPE_DES_CBC_MD4 = 2;
    public static final int ETYPE_DES_CBC_MD5 = 3;
    public static final int ETYPE_DES3_CBC_SHA1 = 16;

    /** RC4-HMAC encryption types. */
    public static final int KERB_ETYPE_RC4_HMAC = 23;
    public static final int KERB_ETYPE_RC4_HMAC_EXP = 24;

    private EncryptedData() {
    }

    public Object clone() {
        EncryptedData ed = new EncryptedData();
        ed.encType = this.encType;
        if (this.keyVersionNumber != null) {
            ed.keyVersionNumber = new Integer(this.keyVersionNumber.intValue());
        }
        if (this.cipherText != null) {
            ed.cipherText = new byte[this.cipherText.length];
            System.arraycopy(this.cipherText, 0, ed.cipherText, 0, this.cipherText.length);
        }
        return ed;

    }

    public EncryptedData(int etype, Integer kvno, byte[] data) {
        encType = etype;
        keyVersionNumber = kvno;
        cipherText = data;
    }

    public EncryptedData(EncryptionKey sessKey, byte[] data) throws KdcErrException, KrbCryptoException {
        cipherText = EType.getInstance(sessKey.getEType()).encrypt(data, sessKey.getBytes());
        encType = sessKey.getEType();
        keyVersionNumber = sessKey.getKeyVersionNumber();
    }

    /**
     * EncryptedData is generated using an additional integer argument.
     */
    public EncryptedData(EncryptionKey sessKey, byte[] data, int what) throws KdcErrException, KrbCryptoException {
        cipherText = EType.getInstance(sessKey.getEType()).encrypt(data, sessKey.getBytes(), what);
        encType = sessKey.getEType();
        keyVersionNumber = sessKey.getKeyVersionNumber();
    }

    /**
     * EncryptedData is generated using an additional integer argument
     * and a fixed confounder.
     */
    public EncryptedData(EncryptionKey sessKey, byte[] data, byte[] conf, int what) throws KdcErrException, KrbCryptoException {
        cipherText = EType.getInstance(sessKey.getEType()).encrypt(data, sessKey.getBytes(), conf, what);
        encType = sessKey.getEType();
        keyVersionNumber = sessKey.getKeyVersionNumber();
    }

    /**
     * EncryptedData is generated using a fixed confounder.
     * @param   sessKey     encryption key
     * @param   data        plain text
     * @param   conf        fixed confounder
     */
    public EncryptedData(EncryptionKey sessKey, byte[] data, byte[] conf) throws KdcErrException, KrbCryptoException {
        cipherText = EType.getInstance(sessKey.getEType()).encrypt(data, sessKey.getBytes(), conf);
        encType = sessKey.getEType();
        keyVersionNumber = sessKey.getKeyVersionNumber();
    }

    /**
     * Creates an encrypted data object using a key string.
     *
     * @param   keyString   key string
     * @param data plain text data
     */
    EncryptedData(String keyString, byte[] data) throws KdcErrException, KrbCryptoException {
        EncryptionKey sessKey = new EncryptionKey(keyString);
        cipherText = EType.getInstance(sessKey.getEType()).encrypt(data, sessKey.getBytes());
        encType = sessKey.getEType();
        keyVersionNumber = sessKey.getKeyVersionNumber();
    }

    public byte[] decrypt(EncryptionKey sessKey) throws KdcErrException, KrbApErrException, KrbCryptoException {
        EType tmp = EType.getInstance(this.encType);
        cipherText = tmp.decrypt(cipherText, sessKey.getBytes());
        plainText = cipherText;
        cipherText = null;
        return tmp.decryptedData(plainText);
    }

    public byte[] decrypt(EncryptionKey sessKey, int what) throws KdcErrException, KrbApErrException, KrbCryptoException {
        EType tmp = EType.getInstance(this.encType);
        cipherText = tmp.decrypt(cipherText, sessKey.getBytes(), what);
        plainText = cipherText;
        cipherText = null;
        return tmp.decryptedData(plainText);
    }

    public byte[] decrypt(EncryptionKey sessKey, byte[] what) throws KdcErrException, KrbApErrException, KrbCryptoException {
        EType tmp = EType.getInstance(this.encType);
        cipherText = tmp.decrypt(cipherText, sessKey.getBytes(), what);
        plainText = cipherText;
        cipherText = null;
        return tmp.decryptedData(plainText);
    }

    /**
     * Decrypts the cipherText using a key string.
     *
     * @param   keyString   key string
     * @return  decrypted text
     */
    byte[] decryptWithKeyString(String keyString) throws KdcErrException, KrbApErrException, KrbCryptoException {
        EncryptionKey sessKey = new EncryptionKey(keyString);
        EType tmp = EType.getInstance(this.encType);
        cipherText = tmp.decrypt(cipherText, sessKey.getBytes());
        plainText = cipherText;
        cipherText = null;
        return tmp.decryptedData(plainText);
    }

    /**
     * Gets the data after decryption.
     * Unlike <code>decrypt()</code>, it does not do any decryption.
     * Instead, it simply returns the data saved in plainText (right after
     * <code>decrypt()</code> is called).
     *
     * @return decrypted data
     * @see #decrypt
     */
    public byte[] decryptedData() throws KdcErrException {

        if (plainText == null) {
            return null;
        }
        return EType.getInstance(this.encType).decryptedData(plainText);
    }

    /**
     * Constructs an EncryptedData object from a DER-encoded form.
     *
     * @param der DER-encoded data
     * @exception Asn1Exception on error.
     * @exception IOException on error.
     */
    public EncryptedData(DerValue der) throws Asn1Exception, IOException {

        DerValue val;

        if (der.getTag() != 0x30) {
            throw new Asn1Exception(906);
        }
        val = der.getData().getDerValue();
        if ((val.getTag() & 0x1F) == 0x00) {
            encType = val.getData().getBigInteger().intValue();
        } else {
            throw new Asn1Exception(906);
        }
        // key version number (tag 1) is an optional field
        if (((der.getData().peekByte()) & 0x1F) == 0x01) {
            keyVersionNumber = new Integer(der.getData().getDerValue().getData().getBigInteger().intValue());
        } else {
            keyVersionNumber = null;
        }

        val = der.getData().getDerValue();

        if ((val.getTag() & 0x1F) == 0x02) {
            cipherText = val.getData().getOctetString();
        } else {
            throw new Asn1Exception(906);
        }
        // in case of extra field
        if (der.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    /**
     * Encode the object, DER encoding.
     *
     * @return byte array of encoded EncryptedData object.
     * @exception Asn1Exception on error.
     * @exception IOException on error.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(encType));
        bytes.write(DerValue.createTag((byte) 0x80, true, (byte) 0x00), temp);

        if (keyVersionNumber != null) {
            temp = new DerOutputStream();
            temp.putInteger(BigInteger.valueOf(keyVersionNumber.intValue()));
            bytes.write(DerValue.createTag((byte) 0x80, true, (byte) 0x01), temp);
        }
        temp = new DerOutputStream();
        temp.putOctetString(cipherText);
        bytes.write(DerValue.createTag((byte) 0x80, true, (byte) 0x02), temp);

        temp = new DerOutputStream();
        temp.write((byte) 0x30, bytes);
        return temp.toByteArray();
    }

    /**
     * Parse (unmarshal) an EncryptedData from a DER input stream.
     *
     * @param data the Der input stream value, which contains one or more marshaled value.
     * @param explicitTag tag number.
     * @param optional indicate if this data field is optional.
     * @exception Asn1Exception on error.
     * @exception IOException on error.
     * @return an instance of EncryptedData.
     */
    public static EncryptedData parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException {

        if ((!optional) || (((byte) (data.peekByte()) & 0x1F) == explicitTag)) {
            DerValue der = data.getDerValue();
            if (explicitTag != (der.getTag() & 0x1F)) {
                throw new Asn1Exception(906);
            } else {
                return new EncryptedData(der.getData().getDerValue());
            }
        } else {
            return null;
        }
    }

    /**
     * Strips trailing padding from decrypted data. RC4-HMAC data is
     * returned unchanged. If the flag is set, the length is taken from
     * the leading DER length octets; otherwise the last byte gives the
     * number of bytes to drop.
     *
     * @param encryptedData the decrypted data
     * @param arcFourHmacDecryption true to take the length from the DER header
     * @return the data without its padding
     */
    public byte[] reset(byte[] encryptedData, boolean arcFourHmacDecryption) {
        if (isRc4HMacEncType()) {
            return encryptedData;
        }
        byte[] cipherTextcipherText = null;
        int length = 0;
        if (arcFourHmacDecryption) {
            if (encryptedData.length < 2) {
                return null;
            }
            if ((encryptedData[1] & 0xFF) < 0x80) {
                if (encryptedData[1] + 2 > encryptedData.length) {
                    return null;
                }
                cipherTextcipherText = new byte[encryptedData[1] + 2];
                System.arraycopy(encryptedData, 0, cipherTextcipherText, 0, encryptedData[1] + 2);
            } else if ((encryptedData[1] & 0xFF) <= 0x80) {
                return null;
            } else {
                int lastOctet = encryptedData[1] & 0x7F;
                if (lastOctet > 4 || lastOctet + 2 > encryptedData.length) {
                    return null;
                }
                for (int i = 0; i < lastOctet; i++) {
                    length |= (encryptedData[i + 2] & 0xff) << (8 * (lastOctet - i - 1));
                }
                if (length < 0 || length > encryptedData.length - lastOctet - 2) {
                    return null;
                }
                cipherTextcipherText = new byte[length + lastOctet + 2];
                System.arraycopy(encryptedData, 0, cipherTextcipherText, 0, length + lastOctet + 2);
            }
        } else {
            if (encryptedData.length == 0) {
                return null;
            }
            int padLength = encryptedData[encryptedData.length - 1];
            if (padLength < 0 || padLength > encryptedData.length) {
                return null;
            }
            cipherTextcipherText = new byte[encryptedData.length - padLength];
            System.arraycopy(encryptedData, 0, cipherTextcipherText, 0, encryptedData.length - padLength);
        }
        return cipherTextcipherText;
    }

    /**
     * Returns the encType.
     */
    public int getEType() {
        return encType;
    }

    /**
     * Gets keyVersionNumber.
     */
    public Integer getKeyVersionNumber() {
        return keyVersionNumber;
    }

    /**
     * Returns byte array of cipherText.
     */
    public byte[] getBytes() {
        return cipherText;
    }

    /**
     * Returns the encType corresponding to name.
     *
     * @param n encType name
     * @return An encoded integer representing the encryption type
     */
    public static int stringToEncType(String n) throws Exception {
        if (n == null) {
            I18NException.error(decodeString(""));
        }
        if (n.equalsIgnoreCase(decodeString(""))) {
            return ETYPE_DES3_CBC_SHA1;

        } else if (n.equalsIgnoreCase(decodeString(""))) {
            return ETYPE_DES_CBC_CRC;

        } else if (n.equalsIgnoreCase(decodeString(""))) {
            return ETYPE_DES_CBC_MD5;

        } else if (n.equalsIgnoreCase(decodeString(""))) {
            return KERB_ETYPE_RC4_HMAC;

        } else if (n.equalsIgnoreCase(decodeString(""))) {
            return KERB_ETYPE_RC4_HMAC_EXP;

        } else if (n.equalsIgnoreCase(decodeString(""))) {
            return ETYPE_DES_CBC_MD4;

        } else if (n.equalsIgnoreCase(decodeString(""))) {
            return ETYPE_NULL;

        } else {
            I18NException.errorWithStrings(decodeString(""), new String[]{});
            return -999;
        }
    }

    /**
     * Returns true if the encryption type is a supported type.
     * @return true if the encryption type is a supported type.
     */
    public boolean isSupportedEncType() {
        return isSupportedEncType(encType);
    }

    /**
     * Returns true if the encryption type is a supported type.
     * @param encType Kerberos encryption type
     * @return true if the encryption type is a supported type.
     */
    public static boolean isSupportedEncType(int encType) {
        switch (encType) {
            case ETYPE_NULL:
            case ETYPE_DES_CBC_CRC:
            case ETYPE_DES3_CBC_SHA1:
            case ETYPE_DES_CBC_MD5:
            case KERB_ETYPE_RC4_HMAC:
            case KERB_ETYPE_RC4_HMAC_EXP:
                return true;
        }
        return false;
    }

    /**
     * Returns the name of this object's Kerberos encryption type.
     * @return The name of the encryption type.
     */
    public String encTypeToString() {
        return encTypeToString(encType);
    }

    /**
     * Returns the name of a Kerberos encryption type.
     * @param encType Kerberos encryption type
     * @return The name of the encryption type, or null if it is unknown.
     */
    public static String encTypeToString(int encType) {
        switch (encType) {
            case EncryptedData.ETYPE_DES3_CBC_SHA1:
                return decodeString("");
            case EncryptedData.ETYPE_DES_CBC_CRC:
                return decodeString("");
            case EncryptedData.ETYPE_DES_CBC_MD5:
                return decodeString("");
            case EncryptedData.ETYPE_NULL:
                return decodeString("");
            case EncryptedData.KERB_ETYPE_RC4_HMAC:
                return decodeString("");
            case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
                return decodeString("");
            case EncryptedData.ETYPE_DES_CBC_MD4:
                return decodeString("");
            default:
                I18NException.errorWithIntegers(decodeString(""), new Integer[]{});
                return null;
        }

    }

    /**
     * Return true if encType is one of the DES algorithms.
     * @return true if encType is one of the DES algorithms.
     */
    public boolean isDesEncType() {
        switch (encType) {
            case EncryptedData.ETYPE_DES3_CBC_SHA1:
            case EncryptedData.ETYPE_DES_CBC_CRC:
            case EncryptedData.ETYPE_DES_CBC_MD5:
                return true;
        }
        return false;
    }

    /**
     * Return true if encType is one of the DES algorithms.
     * @param encType Kerberos encryption type
     * @return true if encType is one of the DES algorithms.
     */
    public static boolean isDesEncType(int encType) {
        switch (encType) {
            case EncryptedData.ETYPE_DES3_CBC_SHA1:
            case EncryptedData.ETYPE_DES_CBC_CRC:
            case EncryptedData.ETYPE_DES_CBC_MD5:
                return true;
        }
        return false;
    }

    /**
     * Returns true if encType is an RC4 HMAC algorithm.
     * @return true if encType is an RC4 HMAC algorithm.
     */
    public boolean isRc4HMacEncType() {
        switch (encType) {
            case EncryptedData.KERB_ETYPE_RC4_HMAC:
            case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
                return true;
        }
        return false;
    }

    /**
     * Returns true if encType is an RC4 HMAC algorithm.
     * @param encType Kerberos encryption type
     * @return true if encType is an RC4 HMAC algorithm.
     */
    public static boolean isRc4HMacEncType(int encType) {
        switch (encType) {
            case EncryptedData.KERB_ETYPE_RC4_HMAC:
            case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
                return true;
        }
        return false;
    }


	/**
	 * Decodes a string.
	 *
	 * @param value  a string XOR-encoded with a repeating five-character key
	 * @return the decoded string
	 */
	private static String decodeString(String value) {
		char[] chars = value.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {
			switch (i % 5) {
				case 0: {
					chars[i] = (char) (chars[i] ^ 0x40);
					break;
				}
				case 1: {
					chars[i] = (char) (chars[i] ^ 0x21);
					break;
				}
				case 2: {
					chars[i] = (char) (chars[i] ^ 0x18);
					break;
				}
				case 3: {
					chars[i] = (char) (chars[i] ^ 0x7D);
					break;
				}
				case 4: {
					chars[i] = (char) (chars[i] ^ 0x1A);
					break;
				}
			}
		}

		return new String(chars);
	}

}
