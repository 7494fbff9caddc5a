package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import sun.security.krb5.internal.ktab.KeyTab;

/**
 * The credentials of a principal: a ticket with its session key, as the KDC or a credential cache gives it,
 * and the principal's own (service) keys, as a password or a key table gives them.
 */
public class Credentials {
    /**
     * null for credentials built from keys alone. The ticket getters then throw
     * NullPointerException.
     */
    private sun.security.krb5.Credentials ticket;
    private PrincipalName client;
    /**
     * null for credentials read from a ticket until setServiceKeys is called.
     */
    private EncryptionKey[] serviceKeys;

    public Credentials(PrincipalName client, EncryptionKey serviceKey) {
        // A single key is held as a one-element array.
        this(client, new EncryptionKey[] {serviceKey});
    }

    public Credentials(PrincipalName client, EncryptionKey[] serviceKeys) {
        this.client = client;
        this.serviceKeys = serviceKeys;
    }

    Credentials(sun.security.krb5.Credentials ticket) {
        this.ticket = ticket;
        // The client is taken from the ticket.
        client = new PrincipalName(ticket.getClient());
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        // A new wrapper is made on each call; the same holds for getSessionKey.
        return new PrincipalName(ticket.getServer());
    }

    public byte[] getEncoded() {
        return ticket.getEncoded();
    }

    public EncryptionKey getSessionKey() {
        return new EncryptionKey(ticket.getSessionKey());
    }

    public boolean[] getFlags() {
        return ticket.getFlags();
    }

    public Date getAuthTime() {
        return ticket.getAuthTime();
    }

    public Date getStartTime() {
        return ticket.getStartTime();
    }

    public Date getEndTime() {
        return ticket.getEndTime();
    }

    public Date getRenewTill() {
        return ticket.getRenewTill();
    }

    public InetAddress[] getClientAddresses() {
        return ticket.getClientAddresses();
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }

    /** The ticket-granting ticket of the principal (or of the cache's principal) in the cache file, or in the default cache; null where there is none. */
    public static Credentials acquireTGTFromCache(PrincipalName principal, String cacheName) throws KrbException, IOException {
        try {
            // A null principal is passed on as null.
            sun.security.krb5.Credentials tgt = sun.security.krb5.Credentials.acquireTGTFromCache(principal == null ? null : principal.toKrb5(), cacheName);
            return tgt == null ? null : new Credentials(tgt);
        } catch (sun.security.krb5.KrbException e) {
            // The JDK's exception becomes this package's, with the same message and return code.
            throw new KrbException(e.getMessage(), e.returnCode());
        }
    }

    /** The ticket-granting ticket in the credential cache that the stream reads. */
    public static Credentials acquireTGTFromCache(PrincipalName principal, InputStream cache) throws KrbException, IOException {
        // The cache is read by file name, so the stream is copied to a temporary file. The file is
        // deleted afterwards even on failure, and the stream is not closed here.
        File file = copy(cache);
        try {
            return acquireTGTFromCache(principal, file.getPath());
        } finally {
            file.delete();
        }
    }

    /** The ticket-granting ticket of the default credentials, null where there is none. */
    public static Credentials getDefaultNativeCreds() {
        // null when the default credentials hold no ticket-granting ticket.
        sun.security.krb5.Credentials tgt = sun.security.krb5.Credentials.acquireDefaultCreds();
        return tgt == null ? null : new Credentials(tgt);
    }

    /** The keys of the principal (or of the first principal) in the key table that the stream reads; null where it has none. */
    public static Credentials getServiceCreds(PrincipalName principal, InputStream keyTab) throws IOException {
        // The key table is copied to a temporary file, as for a credential cache, and deleted
        // afterwards.
        File file = copy(keyTab);
        try {
            return getServiceCreds(KeyTab.getInstance(file), principal == null ? null : principal.toKrb5());
        } finally {
            file.delete();
        }
    }

    /** The keys of the named principal (or of the first principal) in the key table file, or in the default key table. */
    public static Credentials getServiceCreds(String principal, File keyTab) throws KrbException {
        try {
            // The principal string is parsed here; a parse failure is converted like a KDC error.
            return getServiceCreds(KeyTab.getInstance(keyTab), principal == null ? null : new sun.security.krb5.PrincipalName(principal));
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.getMessage(), e.returnCode());
        }
    }

    private static Credentials getServiceCreds(KeyTab keyTab, sun.security.krb5.PrincipalName principal) {
        // With no principal given, the first name in the table is used. An empty table gives null.
        if (principal == null)
            principal = keyTab.getOneName();
        if (principal == null)
            return null;
        sun.security.krb5.EncryptionKey[] keys = keyTab.readServiceKeys(principal);
        // A principal with no keys gives null, not credentials with an empty key array.
        if (keys.length == 0)
            return null;
        EncryptionKey[] serviceKeys = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++)
            serviceKeys[i] = new EncryptionKey(keys[i]);
        return new Credentials(new PrincipalName(principal), serviceKeys);
    }

    private static File copy(InputStream in) throws IOException {
        // deleteOnExit covers a file the callers fail to delete.
        File file = Files.createTempFile("krb5", null).toFile();
        file.deleteOnExit();
        // createTempFile has already made the file, so without REPLACE_EXISTING the copy would
        // fail with FileAlreadyExistsException.
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }
}
