package com.ibm.security.krb5;

/**
 * A Kerberos error: a message and the Kerberos error code.
 */
public class KrbException extends Exception {
    /** Set where construction of the login module is to be counted. */
    public static boolean countInstances;

    private final int errorCode;

    /**
     * The subclasses in the internal packages pass on the JDK exception's message and code
     * unchanged.
     */
    public KrbException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
