package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;

/**
 * A key table file: the keys of principals, entry by entry.
 */
public class KeyTab {
    /** The name of the key table last opened or created. */
    private static String name;

    private final sun.security.krb5.internal.ktab.KeyTab tab;

    private KeyTab(sun.security.krb5.internal.ktab.KeyTab tab) {
        this.tab = tab;
        // Every construction overwrites the shared static name, so tabName reports the table last
        // opened or created anywhere in the JVM, by any thread.
        name = tab.tabName();
    }

    /** The default key table (default_keytab_name of the configuration, else krb5.keytab in the home directory), null where it is missing. */
    public static KeyTab getInstance() {
        return of(sun.security.krb5.internal.ktab.KeyTab.getInstance());
    }

    /** The key table in the file (a FILE: prefix is taken off), null where it is missing. */
    public static KeyTab getInstance(String file) {
        return of(sun.security.krb5.internal.ktab.KeyTab.getInstance(file));
    }

    private static KeyTab of(sun.security.krb5.internal.ktab.KeyTab tab) {
        // A table whose file the JDK reports missing becomes null rather than an empty table.
        return tab.isMissing() ? null : new KeyTab(tab);
    }

    public static String tabName() {
        return name;
    }

    /**
     * Wraps the JDK's RealmException as this package's RealmException; an IOException passes
     * through unchanged.
     */
    public static KeyTab create() throws IOException, RealmException {
        try {
            return new KeyTab(sun.security.krb5.internal.ktab.KeyTab.create());
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e.getMessage(), e.returnCode());
        }
    }

    public static KeyTab create(String file) throws IOException, RealmException {
        try {
            return new KeyTab(sun.security.krb5.internal.ktab.KeyTab.create(file));
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e.getMessage(), e.returnCode());
        }
    }

    public KeyTabEntry[] getEntries() {
        sun.security.krb5.internal.ktab.KeyTabEntry[] list = tab.getEntries();
        // One wrapper per entry, in the table's order; a table with no entries gives an empty
        // array.
        KeyTabEntry[] entries = new KeyTabEntry[list.length];
        for (int i = 0; i < list.length; i++)
            entries[i] = new KeyTabEntry(list[i]);
        return entries;
    }

    /** Adds the keys of the password for the default encryption types, under the next key version number. */
    public void addEntry(PrincipalName service, String password) throws KrbCryptoException {
        try {
            // Any JDK KrbException here becomes KrbCryptoException, whatever its cause, with the
            // code kept. The change stays in memory until save writes the file.
            tab.addEntry(service.toKrb5(), password.toCharArray(), -1, true);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbCryptoException(e.getMessage(), e.returnCode());
        }
    }

    /** Deletes all entries of the principal. */
    public void deleteEntry(PrincipalName service) {
        // As with addEntry, only save writes this change to the file.
        tab.deleteEntries(service.toKrb5(), -1, -1);
    }

    public void save() throws IOException {
        tab.save();
    }
}
