/*
 * Reads the class table of a JVM out of a dump, keeps it in static caches, and serves two commands
 * (display class summary and display class) as well as a class tree in the GUI. getClasses fills
 * the table once through getClassesForCategory. That method walks each hinted class list, and
 * hands shared entries to processSharedClass, which follows the mirror table. Each found class is
 * passed to storeClass, which stores one ClassDetails and indexes it by address and by upper-cased
 * name. The display methods format stored records, and fieldValue and interpretValue render memory
 * according to a JVM type signature. The caches are loaded only while theClasses is empty, so a
 * second dump reuses the first dump's table until reset() clears them.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.ClassDetails;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvClassDetailsDisplay;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvConstants;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.SwingWorker;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

//=====================================================
public class DvClassCommands extends CommandPlugin {
//=====================================================
  private static String thisName = "com.ibm.jvm.dump.plugins.DvClassCommands";

  /**
   * Frame that holds the class summary tree; displayClassSummary sets it and the SwingWorker's
   * finished step fills it.
   */
  static JInternalFrame classSummaryJif = null;
  /**
   * Tree built by getCSResults off the event thread and read back by the worker's finished step on
   * the event thread.
   */
  static javax.swing.JTree classTree = null;

  /**
   * The four prev fields are only set to null here and in reset().
   */
  private static String prevVerb = null;
  private static String prevModifier = null;
  private static String prevParms = null;
  private static String prevSeperator = null;

  /**
   * Per-category class counts from the last load: cc1 for loaded classes, cc2 for ACS classes and
   * cc3 for system classes; displayCS prints them.
   */
  private static int cc1 = 0;
  private static int cc2 = 0;
  private static int cc3 = 0;
  /**
   * Number of classes stored so far; storeClass uses the value before each increment as the index
   * of the new entry, so it always equals theClasses.size().
   */
  private static int totalClassesCount = 0;
  /**
   * Every stored ClassDetails in load order: loaded classes, then system classes, then ACS
   * classes. Both hashtables below hold Integer indexes into this vector.
   */
  private static Vector theClasses = new Vector();
  /**
   * Maps a Long class address, already adjusted by delta, to its index in theClasses; storeClass
   * also uses it to detect a class met twice.
   */
  private static Hashtable classHashByAddr = new Hashtable();
  /**
   * Maps an upper-cased class name to its index in theClasses, so name lookups ignore case.
   */
  public static Hashtable classHashByName = new Hashtable();
  /**
   * Caches FieldInfo by exact, case-sensitive class name; showFields fills it the first time a
   * class's fields are formatted.
   */
  private static Hashtable fieldsHashByName = new Hashtable();
  private static Vector theFields = new Vector();
  /**
   * Strides in bytes between consecutive method and field blocks, taken from the CType layouts
   * each time getClasses runs; the show methods depend on getClasses having set them.
   */
  private static int methodBlockSize;
  private static int fieldBlockSize;
  /**
   * Set by storeClass when it stores the class named java/lang/String.
   */
  private static ClassDetails javaLangString = null;
  /**
   * Instance offset of String's value field, recorded by showFields when it formats
   * java/lang/String.
   */
  private static long stringValueOffset = 0;    // used for java/lang/String case
  /**
   * Set true by setupFiltersVector when a filter starts or ends with '*' or starts with '!';
   * displayClasses then filters by pattern instead of exact lookup.
   */
  private boolean bWildCards = false;
  /**
   * Set once by processSharedClass from the CLASSMIRRORS hint; shared class ids index
   * pointer-sized slots from this address.
   */
  private static long mirrorTable = 0;  /* address of shared class MirrorTable */
  /**
   * Appended by getInstanceValues when it could not produce values.
   */
  private static final String badString = "Unable to get Instance Values";
  /**
   * True while a brief listing is wanted: showClass then adds the ClassDetails object itself
   * instead of formatted structures.
   */
  private boolean bSummary;
  /**
   * Each entry gives a verb and its short form, a modifier and its short form, then the handler
   * method name, followed by two flags.
   */
  private static String commandsSupported[] = {
    "DISPLAY,DIS,CLASSSUMMARY,CLS,displayCS,Y,N",
    "DISPLAY,DIS,CLASS,CL,displayClasses,Y,N",
  };
  /**
   * Holds the most recently constructed instance; static helpers and GUI handlers call instance
   * methods through it.
   */
  public static DvClassCommands that;

  //-----------------------------------------------------
  public DvClassCommands() {

    // Any later construction, including the temporary ones made by getInstanceValues and
    // getClassRefOfsets, replaces this reference.
    that = this;
  } // end of DvClassCommands

  //-----------------------------------------------------
  public String pluginName() {

    return "Class commands (DvClassCommands)";
  } // end of pluginName()

  //-----------------------------------------------------
  public String[] getSyntax() {

    return commandsSupported;
  } // end of getSyntax()

    //----------------------------------------------------
  static public Object getGenericHelp () {

      return DvUtils.getMultiplePropertyValues("GeneralHelp",
                                               "DvClassCommands.properties");
  }// end of getGenericHelp()

  //----------------------------------------------------
  public String help() {

    return null;
  } // end of help()

  //----------------------------------------------------
  public String help(String topic) {

    return null;
  } // end of help(String)

  //----------------------------------------------------
  public String[] guiPopupSyntax() {

    return null; // no popup support
  } // end of guiPopupSyntax()

  //----------------------------------------------------
  public void displayHelp() {

    String helpTopic;
    // With no modifier the general topic is shown; otherwise the modifier itself is used as the
    // property key.
    if(null == verbModifier) helpTopic = "GeneralHelp";
    else helpTopic = verbModifier;

    cpr.output(DvUtils.getMultiplePropertyValues(helpTopic, "DvBaseCommands.properties"));
    // Tells the command thread that output is complete.
    forcedEnd = true;
  } // end of displayHelp()


    //---------------------------------------------------------------------------
  public void displayCS() {

    DvUtils.writetoTrace("DvClassCommands:displayCS entry");
    // Forces brief entries in displayClasses; reset below so later detailed displays are not
    // affected.
    bSummary = true;
    Vector theOutput = new Vector();

    theOutput.add("\n Classes Summary\n ===============\n");
    // Loads the table first so the three category counts are known before they are printed;
    // displayClasses calls getClasses again, which does nothing more than refresh block sizes once
    // the table is filled.
    getClasses(theOutput);
    DvUtils.writetoTrace(" Number of classes found via loadedClasses       = " + cc1);
    DvUtils.writetoTrace(" Number of classes found via loadedACSClasses    = " + cc2);
    DvUtils.writetoTrace(" Number of classes found via loadedSystemClasses = " + cc3);

    theOutput.add(" Number of classes found via loadedClasses       = " + cc1);
    theOutput.add(" Number of classes found via loadedACSClasses    = " + cc2);
    theOutput.add(" Number of classes found via loadedSystemClasses = " + cc3);

    // The summary text and the class entries share one output vector, which is emitted in a single
    // call.
    displayClasses(theOutput);

    bSummary = false;
    cpr.output(theOutput);
    forcedEnd = true;      // should be ok to close command thread
    DvUtils.writetoTrace("DvClassCommands:displayCS exit");

  } // end of displayCS()

  //----------------------------------------------------
  public void displayClasses() {

    // Command entry for "display class": collects everything into one vector so the output goes
    // out in a single call.
    Vector theOutput = new Vector();
    displayClasses(theOutput);
    cpr.output(theOutput);
    forcedEnd = true;      // should be ok to close command thread
  } // end of displayClasses()

  //----------------------------------------------------
  public void displayClasses(Vector theOutput) {
    DvUtils.writetoTrace("DvClassCommands:displayClasses(Vector) entry");
    boolean bShow;
    Vector theFilters = new Vector();
    String N;
    DvDump dump = DvConsole.theDump;
    boolean bMethods = false, bStatics = false, bFields = false;
    boolean bNoClassHeader = false;  // no class header

    if (null != paramString) theFilters = setupFiltersVector(paramString);

    // Without parameters every class is listed briefly; with parameters bSummary keeps whatever
    // value it already has, normally false, so full details are formatted.
    if (null == paramString) bSummary = true;

    // Enhancers pick extra sections: me adds method blocks, st adds statics, fld adds instance
    // fields and nof drops the class header.
    if (null != enhancers) {  // have some enhancers
      String acceptableEnhancers[] = {"me", "st", "fld", "nof"};
      if (true == enhancersCheck(acceptableEnhancers)) {
        bMethods = enhancerIsPresent("me"); 
        bStatics = enhancerIsPresent("st");
        bFields = enhancerIsPresent("fld");
        bNoClassHeader = enhancerIsPresent("nof");
      } else {
        theOutput.add("Invalid enhancer detected: " + enhancersCheck(acceptableEnhancers));
      }
    } // end of have enhancers

    // The show methods below rely on the block sizes that getClasses sets, so it must run before
    // them.
    getClasses(theOutput);

    // Without wildcards each filter is an exact, case-insensitive name;
    // "java/lang/String,java/util/Vector" becomes two hash lookups, output follows the filter
    // order, and unknown names produce nothing.
    if ((theFilters.size() > 0) && (false == bWildCards)) {  // could have a literal match

      Iterator Names = theFilters.iterator();
      while (Names.hasNext()) {
        N = (String) Names.next();

        // The name index is keyed by upper-case names, so the filter is upper-cased the same way.
        Integer pos = (Integer) classHashByName.get(N.toUpperCase());
        if (null != pos) {
          ClassDetails cd = (ClassDetails) theClasses.get(pos.intValue());
          if (false == bNoClassHeader) showClass(cd, theOutput, bSummary, dump);

          if (true == bMethods) showMethods(cd, theOutput, bSummary);
          if (true == bStatics) showStatics(cd, theOutput, bSummary);
          if (true == bFields) showFields(cd, theOutput, bSummary, dump);

        } // end of I found an entry in my hashtable
      } // end of while I have Names to process
    } // end of literal possibility for filtermatcher

    else {
      // Pattern path, also used when there are no filters: every class is visited in load order.
      Iterator cls = theClasses.iterator();

      while (cls.hasNext()) {
        ClassDetails cd = (ClassDetails) cls.next();

        bShow = true;

        // With an empty filter list bShow stays true, so every class is shown.
        if (0L != theFilters.size()) {
          bShow = DvUtils.filtrate(cd.name, theFilters);
        }

        if (true == bShow) {
          if (false == bNoClassHeader) showClass(cd, theOutput, bSummary, dump);

          if (true == bMethods) showMethods(cd, theOutput, bSummary);
          if (true == bStatics) showStatics(cd, theOutput, bSummary);
          if (true == bFields) showFields(cd, theOutput, bSummary, dump);

        } // endif I should show this record
      } // end of while have something to display
    } // end of wildcard usage

    DvUtils.writetoTrace("DvClassCommands:displayClasses(Vector) exit");
    return;

  }  // end of displayClasses(Vector)

  //----------------------------------------------------
  public void getClasses(Vector theOutput) {

    // The table is loaded once; later calls skip the dump walk until reset() empties it.
    if (0 == theClasses.size()) {  // our permanent store of classes is empty

      // The order of these three calls fixes the order of theClasses and therefore the indexes
      // stored in both hashtables.
      cc1 = getClassesForCategory("LOADEDCLASSES", theOutput);
      cc3 = getClassesForCategory("LOADEDSYSTEMCLASSES", theOutput);  // b4 shared
      cc2 = getClassesForCategory("LOADEDACSCLASSES", theOutput);
    } // end of classes haven't been retrieved yet

    // Recomputed on every call, so the stride values follow the current type definitions even when
    // the table is already cached.
    methodBlockSize = CType.find("methodblock").getSize();
    fieldBlockSize = CType.find("fieldblock").getSize();
    DvUtils.writetoTrace("methodblock size is x" + Integer.toHexString(methodBlockSize));
    DvUtils.writetoTrace("fieldblock size is x" + Integer.toHexString(fieldBlockSize));

  } // end of getClasses()

  //----------------------------------------------------
  private int getClassesForCategory(String descType, Vector theOutput) {

    DvUtils.writetoTrace("Entry: DvClassCommands.getClassesForCategory -" + descType);
    DvDump theDump = DvConsole.theDump;
    int nCount = 0;

    // "A" and "T" select the current address space and current thread from the dump.
    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
    DvAddress addr;
    long LAddr = 0L;
    long JVM = 0L;

    DvThread myThread = (DvThread) DvUtils.getAPT(DvConsole.theDump, "T");
    // The thread id is a hex string; the JVM found from it selects which set of hints is used.
    long thread_id = Long.parseLong(myThread.id(), 16);

    JVM = DvUtils.jvmFromThreadId(thread_id);
    // The hint gives the hex address of this category's first class handle, or null when the types
    // file has no such hint.
    String strCSADDR = DvUtils.getJVMHint(JVM, descType);
    if (null != strCSADDR) {

      long current_start = DvUtils.hexToLong(strCSADDR);

      String struct; // mem structure to format in/over
      String fldPath[] = new String[2];

      try {

        DvUtils.writetoTrace("  current_start = " + Long.toHexString(current_start));

        long next = 0L;
        long current_position = next;
        // A zero start leaves next at 0, so the walk below does not run and the count stays 0.
        if (0L != current_start) {
          struct = "Hjava_lang_Class";
          fldPath[0] = struct;
          fldPath[1] = "obj";
          next = DvUtils.getFieldAddress(current_start, fldPath, space);
        }

        // delta is the distance between a class handle and its obj field. A handle at 0x1000 whose
        // obj field lies at 0x1008 gives delta 8; storeClass subtracts it so that class addresses
        // refer to the handle.
        long delta = next - current_start;

        // Each pass handles one class body and then moves to the next handle through memory_table;
        // a zero link ends the list.
        while (0L != next) {
          current_position = next;

          boolean ok = false; // decide whether to issue this one or not

          // check for shared data
          struct = "Classjava_lang_Class";
          fldPath[0] = struct;
          fldPath[1] = "shared_class_id";
          // A non-zero shared_class_id marks a class whose data is reached through the mirror
          // table.
          addr = space.createAddress(DvUtils.getFieldAddress(next, fldPath, space));
          int shared_id = space.readInt(addr);
          // This branch leaves ok false, so once processSharedClass has walked the mirror chain
          // the walk of this category stops.
          if (0 != shared_id) {  // got shared classes to deal with !

            nCount += processSharedClass(current_position, space, theDump,
                                         delta, shared_id, theOutput);

          } // end of shared classes
          else {
            // Passing 0 as mirror_obj makes storeClass read static values from the class's own
            // MirroredClassData.
            ok = storeClass(current_position, space, theDump, delta, theOutput, 0);

            if (true == ok) {
              totalClassesCount++;
              nCount++;
            }
          } // end of non-shared classes

          // A class that was not stored, for example one met before, ends the walk, so a circular
          // list cannot loop forever.
          if (true == ok) {

            struct = "MirroredClassData";
            fldPath[0] = struct;
            fldPath[1] = "memory_table";
            // memory_table links to the next class handle; the pointer stored in that field is
            // read and then moved on to its obj body.
            next = DvUtils.getFieldAddress(current_position, fldPath, space);
            // getPtrFromPtr reads the pointer stored at the field address found above.
            next = DvUtils.getPtrFromPtr(theDump, space, next);
            LAddr = next;

            // Only a non-zero handle is advanced to its obj field, so the loop condition sees 0 at
            // the end of the list.
            if (0L != next) {  // only try to get next value when this one != 0
              struct = "Hjava_lang_Class";
              fldPath[0] = struct;
              fldPath[1] = "obj";
              next = DvUtils.getFieldAddress(next, fldPath, space);
            } // end of next is not 0
          } // end of isOK
          else {
            next = 0L;
          }

        } // end of while mark not reached
      } // end of Address Exception in try
        catch (DvAddressException e) {
          // An unreadable address ends this category; classes stored before it stay in the table
          // and are counted.
          theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          theOutput.add(" !!! DvAddressException whilst accessing class");
          theOutput.add(" !!! data from file:\n" + e.getMessage());
          theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    } // end of we have a start address
    else {  // no location hint

      // Without a hint this category contributes no classes and returns 0.
      theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      theOutput.add(" !!! Hint missing for category " + descType);
      theOutput.add(" !!! Probably due to mismatch in types file.");
      theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    DvUtils.writetoTrace("Exit: DvClassCommands.getClassesForCategory -" +
                         descType + "  count=" + nCount);
    return (nCount);

  } // end of getClassesForCategory(String, Vector)

  //--------------------------------------------------------------------------------------
  private void showMethods(ClassDetails cd, Vector theOutput, boolean bSummary) {

    DvDump theDump = DvConsole.theDump;
    DvUtils.writetoTrace("Entry: DvClassCommands.showMethods");
    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
    DvAddress addr;
    int i = 1;
    long next;

    // Pointer width decides how clazzCheck reads the first word of each block.
    boolean is64Bit = DvUtils.is64BitSystem(theDump.getArchitecture());

    theOutput.add("\n Method Block details follow.....\n ===========================\n");

    // start of the processing to show Method Blocks
    theOutput.add(cd);
    theOutput.add("\n");

    // Method blocks form a contiguous array of methods_count entries starting at cd.methods, each
    // methodBlockSize bytes long.
    if (0L < cd.methods_count) { // class has methods

      next = cd.methods; // addr of first method block entry
      // next steps by methodBlockSize; with a 0x20-byte block, entry 3 is at cd.methods + 0x40.
      for (int j = 0; j < cd.methods_count; next += methodBlockSize, j++) {

        addr = space.createAddress(next);
        if (true == DvUtils.checkAddressInDump(addr, space)) {

          CTypeObject mb = DvUtils.formatAddrAsType(space, addr, "methodblock");  // pointer to the method block

          // The block's first pointer-sized word should equal the owning class address; a mismatch
          // is reported, but the block is still shown.
          if (false == clazzCheck(j, addr, cd.address, space, is64Bit))
            theOutput.add("    *** Consistency check failed - clazz field not matching (showMethods)");

          String methMethod = "!!!Not established!!!";
          String methSignature = "!!!Not established!!!";
          // Name and signature are found through the nested member structure; if it or its name
          // field is missing, the placeholders are printed.
          CTypeObject methfield= mb.getField("member");
          if (null != methfield) {

            CTypeObject methMethodObj = methfield.getField("name");
            CTypeObject methSignatureObj = methfield.getField("signature");
            if (null != methMethodObj) {
              DvAddress methMethodInst = null;
              try {
                methMethodInst = space.readPointer(space.createAddress(methMethodObj.getAddr()));
                // Each string is read from a fixed 256-byte window; a read failure leaves the
                // placeholder text for whatever was not read yet.
                methMethod = DvUtils.getStringFromBytes(space.readBytes(methMethodInst, 256L));
                methMethodInst = space.readPointer(space.createAddress(methSignatureObj.getAddr()));
                methSignature = DvUtils.getStringFromBytes(space.readBytes(methMethodInst, 256L));
              }
              catch (DvAddressException e) {}
            }
          }
          // Valid entries are numbered from 1.
          theOutput.add("\n Method Block #" + (j + 1) + " : " + methMethod + "\n    Signature: " + methSignature
                        + "\n =====================================" + "\n");

          theOutput.add(mb);
        } else {

          // A block outside the dump is reported and the loop moves on to the next stride.
          theOutput.add("   *** Method block #" + (j) + " address (" + Long.toHexString(next) + ") not valid***");
        }
      } // end of while
    } else { // if (0L < cd.methods_count) {

      theOutput.add("   *** Class has NO METHODS ***");
    }

    // end of the processing to show Method Blocks
    DvUtils.writetoTrace("Exit: DvClassCommands.showMethods");

  } // end of private void showMethods(ClassDetails cd, Vector theOutput, boolean bSummary) {

  //--------------------------------------------------------------------------------------
  private void showStatics(ClassDetails cd, Vector theOutput, boolean bSummary) {

    DvUtils.writetoTrace("Entry: DvClassCommands.showStatics");
    DvDump theDump = DvConsole.theDump;
    int i = 1;
    long next;

    boolean is64Bit = DvUtils.is64BitSystem(theDump.getArchitecture());

    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
    DvAddress addr;

    int dvAddressSpacePtrSize = space.pointerSize();
    // start of the processing to show Field Blocks
    theOutput.add("\n Statics for " + cd.name + "\n ===========================\n");

    // When the class loader is not initialised, the field list is not walked at all.
    if (true == cd.loaderInitd) { // statics are only interesting if the loader has been initialised!

      if (0L < cd.fields_count) { // class has fields

        next = cd.fields; // addr of first field block entry
        // Field blocks are laid out like method blocks: fields_count entries of fieldBlockSize
        // bytes from cd.fields.
        for (int j = 0; j < cd.fields_count; next += fieldBlockSize, j++) {

          addr = space.createAddress(next);
          if (true == DvUtils.checkAddressInDump(addr, space)) {

            short access;
            try {
              // The access flags are a short in the MemberBlock header; if they cannot be read
              // they count as 0, so the field is treated as non-static and skipped here.
              access = space.readShort(space.createAddress(DvUtils.getFieldAddress(next,
                                                                                   new String[] {"MemberBlock", "access"}, space)));
            }
            catch (DvAddressException e) {
              access = 0;
            }

            // 0x8 is the JVM static access bit; for example flags 0x9 (public static) pass, while
            // 0x1 does not.
            if (0x8 ==   // static
                (0x8 & access)) { // field is static - we can show a valid value for this

              // Formatting the block as a fieldblock checks the layout; the value shown below
              // comes from the reads that follow.
              CTypeObject fb = DvUtils.formatAddrAsType(space, addr, "fieldblock");  // pointer to the field block

              // check...
              if (false == clazzCheck(j, addr, cd.address, space, is64Bit))
                theOutput.add("    *** Consistency check failed - clazz field not matching (showStatics)");

              long fldname = 0;
              long fldvalue = 0;
              long fldsignature = 0;
              long shared_class_value = 0;
              String signature = null;
              try {
                // These four calls only compute field addresses; the reads below fetch the values.
                fldsignature = DvUtils.getFieldAddress(next, new String[] {"MemberBlock", "signature"}, space);
                fldname = DvUtils.getFieldAddress(next, new String[] {"MemberBlock", "name"}, space);
                shared_class_value = DvUtils.getFieldAddress(next, new String[] {"fieldblock", "shared_class_id"}, space);
                fldvalue = DvUtils.getFieldAddress(next, new String[] {"fieldblock", "value"}, space);

                // Name and signature are pointers, read at the pointer width, while the value slot
                // is read as an int on both widths.
                if (is64Bit) {
                  fldname = space.readLong(space.createAddress(fldname));
                  fldvalue = space.readInt(space.createAddress(fldvalue));
                  fldsignature = space.readLong(space.createAddress(fldsignature));
                }
                else {
                  fldname = space.readInt(space.createAddress(fldname));
                  fldvalue = space.readInt(space.createAddress(fldvalue));
                  fldsignature = space.readInt(space.createAddress(fldsignature));
                }
                // A non-zero id means the value lives in the shared class's mirror, so the slot
                // value is an offset there rather than an address.
                int shared_class_id = space.readInt(space.createAddress(shared_class_value));

                // get the real adress of the value
                if (0L != shared_class_id) {

                  fldvalue = staticClassValueAddress(shared_class_id, fldvalue, dvAddressSpacePtrSize, space);
                }
                // The signature text drives how fieldValue reads and labels the value.
                signature = DvUtils.stringFromAddress(fldsignature, space);
              }
              catch (DvAddressException e) {
                fldname = 0;
                fldvalue = 0;
                fldsignature = 0;
              }

              // The field number follows the block index even when non-static blocks are skipped,
              // so numbers can have gaps.
              if (0 != fldname) theOutput.add(" Field #" + (j + 1) + " @0x" + Long.toHexString(next) + " : "
                                              + DvUtils.stringFromAddress(fldname, space));
              // Both the value address and the signature must be non-zero; otherwise the raw
              // addresses are printed instead.
              if ((0 != fldvalue) && (0 != fldsignature))
                theOutput.add("     " + fieldValue(fldvalue, signature, space, false));
              else {
                theOutput.add("valueAddress:0x" + Long.toHexString(fldvalue) + "  sigAddress:0x"
                              + Long.toHexString(fldsignature));
                theOutput.add(DvUtils.stringFromAddress(fldsignature, space));
                theOutput.add(" !!! Value unobtainable for this field");
              }

              theOutput.add("      Access flags:" + DvConstants.interpretAccess(access));

            } // end of field is static
          } // end of minimum knowledge on current block
          else {

            theOutput.add("   *** Field block #" + (j) + " address (" + Long.toHexString(next) + ") not valid***");
          }
        } // end of while

      } else { // if (0L < cd.fields_count) {

        theOutput.add("   *** Class has NO FIELDS ***");
      }
    } else { // if (true == cd.loaderInitd) {

      theOutput.add("   *** Loader not initialized - statics invalid ***");
    }

    // end of the processing to show Field Blocks
    DvUtils.writetoTrace("Exit: DvClassCommands.showStatics");

  } // end of private void showStatics(ClassDetails cd, Vector theOutput, boolean bSummary) {

  //-------------------------------------------------------------------------------
  // static_values:  address of value offset to use in mirror
  // pointer_size:   byte size to use for addressing
  // shared_class:   index into the mirror table
  //-------------------------------------------------------------------------------
  private static long
    staticClassValueAddress(long shared_class, long static_values, long pointer_size, DvAddressSpace space) {

    long value_address = 0;

    DvUtils.writetoTrace("Entry: DvClassCommands.staticClassValueAddress");

    // Slot address = table base + pointer size × id; for 8-byte pointers and id 5 it is
    // mirrorTable + 40.
    long next = mirrorTable + (pointer_size * shared_class);

    try {

      // The slot holds a pointer to the shared class handle; the steps below go to its body, read
      // its static-values pointer and add the field's offset.
      next = DvUtils.getPtrFromPtr(DvConsole.theDump, space, next);
      next = DvUtils.getFieldAddress(next, new String[] {"Hjava_lang_Class", "obj"}, space);
      next = DvUtils.getFieldAddress(next, new String[] {"MirroredClassData", "static_variable_values"}, space);
      next = DvUtils.getPtrFromPtr(DvConsole.theDump, space, next);
      // static_values is the field's offset within the static area; adding it gives the address of
      // the value itself.
      next += static_values;
      value_address = next;
    }
    catch (DvAddressException e) {

      // On failure 0 is returned, and showStatics then prints the value as unobtainable.
      DvUtils.trace("DvClassCommands:staticClassValueAddress caught DvAddressException!", 0, true);
    }

    DvUtils.writetoTrace("Exit: DvClassCommands.staticClassValueAddress" + Long.toHexString(value_address));
    return (value_address);

  } // end of staticClassValueAddress(long, long, long, DvAddressSpace)

  //----------------------------------------------------------------
  private static FieldInfo showFields(ClassDetails cd, Vector theOutput, boolean bSummary, DvDump theDump) {

    DvUtils.writetoTrace("Entry: DvClassCommands.showFields");
    int i = 1;
    long next;

    boolean is64Bit = DvUtils.is64BitSystem(theDump.getArchitecture());

    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
    DvAddress addr;

    // start of the processing to show Field Blocks

    if (null != theOutput)
      theOutput.add("\n Fields (non-static) for " + cd.name + "\n =====================================\n");

    // figure out what we have already collected concerning this class type
    boolean newFieldData = false;
    // The FieldInfo cache is keyed by exact class name, so the collection below runs only the
    // first time a class is formatted.
    FieldInfo fi = (FieldInfo) fieldsHashByName.get(cd.name);
    if (null == fi) {
      newFieldData = true;
      fi = new FieldInfo();
    }

    if (0L < cd.fields_count) { // class has fields

      next = cd.fields; // addr of first field block entry
      // Same walk as showStatics, but this one keeps the blocks whose access flags lack the static
      // bit.
      for (int j = 0; j < cd.fields_count; next += fieldBlockSize, j++) {

        addr = space.createAddress(next);
        if (true == DvUtils.checkAddressInDump(addr, space)) {

          short access;
          try {
            access = space.readShort(space.createAddress(DvUtils.getFieldAddress(next,
                                                                                 new String[] {"MemberBlock", "access"}, space)));
          }
          catch (DvAddressException e) {
            access = 0;
          }

          // Flags that could not be read are 0 and therefore land in this non-static branch.
          if (0x8 !=   // access - static
              (0x8 & access)) { // field isn't static - we can show this

            CTypeObject fb = DvUtils.formatAddrAsType(space, addr, "fieldblock");  // pointer to the field block

            // check...
            if ((null != theOutput) && (false == clazzCheck(j, addr, cd.address, space, is64Bit)))
              theOutput.add("    *** Consistency check failed - clazz field not matching (showFields)");

            // For an instance field the value slot holds the field's offset within an object, not
            // a value.
            long signature = 0;
            long fldname = 0;
            long fldvalue = 0;
            String signatureString = null;
            try {
              signature = DvUtils.getFieldAddress(next, new String[] {"MemberBlock", "signature"}, space);
              fldname = DvUtils.getFieldAddress(next, new String[] {"MemberBlock", "name"}, space);
              fldvalue = DvUtils.getFieldAddress(next, new String[] {"fieldblock", "value"}, space);

              // Pointers are read at the dump's width; the offset is an int on both widths.
              if (is64Bit) {
                fldname = space.readLong(space.createAddress(fldname));
                fldvalue = space.readInt(space.createAddress(fldvalue));
                signature = space.readLong(space.createAddress(signature));
              }
              else {
                fldname = space.readInt(space.createAddress(fldname));
                fldvalue = space.readInt(space.createAddress(fldvalue));
                signature = space.readInt(space.createAddress(signature));
              }
              // A read failure zeroes all three values, and a zero signature keeps the field out
              // of the FieldInfo cache.
              signatureString = DvUtils.stringFromAddress(signature, space);
            }
            catch (DvAddressException e) {
              signature = 0;
              fldname = 0;
              fldvalue = 0;
            }

            String s = "";
            if (0 != fldname) {
              s = DvUtils.stringFromAddress(fldname, space);
              String str = " Field #" + (j + 1) + " @0x" + Long.toHexString(next) + " : " + s;
              if (null != theOutput) theOutput.add(str);
              // The offset of String's value field is remembered for later use as
              // stringValueOffset.
              if ((s.equals("value")) && (cd.name.equals("java/lang/String"))) stringValueOffset = fldvalue;
            }
            // bOffsetOnly true makes fieldValue print only type and offset, because there is no
            // object to read from.
            if (0 != signature) {
              String str = "     " + fieldValue(fldvalue, signatureString, space, true);
              if (null != theOutput) theOutput.add(str);
            } else { // 0 == signature
              if (null != theOutput) {
                theOutput.add("valueAddress:0x" + Long.toHexString(fldvalue) + "  sigAddress:0x"
                              + Long.toHexString(signature));
                theOutput.add(DvUtils.stringFromAddress(signature, space));
                theOutput.add(" !!! Value unobtainable for this field");
              } // end of using theOutput
            }

            if (null != theOutput) theOutput.add("      Access flags:" + DvConstants.interpretAccess(access));

            // Only fields with a readable signature are recorded, in block order;
            // getInstanceValues and getClassRefOfsets read this list.
            if ((true == newFieldData) && (0 != signature)) {           // need to collect field data
              fi.addField(DvUtils.stringFromAddress(fldname, space), DvUtils.stringFromAddress(signature, space),
                          fldvalue, access);
            }


          } // end of field is not static
        } // end of minimum knowledge on current block
        else {

          if (null != theOutput)
            theOutput.add("   *** Field block #" + (j) + " address (" + Long.toHexString(next) + ") not valid***");
        }
      } // end of while

    } // end of class has fields
    else { // if (0L < cd.fields_count) {

      if (null != theOutput) theOutput.add("   *** Class has NO FIELDS ***");
    }
    // The cache entry is stored even when no field qualified, so a class without fields is not
    // walked again.
    if (true == newFieldData) fieldsHashByName.put(cd.name, fi);

    // end of the processing to show Field Blocks
    DvUtils.writetoTrace("Exit: DvClassCommands.showFields");
    return (fi);

  } // end of private void showFields (ClassDetails cd, Vector theOutput, boolean bSummary){

  //-------------------------------------------------------------------------------------
  private static void showClass(ClassDetails cd, Vector theOutput, boolean bSummary, DvDump theDump) {

    // Full mode formats the class handle structure; brief mode adds the ClassDetails object, whose
    // own text rendering forms the line.
    if (false == bSummary) {            // need to output in depth data

        theOutput.add("\n " + cd.name + "\n ========================================\n");
        // Only classes stored through processSharedClass carry a mirror_obj.
        if (0L != cd.mirror_obj) {    // mirror is null for all but "shared" classes
          theOutput.add("  *** Warning: this is a shared class *** \n" +
                        "  MirroredClassData is at 0x" + Long.toHexString(cd.mirror_obj));
        }

        // Formats the handle at the recorded class address as an Hjava_lang_Class through the base
        // format command.
        theOutput.add(DvBaseFmtCmds.doFormatEx("as Hjava_lang_Class", theDump, Long.toHexString(cd.address)));

        // For a shared class the mirror's data is formatted too, because it takes the place of the
        // class's own mirrored data.
        if (0L != cd.mirror_obj) {      // mirror is null for all but "shared" classes
          theOutput.add("\n  *** As this is a shared class MirroredClassdata will effectively\n"+
                        "      overlay the MirroredClass data shown above ***** \n");
          theOutput.add(DvBaseFmtCmds.doFormatEx("as MirroredClassData", theDump, Long.toHexString(cd.mirror_obj)));
        }
    } // end of dump out full details

    else { // brief display
        theOutput.add(cd);
      }
    return;

  } // end of private void showClass(ClassDetails cd, Vector theOutput, boolean bSummary)

  //--------------------------------------------------------------------------
  public static String  getClassName (long whereClass ) {

      String className = null;
      // Looks the address up only in the cached table and does not load it; an unknown address or
      // an empty table yields null.
      Integer iPos = (Integer) classHashByAddr.get(new Long(whereClass));
      if (iPos != null) {
        ClassDetails cd = (ClassDetails) theClasses.get(iPos.intValue());
        // A new String is returned instead of the stored name object.
        className = new String (cd.name);
      }

      return (className);
  } // end of getClassName(long)

  //--------------------------------------------------------------------------
  private void doMethodHelp(Vector theOutput) {

    String topicName = "MethodHelp";
    // Help lines come from the MethodHelp property; when the property is missing, nothing is
    // added.
    Vector theResults = DvUtils.getMultiplePropertyValues(topicName, "DvClassCommands.properties");

    if (0 == theResults.size()) {  // not found !!!!!
    }
    else for (int i = 0; i < theResults.size(); i++) {
      theOutput.add(theResults.elementAt(i));
    }

    return;
  } // end of private void doMethodHelp(Vector theOutput)

  //------------------------------------------------------------------------------------
  public static String fieldValue(long addr, String sig_str, DvAddressSpace space, boolean bOffsetOnly) {

    // Returned for signature characters that no case below handles, with the signature appended.
    String theString = " !!!! Field Value could not be established";
    String theString2 = "!!! unable to read value from memory at " + Long.toHexString(addr);
    // Used in offset-only mode; for addr 12 it reads " instance offset is 12 (0xc)".
    String thePostFix = " instance offset is " + addr + " (0x" + Long.toHexString(addr) + ")";
    DvAddress instLoc;
    int intWorkfield = 0;
    long longWorkfield = 0;

    // check 0 index thru the array of possible java signature characteristics
    switch (sig_str.charAt(0)) {
      case 'B':  // byte

        // In offset-only mode addr is an instance offset, so nothing is read from memory.
        if (true == bOffsetOnly) {

          theString = " byte:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            // The byte is read as a 4-byte int and printed in hex, so neighbouring bytes can
            // appear in the result.
            intWorkfield = space.readInt(instLoc);
            theString = " byte: 0x" + Integer.toHexString(intWorkfield);
          }
          catch (DvAddressException e) {
            theString = " byte: " + theString2;
          }
        }
        break;

      case 'C':  // char

        if (true == bOffsetOnly) {

          theString = " char:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            intWorkfield = space.readInt(instLoc);
            // Only the low 16 bits of the int read become the char.
            Character c = new Character((char) intWorkfield);
            theString = " char: " + c + " (0x" + Long.toHexString((long) intWorkfield) + ")";
          }
          catch (DvAddressException e) {
            theString = " char: " + theString2;
          }
        }
        break;
      case 'D':  // double

        if (true == bOffsetOnly) {

          theString = " double:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            // The 8 bytes read are shown both as a double and as its raw bit pattern.
            double longDouble = Double.longBitsToDouble(space.readLong(instLoc));
            theString = " double: " + longDouble + " (0x" + Long.toHexString(Double.doubleToRawLongBits(longDouble)) + ")";
          }
          catch (DvAddressException e) {
            theString = " double: " + theString2;
          }
        }
        break;
      case 'F':  // float

        if (true == bOffsetOnly) {

          theString = " float:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            // 4 bytes are shown as a float plus the raw bits in hex.
            float longFloat = Float.intBitsToFloat(space.readInt(instLoc));
            theString = " float: " + longFloat + " (0x" + Integer.toHexString(Float.floatToRawIntBits(longFloat)) + ")";
          }
          catch (DvAddressException e) {
            theString = " float: " + theString2;
          }
        }
        break;
      case 'I':  // integer

        if (true == bOffsetOnly) {

          theString = " integer:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            intWorkfield = space.readInt(instLoc);
            theString = " integer: " + intWorkfield + " (0x" + Integer.toHexString(intWorkfield) + ")";
          }
          catch (DvAddressException e) {
            theString = " integer: " + theString2;
          }
        }
        break;
      case 'J':  // long

        if (true == bOffsetOnly) {

          theString = " long:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            longWorkfield = space.readLong(instLoc);
            theString = " long: " + longWorkfield + " (0x" + Long.toHexString((long) longWorkfield) + ")";
          }
          catch (DvAddressException e) {
            theString = " long: " + theString2;
          }
        }
        break;
      case 'L':  // class !!!!!

        if (true == bOffsetOnly) {

          theString = " class:" + thePostFix;
        } // end of offset only
        else {

          theString = " instance of " + sig_str + " @ 0x";     // assume invalid class

          try {
            // A reference field holds a pointer; a null result from readPointer is reported as
            // unreadable.
            DvAddress value = (DvAddress) space.readPointer(space.createAddress(addr));
            if (null == value) {

              theString = theString + theString2;
            }
            else {

              theString = theString + Long.toHexString(value.getAddressAsLong());
            }

            // String references also get their text: the String's obj area is located, and the
            // pointer stored at its start is rendered as a char array.
            if ((sig_str.equals("Ljava/lang/String;")) && (null != value)) { // we have java/lang/String
              try {
                long svalue = value.getAddressAsLong();
                if (0 != svalue) {  // the pointer isn't 0L so we have something to do
                  long fValue = DvUtils.getFieldAddress(svalue, new String[] {"Hjava_lang_Object", "obj"}, space);
                  // interpretValue reads the pointer at fValue itself, since fieldIsAddress is
                  // false.
                  theString = theString + "\n\t\t  <<" + interpretValue("[C", fValue, space, false) + ">>";
                }
                else { // need to inform the user
                  theString = theString + "\n\t\t  Null String <<>>";
                }
              } // end of the try when looking at the string
              catch (DvAddressException e) {
                theString = theString + "\n\t\t  Unable to evaluate String value";
              }
            }
          }
          catch (DvAddressException e) {
            theString = theString + " !!! unable to read memory from " + Long.toHexString(addr);
          } // end of exception in DvAddressSpace
        }
        break;
      case 'S':  // short

        if (true == bOffsetOnly) {

          theString = " short:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            // Read as an int and narrowed; a read of 0xffff8001 becomes the short -32767.
            intWorkfield = space.readInt(instLoc);
            short shortWorkfield = (short) intWorkfield;
            String hexshort = Integer.toHexString((int) shortWorkfield);
            // Integer.toHexString of a negative short gives 8 digits, such as "ffff8001"; dropping
            // the first four leaves "8001".
            if (hexshort.length() > 4) hexshort = hexshort.substring(4);
            theString = " short: " + shortWorkfield + " (0x" + hexshort + ")";
          }
          catch (DvAddressException e) {
            theString = " short: " + theString2;
          }
        }
        break;
      case 'Z':  // boolean

        if (true == bOffsetOnly) {

          theString = " boolean:" + thePostFix;
        }
        else {

          try {
            instLoc = space.createAddress(addr);
            intWorkfield = space.readInt(instLoc);
            // Any non-zero int counts as true.
            if (0 == intWorkfield) {
              theString = " boolean: false (0x" + Integer.toHexString(intWorkfield) + ")";
            }
            else {
              theString = " boolean: true (0x" + Integer.toHexString(intWorkfield) + ")";
            }
          }
          catch (DvAddressException e) {
            theString = " boolean: " + theString2;
          }
        }
        break;

      case '[':  // array

        boolean is64 = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());

        // The second signature character names the element type; it is used only as a label and to
        // pick char arrays for text display.
        char secondChar = sig_str.charAt(1);
        String arrayType = "";
        switch (secondChar) {
          case 'B':
            arrayType = "byte";
            break;
          case 'C':
            arrayType = "char";
            break;
          case 'D':
            arrayType = "double";
            break;
          case 'F':
            arrayType = "float";
            break;
          case 'I':
            arrayType = "integer";
            break;
          case 'J':
            arrayType = "long";
            break;
          case 'L':
            arrayType = "objects";
            break;
          case 'S':
            arrayType = "short";
            break;
          case 'Z':
            arrayType = "boolean";
            break;
          case '[':
            arrayType = "array";
            break;
          case 'A':
            arrayType = "any";
            break;
          case 'V':
            arrayType = "void";
            break;
          case 'E':
            arrayType = "enum";
            break;
          default:
            arrayType = " !!! Not known (" + secondChar + ")";
            break;
        }

        // Offset-only mode again prints only the label and offset for instance fields.
        if (true == bOffsetOnly) {

          theString = " array of " + arrayType + " :" + thePostFix;
        } // end of offset only
        else {

          try {
            instLoc = space.createAddress(addr);
            // The field holds a pointer to the array object; interpretValue reads the same pointer
            // again to get the length and elements.
            DvAddress pAddr = (DvAddress) space.readPointer(instLoc);
            theString = " Array of " + arrayType + " @ 0x" + Long.toHexString(pAddr.getAddressAsLong());
            // Char arrays are shown as text between << >> on a new line; other types are shown as
            // an element list after a tab.
            if (arrayType.equals("char")) {
              theString = theString + "\n\t<<" + interpretValue(sig_str, addr, space, false) + ">>";
            } else {
              theString = theString + "\t" + interpretValue(sig_str, addr, space, false);
            }
          }
          catch (DvAddressException e) {
            theString = " Array of " + arrayType + " @ !!! unable to read memory from " + Long.toHexString(addr);
          }
        }
        break;

      default:
        // Unhandled signature characters keep the default message, with the signature added to it.
        theString = theString + "( signature: " + sig_str + ")";
        break;
    }
    return (theString);

  } //--------------------- end of fieldValue(long addr, String sig_str) -----------------

  //--------------------------------------------------------------------------
  public void reset() {

    // Clears every static cache so the next getClasses reloads the class table from the current
    // dump.
    prevVerb = null;
    prevModifier = null;
    prevParms = null;
    prevSeperator = null;

    cc1 = 0;
    cc2 = 0;
    cc3 = 0;

    totalClassesCount = 0;

    // Emptying theClasses is what makes getClasses, getInstanceValues, classAddressList and
    // getClassRefOfsets load the table again.
    theClasses.clear();
    classHashByAddr.clear();
    classHashByName.clear();
    fieldsHashByName.clear();

    methodBlockSize = 0;

    mirrorTable = 0;

    return;
  } // end of reset


  //------------------------------------------------------------------------------------
  protected static DvClassCommands getCurrentInstance() {

    // Returns whichever instance was constructed last, which may be a temporary one built by
    // getInstanceValues or getClassRefOfsets.
    DvUtils.writetoTrace("Entry/Exit:DvClassCommands.getCurrentInstance()");
    return (that);

  } // end of getCurrentInstance()

  //------------------------------------------------------------------------------------
  public static String getInstanceValues(long addr, String arg_classname, DvDump theDump, Vector theOutput) {

    // Returns the formatted instance fields of the object at addr, interpreted as arg_classname,
    // with superclass fields appended through recursion; diagnostics go to theOutput.
    DvUtils.writetoTrace(" Entry: getInstanceValues  - addr=" + Long.toHexString(addr) + "  className=" + arg_classname);
    Vector theResults = new Vector();
    String s = "";
    int nReturnCode = 0;
    boolean bHasSuper = false;
    String superClassname = "";
    String s1 = "";

    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    // The class table is required, so an empty table triggers a full displayCS run on a temporary
    // instance; that run sends its own summary to the console.
    if (0 == theClasses.size()) {  // add the generation of the entire class list to the output

      theOutput.add("\nRunning imbedded displayCS to establish class formatting!!!\n");
      DvClassCommands tdcc = new DvClassCommands();
      tdcc.verb = "dis";
      tdcc.verbModifier = "cls";
      tdcc.displayCS();
    }

    if (0 != theClasses.size()) {

      if (null == classHashByName) System.out.println("classHashByName is null!!!");
      // Class names are matched case-insensitively through the upper-cased index.
      Integer idx = (Integer) classHashByName.get(arg_classname.toUpperCase());

      // An address found in the class index is a class handle rather than an instance, and is
      // answered with a message at the end.
      if (null == (Integer) classHashByAddr.get(new Long(addr))) {  // not a class address, so an instance

        int classidx = 0;
        // nReturnCode 1 means the text in s is a result; 0 at the end means badString is appended.
        nReturnCode = 1;  // success at last !!!!
        boolean isjlstring = false;
        if (arg_classname.equals("java/Lang/String")) {
          isjlstring = true;
        }
        else if (null != idx) {
          ClassDetails cd = (ClassDetails) theClasses.get(idx.intValue());

          // Superclass fields are expanded unless the superclass is java/lang/Object or there is
          // no superclass address.
          if ((0L != cd.superAddress) && (false == cd.superName.equals("java/lang/Object"))) {
            bHasSuper = true;
            superClassname = cd.superName;
          }
        }
        else {
          nReturnCode = 0;
        }      // end of there is a null cd

        // An unknown class name leaves nReturnCode at 0 and falls to the array handling below.
        if (1 == nReturnCode) {

          // now gather the fields we will need
          FieldInfo fi = (FieldInfo) fieldsHashByName.get(arg_classname);
          // The first request for a class collects its fields through showFields into a throw-away
          // vector, which fills the FieldInfo cache keyed by the exact name.
          if (null == fi) {        // haven't seen before
            idx = (Integer) classHashByName.get(arg_classname.toUpperCase());

            if (null != idx) {
              ClassDetails cd = (ClassDetails) theClasses.get(idx.intValue());
              DvClassCommands.showFields(cd, theResults, true, theDump);
              fi = (FieldInfo) fieldsHashByName.get(arg_classname);
            }
          }

          // A class whose fields could not be collected keeps nReturnCode 0, and the result ends
          // with badString.
          if (null == fi) {
            nReturnCode = 0;
          }
          else {  // we've got some fields !!

            theDump.getArchitecture();
            int nFieldCount = fi.name.size();

            try {

              // Field offsets are relative to the object's obj area, so the instance address is
              // first moved to that field.
              long LocAddr = (long) DvUtils.getFieldAddress(addr, new String[] {"Hjava_lang_Object", "obj"}, space);
              int i;
              for (i = 0; i < nFieldCount; i++) {

                String iSig = (String) fi.signature.get(i);
                long iOffset = ((Long) fi.offset.get(i)).longValue();
                String iName = (String) fi.name.get(i);

                // Each line starts with the offset and the field name, such as "(12) count".
                String s3 = s + "\n(" + iOffset + ") " + iName;

                // Names longer than seven characters get one tab and shorter ones two, to keep the
                // value column roughly aligned.
                if (iName.length() > 7) { // extend for scrunched output possibilities
                  s3 = s3 + "\t";
                }
                else {
                  s3 = s3 + "\t\t";
                }

                // Offset 12 from an obj area at 0x2008 reads the value at 0x2014.
                long addr3 = LocAddr + iOffset;
                s = s3 + fieldValue(addr3, iSig, space, false);
              } // end for () {
              // The recursion moves up one superclass per call and stops at java/lang/Object or at
              // a class without a superclass address.
              if (true == bHasSuper) {
                s1 = getInstanceValues(addr, superClassname, theDump, theOutput);
                if ((null != s1) && (false == s1.equals(""))) {
                  s1 = s + "\n    ===== Super Class expansion for: " + superClassname + s1;
                  s = s1;
                }
              }
            } // end of the try
            catch (DvAddressException e) {
              s = " DvAddressException in DvClassCommands:getInstanceValues";
            } // end of DvAddressException
          } // end of ! null == fi
        } // end of nReturnCode is 1
        else { // we have to figure out what is wrong with our attempt at retrieval and try to deal with ...

          String actualClass = null;

          // Array objects arrive with names such as "array int", which are mapped back to the
          // signatures that interpretValue understands.
          if (arg_classname.startsWith("array ")) { // this is what we are expecting here

            long theAddr = 0;
            int elementCnt = -1;

            if (arg_classname.equals("array char")) actualClass = "[C";
            else if (arg_classname.equals("array int")) actualClass = "[I";
            else if (arg_classname.equals("array boolean")) actualClass = "[Z";
            else if (arg_classname.equals("array long")) actualClass = "[J";
            else if (arg_classname.equals("array objects")) actualClass = "[L";
            else if (arg_classname.equals("array byte")) actualClass = "[B";
            else if (arg_classname.equals("array short")) actualClass = "[S";
            else if (arg_classname.equals("array double")) actualClass = "[D";
            else if (arg_classname.equals("array float")) actualClass = "[F";

            try {

              // The element count is read from the word at the methods field of the object header.
              DvAddress bAddr =
                space.createAddress(DvUtils.getFieldAddress(addr, new String[] {"Hjava_lang_Object", "methods"}, space));

              elementCnt = space.readInt(bAddr);

              // Known element types are expanded from the object address itself (fieldIsAddress
              // true); other types report only the count read above.
              if (null != actualClass) s = s + "\n\t <<" + interpretValue(actualClass, addr, space, true) + ">>";
              else
                s =
                  " No array expansion available" + "\nArray Size:" + elementCnt +
                  "\n";
            } // end of Exception in Array processing.
            catch (DvAddressException f) {
              s = "  !!!exception in array processing in getInstanceValues";
            }
          } // end of is in array of something
          // After the array branch the result is treated as valid, even when the name did not
          // start with "array ".
          nReturnCode = 1;
        } // end of nReturnCode is NOT 1


      } // end of it was a valid object/class/array at learst!!
      else {

        // Class handles have no instance fields to show.
        s = " No instance values: ClassClass rather than instance of class";
        nReturnCode = 1;
      }
    } // end of we have some classes !
    else {

      theOutput.add("\n !!! After displayCS there are still no classes available !!!\n");
    }
    DvUtils.writetoTrace(" Exit: getInstanceValues");

    // badString is appended only when nReturnCode stayed 0, so partial results remain visible in
    // front of it.
    if (1 == nReturnCode) return (s);
    else return (s + badString);


  } // end of getInstanceValues(long, String, DvDump, Vector)

  //------------------------------------------------------------------------------------
  private static String interpretValue(String sigstr, long address, DvAddressSpace space, boolean fieldIsAddress) {

    String returnedString = null;
    int nStatus = 0;
    char secondChar;

    // Only array signatures are expanded; anything else falls through to the "Unable to interpret
    // field" text.
    if (sigstr.startsWith("[")) { // we have arrays of objects or things
      secondChar = sigstr.charAt(1);
      int count = 0;

      DvAddress pAddr = null;
      boolean is64 = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
      try {                  // we have some layers here to extract something meaningful from

        // With fieldIsAddress false, address is a field holding the array pointer; with true, it
        // is the array object itself.
        if (false == fieldIsAddress) pAddr = (DvAddress) space.readPointer(space.createAddress(address));
        else pAddr = space.createAddress(address);
        // A zero pointer leaves count at 0, which the cases below report as an empty array or
        // string.
        if ((null == pAddr) || (0L == pAddr.getAddressAsLong())) { //array of int = 0x1c
          if (null == pAddr)
            return (" !!! Unavailable memory " + Long.toHexString(address));
        }
        else {
          // The length is read as a long on 64-bit dumps and as an int otherwise, then truncated
          // to int.
          if (true == is64) {
            count = (int) (space.readLong(pAddr));
          }
          else {
            count = space.readInt(pAddr);
          }
        }

      } // end of the try near start of interpreting value

        catch( DvAddressException d ) {

          // A failed read only writes to the trace; count stays 0, so the switch below reports an
          // empty array.
          DvUtils.trace(" !!! "+Long.toHexString(address),0,true);
        }

      try {              // we have 2 layers here to extract something meaningful from

        // Each case below skips the array header (16 bytes on 64-bit, 8 on 32-bit) before reading
        // elements.
        switch (secondChar) {
          case 'C':
            /*
             * chars are read as 2-byte values
             */
            int pairedChars = count;
            // Up to 91 chars are shown in full; longer arrays show their first 80, so a count of
            // 100 shows 80 and reports 20 not displayed.
            if (count > 91) pairedChars = 80;  // sanity check: only show 80 values
            if (count > 0) {
              char arrayFragment[] = new char[pairedChars];

              if (true == is64) {
                pAddr.offsetBy(16L);
              }
              else {
                pAddr.offsetBy(8L);           // skip the array header
              }
              // get the data from the storage
              for (int i = 0; i < pairedChars; i++) {
                // Each char is taken from a 2-byte read, and the address then advances by 2.
                arrayFragment[i] = (char) (space.readShort(pAddr));
                pAddr.offsetBy(2L);
              }
              returnedString = (new String(arrayFragment));
              // The remaining count is computed from 80, the number actually shown.
              if (count > 91) returnedString = returnedString + " (" + (count - 80) + " bytes not displayed.)";

            } else returnedString = "... Null String (length 0) ...";
            break;
          case 'B':
            // Byte arrays list at most ten values in hex, two characters per byte taken from
            // DvUtils.byteToHex.
            if (count > 0) {

              returnedString = "  Array Size:" + count + " \n" + "\t{";
              char limit = 10;
              if (true == is64) {
                pAddr.offsetBy(16L);
              }
              else {
                pAddr.offsetBy(8L);           // skip the array header
              }

              int arrayCount;
              for (arrayCount = 0; (arrayCount < count) && (arrayCount < limit);
                     arrayCount++, pAddr.offsetBy(1L)) {
                // Negative bytes are moved to 0..255 so they can index the hex table.
                int arrayValue = space.readByte(pAddr);
                if (arrayValue < 0) {
                  arrayValue += 256;
                }
                // Each byte value v takes the two characters at positions 2v and 2v+1 of the
                // table.
                returnedString += DvUtils.byteToHex.substring(2 * arrayValue, (2 * arrayValue) + 2);
                if ((limit - 1 != arrayCount) && (arrayCount != (count - 1))) returnedString += ",";
              }

              // For 25 bytes the list shows 10 values, then ", ........" and "15 values not
              // shown"; at 10 or fewer it closes with "}".
              if (count <= limit) {
                returnedString = returnedString + "}";
              }
              else {
                returnedString = returnedString + ", ........";
              }

              if (count > limit) {
                returnedString = returnedString + "\n\t" + (count - limit) + " values not shown";
              }
            } else returnedString = "... Null Array (length 0) ...";

            break;
          case 'F':
          case 'D':
          case 'I':
          case 'J':
          case 'S':
            // Numeric arrays are read element by element for at most ten elements.
            if (count > 0) {

              returnedString = "  Array Size:" + count + " \n" + "\t{";
              if (true == is64) {
                pAddr.offsetBy(16L);
              }
              else {
                pAddr.offsetBy(8L);           // skip the array header
              }

              char limit = 10;

              int arrayCount;
              // The element stride depends on type: 4 bytes for I and F, 8 for J and D, and 2 for S.
              for (arrayCount = 0; (arrayCount < count) && (arrayCount < 10); arrayCount++) {
                // Only one of these tests matches the element type, so each pass reads one element
                // and advances by that type's size.
                if ('I' == secondChar) {
                  returnedString += space.readInt(pAddr);
                  pAddr.offsetBy(4L);
                }
                if (('J' == secondChar) || ('D' == secondChar) || ('F' == secondChar)) {
                  if ('J' == secondChar) {
                    returnedString += space.readLong(pAddr);
                  }
                  if ('D' == secondChar) {
                    limit = 4;
                    returnedString += Double.longBitsToDouble(space.readLong(pAddr));
                  }
                  if ('F' == secondChar) {
                    limit = 4;
                    returnedString += Float.intBitsToFloat(space.readInt(pAddr));
                  }

                  // Floats advance by 4 bytes; longs and doubles by 8.
                  pAddr.offsetBy(('F' == secondChar) ? 4L : 8L);
                }
                if ('S' == secondChar) {
                  returnedString += space.readShort(pAddr);
                  pAddr.offsetBy(2L);
                }

                // No comma after the last element shown or after the final array element.
                if ((limit - 1 != arrayCount) && (arrayCount != (count - 1))) returnedString += ",";
              }

              if (count <= limit) {
                returnedString = returnedString + "}";
              }
              else {
                returnedString = returnedString + ", ........";
              }

              if (count > limit) {
                returnedString = returnedString + "\n\t" + (count - limit) + " values not shown";
              }
            } else returnedString = "... Null Array (length 0) ...";
            break;
          default:
            // Object and nested arrays are not walked; only their length is reported.
            returnedString = " Array Size:" + count;          // so the count is all we have to go on !!!
            nStatus = 1;
            break;
        }
      } // end of the try near start of interpreting value
        catch (DvAddressException e) {
          return (
            "\n !!!!! DvAddressException in DvClassCommands:interpretValue sig:" + sigstr + "  where:" +
            Long.toHexString(address) + "  !!!!!\n");
        }

      // Every array signature that got this far counts as interpreted, even when the text only
      // reports a count.
      nStatus = 1;
    }

    // Reached for signatures that do not start with '['.
    if (0 == nStatus) returnedString =
                        "Unable to interpret field (sig=" + sigstr + ", where=" + address + ")";  // default return

    return (returnedString);
  } // end of private String interpretValue(String sigstr, long address, DvAddressSpace space)

  //------------------------------------------------------------------------
  static class FieldInfo {

    /**
     * The five vectors are parallel: entry i of name, signature, offset and access describe the
     * same field, in the order showFields met them.
     */
    public Vector name;
    public Vector signature;
    public Vector offset;
    public Vector access;
    /**
     * A separate list that holds only the offsets of reference fields (signatures starting with
     * '[' or 'L'), as ints.
     */
    public Vector referenceOffsets;   // offsets of [ & L
    public FieldInfo() {

      name = new Vector();
      signature = new Vector();
      offset = new Vector();
      access = new Vector();
      referenceOffsets = new Vector();
    } // end of FieldInfo()

    /**
     * Appends one field to all four parallel lists, and to referenceOffsets when it is a
     * reference.
     */
    public void addField(String n, String s, long o, short a) {

      name.add(n);
      signature.add(s);
      // Field offsets are assumed to fit in an int when they are kept as reference offsets.
      if (s.startsWith("[") || s.startsWith("L")) {
        referenceOffsets.add(new Integer((int) o));
      }
      offset.add(new Long(o));
      access.add(new Short(a));
    } // end of addField(String, String, long, short)

    /**
     * Lists the count followed by name, signature, offset and access for every field.
     */
    public String toString() {

      String s = "";
      int size = name.size();

      s = s + "Field count = " + size;
      for (int i = 0; i < size; i++) {
        s = s + "\n name: " + (String) name.get(i);
        s = s + "\n signature: " + (String) signature.get(i);
        s = s + "\n offset: " + (Long) offset.get(i);
        s = s + "\n access: " + (Short) access.get(i);
      } // end of for (int i=  0; i < nFieldCount; i++ ) {

      return (s);

    } // end of toString()
  } // end of class FieldInfo {

  //-----------------------------------------------------------
  private static boolean clazzCheck(int index, DvAddress addr, long ClassAddress, DvAddressSpace space,
                                    boolean is64Bit) {

    // Compares the first pointer-sized word of a method or field block with the owning class
    // address; a read failure counts as a mismatch.
    boolean bConsistentResp = true;

    try {
      // 8 bytes are read on 64-bit dumps and 4 bytes otherwise, and the 4-byte value is widened to
      // long before the comparison.
      if (true == is64Bit) {
        long ca = space.readLong(addr);
        if (ClassAddress != ca) bConsistentResp = false;
      }
      else {
        // The int is widened with its sign before the comparison with the long class address.
        int ca = space.readInt(addr);
        if (ClassAddress != (long) ca) bConsistentResp = false;
      }
    }
    catch (DvAddressException e) {
      String s = "\n !!!!!!!!!!!!!!!!!!!!!!\n" + " Method Block entry #" + (index + 1) + "\n" +
                 " produced DvAddressException" + Long.toHexString(ClassAddress) + "\n" + " Address: " + "\n" +
                 " !!!!!!!!!!!!!!!!!!!!!!";

      DvUtils.writetoTrace(s);
      bConsistentResp = false;
    } // end of DvAddressException

    return (bConsistentResp);

  } // end of clazzCheck(int, DvAddress, long, DvAddressSpace, boolean)

  //------------------------------------------------------------------------------
  private Vector setupFiltersVector(String inStr) {

    Vector v = new Vector();
    StringTokenizer st = new StringTokenizer(inStr, ",");
    while (st.hasMoreTokens()) {
      String tokn = st.nextToken().trim();
      // A leading or trailing '*', or a leading '!', counts as a pattern.
      if ((tokn.startsWith("*")) || (tokn.endsWith("*")) || (tokn.startsWith("!"))) bWildCards = true;
      DvUtils.writetoTrace("... adding Filter:" + tokn);

      v.add(tokn);
    } // end of want to process tokenisation

    return (v);

  } // end of private Vector setupFiltersVector(String inStr)

  //-------------------------------------------------------------------------------
  private int processSharedClass(long current_position, DvAddressSpace space, DvDump theDump, long delta, int shared_id, Vector theOutput) {

    // Walks a chain of shared classes through the mirror table, starting at slot shared_id. It
    // stores each class with its mirror, and returns how many were stored.
    DvUtils.writetoTrace("Entry: DvClassCommands.processSharedClass ");
    int nCount = 0;
    
    boolean isOK;
    // initial values for the addresses involved...
    int dvAddressSpacePtrSize = space.pointerSize();
    String strCSADDR;
    long baseAddress = delta;
    long next = shared_id;
    DvAddress addr;
    long tablePosition = 0L;
    
    // get hex location of CLASSMIRRORS table from the hint (each JVM could be different...)
    long JVM = 0L;
    DvThread myThread = (DvThread) DvUtils.getAPT(DvConsole.theDump, "T");
    long thread_id = Long.parseLong(myThread.id(), 16);
    JVM = DvUtils.jvmFromThreadId(thread_id);

    // The CLASSMIRRORS hint is read once per load and kept in the static field until reset().
    if (0 == DvClassCommands.mirrorTable) {
      strCSADDR = DvUtils.getJVMHint(JVM, "CLASSMIRRORS");
      if (null != strCSADDR) {
        DvClassCommands.mirrorTable = DvUtils.hexToLong(strCSADDR);
      }
    }

    if (0 != DvClassCommands.mirrorTable) { // have CLASSMIRRORS to work with
        // set up all we need here...
        String fldObj[] = new String[2];
        fldObj[0] = "Hjava_lang_Class";
        fldObj[1] = "obj";
        String fldSelf[] = new String[2];
        fldSelf[0] = "MirroredClassData";
        fldSelf[1] = "self";
        String fldMemTable[] = new String[2];
        fldMemTable[0] = "MirroredClassData";
        fldMemTable[1] = "memory_table";
        String fldShared[] = new String[2];
        fldShared[0] = "Classjava_lang_Class";
        fldShared[1] = "shared_class_id";

        // use the hint as our base address
        next = DvClassCommands.mirrorTable + (dvAddressSpacePtrSize * shared_id);

        // bLooping is the exit flag: it turns true at a zero slot, a zero next link, a zero next
        // id, a class that was not stored, or a read error.
        boolean bLooping = false;
        while (false == bLooping) { // work through list of entries
          
          long self = 0L;
          long thisObj = 0L;
          long thatObj = 0L;
          try {
            
            // find the true MirrorTable slot we should be interested in
            long tableEntry = DvUtils.getPtrFromPtr(theDump, space, next);

            // An empty slot ends the walk.
            if (0L != tableEntry) { // we may need to continue
              
              // get self value (which we will offset to get the address we need
              thisObj = DvUtils.getFieldAddress(tableEntry, fldObj, space);
              // self holds a pointer to the class handle that this mirror stands for; memory_table
              // links to the next entry of the chain.
              self = DvUtils.getFieldAddress(thisObj, fldSelf, space);
              long memTable = DvUtils.getFieldAddress(thisObj, fldMemTable, space);

              // now use the found self value
              thatObj = DvUtils.getPtrFromPtr(theDump, space, self);
              // A zero self pointer is passed on to storeClass unchanged.
              if (0L != thatObj) {
                thatObj = DvUtils.getFieldAddress(thatObj, fldObj, space);
              }
                
              // The class is counted only when storeClass stored it. storeClass adds its own
              // message otherwise.
              isOK = storeClass(thatObj, space, theDump, baseAddress, theOutput, thisObj);
              if (true == isOK) {
                nCount++;
                totalClassesCount++;
              }
              else bLooping = true;   // a class not stored (met before, or unreadable) ends the walk

              // we can use the memory table address if we got this far.
              long nextEntry = DvUtils.getPtrFromPtr(theDump, space, memTable);     // next table entry

              // The next handle's shared_class_id selects the next slot; a zero id means the chain
              // has ended.
              if (0L != nextEntry) {    // need to see if we have more work to do
                
                nextEntry = DvUtils.getFieldAddress(nextEntry, fldObj, space);
                tablePosition = 0L;  // default
                if (0L != nextEntry) { // element ID of next slot in table
                  addr = space.createAddress(DvUtils.getFieldAddress(nextEntry, fldShared, space));
                  // The id is read as an int and becomes the index of the next table slot.
                  tablePosition = space.readInt(addr);
                }

                // recalculate next pointer for next shared routine here!!!
                if (0 != tablePosition) {
                  
                  // With 4-byte pointers and id 7 the next slot is mirrorTable + 28.
                  next = DvClassCommands.mirrorTable + (dvAddressSpacePtrSize * tablePosition);
                }
                else bLooping = true;                // set flag to leave while loop
              } // end of do we have any more work to do?
              else {
                bLooping = true;  // have no more to process!
              }
            }
            else { bLooping = true;  } // no class in table?
          } // end of the try

            catch( DvAddressException d ) {

              // Any read error stops this chain; classes stored before it remain in the table.
              DvUtils.trace(" Shared classes addressing exception: \n" +
                            "  current_position=0x" +Long.toHexString(next) + "\n" +
                            "  thisObj=0x" +Long.toHexString(thisObj) + "\n" +
                            "  selfAddress=0x" +Long.toHexString(self) +  "\n" +
                            " processSharedClass abandoned!!!!",
                            0,true);
                bLooping = true;  // abandon processing on error
            }
        } // end of steping through the possible SharedClasses entries
    } // end of if (0 != DvClassCommands.mirrorTable) { // have CLASSMIRRORS to work with

    else {

      DvUtils.trace(" !!!!processSharedClass: CLASSMIRRORS hint was not found!!!!", 0, true);
    }

    DvUtils.writetoTrace("Exit: DvClassCommands.processSharedClass (" + nCount + ")");
    return (nCount);
  } // end of private int processSharedClass()

  //-------------------------------------------------------------------------------

  boolean storeClass(long current_position, DvAddressSpace space, DvDump theDump, long delta, Vector theOutput, long mirror_obj) {

    // Reads one class body at current_position and appends a ClassDetails to the table. It returns
    // false if the class was already stored at the same address or if a read failed, and true
    // otherwise.
    boolean isOK = true;

    try { // trap whatever can go wrong in one place

      String struct; // mem structure to format in/over
      String fldPath[] = new String[2];

      // current_position is the obj body of a class handle; every field below is located relative
      // to it.
      struct = "Classjava_lang_Class";
      fldPath[0] = struct;
      fldPath[1] = "name";
      // Holds the address of the name field; the name pointer itself is read later.
      long next = DvUtils.getFieldAddress(current_position, fldPath, space);

      // do this only if slot requested is valid!
      long mirror = DvUtils.getFieldAddress(current_position, new String[] {"MirroredClassData", "memory_table"}, space);

      long static_values;
      // Shared classes take their static values pointer from the mirror object rather than from
      // their own body.
      if (0L == mirror_obj) {
        static_values = DvUtils.getPtrFromPtr(theDump, space,
                                              DvUtils.getFieldAddress(current_position, new String[] {"MirroredClassData", "static_variable_values"}, space));
      }
      else {
        static_values = DvUtils.getPtrFromPtr(theDump, space,
                                              DvUtils.getFieldAddress(mirror_obj, new String[] {"MirroredClassData", "static_variable_values"}, space));
      }

      /*
       * find scratch space for other values
       */
      long major_version = DvUtils.getFieldAddress(current_position,
                                                   new String[] {"Classjava_lang_Class", "major_version"}, space);

      // methods and fields are read as pointers to the first block of each array, used later by
      // the show methods.
      long methods = DvUtils.getPtrFromPtr(theDump, space, DvUtils.getFieldAddress(current_position,
                                                                                   new String[] {"Classjava_lang_Class", "methods"}, space));

      long fields = DvUtils.getPtrFromPtr(theDump, space, DvUtils.getFieldAddress(current_position,
                                                                                  new String[] {"Classjava_lang_Class", "fields"}, space));

      /*
       * methods_count & fields_count is short
       */
      short methods_count = space.readShort(space.createAddress(DvUtils.getFieldAddress(current_position,
                                                                                        new String[] {"Classjava_lang_Class", "methods_count"}, space)));
      short fields_count = space.readShort(space.createAddress(DvUtils.getFieldAddress(current_position,
                                                                                      new String[] {"Classjava_lang_Class", "fields_count"}, space)));

      short instance_size = space.readShort(space.createAddress(DvUtils.getFieldAddress(current_position,
                                                                                       new String[] {"Classjava_lang_Class", "instance_size"}, space)));

      short static_variable_count = space.readShort(space.createAddress(DvUtils
                                                                        .getFieldAddress(current_position,
                                                                                         new String[] {"Classjava_lang_Class",
                                                                                                       "static_variable_count"},
                                                                                         space
      )));

      // Four version bytes are read: major version at offset 0 and minor at offset 2, decoded in
      // the dump's byte order.
      byte version[] = space.readBytes(space.createAddress(major_version), 4);
      // The name pointer is read from the name field address found at the start.
      long pname = DvUtils.getPtrFromPtr(theDump, space, next);
      // an unreadable name is reported rather than aborting the class

      String className;
      // An unreadable name produces a placeholder that includes its address, so the class is still
      // stored.
      try {
        byte bytearray[] = space.readBytes(space.createAddress(pname), 256);
        if (bytearray != null) className = DvUtils.getStringFromBytes(bytearray);
        else className = " --- unknown --- @ 0x" + Long.toHexString(pname);
      }
      catch (DvAddressException e) {
        className = " --- unknown --- @ 0x" + Long.toHexString(pname);
      }

      long superAddress;
      // A zero superclass pointer leaves superName as " --- none ---".
      superAddress = space.readPointer(space.createAddress(DvUtils.getFieldAddress(current_position,
                                                                                   new String[] {"Classjava_lang_Class", "superclass"}, space
      ))).getAddressAsLong();
      String superName = " --- none ---";
      // The superclass name comes from the class's own super_name field, not from the superclass
      // record.
      if (0L != superAddress) {
        pname =
          DvUtils.getPtrFromPtr(theDump, space, DvUtils.getFieldAddress(current_position,
                                                                        new String[] {"Classjava_lang_Class", "super_name"}, space));
        try {
          byte bytearray[] = space.readBytes(space.createAddress(pname), 256);
          superName = DvUtils.getStringFromBytes(bytearray);
        }
        catch (DvAddressException e) {
          superName = " --- unknown --- @ 0x" + Long.toHexString(pname);
        }
      }

      struct = "MirroredClassData";
      fldPath[0] = struct;
      fldPath[1] = "loader";
      // Loader state decides whether showStatics formats static values.
      long loader = DvUtils.getFieldAddress(current_position, fldPath, space);

      // we need to know if the loader is initialised or not.
      boolean loaderInitialized = false;
      long loader2;
      try {
        // A class with no loader (null pointer) counts as initialised.
        loader2 = space.readPointer(space.createAddress(loader)).getAddressAsLong();

        // Zero here means no loader; otherwise the loader's initialized flag is consulted.
        if (0L == loader2) {  // no loader for this one

          loaderInitialized = true;
        }
        else {                    // we have a loader address to work with !!!

          // When the ClassLoader type is not defined, loaderInitialized stays false for classes
          // that have a loader.
          if (null != CType.find("Classjava_lang_ClassLoader")) {
            // loader2 points at a loader handle; adding delta reaches its body, where the
            // initialized field is read.
            int initialized =
              space.readInt(space.createAddress(DvUtils.formatAddrAsType(space, space.createAddress(loader2 + delta),
                                                                        "Classjava_lang_ClassLoader").getField("initialized").getAddr(
              )));
            if (0 != initialized) {
              loaderInitialized = true;
            }
          }
        }
      }
      catch (DvAddressException e) {
        // A loader that cannot be read is treated as initialised, so statics are still attempted.
        loaderInitialized = true;
      }

      // bytesToShort is given the dump architecture so the byte order matches the dump.
      short major_version_no = DvUtils.bytesToShort(version, 0, theDump.getArchitecture());
      short minor_version_no = DvUtils.bytesToShort(version, 2, theDump.getArchitecture());

      boolean bVerify = false;
      // Converts the body address back to the handle address; with delta 8, a body at 0x1008 is
      // recorded as 0x1000.
      current_position -= delta;                   // figure out where it will be for output...
      // An address already in the index means the list has looped back; the class is not added,
      // and false is returned so that the caller stops walking.
      if (totalClassesCount > 0) {
        Integer iPos = (Integer) classHashByAddr.get(new Long(current_position));
        if (iPos != null) {
          ClassDetails cd = (ClassDetails) theClasses.get(iPos.intValue());
          if (current_position == cd.address) {
            theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            theOutput.add(" !!! Circularity detected creating class table !!!");
            theOutput.add(" !!!  Class " + cd.name + " #" + iPos.intValue() + " has matching address to proposed #" +
                          totalClassesCount + 1);
            theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            bVerify = true;
            isOK = false;
          }
        }
      }

      // The new entry's index equals totalClassesCount, which callers increment only after a true
      // result, keeping both hashtables in step with theClasses.
      if (false == bVerify) {
        ClassDetails cd = new ClassDetails();

        cd.name = className;
        cd.superName = superName;
        cd.superAddress = superAddress;
        cd.address = current_position;  // adjust for residing in dump!!!
        cd.major_version = major_version_no;
        cd.minor_version = minor_version_no;
        cd.methods = methods;
        cd.fields = fields;
        cd.methods_count = methods_count;
        cd.fields_count = fields_count;
        cd.loaderInitd = loaderInitialized;
        cd.instance_size = instance_size;
        cd.static_variable_count = static_variable_count;
        cd.static_variable_values = static_values;
        // mirror_obj is the mirror's obj body passed in by processSharedClass; showClass uses a
        // non-zero value to mark the class as shared.
        if (0L == mirror_obj) {
          cd.mirror_obj = 0L;       // *** careful: mirror_obj is not mirror!!!! ***
        }
        else {
          cd.mirror_obj = mirror_obj;       // *** careful: mirror_obj is not mirror!!!! ***
        }

        theClasses.add(cd);

        if (className.equals("java/lang/String"))
          javaLangString = cd;    // quick access to definition of java/lang/String
        // Both indexes point at the position just appended, so lookups by address and by name
        // reach the same record.
        classHashByAddr.put(new Long(current_position), new Integer(totalClassesCount));
        classHashByName.put(cd.name.toUpperCase(), new Integer(totalClassesCount));
      }
    } // end of try to trap add iff...

      catch( DvAddressException e ) {

           theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
           theOutput.add(" !!! DvAddressException whilst accessing class");
           theOutput.add(" !!! data from file:\n" + e.getMessage());
           theOutput.add(" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
           isOK = false;
      }

    return(isOK );

  }

  //---------------------------------------------------------------------
  public Vector guiMenus() {

    // One "Classes" menu with a single item for the class summary tree.
    Vector menu = new Vector();

    menu.add(new DvMenu("Classes", KeyEvent.VK_C, false));
    // The item carries the method names displayClassSummary and csDoubleClick together with this
    // class's name in thisName.
    menu.add(new DvMenuItem("Classes", "Class Summary (tree)", -1, null, false, "displayClassSummary", thisName, null, "csDoubleClick", null, null, true));

    return(menu);
  } // end of guiMenus()

  //---------------------------------------------------------------------------
  public static void csDoubleClick(JInternalFrame theIF, MouseEvent e) {

    String pathName = "";

    DvUtils.writetoTrace("DvClassCommands:csDoubleClick entry");
    Object eObj = e.getSource();
    // Only events whose source is a JTree are handled; anything else is traced and ignored.
    if (eObj instanceof javax.swing.JTree) {

      int x = e.getX();
      int y = e.getY();

      // The row nearest to the click is used, so a click beside a row still selects it; -1 only
      // arises when the tree has no rows.
      int selRow = ((JTree) eObj).getClosestRowForLocation(x, y);
      if (-1 != selRow) {                        // we got a valid postion to use

        // isCollapsed is true for leaves, which are never expanded, and also for closed package
        // nodes.
        boolean bLEAF = ((JTree) eObj).isCollapsed(selRow);
        if (true == bLEAF) {        // we have found a END NODE

          // The name comes from the current selection rather than from the row under the pointer.
          pathName = ((JTree) eObj).getLastSelectedPathComponent().toString();
          // The details frame is titled with the selected name plus " details".
          JInternalFrame iframe = (JInternalFrame) Dumpviewer.theIFM.createNewFrame((pathName + " details"),
                                                                                    Dumpviewer.theIFM.getDefaultProperties(),
                                                                                    6);
          Dumpviewer.addIFrameToDesktop(iframe, 400, 420, 250, 150);
          // The details view gets the console and the current instance, so it works against the
          // cached class table.
          new DvClassDetailsDisplay(iframe, Dumpviewer.dvConsole, pathName, that);
        } // end of found a leaf node path
      } // end of we have a valid position
      else {
        System.out.println(" getClosestRowForLocation returned -1");
      }
    } //end of this was the event correct JTree
    else {

      DvUtils.writetoTrace(" .... event not associated with our JTree !!! ");
    }
    DvUtils.writetoTrace("DvClassCommands:csDoubleClick exit");

  } // end of doublehandler(Event)

  //--------------------------------------------------------------------------
  public static void displayClassSummary(String actionCommand) {

    DvUtils.writetoTrace("displayClassSummary (gui) entry");
    // Creates and places the summary frame right away; its tree is added only after the worker
    // finishes.
    classSummaryJif = Dumpviewer.getInternalFrame("Class Summary",
                                                  DvUtils.getTheIFM().getDefaultProperties(),
                                                  6,
                                                  actionCommand);

    Dumpviewer.addIFrameToDesktop(classSummaryJif, 325, 470, 300, 75);

    // construct runs off the event thread and builds the tree into the static classTree; finished
    // runs on the event thread and places it in the frame.
    final SwingWorker worker = new SwingWorker() {

      boolean resultFound = false;

      // The return value is unused; the result travels through the static classTree field.
      public Object construct() {

        Object result = null;
        // This loads the class table if needed, which can take time, so it is kept off the event
        // thread.
        classTree = getCSResults();
        if (classTree == null)
                System.out.println("!!!! ClassTree is null!!!!");

        return(result);
      }

      //Runs on the event-dispatching thread.
      public void finished() {

        // Adds the tree and its mouse listener; the listener is what routes double-clicks to
        // csDoubleClick.
        Dumpviewer.theIFM.addContentToFrame(classSummaryJif, classTree);
        Dumpviewer.addMouseListener(classSummaryJif, classTree);
        DvUtils.writetoTrace("Finished in displayClassSummary swing worker");
      }
    };
    DvUtils.writetoTrace("... about to start worker thread ...");
    worker.start();

    DvUtils.writetoTrace("displayClassSummary (gui) entry");
  } // end of displayClassSummary

  //-------------------------------------------------------------------------------
  private static javax.swing.JTree getCSResults() {

    String oneRec = "";
    int nIndex;
    classTree = null;

    DvUtils.writetoTrace("GetCSResults entry");
    Vector resultVector = new Vector(); // need to set up a command string 2 work with...

    // Loads the table if empty, then lists every class through the current instance.
    that.getClasses(resultVector);
	that.displayClasses(resultVector);

    if (resultVector instanceof Vector) {
        Vector nameVector = new Vector();
        // Brief listings add ClassDetails objects alongside header strings; only those objects are
        // kept, as class names.
        for (int i = 0; i < resultVector.size(); i++) {
            Object element = resultVector.get(i);
            if (! (element instanceof String)) {
                if (element instanceof ClassDetails) {
                    nameVector.add(((ClassDetails)element).name);
                }
            }
        }
        int nameLength = nameVector.size();
        String s[] = new String[nameLength];
        // Names are copied into an array so they can be sorted.
        for (int i = 0; i < nameLength; i++) s[i] = (String) nameVector.get(i);
        // Sorting puts names with the same first path segment next to each other, which
        // fillNamesTree relies on to group them.
        Arrays.sort(s);

        classTree = fillNamesTree(s, "Classes");
    }
    else {

      System.out.println("Error for \"dis cls\":");
    }
    // Clears the viewer's saved console output after the listing has been produced.
    Dumpviewer.savedConsoleOutput.clear();

    DvUtils.writetoTrace("GetCSResults exit");
    return(classTree);

  } // end of getCSResults()

  //--------------------------------------------------------------
  private static javax.swing.JTree fillNamesTree(String[] s, String rootName) {

    DvUtils.writetoTrace("fillNamesTree entry: " + rootName);
    DefaultMutableTreeNode top = new DefaultMutableTreeNode(rootName);
    DefaultMutableTreeNode category = top;

    String previous = "";
    int size = s.length;

    // Groups sorted names by their first "/" segment: "java/lang/String", "java/util/Vector" and
    // "sun/misc/Unsafe" give a "java" node with two leaves and a "sun" node with one.
    for (int i = 0; i < size; i++) {
      StringTokenizer st = new StringTokenizer(s[i], "/");
      String firstToken = st.nextToken();
      // Array class names, which start with '[', are left out of the tree.
      if (true != firstToken.startsWith("[")) {
        // A name joins the current group only when its first segment matches the one just seen;
        // otherwise a new group node is opened.
        if (firstToken.equals(previous)) category.add(new DefaultMutableTreeNode(s[i]));
        else {
          category = new DefaultMutableTreeNode(firstToken);
          top.add(category);

          previous = new String(firstToken);
          category.add(new DefaultMutableTreeNode(s[i]));
        }
      } // end of found non-array entry
    } // end of for < size characters

    // The root node carries rootName, and each group node sits directly under it.
    javax.swing.JTree tree = new javax.swing.JTree(top);
    //Create a tree that allows one selection at a time
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // A null icon makes the renderer draw no icon for leaves, open nodes or closed nodes.
    Icon leafIcon = null;

    // A monospaced bold font keeps class names aligned in the tree.
    tree.setFont(new Font("Monospaced", Font.BOLD, 14));

    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    renderer.setLeafIcon(leafIcon);
    renderer.setClosedIcon(leafIcon);
    renderer.setOpenIcon(leafIcon);
    tree.setCellRenderer(renderer);

    DvUtils.writetoTrace("fillNamesTree exit: " + rootName);
    return (tree);
  } // end of fillNamesTree(String[], String)

    //---------------------------------------------------------------------------
    public static String[] classAddressList() {
        // Returns every class handle address in table order as "0x..." strings, loading the table
        // first if it is empty.
        int size = theClasses.size();
        Vector v = new Vector();
        // getClasses writes its diagnostics to this local vector, which is then discarded.
        if (size == 0) {
            that.getClasses(v);
            size = theClasses.size();
        }
        String[] addresslist = new String[size];
        for (int i = 0; i < size; i++) {
            ClassDetails cd = (ClassDetails)theClasses.get(i);
            // Addresses are the handle addresses recorded by storeClass, after the delta
            // adjustment.
            addresslist[i] = "0x" + Long.toHexString(cd.address);
        }
        return addresslist;
    }

	//--------------------------------------------------------------
	public static int[] getClassRefOfsets (String classname, DvDump theDump) {
		// Returns the instance offsets of a class's reference fields, or null when the class is
		// unknown or has no reference fields.
		int[] ofs = null;
		Vector theResults = new Vector();
		int classidx = 0;
		String s = "";
		DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
		FieldInfo fi = null;

		// make sure class summary has been run!
		if (0 == theClasses.size()) {  // need to generate the entire class list
		  // As in getInstanceValues, an empty table triggers a full displayCS run on a temporary
		  // instance, which also replaces the shared instance reference.
		  DvClassCommands tdcc = new DvClassCommands();
		  tdcc.verb = "dis";
		  tdcc.verbModifier = "cls";
		  tdcc.displayCS();
		}
		
		// now gather the fields we will need
		fi = (FieldInfo) fieldsHashByName.get(classname);
		// The field cache uses the exact name, while the class index is searched
		// case-insensitively.
		if (null == fi) {        // haven't seen before
			Integer idx = (Integer) classHashByName.get(classname.toUpperCase());

			if (null != idx) {
			  ClassDetails cd = (ClassDetails) theClasses.get(idx.intValue());
			  // A null output vector makes showFields only collect and cache field data without
			  // formatting anything.
			  fi = DvClassCommands.showFields(cd, null, true, theDump);
			}
		}
				
		if (null != fi) {
		  // Only fields whose signature starts with '[' or 'L' are in this list, in block order.
		  int nReferenceCount = fi.referenceOffsets.size();
		  if (nReferenceCount > 0) { // collect the actual offsets
			ofs = new int[nReferenceCount];
			for (int i = 0; i < nReferenceCount; i++) {
			  ofs[i] = ((Integer) fi.referenceOffsets.get(i)).intValue();
			}
		  } // end of will return 1+ reference offset(s)
		} // end of we have some field information
		
		return(ofs);
	} // end of getClassRefOfsets ({String)
  
} // end of class DvClassCommands
