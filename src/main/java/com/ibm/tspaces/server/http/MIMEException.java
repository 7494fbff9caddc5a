/*
 * Checked exception MIMEType throws when a type string has no slash.
 */
package com.ibm.tspaces.server.http;

public class MIMEException extends Exception 
	{
	    public MIMEException( String msg )
			{
				super( msg );
			}
	};
