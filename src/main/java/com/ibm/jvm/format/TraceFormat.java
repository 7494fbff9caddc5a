package com.ibm.jvm.format;

import java.io.PrintStream;

/**
 * The trace formatter as the dump viewer runs it: the command-line formatter
 * com.ibm.jvm.oldformat.TraceFormat with its console output sent to the given
 * stream. It is looked up by name, as its engine may be missing from the build.
 */
public class TraceFormat {

    public TraceFormat(PrintStream out, String[] args) {
        PrintStream saved = System.out;
        System.setOut(out);
        try {
            Class.forName("com.ibm.jvm.oldformat.TraceFormat").getMethod("main", new Class[] { String[].class })
                .invoke(null, new Object[] { args });
        } catch (ClassNotFoundException e) {
            out.println("ERROR: the trace formatter (com.ibm.jvm.oldformat.TraceFormat) is not in this build");
        } catch (Exception e) {
            out.println("ERROR: trace formatter failed: " + e);
        } finally {
            System.setOut(saved);
            out.flush();
        }
    }
}
