package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * Represents the HTTP Content-Type header Message entity.
 */
public class ContentTypeToken extends Token {
	/**
	 * Null when built from a header line, because parse reads nothing. toString then prints only
	 * the header name, with no colon.
	 */
	private MIMEType mt = null;
	
	/** 
	 * Constructor returns a <code> ContentTypeToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	ContentTypeToken (String line, StringTokenizer st ) {
		super (5, "Content-Type", line, st);
		parse(); 
	} // end ContentTypeToken
	
	/**
	 * Create a ContentTypeToken from a MIME type.
	 */
	public ContentTypeToken (MIMEType type) {
            super (5, "Content-Type", type.toString(),
                null); 
            mt = type;
        } // end ContentType Token
	/** 
	 * Called by the constructor; nothing is parsed from the line.
	 */
	void parse() {
		return;
	} // end parse()
	
	/**
	 * Set the content type of the message.
	 *
	 * @param mimeType Type of content that the message body 
	 *	contains, i.e. image/gif, text/html.
	 */
	void setContentType (MIMEType mimeType) {
		mt = mimeType;
		return;
	} // end setContentType()
	
	
	/**
	 * Get the Content Type of the message body
	 */
	public MIMEType getContentType() {
		return mt;
	} // end getContentType()
	
	/**
	 * @returns the string representation of this token suitable
	 *	for including in an HTTP Message.
	 */
	public String toString() {
		if (mt != null)
                    return getTokenString() + ": " 
			+ mt.toString();
                else
                    return getTokenString();
	} // end toString()

} // end ContentTypeToken
