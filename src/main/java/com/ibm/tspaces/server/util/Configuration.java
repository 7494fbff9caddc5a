package com.ibm.tspaces.server.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server settings, read from a plain text file made of sections:
 * <pre>
 * # comment
 * [Server]
 * checkpointInterval = 5
 * [group-Users]
 * Group Admins
 * guest/guest
 * </pre>
 * A line "key = value" sets a value of its section; any other line is an
 * attribute of the section, returned in file order by getAttributes.
 */
public class Configuration {
    /** The settings shipped with the server, on the class path */
    public static final String DEFAULT_RESOURCE = "/com/ibm/tspaces/server/tspaces.cfg";

    private Hashtable _values = new Hashtable();       // "section/key" -> value
    private Hashtable _attributes = new Hashtable();   // section -> Vector of lines

    /**
     * Reads the settings shipped with the server.
     */
    public Configuration() throws IOException {
        // The leading "/" makes the path absolute on the class path, not relative to this package.
        InputStream in = Configuration.class.getResourceAsStream(DEFAULT_RESOURCE);
        if (in == null)
            throw new IOException("Missing " + DEFAULT_RESOURCE);
        read(in);
    }

    /**
     * Reads the settings from the named file.
     */
    public Configuration(String fileName) throws IOException {
        read(new FileInputStream(fileName));
    }

    /**
     * A later "key = value" in a section replaces the earlier one. Every attribute line is kept,
     * in file order.
     */
    private void read(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Lines before the first header are filed under the empty section name.
        String section = "";
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // A "#" counts only at the start of a trimmed line; later in a line it stays part
                // of the value.
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                // A repeated header adds its lines to the same section, not to a new one.
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    continue;
                }
                int eq = line.indexOf('=');
                // Must be greater than 0, so a line starting with "=" has no key and is kept as an
                // attribute. "guest/guest" has no "=" at all, so it is an attribute too.
                if (eq > 0) {
                    _values.put(section + "/" + line.substring(0, eq).trim(),
                                line.substring(eq + 1).trim());
                } else {
                    Vector v = (Vector) _attributes.get(section);
                    if (v == null) {
                        v = new Vector();
                        _attributes.put(section, v);
                    }
                    v.addElement(line);
                }
            }
        } finally {
            // Closes the stream passed in, also when reading fails.
            br.close();
        }
    }

    public String getStringValue(String section, String key, String defaultValue) {
        String value = (String) _values.get(section + "/" + key);
        return (value == null) ? defaultValue : value;
    }

    public boolean getBooleanValue(String section, String key, boolean defaultValue) {
        String value = getStringValue(section, key, null);
        // Any text other than "true", in any case, reads as false rather than as an error.
        return (value == null) ? defaultValue : Boolean.valueOf(value).booleanValue();
    }

    public int getIntValue(String section, String key, int defaultValue) throws ConfigException {
        String value = getStringValue(section, key, null);
        if (value == null)
            return defaultValue;
        try {
            // Values were trimmed on reading, so "checkpointInterval =  5 " parses as 5.
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            throw new ConfigException("[" + section + "] " + key + " is not a number: " + value);
        }
    }

    /**
     * @return the attribute lines of the section, empty if there are none
     */
    public Enumeration getAttributes(String section) {
        Vector v = (Vector) _attributes.get(section);
        return (v == null) ? new Vector().elements() : v.elements();
    }
}
