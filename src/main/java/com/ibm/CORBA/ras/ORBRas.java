package com.ibm.CORBA.ras;

/**
 * Trace of the ORB classes. Tracing is on when the system property com.ibm.CORBA.Debug is
 * "true"; callers test isTrcLogging before building their trace data. Records go to System.err,
 * one a line: the record type in hex, the thread, the class of the traced object, the method and
 * the data.
 */
public final class ORBRas
{
    /**
     * Read once at class load; setting the property later has no effect.
     */
    public static final boolean isTrcLogging = Boolean.getBoolean("com.ibm.CORBA.Debug");

    public static final ORBRas orbTrcLogger = new ORBRas();

    private ORBRas()
    {
    }

    public void entry(long type, Object obj, String method, Object... parms)
    {
        log(type, obj, method, "Entry", parms);
    }

    public void exit(long type, Object obj, String method, Object... result)
    {
        log(type, obj, method, "Exit", result);
    }

    public void trace(long type, Object obj, String method, Object... text)
    {
        log(type, obj, method, "", text);
    }

    public void exception(long type, Object obj, String method, Throwable t)
    {
        log(type, obj, method, "Exception", t);
        // The stack follows the record line, and only when tracing is on.
        if (isTrcLogging && t != null)
            t.printStackTrace(System.err);
    }

    private static void log(long type, Object obj, String method, String kind, Object... data)
    {
        if (!isTrcLogging)
            return;
        StringBuilder sb = new StringBuilder();
        // The type is printed in hex, e.g. 4096 prints as 0x1000.
        sb.append("0x").append(Long.toHexString(type)).append(' ').append(Thread.currentThread().getName()).append(' ');
        // A null object prints as "static"; a Class prints its own name rather than
        // java.lang.Class.
        sb.append(obj == null ? "static" : (obj instanceof Class ? ((Class) obj).getName() : obj.getClass().getName()));
        sb.append('.').append(method).append(' ').append(kind);
        // A null varargs array, as from a single null argument, adds no data.
        if (data != null)
            for (int i = 0; i < data.length; i++)
                sb.append(' ').append(data[i]);
        System.err.println(sb);
    }
}
