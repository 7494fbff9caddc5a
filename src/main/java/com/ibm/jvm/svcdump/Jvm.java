/*
 * Reads a JVM's internal state out of one dumped address space and walks its Java heap. The
 * constructor follows pointers from jvmp through blocks checked by eyecatchers to the global data
 * area. It caches the bounds of the main and transient heaps, the allocation bitmap and the free
 * list, and registers the preloaded class chains in classes. analyze then walks the heap in one of
 * two layouts, chosen by is131: the 131 walk uses length-prefixed chunks plus each thread's cache
 * block, and the Haifa walk guesses fixed-size 4k blocks. Both walks end in processObject, which
 * counts each object by name in livecounts and reports instances, class blocks and arrays, with
 * their heap references, to the current handler. The public entry points set handler or
 * includeDead, call analyze and then print, so a Jvm must be fully constructed before any of them
 * runs.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.findroots.Graph;
import com.ibm.jvm.findroots.HeapdumpContentHandler;
import com.ibm.jvm.findroots.PrintClient;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Table;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

final public class Jvm extends Base {

    /**
     * Address space that every read goes through; its reads throw when an address is not present
     * in the dump.
     */
    AddressSpace space;

    /**
     * is131 starts true in the constructor; the first cbName call then settles it from the class
     * block shape and sets checkedVersion, and after that any block of the other shape throws an
     * Error.
     */
    boolean checkedVersion = false;
    boolean is131 = false;

    /**
     * Copied from the graph in findRoots; when set, getName names char arrays by their first 40
     * characters instead of a fixed label.
     */
    boolean printstrings;
    /**
     * Cache from the address of a class name string to the decoded name, filled by cbName.
     */
    Hashtable names = new Hashtable();
    /**
     * Class block address to ClassClass, filled from the class chains in the constructor and from
     * java/lang/Class instances met during a heap walk.
     */
    Hashtable classes = new Hashtable();
    /**
     * Object name to number of objects seen, incremented once per processed object by addCount and
     * printed by analyzeHeap.
     */
    Hashtable livecounts = new Hashtable();
    Hashtable deadcounts = new Hashtable();

    /**
     * Address of the block that must start with the MAIN eyecatcher; all other structures are
     * found from it.
     */
    public int jvmp;
    /**
     * jvmp + 340, or + 348 for post-RAS builds, or + 356 if the STOR eyecatcher is not found at +
     * 348.
     */
    int st;
    /**
     * Range used by stIsValidHandle for the current heap: the main heap after construction and in
     * the 131 walk, or the current area during the Haifa walk.
     */
    int heapbase;
    int heaplimit;
    int mh_heapbase;
    int mh_heaplimit;
    int th_heapbase;
    int th_heaplimit;

    int freeObjectCtr;
    int totalObjectCtr;
    int freeList;
    /**
     * Address of the allocation bitmap, one bit for each 8-byte grain of the main heap, read by
     * isLiveChunk.
     */
    int allocbits;
    /**
     * Last object passed to processObject, printed when processChunks meets an implausible length.
     */
    int lastaddress;
    /**
     * Receiver of the objects found by analyze; null for dumpClasses and dumpProperties, in which
     * case objects are only counted and class blocks only registered.
     */
    HeapdumpContentHandler handler;

    int limit = 10;
    /**
     * Sums kept by processObject; nothing resets them, so a second analyze on the same Jvm adds to
     * the first totals.
     */
    int totalLength = 0;
    int totalObjects = 0;
    static DateFormat df = DateFormat.getTimeInstance();

    /**
     * Chooses the extra offsets used while locating st and stglobal, and the way methodsToClass
     * turns an object's first word into its class block.
     */
    boolean isPostRas;

// cached address of the java/lang/Class cb

    int clJavaLangClass;

// information gleaned from st and cached for use later on

    int stglobal;
    /**
     * Address read from stglobal + 0xC; the system and ACS heap fields are read from it.
     */
    int st_jab;

// miscellaneous

    int longestTidChain;
    int rootTid;

    /**
     * When true, processChunks also processes chunks whose allocation bit is clear and ignores any
     * failure they cause.
     */
    boolean includeDead;

    /**
     * Set by the probe in the constructor that looks for the word 0x200 at stglobal + 0x84 after
     * different shifts; a post-mark-stack layout also moves later fields by 4 bytes each.
     */
    boolean isDebugBuild;
    boolean isPostMarkStack;

    /**
     * Graph filled by findRoots through its anonymous handler.
     */
    Graph graph;

    Jvm(AddressSpace space) {
        this.space = space;
        Assert(false);
    }

    /**
     * Locates the global data area by eyecatchers and fixed offsets, logs the fields it reads when
     * Dump.verbose is set, and registers the System and ACS class chains; it throws when an
     * eyecatcher or the 0x200 marker cannot be found.
     */
    Jvm(AddressSpace space, int jvmp, boolean isPostRas) throws Exception {
        this.space = space;
        this.jvmp = jvmp;
        this.isPostRas = isPostRas;

        is131 = true;

        if (Dump.verbose) {
            System.out.println("asid = " + space + " jvmp = " + hex(jvmp));
        }

        // isAscii is false, so the text is compared in the EBCDIC code page Cp500.
        expect(jvmp, "MAIN", false);

        if (isPostRas) {
            st = jvmp + 340 + 8;
            if (Dump.verbose) {
                System.out.println("is post ras");
            }
        }
        else {
            st = jvmp + 340;
        }

        if (Dump.verbose) {
            System.out.println("st = " + hex(st));
        }

        // expect throws an Error rather than an Exception, which is why Error is caught here; a
        // second failure 8 bytes further on escapes to the caller.
        if (isPostRas) {
            try {
                expect(st, "STOR", false);
            }
            catch (Error e) {
                st = st + 8;
                // try again. it could be that this was not a
                // post-RAS built jvm after all
                expect(st, "STOR", false);
            }
            stglobal = space.readInt(st + 404 + 8);
        }
        else {
            stglobal = space.readInt(st + 404);
        }


        if (Dump.verbose) {
            System.out.println("stglobal = " + hex(stglobal));
        }

        if (isPostRas) {
            // Post-RAS global data begins with a 16-byte STDA header, so stglobal is moved past it
            // and the offsets below match the older layout.
            expect(stglobal, "STDA", false);
            stglobal = stglobal + 16;
        }

        st_jab = space.readInt(stglobal + 0xC);

        if (Dump.verbose) {
            System.out.println("st_jab = " + hex(st_jab));
        }

        // These heap values are only logged; the fields that are kept are read further down.
        int real_heapbase = space.readInt(stglobal + 0x14);
        if (Dump.verbose) {
            System.out.println("real_heapbase = " + hex(real_heapbase));
        }

        int real_heaptop = space.readInt(stglobal + 0x18);
        if (Dump.verbose) {
            System.out.println("real_heaptop = " + hex(real_heaptop));
        }

        int real_TH_limit = space.readInt(stglobal + 0x20);
        if (Dump.verbose) {
            System.out.println("real_TH_limit = " + hex(real_TH_limit));
        }

        int init_nursery_size = space.readInt(st_jab);
        if (Dump.verbose) {
            System.out.println("init_nursery_size = " + hex(init_nursery_size));
        }

        int system_heap_next = space.readInt(st_jab + 0x14);
        if (Dump.verbose) {
            System.out.println("system_heap_next = " + hex(system_heap_next));
        }

        int system_heap_limit = space.readInt(st_jab + 0x18);
        if (Dump.verbose) {
            System.out.println("system_heap_limit = " + hex(system_heap_limit));
        }

        int system_heap_base = space.readInt(space.readInt(st_jab + 0x24) + 0x0);
        if (Dump.verbose) {
            System.out.println("system_heap_base = " + hex(system_heap_base));
        }

        int ACS_heap_next = space.readInt(st_jab + 0x28);
        if (Dump.verbose) {
            System.out.println("ACS_heap_next = " + hex(ACS_heap_next));
        }

        int ACS_heap_limit = space.readInt(st_jab + 0x2C);
        if (Dump.verbose) {
            System.out.println("ACS_heap_limit = " + hex(ACS_heap_limit));
        }

        int ACS_heap_base_ptr = space.readInt(st_jab + 0x38);

        // A zero pointer means there is no ACS heap base to read, so the dereference is skipped.
        if (ACS_heap_base_ptr != 0) {
            int ACS_heap_base = space.readInt(ACS_heap_base_ptr + 0x0);
            if (Dump.verbose) {
                System.out.println("ACS_heap_base = " + hex(ACS_heap_base));
            }
        }

        mh_heapbase = space.readInt(stglobal + 0x24);
        if (Dump.verbose) {
            System.out.println("mh_heapbase = " + hex(mh_heapbase));
        }

        mh_heaplimit = space.readInt(stglobal + 0x28);
        if (Dump.verbose) {
            System.out.println("mh_heaplimit = " + hex(mh_heaplimit));
        }

        th_heapbase = space.readInt(stglobal + 0x2C);
        if (Dump.verbose) {
            System.out.println("th_heapbase = " + hex(th_heapbase));
        }

        th_heaplimit = space.readInt(stglobal + 0x30);
        if (Dump.verbose) {
            System.out.println("th_heaplimit = " + hex(th_heaplimit));
        }

        // Read before the probe below shifts stglobal, so it uses the unshifted offset.
        allocbits = space.readInt(stglobal + 0x64);

        if (Dump.verbose) {
            System.out.println("allocbits = " + hex(allocbits));
        }

        // Tries four layouts in turn until the word at stglobal + 0x84 is 0x200: no shift, +16
        // (post mark stack), +20 (post mark stack, debug) and +4 (debug, reached by the -16 after
        // +20); if none matches, the jvmp is rejected.
        if (space.readInt(stglobal + 0x84) != 0x200) {
            stglobal += 16;
            if (space.readInt(stglobal + 0x84) == 0x200) {
                isPostMarkStack = true;
                if (Dump.verbose) {
                    System.out.println("found post mark stack build");
                }
            }
            else {
                stglobal += 4;
                if (space.readInt(stglobal + 0x84) == 0x200) {
                    isPostMarkStack = true;
                    isDebugBuild = true;
                    if (Dump.verbose) {
                        System.out.println("found post mark stack debug build");
                    }
                }
                else {
                    stglobal -= 16;
                    if (space.readInt(stglobal + 0x84) == 0x200) {
                        isDebugBuild = true;
                        if (Dump.verbose) {
                            System.out.println("found debug build");
                        }
                    }
                    else {
                        throw new Exception("Bad jvmp!");
                    }
                }
            }
        }

        // Head of a linked list of class blocks; zero means no list, and any non-zero head must
        // lie above 0x1000.
        int loadedSystemClasses = space.readInt(stglobal + 0x88);
        if (Dump.verbose) {
            System.out.println("loadedSystemClasses = " + hex(loadedSystemClasses));
        }

        if (loadedSystemClasses != 0) {
            Assert(loadedSystemClasses > 0x1000);
            addClassChain(loadedSystemClasses, "System");
        }

        // Post-mark-stack builds have one extra word before each of the next fields, so stglobal
        // moves by 4 before each read.
        if (isPostMarkStack) {
            stglobal += 4;
        }

        int loadedACSClasses = space.readInt(stglobal + 0x8C);
        if (Dump.verbose) {
            System.out.println("loadedACSClasses = " + hex(loadedACSClasses));
        }

        if (loadedACSClasses != 0) {
            addClassChain(loadedACSClasses, "ACS");
        }

        if (isPostMarkStack) {
            stglobal += 4;
        }

        int gcctr = space.readInt(stglobal + 0xa8);
        if (Dump.verbose) {
            System.out.println("gcctr = " + gcctr);
        }

        // The overflow counter exists only in post-mark-stack builds, and it pushes the later
        // fields 4 bytes along.
        if (isPostMarkStack) {
            int overflowctr = space.readInt(stglobal + 0xac);
            if (Dump.verbose) {
                System.out.println("overflowctr = " + overflowctr);
            }
            stglobal += 4;
        }

        int last_compactgc = space.readInt(stglobal + 0xac);
        if (Dump.verbose) {
            System.out.println("last_compactgc = " + last_compactgc);
        }

        int last_icompactgc = space.readInt(stglobal + 0xb0);
        if (Dump.verbose) {
            System.out.println("last_icompactgc = " + last_icompactgc);
        }

        int last_fullgc = space.readInt(stglobal + 0xb4);
        if (Dump.verbose) {
            System.out.println("last_fullgc = " + last_fullgc);
        }

        int onlineCPUs = space.readInt(stglobal + 0xb8);
        if (Dump.verbose) {
            System.out.println("onlineCPUs = " + onlineCPUs);
        }

        int maxedOutTLHs = space.readInt(stglobal + 0xbc);
        if (Dump.verbose) {
            System.out.println("maxedOutTLHs = " + maxedOutTLHs);
        }

        int maxTLHSize = space.readInt(stglobal + 0xc0);
        if (Dump.verbose) {
            System.out.println("maxTLHSize = " + hex(maxTLHSize));
        }

        int num_hints = space.readInt(stglobal + 0x3c0);
        if (Dump.verbose) {
            System.out.println("num_hints = " + hex(num_hints));
        }

        int hint_first = space.readInt(stglobal + 0x3c4);
        if (Dump.verbose) {
            System.out.println("hint_first = " + hex(hint_first));
        }

        int hint_free = space.readInt(stglobal + 0x3c8);
        if (Dump.verbose) {
            System.out.println("hint_free = " + hex(hint_free));
        }

        int hint = hint_free;
        while (hint != 0) {
            int len = space.readInt(hint);
            int chunk = space.readInt(hint + 0x4);
            int lru = space.readInt(hint + 0x8);
            if (Dump.verbose) {
                System.out.println("hint chunk: " + hex(chunk) + " len: " + hex(len) + " lru: " + hex(lru));
            }
                hint = space.readInt(hint + 0x8);
        }

        // Post-RAS builds have one more word ahead of the object counters and free list.
        if (isPostRas) {
            stglobal = stglobal + 4;
        }

        space.readInt(stglobal + 0x3e4);

        freeObjectCtr = space.readInt(stglobal + 0x3f8);
        if (Dump.verbose) {
            System.out.println("freeObjectCtr = " + freeObjectCtr);
        }

        totalObjectCtr = space.readInt(stglobal + 0x3fc);
        if (Dump.verbose) {
            System.out.println("totalObjectCtr = " + totalObjectCtr);
        }

        // Head of the free chunk list, walked by analyzeHeap when verbose output is on.
        freeList = space.readInt(stglobal + 0x40c);
        if (Dump.verbose) {
            System.out.println("freeList = " + hex(freeList));
        }

        int freeTail = space.readInt(stglobal + 0x410);
        if (Dump.verbose) {
            System.out.println("freeTail = " + hex(freeTail));
        }

        int deferredList = space.readInt(stglobal + 0x414);
        if (Dump.verbose) {
            System.out.println("deferredList = " + hex(deferredList));
        }
        if (Dump.verbose) {
            System.out.println("");
        }

        // Leaves the main heap as the default range for stIsValidHandle.
        heapbase = mh_heapbase;
        heaplimit = mh_heaplimit;

    }

    /**
     * Checks the doubly linked thread list that starts at rootTid, with the next link at offset 0
     * and the previous link at offset 4. Each element's previous link must equal the element
     * visited before it, and zero for the first. A read error ends the walk with a message, and a
     * blank line follows only if a mismatch was reported.
     */
    void checkTidChain(Document document)
    {
        boolean warned = false;

        if (rootTid != 0) {
            int tid = 0, last = 0;

            try {
                for (tid = rootTid; tid != 0; tid = space.readInt(tid)) {
                    int next = space.readInt(tid + 4);
                    if (next != last) {
                        document.println("Warning! in tid " + hex(tid) + " prev pointer does not match! expected " + hex(last) + " found " + hex(next));
                        warned = true;
                    }
                    last = tid;
                }
            }
            catch (Exception e) {
                document.println("*** uh oh " + hex(tid));
            }
        }
        if (warned)
            document.println("");
    }


    /**
     * Decides the class block layout on the first call: if the word at cb + 28 points back at cb
     * the block is taken as Haifa, otherwise as 131. Later calls throw on the other shape, though
     * a 131 block may point back at + 28 if it also does so at + 12. The name pointer is read at
     * cb + 64 (131) or cb + 12, and the zero-terminated name is cached by that pointer.
     */
    String cbName(int cb) throws Exception
    {
        if (space.readInt(cb + 28) == cb) {
            if (checkedVersion) {
                if (is131) {
                    if (space.readInt(cb + 12) != cb) {
                        throw new Error("Blooming heck!");
    }
                }
            }
            else {
                is131 = false;
            }
        }
        else {
            if (checkedVersion) {
                if (! is131) {
                    throw new Error("Blooming heck!");
                }
            }
            else {
                is131 = true;
            }
        }
        checkedVersion = true;

        int ptr = is131 ? space.readInt(cb + 64) : space.readInt(cb + 12);
        int start = ptr;

        String name = (String)names.get(new Integer(start));

        if (name == null) {
            StringBuffer stringBuffer = new StringBuffer();

            try {
                int c;
                // Each byte becomes one char as it stands, with no code page conversion, until a
                // zero byte ends the name.
                while ((c = space.readUnsignedByte(ptr++)) != 0)
                    stringBuffer.append((char)c);
            }
            catch (Exception e) {
                // A read failure returns a placeholder and caches nothing, so a later call reads
                // the name again.
                return "(error reading " + hex(ptr) + ")";
            }

            name = stringBuffer.toString();
            names.put(new Integer(start), name);
        }

        return name;
    }

    /**
     * Encodes text in ISO-8859-1 or Cp500, turns its first four bytes into an int with Dump.getInt
     * and compares that with the word at address, throwing an Error on mismatch.
     */
    void expect(int address, String text, boolean isAscii) throws Exception
    {
        int ulong;
        byte[] bytes;

        if (isAscii)
            bytes = text.getBytes("8859_1");
        else
            bytes = text.getBytes("Cp500");

        ulong = Dump.getInt(bytes, 0);

        int expected = ulong;
        int found = space.readInt(address);
        if (found != expected) {
            throw new Error("did not find expected eyecatcher! found " + hex(found) + " expected " + hex(expected));
        }
    }

    /**
     * Lookup only; returns null for an address that no earlier addClass call registered.
     */
    ClassClass getClass(int address) throws Exception
    {
        Integer key = new Integer(address);
        ClassClass class_class = (ClassClass)classes.get(key);
        return class_class;
    }

    /**
     * Creates one ClassClass per address; a later call for the same address returns the existing
     * entry and keeps its first loader label.
     */
    ClassClass addClass(int address, String loader) throws Exception
    {
        Integer key = new Integer(address);
        ClassClass class_class = (ClassClass)classes.get(key);

        if (class_class == null) {
            class_class = new ClassClass(this, address, cbName(address), loader);
            classes.put(key, class_class);
        }

        return class_class;
    }

    /**
     * Examine a class chain and populate structures accordingly
     * The class chain is loaded ACS or 'pre-loaded' system classes
     */
    void addClassChain(int cb, String loader)
    {
        // The next class block is at cb + 32, and a zero link ends the chain; a read failure stops
        // the walk but keeps every class added before it.
        try {
            while (cb != 0 ) {
                addClass(cb, loader);
                cb = space.readInt(cb + 32);
            }
        }
        catch (Exception e) {
            if (Dump.debug) {
                System.out.println("Warning: dodgy cb in class chain: 0x" + hex(cb));
            }
        }
    }

    boolean isLive(int address)
    {
        Tcb[] tcbs = space.tcbs();
        for (int i = 0; i < tcbs.length; i++)
            if (tcbs[i].inAllocCache(address)) {
                System.out.println("yes! " + hex(address));
                System.exit(1);
                return true;
            }
        return false;
    }

    /**
     * One bitmap bit covers 8 bytes, so one 32-bit word covers 256 bytes, with bits taken from the
     * top down. Example: offset 0x128 reads the word at allocbits + 4 (0x128 >> 8 = 1, times 4)
     * and uses bit (0x128 >> 3) & 31 = 5, giving mask 0x04000000.
     */
    boolean isLiveChunk(int chunk) throws Exception
    {
        int offset = chunk - mh_heapbase;
        int bits = space.readInt(allocbits + ((offset >> 8) << 2));
        // The unsigned shift keeps the single bit from spreading into the sign bits.
        int mask = ((int)0x80000000 >>> ((offset >> 3) & (32-1)));
        return ((bits & mask) != 0);
    }

    /**
     * Scan a range of 'chunks' in a heap and process them
     */
    void processChunks(int base, int top) throws Exception {
        // Counts chunks so that progress is logged every 0x20000 chunks, or for every chunk when
        // verbose() is on.
        int j = 0;
        int chunk = base;
        while (chunk < top) {
            boolean isLive = isLiveChunk(chunk);
            // Masking drops the three low flag bits and the two top bits, leaving the chunk length
            // in bytes, 4-byte header included; the object itself starts after that header.
            int length = space.readInt(chunk) & 0x3ffffff8;

            if (length > 0x10000000) {
                System.out.println("bad chunk at " + hex(chunk) +
                " chunk[0] = " + hex(space.readInt(chunk)));
                System.out.println("last address = " + hex(lastaddress));
            }

            if (isLive) {
                processObject(chunk + 4, length - 4);
            }
            else if (includeDead) {
                // Free chunks can hold stale data, so any Throwable from them, including the Error
                // processObject throws, is ignored.
                try {
                    processObject(chunk + 4, length - 4);
                }
                catch (Throwable t) {
                }
            }

            if (verbose() || ((j++ % 0x20000) == 0))
                if (handler != null)
                    handler.log("analyzing heap at " + hex(chunk) + " total objects so far = " + totalObjects);
            chunk += length;

            if (length == 0 || chunk < 0 || chunk > top + 0x10) {
                System.out.println("found bad length? " + hex(length));
            }

            // A zero length would never move chunk forward, so the scan stops there.
            if (length == 0)
                break;
        }
    }

    /**
     * Reports every known class block first with a fixed size of 0x100, then walks the main and
     * transient heaps chunk by chunk, and then the cache block of each thread.
     */
    void analyze131Heap() throws Exception
    {
        heapbase = mh_heapbase;
        heaplimit = mh_heaplimit;

        for (Enumeration e = classes.elements(); e.hasMoreElements(); ) {
            ClassClass class_class = (ClassClass)e.nextElement();
            if (handler != null)
                handler.classDump(class_class.cb, cbName(class_class.cb), class_class.staticReferences(), 0x100);
        }

        /**
         * Scan mainheap and TH
         */
        processChunks(mh_heapbase, mh_heaplimit);
        processChunks(th_heapbase, th_heaplimit);

        /*
        The heaps do not report the TLHs held by threads
        */
        Tcb[] tcbs = space.tcbs();

        for (int i = 0; i < tcbs.length; i++) {
            int cacheBlock = tcbs[i].cacheBlock();
            int cacheSize = tcbs[i].cacheSize();
            int cacheOrigSize = tcbs[i].cacheOrigSize();

            // A thread with no cache block, or one of zero original size, is skipped.
            if (cacheBlock != 0 && cacheOrigSize != 0) {

                try {
	                /*
    	            Process the used part of the TLH ourself
    	        	*/
                    int block = cacheBlock + cacheSize;
                    while (block < cacheBlock + cacheOrigSize) {
                        int ulong, length;

                        ulong = space.readInt(block);
                        length = (int) ulong & 0x3FFFFFF8;

                        processObject(block + 4, length - 4);

                        block += length;

                        if (length == 0 || block < 0) {
                            System.out.println("found bad length? " + hex(length));
                        }

                        // As in processChunks, a zero length would loop forever, so the walk of
                        // this cache block ends.
                        if (length == 0) {
                            break;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Turns an object's first word into its class block address: post-RAS it points to a method
     * block whose ASCII CLMT eyecatcher is checked and whose class is at + 8, and before that the
     * class is the first word it points to.
     */
    int methodsToClass(int methods) throws Exception
    {
        if (isPostRas)
        {
            // It is a Method Block. (MB)
        	expect(methods, "CLMT", true);
            return space.readInt(methods + 8);
        }
        else
        {
            // It is just a methods. (pre-Ras)
            return space.readInt(methods);
        }
    }

    /**
     * Prints each object in the main heap that holds the word x, classifying the holder as an
     * array (bit 0x2 of its flags word), an instance with a class name, or unknown; matching
     * starts 12 bytes into the chunk, after the length and both header words.
     */
    void searchHeap(int x) throws Exception
    {
        heapbase = mh_heapbase;
        heaplimit = mh_heaplimit;

        int j;

        System.out.println("searchHeap: value = " + hex(x) + " base = " + hex(heapbase) + " limit = " + hex(heaplimit));

        for (int i = heapbase; i < heaplimit; i += j) {

            j = space.readInt(i) & 0x3ffffff8;

            // A zero chunk length ends the scan, since i would never move forward.
            if (j == 0)
                break;

            for (int k = i + 12; k < i + j; k += 4) {
                if (space.readInt(k) == x) {
                    System.out.println("found it at " + hex(i + 4));
                    int off1 = space.readInt(i + 4);
                    int off2 = space.readInt(i + 8);
                    if ((off2 & 0x2) == 0x2) {
                        System.out.println("found ref to " + hex(x) + " in array at " + hex(i + 4));

                    } else if (off1 != 0) {
                        int f = methodsToClass(off1);
                        String name = cbName(f);
                       	System.out.println("found ref to " + hex(x) + " in object " + name + " at " + hex(i + 4));

                    } else {
                        System.out.println("found ref to " + hex(x) + " in unknown at " + hex(i + 4));
                    }
                }
            }
        }
    }

    /**
     * Walks the areas listed in space.addresses whose first word is a fixed eyecatcher, reading
     * their length at + 0x18. Only areas longer than 6 * 1024 * 1024 * 16 = 0x6000000 bytes are
     * treated as Java heap, which begins 0x1000 into the area. processBlock returns how far to
     * move, and an unreadable block is skipped 4k at a time.
     */
    void analyzeHaifaHeap() throws Exception {
        IntegerArray addresses = space.addresses;

        for (int i = 0; i < addresses.size(); i++) {
            int hanc = addresses.get(i);

            if (space.readInt(hanc) == 0xC8C1D5C3) {
                int length = space.readInt(hanc + 0x18);

                if (verbose()) {
                    System.out.println("found HANC at " + hex(hanc) + " length = " + hex(length) + " in asid " + space.hexId());
                }

                if (length > 6 * 1024 * 1024 * 16) {
                    if (handler != null)
                        handler.log("found Haifa Java heap of size 0x" + hex(length));
                    heapbase = hanc + 0x1000;
                    heaplimit = hanc + length;
                    for (int chunk = hanc + 0x1000; chunk < hanc + length;) {
                        try {
                            int header_off  = space.readInt(chunk);
                            int header_len = space.readInt(chunk + 0x4);
                            chunk += processBlock(chunk);
                        }
                        catch (Exception e) {
                            if (verbose())
                                System.out.println("*** error reading " + hex(chunk) + " ***");
                            chunk += 0x1000;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a reference graph from one heap walk: instances, class blocks and arrays become
     * vertices with their heap references. Finalizer instances are left out when graph.nofinal is
     * set, and the graph is then printed with names from getName.
     */
    public void findRoots(Graph graph) throws Exception {
        this.graph = graph;
        printstrings = graph.printstrings;

        analyze(new HeapdumpContentHandler() {
            public void instanceDump(int address, String className, int refs[], int length) {
                if (graph.nofinal && className.equals("java/lang/ref/Finalizer"))
                    ;
                else
                    graph.addVertex(address, refs, length);
            }

            public void classDump(int address, String className, int refs[], int length) {
                // Class blocks get a fixed vertex size of 300 instead of their length.
                graph.addVertex(address, refs, 300);
            }

            public void objectArrayDump(int address, String className, int refs[], int length) {
                // Vertex size is 4 bytes per reported reference; references outside the heap
                // ranges were already left out, so nulls and stray values add nothing.
                graph.addVertex(address, refs, refs.length << 2);
            }

            public void primitiveArrayDump(int address, int typ, int length) {
                graph.addVertex(address, length);
            }

            // The heap walk never calls error or addEdge on its handler, so reaching either one
            // trips an assertion.
            public void error(String message) {
                Assert(false);
            }

            public void addEdge(int from, int to) {
                Assert(false);
            }

            public void log(String s) {
                Graph.log(s);
            }
        });
        Graph.log("");
        Graph.log("end heap analysis");
        graph.print(new PrintClient() {
            public String getName(int address) {
                return xgetName(address);
            }
        });
    }

    /**
     * Stores handler for processObject and picks the walk from is131; if no cbName call happened
     * during construction, is131 keeps its initial true value.
     */
    void analyze(HeapdumpContentHandler handler) throws Exception
    {
        this.handler = handler;

        if (handler != null)
            handler.log("begin heap analysis");

        if (is131)
            analyze131Heap();
        else
            analyzeHaifaHeap();
    }

    /**
     * Unlike analyzeHeap, this logs its end message through the handler, so handler must not be
     * null here.
     */
    public void scanHeap(HeapdumpContentHandler handler, boolean includeDead) throws Exception {

        this.includeDead = includeDead;

        analyze(handler);

        handler.log("");
        handler.log("end heap analysis, cache misses = " + space.cacheMisses);
    }

    public void analyzeHeap(Document document, HeapdumpContentHandler handler) throws Exception {

        analyze(handler);

        document.println("");
        document.println("*** dump of live objects in the heap ***");
        document.println("");

        printCounts(document, livecounts);
        document.println("");
        document.println("end heap analysis, cache misses = " + space.cacheMisses);
        document.println("total objects = " + totalObjects + " total length = " + totalLength);

        // The free-list dump is written only for the 131 layout and only when verbose output is
        // on.
        if (! is131 || ! verbose())
            return;

        document.println("*** dump of free list: ***");
        int chunk = freeList;
        int count = 0;

        // Each free chunk holds its length at + 0 and the next chunk at + 4; count is the running
        // byte total, and a read error ends the dump.
        while (chunk != 0) {
            try {
                int len = space.readInt(chunk);
                count += len;
                document.println("chunk = " + hex(chunk) + " free total = " + count);
                chunk = space.readInt(chunk + 0x4);
            }
            catch (Exception e) {
                document.println("*** problem reading chunk " + hex(chunk));
                return;
            }
        }
    }

    /**
     * Writes to standard output, not to document; the superclass name comes from classes and
     * prints as null when that class block was never registered.
     */
    public void dumpClass(Document document, ClassClass class_class) throws Exception {

        ClassClass scclass = getClass(class_class.cbSuperclass());

        System.out.println("class " + class_class + " (" + hex(class_class.cb) + ") extends " + scclass + " (" + hex(class_class.cbSuperclass()) + ")");

        ClassMethod[] methods = class_class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            ClassMethod method = methods[i];
            System.out.println("    method " + method);
            if (Dump.verbose) {
                System.out.println("        local variable count " + method.mbLocalVariableCount());
            }
        }
    }

    /**
     * Prints the method of an mdata block and its inlined call sites. The table at + 0xC holds a
     * count and then 8-byte pairs of an address and a chain pointer, so entry i is at 4 + 8i and 8
     * + 8i. Each chain node holds a method at + 0 and the next node at + 4, printed as caller
     * links joined by " <- ".
     */
    public void dumpMdata(Document document, int method_mdata) throws Exception {
        int cb = space.readInt(method_mdata);
        ClassMethod method = new ClassMethod(this, cb);

        System.out.println("Dump of mdata at 0x" + hex(method_mdata));
        System.out.println("");
        System.out.println("Method: " + method.fullname());
        System.out.println("");

        int inlinedInfo = space.readInt(method_mdata + 0xC);

        if (inlinedInfo != 0) {
            int inlinedCount = space.readInt(inlinedInfo);

            System.out.println("Found " + inlinedCount + " inlined methods");
            System.out.println("");

            for (int i = 0; i < inlinedCount; i++) {
                int inlinedAddr = space.readInt(inlinedInfo + 4 + (i << 3));
                int dataPtr = space.readInt(inlinedInfo + 8 + (i << 3));
                System.out.print("0x" + hex(inlinedAddr) + ": ");
                boolean first = true;
                while (dataPtr != 0) {
                    int psCB = space.readInt(dataPtr);
                    ClassMethod psMethod = new ClassMethod(this, psCB);
                    System.out.print((first ? "" : " <- ") + psMethod.fullname());
                    first = false;
                    dataPtr = space.readInt(dataPtr + 0x4);
                }
                System.out.println("");
            }
        }
    }

    /**
     * analyze(null) is run only for its side effects: instances of java/lang/Class found in the
     * heap are added to classes before they are listed.
     */
    public void dumpClasses(Document document, HeapdumpContentHandler handler) throws Exception {

        System.out.println("Scanning heap, please wait...");

        analyze(null);

        System.out.println("");
        System.out.println("*** dump of classes in the heap ***");
        System.out.println("");

        for (Enumeration e = classes.elements(); e.hasMoreElements(); ) {
            ClassClass class_class = (ClassClass)e.nextElement();
            dumpClass(document, class_class);
        }
    }

    /**
     * Reads a Properties object as a hashtable: the bucket array is at + 8, with entries after its
     * 8-byte header, and the bucket count is at + 0xC. Each entry chain has its key at + 12, value
     * at + 16 and next entry at + 20. The defaults object at + 0x28 is appended recursively until
     * a zero link.
     */
    void appendProperties(Table table, int props) throws Exception
    {
        Assert(props > 0);
        Assert(getName(props).equals("java/util/Properties"));

        int table_addr = space.readInt(props + 0x8);
        int table_col = space.readInt(props + 0xc);
        for (int i = 0; i < table_col; i++) {
            int e = space.readInt(table_addr + 0x8 + (i << 2));
            while (e != 0) {
                int key = space.readInt(e + 12);
                int value = space.readInt(e + 16);
                table.addRow(space.readStringObject(key), space.readStringObject(value));
                e = space.readInt(e + 20);
            }
        }

        int def = space.readInt(props + 0x28);
        if (def != 0)
            appendProperties(table, def);
    }

    /**
     * Walks the heap without a handler so that every class block is registered, then adds the
     * props static of the first class named java/lang/System.
     */
    public void dumpProperties(Document document, HeapdumpContentHandler handler) throws Exception {

        System.out.println("Scanning heap, please wait...");

        analyze(null);

        document.println("");
        document.println("*** dump of system properties ***");
        document.println("");

        Table table = new Table("key", "value");

        for (Enumeration e = classes.elements(); e.hasMoreElements(); ) {
            ClassClass class_class = (ClassClass)e.nextElement();
            if ("java/lang/System".equals(class_class.toString())) {
                appendProperties(table, class_class.getStaticField("props"));
                break;
            }
        }

        document.addElement(table);
    }


    /**
     * Builds parallel arrays of names and counts; reverseSort reports each swap it makes on
     * totals, and the same swap on names keeps the pair aligned, so rows come out in descending
     * count order.
     */
    void printCounts(Document document, Hashtable t)
    {
        int count;
        String[] names = new String[t.size()];
        IntegerArray totals = new IntegerArray();

        int i = 0;
        for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            count = ((Integer)t.get(name)).intValue();
            names[i++] = name;
            totals.add(count);
        }

        totals.reverseSort(new SortListener() {
            public void swap(int i, int j) {
                String s = names[i];
                names[i] = names[j];
                names[j] = s;
            }
        });

        Table table = new Table(new String[] {"count", "class" });

        for (i = 0; i < t.size(); i++) {
            table.addRow(new String[] { "" + totals.get(i), names[i] } );
        }

        document.addElement(table);
    }

    /**
     * Element size is 2 to the power of bits 3 and 4 of the flags word, plus the 8-byte header.
     * Example: flags 0x5A gives (0x5A >> 3) & 3 = 3, 8-byte elements, so 10 elements take 88
     * bytes; flags 0x12 gives 4-byte elements.
     */
    final int arrayLength(int ulong, int count)
    {
        int lg2 = ((ulong >> 3) & 0x3);

        int length = (1 << lg2) * count;

        // add the 8 byte array header
        length += 8;

        return length;
    }

/**
 * Works out the contents of a 4k block of the Haifa heap.
 *
 * A block starting with an array header of 2k or more is processed
 * as that one array and the scan skips to the next 4k boundary.
 * Otherwise the block is taken to hold objects of a single size,
 * found by trying sizes in steps of 4 until every slot in the block
 * looks like a valid array or instance.
 */

    int processBlock(int chunk) throws Exception
    {
        int count = space.readInt(chunk);
        int ulong = space.readInt(chunk + 4);

        int blocklength;

        // Bit 0x2 together with a value no larger than 0x5A marks an array header, whose first
        // word is the element count.
        if ((ulong & 0x02) == 0x02 && ulong <= 0x5A) {

            blocklength = arrayLength(ulong, count);

            if (blocklength >= 0x800) {
                processObject(chunk, blocklength);
                // Large arrays fill whole 4k blocks, so the step is rounded up; a 0x1804-byte
                // array moves the scan by 0x2000.
                return (blocklength + 0xFFF) & 0xFFFFF000;
            }
        }
        else if (ulong != 0) {
        if (verbose())
            System.out.println("unknown block flags at " + hex(chunk));
            return 0x1000;
        }
        else {
            // A zero flags word is taken as an instance, starting the size search at the 8-byte
            // header size.
            blocklength = 8;
        }

//        Here we must find out what the instance size is:
//        scan the remainder of chunk looking for valid looking
//        objects at each candidate size

        int clen = (blocklength + 3) & ~3;
        boolean failed = false;

        // Candidate sizes run upward from the first object's length rounded to 4; an array header
        // with 3 one-byte elements, for example, is 11 bytes long and so starts the search at 12.
        next:
        while (clen < 2048) {

            failed = false;

            for (int i = chunk + clen; i < chunk + 4096; ) {

                count = space.readInt(i);
                ulong = space.readInt(i + 4);

                // An array slot fits only if its whole length fits in the candidate size.
                if ((ulong & 0x02) == 0x02 && ulong <= 0x5A) {

                    blocklength = arrayLength(ulong, count);

                    if (blocklength > clen) {
                        failed = true;
                    }
                    else {
                        i += clen;
                        continue;
                    }
                }
                else if (ulong != 0 || (count != 0 && count < 0x10000000) || (count & 0x3) != 0) {
                    failed = true;
                }
                else {
                    // The first word must lead to a readable word 12 bytes into what it points to;
                    // an unreadable address rejects this candidate size.
                    try {
                        if (count != 0) {
                            int cb = space.readInt(count);
                            space.readInt(cb + 12);
                        }
                        i += clen;
                        continue;
                    }
                    catch (Exception e) {
                        failed = true;
                    }
                }

                if (failed) {
                    clen += 4;
                    continue next;
                }
            }
            // Reached only when every slot in the block passed, leaving failed false with the
            // current clen.
            break;
        }

        if (! failed) {
            // Every slot of the chosen size, starting at the block start itself, is passed to
            // processObject.
            for (int i = chunk; i < chunk + 4096; i += clen) {
                processObject(i, clen);
            }
        }
        else {
            if (verbose()) {
                System.out.println("couldn't figure out " + hex(chunk));
            }
        }

        // Apart from the large-array case, exactly one 4k block is consumed, whether or not its
        // layout was found.
        return 0x1000;
    }

    /**
     * Only values inside the current heap range or the transient heap count as references; nulls
     * and other pointers are dropped.
     */
    boolean stIsValidHandle(int p)
    {
        return (p >= heapbase && p < heaplimit) || (p >= th_heapbase && p < th_heaplimit);
    }

    /**
     * Counts by getName, so with printstrings each char array content becomes its own key, and
     * unreadable objects are counted under "error".
     */
    void addCount(int object)
    {
        String name = getName(object);

        Integer total = (Integer)livecounts.get(name);

        if (total == null) {
            livecounts.put(name, new Integer(1));
        }
        else {
            livecounts.put(name, new Integer(total.intValue() + 1));
        }
    }

    boolean is_normal_object(int ulong)
    {
        return (ulong & 0x2) == 0;
    }

    /**
     * The first class block named java/lang/Class is cached, and later tests compare addresses
     * only.
     */
    boolean clJavaLangClass(int cb) throws Exception
    {
        if (clJavaLangClass != 0)
            return cb == clJavaLangClass;

        if (cbName(cb).equals("java/lang/Class")) {
            clJavaLangClass = cb;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * object points at the header word that holds the class link or element count: chunk + 4 in
     * the 131 walk, or the slot start in the Haifa walk. Every object is counted, but references
     * are collected only when handler is set. A failure while decoding an instance becomes an
     * Error, so a caller must catch Throwable to carry on.
     */
    void processObject(int object, int length) throws Exception
    {
        totalLength += length;
        totalObjects++;
        lastaddress = object;

        int methods = space.readInt(object);
        int ulong = space.readInt(object + 4);

        addCount(object);

        if (is_normal_object(ulong)) {
            try {
                int cb = methodsToClass(methods);

                // An instance of java/lang/Class is itself a class block, so it is registered and
                // reported with its static references.
                if (clJavaLangClass(cb)) {
                    ClassClass class_class = addClass(object, "Middleware");
                    if (handler != null)
                    handler.classDump(object, cbName(object), class_class.staticReferences(), length);
                }
                else if (handler != null) {
                    IntegerArray crefs = null;
                    // The offset list holds 16-bit odd offsets and ends with zero; a class without
                    // one yields an instance with no references.
                    int col = cbObjectOffsets(cb);

                    if (col != 0) {
                        int offset;
                        while ((offset = space.readShort(col)) != 0) {

                            Assert(offset > 0);

                            if (offset >= length)
                                System.out.println("bad offset " + hex(offset) + " in class " + cbName(cb) + " for object " + hex(object) + " is live " + isLiveChunk(cb - 4));
                            Assert(offset < length);
                            Assert((offset & 1) != 0);

                            // Offsets are odd, so object + 7 + offset is word aligned; offset 1
                            // reads the first field at object + 8, just past the two header words.
                            int p = space.readInt(object + 7 + offset);

                            if (p != 0 && stIsValidHandle(p)) {
                                if (crefs == null)
                                    crefs = new IntegerArray();
                                crefs.add(p);
                            }
                            col += 2;
                        }
                    }
                    int refs[] = (crefs == null) ? new int[0] : crefs.toArray();
                    handler.instanceDump(object, cbName(cb), refs, length);

                }
            }
            catch (Exception e) {
                if (! includeDead)
                    e.printStackTrace();
                throw new Error("yuk");
            }
         }

        else if (ulong > 0 && ulong <= 0x5A) {

            if (handler == null)
                return;

            // Flags 0x12 mark an array of references whose first word is the element count;
            // elements start at + 8 and the element class block follows the last element.
            if (ulong == 0x12) {
                IntegerArray crefs = null;

                for (int i = 0; i < methods; i++) {
                    int p = space.readInt(object + 8 + (i << 2));
                    if (p != 0 && stIsValidHandle(p)) {
                        if (crefs == null)
                            crefs = new IntegerArray();
                        crefs.add(p);
                    }
                }

                int cb = space.readInt(object + 8 + (methods << 2));
                int refs[] = (crefs == null) ? new int[0] : crefs.toArray();
                handler.objectArrayDump(object, cbName(cb), refs, length);
            }
            else {
                // The type index is the same 4-bit field that getName uses to pick from arrayName.
                int type = (ulong >> 3) & 0xf;
                handler.primitiveArrayDump(object, type, length);
            }
        }
    }

    /**
     * Zero means the class has no reference fields to scan.
     */
    int cbObjectOffsets(int cb) throws Exception
    {
        return space.readInt(cb + 184);
    }

    /**
     * Indexed by bits 3 to 6 of an array's flags word.
     */
    String[] arrayName = new String[] {
        "unknown array type",
        "unknown array type",
        "array of references",
        "unknown array type",
        "array of boolean",
        "array of char",
        "array of float",
        "array of double",
        "array of byte",
        "array of short",
        "array of int",
        "array of long",
        "unknown array type",
        "unknown array type",
        "unknown array type",
        "unknown array type"
    };

    int finalClass;
    boolean foundFinalClass;

    /**
     * Kept public for the PrintClient in findRoots, which names graph vertices through it.
     */
    public String xgetName(int address)
    {
        return getName(address);
    }

    /**
     * Arrays are named from arrayName, except char arrays when printstrings is set, which show up
     * to 40 UTF-16 units and are interned so equal names share one String. Instances go through
     * methodsToClass and cbName, and any read failure gives "error".
     */
    public String getName(int address)
    {
        try {

            int ulong = space.readInt(address + 4);

            if ((ulong & 0x02) == 0x02) {

                int index = (ulong >> 3) & 0xf;

                if (index == 5 && printstrings) {
                    int length = space.readInt(address);

                    if (length > 40)
                        length = 40;

                    char[] chars = new char[length];

                    for (int i = 0; i < length; i++)
                        chars[i] = (char)space.readShort(address + 8 + (i << 1));

                    return ("array of char: " + new String(chars)).intern();
                }
                else {
                    return arrayName[index];
                }
            }
            else {

                int methods = space.readInt(address);
                int cb = methodsToClass(methods);

                return cbName(cb);
            }
        }
        catch (Exception e) {
            return "error";
        }
    }

    /**
     * Lowercase hex without leading zeros; negative values print as 32-bit two's complement, so -1
     * prints as ffffffff.
     */
    static String hex(int x)
    {
        return Integer.toHexString(x);
    }

    public int asid()
    {
        return space.id;
    }

}
