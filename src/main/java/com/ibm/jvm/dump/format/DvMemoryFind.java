package com.ibm.jvm.dump.format;

/**
 * What the Memory Find screen searched for last, kept between its openings.
 */
public class DvMemoryFind {

	/** The FIND parameters last used: pattern[,start[,end[,increment[,print length[,limit]]]]]. */
	String lastFind = "";
}
