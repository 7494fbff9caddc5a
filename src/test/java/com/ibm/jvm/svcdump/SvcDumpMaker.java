package com.ibm.jvm.svcdump;

import com.ibm.jvm.oldformat.TraceFileMaker;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a small SVC dump in the layout that Dump reads: 4160-byte blocks, each a 64-byte header
 * (EBCDIC "DR1 "/"DR2 ", the asid in word 3, the page address in word 5 for DR1 or word 6 for DR2)
 * and one 4 KB page. Asid 1 holds the PSA and the ASCB (written as DR1 blocks), asid 0x2A a JVM
 * process: two TCBs with LE CAAs and save-area chains, a Java thread with its ee and two Java
 * frames, the JVM's storage blocks and classes, a small heap, LE environment, DLLs and runtime
 * options.
 *
 * Usage: java -cp target/test-classes:target/classes com.ibm.jvm.svcdump.SvcDumpMaker file [trace]
 */
public class SvcDumpMaker {

    static final int ASID = 0x2A;
    static final int ASCB = 0x00FD3000, ASXB = 0x00FA1000;
    static final int TCB1 = 0x008F2000, TCB2 = 0x008F2400, STCB = 0x008F3000;
    static final int CODE = 0x00100000, PPA2 = 0x00101800, STACK = 0x00200000;
    static final int CAA1 = 0x00300100, CAA2 = 0x00300800, CEEPCB = 0x00301000;
    /**
     * The ee sits 512 bytes below the tid.
     */
    static final int TID = 0x01A00400, EE = TID - 512, JVMP = 0x01B00000, STGLOBAL = 0x01B01000;
    static final int ST_JAB = 0x01B02000, ALLOCBITS = 0x01B03000;
    static final int CB_OBJECT = 0x01C00000, CB_NODE = 0x01C00100, CB_CLASS = 0x01C00200, STRINGS = 0x01C01000;
    static final int FRAME1 = 0x01A00100, FRAME2 = 0x01A00140, BYTECODES = 0x01C02400;
    static final int MB_RUN = 0x01C02000, MB_MAIN = MB_RUN + 0x64, FB_HEAD = 0x01C02100, HEAD = 0x01C02200, OFFSETS = 0x01C02300;
    /**
     * Chunks of 0x18 start at HEAP, +0x18, +0x30 and +0x48, and each object sits 4 bytes into its
     * chunk.
     */
    static final int HEAP = 0x02000000, NODE1 = HEAP + 4, NODE2 = HEAP + 0x1C, CHARS = HEAP + 0x34, REFS = HEAP + 0x4C;

    /** Functions, by entry point: CODE + i * 0x200. */
    static final String[] FUNCTIONS = {
        "CEEOPCT", "sysMonitorWait", "mmipExecuteJava", "JavaMain", "main", "CEEOPML2"
    };

    /**
     * The code of every function, after its 0x14-byte entry header: STM 14,12,12(13); LR 12,15;
     * L 15,X'2F0'(,12); BASR 14,15; BRASL 14,(next function); LG 15,X'58'(,13); LMG 6,12,0(15);
     * MVC 0(8,13),0(14); OI X'10'(13),X'80'; J (start of the body); BR 14; NOPR 0.
     */
    static final String BODY = "90ECD00C18CF58F0C2F00DEFC0E5000000F0E3F0D0580004EB6CF0000004"
        + "D207D000E0009680D010A7F4FFEC07FE0700";

    /**
     * A TreeMap keyed by asid << 32 | page address makes write emit asid 1's pages first, each
     * asid in address order.
     */
    Map<Long, byte[]> pages = new TreeMap<Long, byte[]>();

    byte[] page(int asid, int address) {
        // Masking with a long keeps addresses of 0x80000000 and up from sign-extending into the
        // asid half.
        long key = ((long) asid << 32) | (address & 0xFFFFF000L);
        byte[] p = pages.get(key);
        if (p == null) pages.put(key, p = new byte[4096]);
        return p;
    }

    void putInt(int asid, int address, int value) {
        // Big-endian; each byte finds its own page, so a value crossing a 4 KB boundary is split
        // over two pages.
        for (int i = 0; i < 4; i++)
            page(asid, address + i)[(address + i) & 0xFFF] = (byte) (value >> (24 - 8 * i));
    }

    void putShort(int asid, int address, int value) {
        putBytes(asid, address, new byte[] { (byte) (value >> 8), (byte) value });
    }

    void putBytes(int asid, int address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++)
            page(asid, address + i)[(address + i) & 0xFFF] = bytes[i];
    }

    static byte[] ebcdic(String s) throws IOException {
        // Cp500 is an EBCDIC code page.
        return s.getBytes("Cp500");
    }

    /** A zero-terminated string in the JVM's own (ASCII) form. */
    void putAscii(int address, String s) {
        putBytes(ASID, address, (s + "\0").getBytes());
    }

    void function(int i) throws IOException {
        // The word at entry + 12 gives PPA1's offset 0x180, past the 48-byte body at +0x14.
        int entry = CODE + i * 0x200, ppa1 = entry + 0x180;
        putInt(ASID, entry, 0x47F0F014);
        putInt(ASID, entry + 4, 0x00C3C5C5);
        putInt(ASID, entry + 8, 0x000000A0);
        putInt(ASID, entry + 12, 0x180);
        for (int j = 0; j < BODY.length(); j += 2)
            putBytes(ASID, entry + 0x14 + j / 2, new byte[] { (byte) Integer.parseInt(BODY.substring(j, j + 2), 16) });
        putBytes(ASID, ppa1, new byte[] { 0x10 });
        putInt(ASID, ppa1 + 4, PPA2);
        // PPA1 holds the name's length as a halfword at +0x10 and the EBCDIC name at +0x12.
        putShort(ASID, ppa1 + 0x10, FUNCTIONS[i].length());
        putBytes(ASID, ppa1 + 0x12, ebcdic(FUNCTIONS[i]));
    }

    /**
     * A chain of save areas, top first, for a thread calling the given functions (innermost
     * first). Area k+1 holds the entry point of function k in r15; area k holds its return
     * address in r14.
     */
    void stack(int top, int[] functions, int mb) {
        // One area more than there are functions; the last has a back chain of 0, ending the
        // chain.
        for (int k = 0; k <= functions.length; k++) {
            int dsa = top - k * 0x100;
            putInt(ASID, dsa + 4, k == functions.length ? 0 : dsa - 0x100);
            if (k < functions.length)
                putInt(ASID, dsa + 12, 0x80000000 | (CODE + functions[k] * 0x200 + 0x20));
            if (k > 0)
                putInt(ASID, dsa + 16, CODE + functions[k - 1] * 0x200);
            // The area called from mmipExecuteJava holds the method block in its r6 slot (r0 is at
            // +20).
            if (k > 0 && functions[k - 1] == 2)
                putInt(ASID, dsa + 20 + 6 * 4, mb);
        }
    }

    void javaFrame(int frame, int prev, int mb, int pc, int var0, int var1) {
        putInt(ASID, frame, prev);
        putInt(ASID, frame + 4, mb);
        putInt(ASID, frame + 8, pc);
        // The vars pointer is the frame plus 0x20, where var0 and var1 go.
        putInt(ASID, frame + 12, frame + 0x20);
        putInt(ASID, frame + 0x20, var0);
        putInt(ASID, frame + 0x24, var1);
    }

    void caa(int caa) throws IOException {
        // The "CEECAA" eyecatcher sits 24 bytes below the CAA.
        putBytes(ASID, caa - 24, ebcdic("CEECAA"));
    }

    void tcb(int tcb, int next, int caa, int topDsa) throws IOException {
        putBytes(ASID, tcb + 256, ebcdic("TCB "));
        putInt(ASID, tcb + 116, next);
        putInt(ASID, tcb + 96, caa);
        putInt(ASID, tcb + 100, topDsa);
    }

    /** A class block is a java/lang/Class object: its header word is that class's method table. */
    void classBlock(int cb, int next, String name, int nameAddress) {
        // The header word is java/lang/Class's method table, so every class block is an instance
        // of java/lang/Class.
        putInt(ASID, cb, CB_CLASS + 0xC0);
        putInt(ASID, cb + 32, next);
        putInt(ASID, cb + 64, nameAddress);
        putAscii(nameAddress, name);
        putInt(ASID, cb + 0xC0, cb); // method table of the class's instances
    }

    void make() throws IOException {
        // asid 1: PSA -> ASCB -> ASXB
        putInt(1, 0x224, ASCB);
        putInt(1, ASCB + 0x6c, ASXB);

        // ASXB + 4 gives the first TCB; TCB2's next of 0 ends the chain.
        putInt(ASID, ASXB + 4, TCB1);
        putInt(ASID, ASXB + 8, TCB2);
        tcb(TCB1, TCB2, CAA1, STACK + 0x800);
        tcb(TCB2, 0, CAA2, STACK + 0x1800);

        // TCB1 runs Java: STCB -> OTCB -> THLI -> tid; ee = tid - 512
        putInt(ASID, TCB1 + 0x138, STCB);
        putInt(ASID, STCB + 0xd8, STCB + 0x100);
        putInt(ASID, STCB + 0x100 + 0xbc, STCB + 0x200);
        putInt(ASID, STCB + 0x200 + 0x34, TID);
        // tid type 1, tid state 2 and, at EE + 0x154, thread index 3, as the report prints them.
        putInt(ASID, TID + 0x24, 1);
        putInt(ASID, TID + 0x28, 2);
        putInt(ASID, EE + 452, JVMP);
        putInt(ASID, EE + 0x154, 3);
        // the ee's current Java frame: [prev][method][lastpc][vars]; Node.run called from Node.main
        putInt(ASID, EE + 8, FRAME1);
        javaFrame(FRAME1, FRAME2, MB_RUN, BYTECODES + 8, NODE1, CHARS);
        javaFrame(FRAME2, 0, MB_MAIN, BYTECODES + 0x12, REFS, 0);

        for (int i = 0; i < FUNCTIONS.length; i++)
            function(i);
        putInt(ASID, PPA2 + 8, PPA2 + 0x100);
        putShort(ASID, PPA2 + 0x100 + 12, 6);
        putBytes(ASID, PPA2 + 0x100 + 14, ebcdic("LIBJVM"));
        // TCB1's functions, innermost first: CEEOPCT called from sysMonitorWait, and on out to
        // main.
        stack(STACK + 0x800, new int[] { 0, 1, 2, 3, 4 }, MB_RUN);
        stack(STACK + 0x1800, new int[] { 5, 1, 3, 4 }, 0);

        caa(CAA1);
        caa(CAA2);
        putInt(ASID, CAA1 + 0x2f0, CEEPCB);
        // TCB2 failed: CAA -> trace area -> ZMCH with r0-r15 and the PSW
        putInt(ASID, CAA2 + 0x2d8, 0x00305000);
        putInt(ASID, 0x00305000 + 36, 0x00305100);
        putBytes(ASID, 0x00305100, ebcdic("ZMCH"));
        for (int r = 0; r < 16; r++)
            putInt(ASID, 0x00305108 + 4 * r, r == 13 ? STACK + 0x1800 : 0x100 * r);
        putInt(ASID, 0x00305108 + 64, 0x078D1000);
        // 0x100000 + 5 * 0x200 + 0x22 = 0x100a22, 0x22 into CEEOPML2.
        putInt(ASID, 0x00305108 + 68, 0x80000000 | (CODE + 5 * 0x200 + 0x22));

        // LE environment, DLLs and runtime options
        String[] environ = { "JAVA_HOME=/usr/lpp/java", "CLASSPATH=/u/app/classes", "_CEE_RUNOPTS=HEAP(4M)" };
        for (int i = 0; i < environ.length; i++) {
            // Pointers four bytes apart to EBCDIC strings 0x40 apart; the next word stays zero
            // because pages start zeroed, ending the list.
            putInt(ASID, 0x00302000 + 4 * i, 0x00302100 + 0x40 * i);
            putBytes(ASID, 0x00302100 + 0x40 * i, ebcdic(environ[i] + "\0"));
        }
        putInt(ASID, CEEPCB + 0x58, 0x00302000);
        String[] dlls = { "libjvm.so", "libjava.so" };
        for (int i = 0; i < dlls.length; i++) {
            int module = 0x00303000 + 0x100 * i;
            // Each module points to the next; the last holds 0.
            putInt(ASID, module, i + 1 < dlls.length ? module + 0x100 : 0);
            // Load addresses 0x380000 and 0x381000, as the DLL list prints them.
            putInt(ASID, module + 0x14, 0x00380000 + 0x1000 * i);
            putShort(ASID, module + 0x3c, dlls[i].length());
            putInt(ASID, module + 0x40, module + 0x80);
            putBytes(ASID, module + 0x80, ebcdic(dlls[i]));
        }
        putInt(ASID, CEEPCB + 0x448, 0x00303000);
        putInt(ASID, CEEPCB + 0x10, 0x00304000);
        putInt(ASID, 0x00304000 + 0xf0, 0x100);
        putInt(ASID, 0x00304100 + 4, 0xA0CC0000);
        putInt(ASID, 0x00304000 + 0xe8, 0x200);
        putInt(ASID, 0x00304200 + 4, 0x80000);
        putInt(ASID, 0x00304200 + 8, 0x20000);
        putInt(ASID, 0x00304200 + 0xc, 0x40000000);

        // the JVM: jvmp "MAIN", st at +340 pointing at the globals
        putBytes(ASID, JVMP, ebcdic("MAIN"));
        // st is at JVMP + 340, and its pointer to the globals at +404 within it.
        putInt(ASID, JVMP + 340 + 404, STGLOBAL);
        putInt(ASID, STGLOBAL + 0xC, ST_JAB);
        putInt(ASID, ST_JAB + 0x24, ST_JAB + 0x100);
        putInt(ASID, STGLOBAL + 0x24, HEAP);
        putInt(ASID, STGLOBAL + 0x28, HEAP + 0x1000);
        putInt(ASID, STGLOBAL + 0x64, ALLOCBITS);
        putInt(ASID, STGLOBAL + 0x84, 0x200);
        putInt(ASID, STGLOBAL + 0x88, CB_OBJECT);
        putInt(ASID, STGLOBAL + 0x3f8, 1);
        putInt(ASID, STGLOBAL + 0x3fc, 5);
        putInt(ASID, STGLOBAL + 0x414, 0);

        // classes: java/lang/Object -> com/example/Node -> java/lang/Class, Node with methods run()V
        // and main, static head
        classBlock(CB_OBJECT, CB_NODE, "java/lang/Object", STRINGS);
        classBlock(CB_NODE, CB_CLASS, "com/example/Node", STRINGS + 0x20);
        classBlock(CB_CLASS, 0, "java/lang/Class", STRINGS + 0x60);
        putInt(ASID, CB_NODE + 0x4c, CB_OBJECT);
        putInt(ASID, CB_NODE + 0x64, MB_RUN);
        putShort(ASID, CB_NODE + 0x92, 2);
        putInt(ASID, CB_NODE + 0x68, FB_HEAD);
        putShort(ASID, CB_NODE + 0x94, 1);
        putInt(ASID, CB_NODE + 184, OFFSETS);
        putInt(ASID, MB_RUN, CB_NODE);
        putInt(ASID, MB_RUN + 4, STRINGS + 0x40);
        putAscii(STRINGS + 0x40, "()V");
        putInt(ASID, MB_RUN + 8, STRINGS + 0x48);
        putAscii(STRINGS + 0x48, "run");
        putShort(ASID, MB_RUN + 0x44, 2);
        putShort(ASID, MB_RUN + 0x46, 1);
        putInt(ASID, MB_MAIN, CB_NODE);
        putInt(ASID, MB_MAIN + 4, STRINGS + 0x78);
        putAscii(STRINGS + 0x78, "([Ljava/lang/String;)V");
        putInt(ASID, MB_MAIN + 8, STRINGS + 0x70);
        putAscii(STRINGS + 0x70, "main");
        putShort(ASID, MB_MAIN + 0x44, 1);
        putShort(ASID, MB_MAIN + 0x46, 1);
        putInt(ASID, FB_HEAD + 8, STRINGS + 0x50);
        putAscii(STRINGS + 0x50, "head");
        putShort(ASID, FB_HEAD + 0xC, 0x0008);
        putShort(ASID, FB_HEAD + 0xE, 0x0002);
        putInt(ASID, FB_HEAD + 0x14, HEAD);
        putInt(ASID, HEAD, NODE1);
        putShort(ASID, OFFSETS, 1);
        putShort(ASID, OFFSETS + 2, 5);

        // heap: chunks of [length][methods][flags][fields]; node1 <-> node2, node1 -> chars
        int[] chunks = { 0x18, 0x18, 0x18, 0x18 };
        int chunk = HEAP;
        for (int i = 0; i < chunks.length; i++) {
            putInt(ASID, chunk, chunks[i]);
            chunk += chunks[i];
        }
        putInt(ASID, chunk, HEAP + 0x1000 - chunk); // free
        // One bit per 8 bytes, top bit first: bits 0, 3, 6 and 9 (0x92400000) mark chunk offsets
        // 0, 0x18, 0x30 and 0x48.
        putInt(ASID, ALLOCBITS, 0x92400000);
        putInt(ASID, NODE1, CB_NODE + 0xC0);
        putInt(ASID, NODE1 + 4, 0x00030000); // lock word: flat locked by thread index 3, entry count 1
        putInt(ASID, NODE1 + 8, NODE2);
        putInt(ASID, NODE1 + 12, CHARS);
        putInt(ASID, NODE2, CB_NODE + 0xC0);
        putInt(ASID, NODE2 + 12, NODE1);
        putInt(ASID, CHARS, 5);
        putInt(ASID, CHARS + 4, 0x2A);
        // The five chars of "hello", two bytes each, high byte first.
        putBytes(ASID, CHARS + 8, "\0h\0e\0l\0l\0o".getBytes());
        putInt(ASID, REFS, 2);
        putInt(ASID, REFS + 4, 0x12);
        putInt(ASID, REFS + 8, NODE1);
        putInt(ASID, REFS + 12, NODE2);
        putInt(ASID, REFS + 16, CB_NODE);
    }

    static final int DGDATA = 0x01E00000, TRACEHEADER = DGDATA + 0x100, TRACEBUFFERS = DGDATA + 0x200;

    /**
     * Trace buffers (with a second argument "trace"): the JVM's dg facade (JVM + 0x100) points at
     * its DgData, whose traceHeader (+0) points at the trace file header and traceGlobal (+4) at
     * a chain of DgTraceBuffers (globalNext +0, flags +4, the record of TraceFileMaker's buffers
     * from +8, its sequence first), chained third, first, second.
     */
    void trace() {
        // Big-endian, like everything else in the dump.
        TraceFileMaker t = new TraceFileMaker(ByteOrder.BIG_ENDIAN);
        byte[][] b = t.buffers();
        putInt(ASID, JVMP + 0x100, DGDATA);
        putInt(ASID, DGDATA, TRACEHEADER);
        putBytes(ASID, TRACEHEADER, t.header());
        // The chain runs from DGDATA + 4 to buffer 2, then 0, then 1; buffer 1's globalNext stays
        // 0.
        int[] chain = { 2, 0, 1 };
        for (int i = 0; i < chain.length; i++) {
            int at = TRACEBUFFERS + chain[i] * 0x200;
            putInt(ASID, i == 0 ? DGDATA + 4 : TRACEBUFFERS + chain[i - 1] * 0x200, at);
            putInt(ASID, at + 4, 0x80000000);
            putBytes(ASID, at + 8, b[chain[i]]);
        }
    }

    void write(String file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        for (Map.Entry<Long, byte[]> e : pages.entrySet()) {
            // The low 32 bits of the key are the page address.
            int asid = (int) (e.getKey() >> 32), address = (int) (long) e.getKey();
            boolean dr1 = asid == 1;
            out.writeInt(dr1 ? Dump.DR1 : Dump.DR2);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(asid);
            out.writeInt(0);
            out.writeInt(dr1 ? address : 0);
            out.writeInt(dr1 ? 0 : address);
            // Seven ints are 28 bytes; the rest of the header is zero, then the page follows.
            out.write(new byte[Dump.HEADERSIZE - 28]);
            out.write(e.getValue());
        }
        out.close();
    }

    public static void main(String[] args) throws IOException {
        SvcDumpMaker maker = new SvcDumpMaker();
        maker.make();
        // Trace buffers go in only when "trace" is the second argument.
        if (args.length > 1 && args[1].equals("trace"))
            maker.trace();
        maker.write(args[0]);
    }
}
