package com.ibm.jvm.dump.format;

/**
 * The Java frames of a thread, top first.
 */
public abstract class DvJavaStack {

	public abstract int getNumFrames();

	/**
	 * i runs from 0, the top frame, to getNumFrames() - 1.
	 */
	public abstract DvJavaFrame getFrame(int i);
}
