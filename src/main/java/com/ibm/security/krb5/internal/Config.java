package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration (krb5.conf, or the file named by java.security.krb5.conf).
 */
public class Config {
    private final sun.security.krb5.Config config;

    /**
     * Private: instances come only from getInstance, which wraps the JDK configuration.
     */
    private Config(sun.security.krb5.Config config) {
        this.config = config;
    }

    public static Config getInstance() throws KrbException {
        try {
            // A JDK failure to load the configuration is rethrown as KrbException, with its
            // message and code.
            return new Config(sun.security.krb5.Config.getInstance());
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.getMessage(), e.returnCode());
        }
    }

    /** The encryption types listed under the name in libdefaults, or the built-in ones. */
    public int[] defaultEtype(String name) throws KrbException {
        try {
            // The array comes from the JDK unchanged.
            return config.defaultEtype(name);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.getMessage(), e.returnCode());
        }
    }

    public String getDefaultRealm() throws KrbException {
        try {
            return config.getDefaultRealm();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.getMessage(), e.returnCode());
        }
    }
}
