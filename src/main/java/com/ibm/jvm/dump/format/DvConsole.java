package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;
import com.ibm.jvm.dump.plugins.CommandPluginResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The dump viewer's console: it loads the command plugins named by the Plugins
 * property, reads commands from standard input and runs each through the plugins'
 * command tables. A row "VERB,abbr,MODIFIER,abbr,method[,Y]" matches a command whose
 * first word is the verb or its abbreviation and whose second word (up to a blank or
 * "=") is the modifier or its abbreviation; a blank modifier matches a command of one
 * word and "*" any second word or none. Rows naming the modifier win over "*" rows. A "Y"
 * in the sixth column means the command needs a dump. The output is printed and
 * handed to the observers (the viewer).
 */
public class DvConsole extends Observable implements Runnable {

	/**
	 * Null until a dump is set; rows marked "Y" refuse to run while it is null.
	 */
	public static DvDump theDump;
	public static boolean bSystemErrTrace;
	public static boolean bHeapTraversalInprogress;
	public static boolean bGuiRequested;
	/** Commands are echoed before their output while output goes to a file. */
	public static boolean echoOn;
	public static Vector sanityCheckVector = new Vector();

	/**
	 * Null makes the next getCommandPluginVector load the plugins again.
	 */
	static Vector commandPlugins;
	/**
	 * Parallel lists: entry i of jvmSpaces and jvmThreads belongs to the JVM at entry i of jvms.
	 */
	static Vector jvms = new Vector(), jvmSpaces = new Vector(), jvmThreads = new Vector();
	/**
	 * Captured when the class loads, before any redirection of System.out or System.err, so that
	 * output can be restored.
	 */
	static final PrintStream original_output = System.out;
	static final PrintStream original_error = System.err;
	/** Set on the thread while it runs a console command (the screens call the plugins directly). */
	static final ThreadLocal running = new ThreadLocal();
	Thread reader;

	public DvConsole(boolean bGui, Dumpviewer viewer, Vector initOutput) {
		bGuiRequested = bGui;
		if (null != viewer) addObserver(viewer);
		commandPlugins = null;
		Vector p = getCommandPluginVector();
		initOutput.add(DvUtils.getDvProperty("Version"));
		for (int i = 0; i < p.size(); i++)
			initOutput.add("Plugin loaded: " + ((CommandPlugin) p.get(i)).pluginName());
		initOutput.add("Commands are read from the console; HELP lists them.");
		reader = new Thread(this, "DvConsole");
		// A daemon under the GUI, so a read blocked on standard input does not keep the JVM alive
		// after the viewer ends. In console mode this thread keeps it alive.
		reader.setDaemon(bGui);
	}

	/** Starts reading commands; the viewer calls it once its set-up has set FORMATFILE and WORKDIR. */
	public void startReading() {
		// Thread.start throws IllegalThreadStateException if called twice, so call this once.
		reader.start();
	}

	/** The command plugins, loaded from the Plugins property on first use and by each new console. */
	public static synchronized Vector getCommandPluginVector() {
		if (null == commandPlugins) {
			commandPlugins = new Vector();
			// Class names separated by commas or blanks, loaded in this order. The order decides
			// which plugin wins when two define the same command.
			StringTokenizer st = new StringTokenizer(DvUtils.getDvProperty("Plugins"), ", ");
			while (st.hasMoreTokens()) {
				String name = st.nextToken();
				try {
					// Each plugin needs a no-argument constructor. One that fails is reported and
					// skipped, and the rest still load.
					CommandPlugin plugin = (CommandPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
					// what a screen has a plugin answer outside a console command is kept here
					plugin.cpr = new CommandPluginResponse(new Vector());
					commandPlugins.add(plugin);
				} catch (Exception e) {
					DvUtils.trace("Plugin " + name + " not loaded: " + e, 0, true);
				}
			}
		}
		return commandPlugins;
	}

	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			// Ends on QUIT, on EXIT (either case) or at the end of input.
			while (null != (line = in.readLine())) {
				String cmd = line.trim().toUpperCase();
				if (cmd.equals("QUIT") || cmd.equals("EXIT")) {
					if (null != Dumpviewer.exitListener) Dumpviewer.exitListener.doTerminationCode();
					break;
				}
				Vector out = execute(line);
				// The echo is printed before the output, so the command stands above its own
				// lines.
				if (echoOn) System.out.println("> " + line);
				System.out.print(DvUtils.convertResponse(out, true));
				// Without setChanged, Observable.notifyObservers tells no one.
				setChanged();
				notifyObservers(out);
			}
		} catch (IOException e) {
			DvUtils.trace("Console input failed: " + e, 0, true);
		}
	}

	/** Runs a command and returns its output lines. */
	public static String[] execValidCmdToArray(String command) {
		// each line of the text ends with a newline
		String[] lines = DvUtils.convertResponse(execute(command), true).split("\n", -1);
		// Every line ends in '\n', so the split leaves one empty last element, which is dropped.
		// For example "a\nb\n" gives {"a","b"}, and no output gives an empty array.
		return java.util.Arrays.copyOf(lines, lines.length - 1);
	}

	static Vector execute(String command) {
		Vector out = new Vector();
		String line = command.trim();
		// A blank command gives empty output, not an error.
		if (line.length() == 0) return out;
		// LASTDISMEM holds "next,length" (see setLastDisMem), so a bare DIS goes on from the last
		// DIS MEM.
		if ((line.equalsIgnoreCase("DIS") || line.equalsIgnoreCase("DISPLAY")) && null != DvUtils.getValue("LASTDISMEM"))
			line = "DIS MEM " + DvUtils.getValue("LASTDISMEM");
		int blank = line.indexOf(' ');
		String verb = -1 == blank ? line : line.substring(0, blank);
		String rest = -1 == blank ? null : line.substring(blank + 1).trim();
		String modifier = null, seperator = null, params = null;
		if (null != rest && rest.length() > 0) {
			int i = 0;
			while (i < rest.length() && rest.charAt(i) != ' ' && rest.charAt(i) != '=') i++;
			modifier = rest.substring(0, i);
			if (i < rest.length()) {
				seperator = rest.substring(i, i + 1);
				params = rest.substring(i + 1).trim();
				// A separator with nothing after it leaves params null.
				if (params.length() == 0) params = null;
			}
		} else {
			// A verb followed only by blanks counts as a one-word command.
			rest = null;
		}
		Vector enhancers = null;
		if (null != params) {
			StringTokenizer st = new StringTokenizer(params);
			String kept = "";
			while (st.hasMoreTokens()) {
				String w = st.nextToken();
				// "DIS MEM 1000 -x" gives the enhancer "x" and the parameters "1000". A lone "-"
				// stays a parameter.
				if (w.startsWith("-") && w.length() > 1) {
					if (null == enhancers) enhancers = new Vector();
					enhancers.add(w.substring(1));
				} else {
					kept += (kept.length() == 0 ? "" : " ") + w;
				}
			}
			// Only when an enhancer was taken out are the remaining words rejoined with single
			// blanks. Otherwise params keep the spacing as typed.
			if (null != enhancers) params = kept.length() == 0 ? null : kept;
		}
		Vector p = getCommandPluginVector();
		// Pass 0 takes rows naming the modifier, or a blank-modifier row for a one-word command.
		// Pass 1 takes "*" rows. So a specific row beats "*" in any plugin.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < p.size(); i++) {
				CommandPlugin plugin = (CommandPlugin) p.get(i);
				String[] rows = plugin.getSyntax();
				for (int r = 0; r < rows.length; r++) {
					// Each row needs at least five comma-separated fields. f[4] is a public
					// no-argument method of the plugin.
					String[] f = rows[r].split(",");
					if (!matches(verb, f[0], f[1])) continue;
					boolean wild = f[2].trim().equals("*");
					if (0 == pass ? (null == modifier ? f[2].trim().length() != 0 : !matches(modifier, f[2], f[3]))
						: !wild) continue;
					// Refused before any plugin field is set, so the plugin keeps its previous
					// state.
					if (f.length > 5 && f[5].equals("Y") && null == theDump) {
						out.add(" No dump is open: SET DUMP=<file> first");
						return out;
					}
					// The plugin instance is shared, so these fields are overwritten for every
					// command.
					plugin.verb = verb;
					plugin.verbModifier = modifier;
					plugin.seperator = seperator;
					plugin.paramString = params;
					plugin.verbModifierForFind = rest;
					plugin.enhancers = enhancers;
					// The plugin writes its lines into out through this response.
					plugin.cpr = new CommandPluginResponse(out);
					plugin.forcedEnd = false;
					plugin.consolidatedOutput = false;
					// Saved and restored, so a command run from inside another command leaves the
					// outer one still marked as a console command.
					Object outer = running.get();
					running.set(Boolean.TRUE);
					try {
						plugin.getClass().getMethod(f[4].trim(), new Class[0]).invoke(plugin, new Object[0]);
					} catch (InvocationTargetException e) {
						Throwable t = e.getTargetException();
						out.add(" Command failed: " + t);
						DvUtils.writetoTrace(" " + command + ": " + t);
					} catch (Exception e) {
						out.add(" Command " + f[4] + " of " + plugin.pluginName() + " not callable: " + e);
					} finally {
						running.set(outer);
					}
					// The first matching row ends the search, even if later plugins have the same
					// command.
					return out;
				}
			}
		}
		out.add(" Unknown command: " + line + " (HELP lists the commands)");
		return out;
	}

	/** Whether the word is the name or (unless "*") the abbreviation, ignoring case. */
	static boolean matches(String word, String name, String abbr) {
		name = name.trim();
		abbr = abbr.trim();
		// An abbreviation of "*" means the row has none.
		return word.equalsIgnoreCase(name) || (!abbr.equals("*") && word.equalsIgnoreCase(abbr));
	}

	/**
	 * Makes the dump the current one: ASID, PID and THREAD are set to the first address
	 * space, its first process and its first Java thread, the JVMs of the Java
	 * threads are gathered, and the sanity check notes whether their ees and JVMs are
	 * in the dump.
	 */
	public static boolean setTheDump(DvDump dump, Vector retMsg, String fileName) {
		// The earlier dump's JVM lists and sanity lines are cleared first, so nothing from it
		// remains.
		theDump = dump;
		jvms.clear();
		jvmSpaces.clear();
		jvmThreads.clear();
		sanityCheckVector.clear();
		DvUtils.setValue("DUMP", fileName);
		DvAddressSpace[] as = dump.getAddressSpaces();
		boolean first = true;
		for (int a = 0; a < as.length; a++) {
			DvProcess[] p = as[a].getProcesses();
			for (int i = 0; null != p && i < p.length; i++) {
				DvThread[] t = p[i].getThreads();
				for (int j = 0; null != t && j < t.length; j++) {
					if (!t[j].isJava()) continue;
					// The first Java thread met, in space, process and thread order, becomes the
					// current one.
					if (first) {
						DvUtils.setValue("ASID", as[a].id());
						DvUtils.setValue("PID", p[i].id());
						DvUtils.setValue("THREAD", t[j].id());
						first = false;
					}
					// 0 means the execenv type or its jvmP field could not be formatted.
					Long jvm = Long.valueOf(DvUtils.jvmFromExecenv(as[a], t[j].eeAddress()));
					sanityCheckVector.add(" Thread " + t[j].id() + " of address space " + as[a].id() + ": ee "
						+ t[j].eeAddress().convertToHex() + check(as[a], t[j].eeAddress().getAddressAsLong()) + ", JVM "
						+ (0 == jvm.longValue() ? "not known" : Long.toHexString(jvm.longValue())
							+ check(as[a], jvm.longValue())));
					// Each JVM is listed once, with the address space and first thread in which it
					// was met. Unknown JVMs (0) are not listed.
					if (0 != jvm.longValue() && !jvms.contains(jvm)) {
						jvms.add(jvm);
						jvmSpaces.add(as[a]);
						jvmThreads.add(t[j]);
					}
				}
			}
		}
		// With no Java thread only ASID is set, and PID and THREAD keep their earlier values.
		if (first && as.length > 0) DvUtils.setValue("ASID", as[0].id());
		retMsg.add(" Dump " + fileName + ": " + as.length + " address spaces, " + jvms.size() + " JVMs");
		retMsg.add(" ASID=" + DvUtils.getValue("ASID") + " PID=" + DvUtils.getValue("PID") + " THREAD="
			+ DvUtils.getValue("THREAD"));
		return true;
	}

	static String check(DvAddressSpace as, long addr) {
		// The address counts as in the dump when its first byte can be read.
		return DvUtils.checkAddressInDump(as.createAddress(addr), as) ? "" : " (not in the dump)";
	}

	public static DvDump getCurrentDump() {
		return theDump;
	}

	/** The JVMs (Long addresses) of the dump. */
	public static Vector getJvmsInDump() {
		return jvms;
	}

	public static DvAddressSpace getJvmsInDumpAs(int i) {
		return (DvAddressSpace) jvmSpaces.get(i);
	}

	public static DvThread getFirstThreadForJVM(int i) {
		return (DvThread) jvmThreads.get(i);
	}

	/** Remembers the last DIS MEM, so that DIS MEM with no address goes on from it. */
	public static void setLastDisMem(String addr, Integer length) {
		try {
			// setLastDisMem("0x1000", 256) stores "1100,256": the address after the block, then
			// the length.
			DvUtils.setValue("LASTDISMEM", Long.toHexString(DvUtils.hexToLong(addr) + length.intValue()) + ","
				+ length);
		} catch (NumberFormatException e) {
			DvUtils.writetoTrace(" setLastDisMem: " + addr);
		}
	}

	public static PrintStream getOriginal_output() {
		return original_output;
	}

	public static PrintStream getOriginal_error() {
		return original_error;
	}
}
