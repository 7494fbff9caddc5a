package com.ibm.jvm.dump.frame;

/**
 * Where a stack walk starts: the thread's ee and its pc, link register, sp and bp.
 */
public class ThreadContext {

    /**
     * Zero means not known. FrameTraverser tries sp, then bp, then ee.
     */
    long ee, pc, lr, sp, bp;

    public ThreadContext(long ee, long pc, long lr, long sp, long bp) {
        this.ee = ee;
        this.pc = pc;
        this.lr = lr;
        this.sp = sp;
        this.bp = bp;
    }

    public long getSp() { return sp; }
    public long getPc() { return pc; }
}
