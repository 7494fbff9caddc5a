package com.ibm.jvm.dump.frame;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvDumpReader;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dsa;
import com.ibm.jvm.svcdump.Tcb;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.zseries.Engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Walks the Java and native frames of a thread. The native frames of an SVC dump are the
 * thread's LE save-area (DSA) chain, as the SVC dump formatter's TCB report shows it; the Java
 * frames are read from the thread's execution environment through the FormatFile's types:
 * execenv.current_frame, then each JavaFrame's prev, current_method (a methodblock, whose
 * member names its class, name and signature), lastpc and vars. Code of an SVC dump
 * (z/Architecture) is disassembled.
 */
public class FrameTraverser {

    TargetReader reader;

    public FrameTraverser(TargetReader reader, long jvmRas, LoadMap[] maps, Object options, String mapFile) {
        this.reader = reader;
    }

    DvAddressSpace space() {
        return reader instanceof DvDumpReader ? ((DvDumpReader) reader).getAddressSpace() : null;
    }

    /** The Java frames of the thread whose ee the context gives, the current one first; none without an ee. */
    public JavaFrame[] getJavaFrames(ThreadContext context) {
        Vector frames = new Vector();
        if (0 != context.ee) {
            DvAddressSpace as = space();
            // The walk ends when a dereference gives null, so an ee with no current frame gives an
            // empty array.
            CTypeObject f = new CTypeObject("execenv", context.ee, as).getField("current_frame").deReference();
            for (; null != f; f = f.getField("prev").deReference()) {
                long mb = f.getField("current_method").getValue();
                byte[] name = null;
                // A zero current_method leaves the name null, which makes a pseudo frame.
                if (0 != mb) {
                    CTypeObject member = new CTypeObject("methodblock", mb, as).getField("member");
                    name = (string(member.getField("clazz").deReference().getField("obj.name"), as) + "."
                        + string(member.getField("name"), as) + string(member.getField("signature"), as)).getBytes();
                }
                // The frame's own address serves as its sp, and args is always 0.
                frames.add(new JavaFrame(mb, f.getField("lastpc").getValue(), f.getAddr(), 0,
                    f.getField("vars").getValue(), StackFrame.FRAME_TYPE_JAVA, name));
            }
        }
        return (JavaFrame[]) frames.toArray(new JavaFrame[0]);
    }

    static String string(CTypeObject pointer, DvAddressSpace as) {
        return DvUtils.stringFromAddress(pointer.getValue(), as);
    }

    /**
     * The save areas from the one at the context's stack pointer (or, without one, at its base
     * pointer, the TCB's top save area) or else of the TCB whose ee the context gives: the
     * return point in its function (entry plus offset) and the save area.
     */
    public NativeFrame[] getNativeFrames(ThreadContext context) {
        Vector frames = new Vector();
        // The stack pointer wins; the base pointer is used only when sp is 0. With both 0, the TCB
        // is matched by its ee instead.
        long at = 0 != context.sp ? context.sp : context.bp;
        if (space() instanceof AddressSpace) {
            Tcb[] tcbs = ((AddressSpace) space()).tcbs();
            for (int i = 0; i < tcbs.length; i++) {
                Dsa[] stack = tcbs[i].stack();
                for (int j = 0; j < stack.length; j++) {
                    // The casts compare only the low 32 bits, because Tcb.ee() and
                    // Dsa.stackPointer() are ints.
                    if (0 == at ? (0 != context.ee && tcbs[i].ee() == (int) context.ee)
                                : stack[j].stackPointer() == (int) at) {
                        // The first matching save area and every one after it in that TCB's chain;
                        // the first TCB that matches ends the search.
                        for (int k = j; k < stack.length; k++)
                            frames.add(new NativeFrame((stack[k].entryPoint() + stack[k].offset()) & 0xFFFFFFFFL,
                                stack[k].stackPointer() & 0xFFFFFFFFL, stack[k].function() + "+0x"
                                + Integer.toHexString(stack[k].offset()) + " " + stack[k].program()));
                        return (NativeFrame[]) frames.toArray(new NativeFrame[0]);
                    }
                }
            }
        }
        // Empty when nothing matched or the dump is not an SVC dump.
        return (NativeFrame[]) frames.toArray(new NativeFrame[0]);
    }

    /** The instructions from start up to end (16 of them when end is 0). */
    public String getDisassembly(long start, long end) {
        DvAddressSpace as = space();
        if (!(as instanceof AddressSpace))
            throw new UnsupportedOperationException("disassembly only of z/Architecture code (SVC dumps)");
        int count = 0;
        byte[] b = new byte[1];
        // This loop only counts instructions by their length. It stops early at a byte that cannot
        // be read.
        for (long a = start; end == 0 ? count < 16 : a < end; count++) {
            if (0 == reader.readBytes(b, a, 1))
                break;
            // The top two bits of the first opcode byte give the z/Architecture instruction
            // length: 00 is 2 bytes, 01 and 10 are 4, 11 is 6. Byte 0xC0 has top bits 11, so 6
            // bytes.
            int top = (b[0] & 0xff) >> 6;
            a += top == 0 ? 2 : top == 3 ? 6 : 4;
        }
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Points the Document's out at the buffer so the disassembly comes back as a string.
        Document doc = new Document() { { out = new PrintStream(text, true); } };
        // At least one instruction is asked for even when none could be read. The int cast keeps
        // only the low 32 bits of start.
        new Engine((AddressSpace) as).disassemble(doc, (int) start, Math.max(count, 1));
        doc.close();
        return text.toString();
    }
}
