/*
 * Each method builds a message from MessageCatalog by key, adding arguments where given, and
 * throws it as a LoginException or a FailedLoginException; none returns normally.
 */
package com.ibm.security.jgss.i18n;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Throws the login module's exceptions with their messages from the catalog.
 */
public class ErrorReporter {
    /**
     * args may be null; the catalog then gives the key alone.
     */
    public static void loginError(String key, Object[] args) throws LoginException {
        throw new LoginException(MessageCatalog.getInstance().getFormattedString(key, args));
    }

    /**
     * Without arguments the catalog's getString is used, which returns the key itself.
     */
    public static void loginFailure(String key) throws FailedLoginException {
        throw new FailedLoginException(MessageCatalog.getInstance().getString(key));
    }

    public static void loginFailure(String key, String[] args) throws FailedLoginException {
        throw new FailedLoginException(MessageCatalog.getInstance().getFormattedString(key, args));
    }

    public static void internalError(String key) throws LoginException {
        throw new LoginException(MessageCatalog.getInstance().getString(key));
    }
}
