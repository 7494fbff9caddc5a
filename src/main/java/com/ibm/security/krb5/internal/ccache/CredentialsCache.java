package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;

/**
 * A credential cache file: its principal and its tickets.
 */
public class CredentialsCache {
    private final sun.security.krb5.internal.ccache.CredentialsCache cache;

    private CredentialsCache(sun.security.krb5.internal.ccache.CredentialsCache cache) {
        this.cache = cache;
    }

    /** The default cache (KRB5CCNAME, else /tmp/krb5cc_uid), null where there is none. */
    public static CredentialsCache getInstance() {
        return of(sun.security.krb5.internal.ccache.CredentialsCache.getInstance());
    }

    /** The cache in the file, null where it is missing or can't be read. */
    public static CredentialsCache getInstance(String name) {
        return of(sun.security.krb5.internal.ccache.CredentialsCache.getInstance(name));
    }

    /**
     * A null from the JDK stays null, so callers must test the result before use.
     */
    private static CredentialsCache of(sun.security.krb5.internal.ccache.CredentialsCache cache) {
        return cache == null ? null : new CredentialsCache(cache);
    }

    public static String cacheName() {
        return sun.security.krb5.internal.ccache.CredentialsCache.cacheName();
    }

    public PrincipalName getPrimaryPrincipal() {
        // Returns a new wrapper on each call, so compare principals with equals.
        return new PrincipalName(cache.getPrimaryPrincipal());
    }

    public Credentials[] getCredentials() {
        // A null list from the JDK is passed on as null; otherwise there is one wrapper per entry,
        // in cache order.
        sun.security.krb5.internal.ccache.Credentials[] list = cache.getCredsList();
        if (list == null)
            return null;
        Credentials[] creds = new Credentials[list.length];
        for (int i = 0; i < list.length; i++)
            creds[i] = new Credentials(list[i]);
        return creds;
    }
}
