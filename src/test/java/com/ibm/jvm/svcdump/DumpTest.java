/*
 * Runs Dump's main on an SVC dump that SvcDumpMaker writes once into a shared temporary directory,
 * and checks what it prints: the TCB and stack report, HTML output, storage dumps, reference
 * search, disassembly, and reuse of the cache file. Dump keeps its options in static fields, and
 * run captures System.out. The expected values match the constants that SvcDumpMaker writes, so
 * changing either side means changing both.
 */
package com.ibm.jvm.svcdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Dump's main on a dump made by SvcDumpMaker.
 */
class DumpTest {

    @TempDir
    static Path dir;
    /**
     * Dump keeps a cache beside this file under the same name plus ".cache", as the last test
     * shows.
     */
    static String dump;

    @BeforeAll
    static void make() throws Exception {
        dump = dir.resolve("made.dmp").toString();
        SvcDumpMaker.main(new String[] { dump });
    }

    /** Runs main with fresh option flags and returns what it printed. */
    static String run(String... args) throws Exception {
        // Options are static and are only set, never cleared, by main's arguments here. Without
        // this reset, a flag such as -search from one test would carry into the next.
        Dump.disassemble = Dump.dumpstorage = Dump.search = false;
        Dump.caa = 0;
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Autoflush is on, so everything main prints reaches the buffer before it is read.
        System.setOut(new PrintStream(b, true));
        try {
            Dump.main(args);
        } finally {
            // Restored in finally, so a throwing main doesn't leave later output going into a dead
            // buffer.
            System.setOut(old);
        }
        return b.toString();
    }

    @Test
    void reportWalksTcbsStacksAndLanguageEnvironment() throws Exception {
        String s = run(dump);
        assertTrue(s.startsWith("found 2 TCBs in asid 0x2a\n"), s);
        // These fields are the maker's values for the first TCB: TCB1 8f2000, TID 01a00400, thread
        // index 3 and JVMP 01b00000, with CAA1 at 00300100.
        assertTrue(s.contains("TCB 8f2000 tid 01a00400 tindex 00000003 tid type 0x00000001 tid state 0x00000002"
            + " tid singled 0x00000000 jvmp 01b00000 caa 00300100\n"), s);
        // the function of a frame is named by the entry point its caller saved; Java frames name the method
        assertTrue(s.contains("00200800   00100000   0000001e   CEEOPCT    (pthread_cond_timedwait)"), s);
        // The Java frame is shown with its method, com/example/Node.run, and module LIBJVM, whose
        // name comes from the PPA2 block.
        assertTrue(s.contains("00200600   00100400   0000001e   mmipExecuteJava                       com/example/Node.run   LIBJVM\n"), s);
        // the failing TCB: registers from the CAA's ZMCH, its top frame's offset taken from the PSW
        assertTrue(s.contains("r12:   00000c00   r13:   00201800   r14:   00000e00   r15:   00000f00\n"
            + "psw:   078d1000          80100a22\n"), s);
        // The PSW address 80100a22, with its top bit off, is 00100a22. The entry point 00100a00
        // then gives offset 0x22.
        assertTrue(s.contains("00201800   00100a00   00000022   CEEOPML2    (pthread_mutex_lock)   LIBJVM\n"), s);
        assertTrue(s.contains("JAVA_HOME      /usr/lpp/java\n"), s);
        // The second DLL's address is 0x380000 + 0x1000 × 1 = 0x381000.
        assertTrue(s.contains("libjava.so   00381000\n"), s);
        assertTrue(s.contains("STORAGE   heap_free_value    NONE\n"), s);
        assertTrue(s.contains("STACK     disposition        FREE\n"), s);
    }

    @Test
    void reportAsHtml() throws Exception {
        // Cleared in finally, so the other tests get plain text.
        System.setProperty("svcdump.output.html", "true");
        try {
            // -dump takes a hexadecimal address without a prefix and a count of words.
            String s = run("-dump", "1c01020", "1", dump);
            assertEquals("<html>\n<body>\nStorage dump starting at 0x01c01020<br>\n0x01c01020: 0x636f6d2f<br>\n"
                + "</body>\n</html>\n", s);
            s = run(dump);
            assertTrue(s.contains("<tr><th>Dsa</th><th>Entry</th><th>Offset</th><th>Function</th><th>Method</th>"
                + "<th>Module</th></tr>\n"), s);
            assertTrue(s.contains("<h3>loaded dlls:</h3>\n"), s);
        } finally {
            System.clearProperty("svcdump.output.html");
        }
    }

    @Test
    void dumpStorage() throws Exception {
        // The first word, 0x18, is the length of the first heap chunk. 0x01c001c0 is the class
        // block of Node plus 0xC0, which is the object's method table.
        assertEquals("Storage dump starting at 0x02000000\n0x02000000: 0x00000018\n0x02000004: 0x01c001c0\n"
            + "0x02000008: 0x00030000\n0x0200000c: 0x0200001c\n", run("-dump", "2000000", "4", dump));
        // unaligned words take their last bytes from the next word; a length of 0 prints a string
        assertEquals("Storage dump starting at 0x01c01002\n0x01c01002: 0x76612f6c\n", run("-dump", "1c01002", "1", dump));
        // The string at this address is the name that the maker stored at STRINGS + 0x20.
        assertEquals("Storage dump starting at 0x01c01020\ncom/example/Node\n", run("-dump", "1c01020", "0", dump));
    }

    @Test
    void searchFindsReferencesInObjectsAndArrays() throws Exception {
        // 200001c is the second node. It is referenced by a field of the first node and by an
        // element of the array at 200004c.
        String s = run("-search", "200001c", dump);
        assertTrue(s.contains("found ref to 200001c in object com/example/Node at 2000004\n"), s);
        assertTrue(s.contains("found ref to 200001c in array at 200004c\n"), s);
        // Exactly two hits are expected, one for each reference.
        assertEquals(2, s.split("found it").length - 1, s);
    }

    @Test
    void disassembleFunctionBody() throws Exception {
        // 12 instructions from 100014, which is the function entry 100000 plus its 0x14-byte
        // header.
        String s = run("-dis", "100014", "12", dump);
        assertTrue(s.startsWith("Disassembly starting at 0x00100014\n"), s);
        assertTrue(s.contains("00100014   90ECD00C       STM     14,12,X'C'(13)\n"), s);
        // a relative call names the function at its target
        assertTrue(s.contains("00100020   C0E5000000F0   BRASL   14,100200             sysMonitorWait\n"), s);
        // FFEC is -20 halfwords, or -0x28 bytes, so 0x10003c - 0x28 = 0x100014.
        assertTrue(s.contains("0010003c   A7F4FFEC       J       100014\n"), s);
        assertTrue(s.contains("00100042   0700           NOPR    0"), s);
        // With -caa, the load from X'2F0'(,12) is annotated with the word at 300100 + 2F0 =
        // 3003F0, where the maker stored 301000.
        s = run("-dis", "10001a", "1", "-caa", "300100", dump);
        assertTrue(s.contains("58F0C2F0   L    15,X'2F0'(,12)   caa+X'2F0' = 301000\n"), s);
        assertTrue(run("-dis", "fff000", "2", dump).endsWith("storage at 0xfff000 is not in the dump\n"));
    }

    @Test
    void secondRunReadsTheCache() throws Exception {
        // The first run writes the cache.
        run("-dump", "2000000", "1", dump);
        File cache = new File(dump + ".cache");
        assertTrue(cache.setLastModified(1000000000000L));
        assertTrue(run("-dump", "2000000", "1", dump).endsWith("0x02000000: 0x00000018\n"));
        assertEquals(1000000000000L, cache.lastModified());
    }
}
