/*
 * Converts RC2 cipher parameters between an RC2ParameterSpec and a DER encoding, keeping an 8-byte
 * IV, the effective key-bit count and a version number derived from it. Both engineInit overloads
 * fill the three fields and must run before the getters, which read them back. The version is the
 * count itself from 256 upward, and below 256 the unsigned table entry at that index; decoding
 * inverts this with a search of the same table. The encoding is either a SEQUENCE of version and
 * IV, or a bare OCTET STRING when the count is 32.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC2ParameterSpec;

public final class RC2Parameters extends AlgorithmParametersSpi {

    /**
     * Always 8 bytes once set by either init path; stays null if a spec without IV was the only
     * input.
     */
    private byte[] iv;
    /**
     * Encoded form of effectiveKeyBits, so it only changes together with it.
     */
    private int version;
    private int effectiveKeyBits;
    private static final byte[] permutationTable = new byte[]{
            -67, 86, -22, -14,
            -94, -15, -84, 42,
            -80, -109, -47, -100,
            27, 51, -3, -48,
            48, 4, -74, -36,
            125, -33, 50, 75,
            -9, -53, 69, -101,
            49, -69, 33, 90,
            65, -97, -31, -39,
            74, 77, -98, -38,
            -96, 104, 44, -61,
            39, 95, -128, 54,
            62, -18, -5, -107,
            26, -2, -50, -88,
            52, -87, 19, -16,
            -90, 63, -40, 12,
            120, 36, -81, 35,
            82, -63, 103, 23,
            -11, 102, -112, -25,
            -24, 7, -72, 96,
            72, -26, 30, 83,
            -13, -110, -92, 114,
            -116, 8, 21, 110,
            -122, 0, -124, -6,
            -12, 127, -118, 66,
            25, -10, -37, -51,
            20, -115, 80, 18,
            -70, 60, 6, 78,
            -20, -77, 53, 17,
            -95, -120, -114, 43,
            -108, -103, -73, 113,
            116, -45, -28, -65,
            58, -34, -106, 14,
            -68, 10, -19, 119,
            -4, 55, 107, 3,
            121, -119, 98, -58,
            -41, -64, -46, 124,
            106, -117, 34, -93,
            91, 5, 93, 2,
            117, -43, 97, -29,
            24, -113, 85, 81,
            -83, 31, 11, 94,
            -123, -27, -62, 87,
            99, -54, 61, 108,
            -76, -59, -52, 112,
            -78, -111, 89, 13,
            71, 32, -56, 79,
            88, -32, 1, -30,
            22, 56, -60, 111,
            59, 15, 101, 70,
            -66, 126, 45, 123,
            -126, -7, 64, -75,
            29, 115, -8, -21,
            38, -57, -121, -105,
            37, 84, -79, 40,
            -86, -104, -99, -91,
            100, 109, 122, -44,
            16, -127, 68, -17,
            73, -42, -82, 46,
            -35, 118, 92, 47,
            -89, 28, -55, 9,
            105, -102, -125, -49,
            41, 57, -71, -23,
            76, -1, 67, -85,
    };

    //Returns the index in permutationTable of the element
    //whose byte value is y.
    private int indexInTable(int y) throws IOException {
        // Scans positions 1 through 255 and stops at the first whose unsigned value equals y, so
        // position 0 is never returned.
        int i;
        for (i = 1; i < 256 && y != unsignedTableValue(i); i++)
            ;
        if (i < 256)
            return i;
        else
            throw new IOException(decode(""));
    }

    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        // A count of 32 is written without the version, as the IV alone, which matches what
        // engineInit(byte[]) decodes as its OCTET STRING case.
        if (effectiveKeyBits == 32) {
            out.putOctetString(iv);
        } else {
            DerOutputStream seq = new DerOutputStream();
            seq.putInteger(BigInteger.valueOf((long) version));
            seq.putOctetString(iv);
            // Tag 48 is the DER SEQUENCE tag, wrapping the version INTEGER followed by the IV
            // OCTET STRING.
            out.write((byte) 48, seq);
        }
        return out.toByteArray();
    }

    /**
     * The format is ignored and the single DER form is always produced.
     */
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException {
        try {
            // The requested class is accepted when it is the class loaded here or a subclass of
            // it.
            Class c = Class.forName(decode(""));
            if (c.isAssignableFrom(paramSpec)) {
                // Without an IV the spec carries only the key-bit count.
                return (iv == null)
                        ? new RC2ParameterSpec(effectiveKeyBits)
                        : new RC2ParameterSpec(effectiveKeyBits, iv);
            } else {
                throw new InvalidParameterSpecException(decode(""));
            }
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidParameterSpecException(decode("") +
                    cnfe.getMessage());
        }
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        byte[] iVector = null;
        int keyBits = 0;
        if (!(paramSpec instanceof RC2ParameterSpec)) {
            throw new InvalidParameterSpecException(decode(""));
        } else {
            iVector = ((RC2ParameterSpec)paramSpec).getIV();
            // The IV is optional, but when present it must be exactly 8 bytes.
            if (iVector != null && iVector.length != 8) {
                throw new InvalidParameterSpecException(decode(""));
            } else {
                if (iVector != null) {
                    // Cloned so later changes to the caller's spec array cannot alter these
                    // parameters.
                    iv = (byte[])iVector.clone();
                }
                keyBits = ((RC2ParameterSpec)paramSpec).getEffectiveKeyBits();
                if (keyBits >= 1 && keyBits <= 1024) {
                    effectiveKeyBits = keyBits;
                    // Example: 300 bits gives version 300, while 40 bits gives the unsigned table
                    // entry at index 40.
                    if (keyBits >= 256) {
                        version = keyBits;
                    } else {
                        version = unsignedTableValue(keyBits);
                    }
                } else {
                    throw new InvalidParameterSpecException(decode(""));
                }
            }
        }
    }

    protected void engineInit(byte[] encoded) throws IOException {
        byte[] IV = null;
        try {
            DerValue der = new DerValue(encoded);
            // A SEQUENCE carries the version and the IV; a bare OCTET STRING
            // is the IV alone and implies 32 effective key bits.
            if (der.getTag() == DerValue.tag_Sequence) {
                // Each getData() read consumes from the same content stream, so the integer must
                // come before the octet string.
                int version1 = der.getData().getInteger().intValue();
                IV = der.getData().getOctetString();
                // Leftover bytes after the IV mean the SEQUENCE holds more than the two expected
                // fields.
                if (der.getData().available() != 0) {
                    throw new IOException(decode(""));
                } else if (version1 < 1 || version1 > 1024) {
                    throw new IOException(decode(""));
                } else {
                    if (version1 >= 256) {
                        effectiveKeyBits = version1;
                    } else {
                        // Reverses the mapping used by engineInit(AlgorithmParameterSpec), turning
                        // a stored version below 256 back into its key-bit count.
                        effectiveKeyBits = indexInTable(version1);
                    }
                }
                version = version1;
            } else if (der.getTag() == DerValue.tag_OctetString) {
                IV = der.getData().getOctetString();
                if (der.getData().available() != 0) {
                    throw new IOException(decode(""));
                } else {
                    // Stores the version that a 32-bit count maps to, so a later engineGetEncoded
                    // sees effectiveKeyBits 32 and again writes the bare form.
                    version = unsignedTableValue(32);
                    effectiveKeyBits = 32;
                }
            } else {
                throw new IOException(decode("") +
                        der.getTag() + decode(""));
            }
        } catch (NumberFormatException ne) {
            // Raised when the INTEGER does not fit an int, and reported as a parse failure.
            throw new IOException(decode(""));
        }
        // Checked after both branches, so either DER form must carry an 8-byte IV.
        if (IV.length != 8) {
            throw new IOException(decode(""));
        } else {
            iv = IV;
        }
    }

    /**
     * The format is ignored and the DER parser is always used.
     */
    protected void engineInit(byte[] encoded, String format)
            throws IOException {
        engineInit(encoded);
    }

    protected String engineToString() {
        String result = decode("");
        HexDumpEncoder encoder = new HexDumpEncoder();
        result += encoder.encodeBuffer(iv);
        result += "";
        // The key-bit count comes first on its own line, followed by the hex dump of the IV.
        return decode("") + BigInteger.valueOf(effectiveKeyBits).toString() + "\n" + result;
    }

    //Returns the unsigned integer value of the element at position i.
    private int unsignedTableValue(int i) {
        // Java bytes are signed, so negative entries are lifted by 256 into 128..255; a stored -1
        // gives 255.
        return ((int)(permutationTable[i])) >= 0
                ? ((int)(permutationTable[i]))
                : 256 + ((int)(permutationTable[i]));
    }

    //Unmasks a stored string by XOR-ing each char with a repeating five-value key.
    private static String decode(String s) {
        // XOR is its own inverse, so applying this twice returns the input, and the length never
        // changes.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
