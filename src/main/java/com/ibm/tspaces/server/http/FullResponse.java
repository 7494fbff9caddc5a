package com.ibm.tspaces.server.http;

/**
 * A full HTTP response: an HTTPMessage whose first line is the
 * status line, e.g. "HTTP/1.0 404 Not Found".
 */
public class FullResponse extends HTTPMessage {

	/**
	 * A "200 OK" response.
	 */
	public FullResponse() {
		this("200");
	} // end FullResponse

	/**
	 * A response with the given status code, e.g. "404".
	 */
	public FullResponse(String status) {
		StatusToken st = new StatusToken("", null);
		// With this version the status line reads "HTTP/1.0 ...".
		st.version = "1.0";
		st.statusCode = status;
		st.reasonPhrase = reasonPhrase(status);
		addHeader(st);
	} // end FullResponse

	private static String reasonPhrase(String status) {
		// A code other than 200, 404 or 501 gets an empty reason phrase.
		if (status.equals("200")) {
			return "OK";
		} else if (status.equals("404")) {
			return "Not Found";
		} else if (status.equals("501")) {
			return "Not Implemented";
		} // end if
		return "";
	} // end reasonPhrase()

} // end FullResponse
