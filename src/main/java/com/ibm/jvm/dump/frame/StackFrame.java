package com.ibm.jvm.dump.frame;

/**
 * This is a base class for all the stack frames and provides the type of stack
 * frames that is dealt with generally (in the analyses, within threads and
 * locks, deadlocks etc.)
 */

public class StackFrame {

    /**
     * These codes are what the is* tests compare frameType against. They are not final, so
     * reassigning one changes the answer for every frame.
     */
    public static int FRAME_TYPE_MMI = 0;
    public static int FRAME_TYPE_JAVA = 1;
    public static int FRAME_TYPE_JIT = 2;
    public static int FRAME_TYPE_NATIVE = 3;
    int frameType;

    public boolean isJit() {
        if (frameType == FRAME_TYPE_JIT)
            return true;
        else
            return false;
    }

    public boolean isNative() {
        if (frameType == FRAME_TYPE_NATIVE)
            return true;
        else
            return false;
    }

    public boolean isMmi() {
        if (frameType == FRAME_TYPE_MMI)
            return true;
        else
            return false;
    }

    public boolean isJava() {
        if (frameType == FRAME_TYPE_JAVA)
            return true;
        else
            return false;
    }

    /**
     * This base class always returns null, so callers must allow for a frame with no metadata.
     */
    public byte[] getMetadata() {
        return null;
    }

    public void setFrameType(int type) {
        frameType = type;
    }

    public int getFrameType() {
        return frameType;
    }

}
