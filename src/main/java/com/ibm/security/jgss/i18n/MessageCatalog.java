package com.ibm.security.jgss.i18n;

/**
 * The messages of the Kerberos tools and the JGSS classes, looked up by key. No message texts come with the
 * code, so a message is its key followed by its arguments.
 */
public class MessageCatalog {
    private static MessageCatalog instance;

    /**
     * Created once on first use; synchronized so that two threads cannot make two catalogs.
     */
    public static synchronized MessageCatalog getInstance() {
        if (instance == null)
            instance = new MessageCatalog();
        return instance;
    }

    public String getString(String key) {
        return key;
    }

    public String getFormattedString(String key, Object[] args) {
        StringBuffer s = new StringBuffer(key);
        for (int i = 0; args != null && i < args.length; i++) {
            // No leading space when the key is empty. Key "k" with args {1, "x"} gives "k 1 x",
            // and a null argument appears as "null".
            if (s.length() > 0)
                s.append(' ');
            s.append(args[i]);
        }
        return s.toString();
    }
}
