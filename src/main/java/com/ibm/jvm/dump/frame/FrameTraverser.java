package com.ibm.jvm.dump.frame;

/**
 * Walks the Java and native frames of a thread. The walk follows the frame layout
 * of the JVM and JIT that wrote the dump, which this build does not have: every
 * walk answers that the stack is not available.
 */
public class FrameTraverser {

    TargetReader reader;
    long jvmRas;
    LoadMap[] maps;
    String mapFile;

    public FrameTraverser(TargetReader reader, long jvmRas, LoadMap[] maps, Object options, String mapFile) {
        this.reader = reader;
        this.jvmRas = jvmRas;
        this.maps = maps;
        this.mapFile = mapFile;
    }

    public JavaFrame[] getJavaFrames(ThreadContext context) {
        throw new UnsupportedOperationException("Java stack not available: the JVM's frame layout is not in this build");
    }

    public NativeFrame[] getNativeFrames(ThreadContext context) {
        throw new UnsupportedOperationException("native stack not available: the JVM's frame layout is not in this build");
    }

    public String getDisassembly(long start, long end) {
        throw new UnsupportedOperationException("disassembly not available");
    }
}
