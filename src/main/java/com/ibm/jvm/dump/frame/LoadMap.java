package com.ibm.jvm.dump.frame;

/**
 * A module loaded in the process: its name, start address and size.
 */
public class LoadMap {

    String name;
    /**
     * The module spans start up to start + size.
     */
    long start, size;

    public LoadMap(String name, long start, long size) {
        this.name = name;
        this.start = start;
        this.size = size;
    }
}
