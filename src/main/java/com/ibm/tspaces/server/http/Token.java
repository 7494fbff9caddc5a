/*
 * Base type for one parsed HTTP header or request line: each subclass gets a type code, its name,
 * the raw line and the StringTokenizer positioned just past the first word, then reads the rest in
 * parse. Tokenizer chooses the subclass by matching the first word against the name strings here,
 * and swaps in an ErrorToken when parse raises the error flag.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

public abstract class Token {

	/**
	 * Codes count up by one from 0, so UNKNOWN is 0, ALLOW 1, SIMPLEGET 18 and ERROR 34; inserting
	 * a constant shifts every later value.
	 */
	public static final int UNKNOWN = 0;
	public static final int ALLOW = UNKNOWN+1;
	public static final int AUTHORIZATION = ALLOW+1;
	public static final int CONTENTENCODING = AUTHORIZATION+1;
	public static final int CONTENTLENGTH = CONTENTENCODING+1;
	public static final int CONTENTTYPE = CONTENTLENGTH+1;
	public static final int DATE = CONTENTTYPE+1;
	public static final int EXPIRES = DATE+1;
	public static final int FROM = EXPIRES+1;
	public static final int IFMODIFIEDSINCE = FROM+1;
	public static final int LASTMODIFIED = IFMODIFIEDSINCE+1;
	public static final int LOCATION = LASTMODIFIED+1;
	public static final int MIMEVERSION = LOCATION+1;
	public static final int PRAGMA = MIMEVERSION+1;
	public static final int REFERER = PRAGMA+1;
	public static final int SERVER = REFERER+1;
	public static final int USERAGENT = SERVER+1;
	public static final int WWWAUTHENTICATE = USERAGENT+1;
	/**
	 * No name string leads to SIMPLEGET directly; MethodToken switches a matched method to it when
	 * the line has no version.
	 */
	public static final int SIMPLEGET  = WWWAUTHENTICATE+1;
	public static final int GET       = SIMPLEGET+1;
	public static final int HEAD       = GET+1;
	public static final int POST       = HEAD+1;
	public static final int STATUS     = POST+1;
	public static final int ENTITYBODY = STATUS+1;
	public static final int CONNECTION = ENTITYBODY+1;
	public static final int HOST       = CONNECTION+1;
	public static final int ACCEPT     = HOST+1;
	public static final int ACCEPTCHARSET = ACCEPT+1;
	public static final int ACCEPTLANGUAGE = ACCEPTCHARSET+1;
	public static final int UAPIXELS  = ACCEPTLANGUAGE+1;
	public static final int UACOLOR   = UAPIXELS+1;
	public static final int UAOS      = UACOLOR+1;
	public static final int UACPU      = UAOS+1;
	public static final int EMPTYLINE  = UACPU+1;
	static final int  ERROR  = EMPTYLINE+1;
		
	
	static final String ALLOWString = "Allow";
	static final String AUTHORIZATIONString = "Authorization";
	static final String CONTENTENCODINGString = "Content-Encoding";
	static final String CONTENTLENGTHString = "Content-Length";
	static final String CONTENTTYPEString = "Content-Type";
	static final String DATEString = "Date";
	static final String EXPIRESString = "Expires";
	static final String FROMString = "From";
	static final String IFMODIFIEDSINCEString = "If-Modified-Since";
	static final String LASTMODIFIEDString = "Last-Modified";
	static final String LOCATIONString = "Location";
	static final String MIMEVERSIONString = "MIME-Version";
	static final String PRAGMAString = "Pragma";
	static final String REFERERString = "Referer";
	static final String SERVERString = "Server";
	static final String USERAGENTString = "User-Agent";
	static final String WWWAUTHENTICATEString = "WWW-Authenticate";
	/**
	 * SIMPLEGET and GET share the name "Get", and names are matched ignoring case, so "GET" and
	 * "get" both match.
	 */
	static final String SIMPLEGETString  ="Get";
	static final String GETString        ="Get";
	static final String HEADString       ="Head";
	static final String POSTString       ="Post";
	/**
	 * Matches only when "HTTP" stands alone before a space, tab or colon, since those are the
	 * tokenization delimiters.
	 */
	static final String STATUSString     ="HTTP";
	static final String CONNECTIONString ="Connection";
	static final String HOSTString       ="Host";
	static final String ACCEPTString     ="Accept";
	static final String ACCEPTCHARSETString ="Accept-Charset";
	static final String ACCEPTLANGUAGEString ="Accept-Language";
	static final String UAPIXELSString  ="UA-pixels";
	static final String UACOLORString   ="UA-color";
	static final String UAOSString      ="UA-OS";
	static final String UACPUString      ="UA-CPU";
    /**
     * Label for a blank line; Tokenizer recognizes blank lines by an empty first word, not by this
     * text.
     */
    static final String EMPTYLINEString  = "<empty line>";
	static final String ERRORString  = "Error";

    // Delimiters for the purposes of tokenization:
    static final String DELIMITERString  = " \t:";
    

    protected int tokenType = UNKNOWN;
    protected String tokenString = "";
    protected String line = "";
    /**
     * Shared with the caller, so each parse consumes words from the same tokenizer that already
     * yielded the header name.
     */
    protected StringTokenizer  st = null;
	/**
	 * Set by a subclass parse to reject the line; Tokenizer then replaces the token with an
	 * ErrorToken.
	 */
	protected boolean isError = false;
	
	
	Token( int tokenType, String tokenString, String line, StringTokenizer st ) {
		this.tokenType = tokenType;
		this.tokenString = tokenString;
		this.line = line;
		this.st = st;
	}


	public int type() { return tokenType; }
	
	
	/**
	 * Called at the end of each subclass constructor, after that subclass's field initializers
	 * have run, so values it assigns are not overwritten by the defaults.
	 */
	abstract void parse();

	public String getTokenString() { return tokenString; }

	boolean errorFound() { return isError; }
	
	public abstract String toString();  // This is abstract because the formatting
				     // is different for each token type.

}
