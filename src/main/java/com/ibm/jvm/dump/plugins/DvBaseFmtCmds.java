package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/* Class DvBaseFmtCmds
 *   Purpose: formatting of dump memory as the types of the FormatFile
 */
public class DvBaseFmtCmds
{
    public static Object getGenericHelp()
    {
        return DvUtils.getMultiplePropertyValues("GeneralHelp", "DvBaseFmtCmds.properties");
    }

    /** The memory at the address as the type, or null when the type or memory is not known. */
    public static CTypeObject formatGeneric(DvAddress addr, String type, DvAddressSpace as)
    {
        return DvUtils.formatAddrAsType(as, addr, type);
    }

    /** "as TYPE" formats the memory at the hex address as TYPE. */
    public static Vector doFormatEx(String as, DvDump dump, String hexAddr)
    {
        Vector v = new Vector();
        // substring(2) drops the leading "as", so "as  JavaFrame " gives "JavaFrame". The argument
        // must hold at least two characters.
        String type = as.trim().substring(2).trim();
        DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(dump, "A");
        CTypeObject o = formatGeneric(space.createAddress(DvUtils.hexToLong(hexAddr)), type, space);
        // Exactly one line is added either way; a null result becomes a message, not a null
        // element.
        v.add(null == o ? " Cannot format 0x" + hexAddr + " as " + type + " (see SET FORMATFILE)" : o.toString());
        return v;
    }

    /** Shows the text in a frame of its own. */
    public static void setupFormatFrame(String text, String title, String subTitle)
    {
        // Type 0 is none of the kinds that Dvifm treats apart (2, 3 and 4).
        JInternalFrame f = Dumpviewer.theIFM.createNewFrame(title + " - " + subTitle,
                                                            Dumpviewer.theIFM.getDefaultProperties(), 0);
        Dumpviewer.addIFrameToDesktop(f, 300, 450, 150, 120);
        JTextArea t = new JTextArea(text, 8, 25);
        // Read-only, and monospaced so that formatted columns line up.
        t.setEditable(false);
        t.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        Dumpviewer.theIFM.addContentToFrame(f, t);
    }
}
