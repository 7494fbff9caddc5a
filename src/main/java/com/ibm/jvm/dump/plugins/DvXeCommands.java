package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvDumpReader;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvLoaded;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.frame.FrameTraverser;
import com.ibm.jvm.dump.frame.JavaFrame;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.NativeFrame;
import com.ibm.jvm.dump.frame.ThreadContext;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * This plugin provides some XE specific commands like new Java and native stack
 * commands and commands to interface to the frame traverser new in XE.
 */
public class DvXeCommands extends CommandPlugin implements MouseListener {
	private static String thisName = "com.ibm.jvm.dump.plugins.DvXeCommands";

	private static Vector theOutput = new Vector();

	private static String[] commandsSupported = { "DISPLAY,DIS,JAVASTACK,js,displayJavaStack",
			"DISPLAY,DIS,NATIVESTACK,ns,displayNativeStack", "DISPLAY,DIS,JITMETHODS,jitm,displayJitMethods",
			"FRAME,FR,JAVA,js,runJavaFrameTraverser", "FRAME,FR,NATIVE,ns,runNativeFrameTraverser",
			"DISPLAY,dis,INSTR,ins,disassemble" };

	/** A reference to the plugin. */
	public static DvXeCommands selfRef;

	private static DvAddressSpace as;

	private Vector filter;

	private boolean showDetail;

	static FrameTraverser frameTraverser;

	/**
	 * Constructor for class DvXeCommands.
	 */
	public DvXeCommands() {
		super();

		// Save a reference to this class so the static methods can access it.
		selfRef = this;
	}

	/**
	 * Return the command syntax supported.
	 *
	 * @return the command syntax
	 */
	public String[] getSyntax() {
		return commandsSupported;
	}

	/**
	 * Return the plugin name.
	 *
	 * @return the plugin name
	 */
	public String pluginName() {
		return "XE commands Plugin";
	}

	/**
	 * Return the generic help
	 *
	 * @return the generic help as an array of strings
	 */
	public static Object getGenericHelp() {
		String id = "GeneralHelp";
		String propertyFile = "DvXeCommands.properties";

		return DvUtils.getMultiplePropertyValues(id, propertyFile);
	}

	/**
	 * Return the help
	 *
	 * @return help, always null for this plugin
	 */
	public String help() {
		return null;
	}

	/** Display the Java stack for the specified threads. */
	public void displayJavaStack() {
		Vector output = new Vector();
		DvDump currentDump = DvConsole.theDump;
		DvAddressSpace[] spaces = currentDump.getAddressSpaces();
		DvAddressSpace currentAddressSpace;
		DvProcess[] currentProcesses;
		DvProcess currentProcess;
		DvThread[] currentThreads;
		DvThread currentThread;
		Vector filter;

		filter = parseParams(paramString, true);

		// With parameters, every thread of every process in every address space is matched against
		// the filter; without them only the current thread is shown. parseParams has already set
		// showDetail and the instance filter.
		if (null != paramString) {
			// Walk all address spaces
			for (int i = 0; i < spaces.length; i++) {
				currentAddressSpace = spaces[i];

				currentProcesses = currentAddressSpace.getProcesses();

				// Walk all processes
				for (int j = 0; j < currentProcesses.length; j++) {
					currentProcess = currentProcesses[j];

					currentThreads = currentProcess.getThreads();

					// Walk all threads
					for (int k = 0; k < currentThreads.length; k++) {
						currentThread = currentThreads[k];

						// if the thread matches the filter then display it
						if (DvUtils.filtrate(currentThread.id(), filter))
							showJavaStack(currentThread, output);
					}
				}
			}
		} else
			showJavaStack((DvThread) DvUtils.getAPT(currentDump, "T"), output);

		// Send the response back.
		cpr.output(output);

		// Marks the command as finished after its single response.
		forcedEnd = true;
	}

	/**
	 * Print out the Java stack for the specified thread
	 *
	 * @param thread
	 *            the thread
	 * @param output
	 *            a vector of output strings to place the Java stack
	 */
	private void showJavaStack(DvThread thread, Vector output) {
		DvDump currentDump = DvConsole.theDump;

		if (null != currentDump && null != thread && null != thread.getJavaStack()) {
			// Get the APT
			DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(currentDump, "A");

			// Print out header
			StringBuffer buff = new StringBuffer();

			buff.append("\n Java stack for thread " + thread.id() + " - "
					+ DvUtils.getThreadName(thread, as));
			buff.append("\n ==========================\n");
			output.add(buff.toString());

			// loop thru the java stack and print the frames
			for (int g = 0; g < thread.getJavaStack().getNumFrames(); g++) {
				if (true != thread.getJavaStack().getFrame(g).isPseudo()) {
					String frameString = "\tat " + thread.getJavaStack().getFrame(g).toString();
					output.add(frameString);

					// print the arguments and local frame information
					showJavaFrameDetails(output, as, thread.getJavaStack().getFrame(g));
				}
			}
		} else
			output.add("No java stack.");
	}

	/** Display the native stack for the specified threads. */
	public void displayNativeStack() {
		Vector output = new Vector();
		DvDump currentDump = DvConsole.theDump;
		DvAddressSpace[] spaces = currentDump.getAddressSpaces();
		DvAddressSpace currentAddressSpace;
		DvProcess[] currentProcesses;
		DvProcess currentProcess;
		DvThread[] currentThreads;
		DvThread currentThread;
		Vector filter;

		filter = parseParams(paramString, true);

		if (null != paramString) {
			// Walk all address spaces
			for (int i = 0; i < spaces.length; i++) {
				currentAddressSpace = spaces[i];

				currentProcesses = currentAddressSpace.getProcesses();

				// Walk all processes
				for (int j = 0; j < currentProcesses.length; j++) {
					currentProcess = currentProcesses[j];

					currentThreads = currentProcess.getThreads();

					// Walk all threads
					for (int k = 0; k < currentThreads.length; k++) {
						currentThread = currentThreads[k];

						// if the thread matches the filter then display it
						if (DvUtils.filtrate(currentThread.id(), filter))
							showNativeStack(currentThread, output);
					}
				}
			}
		} else
			showNativeStack((DvThread) DvUtils.getAPT(currentDump, "T"), output);

		// Send the response back.
		cpr.output(output);

		forcedEnd = true;
	}

	/**
	 * Print out the native stack for the specified thread
	 *
	 * @param thread
	 *            the thread
	 * @param output
	 *            a vector of output strings to place the native stack
	 */
	private void showNativeStack(DvThread thread, Vector output) {
		DvDump currentDump = DvConsole.theDump;

		if ((null != currentDump) && (null != thread) && (null != thread.getNativeStack())) {

			// Get the APT
			DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(currentDump, "A");

			// Print out header
			StringBuffer buff = new StringBuffer();
			buff.append("\n Native stack for thread " + thread.id() + " - "
					+ DvUtils.getThreadName(thread, as));
			buff.append("\n ============================\n");
			output.add(buff.toString());

			// loop thru the native stack and print the frames
			for (int g = 0; g < thread.getNativeStack().getNumFrames(); g++) {
				DvNativeFrame currentFrame = thread.getNativeStack().getFrame(g);
				// On 32-bit address spaces the pc is shown through an int so it prints as at most
				// eight hex digits; wider spaces print the full long.
				if (as.pointerSize() == 4)
					output.add("\tat 0x" + Integer.toHexString((int) currentFrame.getPc())
							+ " in " + currentFrame.toString());
				else
					output.add("\tat 0x" + Long.toHexString(currentFrame.getPc()) + " in "
							+ currentFrame.toString());

				showNativeFrameDetails(output, as, currentFrame);
			}
		} else
			output.add("Native stack not available.");
	}

	/**
	 * Print out the Java frame information for the specified frame
	 *
	 * @param output
	 *            a vector of output strings to place the Java frame information
	 * @param as
	 *            the address space
	 * @param frame
	 *            the Java frame
	 */
	private void showJavaFrameDetails(Vector output, DvAddressSpace as, DvJavaFrame frame) {
		// The low two bits of frameid carry the frame kind (0 = JavaFrame struct, 1 = MMI frame);
		// the rest is the frame address. For frameid 0x1000A, frameType is 2 and _frameid is
		// 0x10008.
		long frameTypeMask = 3;
		int frameType = (int) (frame.frameid() & frameTypeMask);
		long _frameid = frame.frameid() & ~frameTypeMask;

		// if not doing detailed output, or frameid is 0 or mb field is 0 then
		// just return
		if (!(false == showDetail || _frameid == 0 || frame.getMb() == 0)) {
			try {
				CTypeObject mb = new CTypeObject("methodblock", frame.getMb(), as);
				long args_size;
				CTypeObject frameBlock;
				DvAddress walker = null;

				// display the method signature
				output.addElement("\t\tMethod signature: " + getMethodSignature(mb, as));

				if (frameType == 0) {
					// get address of frame block
					frameBlock = new CTypeObject("JavaFrame", _frameid, as);

					// get address of vars field in JavaFrame struct
					long JavaFrameArgs = frameBlock.getField("vars").getValue();
					args_size = mb.getField("args_size").getValue();

					walker = new DvAddress(JavaFrameArgs);

					output.addElement("\t\tJavaFrame = 0x" + Long.toHexString(_frameid));
					output.addElement("\t\targuments @ 0x" + Long.toHexString(JavaFrameArgs));

					// print out arguments and locals
					// if the vars address is 0 there is nothing more to print
					if (0 == JavaFrameArgs)
						return;

					if (args_size > 0) {
						String linein = "\t\tArguments = ";

						for (int i = 0; i < args_size; i++) {
							// Arguments are read upward from the vars pointer, one pointer-sized
							// slot each, leaving walker on the slot just past the last argument.
							linein += "0x" + Long.toHexString(as.readPointer(walker).getAddressAsLong())
									+ " ";
							walker.offsetBy(as.pointerSize());
						}
						output.addElement(linein);
					} else {
						output.addElement("\t\tArguments : None");
					}

					output.addElement("\t\tlocals    @ 0x"
							+ Long.toHexString(JavaFrameArgs + args_size * as.pointerSize()));

					// nlocals counts the arguments too, so the locals proper are what remains
					// after args_size. With nlocals 5 and args_size 2, three locals are printed.
					long localVars = mb.getField("nlocals").getValue() - args_size;

					if (localVars > 0) {
						String linein = "\t\tLocals    = ";
						for (int i = 0; i < localVars; i++) {
							// The walker is advanced after each read, so the first local read is
							// at the address printed as "locals @".
							linein += "0x" + Long.toHexString(as.readPointer(walker).getAddressAsLong())
									+ " ";
							walker.offsetBy(as.pointerSize());

						}
						output.addElement(linein);
					} else {
						output.addElement("\t\tLocals    : None");
					}
				} else if (DvConsole.theDump.getProcessor() == 1) { // check if X86 system, MMI is X86 only
					// MMI frames are decoded only on 32-bit address spaces, so the int casts in
					// the hex output below do not lose address bits.
					if ((frameType == 1 && as.pointerSize() == 4)) /*
																	 * frame is
																	 * MMI - only
																	 * in 32 bit
																	 * systems
																	 */
					{
						args_size = mb.getField("args_size").getValue();

						// get method block so that local var count and arg size
						// can be read
						long localVarsAddr = _frameid + 36;
						long locals = mb.getField("nlocals").getValue();
						long argsAddr = localVarsAddr + mb.getField("nlocals").getValue()
								* as.pointerSize();

						output.addElement("\t\tMmiFrame  = 0x" + Integer.toHexString((int) _frameid));
						output.addElement("\t\targuments @ 0x" + Integer.toHexString((int) argsAddr));

						walker = new DvAddress(argsAddr); // start at the args start
															// addr and walk down
															// in memory

						if (args_size > 0) {
							String linein = "\t\tArguments = ";
							for (int i = 0; i < args_size; i++) {
								linein += "0x" + Long.toHexString(as.readPointer(walker).getAddressAsLong())
										+ " ";
								walker.offsetBy(-as.pointerSize());
							}
							output.addElement(linein);
						} else {
							output.addElement("\t\tArguments : None");
						}

						output.addElement("\t\tlocals    @ 0x"
								+ Integer.toHexString((int) localVarsAddr));
						long localVars = locals - args_size;
						walker = new DvAddress(localVarsAddr);

						if (localVars > 0) {
							String linein = "\t\tLocals    = ";
							for (int i = 0; i < localVars; i++) {
								linein += "0x"
										+ Long.toHexString(as.readPointer(walker).getAddressAsLong())
										+ " ";
								walker.offsetBy(-as.pointerSize());
							}
							output.addElement(linein);
						} else {
							output.addElement("\t\tLocals    : None");
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Print out the native frame information for the specified frame
	 *
	 * @param output
	 *            a vector of output strings to place the native frame information
	 * @param as
	 *            the address space
	 * @param frame
	 *            the native frame
	 */
	private void showNativeFrameDetails(Vector output, DvAddressSpace as, DvNativeFrame frame) {
		// if not doing detailed output, or sp is zero then just return
		if ((false == showDetail) || (frame.getSp() == 0)) {
			return;
		}

		if (as.pointerSize() == 4)
			output.addElement("\t\tstackpointer = 0x" + Integer.toHexString((int) frame.getSp()));
		else
			output.addElement("\t\tstackpointer = 0x" + Long.toHexString(frame.getSp()));
	}

	/**
	 * Find the root AVL tree
	 *
	 * @param as
	 *            the address space
	 * @param dump
	 *            the dump
	 * @return the top level jitted method
	 */
	private CTypeObject findAvlTreeRoot(DvAddressSpace as, DvDump dump) {
		CTypeObject jitCommittedCode = null;
		DvRas ras = null;
		CTypeObject jvmRas = null;
		DvAddress tempAddr;
		CTypeObject jit_ras;

		try {
			// Locate a jit_ad entry.
			ras = dump.getRas();
			jvmRas = new CTypeObject("jvm_ras_t", ras.jvmRas, as);

			// The jit RAS block is reached through a pointer stored in the JVM RAS block, and the
			// tree root is one more pointer away; any failure on this chain means no tree and
			// yields null.
			tempAddr = new DvAddress(jvmRas.getField("ras.data.jitRas").getValue());
			tempAddr = as.readPointer(tempAddr);
			jit_ras = new CTypeObject("jit_ras_t", tempAddr, as);

			// GET AVL tree root
			tempAddr = new DvAddress(jit_ras.getField("ras.data.avl_tree_root").getValue());

			jitCommittedCode = new CTypeObject("committed_code", as.readPointer(tempAddr), as);
		} catch (Exception ex) {
			// we couldn't find the jit committed code, so return
			return null;
		}

		return jitCommittedCode;
	}

	/** Display the JITted methods for the specified threads. */
	public void displayJitMethods() {
		Vector output = new Vector();
		DvDump dump = DvConsole.theDump;
		CTypeObject avlRoot = null;

		// get the filter if one has been provided.
		filter = parseParams(paramString, false);

		try {
			DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(dump, "A");
			avlRoot = findAvlTreeRoot(as, dump);
			if (null == avlRoot)
				output.add("No jitted methods.");
			else
				displayCC(avlRoot, as, output);
		} catch (Exception e) {
			output.add("No jitted methods.");
		}

		// Send the response back.
		cpr.output(output);

		forcedEnd = true;
	}

	/**
	 * Return the method name for this method
	 *
	 * @param mb
	 *            the methodblock object
	 * @param as
	 *            the address space
	 * @return the name of the method
	 */
	private String getMethodName(CTypeObject mb, DvAddressSpace as) throws DvAddressException {
		// GET name of method
		byte[] tempBytes;
		String clsName;
		String mthdName;

		// Names are read as up to 1024 bytes from the dump and turned into a string, so longer
		// names are cut off.
		tempBytes = as.readBytes(mb.getField("member.name").getValue(), 1024L);
		mthdName = DvUtils.getStringFromBytes(tempBytes);

		// GET name of class
		tempBytes = as.readBytes(mb.getField("member.clazz").deReference().getField("obj.name")
				.getValue(), 1024L);
		clsName = DvUtils.getStringFromBytes(tempBytes);

		// Produces "class/method", which is the text the JIT method filter is matched against.
		String name = clsName + "/" + mthdName;

		return name;
	}

	/**
	 * Return the method signature for this methodblock
	 *
	 * @param mb
	 *            the methodblock object
	 * @param as
	 *            the address space
	 * @return the signature for the method
	 */
	private String getMethodSignature(CTypeObject mb, DvAddressSpace as) throws DvAddressException {
		// GET signature of method
		byte[] tempBytes;
		String sig;

		tempBytes = as.readBytes(mb.getField("member.signature").getValue(), 1024L);
		sig = DvUtils.getStringFromBytes(tempBytes);

		return sig;
	}

	/**
	 * Walk the AVL tree for the JITted methods and print out the data for
	 * each node
	 *
	 * @param node
	 *            a node in the jitted AVL tree
	 * @param as
	 *            the address space
	 * @param output
	 *            a vector of output strings to print the JITted method
	 */
	private void displayCC(CTypeObject node, DvAddressSpace as, Vector output) {
		if (null == node)
			return;

		try {
			// width of a ptr/address string
			int ADDRESS_WIDTH = 8;

			// Local vars for padding and formating.
			String String16 = "0000000000000000";

			String String8 = "00000000";

			// Check if this is a 64 bit system if so set address with to be 16
			if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
				ADDRESS_WIDTH = 16;
			}

			// get the method block and the method name
			CTypeObject mb = node.getField("mb").deReference();
			String methodName = getMethodName(mb, as);

			// see if this method matches the filter provided
			if (DvUtils.filtrate(methodName, filter)) {

				// build the start and end addresses of the jitted code
				String startWithPrefix = Long.toHexString(node.getField("start").getValue());
				int startLen = startWithPrefix.length();

				// Pad as needed
				if ((ADDRESS_WIDTH == 8) && (startLen < ADDRESS_WIDTH))
					startWithPrefix = String8.substring(startLen) + startWithPrefix;

				if ((ADDRESS_WIDTH == 16) && (startLen < ADDRESS_WIDTH))
					startWithPrefix = String16.substring(startLen) + startWithPrefix;

				String endWithPrefix = Long.toHexString(node.getField("end").getValue());
				int endLen = endWithPrefix.length();

				if ((ADDRESS_WIDTH == 8) && (endLen < ADDRESS_WIDTH))
					endWithPrefix = String8.substring(endLen) + endWithPrefix;

				if ((ADDRESS_WIDTH == 16) && (endLen < ADDRESS_WIDTH))
					endWithPrefix = String16.substring(endLen) + endWithPrefix;

				// Display all info
				output.add(methodName + " " + getMethodSignature(mb, as) + " : (0x" + startWithPrefix
						+ " - 0x" + endWithPrefix + ")");
			}

			// now handle left and right children
			CTypeObject leftChild = node.getField("left").deReference();
			displayCC(leftChild, as, output);
			CTypeObject rightChild = node.getField("right").deReference();
			displayCC(rightChild, as, output);

		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Walk the AVL tree for the JITted methods to locate the method using the address passed in
	 *
	 * @param node
	 *            a node in the jitted AVL tree to look at
	 * @param addrToResolve
	 *            the address to resolve
	 * @return the top level jitted method
	 */
	private CTypeObject findJitMethod(CTypeObject node, long addrToResolve)
			throws DvAddressException {
		if (node == null)
			return null;

		DvAddress startCC;
		DvAddress endCC;
		DvAddress addr;
		CTypeObject result;

		// get the start and end address from the CTypeObject
		startCC = new DvAddress(node.getField("start").getValue());
		endCC = new DvAddress(node.getField("end").getValue());

		addr = new DvAddress(addrToResolve);

		// A node matches when addr lies in its start..end range inclusive, going by the sign
		// convention of DvAddress.compare. The search goes left before right and stops at the
		// first match.
		if ((addr.compare(startCC) <= 0) && (addr.compare(endCC) >= 0)) {
			return node;
		}

		result = findJitMethod(node.getField("left").deReference(), addrToResolve);
		if (null != result) {
			return result;
		}

		result = findJitMethod(node.getField("right").deReference(), addrToResolve);
		if (null != result) {
			return result;
		}

		return null;
	}

	/**
	 * Resolve an address to a JITted method
	 *
	 * @param address
	 *            the address to resolve
	 * @param symbol
	 *            the module name
	 * @param dump
	 *            the dump
	 * @return the symbol for the address, if found
	 */
	public String whatIs(DvAddress address, String symbol, DvDump dump) {
		CTypeObject committedCode;
		CTypeObject topLevelNode;
		DvAddressSpace as;

		try {
			as = (DvAddressSpace) DvUtils.getAPT(dump, "A");
			committedCode = findAvlTreeRoot(as, dump);
			// A missing tree root makes findJitMethod return null, so the address is reported as
			// not in JITed code.
			if (null == (topLevelNode = findJitMethod(committedCode, address.getAddressAsLong()))) {
				return null;
			} else {
				CTypeObject mb = topLevelNode.getField("mb").deReference();
				String methodName = getMethodName(mb, as);

				String result = "Address is in JITed code for method " + methodName + " "
						+ getMethodSignature(mb, as);

				return result;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Parse the parameters passed in and return a vector
	 *
	 * @param param
	 *            parameters delimited by , optionally preceded by -detail
	 * @param defaultToCurrent
	 *            if no filter is specified: true means add the current thread's id
	 *            to the filter, false means add "*" (the wildcard for any)
	 * @return parameters parsed into a vector for easy filtration
	 */
	private Vector parseParams(String param, boolean defaultToCurrent) {
		// This also replaces the instance filter that displayCC reads. showDetail is only ever set
		// here, never cleared, so once -detail is used it stays on for later commands.
		filter = new Vector();

		// see if detailed output needs displaying (the console hands -detail on as an enhancer)
		if (enhancerIsPresent("detail"))
			showDetail = true;
		if (null != param && param.startsWith("-detail")) {
			showDetail = true;

			// -detail present now reconstruct the parameter string minus the
			// detail
			param = param.substring(7, param.length());
		}

		if (param != null) {
			java.util.StringTokenizer st = new java.util.StringTokenizer(param, ",");

			while (st.hasMoreTokens()) {

				String nextToken = st.nextToken().trim();

				filter.add(nextToken);
			}
		}

		// no filter requested, default to current thread if trying to run a
		// specific thread
		if (filter.size() == 0) {
			// Thread commands default to the current thread, while the JIT method listing defaults
			// to "*" so every method passes.
			if (defaultToCurrent) {
				DvDump dump = DvConsole.theDump;
				filter.add(((DvThread) DvUtils.getAPT(dump, "T")).id());
			} else
				filter.add("*"); // add the wildcard as "any" thread
		}

		return filter;
	}

	/**
	 * Return the command syntax to be appended to the right click menu.
	 *
	 * @return the command syntax
	 */
	public String[] guiPopupSyntax() {
		return null;
	}

	/**
	 * Return a vector of DvMenus. Each menu will cause the command in the DvMenu item that resides on the menu to be executed.
	 *
	 * @return a vector of DvMenu and DvMenuItem objects
	 */
	public Vector guiMenus() {
		Vector menu = new Vector();

		// Construct a JIT menu
		DvMenu jitMenu = new DvMenu("JIT", 'J', false);

		// Add the menu to the GUI vector
		menu.add(jitMenu);

		// Construct the menu item
		DvMenuItem detail = new DvMenuItem("JIT", "JITted Methods", -1, null, false,
				"displayJitMethods", thisName, null, null, null, null);

		// Add the menu item to the GUI vector
		menu.add(detail);

		return menu;
	}

	/**
	 * Display the JITted methods in a GUI window.
	 * 
	 * @param title
	 *            the title to display
	 */
	public static void displayJitMethods(String title) {
		Vector queryOutput = new Vector();
		Vector allMetods;
		String jitMethods = "";
		// The command output is redirected into queryOutput so the result can be reshaped for a
		// window instead of the console.
		selfRef.cpr = new CommandPluginResponse(queryOutput);
		selfRef.displayJitMethods();
		String queryOutputString = DvUtils.convertResponse(queryOutput, false);

		if (-1 != queryOutputString.indexOf("No jitted methods")) {
			Dumpviewer.genericInfoMessage("No jitted methods were found");
		} else {
			// we got some
			allMetods = (Vector) queryOutput.get(0);

			Collections.sort(allMetods); // sort the methods by name

			int sizeAllMethods = allMetods.size();
			String entry;
			int position;

			for (int i = 0; i < sizeAllMethods; i++) {
				entry = (String) allMetods.get(i);
				position = entry.indexOf(" : ");

				// Each "name sig : (start - end)" line is turned round to "(start - end) : name
				// sig", so the address range comes first in the window.
				if (-1 != position)
					jitMethods += entry.substring(position + 3) + " : "
							+ entry.substring(0, position) + "\n";

			}

			// Display the response in a window.
			DvXeCommands.displayGUIOutput(title, jitMethods);
		}
	}

	/* run a frame traverser. */
	public void runJavaFrameTraverser() {

		runFrameTraverser("java");
	}

	/* run a frame traverser. */
	public void runNativeFrameTraverser() {
		runFrameTraverser("native");
	}

	/**
	 * Runs a frame traverser
	 * 
	 * @param type
	 *            the type (either java or native)
	 */
	private void runFrameTraverser(String type) {
		String text;
		StringTokenizer st;
		long ee, pc, lr, sp, bp;
		Vector output = new Vector();

		// A user-supplied context must be exactly five hex values, ee,pc,lr,sp,bp, in that order;
		// otherwise only the usage line is output.
		if (paramString != null && paramString.startsWith("context=")) {
			text = paramString.substring(8, paramString.length());
			st = new StringTokenizer(text, ",");
			if (st.countTokens() != 5) {
				output.add("Usage: frame " + type + " context=ee,pc,lr,sp,bp");
			} else {
				ee = DvUtils.hexToLong(st.nextToken());
				pc = DvUtils.hexToLong(st.nextToken());
				lr = DvUtils.hexToLong(st.nextToken());
				sp = DvUtils.hexToLong(st.nextToken());
				bp = DvUtils.hexToLong(st.nextToken());
				runFrameTraverser(type, "user", null, new ThreadContext(ee, pc, lr, sp, bp),
						output);

			}
		} else {
			// Without a context each matched thread is traversed twice, first from the HPI context
			// and then from the context in the dump, so both results can be compared.
			runFrameTraverser(type, "hpi", output);
			runFrameTraverser(type, "dump", output);
		}

		// Send the response back.
		cpr.output(output);

		forcedEnd = true;
	}

	/**
	 * Runs a frame traverser
	 * 
	 * @param output
	 *            the output vector
	 * @param source
	 *            the source (either dump or hpi)
	 * @param type
	 *            the type (either java or native)
	 */
	private void runFrameTraverser(String type, String source, Vector output) {
		DvDump currentDump = DvConsole.theDump;
		DvAddressSpace[] spaces = currentDump.getAddressSpaces();
		DvAddressSpace currentAddressSpace;
		DvProcess[] currentProcesses;
		DvProcess currentProcess;
		DvThread[] currentThreads;
		DvThread currentThread;
		Vector filter;

		filter = parseParams(paramString, true);

		if (null != paramString) {
			// Walk all address spaces
			for (int i = 0; i < spaces.length; i++) {
				currentAddressSpace = spaces[i];

				currentProcesses = currentAddressSpace.getProcesses();

				// Walk all processes
				for (int j = 0; j < currentProcesses.length; j++) {
					currentProcess = currentProcesses[j];

					currentThreads = currentProcess.getThreads();

					// Walk all threads
					for (int k = 0; k < currentThreads.length; k++) {
						currentThread = currentThreads[k];

						// if the thread matches the filter then display it
						if (DvUtils.filtrate(currentThread.id(), filter))
							runFrameTraverser(type, source, currentThread, null, output);
					}
				}
			}
		} else
			runFrameTraverser(type, source, (DvThread) DvUtils.getAPT(currentDump, "T"), null,
					output);
	}

	/**
	 * Build the shared library load map entries for all processes in the
	 * address space
	 * 
	 */
	private LoadMap[] getLoadMaps(DvAddressSpace as) {
		LoadMap[] maps = null;
		int cntProcs = 0;

		DvProcess[] procs = as.getProcesses();
		for (int g = 0; g < procs.length; g++) {
			try {
				DvLoaded loaded = procs[g].getLoaded();

				if (loaded == null)
					continue;
				DvModule[] modules = loaded.getModules();
				if (modules == null)
					continue;
				// The map array grows by each process's module count, and cntProcs keeps the next
				// free index across processes. A process that fails part way is skipped; null is
				// returned when no process has modules.
				LoadMap[] tmpmaps = new LoadMap[maps == null ? modules.length : maps.length
						+ modules.length];
				if (maps != null)
					for (int h = 0; h < maps.length; h++)
						tmpmaps[h] = maps[h];
				maps = tmpmaps;
				for (int h = 0; h < modules.length; h++)
					maps[cntProcs++] = new LoadMap(modules[h].name(),
							modules[h].address().getAddressAsLong(), modules[h].size());
			} catch (Throwable e) {
			}
		}

		return maps;
	}

	/**
	 * Creates the frame traverser if it has not been created yet
	 */
	private void setupFrameTraverser() {
		/* see if we already created one */
		if (frameTraverser == null) {
			/* Get current dump */
			DvDump currentDump = DvConsole.theDump;

			/* Get an address space */
			DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(currentDump, "A");

			/* Create a new dump reader */
			DvDumpReader dumpReader = new DvDumpReader(as);

			/* Get load maps */
			LoadMap[] maps = getLoadMaps(as);

			/* Now get the jvm.map file */
			File jFile = DumpContext.getJvmMapFile(maps);

			/* Get the path of the jvm.map file */
			String jvmMapFile;
			if (jFile == null) {
				jvmMapFile = null;
			} else {
				jvmMapFile = jFile.getPath();
			}

			/* Create the frame traverser */
			frameTraverser = new FrameTraverser(dumpReader, currentDump.getRas().jvmRas, maps,
					null, jvmMapFile);

			// The jvm.map file is deleted once the traverser has been built, so it is needed only
			// during construction.
			if (jFile != null)
				jFile.delete();
		}
	}

	/**
	 * Gets a thread context
	 * 
	 * @param source
	 *            the source (either "hpi", "dump" or "null")
	 * @param currentThread
	 *            the current thread
	 * @param as
	 *            the address space
	 * @return the context
	 */
	private ThreadContext getContext(String source, DvThread currentThread, DvAddressSpace as) {
		ThreadContext context = null;

		if (source.equals("hpi"))
			context = DumpContext.getHpiContext(currentThread, as);
		else if (source.equals("dump"))
			context = DumpContext.getDumpContext(currentThread);
		else if (source.equals("null"))
			context = new ThreadContext(currentThread.eeAddress().getAddressAsLong(), 0, 0, 0, 0);
		return context;
	}

	/**
	 * Runs a frame traverser
	 * 
	 * @param type
	 *            the type (either java or native)
	 */
	private Object runFrameTraverser(String type, String source, DvDump currentDump,
			ThreadContext context) {
		/* Setup the frame traverser */
		setupFrameTraverser();

		/* Check the type */
		if (type.equals("java")) {
			/* Java frame traverser */
			return frameTraverser.getJavaFrames(context);
		} else if (type.equals("native")) {
			/* Native frame traverser */
			return frameTraverser.getNativeFrames(context);
		} else {
			/* No valid arguments */
			return null;
		}
	}

	/**
	 * Runs a frame traverser
	 * 
	 * @param output
	 *            the output
	 * @param type
	 *            the type (either java or native)
	 */
	private void runFrameTraverser(String type, String source, DvThread currentThread,
			ThreadContext context, Vector output) {
		DvDump currentDump = DvConsole.theDump;

		// A thread or an explicit context is needed; a given context takes priority and no context
		// is looked up for it.
		if (currentDump == null || (currentThread == null && context == null)) {
			output.add("No stack.");
			return;
		}
		DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(currentDump, "A");
		if (context == null) {
			context = getContext(source, currentThread, as);
		}
		if (context == null)
			return;

		String xtra = "";
		// The source note is added only when the context has a non-zero sp or pc.
		if (!((context.getSp() == 0) && (context.getPc() == 0))) {
			if (source.equals("dump")) {
				xtra = "  (Context obtained from dump)";
			} else if (source.equals("hpi")) {
				xtra = "  (Context obtained from HPI)";
			} else if (source.equals("user")) {
				xtra = "  (Context provided by user)";
			}
		}

		if (type.equals("java")) {
			if (currentThread != null)
				output.add("\n Java stack for thread " + currentThread.id() + " - "
						+ DvUtils.getThreadName(currentThread, as) + xtra
						+ "\n ==========================\n");
			else
				output.add("\n Java stack for given context\n ===========================\n");
			JavaFrame[] fr = (JavaFrame[]) runFrameTraverser(type, source, currentDump, context);
			for (int i = 0; (fr != null && i < fr.length); i++) {
				JavaFrame currentFrame = fr[i];
				if (!currentFrame.isPseudo()) {
					String frameString = "\tat " + currentFrame.toString();
					output.add(frameString);
					showJavaFrameDetails(output, as, new DvJavaFrame(currentFrame));
				}
			}
		} else if (type.equals("native")) {
			if (currentThread != null)
				output.add("\n Native stack for thread " + currentThread.id() + " - "
						+ DvUtils.getThreadName(currentThread, as) + xtra
						+ "\n ============================\n");
			else
				output.add("\n Native stack for given context\n ===========================\n");
			NativeFrame[] fr = (NativeFrame[]) runFrameTraverser("native", source, currentDump,
					context);
			for (int i = 0; (fr != null && i < fr.length); i++) {
				NativeFrame currentFrame = fr[i];
				if (as.pointerSize() == 4)
					output.add("\tat 0x" + Integer.toHexString((int) currentFrame.getPc())
							+ " in " + currentFrame.toString());
				else
					output.add("\tat 0x" + Long.toHexString(currentFrame.getPc()) + " in "
							+ currentFrame.toString());
				showNativeFrameDetails(output, as, new DvNativeFrame(currentFrame));
			}
		} else {
			// no other types
			output.add("Illegal frame traverser type");
		}
	}

	/* run a disassembler. */
	public void disassemble() {
		Vector output = new Vector();
		String startStr = null;
		String endStr = null;

		StringTokenizer st = new StringTokenizer(paramString, ",");

		// One or two tokens are accepted: a start address and an optional end. Without an end, end
		// is passed as 0.
		if (st.countTokens() > 2 || st.countTokens() <= 0) {
			output.add("Incorrect command format. Use dis instr start [,end]");
			// Send the response back.
			cpr.output(output);

			forcedEnd = true;
			return;
		}

		startStr = st.nextToken();
		// After the first token is taken only one can remain, so this reads the end address when
		// it was given.
		if (st.countTokens() == 1)
			endStr = st.nextToken();

		try {
			long start = DvUtils.hexToLong(startStr);
			long end = 0;
			if (endStr != null)
				end = DvUtils.hexToLong(endStr);
			setupFrameTraverser();
			String disassembly = frameTraverser.getDisassembly(start, end);
			output.add(disassembly);
		} catch (Exception e) {
			output.add("No disassembly");
		}

		// Send the response back.
		cpr.output(output);

		forcedEnd = true;
	}

	/**
	 * Writes out the information on a GUI window.
	 *
	 * @param title
	 *            the title of the window to be openned
	 * @param output
	 *            the information to display.
	 */
	private static void displayGUIOutput(String title, String output) {

		// Get a default window
		JInternalFrame theFrame = Dumpviewer.theIFM.createNewFrame(title,
				Dumpviewer.theIFM.getDefaultProperties(), 0);

		// add the frame to the desktop
		Dumpviewer.addIFrameToDesktop(theFrame, 430, 450, 5, Dumpviewer.selfRef.getHeight() - 530);

		Font fixedWidthFont = new Font("Monospaced", Font.PLAIN, 12);
		JTextArea resultsTextArea = new JTextArea(output, 8, 25);
		resultsTextArea.setEditable(false);
		resultsTextArea.setFont(fixedWidthFont);
		// Add the output to the frame
		Dumpviewer.theIFM.addContentToFrame(theFrame, resultsTextArea);

		resultsTextArea.addMouseListener(selfRef);
	}

	public void mouseClicked(MouseEvent me) {
		DvUtils.writetoTrace("DVXeCommands: mouseClicked entry");
		boolean doubleLeftClick;
		long address = 0L;
		int numClicks;

		numClicks = me.getClickCount();

		// Triple and later clicks count as double clicks, so a fast repeated click still opens
		// memory.
		if (numClicks > 2)
			numClicks = 2;

		// A double click that is not with the right button takes the text after the first "0x" in
		// the selection as a hex address and shows 512 bytes of memory there; text that does not
		// parse is ignored.
		doubleLeftClick = (2 == numClicks) && (!(((me.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)));

		if (true == doubleLeftClick) {
			DvUtils.writetoTrace("    ....Its a double left click");
			Object source = me.getSource();

			if (source instanceof JTextArea) {
				JTextArea ta = (JTextArea) source;
				String addressString = ta.getSelectedText();
				/* See if it is a address */
				int index = addressString.toUpperCase().indexOf("0X");
				if (index != -1) {
					/* We found it so create a address */
					addressString = addressString.substring(index + 2);
					try {
						address = DvUtils.hexToLong(addressString);
						DvBaseCommands.displayMemory(new DvAddress(address), 512);
					} catch (NumberFormatException nfe) {
						/* Ignore the string */
					}
				}
			}

		}
		DvUtils.writetoTrace("DVXeCommands: mouseClicked exit");
	}

	public void mousePressed(MouseEvent me) {
		// do nothing
	}

	public void mouseReleased(MouseEvent me) {
		// do nothing
	}

	public void mouseEntered(MouseEvent me) {
		// do nothing
	}

	public void mouseExited(MouseEvent me) {
		// do nothing
	}

}
