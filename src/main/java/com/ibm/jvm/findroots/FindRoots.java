/*
 * Loads a heap description from one of several file formats into a Graph and prints the result.
 * main picks a parser from the file name or from the file's first three bytes. Each parser calls
 * back into the dump methods and addEdge, which record an id-to-name map and add vertices and
 * edges to the shared graph. print then passes this object to graph.print as the PrintClient, and
 * names are looked up through getName. Input that Dump supports goes through the first Jvm's
 * findRoots instead and returns before print.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Jvm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class FindRoots implements HeapdumpContentHandler, PrintClient {
    Graph graph = new Graph();
    /**
     * Maps an Integer id to a display name. A later dump with the same id replaces the earlier
     * name.
     */
    Hashtable idToClass = new Hashtable();

    public final void log(String s) {
	Calendar now = Calendar.getInstance(); 
	String time = df.format(now.getTime()); 
	System.out.println(time + ": " + s); 		
    }

    static DateFormat df = DateFormat.getTimeInstance();

        
    
    /**
     * Prints every Graph option with its description, then exits with status 1, so no caller
     * continues after it.
     */
    public static void usage() {
	System.err.print("Usage: java "+FindRoots.class.getName());
	for (int i = 0; i < Graph.options().length; i++) {
	    System.err.print(" " + Graph.options()[i]);
	}
	System.err.println(" <filename>");

	for (int i = 0; i < Graph.options().length; i++) {
	    System.err.println("\t" + Graph.options()[i] + "\t" + Graph.optionDescriptions()[i]);
	}

	System.exit(1);
    }

    public static void main(String[] args) throws Exception {
	if (args.length < 1)
	    usage();

        FindRoots fr = new FindRoots();

        
        // Every argument starting with '-' goes to parseOption, and an unknown one ends the run.
        // The last argument is always taken as the file name.
        for (int i = 0; i < args.length; i++) {
            if (args[i].charAt(0) == '-') {
                if (!fr.graph.parseOption(args[i])) {
                    usage();
                }
            }
        }

        if (Graph.xml) {
            System.out.println("<graph>");
        }
        
        String fileName = args[args.length-1];

        // The parser objects are created with fr as their callback target and are not used
        // afterwards. check is called only on this path.
        if (fileName.endsWith(".digraph")) {
            DigraphParser digraphParser = new DigraphParser(fr, fileName);
            
	    fr.graph.check();
	} else if (Dump.isSupportedSource(fileName)) {
            Dump dump = new Dump(fileName, fr.graph);

	    Jvm[] jvms = dump.jvms();

            // Only the first JVM in the dump is analysed, and the graph is activated before
            // findRoots runs.
            Jvm jvm = jvms[0];

	    fr.graph.activate();

	    jvm.findRoots(fr.graph);

            if (Graph.xml) {
                System.out.println("</graph>");
            }

	    // Returning here means fr.print is not called for this input.
	    return;
        } else {
	    // This stream is used only to read the first three bytes. Text formats reopen the file so
	    // that reading starts at its beginning.
	    FileInputStream stream = new FileInputStream(fileName);
	    int c1 = stream.read();
	    int c2 = stream.read();
            int c3 = stream.read();

            if (c1 == 'J' && c2 == 'A' && c3 == 'V') {
                // hprof heapdump or heap summary
                HprofParseFile hprofParseFile = new HprofParseFile(fr, fileName);
            } else if (c1 == '/' && c2 == '/' || c1 == '0' && c2 == 'x') {
                HeapdumpParser heapdumpParser = new HeapdumpParser(fr, fileName);
            } else {
                InputStreamReader reader = null;
                FileInputStream istream = new FileInputStream(fileName);
                BufferedInputStream bis = new BufferedInputStream(istream);
                // Three '*' or "nc " select ISO 8859-1, and three backslashes select EBCDIC code
                // page 1047. Any other prefix throws an Error through serror.
                if (c1 == '*' && c2 == '*' && c3 =='*') {
                    reader = new InputStreamReader(bis, "8859_1");   // ascii
                } else if (c1 == '\\' && c2 == '\\' && c3 =='\\') {
                    reader = new InputStreamReader(bis, "Cp1047");   // javadump
                } else if (c1 == 'n' && c2 == 'c' && c3 == ' ') {
                    reader = new InputStreamReader(bis, "8859_1"); // core file
                } else {
		    serror("Unknown data format: "+fileName);
                }

                JavatraceParser javatraceParser = new JavatraceParser(fr, reader);

            }
	}

        fr.print();

        if (Graph.xml) {
            System.out.println("</graph>");
        }
    }

    public void print() {
        graph.print(this);
    }

    public String getName(int id) {
        return (String)idToClass.get(new Integer(id));
    }

    public void instanceDump(int id, String klass, int[] array, int length) {
	// The name is recorded before the nofinal check, so Finalizer instances still get a name but
	// no vertex.
	idToClass.put(new Integer(id), klass);
        if (graph.nofinal) {
            if (klass.equals("java/lang/ref/Finalizer")) {
                return;
            }
        }
        
	graph.addVertex(id, array, length);
    }

    public void classDump(int id, String klass, int[] array, int length) {
	idToClass.put(new Integer(id), klass);
	graph.addVertex(id, array, length);
    }

    public void objectArrayDump(int id, String klass, int[] array, int length) {
	idToClass.put(new Integer(id), "array of " + klass);
	// The size is an 8-byte header plus 4 bytes per reference, so a 3-element array counts as 20;
	// the length argument is ignored.
	graph.addVertex(id, array, 8 + 4 * array.length);
    }

    public void primitiveArrayDump(int id, int type, int length) {
	idToClass.put(new Integer(id), "array of type "+type+" and size "+length);
	// Element size is 1 << (type & 3), so type 5 gives 2 bytes per element and a length of 10
	// gives 20 bytes.
	graph.addVertex(id, length * (1 << (type & 3)));
    }

    public void addEdge(int from, int to) {
	graph.addEdge(from, to);
    }

    /**
     * Throws rather than exits, so a format error ends the run as an uncaught Error.
     */
    static void serror(String m) {
	throw new Error(m);
    }

    public void error(String m) {
	serror(m);
    }
}
