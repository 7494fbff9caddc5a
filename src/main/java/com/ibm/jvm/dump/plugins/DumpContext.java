package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.ThreadContext;
import com.ibm.jvm.svcdump.Dsa;
import com.ibm.jvm.svcdump.Tcb;

import java.io.File;

/* Class DumpContext
 *   Purpose: where the stack walks of a thread start
 */
public class DumpContext
{
    /** The jvm.map of the JVM library; none is shipped with the dumps read here. */
    public static File getJvmMapFile(LoadMap[] maps)
    {
        // Always null, so callers never get a map file.
        return null;
    }

    /** The context the JVM's HPI layer saved: the thread's ee, with no registers. */
    public static ThreadContext getHpiContext(DvThread thread, DvAddressSpace as)
    {
        // All registers are 0, so FrameTraverser finds the native frames by matching the TCB's ee.
        return new ThreadContext(thread.eeAddress().getAddressAsLong(), 0, 0, 0, 0);
    }

    /** The context the dump saved for the thread: its ee and, for a TCB, its top save area as the base pointer. */
    public static ThreadContext getDumpContext(DvThread thread)
    {
        Dsa top = thread instanceof Tcb ? ((Tcb) thread).topDsa() : null;
        // The mask keeps the 32-bit save area address unsigned. A thread that is no TCB, or has no
        // top save area, gets bp 0.
        return new ThreadContext(thread.eeAddress().getAddressAsLong(), 0, 0, 0,
            null == top ? 0 : top.stackPointer() & 0xFFFFFFFFL);
    }
}
