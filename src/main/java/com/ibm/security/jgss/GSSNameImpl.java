/*
 * Represents a GSS-API principal name as a raw string or byte form tagged with a name type, plus a
 * table of mechanism-specific name elements keyed by mechanism OID. Constructors store the raw
 * form, except that export-format input is parsed by importExportName and turned into an element
 * through the manager. canonicalize creates and caches one element per requested mechanism, and a
 * name holding exactly one element counts as a mechanism name, which export requires. Equality and
 * hashing share one key string built from the element table, or from the raw type and string when
 * the table is empty.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl
    implements GSSName
{

    private Debug debug;
    private String nameString;
    private Oid nameType;
    private Oid defaultMechanism;
    /**
     * Maps mechanism Oid to its GSSNameSpi element; its size decides isMN, and its contents make
     * up the equality key.
     */
    private Hashtable spiByMechanism;
    private GSSManagerImpl manager;
    /**
     * Expected first two bytes of an exported name, checked by importExportName; export writes an
     * equal local array.
     */
    static byte headerBytes[] = {
        4, 1
    };
    /**
     * Most recently imported or canonicalized element; while non-null it supplies toString,
     * getStringNameType and isAnonymous in place of the raw fields.
     */
    private GSSNameSpi nameSpi;
    public static Oid NT_HOSTBASED_SERVICE_RFC2743;

    GSSNameImpl(GSSManagerImpl gssManager, String s, Oid oid)
        throws GSSException
    {
        nameString = null;
        nameType = null;
        defaultMechanism = GSSManagerImpl.getDefaultMechType();
        nameSpi = null;
        manager = null;
        spiByMechanism = new Hashtable(4);
        debug = new Debug();
        if(Debug.flag == 0)
        {
            // A null string is reported through ErrorReporter with code 3 before any field is set.
            if(s == null)
                ErrorReporter.throwGSSException(3, 0, decryptString(""));
            nameType = oid;
            manager = gssManager;
            nameString = s;
        }
        if(oid != null || Debug.flag != 0)
        {
            // Export-format text is turned into bytes and parsed at once; nameString keeps the raw
            // text here, unlike the byte constructor, which takes it from the element.
            if(oid.equals(GSSName.NT_EXPORT_NAME))
            {
                GSSNameSpi spi = null;
                byte bytes[];
                try
                {
                    // The charset name comes from decryptString; if encoding fails for any reason,
                    // the platform default encoding is used instead.
                    bytes = s.getBytes(decryptString(""));
                }
                catch(Exception exception)
                {
                    bytes = s.getBytes();
                }
                spi = importExportName(bytes);
                Oid mechanism = spi.getMechanism();
                spiByMechanism.put(mechanism, spi);
                nameSpi = spi;
            }
        }
    }

    GSSNameImpl(GSSManagerImpl gssManager, byte bytes[], Oid oid)
        throws GSSException
    {
        nameString = null;
        nameType = null;
        defaultMechanism = GSSManagerImpl.getDefaultMechType();
        nameSpi = null;
        manager = null;
        spiByMechanism = new Hashtable(4);
        debug = new Debug();
        if(Debug.flag == 0)
        {
            if(bytes == null)
                ErrorReporter.throwGSSException(3, 0, decryptString(""));
            nameType = oid;
            manager = gssManager;
        }
        if(Debug.flag == 0)
        {
            // The export-name branch returns early, so the charset decoding below applies only to
            // other name types.
            if(oid != null && oid.equals(GSSName.NT_EXPORT_NAME))
            {
                GSSNameSpi spi = importExportName(bytes);
                Oid mechanism = spi.getMechanism();
                nameString = spi.toString();
                spiByMechanism.put(mechanism, spi);
                nameSpi = spi;
                return;
            }
            try
            {
                // Bytes are decoded with the charset named by decryptString, falling back to the
                // platform default encoding on any exception.
                nameString = new String(bytes, decryptString(""));
            }
            catch(Exception exception)
            {
                nameString = new String(bytes);
            }
        }
    }

    GSSNameImpl(GSSManagerImpl gssManager, String s, Oid oid, Oid mechanism)
        throws GSSException
    {
        this(gssManager, s, oid);
        if(Debug.flag == 0)
        {
            // A null mechanism falls back to the manager's default mechanism type, so canonicalize
            // always receives an OID.
            if(mechanism == null)
                mechanism = defaultMechanism;
        }
        // Called for its side effect: it adds the element for this mechanism to this object's
        // table, and the returned wrapper is discarded.
        canonicalize(mechanism);
    }

    GSSNameImpl(GSSManagerImpl gssManager, byte bytes[], Oid oid, Oid mechanism)
        throws GSSException
    {
        this(gssManager, bytes, oid);
        if(Debug.flag == 0)
        {
            if(mechanism == null)
                mechanism = defaultMechanism;
        }
        canonicalize(mechanism);
    }

    public boolean equals(GSSName name)
        throws GSSException
    {
        // Order matters: the identity check comes first, so a name equals itself even when it is
        // anonymous.
        GSSName other = this;
        if(Debug.flag == 0)
        {
            if(this == name)
                return true;
            other = name;
        }
        if(other == null)
            return false;
        boolean anonymous = isAnonymous();
        if(Debug.flag == 0)
        {
            // anonymous names never compare equal
            if(anonymous || name.isAnonymous())
                return false;
            if(name instanceof GSSNameImpl)
                return toKeyString().equals(((GSSNameImpl)name).toKeyString());
            // Other GSSName implementations can only be compared through their hash codes.
            return hashCode() == name.hashCode();
        }
        return anonymous;
    }

    public boolean equals(Object obj)
    {
        boolean flag;
        try
        {
            // A non-GSSName argument fails the cast, and any GSSException from the typed equals is
            // caught too; both give false.
            GSSName name = (GSSName)obj;
            flag = equals(name);
        }
        catch(Exception exception)
        {
            flag = false;
        }
        return flag;
    }

    public int hashCode()
    {
        String s = toKeyString();
        return s.hashCode();
    }

    private String toKeyString()
    {
        String s = "";
        int i = spiByMechanism.size();
        if(Debug.flag != 0 || i > 0)
        {
            // The key starts with the element count; for example, two elements give "2" followed
            // by the two sorted entry strings.
            s += i + "";
            String entries[] = null;
            Vector vector = new Vector(i);
            Enumeration enumeration = spiByMechanism.elements();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                GSSNameSpi spi = (GSSNameSpi)enumeration.nextElement();
                // Each entry joins the mechanism, a decoded separator, the name type and the
                // element's string form.
                vector.add(spi.getMechanism() + decryptString("") + spi.getStringNameType() + "" + spi.toString());
            } while(Debug.flag == 0);
            // sorted so that the key does not depend on the table's order
            entries = (String[])vector.toArray(new String[0]);
            Arrays.sort(entries);
            for(int j = 0; j < entries.length; j++)
                s += "" + entries[j];

        } else
        if(nameType != null || Debug.flag != 0)
            s += nameType + "" + nameString;
        else
            s += "" + nameString;
        return s;
    }

    public GSSName canonicalize(Oid oid)
        throws GSSException
    {
        Object element = oid;
        if(Debug.flag == 0)
        {
            if(oid == null)
                ErrorReporter.throwGSSException(2, 0, decryptString(""));
            // An element already cached for this mechanism is reused instead of importing the name
            // again.
            element = spiByMechanism.get(oid);
        }
        GSSNameSpi spi = (GSSNameSpi)element;
        if(Debug.flag == 0)
        {
            if(spi == null)
            {
                debug.out(5, decryptString(""));
                // A new element is built from the raw string and type, cached, and made current;
                // canonicalizing to a second mechanism therefore leaves two entries, after which
                // isMN is false and export is refused.
                spi = importName(nameString, nameType, oid);
                spiByMechanism.put(oid, spi);
                nameSpi = spi;
            }
        } else
        {
            nameSpi = spi;
        }
        // The caller gets a fresh name wrapping only this element, so that name is a mechanism
        // name even if this one holds several.
        return new GSSNameImpl(manager, spi);
    }

    public byte[] export()
        throws GSSException
    {
        GSSNameImpl impl = this;
        if(Debug.flag == 0)
        {
            // Only a mechanism name can be exported; otherwise code 18 is reported.
            if(!impl.isMN())
                ErrorReporter.throwGSSException(18, 0, decryptString(""));
            impl = this;
        }
        try
        {
            GSSNameSpi spi = null;
            Enumeration enumeration = impl.spiByMechanism.elements();
            // isMN guarantees a single entry, so the first element from the enumeration is the
            // only one.
            spi = (GSSNameSpi)enumeration.nextElement();
            Oid oid = spi.getMechanism();
            byte der[] = oid.getDER();
            byte token[] = spi.export();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte header[] = {
                4, 1
            };
            // token id, 2-byte OID length, OID, 4-byte name length, name
            stream.write(header, 0, header.length);
            // Lengths are big-endian; a DER OID of 11 bytes is written as 0x00 0x0B, and a
            // 300-byte token as 0x00 0x00 0x01 0x2C.
            stream.write(der.length >>> 8 & 0xff);
            stream.write(der.length >>> 0 & 0xff);
            stream.write(der, 0, der.length);
            stream.write(token.length >>> 24 & 0xff);
            stream.write(token.length >>> 16 & 0xff);
            stream.write(token.length >>> 8 & 0xff);
            stream.write(token.length >>> 0 & 0xff);
            stream.write(token, 0, token.length);
            return stream.toByteArray();
        }
        catch(Exception exception)
        {
            // Any failure while getting the DER, exporting the element or writing is reported as
            // code 3.
            ErrorReporter.throwGSSException(3, 0, decryptString(""), new String[0]);
        }
        return null;
    }

    public String toString()
    {
        GSSNameImpl impl = this;
        if(Debug.flag == 0)
        {
            if(impl.nameSpi != null)
                return nameSpi.toString();
            impl = this;
        }
        return impl.nameString;
    }

    public Oid getStringNameType()
        throws GSSException
    {
        GSSNameImpl impl = this;
        if(Debug.flag == 0)
        {
            if(impl.nameSpi != null)
                return nameSpi.getStringNameType();
            impl = this;
        }
        return impl.nameType;
    }

    public boolean isAnonymous()
    {
        GSSNameImpl impl = this;
        if(Debug.flag == 0)
        {
            if(impl.nameSpi != null)
                return nameSpi.isAnonymousName();
            impl = this;
        }
        Oid oid = impl.nameType;
        if(Debug.flag == 0)
        {
            if(oid == null)
                return false;
            oid = nameType;
        }
        // With no element set, only a raw name type equal to NT_ANONYMOUS marks the name
        // anonymous.
        return oid.equals(GSSName.NT_ANONYMOUS);
    }

    public boolean isMN()
    {
        int i = spiByMechanism.size();
        if(Debug.flag == 0)
            i = i == 1 ? 1 : 0;
        return (i & 1) != 0;
    }

    public GSSNameSpi getMechName(Oid oid)
    {
        return (GSSNameSpi)spiByMechanism.get(oid);
    }

    // Parses an exported name: token id, 2-byte OID length, OID, 4-byte name length, name
    private GSSNameSpi importExportName(byte bytes[])
        throws GSSException
    {
        int i = 0;
        if(Debug.flag == 0)
        {
            // Each length read below is preceded by a bounds check, so truncated input is reported
            // as code 3.
            if(bytes.length < 2)
                ErrorReporter.throwGSSException(3, 0, decryptString(""), new Integer[0]);
            if(bytes[0] != headerBytes[0] || bytes[1] != headerBytes[1])
            {
                String found = "" + Integer.toHexString(bytes[0]) + "" + Integer.toHexString(bytes[1]) + "";
                String expected = "" + Integer.toHexString(headerBytes[0]) + "" + Integer.toHexString(headerBytes[1]) + "";
                ErrorReporter.throwGSSException(3, 0, decryptString(""), new String[0]);
            }
            i += 2;
            if(bytes.length < i + 2)
                ErrorReporter.throwGSSException(3, 0, decryptString(""), new Integer[0]);
        }
        // Two bytes form the OID length; for example 0x00 0x0B gives 11.
        int oidLength = ((bytes[i] & 0xff) << 8) + ((bytes[i + 1] & 0xff) << 0);
        i += 2;
        if(Debug.flag == 0)
        {
            if(bytes.length < i + oidLength)
            {
                ErrorReporter.throwGSSException(3, 0, decryptString(""), new Integer[0]);
            }
        }
        byte der[] = new byte[oidLength];
        System.arraycopy(bytes, i, der, 0, der.length);
        i += oidLength;
        Oid oid = new Oid(der);
        if(oid == null)
            ErrorReporter.throwGSSException(2, 0, decryptString(""));
        if(Debug.flag == 0)
        {
            if(bytes.length < i + 4)
            {
                ErrorReporter.throwGSSException(3, 0, decryptString(""), new Integer[0]);
            }
        }
        // The four name-length bytes are combined big-endian, so 0x00 0x00 0x01 0x2C gives 300.
        int nameLength = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8) + ((bytes[i + 3] & 0xff) << 0);
        i += 4;
        if(Debug.flag == 0)
        {
            if(bytes.length < i + nameLength)
            {
                ErrorReporter.throwGSSException(3, 0, decryptString(""), new Integer[0]);
            }
        }
        byte token[] = new byte[nameLength];
        System.arraycopy(bytes, i, token, 0, nameLength);
        // The extracted token and the embedded mechanism OID go to the manager, which builds the
        // element for that mechanism.
        return importWithMechanism(token, oid);
    }

    private GSSNameSpi importWithMechanism(byte token[], Oid oid)
        throws GSSException
    {
        return manager.createNameElementFromBytes(token, GSSName.NT_EXPORT_NAME, oid);
    }

    private GSSNameSpi importName(String s, Oid oid, Oid mechanism)
        throws GSSException
    {
        return manager.createNameElement(s, oid, mechanism);
    }

    /**
     * Used by canonicalize; the name type and string are taken from the element, so the new name
     * starts with one entry.
     */
    GSSNameImpl(GSSManagerImpl gssManager, GSSNameSpi spi)
    {
        nameString = null;
        nameType = null;
        defaultMechanism = GSSManagerImpl.getDefaultMechType();
        nameSpi = null;
        manager = null;
        spiByMechanism = new Hashtable(4);
        debug = new Debug();
        manager = gssManager;
        Oid oid = spi.getMechanism();
        spiByMechanism.put(oid, spi);
        nameSpi = spi;
        nameType = spi.getStringNameType();
        nameString = spi.toString();
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key
    private static String decryptString(String s)
    {
        char chars[] = s.toCharArray();
        int i = 0;
        // Character i is XORed with the key entry at position i mod 5, so index 5 uses the same
        // key value as index 0.
        do
        {
            char c = chars[i];
            switch(i % 5)
            {
            case 0:
                c ^= 0x65;
                break;

            case 1:
                c ^= 0x6e;
                break;

            case 2:
                c ^= 0x43;
                break;

            case 3:
                c ^= 0x71;
                break;

            case 4:
                c ^= 0x6b;
                break;
            }
            chars[i] = c;
            i++;
        } while(i < chars.length);

        return new String(chars);
    }

    static 
    {
        try
        {
            // If building the OID fails, the exception is logged and the field stays null.
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid(decryptString(""));
        }
        catch(Exception exception)
        {
            Debug initDebug = new Debug();
            initDebug.out(5, decryptString("") + exception);
        }
    }
}
