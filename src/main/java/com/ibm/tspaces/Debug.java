package com.ibm.tspaces;

/**
 * Debug output of the tuple space. Messages of level 0 are always printed; messages of a
 * higher level, and those given without a level, only while debugging is on.
 */
public class Debug {

    /** True while debugging is on; callers test it before building costly messages. */
    public static boolean ON = false;

    private static boolean assertOn = false;

    public static void setDebugOn(boolean on) {
        ON = on;
    }

    public static void setAssert(boolean on) {
        assertOn = on;
    }

    /**
     * While assertions are on, a false condition is printed with its stack and raised as an
     * IllegalStateException.
     */
    public static void assert_(boolean condition) {
        // While assertions are off, the condition is not checked at all.
        if (assertOn && !condition) {
            IllegalStateException e = new IllegalStateException("Assertion failed");
            // Level 0, so the failure is printed even while debugging is off.
            out(0, "Debug.assert_", e);
            throw e;
        }
    }

    public static void out(Object msg) {
        if (ON)
            print(msg, null);
    }

    public static void out(int level, Object msg) {
        // Level 0 prints regardless of ON; every other level needs ON.
        if (level == 0 || ON)
            print(msg, null);
    }

    public static void out(String msg, Throwable t) {
        if (ON)
            print(msg, t);
    }

    public static void out(int level, String msg, Throwable t) {
        if (level == 0 || ON)
            print(msg, t);
    }

    /**
     * Synchronized so that lines and stack traces from different threads do not interleave.
     */
    private static synchronized void print(Object msg, Throwable t) {
        // A Throwable message prints only its stack trace, replacing any t that was given.
        if (msg instanceof Throwable)
            t = (Throwable) msg;
        else
            System.out.println(msg);
        if (t != null)
            t.printStackTrace(System.out);
    }
}
