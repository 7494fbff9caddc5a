/*
 * Abstract view of one address space in a dump: subclasses supply its id, pointer size, memory
 * ranges, processes and typed reads. Each read throws DvAddressException when the address is not
 * in the dump.
 */
package com.ibm.jvm.dump.format;

/**
 * One address space of a dump: its storage, its memory ranges and its processes.
 */
public abstract class DvAddressSpace {

	public abstract String id();

	public abstract int pointerSize();

	public abstract DvAddress createAddress(long addr);

	public abstract DvMemRanges[] getMemRanges();

	public abstract DvProcess[] getProcesses();

	public abstract DvProcess getCurrentProcess();

	public abstract byte readByte(DvAddress addr) throws DvAddressException;

	public abstract short readShort(DvAddress addr) throws DvAddressException;

	public abstract int readInt(DvAddress addr) throws DvAddressException;

	public abstract long readLong(DvAddress addr) throws DvAddressException;

	public abstract DvAddress readPointer(DvAddress addr) throws DvAddressException;

	public abstract byte[] readBytes(DvAddress addr, long length) throws DvAddressException;

	/**
	 * Wraps the raw long with createAddress and passes it to the abstract readBytes, so subclasses
	 * implement only the DvAddress form.
	 */
	public byte[] readBytes(long addr, long length) throws DvAddressException {
		return readBytes(createAddress(addr), length);
	}
}
