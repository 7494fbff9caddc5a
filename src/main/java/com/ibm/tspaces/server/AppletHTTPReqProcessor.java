/*
 * Serves static files such as applet classes, archives, images and pages over HTTP from the
 * directory named by the HTTPServer ClassesDirectory setting. The constructor resolves that
 * directory once and leaves it null when the setting is missing or not a directory, which makes
 * every GET answer with an error. processGET rejects paths containing "..", checks that the file
 * opens, picks a MIME type from the extension and passes the file to sendResponse, which writes
 * the headers and then the bytes. Failures go through returnError as a 404 with an escaped text
 * body; POST, HEAD and other methods always get a bare 501.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.URIReqProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

//===================================================================================================
class AppletHTTPReqProcessor implements URIReqProcessor
//===================================================================================================
{
  
  private TSServer _Server = null;
  /**
   * Root against which every GET path is resolved; null turns file serving off.
   */
  private File _ClassesDir = null;

  //-----------------------------------------------------
  // Method: constructor
  // Description:
  // Constructs a handler for serving files from the configured classes directory
  //-----------------------------------------------------
  public AppletHTTPReqProcessor(TSServer server)
  {
    _Server = server;
	String directory = TSServer.getConfiguration().getStringValue("HTTPServer", "ClassesDirectory", null);
	if (directory != null) {
		_ClassesDir = new File(directory);
		// A path that is missing or names a plain file is logged and discarded, so the server
		// keeps running but answers every GET with an error.
		if (!_ClassesDir.exists() || !_ClassesDir.isDirectory()) {
			String msg = "AppletHTTPProcessor: Invalid ClassesDirectory";
			Debug.out(0, msg);
			Debug.out(_ClassesDir.getAbsolutePath());
			_Server.log(msg);
			_ClassesDir = null;
		}
	}
  }

  /**
   * Process HTTP GET request
   */
  public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr)
  {
  	if (_ClassesDir == null) {
		String errmsg = uri + " not available";
		returnError(out, errmsg);
		return false;
	}
	boolean retValue = false;
	try {
		// strip any path elements from the uri to result in the file name
		String appletFileName = uri.substring(uri.lastIndexOf('/'));
		String appletPathName = uri;
		Debug.out(appletPathName+":"+appletFileName);
		// Any ".." anywhere in the URI is refused before a File is built, so no path with a parent
		// step reaches the File constructor.
		if (uri.indexOf("..") >= 0) {
			String errmsg = "Invalid URL: "+uri;
			Debug.out (0, "Suspicious request for file: " + uri);
			returnError(out, errmsg);
			return false;
		}
		File appletClassFile = null;
		try {
			// The full URI, not just its last segment, is resolved under the classes directory;
			// opening and closing the stream here lets a missing or unreadable file get a "not
			// found" reply before any headers go out.
			appletClassFile = new File(_ClassesDir,appletPathName);
			FileInputStream fin = new FileInputStream(appletClassFile);
			fin.close();
		} catch (IOException ie) {
			Debug.out(0, "AppletHTTPReqProcessor: " + ie.getMessage());
			String errmsg = uri + " not found";
			returnError(out, errmsg);
			return false;
		}
		// The extension decides the Content-Type: "/app/Main.class" is sent as
		// application/octet-stream and "/index.html" as text/html, while anything unlisted falls
		// to the binary default below.
		if (uri.endsWith(".class") ||
		    uri.endsWith(".jar") ||
		    uri.endsWith(".cab") ) 
		{
			retValue = sendResponse(out, appletClassFile, new MIMEType("application", "octet-stream"));
		} else if (uri.endsWith(".gif")) {
			retValue = sendResponse(out, appletClassFile, new MIMEType("image","gif"));
		} else if (uri.endsWith(".js")) {
			retValue = sendResponse(out, appletClassFile, new MIMEType("application","x-javascript"));
		} else if (uri.endsWith(".html")) {
			retValue = sendResponse(out, appletClassFile, new MIMEType("text","html"));
		} else if (uri.endsWith(".cfg") ||
				   uri.endsWith(".txt") ||
				   uri.endsWith(".java") ) {
			retValue = sendResponse(out, appletClassFile, new MIMEType("text","plain"));
		} else { 
			// default - send as binary
			Debug.out("Unknown File Type for "+uri+" Send as binary file");
			retValue = sendResponse(out, appletClassFile, new MIMEType("application", "octet-stream"));
		}
	} catch (Exception e) {

		String errmsg = "Request failed for file: "+uri+" "+e.toString();
		returnError(out, errmsg);
		return false;
	}
	Debug.out("Returned file: "+uri);
	return retValue;
  }

  private boolean sendResponse(PrintStream out, File appletClassFile, MIMEType mime)
  {
	FileInputStream fin = null;
	try {
		fin = new FileInputStream(appletClassFile);
	} catch (IOException ie) {
		String errmsg = "Request failed for file: "+appletClassFile+" "+ie.toString();
		returnError(out, errmsg);
		return false;
	}
	try {
		//----- return results
		FullResponse frc = new FullResponse();
		frc.addHeader(new ContentTypeToken( mime ));
		// The buffer holds the whole file, so one read normally fills it. The loop still runs
		// until read returns no bytes.
		int length = (int)appletClassFile.length();
		frc.addHeader(new ContentLengthToken(length));
		// Headers go out first with a length taken from the file size, followed by the blank line
		// that ends the header block; the body written next must match that length.
		out.print(frc.toString());
		out.print("\r\n");

		byte[] buf = new byte[length];
		int bytes_read = 0;
		while ((bytes_read = fin.read(buf)) > 0) {
			out.write(buf,0,bytes_read);
		}
		fin.close();
		out.flush();
	} catch (IOException ie) {
		String errmsg = "Unable to read file: "+appletClassFile+" "+ie.getMessage();
		Debug.out(errmsg);
		returnError(out, errmsg);
		return false;
	}
	return true;
  }

  private void returnError(PrintStream out, String errmsg) {
		// Every error is reported as 404 whatever its cause, with the message HTML-escaped so text
		// taken from the URI shows literally in the page.
		FullResponse fr = new FullResponse("404");
		fr.addHeader(new ContentTypeToken( new MIMEType("text","html")));
		Debug.out("returnError: "+errmsg);
		String body = escapeHtml(errmsg);
		// The length counts characters of the escaped body, so a message "a<b" becomes "a&lt;b"
		// and gives 6.
		fr.addHeader(new ContentLengthToken(body.length()));
		fr.addBody(new EntityBodyToken(body));
		out.println(fr.toString());
  }

  /**
   * "a<b" becomes "a&lt;b". The five characters &, <, >, " and ' are replaced, and everything else
   * is copied as is.
   */
  private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
  }

  //-----------------------------------------------------
  // Method: processPOST()
  // Description:
  // POST is not supported; responds with 501
  //-----------------------------------------------------
  public boolean processPOST(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr)
  {
    //----- send error response
	FullResponse fr = new FullResponse("501");
	out.println(fr.toString());
	return false;
  }

  //-----------------------------------------------------
  // Method: processHEAD()
  // Description:
  // HEAD is not supported; responds with 501
  //-----------------------------------------------------
  public boolean processHEAD(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr)
  {
    //----- send error response
	FullResponse fr = new FullResponse("501");
	out.println(fr.toString());
	return false;
  }

  //-----------------------------------------------------
  // Method: processOther()
  // Description:
  // Other methods are not supported; responds with 501
  //-----------------------------------------------------
  public boolean processOther(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr)
  {
    //----- send error response
	FullResponse fr = new FullResponse("501");
	out.println(fr.toString());
	return false;
  }
}
