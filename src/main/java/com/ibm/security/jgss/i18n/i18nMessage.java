package com.ibm.security.jgss.i18n;

/**
 * The message catalog as the Kerberos key table tool asks for it.
 */
public class i18nMessage extends MessageCatalog {
    private static i18nMessage instance;

    /**
     * An instance of its own, separate from MessageCatalog's, and hiding that getInstance.
     */
    public static synchronized i18nMessage getInstance() {
        if (instance == null)
            instance = new i18nMessage();
        return instance;
    }
}
