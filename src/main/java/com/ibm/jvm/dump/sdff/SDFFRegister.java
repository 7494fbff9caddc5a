/*
 * Reads one thread's register block from an SDFF file and formats it as sorted name-plus-hex
 * strings. loadFromFile seeks to an offset, reads a count and a width, checks both, then reads
 * 8-byte name and 8-byte value pairs into two parallel vectors. getStringArray and getStringValue
 * both build the same padded entries and sort them; the second joins them four to a line.
 * printSdff writes a REGISTER section whose four fields are zero.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Vector;

class SDFFRegister extends DvRegister {

    /**
     * Parallel to values: position i in both vectors is the same register, in file order; only
     * loadFromFile fills them.
     */
    private Vector names;
    private Vector values;

    /**
     * Loops use count rather than the vector sizes, so count must never exceed the number of
     * stored pairs.
     */
    private long count;
    /**
     * Register width in bytes, kept at 4, 8 or 16 (otherwise 0); it fixes how many hex digits each
     * value is padded to.
     */
    private long size;

    public SDFFRegister() {

        names = new Vector();
        values = new Vector();
    }

    public String[] getStringArray() {

        int numRegs = (int) count;
        String[] registers = new String[numRegs];

        Vector someVector = new Vector();

        for (int i = 0; i < count; i++) {

            String temp1 = Long.toHexString(((Long) values.get(i)).longValue());

            // Two hex digits per byte, so with size 4 the value 0x1f becomes "0000001f".
            int targetLength = (int) (2 * size);
            while (temp1.length() < targetLength) {
                temp1 = "0" + temp1;
            }

            // Names are always 8 characters, so the value digits start at the same column in every
            // entry.
            someVector.add((String) names.get(i) + temp1);

        }

        // The 8-character name comes first in each entry, so this sort orders the registers by
        // name.
        Collections.sort(someVector);

        for (int i = 0; i < count; i++) {
            registers[i] = (String) someVector.get(i);

        }

        return registers;
    }

    public DvAddress getAddressValue() {

        return null;
    }

    public String getStringValue() {

        String buf = "";

        Vector someVector = new Vector();

        for (int i = 0; i < count; i++) {

            String temp1 = Long.toHexString(((Long) values.get(i)).longValue());

            int targetLength = (int) (2 * size);
            while (temp1.length() < targetLength) {
                temp1 = "0" + temp1;
            }

            someVector.add((String) names.get(i) + temp1);

        }

        Collections.sort(someVector);

        for (int i = 0; i < count; i++) {
            // A new indented line is started every four entries, so ten registers give lines of 4,
            // 4 and 2.
            if (0 == i % 4) {
                buf = buf + "\n   ";
            }
            buf = buf + (String) someVector.get(i) + "   ";
        }

        // buf stays empty only when count is 0, for example after an unusable size was rejected.
        if (buf.equals("")) {
            buf = "\n  --- No register data for this thread --- \n";
        }

        return buf;
    }

    public String description() {

        return "";
    }

    /**
     * index is the position in file order, not in the sorted output.
     */
    public long getValue(int index) {

        return ((Long) values.get(index)).longValue();

    }

    public String getName(int index) {

        return (String) names.get(index);

    }

    public long getCount() {

        return count;
    }

    void printSdff(Sdff sdff) throws IOException {
        long startLength;

        // The leading zero long is written at startLength, the position later handed to
        // printLength after the -1 end marker.
        startLength = sdff.getFilePointer();

        sdff.writeLong(0);
        sdff.writeBytes(new String("REGISTER"));
        sdff.writeLong(0);
        sdff.writeLong(0);
        sdff.writeLong(0);
        sdff.writeLong(0);

        // end marker
        sdff.writeLong(-1);

        sdff.printLength(startLength);
    }

    /**
     * addr is an absolute file offset. I/O errors are caught here, so a register object is always
     * returned, possibly with no registers.
     */
    public static SDFFRegister loadFromFile(long addr, RandomAccessFile rafile) {

        DvUtils.writetoTrace("Entry to SDFFRegister:loadFromFile...");

        long position = addr;
        DvUtils.writetoTrace("  .... Loading SDFFRegister object from file :" + addr);

        SDFFRegister reg = new SDFFRegister();

        try {

            rafile.seek(position);

            // The eye-catcher value read here is not used.
            long addrx = rafile.readLong(); // skip eye catcher
            rafile.skipBytes(8); // skip nextOffset

            reg.count = rafile.readLong();
            reg.size = rafile.readLong();

            DvUtils.writetoTrace("  .... count of registers in this section is:" + reg.count + " with size " + reg.size);

            // check that the size parameter is reasonable and clear the
            // register count if it is not
            if ((reg.size != 4) && (reg.size != 8) && (reg.size != 16)) {

                // assume some error has occurred!
                reg.count = 0;
                reg.size = 0;
            }

            // Registers past the cap of 64 are not read.
            int numCount = (int) reg.count;

            // cap an implausibly large register count
            if (numCount > 64) {
                DvUtils.trace("\n*******************\n" +

                        " There were " + numCount + " registers for this thread\n" + "found in the SDFF (which seems somewhat excessive!).\n" + "This suggests a problem with jextract. Only 64 stored.\n" + "*******************\n", 0, true);
                numCount = 64;
                reg.count = numCount;
            }

            // Now that "count" and "size" are correctly initialized, read
            // the register name/value pairs

            for (int i = 0; i < numCount; i++) {

                // Each pair takes 16 bytes: an 8-byte name, then a value that readLong decodes as
                // a big-endian long.
                byte[] nameArray = new byte[8];

                rafile.read(nameArray);
                // All 8 bytes become the name, including any padding characters.
                String tempName = new String(nameArray, "ASCII");

                long value = rafile.readLong();

                // add the registers back to the collections
                reg.names.add(tempName);
                reg.values.add(new Long(value));

            }

        } catch (

        IOException en) {
            DvUtils.errorMsg("IOException in SDFFThread: loadFromFile", 0);
            // After a failed read, count is lowered to the number of pairs stored so far, so the
            // formatting loops stay within the vectors.
            reg.count = reg.names.size();

        }

        DvUtils.writetoTrace("Exit from SDFFRegister:loadFromFile");

        return reg;

    }

}
