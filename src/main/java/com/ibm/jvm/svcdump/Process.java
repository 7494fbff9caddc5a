package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;

/**
 * The one process of an MVS address space; its threads are the TCBs.
 */
public class Process extends DvProcess
{
	AddressSpace space;

	Process(AddressSpace space)
	{
		this.space = space;
	}

	public String id()
	{
		// The process takes the address space's id, since there is one process per space.
		return space.id();
	}

	public DvThread[] getThreads()
	{
		return space.tcbs();
	}
}
