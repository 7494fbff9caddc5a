/*
 * Encodes Java chars into the bytes of a transmission code set identified by an integer OSF
 * code-set id. The static getConverter factory returns a subclass for a few listed ids and this
 * generic class for every other id. The generic path looks up a sun.io CharToByteConverter on
 * first use, using the Java encoding mapped from the id. It keeps that one converter and
 * serializes conversions on it. Characters the encoding cannot map surface as a CORBA
 * DATA_CONVERSION exception.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

import sun.io.CharToByteConverter;

public class CharToTcsConverter {

    protected boolean byteOriented;
    protected int osfId;
    /**
     * Null until first use; created by getSunConverter rather than in the constructor.
     */
    protected CharToByteConverter sunConverter;

    public CharToTcsConverter(int osfId) {
        this.osfId = osfId;
        byteOriented = true;
        sunConverter = null;
    }

    public boolean isByteOriented() {
        return byteOriented;
    }

    public byte[] convertToByte(char[] cC) {
        if (sunConverter == null) {
            getSunConverter();
        }
        try {
            // Sized for the worst case: 3 chars at a maximum of 2 bytes per char gives a 6-byte
            // buffer.
            int maxb = cC.length * sunConverter.getMaxBytesPerChar();
            byte[] bb = new byte[maxb];
            int bbPos = 0;
            // The converter is shared by every caller of this object, and reset, convert and flush
            // carry state between them, so all three must run under one lock.
            synchronized (sunConverter) {
            // this is a reset, not a flush...
            sunConverter.reset();
            bbPos = sunConverter.convert(cC,0, cC.length,
                                         bb, 0, maxb);
            // flush writes any bytes still pending, starting at the index where convert stopped.
            bbPos += sunConverter.flush(bb, sunConverter.nextByteIndex(), maxb);
            }
            // allocate exactly enough bytes to send over the wire
            if (bbPos < maxb) {
                // Example: a 6-byte buffer with 4 bytes produced returns a 4-byte copy; when all 6
                // bytes are used the buffer itself is returned.
                byte[] sndBb = new byte[bbPos];
                System.arraycopy(bb, 0, sndBb, 0, bbPos);
                bb = sndBb;
            }
            return bb;
        } catch (CharConversionException ex) {
            // With substitution off, an unmapped character ends up here and is reported with
            // COMPLETED_NO, since nothing has been sent yet.
            ORBRas.orbTrcLogger.exception(4104L, this, "convertToByte:111", ex);
            // throw CORBA exception
            throw new DATA_CONVERSION
            ("character not mapped to negotiated transimission code set (7)",
             1330446337,
             CompletionStatus.COMPLETED_NO);
        }
    }

   public char[] convertToChar(char[] cC, boolean allowSubstitution) {
        // not supported
        return null;
    }

    /**
     * Synchronized with a null re-check so concurrent first callers create only one converter. The
     * lookup runs in doPrivileged, and an unknown encoding becomes DATA_CONVERSION thrown out of
     * this method.
     */
    private synchronized void getSunConverter() {
        if (sunConverter == null) {
            final String encoding = CodeSetMapping.mapToJavaEncoding(osfId);
            sunConverter = (CharToByteConverter) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        try {
                            return CharToByteConverter.getConverter(encoding);
                        } catch (UnsupportedEncodingException ex) {
                            ORBRas.orbTrcLogger.exception(4104L, this, "getSunConverter:141", ex);
                            throw new DATA_CONVERSION
                                ("no character converter",
                                 1229125848,
                                 CompletionStatus.COMPLETED_NO);
                        }
                    }
                });
            // Turning substitution off makes the converter throw on an unmappable character
            // instead of writing a replacement byte.
            sunConverter.setSubstitutionMode(false);
        }
    }

    /**
     * Ids not listed in the switch fall through to the generic class.
     */
    public static CharToTcsConverter getConverter(int osfId) {
        switch (osfId) {
        case 65537:
        case 65568:
            return new CharToTcsLatin1(osfId);
        case 65551:
        case 268567780:
            return new CharToTcsAscii(osfId, (char)127);
        case 65792:
        case 65801:
            return new CharToTcsUnicode(osfId);
        default:
            return new CharToTcsConverter(osfId);
        }
    }

    protected int getMaxBytesPerChar() {
        if (sunConverter == null) {
            getSunConverter();
        }
        // it would be nice if this were a constant
        return sunConverter.getMaxBytesPerChar();
    }


}
