package com.ibm.jvm.format;

import com.ibm.jvm.oldformat.Util;

import java.io.PrintStream;
import java.util.Properties;

/**
 * The trace formatter as the dump viewer runs it: the command-line formatter
 * com.ibm.jvm.oldformat.TraceFormat with its console output sent to the given
 * stream. The settings of a run (its properties, components and threads) do not
 * carry over to the next.
 */
public class TraceFormat {

    public TraceFormat(PrintStream out, String[] args) {
        PrintStream saved = System.out;
        // The properties are copied before the run because the formatter keeps its settings as
        // system properties. The finally block puts them back.
        Properties props = (Properties) System.getProperties().clone();
        System.setOut(out);
        try {
            Util.reset();
            com.ibm.jvm.oldformat.TraceFormat.main(args);
        } catch (RuntimeException e) {
            // Only runtime exceptions are reported here. An Error still propagates, after the
            // finally block restores System.out and the properties.
            out.println("ERROR: trace formatter failed: " + e);
        } finally {
            System.setOut(saved);
            System.setProperties(props);
            out.flush();
        }
    }
}
