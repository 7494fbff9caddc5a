package com.ibm.jvm.oldformat;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a trace file in the layout that TraceFile reads (see TraceFileHeader, TraceBufferHeader
 * and TraceEntry): a 40-byte header, then three 256-byte buffers, of the threads main (8f2000)
 * and Finalizer (8f2400), with entries of the trace points of TraceFormat.dat. The last entry of
 * main's first buffer goes on in its second. Times are ticks of 1 microsecond from the JVM's
 * start, 12:00:00 UTC.
 *
 * Usage: java -cp target/test-classes:target/classes com.ibm.jvm.oldformat.TraceFileMaker file [wrapped]
 * ("wrapped" writes the buffers as a file that has wrapped: the second, the third, then the first;
 * a file name with # gives two files, # replaced by 1 for the first two buffers and by 2 for the third).
 */
public class TraceFileMaker {

    /**
     * Header: "TRCF" (4) + five ints (20) + two longs (16) = 40 bytes.
     */
    public static final int BUFFER = 256, HEADER = 40;
    /**
     * P0 is the tick count at the JVM's start and S0 the same moment in milliseconds; times in
     * entries and buffers are offsets from these.
     */
    static final long P0 = 0x10000000L, S0 = 1765540800000L, MAIN = 0x8f2000, FINALIZER = 0x8f2400;

    final ByteOrder order;
    byte[] rest = new byte[0];

    public TraceFileMaker(ByteOrder order) {
        this.order = order;
    }

    ByteBuffer allocate(int n) {
        return ByteBuffer.allocate(n).order(order);
    }

    public byte[] header() {
        // Field order: magic, header size, two ints of 1, buffer size, pointer size 4, start
        // ticks, start milliseconds.
        return allocate(HEADER).put("TRCF".getBytes()).putInt(HEADER).putInt(1).putInt(1).putInt(BUFFER).putInt(4)
            .putLong(P0).putLong(S0).array();
    }

    /** An entry of the trace point at the time in ticks from the start; Integers take 4 bytes, Strings end with a zero. */
    byte[] entry(int id, int time, Object... data) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        for (Object o : data)
            d.writeBytes(o instanceof String ? (o + "\0").getBytes() : allocate(4).putInt((Integer) o).array());
        // Entry layout: total length (16 + data), trace point id, time as a long, data;
        // entry(0x300, 300, 24) is 20 bytes.
        return allocate(16 + d.size()).putInt(16 + d.size()).putInt(id).putLong(P0 + time).put(d.toByteArray()).array();
    }

    /**
     * A buffer: its header, the end of the thread's spanned entry (rest), then the entries as far
     * as they fit; what does not fit is kept in rest for the thread's next buffer.
     */
    byte[] buffer(long sequence, long thread, String name, int first, int last, int written, byte[]... entries) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(rest);
        for (byte[] e : entries)
            body.writeBytes(e);
        byte[] b = body.toByteArray();
        // A buffer header is six longs and two ints (56 bytes) plus the thread name up to offset
        // 88, so entries get 256 - 88 = 168 bytes.
        int room = BUFFER - 88, used = Math.min(b.length, room);
        ByteBuffer buf = allocate(BUFFER).putLong(sequence).putLong(thread).putLong(P0 + first).putLong(P0 + last)
            .putLong(P0 + written * 1000L).putLong(S0 + written).putInt(88 + rest.length).putInt(88 + used);
        // Names must fit in the 32 bytes before offset 88, since position(88) is set after the
        // name is written.
        buf.put(name.getBytes()).position(88);
        buf.put(b, 0, used);
        // Bytes that did not fit are kept for this thread's next buffer.
        rest = new byte[b.length - used];
        System.arraycopy(b, used, rest, 0, rest.length);
        return buf.array();
    }

    /** The three buffers, in the order written: main's first, Finalizer's, main's second. */
    public byte[][] buffers() {
        // Entries of 24, 33, 20, 20, 37 and 54 bytes total 188; only 34 bytes of the last fit in
        // 168, so 20 carry over.
        byte[] main1 = buffer(1, MAIN, "main", 100, 600, 1,
            entry(0x100, 100, 3, BUFFER),
            entry(0x200, 200, "com/example/Node"),
            entry(0x300, 300, 24),
            entry(0x301, 400, 0x2000004),
            entry(0x201, 500, "com/example/Node", 0x1c00100),
            entry(0x202, 600, "com/example/MissingClassWithALongName"));
        // main's carried bytes are set aside so Finalizer's buffer, 80 bytes of entries, does not
        // start with them.
        byte[] spanned = rest;
        rest = new byte[0];
        byte[] finalizer = buffer(2, FINALIZER, "Finalizer", 350, 650, 1,
            entry(0x300, 350, 48),
            entry(0x302, 450, 0x10000),
            entry(0x301, 550, 0x2000040),
            entry(0x303, 650, 2));
        rest = spanned;
        // main's second buffer starts with the 20 carried bytes, so its first whole entry sits at
        // 88 + 20 = 108.
        byte[] main2 = buffer(3, MAIN, "main", 700, 800, 2,
            entry(0x200, 700, "java/lang/Thread"),
            entry(0x201, 800, "java/lang/Thread", 0x1c00200));
        return new byte[][] { main1, finalizer, main2 };
    }

    public static void main(String[] args) throws IOException {
        TraceFileMaker maker = new TraceFileMaker(ByteOrder.LITTLE_ENDIAN);
        byte[][] b = maker.buffers();
        int hash = args[0].indexOf('#');
        FileOutputStream out = new FileOutputStream(hash < 0 ? args[0] : args[0].replace("#", "1"));
        out.write(maker.header());
        for (int i = 0; i < 3; i++) {
            // With '#', the third buffer goes to a second file, which gets a header of its own.
            if (hash >= 0 && i == 2) {
                out.close();
                out = new FileOutputStream(args[0].replace("#", "2"));
                out.write(maker.header());
            }
            // Wrapped order (i + 1) % 3 writes buffers 1, 2, 0: second, third, then first.
            out.write(b[args.length > 1 ? (i + 1) % 3 : i]);
        }
        out.close();
    }
}
