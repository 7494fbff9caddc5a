package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore extends KeyStoreSpi {

    private static Date epochDate = new Date(0);
    private Hashtable entries = new Hashtable();
    private static final byte[] probeData = decodeString("").getBytes();

    private boolean arraysEqual(byte[] ba1, byte[] ba2) {
        if (ba1.length != ba2.length)
            return false;

        for (int i = 0; i < ba1.length; i++) {
            if (ba1[i] != ba2[i])
                return false;
        }
        return true;
    }

    /**
     * Returns an enumeration of all the alias names in this keystore.
     *
     * @return an enumeration of all the alias names in this keystore
     */
    public Enumeration engineAliases() {
        return entries.keys();
    }

    /**
     * Checks if an entry with the given alias exists in this keystore.
     *
     * @param alias the alias name
     * @return true if there is an entry specified by the given alias,
     * otherwise <code>false</code>
     */
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias.toLowerCase());
    }

    /**
     * Deletes an entry specified by the given alias.
     *
     * @param alias the alias name
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (entries) {
            entries.remove(alias.toLowerCase());
        }
    }

    /**
     * Returns the certificate associated with the given alias.
     *
     * @param alias the given alias
     * @return the certificate associated with the given alias
     */
    public Certificate engineGetCertificate(String alias) {
        Certificate cert = null;
        Object obj = entries.get(alias.toLowerCase());
        if (obj != null) {
            if (obj instanceof CertificateEntry) {
                cert = ((CertificateEntry) obj).certificate;
            } else if (obj instanceof TrustedCertificateEntry2) {
                cert = ((TrustedCertificateEntry2) obj).certificate;
            } else if (obj instanceof PrivateKeyEntry2
                    && ((PrivateKeyEntry2) obj).certificateChain != null) {
                cert = ((PrivateKeyEntry2) obj).certificateChain[0];
            } else if (obj instanceof EncryptedKeyEntry
                    && ((EncryptedKeyEntry) obj).certificateChain != null) {
                cert = ((EncryptedKeyEntry) obj).certificateChain[0];
            }
        }
        return cert;
    }

    /**
     * Returns the alias of the first entry whose certificate matches the
     * passed in certificate.
     * 
     * @param cert the certificate to match with.
     * @return the name of the first entry with matching certificate or null if
     * no such entry exists in this keystore.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        String alias;
        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            alias = (String) e.nextElement();

            Object obj = entries.get(alias);
            Certificate cert2;
            // check if obj is a CertificateEntry
            if (obj instanceof CertificateEntry) {
                cert2 = ((CertificateEntry) obj).certificate;
            } // check if obj is a TrustedCertificateEntry2
            else if (obj instanceof TrustedCertificateEntry2) {
                cert2 = ((TrustedCertificateEntry2) obj).certificate;
            }// check if obj is a PrivateKeyEntry2
            else if (obj instanceof PrivateKeyEntry2
                    && ((PrivateKeyEntry2) obj).certificateChain != null) {
                cert2 = ((PrivateKeyEntry2) obj).certificateChain[0];
            }// check if obj is a EncryptedKeyEntry
            else if (obj instanceof EncryptedKeyEntry
                    && ((EncryptedKeyEntry) obj).certificateChain != null) {
                cert2 = ((EncryptedKeyEntry) obj).certificateChain[0];
            } // didn't find a certificate
            else {
                continue;
            }

            if (cert2.equals(cert)) {
                return alias;
            }
        }
        return null;
    }

    /**
     * Returns the certificate chain associated with the given alias.
     *
     * @param alias the alias name
     * @return the certificate chain associated with the given alias
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = null;
        Object obj = entries.get(alias.toLowerCase());
        if (obj != null) {
            if (obj instanceof PrivateKeyEntry2
                    && ((PrivateKeyEntry2) obj).certificateChain != null) {
                chain = (Certificate[]) ((PrivateKeyEntry2) obj).certificateChain.clone();
            } else if (obj instanceof EncryptedKeyEntry && ((EncryptedKeyEntry) obj).certificateChain != null) {
                chain = (Certificate[]) ((EncryptedKeyEntry) obj).certificateChain.clone();
            }
        }
        return chain;
    }

    /**
     * Returns the time at which then entry specified by the given alias was
     * created.
     *
     * @param alias the alias name
     * @return the time at which then entry was created.
     */
    public Date engineGetCreationDate(String alias) {

        return epochDate;
    }

    /**
     * Returns the key associated with the given alias, using the given
     * password to recover it.
     *
     * @param alias the alias name
     * @param password the password for recovering the key
     * @return the key associated with the alias
     * @exception NoSuchAlgorithmException if the algorithm for recovering the
     * key cannot be found
     * @exception UnrecoverableKeyException if the key cannot be recovered (e.g.,
     * the given password is wrong).
     */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = null;
        Object obj = entries.get(alias.toLowerCase());

        if ((obj != null) && ((!(obj instanceof CertificateEntry)) && (!(obj instanceof TrustedCertificateEntry2)))) {
            KeyProtector keyProtector = new KeyProtector(password);
            // check if it's a PrivateKeyEntry
            if (obj instanceof PrivateKeyEntry2) {
                byte[] protectedKey = ((PrivateKeyEntry2) obj).encoded;
                EncryptedPrivateKeyInfo encrInfo;
                try {
                    encrInfo = new EncryptedPrivateKeyInfo(protectedKey);
                } catch (IOException ioe) {
                    throw new UnrecoverableKeyException(decodeString(""));
                }
                key = keyProtector.recoverKey(encrInfo);
            } else if (obj instanceof EncryptedKeyEntry) {
                byte[] protectedKey = ((EncryptedKeyEntry) obj).encoded;
                EncryptedPrivateKeyInfo encrInfo;
                try {
                    encrInfo = new EncryptedPrivateKeyInfo(protectedKey);
                } catch (IOException ioe) {
                    throw new UnrecoverableKeyException(decodeString(""));
                }
                key = keyProtector.recoverKey(encrInfo);
            }
        }
        return key;
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * certificate entry, false otherwise.
     *
     * @return true if the entry identified by the given alias is a
     * certificate entry, false otherwise.
     */
    public boolean engineIsCertificateEntry(String alias) {
        boolean isCert = false;
        Object obj = entries.get(alias.toLowerCase());

        if (obj != null
                && (obj instanceof CertificateEntry || obj instanceof TrustedCertificateEntry2)) {
            isCert = true;
        }
        return isCert;
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * key entry, false otherwise.
     *
     * @return true if the entry identified by the given alias is a
     * key entry, false otherwise.
     */
    public boolean engineIsKeyEntry(String alias) {
        boolean isKey = false;
        Object obj = entries.get(alias.toLowerCase());

        if (obj != null
                && (obj instanceof PrivateKeyEntry2 || obj instanceof EncryptedKeyEntry)) {
            isKey = true;
        }
        return isKey;
    }

    /**
     * Reads and loads a PKCS12 KeyStore from the given
     * stream.  After loading contents  will be
     * cast as java.security.Certificate, 
     * java.security.PrivateKey.
     * 
     * @param stream PKKCS12 KeyStore data to be read
     * @param password open the PKCS12 KeyStore stream
     * @exception IOException if error occurs during read
     * @exception NoSuchAlgorithmException on error with 
     * algorithm
     * @exception CertificateException if a certificate
     * cannot be encoded
     */
    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        synchronized (entries) {
            // -------------------------------------------------
            // verify parameters
            // -------------------------------------------------
            if (stream == null || password == null) {
                return;
            }

            // -------------------------------------------------
            // read the input stream into a byte array
            // -------------------------------------------------
            byte[] data = stream.readAllBytes();

            // -------------------------------------------------
            // create the PFX object
            // -------------------------------------------------
            PFX myPFX = new PFX(data);

            // -------------------------------------------------
            // verify the MAC
            // -------------------------------------------------
            if (!myPFX.verifyMac(password)) {
                throw new IOException(decodeString(""));
            }

            // -------------------------------------------------
            // get the cert and key friendly names
            // if this fails, continue without names
            // -------------------------------------------------
            String friendlyNames[] = null;
            try {
                friendlyNames = myPFX.getFriendlyNames(password);
            } catch (Exception e) {
                friendlyNames = null;
            }

            // -------------------------------------------------
            // variable declarations
            // -------------------------------------------------
            PrivateKeyInfo privateKeys[] = null;
            EncryptedPrivateKeyInfo epkis[] = null;
            PrivateKey pki = null;
            Certificate certs[] = null;
            Certificate[] certificateChain;
            PrivateKeyEntry2 pke = null;
            TrustedCertificateEntry2 tce = null;

            // keep track of the PrivateKeyInfos that have a
            // non-null friendly name
            PrivateKeyInfo nameKeys[] = null;
            Vector nameKeyVector = new Vector();
            EncryptedPrivateKeyInfo epkis_nameKeys[] = null;
            Vector epkisVector = new Vector();

            // keep track of the certificates that have a
            // non-null friendly name
            Certificate nameCerts[] = null;
            Vector nameCertVector = new Vector();

            // keep track of the certificates that matched to
            // private keys
            Vector keyMatchCerts = new Vector();

            // -------------------------------------------------
            // get all certificates, private keys and
            // shrouded keys
            // -------------------------------------------------
            try {
                certs = myPFX.getCertificates(password);
                privateKeys = myPFX.getPrivateKeys(password);
                epkis = myPFX.getShroudedKeys(password);
            } catch (Exception e) {
                throw new IOException(decodeString("") + e.getMessage());
            }

            if (friendlyNames != null) {
                try {
                    for (int i = 0; i < friendlyNames.length; i++) {
                        // -------------------------------------------------
                        // get all PrivateKeyInfos per friendly name
                        // -------------------------------------------------
                        nameKeys = myPFX.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
                        epkis_nameKeys = myPFX.getShroudedKeysByFriendlyName(password, friendlyNames[i]);

                        // -------------------------------------------------
                        // get all certificates per friendly name
                        // -------------------------------------------------
                        nameCerts = myPFX.getCertificatesByFriendlyName(password, friendlyNames[i]);

                        // keep log of all cerificate produced here
                        if (nameCerts != null) {
                            for (int j = 0; j < nameCerts.length; j++) {
                                nameCertVector.add(nameCerts[j]);
                            }
                        }

                        // -------------------------------------------------
                        // pki will be the key, it will be the
                        // private key for the certificate
                        // -------------------------------------------------
                        pki = null;

                        // construct the chain
                        certificateChain = null;

                        // keep track of the name keys produced here
                        if (nameKeys != null) {
                            for (int j = 0; j < nameKeys.length; j++) {
                                nameKeyVector.add(nameKeys[j]);
                            }
                        }

                        if (epkis_nameKeys != null) {
                            for (int j = 0; j < epkis_nameKeys.length; j++) {
                                epkisVector.add(epkis_nameKeys[j]);
                            }
                        }

                        // -------------------------------------------------
                        // if keys were produced then lets find the chain
                        // -------------------------------------------------
                        if (nameKeys != null && nameKeys.length != 0) {
                            certificateChain = null;

                            pki = copyPrivateKey(nameKeys[0]);
                            certificateChain = buildCertChain(pki, certs);

                            pke = new PrivateKeyEntry2(this);

                            // -------------------------------------------------
                            // if a certificate chain was built, lets add it
                            // to the chain
                            // -------------------------------------------------
                            if (certificateChain != null) {
                                pke.certificateChain = (Certificate[]) certificateChain.clone();
                                keyMatchCerts.add(pke.certificateChain[0]);
                            }

                            KeyProtector undoIt = new KeyProtector(password);
                            pke.encoded = undoIt.protectKey((PrivateKeyInfo) nameKeys[0]);

                            // add the PrivateKeyEntry to the entry tables
                            entries.put(friendlyNames[i].toLowerCase(), pke);
                        } else if (epkis_nameKeys != null && epkis_nameKeys.length != 0) {

                            certificateChain = null;

                            pki = new PrivateKeyInfo(
                                    epkis_nameKeys[0].decrypt(password));

                            pki = copyPrivateKey(pki);
                            certificateChain = buildCertChain(pki, myPFX.getCertificates(password));

                            pke = new PrivateKeyEntry2(this);

                            if (certificateChain != null) {
                                pke.certificateChain = (Certificate[]) certificateChain.clone();
                                keyMatchCerts.add(pke.certificateChain[0]);
                            }

                            KeyProtector undoIt = new KeyProtector(password);
                            pke.encoded = undoIt.protectKey(pki);

                            // add the PrivateKeyEntry to the entry tables
                            entries.put(friendlyNames[i].toLowerCase(), pke);
                        } else if (nameCerts != null && nameCerts.length != 0) {
                            // -------------------------------------------------
                            // no keys were found, make a CertificateEntry
                            // from the last certificate with this name
                            // -------------------------------------------------
                            CertificateEntry ce = new CertificateEntry(this);
                            ce.certificate = nameCerts[nameCerts.length - 1];

                            // add the CertificateEntry to the entry tables
                            entries.put(friendlyNames[i].toLowerCase(), ce);
                        }
                    }
                } catch (Exception e) {
                    throw new IOException(decodeString("") + e.getMessage());
                }
            }

            // -------------------------------------------------
            // find all private keys without friendly names
            // -------------------------------------------------

            // -------------------------------------------------
            // certificates and keys were already found above
            // lets make the chain
            // -------------------------------------------------
            if (privateKeys != null && privateKeys.length != 0) {

                if (nameKeyVector.size() == 0) {
                    // -------------------------------------------------
                    // there were no keys loaded by friendly name so
                    // lets make a chain with all keys found
                    // -------------------------------------------------
                    for (int i = 0; i < privateKeys.length; i++) {
                        try {
                            certificateChain = null;
                            pki = copyPrivateKey((PrivateKeyInfo) privateKeys[i]);
                            certificateChain = buildCertChain(pki, certs);

                            EncryptedKeyEntry ek = new EncryptedKeyEntry(this);

                            // -------------------------------------------------
                            // if a certificate chain was built, add the entry
                            // under an alias made from the certificate's
                            // serial number, subject and issuer
                            // -------------------------------------------------
                            if (certificateChain != null) {
                                ek.certificateChain = (Certificate[]) certificateChain.clone();
                                keyMatchCerts.add(ek.certificateChain[0]);

                                // protect the key
                                KeyProtector undoIt = new KeyProtector(password);
                                ek.encoded = undoIt.protectKey((PrivateKeyInfo) privateKeys[i]);

                                String uniqueAlias = ((X509Certificate) ek.certificateChain[0]).getSerialNumber().toString();
                                uniqueAlias += ((X509Certificate) ek.certificateChain[0]).getSubjectDN().toString();
                                uniqueAlias += ((X509Certificate) ek.certificateChain[0]).getIssuerDN().toString();

                                // add the PrivateKeyEntry to the entry tables
                                entries.put(uniqueAlias.toLowerCase(), ek);
                            }
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (nameKeyVector.size() < privateKeys.length) {
                    // -------------------------------------------------
                    // the privateKeys array has keys that have
                    // non-null friendly names and should be removed
                    // -------------------------------------------------

                    // -------------------------------------------------
                    // build unmatched keys list
                    // -------------------------------------------------
                    Vector temp = new Vector();

                    for (int i = 0; i < privateKeys.length; i++) {
                        temp.add(privateKeys[i]);
                    }

                    PrivateKey pk = null;
                    for (Enumeration e1 = nameKeyVector.elements(); e1.hasMoreElements();) {
                        pk = (PrivateKey) e1.nextElement();
                        for (int i = 0; i < temp.size(); i++) {
                            if (arraysEqual(pk.getEncoded(),
                                    ((PrivateKey) temp.elementAt(i)).getEncoded())) {
                                temp.remove(i);
                                i = temp.size();
                            }
                        }
                    }

                    // -------------------------------------------------
                    // find matching certifiates for the keys
                    // that had no names
                    // -------------------------------------------------
                    if (temp.size() != 0) {
                        // we have unmatched keys left
                        // of the privateKeys array
                        for (int i = 0; i < temp.size(); i++) {
                            try {
                                certificateChain = null;
                                pki = copyPrivateKey((PrivateKey) temp.elementAt(i));
                                certificateChain = buildCertChain(pki, certs);

                                EncryptedKeyEntry ek = new EncryptedKeyEntry(this);

                                // -------------------------------------------------
                                // if a certificate chain was built, add the entry
                                // under an alias made from the certificate's
                                // serial number, subject and issuer
                                // -------------------------------------------------
                                if (certificateChain != null) {
                                    ek.certificateChain = (Certificate[]) certificateChain.clone();
                                    keyMatchCerts.add(ek.certificateChain[0]);

                                    // protect the key
                                    KeyProtector undoIt = new KeyProtector(password);
                                    ek.encoded = undoIt.protectKey(pki);

                                    String uniqueAlias = ((X509Certificate) ek.certificateChain[0])
                                            .getSerialNumber().toString();
                                    uniqueAlias += ((X509Certificate) ek.certificateChain[0])
                                            .getSubjectDN().toString();
                                    uniqueAlias += ((X509Certificate) ek.certificateChain[0])
                                            .getIssuerDN().toString();

                                    // add the PrivateKeyEntry to the entry tables
                                    entries.put(uniqueAlias.toLowerCase(), ek);
                                }
                            } catch (Exception e2) {
                                // skip keys that cannot be processed
                            }
                        }
                    }
                }
            }

            // -------------------------------------------------
            // find all encrypted private keys without friendly names
            // -------------------------------------------------

            // -------------------------------------------------
            // certificates and keys were already found above
            // lets make the chain
            // -------------------------------------------------
            if (epkis != null && epkis.length != 0) {

                if (epkisVector.size() == 0) {
                    // -------------------------------------------------
                    // there were no keys loaded by friendly name so
                    // lets make a chain with all keys found
                    // -------------------------------------------------
                    for (int i = 0; i < epkis.length; i++) {
                        try {
                            certificateChain = null;
                            PrivateKeyInfo info = new PrivateKeyInfo(epkis[i].decrypt(password));

                            pki = copyPrivateKey(info);
                            certificateChain = buildCertChain(pki, certs);

                            EncryptedKeyEntry ek = new EncryptedKeyEntry(this);

                            // -------------------------------------------------
                            // if a certificate chain was built, add the entry
                            // under an alias made from the certificate's
                            // serial number, subject and issuer
                            // -------------------------------------------------
                            if (certificateChain != null) {
                                ek.certificateChain = (Certificate[]) certificateChain.clone();
                                keyMatchCerts.add(ek.certificateChain[0]);

                                // protect the decrypted key
                                KeyProtector undoIt = new KeyProtector(password);
                                ek.encoded = undoIt.protectKey(info);

                                String uniqueAlias = ((X509Certificate) ek.certificateChain[0])
                                        .getSerialNumber().toString();
                                uniqueAlias += ((X509Certificate) ek.certificateChain[0])
                                        .getSubjectDN().toString();
                                uniqueAlias += ((X509Certificate) ek.certificateChain[0])
                                        .getIssuerDN().toString();

                                // add the PrivateKeyEntry to the entry tables
                                entries.put(uniqueAlias.toLowerCase(), ek);
                            }
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (epkisVector.size() < epkis.length) {
                    // -------------------------------------------------
                    // the epkis array has keys that have
                    // non-null friendly names and should be removed
                    // -------------------------------------------------

                    // -------------------------------------------------
                    // build unmatched keys list
                    // -------------------------------------------------
                    Vector temp = new Vector();

                    for (int i = 0; i < epkis.length; i++) {
                        temp.add(epkis[i]);
                    }

                    EncryptedPrivateKeyInfo epki = null;
                    for (Enumeration e1 = epkisVector.elements(); e1.hasMoreElements();) {
                        epki = (EncryptedPrivateKeyInfo) e1.nextElement();
                        for (int i = 0; i < temp.size(); i++) {
                            if (arraysEqual(epki.encode(),
                                    ((EncryptedPrivateKeyInfo) temp.elementAt(i)).encode())) {
                                temp.remove(i);
                                i = temp.size();
                            }
                        }
                    }

                    // -------------------------------------------------
                    // find matching certifiates for the keys
                    // that had no names
                    // -------------------------------------------------
                    if (temp.size() != 0) {
                        // we have unmatched keys left
                        // of the epkis array
                        for (int i = 0; i < temp.size(); i++) {
                            try {
                                certificateChain = null;
                                pki = new PrivateKeyInfo(((EncryptedPrivateKeyInfo) temp.elementAt(i)).decrypt(password));

                                pki = copyPrivateKey(pki);
                                certificateChain = buildCertChain(pki, certs);

                                EncryptedKeyEntry ek = new EncryptedKeyEntry(this);

                                // -------------------------------------------------
                                // if a certificate chain was built, add the entry
                                // under an alias made from the certificate's
                                // serial number, subject and issuer
                                // -------------------------------------------------
                                if (certificateChain != null) {
                                    ek.certificateChain = (Certificate[]) certificateChain.clone();
                                    keyMatchCerts.add(ek.certificateChain[0]);

                                    // protect the key
                                    KeyProtector undoIt = new KeyProtector(password);
                                    ek.encoded = undoIt.protectKey(pki);

                                    String uniqueAlias = ((X509Certificate) ek.certificateChain[0])
                                            .getSerialNumber().toString();
                                    uniqueAlias += ((X509Certificate) ek.certificateChain[0])
                                            .getSubjectDN().toString();
                                    uniqueAlias += ((X509Certificate) ek.certificateChain[0])
                                            .getIssuerDN().toString();

                                    // add the PrivateKeyEntry to the entry tables
                                    entries.put(uniqueAlias.toLowerCase(), ek);
                                }
                            } catch (Exception e2) {
                                // skip keys that cannot be processed
                            }
                        }
                    }
                }
            }

            // -------------------------------------------------
            // produce Trusted Certificate Entries
            // -------------------------------------------------
            if (certs != null && certs.length != 0) {
                // -------------------------------------------------
                // check if any certificates were loaded by
                // friendly name
                // -------------------------------------------------
                if (nameCertVector.size() == 0 && keyMatchCerts.size() == 0) {
                    // -------------------------------------------------
                    // no certificates were loaded by friendly name
                    // every certificate is a TrustedCertificateEntry
                    // -------------------------------------------------
                    for (int i = 0; i < certs.length; i++) {
                        try {
                            tce = new TrustedCertificateEntry2(this);
                            tce.certificate = certs[i];

                            String uniqueAlias = ((X509Certificate) tce.certificate).getSerialNumber().toString();
                            uniqueAlias += ((X509Certificate) tce.certificate).getSubjectDN().toString();
                            uniqueAlias += ((X509Certificate) tce.certificate).getIssuerDN().toString();

                            // add the TrustedCertificateEntry to the entry tables
                            entries.put(uniqueAlias.toLowerCase(), tce);
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (nameCertVector.size() < certs.length) {
                    // -------------------------------------------------
                    // the certs array has certificates that have
                    // non-null friendly names and should be removed
                    // -------------------------------------------------

                    // -------------------------------------------------
                    // build unmatched certificate list
                    // -------------------------------------------------
                    Vector temp = new Vector();

                    for (int i = 0; i < certs.length; i++) {
                        temp.add(certs[i]);
                    }

                    X509Certificate cert = null;
                    for (Enumeration e1 = nameCertVector.elements(); e1.hasMoreElements();) {
                        cert = (X509Certificate) e1.nextElement();
                        for (int i = 0; i < temp.size(); i++) {
                            if (cert.getSerialNumber().compareTo(
                                    ((X509Certificate) temp.elementAt(i)).
                                            getSerialNumber()) == 0
                                    && arraysEqual(cert.getEncoded(),
                                            ((X509Certificate) temp.elementAt(i)).
                                                    getEncoded())) {
                                temp.remove(i);
                            }
                        }
                    }

                    // -------------------------------------------------
                    // exclude certificates that matched to keys
                    // -------------------------------------------------
                    if (keyMatchCerts.size() != 0) {

                        for (Enumeration e2 = keyMatchCerts.elements(); e2.hasMoreElements();) {
                            cert = (X509Certificate) e2.nextElement();
                            for (int i = 0; i < temp.size(); i++) {
                                if (cert.getSerialNumber().compareTo(
                                        ((X509Certificate) temp.elementAt(i)).
                                                getSerialNumber()) == 0
                                        && arraysEqual(cert.getEncoded(),
                                                ((X509Certificate) temp.elementAt(i)).
                                                        getEncoded())) {
                                    temp.remove(i);
                                }
                            }
                        }
                    }

                    // -------------------------------------------------
                    // add the remaining certificates as
                    // trusted certificate entries
                    // -------------------------------------------------
                    if (temp.size() != 0) {
                        for (int i = 0; i < temp.size(); i++) {
                            tce = new TrustedCertificateEntry2(this);
                            tce.certificate = (Certificate) temp.elementAt(i);

                            String uniqueAlias = ((X509Certificate) tce.certificate).getSerialNumber().toString();
                            uniqueAlias += ((X509Certificate) tce.certificate).getIssuerDN().toString();

                            // add the TrustedCertificateEntry to the
                            // entry tables
                            entries.put(uniqueAlias.toLowerCase(), tce);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigns the given certificate to the given alias.
     *
     * <p>If the given alias already exists in this keystore and identifies a
     * private key entry, a KeyStoreException is thrown; otherwise the entry
     * is replaced by the given certificate.
     *
     * @param alias the alias name
     * @param cert the certificate
     * @exception KeyStoreException if the given alias already exists and
     * identifies a private key entry.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        synchronized (entries) {
            // don't allow replacing an existing
            // private key entry with a certificate
            Object obj = entries.get(alias.toLowerCase());
            if (obj instanceof PrivateKeyEntry2 || obj instanceof EncryptedKeyEntry) {
                throw new KeyStoreException(decodeString(""));
            } else {
                CertificateEntry ce = new CertificateEntry(this);
                ce.certificate = cert;

                // add the CertificateEntry to the entry table
                entries.put(alias.toLowerCase(), ce);
            }
        }
    }

    /**
     * Assigns the given private key to the given alias, protecting it
     * with the given password. Keys that are not private keys are ignored.
     *
     * <p>If the given alias already exists in this keystore, the associated
     * entry is overridden by the given key (and possibly certificate chain).
     *
     * @param alias the alias name
     * @param key the key to be associated with the alias
     * @param password the password to protect the key
     * @param chain the certificate chain for the corresponding public
     * key
     * @exception KeyStoreException if this operation fails.
     */
    public void engineSetKeyEntry(String alias, Key key, char password[], Certificate[] chain) throws KeyStoreException {
        synchronized (entries) {
            try {
                KeyProtector undoIt = new KeyProtector(password);

                // protect the key
                if (key instanceof PrivateKey) {
                    PrivateKeyEntry2 privatekey = new PrivateKeyEntry2(this);

                    privatekey.encoded = undoIt.protectKey((PrivateKey) key);

                    if (chain != null) {
                        privatekey.certificateChain = (Certificate[]) chain.clone();
                    }

                    // add the PrivateKeyEntry to the entry table
                    entries.put(alias.toLowerCase(), privatekey);
                }
            } catch (Exception e) {
                throw new KeyStoreException(e.getMessage());
            }
        }
    }

    /**
     * This operation is not supported by this KeyStore and
     * always throws a KeyStoreException.
     *
     * @param alias the alias name
     * @param key the key (in protected format) to be associated with the alias
     * @param chain the certificate chain for the corresponding public
     * key
     * @exception KeyStoreException always.
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException(decodeString(""));
    }

    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore
     */
    public int engineSize() {
        return entries.size();
    }

    /**
     * Writes this keystore in PKCS12 format to the
     * given stream. Protected private keys are
     * recovered with the given password and added to
     * the PFX together with their certificates; the
     * PFX is then protected with the password.
     * 
     * @param stream the output sream to send the keystore
     * @param password to protect the read access to the
     * KeyStore
     * @exception IOException on error while building or
     * writing the keystore
     * @exception NoSuchAlgorithmException on error with
     * algorithm 
     * @exception CertificateException on error with
     * Certificate
     */
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (entries) {
            // -------------------------------------------------
            // Check to see if the password is null
            // -------------------------------------------------
            if (password == null) {
                throw new IllegalArgumentException(decodeString(""));
            }
            long keyId = (new java.util.Date()).getTime();
            PFX pfx;
            try {
                pfx = new PFX();
                Enumeration e = entries.keys();
                String alias;
                while (e.hasMoreElements()) {
                    alias = (String) e.nextElement();
                    Object entry = entries.get(alias);
                    if (entry instanceof PrivateKeyEntry2) {
                        byte[] id = String.valueOf(keyId++).getBytes();
                        KeyProtector alter = new KeyProtector(password);
                        byte[] protectedKey = ((PrivateKeyEntry2) entry).encoded;
                        pfx.addPrivateKey((PrivateKey) alter.recoverKey(new EncryptedPrivateKeyInfo(protectedKey)), alias, id);
                        Certificate[] chain = ((PrivateKeyEntry2) entry).certificateChain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; i++) {
                                pfx.addCertificate(chain[i], alias, id);
                                id = String.valueOf(keyId++).getBytes();
                            }
                        }
                    } else if (entry instanceof EncryptedKeyEntry) {
                        byte[] id = String.valueOf(keyId++).getBytes();
                        KeyProtector alter = new KeyProtector(password);
                        byte[] protectedKey = ((EncryptedKeyEntry) entry).encoded;
                        pfx.addPrivateKey((PrivateKey) alter.recoverKey(new EncryptedPrivateKeyInfo(protectedKey)), null, id);
                        Certificate[] chain = ((EncryptedKeyEntry) entry).certificateChain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; i++) {
                                pfx.addCertificate(chain[i], null, id);
                                id = String.valueOf(keyId++).getBytes();
                            }
                        }
                    } else if (entry instanceof CertificateEntry) {
                        byte[] id = String.valueOf(keyId++).getBytes();
                        pfx.addCertificate(((CertificateEntry) entry).certificate, alias, id);
                    } else if (entry instanceof TrustedCertificateEntry2) {
                        byte[] id = String.valueOf(keyId++).getBytes();
                        pfx.addCertificate(((TrustedCertificateEntry2) entry).certificate, null, id);
                    }
                }
                // -------------------------------------------------
                // protect the PFX with our password
                // -------------------------------------------------
                pfx.protect(decodeString(""), password);
                pfx.encode(stream);
            } catch (Exception e) {
                throw new IOException(decodeString("") + e.getMessage());
            }
        }
    }

    private Certificate[] buildCertChain(PrivateKey key, Certificate certs[]) throws Exception {
        Vector chain = new Vector();
        byte[] signature;
        Signature signer;
        Certificate tempCert = null,
                tempCert2 = null;
        boolean done = false;
        Principal issuer;
        Principal subject;
        Certificate[] returnChain;

        // ----------------------------------------------
        // determine who signed, then find signers
        // of the signers ... etc
        // ----------------------------------------------

        // -------------------------------------------------
        // find the certificate
        // -------------------------------------------------
        for (int i = 0; done == false && i < certs.length; i++) {
            signer = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA1withECDSA"
                    : "SHA1with" + key.getAlgorithm(), decodeString(""));
            try {
                // --------------------------------------------
                // init data and signature
                // --------------------------------------------
                signer.initSign(key);
                signer.update(probeData);
                signature = signer.sign();

                // --------------------------------------------
                // see if it verifies with certificate
                // --------------------------------------------
                signer.initVerify(certs[i].getPublicKey());
                signer.update(probeData);

                if (signer.verify(signature)) {
                    done = true;
                    tempCert = certs[i];
                }
            } catch (Exception e) {
                // not a match, try the next certificate
            }
        }

        if (done == false) {
            // ----------------------------------------------
            // No matching certificate found
            // ----------------------------------------------
            return null;
        }

        // -------------------------------------------------
        // Check if self-signed certificate
        // -------------------------------------------------
        try {
            tempCert.verify(tempCert.getPublicKey());
            return new Certificate[]{tempCert};
        }// -------------------------------------------------
        // build the chain
        // -------------------------------------------------
        catch (Exception e) {
            done = false;

            // ----------------------------------------------
            // add certificate to chain
            // ----------------------------------------------
            chain.addElement(tempCert);
            tempCert2 = tempCert;
            issuer = ((X509Certificate) tempCert2).getIssuerDN();


            // -------------------------------------------------
            // look for the certificate whose subject is the
            // current issuer; a certificate whose subject
            // equals its issuer completes the chain
            // -------------------------------------------------
            for (int i = 0; done == false && i < certs.length; i++) {
                subject = ((X509Certificate) certs[i]).getSubjectDN();

                // -------------------------------------------------
                // this is the certificate associated with the
                // issuer of the previous one
                // -------------------------------------------------
                if (subject.equals(issuer)) {
                    chain.addElement(certs[i]);
                    tempCert2 = certs[i];
                    issuer = ((X509Certificate) tempCert2).getIssuerDN();

                    // -------------------------------------------------
                    // subject and issuer are equal, the root must have
                    // just been added. We have the chain.
                    // -------------------------------------------------
                    if (subject.equals(issuer)) {
                        done = true;
                    }

                    // -------------------------------------------------
                    // start search over again for next certificate
                    // -------------------------------------------------
                    i = -1;
                }
            }

            // -------------------------------------------------
            // add elements to return array
            // -------------------------------------------------
            returnChain = new Certificate[chain.size()];
            for (int i = 0; i < returnChain.length; i++) {
                returnChain[i] = (Certificate) chain.elementAt(i);
            }
            chain.removeAllElements();

            return returnChain;
        }
    }

    // -------------------------------------------------
    // Construct an instance of PrivateKey by
    // encoding and decoding to a KeySpec
    // -------------------------------------------------
    private PrivateKey copyPrivateKey(PrivateKey keyToProtect) throws Exception {
        PKCS8EncodedKeySpec specPKCS8 =
                new PKCS8EncodedKeySpec(keyToProtect.getEncoded());

        KeyFactory keyPairFactPKCS8 = KeyFactory.getInstance(keyToProtect.
                getAlgorithm(), decodeString(""));
        return keyPairFactPKCS8.generatePrivate(specPKCS8);
    }

    // XOR-decodes an obfuscated string literal with a five-character key
    private static String decodeString(String in) {
        char[] buf = in.toCharArray();
        int len = buf.length;
        boolean ready = len > 1;
        char[] chars = buf;
        int i = 0;
        char c1, c2;
        while (true) {
            if (ready) {
                if (i < len) {
                    ready = false;
                    continue;
                }
                return new String(buf);
            }
            c1 = chars[i];
            switch (i % 5) {
                case 0:
                    c2 = ']';
                    break;
                case 1:
                    c2 = '+';
                    break;
                case 2:
                    c2 = '8';
                    break;
                case 3:
                    c2 = '\u0069';
                    break;
                default:
                    c2 = '|';
                    break;
            }
            chars[i] = (char) (c1 ^ c2);
            i++;
            ready = len != 0;
        }
    }
}
