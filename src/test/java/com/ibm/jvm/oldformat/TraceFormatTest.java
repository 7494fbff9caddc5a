/*
 * Runs the trace formatter, com.ibm.jvm.format.TraceFormat, over trace files written by
 * TraceFileMaker, and checks the formatted lines against ENTRIES. Before any test runs, make
 * points the ibm.dg.trc.format property at the directory holding TraceFormat.dat and writes t.trc
 * into a temporary directory that every test shares. run captures what the formatter prints, and
 * entries reads a written .fmt file. Most tests name their own output file, so they don't
 * overwrite each other's results.
 */
package com.ibm.jvm.oldformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trace formatter on files made by TraceFileMaker, run as the viewer runs it (through
 * com.ibm.jvm.format.TraceFormat), with the message file of the build.
 */
class TraceFormatTest {

    @TempDir
    static Path dir;

    /**
     * Path of the file made in make. Run with no output name, the formatter writes its result to
     * this path plus ".fmt".
     */
    static String trace;

    /**
     * Listed in buffer order, not time order: ENTRIES[5] at .000350 follows ENTRIES[4] at .000500.
     * Tests pick entries by index, so reordering this list breaks them.
     */
    static final String[] ENTRIES = {
        "8f2000    12:00:00.000100000  100         Event     - Trace started: 3 buffers of 256 bytes",
        "8f2000    12:00:00.000200000  200         Entry     > Load class com/example/Node",
        "8f2000    12:00:00.000300000  300         Entry     > Allocate 24 bytes",
        "8f2000    12:00:00.000400000  301         Exit      < Allocated object at 0x2000004",
        "8f2000    12:00:00.000500000  201         Exit      < Loaded class com/example/Node at 0x1c00100",
        "8f2400    12:00:00.000350000  300         Entry     > Allocate 48 bytes",
        "8f2400    12:00:00.000450000  302         Mem         Heap expanded by 0x10000 bytes",
        "8f2400    12:00:00.000550000  301         Exit      < Allocated object at 0x2000040",
        "8f2400    12:00:00.000650000  303         Perf        Collection took 2 ms",
        "8f2000    12:00:00.000600000  202         Exception * Class not found: com/example/MissingClassWithALongName",
        "8f2000    12:00:00.000700000  200         Entry     > Load class java/lang/Thread",
        "8f2000    12:00:00.000800000  201         Exit      < Loaded class java/lang/Thread at 0x1c00200" };

    @BeforeAll
    static void make() throws Exception {
        // The property's value is the directory of TraceFormat.dat, which is found as a class-path
        // resource beside MessageFile.
        System.setProperty("ibm.dg.trc.format",
            Paths.get(MessageFile.class.getResource("TraceFormat.dat").toURI()).getParent().toString());
        trace = dir.resolve("t.trc").toString();
        // Called with only a file name, the maker writes the unwrapped layout; the "wrapped"
        // argument used elsewhere gives the other one.
        TraceFileMaker.main(new String[] { trace });
    }

    /** Runs the formatter; answers what it printed. */
    static String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The formatter does its work in the constructor and prints to the given stream; nothing
        // else is called on the new object.
        new com.ibm.jvm.format.TraceFormat(new PrintStream(out), args);
        return out.toString();
    }

    /** The entry lines of a formatted file, after the heading of its columns. */
    static List<String> entries(String file) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(file));
        // If the heading is absent, indexOf gives -1, so the sublist starts at 0 and holds the
        // whole file.
        return lines.subList(lines.indexOf("Thread    Time                Tracepoint  Type       Data") + 1, lines.size());
    }

    @Test
    void formatsEachBufferInTurnWithTheSpannedEntryWhole() throws Exception {
        // No output name is given, so the result goes to trace + ".fmt".
        run(trace);
        assertEquals(List.of(ENTRIES), entries(trace + ".fmt"));
        String s = Files.readString(Paths.get(trace + ".fmt"));
        assertTrue(s.contains("Active Threads :\n        8f2400  Finalizer\n        8f2000  main\n"), s);
        // The first and last times are the smallest and largest in ENTRIES: .000100000 and
        // .000800000.
        assertTrue(s.contains("First tracepoint:  12:00:00.000100000\n\nLast tracepoint :  12:00:00.000800000"), s);
    }

    @Test
    void aFileThatHasWrappedIsReadFromItsOldestBuffer() throws Exception {
        String wrapped = dir.resolve("w.trc").toString();
        // Both files must format to the same ENTRIES, so reading has to begin at the oldest
        // buffer, not at the first one in the file.
        TraceFileMaker.main(new String[] { wrapped, "wrapped" });
        run(wrapped);
        assertEquals(List.of(ENTRIES), entries(wrapped + ".fmt"));
    }

    @Test
    void summaryIsPrintedAndNoEntriesFormatted() throws Exception {
        String out = dir.resolve("s.fmt").toString();
        String s = run(trace, out, "-summary");
        assertTrue(s.contains("Buffer size    : 256\n        Pointer size   : 4\n\nActive Threads :\n"
            + "        8f2400  Finalizer\n        8f2000  main\n\nJVM started      : 12:00:00.000000000\n\n"
            + "Last buffer write: 12:00:00.002000000\n"), s);
        assertEquals(0, Files.size(Paths.get(out)));
    }

    @Test
    void entriesOfTheComponentsAndClassesChosen() throws Exception {
        String out = dir.resolve("e.fmt").toString();
        // The expected lines are every entry of tracepoints 300-303 plus, of 200-202, only the
        // Exception line, ENTRIES[9].
        run(trace, out, "-entries:st,cl(exception)");
        assertEquals(List.of(ENTRIES[2], ENTRIES[3], ENTRIES[5], ENTRIES[6], ENTRIES[7], ENTRIES[8], ENTRIES[9]),
            entries(out));
    }

    @Test
    void entriesOfTheThreadsChosen() throws Exception {
        String out = dir.resolve("t.fmt").toString();
        // ENTRIES[5] to ENTRIES[8] are exactly the lines of thread 8f2400.
        run(trace, out, "-thread:0x8f2400");
        assertEquals(List.of(ENTRIES[5], ENTRIES[6], ENTRIES[7], ENTRIES[8]), entries(out));
    }

    @Test
    void indentFollowsEachThreadsEntriesAndExits() throws Exception {
        String out = dir.resolve("i.fmt").toString();
        run(trace, out, "-indent");
        List<String> lines = entries(out);
        assertTrue(lines.get(2).endsWith("Entry       > Allocate 24 bytes"), lines.get(2));
        assertTrue(lines.get(3).endsWith("Exit        < Allocated object at 0x2000004"), lines.get(3));
        assertTrue(lines.get(4).endsWith("Exit      < Loaded class com/example/Node at 0x1c00100"), lines.get(4));
        assertTrue(lines.get(6).endsWith("Mem           Heap expanded by 0x10000 bytes"), lines.get(6));
    }

    @Test
    void twoFilesAreReadAsOneTrace() throws Exception {
        String out = dir.resolve("m.fmt").toString();
        // The name contains '#', and the formatter is given the same name; it must yield the whole
        // ENTRIES list from the files that the name stands for.
        TraceFileMaker.main(new String[] { dir.resolve("m#.trc").toString() });
        run(dir.resolve("m#.trc").toString(), out);
        assertEquals(List.of(ENTRIES), entries(out));
    }

    @Test
    void aMissingFileEndsTheRun() throws Exception {
        // A separate JVM runs the command-line entry point, because a missing file ends the
        // process with an exit status. That would stop the test JVM if run in process. stderr is
        // merged so the message is read whatever stream it goes to.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dibm.dg.trc.format=" + System.getProperty("ibm.dg.trc.format"), "-cp", System.getProperty("java.class.path"),
            "com.ibm.jvm.oldformat.TraceFormat", dir.resolve("none.trc").toString()).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes());
        // 253 is the exit status expected for a missing trace file.
        assertEquals(253, p.waitFor());
        assertTrue(s.endsWith("Trace file not found\n"), s);
    }
}
