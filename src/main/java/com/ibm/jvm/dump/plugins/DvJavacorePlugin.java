/*
 * Builds a text javacore report from an opened JVM dump by reading VM structures through the
 * dump's address space and appending tag-prefixed lines to one shared output vector. Console
 * commands reach the public CMD_ methods through the commandsSupported table. CMD_Javacore runs
 * every section writer in a fixed order, and CMD_JavacoreSection runs a single one. The static
 * address space, execenv, jvm and DG/XE/ST data blocks are looked up lazily by initStatics and
 * cleared by reInitialize. Output is sent to cpr as it is produced unless consolidatedOutput is
 * set; the GUI path sets that flag so displayJavaCore can turn the whole report into a tree by the
 * leading digit of each tag.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvEnvData;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.Dvifm;
import com.ibm.jvm.dump.format.SwingWorker;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * The last comma-separated field of each commandsSupported entry names the CMD_ method to run.
 * Every such method ends through returnControl, or through CMD_Javacore's own consolidated branch,
 * so the command is flushed and forcedEnd is raised.
 */
public class DvJavacorePlugin extends CommandPlugin{

/////////////////
//STATIC FIELDS//
/////////////////
	private static JTree javaCoreTree = null;
	/**
	 * The internal frame that shows the javacore tree; displayJavaCore reuses it while a frame
	 * titled "Java Core" is still found on the desktop.
	 */
	private static JInternalFrame javaCoreJif = null;
	/**
	 * Passed to the menu item together with the method name displayJavaCore, so the menu action is
	 * resolved against this class.
	 */
	private static String thisName = "com.ibm.jvm.dump.plugins.DvJavacorePlugin";

	/**
	 * Every print helper appends here and outputFlush drains it. CMD_Javacore(Vector) can repoint
	 * this static field at a caller's vector, and it stays repointed for later commands.
	 */
	protected static Vector output = new Vector();
	/**
	 * Address space selected as "A" in the dump; every pointer, int and byte read in this class
	 * goes through it, so it must be set by initStatics before any section runs.
	 */
	protected static	DvAddressSpace as = null;
	/**
	 * When true, each line gets its tag padded to 15 characters in front; fillJavaCoreTree depends
	 * on those tags, which is why getJCResults forces this on while it builds.
	 */
	private static boolean tags = true;
	/**
	 * Copied into listTildaElements by doDGSection, where it also prints the bracketed "not set"
	 * or zero entries that are otherwise left out.
	 */
	private static boolean verbose = false;
	private static boolean DEBUG = false;
	/**
	 * Set at the start of initStatics, before the lookups, so a lookup that throws is not retried.
	 * jvm then stays null and the commands report that the jvm structure cannot be found until
	 * reInitialize clears this flag.
	 */
	private static boolean staticsInitialised = false;
	/**
	 * Thread selected as "T" in the dump; its execenv is the root from which jvm and the facade
	 * data blocks are reached.
	 */
	private static DvThread myThread = null;
	private static CTypeObject ee = null;
	private static CTypeObject jvm = null;
	/**
	 * DG, XE and ST facade data blocks dereferenced from jvm; initStatics reports each one that
	 * came back null, and the section writers rely on their own catch blocks when one is missing.
	 */
	private static CTypeObject dgData = null;
	private static CTypeObject xeData = null;
	private static CTypeObject stData = null;



///////////
//CONSTS //
///////////
	private static final int TRUE = 1;
	/**
	 * Int flag values used only for doDGSection's traceIsActive.
	 */
	private static final int FALSE = 0;
	/**
	 * Bit tested against each trace buffer's flags. readAnInt returns an int that is sign-extended
	 * when widened to long, so flags 0x80000001 become 0xFFFFFFFF80000001L, and the AND with this
	 * mask still gives 0x80000000 (non-zero).
	 */
	private static final long DG_TRC_BUFFER_ACTIVE = 0x80000000L;


	/**
	 * Each entry holds the command word and its abbreviation, the subcommand and its abbreviation,
	 * and the CMD_ method; the rows with "*" in both subcommand fields send a bare JAVACORE or
	 * JAVADUMP to CMD_Javacore.
	 */
	private static String[] commandsSupported =
	{
		"JAVACORE,JAV,HELP,*,CMD_JavacoreHelp",
		"JAVACORE,JAV,TAGS,TAG,CMD_JavacoreTags",
		"JAVACORE,JAV,VERBOSE,*,CMD_JavacoreVerbose",
		"JAVACORE,JAV,SECTION,SEC,CMD_JavacoreSection",
		"JAVACORE,JAV,*,*,CMD_Javacore",
		"JAVADUMP,*,HELP,*,CMD_JavacoreHelp",
		"JAVADUMP,*,TAGS,TAG,CMD_JavacoreTags",
		"JAVADUMP,*,VERBOSE,*,CMD_JavacoreVerbose",
		"JAVADUMP,*,SECTION,*,CMD_JavacoreSection",
		"JAVADUMP,*,*,*,CMD_Javacore",
	};

	/**
	 * The last constructed instance, kept so the static GUI methods (getJCResults) can call the
	 * instance method CMD_Javacore.
	 */
	public static DvJavacorePlugin that;
	
//////////////////////////////////////////////////
//////////////////////////////////////////////////
//Start of user-callable methods.				//
//Methods MUST be of form:						//
//public void CMD_&&&&() 						//
//to work within dump framework.				//
//////////////////////////////////////////////////
//////////////////////////////////////////////////
	public DvJavacorePlugin(){that = this;} //ctor

	/**
	 * Needs no dump: it only appends fixed text and then lets returnControl flush it and end the
	 * command.
	 */
	public void CMD_JavacoreHelp()
	{
		output.add("\nHELP FOR USING JAVACORE\n=======================\n");
		output.add("These are the currently supported commands:\n");
		output.add("JAVACORE HELP               - this information." );
		output.add("JAVACORE TAGS true|false    - turn the tags ON or OFF.");
		output.add("JAVACORE                    - produce a Javacore.");
		output.add("JAVACORE SECTION xx         - produce Javacore for named section.");
		output.add("JAVACORE VERBOSE true|false - set verbose mode on|off");
		output.add("JAVACORE SECTION xx         - produce Javacore for named section.");
		output.add(" ");
		output.add("NB - all commands may also be entered as JAVADUMP...");
		output.add(" ");

		returnControl();
	}


	/**
	 * paramString holds the text after the subcommand and is compared case-insensitively. A
	 * missing or unrecognised value prints usage, and tags is left unchanged.
	 */
	public void CMD_JavacoreTags()
	{
		final String s = "Usage error:\n   Javacore tags true|false";

		// noDumpAccessed has already appended its own message; the blank line only separates it.
		if(noDumpAccessed())
		{
			output.add(" ");
			returnControl();
			return;
		}

		if(paramString == null)
		{
			output.add(s);
			returnControl();
			return;
		}

		//param could be TRUE|FALSE
		if(paramString.toUpperCase().equals("TRUE"))
		{
			tags = true;
			output.add("\nJavacore tags have been turned ON\n");
			returnControl();
			return;
		}
	
		if(paramString.toUpperCase().equals("FALSE"))
		{
			tags = false;
			output.add("\nJavacore tags have been turned OFF\n");
			returnControl();
			return;
		}
		
		output.add(s);
		returnControl();
	}

	/**
	 * Same pattern as CMD_JavacoreTags, but it sets verbose, which changes only what the DG
	 * section prints.
	 */
	public void CMD_JavacoreVerbose()
	{
		final String s = "Usage error:\n   Javacore verbose true|false";

		if(noDumpAccessed())
		{
			output.add(" ");
			returnControl();
			return;
		}

		if(paramString == null)
		{
			output.add(s);
			returnControl();
			return;
		}

		//param could be TRUE|FALSE
		if(paramString.toUpperCase().equals("TRUE"))
		{
			verbose = true;
			output.add("\nJavacore verbose mode has been turned ON\n");
			returnControl();
			return;
		}
	
		if(paramString.toUpperCase().equals("FALSE"))
		{
			verbose = false;
			output.add("\nJavacore verbose mode has been turned OFF\n");
			returnControl();
			return;
		}
		
		output.add(s);
		returnControl();
	}

	/**
	 * Runs one named section after the same dump, jvm and SVC checks as CMD_Javacore, then adds
	 * the closing dashed delimiter that a full javacore otherwise gets from the next section's
	 * header.
	 */
	public void CMD_JavacoreSection()
	{
		// Read before the null check, but only used after noDumpAccessed has confirmed that a dump
		// exists.
		final DvDump theDump = DvConsole.theDump;

		if(noDumpAccessed())
		{
			output.add(" ");
			returnControl();
			return;
		}

		// The first section command triggers the structure lookups that every section writer
		// reads.
		if(!staticsInitialised)initStatics();

		if(jvm == null)
		{
			output.add("*** Error: unable to locate jvm structure");
			returnControl();
			return;
		}

		//Javacore commands are not supported for z/OS SVC dumps (system type 4)
		if(theDump.getSystemType() == 4)
		{
			// For system type 4, an Error from getCurrentAddressSpace is what marks the dump as an
			// SVC dump; if the call returns normally, processing continues.
			try{theDump.getCurrentAddressSpace();}
			catch(Error e)
			{
				output.add("*** SVC DUMP DETECTED ***");
				output.add(" ");
				output.add("-------------------------------------------------------------------------------");
				output.add("In this version of the dump formatter, Javacore/Javadump commands are not");
				output.add("supported when working with z/OS SVC dumps.");
				output.add("-------------------------------------------------------------------------------");
				output.add(" ");
				returnControl();
				outputFlush();
				return;
			}

		}

		// A null paramString means no section name was given; the names below are matched
		// case-insensitively.
		if(paramString == null)
		{
			output.add("Usage Error: No javacore section specified, expected:");
			output.add("   Javacore section TITLE|XHPI|CI|DC|DG|ST|XE|LK|XM|CL|END");
			returnControl();
			return;
		}
		else if(paramString.toUpperCase().equals("TITLE"))
		{
			doTITLESection();
		}
		else if(paramString.toUpperCase().equals("XHPI"))
		{
			doXHPISection();
		}
		else if(paramString.toUpperCase().equals("CI"))
		{
			doCISection();
		}
		else if(paramString.toUpperCase().equals("DC"))
		{
			doDCSection();
		}
		else if(paramString.toUpperCase().equals("DG"))
		{
			doDGSection();
		}
		else if(paramString.toUpperCase().equals("ST"))
		{
			doSTSection();
		}
		else if(paramString.toUpperCase().equals("XE"))
		{
			doXESection();
		}
		else if(paramString.toUpperCase().equals("LK"))
		{
			//"lk" command requires heaps to be traversed...
			ensureHeapsTraversed();	
			doLKSection();
		}
		else if(paramString.toUpperCase().equals("XM"))
		{
			doXMSection();
		}
		else if(paramString.toUpperCase().equals("CL"))
		{
			//"cl" command requires heaps to be traversed...
			ensureHeapsTraversed();	
			doCLSection();
		}
		else if(paramString.toUpperCase().equals("END"))
		{
			doENDSection();
		}
		else
		{
			// An unknown name returns before the trailing delimiter, so nothing section-shaped is
			// printed.
			output.add("Usage Error: Javacore section \""+paramString+"\" not recognised, expecting:");
			output.add("   Javacore section TITLE|XHPI|CI|DC|DG|ST|XE|LK|XM|CL|END");
			returnControl();
			return;
		}

		//always need a final delimiter at the very end of a section
		printWithTag("NULL", "---------------------------------------------------------------");		

		returnControl();
	}

	/**
	 * The section helpers flush and clear this same vector as they go, so the report reaches cpr
	 * piece by piece; the cpr.output and outputFlush that follow send whatever remains.
	 */
	public void CMD_Javacore()
	{
		Vector vector = new Vector();
		CMD_Javacore(vector);
		cpr.output(vector);
		outputFlush();
		returnControl();
	}

	/**
	 * Writes all eleven sections in order. In consolidated mode nothing is flushed until the end,
	 * where the whole vector is sent once and the flag is cleared; early error returns also clear
	 * the flag and leave the error text in the vector.
	 */
	public void CMD_Javacore(Vector output)
	{
		//Collect into the caller's vector if one is given
		if(null != output)this.output = output;

		// Added through the parameter, so a null argument fails here before any dump check.
		output.add("\nProduce a Javacore...\n");

		DvDump theDump = DvConsole.theDump;

		if(noDumpAccessed())
		{
			output.add(" ");
			// Cleared so that later commands flush normally again; the error lines carry no
			// numeric tag, so a tree built from this vector has only its root.
			consolidatedOutput = false;
			return;
		}

		if(!staticsInitialised)initStatics();

		if(jvm == null)
		{
			output.add("*** Error: unable to locate jvm structure");
			consolidatedOutput = false;
			return;
		}

		//Javacore commands are not supported for z/OS SVC dumps (system type 4)
		if(theDump.getSystemType() == 4)
		{
			try{theDump.getCurrentAddressSpace();}

			catch(Error e)
			{
				output.add("*** SVC DUMP DETECTED ***");
				output.add(" ");
				output.add("-------------------------------------------------------------------------------");
				output.add("In this version of the dump formatter, Javacore/Javadump commands are not");
				output.add("supported when working with z/OS SVC dumps.");
				output.add("-------------------------------------------------------------------------------");
				output.add(" ");
				returnControl();
				outputFlush();
				return;
			}
		}

		//"lk" and "cl" sections require heaps to be traversed...
		ensureHeapsTraversed();	

		//Now do the actual javacore writing....
		doTITLESection();
		doXHPISection();
		doCISection();
		doDCSection();
		doDGSection();
		doSTSection();
		doXESection();
		doLKSection();
		doXMSection();
		doCLSection();
		doENDSection();

		// Consolidated callers receive the complete report in one cpr.output call and get
		// forcedEnd raised here, because returnControl would skip both.
		if(true == consolidatedOutput)
		{
			cpr.output(output);
			forcedEnd = true;
			consolidatedOutput = false;			
		}
		else returnControl();
	}

	/////////////////////
	//PRIVATE UTILITIES//
	/////////////////////
	private void initStatics()
	{
		//avoid null ptr when there's no dump accessed
		if(noDumpAccessed())return;
		
		DvDump theDump = DvConsole.theDump;
		// The structures are found by chaining: the selected thread's execenv, its jvmP pointer,
		// then the facade DG, XE and ST data pointers under jvm, each typed by name.
		staticsInitialised = true;

		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
		myThread = (DvThread) DvUtils.getAPT(theDump, "T");
		// If the "T" lookup gave no thread, this throws after staticsInitialised is already true,
		// which leaves jvm null for later calls.
		ee = new CTypeObject("execenv",myThread.eeAddress(),as);
		jvm = ee.getField("jvmP").deReference();
		dgData = jvm.getField("facade.dg.dataP").deReference("DgData");
		xeData = jvm.getField("facade.xe.dataP").deReference("XeData");
		stData = jvm.getField("facade.st.dataP").deReference("STGlobal");

		if(dgData == null)output.add("*** dgData is NULL ***");
		if(xeData == null)output.add("*** xeData is NULL ***");
		if(stData == null)output.add("*** stData is NULL ***");

		// The warnings reach the console now unless output is being consolidated, in which case
		// they go into the report vector.
		outputFlush();
	}

	/**
	 * Running "dis os" through the console is skipped once DvObjectsCommands reports that the
	 * heaps are already traversed, so repeated javacores pay the cost only once; the returned
	 * lines are not used here.
	 */
	private void ensureHeapsTraversed()
	{
		//Runs "dis os" if the heaps have not been traversed yet.
		if(!DvObjectsCommands.heapsAlreadyTraversed())
		{
			output.add("\nJavacore is traversing heaps... please wait");
			output.add("(This is because you had not yet run display objects.)\n");
			outputFlush();

			DvConsole.execValidCmdToArray("dis os");
 		}
	}

	//Reads the loader pointer of a java/lang/Class object; -1 if unavailable.
	private long getLoaderFromClass(long classAddr)
	{
		long returnValue = -1;

		CTypeObject classobj = null;
		// Only an address inside the dump is formatted as a class structure; anything else, or a
		// missing loader field, leaves the -1 result.
		DvAddress addr = as.createAddress(classAddr);
		String arglist = "Hjava_lang_Class";

		if(true == DvUtils.checkAddressInDump(addr, as))
		{
			classobj = DvUtils.formatAddrAsType(as, addr, arglist);
			if(null != classobj)
			{
				CTypeObject loaderAddress = classobj.getField("obj.mirrored_data.loader");
				if(null != loaderAddress)
				{
					// readPtrAsLong returns 0 after logging a failed read, and doCLSection then
					// files such a class under the *SYSTEM* loader.
					returnValue = readPtrAsLong(loaderAddress);
				}
			}
		}

		return returnValue;
	}


/**
 * Each title item has its own try/catch, so missing DG data gives placeholder text instead of
 * ending the section.
 */
private void doTITLESection()
{
	try
	{
		newSection("TITLE");

		////////////////////////////////
		//1TISIGINFO signal that quit//
		///////////////////////////////

		String signalTypeString;

		try
		{
			//get the number of the last signal from the DG data
			long signalType =  readAnInt(dgData.getField("signalNumber"));
			signalTypeString = "signal "+signalType+" received";
			if(signalType == 0)signalTypeString = "signal received not available in dump";
		}
		catch(Exception e)
		{
			signalTypeString = "signal received not available in dump";
		}

		printWithTag("1TISIGINFO", signalTypeString);
		

		String dateTimeString = null;

		try
		{
			// A zero pointer yields null, so the equals call throws and the catch supplies the
			// placeholder, just as for an unreadable pointer.
			dateTimeString = getCStringFromPtr(dgData.getField("signalTime"));
			if(dateTimeString.equals(""))dateTimeString = "<not available in dump>";	
		}
		catch(Exception e)
		{
			dateTimeString = "<not available in dump>";
		}
		
		printWithTag("1TIDATETIME", "Date:                 "+dateTimeString);
			
		// A report built from a dump has no file of its own, so a fixed label is printed.
		printWithTag("1TIFILENAME", "Javacore filename:    <simulated javadump>");
	}
	catch(Exception e)
	{
		output.add("*** Unexpected exception received in doTITLESection ");
		output.add("    "+e.getMessage());
		outputFlush();
		e.printStackTrace();
	}

	outputFlush();
}




/**
 * Environment variables come from the console's DIS PROC output; loaded libraries come from each
 * process's loaded data in the current address space.
 */
private void doXHPISection()
{
	newSection("XHPI");



	////////////////////////
	//Environment variables
	////////////////////////
	printWithTag("NULL", " ");
	printWithTag("2HXENVVARS", "Environment Variables");
	printWithTag("NULL", "---------------------");

	// Null covers both "no variables found" and the no-loaded-information marker line, and both
	// print the same UNSUPPORTED line.
	String[] envVars = getEnvVarsFromDump();
	
	if(envVars == null)
	{
		printWithTag("3HXNOENVVARS", "UNSUPPORTED: No environment variables in this dump");
	}
	else
	{
		if(envVars[0].indexOf("No loaded information for this process") == -1)
		{
			for(int i=0; i < envVars.length; i++)
			{
				printWithTag("3HXENVVAR", envVars[i]);
			}		
		}
		else
		{
			printWithTag("3HXNOENVVARS", "UNSUPPORTED: No environment variables in this dump");
		}		
	}



	////////////////////////
	//Loaded Libraries
	
	printWithTag("NULL", " ");
	printWithTag("1XHLOADEDLIBS", "Loaded Libraries (sizes in bytes)");
	printWithTag("NULL", "----------------");

	//Loaded information is found in processes object
	DvLoaded loadedObject = null;

	boolean exceptionOccured;
	// Each process is handled inside its own try, so a failure in one still lets the libraries of
	// the others be listed.
	DvProcess[] processes = as.getProcesses();
	for(int i=0; i < processes.length; i++)
	{
		try
		{
			exceptionOccured = false;
			//This error is never caught by the "Exception" catches, so falling 
			//back here is best solution for now.
			try
			{
				loadedObject = processes[i].getLoaded();
			}
			catch(Error e)
			{
				exceptionOccured = true;
			}
			
			//If an error has occured, report that the function is
			//unsupported in the output stream.
			if(exceptionOccured == true)
			{
				printWithTag("2XHNOLIBS", 
					"UNSUPPORTED: Unsupported function DvProcess.getLoaded()");				
			}
			//If no error, but empty object returned, we're hitting the
			//"normal" case where we can't find info for this system/OS.
			else if(loadedObject == null)
			{
				printWithTag("2XHNOLIBS", "No loaded information for process "+processes[i].id());
			}
			else
			{
				DvModule modules[] = loadedObject.getModules();
				
				for(int j=0; j < modules.length; j++)
				{
					// The module name is cut at its first character outside
					// truncateAtIllegalChar's allowed set, and a name that starts with one prints
					// <ERROR>.
					printWithTag("2XHLIBNAME",
						truncateAtIllegalChar(modules[j].name()));

						// The moduleSize field decides between "unknown" and the value of size(),
						// so a stored zero never prints as a zero-byte file.
						if(modules[j].moduleSize == 0)
						{
							printWithTag("3XHNOLIBINFO", "    filesize    : unknown");

						}
						else
						{
							printWithTag("3XHLIBSIZE", 
							"    filesize    : "+modules[j].size());
						}

						printWithTag("3XHLIBSTART", 
								"    start addr  : 0x"
								+Long.toHexString(
								modules[j].address()
								.getAddressAsLong()));
						
					}
				}
			}
		catch(Exception e)
		{
			output.add("*** Error: Unexpected exception in doXHPISection()");
			outputFlush();
			e.printStackTrace();
		}
	}

	printWithTag("NULL", " ");
	outputFlush();
}

/**
 * Without a current process (the SVC case), every process-dependent line becomes an UNSUPPORTED
 * message, while the version and mode lines are still read from jvm.
 */
private void doCISection()
{
	newSection("CI");

	DvEnvData envdata = null;
	DvProcess process = null;
	
	DvDump theDump = DvConsole.
						theDump;
	
	
	//////////////////////
	//Get Process Object//
	//////////////////////
	try
	{
		// An Error here leaves process null, which later blocks both getEnvData and the
		// command-line, home, DLL and classpath lookups.
		process = as.getCurrentProcess();
	}
	catch(Error e)//getCurrProcess not supported for SVCDUMPS
	{
		printWithTag("NULL", "UNSUPPORTED: Unsupported function DvAddressSpace.getCurrentProcess()");
		outputFlush();
	}
	
	try
	{
		if(process != null)//SVC method null
		{
			envdata = process.getEnvData();
		}
		
		//Get at the environment variables first...
		//Needed for retrieving the command line
		String[] envvars = getEnvVarsFromDump();
		
		//CIJAVAVERSION
		CTypeObject javaVersionField = jvm.getField("fullVersion");

		String javaVersionString = null;
		
		try
		{
			// An unreadable pointer throws DvAddressException and falls back to the process's
			// environment data; a zero pointer instead returns null, which printWithTag cannot
			// take.
			javaVersionString = getCStringFromPtr(javaVersionField);
		}
		catch(DvAddressException dae)
		{
			javaVersionString = "<version not available>";

			//Alt - use DvEnvData from process (DvProcess.getEnvData)
			if(envdata != null)
			{
				javaVersionString = envdata.javaVersion().trim();
				if((javaVersionString == null) || (javaVersionString.equals("")))
				{
					javaVersionString = "<version not available>";
				}
			}
		}
		
		printWithTag("1CIJAVAVERSION", javaVersionString);
	
		String modeText = "";
	
		//Values for each of the 3 modes which may be present
		final int STANDALONE_MODE = 0;
		final int MASTER_MODE = 1;
		final int WORKER_MODE = 2;
		// The stored mode is matched against 0, 1 and 2. A failed read gives -1, which matches
		// none of them, so the line prints "Running as a  JVM" with an empty mode.
		int mode = readAnInt(jvm.getField("mode"));
	
		if(mode == STANDALONE_MODE)
		{
			modeText = "standalone";
		}
		else if (mode == MASTER_MODE)
		{
			modeText = "master";
		}
		else if (mode == WORKER_MODE)
		{
			modeText = "worker";
		}
		else
		{
			//Leave blank
		}
			
		printWithTag("1CIRUNNINGAS", 
		"Running as a "+modeText+" JVM");
	
	
	
		//////////////////
		//Command Line
		//////////////////
	
		if(process != null)//SVC method null
		{
			if(envvars != null)
			{
				
				//Parse the env var list to get the CL section
				String commandLine = null;
		
				// The loop does not break, so if two entries carry the prefix the later one wins.
				for(int i=0; i < envvars.length; i++)
				{
					final String searchstring = "IBM_JAVA_COMMAND_LINE=";
		
					if(envvars[i].startsWith(searchstring))
					{
						// Keeps only the text after "NAME=", for example "java -Xmx64m App" from
						// the full entry.
						commandLine = envvars[i].substring(searchstring.length());
						
					}
				}
		
				if(commandLine != null)
				{
					printWithTag("1CICMDLINE", commandLine);
				}
				else
				{
					printWithTag("1CICMDLINE", "<not present in dump>");
				}
		
			}
			else
			{
				printWithTag("1CICMDLINE", "<not supported in dump>");
			}
		}
		else
		{
			printWithTag("NULL", "UNSUPPORTED: Unable to display Java commandline");
		}
	
	
		//////////////////
		//JAVA HOME DIR
		//////////////////
	
		if(process != null && envdata != null)
		{
			// Values starting with "<<<<" or equal to "Not available" are shown as not present;
			// the same rule is used for the DLL dir and the user classpath.
			String javaHomeDirString = envdata.javaHomeDir().trim();
			outputFlush();
			if((javaHomeDirString != null) && !javaHomeDirString.startsWith("<<<<") && !javaHomeDirString.equals("Not available"))
			{
				printWithTag("1CIJAVAHOMEDIR", "Java Home Dir:   "+javaHomeDirString);
			}
			else
			{
				printWithTag("1CIJAVAHOMEDIR", "Java Home Dir:   <not present in dump>");
			}
		}
		else
		{
			printWithTag("NULL", "UNSUPPORTED: Unable to display Java Home");
		}
	
		
		/////////////////////
		//Java DLL Directory
		/////////////////////
		
	
		if(process != null && envdata != null)
		{
			String javaDLLDirString = envdata.javaDllDir().trim();
	
			if((javaDLLDirString != null) && !javaDLLDirString.startsWith("<<<<") && !javaDLLDirString.equals("Not available"))
			{
				printWithTag("1CIJAVADLLDIR", "Java DLL Dir:    "+javaDLLDirString);
			}
			else
			{
				printWithTag("1CIJAVADLLDIR", "Java DLL Dir:    <not present in dump>");
			}
		}
		else
		{
			printWithTag("1CIJAVADLLDIR", "UNSUPPORTED: Unable to display Java DLL directory");
		}
	
	
	
		//////////////////
		//Sys Classpath
		//////////////////
	
		printWithTag("1CISYSCP", "Sys Classpath:   <not yet available>");
	
	
		//////////////////
		//User Classpath
		//////////////////
	
		if(process != null && envdata != null)
		{
			String user_cp = envdata.classpath().trim();
			if((user_cp != null) && !user_cp.startsWith("<<<<") && !user_cp.equals("Not available"))
			{
				printWithTag("1CIUSRCP", "User Classpath:  "+user_cp);
			}
			else
			{
				printWithTag("1CIUSRCP", "User Classpath:  <not present in dump>");
			}
		}
		else
		{
			printWithTag("1CIUSRCP", "UNSUPPORTED: Unable to display User Classpath");
		}
	
	
		//////////
		//UserArgs
		//////////
	
		printWithTag("1CIUSERARGS", "UserArgs:");
		printWithTag("2CIUSERARG", "          <not yet available>");
	
		///////////////
		//JVM-internal stuff - plus section should always end in NULL tag...
		///////////////

		printWithTag("NULL", "");
		printWithTag("1CIJVMMI", "JVM Monitoring Interface (JVMMI)");
		printWithTag("NULL", "------------------------");
		printWithTag("NULL", "<not yet available>");
		printWithTag("NULL", "");		
	
		outputFlush();
	}
	catch(Exception e)
	{
		output.add("*** Error: unexpected exception received in doCISection");
		outputFlush();
		e.printStackTrace();
	}
}

/**
 * Locates the JvmDataHeader through a pointer stored at the end of the DC facade struct and prints
 * its eye catcher, length, version and modification.
 */
private void doDCSection()
{
	DvDump theDump = DvConsole.theDump;

	newSection("DC");

	CTypeObject dcfield = jvm.getField("facade.dc");

	CTypeObject dcLengthField = dcfield.getField("header").getField("length");

	//Is this a 32-bit or 64-bit dump?
	boolean isDump64 = DvUtils.is64BitSystem(theDump.getArchitecture());
	// Pointer width follows the dump's architecture, because the header pointer occupies the last
	// slot of the struct.
	int pointerSize = 0;
	if(isDump64)pointerSize = 8;
	else pointerSize = 4;

	//Address of DC struct
	long axDCblock = dcfield.getAddr();

 	//Length of DC struct
	int dcLengthInt = readAnInt(dcLengthField);
	
	try
	{
		//The header pointer is held in the last pointer-sized slot of the DC struct
		long dcAddressLong = as.readPointer(as.createAddress((axDCblock+dcLengthInt)-pointerSize)).getAddressAsLong();
	
	
		//CREATE JvmDataHeader OBJECT
		CTypeObject jvmHeader = new CTypeObject("JvmDataHeader", as.createAddress(dcAddressLong), as);
	
		//Access fields
		CTypeObject eyeField = jvmHeader.getField("eyecatcher");
		CTypeObject headerLenFld = jvmHeader.getField("length");
		CTypeObject verField = jvmHeader.getField("version");
		CTypeObject modField = jvmHeader.getField("modification");
	
		int eye = readAnInt(eyeField);
		int len = readAnInt(headerLenFld);
		int ver = readAnInt(verField);
		int mod = readAnInt(modField);
	
		byte[] eyeCatcher = new byte[5];
	
		// The int is split from low byte to high byte; the 0xff000000 mask followed by a signed
		// shift still keeps the right low 8 bits once cast to byte.
		eyeCatcher[0] = (byte)(eye & 0xff);
		eyeCatcher[1] = (byte)((eye & 0xff00) >> 8);
		eyeCatcher[2] = (byte)((eye & 0xff0000) >> 16);
		eyeCatcher[3] = (byte)((eye & 0xff000000) >> 24);
		eyeCatcher[4] = 0;
		
		// For memory bytes b0 b1 b2 b3, a little-endian read puts b0 in the low byte, so the split
		// is already in memory order; a big-endian read puts b3 lowest, so swapping ends restores
		// b0..b3.
		if (DvUtils.isBigEndian(theDump.getArchitecture()) == true)
		{
			byte temp;
			temp = eyeCatcher[0];
			eyeCatcher[0] = eyeCatcher[3];
			eyeCatcher[3] = temp;
			temp = eyeCatcher[1];
			eyeCatcher[1] = eyeCatcher[2];
			eyeCatcher[2] = temp;
		}
	
		// All five bytes are decoded, so the printed eye catcher carries a trailing NUL character.
		String eyeCatcherString = new String(eyeCatcher, "US-ASCII");
		
		printWithTag("1DCHEADEREYE", "Header eye catcher  "+eyeCatcherString);
		printWithTag("1DCHEADERLEN", "Header length       "+len);
		printWithTag("1DCHEADERVER", "Header version      "+ver);
		printWithTag("1DCHEADERMOD", "Header modification "+mod);
		printWithTag("1DCINTERFACE", "<not yet available>");
		printWithTag("1DCARRAYINFO","<not yet available>");
	}
	catch(Exception e)
	{
		outputFlush();
		System.out.println("*** Unxpected Exception in doDCSection()");
		e.printStackTrace();
	}
	
	outputFlush();
}

/**
 * Lines whose text holds a "[" describe an unset or zero state and are printed only in verbose
 * mode; set values always print.
 */
private void doDGSection()
{
	newSection("DG");

	// In verbose mode every bracketed negative line below is also printed.
	boolean listTildaElements = verbose;
	int traceIsActive = FALSE;

	try
	{
		String s = "Trace Enabled: " + boolFieldToString(dgData.getField("traceEnabled"), "Yes", "No");
		printWithTag("1DGTRCENABLED", s);
		// Either an enabled or an activated trace marks it active, and that decides whether the
		// internal/external trace type line is printed.
		if(s.endsWith("Yes"))traceIsActive = TRUE;

		s = "  " + boolFieldToString(dgData.getField("traceActive"), "Trace activated", "[Trace NOT activated]");
		if (s.indexOf("[") == -1 || listTildaElements == true)printWithTag("2DGTRCACTIVATE", s);
		if (s.indexOf("[") == -1)traceIsActive = TRUE;

		s = "  " + boolFieldToString(dgData.getField("traceTerminate"), "Trace terminated", "[Trace NOT terminated]");
		if (s.indexOf("[") == -1 || listTildaElements == true)printWithTag("2DGTRCTERMINATE", s);

		// -1 is both the failed-read value and an all-bits-set flag word, and both print the error
		// line.
		int suspend = readAnInt(dgData.getField("traceSuspend"));

		if (suspend == -1)
		{
			printWithTag("2DGTRCSUSPEND", "  ***Error reading Trace suspend flags***");
		}
		else if(suspend != 0)
		{
			printWithTag("2DGTRCSUSPEND", "  Trace suspend flags:0x"+
				Long.toHexString(suspend));
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCSUSPEND", "  [Trace suspend flags: ZERO]");
		}

		s = "  " + boolFieldToString(dgData.getField("traceInitSpec"), "Initialization traced", "[Initialization NOT traced]");
		if (s.indexOf("[") == -1 || listTildaElements == true)printWithTag("2DGTRCJVMINIT", s);

		if(traceIsActive == TRUE || listTildaElements == true)
		{
			printWithTag("2DGTRCTYPE", "  Trace: " + boolFieldToString(dgData.getField("externalTrace"), "Ex", "In") + "ternal");
		}

		// getCStringFromPtr returns null only for a zero pointer, so a set pointer is read twice,
		// once for the test and once to print it.
		if(getCStringFromPtr(dgData.getField("traceFilename")) != null)
		{
			printWithTag("2DGTRCFILE", "  Filename: " + getCStringFromPtr(dgData.getField("traceFilename")));
		}
		else if(listTildaElements == true)printWithTag("2DGTRCFILE", "  [Filename: null]");

		int lostRecords = readAnInt(dgData.getField("lostRecords"));
		if(lostRecords != 0)
		{
			printWithTag("2DGTRCLOST", "  Number of lost trace records: " +
				lostRecords);
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCLOST", "  [Number of lost trace records: 0]");
		}

		//trc_wrap
		int traceFileWrap = readAnInt(dgData.getField("traceWrap"));
		if(traceFileWrap != 0)
		{
			printWithTag("2DGTRCFILEWRAP", "  Maximum file size: " + traceFileWrap);
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCFILEWRAP", "  [Maximum file size: 0]");
		}

		// The generation index picks one character, for example 11 gives "B". An index outside
		// 0..35 makes substring throw, and the catch below ends the rest of the section.
		final String nextGenerationsLetters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int traceGenerations = readAnInt(dgData.getField("traceGenerations"));
		int nextGenerationInt = readAnInt(dgData.getField("nextGeneration"));
		String nextGenerationLetter = nextGenerationsLetters.substring(nextGenerationInt, nextGenerationInt+1);
		if(traceGenerations != 0)
		{
		
			printWithTag("2DGTRCGENERATE", "  Number of trace generations: " + traceGenerations);
			printWithTag("2DGTRCNEXTGEN", "  Next trace generation: "+nextGenerationLetter);
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCGENERATE", "  [Number of trace generations: 0]");
			printWithTag("2DGTRCNEXTGEN", "  [Next trace generation: "+nextGenerationLetter+"]");
		}

		if(getCStringFromPtr(dgData.getField("traceFileSpec")) != null)
		{
			String propertyFilename = getCStringFromPtr(dgData.getField("traceFileSpec"));
			printWithTag("2DGTRCPROPS", "  Property filename: " + propertyFilename);
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCPROPS", "  [Property filename: null]");			
		}

		// Unlike the filename fields, this one tests the raw pointer for zero before reading the
		// string.
		if(readPtrAsLong(dgData.getField("traceBufferSpec")) != 0)
		{
			printWithTag("2DGTRCBUFFERS", "  Buffer specification: " + 
				getCStringFromPtr(dgData.getField("traceBufferSpec")));	
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCBUFFERS", "  [Buffer specification: null]");						
		}

		int count1 = 0;
		int count2 = 0;

		// traceGlobal heads a linked list of DgTraceBuffer records chained through globalNext; the
		// walk counts every buffer, and those with the active bit set.
		CTypeObject temp = dgData.getField("traceGlobal");

		//count  buffer allocated and in-use...
		if(readPtrAsLong(temp) != 0)
		{
			// The loop ends on a zero link; because a failed pointer read also gives 0, an
			// unreadable link ends the count early.
			while(readPtrAsLong(temp) != 0)
			{
				count1++;
				if((readAnInt(temp.deReference("DgTraceBuffer").getField("flags"))
					& DG_TRC_BUFFER_ACTIVE) != 0) 
				{
					count2++;
				}
		
				temp = temp.deReference("DgTraceBuffer").getField("globalNext");
			}
	
			printWithTag("2DGTRCBUFALLOC", "  Buffers allocated: "+count1);
			printWithTag("2DGTRCBUFUSED", "  Buffers in use:    "+count2);
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCBUFALLOC", "  [Buffers allocated: 0]");
			printWithTag("2DGTRCBUFUSED", "  [Buffers in use:    0]");

		}

		if(getCStringFromPtr(dgData.getField("exceptFilename")) != null)
		{
			printWithTag("2DGTRCEXCEPTFN", "  Exception filename: " + getCStringFromPtr(dgData.getField("exceptFilename")));
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCEXCEPTFN", "  [Exception filename: null]");
		}

		int exceptTraceWrap = readAnInt(dgData.getField("exceptTraceWrap"));
		if(exceptTraceWrap != 0)
		{
			printWithTag("2DGTRCEXCPTMAX", "  Maximum exception file size: " + exceptTraceWrap);
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCEXCPTMAX", "  [Maximum exception file size: 0]");
		}

		if(getCStringFromPtr(dgData.getField("stateFilename")) != null)
		{
			printWithTag("2DGTRCSTATEFN", "  State filename: " + getCStringFromPtr(dgData.getField("stateFilename")));
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCSTATEFN", "  [State filename: null]");
		}

		int stateTraceWrap = readAnInt(dgData.getField("stateTraceWrap"));
		if(stateTraceWrap != 0)
		{
			printWithTag("2DGTRCSTATEMAX", "  Maximum state file size: " + stateTraceWrap);
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCSTATEMAX", "  [Maximum state file size: 0]");
		}

		if(readPtrAsLong(dgData.getField("traceApplids")) != 0)
		{
			printWithTag("2DGTRCAPPLTRC", "  Application trace enabled");
			// Application trace ids are not decoded; a placeholder line is printed whenever the
			// pointer is set.
			printWithTag("3DGTRCAPPLID", "    ***IBM.WRITEME***");
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCAPPLTRC", "  [Application trace NOT enabled]");
			printWithTag("3DGTRCAPPLID", "    [***IBM.WRITEME***]");
		}

		if(getCStringFromPtr(dgData.getField("traceMethodSpec")) != null)
		{
			printWithTag("2DGTRCMETHODS", "  Method trace specification: " + getCStringFromPtr(dgData.getField("traceMethodSpec")));
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCMETHODS", "  [Method trace specification: n/a]");
		}

		if(readPtrAsLong(dgData.getField("traceListeners")) != 0)
		{
			printWithTag("2DGTRCLISTEN", "  Trace listener routines:");
	
			boolean finalListenerFound = false; 
			
			CTypeObject traceListener = null;
	
			if(readPtrAsLong(dgData.getField("traceListeners")) == 0)
			{
				finalListenerFound = true; 
			}
			else
			{
				traceListener = dgData.getField("traceListeners").deReference("DgTraceListener");
			}

			// Walks the DgTraceListener chain through its next fields and prints each Trace
			// routine pointer in hex, stopping at the first zero next pointer.
			while(!finalListenerFound)
			{
				String listener = Long.toHexString(readPtrAsLong(traceListener.getField("Trace")));
		
				printWithTag("3DGTRCLISTENR", "    Listener: 0x" + listener);
		
				if(readPtrAsLong(traceListener.getField("next")) == 0)
				{				
					finalListenerFound = true; 					
				}
				else
				{
					traceListener = traceListener.getField("next")
						.deReference("DgTraceListener");
				}
			}
		}
		else if(listTildaElements == true)
		{
			printWithTag("2DGTRCLISTEN", "  Trace listener routines: NONE");
		}

	// Printed at level 1, so in the tree it becomes a sibling of the trace lines rather than their
	// child.
	s = boolFieldToString(dgData.getField("check_ras_plugin"), "RAS plug-in is in control", "[RAS plug-in is NOT in control]");
	if ((s.indexOf("[") == -1) || listTildaElements == true)
	printWithTag("1DGRASPLUGINACT", s);

		if(readPtrAsLong(dgData.getField("dumpExits")) != 0)
		{
			printWithTag("1DGDMPEXIT", "Dump exit routines:");
	
			boolean finalRecordFound = false; 
			
			CTypeObject jvmdumpExit = null;
	
			if(readPtrAsLong(dgData.getField("dumpExits")) == 0)
			{
				finalRecordFound = true; 
			}
			else
			{
				jvmdumpExit = dgData.getField("dumpExits").deReference("DgDumpExit");
			}

			// Same walk as for listeners, over DgDumpExit records, printing each exit routine
			// pointer.
			while(!finalRecordFound)
			{
				String exit = Long.toHexString(readPtrAsLong(jvmdumpExit.getField("exit")));
		
				printWithTag("2DGTRCLISTENR", "  Exit: 0x" + exit);
		
				if(readPtrAsLong(jvmdumpExit.getField("next")) == 0)
				{				
					finalRecordFound = true; 					
				}
				else
				{
					jvmdumpExit = jvmdumpExit.getField("next")
						.deReference("DgDumpExit");
				}
			}
		}
		else if(listTildaElements == true)
		{
			printWithTag("1DGDMPEXIT", "[Dump exit routines: NONE]");
		}
		
		// The same buffer size is printed again by doENDSection together with its usage.
		int jDumpBuffersz = readAnInt(dgData.getField("printBufferSize"));

		printWithTag("1DGJDUMPBUFF", "Javadump buffer size (allocated): "+jDumpBuffersz);

	}
	catch (Exception e)
	{
		output.add("*** Exception thrown in doDGSection while processing DG Dump Rotuine.");
		output.add("    "+e.getMessage());
		outputFlush();
		e.printStackTrace();
	}
	outputFlush();
}

/**
 * GC mode, heap bounds, counters and storage-manager addresses are read from the ST global data
 * and its storage JAB; a null JAB throws, so the rest of the section is skipped.
 */
private void doSTSection()
{
	newSection("ST");

	try
	{
		CTypeObject storageJab = stData.getField("st_jab").deReference("StorageJab");
		if(storageJab == null)
		{
			System.out.println("*** Error: storage JAB is null!");
			throw new RuntimeException("Storage JAB is null");
		}
		
		// The resettable flag lives under jvm's set anchor block rather than ST data, and it
		// decides whether the transient heap bounds are printed.
		String resettable = boolFieldToString(jvm.getField("jab")
			.deReference("JvmSetAnchorBlock")
				.getField("xm.resettable"), "Yes", "No");
		printWithTag("1STGCMODES", "Resettable GC: "+resettable);
		
		//Concurrent GC is reported as "Yes" unless the mode equals CONCURRENT_MODE.
		String concurrent = null;
		final int CONCURRENT_MODE =	 1;
		int sideValue = readAnInt(stData.getField("concurrent_execution_mode"));
		if(sideValue != CONCURRENT_MODE)concurrent = "Yes";
		else concurrent = "No";
		printWithTag("1STGCMODES", "Concurrent GC: "+concurrent);
		
		
		// Heap addresses are printed in hex without a 0x prefix.
		long curHeapMin = readPtrAsLong(stData.getField("curHeapMin"));
		printWithTag("1STCURHBASE", "Current Heap Base: "+Long.toHexString(curHeapMin));
		long curHeapMax = readPtrAsLong(stData.getField("curHeapMax"));
		printWithTag("1STCURHLIM", "Current Heap Limit: "+Long.toHexString(curHeapMax));
		
		long mwHeapBase = readPtrAsLong(stData.getField("MH_heapbase"));
		printWithTag("1STMWHBASE", "Middleware Heap Base: "+Long.toHexString(mwHeapBase));
		
		long mwHeapLimit = readPtrAsLong(stData.getField("MH_heaplimit"));
		printWithTag("1STMWHLIM", "Middleware Heap Limit: "+Long.toHexString(mwHeapLimit));

		if(resettable.equals("Yes"))
		{
			long thHeapBase = readPtrAsLong(stData.getField("TH_heapbase"));
			printWithTag("1STTHBASE", "Transient Heap Base: "+Long.toHexString(thHeapBase));
		}
		
		if(resettable.equals("Yes"))
		{
			long thHeapLimit = readPtrAsLong(stData.getField("TH_heaplimit"));
			printWithTag("1STTHLIM", "Transient Heap Limit: "+Long.toHexString(thHeapLimit));
		}
		
		int gcHelpers = readAnInt(stData.getField("gcHelpersTarget"));
		printWithTag("1STGCHELPERS", "Number of GC Helper Threads: "+gcHelpers);
		
		
		int concurrentLevel = readAnInt(storageJab.getField("alloc_2_trace_rate"));
		printWithTag("1STJVMOPTS", "-Xconcurrentlevel: "+concurrentLevel);
		
		int bkHelpers = readAnInt(storageJab.getField("gcConcurrentBKHelpers"));
		printWithTag("1STJVMOPTS", "-Xconcurrentbackground: "+bkHelpers);
		
		// The concurrent counter is printed only when the mode test above produced "Yes".
		if(concurrent.equals("Yes"))
		{
			int conctr = readAnInt(stData.getField("conctr"));
			printWithTag("1STCONCTR", "Concurrent Counter: "+conctr);
		}
		
		int gcctr = readAnInt(stData.getField("gcctr"));
		printWithTag("1STGCCTR", "GC Counter: "+gcctr);
		
		int afctr = readAnInt(stData.getField("afctr"));
		printWithTag("1STAFCTR", "AF Counter: "+afctr);
		
		// Both heap byte counts are read as 32-bit ints, whatever the pointer width.
		int freeBytes = readAnInt(stData.getField("FreeObjectCtr"));
		printWithTag("1STHEAPFREE", "Bytes of Heap Space Free: "+freeBytes);
		
		int allocBytes = readAnInt(stData.getField("TotalObjectCtr"));
		printWithTag("1STHEAPALLOC", "Bytes of Heap Space Allocated: "+allocBytes);
		
		long smBase = readPtrAsLong(storageJab.getField("SM_base"));
		printWithTag("1STSMBASE", "SM Base: "+Long.toHexString(smBase));
		
		long smEnd = readPtrAsLong(storageJab.getField("SM_end"));
		printWithTag("1STSMEND", "SM End: "+Long.toHexString(smEnd));
		
		
		long pamStart = readPtrAsLong(storageJab.getField("PAM_start"));
		printWithTag("1STSMEND", "PAM Start: "+Long.toHexString(pamStart));
		
		long pamEnd = readPtrAsLong(storageJab.getField("PAM_end"));
		printWithTag("1STSMEND", "PAM End: "+Long.toHexString(pamEnd));
		
		
		int compactAction = readAnInt(stData.getField("compact_action"));
		printWithTag("1STCOMACTION", "Compact Action: "+compactAction);
	}
	catch (Exception e)
	{
		output.add("*** Unexpected exception recived during stDumpRoutine processing.");
		output.add(e.getMessage());
		outputFlush();
		e.printStackTrace();
	}
	

	outputFlush();
}

/**
 * Reads JIT thresholds and flags from two sub-structures of the XE data, common and mmi; a missing
 * xeData throws on the first access and only the header remains.
 */
private void doXESection()
{
	String temp =  null;
	
	newSection("XE");

	int threshold, historyLength;
	try
	{
		CTypeObject common = xeData.getField("common");
	
		threshold = readAnInt(common.getField("before_compile_java"));
		printWithTag("1XETHRESHOLD", "MMI threshold for java methods is set to "+ threshold);
		
		// boolFieldToString maps any non-zero value, including a failed read's -1, to "Yes".
		temp = boolFieldToString(common.getField("compiler_initialized"), "Yes", "No");
		if(temp.equals("Yes"))
		{
			printWithTag("1XEJITINIT", "JIT is initialized");
		}
		else
		{
			printWithTag("1XEJITNINIT", "JIT is not initialized");
		}
		
		temp = boolFieldToString
			(common.getField("do_jvmpi_instruction_events"), 
				"Yes", "No");
		if(temp.equals("Yes"))
		{
			printWithTag("1XEJVMPION", "JVMPI is activated");
		}
		else
		{
			printWithTag("1XEJVMPIOFF", "JVMPI is not activated");
		}
		
		CTypeObject mmi = xeData.getField("mmi");
		
		threshold = readAnInt(mmi.getField("before_compile_jni"));
		printWithTag("1XEJNITHRESH", "MMI threshold for JNI methods is set to "+ threshold);
		
		historyLength = readAnInt(mmi.getField("history_length"));
		printWithTag("1XETRCHIS", "Trace history length is set to "+ historyLength);
		
		printWithTag("1XEJITDUMP", "JIT dump routine is not yet implemented.");
	}
	catch(Exception e)
	{
		outputFlush();
		System.out.println("*** unexpected Exception received in doXESection()");
		System.out.println("    "+e.getMessage());
		e.printStackTrace();
	}

	outputFlush();
}



private void doLKSection()
{
	newSection("LK");
	
	//Tag and data alternate in the returned vector
	Vector lkData = DvObjectsCommands.lkDumpRoutine();

	// Pairs are consumed two at a time. An odd-sized vector makes elementAt(i + 1) throw on the
	// last tag; that is reported to the output, the trace and a message dialog, and the loop then
	// ends because i passes the size.
	for(int i = 0; i < lkData.size(); i += 2)
	{
		try
		{
			String tag = (String)lkData.elementAt(i);
			String data = (String)lkData.elementAt(i + 1);
	
			printWithTag(tag, data);
		}
		catch(ArrayIndexOutOfBoundsException aioobe)
		{
			printWithTag(" error !!!", "ArrayIndexOutOfBoundsException in DvJavaCorePlugin");
			
			String message = "\n*******************\n" +
				 			 " ArrayIndexOutOfBoundsException produced in  in DvJavaCorePlugin\n" +
							 "*******************\n";
			
			DvUtils.trace(message, 0, true);
			Dumpviewer.showMessage(message, false);
		}
	}
	
	outputFlush();
}

/**
 * Prints a fixed exception header, a thread-dump title line carrying the Java version, then each
 * thread's identity line followed by its Java and native frames.
 */
private void doXMSection()
{
	final DvDump theDump = DvConsole.theDump;
	newSection("XM");

	printWithTag("NULL", " ");
	printWithTag("1XMEXCPINFO", "Exception Info");
	printWithTag("NULL", "--------------");
	printWithTag("2XMDUMPINFONA", "Not available");
	printWithTag("NULL", " ");
	printWithTag("1XMTHDINFO", "Thread Info");
	printWithTag("NULL", "-----------");
	printWithTag("NULL", " ");
		
	DvProcess dvProcess = null;

	// Any Throwable leaves dvProcess null, which gives the <UNSUPPORTED> version in the title
	// line.
	try{dvProcess = as.getCurrentProcess();}
	catch(Throwable e)//not supported for SVCDUMP
	{
	}
	
	if(dvProcess == null)
	{
		printWithTag("2XMFULLTHDDUMP", 
			"Full thread dump Classic VM (<UNSUPPORTED>, native threads)");				
	}
	else
	{
		DvEnvData envdata = null;
		
		envdata = dvProcess.getEnvData();

		// Same version lookup and fallback as in doCISection.
		CTypeObject javaVersionField = jvm.getField("fullVersion");

		String javaVersionString = null;
		
		try
		{
			javaVersionString = getCStringFromPtr(javaVersionField);
		}
		catch(DvAddressException dae)
		{
			javaVersionString = "<version not available>";

			//Alt - use DvEnvData from process (DvProcess.getEnvData)
			if(envdata != null)
			{
				javaVersionString = envdata.javaVersion().trim();
				if((javaVersionString == null) || (javaVersionString.equals("")))
				{
					javaVersionString = "<version not available>";
				}
			}
		}
		
			
		printWithTag("2XMFULLTHDDUMP", 
			"Full thread dump Classic VM ("+javaVersionString+", native threads)");				
	}

	outputFlush();
				
		
	try
	{

		DvProcess[] process = null;
	
		DvThread[] threads = null;
		
		process = as.getProcesses();
	

		for(int currProc = 0; currProc < process.length; currProc++)
		{
			threads = process[currProc].getThreads();
			
			// Threads are listed from the last array element down to the first.
			for(int currThrd = (threads.length-1); currThrd >= 0; currThrd--)
			{
				try
				{
					String state = "ko";

					DvThread thd = null;
					CTypeObject ee = null;
					long nPrio = (-1);
					String sPrio = null;
					thd = threads[currThrd];
					ee = new CTypeObject("execenv", thd.eeAddress(),as);
					
					try
					{
						// A missing field is caught and leaves -1, which prints as prio=<unknown>.
						nPrio = readPtrAsLong(ee.getField("thread_priority"));
					}
					catch(NullPointerException ae)
					{
					}
					sPrio = "<unknown>";
					if(nPrio != (-1))sPrio = new Long(nPrio).toString();

					int lwpID = (-1);
					// The thread id string is parsed as hex, for example "1a2b" gives 6699; a
					// non-hex id throws and the per-thread catch skips that thread.
					lwpID = Integer.parseInt(thd.id(),16);
					
					// An execenv address of 0 or -1 means there is no usable VM thread data, so
					// the thread is skipped without output.
					if(ee.getAddr() == 0L || ee.getAddr() == (-1L))
					{
						continue;
					}
					
					
					int sys_state = -1;
					
					
					//Get at "F" object just once 
					String name = null;
					long tIDLong = readPtrAsLong(ee.getField("thread"));
					// This takes the address of the embedded sys_thr field itself, without
					// dereferencing, and it is then read as a sys_thread struct.
					long sys_thread_t = ee.getField("sys_thr").getAddr();
					name = getThreadName(tIDLong, as);
					// For system type 4 the name's bytes are re-decoded with the "ascii" charset.
					if (theDump.getSystemType() == 4)
					{
						 name = new String(name.getBytes(), "ascii");
					}
					
					
					CTypeObject sys_thread = 
					new CTypeObject("sys_thread",sys_thread_t,as);

					sys_state = readAnInt(sys_thread.getField("state"));
					
					//Just show the raw value, in <brackets>.
					state = new String("<"+sys_state+">");
						
					if(thd != null)
					{
						printWithTag("3XMTHREADINFO",
							"    \"" + 
							name + 
							"\"" + 
							" (TID:" + 
							"0x"+Long.toHexString(tIDLong) + 
							", sys_thread_t:" + 
							"0x"+Long.toHexString(sys_thread_t) + 
							", state:"+
							state + 
							", native ID:" + 
							"0x" + Long.toHexString(lwpID) + ")" +
							" prio=" +sPrio);
						outputFlush();
					}
						

					try
					{
						if(thd != null && thd.getJavaStack() != null)
						{
							final String PSEUDO_FRAME = "pseudo frame";
												
							for(int shk = 0; shk < thd.getJavaStack().
									getNumFrames(); shk++)
							{	
								String frameText = thd.getJavaStack().
									getFrame(shk).toString();
								// Frames whose text starts with "pseudo frame" are left out of the
								// listing.
								if(frameText.startsWith(PSEUDO_FRAME) == false)
								{
									printWithTag("4XESTACKTRACE",
										"        at "+frameText);
								}
							}
										
						}
					}
						catch(Exception e)
						{
							printWithTag("4XMJAVASTCKEX", "**** Exception <?> received when dumping Java stack.");
							outputFlush();
							e.printStackTrace();
						}

					try
					{

						if(thd != null && thd.getNativeStack() != null && thd.getNativeStack().getNumFrames() > 0)
						{
							printWithTag("3HPNATIVESTACK",
								"        Native Stack");
							printWithTag("NULL", "        ------------");
							DvNativeFrame tb = null;
							
							for(int shk = 0; shk < thd.getNativeStack().
									getNumFrames(); shk++)
							{
								tb = thd.getNativeStack().getFrame(shk);
			
								// With 4-byte pointers the pc is cast to int, so at most eight hex
								// digits are printed.
								if(as.pointerSize()==4)
								{
									printWithTag("4HPTRACEBACK",
										"        at "+Integer.toHexString((int) tb.getPc())+" in "+tb.toString());
								}
								else
								{
									printWithTag("4HPTRACEBACK",
									"        at "+Long.toHexString(tb.getPc())+" in "+tb.toString());
								}
							}
						}
					}
					catch(Exception e)
					{
						printWithTag("4XMNATIVESTCKEX", "**** Exception <?> received when dumping native stack.");
						outputFlush();
						e.printStackTrace();
					}
				
				}
				catch(Exception e)
				{
					output.add("*** Exception received processing a thread\n"+e.getMessage());
					outputFlush();
					e.printStackTrace();
				}
			}
		}
	}
	catch(Exception e)
	{
		output.add("*** Exception received while traversing Thread Stacks\n"+e.getMessage());
		outputFlush();
		e.printStackTrace();
	}	
}

/**
 * Pass one records each distinct loader found among the class addresses, pass two files every
 * class under its loader and counts it, and two listings then print the summaries and the
 * per-loader class lists.
 */
private void doCLSection()
{
	newSection("CL");
		
		// Name given to the loader at address 0, which also prints a zero shadow and package
		// owner.
		final String SYSTEM = "*SYSTEM*";
		
		Properties names = new Properties();//K=hexaddr, V=name,
		Hashtable list = new Hashtable();
		Properties addresses = new Properties();//K=name, V=hexaddr, 
		Hashtable loaded = new Hashtable();//K=addr, V=num loaded
	
		// Supplies object and class names at given addresses, read from the heap traversal done
		// before the section.
		DvObjectsCommands dvo = DvObjectsCommands.getCurrentInstance();


	
		printWithTag("1CLFLAGOLDJAVA", "Oldjava mode <n/a>");
		
		printWithTag("1CLFLAGBOOTSTRP", "Bootstrapping <n/a>");
		
		printWithTag("1CLFLAGVERBOSE", "Verbose class dependencies <n/a>");
		
		printWithTag("1CLENUMVERIFY", "Class verification <n/a>");
		
		printWithTag("1CLPNTRNAMECLLO", "Namespace to classloader <n/a>");
		
		printWithTag("1CLPNTRCHAINLO", "Start of cache entry pool <n/a>");
		
		printWithTag("1CLPNTRCHFREE", "Start of free cache entries <n/a>");
		
		printWithTag("1CLPNTRMETHODTB", "Location of method table <n/a>");
		
		printWithTag("1CLPNTRANCHRGLN", "Global namespace anchor <n/a>");
		
		printWithTag("1CLPNTRCLSLOADS", "System classloader shadow <n/a>");

		printWithTag("1CLPNTRSYSLOADS", "Classloader shadows <n/a>");
		
		printWithTag("1CLPNTRCLSEXT", "Extension loader <n/a>");
	
		outputFlush();


	//#########################################################################
	//First pass: record every class loader found, keyed by its hex address
	
	String[] classList = DvClassCommands.classAddressList();
	
	
	try {
		outputFlush();
		for(int i=0;i<classList.length;i++)
		{
			String tempTemp = classList[i];
	
			if(tempTemp !=null)
			{
				int index = tempTemp.indexOf("0x") ;
				if(-1 != index)tempTemp = tempTemp.substring(index+2);
				
				long loaderAddr = getLoaderFromClass(Long.parseLong(tempTemp,16));
				// A -1 loader aborts the whole pass through the outer catch, leaving later loaders
				// unrecorded; in pass two their classes then find no list and that pass also
				// stops.
				if(loaderAddr == (-1L))throw new RuntimeException("getLoaderFromClass returned -1!");
					
					String addrString = "0x"+ Long.toHexString(loaderAddr);
						
					// Only the first class seen for a loader creates its name, its empty class
					// list and its zero count.
					if(names.getProperty(addrString) == null)
					{
						try {
							String name = "<UNKNOWN>";
			
							if(addrString.equals("0x0"))name = SYSTEM;
							else
							{
								name = dvo.getObjectNameAtAddress(loaderAddr);
							}
							
			
							names.setProperty(addrString, name);
							// A reverse map from name to address; when two loaders share a name,
							// the later address replaces the earlier one.
							addresses.setProperty(name, addrString);
			
							list.put(addrString, new Vector());
			
							loaded.put(addrString, new Integer(0));
							}
						catch(Exception e)
						{
							output.add("*** Unexpected exception received in new ClassLoader section");
							outputFlush();
							e.printStackTrace();
						}
					}
					
					outputFlush();
	
			}
		}
	} 
	catch (Exception e) {
		outputFlush();
		System.out.println("*** Error: unexpected exception received in doCLSection()");
		e.printStackTrace();
	}
	//#########################################################################


	
	//Second pass: add each class to its loader's list and count it
	try
	{
		for(int i=0;i<classList.length;i++)
		{
			String TYPE = classList[i];
			
			if(TYPE !=null)
			{
				int index = TYPE.indexOf("0x") ;
				if(-1 != index )TYPE = TYPE.substring(index+2);
				long loaderAddr = getLoaderFromClass(Long.parseLong(TYPE,16));
				if(loaderAddr == (-1L))throw new RuntimeException("getLoaderFromClass returned -1!");
			
				String addrString = "0x"+ Long.toHexString(loaderAddr);
			
				String value = "<NOT A VALID CLASS>";
			
				// Only an object whose own type is java/lang/Class is listed by class name, as for
				// example "java/lang/String(0x1f00)"; anything else is listed as not a valid class
				// but still counted.
				if(dvo.getObjectNameAtAddress(Long.parseLong(TYPE, 16)).equals("java/lang/Class"))
				{
					value = dvo.getClassNameAtAddress(Long.parseLong(TYPE, 16))+
					"(0x"+TYPE+")";
				}
				else
				{
					output.add("*** Error: address 0x"+TYPE+" is not the address of a class!!");
				}
			
				((Vector)(list.get(addrString))).add(value);
			
				int x = ((Integer)(loaded.get(addrString))).intValue();
			
				// Integers are immutable, so the count is stored again as a new Integer; for
				// example a third class stores 3.
				loaded.put(addrString, new Integer(x+1));
				outputFlush();
			}
		}
	}
	catch(Exception e)
	{
		outputFlush();
		System.out.println("*** Error: exception received in doCLSection() section 3");
		e.printStackTrace();
	}



	try
	{
		printWithTag("1CLTEXTCLLOS", "Classloader summaries");
		
		// A fixed legend line; the loader summaries below do not print any of those type numbers.
		printWithTag("1CLTEXTCLLSS", "        12345678: 1=primordial,2=extension,3=shareable,4=middleware,5=system,6=trusted,7=application,8=delegating");
		
		
		String loaderID = null;
					
		String name = null;
				
		// Hashtable enumeration order is unspecified, so loaders are not sorted by address or
		// name.
		Enumeration loaderList = list.keys();
		
		while(loaderList.hasMoreElements())
		{
			loaderID = (String)loaderList.nextElement();
			name = names.getProperty(loaderID);
					
			String addr = loaderID;
			
			Integer y = (Integer)loaded.get(addr);
			
			if(name.equals(SYSTEM))
			{
				printWithTag
				(
					"2CLTEXTCLLOADER",
					"        -------- Loader "+name +" ("+addr+")"+", Shadow "+"0x00000000"
				);
			}
			else
			{
				printWithTag
				(
					"2CLTEXTCLLOADER",
					"        -------- Loader "+name +" ("+addr+")"+", Shadow " 
					+"0x<n/a>"+ ", [Parent"+ " <n/a>(0x<n/a>)]"  //n/a
				);
			}
		
			printWithTag("3CLNMBRLOADEDCL",				"                Number of loaded classes "+y);
		
			printWithTag("3CLNMBRCACHECLS",				"                Number of cached classes <n/a>");

			printWithTag("3CLHEXDALLOCTIO",				"                Allocation used for loaded classes <n/a>");
		
			if(name.equals(SYSTEM))
			{
				printWithTag("3CLHEXDPCKGEOWN",		"                Package owner "+"0x00000000");
			}
			else
			{
				printWithTag("3CLHEXDPCKGEOWN",		"                Package owner "+"0x<n/a>");
				
			}

			outputFlush();
		}
		
	}
	catch(Exception e)
	{
		outputFlush();
		System.out.println("*** Error: exception received in doCLSection() section 4");
		e.printStackTrace();
	}



	//Classloader loaded classes
	try
	{
		printWithTag("1CLTEXTCLLOD", "ClassLoader loaded classes");
		
		String loaderID = null;
		String name = null;
		String cn = null;
						Enumeration loaderList = list.keys();
		
		while(loaderList.hasMoreElements())
		{
			loaderID = (String)loaderList.nextElement();
			name = names.getProperty(loaderID);
					
			printWithTag("2CLTEXTCLLOAD", "        Loader "+name +"("+loaderID+")");
		
			Enumeration z = ((Vector)(list.get(loaderID))).elements();
		
			while(z.hasMoreElements())
			{
				cn = (String)z.nextElement();
				printWithTag("3CLTEXTCLASS", "                "+cn);
			}
		
		}
	}
	catch(Exception e)
	{
		outputFlush();
		System.out.println("*** Error: exception received in doCLSection() section 5");
		e.printStackTrace();
	}



	outputFlush();
}


/**
 * Writes its own header instead of calling newSection, then the javadump buffer size and usage
 * from DG data, followed by the end-of-dump marker.
 */
private void doENDSection()
{
	printWithTag("NULL", "---------------------------------------------------------------");	
	printWithTag("0SECTION", "Javadump End section");
	printWithTag("1DGJDUMP", "Javadump Buffer Usage Information");
	printWithTag("NULL", "=================================");


	// <ERROR1> means there is no DG data, <ERROR2> that the size read failed and returned -1, and
	// <ERROR3> that the buffer fields are unavailable.
	CTypeObject JDallocField = (dgData == null) ? null : dgData.getField("printBufferSize");

	if(JDallocField != null)
	{
		int JDallocInt = readAnInt(JDallocField);

		if(JDallocInt != (-1))
		{
			printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): "+JDallocInt);		
		}
		else
		{
			printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): <ERROR2>");		
		}
	}
	else
	{
		printWithTag("2DGJDUMPALLOC", "Javadump buffer size (allocated): <ERROR1>");		
	}


	CTypeObject printBufferP = (dgData == null) ? null : dgData.getField("printBufferP");//printBuffer + count
	CTypeObject printBuffer = (dgData == null) ? null : dgData.getField("printBuffer");//start addr

	if((printBufferP != null) && (printBuffer != null))
	{
		// Used bytes are the current write pointer minus the buffer start, for example 0x5340 -
		// 0x5000 = 832.
		long printBufferUsed = 
			(readPtrAsLong(printBufferP) - readPtrAsLong(printBuffer));

		printWithTag("2DGJDUMPUSED", "Javadump buffer size (used)     : "+printBufferUsed);		
	}
	else
	{
		printWithTag("2DGJDUMPUSED", "Javadump buffer size (used)     : "+"<ERROR3>");		
	}


	printWithTag("NULL", "------------------ END OF DUMP --------------------------------");	

	outputFlush();
}

	

/////////////
//UTILITIES//
/////////////
private void newSection(String sectionName)
{
	// The underline has as many '=' as the title: "DG subcomponent dump routine" has 28
	// characters, so 28 are printed.
	sectionName = sectionName.concat(" subcomponent dump routine");
	
	String h1 = "";
	
	for(int i = 0; i < sectionName.length(); i++)h1 = h1.concat("=");

	printWithTag("NULL", "---------------------------------------------------------------");	
	printWithTag("0SECTION", sectionName);
	printWithTag("NULL", h1);
}


	
private void printWithTag(String tag, String line)
{
	// The tag is padded or cut to 15 characters and followed by one space, for example "1CIUSRCP"
	// plus 7 spaces and 1 more. The line must not be null, because concat throws on null and the
	// caller's catch then ends that part of the report.
	String temp = tag.concat("               ").substring(0,15).concat(" ").concat(line);
	if(tags == true)output.add(temp);
	else output.add(line);
}

/**
 * Besides returning true, it appends the "no dump" message, so callers only need to add a
 * separator and return.
 */
private boolean noDumpAccessed()
{
	if(DvConsole.theDump == null)
	{
		output.add("Unable to comply as no dump accessed yet.");
		return true;
	}

	return false;
}


/**
 * A missing value, whether null or a NullPointerException from the lookup, comes back as the
 * literal text "NULL".
 */
private String getEnvVar(String envVarName)
{
	String returnVal = "NULL";
	try
	{
		returnVal = DvUtils.getValue(envVarName);
	}
	catch(NullPointerException npe)
	{
		//Fall back to the "NULL" value
	}
	
	if(returnVal == null)returnVal = "NULL";
	
	return returnVal;
}

/**
 * A line is checked against the end markers before it is collected and against the start marker
 * after, so the "Environment Variables" heading itself is never collected and only lines
 * containing '=' inside the section are kept.
 */
private String[] getEnvVarsFromDump()
{
	//Collects the name=value lines that follow "Environment Variables" in the DIS PROC output
	boolean inSection = false;
	
	int countVars = 0;

	String[] raw = DvConsole.execValidCmdToArray("DIS PROC");

	Vector v = new Vector();


	for(int i = 0; i < raw.length; i++)
	{
		if(raw[i] != null)
		{
			// A line holding "LOADED DATA" (in any case) or "======" ends the section, even if it
			// also contains '='.
			if((raw[i].toUpperCase().indexOf("LOADED DATA") != -1) || (raw[i].indexOf("======") != -1))inSection = false;

			if(inSection && (raw[i].indexOf('=') !=-1))
			{
				v.add (raw[i]);
				countVars++;
			}

			if(raw[i].indexOf("Environment Variables") != -1)inSection = true;
		}

	}

	if(countVars == 0)return null;
	else
	{
		v.trimToSize();

		String str[] = new String[countVars];

		v.copyInto(str);
		
		// If the first collected line is the no-loaded-information marker, the caller gets null
		// just as when nothing was found.
		if(str[0].indexOf("No loaded information for this process") != -1)
		{
			return null;
		}

		return str;
	}
}

	/**
	 * Finds the first line containing keyword, ignoring case, and returns the characters after it
	 * up to the first one that is neither a letter, a digit nor in the listed set. For example,
	 * keyword "foo:" in "Foo: bar" gives " bar"; if no line matches, the result is null.
	 */
	private String restOfLineAfter(String[] lines, String keyword)
	{
		String returnValue = null;
		

		for(int i = 0; i < lines.length; i++)
		{
			if(lines[i].toUpperCase().indexOf(keyword.toUpperCase()) != -1)
			{
				String line = lines[i];
                String allPrev = line.substring(
                	line.toUpperCase().indexOf(keyword.toUpperCase()), 
                	line.length());
				returnValue = allPrev.substring(keyword.length(), allPrev.length()); 

 				int j = 0;
				while(j < returnValue.length())
				{
					char tempChar = returnValue.charAt(j);
					if((Character.isLetterOrDigit(tempChar)) || (" \u001a`!\u001a$%^&*()_+-={}[]:@~;'#<>?,./|\\").indexOf(tempChar) != -1)j++;
					else break;
				}
					
				// When the first character after the keyword already stops the scan, a fixed error
				// text is returned instead of an empty string.
				if(j == 0)return "*** Error: ZERO length string";
				returnValue = returnValue.substring(0, j);			
				
				break;
			}
		}
		
		return returnValue;
	}

/**
 * Reads a pointer of the address space's width at the field's address; on failure it logs the
 * address and returns 0, which callers treat like a null pointer.
 */
private long readPtrAsLong(CTypeObject targetField)
{
	long returnVal = 0;

	try
	{
		returnVal = as.readPointer(as.createAddress(targetField.getAddr())).
			getAddressAsLong();
	}
	catch(DvAddressException dae)
	{
		output.add(
			"Exception while trying to read pointer from address 0x"+
			Long.toHexString(targetField.getAddr())
		);
		output.add(dae.toString());
		outputFlush();
	}

	return returnVal;
}

/**
 * Reads 32 bits at the field's address; on failure it logs and returns -1, which cannot be told
 * apart from a stored -1.
 */
private int readAnInt(CTypeObject targetField)
{
	int returnVal  = -1;

	try
	{
		long currentAddr = targetField.getAddr();

		DvAddress readAddress = as.createAddress(currentAddr);
		returnVal = as.readInt(readAddress);
	}
	catch(DvAddressException dae)
	{
		output.add(
			"Exception while trying to read field from address 0x"+
			Long.toHexString(targetField.getAddr())
		);
		output.add(dae.toString());
		outputFlush();
	}
	return returnVal;
}
	
/**
 * Same pattern as readAnInt, but it returns 0 when the read fails.
 */
private byte readAByte(CTypeObject targetField)
{
	byte returnVal = 0;

	try
	{
		long currentAddr = targetField.getAddr();
		DvAddress readAddress = as.createAddress(currentAddr);
		returnVal = as.readByte(readAddress);
		
	}
	catch(DvAddressException dae)
	{
		output.add(
			"Exception while trying to read byte from address 0x"+
			Long.toHexString(targetField.getAddr())
		);
		output.add(dae.toString());
		outputFlush();
	}
	
	return returnVal;
}

/**
 * Clears every cached dump structure along with the GUI tree and frame, so the next command or
 * menu action rebuilds them from the current dump; the tags and verbose settings are kept.
 */
public static void reInitialize()
{
	staticsInitialised = false;
	javaCoreTree = null;	
	javaCoreJif = null;
	as = null;
	myThread = null;
	ee = null;
	jvm = null;
	dgData = null;
	xeData = null;
	stData = null;
	
}


//Returns tru for a non-zero int field, falz for zero
private String boolFieldToString(CTypeObject field, String tru, String falz)
 throws Exception
{
	String returnVal = "*** Dunno ***";
	
	try
	{
		if(readAnInt(field) == 0)returnVal = falz;
		else returnVal = tru;
	}
	catch(Exception e)
	{
		throw e;
	}
	
	return returnVal;
}

/**
 * Follows the pointer stored in the field and collects bytes up to a NUL or 128 characters,
 * whichever comes first; each byte is widened to a char, so only ASCII text comes through
 * unchanged, and a zero pointer returns null.
 */
private String getCStringFromPtr(CTypeObject field) throws DvAddressException
{
	StringBuffer sb = new StringBuffer();
	
	String returnVal = null;
	
	long adr = field.getAddr();
	DvAddress da = as.readPointer(as.createAddress(field.getAddr()));

	if(da.getAddressAsLong() != 0)
	{
		byte tempByte = as.readByte(da);
		
		int i = 0;
		
		while(tempByte != 0 && i < 128)//limits length
		{
			sb.append((char)tempByte);
			
			da = as.createAddress(da.getAddressAsLong()+1);
			tempByte = as.readByte(da);
			i++;
		}
		returnVal = sb.toString();
	}
	//a null pointer gives a null string

	return returnVal;
}

/**
 * Goes from the Thread object's name field to an object whose obj field is read as character data
 * and whose methods field as its length. The length is read pointer-wide, capped at 50, and each
 * two-byte character is kept as its low-order byte.
 */
private String getThreadName(long threadAddr, DvAddressSpace as) throws DvAddressException
{	
	final DvDump theDump = DvConsole.theDump;
	
	CTypeObject threadClass = new CTypeObject("Hjava_lang_Thread", as.createAddress(threadAddr), as);

	CTypeObject javaThreadName = threadClass.getField("obj").getField("name");
	

	DvAddress javaStringAddr = null;
	
	
	
	try
	{
		javaStringAddr = as.readPointer(as.createAddress(javaThreadName.getAddr()));	
	}
	catch(DvAddressException dae)
	{
		output.add("*** Error: DvAddressException in getThreadName (1)");
		returnControl();
	}

	CTypeObject javaStringInst = new CTypeObject("Hjava_lang_Object", as.createAddress(javaStringAddr.getAddressAsLong()), as);

	//Character data and length of the name
	CTypeObject javaValueElem = javaStringInst.getField("obj");

	CTypeObject javaLength = javaStringInst.getField("methods");

	long countArrayH;
	
	boolean isDump64 = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
	
	try
	{
		if(true == isDump64)//64-bit
		{
			// On 64-bit dumps the length slot is read as a long, otherwise as an int.
			countArrayH = as.readLong(as.createAddress(javaLength.getAddr()));
		}
		else
		{
			countArrayH = as.readInt(as.createAddress(javaLength.getAddr()));
	
		}
	}
	catch(DvAddressException dae)
	{
		throw new DvAddressException("DvAddressException in getThreadName (2)");
	}

	
	String returnVal = "";
	
	// A zero or negative length throws, and doXMSection's per-thread catch then skips that thread.
	if(countArrayH > 0)
	{
		//Filter on valid array length.
		if(countArrayH > 50)countArrayH = 50;
		
		byte[] temp2 = null;
		
		try
		{
			//two bytes per character
			temp2 = as.readBytes(as.createAddress(javaValueElem.getAddr()), countArrayH*2);
		}
		catch(DvAddressException dae)
		{	
			throw new DvAddressException("DvAddressException in getThreadName (3)");
		}
		
		//Keep the low-order byte of each character
		byte[] temp3 = new byte[temp2.length/2];
		for(int j = 0; j < temp3.length; j++)
		{
			// On a little-endian dump the low-order byte of each character comes first, so it is
			// taken from the even offset; on big-endian it is taken from the odd one.
			if(false == DvUtils.isBigEndian(theDump.getArchitecture()))
			{
				temp3[j] = temp2[(j*2)];
			}
			else
			{
				temp3[j] = temp2[(j*2)+1];
			}
		}
		returnVal = new String(temp3);
	}
	
	else
	{
		throw new DvAddressException("DvAddressException in getThreadName (4)");
	}
	
	return returnVal;
}

/**
 * Returns the longest prefix built from the characters in legal. The first disallowed character
 * cuts the name there, and if it is the first character the result is <ERROR>; an empty input is
 * returned as it is.
 */
private String truncateAtIllegalChar(String input)
{
	final String legal =
		"abcdefghijklmnopqrstuvwxyz"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		" |\\,./<>?;'#:@~[]{}`\u00ac\u00a6!"+
		"\u00a3$%^&*()"+
		"_+-="+
		"\"0123456789";

	for(int i = 0; i < input.length(); i++)
	{
		if(legal.indexOf(input.substring(i, i+1)) == -1)
		{
			if(i == 0)return new String("<ERROR>");
			else return input.substring(0, i);
		}
	}

	return input;
}

/**
 * Returns l spaces; zero or a negative l gives an empty string.
 */
private String xSpaces(int l)
{
	String r = "";
	
	for(int i =0; i < l; i++){r = r.concat(" ");}

	return r;
}

/**
 * Sending and clearing together keeps each line from being sent twice; in consolidated mode lines
 * stay in the vector until CMD_Javacore sends them all.
 */
private void outputFlush()
{	
	//Output is sent straight away unless it is being consolidated
	if(true != consolidatedOutput)
	{
		cpr.output(output);
		output.clear();
	}


}

/**
 * Raises forcedEnd, the CommandPlugin flag that ends a command, after flushing, but not in
 * consolidated mode, where CMD_Javacore(Vector) ends the run itself.
 */
private void returnControl()
{
	if(true != consolidatedOutput)
	{
		outputFlush();
		forcedEnd = true;
	}
}

	
//***************//
//**GUI methods**//
//***************//
	public Vector guiMenus()
	{
		Vector v = new Vector();


		// A "JavaCore" menu with mnemonic J and one item whose action is displayJavaCore on the
		// class named by thisName.
		v.add(new DvMenu("JavaCore", KeyEvent.VK_J, false));
		
		v.add(new DvMenuItem("JavaCore", "JavaCore (tree)", -1, null,   
		   false, "displayJavaCore", thisName, null, null, null, null, true));

		return v;
	}
	
	/**
	 * Shows the javacore tree in its own internal frame. An existing frame is de-iconified and
	 * selected; otherwise a new frame is created, and the tree is either reused or built on a
	 * SwingWorker and added when that finishes.
	 */
	public static void displayJavaCore(String aString)
	{
		final Dvifm ifm = DvUtils.getTheIFM();		

		// The frame is reused only if the static reference is set and a frame with that title
		// still exists.
		if((null != javaCoreJif) && 
			(null !=  Dvifm.findDvifmFrame("Java Core")))
		{
			try{
				javaCoreJif.setIcon(false);
				ifm.setIFrameSelected(javaCoreJif);
				}
				catch(PropertyVetoException e){}

			return;
		}
		else javaCoreJif	= ifm.createNewFrame("Java Core", 	
									ifm.getDefaultProperties(), 6);

		//NB - this is where the co-ordinates are set...
		Dumpviewer.addIFrameToDesktop(javaCoreJif, 325, 470, 300, 75);


		// A cached tree is shown at once; only the first display after a reInitialize builds it
		// again.
		if(null == javaCoreTree)	
		{
			final SwingWorker javaCoreSW = new SwingWorker()
				{
				boolean resultFound = false;
					
				// Runs on the worker thread, so the whole javacore production stays off the event
				// thread; the returned value is always null.
				public Object construct()
				{	
					Object temp = null;
					
					javaCoreTree = getJCResults();
					   if(javaCoreTree == null) System.out.println("!!!! javaCoreTree is null!!!!");
					return temp;
				}
				
				//Runs on EventDispatchThread 
				public void finished()
				{
					// The tree is added to the frame here rather than in construct, which keeps
					// Swing component changes on the event thread.
					DvUtils.getTheIFM().addContentToFrame(javaCoreJif, javaCoreTree);
					Dumpviewer.savedConsoleOutput.clear();												
					DvUtils.writetoTrace("Finished in displayJavaCore swing worker");
				}
			};
			
			javaCoreSW.start();
		}
		else ifm.addContentToFrame(javaCoreJif, javaCoreTree);
			
	}
  //Produces a full javacore into a vector and builds the tree from it
	private static JTree getJCResults()
	{
		javaCoreTree = null;

		DvUtils.writetoTrace("GetJCResults entry");
		Vector vec = new Vector();
		
		// Consolidated mode stops the helpers from flushing, so the whole javacore builds up in
		// vec for the tree.
		// The tree is built from the tag digits, so tags are kept on while it is produced.
		boolean savedTags = tags;
		tags = true;
		try
		{
			that.consolidatedOutput = true;
			// CMD_Javacore clears consolidatedOutput itself at the end, and it leaves the shared
			// output field pointing at vec.
			that.CMD_Javacore(vec);
		}
		finally
		{
			tags = savedTags;
		}
		
		javaCoreTree = fillJavaCoreTree(vec);
DvUtils.writetoTrace("GetJCResults exit");
return javaCoreTree;
	}
	
	/**
	 * Builds a tree with a "JavaCore" root in which each tagged line hangs under the most recent
	 * node one level up. For example, tags 0SECTION, 1CIJAVAVERSION, 2CIUSERARG, 1CICMDLINE give
	 * levels 1, 2, 3, 2: the section sits under the root, the version and command line under the
	 * section, and the user argument under the version.
	 */
	private static JTree fillJavaCoreTree(Vector outputReplica)
	{
		DvUtils.writetoTrace("fillJavaCoreTree entry");
	
		Vector nodeArray = new Vector();
		DefaultMutableTreeNode mrn = new DefaultMutableTreeNode("JavaCore");
		nodeArray.add(mrn);

		DefaultMutableTreeNode parentNode = mrn;



		int currentLevel = 0;

		//The leading digit of each tagged line gives its level; each new node
		//is added under the most recent node one level up.
		for(int i = 0; i < outputReplica.size(); i++)
		{
		
	
			Object obj = outputReplica.get(i);
			
			// Non-String entries, such as the null from a missing exception message, are skipped.
			if(obj instanceof String)
			{

				String nodeText = (String)obj;
				
				String text = nodeText.substring(0, 1);
				
				//lines without a numeric tag are not inserted
				if(-1 != "0123456789".indexOf(text))
				{	
					int level = Integer.parseInt(text);

					// The node text starts at the first space, so it keeps the padding after the
					// tag and drops the tag itself.
					String text2 = nodeText.substring(nodeText.indexOf(" "));

					level++;//0-based levels in file, 1-based in tree...

					if(level != currentLevel)
					{
						//Never skip more than one level down; the parent is the last node of the level above.
						if(level > currentLevel+1)level = currentLevel+1;
						// A line one level deeper uses the previous node as its parent, and a
						// shallower line uses the last node kept at the level above it; a line at
						// the same level keeps the current parent and becomes a sibling.
						parentNode = (DefaultMutableTreeNode)(nodeArray.get(level-1));
					}

					DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(text2);
				
					//Remember the latest node at this level
					if(nodeArray.size() <=  level)nodeArray.add(childNode);
					else nodeArray.set(level, childNode);
					
					parentNode.add(childNode);
				
					currentLevel = level;

				}
					
			}
		}
		
		JTree jTree = new JTree(mrn);

		jTree.getSelectionModel().setSelectionMode
				(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// A null icon removes the leaf, open and closed icons, leaving only the monospaced text.
		Icon leafIcon = null;
		jTree.setFont(new Font("Monospaced", Font.PLAIN, 12));

		DefaultTreeCellRenderer dtcr = new DefaultTreeCellRenderer();

		dtcr.setLeafIcon(leafIcon);
					
		dtcr.setClosedIcon(leafIcon);
					
		dtcr.setOpenIcon(leafIcon);
				
		jTree.setCellRenderer(dtcr);
		DvUtils.writetoTrace("fillJavaCoreTree exit");
		return jTree;
	}
	
	public static Object getGenericHelp()
	{
		// Help text comes from the GeneralHelp entries in DvJavacorePlugin.properties.
		return DvUtils.getMultiplePropertyValues
			("GeneralHelp", "DvJavacorePlugin.properties");			
	}
	
	
	/**
	 * Returns the shared array itself, not a copy.
	 */
	public String getSyntax() [] {return commandsSupported;}

	public String pluginName() {return "Javacore plugin (DvJavacorePlugin)";}
	
	/**
	 * Both help methods return null; the help text is produced by CMD_JavacoreHelp instead.
	 */
	public String help(){return null;}
	
	public String help(String command){return null;}
	
	/**
	 * Neither the popup nor the menu syntax is provided; the menus come from guiMenus.
	 */
	public String[] guiPopupSyntax(){return null;}
	public String[] guiMenuSyntax(){return null;}
} //End of DvJavacorePlugin
