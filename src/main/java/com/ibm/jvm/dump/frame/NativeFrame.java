package com.ibm.jvm.dump.frame;

/**
 * A native stack frame read from a dump: its PC and SP, and where the PC is (function, offset
 * and module).
 */
public class NativeFrame extends StackFrame {

    /**
     * The values are kept as given; where is the text that toString shows.
     */
    long pc, sp;
    String where;

    public NativeFrame(long pc, long sp, String where) {
        this.pc = pc;
        this.sp = sp;
        this.where = where;
        setFrameType(FRAME_TYPE_NATIVE);
    }

    public long getPc() { return pc; }
    public long getSp() { return sp; }

    public String toString() { return where; }
}
