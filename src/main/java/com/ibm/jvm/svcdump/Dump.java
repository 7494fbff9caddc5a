/*
 * Reads an MVS SVC dump made of fixed 4160-byte blocks, indexes each block by address space id and
 * storage address, and formats threads, stacks, system trace, LE data and JVM heap details into
 * one Document. The constructor either deserializes the AddressSpace index from a ".cache" file
 * beside the dump or builds it with scanFile and writes that cache, then links each space back to
 * this Dump, sorts it and records the root space. main turns command-line options into static
 * flags, builds the Dump, runs one report chosen by a fixed priority with doStuff as the default,
 * and calls flush to close the document. Both doStuff and systrace run processTrace before
 * printing, so trace entries are attached to their spaces first.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.findroots.Graph;
import com.ibm.jvm.findroots.NullHandler;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Row;
import com.ibm.jvm.util.html.Table;
import com.ibm.jvm.zseries.Engine;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Formatter for MVS SVC dumps.
 */
public class Dump extends DvDump {

    /**
     * Handle on the dump opened by the constructor; seek, readInt and readBlock share its file
     * pointer, so a read always happens wherever the last seek or read left it.
     */
    RandomAccessFile raf;
    /**
     * Every address space seen so far, in first-seen order; it starts empty so the loops below
     * work before any scan, and getAddressSpace grows it one entry at a time.
     */
    AddressSpace[] spaces = new AddressSpace[0];
    /**
     * Memo for addressSpaces(): null until its first call, then returned as is, so later changes
     * to spaces are not reflected in it.
     */
    AddressSpace[] validSpaces;

    final static int HEADERSIZE = 64;

    /**
     * Size of blocks within the dump.
     */
    final static int BLOCKSIZE = 4160;
    /**
     * The two magic words accepted at the start of a block; which one a block carries decides,
     * through old, which header word holds the block's storage address.
     */
    final static int DR1 = 0xC4D9F140,
                     DR2 = 0xC4D9F240;
    /**
     * Set by each validBlock call: true after a DR1 block, false after DR2; scanFile reads the
     * storage address from header word 5 when true and word 6 otherwise.
     */
    boolean old;

    /** Be really verbose. */
    public static boolean verbose = false;

    /** Print debug statements. */
    public static boolean debug = false;

    /**
     * Print arguments of function calls in the stack trace.
     */
    static boolean printArgs = false;

    /**
     * Analyze the heap of each JVM.
     */
    static boolean analyzeHeap = false;

    /**
     * Print the alloc cache of each thread.
     */
    static boolean printAllocCache = false;

    /**
     * Decode and print exception objects.
     */
    static boolean printExceptionObject = false;


    /**
     * Should we print a disassembly?
     */
    static boolean disassemble = false;
    /**
     * Start address (parsed as hex) and instruction count given with -dis and handed to the
     * Engine.
     */
    static int disassembleAddress,
               disassembleLength;
    
    /**
     * Should we dump storage?
     */
    static boolean dumpstorage = false;
    /**
     * Start address (hex) and number of 4-byte words from -dump; a length of 0 makes dumpstorage
     * print a string at the address instead of words.
     */
    static int dumpstorageAddress,
               dumpstorageLength;

    /**
     * Should we dump all classes in the heap?
     */
    static boolean dumpclasses = false;

    /**
     * Should we dump information about this particular class?
     */
    static int dumpclass = 0;

    /**
     * Should we dump the system properties?
     */
    static boolean dumpproperties = false;
    
    /**
     * Should we dump information about this mdata.
     */
    static boolean dumpmdata = false;
    /**
     * mdata address parsed as hex from the -dumpmdata argument and passed to Jvm.dumpMdata.
     */
    static int mdata = 0;

    /** Should we print the system trace? */
    static boolean systrace = false;
    
    /**
     * Should we search for Objects with this address?
     */
    static boolean search = false;
    /**
     * Value parsed as hex from -search and passed to searchHeap of every JVM in a Java address
     * space.
     */
    static int searchvalue;

    /** Value given with the -limit option. */
    static int limit = 10;

    static Hashtable table = new Hashtable();
    
    /**
     * Dump name passed to isSupportedSource.
     */
    static String dvDumpName;


    /**
     * Graph supplied by the caller; main and the one-argument constructor each pass a new Graph.
     */
    Graph graph;

    /**
     * Output for every report; main switches it to plain text unless the svcdump.output.html
     * property is true, and flush closes it.
     */
    Document doc = new Document();

  static Hashtable counts = new Hashtable();
    
    static int arrayLength = 0;

  static int arrayCount = 0;

  static int objectCount = 0;

  /**
   * Which register to print in stack traces
   */
  static int reg = -1;
  
  /**
   * Override the caa to use for disassembling.
   */
  static int caa;


  /**
   * Depends on isSupportedSource having stored dvDumpName first; without that the name is null and
   * opening the RandomAccessFile fails.
   */
  public Dump() throws Exception {
        this(dvDumpName, null);
    }

    /**
     * Stores the name for the no-argument constructor, then reports whether the file's first word
     * is one of the two magics; the trace lines show the outcome.
     */
    public static Boolean isSupportedSource(String dvDumpName) {
        DvUtils.writetoTrace(" svcdump:isSupportedSource entry with " + dvDumpName);
        Dump.dvDumpName = dvDumpName;
        Boolean s = new Boolean(validFile(new File(dvDumpName)));
        if (s.booleanValue()) {
            DvUtils.writetoTrace(" Dump recognised as svc dump");
        } else {
            DvUtils.writetoTrace(" Dump not recognised as svc dump");
        }
        DvUtils.writetoTrace(" svcdump:isSupportedSource exit ");
        return (s);
    }
    /**
     * @return DvAddressSpace[] The array of address spaces in the dump.
     */
    public DvAddressSpace[] getAddressSpaces() {
        // Delegates to addressSpaces, so only spaces whose tcbs() is non-null are returned, those
        // with the most TCBs first.
        return addressSpaces();
    }

    public DvAddressSpace getCurrentAddressSpace() {
        throw new Error("unimplemented method");
    }

    /**
     * @return int The architecture of the environment.
     */
    public int getArchitecture() {
        return (5);
    }

    /**
     * @return int The operating system type of the environment.
     */
    public int getSystemType() {
        return (4);
    }

    /**
     * @return int the subsystem type.
     */
    public int getSubSystemType() {
        return (11);
    }

    public int getProcessor() {
        throw new Error("unimplemented method");
    }

    public int getProcessorSubType() {
        throw new Error("unimplemented method");
    }

    public int getCurrentProcessor() {
        throw new Error("unimplemented method");
    }

    public int getProcessorCount() {
        throw new Error("unimplemented method");
    }
    /**
     * Accepts only DR1 or DR2 and, as a side effect, sets old to match; any header decode after
     * this call relies on that flag coming from the most recent block checked.
     */
    boolean validBlock(int magic) {
    if (magic == DR2)
      old = false;
    else if (magic == DR1)
      old = true;
    else
      return(false);
    return(true);
  }

  /**
   * Only the first 4 bytes, read big-endian, are checked; any exception, including EOFException on
   * a file shorter than one word or a missing file, yields false.
   */
  static boolean validFile(File file) {   
      DvUtils.writetoTrace(" svcdump:validFile entry ");

    boolean s= false;
    try {
    
    RandomAccessFile raf = new RandomAccessFile(file, "r");
    int magic = raf.readInt();
    // The handle is closed as soon as the word is read, before any comparison, so no file stays
    // open whatever the outcome.
    raf.close();
    if (magic != DR1 && magic != DR2) {        
      DvUtils.writetoTrace(" magic value 0x" + Integer.toHexString(magic) +" not recognised");
    } 
    else {
        if (magic == DR1) {
         DvUtils.writetoTrace(" magic value 0x" + Integer.toHexString(magic) +" recognised (DR1)");       
        }  else {
            DvUtils.writetoTrace(" magic value 0x" + Integer.toHexString(magic) +" recognised (DR2)");       
        }
            s= true;
    }
       
    } catch (Exception e) {
        DvUtils.writetoTrace(" svcdump:validFile exception caught");
    }
    DvUtils.writetoTrace(" svcdump:validFile exit ");
    return s;
  }

  /**
   * Counts whole blocks only: a 41600-byte file gives 10, and a trailing partial block is not
   * counted.
   */
  static int maxBlocks(File file) {
    return((int)file.length()/BLOCKSIZE);
  }

  /**
   * Walks the file block by block from offset 0, decoding each 28-byte header (word 0 magic, word
   * 3 asid, word 5 or 6 storage address) and recording that address with the block's file offset
   * in the matching AddressSpace. The loop has no exit test: it ends only when readFully or
   * readInt hits end of file and the EOFException is swallowed.
   */
  void scanFile() throws Exception {
    Object bugLocalString = null;
    // 28 bytes is seven big-endian words, enough to reach header word 6.
    byte[] firstPart = new byte[28];
    long pos = 0;
    try {
    while (true) {
      seek(pos);
      raf.readFully(firstPart);
      int magic = getInt(firstPart, 0);
      if (!validBlock(magic)) {
        doc.println("No DR2 found at offset "+hex((int)pos)+" instead found "+hex(magic));
        // Net effect is pos - 1264: a block that does not start where expected is first looked for
        // 1264 bytes earlier. For example, a miss at 8320 retries at 7056.
        pos = pos - BLOCKSIZE + (BLOCKSIZE-1264);
        seek(pos);
        raf.readFully(firstPart);
        magic = getInt(firstPart, 0);
        if (!validBlock(magic)) {
          // If that also misses, pos moves back a further 2896 and forward 4, landing one word
          // past the previous block start (7056 becomes 4164 in the example), then steps one word
          // at a time until a magic is found.
          pos = pos - (BLOCKSIZE-1264);
          pos = pos+4;
          seek(pos);
          // Each readInt advances the file pointer by exactly 4, in step with pos, so pos always
          // holds the offset of the word just read; the matching validBlock call also sets old for
          // the block found.
          while (!validBlock(readInt()))
            pos = pos + 4;
          seek(pos);
          raf.readFully(firstPart);
        }
      }
      int asid = getInt(firstPart, 3);
      // The word index depends on old, set by the last validBlock call, so a resynchronized block
      // uses the layout of its own magic.
      int address = getInt(firstPart, old ? 5 : 6);
      AddressSpace space = getAddressSpace(asid);
      space.add(address, (int)pos);
      // The next block is assumed to start exactly one BLOCKSIZE later; any gap is handled by the
      // resync above.
      pos += BLOCKSIZE;
    }
    }
    catch (EOFException e) {}
  }


  public Dump(String filename, Graph graph) throws Exception {
    this.graph = graph;
    // Opened before the cache is tried, because storage reads go through this handle whether the
    // index is cached or scanned.
    raf = new RandomAccessFile(filename, "r");
    /**
     * If we have written out the AddressSpace objects then read them now
     * otherwise scan the file for them. 
     */
    try {     
      // The cache is found by file name alone; nothing here compares it with the dump's contents.
      FileInputStream fis = new FileInputStream(filename + ".cache");
      // resolveClass lets through only names accepted by isCacheClass and resolveProxyClass
      // rejects every proxy, so an InvalidClassException reaches the catch below and a fresh scan
      // follows.
      ObjectInputStream ois = new ObjectInputStream(fis) {
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!isCacheClass(desc.getName()))
            throw new InvalidClassException(desc.getName(), "unexpected class in cache");
          return super.resolveClass(desc);
        }
        protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
          throw new InvalidClassException("proxy", "unexpected class in cache");
        }
      };
      spaces = (AddressSpace[]) ois.readObject();
      ois.close();
    } catch (Exception e) {
      FileOutputStream fos = new FileOutputStream(filename + ".cache");
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      scanFile();
      oos.writeObject(spaces);
      oos.close();
    }

    Object bugLocalString = null;
    if (debug) doc.println("finished scanning dump");

    // Each space is given its back-reference to this Dump and sorted here, for cached and freshly
    // scanned spaces alike, before the next loop reads any storage from them.
    for (int i=0; i<spaces.length; i++) {
      spaces[i].dump = this;
      spaces[i].sort();
    }
    for (int i=0; i<spaces.length; i++) {
      AddressSpace space = spaces[i];
      try {
        // Reads the word at 0x224, then the word at that value plus 0x6c; only for the space with
        // id 1 is the result stored in the static AddressSpace.ascbasxb and that space made
        // AddressSpace.root. Being static, these reflect the last Dump constructed.
        int ascb = space.readInt(0x224);
        try {
          int asxb = space.readInt(ascb+0x6c);
          if (space.id == 1) {
            if (debug) doc.println("ascb = "+hex(asxb));
      AddressSpace.ascbasxb = asxb;

            AddressSpace.root = space;
          }
        }
        catch (Exception e) {
          // Inner and outer failures are told apart only in debug output; in both cases the space
          // is left as it is and the loop continues.
          if (debug) doc.println("inner failed for "+space.hexId());
        }
      }
      catch (Exception e) {
        if (debug) doc.println("outer failed for "+space.hexId());
      }
    }
  }

  public Dump(String filename) throws Exception {
    this(filename, new Graph());
  }

  /**
   * Whitelist for the cache deserializer. Array names lose their leading '[' characters; a
   * primitive array such as "[I" (length dims+1) passes, an object array must be "L...;" and its
   * element name is checked. For example "[Lcom.ibm.jvm.svcdump.AddressSpace;" reduces to the
   * element class and passes.
   */
  private static boolean isCacheClass(String name) {
    int dims = 0;
    while (dims < name.length() && name.charAt(dims) == '[') dims++;
    if (dims > 0) {
      if (name.length() == dims + 1) return(true);
      if (name.charAt(dims) != 'L' || !name.endsWith(";")) return(false);
      name = name.substring(dims + 1, name.length() - 1);
    }
    String own = Dump.class.getName();
    // Keeps the trailing dot, so any class whose name starts with this package's name plus a dot
    // passes, including classes in its subpackages.
    own = own.substring(0, own.lastIndexOf('.') + 1);
    // the spaces' page lists are IntegerArrays
    if (name.startsWith(own) || name.equals(com.ibm.jvm.util.IntegerArray.class.getName())) return(true);
    // Only classes directly in java.lang or java.util pass: for "java.util.Vector" the last dot is
    // at index 9, which equals "java.util".length(), while "java.util.concurrent.X" has its last
    // dot at 20 and is rejected.
    int dot = name.lastIndexOf('.');
    return((name.startsWith("java.lang.") && dot == "java.lang".length()) ||
           (name.startsWith("java.util.") && dot == "java.util".length()));
  }

  static int getInt(byte[] buf, int i) {
    // i is a word index, so word 3 starts at byte 12.
    i <<= 2;
    // Big-endian assembly; the masks drop the sign extension of bytes above 0x7f. Bytes 00 00 01
    // 80 give 0x180 = 384, whereas without the final & 0xff the 0x80 byte would sign-extend to
    // -128 and spoil the result.
    return(buf[i] << 24 | buf[i+1] << 16 & 0xffffff | buf[i+2] << 8 & 0xffff | buf[i+3] & 0xff);
  }
  
  void seek(long pos) throws IOException {
    raf.seek(pos);
  }

  /**
   * Linear search by id; a miss appends a new space by copying into an array one larger, so ids
   * stay unique and first-seen order is kept, at the cost of a copy for each new id.
   */
  AddressSpace getAddressSpace(int id) {
    for (int i=0; i<spaces.length; i++) {
      AddressSpace space = spaces[i];
      if (space.id == id) return(space);
    }
    AddressSpace[] newspaces = new AddressSpace[spaces.length+1];
    System.arraycopy(spaces, 0, newspaces, 0, spaces.length);
    AddressSpace space = new AddressSpace(this, id);
    newspaces[spaces.length] = space;
    spaces = newspaces;
    return(space);
  }
  
  /**
   * Reads at the current file pointer and advances it by 4; scanFile's resync depends on that.
   */
  public int readInt() throws IOException {
    return(raf.readInt());
  }
  
  /**
   * Reads 4096 bytes, which is BLOCKSIZE minus HEADERSIZE, from the current position as 1024
   * big-endian words; the caller must seek first.
   */
  public int[] readBlock() throws IOException {
    int[] block = new int[1024];
    byte[] buf = new byte[4096];
    raf.readFully(buf);
    for (int i=0; i<block.length; i++) {
      block[i] = getInt(buf, i);
    }
    return(block);
  }

  static String hex(int val, int minlen) {
    // Zero-pads on the left to minlen and never truncates: hex(0x1f, 4) gives "001f", and hex(-1)
    // gives "ffffffff".
    String s = Integer.toHexString(val);
    for (int i=s.length(); i<minlen; i++)
      s = "0"+s;
    return(s);
  }

  static String hex(int val) {
    return(hex(val, 8));
  }

  /**
   * if b is not in the valid character range of EBCDIC then
   * replace it with a space.
   */
  static byte fix(int b) {
    // Only the low 8 bits are tested, so fix(0x1C5) is checked as 0xC5; a byte such as 0x45 falls
    // in a rejected range and becomes 0x40, while 0xC1 is kept.
    b &= 0xff;
    if (b < 0x40 || 
      b > 0x40 && b < 0x4b ||
      b > 0x50 && b < 0x5a ||
      b > 0x61 && b < 0x6a ||
      b > 0x6f && b < 0x79 ||
      b > 0xa9 && b < 0xbc ||
      b > 0xf9) {
      b = (byte)0x40;
    }
    return((byte)b);
  }

  /**
   * Splits the int big-endian into four bytes, cleans each through fix and decodes them with
   * getEbcdicString, always giving four characters.
   */
  public static String ebcdic(int val) {
    byte[] b = new byte[4];
    b[0] = fix(val >> 24);
    b[1] = fix(val >> 16);
    b[2] = fix(val >> 8);
    b[3] = fix(val >> 0);
    return(getEbcdicString(b));
  }
  
  public final boolean isEbcdic(short b) {
    // OR-ing in 0x40 folds values that differ only in that bit before the range test: 0x81 becomes
    // 0xC1 and passes, 0x30 becomes 0x70 and fails.
    short mask = 0x40;
    short m = (short)(b | mask);
    return( (m >= 0xc1 && m <= 0xc9) ||
            (m >= 0xd1 && m <= 0xd9) ||
            (m >= 0xe2 && m <= 0xe9) ||
            (m >= 0xf0 && m <= 0xf9));
  }

  public final boolean isEbcdic(int val) {
      // All four bytes must pass; one failing byte makes the whole word fail.
      return(isEbcdic((short) (val  & 0xff)) &&
            isEbcdic((short) ((val >> 8)  & 0xff)) &&
            isEbcdic((short) ((val >> 16) & 0xff)) &&
            isEbcdic((short) ((val >> 24) & 0xff)));
    }


    
  /**
   * @return AddressSpace[] all the valid address spaces
   * (i.e. have at least one TCB).
   */
  public AddressSpace[] addressSpaces() {
    if (validSpaces != null) return(validSpaces);
    Vector spaceset = new Vector();
    for (int i=0; i<spaces.length; i++) {
      AddressSpace space = spaces[i];
      // A space is kept whenever tcbs() is non-null, so a non-null empty array still counts.
      if (space.tcbs() != null)
        spaceset.add(space);
    }
    validSpaces = (AddressSpace[])spaceset.toArray(new AddressSpace[1]);
    Arrays.sort(validSpaces, new Comparator() {
      public int compare(Object o1, Object o2) {
        AddressSpace space1 = (AddressSpace)o1;
        AddressSpace space2 = (AddressSpace)o2;
        // Descending by TCB count: a space with 12 TCBs sorts ahead of one with 3.
        return(space2.tcbs().length - space1.tcbs().length);
      }
    }
    );
    return(validSpaces);
  }

  /**
   * Decodes the system trace buffer at the space's first recorded address and attaches each entry,
   * with a reconstructed clock value, to the AddressSpace whose asid the entry names. The header
   * gives the processor count (short at +0x1c) and the clock's high half-word (from the word at
   * +0x20); each processor has an 8-byte descriptor at +0x38 pointing to 40-byte section records
   * holding table address, size and flags.
   */
  public void processTrace(AddressSpace space) throws Exception {
    if (debug) doc.println("found trace in asid 0x"+space.hexId());
    int buffer = space.addresses.get(0);
    int num = space.readShort(buffer + 0x1c);
    long timestamp;
    // Keeps the high 16 bits of the word and moves them to bits 48-63: 0xB1234567 becomes
    // 0xB123000000000000, and the sign extension from the cast is shifted out.
    timestamp = (((long)(space.readInt(buffer + 0x20))) >> 0x10) << 0x30;
    long last = (long)timestamp;
    AddressSpace previous = null;
    for (int j=0; j<num; j++) {
      if (debug) doc.println("*** processor "+j+" trace table ***");
      int tptr = buffer + 0x38 + j*8;
      int trcount = space.readShort(tptr);
      int trinfo = space.readInt(tptr+4);
      // Declared per processor, so each branch entry inherits the tcb of the most recent full
      // entry on the same processor.
      int tcb = 0;
      for (int i=0; i<trcount; i++) {
        int trflags = space.readShort(trinfo + i*40 + 0x8);
        if (debug) doc.println("*** doing buffer section "+i+" flags "+hex(trflags));
        int tableptr = space.readInt(trinfo + i*40);
        int size = space.readInt(trinfo + i*40 + 4);
        int ptr = 0;
        int len;
        // len is set on every path before any continue, so skipped entries still advance ptr.
        for (ptr = tableptr; ptr < tableptr+size; ptr += len) {
          int trid = space.readUnsignedByte(ptr);
          // Ids below 0x70 are short entries with fixed lengths by id; unknown ids in this range
          // are taken as 4 bytes.
          if (trid >= 0x00 && trid < 0x70) {
            switch (trid) {
            case 0x10: len = 4; break;
            case 0x21: len = 8; break;
            case 0x31: len = 8; break;
            case 0x32: len = 12; break;
            default:
              if (trid != 0) if (debug) doc.println("!!! unknown id "+hex(trid));
              len = 4;
            }
          }
          else
          if (trid < 0x80) {
            int type = space.readShort(ptr + 10);
            tcb = space.readInt(ptr+12);
            int asid = space.readShort(ptr + 18);
            int psw = space.readInt(ptr+28);
            // fixed 16 byte header plus the word count held in the low nibble of the id
            len = 16 + (trid & 0xf)*4;
            String name = "unknown";
            // Each type names the entry and, for some types, takes the psw from another offset;
            // WAIT and unknown types continue without recording anything.
            switch (type) {
            case 0x0007: name = "PGM"; break;
            case 0x0205: name = "SSRV"; psw = space.readInt(ptr+20); break;
            case 0x0001: name = "SSCH"; psw = space.readInt(ptr+24); break;
            case 0x0005: name = "SVC"; psw = space.readInt(ptr+24); break;
            case 0x0401: name = "RSCH"; psw = space.readInt(ptr+24); break;
            case 0x0f0f: name = "WAIT"; psw = space.readInt(ptr+20); continue;
            case 0x000b: name = "I/O"; break;
            case 0x0003: name = "EXT"; break;
            case 0x000f: name = "DSP"; break;
            case 0x007f: name = "USR"; psw = space.readInt(ptr+24); break;
            case 0x0403: name = "CLKC"; break;
            case 0x020f: name = "SSRB"; break;
            case 0x0105: name = "SVCR"; psw = space.readInt(ptr+24); break;
            case 0x010f: name = "SRB"; psw = space.readInt(ptr+24); break;
            case 0x0103: name = "EMS"; break;
            case 0x0303: name = "CALL"; break;
            case 0x0019: name = "SUSP"; break;
            default:
              if (debug) doc.println("unknown type "+hex(type)+" id "+hex(trid));
              continue;
            }
            if (psw != 0 && (psw & 1) == 1)
              if (debug) doc.println("found dodgy "+name+", tcb = "+hex(tcb)+" asid = "+hex(asid)+" psw = "+hex(psw));
            AddressSpace a;
            // The last matched space is reused while consecutive entries share an asid; an asid
            // not in spaces clears previous, so following branch entries are dropped until a full
            // entry names a known space.
            if (previous == null || previous.id != asid) {
              int k = 0;
              for (k=0; k<spaces.length; k++) {
                a = spaces[k];
                if (a.id == asid) {
                  previous = a;
                  break;
                }
              }
              if (k == spaces.length) {
                previous = null;
                if (debug) doc.println("Warning: could not locate asid "+hex(asid));
                continue;
              }
            }
            // low 48 bits of the clock come from the entry, the high 16 from the buffer header
            long entryTime = 0;
            for (int k=0; k<6; k++) {
              long b = space.readUnsignedByte(ptr + 2 + k);
              entryTime = entryTime << 0x8 | b;
            }
            entryTime |= timestamp;
            // last tracks the newest time so that branch entries, which carry no clock, can be
            // given increasing times after it.
            previous.addTraceEntry(type, name, psw, tcb, entryTime);
            last = entryTime;
          }
          else {
            // Ids 0x80 and above are 4-byte branch entries: the whole word is the psw, recorded
            // with type 0, no name, and time last+1 to keep them in order.
            int psw = space.readInt(ptr);
            len = 4;
            if (previous != null) {
              if (debug) doc.println("found branch "+hex(psw)+" in asid "+previous.hexId());
              previous.addTraceEntry(0, null, psw, tcb, ++last);
            }
          }
        }
      }
    }
  }
    
    private void printTrace(Function[] funcs) {
        // Rows follow the order of funcs, with the entry count in the first column.
        Table table = new Table(new String[] { "Count", "Function" });
        for (int i = 0; i < funcs.length; i++) {
            Function func = funcs[i];
            table.addRow(new String[] { "" + func.entryCount, func.name });
        }
        doc.addElement(table);
  }

  /**
   * @return the size in bytes of an array of the given length, plus 8.
   */
  final static int arrayLength(int i, int length) {
    int siz = 1 << ((i >> 3) & 0x3);
    siz *= length;
    siz += 8;
    return(siz);
  }

  /**
   * Prints to standard error and exits with status 1; main calls it when there are no arguments or
   * an option is unknown.
   */
  static void usage() {
    System.err.println("Usage: java com.ibm.jvm.svcdump.Dump [options] <filename>");
    System.err.println("Options:");
    System.err.println("\t-debug\tprint internal debugging info");
    System.err.println("\t-verbose\tprint extra info");
    System.err.println("\t-heap\tprint a table showing which classes have the most objects allocated");
    System.err.println("\t-cache\tprint alloc cache");
    System.err.println("\t-exception\tprint old exception objects");
    System.err.println("\t-dis <addr> <n>\tdisassemble <n> instructions starting at <addr> (hex)");
    System.err.println("\t-dump <addr> <n>\tdump <n> words of storage starting at <addr> (hex)");
    System.err.println("\t-dumpclasses\tprint info about all classes");
    System.err.println("\t-dumpclass <addr>\tprint info about class at given address");
    System.err.println("\t-dumpmdata <addr>\tprint info about mdata at given address");
    System.err.println("\t-dumpprops\tprint the system properties");
    System.err.println("\t-systrace\tprint the system trace");
    System.err.println("\t-caa <addr>\tspecify the caa to use when disassembling");
    System.err.println("\t-r<n>\tinclude saved register <n> in stack trace");
    System.err.println("\t-args\tprint first four function arguments");
    System.err.println("");
    System.err.println("Visit dumptools.example for more info");
    System.exit(1);
  }


  /**
   * Arguments are read left to right and the last non-option argument becomes the filename; with
   * none, filename stays null and opening the dump fails. Options with values take the following
   * arguments via ++i, so a missing value throws ArrayIndexOutOfBoundsException and a bad number
   * throws NumberFormatException.
   */
  public static void main(String[] argv) throws Exception {
    if (argv.length == 0) usage();
    int i;
    String filename = null;
    Graph graph = new Graph();
    for (i=0; i<argv.length; i++) {
      String arg = argv[i];
      if (arg.startsWith("-")) {
          if (arg.equals("-verbose")) {
            verbose = true;
          }
          else
          if (arg.equals("-debug")) {
            debug = true;
          }
          else if (arg.equals("-xxxhelp"))
          {
                // Copies the help.html resource to standard output one byte per char and exits
                // with status 0 without opening any dump.
                InputStream is = Dump.class.getResourceAsStream("help.html");
                int b;
                while ((b = is.read()) != -1)
                {
                      System.out.print((char) b);
                }
                System.exit(0);
          }
          else if (arg.equals("-dumpprops")) {
              dumpproperties=true;
          }
          else if (arg.equals("-dumpmdata")) {
              dumpmdata=true;
              mdata=Integer.parseInt(argv[++i], 16);
          }
          else if (arg.equals("-search")) {
              search=true;
              searchvalue=Integer.parseInt(argv[++i], 16);
          }
          else if (arg.equals("-systrace")) {
              systrace=true;
          }
          else if (arg.equals("-dumpclasses")) {
              dumpclasses=true;
          }
          else
          if (arg.equals("-dumpclass")) {
              dumpclass=Integer.parseInt(argv[++i], 16);
          }
          else 
          if (arg.equals("-heap")) {
            analyzeHeap = true;
          }
          else if (arg.equals("-limit")) {
            String next = argv[++i];
            limit = Integer.parseInt(next);
          }
          else
          if (arg.equals("-cache")) {
            printAllocCache = true;
          }
          else
          if (arg.equals("-exception")) {
            printExceptionObject = true;
          }
          else
          if (arg.equals("-args")) {
            printArgs = true;
          }
          else
          if (arg.startsWith("-r")) {
            // Tested after the exact matches, so "-r3" sets reg to 3, while "-r" alone fails in
            // parseInt on the empty string.
            reg = Integer.parseInt(arg.substring(2));
          }
          else
          if (arg.equals("-dis")) {
            disassemble = true;
            disassembleAddress = Integer.parseInt(argv[++i], 16);
            disassembleLength = Integer.parseInt(argv[++i]);
          }
          else
          if (arg.equals("-dump")) {
            dumpstorage = true;
            dumpstorageAddress = Integer.parseInt(argv[++i], 16);
            dumpstorageLength = Integer.parseInt(argv[++i]);
          }
          else
          if (arg.equals("-caa")) {
            caa = Integer.parseInt(argv[++i], 16);
          }
          else {
            usage();
          }
      }
      else filename = arg;
    }
    Dump dump = new Dump(filename, graph);
    // Output is plain text unless the svcdump.output.html property is true.
    dump.doc.setPlainText(!SvcdumpProperties.getBooleanProperty("svcdump.output.html", false));
    // Exactly one report runs, in this priority: -dis, -dump, -dumpclasses, -dumpclass,
    // -dumpprops, -dumpmdata, -systrace, -search, else doStuff. dumpclass uses 0 to mean not
    // given, so address 0 cannot be requested.
    if (disassemble) {
        dump.disassemble();
    }
    else if (dumpstorage) {
        dump.dumpstorage();
    }
      else if (dumpclasses) {
        dump.dumpclasses();
      }
      else if (dumpclass!=0) {
        dump.dumpclass(dumpclass);
      }
      else if (dumpproperties) {
        dump.dumpproperties();
      }
      else if (dumpmdata) {
        dump.dumpmdata(mdata);
      }
      else if (systrace) {
        dump.systrace();
      }
      else if (search) {
        dump.search();
      }
    else {
        dump.doStuff();
    }
    // Reached only when the report returns normally; an exception thrown from a report leaves main
    // before the document is closed.
    dump.flush();
  }
  
    void flush() {
        doc.close();
  }

    /**
     * Requires exactly one space whose isJava() is true; none or several raise an Error.
     */
    AddressSpace getDefaultSpace() {
        AddressSpace java = null;
            for (int i = 0; i < spaces.length; i++) {
        AddressSpace space = spaces[i];
        if (space.isJava()) {
          if (java != null) throw new Error("Dump contains more than one java address space!");
          java = space;
          if (debug) System.out.println("found java asid "+java.hexId());
        }
      }
        if (java == null) throw new Error("Could not find a Java address space!");
        return(java);
  }
  Jvm getDefaultJvm() {
    // The first JVM of the single Java space; every JVM-based report works on that one.
    return(getDefaultSpace().jvms[0]);
  }

  /**
   * The heading goes to standard output while the disassembly goes to doc; caa 0 means no -caa
   * override, so the four-argument form is used.
   */
  void disassemble() throws Exception {
    System.out.println("Disassembly starting at 0x"+hex(disassembleAddress));
    AddressSpace java = getDefaultSpace();
    Engine engine = new Engine(java);
    if (caa == 0)
      engine.disassemble(doc, disassembleAddress, disassembleLength);
    else
      engine.disassemble(doc, disassembleAddress, disassembleLength, caa);
  }
  
  void dumpstorage() throws Exception {
    doc.println("Storage dump starting at 0x"+hex(dumpstorageAddress));
    AddressSpace java = getDefaultSpace();
    if (dumpstorageLength != 0) {
      for (int i=0; i<dumpstorageLength; i++) {
        // Words are read 4 bytes apart: address 0x1000 and length 3 print 0x1000, 0x1004 and
        // 0x1008.
        int ptr = dumpstorageAddress+(i<<2);
        doc.println("0x"+hex(ptr)+": 0x"+hex(java.readInt(ptr)));
      }
    }
    else {
      doc.println(java.readString(dumpstorageAddress));
    }
  }
  
  void dumpclasses() throws Exception {
    Jvm jvm = getDefaultJvm();
    System.out.println("Dump of all classes in asid "+jvm.space.hexId());
    try {
      // A failure during the heap walk is printed with its stack trace instead of ending the run,
      // so main still reaches flush.
      jvm.dumpClasses(doc, new NullHandler());
    }
    catch (Exception e) {
      System.out.println("bad heap in asid "+jvm.space.hexId());
      e.printStackTrace();
    }
  }

    void dumpclass(int addr) throws Exception {
        Jvm jvm = getDefaultJvm();
        try {
            // The class at addr is registered under the placeholder name "dummy" by addClass
            // before its details are dumped.
            ClassClass clazz = jvm.addClass(addr, "dummy");
            jvm.dumpClass(doc, clazz);
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
  }
  
  void dumpproperties() throws Exception {
    Jvm jvm = getDefaultJvm();
    System.out.println("Dump of system properties in asid "+jvm.space.hexId());
    try {
      // Failures are reported and swallowed in the same way as in dumpclasses.
      jvm.dumpProperties(doc, new NullHandler());
    }
    catch (Exception e) {
      System.out.println("bad heap in asid "+jvm.space.hexId());
      e.printStackTrace();
    }
  }
  
  
  void dumpmdata(int mdata) throws Exception {
    Jvm jvm = getDefaultJvm();
    try {
      // A bad mdata address is reported and swallowed in the same way, so flush still runs.
      jvm.dumpMdata(doc, mdata);
    }
    catch (Exception e) {
      System.out.println("bad heap in asid "+jvm.space.hexId());
      e.printStackTrace();
    }
  }
  
  

  /**
   * Two passes: the first attaches the entries of every trace space to the spaces they name, and
   * the second prints each space's trace, so the trace must be fully processed before any space is
   * printed. A failure in one space shows only in debug output and does not stop the others.
   */
  void systrace() throws Exception {
    for (int i=0; i<spaces.length; i++) {
      AddressSpace space = spaces[i];
      if (space.isTrace()) {
        try {
          processTrace(space);
        }
        catch (Exception e) {
          if (debug) doc.println("problem processing trace!");
        }
        if (debug) doc.println("finished processing trace");
      }
    }
    for (int i=0; i<spaces.length; i++) {
      AddressSpace space = spaces[i];
      try {
        if (i>0) {
          doc.println("");
        }
        space.printFullTrace(doc);
      }
      catch (Exception e) {
        if (debug) doc.println("problem processing trace!");
      }
    }
  }
  

  /**
   * Searches the heap of each JVM for references to searchvalue.
   */
  void search() throws Exception {
    for (int i=0; i<spaces.length; i++) {
      AddressSpace space = spaces[i];
      // isJava() is checked before jvms is read, so only Java spaces are searched.
      for (int j=0; space.isJava() && j<space.jvms.length; j++) space.jvms[j].searchHeap(searchvalue);
    }
  }
                        

    /**
     * Default report. It first attaches system trace entries, then for each space with TCBs prints
     * every TCB with registers, DSA stack, exception, alloc cache and trace, measures tid chains,
     * checks every tid against the longest chain, and prints the space trace, LE environment, DLLs
     * and runtime options from the first usable CAA, and heap analyses.
     */
    void doStuff() {
        if (debug) doc.println("finished scan of dump");
        if (true) {
          for (int i=0; i<spaces.length; i++) {
            AddressSpace space = spaces[i];
            if (space.isTrace()) {
              try {
                processTrace(space);
              }
              catch (Exception e) {
                if (debug) doc.println("problem processing trace!");
              }
              if (debug) doc.println("finished processing trace");
            }
          }
        }

        if (debug) doc.println("finished creating Dump instance");

        for (int j = 0; j < spaces.length; j++) {
            AddressSpace space = spaces[j];
            if (verbose) doc.println("processing asid "+space.hexId());
            Tcb[] tcbs = space.tcbs();
            // only print TCBs if there are some in this address space.
            if (tcbs == null || tcbs.length == 0) continue;
            doc.println("found " + tcbs.length + " TCBs in asid 0x" + space.hexId());
            doc.println("");
            /////////////////////////////////////////////////
            // get the environment variables if 
            // there is a Tcb with a non-zero CAA
            int caa = 0;
            int lastUnknown = 0;
            // Set after a line for an unknown-type TCB, so a run of such lines is followed by one
            // blank line before the next known TCB.
            int blank = 0;
            for (int i = 0; i < tcbs.length; i++) {
                Tcb tcb = tcbs[i];
                if (!tcb.isKnownType()) {
                    doc.println("TCB of unknown type "+tcb.hexId()+" caa "+hex(tcb.caa()));
                    blank=1;
                    continue;
                }
                if (blank==1) {doc.println("");blank=0;};
                doc.print("TCB " + tcb.hexId() + " tid " + hex(tcb.tid()));
                if (tcb.threadIndex() != 0) doc.print(" tindex "+hex(tcb.threadIndex()));
                if (tcb.tid_type() != -1) doc.print(" tid type 0x" + hex(tcb.tid_type()));
                if (tcb.tid_state() != -1) doc.print(" tid state 0x" + hex(tcb.tid_state()));
                if (tcb.tid_singled() != -1) doc.print(" tid singled 0x" + hex(tcb.tid_singled()));
                if (tcb.jvm!=null) doc.print(" jvmp "+hex(tcb.jvm.jvmp));
                doc.println((tcb.caa() == 0) ? "" : " caa "+hex(tcb.caa()));
                doc.println("");
                // The first known, non-dodgy TCB with a non-zero CAA supplies the CAA used for the
                // LE output below; this local hides the static caa field.
                if (tcb.caa() != 0 && caa == 0 && !tcb.dodgy)
                    caa = tcb.caa();
                // Used as 18 words: r0-r15 followed by two PSW words at indexes 16 and 17.
                int[] fr = tcb.failingRegisters();
                if (fr != null) {
                    doc.println("Registers at point of failure:");
                    Table table = new Table();
                    table.setBorder(0);
                    table.addRow(new String[] { "r0:", hex(fr[0]), "r1:", hex(fr[1]), "r2:", hex(fr[2]), "r3:", hex(fr[3]) });
                    table.addRow(new String[] { "r4:", hex(fr[4]), "r5:", hex(fr[5]), "r6:", hex(fr[6]), "r7:", hex(fr[7]) });
                    table.addRow(new String[] { "r8:", hex(fr[8]), "r9:", hex(fr[9]), "r10:", hex(fr[10]), "r11:", hex(fr[11]) });
                    table.addRow(new String[] { "r12:", hex(fr[12]), "r13:", hex(fr[13]), "r14:", hex(fr[14]), "r15:", hex(fr[15]) });
                    table.addRow(new String[] { "psw:", hex(fr[16]), "", hex(fr[17]) });
                    doc.addElement(table);
                    doc.println("");
                }
                Table table = new Table();
                table.suppressEmptyColumns(true);
                table.addHeaderCell("Dsa");
                table.addHeaderCell("Entry");
                table.addHeaderCell("Offset");
                if (reg != -1)
                    table.addHeaderCell(reg < 10 ? "r"+reg+" " : "r"+reg);
                table.addHeaderCell("Function");
                if (tcb.isJava())
                    table.addHeaderCell("Method");
                table.addHeaderCell("Module");
                // The cells added for each frame must mirror the headings above, including the two
                // conditional ones, or the columns would shift.
                for (Dsa dsa = tcb.topDsa; dsa != null; dsa = dsa.previous()) {
                    Row r = new Row();
                    r.addCell(hex(dsa.address));
                    r.addCell(hex(dsa.entryPoint()));
                    r.addCell(hex(dsa.offset()));
                    if (reg != -1)
                        r.addCell(hex(dsa.reg(reg)));
                    r.addCell(dsa.function());
                    if (tcb.isJava())
                        r.addCell(dsa.method());
                    r.addCell(dsa.program());
                    table.addRow(r);
                }
                doc.addElement(table);
                // Printed when an exception is pending or -exception was given.
                if (tcb.hasPendingException() || printExceptionObject)
                    tcb.printException(doc);
                if (printAllocCache && tcb.tid() != 0)
                    tcb.printAllocCache(doc);
                /////////////////////////////////////////////////
                // count this TCB's position in the Jvm's tid chain
                // and remember the tid with the longest chain.
                if (tcb.tid() != 0 && tcb.jvm != null) {
                    int count = 0;
                    Jvm jvm = tcb.jvm;
                    try {
                        // Follows the first word at each tid as the next pointer until zero; a
                        // read failure stops counting with the partial count. For a chain A to B
                        // to C, starting at A gives 3 and at B gives 2, so A becomes rootTid.
                        for (int ptr = tcb.tid(); ptr != 0;
                             ptr = space.readInt(ptr)) {
                            count++;
                        }
                    }
                    catch (Exception e) {}
                    if (count > jvm.longestTidChain) {
                        jvm.longestTidChain = count;
                        jvm.rootTid = tcb.tid();
                    }
                }
                /////////////////////////////////////////////////
                // print the trace table if present
                doc.println("");
                Function[] funcs = tcb.traceFunctions();
                if (funcs != null) {
                    doc.println("found trace table:");
                    printTrace(funcs);
                    doc.println("");
                }
            }
            doc.println("");
            // Run only after every TCB has been measured, so longestTidChain and rootTid are
            // final.
            for (int i=0; space.jvms!=null && i<space.jvms.length; i++) {
              Jvm jvm = space.jvms[i];
              jvm.checkTidChain(doc);
            }
            for (int i = 0; i < tcbs.length; i++) {
                Tcb tcb = tcbs[i];
                if (tcb.tid() != 0) {
                    Jvm jvm=tcb.jvm;
                    boolean found = false;
                    try {
                      // Every non-zero tid must be reachable from the JVM's rootTid; a read
                      // failure part way through leaves found false, so a warning is printed.
                      for (int ptr = jvm.rootTid; ptr != 0;
                        ptr = space.readInt(ptr)) {
                        if (tcb.tid() == ptr) {
                          if (debug) doc.println("found "+hex(ptr)+" in tid chain");
                          found = true;
                          // Unknown-type TCBs get no stack output above, so finding one in the
                          // Java chain is flagged here.
                          if (!tcb.isKnownType())
                            doc.println("*** Warning! tcb "+tcb.hexId()+" with tid "+hex(tcb.tid())+" is unknown TCB type but known by Java");
                          break;
                        }
                      }
                    }
                    catch (Exception e) {}
                    if (!found)
                    doc.println("*** Warning! tid "+hex(tcb.tid())+" not found in tid chain");
                  
                }
            }
            Function[] funcs = space.traceFunctions();
            if (funcs != null && funcs.length != 0) {
                doc.println("trace table for asid " + space.hexId() + ":");
                doc.println("");
                printTrace(funcs);
                doc.println("");
            }
            if (caa != 0) {
                try {
                    // The environment is an array of pointers, at the address read from
                    // ceepcb+0x58, ending with a zero pointer; each pointer leads to a
                    // zero-terminated string split at its first '='. A string with no '=' makes
                    // substring throw, and the catch below then abandons the rest of the LE
                    // output.
                    int ceepcb = space.readInt(caa + 0x2f0);
                    int environ = space.readInt(ceepcb + 0x58);
                    doc.printHeader("environment variables:");
                    doc.println("");
                    Table table = new Table(new String[] { "key", "value" });
                    int cstring;
                    while ((cstring = space.readInt(environ)) != 0) {
                        ByteArrayOutputStream cout = new ByteArrayOutputStream();
                        int b;
                        while ((b = space.readUnsignedByte(cstring++)) != 0)
                            cout.write(b);
                        String s = getEbcdicString(cout.toByteArray());
                        int eq = s.indexOf('=');
                        String key = s.substring(0, eq);
                        String value = s.substring(eq + 1);
                        table.addRow(new String[] { key, value });
                        environ += 4;
                    }
                    doc.addElement(table);
                    doc.println("");
                    /////////////////////////////////////////////////
                    // print the list of loaded dlls
                    doc.printHeader("loaded dlls:");
                    doc.println("");
                    Table table2 = new Table(new String[] { "name", "wsa" });
                    // DLLs form a list linked through the first word of each entry: name length
                    // (short) at +0x3c, name pointer at +0x40, WSA at +0x14.
                    int module = space.readInt(ceepcb + 0x448);
                    while (module != 0) {
                        int len = space.readShort(module + 0x3c);
                        int entryptr  = space.readInt(module + 0x40);
                        int wsa = space.readInt(module + 0x14);
                        int k = 0;
                        ByteArrayOutputStream cout = new ByteArrayOutputStream();
                        while (k < len) {
                            cout.write(space.readUnsignedByte(entryptr++));
                            k++;
                        }
                        String s = getEbcdicString(cout.toByteArray());
                        table2.addRow(new String[] { s, hex(wsa) });
                        module = space.readInt(module);
                    }
                    doc.addElement(table2);
                    doc.println("");
                    /////////////////////////////////////////////////
                    // print the Le runtime options
                    doc.printHeader("le runtime options:");
                    doc.println("");
                    Table table3 = new Table(new String[] { "option", "suboption", "value" });
                    int ceerunoptions = space.readInt(ceepcb + 0x10);
                    // Each option block is located by an offset stored inside the options area
                    // (+0xf0 here, +0xe8 for the stack block) and added to its base address.
                    int ceeopteye = ceerunoptions + space.readInt(ceerunoptions + 0xf0);
                    int flg = space.readUnsignedByte(ceeopteye + 4);
                    // Flag bits 0x80, 0x40 and 0x20 say whether the bytes at +5, +6 and +7 are
                    // set: flg 0xA0 shows heap_alloc_value and dsa_alloc_value as two hex digits
                    // and heap_free_value as NONE.
                    if ((flg & 0x80) != 0) {
                    int b = space.readUnsignedByte(ceeopteye + 5);
                        table3.addRow("STORAGE", "heap_alloc_value", hex(b, 2));
                    } else
                        table3.addRow("STORAGE", "heap_alloc_value", "NONE");
                    if ((flg & 0x40) != 0) {
                        int b = space.readUnsignedByte(ceeopteye + 6);
                        table3.addRow("STORAGE", "heap_free_value", hex(b, 2));
                    }
                    else
                        table3.addRow("STORAGE", "heap_free_value", "NONE");
                    if ((flg & 0x20) != 0) {
                        int b = space.readUnsignedByte(ceeopteye + 7);
                        table3.addRow("STORAGE", "dsa_alloc_value", hex(b, 2));
                    }
                    else
                        table3.addRow("STORAGE", "dsa_alloc_value", "NONE");
                    ceeopteye = ceerunoptions + space.readInt(ceerunoptions + 0xe8);
                    int alt_stack_size = space.readInt(ceeopteye+0x04);
                    table3.addRow("STACK", "init_size", ""+alt_stack_size);
                    alt_stack_size = space.readInt(ceeopteye+0x08);
                    table3.addRow("STACK", "incr_size", ""+alt_stack_size);
                    flg = space.readUnsignedByte(ceeopteye+0x0c);
                    // Flag 0x80 set gives BELOW, clear gives ANYWHERE; 0x40 set gives FREE, clear
                    // gives KEEP.
                    table3.addRow("STACK", "location", (flg & 0x80) == 0 ? "ANYWHERE" : "BELOW");
                    table3.addRow("STACK", "disposition", (flg & 0x40) == 0 ? "KEEP" : "FREE");
                    doc.addElement(table3);
                }
                catch (Exception e) {
                }
            }
            Jvm[] jvms = space.jvms;
            if (jvms != null) {
                for (int i=0; i<jvms.length; i++) {
                    Jvm jvm = jvms[i];
                    // Heap analysis runs only with -heap; a failing JVM prints a message and the
                    // loop moves on to the next.
                    if (analyzeHeap) {
                      try {
                          jvm.analyzeHeap(doc, new NullHandler());
                      }
                      catch (Exception e) {
                        doc.println("bad heap in asid "+space.hexId());
                        e.printStackTrace();
                      }
                    }
                }
            }
        }
    }

    /**
     * @return Jvm[] all the JVMs found in the dump's address spaces.
     */
    public Jvm[] jvms() {
        // Collects the JVMs of all spaces in space order, returning an empty array when there are
        // none. Before collecting, every known-type TCB stack is walked, calling function() on
        // each frame.
        Vector set = new Vector();
        for (int i = 0; i < spaces.length; i++) {
            AddressSpace space = spaces[i];
            // A space with no TCBs may return null from tcbs, as addressSpaces allows; its walk is skipped.
            Tcb[] tcbs = space.tcbs();
            /////////////////////////////////////////////////
            // walk the stacks, resolving the function of each frame
            for (int j = 0; tcbs != null && j < tcbs.length; j++) {
                Tcb tcb = tcbs[j];
        if (!tcb.isKnownType()) continue;
                Dsa dsa;
                for (dsa = tcb.topDsa; dsa != null; dsa = dsa.previous()) {
                    // The name returned is not kept; the loop only makes the calls.
                    String function = dsa.function();
                }
            }
      if (space.jvms != null)
        for (int k=0; k<space.jvms.length; k++) set.addElement(space.jvms[k]);
        }
        Jvm[] result = (Jvm[])set.toArray(new Jvm[0]);
        return(result);
    }
  
    /**
     * The caller's array is changed in place before decoding, so callers see the remapped bytes;
     * -83 becomes 74, for example. If the Cp500 charset is unavailable, an Error is thrown.
     */
    public static String getEbcdicString(byte[] data) {
        try {
            // move IBM-1047 '[' and ']' to their Cp500 code points
            for (int i = 0; i < data.length; i++) {
                if (data[i] == -83)
                    data[i] = 74;
                else if (data[i] == -67)
                    data[i] = 90;
            }
            return new String(data, "Cp500");
        } catch (Exception e) {
            throw new Error("No Cp500");
        }
    }
}
