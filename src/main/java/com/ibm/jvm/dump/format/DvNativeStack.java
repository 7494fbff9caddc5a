package com.ibm.jvm.dump.format;

/**
 * The native frames of a thread, top first.
 */
public abstract class DvNativeStack {

	public abstract int getNumFrames();

	public abstract DvNativeFrame getFrame(int i);
}
