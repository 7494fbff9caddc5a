/*
 * Holds a media type as a type and a subtype, built from two parts or by splitting a string at its
 * first slash; equals and hashCode both rest on those two parts.
 */
package com.ibm.tspaces.server.http;

public class MIMEType 
	{
	    
	    protected String  type;
	    protected String  subtype;
	    
	    public MIMEType( String str ) throws MIMEException
			{
				try {
					// With no slash indexOf gives -1 and substring throws, which becomes a
					// MIMEException; "text/html" gives "text" and "html".
					int slashindex = str.indexOf("/");
					type = str.substring( 0, slashindex );
					subtype = str.substring( slashindex+1 );
				} catch (StringIndexOutOfBoundsException  se) {
					throw new MIMEException( "Improperly formatted string \"" +
						str + "\"" );
				}
			}
	    
	    
	    public MIMEType( String  type, String  subtype )
			{
				this.type = type;
				this.subtype = subtype;
			}
	    
	    public String getType() { return type; }
	    public String getSubType() { return subtype; }
	    public String toString() { return type + "/" + subtype; }
	    public boolean equals( Object  obj )
			{
				if ((obj == null) || !(obj instanceof MIMEType))
					return false;
				MIMEType  temp = (MIMEType) obj;
				return type.equals(temp.type) && subtype.equals(temp.subtype);
			}
	    
	    public int hashCode() { return toString().hashCode(); }
	    
	    
	};
