package com.ibm.jvm.dump.frame;

import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvDumpReader;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.zseries.Engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Walks the Java and native frames of a thread. The walk follows the frame layout
 * of the JVM and JIT that wrote the dump, which this build does not have: every
 * walk answers that the stack is not available. Code of an SVC dump (z/Architecture)
 * is disassembled.
 */
public class FrameTraverser {

    TargetReader reader;

    public FrameTraverser(TargetReader reader, long jvmRas, LoadMap[] maps, Object options, String mapFile) {
        this.reader = reader;
    }

    public JavaFrame[] getJavaFrames(ThreadContext context) {
        throw new UnsupportedOperationException("Java stack not available: the JVM's frame layout is not in this build");
    }

    public NativeFrame[] getNativeFrames(ThreadContext context) {
        throw new UnsupportedOperationException("native stack not available: the JVM's frame layout is not in this build");
    }

    /** The instructions from start up to end (16 of them when end is 0). */
    public String getDisassembly(long start, long end) {
        DvAddressSpace as = reader instanceof DvDumpReader ? ((DvDumpReader) reader).getAddressSpace() : null;
        if (!(as instanceof AddressSpace))
            throw new UnsupportedOperationException("disassembly only of z/Architecture code (SVC dumps)");
        int count = 0;
        byte[] b = new byte[1];
        for (long a = start; end == 0 ? count < 16 : a < end; count++) {
            if (0 == reader.readBytes(b, a, 1))
                break;
            int top = (b[0] & 0xff) >> 6;
            a += top == 0 ? 2 : top == 3 ? 6 : 4;
        }
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        Document doc = new Document() { { out = new PrintStream(text, true); } };
        new Engine((AddressSpace) as).disassemble(doc, (int) start, Math.max(count, 1));
        doc.close();
        return text.toString();
    }
}
