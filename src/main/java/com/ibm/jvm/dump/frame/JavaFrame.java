package com.ibm.jvm.dump.frame;

/**
 * A Java stack frame read from a dump: method block, PC, SP, arguments,
 * local variables and the method name.
 */
public class JavaFrame extends StackFrame {

    /**
     * Addresses in the dump; mb is 0 for a pseudo frame.
     */
    long mb, pc, sp, args, vars;
    byte[] name;

    public JavaFrame(long mb, long pc, long sp, long args, long vars, int frameType, byte[] name) {
        this.mb = mb;
        this.pc = pc;
        this.sp = sp;
        this.args = args;
        this.vars = vars;
        this.name = name;
        setFrameType(frameType);
    }

    public long getMb() { return mb; }
    public long getPc() { return pc; }
    public long getSp() { return sp; }
    public long getArgs() { return args; }
    public long getVars() { return vars; }
    /**
     * The array itself is returned, not a copy, so changing it changes the frame's name.
     */
    public byte[] getName() { return name; }

    /** A pseudo frame (a method block of zero) stands for no method. */
    public boolean isPseudo() { return 0 == mb; }

    /** The method: class.name(signature). */
    public String toString() { return null == name ? "pseudo frame" : new String(name); }
}
