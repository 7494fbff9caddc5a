package com.ibm.jvm.svcdump;

/**
 * A function named by the trace, with the number of trace entries that fell in it.
 */
public class Function
{
	String name;
	int entryCount;

	Function(String name, int entryCount)
	{
		this.name = name;
		this.entryCount = entryCount;
	}

	void addCount(int count)
	{
		// The count is added to, so one function can gather entries from several places.
		entryCount += count;
	}
}
