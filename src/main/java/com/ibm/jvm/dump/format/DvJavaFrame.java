package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.JavaFrame;
import com.ibm.jvm.dump.frame.StackFrame;

import java.io.UnsupportedEncodingException;

/**
 * A stack frame as shown by the dump viewer.
 */
public class DvJavaFrame {

	/**
	 * Raw frame values copied from the core dump; an MB of zero marks a pseudo frame.
	 */
	long mb;
	long pc;
	long sp;
	long args;
	long vars;
	int frameType;
	int nameLen;
	byte[] name;

	/**
	 * 
	 * @return The "frame ID" for this frame in the form of a long value representing
	 *         the SP variable (which is currently the only value unique to the frame i.e. 
	 *         no 2 frames will have the same SP - whereas all the other values will likely
	 *         NOT be unique (possibly zero, at least - MB)
	 */

	public long frameid() {
		// SP is used as the frame identity because it is the one value expected to be unique
		// across frames; MB and the others may repeat or be zero.
		return sp;
	}
	
	/**
	 * 
	 * @return The SP value in a DvAddress format.
	 */
	
	public DvAddress spAddress() {
		return new DvAddress(sp);
	}
	
	/**
	 * 
	 * @return The MB value in a DvAddress format. This may be zero, indicating a "pseudo frame".
	 */
	
	public DvAddress mbAddress() {
		return new DvAddress(mb);
	}
	
	/**
	 * 
	 * @return The PC value in a DvAddress format.
	 */
	
	public DvAddress pcAddress() {
		return new DvAddress(pc);
	}
	
	/**
	 * 
	 * @return The ARGS value in a DvAddress format.
	 */
	
	public DvAddress argsAddress() {
		return new DvAddress(args);
	}
	
	/**
	 * 
	 * @return The VARS value in a DvAddress format.
	 */
	
	public DvAddress varsAddress() {
		return new DvAddress(vars);
	}

	/**
	 * Construct a DvJavaFrame from a JavaFrame.
	 * This is used as a "go between" from the core dump stack frame
	 * to something more readable.
	 * @param f JavaFrame from core dump file.
	 */
	
	public DvJavaFrame(JavaFrame f) {
		mb = f.getMb();
		pc = f.getPc();
		sp = f.getSp();
		args = f.getArgs();
		vars = f.getVars();
		frameType = f.getFrameType();
		name = f.getName();
		// nameLen is 0 when there is no name. It is set only here, so setName does not update it.
		nameLen = (f.getName() == null) ? 0 : f.getName().length;
	}
	
	/**
	 * Leaves every field at zero and name null, so a frame built this way counts as pseudo by
	 * isPseudo and prints as "pseudo frame" from toString.
	 */
	public DvJavaFrame() {
		
	}
	/**
	 * Is this a Just In Time compiled method frame?
	 */
	
	public boolean isJit() {
		if (frameType == StackFrame.FRAME_TYPE_JIT) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Is this a native method frame?
	 */
	
	public boolean isNative() {
		if (frameType == StackFrame.FRAME_TYPE_NATIVE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Is this an MMI frame?
	 */
	
	public boolean isMmi() {
		if (frameType == StackFrame.FRAME_TYPE_MMI) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Is this a java byte code method frame?
	 */
	
	public boolean isJava() {
		if (frameType == StackFrame.FRAME_TYPE_JAVA) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Is this a pseudo frame? The value of the MB field is zero for a pseudo frame - this
	 * is how you can identify it.
	 */
	
	public boolean isPseudo() {
		// Pseudo-ness is decided by MB alone, while toString decides by a null name, so the two
		// can disagree.
		if (mb == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Metadata for this frame; none is available, so this always returns null.
	 */
	
	public byte[] getMetadata() {
		return null;
	}
	
	/**
	 * Set the MB value of this frame.
	 */
	
	public void setMb(long mb) {
		this.mb = mb;
	}
	
	/**
	 * Set the PC value of this frame.
	 */
	
	public void setPc(long pc) {
		this.pc = pc;
	}
	
	/**
	 * Set the SP value of this frame.
	 */
	
	public void setSp(long sp) {
		this.sp = sp;
	}
	
	/**
	 * Set the ARGS value of this frame.
	 */
	
	public void setArgs(long args) {
		this.args = args;
	}
	
	/**
	 * Set the VARS value of this frame.
	 */
	
	public void setVars(long vars) {
		this.vars = vars;
	}
	
	/**
	 * Set the frame name of this frame.
	 */
	
	public void setName(byte[] name) {
		this.name = name;
	}
	
	/**
	 * Set the frame type.
	 */
	
	public void setFrameType(int type) {
		frameType = type;
	}
	
	/**
	 * Return the MB value for this frame.
	 */
	
	public long getMb() {
		return mb;
	}
	
	/**
	 * Return the PC value for this frame.
	 */
	
	public long getPc() {
		return pc;
	}
	
	/**
	 * Return the SP value for this frame.
	 */
	
	public long getSp() {
		return sp;
	}
	
	/**
	 * Return the ARGS value for this frame.
	 */
	
	public long getArgs() {
		return args;
	}
	
	/**
	 * Return the VARS value for this frame.
	 */
	
	public long getVars() {
		return vars;
	}
	
	/**
	 * Return the frame name for this frame.
	 */
	
	public byte[] getName() {
		return name;
	}
	
	/**
	 * Return the frame type for this frame.
	 */
	
	public int getFrameType() {
		return frameType;
	}
	
	/**
	 * Return a String representation of this frame.
	 */
	
	public String toString() {
		// A null name is shown as "pseudo frame" whatever the MB value.
		if (name == null) {
			return "pseudo frame";
		} else {
			String myString = "";
			try {
				// Name bytes are decoded as ASCII; if that encoding is not available the platform
				// default charset is used instead.
				myString = new String(name,"ASCII");
			} catch (UnsupportedEncodingException e) {
				DvUtils.writetoTrace(" DvJavaFrame:toString() - ASCII encoding not found");
				myString = new String(name);
			}
			return myString;
		}
	}
	
}
