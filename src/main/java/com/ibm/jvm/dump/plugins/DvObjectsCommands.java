package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvClassObjects;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Jvm;
import com.ibm.jvm.svcdump.Tcb;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTextArea;

/* Class DvObjectsCommands
 *   Purpose: the heap walk. DIS OS walks the heap of each JVM of the dump through the SVC
 *   dump's own walk (svcdump.Jvm), writes the names index <dump>.nidx (in WorkDir when one is
 *   set) and counts the objects of each class; DIS OS class lists a class's objects and
 *   DIS OS 0xaddr shows an object. The other plugins and the viewer ask it whether the heaps
 *   are walked, for the names of objects and classes and for the locked objects.
 */
public class DvObjectsCommands extends CommandPlugin
{
    /**
     * The last instance constructed; getCurrentInstance creates one when there is none.
     */
    public static DvObjectsCommands that;

    /** The index of the last walk; null before it. */
    public static NamesIndexFile namesIndexFile;

    private static String[] commandsSupported = { "DISPLAY,DIS,OS,os,displayObjects,Y" };

    /** The dump whose heaps were walked last, and its JVMs. */
    static DvDump walkedDump;
    /**
     * Empty until a walk, so summary, owner and getObjectNameAtAddress see no JVMs before one.
     */
    static Jvm[] jvms = new Jvm[0];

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
        return "Heap objects Plugin";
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

    public static boolean heapsAlreadyTraversed()
    {
        // Both are needed: an index must exist and it must belong to the current dump. Opening
        // another dump forces a new walk.
        return null != namesIndexFile && walkedDump == DvConsole.theDump;
    }

    /** A new JVM or thread was chosen: what was learnt from the heaps no longer holds. */
    public static void heapsNeedRetraversal()
    {
        // Only the index is dropped; jvms and walkedDump stay until the next walk.
        namesIndexFile = null;
    }

    public void reset()
    {
        heapsNeedRetraversal();
    }

    /** DIS OS [class|0xaddr] */
    public void displayObjects()
    {
        Vector output = new Vector();
        try {
            if (!heapsAlreadyTraversed())
                traverseHeaps(output);
            // No parameter gives the summary, "0x…" one object, and anything else is taken as a
            // class name.
            if (null == paramString)
                output.addAll(summary());
            else if (paramString.toLowerCase().startsWith("0x"))
                output.add(getObjectDetailsAsString(DvUtils.hexToLong(paramString)));
            else
                listInstances(paramString.trim(), output);
        } catch (Exception e) {
            // The lines gathered before the failure are still sent.
            output.add(" Heap walk failed: " + e.getMessage());
        }
        cpr.output(output);
        forcedEnd = true;
    }

    /** Walks the heap of each JVM of the current dump into a new names index. */
    static synchronized void traverseHeaps(Vector output) throws Exception
    {
        DvDump dump = DvConsole.theDump;
        // Cleared first so heapsAlreadyTraversed is false during a walk and after a failed one.
        // The new index is published only at the end.
        namesIndexFile = null;
        jvms = dump instanceof Dump ? ((Dump) dump).jvms() : new Jvm[0];
        String wd = DvUtils.getValue("WorkDir");
        String name = DvUtils.getValue("DUMP");
        // WorkDir is joined to the dump's file name with no separator added: "/tmp/" and
        // "/dumps/x.dmp" give "/tmp/x.dmp.nidx". Without WorkDir the index is written next to the
        // dump.
        File file = null == wd || 0 == wd.length() ? new File(name + ".nidx") : new File(wd + new File(name).getName() + ".nidx");
        NamesIndexFile index = new NamesIndexFile(file);
        DvConsole.bHeapTraversalInprogress = true;
        try {
            for (int i = 0; i < jvms.length; i++) {
                DvAddressSpace space = DvUtils.findAsid(dump, Integer.toHexString(jvms[i].asid()));
                output.add(" Walking the heap of JVM 0x" + Integer.toHexString(jvms[i].jvmp) + " in address space "
                    + space.id());
                index.setJvm(jvms[i], space);
                jvms[i].scanHeap(index, false);
            }
        } finally {
            index.close();
            DvConsole.bHeapTraversalInprogress = false;
        }
        output.add(" Names index " + file + " written");
        // walkedDump is set before namesIndexFile, so heapsAlreadyTraversed never pairs the new
        // index with the old dump.
        walkedDump = dump;
        namesIndexFile = index;
    }

    /** The object count of each class, the largest first, and the total. */
    static Vector summary()
    {
        // Uses a local copy, so a heapsNeedRetraversal during the summary cannot null the index
        // under it.
        final NamesIndexFile index = namesIndexFile;
        Integer[] order = new Integer[index.names.size()];
        int total = 0;
        for (int i = 0; i < order.length; i++) {
            order[i] = new Integer(i);
            total += ((Integer) index.counts.get(i)).intValue();
        }
        // Largest count first. The sort is stable, so classes with equal counts keep their index
        // order.
        Arrays.sort(order, (a, b) -> ((Integer) index.counts.get(b.intValue())).intValue()
            - ((Integer) index.counts.get(a.intValue())).intValue());
        Vector v = new Vector();
        v.add(" " + total + " objects in the heaps of " + jvms.length + " JVMs");
        v.add("   count  class");
        for (int i = 0; i < order.length; i++)
            v.add(DvUtils.rJustify(String.valueOf(index.counts.get(order[i].intValue())), 8) + "  "
                + index.names.get(order[i].intValue()));
        return v;
    }

    void listInstances(String className, Vector output)
    {
        int count = namesIndexFile.getInstanceCountForClass(className);
        output.add(" " + className + ": " + count + " objects");
        long[] page = new long[40];
        long position = 0;
        // Pages of 40 addresses. position carries where the last page ended so the next one
        // resumes there.
        for (int i = 0; i < count; i += page.length) {
            position = namesIndexFile.getInstancesForClass(className, i, position, page);
            String line = "";
            // A zero entry ends a short last page. Four addresses go on each line, so 10 addresses
            // give lines of 4, 4 and 2.
            for (int j = 0; j < page.length && 0 != page[j]; j++)
                line += (j % 4 == 0 ? (j == 0 ? "" : "\n") + "  " : " ") + "0x" + Long.toHexString(page[j]);
            output.add(line);
        }
    }

    /** The objects on the heap that hold a lock: tag and data pairs for the javacore's LK section. */
    public static Vector lkDumpRoutine()
    {
        Vector v = new Vector();
        if (!heapsAlreadyTraversed())
            return v;
        v.add("1LKFLATMONDUMP");
        v.add("Objects locked on the heap: " + namesIndexFile.locked.size());
        for (int i = 0; i < namesIndexFile.locked.size(); i++) {
            Object[] o = (Object[]) namesIndexFile.locked.get(i);
            int lock = ((Integer) o[2]).intValue();
            String obj = o[1] + "@0x" + Long.toHexString(((Long) o[0]).longValue());
            // A negative lock word is inflated, and bits 8–30 hold the monitor: 0x80001200 gives
            // monitor 0x12.
            if (lock < 0) {
                v.add("2LKINFLATED");
                v.add(obj + ": inflated, monitor 0x" + Integer.toHexString((lock & 0x7FFFFFFF) >>> 8));
            } else {
                // Flat: the top 16 bits are the owner's ident and bits 8–15 the count minus one.
                // 0x00030100 gives ident 3 and entry count 2.
                int ident = lock >>> 16;
                v.add("2LKFLATLOCKED");
                v.add(obj + ": Flat locked by thread ident 0x" + Integer.toHexString(ident) + owner(ident)
                    + ", entry count " + (((lock >>> 8) & 0xFF) + 1));
            }
        }
        return v;
    }

    /** The thread whose thread index is the lock's ident. */
    static String owner(int ident)
    {
        // Only the walked dump's JVMs are searched. The result is "" when no Java TCB has this
        // thread index.
        for (int i = 0; i < jvms.length; i++) {
            DvAddressSpace as = DvUtils.findAsid(walkedDump, Integer.toHexString(jvms[i].asid()));
            Tcb[] tcbs = as instanceof AddressSpace ? ((AddressSpace) as).tcbs() : new Tcb[0];
            for (int j = 0; j < tcbs.length; j++)
                if (tcbs[j].isJava() && tcbs[j].threadIndex() == ident)
                    return " (thread " + tcbs[j].id() + ", ee 0x" + Integer.toHexString(tcbs[j].ee()) + ")";
        }
        return "";
    }

    /** The class name of the object at the address, as the heap walk names it. */
    public String getObjectNameAtAddress(long addr)
    {
        String name = "error";
        // Stops at the first JVM whose answer is not "error". With no JVMs it returns "error". The
        // address is cast to int.
        for (int i = 0; i < jvms.length && name.equals("error"); i++)
            name = jvms[i].getName((int) addr);
        return name;
    }

    /** The name of the class whose class object is at the address; null when the walk found none there. */
    public String getClassNameAtAddress(long addr)
    {
        // Keyed by the Long address of the class object.
        return null == namesIndexFile ? null : (String) namesIndexFile.classNames.get(new Long(addr));
    }

    public static String getObjectDetailsAsString(long addr)
    {
        // Expects a walk to have set namesIndexFile; a null answer falls back to the message
        // below.
        String s = namesIndexFile.getObjectDetails(addr);
        if (null != s)
            return s;
        DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
        return "0x" + Long.toHexString(addr) + " is no object of the heaps"
            + (DvUtils.checkAddressInDump(as.createAddress(addr), as) ? "" : ": it is not in the dump");
    }

    /**
     * The Heap Traversal window: walks the heaps unless that is done, puts the counts into stats
     * (the viewer shows them) and opens the class objects window for the class of a line that
     * is double-clicked.
     */
    public static void displayObjectSummary(Vector stats, final JTextArea text)
    {
        Vector out = new Vector();
        try {
            if (!heapsAlreadyTraversed())
                traverseHeaps(out);
            text.append(DvUtils.convertResponse(out, true));
            // The caller's Vector ends up holding only this summary.
            stats.clear();
            stats.addAll(summary());
        } catch (Exception e) {
            text.append(DvUtils.convertResponse(out, true) + " Heap walk failed: " + e.getMessage() + "\n");
            // On failure no click listener is added.
            return;
        }
        text.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (2 != e.getClickCount())
                    return;
                try {
                    int line = text.getLineOfOffset(text.viewToModel(e.getPoint()));
                    String s = text.getText(text.getLineStartOffset(line),
                        text.getLineEndOffset(line) - text.getLineStartOffset(line)).trim();
                    // The class follows the first double blank, so "12  java/lang/String" gives
                    // "java/lang/String". The header row gives "class", which has no objects, so
                    // nothing opens.
                    int blank = s.indexOf("  ");
                    String className = -1 == blank ? "" : s.substring(blank).trim();
                    // The heaps may have been dropped since the window opened, so they are walked
                    // again before the lookup.
                    if (!heapsAlreadyTraversed())
                        traverseHeaps(new Vector());
                    if (namesIndexFile.getInstanceCountForClass(className) > 0)
                        new DvClassObjects(className);
                } catch (javax.swing.text.BadLocationException ble) {
                } catch (Exception ex) {
                    text.append(" Heap walk failed: " + ex.getMessage() + "\n");
                }
            }
        });
    }
}
