package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class SDFFMemoryMap {

    public Vector segments;

    public SDFFMemoryMap() {
        segments = new Vector(50);
    }
    
    public SDFFMemoryMap(DvFileReader reader, SDFFDump dump) throws IOException {
        segments = new Vector(50);
        // need to make sure that there is a mechanism here to create
        // the thread list as well - they will be needed later when we
        // look at native frames etc to see what frame type the native
        // routines are for each thread - e.g. mysrv.dll might be accessed
        // two different ways in different threads

    }

    /**
     * Writes the memory-map section in this order: the standard header, each Segment in vector
     * order, then a -1 end marker. printLength receives the offset taken before the header.
     */
    public void printSdff(Sdff sdff) throws IOException {
        long startLength;

        startLength = sdff.getFilePointer();
        (new SdffStd(SdffConstants.SEGMENT_Sdffmmap, SdffConstants.VERSION1_0_0)).printSdff(sdff);

        for (Enumeration e = segments.elements(); e.hasMoreElements();)
            ((Segment) e.nextElement()).printSdff(sdff);

        // end marker
        sdff.writeLong(-1);

        sdff.printLength(startLength);
    }

    public void printMemory(Sdff sdff, DvFileReader reader) throws IOException {
        long startLength;

        System.err.print('\n');
        startLength = sdff.getFilePointer();
        (new SdffStd(SdffConstants.SEGMENT_Sdffmem, SdffConstants.VERSION1_0_0)).printSdff(sdff);

        sdff.fixupMap();       

        // Copies the whole core from offset 0 in 32768-byte chunks. The last chunk is cut to the
        // remainder, so a 70000-byte core goes out as 32768, 32768 and 4464 bytes. One '#' is
        // printed to stderr per chunk.
        reader.setPos(0);
        int area = 32768;
        long remain = reader.core.length();
        byte[] b = new byte[area];

        while (remain > 0) {
            if (remain < area)
                b = new byte[(int) remain];
            remain -= b.length;
            reader.read(b);
            sdff.write(b);
	    System.err.print('#');
        }

        // end marker
        sdff.writeLong(-1);

        sdff.printLength(startLength);
        System.err.print('\n');
    }

    public void printLoaded(Sdff sdff) throws IOException {
        DvUtils.trace("Printing Loaded", 0, false);
        long startLength;

        // The section starts on a 4-byte boundary with a zero long, then the 8-byte eye catcher;
        // the two trailing spaces keep it at 8 bytes.
        sdff.align(4);
        startLength = sdff.getFilePointer();
        sdff.writeLong(0);
        sdff.writeBytes("LOADED  ");

        for (Enumeration e = segments.elements(); e.hasMoreElements();) {
            Segment segment = (Segment) e.nextElement();
            // Only segments whose moduleType is 1 are written to the LOADED section.
            if (segment.moduleType == 1) {
                segment.printSdffLoaded(sdff);
            }
        }

        // end marker
        sdff.writeLong(-1);

        sdff.printLength(startLength);
    }

}
