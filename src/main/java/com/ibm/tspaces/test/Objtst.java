/*
 * Serializable holder of one string, set to "objtst" by default.
 */
package com.ibm.tspaces.test;

class Objtst implements java.io.Serializable 
{
    protected String	userdata	= null;

    public Objtst()
    {
    	userdata = "objtst";
    }

    public String getData() 
    { return this.userdata;  }
    
    /**
     * A null or non-Objtst argument, or a null userdata, throws inside the try and yields false.
     */
    public boolean equals(Object obj)
    {
        try
        {
            return (this.getData().equals(((Objtst)obj).getData()));
        }
        catch(Exception e) { return false; }
    }

}
