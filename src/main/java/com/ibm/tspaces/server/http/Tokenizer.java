/*
 * Reads an HTTP message one CRLF-terminated line at a time from an input stream and turns each
 * line into a Token. nextToken pulls a line through getLine, splits it on spaces, tabs and colons,
 * and passes the first word plus the partly consumed splitter to getTokenInstance, which picks the
 * Token subclass; unknown names and lines whose parse flags an error become ErrorTokens. A null
 * return means the stream is exhausted, and an end-of-stream flag stays set so later calls keep
 * returning null.
 */
package com.ibm.tspaces.server.http;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

class Tokenizer {

	private InputStream in = null;
	/**
	 * Set once read returns -1; after that getLine throws at once instead of reading again.
	 */
	private boolean eofFound = false;
	
	
	Tokenizer( InputStream in ) {
		this.in = in;
	}

	
	/**
	 * Returns null at end of stream and an ErrorToken with no tokenizer when reading fails;
	 * otherwise returns the matched token, so callers loop until null.
	 */
	Token nextToken() {
			
		Token retValue = null;
		StringTokenizer  st  = null;
		String firstString = null;
		
		try {
			String nextLine = getLine();
				st = new StringTokenizer(nextLine, Token.DELIMITERString);
			
			// A blank line has no words, so the first word becomes empty and selects
			// EmptyLineToken.
			if ((nextLine != null) && (st.hasMoreElements())) {		
		    	firstString = st.nextToken();
		    } else {
				firstString = "";
			}
			// st has already given up the first word, so the chosen token's parse reads only what
			// follows it; "Content-Length: 42" leaves "42".
			retValue = getTokenInstance(firstString, nextLine, st);
		}
		catch ( EOFException eofe ) {
			retValue = null;
		}
		catch( IOException ioe ) {
			retValue = new ErrorToken("", null );
		}
		
		return retValue;
	}
	
	// Will return line without terminating CR LF
	// Will throw EOF Exception if EOF is reached with no characters read,
	// or if EOF was already reached on an earlier call
	
	protected String getLine() throws IOException, EOFException {

		int c;
		StringBuffer lineBuf = new StringBuffer("");
		
		int charCount = 0;
		
		if (eofFound) {
			throw new EOFException();
		}
		// Only CR followed by LF, or CR at end of stream, ends a line; a bare LF stays in the
		// text, and CR followed by another byte is dropped while that byte is kept, so "a\rb\r\n"
		// gives "ab".
		while ( (c = in.read()) != -1 ) {
			charCount++;
			if (c == '\r') {  // hex 0D, decimal 13
				c = in.read();
				charCount++;// hex 0A, decimal 10
				if ((c == '\n') || (c == -1))
					break;
			}
			// Bytes become chars one for one, so bytes above 127 map to the Latin-1 range.
			lineBuf.append((char) c);
		}

		// A final line without CRLF is still returned; only a call that reads nothing at end of
		// stream throws.
		if (c == -1) {
			eofFound = true;
			if (charCount == 0) throw new EOFException();
		}
		return lineBuf.toString();
	}


	/**
	 * Compares the first word, ignoring case, against each header name in turn; the first match
	 * builds its token, which consumes the rest of st.
	 */
	Token getTokenInstance(String tokenString, String line, StringTokenizer st) {

		Token retValue = null;
		String testString = tokenString.toLowerCase();

		if ( testString.equalsIgnoreCase(Token.ALLOWString) ) {
	    		retValue = new AllowToken( line, st );
		} else 
			if	( testString.equalsIgnoreCase(Token.AUTHORIZATIONString) )



		{
	    		retValue = new AuthorizationToken( line, st );
		} else if	
			( testString.equalsIgnoreCase(Token.CONTENTENCODINGString) )
		{
	    		retValue = new ContentEncodingToken( line, st );
		} else if	
			( testString.equalsIgnoreCase(Token.CONTENTLENGTHString) )
		{
	    		retValue = new ContentLengthToken( line, st );
		} else if	
			( testString.equalsIgnoreCase(Token.CONTENTTYPEString) )
		{
	    		retValue = new ContentTypeToken( line, st );
		} else if	
			( testString.equalsIgnoreCase(Token.DATEString) )
		{
	    		retValue = new DateToken( line, st );
		} else if	
			( testString.equalsIgnoreCase(Token.EXPIRESString) )
		{
	    		retValue = new ExpiresToken( line, st );
		} else if	
			( testString.equalsIgnoreCase(Token.FROMString) )
		{
	    		retValue = new FromToken( line, st );
		} else if	
			( testString.equalsIgnoreCase(Token.GETString) )
		{
	    		retValue = new MethodToken( Token.GET, Token.GETString, line, st );
		} else if
			(testString.equalsIgnoreCase(Token.HEADString))
		{
	    	retValue = new MethodToken(Token.HEAD, Token.HEADString, line, st );
		} else if
			(testString.equalsIgnoreCase( Token.IFMODIFIEDSINCEString))
		{
	    		retValue = new IfModifiedSinceToken(line, st );
		} else if
			(testString.equalsIgnoreCase( Token.LASTMODIFIEDString))
		{
	    		retValue = new LastModifiedToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.LOCATIONString ))
		{
	    		retValue = new LocationToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.MIMEVERSIONString ))
		{
	    		retValue = new MIMEVersionToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.POSTString ))
		{
	    		retValue = new MethodToken( Token.POST, Token.POSTString, line, st );
		} else if
			(testString.equalsIgnoreCase( Token.PRAGMAString ))
		{
	    		retValue = new PragmaToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.REFERERString ))
		{
	    		retValue = new RefererToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.SERVERString ))
		{
	    		retValue = new ServerToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.STATUSString ))
		{
	    		retValue = new StatusToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.USERAGENTString ))
		{
	    		retValue = new UserAgentToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.WWWAUTHENTICATEString ))
		{
	    		retValue = new WWWAuthenticateToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.CONNECTIONString ))
		{
	    		retValue = new ConnectionToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.HOSTString ))
		{
	    		retValue = new HostToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.ACCEPTString ))
		{
	    		retValue = new AcceptToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.ACCEPTCHARSETString ))
		{
	    		retValue = new AcceptCharSetToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.ACCEPTLANGUAGEString ))
		{
	    		retValue = new AcceptLanguageToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.UAPIXELSString ))
		{
	    		retValue = new UAPixelsToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.UACOLORString ))
		{
	    		retValue = new UAColorToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.UAOSString ))
		{
	    		retValue = new UAOSToken( line, st );
		} else if
			(testString.equalsIgnoreCase( Token.UACPUString ))
		{
	    		retValue = new UACPUToken( line, st );
		} else if
			(testString.equalsIgnoreCase( "" ))
		{
	    		// Reached for a blank line, whose first word is empty.
	    		retValue = new EmptyLineToken( line, st );
		}
		// No match, e.g. "X-Custom: 1", or a parse error such as "GET /a FTP/1", both yield an
		// ErrorToken built from the same line.
		if	( (retValue == null) || (retValue.errorFound()) )
		{
	    		retValue = new ErrorToken(line, st );
		}
		
		return retValue;
	}

    /**
     * Test driver that prints each token from a fixed file when given no arguments, or from
     * standard input otherwise, until nextToken returns null.
     */
    public static void main( String[] args ) {

	Tokenizer  tkenizer = null;
	String  fileName = null;

	try {
	    if ( args.length == 0 ) {
				fileName = "/users/someuser/infocentral/java/testinput1";

		File file = new File ( fileName );
		InputStream in = new FileInputStream(file);

		tkenizer = new Tokenizer( in );
	    } else {	
		tkenizer = new Tokenizer( System.in );
	    }
	    System.out.println("\n");

	    Token  t = tkenizer.nextToken();
	    while ( t != null ) {
		System.out.println( "Next token is: " + "\"" + t.toString() + "\"" );
		t = tkenizer.nextToken();
	    }
	    System.out.println("\nAll done....");
	}
	catch( FileNotFoundException fe ) {

	    System.out.println( "File " + "\"" + fileName + "\" not found.");
	}
	catch (Exception e) {
	    System.out.println( "Caught exception " + e.getMessage() );
	    e.printStackTrace( System.out );
	}
    }
}
