/*
 * Converts bytes in a negotiated transmission code set, identified by its OSF id, into Java chars.
 * The static getConverter factory returns a subclass for known Unicode, Latin-1 and ASCII ids, and
 * returns this class for any other id. For those other ids the byte-to-char work is done by a
 * sun.io ByteToCharConverter for the mapped Java encoding. That converter is created on first use,
 * has substitution turned off, and is shared by all calls on the instance. Malformed bytes become
 * MARSHAL and unmapped bytes become DATA_CONVERSION, both COMPLETED_NO.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

import sun.io.ByteToCharConverter;
import sun.io.MalformedInputException;

public class TcsToCharConverter
{

    /**
     * Whether the code set is byte oriented.
     */
    protected boolean byteOriented;

    /**
     * OSF Code Set ID.
     */
    protected int osfId;

    /**
     * The underlying Sun converter, created on first use.
     */
    protected ByteToCharConverter sunConverter;

    /**
     * The maximum number of bytes per character, -1 until computed.
     */
    protected int maxBytesPerChar;

    public TcsToCharConverter (int osfId)
    {
        // -1 marks the value as not yet computed, so getMaxBytesPerChar looks it up on its first
        // call.
        this.maxBytesPerChar = - 1;

        this.osfId = osfId;

        // Starts true, and nothing in this class changes it.
        byteOriented = true;

        // Left null here and built by getSunConverter on the first conversion.
        sunConverter = null;
    }

    public boolean isByteOriented ()
    {
        return byteOriented;
    }

    public char[] convertFromByte (byte[] input)
    {
        int inputLength = input.length;
        char[] result;
        // Cheap check outside the lock; getSunConverter checks again while holding the lock.
        if (sunConverter == null)
            getSunConverter();

        try
        {
            int maxCharsPerByte = sunConverter.getMaxCharsPerByte();
            // Worst-case buffer size: for example, 10 input bytes with at most 1 char per byte
            // gives a 10-char buffer.
            int maxCharsNeeded = inputLength * maxCharsPerByte;

            char[] output = new char[maxCharsNeeded];

            int totalConverted = 0;
            // The converter keeps position and partial-input state between convert, flush and
            // nextCharIndex, and every caller of this instance shares it, so the whole sequence
            // must not interleave with another thread.
            synchronized (sunConverter) {
            // Clears any state left over from the previous conversion before this input is read.
            sunConverter.reset();
            totalConverted += sunConverter.convert(input, 0, inputLength,
                                                   output, 0, maxCharsNeeded);
            // Writes any chars the converter held back, starting where convert stopped, and adds
            // them to the count.
            totalConverted += sunConverter.flush(output,
                                                 sunConverter.nextCharIndex(),
                                                 maxCharsNeeded);
            }
            // Trim the buffer to the number of characters actually produced
            if (totalConverted < maxCharsNeeded) {
                // For example, if 3 chars come from a 6-char buffer, only those 3 are copied, so
                // callers never see trailing zero chars.
                result = new char[totalConverted];
                System.arraycopy(output, 0, result, 0, totalConverted);
            }
            else
                result = output;
        }
        catch (MalformedInputException ex)
        {
            // Caught before the more general CharConversionException so that malformed input is
            // reported as MARSHAL, not DATA_CONVERSION.
            ORBRas.orbTrcLogger.exception(4104L, this, "convertFromByte:112", ex);
            throw new MARSHAL("character malformed",
                              1229125849,
                              CompletionStatus.COMPLETED_NO);
        }
        catch (CharConversionException ex)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "convertFromByte:119", ex);
            // Because substitution mode is off, bytes with no mapping raise this exception instead
            // of being replaced.
            throw new DATA_CONVERSION("character not mapped to negotiated transimission code set (7)",
                                      1330446337,
                                      CompletionStatus.COMPLETED_NO);
        }

        return result;
    }

    public char[] convertFromChar (char[] input, boolean asciiCompatible)
    {
        return null;
    }

    /**
     * Synchronized on this instance, so two threads racing past the null check in convertFromByte
     * still create only one converter.
     */
    private synchronized void getSunConverter ()
    {
        if (sunConverter == null)
        {
            // Turns the OSF code set id into the Java encoding name that the sun.io lookup needs.
            final String enc = CodeSetMapping.mapToJavaEncoding (osfId);

            // The lookup runs inside doPrivileged. A missing encoding becomes DATA_CONVERSION,
            // which as a runtime exception passes straight out of doPrivileged.
            sunConverter = (ByteToCharConverter) AccessController.doPrivileged (new PrivilegedAction()
            {
                public Object run()
                {
                    try
                    {
                        return ByteToCharConverter.getConverter (enc);
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        ORBRas.orbTrcLogger.exception (4104L, this, "getSunConverter:149", ex);
                        throw new DATA_CONVERSION ("no character converter",
                                                   1229125847,
                                                   CompletionStatus.COMPLETED_NO);
                    }
                }
            }
            );

            // Makes unmappable input throw, which convertFromByte turns into DATA_CONVERSION.
            sunConverter.setSubstitutionMode ( false );

        }
    }

    /*
     * Look up the code set converter
     * based on the OSF tables.
     */
    public static TcsToCharConverter getConverter(int id)
    {
        TcsToCharConverter result;

        // Each case pairs two ids with one subclass, and any unlisted id falls to the default.
        switch (id)
        {
            // Unicode
        case 0x00010100 :
        case 0x00010109 :
            result = new TcsToCharUnicode (id);
            break;

            // Latin1
        case 0x00010001 :
        case 0x00010020 :
            result = new TcsToCharLatin1 (id);
            break;

            // Ascii
        case 0x0001000f :
        case 0x100204e4 :
            result = new TcsToCharAscii (id, (char) 0x7F);
            break;

            // Other - byte-to-byte
        default :
            result = new TcsToCharConverter (id);
            break;
        }

        return result;
    }

    protected int getMaxBytesPerChar ()
    {
        // Computed once from the CharToTcsConverter for the same OSF id and then cached in the
        // field.
        if (maxBytesPerChar == -1)
        {
            CharToTcsConverter ctbConverter = CharToTcsConverter.getConverter (osfId);
            maxBytesPerChar = ctbConverter.getMaxBytesPerChar ();
        }

        return maxBytesPerChar;
    }
}
