package com.ibm.tspaces.server.http;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class AllowToken extends Token {
	
	Vector allowedMethods = null;
	
	/** 
	 * Constructor returns a <code> AllowToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	AllowToken (String line, StringTokenizer st ) {
		super (1, "Allow", line, st);
		parse(); 
	} // end AllowToken
	
	/**
	 * The line itself is not read here; this only creates the empty list that addMethod fills
	 * later.
	 */
	void parse() {
		allowedMethods = new Vector();
		return;
	} // end parse()
	
	/**
	 * Relies on parse having created the list, which the constructor always does.
	 */
	void addMethod(String methodName) {
		allowedMethods.addElement(methodName);
		return;
	} // end addMethod()
		
	/**
	 * Methods appear in the order they were added, joined by ", ". After adding GET and HEAD the
	 * value part is "GET, HEAD"; with none added, nothing follows the colon.
	 */
	public String toString() {
		String methodName = null;
		boolean firstTime = true;
		
		StringBuffer sb = new StringBuffer(getTokenString() + ": ");
		
		if (allowedMethods != null) {
			for (Enumeration e = allowedMethods.elements(); e.hasMoreElements();) {
				methodName = (String)e.nextElement();
				if (firstTime) {
					sb.append(methodName);
					firstTime = false;
				} else {
					sb.append(", " + methodName);
				}
			} // end for 
		}
		return sb.toString();
	} // end toString()
	

} // end AllowToken
