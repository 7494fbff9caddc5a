package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import sun.security.krb5.internal.KerberosTime;

/**
 * An entry of a key table: a principal's key of one encryption type and version.
 */
public class KeyTabEntry {
    private final sun.security.krb5.internal.ktab.KeyTabEntry entry;

    /**
     * Package-private: KeyTab.getEntries builds these, one per entry.
     */
    KeyTabEntry(sun.security.krb5.internal.ktab.KeyTabEntry entry) {
        this.entry = entry;
    }

    public PrincipalName getService() {
        return new PrincipalName(entry.getService());
    }

    public EncryptionKey getKey() {
        // Returns a new wrapper of the entry's key on each call.
        return new EncryptionKey(entry.getKey());
    }

    public int getKeyVersion() {
        // The version and type are read from the same key that getKey wraps.
        return entry.getKey().getKeyVersionNumber().intValue();
    }

    public int getKeyType() {
        return entry.getKey().getEType();
    }

    /** The key bytes in hexadecimal. */
    public String getKeyString() {
        return entry.getKeyString();
    }

    public KerberosTime getTimeStamp() {
        return entry.getTimeStamp();
    }
}
