package com.ibm.jvm.dump.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.svcdump.SvcDumpMaker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's TRACE commands on a made SVC dump with trace buffers, read through the types of a
 * FormatFile. EXTRACT writes extracted.trc (and the formatter its .fmt, .info and .tmp files) in
 * the working directory; they are removed at the end, and the types with them.
 */
class DvTraceFmtPluginTest {

    /**
     * Static, so the one directory serves the whole class.
     */
    @TempDir
    static Path dir;

    /**
     * DgTraceBuffer is 4 + 4 + 256 = 264 bytes, with the record at offset 8. The bytes written
     * therefore start 8 past each buffer, as at 0x1e00208.
     */
    static final String TYPES = "struct execenv 512\n0x1c4 4 jvmP *Jvm\nstruct Jvm 0x1000\n0x100 12 facade Facade\n"
        + "struct Facade 12\n0 4 dg Slot\nstruct Slot 4\n0 4 dataP *void\nstruct DgData 8\n0 4 traceHeader *TraceFileHeader\n"
        + "4 4 traceGlobal *DgTraceBuffer\nstruct TraceFileHeader 40\n0 8 header DgHeader\n16 4 bufferSize int\n"
        + "struct DgHeader 8\n4 4 length int\nstruct DgTraceBuffer 264\n0 4 globalNext *DgTraceBuffer\n4 4 flags int\n"
        + "8 256 record TraceRecord\nstruct TraceRecord 256\n0 8 sequence long\n";

    static String run(String command) {
        return String.join("\n", DvConsole.execValidCmdToArray(command));
    }

    @Test
    void extractThenFormatSummaryThreadsAndDisplay() throws Exception {
        String dump = dir.resolve("trace.dmp").toString();
        // The "trace" argument makes the dump carry trace buffers.
        SvcDumpMaker.main(new String[] { dump, "trace" });
        Files.write(dir.resolve("trace.types"), TYPES.getBytes());
        // The formatter reads its format files from the test resources folder that holds
        // TraceFormat.dat.
        System.setProperty("ibm.dg.trc.format",
            Paths.get(getClass().getResource("/com/ibm/jvm/oldformat/TraceFormat.dat").toURI()).getParent().toString());
        try {
            run("SET FORMATFILE=" + dir.resolve("trace.types"));
            run("SET DUMP=" + dump);

            // the buffers are chained third, first, second; they are written in sequence order
            String s = run("TRACE EXTRACT");
            assertTrue(s.contains("TraceBuffer Size           = 256 (hex 0x100)\nTraceFileHeader length     = 40 (hex 0x28)"), s);
            // Sequence 1 is written first even though the buffer holding sequence 3 leads the
            // chain.
            assertTrue(s.contains("There are 3 buffers\n \nsequence: 0x1\nwriting 0x100 bytes from address 0x1e00208"), s);
            assertTrue(s.contains("sequence: 0x3\nwriting 0x100 bytes from address 0x1e00608"), s);
            // The file is the 40-byte header plus 3 × 256 bytes, 808 in all.
            assertTrue(new File("extracted.trc").length() == 40 + 3 * 256);

            s = run("TRACE FORMAT");
            assertTrue(s.contains("input file:   \"extracted.trc\"\noutput file:  \"extracted.trc.fmt\""), s);
            s = run("TRACE SUMMARY");
            assertTrue(s.contains("Active Threads :\n        8f2400  Finalizer\n        8f2000  main\n"), s);
            s = run("TRACE THREADS");
            assertTrue(s.contains("THREAD: 0x8f2400  Finalizer\nTHREAD: 0x8f2000  main"), s);

            s = run("TRACE DISPLAY ALL");
            assertTrue(s.contains("[22] Thread    Time                Tracepoint  Type       Data\n"
                + "[23] 8f2000    12:00:00.000100000  100         Event     - Trace started: 3 buffers of 256 bytes"), s);
            assertTrue(s.contains("[32] 8f2000    12:00:00.000600000  202         Exception * Class not found: "
                + "com/example/MissingClassWithALongName"), s);

            // after the output file name is changed, DISPLAY reads the file the next FORMAT wrote
            run("TRACE OUTFILENAME " + dir.resolve("other.fmt"));
            run("TRACE FORMAT");
            // Deleting the old .fmt means the DISPLAY below can only succeed on other.fmt.
            new File("extracted.trc.fmt").delete();
            s = run("TRACE DISPLAY ALL");
            assertTrue(s.contains("[23] 8f2000    12:00:00.000100000  100         Event     - Trace started"), s);
        } finally {
            // The output name is reset so later runs use the default again.
            run("TRACE OUTFILENAME NULL");
            // no types for the tests that follow
            Files.write(dir.resolve("none.types"), new byte[0]);
            run("SET FORMATFILE=" + dir.resolve("none.types"));
            // EXTRACT and FORMAT wrote these in the working directory, not in the temporary one.
            for (String f : new String[] { "extracted.trc", "extracted.trc.fmt", "extracted.trc.info", "extracted.trc.tmp" })
                new File(f).delete();
        }
    }
}
