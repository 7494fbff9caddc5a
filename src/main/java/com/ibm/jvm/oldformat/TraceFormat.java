/*
 * Command-line entry that reads a trace file and writes a summary and, unless -summary is given,
 * the formatted entries. parseArgs must run first: it loads the message file, opens the trace file
 * and chooses the output file. It always returns false in this code, so the formatting path always
 * runs. The static version and start-time fields are read by TraceFile when it builds the summary.
 */
package com.ibm.jvm.oldformat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.Vector;

/**
 *---------------------------------------------------------------<br>
 * Title: TraceFormat.java<br>
 * Description: TraceFormat main program entry<br>
 * <br>
 *---------------------------------------------------------------<br>
 */
public final class TraceFormat 
{
	protected      TraceFile   traceFile = null;
	protected      OutputFile  outputFile = null;
				   MessageFile messageFile;
	protected      boolean indent   = false;
	protected      boolean summary  = false;
	protected      boolean gui      = false;
	
	protected static long  versionInfo;
	protected static long  modificationInfo;
	/**
	 * TraceFile reads write times and prints JVM start information only when this is at least 1.1.
	 */
	protected static float verMod;
	
	/**
	 * Baseline times that TraceFile subtracts when computing its tick conversion.
	 */
	protected static BigInteger startSystem;
	protected static BigInteger startPlatform;
	
	protected static byte ENTRY_TYPE      = 0;
	protected static byte EXIT_TYPE       = 1;
	protected static byte EVENT_TYPE      = 2;
	protected static byte EXCEPTION_TYPE  = 3;
	protected static byte MEM_TYPE        = 4;
	protected static byte DEBUG_TYPE      = 5;
	protected static byte PERF_TYPE       = 6;
	protected static byte MAX_TYPES       = 7;
	protected static byte ENTRY_EXCPT_TYPE = 3;
	protected static byte EXIT_EXCPT_TYPE  = 5;
	protected static byte MEM_EXCPT_TYPE   = 7;
	protected static byte DEBUG_EXCPT_TYPE = 9;
	protected static byte PERF_EXCPT_TYPE  = 11;

	/**
	 * Indexed by trace type code; codes 7 to 11 map to "Unused".
	 */
	protected static String[ ] types = {
										"Entry     ", "Exit      ", "Event     ", "Exception ", "Mem       ", "Debug     ", "Perf      ",
"Unused    ",	 "Unused    ",  	"Unused    ", 	"Unused    ", "Unused    ",
};

	/**
	 * Marker per type code: '>' entry, '<' exit, '-' event, '*' exception, blank otherwise.
	 */
	protected static String[ ] Chars = {
										">", "<", "-",  "*", " ", " ", " ", " ", " ", " ", " ", " ", 

};

	protected static final String usageMessage = "" +
			"Usage: java format.TraceFormat input_filespec [output_filespec] \n" +
			"\t[-summary] [ -entries:comp[(class,...),...]] [-thread:threadid,...] \n" +
			"\t[-indent] [-symbolic]";
	
	public static void main(String[ ] args)
	{
		TraceFormat tf = new TraceFormat();
		tf.readAndFormat(args);	
	}
	
	private void readAndFormat(String[ ] args)
	{
		try
		{
			gui = parseArgs(args);
			
			if(!gui)
			{
				// Local shadows the summary field; it is read from the SUMMARY property that
				// -summary sets.
				boolean summary = Boolean.valueOf(Util.getProperty("SUMMARY")).booleanValue();
				
				traceFile.parse();
				
				Message.setPointerSize();

				if (summary)
				{
					// In summary mode output goes only to standard output; the output file object
					// is created but never written.
					traceFile.doSummary(new BufferedWriter(new OutputStreamWriter(System.out)));
				}
				else
				{
					traceFile.doSummary(outputFile.getWriter());
					outputFile.format(traceFile.getEntryList());
				}				
			}
		}
		catch (UsageException u)
		{
			System.out.println("TraceFormat " + usageMessage);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace(System.out);			
		}	
	}
	
	private boolean parseArgs(String[ ] args)
		throws UsageException, Exception
	{
		boolean result = false;

		if(args.length > 0)
		{
			// Message file directory comes from system property ibm.dg.trc.format, defaulting to
			// the current directory; the MESSAGE_FILE_NAME Util property overrides the full path.
			String property = System.getProperty("ibm.dg.trc.format", ".");
			
			System.out.println("Looking for TraceFormat.dat in " + property);
			
			String messageFileName= Util.getProperty("MESSAGE_FILE_NAME", property + File.separator + "TraceFormat.dat");

			messageFile = new MessageFile(messageFileName);

			traceFile = TraceFile.getFile(args[0]);
		
			if(args.length > 1)
			{
				int i=1;
			
				// A second argument starting with '-' means no output name was given, so
				// "trace.out -summary" writes to trace.out.fmt.
				if(args[1].startsWith("-"))
				{
					outputFile = new OutputFile(args[0] + ".fmt");
				}
				else
				{
					outputFile = new OutputFile(args[1]);
					i=2; // skip the output filespec as it has been read
				}
				
				// Any unknown option throws UsageException, which prints the usage text.
				for(; i<args.length; i++)
				{
					if(args[i].equals("-summary"))
						Util.setProperty("SUMMARY", "true");
					else if(args[i].startsWith("-entries:"))
						parseComponentParameter(args[i]);
					else if(args[i].startsWith("-thread:"))
						parseThread(args[i]);
					else if(args[i].equals("-indent"))
						Util.setProperty("INDENT", "true");
					else if(args[i].equals("-symbolic"))
						Util.setProperty("SYMBOLIC", "true");
					else if(args[i].equals("-debug"))
						Util.Debug.setDebug();
					else 
						throw new UsageException();
				}
			}
			else
			{
				outputFile = new OutputFile(args[0] + ".fmt");
			}
		}
		else
		{
			throw new UsageException();
		}
		return result;
	}

	private void parseComponentParameter(String arg)
		throws UsageException
	{
		String name= arg.substring("-entries:".length());
		parseComponents(name);
	}
	
	/**
	 * Example "a,b(c,d),e": the comma at 1 precedes the brace at 3, giving "a"; then in "b(c,d),e"
	 * the comma lies inside the brackets, so "b(c,d)" is taken whole and the text after the next
	 * comma, "e", is parsed recursively.
	 */
	private void parseComponents(String name) 
	    throws UsageException
	{
		int braceIndex = name.indexOf("(");
		int commaIndex = name.indexOf(",");
		
		if (commaIndex != -1)
		{
			// a comma before any class list separates plain components
			if (braceIndex == -1 || (commaIndex < braceIndex))	
			{
				parseComponent(name.substring(0,  commaIndex));  
				parseComponents(name.substring(commaIndex + 1, name.length()));
			}
			else
			{
				int bracketIndex = name.indexOf(")");	
				parseComponent(name.substring(0,  bracketIndex + 1));  
				commaIndex = name.indexOf(",", bracketIndex);
				if (commaIndex != -1)
					parseComponents(name.substring(commaIndex+1, name.length()));
			}
		}
		else
		{
			parseComponent(name);
		}
	}
	
	private void parseComponent(String name) 
		throws UsageException
	{
		int braceIndex = name.indexOf("(");
		int bracketIndex = name.indexOf(")");	
		
		// Covers ')' before '(' and a '(' with no ')'.
		if(bracketIndex < braceIndex)
			throw new UsageException();
		
		// Indexes are equal only when both are -1, meaning a component with no class list.
		if(bracketIndex != braceIndex)
		{
			Vector classes = new Vector(10);  
			// Assumes ')' is the last character; "b(c,d)" yields classes c and d for component b.
			String params = name.substring(braceIndex + 1, name.length() - 1);
            int commaIndex;		
			while((commaIndex = params.indexOf(",")) != -1)
			{
				classes.addElement(params.substring(0, commaIndex));
				params = params.substring(commaIndex + 1, params.length());
			}
			
			classes.addElement( params.substring(0, params.length()));
			Util.putComponent(name.substring(0,braceIndex), classes);
		}
		else
			Util.putComponent(name);
	}

	/**
	 * Long.decode accepts decimal, 0x or # hex, and leading-0 octal, so "-thread:0x1a,26" adds the
	 * same ID twice; any unparsable ID becomes a UsageException.
	 */
	private void parseThread(String params)
		throws UsageException
	{
		try
		{
			String threads = params.substring("-thread:".length());
			int comma;
			
			while((comma = threads.indexOf(",")) != -1)
			{
				Util.putThreadID(Long.decode(threads.substring(0, comma)));
				threads = threads.substring(comma + 1, threads.length());
			}
			Util.putThreadID(Long.decode(threads.substring(0, threads.length())));
		}
		catch(NumberFormatException nfe)
		{
			throw new UsageException("Bad thread ID");
		}
	}
	
	class UsageException extends Exception
	{
		UsageException(String str)
		{
			super(str);
		}
		
		UsageException()
		{
			super();
		}
	}
}
