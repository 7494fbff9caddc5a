/*
 * Provides the dump viewer's base commands: SET for settings and for the current address space,
 * process, thread and JVM; DISPLAY of memory, threads, processes, address spaces and a system
 * summary; HELP; the FIND memory searches; SANITYCHECK and WHATIS. It also provides the GUI menu
 * actions for the same work. getSyntax returns the command table, whose fifth column names the
 * handler method. Each handler reads the inherited verbModifier, seperator and paramString, writes
 * through cpr.output and sets forcedEnd. The current context lives in the ASID, PID, THREAD and
 * CURRJVM settings held by DvUtils. Most handlers need DvConsole.theDump to be set, and the static
 * GUI handlers reach instance code through selfRef.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DVExitListener;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvFileHistory;
import com.ibm.jvm.dump.format.DvFindInMemory;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.format.DvMemoryFind;
import com.ibm.jvm.dump.format.DvMemoryScroller;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

/* Class DvBaseCommands
 *   Purpose: base support commands such as DISPLAY, SET and FIND
 *
 */


public class DvBaseCommands extends CommandPlugin implements DvFileHistory.IFileHistory
{

    
    /**
     * Fully qualified name of this class. guiMenus passes it as the plugin identifier to every
     * DvMenuItem it builds, next to the name of the static action method that the item triggers.
     */
    private static String Name = "com.ibm.jvm.dump.plugins.DvBaseCommands";
    
    /**
     * Shared file history. It is created only by setUpFileHistory, and doOpenFile, doSetWorkDir
     * and doSetFF call it without a null check, so setUpFileHistory must have run before any of
     * those GUI actions is used.
     */
    public static DvFileHistory fileHistory;
    /**
     * These four fields are only written here and by reset, which clears all of them back to null
     * together.
     */
    private static String prevVerb      = null;
    private static String prevModifier  = null;
    private static String prevParms     = null;
    private static String prevSeperator = null;
    /**
     * The most recently constructed instance. The static GUI entry points (setValueJvm,
     * setValueThread, setValueProcess, setValueAs, displaySystemSummary and setUpFileHistory) call
     * instance methods or read state through it, so at least one instance must have been created
     * first.
     */
    public  static DvBaseCommands selfRef;

    /**
     * Created on the first GUI Memory Find request and then handed to every DvFindInMemory frame
     * opened afterwards, so all those frames share one DvMemoryFind object instead of each getting
     * its own.
     */
    static DvMemoryFind dvMemoryFind;

    /**
     * Each new instance replaces selfRef. When the GUI was requested on the console it is also
     * stored as Dumpviewer.savedDvbc, so the GUI always holds the latest instance.
     */
    public DvBaseCommands()
    {
        selfRef = this;
        if (true == DvConsole.bGuiRequested)
            Dumpviewer.savedDvbc = this;
    }

    /** inherited method
     *      Purpose: basic general description
     *  returns: an identification string
     */
    public String pluginName()
    {
        return "Base Support commands Plugin";
    }

    // Commands supported by this plugin:
    // Verb,Abbr,Modifier,Abbr,method[,flags]
    private static String[] commandsSupported = { "SET,SET, , ,showSettings",
                                                  "SET,SET,*,*,setValue",
                                                  "SET,SET,THREAD,THREAD,setThread,Y,N",
                                                  "SET,SET,ASID,ASID,setASID,Y,N",
                                                  "SET,SET,PID,PID,setPID,Y,N",
                                                  "SET,SET,CURRJVM,JVM,setCurrentJvm,Y,N",
                                                  "DISPLAY,DIS,AS,AS,displaySpaces,Y,N",
                                                  "DISPLAY,DIS,SYSTEM,SYS,displaySystem,Y,N",
                                                  "DISPLAY,DIS,MMAP,MMAP,displayMMAP,Y,N",
                                                  "DISPLAY,DIS,MEMORY,MEM,displayMemory,Y,N",
                                                  "DISPLAY,DIS,THREAD,T,displayThread,Y,N",
                                                  "DISPLAY,DIS,INT,I,displayInt,Y,N",
                                                  "DISPLAY,DIS,LONG,L,displayLong,Y,N",
                                                  "DISPLAY,DIS,POINTER,P,displayPtr,Y,N",
                                                  "DISPLAY,DIS,PROCESS,PROC,displayProcess,Y,N",
                                                  "HELP,?, , ,displayHelp",
                                                  "HELP,?,*,*,displayHelp",
                                                  "FINDNEXT,FN, , ,findNext,Y,N",
                                                  "FINDPTR,FP,*,*,findPointer,Y,N",
                                                  "FIND,FIND,*,*,findInMemory,Y,N",
                                                  "SANITYCHECK,SANCHK,*,*,doSanityCheck,Y,N",
                                                  "WHATIS,W,*,*,whatIs,Y,N"
                                                };


    
    /** setDump inner method
     *      Purpose: identify the dump file in interest
     *  
     *  @param inParms  -   potential dump file name
     *  @param retMsg   -   Vector to receive info messages
     */
    private void setDump(String inParms, Vector retMsg)
    {
        // Becomes true only once it is known that the names index file (dump name plus ".nidx")
        // can be written. The dump itself is opened only when this is true, so any permission
        // problem stops the open before a dump plugin is looked for.
        boolean ok = false;

        // check if a work directory has been set
        String wd = DvUtils.getValue("WorkDir");
        // check file asked about
        File theFile = new File(inParms);
        // For a missing dump file only the error message is returned. ok stays false, so no plugin
        // lookup happens and the DUMP setting is left unchanged.
        if (!theFile.exists())
        {
            retMsg.add("\nERROR - Dump file " + theFile + " does not exist");
        }
        else
        {
            // The bare file name without directories. It is only used when a work directory is
            // set, so the index lands in that directory under the dump's own name.
            String myFileName = theFile.getName();            
            // The names index goes next to the dump or into the work directory
            File newFile = null;
            // Index location example: with no work directory, "/d/core.dmp" gives
            // "/d/core.dmp.nidx" beside the dump. With a work directory of "/w/" it gives
            // "/w/core.dmp.nidx". The work directory is joined without adding a separator, which
            // relies on setWorkDir storing it with a trailing separator.
            if (null == wd)
            {
                newFile = new File(inParms + ".nidx");
            }
            else
                newFile = new File(wd + myFileName + ".nidx");

            //Check permissions to see if namesIdx okay
            if (newFile.exists())
            {
                // An index left from an earlier session is reused only if it is writable. A
                // read-only index blocks the open completely rather than falling back to a new
                // location.
                if (newFile.canWrite())
                {
                    retMsg.add("Existing names index file found.");
                    ok = true;
                }
                else
                {
                    retMsg.add("\n*** ERROR - Existing names index is read-only.");
                    retMsg.add("File permissions do not permit opening of the dump.");
                    retMsg.add("The dump must be on a read-write drive and directory.");
                }
            }
            else
            {
                // Write probe: the index file is created, one line is written, the file is closed
                // and then deleted. Success proves that the directory accepts new files. This
                // branch only runs when no index exists, so the truncating FileWriter cannot
                // destroy an existing index.
                try {
                    //Try to create the file - if succesful remove it again!
                    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(newFile)));
                    out.println("TEST");
                    out.close();
                    newFile.delete();
                    ok = true;
                    retMsg.add("Confirmed that permissions allow names index file to be written.");
                }
                catch( IOException ioe)
                {
                    retMsg.add("\n*** ERROR - Unable to write names index file " + newFile);
                    retMsg.add("File permissions do not permit opening of the dump.");
                    retMsg.add("The dump must be on a read-write drive and directory.");
                }
                
            }
        }

        // Names index file is usable so now open the dump
        if (ok == true)
        {
            // DvUtils.findDumpPlugin picks a reader for the file. A null result means no plugin
            // recognised the format, and the caller only sees the failure message.
            DvDump theDump = DvUtils.findDumpPlugin(inParms);

            if (theDump != null)
            {
                retMsg.add("Dump successfully opened\n\n");
                // The returned address spaces are not used here; the call is made on the new dump
                // before it is registered with DvConsole.setTheDump.
                theDump.getAddressSpaces();
                DvConsole.setTheDump(theDump, retMsg, inParms);
                // The path is recorded under DUMP only after a successful open. asidState shows
                // this value in the GUI status line.
                DvUtils.setValue("DUMP", inParms);
            }
            else
                retMsg.add("Dump open failure!!!!");
        } // valid dump
    }// setDump

    /** setOutput inner method
     *      Purpose: identify the output stream
     *
     *  @param parms    -   output stream
     */
    private void setOutput(final String parms)
    {
        // "*" restores the System.out saved by DvConsole and turns console echo off. Any other
        // value is treated as a file path. If opening it fails, System.out is left as it was and
        // only the message is written.
        if (parms.trim().equals("*"))
        {
            // Reset System.out back to normal
            System.setOut(DvConsole.getOriginal_output());
            cpr.output(" Output stream redirected to original (System.out)");
            DvConsole.echoOn = false;
        }
        else
        {
            try
            {
                // The file is opened in append mode with autoflush, so repeated SET OUTPUT to the
                // same file adds to it instead of truncating it, and each println reaches the file
                // at once. Echo is switched on only after the stream has been replaced.
                FileOutputStream fos = new FileOutputStream(parms, true);
                System.setOut(new PrintStream(fos, true));
                cpr.output(" Output stream: " + parms);
                DvConsole.echoOn = true;
            }
            catch (FileNotFoundException e)
            {
                cpr.output(" Invalid output stream: " + parms);
            }
            catch (SecurityException e)
            {
                cpr.output(" Unable to write to: " + parms);
            }
        }

    }

    /** setError inner method
     *      Purpose: identify the error output stream
     *
     *  @param parms    -   output stream
     */
    private void setError(final String parms)
    {
        // Same pattern as setOutput but for System.err: "*" restores the saved original error
        // stream. Other values open the named file for appending. There is no echo flag for the
        // error stream.
        if (parms.trim().equals("*"))
        {
            // Reset System.err back to normal
            System.setErr(DvConsole.getOriginal_error());
            cpr.output(" Error stream redirected to original (System.err)");
        }
        else
        {
            try
            {
                FileOutputStream fos = new FileOutputStream(parms, true);
                System.setErr(new PrintStream(fos, true));
                cpr.output(" Error stream: " + parms);
            }
            catch (FileNotFoundException e)
            {
                cpr.output(" Invalid error stream: " + parms);
            }
            catch (SecurityException e)
            {
                cpr.output(" Unable to write to: " + parms);
            }
        }

    }

    /** setWorkDir inner method
     *      Purpose: identify the temp directory
     *  
     *  @param in   -   potential directory
     *  @return     -   directory string if useable else null
     */
    private String setWorkDir(final String in)
    {
        // Stays null unless every check passes. setValue stores whatever this returns under the
        // WORKDIR key, so a rejected directory ends up stored as null instead of keeping the
        // previous value.
        String temp = null;
        try
        {
            File tempDir = new File(in);
            if (tempDir.exists())
            {
                if (tempDir.isDirectory())
                {
                    if (tempDir.canWrite())
                    {
                        try
                        {
                            // Creating a real temporary file ("DvC" prefix) proves the directory
                            // is writable beyond what canWrite reports. deleteOnExit removes it
                            // only when the JVM exits, not immediately.
                            File tempFile = File.createTempFile("DvC", null, tempDir);
                            tempFile.deleteOnExit();
                            temp = in;
                            // now ensure ends in seperator
                            String sep = System.getProperty("file.separator");
                            if (false == temp.endsWith(sep))
                                temp += sep;
                            cpr.output(" Workdir set to: " + temp);
                        }
                        catch (IOException e)
                        {
                            cpr.output(" !!!Error: " + in + " is not a writeable directory");
                        }
                    }
                    else
                    {
                        cpr.output(" !!!Error: " + in + " is not a writeable directory");
                    }
                }
                else
                {
                    cpr.output(" !!!Error: " + in + " is not a directory");
                }
            }
            else
            {
                cpr.output(" !!!Error: " + in + " does not exist");
            }
        }
        catch (SecurityException e)
        {
            cpr.output(" !!!Error: " + in + " not accessible (SecurityException)");
        }
        catch (Exception e)
        {
            cpr.output(" !!!Error: " + in + " invalid ( " + e.toString() + ")");
        }

        return temp;
    }

    /** setTrace inner method
     *      Purpose: set trace on/off
     *
     *  @param in   -   ON, OFF or null to report the current state
     */
    private void setTrace(final String in)
    {

        // Matching is case-insensitive because the input is upper-cased before it is compared, so
        // "on", "On" and "ON" all enable tracing. A null input only reports the current state, and
        // any other text is echoed back as not understood.
        final String enableVal = "ON";
        final String disableVal = "OFF";
        if (null == in)
        {
            if (true == DvUtils.isTraceOn())
                cpr.output("Trace is curently ON");
            else
                cpr.output("Trace is curently OFF");
        }
        else
            if (in.toUpperCase().equals(enableVal))
            {
                cpr.output(" Setting trace ON");
                DvUtils.enableConsoleTrace(true);
            }
            else
                if (in.toUpperCase().equals(disableVal))
                {
                    cpr.output(" Setting trace OFF");
                    DvUtils.enableConsoleTrace(false);
                }
                else
                    cpr.output(" What does " + "\"" + in + "\"" + " mean?");
    }

    /** displayMMAP inner method
     *      Purpose: Display the memory ranges
     */
    public void displayMMAP()
    {
        // Builds the whole report as one string: for every address space in DvConsole.theDump,
        // each memory range's start address in hex and its length. A loaded dump is required,
        // because the dump reference is dereferenced without a check.
        Vector retMsg = null;
        DvDump theDump = DvConsole.theDump;
        final String title;
        final String head = "\nMemory Map Table\n================\n";
        title = head;
        String info = title;

        // get all the address spaces
        DvAddressSpace as[] = theDump.getAddressSpaces();

        // Address spaces are listed in the order getAddressSpaces returns them, each preceded by
        // its id.
        for (int x = 0; x < as.length; x++)
        {
            DvMemRanges memR[] = null;
            info += "\n\n AddressSpace: " + as[x].id() + "\n";
            memR = as[x].getMemRanges();
            // A null range array gets a one-line note instead of a table, so address spaces
            // without range data are still listed.
            if (null != memR)
            {
                String asID[] = new String[memR.length];
                Vector model = null;

                long d[] = new long[memR.length];
                for (int y = 0; y < memR.length; y++)
                {
                    // The start address is printed in hex and the length exactly as length()
                    // renders it, without hex conversion.
                    String l = memR[y].addressStart().convertToHex();
                    l = memR[y].addressStart().convertToHex();
                    info += "\nAddress:" + l + "   " + "Length :" + memR[y].length();
                }
            }
            else
                info +=  "No memory ranges known for this address space\n";
        } // for each address space

        cpr.output(info);

        // Set after output, like every CLI handler in this class. formatMemory reads forcedEnd
        // after writing a page and returns early when it is set.
        forcedEnd = true;
    }// displayMMAP()

    /**
     * Returns the static command table itself, not a copy, so a caller that changes an element
     * changes the table for everyone.
     */
    public String[] getSyntax()
    {
        return commandsSupported;
    }
    
    /** displayProcess inner method
     *      Purpose: Display information about the current or specified process
     */

    public void displayProcess()
    {
        // With no parameter only the process whose id equals the PID setting is shown. With "*"
        // every process in every address space is shown. Any other parameter satisfies neither
        // condition, so only the heading and architecture line appear.
        Vector retMsg = new Vector();
        String pid = null;
        String pidParm = null;
        Vector tmpvctr = new Vector();

        // Do the common heading stuff
        final String title;
        final String head = "\nProcess Information\n===================";
        title = head;
        retMsg.add(title);

        try
        {
            // A null paramString throws here and is caught, leaving pidParm null, which selects
            // the current process. The parameter is upper-cased and trimmed, so " * " also counts
            // as "*".
            pidParm = paramString.toUpperCase().trim();
        }
        catch (NullPointerException eNPE)
        {
            ;
        }

        DvDump theDump = DvConsole.theDump;
        int arch = theDump.getArchitecture();
        try
        {
            // An architecture code outside ARCHITECTURE_DESCRIPTION, including a negative one, is
            // reported with its raw number instead of failing the command.
            retMsg.add("Architecture: " + DvDump.ARCHITECTURE_DESCRIPTION[arch]);
        }
        catch (ArrayIndexOutOfBoundsException AOOBE)
        {
            retMsg.add("Architecture: " + "Unexpected architecture value(" + arch + ")");
        }

        // get all the address spaces
        DvAddressSpace as[] = theDump.getAddressSpaces();

        pid = DvUtils.getValue("PID");

        // For each address space
        for (int x = 0; x < as.length; x++)
        {
            DvProcess ps[] = as[x].getProcesses();
            // For each process find the current (or all with "*")
            for (int z = 0; z < ps.length; z++)
            {

                // Either every process is wanted ("*") or only the current one, matched by exact
                // string equality between the process id and the stored PID.
                if ((null != pidParm && pidParm.equals("*"))
                    || (null == pidParm && ps[z].id().equals(pid)))
                {

                    retMsg.add("\n\nAddressSpace: " + as[x].id() + "   " + "Process: "
                                  + ps[z].id());

                    retMsg.add("Signal      : " + ps[z].getSignal() + "............\n");

                    DvThread th[] = ps[z].getThreads();

                    for (int y = 0; y < th.length; y++)
                    {

                        // Non-Java threads get a single line. Java threads show the id
                        // right-justified to 10 characters with "0x", the execution environment
                        // address and the thread name read through DvUtils.getThreadName.
                        if (th[y].isJava() != true)
                        {
                            retMsg.add("Thread: " + th[y].id() + "  " + "Not a java thread");
                        }
                        else
                        {
                            String threadID = th[y].id();

                            retMsg.add(" Thread: "
                                + DvUtils.rJustify("0x" + threadID, 10) + "  ExecEnv: 0x"
                                + DvUtils.rJustifyZ(th[y].eeAddress().convertToHex(), 0)
                                + "  Thread name: "
                                + DvUtils.getThreadName(th[y], as[x]));
                        } // is java
                    } // threads

                    // And what about the environment variables?
                    addEnvironment(theDump, as[x], retMsg);

                    DvLoaded dvL = null;
                    // Some dump readers signal unsupported loaded-module data by throwing an
                    // Error. It is caught so the process report still finishes, with a banner
                    // saying no loaded information exists.
                    try
                    {
                        dvL = ps[z].getLoaded();
                    }
                    catch (Error e)
                    { // no dump support
                        ;
                    }
                    if (null != dvL)
                       retMsg.add(dvL);
                    else
                        retMsg.add(" ===================================================\n"
                          + " --- No loaded information for this process ---\n"
                          + " ===================================================");
                } // Current or requested process
            } // For each process
        } // for each address space
        retMsg.add("\n");
        cpr.output(retMsg);
        forcedEnd = true;
    } // displayProcess

    /**
     * Lists the process environment by reading the jvm_ras_t structure found at the dump's RAS
     * anchor. Its ras.data.envPtr field gives the address of an array of pointers, one per
     * environment string. Any exception ends the listing silently, so the heading and any strings
     * already read stay in retMsg.
     */
    private void addEnvironment(DvDump theDump, DvAddressSpace as,
                                                         Vector retMsg)
    {
        try
        {
            DvDump dmp = theDump;
            DvRas ras = theDump.getRas();
            retMsg.add("\nEnvironment Variables\n=====================\n");
            // CTypeObject lays the named C type over memory at ras.jvmRas in the given address
            // space, which lets fields be read by their dotted path.
            CTypeObject obj = new CTypeObject("jvm_ras_t", ras.jvmRas, as);
            // Walk the array of pointers to the environment strings
            DvAddress envSlot = new DvAddress(obj.getField("ras.data.envPtr").getValue());
            DvAddress envAddr = as.readPointer(envSlot);
            // The pointer array ends at a null or zero entry. Each string is read as a fixed
            // 1024-byte block and converted by DvUtils.getStringFromBytes.
            while (null != envAddr && 0 != envAddr.getAddressAsLong() )
            {
                // Each entry is read as at most 1024 bytes
                String theEnv = DvUtils.getStringFromBytes(as.readBytes(envAddr,1024));

                // On z/OS the strings are EBCDIC
                if (dmp.getSystemType() == 4) {
                    // For system type 4 the block is read again and decoded as code page Cp1047
                    // (EBCDIC). Only the bytes before the first zero byte are kept: a zero at
                    // index 11 gives an 11-character string, and the replaced default decoding is
                    // discarded.
                    byte[] ba = as.readBytes(envAddr,1024);
                    int len = 0;
                    while ((len < 1024) && (ba[len] != 0x00)) {
                        len ++;
                    }
                    byte[] ba_short = new byte[len];
                    System.arraycopy(ba,0,ba_short,0,len);
                    theEnv = new String(ba_short,"Cp1047");
                }
                // offsetBy moves envSlot itself forward by one pointer width (4 or 8 bytes), so
                // the next readPointer fetches the following array entry.
                envSlot.offsetBy(as.pointerSize());
                retMsg.add(theEnv);
                envAddr = as.readPointer(envSlot);
            }
        }
        catch (Exception e2) { ; }
    }

    /** displaySystem wrapper
     *      Purpose: Display system we're working on
     */
    public void displaySystem()
    {
        // Command-line wrapper. It passes a fresh vector because the inner method both fills and
        // outputs it.
        displaySystem(new Vector());
    }

    /** displaySystem inner method
     *      Purpose: Display system we're working on
     */
    public void displaySystem(Vector retMsg)
    {
        // Appends the summary lines to the caller's vector and also writes them through
        // cpr.output. displaySystemSummary depends on the vector still holding the lines
        // afterwards so it can show them again in a frame.
        DvDump theDump = DvConsole.theDump;

        retMsg.add("\n   System Summary\n   ==============\n");


        // Architecture
        int val = theDump.getArchitecture();
        try
        {
            retMsg.add("  " + DvDump.ARCHITECTURE_DESCRIPTION[val]);
        }
        catch (ArrayIndexOutOfBoundsException AOOBE)
        {
            // An out-of-range architecture code falls back to entry 0 of the description table
            // with the raw code added in parentheses, for example "(17)". The same fallback is
            // used for the system and subsystem codes below.
            retMsg.add("  " + DvDump.ARCHITECTURE_DESCRIPTION[0] + " (" + val + ")");
        }

        // get all the address spaces
        DvAddressSpace as[] = theDump.getAddressSpaces();

        // need to count them
        int num = as.length;
        retMsg.add("  Number of Address Spaces: " + num);

        // The process count is summed over every address space, not just the current one.
        int numProc = 0;
        for (int y = 0; y < as.length; y++)
            numProc += as[y].getProcesses().length;

        retMsg.add("  Number of Processes     : " + numProc);

        // ***
        val = theDump.getSystemType();
        try{
             retMsg.add("  System                  : " + DvDump.SYSTEM_DESCRIPTION[val]);
        }
        catch(ArrayIndexOutOfBoundsException AOOBE)
        {
            retMsg.add("  System                  : "+DvDump.SYSTEM_DESCRIPTION[0]+" ("+val+")");
        }
        
        // ***
        val = theDump.getSubSystemType();
        try
        {
            retMsg.add("  SubSystem               : "
                       + DvDump.SUBSYS_DESCRIPTION[val]);
        }
        catch (ArrayIndexOutOfBoundsException AOOBE)
        {
            retMsg.add("  SubSystem               : " + DvDump.SUBSYS_DESCRIPTION[0] + " ("
                    + val + ")");
        }

        retMsg.add("  Processor (number)      : ?(?)");

        retMsg.add("  Processor subtype       : ?");

        retMsg.add("  Current process id      : ?");

        // The JVM count is the size of the JVM list that DvConsole builds; setCurrentJvm and
        // setValueJvm choose from the same list.
        retMsg.add("  Number of JVMs found    : "
                + DvConsole.getJvmsInDump().size());

        cpr.output(retMsg);

        forcedEnd = true;
    }// displaySystem

    /** displayMemory wrapper
     *      Purpose: Dump memory wrapper for CLI
     */

    public void displayMemory()
    {
        // Command-line wrapper: the inner method only collects lines, so output and forcedEnd are
        // handled here.
        Vector retMsg = new Vector();

        displayMemory(retMsg);

        cpr.output(retMsg);
        forcedEnd = true;
    } // displayMemory

    /** displayMemory inner method 
     *      Purpose: Dump memory for CLI
     *      
     */
    public void displayMemory(Vector info)
    {

        // Parameter syntax is "address[,length[,format]]". The address is hex with an optional 0x,
        // or "@address" to use the pointer stored at that address. The length defaults to 256. The
        // format is one of P, L, I, A or E. Single values are added as text and hex dumps as a
        // nested vector; for console output formatMemory writes the dump itself.
        DvUtils.writetoTrace(" Entry: displayMemory" + " (" + paramString + ")");

      String format = null;
      String params = null;

      Vector items = new Vector();

      try
      {
          // Upper-casing normalises the hex digits and the format letter together. A null
          // paramString is caught here and left null, and validateDisDump then reports that no
          // parameters were passed.
          params = paramString.toUpperCase().trim();
      }
      catch (NullPointerException eNPE)
      {
          ;
      }

      // validateDisDump tokenises the same string, so only 1 to 3 comma-separated items with a
      // known format letter get this far. StringTokenizer drops empty fields, so "1000,,I" becomes
      // two items and "I" is then treated as the length.
      if (validateDisDump(params, info) == true)
      {
          // Break up the parameters into component bits (again)
          StringTokenizer st2 = new StringTokenizer(params, ",");
          // The first comma-separated item is the address text. It stays null only when there are
          // no tokens, which validation has already ruled out.
          String help = null;

          // check number of tokens first
          if (st2.countTokens() == 0)
          {
             ;
          }
          else
              help = st2.nextToken();

          if (null != help)
              items.add(help);
          while (st2.hasMoreTokens())
              items.add(st2.nextToken());

          // Sort  out any defaults
          if (items.size() == 1)
              items.add("256");

          // Requested format:
          // P =====> Pointer
          // L =====> Long
          // I =====> Integer
          // A =====> Ascii
          // E =====> Ebcdic

          if (items.size() == 3)
              format = (String) items.elementAt(2);

          // Use the current address space
          DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");

          // addr starts as the typed text and is replaced by the dereferenced value in the "@"
          // case, so the parsing below handles both forms the same way.
          String addr = help;

          // "@address" displays the memory pointed to by the pointer at that address
          if ('@' == addr.charAt(0))
          {
              // The text after "@" must itself be valid hex; otherwise the command stops with an
              // invalid-address message.
              String tempAddr = addr.substring(1);
              // could be a hex string
              long value = 0;

              // check for acceptable format
              try
              {
                  value = DvUtils.hexToLong(tempAddr);
              }
              catch (NumberFormatException e2)
              {
                  info.add("Invalid Address Specified");
                  return;
              }

              // read the 8 bytes/4 bytes at the given address and use them as the address
              DvDump dmp = DvConsole.theDump;

              // The pointer width follows the dump: 8 bytes on 64-bit architectures, 4 otherwise.
              // Read errors are ignored here and show up as a null hexBytes below.
              DvAddress addrAddr = as.createAddress(value);
              byte[] hexBytes = null;

              // 64bits or 32 bits architectures?
              boolean is64Bit = DvUtils.is64BitSystem(dmp.getArchitecture());

              if (true == is64Bit)
              {
                  try
                  {
                      hexBytes = as.readBytes(addrAddr, 8);
                  }
                  catch (DvAddressException e3)
                  {
                  }
                  // result be displayed as big-endian so check if not and swap
                  if (null != hexBytes && 8 == hexBytes.length)
                  {
                      // On little-endian dumps the bytes are reversed so the hex string reads most
                      // significant first; for example, stored bytes 78 56 34 12 give "12345678",
                      // which is then parsed as the target address.
                      boolean isBigEndian = DvUtils.isBigEndian(dmp.getArchitecture());
                      if (false == isBigEndian)
                      {
                          String reversed = DvUtils.bytesToHexString(DvUtils
                              .convertToBigEndian(hexBytes));
                          addr = reversed;

                      }
                      else
                          addr = DvUtils.bytesToHexString(hexBytes);
                  }
              }
              else
              {
                  try
                  {
                      hexBytes = as.readBytes(addrAddr, 4);
                  }
                  catch (DvAddressException e4)
                  {
                  }
                  // result be displayed as big-endian so check if not and swap
                  if (null != hexBytes && 4 == hexBytes.length)
                  {
                      // Same byte-order handling for the 4-byte pointer of a 32-bit dump.
                      boolean isBigEndian = DvUtils.isBigEndian(dmp.getArchitecture());
                      if (false == isBigEndian)
                      {
                          String reversed = DvUtils.bytesToHexString(DvUtils
                              .convertToBigEndian(hexBytes));
                          addr = reversed;
                      }
                      else
                          addr = DvUtils.bytesToHexString(hexBytes);
                  }
              }

              // A null hexBytes means the "@" address could not be read at all, so the command
              // stops instead of treating the pointer text as an address.
              if (null == hexBytes)
              {
                  info.add("Not a viewable address following @");
                  return;
              }
          } // map value

          // Any 0x prefix is removed before parsing. This cleaned string is also what
          // DvConsole.setLastDisMem records for a later DIS with no parameters.
          String addr2 = DvUtils.remove0x(addr);
          // could be a hex string
          long value = 0;

          // check for acceptable format
          try
          {
              value = DvUtils.hexToLong(addr2);
          }
          catch (NumberFormatException e5)
          {
              info.add("Invalid Address Specified");
              return;
          }

          Integer amount = null;

          // Catch invalid numbers
          try
          {
              // A missing or non-numeric second item falls back to 256 bytes. Because validation
              // allows one item, elementAt(1) can throw and is caught by the same handler.
              amount = new Integer((String) items.elementAt(1));
          }
          catch (Exception e6)
          {
              amount = new Integer(256);
          }

          DvAddress addr3 = as.createAddress(value);

          byte[] text = null;
          try
          {
              // Worked example of a short read: asking for 256 bytes when the first read returns
              // 100 retries 156 bytes at value+100. If that returns 156, nRetry becomes 0 and the
              // loop ends. A DvAddressException or a null result ends it early, keeping what was
              // already collected.
              text = as.readBytes(addr3, amount.intValue());
              if ((null != text) && (text.length < amount.intValue()))
              {
                  boolean bc = false;
                  // Short read: keep reading from where the last read ended
                  int nRetry = amount.intValue() - text.length;
                  byte newText[] = null;
                  byte biggerText[];
                  while (false == bc)
                  {
                      newText = null;
                      try
                      {
                          newText = as.readBytes(new DvAddress(value + text.length), nRetry);
                      }
                      catch (DvAddressException tempDvAE)
                      {
                          bc = true;
                      }

                      if (null != newText)
                      {
                          // The two byte arrays are joined into a new array so text always holds
                          // one contiguous block starting at the requested address.
                          biggerText = new byte[text.length + newText.length];
                          for (int ix = 0; ix < text.length; ix++)
                              biggerText[ix] = text[ix];
                          for (int ix = 0; ix < newText.length; ix++)
                              biggerText[ix + text.length] = newText[ix];
                          text = biggerText;
                          bc = false;
                          nRetry = amount.intValue() - text.length;
                          if (nRetry <= 0)
                              bc = true;
                      }
                      else
                          bc = true;
                   }
              }

          }
          catch (DvAddressException e7)
          {
             // Only a failed first read leaves text null. It is traced here and then reported to
             // the user as not viewable.
             DvUtils.writetoTrace(" Exception: " + e7.toString());
          }

          if (text == null)
          {
              info.add("Not a viewable address" + " \n"
                  + "Note: this might be a viewable address in a different address" + " space\n"
                  + "      If multiple address spaces are present in this dump." + " Use dis mmap\n"
                  + "      to check whether there is a memory range covering this address");
              return;
          }

          // Store off the last request so that end user
          // can follow up with DIS (null)
          DvConsole.setLastDisMem(addr2, amount);

          if ((format != null) && !format.equals("A") && !format.equals("E"))
          {
              // pullout the integer
              if (format.equals("I"))
              {
                  int intBit = 0;
                  try
                  {
                       intBit = as.readInt(addr3);
                  }
                  catch (DvAddressException e8)
                  {
                  }
                  info.add(" Memory as Integer: " + intBit);
              }

              // pullout the long
              if (format.equals("L"))
              {
                  long longBit = 0;
                  try
                  {
                      longBit = as.readLong(addr3);
                  }
                  catch (DvAddressException e9)
                  {
                  }
                  info.add(" Memory as Long: " + longBit);
              }

              // pullout the pointer
              DvDump dd = DvConsole.theDump;
              if (format.equals("P"))
              {
                  try
                  {
                      long ptrBit = 0;
                      // The pointer width follows the dump architecture, not the requested length,
                      // so the length sent by displayPtr only sizes the earlier read.
                      boolean is64Bit = DvUtils.is64BitSystem(dd.getArchitecture());
                      if (true == is64Bit)
                      {
                          ptrBit = as.readLong(addr3);
                      }
                      else
                      {
                          ptrBit = as.readInt(addr3);
                      }
                      info.add(" Memory as Pointer: " + Long.toHexString(ptrBit));
                  }
                  catch (DvAddressException e10)
                  {
                  }
              }
          }
          else
          {
              // Memory from system type 4 is flagged as EBCDIC for the character column.
              // formatMemory returns null when it has already written to the console, so only
              // non-console output is added here.
              Vector formattedOutputVector = formatMemory(value, text, (4 == DvConsole.theDump
                  .getSystemType()), format);
              if (null != formattedOutputVector)
              {
                  info.add(formattedOutputVector);
              }
          }

          // The exit trace is written only on this path; the early returns above leave without it.
          DvUtils.writetoTrace(" Exit: displayMemory" + " (" + paramString + ")");
      }
      else // filtered invalid dis dump
          forcedEnd = true;
        
  }// displayMemory

    /** displayInt
     *      Purpose: display memory as an integer
     */
    public void displayInt()
    {
        // add I to existing (comma)parms
        String parameters = this.paramString;
        
        // Appends ",4,I" to the user's parameters; "1000" becomes "1000,4,I", read as 4 bytes
        // shown as an integer. The original parameter string is restored afterwards so later code
        // sees what was typed.
        this.setParamString(parameters+",4,I");
        displayMemory();
        this.setParamString(parameters);
    }

    /** displayLong
     *      Purpose: display memory as a long
     */
    public void displayLong()
    {
        // add L to existing (comma)parms
        String parameters = this.paramString;
        
        // Same pattern with ",8,L", reading 8 bytes and showing them as a long.
        this.setParamString(parameters+",8,L");
        displayMemory();
        this.setParamString(parameters);
            
    }

    /** displayPtr
     *      Purpose: display memory as a pointer
     */
    public void displayPtr()
    {
        // add P to existing (comma)parms
        String parameters = this.paramString;
        
        // Same pattern with ",8,P". displayMemory still decides between a 4-byte and 8-byte
        // pointer from the architecture.
        this.setParamString(parameters+",8,P");
        displayMemory();
        this.setParamString(parameters);
    }

    public String help() { return null; }
    public String help(String dummy) { return null; }

    public String[] guiPopupSyntax() { return null; }

    /** displayHelp inner method
     *      Purpose: General Help routine
     */
    public void displayHelp()
    {
        // The help key is built from the modifier: "HELP FIND" looks up "FINDHelp" in
        // DvBaseCommands.properties, and with no modifier "GeneralHelp" is used.
        Vector retMsg = new Vector();
        String helpID;

        if (null == verbModifier)
        {
           helpID = "GeneralHelp";
        }
        else
        {
           helpID = verbModifier.toUpperCase() + "Help";
        }

        // Now for the actual info ask properties
        retMsg.add(DvUtils.getMultiplePropertyValues(helpID, "DvBaseCommands.properties"));

        // generic help also lists the help of the other plugins
        if (null == verbModifier)
        {
          // Only the general help also gathers the generic help text of the other command plugins,
          // in this fixed order.
          retMsg.add(DvBaseFmtCmds.getGenericHelp());

          retMsg.add(DvClassCommands.getGenericHelp());

          retMsg.add(DvObjectsCommands.getGenericHelp());

          retMsg.add(DvTraceFmtPlugin.getGenericHelp());

          retMsg.add(DvXeCommands.getGenericHelp());

          retMsg.add(DvJavacorePlugin.getGenericHelp());
        }

        cpr.output(retMsg);
        forcedEnd = true;
    }

    /** setValue wrapper inner method
     *      Purpose: Have the base set method invoke various possible value setting
     */
    public void setValue()
    {
        // With no value, "SET name=" clears the setting to an empty string and "SET TRACE" reports
        // the trace state. A separator other than space or "=" is an error; otherwise the current
        // value is shown. With a value, DUMP, OUTPUT/OUT, ERROR/ERR, TRACE and WORKDIR get their
        // side effects first, the value is then stored under the modifier, and FORMATFILE is
        // loaded last.
        Vector retMsg = new Vector();
        // consider the possiblilities: just display value, or set value
        if (null == paramString)
        {
            // The "=" check comes first, so "SET TRACE=" clears the TRACE setting instead of
            // reporting trace state.
            if (null != seperator && seperator.equals("="))
            {
                // "SET name=" clears the value
                DvUtils.setValue(verbModifier, "");
            }
            else if (verbModifier.toUpperCase().equals("TRACE"))
            {
               // paramString is null on this path, and setTrace treats null as a request to report
               // the current state.
               setTrace(paramString); // expected behaviour is to report status
            }
            else if (null != seperator && !seperator.equals(" "))
            {
                retMsg.add("\n *** ERROR ***"
                               + "\nInvalid seperator between verb and modifier ("
                               + seperator + ")\n" 
                               + " *** ERROR ***\n\n");
            }
            else
                retMsg.add(" " + verbModifier + "=" + DvUtils.getValue(verbModifier));
        } // not paramString - null
        else
        {
            // check if dump
            if (verbModifier.toUpperCase().equals("DUMP"))
            {
                setDump(paramString, retMsg);
            }
            // check if output
            if (verbModifier.toUpperCase().equals("OUTPUT")
                  || verbModifier.toUpperCase().equals("OUT"))
            {
              // The short form is replaced by the full key, so "SET OUT=x" and "SET OUTPUT=x" are
              // stored under the same setting name.
              verbModifier = "OUTPUT";
              setOutput(paramString);
            }
            // check if error
            if (verbModifier.toUpperCase().equals("ERROR")
                  || verbModifier.toUpperCase().equals("ERR"))
            {
                // Same normalisation for the error stream: ERR is stored as ERROR.
                verbModifier = "ERROR";
                setError(paramString);
            }
            // Check if TRACE flag
            if (verbModifier.toUpperCase().equals("TRACE"))
            {
                setTrace(paramString);
            }
            // check if workdir
            if (verbModifier.toUpperCase().equals("WORKDIR"))
            {
                // The setting receives the validated directory with its trailing separator, or
                // null when setWorkDir rejected it.
                paramString = setWorkDir(paramString);
            }
            // Every valued SET is stored, including DUMP when the open failed and TRACE values
            // that were not understood.
            DvUtils.setValue(verbModifier, paramString);
            // if FORMATFILE then load it
            if (verbModifier.toUpperCase().equals("FORMATFILE"))
            {
                // Runs only after FORMATFILE has been stored, so loading happens on the value that
                // was just set.
                DvUtils.loadFormatFile(retMsg);
            }
        }

        cpr.output(retMsg);
        forcedEnd = true;
    } // setValue

    /** showSettings inner method
     *      Purpose: Show current settings
     */
    public void showSettings()
    {
        // Lists every setting name known to DvUtils with its current value, in the order the
        // enumeration gives them.
        String settings = null;
        final String head = "\nCurrent Settings\n================";
        settings = head;
        // now get our set of available attributes
        
        Enumeration list = DvUtils.getPropertyNames();

        while (list.hasMoreElements())
        {
            final String key = (String) list.nextElement();
            final String value = DvUtils.getValue(key);

            settings = settings + "\n" + key + " = " + value;
        }
        cpr.output(settings);
        forcedEnd = true;
    } // showSettings

    /** displayThread wrapper 
     *      Purpose: wrapper to show current or specified thread
     */
    public void displayThread()
    {
        // Without a parameter the thread in the THREAD setting is shown. null, "-1" or an empty
        // string mean no thread is selected, and "-1" is what setPID and setASID store when none
        // was found. With a parameter, such as "*" for every thread, it is passed on as the thread
        // to show.
        Vector retMsg = new Vector();
        DvDump theDump = DvConsole.theDump;
        // if paramString is null then just use current settings
        if (null == paramString)
        {
            final String asid = DvUtils.getValue("ASID");
            final String pid = DvUtils.getValue("PID");
            final String threadID = DvUtils.getValue("THREAD");

            if ((null == threadID) || (threadID.equals("-1"))
                    || (threadID.equals("")))
            {
                retMsg.add(" THREAD value not good (use SET THREAD=)");
            }
            else
            {
                String temp = "\n    ASID: " + asid + " PROCESS: " + pid + " THREAD: " + threadID
                        + "\n";
                retMsg.add(temp);
                // The heading is written before the inner displayThread runs, because the inner
                // method writes its own vector and would otherwise come first.
                cpr.output(retMsg);
                displayThread(asid, pid, threadID);
            }
        }
        else
        { // display the requested thread(s)
            String temp = "\n    ASID: " + DvUtils.getValue("ASID") + " PROCESS: "
                            + DvUtils.getValue("PID") + " THREAD: All of them\n";
            retMsg.add(temp);

            cpr.output(retMsg);
            displayThread(DvUtils.getValue("ASID"), DvUtils.getValue("PID"), paramString);
        }
        retMsg.add("\n"); // tidy it up
        cpr.output(retMsg);
        forcedEnd = true;
    }

    /** displayThread inner method
     *      Purpose: Display information about thread(s)
     *  
     *  @param _ASID address space id
     *  @param _PID  process id
     *  @param _Thread Thread in question or *
     */
    private void displayThread(String _ASID, String _PID, String _Thread)
    {
        // "*" recurses once for each Java thread of the process, and each call writes its own
        // block. Non-Java threads only get a short note. A single id is looked up in the given
        // address space and process and shown with name, id, execution environment, JVM, registers
        // and metadata.
        Vector retMsg = new Vector();

        if (false == _Thread.equals("*"))
        {
          retMsg.add("\nInfo for thread - " + _Thread);
          retMsg.add("==============================================");
        }
        DvDump theDump = DvConsole.theDump;

        // The same three "unset" markers are checked for address space and process: null, "-1" and
        // the empty string.
        if ((null == _ASID) || (null == _PID) || (_ASID.equals("-1")) 
                   ||(_PID.equals("-1"))
              || (_ASID.equals("")) || (_PID.equals("")))
        {
            retMsg.add(" ASID/PID values not good (use SET ASID/PID=)");

            cpr.output(retMsg);
            return;
        }

        // now get the thread
        DvAddressSpace theAS = null;
        DvProcess theP = null;
        DvThread theT = null;

        // Find the address space
        theAS = DvUtils.findAsid(theDump, _ASID);

        // If the address space is not found the process is never looked up, so theP stays null and
        // only the heading is written.
        if (null != theAS)
        {
            // Find the process in the address space
            theP = DvUtils.findProc(theDump, _PID, theAS);
        }

        if (null != theP)
        {
            if (_Thread.equals("*"))
            {
                DvThread theT2[] = theP.getThreads();
                if (null != theT2)
                {
                    for(int asCnt=0; asCnt < theT2.length; asCnt++)
                       if (theT2[asCnt].isJava())
                          displayThread(_ASID, _PID, theT2[asCnt].id());
                       else {
                           retMsg.add("\nInfo for thread " + 
                                   theT2[asCnt].id() +
                                   "\n=======================================" +
                                   "\n    Not a java thread\n" +
                                   " --- nothing to report ---\n");
                       }
                } 
            }
            else
            {
                theT = DvUtils.findThread(theDump, _Thread, theAS, theP);
                if (null != theT)
                {
                    if (theT.isJava())
                    {
                        retMsg.add("  Name   : "
                            + DvUtils.getThreadName(theT, theAS));
                        retMsg.add("  Id     : " + theT.id());
                        retMsg.add("      Use \"dis ns\" and \"dis js\" to display stacks");
                        retMsg.add("  ExecEnv: "+theT.eeAddress().convertToHex());
                        // The JVM address is derived from the thread's execution environment by
                        // DvUtils.jvmFromExecenv and printed in hex.
                        retMsg.add("  jvmP   : 0x"
                              + Long.toHexString(DvUtils.jvmFromExecenv(theAS, theT.eeAddress())));
                        
                        DvRegister[] theRegs = null;
                        try
                        {
                          // Register access may throw an Error on dump types without register
                          // support; it is caught and reported as no register data.
                          theRegs = theT.getRegisters();
                        }
                        catch( Error ignore) { ; } // no support
                        if (null != theRegs)
                        {
                          for (int y1 = 0; y1 < theRegs.length; y1++)
                          {
                                 retMsg.add(theRegs[y1].getStringValue());
                          }
                        }
                        else
                           retMsg.add("\n  --- No register data for this thread --- \n");

                        byte theMetadata[] = theT.getMetadata();

                        if (null != theMetadata)
                        {
                            // Metadata bytes are decoded with the platform default charset.
                            String metadata = new String(theMetadata);
                            retMsg.add("\n\tMetadata: " + metadata + "\n");
                        }
                    }
                    else
                    {
                        retMsg.add("\n"
                                + "    Not a java thread\n"
                                + " --- nothing to report ---\n");
                    }
                }
                else
                {
                    retMsg.add(" ASID/PROC/THREAD combination invalid. (" + _ASID
                            + " : " + _PID + " : " + _Thread + " )");
                }
            }
        }

        cpr.output(retMsg);
    } // displayThread from CLI

    /** inner method validateDisDump
     *      Purpose: Check validity of dis dump parms
     *  
     *  @param parameter - specified parms
     *  @param info      - anything interesting
     */
    private boolean validateDisDump(final String parameter, Vector info)
    {
        boolean bOkay = false;
        if (parameter == null)
        {
            info.add("No parameters passed");
        }
        else
        {
            Vector items = new Vector();

            // Break up the parameters into component bits 
            StringTokenizer st2 = new StringTokenizer(parameter, ",");
            String help = null;

            // check number of tokens first
            if (st2.countTokens() == 0)
            {
               ;
            }
            else
                help = st2.nextToken();

            if (null != help)
                items.add(help);
            while (st2.hasMoreTokens())
                items.add(st2.nextToken());

            if ((items.size() < 1) || (items.size() > 3))
            {
                info.add("Too few or too many parameters");
            }
            else
                // third parm wrong
                if (items.size() == 3)
                {
                String thirdEntry = (String) items.elementAt(2);
                if ((!thirdEntry.toUpperCase().equals("P"))
                    && (!thirdEntry.toUpperCase().equals("L"))
                    && (!thirdEntry.toUpperCase().equals("A"))
                    && (!thirdEntry.toUpperCase().equals("E"))
                    && (!thirdEntry.toUpperCase().equals("I")))
                {
                    info.add("\n" + "Last parameter is not"
                        + " P(ointer),L(ong),I(nteger),A(scii) or E(bcdic)\n");
                } 
                else
                   bOkay = true;
            } 
            else
               bOkay = true;
       }// params valid 

        return bOkay;
    }

    /** formatMemory inner method
     *      Purpose: format a slab of memory as hex plus ASCII or EBCDIC characters
     *      
     *      The character set follows the FORMATAS setting unless an explicit format is given.
     *      For console output the line width and page size come from the WIDTH and LINES
     *      properties and the lines are written directly (null is returned); otherwise
     *      the formatted lines are returned.
     *  
     *  @param lValAddr - address of the first byte
     *  @param bText    - The associated memory
     *  @param bEbc     - Is the address from an ebcdic based system
     *  @param pFormatOver - Any explicit formatting requested (A or E)
     */
    private Vector formatMemory(long lValAddr, byte[] bText, boolean bEbc,
                                                                          String pFormatOver)
    {

        DvUtils.writetoTrace(" Entry: formatMemory");

        // Zero padding source for addresses. Sixteen characters cover the widest, 64-bit, address
        // column.
        String FF = "0000000000000000";
        boolean bForceEbcdic = false;
        boolean bForceAscii = false;

        // reach in and see if formatAs has been set
        String formatAs = DvUtils.getValue("FORMATAS");
        // Address column width: 8 hex digits on 32-bit dumps and 16 on 64-bit; for example, 0x1f40
        // on a 32-bit dump prints as "00001f40".
        int nEffectiveStrLen = 8;
        boolean is64Bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());

        if (true == is64Bit)
            nEffectiveStrLen = 16;

        // A FORMATAS setting beginning with E or A forces the character column to EBCDIC or ASCII
        // for every dump.
        if (null != formatAs)
        {
            String upperCaseFA = formatAs.toUpperCase();
            if (upperCaseFA.startsWith("E"))
                bForceEbcdic = true;

            if (upperCaseFA.startsWith("A"))
              bForceAscii = true;

        }

        // what about overriden with a call to say ASCII
        if (null != pFormatOver)
        {
            // An explicit "A" or "E" from the command overrides FORMATAS, clearing the opposite
            // flag so only one character set is forced.
            if (pFormatOver.equals("A"))
            {
                bForceAscii = true;
                bForceEbcdic = false;
            }

            if (pFormatOver.equals("E"))
            {
                bForceAscii = false;
                bForceEbcdic = true;
            }
        }
        
        // Start of the character column, restarted for every output line.
        String partialLineBuffer = "| ";

        Vector OutputVector = new Vector();
        String lineAddress = Long.toHexString(lValAddr);
        if (lineAddress.length() < nEffectiveStrLen)
        {
            lineAddress = FF.substring(0, nEffectiveStrLen - lineAddress.length()) + lineAddress;
        }
        // Only the first line starts with a newline; later lines begin directly with their
        // address.
        String lineBuffer = new String("\n" + lineAddress + ": ");

        // Find out how wide our line should be
        int MaxLineLength = 120;
        int NumLineMax = Integer.MAX_VALUE; // large default ==> page all !
        boolean bConsole = DvUtils.isConsoleOutput();
        if (true == bConsole)
        {
            MaxLineLength = DvUtils.getPropertyInt("WIDTH");
            NumLineMax = DvUtils.getPropertyInt("LINES");
        }

        // Sixteen bytes per line, doubled to 32 only when the line width is more than 140 columns.
        int width = 16;
        if (MaxLineLength > 140)
        {
            width = 32;
        }
        int NumLines = 0;
        int x = 0;
        int length = 1;

        while (x < bText.length)
        {
            // Java bytes are signed, so negative values are shifted into 0..255; for example, -1
            // becomes 255, which indexes the lookup tables.
            int byteval = bText[x];
            if (byteval < 0)
                byteval = byteval + 256;

            // byteToHex holds two characters per byte value, so value v reads characters 2v and
            // 2v+1; value 65 reads characters 130 and 131.
            String hexChar = DvUtils.byteToHex.substring(byteval * 2, (byteval * 2) + 2);
            lineBuffer += hexChar;

            // ASCII is used unless the dump is EBCDIC or EBCDIC is forced, and forced ASCII wins
            // over both. Each byte adds exactly one character.
            if (((false == bEbc) && (false == bForceEbcdic)) || (true == bForceAscii))
            {
                partialLineBuffer += DvUtils.byteToAscii.substring(byteval, byteval + 1);
            }
            else
            {
                partialLineBuffer += DvUtils.byteToEbcdic.substring(byteval, byteval + 1);
            }

            // Do wedge spaces every 4
            if (0 == length % 4)
            {
                lineBuffer += " ";
            }

            // A full line is emitted and the next line address is advanced by the line width.
            // length is set to 0 here and the increment at the end of the loop brings it back to
            // 1.
            if (width == length)
            {
                String line = lineBuffer + partialLineBuffer;
                partialLineBuffer = "| ";
                length = 0;

                OutputVector.add(line);
                NumLines++;

                // prepare for the new Line
                lValAddr += width;
                lineAddress = Long.toHexString(lValAddr);
                if (lineAddress.length() < nEffectiveStrLen)
                {
                    lineAddress = FF.substring(0, nEffectiveStrLen - lineAddress.length())
                            + lineAddress;
                }
                lineBuffer = new String(lineAddress + ": ");
            }

            // With console paging, every LINES lines are written immediately and the buffer is
            // emptied. If forcedEnd is set at that point the rest of the block is abandoned and
            // null is returned. Non-console output never reaches this because the limit is
            // Integer.MAX_VALUE.
            if (NumLines == NumLineMax)
            {
                // time to dump existing lines
                cpr.output(OutputVector);
                NumLines = 0;
                OutputVector.clear();

                // See if they want to break out
                if (true == forcedEnd)
                {
                    return null;
                }
            }
            x++;
            length++;
        } // while

        // Add the last partial line, if any
        if (1 != length)
        {
            // length is 1 only right after a full line or when there were no bytes, so any
            // remaining bytes are flushed as a shorter final line.
            OutputVector.add(lineBuffer + partialLineBuffer);
        }

        // Output any lines not yet written
        if ((false == OutputVector.isEmpty()) && (true == bConsole))
        {
            // Console output is written here, so null is returned to callers on the console and
            // the vector is returned only for non-console use.
            cpr.output(OutputVector);
        }

        DvUtils.writetoTrace(" Exit: formatMemory");

        if (true == bConsole)
          return null;

        return OutputVector;
    }// formatMemory

    /** findInMemory wrapper
     *      Purpose: wrapper for findInMemory on hex or other
     * */
    public void findInMemory()
    {
      // The FIND verb searches for text or an explicit 0x hex string, so pointer formatting is
      // off.
      boolean bHex = false;
      findInMemory(bHex);
    }
    /** findInMemory inner method
     *      Purpose: verb modifier wrapper for memory find 
     *      
     *  @param bHex - treat the input as a hex pointer value or not
     */
    public void findInMemory(boolean bHex)
    {
      // Search syntax is "target[,start,end,boundary,printLength,limit]". The target is plain
      // text, quoted text (which may contain commas) or 0x hex. FINDPTR sets bHex so the target is
      // a pointer value, padded to the pointer width and put in the dump's byte order. The first
      // hit is displayed and its continuation is stored in FINDNEXT.
      final int maxPrintLength = 256;
      final int firstAddressParmIndex = 0;
      final int endAddressParmIndex   = 1;
      final int incrementParmIndex    = 2;
      final int maxPrintLengthParmIndex   = 3;
      final int maxLimitParmIndex     = 4;
       
      long lowAddress = 0;
      // -1 (all bits set) is the upper limit passed to DvUtils.findInMemory unless an end address
      // is given.
      long highAddress = -1;
      boolean bSetAll = false;
      
      int increment = 1;
      int printLength = maxPrintLength;
      // Defaults: every byte offset is tried, up to 256 bytes are shown at the hit, and the search
      // stops at the first hit.
      int limit = 1;
      
      boolean isHex = false;
      boolean errorDetected = false;
      
      Vector info = new Vector();
      DvDump theDump = DvConsole.theDump;
      
      // With no search target only the FIND help text is shown.
      if (null == verbModifier) {
          doFindHelp(info);
      }
      else {
          // z/OS dumps are searched as EBCDIC by default
          boolean bDoBiEndianThing = false;
          // For system type 4, text targets are encoded as Cp1047 and hits are displayed with
          // EBCDIC characters, unless FORMATAS forces ASCII.
          if(4 == theDump.getSystemType()){
              bDoBiEndianThing = true;
          }
          
          // Address creation, the range check and the memory read at the hit all use the address
          // space named by the ASID setting.
          DvAddressSpace theAs1 = DvUtils.findAsid(theDump, DvUtils.getValue("ASID"));
          
          // Have to look for optional parms
          String remainder = null; // just for optional part
          String data = null;  
          
          // When parameters are present the inherited verbModifierForFind replaces verbModifier as
          // the text to parse. findNext sets both to the stored FINDNEXT string.
          if (null != paramString)
               verbModifier = verbModifierForFind;
          
          data = new String(verbModifier);
          if (null == verbModifier) {
              doFindHelp(info);
          }
          else 
          {
            // Quoted form: the target is the text between the first character and the last quote,
            // and anything after that quote is the remainder. For example, "\"a,b\",1000" gives
            // target a,b and remainder ",1000". A single quote at position 0 counts as an
            // unterminated string.
            if (verbModifier.startsWith("\"")) {
                int endQuote = verbModifier.lastIndexOf("\"");
                // check for missing "
                if (0 == endQuote) {
                    info.add("\nInvalid command structure: missing end quote\n");
                    errorDetected = true;
                }
                else {
                   // check if anything beyond the quoted string
                   if ( (endQuote + 1) != verbModifier.length()) {
                     remainder = data.substring(endQuote+1);
                   }
                   data = data.substring(1,endQuote);
                } 
            }
            else {
               // no quotes ... anything on rest of line?
               int dollarAt = verbModifier.indexOf(",");
               if (-1 != dollarAt)
               {
                 remainder = data.substring(dollarAt);
                 data = data.substring(0, dollarAt);
               }
            }
            
            // Check the 0x bit
            if (!errorDetected) {
               // A 0x prefix makes the target a byte pattern. An odd number of digits is padded
               // with a leading zero, so "0x123" becomes "0123", the bytes 01 23. A bare "0x" is
               // rejected, and every character must be a hex digit.
               if (data.toUpperCase().startsWith("0X") ) {
                 if (2 < data.length()) {
                   isHex = true;
                   data = DvUtils.remove0x(data);
                   data.trim();
                   // cater for 0x1 -> 0x01
                   if (1 == (data.length()%2))
                       data = "0" + data;
                       
                   for( int y = 0; y < data.length(); y++) {
                         if ( -1 == DvUtils.hexValue(data.charAt(y))) {
                             errorDetected = true;
                         }
                   }
                   if (errorDetected)
                       info.add("\nInvalid hex value: 0x"+data+"\n");
                 }
                 else {
                     // Invalid Parm
                     info.add("\nInvalid command structure:"+data+"\n");
                     errorDetected = true;
                 }
               }   
            }
            // handle the bHex stuff
            if ((!errorDetected) && (true == bHex)) {
               // check for hex string
               isHex = true;
               for( int y = 0; y < data.length(); y++) {
                 if ( -1 == DvUtils.hexValue(data.charAt(y))) {
                   errorDetected = true;
                 }
               }
               if (errorDetected)
                   info.add("\nInvalid hex value: 0x"+data+"\n");
               
           }
           // pad the pointer value and put it into the dump's byte order
           if ((!errorDetected) && (true == bHex)) {
               // Pointer values are left-padded to the full pointer width, 16 hex digits on 64-bit
               // and 8 on 32-bit. A longer value is rejected.
               boolean is64Bit = DvUtils.is64BitSystem(theDump.getArchitecture());
               boolean isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
               int dataLen = data.length();
               if (true == is64Bit) {
                   if ( dataLen > 16)
                     errorDetected = true;
                   if ( dataLen < 16) {
                       for(int x1=0; x1 < (16-dataLen);x1++)
                           data = "0"+data;
                   }
               }
               else {
                 if ( dataLen > 8)
                   errorDetected = true;
                 if ( dataLen < 8) {
                     for(int x1=0; x1 < (8-dataLen);x1++)
                         data = "0"+data;
                 }
               }
               if (errorDetected) {
                  info.add("\nAddress is too long: "+data+"\n");
               }
               // On little-endian dumps the byte pairs are reversed so the pattern matches the
               // pointer as stored; on a 32-bit dump "1234" is padded to "00001234" and becomes
               // "34120000".
               if((!errorDetected) && (false == isBigEndian)) {
                    if (true == is64Bit) {
                       String data2[] = new String[8];
                       for(int b=0; b < 8; b++) {
                         data2[b] = data.substring(b*2,(b+1)*2);
                       }
                       data = data2[7]+data2[6]+data2[5]+data2[4]+
                                        data2[3]+data2[2]+data2[1]+data2[0];
                    }
                    else {
                     String data2[] = new String[4];
                     for(int b=0; b < 4; b++) {
                       data2[b] = data.substring(b*2,(b+1)*2);
                        }
                        data = data2[3]+data2[2]+data2[1]+data2[0];
                    }
               }
           }
           // optional comma separated parms, empty ones allowed (",,")
           Vector remainderVctr = new Vector();
          
          // Each ",," gets a blank inserted, repeating until none is left, so StringTokenizer
          // keeps empty positions. ",1000,,4" becomes tokens "1000", "" and "4" after trimming,
          // and the empty end address keeps its default.
          if ((!errorDetected) && (null != remainder)) {
              // make empty parms into blanks so the tokenizer keeps them
              boolean bDoneAll = false;
              while ( false == bDoneAll) {
                  int locn = remainder.indexOf(",,");
                  if (-1 == locn) {
                      bDoneAll = true;
                  }
                  else {
                      remainder = remainder.substring(0,locn+1)+" "+remainder.substring(locn+1);
                  }
              }
              StringTokenizer st = new StringTokenizer(remainder, ",");
              int coms = st.countTokens();
              
              if ( 0 != coms) {
                  for(int q=0; q < coms; q++) {
                      String temp = st.nextToken().trim();
                      remainderVctr.add(temp);
                  }
              }
              
              // Only five optional fields exist: start, end, boundary, print length and limit.
              if (coms > 5) {
                  info.add("\nInvalid command structure: too many parameters\n");
                  errorDetected = true; 
              }
          }
          
          if ((!errorDetected) && (0 != remainderVctr.size())) {

              // Each empty field keeps its default because parsing only happens for non-empty
              // text.
              String temp = (String)(remainderVctr.get(firstAddressParmIndex));
              if ( 0 != temp.length()) {
                  try {
                      lowAddress = DvUtils.hexToLong(temp);
                  }
                  catch(NumberFormatException NFE) {
                      errorDetected = true;
                      info.add("Invalid parameter:"+temp);
                  }
              }
              
              if (  1 < remainderVctr.size()) {
                  temp = (String)(remainderVctr.get(endAddressParmIndex));
                  if ( 0 != temp.length()) {
                      try {
                          highAddress = DvUtils.hexToLong(temp);
                          
                          DvAddress lower = theAs1.createAddress(lowAddress);
                          DvAddress upper = theAs1.createAddress(highAddress);
                          if ( 1 == upper.compare(lower) ) {
                              errorDetected = true;
                              info.add("End address:"+temp+" is lower than start address:"+
                                          (String)(remainderVctr.get(firstAddressParmIndex)));
                          }
                      }
                      catch(NumberFormatException NFE) {
                          errorDetected = true;
                          info.add("Invalid parameter:" + temp);
                      }
                  } 
              } 
              
              if (  2 < remainderVctr.size()) {
                  temp = (String)(remainderVctr.get(incrementParmIndex));
                  if ( 0 != temp.length()) {
                      try {
                          // The boundary is the step between candidate addresses, limited to 1 to
                          // 256. It is also the step FINDNEXT uses to move past a hit.
                          increment = Integer.parseInt(temp);
                          if (( 1 > increment) || (256 < increment)) {
                              errorDetected = true;
                              info.add("Invalid boundary parameter (between 1 and 256 are valid) :"+
                                              temp);
                          }
                      }
                      catch(NumberFormatException NFE) {
                          errorDetected = true;
                          info.add("Invalid boundary parameter:"+temp);
                      }
                  }
              }
              
              if (  3 < remainderVctr.size()) {
                  temp = (String)(remainderVctr.get(maxPrintLengthParmIndex));
                  if ( 0 != temp.length()) {
                      try {
                          // The print length is the number of bytes dumped at the first hit and
                          // must be at least 16.
                          printLength = Integer.parseInt(temp);
                          if (16 > printLength) {
                              errorDetected = true;
                              info.add("Invalid print length parameter (less than 16) :"+
                                              temp);
                          }
                      }
                      catch(NumberFormatException NFE) {
                          errorDetected = true;
                          info.add("Invalid print length parameter:"+temp);
                      }
                  }
              }    
              
              // Limit can be 1-100
              if (4 < remainderVctr.size()) {
                  temp = (String)(remainderVctr.get(maxLimitParmIndex));
                  if ( 0 != temp.length()) {
                    try {
                        // The number of hits to collect is limited to 1 to 100.
                        limit = Integer.parseInt(temp);
                        if ( (limit > 100) || (limit < 1) ) {
                            errorDetected = true;
                            info.add("Invalid find limit (>100 or <1) :"+temp);
                        }
                    }
                    catch(NumberFormatException NFE) {
                        errorDetected = true;
                        info.add("Invalid find limit:"+temp);
                    }
                  }
              }
          }
      
           if (!errorDetected) {
              
               byte[] theBytes=null;
          
               if (true == isHex) {
                   // two hex characters per byte
                   theBytes = new byte[data.length()/2]; 
                   for (int z=0; z < theBytes.length; z++) {
                       int iByte = Integer.parseInt(data.substring(z*2,z*2+2),16);
                       if (127 < iByte)
                           iByte = iByte - 256;
                       theBytes[z] = Byte.parseByte(String.valueOf(iByte));
                   }
               }
               else {
                   // Text targets follow the same FORMATAS rules as memory display, so searching
                   // and showing a hit use the same character set.
                   boolean bForceEbcdic = false;
                   boolean bForceAscii = false;
                   // reach in and see if formatAs has been set
                   String formatAs = DvUtils.getValue("FORMATAS");
                   // get whether forced Ebcdic or forced Ascii
                   if (null != formatAs)
                   {
                       String upperCaseFA = formatAs.toUpperCase();
                       if (upperCaseFA.startsWith("E"))
                           bForceEbcdic = true;
               
                       if (upperCaseFA.startsWith("A"))
                         bForceAscii = true;
               
                   }
               
                   theBytes = new byte[data.length()];
                   if (((true == bDoBiEndianThing) && (false == bForceAscii))||
                                                                   (true == bForceEbcdic))
                   {
                       try {
                   theBytes = data.getBytes("Cp1047"); }
                       catch(UnsupportedEncodingException e){
                           DvUtils.trace("Its an unsuported encodingCp1047",0,true);
                       }
                   }
                        else {
                       // Without EBCDIC the platform default charset encodes the text, so the
                       // match is case-sensitive and byte-exact.
                       theBytes = data.getBytes();
                        }
               }
          
               DvAddress lower = theAs1.createAddress(lowAddress);
               DvAddress upper = theAs1.createAddress(highAddress);
               
               // Returns up to limit hit addresses in the range from lower to upper, stepping by
               // increment.
               Vector hits = 
                   DvUtils.findInMemory(theDump, theBytes,lower,upper,increment,limit,
                        bSetAll);

              // Reaching the limit exactly means the search may have stopped early, so the user is
              // told there may be more hits.
              if (hits.size() == limit) {
                info.add("  Note: your search result limit was "+limit+" ... there may be more results\n");
              }
              // The numbered list is only printed when there is more than one hit; a single hit is
              // shown only through the memory dump below.
              if (1 < hits.size())
                   for (int z=0; z < hits.size(); z++) {
                       DvAddress aHit = (DvAddress)(hits.elementAt(z));
                       info.add("#"+z+": "+aHit.convertToHex());
                   }
          
              if ( 0 != hits.size()) {
                  // FINDNEXT is stored as "target,next,end,boundary,printLength,1", where next is
                  // the first hit plus the boundary; a hit at 0x2000 with boundary 4 continues at
                  // 0x2004. Hex targets get "0x" back so they are parsed as hex again. A FINDPTR
                  // pattern is already in memory order, so it is reused unchanged, and the limit
                  // of 1 makes each FINDNEXT find one more hit.
                  DvAddress nextToCheck1 = (DvAddress)hits.elementAt(0);
                  
                  if ( true == isHex ) {
                      data = "0x"+data;
                  }
                  
                  // FINDNEXT continues one increment beyond the first hit
                  DvAddress nextToCheck = theAs1.createAddress(nextToCheck1.getAddressAsLong());
                  // If the offset cannot be applied, nextToCheck stays at the hit itself.
                  try {
                      nextToCheck.offsetBy(increment);
                  } catch (DvAddressException e) { ; }
                  String nextParms1 = data+",";
                  nextParms1 = nextParms1+nextToCheck.convertToHex()+",";
                  String nextParms = nextParms1+upper.convertToHex()+",";
                  nextParms = nextParms+increment+",";
                  
                  DvUtils.setValue("FINDNEXT", 
                          nextParms+printLength+",1");
                  byte[] mem1 = null;
                  try {
                   // A failed read is ignored here and leaves mem1 null.
                   mem1 = theAs1.readBytes(nextToCheck1, printLength); 
                  }
                  catch(DvAddressException DAE) { ; }
                  
                  // Display the memory at the first hit
                  Vector formattedOutputVector = 
                      formatMemory(nextToCheck1.getAddressAsLong(),mem1, 
                              bDoBiEndianThing,null);
                  if (null != formattedOutputVector)
                     info.add(formattedOutputVector);
                  
                  info.add("  Tip: Use FINDNEXT (FN) command to progress through them\n");
                  
              }
              else // no search hits
                  info.add(" \n No occurrence of search string found. \n Note: Check case."+
                               " \"SET FORMATAS=A\" can be used to \n force ASCII search on EBCDIC"+
                               " dump (and vice versa)");
              
              
              info.add(" Find finished...\n");
           }// valid parms
      }
      } // parms passed in
         // All messages, results and errors are written together once parsing and searching are
         // finished.
         cpr.output(info);
      
      forcedEnd=true;
    }
    
    /** doFindHelp inner method
     *      Purpose: give some searching help
     *  @param info -   receives the help text
     */
    private void doFindHelp(Vector info)
    {
        // The FINDHelp text is added only when the properties file returned at least one line.
        Vector info2 = 
          DvUtils.getMultiplePropertyValues("FINDHelp", "DvBaseCommands.properties");
               
              if (0 != info2.size())
              {
                info.add(info2);
              }
    }
    
    
    /** findNext wrapper method 
     *      Purpose: continue the previous find using the settings it stored in FINDNEXT
     */
    public void findNext()
    {
        // Replays the stored FINDNEXT string as if it had been typed after FIND. If nothing is
        // stored and the value is null, findInMemory shows the find help instead.
        String x = DvUtils.getValue("FINDNEXT");
        verbModifier = x;
        verbModifierForFind = x;
        findInMemory();
    }
    //will do hex
    public void findPointer() { findInMemory(true); }

    /** displaySpaces inner method
     *      Purpose: Display address spaces/processes in a dump
     */
    public void displaySpaces()
    {
        // Lists every address space, its processes and their threads. Java threads also show the
        // execution environment address, the JVM derived from it and the thread name.
        DvDump theDump = DvConsole.theDump;
        Vector retMsg = new Vector();

        DvAddressSpace as[] = theDump.getAddressSpaces();

        retMsg.add("\n\n");

        for (int y = 0; y < as.length; y++)
        {
            retMsg.add("Address Space: " + as[y].id());

            DvProcess pr[] = as[y].getProcesses();
            for (int z = 0; z < pr.length; z++)
            {
                retMsg.add(" Process: " + pr[z].id());
                DvThread t[] = pr[z].getThreads();
                for (int a = 0; a < t.length; a++)
                {
                    if (t[a].isJava())
                    {
                        retMsg.add("  Thread (java): id="+ t[a].id()
                                  + " ee=0x" + Long.toHexString(
                                          t[a].eeAddress().getAddressAsLong())
                                  + " jvm=0x" + 
                                  Long.toHexString(DvUtils.jvmFromExecenv(as[y],
                                                             t[a].eeAddress()))
                                  + " name=" + 
                                   DvUtils.getThreadName(t[a],as[y]));
                    }
                    else
                    {
                        retMsg.add("  Thread: " + t[a].id() + " (non-java) ");
                    }
                }
            }
        }

        cpr.output(retMsg);
        forcedEnd = true;
    }

    /** setThread inner method
     *      Purpose: set the current thread within the current address space and process
     */
    public void setThread()
    {
        // A null parameter is treated as empty. An empty string has no tokens, so the method then
        // only sets forcedEnd. Only the first whitespace-separated token is used as the thread id.
        if (null == paramString)
          paramString = "";
        
        DvUtils.writetoTrace(" Entry: setThread()"+" "+paramString);
        StringTokenizer st2 = new StringTokenizer(paramString);
        String strHelp = null;

        // check number of tokens first
        if (st2.countTokens() == 0)
        {
            strHelp = null;
        }
        else
            strHelp = st2.nextToken();


        if (null != strHelp)
        {

            String threadID = strHelp;
            boolean found = false;
            String pid = DvUtils.getValue("PID");
            String asid = DvUtils.getValue("ASID");
            String changeToThreadID = DvUtils.getValue("THREAD");

            // Matching the current thread ignores case, so retyping the same id in a different
            // case reports no change.
            if (changeToThreadID.toUpperCase().equals(threadID.toUpperCase()))
            {
                cpr.output("Thread is already " + "\"" +
                        changeToThreadID
                                + "\"!");
            }
            else
            {

                // The new thread must belong to the process named by PID inside the address space
                // named by ASID. Both are matched by exact string equality.
                cpr.output("Trying to change thread from " + "\""
                    + DvUtils.getValue("THREAD") + "\" to " + "\"" + paramString + "\"");

                DvDump theDump = DvConsole.theDump;
                DvProcess theProc = null;
                DvAddressSpace theAS = null;
                DvAddressSpace as[] = theDump.getAddressSpaces();

                // The new thread must be in the current address space and process
                for (int y = 0; y < as.length && !found; y++)
                {
                    if ((asid.equals(as[y].id())))
                    {
                        theAS = as[y];
                        DvProcess pr[] = theAS.getProcesses();
                        for (int z = 0; z < pr.length && !found; z++)
                        {
                            if (pr[z].id().equals(pid))
                            {
                                found = true;
                                theProc = pr[z];
                            }
                        }
                    }
                }

                if (found)
                {
                    theProc.getThreads();
                    // DvUtils.getThread resolves the typed id within the process. A null result
                    // means the thread is not in the current process.
                    DvThread theT = DvUtils.getThread(theProc, threadID);

                    if (null != theT)
                    {
                        if (theT.isJava())
                        {
                            // The id is stored as the thread reports it, not as typed.
                            // jvmSetChange runs before THREAD is updated to the new id.
                            jvmSetChange(theAS,theAS,theProc,theT);
                            DvUtils.setValue("THREAD", theT.id());
                            cpr.output("Changed thread to " + "\"" + threadID + "\"");
                        }
                        else
                        {
                            cpr.output(" " + "\"" + threadID + "\""
                                          + " is not a Java thread - request ignored\n"
                                          + "   Use "
                                          + "\"dis as\""
                                          + " to show valid address space/process "
                                          + "combinations ");
                        }
                    } // found
                    else
                    {
                            cpr.output(" " + "\"" + threadID + "\""
                                + " is not a valid thread in current address space/process!\n"
                                + "   Use "
                                + "\"dis as\""
                                + " to show valid address space/process "
                                + "combinations ");
                    }
                }
                else
                { // current pid/asid not found
                    // Reached when the stored ASID/PID pair does not identify any process, so no
                    // thread lookup is attempted.
                    cpr.output("Failure trying to change thread from " + "\""
                        + DvUtils.getValue("THREAD") + "\" to " + "\"" + paramString + "\"");
                }
            }// checked if we had valid change to make
        }
        forcedEnd = true;
        DvUtils.writetoTrace(" Exit: setThread()"+" ");
    }// setThread

    /** jvmSetChange inner method
     *       Purpose: Work out if the jvm has changed and if so mark the heaps for retraversal
     * 
     *  @param as1 - address space of the current thread
     *  @param as2 - address space of the new thread
     *  @param proc - process to look the current thread up in
     *  @param thread - the new thread
     */
    private void jvmSetChange(DvAddressSpace as1, DvAddressSpace as2,DvProcess proc,DvThread thread)
    {
     
      // get current thread 
      DvThread currThread = 
          DvUtils.getThread(proc,DvUtils.getValue("THREAD"));
      
      // is the new thread in the same jvm as the existing one?
      if (!DvUtils.sameJvm(as1, currThread,as2,thread))
      {
          // When the new thread belongs to a different JVM than the thread currently in THREAD,
          // DvObjectsCommands is told that the heaps need retraversal. The two address space
          // parameters let setASID compare threads from different address spaces.
          DvUtils.writetoTrace("   (jvmSetChange) ... changed to a different jvm ");
          DvObjectsCommands.heapsNeedRetraversal();
      }
      else    
        DvUtils.writetoTrace("   (jvmSetChange)... same jvm as previous thread");
    }
    
    /** setCurrentJvm inner method
     *      Purpose: set the current jvm based on user provided info
     * 
     */
    public void setCurrentJvm()
    {
        
        // The value is hex with an optional 0x and is compared with CURRJVM, where "-1" means no
        // JVM is selected yet. The chosen value must appear in DvConsole's JVM list, and its list
        // index also gives the address space and first thread for that JVM.
        if (null == paramString)
            paramString = "";
           
        StringTokenizer st2 = new StringTokenizer(paramString);
        String strHelp = null;

        // check number of tokens first
        if (st2.countTokens() == 0)
        {
            strHelp = null;
        }
        else
        {
          strHelp = st2.nextToken();
        }

        if (null != strHelp)
        {
            String jvmHexStr = strHelp;
            jvmHexStr = DvUtils.remove0x(jvmHexStr);

            boolean jvmFound = false;
            try {
                long jMask = Long.parseLong(jvmHexStr,16);
                String defaultjvmHex = DvUtils.getValue("CURRJVM");
                long defaultjmask = -1;
                
                if ((null != defaultjvmHex) && 
                     (false == defaultjvmHex.equals("-1")))
                   defaultjmask = DvUtils.hexToLong(defaultjvmHex);

                if (defaultjmask == jMask)
                    cpr.output(" " + "\"" + jvmHexStr + "\""
                                    + " is already the current jvm" + "\nHint: can use "
                                    + "\"SET\"" + " to display available jvms");
                else { // lets try
                     Vector jvms = DvConsole.getJvmsInDump();
                     
                     for(int a=0; a < jvms.size() && !jvmFound; a++) {
                         Long jMask2 = (Long)jvms.get(a);
                          if (jMask == jMask2.longValue()) {
                              // The match position a indexes DvConsole's parallel lists, so
                              // getJvmsInDumpAs and getFirstThreadForJVM return the address space
                              // and thread that belong to this JVM.
                              DvUtils.setValue("CURRJVM", Long.toHexString(jMask));
                              jvmFound = true;
                              DvAddressSpace x = 
                                  DvConsole.getJvmsInDumpAs(a);
                              // By definition of list we are sure of an associated thread
                              DvThread dt = 
                                  DvConsole.getFirstThreadForJVM(a);
                              CTypeObject JvmPtrType = 
                                  DvUtils.formatAddrAsType(x,new DvAddress(jMask),"Jvm");
                              // Only when the memory formats as the "Jvm" type does the context
                              // really switch: THREAD moves to the JVM's first thread, JVM hints
                              // are set up, heaps are marked for retraversal, and the class,
                              // object and javacore plugins are reset so they do not keep data
                              // from the previous JVM.
                              if (null != JvmPtrType) {
                                  DvUtils.setValue("THREAD", dt.id());
                                  DvUtils.setupJVMHints(JvmPtrType, jMask, x);
                                  DvUtils.setValue("CURRJVM",Long.toHexString(jMask));
                                  DvObjectsCommands.heapsNeedRetraversal();
                                  
                                  DvClassCommands.getCurrentInstance().reset();
                                  DvObjectsCommands.getCurrentInstance().reset();
                                  DvJavacorePlugin.reInitialize();
                              }
                              else {
                                  cpr.output(" Error: Unable to format Jvm!\n" +
                                                  " Definitely a glitch worthy of investigation\n" +
                                                  " Jvm not changed !!");
                              }
                          }
                     }
                     
                     if (false == jvmFound) {
                       cpr.output(" " + "\"" + jvmHexStr + "\""
                                       + " is not a known jvm" + "\nHint: can use "
                                       + "\"SET\"" + " to display available jvms");
                          
                     }
                }
            }
            catch(NumberFormatException NFE) {
                // Non-hex input lands here. The hint text is shown exactly as written.
                cpr.output(" " + "\"" + jvmHexStr + "\""
                                + " is not a valid hex address" + "\nHint: can use "
                                + "\"SET JVM=$JVM#x\"" + " where x is the index");
            }

        }
        else
            cpr.output("Need to say what JVM required!" + "\nHint: can use "
                           + "\"SET JVM=$JVM#x\"" + " where x is the index");
            
        forcedEnd = true;
    }

    /** setPID inner method
     *      Purpose: set the current process within the current address space
     */
    public void setPID()
    {
        // Same token handling as setThread. The process id is matched case-insensitively within
        // the current address space, but the process's own spelling of the id is what gets stored.
        if (null == paramString)
          paramString = "";
        
        StringTokenizer st2 = new StringTokenizer(paramString);
        String strHelp = null;

        // check number of tokens first
        if (st2.countTokens() == 0)
        {
            strHelp = null;
        }
        else
            strHelp = st2.nextToken();


        if (null != strHelp)
        {
            String pid = strHelp;
            boolean found = false;
            String changeToPid = DvUtils.getValue("PID");
            String asid = DvUtils.getValue("ASID");

            if (changeToPid.toUpperCase().equals(pid.toUpperCase()))
            {
                cpr.output("Process id is already " + "\"" + changeToPid
                        + "\"!");
            }
            else
            {

                cpr.output("Trying to change process id from " + "\""
                    + DvUtils.getValue("PID") + "\" to " + "\"" + pid + "\"");

                DvDump theDump = DvConsole.theDump;
                DvProcess dpx[] = null;
                DvAddressSpace theAS = null;
                DvAddressSpace as[] = theDump.getAddressSpaces();

                // find the current address space
                for (int y = 0; y < as.length && !found; y++)
                {
                    if ((asid.equals(as[y].id())))
                    {
                        theAS = as[y];
                        dpx = theAS.getProcesses();
                        found = true;
                    }
                }

                // dpx is null only when the ASID setting matches no address space, which is
                // reported like an unknown process.
                if (null == dpx)
                    cpr.output(" " + "\"" + pid + "\""
                                   + " is not a valid process in current address space!\n"
                                   + "   Use " + "\"dis as\""
                                   + " to show valid address space/process " + "combinations ");
                else
                {
                    boolean pidFound = false;
                    for (int z = 0; z < dpx.length && !pidFound; z++)
                    {
                        if (pid.toUpperCase().equals(dpx[z].id().toUpperCase()))
                        {
                            cpr.output("Changed process id to " + "\"" + pid + "\"");
                            DvUtils.setValue("PID", dpx[z].id());

                            // Changing process also changes the thread. With no threads THREAD
                            // becomes "-1"; otherwise the first thread, Java or not, is taken,
                            // after jvmSetChange has compared it with the old current thread.
                            if (0 == dpx[z].getThreads().length)
                            {
                              DvUtils.setValue("THREAD","-1");
                            }
                            else
                            {
                              // Go with first
                              DvThread x1 = dpx[z].getThreads()[0];
                              jvmSetChange(theAS, theAS, dpx[z], x1);
                              DvUtils.setValue("THREAD", dpx[z].getThreads()[0].id());
                            }
                            pidFound = true;
                        }
                    }

                    if (false == pidFound)
                        cpr.output(" " + "\"" + pid + "\""
                                       + " is not a valid process in current address space!\n"
                                       + "   Use " + "\"dis as\""
                                       + " to show valid address space/process " + "combinations ");
                }
            }

        }
        else
            cpr.output("Need to say what process required!");
        
        forcedEnd = true;
    }

    /** setASID inner method
     *      Purpose: set the current address space
     */
    public void setASID()
    {
        // The address space id is matched case-insensitively. The current address space and
        // process are captured before anything changes so jvmSetChange can look up the old thread
        // for comparison.
        if (null == paramString)
          paramString = "";

        StringTokenizer st2 = new StringTokenizer(paramString);
        String strHelp = null;

        // check number of tokens first
        if (st2.countTokens() == 0)
        {
            strHelp = null;
        }
        else
            strHelp = st2.nextToken();


        if (null != strHelp)
        {
            String asid = strHelp;
            boolean found = false;
            String changeToAsid = DvUtils.getValue("ASID");

            // current address space and process, used to check for a jvm change
            DvAddressSpace tempAS = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
            DvProcess tempP = (DvProcess)DvUtils.getAPT(DvConsole.theDump, "P");

            if (changeToAsid.toUpperCase().equals(asid.toUpperCase()))
            {
                cpr.output("Address space is already " + "\"" + changeToAsid
                        + "\"!");
            }
            else
            {

                cpr.output("Trying to change address space id from " + "\""
                    + changeToAsid + "\" to " + "\"" + asid + "\"");

                DvDump theDump = DvConsole.theDump;
                int asIndex = 0;
                DvAddressSpace x = null;
                DvAddressSpace as[] = theDump.getAddressSpaces();

                // find the asID
                for (int y = 0; y < as.length && !found; y++)
                    if (as[y].id().toUpperCase().equals(asid.toUpperCase()))
                    {
                        found = true;
                        asIndex = y;
                        x = as[y];
                    }

                if (!found)
                    cpr.output(" " + "\"" + asid + "\""
                                   + " is not a valid address space!\n"
                                   + "   Use " + "\"dis as\"" + " to show valid address spaces");
                else
                {
                    DvUtils.setValue("ASID", as[asIndex].id());
                    cpr.output("Changed address space id to " + "\"" + asid + "\"");

                    // The new context is the first Java thread found across the processes, in
                    // order. With none, the first process is used with THREAD "-1". With no
                    // processes at all, both PID and THREAD become "-1".
                    DvProcess[] pr = as[asIndex].getProcesses();
                    if (0 == pr.length)
                    {
                        DvUtils.setValue("PID", "-1");
                        DvUtils.setValue("THREAD", "-1");
                    }
                    else
                    {
                        // Use the first java thread found in any process
                        boolean foundTheJvm = false;
                        for (int y = 0; (y < pr.length) && (!foundTheJvm); y++)
                        {

                            DvThread[] th = pr[y].getThreads();

                            for (int z = 0; (z < th.length) && (!foundTheJvm); z++)
                            {

                                if (th[z].isJava())
                                {
                                    DvUtils.setValue("PID", pr[y].id());
                                    jvmSetChange(tempAS,x,tempP,th[z]);
                                    DvUtils.setValue("THREAD", th[z].id());
                                    foundTheJvm = true;
                                }
                            }
                        } // for each process

                        if (!foundTheJvm)
                        {
                            // No java thread: just use the first process
                            DvUtils.setValue("PID", pr[0].id());
                            DvUtils.setValue("THREAD", "-1");
                        }
                    }
                }
            }
        }
        else
            cpr.output("Need to say what address space required!");
        
        forcedEnd = true;
    }
    
    /** reset inner method
     *      Purpose: reset static defaults
     */
    public void reset()
    {
        // Clears all four prev* fields back to null.
        prevVerb = null;
        prevModifier = null;
        prevParms = null;
        prevSeperator = null;
    }
    
    /** whatIs wrapper
     *      Purpose: client says what it is they are interested in
     */
    public void whatIs()
    {
        // Command-line wrapper: collects the answers from every plugin, then outputs them and ends
        // the command.
        Vector info = new Vector();
        whatIs(info);
        cpr.output(info);
        forcedEnd=true;
    }
    
    /** whatis inner method 
     *      Purpose: what is this?
     *      
     *  @param info - results
     */
    public void whatIs(Vector info)
    {
        // The modifier is tried as hex with an optional 0x. If it parses, it is treated as an
        // address, so a word made only of hex letters such as "ABC" counts as address 0xABC. Every
        // registered command plugin, this one included, is then asked, and each non-null answer is
        // added.
        DvAddress addr = null;
        if (null != verbModifier)
        {
            String s = verbModifier.toUpperCase();
            boolean isNumber = false;
            long value = 0;
            if ( verbModifier.toUpperCase().startsWith("0X"))
            {
              s = DvUtils.remove0x(s);
            }
        
            try
            {
              value = Long.parseLong(s,16);
              isNumber = true;
            }
            catch(NumberFormatException NFE) { ; }
              
            if (true == isNumber)
            {
                  info.add(" Its an address");
                  addr = new DvAddress(value);
            }
            
            DvDump theDump = DvConsole.theDump;
            // Ask all command plugins
            Vector plugins = DvConsole.getCommandPluginVector();
            for (int ix=0; ix < plugins.size(); ix++)
            {
               CommandPlugin c = 
                  (CommandPlugin)plugins.get(ix);
               String pluginWhatIs = c.whatIs(addr,verbModifier,theDump);
               if (null != pluginWhatIs)
                  info.add(pluginWhatIs);
            }
            
        }
        else
            info.add(DvUtils.getMultiplePropertyValues("WhatIs","DvBaseCommands.properties"));
                
    }
    
    /** whatis plugin generic routine
     * 
     */
    public String whatIs(DvAddress addr, String param, DvDump dmp) {
        // Answers only when an address was parsed. It checks whether the text matches a thread id
        // in the current process (with or without 0x) or an execution environment address. It then
        // checks whether the address is in the current address space and, if so, which loaded
        // module contains it.
        String info = "";
        if (null != addr) {
            if (null != dmp) {
                DvProcess proc = (DvProcess)DvUtils.getAPT(dmp,"P");
                DvThread[] d = proc.getThreads();
                boolean found = false;
                for(int ix=0; ix < d.length && !found; ix++)
                {
                  if ( (param.equals(d[ix].id())) ||
                          (param.toUpperCase().equals("0X"+d[ix].id().toUpperCase())) )
                  {
                    found = true;
                    info += " Its a known thread id in Process "+proc.id()+"\n";
                  }
                }
                boolean foundE = false;
                  // check exec env also
                  try
                  {
                    long value = Long.parseLong(DvUtils.remove0x(param),16);
                    for(int ix=0; ix < d.length && !foundE; ix++)
                    {
                      if (value == 
                              d[ix].eeAddress().getAddressAsLong())
                      {
                        foundE = true;
                        info += " Its a known execenv in Process "+proc.id()+"\n";
                      }
                    }
                    
                  }
                  catch(NumberFormatException NFE) { ; }
               }
           if (null != dmp) {
              if (true == DvUtils.checkAddressInDump(addr,(DvAddressSpace)
                  DvUtils.getAPT(dmp,"A")))
              {
                info += " Address \""+param+"\" is present in this dump";
                DvProcess proc = 
                  (DvProcess)DvUtils.getAPT(dmp,"P");
                if ( null != proc) {
                    DvLoaded dvL = null;
                    try
                    {
                      dvL = proc.getLoaded();
                    }
                    catch(Error err) {; } // not supported
                    if (null != dvL) {
                        DvModule[] loadedModules = dvL.getModules();
                        if (null != loadedModules) {
                            long addAsLong = addr.getAddressAsLong();
                            for (int zi=0; zi < loadedModules.length;zi++) {
                                long start = 
                                       loadedModules[zi].address().getAddressAsLong();
                                long size = loadedModules[zi].size();
                                // Module ranges include their end: a module at 0x400000 with size
                                // 0x1000 covers 0x400000 through 0x401000, and address 0x400010 is
                                // reported at offset 0x10. Setting zi to the array length ends the
                                // loop after the first match.
                                if ((addAsLong >= start) && 
                                        (addAsLong <= (start+size))) {
                                  info += "\n\tand is offset 0x"+Long.toHexString(addAsLong-start)+
                                  " within module " + loadedModules[zi].name();
                                  zi = loadedModules.length; // break
                                }
                            }
                        }
                    }
                }
                
                
              }
              else
                  info += " Address \""+param+
                               "\" is not an address present in this dump";
                
              }
              else
                info += " Cannot check address \""+param+
                           "\" as no dump identified yet";
        } else info += " Currently whatis only understands addresses";
        
        return info;
    }// whatIs plugin generic
    
    
    /* GUI Methods */
    
    /** guiMenus wrapper 
     *      Purpose: Initialise the Menu structure
     * 
     * @return DvMenu vector
     */
    public Vector guiMenus()
    {
        // Return the Vector of DvMenu objects
        Vector items = new Vector();
        
        // Builds the File, Memory and System menu entries. Each names its menu, its label, the
        // action method (always a static method of this class taking one String), this class's
        // name as the plugin, and a descriptive title as the last argument.
        DvMenuItem j0 = null;   
        DvMenuItem j1 = null;
        DvMenuItem j2 = null;

        // Open dump
        String data = "Open";
        String cPlugin = Name;
        String title = "Identify a dump file";
        j0   = new DvMenuItem("File",
                            data,        
                            -1,        
                            null,
                            false, // checkbox
                            "doOpenFile", 
                            cPlugin,
                            null,
                            null,
                            null,
                            null,
                            false,
                            title);
        items.add(j0);
        
        data = "Set FormatFile";
             cPlugin = Name;
             title = "Types file to be used when no imbedded types in dump";
             j0   = new DvMenuItem("File",
                                   data,        
                                   -1,        
                                   null,
                                   false, // checkbox
                                   "doSetFF",  
                                   cPlugin,
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   title);
        items.add(j0);
        
        // j1 Set WORKDIR
        data = "Set WorkDir";
        cPlugin = Name;
        title = "Set the working directory";
        j1   = new DvMenuItem("File",
                              data,        
                              -1,        
                              null,
                              false, // checkbox
                              "doSetWorkDir",          
                              cPlugin,
                              null,
                              null,
                              null,
                              null,
                              false,
                              title);
                     
        items.add(j1);
        
        items.add(new DvMenu("Memory", 77, false));
        
        data = "Map";
             cPlugin = Name;
             title = "Display the memory ranges";
             // The Map entry also names mmapDoubleClick, the static method that handles
             // double-clicks in the memory map table.
             j2       = new DvMenuItem("Memory",
                                   "Map",    
                                   -1,
                                   null,
                                   false,     // checkbox
                                   "displayMemoryMap",  
                                   cPlugin, // Name = base plugin
                                   null,
                                   "mmapDoubleClick",
                                   null,
                                   null,
                                   false,
                                   title);
        items.add(j2);
        
        
        data = "Display";
             cPlugin = Name;
             title = "Display memory at a specified address";
             j1       = new DvMenuItem("Memory",
                                   data,     
                                   -1,
                                   null,
                                   false,     // checkbox
                                   "displayMemory",  
                                   cPlugin, // Name = base plugin
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   title);
        items.add(j1);
        
        data = "Find";
        cPlugin = Name;
        title = "Search through memory";
        j1= new DvMenuItem("Memory",
                          data,     
                          -1,
                          null,
                          false,     // checkbox
                          "findInMemory",  
                          cPlugin, // Name = base plugin
                          null,
                          null,
                          null,
                          null,
                          false,
                          title);
    items.add(j1);
    
        //
        data = "Set JVM";
             cPlugin = Name;
             title = "Set current jvm for this dump";
             j1       = new DvMenuItem("System",
                                   data,        
                                   -1,        
                                   null,
                                   false, // checkbox
                                   "setValueJvm",  
                                   cPlugin, // Name = base plugin
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   title);
        items.add(j1);
        
        //
        data = "Set Thread";
             cPlugin = Name;
             title = "Set current thread for this dump";
             j1       = new DvMenuItem("System",
                                   data,        
                                   -1,        
                                   null,
                                   false, // checkbox
                                   "setValueThread",  
                                   cPlugin, // Name = base plugin
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   title);
        items.add(j1);
        
        //
        data = "Set Process";
             cPlugin = Name;
             title = "Set current Process for this dump";
             j1   = new DvMenuItem("System",
                                   data,        
                                   -1,        
                                   null,
                                   false, // checkbox
                                   "setValueProcess",    
                                   cPlugin, // Name = base plugin
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,            
                                   title);
        items.add(j1);
        
        //
        data = "Set Address Space";
             cPlugin = Name;
             title = "Set current address space for this dump";
             j1       = new DvMenuItem("System",
                                   data,        
                                   -1,        
                                   null,
                                   false, // checkbox
                                   "setValueAs",  
                                   cPlugin, // Name = base plugin
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   title);
        items.add(j1);
        
        data = "Dump Info";
             cPlugin = Name;
             title = "Information on the system that produced this dump";
             j2   = new DvMenuItem("System",
                                   data,        
                                   -1,        
                                   null,
                                   false, // checkbox
                                   "displaySystemSummary",    
                                   cPlugin, // Name = base plugin
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   title);
        items.add(j2);
    
        //
        data = "Sanity Check";
             cPlugin = Name;
             title = "Do the JVM eyecatchers look good?";
             j2   = new DvMenuItem("System",
                                   data,        
                                   -1,        
                                   null,
                                   false, // checkbox
                                   "displaySanityCheck",  
                                   cPlugin, // Name = base plugin
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,  
                                   title);
        items.add(j2);
        
        return items;
    }
    
    /**
     * "Open" in any case shows a file chooser; any other string is used directly as the dump path,
     * for example from the file history. returnVal starts at 0, which equals
     * JFileChooser.APPROVE_OPTION, so a direct path follows the approved branch. Cancelling the
     * chooser shows no error.
     */
    public static void doOpenFile(String fName)
    {
        String errorMessage = "Dump format not recognised";
        boolean isOKDump = false;
        
        DvUtils.writetoTrace("DvBaseCommands: doOpenFile entry: "+fName);
        
        int returnVal = 0;
        if (fName.toUpperCase().equals("OPEN"))
        {
            // Create a file chooser
            final JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
           
            // Accept all files
            fc.setFileFilter(new FileFilter() 
            {	
            	public boolean accept(File f) {
            		return true;
            	}
            	public String getDescription() {
            		return "*.*";
            	}
            });
            
            returnVal = fc.showOpenDialog(Dumpviewer.desktop);

            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                Dumpviewer.theFileName = fc.getSelectedFile().getPath();
            }
        }
        else
        {
            Dumpviewer.theFileName = fName;
        }
        
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {

            //Check for file existence
            File temp = new File(Dumpviewer.theFileName);
            if (temp.exists())
            {
                // Only when DvConsole.setTheDump accepts the dump is it added to the file history
                // and the menus enabled. Its messages go only to the trace.
                DvConsole.theDump = DvUtils.findDumpPlugin(Dumpviewer.theFileName);
                if (null != DvConsole.theDump)
                {
                    Vector retMsg = new Vector();
                    if (true == DvConsole.setTheDump(DvConsole.theDump, retMsg, Dumpviewer.theFileName))
                    {
                        fileHistory.insertPathname(Dumpviewer.theFileName);
                        Dumpviewer.enableMenus();
                        isOKDump = true;
                    }
                    if (0 != retMsg.size())
                    {
                        for (int ix = 0; ix < retMsg.size(); ix++)
                        {
                            DvUtils.writetoTrace((String) retMsg.get(ix));
                        }
                    }
                }
            }
            else
                errorMessage = "File " + Dumpviewer.theFileName + " not found";
        }
        // A good dump opens the address-space tree frame. A rejected or missing file shows the
        // message in the status line and a dialog. The default message covers an unrecognised
        // format or a dump that DvConsole did not accept.
        if (isOKDump == true)
        {
            // open Frame for ASID tree info.
            showASIDFrame();
        }
        else if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            DvUtils.writetoTrace("!!!!!!!!\n" + errorMessage + "\n!!!!!!!!");
            Dumpviewer.setStatusLine(errorMessage);
            Dumpviewer.genericInfoMessage(errorMessage);
        }
        
        DvUtils.writetoTrace("DvBaseCommands: doOpenFile exit - "+
                                                             (isOKDump == true?"true":"false"));
        
    }
    
    /**
     * Delegates to doOpenFile with the path, so the direct-path branch is used unless the argument
     * is "Open".
     */
    public void loadFile(String file)
    {
        DvUtils.writetoTrace("DvBaseCommands: loadFile entry: "+file);
        doOpenFile(file);
        DvUtils.writetoTrace("DvBaseCommands: loadFile exit: "+file);
        
    }
    
    public String getApplicationName()
    {
        return "DUMPVIEWER";
    }
    
    
    public JMenu getFileMenu()
    {
        // The file menu is taken as the first menu of the main menu bar.
        return Dumpviewer.mainmenubar.getMenu(0);
    }
    
    
    /**
     * Creates and initialises the shared history on first use from selfRef. A type starting with
     * "f" returns the stored format file name, "w" the stored work directory, and anything else
     * null. A new exit listener built on the history is attached to the main window each time this
     * runs.
     */
    public static String setUpFileHistory(String type)
    {
        // Create the file history on first use
        if (null == fileHistory)
        {
            DvBaseCommands t = selfRef;
            fileHistory = new DvFileHistory(t);
            fileHistory.initFileMenuHistory();
        }
        
        String ret = null;
        
        if (type.startsWith("f"))
        {
            ret = fileHistory.getFFName();
        }
        if (type.startsWith("w"))
        {
            ret = fileHistory.getWDName();
        }
        
        Dumpviewer.exitListener = new DVExitListener(fileHistory);
        Dumpviewer.selfRef.addWindowListener(Dumpviewer.exitListener);
        
        return ret;
    }
    
    
    /**
     * Shows the memory ranges of the first address space in a table. The end column is start plus
     * length, so a range at 0x1000 with length 0x200 shows 0x1200 as its end.
     */
    public static void displayMemoryMap(String  pluginCmdsThis)
    {
        // Table of the memory ranges of the first address space
        DvMemRanges[] memoryRanges = DvConsole.theDump.getAddressSpaces()[0].getMemRanges();
        
        
        String[] columnNames = new String[] { "Start Address", "End Address  ", "Length   " };
        int rows = memoryRanges.length;
        
        String[] col_1   = new String[rows];
        String[] col_2   = new String[rows];
        long[]   col_3   = new long[rows];
        
        for(int x=0; x< rows; x++)
        {
          col_1[x] = memoryRanges[x].addressStart().convertToHex();
          col_3[x] = (memoryRanges[x].length());
          col_2[x] = (new DvAddress(memoryRanges[x].addressStart().getAddressAsLong() + col_3[x])).convertToHex();
        }
        
        
        // Model for all the info needed for the Mmap table
        MmapTableModel model = new MmapTableModel(col_1, col_2, col_3, rows, columnNames);
        
        // Create table driven by the model m
        JTable table = new JTable(model);
        
        // Set various properties
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Enable one row at a time is to be selected
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        JInternalFrame theFrame = 
          Dumpviewer.getInternalFrame("Memory Mapping",
                                       Dumpviewer.theIFM.getDefaultProperties(), // scrollableFrames
                                       5,
                                       pluginCmdsThis);
        // X Y Width Height
        Dumpviewer.addIFrameToDesktop(theFrame,
                                 300,250,100,100);
        
        // Create a JScrollPane to manage the presentation of the table
        JScrollPane scrollPane = new JScrollPane(table,
                                                 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // The scroll pane fills the frame's centre, and the frame's preferred size is set to 300
        // by 300.
        theFrame.getContentPane().setLayout(new BorderLayout());
        Dimension dx = new Dimension(300, 300);

        theFrame.setPreferredSize(dx);
        
        theFrame.getContentPane().add(BorderLayout.CENTER,scrollPane);

        // double click on a row is handled by mmapDoubleClick
        Dumpviewer.addMouseListener(theFrame, table);
      
    } // Display Memory Map
    
    /**
     * Opens a memory scroller frame with no starting address; the user enters one in the scroller.
     */
    public static void displayMemory(String in)
    {
      JInternalFrame theFrame = 
          Dumpviewer.getInternalFrame("Memory Scroller ????????",
                                       Dumpviewer.theIFM.getDefaultProperties(), // scrollableFrames
                                       6);
      // X Y Width Height
      Dumpviewer.addIFrameToDesktop(theFrame,
                               400,550,250,50);
      new DvMemoryScroller(theFrame,Dumpviewer.dvConsole);
    } // Display Memory
    
    /**
     * Opens a scroller already positioned at the given address and length, with the address in the
     * frame title.
     */
    public static void displayMemory(DvAddress xDefaultAddress, long lngth) {
       JInternalFrame theFrame = 
           Dumpviewer.getInternalFrame("Memory Scroller "+xDefaultAddress.convertToHex(),
                                        Dumpviewer.theIFM.getDefaultProperties(), // scrollableFrames
                                        6);
       // X Y Width Height
       Dumpviewer.addIFrameToDesktop(theFrame,
                                400,550,250,50);
       new DvMemoryScroller(theFrame,
           Dumpviewer.dvConsole,xDefaultAddress,lngth); 
    }
    public static void findInMemory(String in) {
        // open the Find (Memory) iFrame
     JInternalFrame theFrame = 
           Dumpviewer.getInternalFrame("Memory Find",
                                        Dumpviewer.theIFM.getDefaultProperties(), // scrollableFrames
                                        6);
       // X Y Width Height
       Dumpviewer.addIFrameToDesktop(theFrame,
                                270,320,350,200);
       
       // The DvMemoryFind object is made once and shared by every Memory Find frame opened later.
       if (null == dvMemoryFind)
         dvMemoryFind = new DvMemoryFind();
       
       new DvFindInMemory(theFrame,Dumpviewer.dvConsole, dvMemoryFind);
    }
    
    /**
     * Opens the address space, process and thread tree frame, then puts the current context string
     * from asidState on the status line.
     */
    public static void showASIDFrame()
    {
        String archString = "unknown";
        String dumpString = "unknown";
        String asString = "unknown";
    
        int processVctrSize = 0;
        String bitString = "unknown";
        String endianString = "unknown";
                
        JInternalFrame JIF= setupASIDframe();
        
        DvConsole.theDump.getArchitecture();
        String state = asidState();
        
        if ( true == Dumpviewer.is32BitDump)
          bitString = "32-Bit";
        else  if ( true == Dumpviewer.is64BitDump)
          bitString = "64-Bit";
        if ( true == Dumpviewer.isBigEndDump)
          endianString = "Big Endian";
        else  if ( true == Dumpviewer.isLittleEndDump)
          endianString = "Little Endian";
        
        Dumpviewer.setStatusLine(state);
        
    }
    
    /**
     * Builds the status line from the current settings, for example "arch= X   dump=D   jvm=0xJ
     * thread=T  as=A  proc=P". An architecture of -1 shows "Unknown bitness" without the trailing
     * spaces.
     */
    public static String asidState()
    {
        int archval = DvConsole.theDump.getArchitecture();
        String archString = "";
        if ( -1 == archval)
          archString = "Unknown bitness";
        else
          archString = "arch= " + Dumpviewer.convertArchitecture(archval) +"   ";
        
        String dumpString = "dump="+ DvUtils.getValue("DUMP") +"   ";
        
        String jvmString = "jvm=0x"+DvUtils.getValue("CURRJVM")+"  ";
        String threadString = "thread="+DvUtils.getValue("THREAD")+"  ";
        String asString = "as="+DvUtils.getValue("ASID")+"  ";
         String processString = "proc="+DvUtils.getValue("PID");
        String state = archString+dumpString+jvmString+threadString+asString+processString;
        
        return state;
    }
    
    
    /**
     * The frame is placed using half the main window's width, less 10 pixels, and its content is
     * the tree built by Dumpviewer.createASIDTree.
     */
    public static JInternalFrame setupASIDframe()
    {
        JInternalFrame theASIDs = 
            Dumpviewer.getInternalFrame("Asid-Process-Threads",
                                          Dumpviewer.theIFM.getDefaultProperties()-2, // scrollableFrames
                                          6);
        // X Y Width Height
        Dumpviewer.addIFrameToDesktop(theASIDs,
                                 360,(Dumpviewer.selfRef.getWidth()-10)/2,0,0);
        
        //Ok now we have the frame build the ASID tree
         JTree theTree =  Dumpviewer.createASIDTree();
         
        Dumpviewer.theIFM.addContentToFrame(theASIDs,theTree);
        
        return theASIDs;
        
    }

    // Table model for the memory map: start address, end address, length
    static class MmapTableModel extends AbstractTableModel {
        
        /**
         * Table model for the memory map. Column 0 is the start address text, column 1 the end
         * address text and column 2 the length as a Long; other columns return 999. Without values
         * every cell reads as Integer 0.
         */
        boolean valsgiven = false; 
        String col1_vals[];
        String col2_vals[];
        long col3_vals[];
        
        String[] columnNames = { "C1", "C2", "C3", "C4","C5","C6" };

        int nRows;
        int nColumns;
        
        public int getColumnCount() { return nColumns; }
        public String getColumnName(int column) { return columnNames[column]; }
        public int getRowCount() { return nRows; }
        public Object getValueAt(int row, int col) 
        {
          if ( false == valsgiven )
            return new Integer(0);
          if (col == 0)
            return new String(col1_vals[row]);
          if (col == 1)
            return new String(col2_vals[row]);
          if (col == 2)
            return new Long(col3_vals[row]);
          return new Long(999l);
        }
        
        /**
         * Edits are ignored, so the table keeps the values it was built with.
         */
        public void setValueAt(Object value, int row, int col) { ; }
        

        /* Constructor
         * n_rows = number of rows
         * n_cols = number of columns
         * colHeads = column titles (up to six)
         */
         public MmapTableModel(int n_rows, int n_cols, String[] colHeads) {
           // Column titles are copied until colHeads runs out. The index exception stops the copy,
           // so with three titles columns C4 to C6 keep their defaults.
           nRows = n_rows;
           nColumns = n_cols;
           try {
             columnNames[0] = colHeads[0];
             columnNames[1] = colHeads[1];
             columnNames[2] = colHeads[2];
             columnNames[3] = colHeads[3];
             columnNames[4] = colHeads[4];
             columnNames[5] = colHeads[5];
           } catch(java.lang.ArrayIndexOutOfBoundsException e) { ; }
         }
        /**
         * valsgiven switches getValueAt to the supplied arrays. The column count equals the number
         * of titles given, three in displayMemoryMap.
         */
        public MmapTableModel(String col_1[], String col_2[],long col_3[], int rows, String[] colHeads) {
           valsgiven = true;
           nRows = rows;
           nColumns = colHeads.length;
           col1_vals = col_1;
           col2_vals = col_2;
           col3_vals = col_3;
           
           try {
             columnNames[0] = colHeads[0];
             columnNames[1] = colHeads[1];
             columnNames[2] = colHeads[2];
             columnNames[3] = colHeads[3];
             columnNames[4] = colHeads[4];
             columnNames[5] = colHeads[5];
           } catch(java.lang.ArrayIndexOutOfBoundsException e) { ; }
         }
         
        
    }
    
    // Opens a memory scroller on the memory range selected in the memory map table
    public static void mmapDoubleClick(JInternalFrame jif, MouseEvent evt)
    {
        // A double-click on a table row opens a memory scroller over the selected range. The row
        // indexes the memory ranges of the address space in Dumpviewer.currentAS. Events from
        // anything other than a JTable are only traced.
        DvUtils.writetoTrace("DVBaseCommands:mmapDoubleClick entry");
        
        Object o = evt.getSource();
        if (o instanceof JTable) {
            if (null != o) {
                JTable whichTable = (JTable)o;
                int row = whichTable.getSelectedRow();
                if (-1 != row) {
                     DvAddressSpace[] as = DvConsole.theDump.getAddressSpaces();
                     displayMemory(as[Dumpviewer.currentAS].getMemRanges()[row].addressStart(),
                                   as[Dumpviewer.currentAS].getMemRanges()[row].length());
                } // row selected
            } // valid object
        }
        else
            DvUtils.writetoTrace(" .... event not associated with our JTable !!! ");
        
        DvUtils.writetoTrace("DVBaseCommands:mmapDoubleClick exit");
    }
    /**
     * Writes each entry DvConsole collected for the sanity check, one output call per entry.
     */
    public void doSanityCheck()
    {
        // dump out the vector
        for(int f=0; f < DvConsole.sanityCheckVector.size(); f++) {
          cpr.output(DvConsole.sanityCheckVector.get(f));
        }
        forcedEnd = true;
    }
    
    /**
     * Reuses the command-line summary through selfRef, which also sends the lines through
     * cpr.output. The lines are converted to one string and shown in a read-only text area.
     */
    public static void displaySystemSummary(String q)
    {
        DvUtils.writetoTrace("DVBaseCommands:displaySystemSummary entry");
        Vector info = new Vector();
        selfRef.displaySystem(info);
        
        String formattedresponse = DvUtils.convertResponse(info,true);
        JInternalFrame theFrame = 
            Dumpviewer.theIFM.createNewFrame("Dump Info",
                                         Dumpviewer.theIFM.getDefaultProperties(), // scrollableFrames
                                         0);
        // X Y Width Height
        Dumpviewer.addIFrameToDesktop(theFrame,
                                230,250,5,Dumpviewer.selfRef.getHeight()-330);
        JTextArea jTA = new JTextArea(formattedresponse,8,25);
        jTA.setEditable(false);
        Dumpviewer.theIFM.addContentToFrame(theFrame,jTA);
        
        
        DvUtils.writetoTrace("DVBaseCommands:displaySystemSummary exit");
    }
    /** r inner method
     *      Purpose: right justify
     *   
     *  @param srcPar - source string
     *  @param destLen - how long
     *  
     */
    public String r(String srcPar, int destLen)
    {
       // Left-pads with spaces up to destLen; r("ab", 5) gives "   ab". A string already at least
       // destLen long is returned unchanged.
       String s = srcPar;
        if (destLen > s.length())
        {
            s = "                            "
                    .substring(0, destLen - s.length())
                    + s;
        }
        return s;
    }
    
    /** doSetWorkDir inner method
     *      Purpose: set the current work directory
     *   
     *  @param aNull - unused
     */
    public static void doSetWorkDir(String aNull)
    {
        // Directory chooser opening in the user's current directory with the stored work directory
        // preselected. The listener makes the directory just navigated into the selection, so
        // approving inside a directory picks that directory.
        DvUtils.writetoTrace("DVBaseCommands:doSetWorkDir entry");
        
        String WD = DvUtils.getValue("WorkDir");
        
        // Create a file chooser
        final JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        
        fc.setSelectedFile(new File(WD));
        // Accept all files
        fc.setFileFilter(new FileFilter() 
        {	
            public boolean accept(File f) {
            	return true;
            }
            public String getDescription() {
            	return "*.*";
            }
        });
        
        fc.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e) {
                  String prop = e.getPropertyName();
      
                  // Select the directory that was navigated into
                  if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
                  {
                      JFileChooser top = (JFileChooser) e.getSource();
                      top.setSelectedFile((File) e.getNewValue() );
                  }
            }
      });
      
      int returnVal = fc.showOpenDialog(Dumpviewer.desktop);
  
          if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                String theDirName = fc.getSelectedFile().getPath();
                
                //Check for directory existence
                boolean isExistingFile = false;
                File temp = new File(theDirName);
                if (temp.exists() ) {
                    isExistingFile = true;
                }
                
                // The stored value always gets a trailing separator, matching what SET WORKDIR
                // produces. It is saved in the file history and shown in the menu label.
                if (isExistingFile == true) {
                    // force on trailing sep
                    String theSep = System.getProperty("file.separator");
                    DvUtils.setValue("WORKDIR", theDirName+theSep);
                    fileHistory.setWDName(theDirName + theSep);
                    // Reset menu item
                    Dumpviewer.savedWorkDir.setText("Set WorkDir ("+theDirName+")");
                    
                }
                else
                    Dumpviewer.genericInfoMessage("Directory "+theDirName+" invalid");
            }
        DvUtils.writetoTrace("DVBaseCommands:doSetWorkDir exit");
    }
    
    /** doSetFF inner method
     *      Purpose: set the Format File
     *   
     *  @param aNull - unused
     */
    
    public static void doSetFF(String aNull)
    {
        // File chooser for the format file, preselecting the stored value. An existing file is
        // stored, saved in the history and shown in the menu label; unlike SET FORMATFILE,
        // DvUtils.loadFormatFile is not called here.
        DvUtils.writetoTrace("DVBaseCommands:doSetFF entry");
        
        String FF = DvUtils.getValue("FORMATFILE");
        
        // Create a file chooser
        final JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        fc.setSelectedFile(new File(FF));
        // Accept all files
        fc.setFileFilter(new FileFilter() 
            {	
                public boolean accept(File f) {
                	return true;
                }
                	public String getDescription() {
                		return "*.*";
                	}
             });
            
            int returnVal = fc.showOpenDialog(Dumpviewer.desktop);

            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                String theFileName = fc.getSelectedFile().getPath();
                
                //Check for file existence
                boolean isExistingFile = false;
                File temp = new File(theFileName);
                if (temp.exists() ) {
                    isExistingFile = true;
                }
                
                if (isExistingFile == true) {
                    DvUtils.setValue("FORMATFILE", theFileName);
                    fileHistory.setFFName(theFileName);
                    // Reset menu item
                    Dumpviewer.savedSetFF.setText("Set FormatFile ("+theFileName+")");
                }
                else
                    Dumpviewer.genericInfoMessage("File "+theFileName+" does not exist");
            }
        DvUtils.writetoTrace("DVBaseCommands:doSetFF exit");
        
    }
    
    // Show the sanity check vector in a frame
    
    public static void displaySanityCheck(String q)
    {
        // Shows DvConsole's sanity check lines in a read-only text area, converted with the false
        // option of DvUtils.convertResponse.
        Vector info = DvConsole.sanityCheckVector;
        
        String formattedresponse = DvUtils.convertResponse(info, false);
        JInternalFrame theFrame = Dumpviewer.theIFM.createNewFrame(
                                           "Sanity Check Information", Dumpviewer.theIFM
                                                   .getDefaultProperties(), // scrollableFrames
                                           0);
        // X Y Width Height
        Dumpviewer.addIFrameToDesktop(theFrame, 230,350,5,
                                               Dumpviewer.selfRef.getHeight()-330);
        JTextArea jTA = new JTextArea(formattedresponse,8,25);
        jTA.setEditable(false);
        Dumpviewer.theIFM.addContentToFrame(theFrame, jTA); 
    }
    
    /*************************************************
     * Lets the user choose the current jvm through a popup from those in the dump
     ************************************************/
    public static void setValueJvm(String x)
    {
        x.toUpperCase();
        
        // With fewer than two JVMs a message says no change is needed, but a single JVM is still
        // offered in the chooser afterwards. Entries are shown as "0x" plus the address in hex.
        Vector jvmsInDump = DvConsole.getJvmsInDump();
        int size = jvmsInDump.size();
         
        if (size < 2)
          Dumpviewer.genericInfoMessage(" Only 1 JVM - no need for change");
        
        if ( size > 0)
        {
          String[] jvms = new String[size];
          for (int w = 0; w < size; w++)
            jvms[w] = "0x"+Long.toHexString(
                        ((Long)(jvmsInDump.get(w))).longValue());
          
          int which = Dumpviewer.chooseAValue(jvms,"Choose a Jvm");
        
          if (which != -1)
          {
            // A choice whose text contains the current CURRJVM value counts as already current.
            // Otherwise the choice is applied through setCurrentJvm on selfRef and the status line
            // is refreshed.
            if (-1 == jvms[which].indexOf(DvUtils.getValue("CURRJVM")))
            {
              selfRef.setParamString(jvms[which]);
              selfRef.setCurrentJvm();
              Dumpviewer.setStatusLine(asidState());
              Dumpviewer.genericInfoMessage(" JVM changed to "+
                                                   jvms[which]);
            }
            else
              Dumpviewer.genericInfoMessage(" JVM is already "+jvms[which]+" no need for change");
          }
          
        }
    }
    
    /*************************************************
     * Lets the user choose through a popup from the java threads
     * of the current jvm. If only one thread then dont offer the choice
     ************************************************/
    
    public static void setValueThread(String x)
    {
        // Finds the current process from ASID and PID, and the current thread from THREAD. The
        // choices are the Java threads in the same JVM as the current thread, and the chooser
        // appears only when the process has more than one thread and more than one qualifying
        // thread exists.
        String val = DvUtils.getValue("PID");
        String val2 = DvUtils.getValue("THREAD");
        String val3 = DvUtils.getValue("ASID");
        
        boolean found = false;
        DvAddressSpace lp = null;
        DvProcess lp2 = null;
        
        DvAddressSpace []dax = DvConsole.theDump.getAddressSpaces();
        for (int ix=0; ix < dax.length && !found; ix++)
        {
           if (val3.equals(dax[ix].id()))
           {
              lp = dax[ix];
              DvProcess temp[] = lp.getProcesses();
              for (int ix2=0; ix2 < temp.length && !found; ix2++)
              {
                  if (temp[ix2].id().equals(val))
                  {
                     lp2 = temp[ix2];
                     found = true;
                  }
              }
           }
        }
        
        if (true == found)
        {
           DvThread temp2 = null;
           found = false;
           DvThread temp[] = lp2.getThreads();
           int maxLen = temp.length;
           for (int ix2=0; ix2 < maxLen && !found; ix2++)
           {
              if (temp[ix2].id().equals(val2))
              {
                 found = true;
                 temp2 = temp[ix2];
              }
           }
           
           if (maxLen > 1)
           {
              int size = 0;
              String threads[] = new String[maxLen];
              for(int ix3=0; ix3 < maxLen; ix3++)
              {
                  if (temp[ix3].isJava())
                  {
                      if (true == DvUtils.sameJvm(lp,temp2,lp,temp[ix3]))
                      {
                          threads[size]=temp[ix3].id();
                          size++;
                      }
                  }
              }// for
              
              // okay now does this list contain more than one
              if (size > 1)
              {
                  String threads2[] = new String[size];
                  System.arraycopy(threads,0,threads2,0,size);
                  int which = Dumpviewer.chooseAValue(threads2,
                                                            "Choose a Thread from this jvm");
                  if (which != -1)
                  {
                    // The chosen id goes through setThread on selfRef, so the normal checks and
                    // the JVM-change handling apply; a choice containing the current THREAD value
                    // is treated as no change.
                    if (-1 == threads2[which].indexOf(DvUtils.getValue("THREAD")))
                    {
                     selfRef.setParamString(threads2[which]);
                     selfRef.setThread();
                     Dumpviewer.setStatusLine(asidState());
                     Dumpviewer.genericInfoMessage(" Thread changed to "+
                                                   threads2[which]);
                    }
                    else
                      Dumpviewer.genericInfoMessage(" Thread is already "+
                            threads2[which]+" no need for change");
                  }
              }
              else Dumpviewer.genericInfoMessage(" 1 (or 0) threads found for "+
                                                                     " this Jvm else request ignored");
           }
           else Dumpviewer.genericInfoMessage(" 1 (or 0) threads found - "+
           " therefore request ignored");
        }
    }
    
    /*************************************************
     * Lets the user choose through a popup from the processes
     * of the current address space. If only one process then dont offer the choice
     ************************************************/
    public static void setValueProcess(String x)
    {
        // Lists the processes of the current address space and offers a choice only when there are
        // at least two. The choice goes through setPID on selfRef, which also moves THREAD to that
        // process's first thread.
        String val = DvUtils.getValue("PID");
        String val2 = DvUtils.getValue("THREAD");
        String val3 = DvUtils.getValue("ASID");
        
        boolean found = false;

        DvAddressSpace []dax = DvConsole.theDump.getAddressSpaces();
        int maxLen = dax.length;
        DvAddressSpace temp = null;
        
        for (int ix=0; ix < maxLen && !found; ix++)
        {
           if (val3.equals(dax[ix].id()))
           {
              found = true;
              temp = dax[ix];
           }
        }
        
        DvProcess temp2[] = temp.getProcesses();
        int maxLen2 = temp2.length;
        
        if (maxLen2 >= 2)
        {
              String procs[] = new String[maxLen2];
              for(int ix3=0; ix3 < maxLen2; ix3++)
              {
                  procs[ix3]=temp2[ix3].id();
              }
              int which = 
                  Dumpviewer.chooseAValue(procs,"Choose a process from this AddressSpace");
              if (which != -1)
              {
                if (-1 == procs[which].indexOf(DvUtils.getValue("PID")))
                {
                 selfRef.setParamString(procs[which]);
                 selfRef.setPID();
                 Dumpviewer.setStatusLine(asidState());
                 Dumpviewer.genericInfoMessage(" Process changed to "+
                                               procs[which]);
                }
                else
                  Dumpviewer.genericInfoMessage(" Process is already "+procs[which]+
                                                    " no need for change");
              }
         } // one process == no need
         else Dumpviewer.genericInfoMessage(" 1 (or 0) processes found - "+
         " therefore request ignored");
    }// setValueProcess
    
    /*************************************************
     * Lets the user choose through a popup from the address spaces
     * of the dump. If only one AS then dont offer the choice
     ************************************************/
    public static void setValueAs(String x)
    {
        // Lists every address space in the dump and offers a choice only when there are at least
        // two. The choice goes through setASID on selfRef, which also resets PID and THREAD for
        // the new space.
        String val3 = DvUtils.getValue("ASID");
        DvAddressSpace []dax = DvConsole.theDump.getAddressSpaces();
        int maxLen = dax.length;

        DvAddressSpace temp[] = dax;
        
        if (maxLen >= 2)
        {
              String as[] = new String[maxLen];
              for(int ix3=0; ix3 < maxLen; ix3++)
              {
                  as[ix3]=temp[ix3].id();
              }
              int which = 
                  Dumpviewer.chooseAValue(as,"Choose an AddressSpace from this dump");
              if (which != -1)
              {
                if (-1 == as[which].indexOf(DvUtils.getValue("ASID")))
                {
                 selfRef.setParamString(as[which]);
                 selfRef.setASID();
                 Dumpviewer.setStatusLine(asidState());
                 Dumpviewer.genericInfoMessage(" AddressSpace changed to "+
                                               as[which]);
                }
                else
                  Dumpviewer.genericInfoMessage(" AddressSpace is already "+as[which]+
                                                    " no need for change");
              }
         } // one as == no need
         else Dumpviewer.genericInfoMessage(" 1 (or 0) address spaces found - "+
         " therefore request ignored");
    }// setValueAs

}
