package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

import sun.security.krb5.Realm;

/**
 * A Kerberos principal name, name components and realm. A name given without a realm takes the default realm
 * of the Kerberos configuration until a realm is set.
 */
public class PrincipalName {
    /**
     * Not final: setRealm replaces it, which changes equals and hashCode. Don't change the realm
     * of a name used as a key in a hash set or map.
     */
    private sun.security.krb5.PrincipalName name;

    public PrincipalName(String name) throws RealmException {
        this(name, sun.security.krb5.PrincipalName.KRB_NT_UNKNOWN);
    }

    public PrincipalName(String name, int type) throws RealmException {
        try {
            // A name without an @realm part gets the configuration's default realm, which getRealm
            // then reports as null.
            this.name = new sun.security.krb5.PrincipalName(name, type);
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e.getMessage(), e.returnCode());
        }
    }

    public PrincipalName(sun.security.krb5.PrincipalName name) {
        this.name = name;
    }

    /** The realm given with the name or set, null where it is only the default realm. */
    public String getRealm() {
        return name.isRealmDeduced() ? null : name.getRealmString();
    }

    public String getRealmString() {
        return name.getRealmString();
    }

    public void setRealm(String realm) throws RealmException {
        try {
            // The type and name components are kept; only the realm is replaced, in a new JDK
            // name.
            name = new sun.security.krb5.PrincipalName(name.getNameType(), name.getNameStrings(), new Realm(realm));
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e.getMessage(), e.returnCode());
        }
    }

    public String getSalt() {
        return name.getSalt();
    }

    public sun.security.krb5.PrincipalName toKrb5() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof PrincipalName && name.equals(((PrincipalName)o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name.toString();
    }
}
