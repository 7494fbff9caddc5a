package com.ibm.jvm.dump.format;

/**
 * What the class commands gather about one class in the dump.
 */
public class ClassDetails {

	/**
	 * The fields stay 0, null or false until a class command sets them.
	 */
	public String name;
	public String superName;
	public long address;
	public long superAddress;
	public long methods;
	public long fields;
	public long mirror_obj;
	public long static_variable_values;
	public int methods_count;
	public int fields_count;
	public int instance_size;
	public int static_variable_count;
	public int major_version;
	public int minor_version;
	public boolean loaderInitd;

	/** The line of the class in the brief class list. */
	public String toString() {
		// " 0x" + the hex address + " " + the name, e.g. " 0x7f00 " + name.
		return " 0x" + Long.toHexString(address) + " " + name;
	}
}
