package com.ibm.jvm.dump.frame;

/**
 * A native stack frame read from a dump: its PC and SP.
 */
public class NativeFrame extends StackFrame {

    long pc, sp;

    public NativeFrame(long pc, long sp) {
        this.pc = pc;
        this.sp = sp;
        setFrameType(FRAME_TYPE_NATIVE);
    }

    public long getPc() { return pc; }
    public long getSp() { return sp; }
}
