package com.ibm.security.krb5;

/**
 * The options of a request to the KDC, set by bit (1 forwardable, 3 proxiable, ...).
 */
public class KDCOptions extends sun.security.krb5.internal.KDCOptions {
}
