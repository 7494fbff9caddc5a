/*
 * Reads and writes the framing around a GSS mechanism token: a 0x60 tag byte, a DER length, the
 * mechanism OID in DER form, then the mechanism's own bytes. The parsing constructors call
 * parseHeader to check the tag, decode the length and OID, and work out the remaining token size.
 * If asked, they then call readMechToken to take exactly that many bytes from the same stream. The
 * Oid-and-bytes constructor instead prepares a token for asn1Encode, which joins the OID and token
 * under the same tag and records the encoded size.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.GSSExceptionHelper;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * TokenHeader class, a mechanism token header abstraction.
 */
public class TokenHeader {
    /*
     * Constants.
     */
    private static final byte ZERO_BYTE = 0x00;

    /**
     * The application-class, constructed tag number 0. parseHeader requires it as the first byte,
     * and asn1Encode writes it through DerValue.createTag(64, true, 0).
     */
    private static final byte GSS_TOKEN_TAG = 0x60;

    /* The mechanism ID. */
    private Oid mechanism;

    /* The mechanism token. */
    private byte[] mechToken;

    /* The mechanism token length. */
    private int mechTokenLen;

    /* The encoded length. */
    private int encodedLength;

    /* Debug output. */
    private Debug debug;

    /**
     * Parses only the header, so the stream is left at the first byte of the mechanism token,
     * mechToken stays null and the caller must read mechTokenLen bytes itself.
     */
    public TokenHeader(InputStream is) throws GSSException {
        mechanism = null;
        mechToken = null;
        mechTokenLen = 0;
        encodedLength = 0;
        debug = new Debug();
        parseToken(is, false);
    }

    /**
     * With readMechToken true, the constructor also reads mechTokenLen bytes into mechToken and
     * fails if the stream ends early. With false, it behaves like the single-argument stream
     * constructor.
     */
    public TokenHeader(InputStream is, boolean readMechToken) throws GSSException {
        mechanism = null;
        mechToken = null;
        mechTokenLen = 0;
        encodedLength = 0;
        debug = new Debug();
        parseToken(is, readMechToken);
    }

    /**
     * The array is wrapped in a ByteArrayInputStream, so it is the only input. A null array is
     * rejected before any parsing.
     */
    public TokenHeader(byte p_token[], boolean readMechToken) throws GSSException {
        mechanism = null;
        mechToken = null;
        mechTokenLen = 0;
        encodedLength = 0;
        debug = new Debug();
        if (p_token == null)
            GSSExceptionHelper.throwGSSException(GSSException.FAILURE, 0, xorString(""));
        parseToken(new ByteArrayInputStream(p_token), readMechToken);
    }

    public TokenHeader(byte p_token[]) throws GSSException {
        mechanism = null;
        mechToken = null;
        mechTokenLen = 0;
        encodedLength = 0;
        debug = new Debug();
        if (p_token == null)
            GSSExceptionHelper.throwGSSException(GSSException.FAILURE, 0, xorString(""));
        parseToken(new ByteArrayInputStream(p_token), false);
    }

    /**
     * Builds an outgoing token without parsing. The given array reference is stored as is, and
     * mechTokenLen stays 0, so getMechTokenLen does not report this token's size.
     */
    public TokenHeader(Oid p_mechanism, byte p_token[]) throws GSSException {
        mechanism = null;
        mechToken = null;
        mechTokenLen = 0;
        encodedLength = 0;
        debug = new Debug();
        mechanism = p_mechanism;
        mechToken = p_token;
    }

    /* Write out the ASN.1 encoding of the token. */
    public void asn1Encode(OutputStream os) throws GSSException {
        if (os == null)
            GSSExceptionHelper.throwGSSException(GSSException.FAILURE, 0, xorString(""));
        // encodedLength is set here and again inside asn1Encode(), both before the bytes are
        // written. A write or flush error is turned into a FAILURE GSSException.
        byte bytes[] = asn1Encode();
        if (bytes != null)
            try {
                encodedLength = bytes.length;
                os.write(bytes);
                os.flush();
            } catch (Exception e) {
                GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.FAILURE, 0, xorString(""), new String[] {});
            }
    }

    /* Construct the ASN.1 encoding of the token. */
    public byte[] asn1Encode() throws GSSException {
        if (mechanism == null)
            throw new GSSException(GSSException.FAILURE, 0, xorString(""));
        if (mechToken == null)
            throw new GSSException(GSSException.FAILURE, 0, xorString(""));
        try {
            byte mechBytes[] = mechanism.getDER();
            debug.out(6, xorString(""));
            debug.out(6, mechBytes);
            debug.out(6, xorString(""));
            debug.out(6, mechToken);
            // Content is the complete OID DER (tag, length and value) followed directly by the
            // mechanism bytes, with no separate inner length for the token.
            byte encoding[] = new byte[mechToken.length + mechBytes.length];
            System.arraycopy(mechBytes, 0, encoding, 0, mechBytes.length);
            System.arraycopy(mechToken, 0, encoding, mechBytes.length, mechToken.length);
            DerOutputStream dos = new DerOutputStream();
            // DerOutputStream adds the outer length, choosing short or long form from the content
            // size.
            dos.write(DerValue.createTag((byte) 64, true, (byte) 0), encoding);
            byte bytes[] = dos.toByteArray();
            debug.out(6, xorString(""));
            debug.out(6, bytes);
            // encodedLength is known only after encoding. Parsing never sets it, so a parsed token
            // reports 0.
            encodedLength = bytes.length;
            return bytes;
        } catch (Exception e) {
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.FAILURE, 0, xorString(""), new String[] {});
            return null;
        }
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    /**
     * Mirrors the encoding asn1Encode produces. The result is 1 tag byte, plus the length bytes,
     * plus the OID DER, plus the token, so it is the full encoded size and not only the header.
     * For example, an 11-byte OID and a 289-byte token give 300 bytes of content, 3 length bytes
     * and 304 in total.
     */
    static int computeHeaderLength(Oid p_oid, int mechTokenLength) throws GSSException {
        byte mechBytes[] = p_oid.getDER();
        int contentLength = mechBytes.length + mechTokenLength;
        int lengthBytes = lengthOfLengthBytes(contentLength);
        int headerLength = 1 + lengthBytes + contentLength;
        return headerLength;
    }

    /**
     * Counts the initial length byte too. Values below 128 fit the short form. Above that, one
     * 0x8n byte is followed by n value bytes, so 200 needs 2 and 70000 needs 4.
     */
    private static int lengthOfLengthBytes(int tokenLength) {
        if (tokenLength < 128)
            return 1;
        if (tokenLength < 256)
            return 2;
        if (tokenLength < 0x10000)
            return 3;
        if (tokenLength < 0x1000000)
            return 4;
        else
            return 5;
    }

    private void parseToken(InputStream is, boolean readMechToken) throws GSSException {
        parseHeader(is);
        if (readMechToken)
            readMechToken(is);
    }

    private void parseHeader(InputStream is) throws GSSException {
        int tokenTag;
        int tokenLength;
        if (is == null)
            GSSExceptionHelper.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, xorString(""));
        try {
            // The cast keeps end of stream (-1) as -1, so an empty stream fails the tag check like
            // any wrong first byte.
            tokenTag = (byte) is.read();
            if (tokenTag != GSS_TOKEN_TAG)
                GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new String[] {});
            tokenLength = readLength(is);
            debug.out(10, xorString("") + tokenLength);
            // Reads the next full DER value as the OID. Its bytes include the OID's own tag and
            // length, which is the size that must be subtracted below.
            DerValue derVal = new DerValue(is);
            byte mech[] = derVal.toByteArray();
            mechanism = new Oid(mech);
            debug.out(10, xorString("") + mechanism);
            // The outer length covers OID plus token. For example, an outer length of 48 and an
            // 11-byte OID leave 37 token bytes. A result below zero is caught only when
            // readMechToken runs.
            mechTokenLen = tokenLength - mech.length;
            debug.out(10, xorString("") + mechTokenLen);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new String[] {});
        }
    }

    private void readMechToken(InputStream is) throws GSSException {
        int numBytesRead = -1;
        // An indefinite outer length (decodeLength returns -1) or an outer length smaller than the
        // OID ends up here.
        if (mechTokenLen < 0)
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new Integer[] {});
        try {
            mechToken = readBytes(is, mechTokenLen);
            numBytesRead = mechToken.length;
        } catch (Exception e) {
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new String[] {});
        }
        // readBytes stops quietly at end of stream, so a short token is detected only by this
        // comparison.
        if (numBytesRead != mechTokenLen)
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new Integer[] {});
        debug.out(6, xorString(""));
        debug.out(6, mechToken);
    }

    private static byte[] readBytes(InputStream is, int len) throws IOException {
        // Reads in chunks of at most 8192 bytes, so an oversized declared length only grows the
        // buffer as real data arrives. A length of 0 returns an empty array without reading.
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
        byte buf[] = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int n = is.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0)
                break;
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    private boolean matchesTag(DerValue derValue, byte matchTag) {
        int tag = derValue.getTag() & 0x1f;
        boolean value = tag == matchTag;
        return value;
    }

    private int readLength(InputStream is) throws GSSException {
        int value = -1;
        try {
            int numBytes = is.read();
            value = decodeLength(numBytes, is);
            return value;
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new String[] {});
            return -1;
        }
    }

    private int decodeLength(int p_numBytes, InputStream is) throws GSSException {
        int value = -1;
        int numBytes = p_numBytes;
        // Short form: a first byte such as 0x25 is itself the length, 37.
        if ((numBytes & 0x80) == 0)
            return numBytes;
        numBytes &= 0x7f;
        // 0x80 is the indefinite-length form, which this code reports as -1 rather than a size.
        if (numBytes == 0)
            return -1;
        // Allows at most four length bytes. An end-of-stream -1 from readLength becomes 127 after
        // masking and is rejected here.
        if (numBytes < 0 || numBytes > 4)
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new Integer[] {});
        try {
            value = 0;
            // Long form is big-endian. For example, 0x82 0x01 0x2C gives (1 << 8) + 44 = 300.
            for (int i = numBytes; i > 0; i--) {
                value <<= 8;
                int temp = is.read();
                value += temp & 0xff;
            }
        } catch (Exception e) {
            GSSExceptionHelper.throwGSSExceptionWithArgs(GSSException.DEFECTIVE_TOKEN, 0, xorString(""), new String[] {});
        }
        return value;
    }

    public int getEncodedLength() {
        return encodedLength;
    }

    /* Decodes an encoded string literal. */
    private static String xorString(String s) {
        // Each character is XORed with one of five fixed values chosen by its index modulo 5, so
        // the key sequence repeats every five characters.
        char c[] = s.toCharArray();
        int length = c.length;
        int i = 0;
        do {
            char cha = c[i];
            switch (i % 5) {
                case 0:
                    cha ^= 58;
                    break;

                case 1:
                    cha ^= 66;
                    break;

                case 2:
                    cha ^= 1;
                    break;

                case 3:
                    cha ^= 6;
                    break;

                default:
                    cha ^= 96;
                    break;
            }
            c[i] = cha;
            i++;
        } while (i < length);

        return new String(c);
    }
}
