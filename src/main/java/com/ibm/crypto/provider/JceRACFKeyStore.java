/*
 * Implements a read-only JCA key store backed by a Hashtable that only engineLoad fills. Loading
 * parses a binary stream: two header ints checked against fixed magic and version values, an entry
 * count, then typed records. Each record holds either a private key with its certificate chain, a
 * trusted certificate, or a serialized SealedObject. When a password is given, every byte read is
 * also hashed and compared with a digest stored after the records. Lookups lowercase the alias
 * before querying the table, and key recovery is handed to KeyProtector. Every method that would
 * add, delete or store entries throws instead.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;

/******************************************************************************
 *
 * Read-only key store: entries are loaded from a stream and cannot be
 * added, deleted or stored.
 *
 ******************************************************************************
 */


public final class JceRACFKeyStore extends KeyStoreSpi
{

    /*!*************************************************************************
     * Constants
     **************************************************************************
     */

    private static final int OLD_FORMAT_MAGIC = -825307442;
    /**
     * Either magic value is accepted and both are treated alike; only the version decides whether
     * certificate factory names appear in the stream.
     */
    private static final int NEW_FORMAT_MAGIC = -17957139;
    /**
     * Version 1 streams decode every certificate with one factory chosen up front, while version 2
     * streams name a factory type before each certificate.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;


    /*!*************************************************************************
     * Public
     **************************************************************************
     */

    public
    Enumeration engineAliases ()
    {
        // Keys were lowercased when stored, so the enumerated aliases come back in lower case
        // whatever case the stream used.
        return entries.keys ();
    }

    public
    boolean engineContainsAlias (String alias)
    {
        // Lowercasing makes lookup case-insensitive and matches how engineLoad stores keys; a null
        // alias throws NullPointerException here and in the other lookups.
        return entries.containsKey (alias.toLowerCase ());
    }

    public
    void engineDeleteEntry (String alias) throws KeyStoreException
    {
        // Deletion is always refused; the table changes only through engineLoad.
        throw new KeyStoreException (unscramble (""));
    }

    public
    Certificate engineGetCertificate (String alias)
    {
        Certificate cert = null;
        // An unknown alias yields null, and so does a sealed key entry because it carries no
        // certificate.
        Object      item = entries.get (alias.toLowerCase ());

        if (item != null)
        {
            if (item instanceof TrustedCertificateEntry)
            {
                cert = ((TrustedCertificateEntry) item).certificate;
            }
            else
                if (item instanceof PrivateKeyEntry
                    && ((PrivateKeyEntry) item).certChain != null)
            {
                // For a private key entry, the first element of its chain is the certificate
                // reported for the alias.
                cert = ((PrivateKeyEntry) item).certChain [0];
            }
        }

        return cert;
    }

    public
    String engineGetCertificateAlias (Certificate cert)
    {
        // Linear scan over all aliases, in Hashtable enumeration order, which is unspecified. If
        // several entries hold an equal certificate, whichever is met first is returned, not
        // necessarily the first one loaded.
        Enumeration enum_     = entries.keys ();

        Object      item      = null;
        String      alias     = null;
        Certificate entryCert;

        while (enum_.hasMoreElements ())
        {
            alias = (String) enum_.nextElement ();
            item  = entries.get (alias);

            if (item instanceof TrustedCertificateEntry)
            {
                entryCert = ((TrustedCertificateEntry) item).certificate;
            }
            else
                if (item instanceof PrivateKeyEntry
                    && ((PrivateKeyEntry) item).certChain != null)
            {
                entryCert = ((PrivateKeyEntry) item).certChain [0];
            }
            else
            {
                // Sealed key entries have no certificate and are skipped.
                continue;
            }

            // Certificate.equals compares encoded forms, so a separately decoded copy of the same
            // certificate still matches.
            if (entryCert.equals (cert))
            {
                return alias;
            }
        }

        // Null when no entry's certificate matches, including on an empty store.
        return null;
    }

    public
    Certificate [] engineGetCertificateChain (String alias)
    {
        Certificate [] chain = null;
        Object         item  = entries.get (alias.toLowerCase ());

        if (item != null
            && item instanceof PrivateKeyEntry
            && ((PrivateKeyEntry) item).certChain != null)
        {
            // Returns a shallow copy of the array, so a caller replacing elements cannot alter the
            // stored chain; trusted and sealed entries give null.
            chain = (Certificate []) (((PrivateKeyEntry) item).certChain).clone ();
        }

        return chain;
    }

    public
    Date engineGetCreationDate (String alias)
    {
        Date   date = null;
        Object item = entries.get (alias.toLowerCase ());

        if (item != null)
        {
            if (item instanceof TrustedCertificateEntry)
            {
                // Each branch returns a new Date built from the stored milliseconds, so callers
                // cannot mutate the entry's date.
                date = new Date (((TrustedCertificateEntry) item).creationDate.getTime ());
            }
            else
                if (item instanceof PrivateKeyEntry)
            {
                date = new Date (((PrivateKeyEntry) item).creationDate.getTime ());
            }
            else
            {
                // Anything that is neither of the first two types is cast to SealedKeyEntry, which
                // holds because engineLoad inserts only these three types.
                date = new Date (((SealedKeyEntry) item).creationDate.getTime ());
            }
        }

        return date;
    }

    public
    Key engineGetKey (String alias, char [] password)

        throws NoSuchAlgorithmException, UnrecoverableKeyException

    {
        Key     key = null;
        char [] passwd;

        // Without a password, a built-in default from unscramble takes its place, so recovery is
        // still attempted rather than refused.
        if (password == null)
        {
            passwd = unscramble ("").toCharArray ();
        }
        else
        {
            passwd = password;
        }

        Object   item = entries.get (alias.toLowerCase ());
        KeyProtector protect;

        if (item != null)
        {
            if (item instanceof TrustedCertificateEntry)
            {
                // Trusted certificate entries hold no key, so null is returned before any
                // KeyProtector is built.
                return null;
            }

            protect = new KeyProtector (passwd);

            if (item instanceof PrivateKeyEntry)
            {
                byte []     encryptedKey = ((PrivateKeyEntry) item).encryptedKey;
                EncryptedPrivateKeyInfo encrKeyInfo;

                try
                {
                    // The stored bytes are parsed as a PKCS#8 EncryptedPrivateKeyInfo; a parse
                    // failure surfaces as UnrecoverableKeyException rather than IOException.
                    encrKeyInfo = new EncryptedPrivateKeyInfo (encryptedKey);
                }
                catch (IOException ioe)
                {
                    throw new UnrecoverableKeyException (unscramble (""));
                }

                // Decryption with the supplied or default password is left entirely to
                // KeyProtector.
                key = protect.recover (encrKeyInfo);
            }
            else
            {
                // Type 3 records store a SealedObject, which goes to KeyProtector's other recover
                // overload.
                SealedObject sealedKey = ((SealedKeyEntry) item).sealedKey;
                key = protect.recover (sealedKey);
            }
        }

        // Null for an unknown alias.
        return key;
    }

    public
    boolean engineIsCertificateEntry (String alias)
    {
        boolean retVal = false;
        Object  item   = entries.get (alias.toLowerCase ());

        // Only type 2 records from the loaded stream answer true.
        if (item != null
            && item instanceof TrustedCertificateEntry)
        {
            retVal = true;
        }

        return retVal;
    }

    public
    boolean engineIsKeyEntry (String alias)
    {
        boolean retVal = false;
        Object  item   = entries.get (alias.toLowerCase ());

        // Both key forms count as key entries, whether they came from a type 1 or a type 3 record.
        if (item != null
            && (item instanceof PrivateKeyEntry
                || item instanceof SealedKeyEntry))
        {
            retVal = true;
        }

        return retVal;
    }

    public
    void engineLoad (InputStream stream, char [] password)

        throws IOException, NoSuchAlgorithmException, CertificateException

    {
        // Hashtable's own methods synchronize on the same monitor. Holding it here makes get, keys
        // and size calls from other threads wait until the whole load ends, so they never see a
        // half-built table.
        synchronized (entries)
        {
            int   numOfEntries = 0;
            DataInputStream dataStream = null;
            SealedKeyEntry  e;

            CertificateFactory cf = null;
            Hashtable factories = null;

            // A null stream leaves the current entries untouched; nothing is cleared or read.
            if (stream != null)
            {
                MessageDigest          md  = null;
                DigestInputStream      dis = null;

                // With a password, reads pass through a DigestInputStream, so every byte from the
                // magic onward feeds the digest seeded by createDigest. Without one, no integrity
                // check is made at all.
                if (password != null)
                {
                    md = createDigest (password);
                    dis = new DigestInputStream (stream, md);
                    dataStream = new DataInputStream (dis);
                }
                else
                {
                    dataStream = new DataInputStream (stream);
                }

                int version;

                // The header is checked before entries.clear, so a stream with a bad magic or
                // version leaves the previous contents in place.
                int magic   = dataStream.readInt ();
                version = dataStream.readInt ();

                if (! (magic == OLD_FORMAT_MAGIC
                        || magic == NEW_FORMAT_MAGIC)
                    || !(version == VERSION_1
                         || version == VERSION_2))
                {
                    throw new IOException (unscramble (""));
                }


                // For version 1, a named provider's factory is tried first, falling back to any
                // installed provider offering the type.
                if (version == VERSION_1)
                {
                    try
                    {
                        cf = CertificateFactory.getInstance (unscramble (""), unscramble (""));
                    }
                    catch (NoSuchProviderException ex)
                    {
                        cf = CertificateFactory.getInstance (unscramble (""));
                    }
                }
                else
                {
                    // Version 2 caches one factory per type name so that repeated names reuse the
                    // instance; cf stays null until the first name is read.
                    factories = new Hashtable (3);
                }

                // From here on, an exception partway through leaves in the table only the records
                // read before it.
                entries.clear ();
                PrivateKeyEntry    entry;
                TrustedCertificateEntry trustedEntry;

                // The count is used as read; a zero or negative count reads no records.
                numOfEntries = dataStream.readInt ();

                for (int numberOfEntries = 0; numberOfEntries < numOfEntries; numberOfEntries++)
                {
                    // Type tag: 1 is a private key with chain, 2 a trusted certificate, 3 a sealed
                    // key; any other value aborts the load.
                    int type = dataStream.readInt ();

                    if (type == 1)
                    {
                        entry = new PrivateKeyEntry (this);
                        String alias = dataStream.readUTF ();

                        // Creation time is stored as epoch milliseconds.
                        entry.creationDate = new Date (dataStream.readLong ());

                        try
                        {
                            // Length-prefixed fields allocate from the int just read; an
                            // allocation too large for the heap becomes an IOException rather than
                            // an Error.
                            entry.encryptedKey = new byte [dataStream.readInt ()];
                        }
                        catch (OutOfMemoryError ex)
                        {
                            throw new IOException (unscramble (""));
                        }

                        // readFully throws EOFException if the stream ends before the declared
                        // length.
                        dataStream.readFully (entry.encryptedKey);

                        try
                        {
                            // The chain length follows the key bytes, and each certificate then
                            // follows as its own length-prefixed record.
                            entry.certChain = new Certificate [dataStream.readInt ()];
                        }
                        catch (OutOfMemoryError ex)
                        {
                            throw new IOException (unscramble (""));
                        }

                        for (int nanumOfPrivateKeyentries = 0; nanumOfPrivateKeyentries < entry.certChain.length;
                                nanumOfPrivateKeyentries++)
                        {

                            // In version 2, each certificate carries its own factory type name
                            // ahead of its length.
                            if (version == VERSION_2)
                            {
                                String cfName = dataStream.readUTF ();

                                if (factories.containsKey (cfName))
                                {
                                    cf = (CertificateFactory) factories.get (cfName);
                                }
                                else
                                {
                                    try
                                    {
                                        cf = CertificateFactory.getInstance (cfName,
                                                   unscramble (""));
                                    }
                                    catch (NoSuchProviderException ex)
                                    {
                                        cf = CertificateFactory.getInstance (cfName);
                                    }

                                    // Cached so that later certificates naming the same type skip
                                    // getInstance.
                                    factories.put (cfName, cf);
                                }
                            }

                            byte [] buffer;

                            try
                            {
                                buffer = new byte [dataStream.readInt ()];
                            }
                            catch (OutOfMemoryError ex)
                            {
                                throw new IOException (unscramble (""));
                            }

                            dataStream.readFully (buffer);

                            ByteArrayInputStream bais = new ByteArrayInputStream (buffer);

                            // Decoding uses whatever factory cf holds now: the single version 1
                            // factory, or the one just chosen by name.
                            entry.certChain[nanumOfPrivateKeyentries] = cf.generateCertificate (bais);
                            bais.close ();
                        }

                        // A later record with the same alias, ignoring case, replaces an earlier
                        // one.
                        entries.put (alias.toLowerCase (), entry);
                    }
                    else
                        if (type == 2)
                    {
                        // Trusted records use the same alias, date, optional factory name and
                        // length-prefixed certificate layout as one chain element.
                        trustedEntry = new TrustedCertificateEntry (this);

                        String alias = dataStream.readUTF ();

                        trustedEntry.creationDate = new Date (dataStream.readLong ());

                        if (version == VERSION_2)
                        {
                            String cfName = dataStream.readUTF ();
                            if (factories.containsKey (cfName))
                            {
                                cf = (CertificateFactory) factories.get (cfName);
                            }
                            else
                            {
                                try
                                {
                                    cf = CertificateFactory.getInstance (cfName, unscramble (""));
                                }
                                catch (NoSuchProviderException ex)
                                {
                                    cf = CertificateFactory.getInstance (cfName);
                                }

                                factories.put (cfName, cf);
                            }
                        }

                        byte [] buffer;

                        try
                        {
                            buffer = new byte [dataStream.readInt ()];
                        }
                        catch (OutOfMemoryError ex)
                        {
                            throw new IOException (unscramble (""));
                        }

                        dataStream.readFully (buffer);

                        ByteArrayInputStream bais;

                        bais = new ByteArrayInputStream (buffer);
                        trustedEntry.certificate = cf.generateCertificate (bais);
                        bais.close ();

                        entries.put (alias.toLowerCase (), trustedEntry);
                    }
                    else
                        if (type == 3)
                    {
                        e = new SealedKeyEntry (this);
                        String alias = dataStream.readUTF ();
                        e.creationDate = new Date (dataStream.readLong ());

                        // A new ObjectInputStream per record reads its own serialization header
                        // from the current position, so each sealed object must start with its own
                        // stream header.
                        ObjectInputStream ois = new ObjectInputStream (dataStream)
                        {
                            // Only byte arrays and SealedObject or its subclasses resolve; any
                            // other class named in the stream fails with InvalidClassException
                            // before an instance is created.
                            protected Class resolveClass (ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException
                            {
                                Class cl = super.resolveClass (desc);

                                if (cl == byte [].class
                                    || SealedObject.class.isAssignableFrom (cl))
                                {
                                    return cl;
                                }

                                throw new InvalidClassException (desc.getName ());
                            }
                        };

                        try
                        {
                            e.sealedKey = (SealedObject) ois.readObject ();
                        }
                        catch (ClassNotFoundException err)
                        {
                            // ClassNotFoundException is folded into IOException to fit this
                            // method's throws clause.
                            throw new IOException (err.getMessage ());
                        }

                        entries.put (alias.toLowerCase (), e);
                    }
                    else
                    {
                        // An unknown type tag stops the load; records already read stay in the
                        // table.
                        throw new IOException (unscramble (""));
                    }
                }

                if (password != null)
                {
                    // The digest is finished before the stored value is read. Reading it first
                    // would feed those trailing bytes through the DigestInputStream into the hash.
                    byte [] computed = md.digest ();
                    byte [] actual = new byte [computed.length];

                    // The stored digest follows the last record and has the same length as the
                    // computed one.
                    dataStream.readFully (actual);

                    // Any differing byte rejects the stream with an IOException.
                    for (int i = 0; i < computed.length; i++)
                    {
                        if (computed[i] != actual[i])
                        {
                            throw new IOException (unscramble (""));
                        }
                    }
                }
            }
        }
    }

    public
    void engineSetCertificateEntry (String alias, Certificate cert)

        throws KeyStoreException

    {
        // Adding a certificate is refused; the store only reflects what engineLoad read.
        throw new KeyStoreException (unscramble (""));
    }

    public
    void engineSetKeyEntry (String alias,
                            Key key,
                            char [] password,
                            Certificate [] chain)

        throws KeyStoreException

    {
        // Adding a key with a password is refused as well.
        throw new KeyStoreException (unscramble (""));
    }

    public
    void engineSetKeyEntry (String alias, byte [] key, Certificate [] chain)

        throws KeyStoreException

    {
        // Adding pre-encoded key bytes is refused in the same way.
        throw new KeyStoreException (unscramble (""));
    }

    public
    int engineSize ()
    {
        // Counts distinct lowercased aliases, so records whose aliases differ only in case count
        // once.
        return entries.size ();
    }

    public
    void engineStore (OutputStream stream, char [] password)

        throws IOException, NoSuchAlgorithmException, CertificateException

    {
        // Writing is not supported; the output stream is never touched.
        throw new IOException (unscramble (""));
    }


    /*!*************************************************************************
     * Private
     **************************************************************************
     */

    private MessageDigest createDigest (char [] password)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = null;

        try
        {
            // A named provider is tried first, falling back to the default provider search if it
            // is absent.
            md = MessageDigest.getInstance (unscramble (""), unscramble (""));
        }
        catch (NoSuchProviderException ex)
        {
            md = MessageDigest.getInstance (unscramble (""));
        }

        // Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00 0x41, so a 6-char
        // password yields 12 bytes.
        byte [] passwdBytes = new byte [password.length * 2];

        for (int pos = 0, index = 0; pos < password.length; pos++)
        {
            passwdBytes [index++] = (byte) (password [pos] >> 8);
            passwdBytes [index++] = (byte) password [pos];
        }

        md.update (passwdBytes);

        // wipe out the bytes from the temporary array

        for (int i = 0; i < passwdBytes.length; i++)
        {
            passwdBytes[i] = 0;
        }

        // A fixed string, encoded with a fixed charset, is hashed after the password bytes, so the
        // digest depends on both.
        md.update (unscramble ("").getBytes (unscramble ("")));
        return md;
    }


    /*!*************************************************************************
     * Attribute
     **************************************************************************
     */

    private  Hashtable entries = new Hashtable ();


    /*!*************************************************************************
     * Methods
     **************************************************************************
     */

    // xors every character with a five-value repeating key; the first
    // character is always processed
    private static
    String unscramble (String s)
    {
        char carr [] = s.toCharArray ();
        int clen = carr.length;
        int i = 0;

        do
        {
            // The key cycles with i % 5: the character at index 7 uses the value for 7 % 5 = 2.
            // Because xor is its own inverse, applying the same key twice restores the input.
            carr [i] ^= ((i % 5 == 0) ? (char) 1 :
                         (i % 5 == 1) ? (char) 0x19 :
                         (i % 5 == 2) ? (char) 0x7e :
                         (i % 5 == 3) ? '{' : '&');
            i++;
        }
        while (i < clen);

        return new String (carr);
    }

}
