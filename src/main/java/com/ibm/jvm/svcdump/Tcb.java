/*
 * Models one thread found in an address space of a dump. It reads raw words through the
 * AddressSpace to find the thread's tid, its ee block, its chain of Dsa save areas and its caa.
 * The tcb constructor follows a fixed pointer chain to a tid; when that tid is non-zero it
 * registers the thread with the space and locates the ee, which may also create a Jvm. It then
 * runs a series of is* probes, and the first one whose pointers check out sets type and
 * topDsaAddress; if the resulting chain is too short, findBestDsa picks among the candidates
 * instead. Most public readers catch read failures and return zero, null, -1 or false, and the
 * cache and stack accessors keep their first result.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvJavaStack;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvNativeStack;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Row;
import com.ibm.jvm.util.html.Table;

import java.util.Hashtable;
import java.util.Vector;

public class Tcb
  extends DvThread
{
  /**
   * is131 is set only by findEE, when the word at tid+40 is small. It selects the last-frame
   * offset and gates the exception, alloc cache and thread index readers. isPostRas is set when a
   * marker word is found; verbose only switches console tracing.
   */
  boolean is131 = false;  boolean verbose = false;  boolean isPostRas = false;
   AddressSpace space;
   /**
    * tcbid stays zero for threads built by the second constructor. topDsaAddress is written as a
    * side effect of whichever is* probe succeeds, and stack caches the walked Dsa chain.
    */
   int tcbid;   int topDsaAddress;   Dsa topDsa;   Dsa[] stack;  int tid;
  int ee;  int state;
   /**
    * caa is written only by isValidCaa on success, so it holds the last address that passed that
    * check, and failingRegisters and findBestDsa read from it. traceTable maps a pointer to a hit
    * count.
    */
   int caa;   Hashtable traceTable;   Function[] traceFunctions;

   /**
    * Eighteen words, filled either by isRtwa or lazily by failingRegisters(). Entry 13 is read as
    * the failing Dsa and entry 17 as the PSW.
    */
   int[] failingRegisters;

  public DvProcess getProcess()
  {
    return space.getProcesses()[0];
  }

  public String id() { return hexId(); }
  /**
   * True when the tcb pointer chain gave a non-zero tid, or when the second constructor was passed
   * one.
   */
  public boolean isJava() { return tid != 0; }


  public DvAddress eeAddress() { return new Address(ee); }

  /**
   * Walks from topDsa through previous() until null, newest frame first. Unlike stack() it builds
   * a fresh array each call, and it returns an empty array when topDsa is null.
   */
  public DvNativeFrame[] getNativeFrames()
  {
    Vector v = new Vector();
    for (Dsa dsa = topDsa; dsa != null; dsa = dsa.previous())
    {
      v.add(dsa);
    }
    return (DvNativeFrame[])v.toArray(new DvNativeFrame[0]);
  }

  public DvJavaFrame[] getJavaFrames() { throw new Error("unimplemented method"); }
  public DvAddress getPSW() { throw new Error("unimplemented method"); }
  public DvRegister[] getRegisters() { return null; }
  public DvJavaStack getJavaStack() { return null; }
  public DvNativeStack getNativeStack() { return null; }


  /**
   * Follows ee to its jnienv, and ee+12 to a thread, then its method table, then that table's
   * first word. It throws when the word at jnienv+4 is non-zero or the thread pointer is zero.
   * isPostRas is set when the first word matches the marker; otherwise no state changes.
   */
  void checkEE()
    throws Exception
  {
    if (verbose) System.out.println("asid = " + space.hexId() + " ee = " + hex(ee));
    int jnienv = space.readInt(ee);
    if (verbose) System.out.println("jnienv = " + hex(jnienv));
    int reserved1 = space.readInt(jnienv + 4);
    if (verbose) System.out.println("reserved1 = " + hex(reserved1));
    if (reserved1 != 0) throw new Exception("reserved1 is not zero! " + reserved1);
    int thread = space.readInt(ee + 12);
    if (verbose) System.out.println("thread = " + hex(thread));
    if (thread == 0) throw new Exception("thread pointer in ee is zero");
    int methodtable = space.readInt(thread);
    if (verbose) System.out.println("methodtable = " + hex(methodtable));
    int eyecatcher = space.readInt(methodtable);
    if (verbose) System.out.println("eyecatcher = " + hex(eyecatcher));
    if (eyecatcher == 0x434C4D54) isPostRas = true;

  }

  void findEE()
    throws Exception
  {
    ee = space.readInt(tid + 40);
    // The comparison is signed, so a word with its top bit set also takes this branch; a word at
    // or above 0x00010000 is rejected with an exception.
    if (ee < 0x00010000)
    {
      // The ee sits 512 bytes below the tid. For example, tid 0x20000200 gives ee 0x20000000. A
      // marker at ee-24 then moves it down 16 to 0x1FFFFFF0, and a marker at ee-40 moves it down
      // 32. The ee-24 check wins when both markers match.
      ee = tid - 512;
      is131 = true;
      if (space.readInt(ee - 24) == 0x584D4545)
      {
        ee -= 16;
        isPostRas = true;
      } else if (space.readInt(ee - 40) == 0x584D4545)
      {
        ee -= 32;
        isPostRas = true;
      }
      // Read from the ee after any marker shift. If addJvm fails, jvm stays null, and later name
      // lookups throw inside the printers' own catch blocks.
      int jvmAddress = space.readInt(ee + 452);
      try {
        jvm = space.addJvm(jvmAddress, isPostRas);
      } catch (Throwable e) {
        if (Dump.debug)
        {
          System.out.println("could not create jvm at " + hex(jvmAddress) +
            " because " + e);
          e.printStackTrace(System.out);
        }
      }
      return;
    } else {
      throw new Exception("bad ee " + hex(ee));
    }
  }

  /**
   * The last-frame word sits at ee+0x19c for is131 threads and at ee+64 otherwise. A zero word, or
   * any read failure, leaves topDsa and isKnownType unchanged.
   */
  void findDsaFromLastFrame()
  {
    try {
      int lastFrame = 0;
      if (is131)
      {
        lastFrame = space.readInt(ee + 0x19c);
      } else {
        lastFrame = space.readInt(ee + 64);
      }
      if (lastFrame != 0)
      {
        topDsa = Dsa.findTop(this, lastFrame);
        isKnownType = true;
      }
    } catch (Exception e) {
      if (verbose) e.printStackTrace(System.out);
    }
  }


  /**
   * The probes in the condition short-circuit, so the first to return true decides type,
   * topDsaAddress and possibly caa. isUsta runs last and is the most expensive, because it calls
   * findBestDsa.
   */
  Tcb(AddressSpace space, int tcbid)
  {
    if (verbose) System.out.println("creating tcb " + hex(tcbid));
    this.space = space;
    this.tcbid = tcbid;
    try
    {
    // Four dependent reads through the STCB, OTCB, THLI and TID offsets. Any failed read leaves
    // tid zero and skips the ee lookup.
    tid = space.readInt(space.readInt(space.readInt(space.readInt(tcbid +
        STCB) + OTCB) + THLI) + TID);
      if (tid != 0)
      {
        space.mapTid(tid, this);
        findEE();
      }
    } catch (Exception e) {}
    if (isLE() ||
      isRtwa() ||
      isLinkage() ||
      isLinkage2() ||
      isIrb() ||
      isCics() ||
      isUsta()) {
        isKnownType = true;
        try {
          topDsa = new Dsa(this, topDsaAddress);
        } catch (Exception e) {}
        // If the top Dsa could not be built, or has fewer than three predecessors, type is
        // overwritten with "dodgy". findBestDsa then starts from caa, which the matching probe may
        // have set; if it throws, topDsa keeps its earlier value, possibly null.
        if (topDsa == null || topDsa.prevCount() < 3)
        {
          type = "dodgy";
          dodgy = true;
          try {
            topDsaAddress = findBestDsa();
            topDsa = new Dsa(this, topDsaAddress);
          } catch (Exception e) {}
        }
    } else {
      // No probe matched, so isKnownType becomes true only if findDsaFromLastFrame finds a
      // non-zero last frame and builds a chain from it.
      type = "unknown";
      findDsaFromLastFrame();
      findCaa();
    }
    if (verbose) System.out.println("finished creating tcb " + hex(tcbid));
  }

  /**
   * Used for a Java thread found without a tcb, so tcbid stays zero and hexId() returns "0".
   */
  Tcb(AddressSpace space, int threadPtr, int tid)
  {
    this.space = space;
    this.tid = tid;
    try
    {
      findEE();
    } catch (Exception e) {}
    type = "Java thread with no TCB";
    findDsaFromLastFrame();
    findCaa();

  }

  void findCaa()  {  }

  /**
   * asid is not used. The table is created on first use and counts calls per pointer, so two calls
   * with 0x1000 store a count of 2.
   */
  public void addTraceEntry(int asid, int ptr)
  {
    if (traceTable == null) traceTable = new Hashtable();
    Integer key = new Integer(ptr);
    Integer count = (Integer)traceTable.get(key);
    traceTable.put(key, new Integer( count == null ? 1 : count.intValue() + 1));

  }



  /**
   * Resolved once through the space. Entries added after the first non-null result do not change
   * what is returned.
   */
  public Function[] traceFunctions() {
    if (traceFunctions == null && traceTable != null)
    {
      traceFunctions = space.traceFunctions(traceTable);
    }
    return traceFunctions;
  }





  public Dsa topDsa() { return topDsa; }


  /**
   * Built once from topDsa and then reused, so a later change to topDsa is not reflected.
   */
  public Dsa[] stack() {
    if (stack == null)
    {
      Vector v = new Vector();
      for (Dsa dsa = topDsa(); dsa != null; dsa = dsa.previous())
      {
        v.add(dsa);
      }
      stack = (Dsa[])v.toArray(new Dsa[0]);
    }
    return stack;
  }

   int cacheBlock = 0;
   int cacheSize = 0;
   int cacheOrigSize = 0;

  /**
   * Returns an empty string when topDsa is null, since the NullPointerException is caught too, or
   * when the function read fails.
   */
  public String where()
  {
    try {
      return topDsa.function();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * The address must have a marker word at caa-24 and a fixed upper halfword in the word at
   * caa-20. Success also stores the address in the caa field, which later readers depend on.
   */
  public boolean isValidCaa(int caa)  {
    try {
      int eyecatcher = space.readInt(caa - 24);
      int lengthWord = space.readInt(caa - 20) & 0xFFFF0000;
      if (eyecatcher == 0xC3C5C5C3 &&
        lengthWord == 0xC1C10000)
      {
        this.caa = caa;
        if (verbose) System.out.println("found valid caa " + hex(caa));
        return true;
      } else {
        if (verbose) System.out.println("invalid caa " + hex(caa) + ": " +
          hex(eyecatcher) + ", " + hex(lengthWord));
      }
    } catch (Exception e) {
      if (verbose) e.printStackTrace(System.out);
    }
    return false;
  }

  public int caa() { return caa; }

  /**
   * Reads the block address at ee+0x28, then reads the block's first word to confirm the address
   * can be read. Zero means both "not loaded" and "failed", so a failed lookup is retried on every
   * call.
   */
  public int cacheBlock()
  {
    if (cacheBlock != 0) return cacheBlock;
    if (ee == 0) return 0;
    try {
      cacheBlock = space.readInt(ee + 0x28);
      // probe that the block is readable
      int e = space.readInt(cacheBlock);
    } catch (Exception e)
    {
      cacheBlock = 0;
    }
    return cacheBlock;
  }

  /**
   * Read from ee+0x24, and only once a cache block has been found. Zero doubles as both unset and
   * failed.
   */
  public int cacheSize()
  {
    if (cacheSize == 0 && cacheBlock() != 0)
    {
      if (ee == 0) return 0;
      try {
        cacheSize = space.readInt(ee + 0x24);
      } catch (Exception e)
      {
        cacheSize = 0;
      }
      return cacheSize;
    }
    return cacheSize;
  }

  /**
   * Read from ee+0x2c under the same rules as cacheSize.
   */
  public int cacheOrigSize()
  {
    if (cacheOrigSize == 0 && cacheBlock() != 0)
    {
      if (ee == 0) return 0;
      try {
        cacheOrigSize = space.readInt(ee + 0x2c);
      } catch (Exception e)
      {
        cacheOrigSize = 0;
      }
      return cacheOrigSize;
    }
    return cacheOrigSize;
  }

  /**
   * True only for block+size <= ptr <= block+origSize, compared as signed ints. For example, block
   * 0x1000, size 0x100 and orig 0x400 accept 0x1100 through 0x1400.
   */
  public boolean inAllocCache(int ptr)
  {
    try {
      if (ptr < cacheBlock() + cacheSize() ||
        ptr > cacheBlock() + cacheOrigSize()) return false;
    } catch (Exception e)
    {
      return false;
    }
    return true;
  }

  public boolean hasPendingException()
  {
    // Only is131 threads with an ee are checked; a non-zero word at ee+0x10 counts as pending.
    if (ee == 0 || !is131) return false;
    try {
      if (space.readInt(ee + 0x10) == 0) return false;
      else return true;
    } catch (Exception e)
    {
      return false;
    }
  }

  public void printException(Document doc)
  {
    if (ee == 0 || !is131) return;
    try {
      // The name and message always come from the object at ee+0x14. A non-zero word at ee+0x10
      // only changes the label to "pending". The message string is reached through the reference
      // at offset 12 of that object.
      int old = space.readInt(ee + 0x14);
      int pending = space.readInt(ee + 0x10);
      if (old != 0)
      {
        doc.println("");
        String name = jvm.getName(old);
        String msg = space.readStringObject(space.readInt(old + 12));
        String kind = "old";
        if (pending != 0) kind = "pending";
        doc.println("found " + kind + " exception: " + name + ": " + msg);
      }
    } catch (Exception e) {}
  }

  /**
   * Prints the cache header fields, then walks the objects between block+size and block+origSize
   * as a table. Any read failure ends the output with a single error line.
   */
  public void printAllocCache(Document doc)
  {
    if (ee == 0 || !is131) return;
    try {
      doc.println("");
      doc.println("alloc cache info:");
      int busy = space.readInt(ee + 0x20);
      int targetSize = space.readInt(ee + 68);
      doc.println("cache_busy = 0x" + hex(busy));
      doc.println("cache_block = 0x" + hex(cacheBlock()));
      doc.println("cache_size = 0x" + hex(cacheSize()) +
        " -> 0x" + hex(cacheBlock() + cacheSize()));
      doc.println("cache_orig_size = 0x" + hex(cacheOrigSize()) +
        " -> 0x" + hex(cacheBlock() + cacheOrigSize()));
      doc.println("target_size = 0x" + hex(targetSize));
      int freeDataEnd = 0;
      if (cacheBlock() != 0 && cacheOrigSize() != 0)
      {
        int dwordLength = cacheOrigSize() - cacheSize();
        int p = cacheBlock() + cacheSize();
        int pend = p + dwordLength;
        // Three header words sit immediately before the cache block, at -12, -8 and -4.
        int clobber = space.readInt(cacheBlock() - 12);
        int objsize = space.readInt(cacheBlock() - 8);
        int reserved = space.readInt(cacheBlock() - 4);
        doc.println("cache link size = 0x" + hex(clobber));
        doc.println("cache obj size = 0x" + hex(objsize));
        doc.println("cache flags = 0x" + hex(reserved));
        doc.println("");
        Table tab = new Table(new String[]
        {
          "address", "length", "methods", "flags", "class name",
        });
        while (p < pend)
        {
          Row row = new Row();
          int len = space.readInt(p);
          // The mask clears the top two bits and the low three bits, leaving a multiple of 8; for
          // example, 0x80000019 becomes 0x18.
          len &= 0x3FFFFFF8;
          row.addCell(hex(p));
          row.addCell(hex(len));
          int methods = space.readInt(p + 4);
          int flags = space.readInt(p + 8);
          row.addCell(hex(methods));
          row.addCell(hex(flags));
          if (methods != 0)
          {
            // The name is looked up from the address of the methods word, p+4, not from p.
            row.addCell(jvm.getName(p + 4));
          } else {
            row.addCell("");
          }
          tab.addRow(row);
          // A zero length would loop forever, and an oversized one would overrun the cache. Either
          // stops the walk and records where, which triggers the raw dump below.
          if (len <= 0 || len > cacheOrigSize())
          {
            freeDataEnd = p;
            break;
          }
          p += len;

        }
        doc.addElement(tab);
      }
      if (freeDataEnd != 0)
      {
        doc.println("*** dodgy alloc cache? dump follows ***");
        int p = cacheBlock();
        // Dumps one word per line from the block start to 256 bytes past the object that stopped
        // the walk.
        while (p < freeDataEnd + 256)
        {
          doc.println("0x" + hex(p) + ": " + hex(space.readInt(p)));
          p += 4;
        }
      }
    } catch (Exception e)
    {
     doc.println("problem reading ee " + hex(ee) + " exception: " + e);
    }
  }

  /**
   * Starts from the chain reached through caa+736 and then +76. That first step is not guarded, so
   * a bad caa makes the whole method throw. Seven further pointer paths are each tried in their
   * own try block. A candidate replaces the current choice only when its prevCount is strictly
   * larger, so ties keep the earlier one. For example, counts 2, 5 and 5 pick the second. The
   * method returns the winner's stackPointer(), not the word that was read.
   */
  int findBestDsa()
    throws Exception
  {
    int allocCaa = caa;
    int betDsa = 0;
    int traceData = space.readInt(allocCaa + 736);
    int dsa = space.readInt(traceData + 76);
    Dsa probeDsa = Dsa.findTop(this, dsa);
    dsa = probeDsa.stackPointer();
    betDsa = probeDsa.prevCount();
    probeDsa = null;
    int tcbDsa = space.readInt(tcbid + 100);

    try
    {
      Dsa probeDsa2 = new Dsa(this, tcbDsa);
      if (probeDsa2.prevCount() > betDsa)
      {
        dsa = probeDsa2.stackPointer();
        betDsa = probeDsa2.prevCount();
      }
    } catch (Exception e) {}

    try
    {
      int shadow = space.readInt(tcbid + 312);
      int otcb = space.readInt(shadow + 216);
      int tss = space.readInt(otcb + 56);
      int tubli = space.readInt(tss + 4);
      int unknown2 = space.readInt(tubli + 76);
      Dsa probeDsa2 = new Dsa(this, unknown2);
      if (probeDsa2.prevCount() > betDsa)
      {
        dsa = probeDsa2.stackPointer();
        betDsa = probeDsa2.prevCount();
      }
    } catch (Exception e) {}

    try
    {
      int shadow = space.readInt(tcbid + 224);
      int unknown3 = space.readInt(shadow + 112);
      Dsa probeDsa2 = new Dsa(this, unknown3);
      if (probeDsa2.prevCount() > betDsa)
      {
        dsa = probeDsa2.stackPointer();
        betDsa = probeDsa2.prevCount();
      }
    } catch (Exception e) {}


    try
    {
      int shadow = space.readInt(tcbid + 312);
      int unknown = space.readInt(shadow + 116);
      int parman = space.readInt(shadow + 128);
      if (unknown != parman)
      {
        unknown = space.readInt(parman + 8 + 0x34);
        Dsa probeDsa2 = new Dsa(this, unknown);
        if (probeDsa2.prevCount() > betDsa)
        {
          dsa = probeDsa2.stackPointer();
          betDsa = probeDsa2.prevCount();
        }
      }
    } catch (Exception e) {}

    try
    {
      int prb = space.readInt(tcbid);
      int unknown3 = space.readInt(prb + 84);
      Dsa probeDsa2 = new Dsa(this, unknown3);
      if (probeDsa2.prevCount() > betDsa)
      {
        dsa = probeDsa2.stackPointer();
        betDsa = probeDsa2.prevCount();
      }
    } catch (Exception e) {}

    try
    {
      int cics = space.readInt(tcbid + 72);
      int cct = space.readInt(cics + 112);
      if (cct != tcbid) throw new Exception("not cics");
      int unknown4 = space.readInt(cics + 132);
      Dsa probeDsa2 = new Dsa(this, unknown4);
      if (probeDsa2.prevCount() > betDsa)
      {
        dsa = probeDsa2.stackPointer();
        betDsa = probeDsa2.prevCount();
      }
    } catch (Exception e) {}

    try
    {
      int shadow = space.readInt(tcbid + 312);
      int unknown = space.readInt(shadow + 116);
      int parman = space.readInt(shadow + 128);
      if (unknown != parman)
      {
        // If the path through parman+8+20 fails, the one through parman+8+44 is tried. If that
        // fails too, the outer catch drops this candidate.
        try {
          unknown = space.readInt(parman + 8 + 20);
          unknown = space.readInt(unknown + 84);
          Dsa probeDsa2 = new
            Dsa(this, unknown);
          if (probeDsa2.prevCount() > betDsa)
          {
            dsa = probeDsa2.stackPointer();
            betDsa = probeDsa2.prevCount();
          }
        } catch (Exception ee) {
          unknown = space.readInt(parman + 8 + 44);
          unknown = space.readInt(unknown + 84);
          Dsa probeDsa2 = new
            Dsa(this, unknown);
          if (probeDsa2.prevCount() > betDsa)
          {
            dsa = probeDsa2.stackPointer();
            betDsa = probeDsa2.prevCount();
          }
        }
      }
    } catch (Exception e) {}
    return dsa;
  }

  /**
   * Goes from shadow to otcb, tss and tubli, and requires a valid caa at tubli+72. The top Dsa
   * then comes from findBestDsa, which relies on the caa just stored by isValidCaa.
   */
  public boolean isUsta()
  {
    try {
    int shadow = space.readInt(tcbid + 312);
      int otcb = space.readInt(shadow + 216);
      int tss = space.readInt(otcb + 56);
      int tubli = space.readInt(tss + 4);
      int allocCaa = space.readInt(tubli + 72);
      if (!isValidCaa(allocCaa)) return false;

      topDsaAddress = findBestDsa();
      type = "Usta";
      return true;
    } catch (Exception e) {
      if (verbose) e.printStackTrace(System.out);
      return false;
    }
  }

  /**
   * The caa is at tcbid+96 and the top Dsa address at the following word, tcbid+100.
   */
  public boolean isLE()
  {
    try {
      int allocCaa = space.readInt(tcbid + 96);
      if (!isValidCaa(allocCaa)) return false;
      topDsaAddress = space.readInt(tcbid + 100);
      type = "LE";
      return true;
    } catch (Exception e) { e.printStackTrace(System.out); return false; }
  }

  /**
   * Equal words at shadow+0x74 and shadow+0x80 mean this path is not taken. Otherwise the caa is
   * read at parman+8+0x30 and the top Dsa at the next word.
   */
  public boolean isLinkage()
  {
    try {
      int shadow = space.readInt(tcbid + 312);
      int unknown = space.readInt(shadow + 0x74);
      int parman = space.readInt(shadow + 0x80);
      if (unknown == parman) return false;
      int allocCaa = space.readInt(parman+8+0x30);
      if (isValidCaa(allocCaa))
      {
        topDsaAddress = space.readInt(parman+8+0x34);
        type = "Linkage";
        return true;
      }
    } catch (Exception e) { if (verbose) e.printStackTrace(System.out);  }
    return false;
  }

  /**
   * The frame pointer at parman+16 must point to a marker word. The caa and the top Dsa are then
   * at +0x48 and +0x4c in that frame.
   */
  public boolean isLinkage2()
  {
    try {
      int shadow = space.readInt(tcbid + 312);
      int unknown = space.readInt(shadow + 0x74);
      int parman = space.readInt(shadow + 0x80);
      if (unknown == parman) return false;
      int linkageFrame = space.readInt(parman+8+8);
      if (space.readInt(linkageFrame) != 0xE4E2E3C1) return false;
      int allocCaa = space.readInt(linkageFrame + 0x48);
      if (isValidCaa(allocCaa))
      {
        topDsaAddress = space.readInt(linkageFrame + 0x4c);
        type = "Linkage 2";
        return true;
      }
    } catch (Exception e) {if (verbose) e.printStackTrace(System.out); }
    return false;
  }

  /**
   * The shadow comes from tcbid+224, and zero rejects the thread. The 18 registers are read from
   * shadow+60 in 4-byte steps, so entry 13 is the same word at shadow+112 that gives
   * topDsaAddress, and entry 17 is shadow+128.
   */
  public boolean isRtwa()
  {
    try {
      int shadow = space.readInt(tcbid + 224);
      if (shadow == 0) return false;
      int allocCaa = space.readInt(shadow + 108);
      if (isValidCaa(allocCaa))
      {
        topDsaAddress = space.readInt(shadow + 112);
        type = "Failing";
        failingRegisters = new int[18];
        for (int i = 0; i < failingRegisters.length; i++)
        {
          failingRegisters[i] = space.readInt(shadow + 60 + (i << 2));
        }
        return true;
      }
    } catch (Exception e) {if (verbose) e.printStackTrace(System.out); }
    return false;
  }


  /**
   * Uses the word at tcbid itself: the caa is at +80 and the top Dsa at the next word, +0x54.
   */
  public boolean isIrb()
  {
    try {
      int unknown = space.readInt(tcbid);
      int allocCaa = space.readInt(unknown + 80);
      if (isValidCaa(allocCaa))
      {
        topDsaAddress = space.readInt(unknown + 0x54);
        type = "IRB";
        return true;
      }
    } catch (Exception e) { if (verbose) e.printStackTrace(System.out); }
    return false;
  }

  /**
   * Accepted when the word at cics+112 points back to this tcbid. The two reads after
   * topDsaAddress must succeed, or the probe returns false. No caa is validated here, so caa keeps
   * any value set earlier.
   */
  public boolean isCics()
  {
    try {
      int cics = space.readInt(tcbid + 72);
      int cct = space.readInt(cics + 112);
      if (cct != tcbid) return false;
      topDsaAddress = space.readInt(cics + 132);
      int tubli = space.readInt(topDsaAddress + 4);
      int tubliCics = space.readInt(tubli + 4);
      type = "Cics";
      return true;
    } catch (Exception e) { if (verbose) e.printStackTrace(System.out); }
    return false;
  }

  /**
   * Offsets for the four-step tid chain walked by the tcb constructor.
   */
  static final int STCB = 0x138;
  static final int OTCB = 0xd8;
  static final int THLI = 0xbc;
  static final int TID = 0x34;

  /**
   * Set when a probe matched or a last frame produced a chain; type holds the matching probe's
   * label.
   */
  boolean isKnownType;
  String type;
  public boolean isKnownType() { return isKnownType; }
  public String type() { return type; }
  public int tid() { return tid; }
  public int ee() { return ee; }

  /**
   * The word at ee+0x154, read only for is131 Java threads; in every other case, and on a read
   * failure, the result is 0.
   */
  public int threadIndex()
  {
    if (isJava() && is131)
    {
      try {
        return space.readInt(ee + 0x154);
      } catch (Exception e)
      {
        return 0;
      }
    } else {
      return 0;
    }
  }


  public int failingDsa()
  {
    int[] regs = failingRegisters();
    if (regs != null) return regs[13];
    else return 0;
  }

  /**
   * The top bit is cleared, so 0x80001234 becomes 0x1234.
   */
  public int failingPsw()
  {
    int[] regs = failingRegisters();
    if (regs != null) return regs[17] & 0x7FFFFFFF;
    else return 0;
  }

  /**
   * Returns the array from isRtwa if it was filled. Otherwise it follows caa+0x2d8 and then +36 to
   * a block whose first word must be a marker, and copies 18 words from +8. A null result is not
   * cached, so it is retried on every call.
   */
  public int[] failingRegisters()
  {
    if (failingRegisters != null) return failingRegisters;
    try {
      int trcaa = space.readInt(caa + 0x2d8);
      int r1 = space.readInt(trcaa + 36);
      int eyecatcher = space.readInt(r1);
      if (eyecatcher != 0xE9D4C3C8) return null;
      failingRegisters = new int[18];
      for (int i = 0; i < failingRegisters.length; i++)
      {
        failingRegisters[i] = space.readInt(r1 + 8 + (i << 2));
      }
      return failingRegisters;
    } catch (Exception e) {
      return null;
    }
  }

   /**
    * Set by the tcb constructor when the short-chain fallback through findBestDsa was taken.
    */
   boolean dodgy = false;

  /**
   * These three read words at tid+0x24, +0x28 and +0x3c. -1 signals a read failure but cannot be
   * told apart from a stored -1.
   */
  public int tid_type()
  {
    try {
      return space.readInt(tid + 0x24);
    } catch (Exception e) { return -1; }
  }

  public int tid_state()
  {
    try {
      return space.readInt(tid + 0x28);
    } catch (Exception e) { return -1; }
  }

  public int tid_singled() {
  try {
      return space.readInt(tid + 0x3c);
    } catch (Exception e) { return -1; }
  }

  /**
   * Lower-case hex with no leading zeros, so 0x00A1B2C0 prints as "a1b2c0".
   */
  String hexId()
  {
    return Integer.toHexString(tcbid);
  }

  public String toString()
  {
    return hexId();
  }

  static String hex(int i)
  {
    // Negative values print as eight digits in two's complement, so -1 gives "ffffffff".
    return Integer.toHexString(i);
  }

   /**
    * Set only by findEE through space.addJvm; it stays null when that fails or findEE is never
    * reached.
    */
   Jvm jvm;

}
