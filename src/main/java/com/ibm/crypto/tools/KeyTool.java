/*
 * Creates and maintains keystores from the command line. parseArgs turns the arguments into
 * instance fields such as the command, aliases, passwords, algorithms and flags. executeCommand
 * then checks those fields, registers any requested providers, opens and loads the keystore
 * (asking for a store password when needed) and hands off to one handler for the chosen command.
 * The handlers share the loaded keyStore, an optional system CA store, the certificate factory and
 * the cached password fields. The changed flag decides whether the store is written back to
 * storeFile at the end. The chain helpers buildCertChain, buildChain, orderChain and
 * orderChainWithKey are shared by the import paths, and run wraps parsing and execution with error
 * reporting.
 */
package com.ibm.crypto.tools;

import com.ibm.crypto.provider.IdentityDatabase;
import com.ibm.crypto.provider.SystemIdentity;
import com.ibm.crypto.provider.SystemSigner;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Identity;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * This class is used to create and manage keystores, key pairs, certificates and trusted certificates.
 */
public final class KeyTool {

    /**
     * Static, so the static initializer and all instance code read the same value; parseArgs sets
     * it, after which run prints stack traces and printEntry switches to raw toString output for
     * certificates.
     */
    private static boolean debug = false;
    /**
     * Set by parseArgs to one of the command constants and compared with equals throughout
     * executeCommand; if it is still null once parsing ends, printUsage ends the process.
     */
    private String command = null;
    private String sigAlg = null;
    /**
     * generateKeyPair uses this both as the generator algorithm and to pick a default signature
     * algorithm when sigAlg is null; a key algorithm outside the two recognised constants then
     * fails.
     */
    private String keyAlg = decryptString("");
    private boolean verbose = false;
    /**
     * Passed unchanged to CertAndKeyGen.generate; parseArgs replaces it with Integer.parseInt of
     * the option value, so a non-numeric value throws NumberFormatException up to run.
     */
    private int keySize = 1024;
    private boolean rfc = false;
    /**
     * executeCommand rejects values of zero or less. generateKeyPair turns it into seconds (90
     * days becomes 90 * 86400 = 7,776,000 s), and reissueCertificate turns it into milliseconds.
     */
    private int validityDays = 90;
    private String alias = null;
    private String dname = null;
    /**
     * Used whenever no alias option was given, by key generation, reissue, certificate requests,
     * export and import.
     */
    private String defaultAlias = decryptString("");
    private String newAlias = null;
    private String outputFile = null;
    /**
     * Fully qualified provider class names in the order they were given; executeCommand
     * instantiates and registers each one whose short name is not already installed.
     */
    private Vector providerClasses = null;
    private String storeType = null;
    /**
     * Password for loading and storing the keystore; it may stay null, in which case
     * executeCommand prompts for it only for certain commands.
     */
    private char[] storePass = null;
    /**
     * When set, the keystore is written with this password instead of storePass; it is filled only
     * by the store-password-change command.
     */
    private char[] newStorePass = null;
    /**
     * Cached key-entry password. The handlers fill it from getPrivateKeyAndPassword's second
     * element so that every later step of the same command reuses the password that actually
     * unlocked the key.
     */
    private char[] keyPass = null;
    /**
     * Password for a newly written key entry in copyKeyEntry and protectPrivateKey; executeCommand
     * seeds it from altPass before those calls.
     */
    private char[] entryPass = null;
    private char[] scratchPass = null;
    /**
     * Second password from the command line. executeCommand rejects it when it is shorter than 6
     * characters, then copies it into entryPass or newStorePass depending on the command.
     */
    private char[] altPass = null;
    /**
     * Either a URL string or a plain file path; executeCommand fills in a default under a
     * system-property directory when it is null, and writes the updated store back to it as a file
     * path.
     */
    private String storeFile = null;
    private URL storeUrl = null;
    /**
     * Stays null when the store file was not found; executeCommand treats that as a new, empty
     * keystore, which triggers the 6-character minimum on the store password.
     */
    private InputStream storeStream = null;
    private InputStream unusedStream = null;
    private KeyStore keyStore = null;
    /**
     * Set by the mutating handlers, or from an import's boolean result; only when true does
     * executeCommand write the keystore back.
     */
    private boolean changed = false;
    /**
     * When true, importTrustedCert stores certificates without any duplicate check or prompt, and
     * orderChain and orderChainWithKey return a verified chain without checking its top
     * certificate against known roots.
     */
    private boolean trustCerts = false;
    /**
     * Enables loading systemStore and consulting it in isKnownCert, buildCertChain,
     * importTrustedCert and the root searches of the ordering methods.
     */
    private boolean useSystemStore = false;
    /**
     * Created in executeCommand only for three commands and null otherwise, so every method that
     * parses certificates with it relies on the command being one of those three.
     */
    private CertificateFactory certFactory = null;
    /**
     * Stays null when the system store file does not exist, so every use checks for null as well
     * as checking useSystemStore.
     */
    private KeyStore systemStore = null;
    /**
     * Name of the loaded keystore's provider. CertificateFactory, MessageDigest and the system
     * KeyStore are requested from it first, with a fallback to any provider on
     * NoSuchProviderException.
     */
    private String providerName = null;
    /**
     * Switches the export command to exportPkcs12 and the import command to importPkcs12.
     */
    private boolean pkcs12 = false;
    /**
     * Every user-visible string, prompt and answer word comes from this bundle through keys passed
     * to getString.
     */
    private static final ResourceBundle messages;
    /**
     * Set to PRIMARY strength in the static block, so option names, yes/no answers and empty-input
     * checks ignore differences of case and accents.
     */
    private static final Collator collator;
    /**
     * Controls whether printCertificates may wrap a parse failure in an exception built through
     * chainedExceptionCtor with the original as its cause.
     */
    private static boolean chainedCtorSupported = true;
    /**
     * A public constructor taking (String, Throwable), found reflectively in the static block; it
     * stays null if the lookup fails or finds none.
     */
    private static Constructor chainedExceptionCtor = null;

    /**
     * Filled lazily by the conditional expressions in the static block, so classForName runs at
     * most once for each of these Class objects.
     */
    static Class stringClass;
    static Class throwableClass;

    static {
        // String.compareTo compares character by character, not numerically; a property value that
        // sorts below the constant disables the chained-exception path.
        if (System.getProperty(decryptString("")).compareTo(decryptString("")) < 0) {
            chainedCtorSupported = false;
        } else {
            chainedCtorSupported = true;
            try {
                // Scans the public constructors of the named class for the first one whose two
                // parameters are exactly String and Throwable; the loop stops as soon as found
                // becomes true.
                Constructor[] ctors = Class.forName(decryptString("")).getConstructors();
                boolean found = false;
                for (int i = 0; !found && i < ctors.length; i++) {
                    Class[] paramTypes = ctors[i].getParameterTypes();
                    // Each conditional assigns the cached Class on first use and reuses it on
                    // later iterations; classForName turns a missing class into
                    // NoClassDefFoundError, which is not an Exception and so escapes the catch
                    // below.
                    if (paramTypes.length == 2 && paramTypes[0] == (stringClass != null ? stringClass : (stringClass = classForName(decryptString(""))))
                            && paramTypes[1] == (throwableClass != null ? throwableClass : (throwableClass = classForName(decryptString(""))))) {
                        chainedExceptionCtor = ctors[i];
                        found = true;
                    }
                }
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
                chainedExceptionCtor = null;
            }
        }
        // The bundle is loaded after the constructor lookup, so a failure during that lookup
        // cannot depend on messages.
        messages = ResourceBundle.getBundle(decryptString(""));
        collator = Collator.getInstance();
        // PRIMARY strength treats "A" and "a" as equal, which every collator.compare in the option
        // parsing and prompt code relies on.
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Instances come only from main, which then calls run.
     */
    private KeyTool() {}

    /**
     * Adds the certificate read from in as a trusted entry under alias and returns whether it was
     * stored. A null alias or one already in use throws. With trustCerts set, it stores without
     * further checks. Otherwise the user is asked when the certificate already exists under
     * another alias or is self-signed; any other certificate is stored only if a chain to a known
     * certificate can be built, and if that fails the user is shown the details and asked. Returns
     * false when the user declines.
     */
    private boolean importTrustedCert(String alias, InputStream in) throws Exception {
        if (alias == null) {
            throw new Exception(messages.getString(decryptString("")));
        }
        if (keyStore.containsAlias(alias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] args = { alias };
            throw new Exception(mf.format(args));
        }
        X509Certificate cert = null;
        try {
            // A factory result that is not an X509Certificate raises ClassCastException; both that
            // and a parse error become an Exception with a bundle message, and the original cause
            // is dropped.
            cert = (X509Certificate)this.certFactory.generateCertificate(in);
        } catch (ClassCastException cce) {
            throw new Exception(messages.getString(decryptString("")));
        } catch (CertificateException ce) {
            throw new Exception(messages.getString(decryptString("")));
        }
        boolean is_root_ca = false;
        // Self-signed here means only that subject and issuer DNs are equal; verify then throws on
        // a bad signature, which aborts the import before anything is stored.
        if (isSelfSigned(cert)) {
            cert.verify(cert.getPublicKey());
            is_root_ca = true;
        }
        // This early return bypasses the duplicate-certificate check, the root prompt and chain
        // building.
        if (this.trustCerts) {
            this.keyStore.setCertificateEntry(alias, cert);
            return true;
        }
        String kstore_alias = null;
        String system_alias = null;
        // getCertificateAlias finds an existing entry holding an equal certificate, so the same
        // certificate offered under a new alias is reported by its current alias before the user
        // is asked.
        kstore_alias = this.keyStore.getCertificateAlias(cert);
        String response = null;
        if (kstore_alias != null) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] args = { kstore_alias };
            System.err.println(mf.format(args));
            response = promptYesNo(messages.getString(decryptString("")));
        } else if (is_root_ca) {
            // A self-signed certificate that is not in the keystore is first looked up in the
            // system store when that store is enabled; if found there, its alias is shown.
            if (this.useSystemStore && (this.systemStore != null)) {
                system_alias = this.systemStore.getCertificateAlias(cert);
                if (system_alias != null) {
                    MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                    Object[] args = { system_alias };
                    System.err.println(mf.format(args));
                    response = promptYesNo(messages.getString(decryptString("")));
                }
            }
            // The self-signed certificate is in neither store, so its full details are printed
            // before asking whether to trust it.
            if (system_alias == null) {
                printX509Certificate(cert, System.out);
                response = promptYesNo(messages.getString(decryptString("")));
            }
        }
        // A non-null response means one of the prompts above ran; only the answer equal to this
        // constant stores the certificate, and any other answer returns false with the keystore
        // unchanged.
        if (response != null) {
            if (response.equals(decryptString(""))) {
                this.keyStore.setCertificateEntry(alias, cert);
            } else {
                return false;
            }
        } else {
            // No prompt was needed because the certificate is neither self-signed nor already
            // present, so it must chain to certificates in the keystore or system store;
            // buildCertChain throws when no chain exists, which leads to manual confirmation in
            // the catch block.
            try {
                if (buildCertChain((Certificate)null, cert) != null) {
                    this.keyStore.setCertificateEntry(alias, cert);
                } else {
                    return false;
                }
            } catch (Exception e) {
                printX509Certificate(cert, System.out);
                response = promptYesNo(messages.getString(decryptString("")));
                if (response.equals(decryptString(""))) {
                    this.keyStore.setCertificateEntry(alias, cert);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decodes one Base64 block from the stream. The first line must start with the begin marker;
     * the following lines are joined until one starts with the end marker, and the joined text is
     * decoded. Empty input, a different first line, or reaching the end of the stream before the
     * end marker each throw IOException with a bundle message.
     */
    private byte[] readBase64Block(InputStream stream) throws IOException {
        String s = null;
        BufferedReader reader = null;
        long i = 0; // byte count.
        InputStreamReader isR;
        BufferedInputStream bs = new BufferedInputStream(stream);
        BASE64Decoder decoder = null;
        try {
            // Reads through a named charset and falls back to the platform default when that
            // charset is unsupported.
            isR = new InputStreamReader(bs, decryptString(""));
        } catch (UnsupportedEncodingException uee) {
            isR = new InputStreamReader(bs);
        }
        reader = new BufferedReader(isR);
        if ((s = readLineFrom(reader)) != null) {
            i = i + s.length();
            if (s.startsWith(decryptString(""))) { // Found beginning.
                StringBuffer sb = new StringBuffer();
                // Lines come from readLineFrom, so each piece appended to sb still carries its
                // line terminator; only the marker lines are excluded from the decoded text.
                while ((s = readLineFrom(reader)) != null && !s.startsWith(decryptString(""))) {
                    sb.append(s);
                }
                if (s == null) {
                    throw new IOException(messages.getString(decryptString("")));
                } else {
                    i = i + s.length(); // include length of end line.
                    decoder = new BASE64Decoder();
                    return decoder.decodeBuffer(sb.toString());
                }
            } else {
                throw new IOException(messages.getString(decryptString("")));
            }
        } else {
            throw new IOException(messages.getString(decryptString("")));
        }
    }

    private boolean buildChain(X509Certificate child,
            Vector chain,
            Hashtable subjects) {
        Principal childIssuer;
        Principal childSubject;
        Vector chainCert;

        // Check if we have reached a root CA with a self-signed cert.
        childSubject = child.getSubjectDN();
        childIssuer = child.getIssuerDN();
        // Subject equal to issuer ends the search immediately; that certificate's own signature is
        // not checked here.
        if (childSubject.equals(childIssuer)) {
            // We have found a root CA.
            chain.addElement(child);
            return true;
        }

        // Get the certs that are candidates to issue this cert.
        chainCert = (Vector)subjects.get(childIssuer);
        // The issuer DN is the lookup key, so a candidate is found only when its subject Principal
        // is equal to, and hashes like, the child's issuer Principal.
        if (chainCert == null) {
            return false;
        }

        // Loop through the cert candidates and validate the signatures.
        for (Enumeration candidates = chainCert.elements(); candidates.hasMoreElements();) {
            // Several certificates can share a subject; each one is tried in turn, and one whose
            // key does not verify the child is skipped.
            X509Certificate parent = (X509Certificate)candidates.nextElement();
            PublicKey parentKey = parent.getPublicKey();

            // Try to validate the previous cert.
            try {
                child.verify(parentKey);
            } catch (Exception e) {
                continue;
            }

            // A chain was found, add to list of certs and return.
            if (buildChain(parent, chain, subjects)) {
                // The child goes in after the parent's whole path, which is what produces the
                // root-first order that callers reverse.
                chain.addElement(child);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one byte as two uppercase hex digits.
     */
    private void appendHexByte(byte value, StringBuffer buf) {
        final char charexp[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        int hiCharVal;

        // Masking with 0xf0 before shifting discards the sign extension of negative bytes: for
        // 0xA7 (-89), (value & 0xf0) >> 4 gives 10 and value & 0xf gives 7, so the output is "A7".
        hiCharVal = (int)((value & 0xf0) >> 4);
        buf.append(charexp[hiCharVal]);
        hiCharVal = (int)value & 0xf;
        buf.append(charexp[hiCharVal]);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the static block can
     * call this inside expressions without a try around each one.
     */
    static Class classForName(String className) {
        Class retval = null;
        try {
            retval = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return retval;
    }

    /**
     * Builds and prints a signed certificate request for the key entry keyAlias. It recovers the
     * private key through getPrivateKeyAndPassword, which may prompt, and caches the working
     * password in keyPass. It takes the subject DN and public key from the entry's certificate,
     * wraps them in a CertificationRequestInfo, signs the request with sigAlgName or an algorithm
     * derived from the key, and prints it to cmdPrintStream.
     */
    private void generateCertRequest(String keyAlias, String sigAlgName,
            PrintStream cmdPrintStream) throws Exception {

        if (keyAlias == null) {
            keyAlias = this.defaultAlias;
        }

        Object[] objs;
        objs = getPrivateKeyAndPassword(keyAlias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey)objs[0];
        // Caches the password that unlocked the key so the rest of the command does not prompt
        // again; run blanks it afterwards.
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }

        Certificate cert = this.keyStore.getCertificate(keyAlias);
        if (cert == null) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] args = { keyAlias };
            throw new Exception(mf.format(args));
        }
        // The subject is rebuilt as an X500Name from the string form of the certificate's subject
        // DN, which is what CertificationRequestInfo accepts.
        X500Name name = new X500Name(((X509Certificate)cert).getSubjectDN().toString());
        PublicKey publicKey = cert.getPublicKey();
        CertificationRequestInfo infoToBeSigned = new CertificationRequestInfo(name, publicKey, null);
        CertificationRequest request = new CertificationRequest(infoToBeSigned, this.providerName);
        String algName = null;
        // Without an explicit algorithm, the private key's algorithm picks one: either of two
        // key-algorithm constants maps to one signature algorithm and a third maps to another; any
        // other key algorithm throws.
        if (sigAlgName == null) {
            String privateKeyAlgName = privateKey.getAlgorithm();
            if (privateKeyAlgName.equalsIgnoreCase(decryptString("")) || privateKeyAlgName.equalsIgnoreCase(decryptString(""))) {
                algName = decryptString("");
            } else if (privateKeyAlgName.equalsIgnoreCase(decryptString(""))) {
                algName = decryptString("");
            } else {
                throw new Exception(messages.getString(decryptString("")));
            }
        } else {
            algName = sigAlgName;
        }
        CertificationRequest signedRequest = request.sign(algName, privateKey);
        signedRequest.print(cmdPrintStream);
    }

    /**
     * Stores the key entry again under the same alias and chain but protected by entryPass. When
     * no new password was given, confirmPassword asks for it twice, rejecting entries shorter than
     * 6 characters and one equal to the current key password.
     */
    private void protectPrivateKey(String keyAlias) throws Exception {
        if (keyAlias == null) {
            keyAlias = this.defaultAlias;
        }

        Object[] objs;
        objs = getPrivateKeyAndPassword(keyAlias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey)objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }

        if (this.entryPass == null) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { keyAlias };
            this.entryPass = confirmPassword(mf.format(source), this.keyPass);
        }

        // The chain is read before setKeyEntry replaces the entry, so the rewritten entry keeps
        // its certificates.
        Certificate[] certs1 = this.keyStore.getCertificateChain(keyAlias);
        keyStore.setKeyEntry(keyAlias, privateKey, this.entryPass, certs1);
    }

    /**
     * Copies a key entry and its chain from origAlias to newAlias. newAlias must not already
     * exist. The private key is recovered with the store or cached password, and the copy is
     * protected by entryPass, which is prompted for when not supplied.
     */
    private void copyKeyEntry(String origAlias, String newAlias) throws Exception {
        if (origAlias == null) {
            origAlias = this.defaultAlias;
        }

        // the target alias must not be in use yet
        if (this.keyStore.containsAlias(newAlias)) {
            // This check happens before any password prompt, so a name clash fails without asking
            // for passwords.
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] args = { newAlias };
            throw new Exception(mf.format(args));
        }

        Object[] objs;
        objs = getPrivateKeyAndPassword(origAlias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey)objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }
        if (this.entryPass == null) {
            // At most three rounds. promptNewPassword returns the source key's password on an
            // empty entry, so pressing Enter reuses that password if it is at least 6 characters
            // long. Three entries shorter than 6 leave entryPass null and throw.
            int tries = 0;
            do {
                this.entryPass = this.promptNewPassword(newAlias, origAlias, this.keyPass);

                // reject passwords that are too short
                if (this.entryPass.length < 6) {
                    System.err.println(messages.getString(decryptString("")));
                    this.entryPass = null;
                    tries++;
                } else {
                    break;
                }
            } while (this.entryPass == null && tries < 3);

            if (this.entryPass == null) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }

        // The source chain is reused unchanged, so both aliases end up holding the same private
        // key and certificates.
        Certificate[] certs1 = this.keyStore.getCertificateChain(origAlias);
        keyStore.setKeyEntry(newAlias, privateKey, this.entryPass, certs1);
    }

    /**
     * Validates the parsed options, registers providers, opens and loads the keystore with the
     * right password, prepares the certificate factory and system store, runs the command's
     * handler, and writes the store back when changed is set. Later steps depend on this order:
     * the handlers need keyStore loaded, providerName set and, for the parsing commands,
     * certFactory created.
     */
    void executeCommand(PrintStream cmdOutput) throws Exception {
        // For the two store types named here, only three commands are accepted; anything else
        // throws before any file is opened.
        if ((this.storeType != null)
                && ((this.storeType.equalsIgnoreCase(decryptString("")) || this.storeType.equalsIgnoreCase(decryptString(""))))) {
            if (!(command.equals(decryptString("")) || command.equals(decryptString("")) || command.equals(decryptString("")))) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }

        // Zero or negative validity is rejected for every command, even those that never create
        // certificates.
        if (this.validityDays <= 0) {
            throw new Exception(messages.getString(decryptString("")));
        }

        // Load the requested providers that are not registered yet
        if (this.providerClasses != null) {
            // The installed providers are captured once, so a class listed twice in
            // providerClasses can be registered twice.
            Provider[] loadedProviders = Security.getProviders();
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            for (Enumeration e = this.providerClasses.elements(); e.hasMoreElements();) {
                String s = (String)e.nextElement();
                String shortName = s;
                // The short name is the text after the last dot; for "a.b.Prov" it is "Prov". It
                // is matched against Provider.getName(), so this lookup assumes a provider's name
                // equals its simple class name.
                int i = s.lastIndexOf('.');
                if (i > 0) {
                    shortName = s.substring(i + 1);
                }
                for (i = 0; (i < loadedProviders.length) && !loadedProviders[i].getName().equals(shortName); i++) {
                    ;
                }
                // Skips loading when the scan stopped early, meaning the name was found, or when i
                // is 0. i is 0 when the first provider matches, and also when none are installed.
                // Example: with providers [X, Y] and name Z, i ends at 2, so Z's class is loaded.
                if (!(i != 0 && i == loadedProviders.length)) {
                    continue;
                }
                Class provider = null;
                Object providerInstance = null;
                if (loader != null) {
                    provider = loader.loadClass(s);
                } else {
                    provider = Class.forName(s);
                }
                // newInstance needs an accessible no-argument constructor; a class that is not a
                // Provider throws with its name formatted into the message.
                providerInstance = provider.newInstance();
                if (providerInstance instanceof Provider) {
                    Security.addProvider((Provider)providerInstance);
                } else {
                    MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                    Object[] args = { s };
                    throw new Exception(mf.format(args));
                }
            }
        }

        // For one command, giving both verbose and rfc prints a message and the usage text, and
        // printUsage ends the process.
        if (command.equals(decryptString("")) && this.verbose && this.rfc) {
            System.err.println(messages.getString(decryptString("")));
            this.printUsage();
        }

        // Check password lengths
        if (command.equals(decryptString("")) && this.keyPass != null) {
            // A key password given on the command line for one command must be at least 6
            // characters, and altPass always must be; these checks run before any file is touched.
            if (this.keyPass.length < 6) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }
        if (this.altPass != null) {
            if (this.altPass.length < 6) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }

        // Every command except one needs the keystore opened; for that one, storeStream stays null
        // and load creates an empty store.
        if (!command.equals(decryptString(""))) {
            // Open the keystore file
            if (this.storeFile == null) {
                // The default store path is a directory taken from a system property joined with a
                // fixed file name by the platform separator.
                this.storeFile = System.getProperty(decryptString("")) + File.separator + decryptString("");
            }

            try {
                // storeFile is tried as a URL first; a plain path such as /tmp/ks has no protocol,
                // so it raises MalformedURLException and is turned into a URL from its canonical
                // path.
                try {
                    this.storeUrl = new URL(this.storeFile);
                } catch (MalformedURLException e) {
                    File f = new File(this.storeFile);
                    // An existing but empty file is rejected here, because loading zero bytes as a
                    // keystore would fail later with a less clear error.
                    if (f.exists() && (f.length() == 0)) {
                        throw new Exception(messages.getString(decryptString("")) + this.storeFile);
                    }
                    this.storeUrl = new URL(decryptString("") + f.getCanonicalPath());
                }
                storeStream = this.storeUrl.openStream();
            } catch (FileNotFoundException fe) {
                // A missing store is allowed only for three commands; storeStream then stays null,
                // so a fresh empty store is created and written on success.
                if (!command.equals(decryptString("")) && !command.equals(decryptString("")) && !command.equals(decryptString(""))) {
                    throw new Exception(messages.getString(decryptString("")) + this.storeFile);
                }
            }
        }

        // Command checks
        if (command.equals(decryptString("")) && this.newAlias == null) {
            // For these two commands a missing alias is read interactively, and an empty line
            // throws; promptLine returns null at end of input.
            this.newAlias = promptLine(decryptString(""));
            if (this.newAlias.equals("")) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }
        if (command.equals(decryptString("")) && this.alias == null) {
            this.alias = promptLine(null);
            if (this.alias.equals("")) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }

        // The store type comes from the option, or KeyStore.getDefaultType() otherwise; the
        // provider of the resulting instance becomes providerName for the later provider-first
        // lookups.
        if (this.storeType != null) {
            this.keyStore = KeyStore.getInstance(this.storeType);
        } else {
            this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        }
        this.providerName = this.keyStore.getProvider().getName();
        // This first load may run with a null password; when the password is read afterwards, the
        // stream is reopened and the store is loaded again further down.
        this.keyStore.load(storeStream, this.storePass);
        if (storeStream != null) {
            storeStream.close();
        }
        // A given password is checked for length only when a new store is being created; for an
        // existing store, a wrong password makes load fail instead.
        if (this.storePass != null) {
            if (storeStream == null) { // a new keystore was created above
                if (this.storePass.length < 6) {
                    throw new Exception(messages.getString(decryptString("")));
                }
            }
        } else {
            // For these commands the password is mandatory. There are up to three prompts, and an
            // empty line, or a new-store password shorter than 6 characters, uses up a try. After
            // three failures a message is printed and the method returns without running the
            // command or writing anything.
            if (command.equals(decryptString("")) || command.equals(decryptString("")) || command.equals(decryptString(""))
                    || command.equals(decryptString("")) || command.equals(decryptString("")) || command.equals(decryptString(""))
                    || command.equals(decryptString("")) || command.equals(decryptString("")) || command.equals(decryptString(""))) {
                int tries = 0;
                do {
                    System.err.print(messages.getString(decryptString("")));
                    System.err.flush();
                    this.storePass = this.readPassword(System.in);
                    if (this.storePass == null) {
                        tries++;
                    } else {
                        if (storeStream == null) { // a new keystore was created above
                            if (this.storePass.length < 6) {
                                System.err.println(messages.getString(decryptString("")));
                                this.storePass = null;
                            }
                        }
                        tries++;
                    }
                } while (this.storePass == null && tries < 3);

                if (this.storePass == null) {
                    System.err.println(messages.getString(decryptString("")));
                    return;
                }
            } else if (!command.equals(decryptString("")) && (this.storeType == null
                    || !this.storeType.equalsIgnoreCase(decryptString("")) && !this.storeType.equalsIgnoreCase(decryptString("")))) {
                // The other commands, except one and except the two special store types, get a
                // single optional prompt; an empty line leaves storePass null.
                System.err.print(messages.getString(decryptString("")));
                System.err.flush();
                this.storePass = this.readPassword(System.in);
            }

            // Reload the keystore with the password just entered
            if (storeStream != null) {
                // The first stream was closed after the first load, so the URL is opened again and
                // the store reloaded with the password just read.
                storeStream = this.storeUrl.openStream();
                this.keyStore.load(storeStream, this.storePass);
                storeStream.close();
            }
        }

        // Only the three certificate-reading commands create a factory; it is requested from the
        // keystore's provider first, and any provider otherwise.
        if (command.equals(decryptString("")) || command.equals(decryptString("")) || command.equals(decryptString(""))) {
            try {
                this.certFactory = CertificateFactory.getInstance(decryptString(""),
                        this.providerName);
            } catch (NoSuchProviderException npe) {
                this.certFactory = CertificateFactory.getInstance(decryptString(""));
            }
        }
        // loadSystemKeyStore returns null when its file is missing, which every later use checks
        // for.
        if (this.useSystemStore) {
            this.systemStore = loadSystemKeyStore();
        }

        // Execute the command
        if (command.equals(decryptString(""))) {
            // For the output commands, outputFile replaces cmdOutput; for the reading commands
            // further down, the same field names the input file instead of System.in.
            if (outputFile != null) {
                cmdOutput = new PrintStream(new FileOutputStream(outputFile));
            }
            generateCertRequest(this.alias, this.sigAlg, cmdOutput);
            if (this.verbose && outputFile != null) {
                MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] args = { this.outputFile };
                System.err.println(mf.format(args));
                System.err.println(messages.getString(decryptString("")));
            }
        } else if (command.equals(decryptString(""))) {
            deleteAlias(this.alias);
            this.changed = true;
        } else if (command.equals(decryptString(""))) {
            // Export writes either a PKCS#12 file (pkcs12 flag) or the alias's certificate, then
            // reports the file name on stderr when one was given.
            if (this.outputFile != null) {
                cmdOutput = new PrintStream(new FileOutputStream(this.outputFile));
            }
            if (this.pkcs12) {
                exportPkcs12(this.alias, cmdOutput);
            } else {
                printAliasCertificate(this.alias, cmdOutput);
            }
            if (this.outputFile != null) {
                MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] source = { this.outputFile };
                System.err.println(mf.format(source));
            }
        } else if (command.equals(decryptString(""))) {
            generateKeyPair(this.alias, this.dname, this.keyAlg, this.keySize, this.sigAlg);
            this.changed = true;
        } else if (command.equals(decryptString(""))) {
            // The identity database import sets changed itself, and only when an entry was added.
            InputStream filein = System.in;
            if (outputFile != null) {
                filein = new FileInputStream(outputFile);
            }
            importIdentityDatabase(filein);
        } else if (command.equals(decryptString(""))) {
            InputStream filein = System.in;
            if (outputFile != null) {
                filein = new FileInputStream(outputFile);
            }
            // The import handler is chosen by the pkcs12 flag first, then by whether the alias
            // already holds a key entry (a certificate reply), and otherwise imports a trusted
            // certificate; changed takes the handler's boolean result.
            String importAlias = (this.alias != null) ? this.alias : defaultAlias;
            if (this.pkcs12) {
                changed = importPkcs12(importAlias, filein);
                if (changed) {
                    System.err.println(messages.getString(decryptString("")));
                } else {
                    System.err.println(messages.getString(decryptString("")));
                }
            } else if (keyStore.isKeyEntry(importAlias)) {
                changed = importCertReply(importAlias, filein);
                if (changed) {
                    System.err.println(messages.getString(decryptString("")));
                } else {
                    System.err.println(messages.getString(decryptString("")));
                }
            } else {
                changed = importTrustedCert(importAlias, filein);
                if (changed) {
                    System.err.println(messages.getString(decryptString("")));
                } else {
                    System.err.println(messages.getString(decryptString("")));
                }
            }
        } else if (command.equals(decryptString(""))) {
            // altPass becomes the new entry password, so supplying it skips the interactive prompt
            // in copyKeyEntry; the same applies to protectPrivateKey below.
            this.entryPass = this.altPass;
            copyKeyEntry(this.alias, this.newAlias);
            this.changed = true;
        } else if (command.equals(decryptString(""))) {
            this.entryPass = this.altPass;
            protectPrivateKey(this.alias);
            this.changed = true;
        } else if (command.equals(decryptString(""))) {
            // With an alias only that entry is printed, including password help when there is no
            // store password; without one, listEntries prints every entry.
            if (this.alias != null) {
                printEntry(this.alias, cmdOutput, true);
            } else {
                listEntries(cmdOutput);
            }
        } else if (command.equals(decryptString(""))) {
            InputStream filein = System.in;
            if (outputFile != null) {
                filein = new FileInputStream(outputFile);
            }
            printCertificates(filein, cmdOutput);
        } else if (command.equals(decryptString(""))) {
            reissueCertificate(this.alias, this.dname, this.sigAlg);
            this.changed = true;
        } else if (command.equals(decryptString(""))) {
            // The new store password comes from altPass, or from two matching prompts that must
            // differ from the current password and be at least 6 characters; the actual change
            // happens when the store is written below with newStorePass.
            this.newStorePass = this.altPass;
            if (this.newStorePass == null) {
                this.newStorePass = confirmPassword(decryptString(""), this.storePass);
            }
            this.changed = true;
        }

        // Only mutating commands reach this write. storeFile is opened as a local file path, and
        // the whole keystore is rewritten.
        if (this.changed) {
            if (this.verbose) {
                MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] args = { this.storeFile };
                System.err.println(mf.format(args));
            }
            FileOutputStream out = new FileOutputStream(this.storeFile);
            // newStorePass takes precedence, which is how the password-change command takes
            // effect; otherwise the password used to load is used again.
            keyStore.store(out, this.newStorePass != null ? this.newStorePass : this.storePass);
            out.close();
        }
    }

    /**
     * Removes an entry, throwing with the alias formatted into the message when it does not exist.
     */
    private void deleteAlias(String alias) throws Exception {
        if (!keyStore.containsAlias(alias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        }
        keyStore.deleteEntry(alias);
    }

    /**
     * Exports the certificate of one alias, falling back to defaultAlias. Password help is printed
     * when no store password is set. Only getCertificate's single certificate is written, never
     * the full chain, and an alias without a certificate throws.
     */
    private void printAliasCertificate(String keyAlias, PrintStream out) throws Exception {
        if (this.storePass == null) {
            this.printPasswordHelp();
        }
        if (keyAlias == null) {
            keyAlias = this.defaultAlias;
        }
        if (!keyStore.containsAlias(keyAlias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { keyAlias };
            throw new Exception(mf.format(source));
        }
        X509Certificate cert = (X509Certificate)keyStore.getCertificate(keyAlias);
        if (cert == null) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { keyAlias };
            throw new Exception(mf.format(source));
        }
        exportCertificate(cert, out);
    }

    /**
     * Writes the key entry of keyAlias and its chain as a PKCS#12 PFX. keyPass serves at once as
     * the key's recovery password, the encryption password of the shrouded key bag, the privacy
     * password of the certificate bags and the MAC password. Key and certificate bags carry the
     * same local key id attribute so they can be matched up. The output is Base64 between two
     * fixed lines when rfc is set, and raw DER otherwise.
     */
    private void exportPkcs12(String keyAlias, PrintStream out) throws Exception {
        // Prompted before keyAlias falls back to defaultAlias; three empty entries make
        // promptNewPassword throw.
        if (keyPass == null)
            keyPass = promptNewPassword(keyAlias, null, null);
        if (this.storePass == null) {
            this.printPasswordHelp();
        }
        if (keyAlias == null) {
            keyAlias = this.defaultAlias;
        }
        if (!keyStore.containsAlias(keyAlias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { keyAlias };
            throw new Exception(mf.format(source));
        }
        // An entry without a chain, such as a trusted certificate entry, falls back to its single
        // certificate; if that is also missing, the method throws.
        Certificate[] certs = keyStore.getCertificateChain(keyAlias);
        if (certs == null) {
            certs = new Certificate[1];
            certs[0] = keyStore.getCertificate(keyAlias);
            if (certs[0] == null) {
                MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] source = { keyAlias };
                throw new Exception(mf.format(source));
            }
        }

        Provider[] providerList = Security.getProviders();
        Cipher cipher = null;
        cipher = Cipher.getInstance(decryptString(""));
        PKCS12PFX pfx = new PKCS12PFX();

        // add the key entry as a shrouded key bag
        byte[] pk = certs[0].getPublicKey().getEncoded();
        // The local key id is a digest of the encoded public key of the first certificate, the one
        // matching the private key; every bag below carries that same value.
        MessageDigest digest = MessageDigest.getInstance(decryptString(""));
        digest.update(pk);
        byte[] key_id = digest.digest();

        String friendlyName = keyAlias;
        // The key bag's friendly name is the alias itself, while each certificate bag below is
        // named after its subject's common name.
        PKCSAttribute keyIdAttribute = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, key_id);
        PKCSAttribute[] attributes = { keyIdAttribute };
        PKCSAttributes localAttribs = new PKCSAttributes(attributes).addAttribute(new PKCSAttribute(
                PKCSOID.FRIENDLY_NAME_OID, friendlyName));

        // getKey uses keyPass, so keyPass must be the entry's password as well as the PFX
        // password; the cast throws for a key that is not private.
        Key privateKey = (PrivateKey)keyStore.getKey(keyAlias, keyPass);
        PrivateKeyInfo pki = new PrivateKeyInfo(privateKey.getEncoded());
        // The private key is re-encoded as PKCS#8 PrivateKeyInfo and encrypted with keyPass under
        // the two fixed algorithm constants.
        EncryptedPrivateKeyInfo encryptedInfo = new EncryptedPrivateKeyInfo(keyPass, pki, decryptString(""),
                decryptString(""));

        ShroudedKeyBag shroudedKeyBag = new ShroudedKeyBag(encryptedInfo);
        SafeBag key_SB = new SafeBag(shroudedKeyBag, localAttribs);
        SafeBag[] list_of_keys = { key_SB };
        pfx.addSafeBags(list_of_keys);

        // One CertBag per chain certificate, in chain order, each also tagged with the key's local
        // key id.
        SafeBag[] list_of_certs = new SafeBag[certs.length];
        for (int i = 0; i < certs.length; i++) {
            X509Certificate x509cert = (X509Certificate)certs[i];

            X500Name cert_subj_name = new X500Name(x509cert.getSubjectDN().getName());
            // When the subject has no common name, the full DN string is used as the friendly
            // name.
            String common_name = cert_subj_name.getCommonName();
            if (common_name == null) {
                common_name = ((X509Certificate)certs[i]).getSubjectDN().getName();
            }

            attributes = new PKCSAttribute[] { keyIdAttribute };
            localAttribs = new PKCSAttributes(attributes).addAttribute(new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID,
                    common_name));
            CertBag certBag = new CertBag(certs[i]);
            list_of_certs[i] = new SafeBag(certBag, localAttribs);
        }

        // The certificate bags go into a password-encrypted safe using keyPass and a fixed
        // algorithm constant; the MAC over the whole PFX is applied afterwards so that it covers
        // every safe added so far.
        pfx.addSafeBagsWithPasswordPrivacy(list_of_certs, decryptString(""), keyPass);
        pfx.applyMac(keyPass);
        // The Base64 branch brackets the encoded PFX with two fixed marker lines, each converted
        // to bytes through a named charset with the platform default as fallback.
        if (this.rfc) {
            BASE64Encoder encoder = new BASE64Encoder();

            byte[] tmp_bytes = null;
            try {
                tmp_bytes = decryptString("").getBytes(decryptString(""));
            } catch (UnsupportedEncodingException uees) {
                tmp_bytes = decryptString("").getBytes();
            }
            out.write(tmp_bytes, 0, tmp_bytes.length);

            // write raw bytes
            encoder.encodeBuffer(pfx.encode(), out);

            try {
                tmp_bytes = decryptString("").getBytes(decryptString(""));
            } catch (UnsupportedEncodingException uees) {
                tmp_bytes = decryptString("").getBytes();
            }
            out.write(tmp_bytes, 0, tmp_bytes.length);

        } else {
            out.write(pfx.encode());
        }
    }

    /**
     * Generates a key pair and a self-signed certificate and stores them under alias. The alias
     * must be unused, the signature algorithm defaults from the key algorithm, and the DN comes
     * from the option or from interactive prompts. The key password is prompted for when not
     * already set.
     */
    private void generateKeyPair(String alias, String dn, String keyAlgName, int keysize, String sigAlgName)
            throws Exception {
        if (alias == null) {
            alias = this.defaultAlias;
        }
        if (keyStore.containsAlias(alias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        }

        // Either of two key-algorithm constants selects its matching signature algorithm; any
        // other key algorithm without an explicit sigAlgName throws before any key is generated.
        if (sigAlgName == null) {
            if (keyAlgName.equalsIgnoreCase(decryptString(""))) {
                sigAlgName = decryptString("");
            } else if (keyAlgName.equalsIgnoreCase(decryptString(""))) {
                sigAlgName = decryptString("");
            } else {
                throw new Exception(messages.getString(decryptString("")));
            }
        }

        CertAndKeyGen certandkeygen = new CertAndKeyGen(keyAlgName, sigAlgName);

        X500Name x500name;
        // Without a DN option, promptDistinguishedName asks for each name part and loops until the
        // user confirms.
        if (dn == null) {
            x500name = promptDistinguishedName();
        } else {
            x500name = new X500Name(dn);
        }

        if (this.verbose) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { new Integer(keysize), keyAlgName, sigAlgName, x500name };
            System.err.println(mf.format(source));

        }

        // generate creates the key pair at the requested size; the public half ends up inside the
        // self-signed certificate made next.
        certandkeygen.generate(keysize);
        PrivateKey privateKey = certandkeygen.getPrivateKey();

        X509Certificate[] chain = new X509Certificate[1];
        // The validity is given in seconds; the long cast stops days * 86400 from overflowing int
        // for large values, e.g. 30000 days would be 2,592,000,000 seconds.
        chain[0] = certandkeygen.getSelfCertificate(x500name, (long)validityDays * 24 * 60 * 60);

        // Up to three prompts. An empty line takes the store password, which ends the loop unless
        // storePass is also null; an entry shorter than 6 characters is discarded. Three failed
        // rounds throw.
        if (this.keyPass == null) {
            int tries = 0;
            do {
                // prompt user for key entry password
                MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] source = { alias };
                System.err.println(mf.format(source));
                System.err.print(messages.getString(decryptString("")));
                System.err.flush();
                this.keyPass = this.readPassword(System.in);
                if (this.keyPass == null) {
                    this.keyPass = this.storePass;
                } else {
                    if (this.keyPass.length < 6) {
                        System.err.println(messages.getString(decryptString("")));
                        this.keyPass = null;
                    }
                }
                tries++;
            } while (this.keyPass == null && tries < 3);

            if (this.keyPass == null) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }
        // The new entry holds a one-element chain with just the self-signed certificate; its chain
        // can be replaced later through a certificate reply import.
        keyStore.setKeyEntry(alias, privateKey, this.keyPass, chain);
    }

    /**
     * Imports the trusted identities of an identity database into the keystore. Names already
     * present are reported and skipped. Each remaining identity's first certificate is converted
     * to X.509 through certFactory; a self-signed certificate with a bad signature is skipped
     * silently. Signers become key entries protected by the store password, and other identities
     * become trusted certificate entries.
     */
    private void importIdentityDatabase(InputStream in) throws Exception {
        int n = 0;
        Certificate[] chain = null;
        // IdentityDatabase.fromStream parses the whole input before any entry is examined.
        Enumeration identities = IdentityDatabase.fromStream(in).identities();
        while (identities.hasMoreElements()) {
            Object[] source;
            java.security.Certificate[] cc;
            Identity ident = (Identity)identities.nextElement();
            // Only identities flagged as trusted are imported; untrusted ones are passed over
            // without a message.
            if (((ident instanceof SystemSigner) && ((SystemSigner)ident).isTrusted())
                    || ((ident instanceof SystemIdentity) && ((SystemIdentity)ident).isTrusted())) {
                // The identity name becomes the alias, so an identity whose name is already an
                // alias is never overwritten.
                if (keyStore.containsAlias(ident.getName())) {
                    MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                    source = new Object[] { ident.getName() };
                    System.err.println(mf.format(source));
                    continue;
                } else if ((cc = ident.certificates()) != null && cc.length > 0) {
                    // convert the identity's certificate into an X.509 certificate
                    ByteArrayOutputStream derOut = new DerOutputStream();
                    // The legacy certificate is DER-encoded into memory and parsed again by
                    // certFactory to obtain a java.security.cert.X509Certificate.
                    cc[0].encode(derOut);
                    byte[] derBytes = derOut.toByteArray();
                    ByteArrayInputStream derIn = new ByteArrayInputStream(derBytes);
                    X509Certificate x509cert = (X509Certificate)this.certFactory.generateCertificate(derIn);
                    derIn.close();
                    // Only self-signed certificates are checked here, each against its own public
                    // key.
                    if (isSelfSigned(x509cert)) {
                        PublicKey publicKey = x509cert.getPublicKey();
                        try {
                            x509cert.verify(publicKey);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    if (ident instanceof SystemSigner) {
                        MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                        source = new Object[] { ident.getName() };
                        System.err.println(mf.format(source));
                        if (chain == null) {
                            chain = new Certificate[1];
                        }
                        chain[0] = x509cert;
                        PrivateKey signerKey = ((SystemSigner)ident).getPrivateKey();
                        // Signer keys are stored with storePass as the entry password, so they
                        // open with the keystore password; the one-element chain array is reused
                        // for each signer.
                        keyStore.setKeyEntry(ident.getName(), signerKey, this.storePass, chain);
                    } else {
                        keyStore.setCertificateEntry(ident.getName(), x509cert);
                    }
                    this.changed = true;
                }
            }
        }
        // changed is also the signal that makes executeCommand write the store, so a run that
        // imports nothing writes nothing.
        if (!this.changed) {
            System.err.println(messages.getString(decryptString("")));
        }
    }

    /**
     * Parses every certificate in the input and prints each one through printX509Certificate.
     * Parse errors are rethrown with a bundle message, and when the chained-constructor lookup
     * succeeded, the original exception is attached as the cause. An empty input or a certificate
     * that is not X.509 also throws.
     */
    private void printCertificates(InputStream in, PrintStream out) throws Exception {
        Collection c = null;
        Object[] source;

        try {
            c = this.certFactory.generateCertificates(in);
        } catch (CertificateException ce) {
            // The reflective constructor is used only when the static block found it; if it cannot
            // be invoked, a plain Exception without the cause is thrown instead.
            if (chainedCtorSupported) {
                if (chainedExceptionCtor != null) {
                    Object[] ctorArgs = { messages.getString(decryptString("")), ce };
                    Exception refThrown = null;
                    try {
                        refThrown = (Exception)chainedExceptionCtor.newInstance(ctorArgs);
                    } catch (Exception newe) {
                        throw new Exception(messages.getString(decryptString("")));
                    }
                    throw refThrown;
                }
                throw new Exception(messages.getString(decryptString("")));
            } else {
                throw new Exception(messages.getString(decryptString("")));
            }
        }
        // A stream holding no certificates parses to an empty collection rather than failing, so
        // this check is what turns empty input into an error.
        if (c.isEmpty()) {
            throw new Exception(messages.getString(decryptString("")));
        }

        Object[] objects = c.toArray();
        Certificate[] certs = new Certificate[objects.length];
        for (int v = 0; v < certs.length; v++) {
            certs[v] = (Certificate)objects[v];
        }
        for (int v = 0; v < certs.length; v++) {
            X509Certificate x509cert = null;
            try {
                x509cert = (X509Certificate)certs[v];
            } catch (ClassCastException cce) {
                throw new Exception(messages.getString(decryptString("")));
            }
            // A numbered header is printed only when there are several certificates, numbered from
            // 1, with a blank line between entries but none after the last.
            if (certs.length > 1) {
                MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                source = new Object[] { new Integer(v + 1) };
                out.println(mf.format(source));
            }
            printX509Certificate(x509cert, out);
            if (v < (certs.length - 1)) {
                out.println();
            }
        }
    }

    /**
     * Prints the store type, its provider, the entry count and each entry in short form, with
     * separator lines after each entry in verbose or rfc mode. The opening output differs:
     * password help appears only when there is no store password and the store type is not one of
     * the two special types.
     */
    private void listEntries(PrintStream out) throws Exception {
        if ((this.storePass == null) && (this.storeType != null)
                && (this.storeType.equalsIgnoreCase(decryptString("")) || this.storeType.equalsIgnoreCase(decryptString("")))) {
            out.println();
        } else if (this.storePass == null) {
            this.printPasswordHelp();
        } else {
            out.println();
        }

        out.println(messages.getString(decryptString("")) + keyStore.getType());
        out.println(messages.getString(decryptString("")) + keyStore.getProvider().getName());
        out.println();

        // Chooses a singular or plural message by whether the store holds exactly one entry.
        MessageFormat mf = (keyStore.size() == 1) ? new MessageFormat(messages.getString(decryptString("")))
                : new MessageFormat(messages.getString(decryptString("")));
        Object[] source = { new Integer(keyStore.size()) };
        out.println(mf.format(source));
        out.println();
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = (String)e.nextElement();
            printEntry(alias, out, false);
            // printEntry runs with printPasswordHelp false here, since help, if any, was already
            // printed once above.
            if (this.verbose || this.rfc) {
                out.println(messages.getString("\n"));
                out.println(messages.getString(decryptString("")));
                out.println(messages.getString(decryptString("")));
            }
        }
    }

    /**
     * Prints one entry. In short mode it prints the alias and creation date on one line plus a
     * fingerprint; verbose, rfc or debug give a multi-line header and full certificate output. Key
     * entries show their chain (or only the first certificate's fingerprint), and trusted entries
     * show their single certificate.
     */
    private void printEntry(String alias, PrintStream out, boolean printPasswordHelp) throws Exception {
        MessageFormat mf;
        Object[] source;

        // Only direct single-alias listing asks for password help; listEntries passes false.
        if (this.storePass == null && printPasswordHelp) {
            this.printPasswordHelp();
        }
        if (!keyStore.containsAlias(alias)) {
            mf = new MessageFormat(messages.getString(decryptString("")));
            source = new Object[] { alias };
            throw new Exception(mf.format(source));
        }
        // The short header uses print, not println, so the entry type text printed next continues
        // on the same line.
        if (!(this.verbose || this.rfc || debug)) {
            mf = new MessageFormat(messages.getString(decryptString("")));
            source = new Object[] { alias, keyStore.getCreationDate(alias) };
            out.print(mf.format(source));
        } else {
            mf = new MessageFormat(messages.getString(decryptString("")));
            source = new Object[] { alias };
            out.println(mf.format(source));
            mf = new MessageFormat(messages.getString(decryptString("")));
            source = new Object[] { keyStore.getCreationDate(alias) };
            out.println(mf.format(source));
        }
        if (keyStore.isKeyEntry(alias)) {
            if (this.verbose || this.rfc || debug) {
                out.println(messages.getString(decryptString("")));
            } else {
                out.println(messages.getString(decryptString("")));
            }
            // Key entries are shown through their chain; an entry without a chain prints only the
            // type line.
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain != null) {
                if (this.verbose || this.rfc || debug) {
                    out.println(messages.getString(decryptString("")) + chain.length);
                    for (int v = 0; v < chain.length; v++) {
                        mf = new MessageFormat(messages.getString(decryptString("")));
                        source = new Object[] { new Integer(v + 1) };
                        out.println(mf.format(source));
                        // For each chain element: full details in verbose mode for X.509
                        // certificates; toString in debug mode; otherwise exportCertificate, which
                        // writes Base64 when rfc is set and raw DER otherwise.
                        if (this.verbose && (chain[v] instanceof X509Certificate)) {
                            printX509Certificate((X509Certificate)chain[v], out);
                        } else {
                            if (debug) {
                                out.println(chain[v].toString());
                            } else {
                                exportCertificate(chain[v], out);
                            }
                        }
                    }
                } else {
                    // Short mode shows only the first certificate, the one that holds the entry's
                    // public key, as a digest made with a fixed algorithm constant.
                    out.println(messages.getString(decryptString(""))
                            + fingerprint(decryptString(""), chain[0]));
                }
            }
        } else {
            Certificate cert = keyStore.getCertificate(alias);
            // Trusted entries take the first matching mode in this order: verbose details, rfc
            // export, debug toString, otherwise a fingerprint.
            if (this.verbose && (cert instanceof X509Certificate)) {
                out.println(messages.getString(decryptString("")));
                printX509Certificate((X509Certificate)cert, out);
            } else if (this.rfc) {
                out.println(messages.getString(decryptString("")));
                exportCertificate(cert, out);
            } else if (debug) {
                out.println(cert.toString());
            } else {
                out.println(messages.getString(decryptString("")));
                out.println(messages.getString(decryptString(""))
                        + fingerprint(decryptString(""), cert));
            }
        }
    }

    /**
     * Replaces the certificate of a key entry with a newly signed one that keeps the old
     * certificate's fields but gets a new validity period, serial number and names, signed with
     * the entry's own private key. The new certificate replaces the whole chain, leaving one
     * element.
     */
    private void reissueCertificate(String alias, String dn, String sigAlgName) throws Exception {
        if (alias == null) {
            alias = this.defaultAlias;
        }
        // Password recovery is the same as in the other key handlers; the password that worked is
        // cached in keyPass.
        Object[] objs = getPrivateKeyAndPassword(alias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey)objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }

        // derive the signature algorithm from the key when none was given
        if (sigAlgName == null) {

            // Same key-to-signature-algorithm mapping as in generateCertRequest; any other key
            // algorithm throws.
            String privateKeyAlgName = privateKey.getAlgorithm();
            if (privateKeyAlgName.equalsIgnoreCase(decryptString("")) || privateKeyAlgName.equalsIgnoreCase(decryptString(""))) {
                sigAlgName = decryptString("");
            } else if (privateKeyAlgName.equalsIgnoreCase(decryptString(""))) {
                sigAlgName = decryptString("");
            } else {
                throw new Exception(messages.getString(decryptString("")));
            }

        }

        // A key entry whose certificate is missing or not X.509 cannot be reissued, and each case
        // throws its own message.
        Certificate oldCert = keyStore.getCertificate(alias);
        if (oldCert == null) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        }
        if (!(oldCert instanceof X509Certificate)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        }
        // The old certificate is re-parsed into X509CertImpl so that its to-be-signed info can be
        // read and edited field by field through string keys.
        byte[] encoded = oldCert.getEncoded();
        X509CertImpl oldCertImpl = new X509CertImpl(encoded);
        X509CertInfo certInfo = (X509CertInfo)oldCertImpl.get(decryptString(""));
        Date firstDate = new Date();
        Date lastDate = new Date();
        // The long cast stops days * 86,400,000 ms from overflowing int: 90 days is 7,776,000,000
        // ms, above the int maximum of 2,147,483,647.
        lastDate.setTime(firstDate.getTime() + ((long)this.validityDays * 1000 * 24 * 60 * 60));
        CertificateValidity interval = new CertificateValidity(firstDate, lastDate);
        certInfo.set(decryptString(""), interval);
        // The serial number is the current time in whole seconds, cast to int, so two reissues
        // within the same second get the same serial.
        certInfo.set(decryptString(""), new CertificateSerialNumber((int)(firstDate.getTime() / 1000)));
        X500Name issuerName;
        // Without a DN option, the name already stored under one certInfo key is kept; with a DN
        // option, the new name is written under that key too.
        if (dn == null) {
            issuerName = (X500Name)certInfo.get(decryptString(""));
        } else {
            issuerName = new X500Name(dn);
            certInfo.set(decryptString(""), issuerName);
        }
        // Whichever branch ran, the same X500Name is now written under this second key, so both
        // names match.
        certInfo.set(decryptString(""), issuerName);
        X509CertImpl firstCert = new X509CertImpl(certInfo);
        firstCert.sign(privateKey, sigAlgName);
        // The first signing is done only to learn the AlgorithmId the signer records; copying it
        // into certInfo makes the final certificate's inner algorithm field agree with the one
        // used for the second, final signature.
        AlgorithmId sigAlgid = (AlgorithmId)firstCert.get(decryptString(""));
        certInfo.set(decryptString(""), sigAlgid);
        X509CertImpl newCert = new X509CertImpl(certInfo);
        newCert.sign(privateKey, sigAlgName);
        // The entry is written back with the cached key password, or the store password when none
        // was cached, so a key that opened with the store password stays under it.
        keyStore.setKeyEntry(alias, privateKey, (this.keyPass != null ? this.keyPass : this.storePass), new Certificate[] { newCert });
        if (this.verbose) {
            System.err.println(messages.getString(decryptString("")));
            System.err.print(newCert.toString());
            System.err.println();
        }
    }

    /**
     * Writes a certificate in rfc mode as a fixed header line, the Base64 of its DER encoding and
     * a fixed trailer line; otherwise it writes the DER bytes unchanged. The marker lines are
     * turned into bytes through a named charset with the platform default as fallback.
     */
    private void exportCertificate(Certificate cert, PrintStream out) throws IOException, CertificateException {
        if (this.rfc) {
            BASE64Encoder encoder = new BASE64Encoder();

            byte[] tmp_bytes = null;
            try {
                tmp_bytes = decryptString("").getBytes(decryptString(""));
            } catch (UnsupportedEncodingException uees) {
                tmp_bytes = decryptString("").getBytes();
            }
            out.write(tmp_bytes, 0, tmp_bytes.length);

            String s = new String(cert.getEncoded());
            // BASE64Encoder writes straight to the PrintStream, so the encoded lines sit between
            // the two marker lines.
            encoder.encodeBuffer(cert.getEncoded(), out);

            try {
                tmp_bytes = decryptString("").getBytes(decryptString(""));
            } catch (UnsupportedEncodingException uees) {
                tmp_bytes = decryptString("").getBytes();
            }
            out.write(tmp_bytes, 0, tmp_bytes.length);
        } else {
            out.write(cert.getEncoded());
        }
    }

    /**
     * Builds a leaf-first chain for childCert from certificates in the keystore and, when enabled,
     * the system store. When userCert is given, as for a certificate reply, the reply must carry
     * the same public key yet not be the same certificate. Throws when no chain to a self-signed
     * root can be found.
     */
    private Certificate[] buildCertChain(Certificate userCert, Certificate childCert) throws Exception {
        // Check to make sure that we received the same key.
        if (userCert != null) {
            // Public key equality is what ties a CA reply to the key entry it is meant for; a
            // reply for a different key throws before any indexing.
            if (!userCert.getPublicKey().equals(childCert.getPublicKey())) {
                throw new Exception(messages.getString(decryptString("")));
            }
            // Check that we are not replying with the same cert.
            if (childCert.equals(userCert)) {
                // A reply equal to the current certificate, such as the self-signed one, is
                // rejected.
                throw new Exception(messages.getString(decryptString("")));
            }
        }
        Hashtable subjects = null;
        // Index the certs in the keystore.
        if (this.keyStore.size() > 0) {
            // Both stores feed the same subject index, so a chain may mix keystore and
            // system-store certificates.
            subjects = new Hashtable(11);
            indexCertsBySubject(this.keyStore, subjects);
        }
        // Index the certs in the system keystore.
        if (this.useSystemStore && (this.systemStore != null) && (this.systemStore.size() > 0)) {
            if (subjects == null) {
                subjects = new Hashtable(11);
            }
            indexCertsBySubject(this.systemStore, subjects);
        }
        // Try to build a chain.
        Vector chain = new Vector(2);
        // buildChain returns the chain root first; the loop below copies it in reverse, so [R, I,
        // L] becomes [L, I, R] with the leaf at index 0.
        if (buildChain((X509Certificate)childCert, chain, subjects)) {
            Certificate[] chainCerts = new Certificate[chain.size()];
            int i = 0;
            int j = chain.size() - 1;
            while (j >= 0) {
                chainCerts[i] = (Certificate)chain.elementAt(j);
                i++;
                j--;
            }
            return chainCerts;
        } else {
            throw new Exception(messages.getString(decryptString("")));
        }
    }

    /**
     * Reads one line from System.in after printing a prompt. With a prompt text, it is formatted
     * into a bundle template and read with the platform charset; without one, a fixed bundle
     * message is printed and a named charset is used. Returns null at end of input.
     */
    private String promptLine(String prompt) throws Exception {
        InputStreamReader rd = null;
        try {
            if (prompt != null) {
                MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] source = { prompt };
                System.err.print(mf.format(source));
                rd = new InputStreamReader(System.in);
            } else {
                System.err.print(messages.getString(decryptString("")));
                rd = new InputStreamReader(System.in, decryptString(""));
            }
        } catch (UnsupportedEncodingException uee) {
            rd = new InputStreamReader(System.in);
        }
        // A new BufferedReader is created on System.in for every call.
        return (new BufferedReader(rd)).readLine();
    }

    /**
     * Loads the system CA keystore from a fixed path under a directory taken from a system
     * property. Returns null when the file is missing. The store type is requested from the
     * keystore's provider first, and falls back to any provider when that provider or type is
     * unavailable. The store is loaded with a null password.
     */
    private KeyStore loadSystemKeyStore() throws Exception {
        String fileName;
        String sep = File.separator;
        KeyStore caks = null;
        FileInputStream in = null;
        fileName = System.getProperty(decryptString("")) + sep + decryptString("") + sep + decryptString("") + sep + decryptString("");
        File f = new File(fileName);
        if (!f.exists()) {
            return null;
        }
        in = new FileInputStream(f);
        try {
            caks = KeyStore.getInstance(decryptString(""), this.providerName);
        } catch (NoSuchProviderException spe) {
            caks = KeyStore.getInstance(decryptString(""));
        } catch (KeyStoreException kse) {
            caks = KeyStore.getInstance(decryptString(""));
        }
        // A null password lets load read the store's entries without a password.
        caks.load(in, null);
        in.close();
        return caks;
    }

    /**
     * Returns the hex digest of a certificate's DER encoding under the named algorithm, trying the
     * keystore provider first and falling back to any provider.
     */
    private String fingerprint(String alg, Certificate c) throws Exception {
        byte[] encodedCert = c.getEncoded();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(alg, this.providerName);
        } catch (NoSuchProviderException npe) {
            digest = MessageDigest.getInstance(alg);
        }
        return toHexString(digest.digest(encodedCert));
    }

    /**
     * Asks for a password up to three times. With oldKeyPass set, the prompt names both aliases
     * and an empty line returns oldKeyPass at once. Without it, an empty line only uses up a try,
     * and three empty lines throw.
     */
    private char[] promptNewPassword(String alias, String otherAlias, char[] oldKeyPass) throws Exception {
        int tries = 0;
        char[] promptedPassword = null;
        do {
            MessageFormat mf = null;
            if (oldKeyPass != null) {
                mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] source = { alias };
                System.err.println(mf.format(source));

                mf = new MessageFormat(messages.getString(decryptString("")));
                source = new Object[] { otherAlias };
                System.err.print(mf.format(source));
            } else {
                mf = new MessageFormat(messages.getString(decryptString("")));
                Object[] source = { alias };
                System.err.print(mf.format(source));
            }
            System.err.flush();
            promptedPassword = this.readPassword(System.in);
            // readPassword returns null for an empty line, so this substitution is what makes
            // Enter mean "keep the old password".
            promptedPassword = (promptedPassword == null ? oldKeyPass : promptedPassword);
            tries++;
        } while (promptedPassword == null && tries < 3);

        if (promptedPassword == null) {
            throw new Exception(messages.getString(decryptString("")));
        }
        return (promptedPassword);
    }

    /**
     * Asks for a new password twice and returns it only when both entries match, are at least 6
     * characters long and differ from oldKeyPass. There are up to three rounds, and after three
     * failed rounds it throws. prompt is formatted into both the first and the repeat prompt.
     */
    private char[] confirmPassword(String prompt, char[] oldKeyPass) throws Exception {
        char[] promptedPassword = null;
        char[] temporaryPassword1 = null;
        char[] temporaryPassword2 = null;
        MessageFormat mf;
        Object[] source;

        for (int i = 0; i < 3; i++) {
            mf = new MessageFormat(messages.getString(decryptString("")));
            source = new Object[] { prompt };
            System.err.print(mf.format(source));
            temporaryPassword1 = this.readPassword(System.in);
            // An empty line gives null from readPassword and is reported with the same message as
            // a short password.
            if (temporaryPassword1 == null || temporaryPassword1.length < 6) {
                System.err.println(messages.getString(decryptString("")));
            } else if (Arrays.equals(temporaryPassword1, oldKeyPass)) {
                // Arrays.equals is false when oldKeyPass is null, so without an old password any
                // valid entry is accepted here.
                System.err.println(messages.getString(decryptString("")));
            } else {
                mf = new MessageFormat(messages.getString(decryptString("")));
                source = new Object[] { prompt };
                System.err.print(mf.format(source));
                temporaryPassword2 = this.readPassword(System.in);
                // On a match, the first buffer becomes the result and only the repeat is blanked;
                // break skips the clean-up below, which would otherwise wipe the returned password
                // too.
                if (Arrays.equals(temporaryPassword1, temporaryPassword2)) {
                    promptedPassword = temporaryPassword1;
                    Arrays.fill(temporaryPassword2, ' '); // destroy re-entry
                    break;
                } else {
                    System.err.println(messages.getString(decryptString("")));
                }
            }
            // Every failed round blanks both entries before the next prompt, so rejected passwords
            // do not stay in memory.
            if (temporaryPassword1 != null) {
                Arrays.fill(temporaryPassword1, ' '); // destroy entry
                temporaryPassword1 = null;
            }
            if (temporaryPassword2 != null) {
                Arrays.fill(temporaryPassword2, ' '); // destroy re-entry
                temporaryPassword2 = null;
            }
        }
        if (promptedPassword == null) {
            throw new Exception(messages.getString(decryptString("")));
        }
        return (promptedPassword);
    }

    /**
     * Asks for six DN parts, each defaulting to a bundle value, builds an X500Name, and asks the
     * user to confirm it. If the answer is not one of the two accepted bundle values, all six
     * prompts repeat, now offering the previous answers as defaults.
     */
    private X500Name promptDistinguishedName() throws IOException {

        // One reader is shared across all prompts in the loop.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String name = messages.getString(decryptString(""));
        String orgunit = messages.getString(decryptString(""));
        String org = messages.getString(decryptString(""));
        String city = messages.getString(decryptString(""));
        String state = messages.getString(decryptString(""));
        String country = messages.getString(decryptString(""));
        String userInput = null;
        String defaultInput = null;
        X500Name x500name = null;

        do {
            name = promptWithDefault(in, messages.getString(decryptString("")), name);
            orgunit = promptWithDefault(in, messages.getString(decryptString("")),
                    orgunit);
            org = promptWithDefault(in, messages.getString(decryptString("")), org);
            city = promptWithDefault(in, messages.getString(decryptString("")), city);
            state = promptWithDefault(in, messages.getString(decryptString("")), state);
            country = promptWithDefault(in, messages.getString(decryptString("")),
                    country);
            // X500Name takes the parts as common name, organisational unit, organisation,
            // locality, state and country, in the order they were asked.
            x500name = new X500Name(name, orgunit, org, city, state, country);

            defaultInput = messages.getString(decryptString(""));

            // The confirmation prompt shows the formatted name and defaults to a bundle answer, so
            // pressing Enter takes that default.
            userInput = promptWithDefault(in, new MessageFormat(messages.getString(decryptString(""))).format(new Object[] { x500name }),
                    defaultInput);
        } while (collator.compare(userInput, messages.getString(decryptString(""))) != 0
                && collator.compare(userInput, messages.getString("")) != 0);
        System.err.println();

        return x500name;
    }

    /**
     * Repeats the prompt until the line read matches one of the recognised answers, compared with
     * the PRIMARY collator. An empty line or either of two bundle words returns the first
     * constant; two other bundle words return the second. Any other input prints a message and
     * asks again.
     */
    private String promptYesNo(String prompt) throws IOException {
        BufferedReader in = null;
        String response = null;
        do {
            System.err.print(prompt);
            System.err.flush();
            in = new BufferedReader(new InputStreamReader(System.in));
            response = in.readLine();
            if (collator.compare(response, "") == 0 || collator.compare(response, messages.getString("")) == 0
                    || collator.compare(response, messages.getString(decryptString(""))) == 0) {
                return decryptString("");
            } else if (collator.compare(response, messages.getString("")) == 0
                    || collator.compare(response, messages.getString(decryptString(""))) == 0) {
                return decryptString("");
            } else {
                System.err.println(messages.getString(decryptString("")));
                response = null;
            }
        } while (response == null);
        return null; // this will never happen.
    }

    /**
     * Imports a PKCS#12 file as a key entry under a new alias. keyPass, prompted for if unset,
     * must match the PFX MAC password and is also used to decrypt the certificates and keys and to
     * protect the new entry. The chain is built from the keystores for a single certificate, or
     * ordered from the file's own certificates for several. Shrouded keys take precedence over
     * plain keys; returns false when the file holds neither.
     */
    private boolean importPkcs12(String keystoreAlias, InputStream inStream) throws Exception {
        Certificate[] chain = null;
        PrivateKey privateKey = null;
        if (keystoreAlias == null) {
            throw new Exception(messages.getString(decryptString("")));
        } else if (keyStore.containsAlias(keystoreAlias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { keystoreAlias };
            throw new Exception(mf.format(source));
        } else {
            if (this.keyPass == null) {
                this.keyPass = promptNewPassword(keystoreAlias, null, null);
            }

            byte[] derData = null;
            // With rfc the input must be a Base64 block between marker lines; otherwise the whole
            // stream is read as DER.
            if (this.rfc) {
                derData = readBase64Block(inStream);
            } else {
                derData = inStream.readAllBytes();
            }

            PKCS12PFX pfx = new PKCS12PFX(derData);

            // A MAC that fails to verify usually means the password is wrong; the import stops
            // before anything is decrypted or stored.
            if (!pfx.verifyMac(this.keyPass)) {
                throw new Exception(messages.getString(decryptString("")));
            }

            Certificate[] pfxcerts = null;
            pfxcerts = pfx.getCertificates(this.keyPass, null, null);
            // A single certificate must chain to certificates already in the stores, or
            // buildCertChain throws; several certificates are put in order by orderChain, which
            // can return null when the user declines the root.
            if (pfxcerts.length == 1) {
                // a single certificate: build the chain from the keystores
                chain = buildCertChain(null, pfxcerts[0]);
            } else {
                // several certificates: order them into a chain
                chain = orderChain(pfxcerts);
            }

            EncryptedPrivateKeyInfo[] shroudedKeys = pfx.getShroudedKeys(null, null, null);
            PrivateKeyInfo pki = null;

            if ((shroudedKeys != null) && (shroudedKeys.length > 0)) {

                for (int v = 0; v < shroudedKeys.length; v++) {

                    // Each shrouded key is decrypted with the same keyPass and rebuilt into a
                    // PrivateKey through a KeyFactory for its algorithm, requested from a fixed
                    // provider; an unrecognised algorithm throws.
                    byte[] privatekeyinfoBytes = shroudedKeys[v].decrypt(this.keyPass);
                    pki = new PrivateKeyInfo(privatekeyinfoBytes);

                    if (pki.getAlgorithm().equalsIgnoreCase(decryptString(""))) {

                        privateKey = KeyFactory.getInstance(decryptString(""), decryptString("")).generatePrivate(
                                new PKCS8EncodedKeySpec(privatekeyinfoBytes));

                    } else if (pki.getAlgorithm().equalsIgnoreCase(decryptString(""))) {

                        privateKey = KeyFactory.getInstance(decryptString(""), decryptString("")).generatePrivate(
                                new PKCS8EncodedKeySpec(privatekeyinfoBytes));

                    } else {
                        throw new Exception(messages.getString(decryptString("")));
                    }

                    // Every key is written under the same alias, so when the file holds several
                    // keys, only the last one stays in the store.
                    keyStore.setKeyEntry(keystoreAlias, privateKey, this.keyPass, chain);

                } // for shrouded keys

                return true;
            }

            // Plain private keys are used if there are no shrouded keys.
            PrivateKeyInfo[] keys = null;
            // Plain keys are read only when there are no shrouded keys, and they are stored under
            // the same alias and chain.
            keys = pfx.getPrivateKeys(null, null, null);

            if ((keys != null) && (keys.length > 0)) {

                for (int v = 0; v < keys.length; v++) {
                    keyStore.setKeyEntry(keystoreAlias, keys[v], this.keyPass, chain);
                }
                return true;
            }

            return false;
        }

    }

    /**
     * Prints the label s1, then the default s2 formatted into a bundle template, and reads a line;
     * an empty line or end of input returns s2.
     */
    private String promptWithDefault(BufferedReader in, String s1, String s2) throws IOException {
        String userInput;
        System.err.println(s1);
        MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
        Object[] args = new Object[] { s2 };
        System.err.print(mf.format(args));
        System.err.flush();
        userInput = in.readLine();
        if (userInput == null || collator.compare(userInput, "") == 0) {
            userInput = s2;
        }
        return userInput;
    }

    /**
     * Installs a CA reply as the new chain of an existing key entry. The private key and its
     * password are recovered first, and the entry's certificate is kept to match against the
     * reply. A one-certificate reply is completed from the stores; a longer reply is ordered with
     * orderChainWithKey. Returns false when the user declines the top certificate.
     */
    private boolean importCertReply(String alias, InputStream replyStream) throws Exception {
        if (alias == null) {
            alias = this.defaultAlias;
        }
        Object[] objs = getPrivateKeyAndPassword(alias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey)objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }
        Certificate userCert = keyStore.getCertificate(alias);
        if (userCert == null) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        }
        // generateCertificates accepts a stream holding several certificates, so a reply may carry
        // a whole chain.
        Collection c = this.certFactory.generateCertificates(replyStream);
        if (c.isEmpty()) {
            throw new Exception(messages.getString(decryptString("")));
        }

        Certificate[] replyCerts = (Certificate[])c.toArray(new Certificate[c.size()]);
        Certificate[] newChain = null;
        if (replyCerts.length == 1) {
            newChain = buildCertChain(userCert, replyCerts[0]);
        } else {
            newChain = orderChainWithKey(alias, userCert, replyCerts);
        }
        // The entry is rewritten with the same private key and password and the new chain,
        // replacing the previous certificate, often the self-signed one.
        if (newChain != null) {
            keyStore.setKeyEntry(alias, privateKey, (this.keyPass != null ? this.keyPass : this.storePass), newChain);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares only the subject and issuer DNs; signatures are checked separately by the callers.
     */
    private boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * A certificate counts as known when an equal one is stored in the keystore, or in the system
     * store when that is enabled and loaded.
     */
    private boolean isKnownCert(Certificate cert) throws Exception {
        String alias = null;
        alias = this.keyStore.getCertificateAlias(cert);
        if (alias != null) {
            return true;
        }
        if (this.useSystemStore && this.systemStore != null) {
            alias = this.systemStore.getCertificateAlias(cert);
        }
        if (alias != null) {
            return true;
        }
        return false;
    }

    /**
     * Adds every certificate of ks to subjects, keyed by subject Principal, with a Vector per
     * subject holding the distinct certificates that share it; buildChain looks issuers up in this
     * table. Entries without a certificate are skipped, and each certificate is cast to
     * X509Certificate.
     */
    private void indexCertsBySubject(KeyStore ks, Hashtable subjects) throws Exception {
        X509Certificate cert = null;
        Vector chainCert = null;
        Principal subject = null;
        Certificate c = null;
        Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            // getCertificate returns the first certificate of a key entry's chain, so only those
            // head certificates and the trusted entries are indexed.
            c = ks.getCertificate((String)aliases.nextElement());
            if (c == null) {
                continue;
            }
            // Get subject of the cert.
            cert = (X509Certificate)c;
            subject = cert.getSubjectDN();

            // Get the certs that have the same subject name, if any.
            chainCert = (Vector)subjects.get(subject);
            // A Vector is needed because several certificates, such as a renewed CA certificate,
            // can share one subject; contains skips exact duplicates.
            if (chainCert == null) {
                // No entries for given subject, create vector and add.
                chainCert = new Vector();
                chainCert.addElement(cert);
            } else {
                // Check if this cert is already known to us.
                if (!chainCert.contains(c)) {
                    // Cert not known, append.
                    chainCert.addElement(cert);
                }
            }
            // Update the index table with vector containing at least one
            // entry.
            subjects.put(subject, chainCert);
        }
    }

    /**
     * All work, including the exit status on failure, happens in run.
     */
    public static void main(String[] args) {
        KeyTool keyTool = new KeyTool();
        keyTool.run(args, System.out);
    }

    /**
     * Reads the options into fields. Each option name is compared with the PRIMARY collator, so
     * case is ignored. Options that take a value consume the next argument, and a missing value or
     * an unknown option calls printUsage, which ends the process. A later option of the same kind
     * overwrites an earlier one, except provider classes, which accumulate.
     */
    void parseArgs(String[] args) {
        int cmdct = 0;

        // printUsage ends the process, so an empty argument list never reaches the loop.
        if (args.length == 0) {
            this.printUsage();
        }
        for (cmdct = 0; cmdct < args.length && args[cmdct].startsWith(""); cmdct++) {
            String flags = args[cmdct];

            // Each command option only sets command; the last one given wins.
            if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.printUsage();
                return;
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.command = decryptString("");
            } else if (collator.compare(flags, decryptString("")) == 0) {
                // The index moves to the value before the bounds check; when it reaches
                // args.length, printUsage exits before args[cmdct] can be read.
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.storeFile = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.storePass = args[cmdct].toCharArray();
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.storeType = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.keyPass = args[cmdct].toCharArray();
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.altPass = args[cmdct].toCharArray();
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.alias = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.newAlias = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.dname = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                // Integer.parseInt throws NumberFormatException for a non-numeric size; run
                // reports it and exits.
                this.keySize = Integer.parseInt(args[cmdct]);
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.keyAlg = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.sigAlg = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.validityDays = Integer.parseInt(args[cmdct]);
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                this.outputFile = args[cmdct];
            } else if (collator.compare(flags, decryptString("")) == 0) {
                cmdct++;
                if (cmdct == args.length) {
                    this.printUsage();
                }
                // Provider classes are kept in command-line order, and executeCommand registers
                // them in that order.
                if (this.providerClasses == null) {
                    this.providerClasses = new Vector(3);
                }
                this.providerClasses.add(args[cmdct]);
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.verbose = true;
            } else if (collator.compare(flags, decryptString("")) == 0) {
                // debug is static, so setting it here also affects output decisions made in later
                // methods.
                debug = true;
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.rfc = true;
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.trustCerts = true;
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.useSystemStore = true;
            } else if (collator.compare(flags, decryptString("")) == 0) {
                this.pkcs12 = true;
            } else {
                // The unrecognised argument is appended to the message before the usage text.
                System.err.println(messages.getString(decryptString("")) + flags);
                this.printUsage();
            }
        }

        // Leftover arguments or no command at all print the usage and exit.
        if (cmdct < args.length || this.command == null) {
            this.printUsage();
        }
    }

    /**
     * Prints five lines of password help on stderr, framed by blank lines; callers print it when
     * no store password was given.
     */
    private void printPasswordHelp() {
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
    }

    /**
     * Fills one bundle template with the certificate's subject, issuer, serial number in base 16,
     * validity start and end, and two fingerprints made with two fixed digest algorithms.
     */
    private void printX509Certificate(X509Certificate cert, PrintStream out) throws Exception {
        MessageFormat mf;
        mf = new MessageFormat(messages.getString(decryptString("")));
        Object[] source = new Object[] { cert.getSubjectDN().toString(),
                cert.getIssuerDN().toString(), cert.getSerialNumber().toString(16),
                cert.getNotBefore(), cert.getNotAfter(),
                fingerprint(decryptString(""), cert), fingerprint(decryptString(""), cert) };
        out.println(mf.format(source));
    }

    /**
     * Reads one line one character at a time, stopping at end of input, LF (10) or CR (13), and
     * keeps the terminator in the returned text.
     */
    private String readLineFrom(BufferedReader in) throws IOException {
        int matched2index = 0;
        boolean matchedAny = true;

        boolean hadException = false;
        char[] matchedColonA = {};

        StringBuffer retBuffer = new StringBuffer(80);
        int nextValue = 0;
        do {
            nextValue = in.read();

            if (matchedAny && matched2index < matchedColonA.length) {
                matchedAny = ((char)nextValue == matchedColonA[matched2index++]);
            }
            if (!hadException) {
                hadException = (matchedAny && matched2index == matchedColonA.length);
            }
            retBuffer.append((char)nextValue);
        } while (nextValue != -1 && nextValue != 10 && nextValue != 13);
        if (!hadException && nextValue == -1) {
            return null;
        }
        // After a CR, one more character is read to look for the LF of a CRLF pair; mark(1) lets
        // reset return it to the reader when it is not an LF.
        if (nextValue == 13) {

            in.mark(1);
            if (in.read() == 10) {
                retBuffer.append((char)nextValue);
            } else {
                in.reset();
            }
        }
        return retBuffer.toString();
    }

    /**
     * Reads one line of raw bytes as a password, each byte becoming one char without charset
     * decoding, into a buffer that grows in steps of 128. Returns an array of exactly the typed
     * length, or null for an empty line or immediate end of input. The working buffers are blanked
     * with spaces before the method returns.
     */
    private char[] readPassword(InputStream in) throws IOException {
        char[] lineBuffer;
        char[] buf;
        // lineBuffer always points to the current buffer, so the old one can be blanked after it
        // is copied into a larger one.
        buf = lineBuffer = new char[128];
        int room = buf.length;
        int offset = 0;
        int c;
        loop: while (true) {
            switch (c = in.read()) {
                case -1 :
                case '\n' :
                    break loop;
                // A CR ends the line when followed by LF or end of input. Otherwise the next byte
                // is pushed back to be read again, and the CR itself is stored in the password.
                case '\r' :
                    int next = in.read();
                    if ((next == '\n') || (next == -1)) {
                        break loop;
                    }
                    // The stream is wrapped only once; later lone CRs find in already a
                    // PushbackInputStream.
                    if (!(in instanceof PushbackInputStream)) {
                        in = new PushbackInputStream(in);
                    }
                    ((PushbackInputStream)in).unread(next);
                    break;
                default :
                    break;
            }
            // room counts free slots. Example: after 128 chars the next char drives it to -1, so a
            // 256-char buffer is made, the 128 chars are copied over and room becomes 256 - 128 -
            // 1 = 127, the -1 accounting for the char stored right after.
            if (--room < 0) {
                buf = new char[offset + 128];
                room = buf.length - offset - 1;
                System.arraycopy(lineBuffer, 0, buf, 0, offset);
                Arrays.fill(lineBuffer, ' ');
                lineBuffer = buf;
            }
            buf[offset++] = (char)c;
        }
        // Callers read null as "nothing entered" and apply their own fallback or retry.
        if (offset == 0) {
            return null;
        }
        char[] ret = new char[offset];
        System.arraycopy(buf, 0, ret, 0, offset);
        Arrays.fill(buf, ' ');
        return ret;
    }

    /**
     * Returns {PrivateKey, password that unlocked it} for a key entry. Without a cached password
     * it tries the store password first and, on UnrecoverableKeyException, prompts once for the
     * key password. With a cached password only that password is tried. A missing alias, a non-key
     * entry or a key that is not private throws, and a wrong prompted password lets getKey's
     * exception propagate.
     */
    private Object[] getPrivateKeyAndPassword(String alias, char[] pass, char[] cachedPass) throws Exception {
        Object[] retval = null;
        char[] usedPass = null;
        Key key;
        if (!keyStore.containsAlias(alias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        } else if (!keyStore.isKeyEntry(alias)) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        } else if (cachedPass == null) { // We have no cached key password.
            // Try the store password.
            try {
                // Entries created with the store password as their key password open here without
                // any prompt.
                key = keyStore.getKey(alias, pass);
                usedPass = pass;
            } catch (UnrecoverableKeyException e) {
                // Passing null as the old password means an empty line is not accepted; three
                // empty lines throw.
                usedPass = promptNewPassword(alias, null, null);
                key = keyStore.getKey(alias, usedPass);
            }
        } else {
            // We have a cached key password.
            key = keyStore.getKey(alias, cachedPass);
            // The cached password is used without a fallback, so a wrong cached value fails
            // instead of prompting.
            usedPass = cachedPass;
        }

        if (!(key instanceof PrivateKey)) {
            throw new Exception(messages.getString(decryptString("")));
        } else {
            // Element 1 is what callers store in keyPass to avoid prompting again during the same
            // command.
            retval = new Object[] { (PrivateKey)key, usedPass };
        }

        return retval;
    }

    /**
     * Primary processing method of keytool.
     */
    public void run(String args[], PrintStream out) {
        // Parsing and execution share this one try, so an error in either is reported in the same
        // way.
        try {
            this.parseArgs(args);
            this.executeCommand(out);
        } catch (Exception e) {
            // Exceptions of one particular class name get a different message prefix; in debug
            // mode an extra line and the stack trace are printed too.
            if (e.getClass().getName().equals(decryptString(""))) {
                System.out.println(messages.getString(decryptString("")) + e);
            } else if (debug) {
                System.out.println(decryptString(""));
                System.out.println(messages.getString(decryptString("")) + e);
            } else {
                System.out.println(messages.getString(decryptString("")) + e);
            }
            if (debug) {
                e.printStackTrace();
            }
            // A failed run ends the JVM with status 1; System.exit does not return, so the finally
            // block below is not reached on this path.
            System.exit(1);
        } finally {
            // wipe all passwords
            if (this.storePass != null) {
                // When run returns normally, every password array still set is filled with spaces
                // and then dropped.
                Arrays.fill(this.storePass, ' ');
                this.storePass = null;
            }
            if (this.newStorePass != null) {
                Arrays.fill(this.newStorePass, ' ');
                this.newStorePass = null;
            }
            if (this.keyPass != null) {
                Arrays.fill(this.keyPass, ' ');
                this.keyPass = null;
            }
            if (this.entryPass != null) {
                Arrays.fill(this.entryPass, ' ');
                this.entryPass = null;
            }
            if (this.scratchPass != null) {
                Arrays.fill(this.scratchPass, ' ');
                this.scratchPass = null;
            }
            if (this.altPass != null) {
                Arrays.fill(this.altPass, ' ');
                this.altPass = null;
            }
        }
    }

    /**
     * Returns the digest bytes as uppercase hex pairs, appending the separator between bytes but
     * not after the last; for the bytes 0x0F and 0xA0 the result is "0F", the separator, then
     * "A0".
     */
    private String toHexString(byte[] buf) {
        StringBuffer buff = new StringBuffer();
        final int cc = buf.length;
        for (int idx = 0; idx < cc; idx++) {
            appendHexByte(buf[idx], buff);
            if (idx < (cc - 1)) {
                buff.append("");
            }
        }
        return buff.toString();
    }

    /**
     * Prints the usage text, grouped by blank lines, on stderr and exits with status 1; every
     * caller relies on this never returning.
     */
    private void printUsage() {
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println(messages.getString(decryptString("")));
        System.err.println();
        System.exit(1);
    }

    /**
     * Puts the certificates of a PKCS#12 file into leaf-first order and checks them. It indexes
     * them by subject and looks for one whose chain, built by buildChain over these certificates
     * only, includes all of them. It then verifies each certificate against the next one's key,
     * and finally checks that the top certificate is known or trusted. Returns null when the user
     * refuses the top certificate.
     */
    private Certificate[] orderChain(Certificate[] chain) throws Exception {
        Certificate[] chainCerts = new Certificate[chain.length];

        // Only the given certificates are indexed, unlike buildCertChain, so the file has to carry
        // its own root.
        Hashtable subjects = new Hashtable();
        Vector chainCert = null;
        Principal subject = null;
        for (int v = 0; v < chain.length; v++) {
            // Get subject of the cert.
            X509Certificate cert = (X509Certificate)chain[v];
            subject = cert.getSubjectDN();

            // Get the certs that have the same subject name, if any.
            chainCert = null;
            chainCert = (Vector)subjects.get(subject);
            if (chainCert == null) {
                // No entries for given subject, create vector and add.
                chainCert = new Vector();
                chainCert.addElement(cert);
            } else {
                // Check if this cert is already known to us.
                if (!chainCert.contains(chain[v])) {
                    // Cert not known, append.
                    chainCert.addElement(cert);
                }
            }
            // Update the index table with vector containing at least one
            // entry.
            subjects.put(subject, chainCert);
        }

        for (int v = 0; v < chain.length; v++) {

            // Build chain
            Vector pChain = new Vector();
            // Any certificate for which no chain to a self-signed root exists makes the whole
            // import fail, even when a later certificate would have completed the chain.
            if (!buildChain((X509Certificate)chain[v], pChain, subjects)) {
                throw new Exception(decryptString(""));
            }
            // See if this cert chain contains all certificates.
            if (pChain.size() == chain.length) {
                // Reorder certificates into user cert, intermediate CA certs,
                // root CA cert order.
                int i = 0;
                int j = pChain.size() - 1;
                while (j >= 0) {
                    chainCerts[i] = (Certificate)pChain.elementAt(j);
                    i++;
                    j--;
                }
                break;
            }
        }

        // Loop through cert chain starting at user cert and make
        // sure we have a good chain up to the root CA.
        for (int index = 0; index < (chainCerts.length - 1); index++) {
            // Each certificate must verify under the next one's public key, so every link is
            // checked, from the leaf up to the root.
            PublicKey ppk = chainCerts[index + 1].getPublicKey();
            try {
                chainCerts[index].verify(ppk);
            } catch (Exception e) {
                throw new Exception(messages.getString(decryptString("")) + e.getMessage());
            }
        }

        // If we reach here, the chain validates correctly. Now if not
        // doing the trust cert case, check that the top cert is either
        // already in the keystore or in the system keystore.
        if (this.trustCerts) {
            // trustCerts accepts the verified chain without checking its top certificate.
            return chainCerts;
        }

        // Get the top point in the chain.
        Certificate c = (Certificate)chainCerts[chainCerts.length - 1];
        // A top certificate already stored in either keystore is accepted without asking.
        if (isKnownCert(c)) {
            // A root CA already known to us.
            return chainCerts;
        }

        boolean found = false;
        Certificate cert_ = null;
        // Otherwise the system store is searched for a certificate whose key verifies the top
        // certificate; the first one that succeeds ends the search.
        if (this.useSystemStore && (this.systemStore != null)) {
            Enumeration aliases = this.systemStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String)aliases.nextElement();
                cert_ = this.systemStore.getCertificate(alias);
                if (cert_ != null) {
                    try {
                        c.verify(cert_.getPublicKey());
                        found = true;
                        break;
                    } catch (Exception ecerts) {
                        // Intentionally left blank.
                    }
                }
            }
        }

        // When no issuer is found, the top certificate is shown and the user is asked; only the
        // answer matching the constant (ignoring case) returns null, and any other answer keeps
        // the chain as it is.
        if (!found) {
            // Show the top certificate and ask whether to trust it.
            System.err.println();
            System.err.println(messages.getString(decryptString("")));
            printX509Certificate((X509Certificate)c, System.out);
            System.err.println();
            System.err.print(messages.getString(decryptString("")));
            String reply = promptYesNo(messages.getString(decryptString("")));
            if (reply.equalsIgnoreCase(decryptString(""))) {
                return null;
            }
        } else if (!isSelfSigned((X509Certificate)c)) {
            // Append the issuer from the system keystore.
            Certificate[] tmpCerts = new Certificate[chainCerts.length + 1];
            // A found issuer is appended only when the top certificate is not self-signed, making
            // the chain one certificate longer and ending at the system store's certificate.
            System.arraycopy(chainCerts, 0, tmpCerts, 0, chainCerts.length);
            tmpCerts[tmpCerts.length - 1] = cert_;
            chainCerts = tmpCerts;
        }
        return chainCerts;
    }

    /**
     * Puts a multi-certificate CA reply in order for the key entry alias. The certificate carrying
     * oKey's public key is moved to the front. Then each following position receives the
     * certificate whose subject equals the previous certificate's issuer. The signatures are
     * verified, and the top certificate goes through the same trust checks as in orderChain. The
     * array passed in is rearranged in place, and null is returned when the user declines.
     */
    private Certificate[] orderChainWithKey(String alias, Certificate oKey, Certificate[] chain) throws Exception {
        // first make sure that the user cert is first...
        int start = 0;
        // A reply without a certificate for the entry's public key throws with the alias in the
        // message.
        PublicKey publickey = oKey.getPublicKey();
        while (start < chain.length && !publickey.equals(chain[start].getPublicKey())) {
            start++;
        }
        if (start == chain.length) {
            MessageFormat mf = new MessageFormat(messages.getString(decryptString("")));
            Object[] source = { alias };
            throw new Exception(mf.format(source));
        }
        // A swap, not a shift, so no certificate is lost while the array is rearranged.
        Certificate swapCert = chain[0];
        chain[0] = chain[start];
        chain[start] = swapCert;
        Principal userSubject = ((X509Certificate)chain[0]).getIssuerDN();
        // Positions 1 to length-2 are filled by issuer lookup; the last position keeps whatever
        // remains and is checked only by the signature loop. Example: [I, R, L] with L holding the
        // key becomes [L, R, I], then position 1 takes I, giving [L, I, R].
        for (int existingCert = 1; existingCert < chain.length - 1; existingCert++) {
            boolean gotIssuer = false;
            // The search starts at the current position, so certificates already placed are never
            // moved again.
            for (start = existingCert; start < chain.length; start++) {
                if (((X509Certificate)chain[start]).getSubjectDN().equals(userSubject)) {
                    swapCert = chain[existingCert];
                    chain[existingCert] = chain[start];
                    chain[start] = swapCert;
                    gotIssuer = true;
                    userSubject = ((X509Certificate)chain[existingCert]).getIssuerDN();
                    break;
                }
            }
            // A reply missing a link between the user certificate and the top of the chain throws
            // here, before any signature is checked.
            if (!gotIssuer) {
                throw new Exception(messages.getString(decryptString("")));
            }
        }
        // Check that all signatures line up...
        for (int i = 0; i < chain.length - 1; i++) {
            // Each link is checked against the next certificate's key; a failure throws with the
            // verifier's message appended.
            publickey = chain[i + 1].getPublicKey();
            try {
                chain[i].verify(publickey);
            } catch (Exception e) {
                throw new Exception(messages.getString(decryptString("")) + e.getMessage());
            }
        }
        // The remaining trust checks are the same as in orderChain: trustCerts, a known top
        // certificate, an issuer found in the system store, or a prompt.
        if (this.trustCerts) {
            return chain;
        }
        // Get the top point in the chain.
        Certificate c = (Certificate)chain[chain.length - 1];
        if (isKnownCert(c)) {
            // A root CA already known to us.
            return chain;
        }
        boolean found = false;
        Certificate cert_ = null;
        if (this.useSystemStore && (this.systemStore != null)) {
            Enumeration aliases = this.systemStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias2 = (String)aliases.nextElement();
                cert_ = this.systemStore.getCertificate(alias2);
                if (cert_ != null) {
                    try {
                        c.verify(cert_.getPublicKey());
                        found = true;
                        break;
                    } catch (Exception ecerts) {
                        // Intentionally left blank.
                    }
                }
            }
        }
        if (!found) {
            // Show the top certificate and ask whether to trust it.
            System.err.println();
            System.err.println(messages.getString(decryptString("")));
            printX509Certificate((X509Certificate)c, System.out);
            System.err.println();
            System.err.print(messages.getString(decryptString("")));
            String reply = promptYesNo(messages.getString(decryptString("")));
            // Unlike orderChain, the answer is compared case-sensitively with equals, so only the
            // exact constant returns null.
            if (reply.equals(decryptString(""))) {
                return null;
            }
        } else if (!isSelfSigned((X509Certificate)c)) {
            // Append the issuer from the system keystore.
            Certificate[] tmpCerts = new Certificate[chain.length + 1];
            // A system-store issuer is appended only above a top certificate that is not
            // self-signed.
            System.arraycopy(chain, 0, tmpCerts, 0, chain.length);
            tmpCerts[tmpCerts.length - 1] = cert_;
            chain = tmpCerts;
        }
        return chain;
    }

    /**
     * Decodes an encoded string constant by XOR-ing each character with a rotating key.
     */
    private static String decryptString(String str) {
        // Works on a copy of the characters, so the argument itself is not changed.
        char[] data = str.toCharArray();
        int len = data.length;
        int x = 0;
        do {
            int key;
            // The key cycles every five positions, so positions 0 and 5 share one key value, and
            // so do 1 and 6.
            switch (x % 5) {
                case 0 :
                    key = 0x1f;
                    break;
                case 1 :
                    key = 0x13;
                    break;
                case 2 :
                    key = 0x30;
                    break;
                case 3 :
                    key = 0x3b;
                    break;
                default :
                    key = 0x26;
                    break;
            }
            // XOR with the same key is its own inverse, so applying the method twice returns the
            // original text.
            data[x] ^= key;
            x++;
        } while (x < len);
        return (new String(data));
    }
}
