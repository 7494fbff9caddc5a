package com.ibm.jvm.dump.plugins;

import java.util.Vector;

/* Class CommandPluginResponse
 *   Purpose: collects the output lines of a command for DvConsole
 */
public class CommandPluginResponse
{
    Vector lines;

    public CommandPluginResponse(Vector lines)
    {
        this.lines = lines;
    }

    public void output(String s)
    {
        lines.add(s);
    }

    /** The elements are copied, so the caller may clear and reuse its Vector. */
    public void output(Vector v)
    {
        for (int i = 0; i < v.size(); i++)
            output(v.get(i));
    }

    public void output(Object o)
    {
        // Anything that is not a Vector becomes String.valueOf(o), so null is stored as "null".
        if (o instanceof Vector)
            output((Vector) o);
        else
            lines.add(String.valueOf(o));
    }
}
