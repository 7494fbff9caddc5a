/*
 * Builds X.509 certificates, CRLs and certificate paths from byte streams for the Java
 * CertificateFactory service. Each stream method first makes the input markable, copying a
 * non-markable stream fully into memory. It then peeks at the first bytes: PEM input is reduced to
 * its Base64 body and decoded to DER, and other input goes straight to the certificate or CRL
 * parser. The collection readers loop while bytes remain and, when the first entry does not parse,
 * reread it as PKCS#7 signed data. Certificate paths are built through a private constructor found
 * by reflection, and any reflection failure returns null rather than throwing.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.CharacterDecoder;
import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi {
    protected static final String pkcs7Name = "";
    protected static final String pkcs7Type = "";
    protected static final String pkcs7Encoding = "";
    public static final String BEGIN_CERT = "";
    /**
     * Starting capacity of the buffer readLine fills for each line; longer lines just make the
     * buffer grow.
     */
    private static int lineCapacity = 80;
    /**
     * readLine compares the leading characters of each line with this array to decide whether a
     * line counts as a marker line.
     */
    private static char[] beginMarker = {};

    public static final String END_CERT = "";

    private Iterator encodingIterator;

    /**
     * Holds the certificate path encoding names this factory supports, in order; it is filled once
     * per instance and only handed out read-only.
     */
    private ArrayList encodings = new ArrayList(2);

    public X509Factory() {
        this.encodings.add(decodeString(""));
        this.encodings.add(decodeString(""));
        this.encodingIterator = Collections.unmodifiableList(this.encodings).iterator();
    }

    /**
     * Precondition: the stream supports mark/reset and sits at a PEM header. The
     * BufferedInputStream and reader read ahead past the PEM block, so the method counts the
     * characters of the header, body and footer lines, rewinds the original stream and skips
     * exactly that count. A later call then starts at the next block.
     */
    private byte[] readPemBytes(InputStream stream) throws IOException {
        long offset = 0L;
        // The read limit is what is available now, so the reset below works only while the lines
        // read do not exceed that many bytes.
        stream.mark(stream.available());
        BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
        InputStreamReader inputStreamReader;
        try {
            // The charset comes from the class's string table; if the runtime does not support it,
            // the platform default charset is used instead.
            inputStreamReader = new InputStreamReader(bufferedInputStream, decodeString(""));
        } catch (UnsupportedEncodingException e) {
            inputStreamReader = new InputStreamReader(bufferedInputStream);
        } 
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String str;
        // The first line must begin with the header prefix, so input that only looks like PEM in
        // its first ten bytes fails here with an IOException.
        if ((str = readLine(bufferedReader)) == null || !str.startsWith(decodeString("")))
            throw new IOException(decodeString("")); 
        offset += str.length();
        StringBuffer stringBuffer = new StringBuffer();
        // Body lines are joined with their line terminators until a footer line or end of stream;
        // the footer line itself is not appended.
        while ((str = readLine(bufferedReader)) != null && !str.startsWith(decodeString("")))
            stringBuffer.append(str); 
        // Reaching end of stream before a footer means the block is cut short, and the call fails.
        if (str == null)
            throw new IOException(decodeString("")); 
        // readLine keeps each line's terminator, so these lengths cover the full text of the
        // block; for example a 28-char header, 200 body chars and a 26-char footer give a skip of
        // 254.
        offset += str.length() + stringBuffer.length();
        stream.reset();
        stream.skip(offset);
        CharacterDecoder characterDecoder = new BASE64Decoder();
        return characterDecoder.decodeBuffer(stringBuffer.toString());
    }

    static Class stringClass;

    static Class listClass;

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError so the lazy caching
     * expressions in the cert path methods can call it inline.
     */
    static Class loadClass(String className) {
        try {
            Class clazz = Class.forName(className);
            return clazz;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        } 
    }

    /**
     * A null stream is rejected with a CRLException, and every IOException is rewrapped as a
     * CRLException that keeps only the message.
     */
    public CRL engineGenerateCRL(InputStream stream) throws CRLException {
        if (stream == null)
            throw new CRLException(decodeString("")); 
        try {
            // isPemEncoded and readPemBytes need mark/reset, so the whole remaining stream is
            // copied into memory even when only one CRL is wanted.
            if (!stream.markSupported()) {
                byte[] bytes = readAll(new BufferedInputStream(stream));
                stream = new ByteArrayInputStream(bytes);
            } 
            if (isPemEncoded(stream)) {
                byte[] bytes = readPemBytes(stream);
                return new X509CRLImpl(bytes);
            } 
            // DER input is parsed straight from the stream, which is left after the CRL.
            return new X509CRLImpl(stream);
        } catch (IOException e) {
            throw new CRLException(e.getMessage());
        } 
    }

    public Collection engineGenerateCRLs(InputStream stream) throws CRLException {
        if (stream == null)
            throw new CRLException(decodeString("")); 
        try {
            if (!stream.markSupported()) {
                byte[] bytes = readAll(new BufferedInputStream(stream));
                stream = new ByteArrayInputStream(bytes);
            } 
            return readCrls(stream);
        } catch (IOException e) {
            throw new CRLException(e.getMessage());
        } 
    }

    /**
     * Always reads the entire stream, unwraps PEM if present, and expects one DER SEQUENCE whose
     * elements are DER certificates.
     */
    public CertPath engineGenerateCertPath(InputStream stream) throws CertificateException {
        if (stream == null)
            throw new CertificateException(decodeString("")); 
        Class clazz = null;
        Constructor constructor = null;
        try {
            byte[] bytes = readAll(new BufferedInputStream(stream));
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            if (isPemEncoded(byteArrayInputStream))
                bytes = readPemBytes(byteArrayInputStream); 
            DerInputStream derInputStream = new DerInputStream(bytes);
            DerValue[] derValues = derInputStream.getSequence(3);
            Object[] args = new Object[2];
            try {
                // The CertPath class and its (String, List) constructor are looked up by name; if
                // either lookup fails, the method returns null instead of throwing.
                clazz = Class.forName(decodeString(""));
                if (clazz == null)
                    return null; 
                constructor = clazz.getDeclaredConstructor(new Class[] { (stringClass != null) ? stringClass : (stringClass = loadClass(decodeString(""))), (listClass != null) ? listClass : (listClass = loadClass(decodeString(""))) });
                if (constructor == null)
                    return null; 
                constructor.setAccessible(true);
            } catch (Exception e) {
                return null;
            } 
            // An empty sequence still gives a path object, with an empty certificate list.
            if (derValues.length == 0) {
                args[0] = decodeString("");
                args[1] = Collections.EMPTY_LIST;
                try {
                    CertPath certPath = (CertPath)constructor.newInstance(args);
                    return certPath;
                } catch (InstantiationException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (InvocationTargetException e) {
                    return null;
                } 
            } 
            // the encoded sequence is stored in reverse order
            ArrayList<Certificate> arrayList = new ArrayList<Certificate>(derValues.length);
            // The loop runs from the last element to the first, so a sequence [a, b, c] becomes
            // the list [c, b, a]; each element is parsed again through engineGenerateCertificate
            // as DER.
            for (int i = derValues.length - 1; i >= 0; i--) {
                ByteArrayInputStream certStream = new ByteArrayInputStream(derValues[i].toByteArray());
                arrayList.add(engineGenerateCertificate(certStream));
                certStream.close();
            } 
            args[0] = decodeString("");
            // The path receives a read-only view of the list, so the built path cannot change its
            // certificate list through it.
            args[1] = Collections.unmodifiableList(arrayList);
            try {
                CertPath certPath = (CertPath)constructor.newInstance(args);
                return certPath;
            } catch (Exception e) {
                return null;
            } 
        } catch (IOException e) {
            // The IOException's text is appended to a fixed prefix, so the cause shows only as
            // text and is not chained.
            throw new CertificateException(decodeString("") + e);
        } 
    }

    /**
     * The encoding is matched against two names. The first parses each certificate on its own and
     * hands them to the list form; the second reads the DER sequence form. Any other name throws
     * with the name in the message, and a null encoding fails at equals with a
     * NullPointerException.
     */
    public CertPath engineGenerateCertPath(InputStream stream, String encoding) throws CertificateException {
        if (encoding.equals(decodeString(""))) {
            Collection collection = engineGenerateCertificates(stream);
            LinkedList<X509Certificate> linkedList = new LinkedList<X509Certificate>();
            Iterator iterator = collection.iterator();
            while (iterator.hasNext())
                linkedList.add((X509Certificate)iterator.next()); 
            return engineGenerateCertPath(linkedList);
        } 
        if (encoding.equals(decodeString(""))) {
            CertPath certPath = engineGenerateCertPath(stream);
            return certPath;
        } 
        throw new CertificateException(decodeString("") + encoding + decodeString(""));
    }

    /**
     * The certificates are copied into a new LinkedList, so later changes to the caller's list do
     * not reach the path; as with the stream form, a reflection failure returns null.
     */
    public CertPath engineGenerateCertPath(List certificates) throws CertificateException {
        LinkedList<Object> linkedList = new LinkedList<Object>();
        X509Certificate[] certArray = new X509Certificate[certificates.size()];
        certificates.size();
        try {
            // Storing into an X509Certificate array makes any element of another type throw
            // ArrayStoreException, which is reported as a CertificateException.
            certificates.toArray(certArray);
        } catch (ArrayStoreException e) {
            throw new CertificateException(decodeString(""));
        } 
        for (int k = 0; k < certArray.length; k++)
            linkedList.add(certArray[k]); 
        Class clazz = null;
        Constructor constructor = null;
        try {
            clazz = Class.forName(decodeString(""));
            if (clazz == null)
                return null; 
            constructor = clazz.getDeclaredConstructor(new Class[] { (stringClass != null) ? stringClass : (stringClass = loadClass(decodeString(""))), (listClass != null) ? listClass : (listClass = loadClass(decodeString(""))) });
            constructor.setAccessible(true);
        } catch (Exception e) {
            return null;
        } 
        Object[] args = { decodeString(""), linkedList };
        try {
            return (CertPath)constructor.newInstance(args);
        } catch (Exception e) {
            return null;
        } 
    }

    /**
     * Same flow as engineGenerateCRL: null check, copy to memory if not markable, then PEM unwrap
     * or direct DER parse.
     */
    public Certificate engineGenerateCertificate(InputStream stream) throws CertificateException {
        if (stream == null)
            throw new CertificateException(decodeString("")); 
        try {
            if (!stream.markSupported()) {
                byte[] bytes = readAll(new BufferedInputStream(stream));
                stream = new ByteArrayInputStream(bytes);
            } 
            if (isPemEncoded(stream)) {
                byte[] bytes = readPemBytes(stream);
                return new X509CertImpl(bytes);
            } 
            return new X509CertImpl(stream);
        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        } 
    }

    /**
     * Returns every certificate in the stream, in order; readCertificates does the per-entry work.
     */
    public Collection engineGenerateCertificates(InputStream stream) throws CertificateException {
        if (stream == null)
            throw new CertificateException(decodeString("")); 
        try {
            if (!stream.markSupported()) {
                byte[] bytes = readAll(new BufferedInputStream(stream));
                stream = new ByteArrayInputStream(bytes);
            } 
            return readCertificates(stream);
        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        } 
    }

    /**
     * A new read-only iterator is made on each call, so every caller starts at the first name and
     * cannot remove entries.
     */
    public Iterator engineGetCertPathEncodings() {
        return Collections.unmodifiableList(this.encodings).iterator();
    }

    /**
     * Copies the stream to end of file in 8 KB reads; the stream is not closed here.
     */
    private byte[] readAll(InputStream stream) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2048);
        byteArrayOutputStream.reset();
        while ((count = stream.read(buffer, 0, buffer.length)) != -1)
            byteArrayOutputStream.write(buffer, 0, count); 
        return byteArrayOutputStream.toByteArray();
    }

    // Checks whether the stream starts with "-----BEGIN" without consuming it.
    private boolean isPemEncoded(InputStream stream) throws IOException {
        // Streams with fewer than ten available bytes are treated as not PEM without reading
        // anything; mark(10) covers exactly the ten reads below.
        if (stream.available() >= 10) {
            stream.mark(10);
            int ch0 = stream.read();
            int ch1 = stream.read();
            int ch2 = stream.read();
            int ch3 = stream.read();
            int ch4 = stream.read();
            int ch5 = stream.read();
            int ch6 = stream.read();
            int ch7 = stream.read();
            int ch8 = stream.read();
            int ch9 = stream.read();
            // Resetting before the comparison leaves the stream where it was whatever the result,
            // so the caller parses from the first byte.
            stream.reset();
            if (ch0 == 45 && ch1 == 45 && ch2 == 45 && ch3 == 45 && ch4 == 45 && ch5 == 66 && ch6 == 69 && ch7 == 71 && ch8 == 73 && ch9 == 78)
                return true; 
        } 
        return false;
    }

    /**
     * Parses CRLs one after another while the stream reports bytes left, so an empty stream gives
     * an empty list. Each entry is either a PEM block decoded into its own byte stream or DER read
     * straight from the shared stream.
     */
    private Collection readCrls(InputStream stream) throws CRLException, IOException {
        InputStream inputStream = null;
        ArrayList<CRL> arrayList = new ArrayList<CRL>();
        boolean first = true;
        while (stream.available() != 0) {
            inputStream = stream;
            if (isPemEncoded(inputStream)) {
                byte[] bytes = readPemBytes(inputStream);
                inputStream = new ByteArrayInputStream(bytes);
            } 
            // Only the first entry is marked, because only a failure on the first entry leads to
            // the PKCS#7 reread below.
            if (first)
                inputStream.mark(inputStream.available()); 
            try {
                X509CRLImpl x509CRLImpl = new X509CRLImpl(inputStream);
                arrayList.add(x509CRLImpl);
            } catch (CRLException e) {
                // a first entry that is no plain CRL is read as PKCS#7 data
                if (first) {
                    inputStream.reset();
                    // After the reset, all remaining available bytes are read in one call,
                    // starting at the first entry.
                    byte[] bytes = new byte[inputStream.available()];
                    inputStream.read(bytes);
                    X509CRL[] crls = null;
                    try {
                        // The bytes are tried first as bare SignedData, then as a ContentInfo
                        // wrapper; a wrapper that does not hold SignedData leaves crls null and
                        // gives an empty list.
                        SignedData signedData = new SignedData(bytes);
                        crls = (X509CRL[])signedData.getCRLs();
                    } catch (IOException e1) {
                        try {
                            ContentInfo contentInfo = new ContentInfo(bytes);
                            Content content = contentInfo.getContent();
                            if ((Object)content instanceof SignedData)
                                crls = (X509CRL[])((SignedData)(Object)content).getCRLs(); 
                        } catch (IOException e2) {
                            throw new CRLException(decodeString(""));
                        } 
                    } 
                    // Arrays.asList gives a fixed-size list backed by the array, unlike the
                    // growable list built in the normal path.
                    if (crls != null)
                        return Arrays.asList(crls); 
                    return new ArrayList(0);
                } 
                // A failure on any entry after the first is rethrown, and the entries already
                // parsed are dropped.
                throw e;
            } 
            if (first)
                first = false; 
        } 
        return arrayList;
    }

    /**
     * Certificate version of readCrls: same loop, same first-entry mark, and the same SignedData
     * then ContentInfo fallback, which yields the PKCS#7 certificate array.
     */
    private Collection readCertificates(InputStream stream) throws CertificateException, IOException {
        InputStream inputStream = null;
        ArrayList<Certificate> arrayList = new ArrayList<Certificate>();
        boolean first = true;
        while (stream.available() != 0) {
            inputStream = stream;
            if (isPemEncoded(inputStream)) {
                byte[] bytes = readPemBytes(inputStream);
                inputStream = new ByteArrayInputStream(bytes);
            } 
            if (first)
                inputStream.mark(inputStream.available()); 
            try {
                X509CertImpl x509CertImpl = new X509CertImpl(inputStream);
                arrayList.add(x509CertImpl);
            } catch (CertificateException e) {
                // a first entry that is no plain certificate is read as PKCS#7 data
                if (first) {
                    inputStream.reset();
                    byte[] bytes = new byte[inputStream.available()];
                    inputStream.read(bytes);
                    Certificate[] certificates = null;
                    try {
                        SignedData signedData = new SignedData(bytes);
                        certificates = signedData.getCertificates();
                    } catch (IOException e1) {
                        try {
                            ContentInfo contentInfo = new ContentInfo(bytes);
                            Content content = contentInfo.getContent();
                            if ((Object)content instanceof SignedData)
                                certificates = ((SignedData)(Object)content).getCertificates(); 
                        } catch (IOException e2) {
                            throw new CertificateException(decodeString(""));
                        } 
                    } 
                    if (certificates != null)
                        return Arrays.asList(certificates); 
                    return new ArrayList(0);
                } 
                // A later bad entry ends the whole call with this exception, and the certificates
                // already read are lost.
                throw e;
            } 
            if (first)
                first = false; 
        } 
        return arrayList;
    }

    /**
     * Reads one character at a time up to and including a CR or LF and returns the line with its
     * terminator, which readPemBytes counts for its skip. It returns null at end of stream unless
     * the line's start matched beginMarker.
     */
    private String readLine(BufferedReader reader) throws IOException {
        int index = 0;
        boolean matching = true;
        boolean matched = false;
        StringBuffer stringBuffer = new StringBuffer(lineCapacity);
        int ch;
        do {
            ch = reader.read();
            // Matching stops at the first differing character, and matched stays true once the
            // whole marker has been seen.
            if (matching && index < beginMarker.length)
                matching = (char)ch == beginMarker[index++]; 
            if (!matched)
                matched = matching && index == beginMarker.length; 
            stringBuffer.append((char)ch);
        } while (ch != -1 && ch != 10 && ch != 13);
        if (!matched && ch == -1)
            return null; 
        // For CR followed by LF the LF is consumed and one more character is appended, so the
        // returned length counts both terminator characters; otherwise the reset returns the
        // peeked character to the reader.
        if (ch == 13) {
            reader.mark(1);
            if (reader.read() == 10) {
                stringBuffer.append((char)ch);
            } else {
                reader.reset();
            } 
        } 
        return stringBuffer.toString();
    }

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String encoded) {
        // Each character is XORed with one of five fixed keys chosen by its position modulo 5, so
        // position 5 uses the same key as position 0. Since XOR with the same key undoes itself,
        // the mapping is its own inverse. toCharArray copies, so the argument is unchanged.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
