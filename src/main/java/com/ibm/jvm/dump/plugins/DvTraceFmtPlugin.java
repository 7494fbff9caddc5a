package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvTraceScroller;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.TraceFormatterListener;
import com.ibm.jvm.format.TraceFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * DvTraceFmtPlugin.java Dumpviewer Plugin-in to handle Formatting Trace data
 */

public class DvTraceFmtPlugin extends CommandPlugin {
  // indicates whether output should be cosmetically sepereated by
  // lines.
  private boolean printLines = true;

  // This is the name of this plugin.

  private static String thisName = "com.ibm.jvm.dump.plugins.DvTraceFmtPlugin";

  protected static Vector output = new Vector();

  private static boolean verbose = false;

  private static Vector summaryData = null;

  // this is the addressspace of this dump.
  protected DvAddressSpace as = null;

  // this is the extracted.trc filename.

  protected static String snapTraceFileName = null;

  // this is the name of the .info file used for retrieving
  // summary data.

  protected static String snapTraceInfoFileName = null;

  // this is the fmt output file name. (.fmt)

  protected static String snapTraceOutputFileName = null;

  // Start line number and page length for trace line show command

  private static int traceOutStart = 1;

  private static int traceOutPage = 25;

  public static int waitFlag = 0;

  // Formatted trace file name, used when spawning the trace browser.

  public static String savedFileName = null;

  // Hashtable of trace records - hold unique seqeunces.

  private static Hashtable traceRecords = null;

  // Storage of supported commands
  private static String[] commandsSupported = {
      "TRACE,*,EXTRACT,*,CMD_TraceExtract",
      "TRACE,*,FORMAT,*,CMD_TraceFormat",
      "TRACE,*,DISPLAY,*,CMD_TraceDisplay",
      "TRACE,*,SUMMARY,*,CMD_TraceSummary",
      "TRACE,*,THREADS,*,CMD_TraceThreads",
      "TRACE,*,VERBOSE,*,CMD_TraceCMD",
      "TRACE,*,SYMBOLIC,*,CMD_TraceCMD",
      "TRACE,*,INDENT,*,CMD_TraceCMD",
      "TRACE,*,ENTRIES,*,CMD_TraceEntries",
      "TRACE,*,OUTFILENAME,*,CMD_TraceOutfilename",
      "TRACE,*,DATADIR,*,CMD_TraceDataDir", "TRACE,*,SET,*,CMD_TraceSet",
      "TRACE,*,HELP,*,CMD_TraceHelp" };
  
  // Self reference for GUI callbacks.
  public static DvTraceFmtPlugin selfRef;

  public DvTraceFmtPlugin() {
    super();
    selfRef = this;
  }
  
  /**
   * CMD_TraceHelp
   */
  public void CMD_TraceHelp() {

    printBanner(true, "", false);
    output.add("HELP FOR USING TRACE\n====================\n");
    output.add("These are the currently supported commands:\n");
    output.add("TRACE FORMAT              - formats the extracted trace file.");
    output
        .add("TRACE EXTRACT             - writes in-memory trace buffers to an \"extracted\n                            trace file\".");
    output
        .add("TRACE SUMMARY             - display the summary information for an extracted\n                            trace file.\n");
    output
        .add("TRACE DISPLAY             - display the current page of the trace output file.");
    output
        .add("TRACE DISPLAY ALL         - display entire trace file (warning - long!)");
    output
        .add("TRACE DISPLAY +           - display the next page of the trace output file.");
    output
        .add("TRACE DISPLAY -           - display the previous page of the trace output file.");
    output
        .add("TRACE DISPLAY PAGE=nn     - set the length of the page for trace display.\n");
    output.add("TRACE THREADS             - list all the threads in the dump.");
    output
        .add("TRACE THREADS 0xnn[,0xnn] - format infomation only for these threads.\n");
    output
        .add("TRACE SET                 - display all env vars affecting trace formatting.");
    output.add("TRACE SET option=value    - set one of these env vars.");
    output
        .add("TRACE OUTFILENAME < file>  - write the formatted trace to the selected file.");
    output
        .add("TRACE INDENT true|false   - sets indent mode on or off for formatting.");
    output
        .add("TRACE ENTRIES id[,id...]  - format infomation only for these components.");
    output
        .add("TRACE SYMBOLIC true|false - sets symbolic option on or off for formatting.\n                            (symbolic trace point names in trace output.)");
    output
        .add("TRACE DATADIR <directory> - Set TraceFormat.dat directory (ibm.dg.trc.format)");
    output
        .add("TRACE VERBOSE true|false  - sets verbose mode on or off (contents of buffers\n                            are displayed as they are formatted etc.)\n");
    outputAndFlush("TRACE HELP                - this information.");

    printBanner(true, "End of Trace Help", true);

    forcedEnd = true;
  }

  /**
   * CMD_TraceDisplay
   */
  public void CMD_TraceDisplay() {
    // If no dump has been accessed, then nothing can be done.
    if (noDumpAccessed()) {
      forcedEnd = true;
      return;
    }

    if (snapTraceOutputFileName == null) {
      printBanner(true, "", true);
      outputAndFlush("Unable to comply - trace must first be formatted.");
      printBanner(true, "finished Trace Display", true);
      forcedEnd = true;
      return;
    }

    if (paramString == null) // Default command - display current page.
    {
      // Shows the current page, which covers lines traceOutStart through
      // traceOutStart+traceOutPage-1. With the defaults that is lines 1 to 25.
      displayFile(snapTraceOutputFileName, traceOutStart, traceOutStart
          + traceOutPage - 1);

    } else if ((paramString.length() > 5)
        && ((paramString.toUpperCase()).substring(0, 5).equals("PAGE="))) {
      String newpage = new String((paramString).substring(5, paramString.length()));

      // A value that is not a number is reported with the page-size error. The
      // upper check lets 10001 through, although the message says 10000.
      Integer page = null;
      try {
        page = new Integer(newpage);
      } catch (NumberFormatException nfex) {
      }

      if (page == null || page.intValue() < 5 || page.intValue() > 10001)
        outputAndFlush("\nERROR: Page size must be between 5 and 10000.");
      else {
        outputAndFlush("\nPage size set to " + page);
        traceOutPage = page.intValue();
      }

    } else if ((paramString.toUpperCase()).equals("ALL")) {

      outputAndFlush("");
      // "ALL" is treated as lines 1 to 1000000. Output stops there for longer files.
      displayFile(snapTraceOutputFileName, 1, 1000000);

    } else if ((paramString.substring(0, 1)).equals("+")) {
      // Move forward one page first. If nothing could be shown (past end of file), step back so
      // that the position stays on the last page that had content.
      traceOutStart = traceOutStart + traceOutPage;

      outputAndFlush("");
      if (displayFile(snapTraceOutputFileName, traceOutStart, traceOutStart
          + traceOutPage - 1) == false) {
        traceOutStart = traceOutStart - traceOutPage;

        if (traceOutStart < 1) {
          traceOutStart = 1;
        }
      }

    } else if ((paramString.substring(0, 1)).equals("-")) {
      // Paging back is clamped at line 1. With start 10 and page 25, start becomes 1, not -15.
      traceOutStart = traceOutStart - traceOutPage;
      if (traceOutStart < 1) {
        traceOutStart = 1;
      }

      outputAndFlush("");
      displayFile(snapTraceOutputFileName, traceOutStart, traceOutStart
          + traceOutPage - 1);

    } else {
      printBanner(true, "", true);
      outputAndFlush("Usage Error:\n   TRACE DISPLAY [ + | - | ALL ]");
      printBanner(true, "", true);
    }

    forcedEnd = true;

  } // end of CMD_TraceDisplay
  
  /**
   * CMD_TraceCMD
   */
  public void CMD_TraceCMD() {
    printBanner(true, "", false);
    outputAndFlush("Query/Set Formatted Trace Options\n=================================\n");

    // verbModifier must be non-null here. doTraceCMD gets the prefixed name, e.g. "TRACE_VERBOSE".
    verbModifier = verbModifier.toUpperCase();

    if (!(verbModifier.equals("SYMBOLIC")) && !(verbModifier.equals("VERBOSE"))
        && !(verbModifier.equals("INDENT"))) {
      outputAndFlush("Usage error:\n   unrecognised TRACE option: "
          + verbModifier);

    } else {
      doTraceCMD("TRACE_" + verbModifier.toUpperCase());
    }

    printBanner(true, "", true);
    forcedEnd = true;

  } // end of CMD_TraceCMD

  /**
   * doTraceCMD : handles the parameters for the verbose symbolic and indent
   * commands. This would be a modifier, except that it is called by CMD_TraceSet
   *
   * @param which
   *          a string containing one of: TRACE_VERBOSE TRACE_SYMBOLIC
   *          TRACE_INDENT
   */
  private void doTraceCMD(String which) {
    String the_values = null;

    if (paramString == null) // default to query status of variable
    {
      the_values = getEnvVar(which);

      // getEnvVar maps an unset value to the string "NULL", so an unset option is reported as
      // false.
      if (the_values.toUpperCase().equals("NULL")) {
        the_values = "false";
      }
      outputAndFlush(which + " = " + the_values);

    } else // Set status of variable.
    {
      try {
        if ((paramString.toUpperCase()).equals("TRUE")) {
          DvUtils.setValue(which, "true");
          outputAndFlush(which + " = true");

          // which always carries the "TRACE_" prefix, so it never equals "VERBOSE" and the static
          // verbose flag is not changed here. doCreateTraceFile reads the stored value instead.
          if (which.toUpperCase().equals("VERBOSE")) {
            verbose = true;
          }

        } else if ((paramString.toUpperCase()).equals("FALSE")) {
          DvUtils.setValue(which, "false");
          outputAndFlush(which + " = false");

          if (which.toUpperCase().equals("VERBOSE")) {
            verbose = false;
          }

        } else {
          // substring(6) drops the "TRACE_" prefix, so "TRACE_INDENT" prints as "INDENT".
          outputAndFlush("Usage Error:\n   TRACE "
              + which.substring(6, which.length()) + " true|false");
        }

      } catch (Exception ex) {
        outputAndFlush("ERROR: Exception setting TRACE_" + which + " ("
            + ex.getMessage() + ")");
      }
    }

  } // end of doTraceCMD

  /**
   * CMD_TraceSet
   */
  public void CMD_TraceSet() {

    printBanner(true, "", false);
    output
        .add("OPTIONS FOR TRACE FORMATTER\n===========================\n");

    // If no parameters supplied, then we will default to querying
    // all existing parameters.

    if (paramString == null) {
      // query all values.
    } else // query and set the values
    {
      String param = null;
      String value = null;

      // Tokens are taken in pairs, so "A=1=B=2" is read as A=1 and B=2. An odd last token becomes
      // a param with no value and gives a usage error.
      StringTokenizer st = new StringTokenizer(paramString, "=");

      while (st.hasMoreTokens()) {
        param = null;
        value = null;

        if (st.hasMoreTokens()) {
          param = (st.nextToken()).toUpperCase();
        }

        if (st.hasMoreTokens()) {
          value = st.nextToken();
        }

        if ((param == null) || (value == null)) {
          outputAndFlush("Usage Error:\n   TRACE SET [<option>=<value>]");

        } else {
          if (!(param.equals("VERBOSE")) && !(param.equals("SYMBOLIC"))
              && !(param.equals("INDENT")) && !(param.equals("ENTRIES"))
              && !(param.equals("OUTFILENAME")) && !(param.equals("THREADS"))
              && !(param.equals("DATADIR"))) {
            outputAndFlush("Usage Error:\n   TRACE SET [<OUTFILENAME|THREADS|SYMBOLIC|INDENT|ENTRIES|VERBOSE|<DATADIR>>=<value>]");

            continue;
          }

          // now we know that the parameter is correct, craft up
          // a new command and pass it in: (Don't print any lines at
          // this stage -
          // we'll do them all when we've done everything.)

          boolean temp_printLines = printLines;
          // Banner lines are suppressed while the delegated command runs, then restored. verb,
          // verbModifier and paramString are overwritten and are not restored afterwards.
          printLines = false;

          verb = "TRACE";
          verbModifier = param;
          paramString = value;

          if (param.equals("VERBOSE")) {
            CMD_TraceCMD();
          }

          if (param.equals("INDENT")) {
            CMD_TraceCMD();
          }

          if (param.equals("SYMBOLIC")) {
            CMD_TraceCMD();
          }

          if (param.equals("THREADS")) {
            CMD_TraceThreads();
          }

          if (param.equals("ENTRIES")) {
            CMD_TraceEntries();
          }

          if (param.equals("OUTFILENAME")) {
            CMD_TraceOutfilename();
          }

          if (param.equals("DATADIR")) {
            CMD_TraceDataDir();
          }

          printLines = temp_printLines;
        }
      }
    }

    // All we have to do now is print out the current values:

    // First INFILENAME (hard coded to extracted.trc)

    outputAndFlush("\nTRACE_INFILENAME  = \"extracted.trc\" (hardcoded)");

    String the_values = null;

    the_values = getEnvVar("TRACE_OUTFILENAME");

    if (the_values.toUpperCase().equals("NULL")) {
      the_values = "<not set - will default to \"extracted.trc.fmt\">";
    }

    outputAndFlush("TRACE_OUTFILENAME = " + the_values);

    the_values = getEnvVar("TRACE_THREADS");

    if (the_values.toUpperCase().equals("NULL")) {
      the_values = "<not set - will default to ALL>";
    }

    outputAndFlush("TRACE_THREADS     = " + the_values);

    the_values = getEnvVar("TRACE_SYMBOLIC");

    if (the_values.toUpperCase().equals("NULL")) {
      the_values = "<not set - will default to false>";
    }

    outputAndFlush("TRACE_SYMBOLIC    = " + the_values);

    the_values = getEnvVar("TRACE_INDENT");

    if (the_values.toUpperCase().equals("NULL")) {
      the_values = "<not set - will default to false>";
    }

    outputAndFlush("TRACE_INDENT      = " + the_values);

    the_values = getEnvVar("TRACE_ENTRIES");

    if (the_values.toUpperCase().equals("NULL")) {
      the_values = "<not set - will default to ALL>";
    }

    outputAndFlush("TRACE_ENTRIES     = " + the_values);

    the_values = getEnvVar("TRACE_VERBOSE");

    if (the_values.toUpperCase().equals("NULL")) {
      the_values = "<not set - will default to false>";
    }

    outputAndFlush("TRACE_VERBOSE     = " + the_values);

    // Now the data directory.

    the_values = getEnvVar("TRACE_DATADIR");

    if (the_values.toUpperCase().equals("NULL")) {

      // Work out the directory TraceFormat will fall back to.
      the_values = System.getProperty("ibm.dg.trc.format", System.getProperty(
          "java.home").concat(File.separator).concat("lib"));

      // Just display the correct path for clarity.

      the_values = "<not set - will default to:\n                    "
          + the_values + ">";
    }

    outputAndFlush("TRACE_DATADIR     = " + the_values);

    printBanner(true, "", true);
    forcedEnd = true;

  } // end of CMD_TraceSet

  /**
   * CMD_TraceOutfilename
   */
  public void CMD_TraceOutfilename() {
    printBanner(true, "", false);
    outputAndFlush("Query/Set Formatted Trace File Name\n===================================\n");

    if (paramString == null) {
      String the_value = null;

      try // get the current outfilename - if it's been set.
      {
        // A value that was never set comes back as null, and in that case the default name built
        // in buildFormatArgs is shown.
        the_value = DvUtils.getValue("TRACE_OUTFILENAME");
      } catch (Exception ex) {
      }

      if (the_value == null) {
        the_value = "extracted.trc.fmt";
      }

      outputAndFlush("trace out file name = \"" + the_value + "\"");

    } else {
      try {
        DvUtils.setValue("TRACE_OUTFILENAME", paramString);
        outputAndFlush("TRACE_OUTFILENAME = " + paramString);
      } catch (Exception ex) {
        outputAndFlush("ERROR: Exception setting TRACE_OUTFILENAME ("
            + ex.getMessage() + ")");
      }
    }

    outputAndFlush("\nNOTE - Embedding %T in an outfilename, e.g.: \"TRACE OUTFILENAME thread.%T.fmt\"\n       will cause the threadid to be inserted at that point when tracing a\n       single thread.");

    printBanner(true, "", true);
    forcedEnd = true;

  } // end of CMD_TraceOutfilename

  /**
   * CMD_TraceEntries
   */
  public void CMD_TraceEntries() {
    printBanner(true, "", false);
    outputAndFlush("Query/Set Entries Option\n========================\n");

    if (paramString == null) {
      String the_value = null;

      try // get the current entries - if they've been set.
      {
        // getEnvVar already returns "NULL" and never null, so the check below is safe even though
        // this catch is empty.
        the_value = getEnvVar("TRACE_ENTRIES");

      } catch (Exception ex) {
      }

      if (the_value.toUpperCase().equals("NULL")) {
        the_value = "ALL";
      }

      outputAndFlush("TRACE_ENTRIES = " + the_value);

    } else // we have some values to use.
    {
      // check the tokens:
      boolean OK = true;
      String token = null;

      if (!(paramString.toUpperCase()).equals("ALL")) {
        StringTokenizer perameter = new StringTokenizer(paramString, ",");

        while (perameter.hasMoreTokens()) {
          token = (perameter.nextToken()).toLowerCase();
          // Tokens are compared without regard to case against this fixed list of component ids.
          // The value is stored upper-cased only when every token matches.
          StringTokenizer st = new StringTokenizer("dg,st,lk,xe,xm,ci,cl,dc,hpi,xhpi,java,awt,awt_dnd_datatransfer,Audio,jit,jdwp,mt,fontmanager,net,awt_java2d,awt_print", ",");

          boolean the_match = false;
          while (st.hasMoreTokens() && !the_match) {
            if (token.equals((st.nextToken()).toLowerCase()))
            {
              the_match = true;
            }
          }

          if (!the_match) {
            outputAndFlush("ERROR: invalid token - " + token + "\n");
            OK = false;
          }
        }
      }
      if (OK) {
        DvUtils.setValue("TRACE_ENTRIES", paramString.toUpperCase());

        outputAndFlush("TRACE_ENTRIES = " + getEnvVar("TRACE_ENTRIES"));

      } else {
        outputAndFlush("Allowed options are:\n   ci  cl  dc  dg  lk  mt  net  st  xe  xm  java  jit  hpi  xhpi\n   audio  awt  awt_dnd_datatransfer  awt_java2d  awt_print  fontmanager  jdwp\n");

        outputAndFlush("TRACE_ENTRIES = " + getEnvVar("TRACE_ENTRIES")
            + " (unchanged)");
      }
    }

    printBanner(true, "", true);
    forcedEnd = true;
  } // end of CMD_TraceEntries

  /**
   * CMD_TraceDataDir : display / set the directory in which TraceFormat.dat can
   * be found.
   */
  public void CMD_TraceDataDir() {
    printBanner(true, "", false);
    outputAndFlush("Query/Set Data directory\n========================\n");

    if (paramString != null) {
      // The literal "NULL" (case-sensitive) clears the setting. getEnvVar and the formatter treat
      // the stored "NULL" the same as unset.
      if ((paramString).equals("NULL")) // shorthand for clearing the property.
      {
        DvUtils.setValue("TRACE_DATADIR", "NULL");
        outputAndFlush("TRACE_DATADIR property cleared.\n");

      } else {
        // Contrive to strip the arguments.
        if ((paramString != null) && (paramString.indexOf(" ") != -1)) {
          // Only the first word is kept, so a directory path that contains spaces cannot be set
          // through this command.
          paramString = paramString.substring(0, paramString.indexOf(" "));
        }

        outputAndFlush("attempting to set TRACE_DATADIR to:\n   " + paramString);
        File f = new File(paramString);

        String datPath = new String(f + System.getProperty("file.separator")
            + "TraceFormat.dat");

        // The directory is accepted only if it exists, is a directory, and holds TraceFormat.dat.
        // Otherwise the earlier value is kept.
        if (!(f.exists()) || !(f.isDirectory())
            || !(new File(datPath).exists())) {
          outputAndFlush("ERROR: TraceFormat.dat cannot be found in the specified directory.\n");

        } else {
          DvUtils.setValue("TRACE_DATADIR", paramString);
          outputAndFlush("TRACE_DATADIR set to:\n   " + paramString + "\n");
        }
      }
    }

    // Now output the current state of the dir property.
    String dir = null;

    // if property is null, or we knew it was null because we
    // were just told to clear it...
    if ((getEnvVar("TRACE_DATADIR")).toUpperCase().equals("NULL")) {
      dir = System.getProperty("ibm.dg.trc.format", System.getProperty(
          "java.home").concat(File.separator).concat("lib"));

    } else {
      dir = getEnvVar("TRACE_DATADIR");
    }

    outputAndFlush("Trace formatter will use TraceFormat.dat from:\n   " + dir);

    printBanner(true, "", true);
    forcedEnd = true;

  } // end of CMD_TraceDataDir

  /**
   * CMD_TraceExtract : take the trace dump that is currently in the DvDump
   * object, and write trace information to an extracted file.
   */
  public void CMD_TraceExtract() {
    DvUtils.writetoTrace("DvTraceFmtPlugin:CMD_TraceExtract(Vector) entry");
    // If no dump has been accessed, then nothing can be done.
    if (noDumpAccessed()) {
      forcedEnd = true;
      return;
    }

    printBanner(true, "", false);

    // If we were not able to find trace buffers, then output an error.
    if (isTraceEnabled() == true) {
      outputAndFlush("Running Dump Extractor\n======================");

      // Don't write it twice.
      if (snapTraceFileName == null) {
        doCreateTraceFile();

      } else {
        outputAndFlush("\nThe file already exists and will be used.\nThe trace filename is: \""
            + snapTraceFileName + "\"");
      }

    } else {
      outputAndFlush("\nCannot Extract - There are no trace buffers in this dump.");

    }
    printBanner(true, "finsihed Dump Extractor", false);

    forcedEnd = true;
    DvUtils.writetoTrace("DvTraceFmtPlugin:CMD_TraceExtract(Vector) exit");
    return;

  } // end of CMD_TraceExtract

  /**
   * doCreateTraceFile: Goes through the in memory trace buffers, and
   * concatenates them together in the file system.
   */
  private void doCreateTraceFile() {
    // get string values of the current threads trace buffers to write
    // bytes out to.

    traceRecords = new Hashtable();

    outputAndFlush("Processing Trace File Header\n----------------------------");

    try {
      // When TRACE_VERBOSE is unset, getValue yields null and the NullPointerException leaves
      // verbose unchanged.
      if ((DvUtils.getValue("TRACE_VERBOSE")).toUpperCase().equals("TRUE")) {
        verbose = true;
      } else {
        verbose = false;
      }

    } catch (java.lang.NullPointerException npe) {
    }

    DvDump dump = DvConsole.getCurrentDump();
    DvThread current_thread = (DvThread) DvUtils.getAPT(dump, "T");

    int buff_count;

    // From here on, snapTraceFileName being non-null is what makes EXTRACT reuse the file and lets
    // FORMAT, SUMMARY and THREADS go ahead, even if the writes below fail.
    snapTraceFileName = "extracted.trc";

    as = (DvAddressSpace) DvUtils.getAPT(dump, "A");

    // chase down the chain to find the traceGlobal field
    CTypeObject cto = new CTypeObject("execenv", current_thread.eeAddress(), as);

    CTypeObject fred = cto.getField("jvmP");
    fred = fred.deReference();
    // should be a data object
    CTypeObject dg = fred.getField("facade.dg.dataP");
    dg = dg.deReference("DgData");
    CTypeObject field = dg.getField("traceHeader");

    field = field.deReference("TraceFileHeader");
    CTypeObject bufferSize = field.getField("bufferSize");
    CTypeObject headerLen = (field.getField("header")).getField("length");
    long fileHeaderAddr = field.getAddr();
    outputAndFlush("address of TraceFileHeader = 0x"
        + Long.toHexString(fileHeaderAddr));

    // write out bufferSize and length of the header to screen
    int bufferSizeInt = readAnInt(bufferSize);
    outputAndFlush("TraceBuffer Size           = " + bufferSizeInt + " (hex 0x"
        + Long.toHexString(bufferSizeInt) + ")");
    int headerLenInt = readAnInt(headerLen);
    outputAndFlush("TraceFileHeader length     = " + headerLenInt + " (hex 0x"
        + Long.toHexString(headerLenInt) + ")");

    outputAndFlush("\nwriting TraceFileHeader");

    // now write the data out to the file
    writeDataToFile(fileHeaderAddr, headerLenInt, "NEW");

    outputAndFlush("\nProcessing Trace Buffers\n------------------------");

    field = dg.getField("traceGlobal");

    long nextAddress = readPtrAsLong(field);

    // Reaching this point requires isTraceEnabled to have seen a non-zero traceGlobal, so this is
    // a second check. When it is taken, the file holds only the header.
    if (nextAddress == 0) {
      outputAndFlush("There are no trace buffers on the global chain (traceGlobal==NULL).");
      return;
    }

    outputAndFlush("traceGlobal ptr = 0x" + Long.toHexString(nextAddress));

    // now chase down the linked list and collect the trace buffers
    // in order. only work with traceGlobal.
    buff_count = 0;
    // This walks the global chain through globalNext until a null pointer. A failed read also
    // returns 0, so a read error ends the walk early rather than throwing.
    while (nextAddress != 0) {
      buff_count++;

      // On the first pass, field is traceGlobal; after that it is the globalNext of the previous
      // buffer. Dereferencing the pointer field gives the next buffer.
      CTypeObject traceBuffer = field.deReference("DgTraceBuffer");

      if (verbose) {
        outputAndFlush("************ Buffer (" + buff_count + ") ************");
        outputAndFlush(traceBuffer.toString());
      }

      // grab entry.record.sequence
      CTypeObject recordSequenceField = traceBuffer.getField("record");
      field = recordSequenceField.getField("sequence");
      long sequenceInt = readLongAsLong(field);
      traceRecords.put(new Long(sequenceInt), new Long(
          recordSequenceField.getAddr()));

      field = traceBuffer.getField("globalNext");
      nextAddress = readPtrAsLong(field);

    } // end of reading buffers

    // traceRecords is keyed by sequence number, so buffers that share a sequence keep only the
    // address of the last one seen. That count can be lower than buff_count.
    int number = 0;
    Enumeration enum_ = traceRecords.keys();

    while (enum_.hasMoreElements()) {
      number++;
      enum_.nextElement();
    }

    outputAndFlush("There are " + number + " buffers");

    Long[] seqeunceArray = new Long[number];
    int indx = 0;

    enum_ = traceRecords.keys();
    while (enum_.hasMoreElements()) {
      seqeunceArray[indx] = (Long) (enum_.nextElement());
      indx++;
    }

    // Long compares numerically, so the buffers are written in ascending sequence order whatever
    // order they had on the globalNext chain.
    Arrays.sort(seqeunceArray);

    for (indx = 0; indx < seqeunceArray.length; indx++) {
      outputAndFlush(" ");

      outputAndFlush("sequence: 0x"
          + Long.toHexString(seqeunceArray[indx].longValue()));
      // Each buffer is appended with bufferSizeInt bytes, starting at the address of its "record"
      // field, after the header written with "NEW". An earlier extracted.trc is therefore
      // replaced, not extended.
      writeDataToFile(((Long)(traceRecords.get(seqeunceArray[indx]))).longValue(),
          bufferSizeInt, "APPEND");
    }

  } // End of doCreateTraceFile()

  /**
   * CMD_TraceFormat: Run the trace formatter over an extracted trace file.
   */
  public void CMD_TraceFormat() {
    // If no dump has been accessed, then nothing can be done.
    if (noDumpAccessed()) {
      forcedEnd = true;
      return;
    }

    if (isTraceEnabled() == false) {
      printBanner(true, "", false);
      outputAndFlush("\nCannot format trace - There are no trace buffers in this dump.");
      printBanner(true, "", false);

      forcedEnd = true;
      return;
    }

    // Extraction runs automatically the first time. If it fails part way, snapTraceFileName is
    // still set, so formatting goes ahead on what was written.
    if (snapTraceFileName == null) {
      CMD_TraceExtract();
      outputAndFlush(" ");
    }

    printBanner(true, "", false);
    outputAndFlush("Running Trace Formatter\n=======================");

    if (snapTraceFileName != null) {
      // build a string array of the arguments, and send them all in at
      // once:
      String[] args = buildFormatArgs();

      // Debuging supoprt

      outputAndFlush("input file:   \"" + args[0] + "\"");
      outputAndFlush("output file:  \"" + args[1] + "\"");

      int indx = 2;

      while (indx < args.length) {
        outputAndFlush("option:       " + args[indx]);
        indx++;
      }

      outputAndFlush(" ");

      doTraceFormat(args);
    } else {
      outputAndFlush("\nERROR: Problem reading extracted trace file.\n");
    }

    printBanner(true, "finished Trace Formatter", false);

    forcedEnd = true;
  }
  
  /**
   * buildFormatArgs() builds a string arguments needed for running
   * trace format.
   */
  private String[] buildFormatArgs() {
    String the_value = null;
    Hashtable parameters = new Hashtable();

    // infilename, outfilename (, thread) (, indent) (, symbolic) (, entries)

    parameters.put("infilename", snapTraceFileName);
    the_value = getEnvVar("TRACE_OUTFILENAME");

    if (the_value.toUpperCase().equals("NULL")) {
      // By default the output is "extracted.trc.fmt".
      the_value = snapTraceFileName.concat(".fmt");

    } else // special support for "NewName.%T.fmt" or "NewName.%T" syntax.
    {
      if (the_value.indexOf("%T") != -1) {
        // if we are going to be adding a thread number we have to modify
        // the actual output filename from whatever the user specified.

        String the_thread = null;

        String s = getEnvVar("TRACE_THREADS");
        int perc = the_value.indexOf("%T");

        String start = new String("");
        String end = new String("");

        // The %T placeholder is replaced with the thread setting: "ALL" when unset or ALL, "MULTI"
        // for a comma list, otherwise the single id. For example, "thread.%T.fmt" with
        // TRACE_THREADS=0x1a becomes "thread.0x1a.fmt".
        if (perc > 0) // if percent is part way through the name.
        {
          start = the_value.substring(0, perc);
        }

        if ((s.toUpperCase().equals("NULL"))
            || (s.toUpperCase().equals("ALL"))) {
          the_thread = "ALL";
        } else if (s.indexOf(",") != -1) {
          the_thread = "MULTI";
        } else {
          the_thread = s;
        }

        // see if there's anything afterwards
        if (perc < the_value.length()) {
          end = the_value.substring(perc + 2, the_value.length());
        }

        the_value = start.concat(the_thread).concat(end);
      }
    }

    parameters.put("outfilename", the_value);

    // Make sure we cater for the trace browser when the user
    // doesn't explicitly use the outfilename command.
    savedFileName = the_value;

    // Now add the optional parameters:

    String names = getEnvVar("TRACE_THREADS");

    // Case-sensitive check. checkThreadArgs stores "ALL" in upper case and lists in lower case.
    if (!names.equals("ALL") && !names.equals("NULL")) {
      parameters.put("thread", "-thread:" + names);
    }

    if (getEnvVar("TRACE_INDENT").toUpperCase().equals("TRUE")) {
      parameters.put("indent", "-indent");
    }

    if (getEnvVar("TRACE_SYMBOLIC").toUpperCase().equals("TRUE")) {
      parameters.put("symbolic", "-symbolic");
    }

    names = getEnvVar("TRACE_ENTRIES");

    if (!names.equals("ALL") && !names.equals("NULL")) {
      parameters.put("entries", "-entries:" + names);
    }

    // infile and out file name:

    String[] res = new String[parameters.size()];
    int indx = 0;

    if (parameters.get("infilename") != null) {
      res[indx++] = (String) parameters.get("infilename");
    }

    if (parameters.get("outfilename") != null) {
      res[indx++] = (String) parameters.get("outfilename");
    }

    if (parameters.get("thread") != null) {
      res[indx++] = (String) parameters.get("thread");
    }

    if (parameters.get("indent") != null) {
      res[indx++] = (String) parameters.get("indent");
    }

    if (parameters.get("symbolic") != null) {
      res[indx++] = (String) parameters.get("symbolic");
    }

    if (parameters.get("entries") != null) {
      res[indx++] = (String) parameters.get("entries");
    }

    return res;           
  } // End of buildFormatArgs()

  /**
   * doTraceFormat takes the arguments for the trace formatter, and runs the
   * trace formatter with those parameters.
   *
   * @param myArgs
   *          an array of Strings with the formatter parameters.
   */
  private void doTraceFormat(String[] myArgs) {
    // In order to catch output from the trace formatter (other than
    // normal output file stuff) use a streamListener along with a
    // pipedOutputStream.

    PipedInputStream pipedIn = null;
    PrintStream printStream = null;

    try {
      pipedIn = new PipedInputStream();

      printStream = new PrintStream(new PipedOutputStream(pipedIn));

    } catch (IOException ex) {
      outputAndFlush("ERROR: Unexpected exception creating output pipe.");
    }

    // Create a streamListener to read data from the input pipe.

    waitFlag = 0;
    // The listener reads the pipe and forwards formatter output into the same output vector
    // through cpr. It talks back through the static waitFlag: this thread sets 0 before start,
    // waits for it to reach at least 1, later sets 2, then waits for 3.
    TraceFormatterListener streamListener = new TraceFormatterListener(pipedIn,
        output, cpr);
    (streamListener).start();

    // wait for transmission over the pipe to start.

    while (waitFlag < 1) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException iex) {
        outputAndFlush("ERROR: Unexpected exception during sleep.");
      }
    }

    // Before formatting any trace, set (save) and set this propety in order to
    // make sure that we tell TraceFormat where the trace file is.

    Properties savedProps = new Properties(); // hold on to current properties

    // The whole system property set is copied so that the ibm.dg.trc.format override below is
    // undone after formatting by System.setProperties, not left behind for later commands.
    savedProps.putAll(System.getProperties());

    if (!getEnvVar("TRACE_DATADIR").equals("NULL")) {
      System.setProperty("ibm.dg.trc.format", getEnvVar("TRACE_DATADIR"));
    }

    String the_filePath = null;

    // The same lookup TraceFormat is shown falling back to: ibm.dg.trc.format if set, otherwise
    // java.home followed by the separator and "lib".
    the_filePath = System.getProperty("ibm.dg.trc.format", System.getProperty(
        "java.home").concat(File.separator).concat("lib"));

    the_filePath = the_filePath.concat(
        System.getProperty("file.separator")).concat("TraceFormat.dat");

    outputAndFlush("Looking for Trace Format data in file: \n   " + the_filePath + "\n");

    if (new File(the_filePath).exists()) {
      // The formatter does its work inside its constructor, writing diagnostics to printStream and
      // the formatted records to the output file named in myArgs[1]. It only runs when
      // TraceFormat.dat exists at the path built above.
      TraceFormat tf = new TraceFormat(printStream, myArgs);
    } else {
      outputAndFlush("ERROR: Unable to format Trace file - TraceFormat.dat does not exist.");
    }

    // close the stream after formatting.
    waitFlag = 2;

    while (waitFlag < 3) // wait for notification that transmission is finished.
    {
      try {
        Thread.sleep(50);
      } catch (InterruptedException iex) {
        outputAndFlush("ERROR: Unexpected exception during sleep.");
      }
    }

    // close streams

    try {
      // If the pipe could not be created, printStream and pipedIn stay null and these calls throw
      // NullPointerException, which the IOException handler does not catch.
      printStream.close();
      pipedIn.close();

    } catch (IOException ex) {
      outputAndFlush("ERROR: unexpected exception closing print stream.");
    }

    // Now that we have finished formatting
    // restore the old set of properties.

    System.setProperties(savedProps);

    // This is set on every format (not on summary runs) to the output file name actually passed
    // to the formatter, so TRACE DISPLAY reads the file that was written.
    if (!Arrays.asList(myArgs).contains("-summary"))
    {
      snapTraceOutputFileName = myArgs[1];
    }
  } // end of doTraceFormat

  /**
   * CMD_TraceSummary()
   */
  public void CMD_TraceSummary() {
    // If no dump has been accessed, then nothing can be done.
    if (noDumpAccessed() == true) {
      forcedEnd = true;
      return;
    }

    printBanner(true, "", false);
    outputAndFlush("Display Trace Summary\n=====================\n");

    if (snapTraceFileName != null) {
      // The summary goes into the .tmp output file, and the text the formatter prints comes back
      // through the pipe to the console.
      doTraceFormat(new String[] { snapTraceFileName,
          snapTraceFileName + ".tmp", "-summary" });

    } else {
      outputAndFlush("\nThe trace file must already exist before the TRACE SUMMARY command is run.\n(Use TRACE EXTRACT or TRACE FORMAT before running TRACE SUMMARY).");
    }

    printBanner(true, "finished displaying trace summary", true);

    forcedEnd = true;

  } // end of CMD_TraceSummary

  /**
   * cacheSummaryInfo : cache information, about threads, bindings, time spans
   * etc. so that it can be displayed easily.
   */
  private void cacheSummaryInfo() {
    PrintStream printStream = null;

    // If no dump has been accessed, then nothing can be done.
    if (noDumpAccessed()) {
      forcedEnd = true;
      return;
    }

    if (snapTraceFileName != null) {
      // default info filename to the actual trace file name, plus .info

      if (snapTraceInfoFileName == null) {
        // run formatter: trace_raw snapTraceFileName output, with summary
        // options

        String[] args = new String[] { snapTraceFileName,
            snapTraceFileName + ".tmp", "-summary" };

        try {
          printStream = new PrintStream(new FileOutputStream(snapTraceFileName
              + ".info"));
        } catch (IOException ex) {
          outputAndFlush("ERROR: Unexpected exception creating printStream.");
        }

        // The formatter's printed output, which holds the "ACTIVE THREADS :" section, goes into
        // the .info file. If opening the file failed, printStream is null here.
        TraceFormat tf = new TraceFormat(printStream, args);

        printStream.close();

        snapTraceInfoFileName = new String(snapTraceFileName + ".info");
      }

    } else {
      outputAndFlush("\nThe trace file must already exist before the TRACE CACHE command is run.\n(Use TRACE EXTRACT before running TRACE CACHE).");
    }

    forcedEnd = true;

  } // end of cacheSummaryInfo

  /**
   * CMD_TraceThreads
   */
  public void CMD_TraceThreads() {
    String line = null;

    ArrayList threadList = new ArrayList();

    boolean goOn = true;

    // If no dump has been accessed, then nothing can be done.
    if (noDumpAccessed()) {
      forcedEnd = true;
      return;
    }
    printBanner(true, "", false);
    outputAndFlush("Display Threads\n===============\n");

    if (snapTraceFileName == null) {
      outputAndFlush("The trace file does not exist so threads cannot be displayed.\n(Use TRACE FORMAT or EXTRACT before running TRACE THREADS).");
      goOn = false;
    }

    if (goOn) {
      if (snapTraceInfoFileName == null) {
        cacheSummaryInfo();
      }
    }

    // Now snapTraceFileName + .info holds all the summary
    // information.
    // open it and read it into a list:

    boolean active_threads_found = false;
    BufferedReader br = null;
    String extracted_thread = null;

    if (goOn) {
      try {
        br = new BufferedReader(new FileReader(snapTraceFileName + ".info"));

        while (br.ready()) {
          line = br.readLine();

          if (active_threads_found) {
            // A blank line ends the active-thread section. Each line in it starts with the hex id
            // followed by a space. A line without a space throws StringIndexOutOfBoundsException,
            // which the catch below reports.
            if ((line.trim()).toUpperCase().equals("")) {
              active_threads_found = false;

            } else {
              line = line.trim();
              outputAndFlush("THREAD: 0x" + line);

              extracted_thread = new String("0x"
                  + line.substring(0, line.indexOf(" ")));
              // Ids are stored as upper-case "0X..." so that checkThreadArgs can match them by
              // comparing upper-case forms.
              threadList.add((extracted_thread).toUpperCase());
            }
          }

          // if we have found the line that tells us that the thread
          // summary
          // information will follow.
          if ((line.trim()).toUpperCase().equals("ACTIVE THREADS :")) {
            active_threads_found = true;
          }
        }

        br.close();

      } catch (Exception ex) {
        outputAndFlush("ERROR: Unexpected exception reading " + snapTraceFileName + ".info " + "(" + ex + ", " + ex.getMessage() + ")");

        ex.printStackTrace();
      }
    }

    // want to terminate with a line space
    outputAndFlush(" ");

    // Can now check for any problems with the paramters and set
    // TRACE_thread configuration
    // variable to represent the new state of affairs. If there
    // were any errors the configuration variable will not be set
    // by this command.

    if (paramString == null) {
      // Don't change anything

      checkThreadArgs("NONE", threadList, goOn);

    } else {
      // could well need to adjust the values.
      checkThreadArgs(paramString, threadList, goOn);
    }

    printBanner(true, "finished filling summary cache", true);

    forcedEnd = true;

  } // end of CMD_TraceThreads

  /**
   * checkThreadArgs checks the paraemters supplied to display-threads. if all
   * threads are valid, then a flag is set indicating that the information
   * message should be scrapped, and the -tread option to trace format used.
   *
   * this command takes threads in the format 0xNNNNNNNN
   */
  private void checkThreadArgs(String paramVal, ArrayList threadList,
      boolean goOn) {
    // use the parameters provided if there are any.

    boolean params_supplied = false;

    // paramVal is never null from the callers, so params_supplied is always true and the reset to
    // ALL below never happens.
    if (paramVal != null) {
      params_supplied = true;
    }

    if (paramVal.equals("NONE")) // read it from the configuration variable.
    {
      try {
        paramVal = DvUtils.getValue("TRACE_THREADS");

      } catch (Exception ex) {
      }
    }

    // if option 1 still hasn't returned anything, make a decision.
    if (paramVal == null) {
      paramVal = "ALL";
    }

    paramVal = paramVal.toLowerCase();
    // preliminary checks to make sure that we have at least the best
    // chance of making some headway.

    // Check for the ALL token:

    if (paramVal.toUpperCase().equals("ALL")) {
      DvUtils.setValue("TRACE_THREADS", "ALL");
      outputAndFlush("\nThe trace formatter will be run without the -thread option");

      return;
    }

    String token = null;
    StringTokenizer st = null;
    boolean errors_found = false;

    // paramVal cannot be null by this point, so this branch is never taken.
    if (paramVal == null) {
      outputAndFlush("No optional parameters supplied.");

      return;

    } else // some param specified.
    {
      st = new StringTokenizer(paramVal, ",");
    }

    while (st.hasMoreTokens()) {
      token = st.nextToken();

      // now check for validity:

      // does it start with a 0x or not?
      if (!token.startsWith("0x")) {
        outputAndFlush("ERROR: " + token + " does not must begin \"0x\" (hex)");
        errors_found = true;
      }

      // catch the case "0x" - by itself - this not a valid number!

      if (!errors_found) {
        if (token.length() == 2) {
          outputAndFlush("ERROR: 0x on it's own is not a valid hex number!!");
          errors_found = true;
        }
      }

      // Test the rest of the token to see if it is a number

      if (!errors_found) {
        String subToken = token.substring(2, token.length());

        try // will only work if this is a legal number.
        {
          Long.parseLong(subToken, 16);

        } catch (NumberFormatException nfex) {
          outputAndFlush("ERROR: " + token + " is not a proper hex number.");
          errors_found = true;
        }
      }

      // If possible, test the that the thread number exists in the
      // dump that is currently loaded, i.e it is in threadList.

      if (goOn) {
        if (threadList.contains(token.toUpperCase()))
         {
          outputAndFlush(token + " is a valid thread.");
        } else {
          outputAndFlush("ERROR: " + token + " is not in list of active threads.");
          errors_found = true;
        }
      }
    }

    try // Now set the new configuration value.
    {
      if (errors_found) {
        // don't modify the dvSession param, unless we were passed something :
        if (!params_supplied) {
          DvUtils.setValue("TRACE_THREADS", "ALL");
        }

      } else {
        // The list is stored only when every token passed. Any error leaves the previous value in
        // place.
        DvUtils.setValue("TRACE_THREADS", paramVal);
      }

    } catch (Exception ex) {
      outputAndFlush("ERROR: Unexpected Exception received setting TRACE_THREADS");
      outputAndFlush("expception text:" + ex.getMessage());
    }

    // Do this so that there's a message if there's already a thread
    // number set, i.e TRACE_THREADS has something other than NULL in it.

    String threads = null;

    threads = DvUtils.getValue("TRACE_THREADS");

    // DvUtils.getValue is called with no null handling here, unlike getEnvVar.
    if (threads != null) {
      outputAndFlush("\nThe trace formatter will be run with the following option:");
      outputAndFlush("\"-thread:" + threads.toLowerCase() + "\"");
    }
  } // end of checkThreadArgs

  /**
   * *****************************************************************************
   * Miscellaneous methods
   *
   */

  private boolean noDumpAccessed() {
    if (DvConsole.theDump == null) {
      printBanner(true, "", true);
      outputAndFlush("Unable to comply as no dump accessed yet.");
      printBanner(true, "", true);
      return true;
    }
    return false;
  }

  /**
   * leadLine, string and trailLine are ignored. The only effect is one separator line, and only
   * while printLines is true.
   */
  private void printBanner(boolean leadLine, String string, boolean trailLine) {
    if (printLines) {
      outputAndFlush("------------------------------------------------------------------------------");
    }
  }

  /**
   * get a String environment variable
   *
   * @param which
   *          which string variable.
   * @return String containing current value or "NULL".
   */
  private String getEnvVar(String which) {
    // Both a null result and a NullPointerException from the lookup become the string "NULL".
    // Callers test for that string and never for null.
    String the_value = "NULL";

    try {
      the_value = DvUtils.getValue(which);
    } catch (java.lang.NullPointerException npex) {
    }

    if (the_value == null) {
      the_value = "NULL";
    }

    return the_value;
  }

  /**
   * displayFile
   *
   * @param fileName
   *          name of the file to display
   * @param start
   *          line number of the first line of the file to display
   * @param finish
   *          enf line of the file to display - if this is greater than the
   *          number of lines in the file the entire file will be displayed.
   * @return boolean, iff something was displayed.
   */
  private boolean displayFile(String fileName, int start, int finish) {
    outputAndFlush("display file \"" + fileName + "\", from line " + start
        + " to line " + finish);

    File f = null;
    FileReader fr = null;
    BufferedReader br = null;
    String line = null;

    f = new File(fileName);
    boolean something_done = false;

    if (!f.exists()) {
      outputAndFlush("ERROR: the file " + f.getName() + " doesn't exist");
      return false;

    } else if (!f.canRead()) {
      outputAndFlush("ERROR: Unable to read the file " + f.getName());
      return false;
    }

    // so now we know that we have a file that we can read.

    int lineNumber = 1;
    line = null;
    boolean abort = false;

    try {
      fr = new FileReader(f);
      br = new BufferedReader(fr);

      // ready() can be false before the true end of file, and then display stops early. The loop
      // also stops after the first line past finish.
      while (br.ready() && !abort) {
        line = br.readLine();

        // start reading to stdOut

        if (lineNumber >= start) {
          // Line numbers start at 1. The range is inclusive, so start 26 to finish 50 shows 25
          // lines.
          if (lineNumber <= finish) {
            outputAndFlush("[" + lineNumber + "] " + line);
            something_done = true;
          } else {
            abort = true;
          }
        }
        lineNumber++;
      }

      fr.close();
      br.close();

    } catch (Exception ex) {
      // The message names snapTraceOutputFileName even when fileName is a different file.
      outputAndFlush("ERROR: Unexpected exception reading \"" + snapTraceOutputFileName + "\" (" + ex + ", " + ex.getMessage() + ")");

      ex.printStackTrace();
    }
    return something_done;

  } // end of displayFile

  /**
   * readPtrAsLong()
   *
   * @param ctoPtr
   *          the CTypeObject to read a pointer from.
   * @return long containing the address the pointer points to
   */
  private long readPtrAsLong(CTypeObject ctoPtr) {
    long addrAsLong = 0;

    try {
      // A failed read is reported and 0 is returned. Callers treat 0 as the end of the chain or as
      // no trace.
      addrAsLong = as.readPointer(as.createAddress(ctoPtr.getAddr()))
          .getAddressAsLong();

    } catch (DvAddressException ex) {
      outputAndFlush("DvAddressException while trying to read pointer from address 0x" + Long.toHexString(ctoPtr.getAddr()));

      outputAndFlush(ex.toString());
    } catch (Exception ex) {
      outputAndFlush("Other exception received reading pointer from address 0x" + Long.toHexString(ctoPtr.getAddr()));

      ex.printStackTrace();
    }

    return addrAsLong;

  } // end of readPtrAsLong()

  /**
   * readLongAsLong()
   *
   * @param longObject
   *          the CTypeObject containing a long, (like a sequence number).
   * @return a long with the data contents.
   */
  private long readLongAsLong(CTypeObject longObject) {
    long longAsLong = 0;

    try {
      // Returns 0 on failure, which is then used as a sequence key like any other.
      longAsLong = as.readLong(as.createAddress(longObject.getAddr()));

    } catch (DvAddressException ex) {
      outputAndFlush("DvAddressException while trying to read long from address 0x"
          + Long.toHexString(longObject.getAddr()));

      outputAndFlush(ex.toString());

    } catch (Exception ex) {
      outputAndFlush("Other exception received reading long from address 0x"
          + Long.toHexString(longObject.getAddr()));

      ex.printStackTrace();
    }
    return longAsLong;
  } // end of readLongAsLong()

  /**
   * readAnInt()
   *
   * @param theInt
   *          - the CTypeObject that represents the int
   * @return int - hopefully the one that was requested.
   */
  private int readAnInt(CTypeObject theInt) {
    int the_int = -1;
    try {
      // Other exceptions are not caught here, unlike the pointer and long readers.
      the_int = as.readInt(as.createAddress(theInt.getAddr()));
    } catch (DvAddressException e) {
      outputAndFlush("Exception while truing to read field from address 0x"
          + Long.toHexString(theInt.getAddr()));
      outputAndFlush(e.toString());
    }

    return the_int;

  } // end of readAnInt

  /**
   * writeDataToFile
   *
   * @param startOfData
   *          the address of data to write out to the file
   * @param sizeOfData
   *          the amount of bytes to write out to the file
   * @param newOrAppend
   *          how to open the output file
   */
  private void writeDataToFile(long startOfData, int sizeOfData,
      String newOrAppend) {
    FileOutputStream fos = null;
    boolean success = true;
    byte data[] = null;

    boolean append = true;

    // Only "NEW" (case- and space-insensitive) truncates the file. Any other value appends.
    if (newOrAppend.toUpperCase().trim().equals("NEW")) {
      append = false;
    }
    output.add("writing 0x" + Long.toHexString(sizeOfData)
        + " bytes from address 0x" + Long.toHexString(startOfData)
        + " to file \"" + snapTraceFileName + "\"");

    try {
      fos = new FileOutputStream(snapTraceFileName, append);
    } catch (IOException ex) {
      output.add("Exception opening FileOutputStream for "
          + snapTraceFileName);
      return;
    }

    // now grab all the data from the address given, in an array of bytes
    // and then write it out.

    try {
      // If the read fails, the file is opened and then closed with nothing written. An append that
      // fails leaves a gap, and no error is passed back to the caller.
      data = as.readBytes(startOfData, sizeOfData);
    } catch (Exception re) {
      output.add("Exception trying to put bytes into array");
      success = false;
    }

    if (success) {
      try {
        fos.write(data);
      } catch (IOException ex) {
        output.add("Exception writing bytes to " + snapTraceFileName);
      }
    }
    try {
      fos.close();
    } catch (IOException ex) {
      output.add("Exception closing FileOutputStream");
    }

    return;

  } // end of writeDataToFile

  /**
   * outputAndFlush: sends the output vector to the command plugin response
   * class, and then clears it afterwards.
   *
   * @param string
   *          the string to add to the output vector
   */
  private void outputAndFlush(String string) {
    // Each message is appended to the shared static vector, handed to the current response object
    // at once, then cleared, so nothing queued earlier by output.add is lost but also nothing is
    // sent twice. Lines added with output.add alone wait until the next call here.
    output.add(string);
    cpr.output(output);
    output.clear();
  } // End of outputAndFlush()

  /**
   * isTraceEnabled: determine if there is any trace data present in the dump.
   *
   * @return boolean, iff there is at least one trace buffer on the global
   *         chain.
   */
  private boolean isTraceEnabled() {
    try {
      DvDump dump = DvConsole.getCurrentDump();
      // This must follow the same structure path as doCreateTraceFile. It also sets the as field
      // that the read helpers depend on.
      DvThread current_thread = (DvThread) DvUtils.getAPT(dump, "T");
      as = (DvAddressSpace) DvUtils.getAPT(dump, "A");
      CTypeObject cto = new CTypeObject("execenv", current_thread.eeAddress(), as);
      CTypeObject fred = cto.getField("jvmP");
      fred = fred.deReference();

      // should be a data object
      CTypeObject dg = fred.getField("facade.dg.dataP");
      dg = dg.deReference("DgData");

      // should now have the traceGlobal field
      CTypeObject tg = dg.getField("traceGlobal");
      long nextAddress = readPtrAsLong(tg);

      // Trace counts as present when traceGlobal holds any non-zero address, even if the header or
      // buffers later fail to read.
      if (nextAddress == 0) {
        return false;
      } else {
        return true;
      }

    } catch (Exception ex) {
      outputAndFlush(ex.toString());
      outputAndFlush("*** Unexpected exception received in isTraceEnabled() ***\nIf there are any dump buffers present, they cannot be formatted.");
      ex.printStackTrace();
      return false;
    }
  } // end of isTraceEnabled()

  /**
   * DvPlugin interface methods, which facilitate creation of GUI elements by
   * the GUI layer, and display of General or plugin specific Help.
   */

  /**
   * this function is called by the Dumpviewer to enable the plugin to be called
   * from the GUI.
   *
   * @return a vector of DvMenu and DvMenuItems's
   */
  public Vector guiMenus() {
    Vector elements = new Vector();

    // Trace menu and items.

    elements.add(new DvMenu(
        "Trace",
        'T',
        false));

    elements.add(new DvMenuItem(
        "Trace",
        "Extract",
        -1,
        null,
        false,
        "CMD_TraceExtract",
        thisName,
        null,
        null,
        null,
        null));

    elements.add(new DvMenuItem(
        "Trace",
        "Format",
        -1,
        null,
        false,
        "CMD_TraceFormat",
        thisName,
        null,
        null,
        null,
        null));

    elements.add(new DvMenuItem(
        "Trace",
        "Summary",
        -1,
        null,
        false,
        "CMD_TraceSummary",
        thisName,
        null,
        null,
        null,
        null));

    elements.add(new DvMenuItem(
        "Trace",
        "Display trace",
        -1,
        null,
        false,
        "CMD_TraceDisplay",
        thisName,
        null,
        null,
        null,
        null));

    elements.add(new DvMenuItem(
        "Trace",
        "Spawn trace browser",
        -1,
        null,
        false,
        "spawnTraceBrowser",
        thisName,
        null,
        null,
        null,
        null));

    return elements;
  } // end of guiMenus()

  /**
   * guiPopupSyntax() Not called yet, thus this is the null implementation.
   *
   * @return null
   */
  public String[] guiPopupSyntax() {
    return null;
  }

  /**
   * guiMenuSyntax - List commands which should be made available on the dump
   * viewer menu bar.
   *
   * @return null.
   */
  public String[] guiMenuSyntax() {
    // not called yet, thus the null implementation.
    return null;
  }

  /**
   * getGenericHelp
   *
   * @return the general help values from DvTraceFmtPlugin.properties
   */
  public static Object getGenericHelp() {
    return DvUtils.getMultiplePropertyValues("GeneralHelp",
        "DvTraceFmtPlugin.properties");
  }
  
  /**
   * help()
   */
  public String help() {
    return null;
  }
  
  /**
   * help(String)
   */
  public String help(String command) {
    return null;
  }
  
  /**
   * pluginName
   * @return the display name of this plugin
   */
  public String pluginName() {
    return "Trace format commands (DvTraceFmtPlugin)";
  }

  /**
   * getSyntax()
   */
  public String[] getSyntax() {
    return commandsSupported;
  }

  /**
   * GUI handling Methods
   */

  /**
   * CMD_TraceExtract
   *
   * @param ignoreParam
   *          ignored parameter.
   */
  public static void CMD_TraceExtract(String ignoreParam) {
    Vector output = new Vector();
    // selfRef is the last instance created. Its response object is replaced so that the command
    // output collects into this local vector for the GUI frame.
    selfRef.cpr = new CommandPluginResponse(output);
    selfRef.CMD_TraceExtract();
    displayGUIOutput(ignoreParam, DvUtils.convertResponse(output, true));
  }

  /**
   * CMD_TraceFormat
   *
   * @param ignoreParam
   *          ignored parameter.
   */
  public static void CMD_TraceFormat(String ignoreParam) {
    Vector output = new Vector();
    selfRef.cpr = new CommandPluginResponse(output);
    selfRef.CMD_TraceFormat();
    displayGUIOutput(ignoreParam, DvUtils.convertResponse(output, true));
  }

  /**
   * CMD_TraceSummary
   *
   * @param ignoreParam
   *          ignored paramter
   */
  public static void CMD_TraceSummary(String ignoreParam) {
    Vector output = new Vector();
    selfRef.cpr = new CommandPluginResponse(output);
    selfRef.CMD_TraceSummary();
    displayGUIOutput(ignoreParam, DvUtils.convertResponse(output, true));
  }

  /**
   * CMD_TraceDisplay
   *
   * @param ignoreParam
   *          ignored paramter
   */
  public static void CMD_TraceDisplay(String ignoreParam) {
    Vector output = new Vector();
    selfRef.cpr = new CommandPluginResponse(output);
    selfRef.CMD_TraceDisplay();
   
    // If there was a problem to display, display it...
    String outputString = DvUtils.convertResponse(output, true);
    
    // The scroller opens unless the output contains "Unable to comply". That text is printed both
    // when no dump is loaded and when nothing has been formatted.
    if (-1 == outputString.indexOf("Unable to comply")) {
      JInternalFrame iframe = Dumpviewer.getInternalFrame("Trace Scroller ",
          Dumpviewer.theIFM.getDefaultProperties(), 6);
      Dumpviewer.addIFrameToDesktop(iframe, 550, 500, 200, 30);
      DvTraceScroller tScroll = new DvTraceScroller(iframe,
          Dumpviewer.dvConsole, selfRef, outputString);
    } else {
      Dumpviewer.genericInfoMessage("Unable to execute this command until "
          + "trace format performed");
    }
  }

  /**
   * spawnTraceBrowser()
   *
   * @param ignoredParam
   *          paramter is ignored. Opens the formatted trace file in the
   *          configured browser program.
   */
  public static void spawnTraceBrowser(String ignoredParam) {
    DvUtils.writetoTrace("spawnTraceBrowser entry");

    if (null != savedFileName) {
      // Open the formatted file in the configured browser.

      try {
        // DvConsole.theDump is not checked here, so with no dump loaded this throws, and the catch
        // below prints the exception.
        int os = DvConsole.theDump.getSystemType();
        String command = null;

        // system type 1 is Windows
        if (os == 1) {
          command = DvUtils.getDvProperty("WindowsBrowser");
          if (null == command) {
            command = "notepad";
          }
          
        } else {
          command = DvUtils.getDvProperty("UnixBrowser");
          if (null == command) {
            command = "vi";
          }
        }
        
        DvUtils.writetoTrace(" launching ... " + command + " " + savedFileName);

        Runtime rt = Runtime.getRuntime();
        // The command and the file name are joined with a space and split again by exec. A file
        // name that contains spaces is passed as separate arguments.
        Process process1 = rt.exec(command + " " + savedFileName);
        
      } catch (Exception e) {
        System.err.println(e);
        e.printStackTrace();
      }
    } else {
      Dumpviewer.genericInfoMessage("Unable to execute this command until "
          + "trace format performed");
    }
    DvUtils.writetoTrace("spawnTraceBrowser exit");
  } // end of spawnTraceBrowser
  
  /**
   * CMD_setTraceFileName()
   * @param ignoredParam
   */
  public static void CMD_setTraceFileName(String ignoredParam) {}

  /**
   * displayGUIOutput(String associatedText, String theOutput)
   *
   * displays a string object in an internalFrame on the main desktop.
   *
   * @param associatedTxt
   *          some text to associate with the output.
   * @param theOutput
   *          a String object to display.
   */
  private static void displayGUIOutput(String associatedTxt, String theOutput) {
    // Create new iframe
    JInternalFrame iframe = Dumpviewer.theIFM.createNewFrame("Trace: "
        + associatedTxt, Dumpviewer.theIFM.getDefaultProperties(),
        0);

    // The frame is placed 530 pixels above the bottom of the main window. On a window shorter than
    // that, the y position is negative.
    Dumpviewer.addIFrameToDesktop(iframe, 430, 450, 5,
        (int) (Dumpviewer.selfRef.getHeight() - 530));

    // Display the output
    JTextArea textArea = new JTextArea(theOutput, 8, 25);
    textArea.setEditable(false);
    Dumpviewer.theIFM.addContentToFrame(iframe, textArea);

  } // end of displayGUIOutput
} /* End of DvTraceFmtPlugin.java */
