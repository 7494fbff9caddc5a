package com.ibm.tspaces.server.http;

import java.io.BufferedInputStream;

/**
 * Represents the HTTP entity body without parsing it.
 * Note that, in part, what will be passed along is a
 * a reference to the InputStream that will be placed
 * here.
 */
public class EntityBodyToken extends Token {
	Object foo = null;
	BufferedInputStream in = null;
	
	/** 
	 * Constructor returns an empty <code> EntityBodyToken </code> instance.
	 */
	EntityBodyToken () {
		// No line and no tokenizer are given; the body is not read as header text.
		super (23, "\n\r", "", null);
		parse(); 
	} // end EntityBodyToken
	
	/**
	 * The stream is stored after parse, and only a reference is kept. Reading the body is left to
	 * whoever calls getStream.
	 */
	EntityBodyToken (BufferedInputStream in) {
		super (23, "\n\r", "", null);
		parse(); 
		this.in = in;
	} // end EntityBodyToken
	
	/** 
	 * Create an entity body wrapping the given object.
	 */
	public EntityBodyToken (Object anObject) {
		super (23, "\n\r", "", null);
		foo = anObject;
	} // end EntityBodyToken
	
	
	/** 
	 * Called by the constructor; nothing is parsed.
	 */
	void parse() {
		return;
	} // end parse()
	
	void setStream (BufferedInputStream in) {
		this.in = in;
		return;
	} // end setStream()
	
	public BufferedInputStream getStream () {
		return in;
	} // end getStream()
	
	/** Returns the length of the string representation of the entity.
	 */
	public long length() {
		return toString().length();
	} // end length()
	
	/**
	 * Returns the wrapped object's string, or an empty string if there is none.
	 */
	public String toString() {
		String retValue = "";
		
		if (foo != null) {
			retValue = foo.toString();
		} // end if
		return retValue;
	} // end toString()
	

} // end EntityBodyToken
