package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvUtils;

import java.util.Vector;

import javax.swing.JTextArea;

/* Class DvObjectsCommands
 *   Purpose: the state of the heap traversal that the other plugins and the viewer ask
 *   about. The heap walk itself and its commands (DIS OS and the names index) are not in
 *   this build: the heaps count as not traversed and object names are not known.
 */
public class DvObjectsCommands extends CommandPlugin
{
    public static DvObjectsCommands that;

    private static String[] commandsSupported = {};

    public DvObjectsCommands()
    {
        that = this;
    }

    public String[] getSyntax()
    {
        return commandsSupported;
    }

    public String pluginName()
    {
        return "Heap objects (state only; no heap walk in this build)";
    }

    public Vector guiMenus()
    {
        return new Vector();
    }

    public static DvObjectsCommands getCurrentInstance()
    {
        if (null == that)
            new DvObjectsCommands();
        return that;
    }

    public static Object getGenericHelp()
    {
        return DvUtils.getMultiplePropertyValues("GeneralHelp", "DvObjectsCommands.properties");
    }

    /** Never: there is no heap walk. */
    public static boolean heapsAlreadyTraversed()
    {
        return false;
    }

    /** A new JVM or thread was chosen: what was learnt from the heaps no longer holds. */
    public static void heapsNeedRetraversal()
    {
    }

    public void reset()
    {
    }

    /** Locks found on the heap, as tag and data pairs; none without a heap walk. */
    public static Vector lkDumpRoutine()
    {
        return new Vector();
    }

    public String getObjectNameAtAddress(long addr)
    {
        return "<object 0x" + Long.toHexString(addr) + ": heaps not traversed>";
    }

    public String getClassNameAtAddress(long addr)
    {
        return getObjectNameAtAddress(addr);
    }

    /** Shows the heap statistics gathered so far. */
    public static void displayObjectSummary(Vector stats, JTextArea text)
    {
        text.append(stats.isEmpty() ? "No heap statistics: the heap walk is not in this build.\n"
                                    : DvUtils.convertResponse(stats, true));
    }
}
