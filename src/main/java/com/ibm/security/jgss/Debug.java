/*
 * Keeps a per-instance set of enabled debug categories in a BitSet and prints labelled text or hex
 * dumps to standard output only for the categories that are enabled. The starting set comes from a
 * property string read once in the static initializer, which loadOptions splits into tokens and
 * maps to category bits. Callers can then change the set with set and unset. The out methods check
 * on(category), where the OPTS_ALL bit turns on every category. Messages, per-category prefixes
 * and option tokens all pass through decodeString.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.MessageCatalog;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    /**
     * Category codes double as bit indexes into options, and as indexes into the twelve-entry
     * categoryPrefixes array. OPTS_ALL and OPTS_OFF are control values that out never prints for.
     */
    public static final int OPTS_ALL = 1;
	public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
	public static final int OPTS_CAT_QOP = 11;

    /**
     * Covers codes 0 to 11, and every reset builds a fresh BitSet of this size.
     */
    private final int bitSetSize = 12;

    private BitSet options = new BitSet(bitSetSize);
    private PrintStream printStream = System.out;

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Shared by all instances and read only once per class load. loadOptions treats null, which is
     * set when the read throws, as the application category only.
     */
    private static String optionsProperty;

    static {
        try {
            // doPrivileged runs the PropertyReader action with this class's own permissions rather
            // than those of every caller on the stack.
            optionsProperty = (String) AccessController.doPrivileged(new PropertyReader());
        }
        catch (Exception e) {
            System.err.println(decodeString("") + e.toString());
            optionsProperty = null;
        }
        // fatalMessage is assigned here although it is declared below. Java allows this, and
        // because the declaration has no initializer, the value survives.
        fatalMessage = decodeString("");
    }

    private static String fatalMessage;

    /**
     * If loading the options throws, it prints the error and falls back to an empty set, so this
     * instance prints nothing.
     */
    public Debug() {
        try {
            loadOptions();
        }
        catch (Exception e) {
			System.out.println(decodeString("")+e.toString());
            options = new BitSet(bitSetSize);
		}
	}

    /**
     * A non-null BitSet is kept by reference, so the caller and this instance see each other's
     * changes until set or unset replaces it.
     */
    public Debug(BitSet b) {
        try {
            if (b != null)
                options = b;
            else
                loadOptions();
        }
        catch (Exception e) {
			System.out.println(decodeString("")+e.toString());
            new BitSet(bitSetSize);
        }
    }

    /**
     * Any exception while printing clears every option, so this instance stays silent afterwards
     * until set is called again.
     */
    public void out(int category, String str) {
        try {
            if (category == OPTS_ALL || category == OPTS_OFF)
                return;
            else if (!on(category))
                return;
            else {
                System.out.println((categoryPrefixes[category]) + str);
                System.out.flush();
            }
        }
        catch (Exception e) {
			System.out.println(decodeString("")+e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    public void out(int category, byte[] bytes) {
        try {
            if (category == OPTS_ALL || category == OPTS_OFF)
                return;
            else if (!on(category))
                return;
            else {
                String result;
                // Null bytes print a fixed message instead of a hex dump.
                if (bytes == null)
                    result = decodeString("");
                else
                    result = hexEncoder.encodeBuffer(bytes);

                System.out.println((categoryPrefixes[category]) + result);
                System.out.flush();
            }
        }
        catch (Exception e) {
			System.out.println(decodeString("")+e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Indexed directly by category code. It is initialized after the static block, which does not
     * use it.
     */
    private static final String categoryPrefixes[] = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString("")
    };

    /**
     * str is not used; only the bytes are printed, under the category's prefix.
     */
    void logBytes(int category, byte[] bytes, String str) {
        out(category, bytes);
    }

    /**
     * True when OPTS_ALL or any real category bit is set. Bit 0 and the OPTS_OFF bit are not
     * consulted.
     */
    public boolean on() {
        return (options.get(OPTS_ALL) ||
                options.get(OPTS_CAT_APPLICATION) ||
                options.get(OPTS_CAT_CONTEXT) ||
                options.get(OPTS_CAT_CREDENTIAL) ||
                options.get(OPTS_CAT_MARSHAL) ||
                options.get(OPTS_CAT_MIC) ||
                options.get(OPTS_CAT_PROVIDER) ||
                options.get(OPTS_CAT_WRAP) ||
                options.get(OPTS_CAT_UNMARSHAL) ||
				options.get(OPTS_CAT_QOP));
    }

    public boolean on(int category) {
        return (options.get(category) || options.get(OPTS_ALL));
    }

    /**
     * set(OPTS_OFF) replaces the set with an empty one rather than setting bit 2. set(OPTS_ALL)
     * sets bit 1, which makes on(c) true for every c.
     */
    public void set(int category) {
        if (category == OPTS_OFF) {
            options = new BitSet(bitSetSize);
            return;
        }
        options.set(category);
    }

    /**
     * unset(OPTS_ALL) clears every category, not just bit 1, and unset(OPTS_OFF) does nothing.
     */
    public void unset(int category) {
        if (category == OPTS_OFF) return;
        if (category == OPTS_ALL) {
            options = new BitSet(bitSetSize);
            return;
        }
        options.clear(category);
    }

    /**
     * Starts with the class name. It returns one catalog message if OPTS_ALL is set, or another if
     * nothing is on. Otherwise it appends text for each set category in a fixed order.
     */
    public String toString() {
        String str = getClass().getName() + "";

        if (options.get(com.ibm.security.jgss.Debug.OPTS_ALL)) {
            MessageCatalog msgCat = MessageCatalog.getInstance();
            str += msgCat.getString(decodeString(""));
            return str + "";
        }

        if (!on()) {
            MessageCatalog msgCat = MessageCatalog.getInstance();
            str += msgCat.getString(decodeString(""));
            return str + "";
        }

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_APPLICATION))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_CONTEXT))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_CREDENTIAL))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_MARSHAL))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_MIC))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_PROVIDER))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_WRAP))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_UNMARSHAL))
            str += decodeString("");

        if (options.get(com.ibm.security.jgss.Debug.OPTS_CAT_QOP))
            str += decodeString("");

        return str + "";
    }

    /**
     * Tokens are matched without regard to case. Unknown tokens are skipped, and several tokens
     * can map to the same category.
     */
    private void loadOptions() {
        if (optionsProperty == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }

        StringTokenizer st = new StringTokenizer(optionsProperty, decodeString(""));

        while (st.hasMoreTokens()) {

            String option = st.nextToken();
            // This token clears everything and returns before the empty check at the end, leaving
            // output fully off. Any later tokens are never read.
            if (option.equalsIgnoreCase(decodeString(""))) {
                options = new BitSet(bitSetSize);
                return;
            }

            else if (option.equalsIgnoreCase(decodeString(""))) {
                // Returns at once, so tokens after this one are not read.
                options.set(Debug.OPTS_ALL);
                return;
            }

            else if (option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")))
                options.set(Debug.OPTS_CAT_APPLICATION);

			else if (option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")))
				options.set(Debug.OPTS_CAT_CONTEXT);

            else if (option.equalsIgnoreCase(decodeString("")))
                options.set(Debug.OPTS_CAT_WRAP);

            else if (option.equalsIgnoreCase(decodeString("")))
                options.set(Debug.OPTS_CAT_MIC);

            else if (option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")))
                options.set(Debug.OPTS_CAT_MARSHAL);

            else if (option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")))
                options.set(Debug.OPTS_CAT_UNMARSHAL);

            else if (option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")))
                options.set(Debug.OPTS_CAT_PROVIDER);

            else if (option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")) ||
                     option.equalsIgnoreCase(decodeString("")))
                options.set(Debug.OPTS_CAT_CREDENTIAL);

			else if (option.equalsIgnoreCase(decodeString("")))
				options.set(Debug.OPTS_CAT_QOP);

            else if (option.equalsIgnoreCase(decodeString(""))) {
                // Prints fatalMessage and ends the whole JVM with status 1.
                System.out.println(fatalMessage);
                System.out.flush();
                System.exit(1);
            }

            // any other token is ignored
        }
        // A property whose tokens are all unrecognized ends here with only the application
        // category set, the same as a null property.
        if (options.isEmpty()) options.set(OPTS_CAT_APPLICATION);
    }

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String strIn) {
		char charIn[] = strIn.toCharArray();
		int size = charIn.length;
		int offset = 0;
		// Each character at index i is XORed in place with one of five keys chosen by i % 5, so
		// applying the routine twice gives back the input. The increment flag alternates passes
		// between the bounds check and the XOR step. For two characters, it checks 0 < 2, XORs
		// index 0 with 116, checks 1 < 2, XORs index 1 with 38, then sees 2 >= 2 and returns.
		boolean increment = size > 1;
		do {
			if(increment) {
				if(offset >= size) return new String(charIn);
				increment = false;
			} else {
				char cTemp = charIn[offset];
				int toXor;
				// Remainders 0 to 3 have explicit cases; remainder 4 falls to default.
				switch(offset % 5) {
				default:
					toXor = 126;
					break;

				case 0: // '\0'
					toXor = 116;
					break;

				case 1: // '\001'
					toXor = 38;
					break;

				case 2: // '\002'
					toXor = 86;
					break;

				case 3: // '\003'
					toXor = 36;
					break;
				}
				charIn[offset] = (char)(cTemp ^ toXor);
				offset++;
				increment = true;
			}
		} while(true);
	}
}
