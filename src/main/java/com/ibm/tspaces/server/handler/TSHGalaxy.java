/*
 * Runs the commands addressed to the galaxy, the space whose catalog holds one four-field tuple
 * per tuple space: name, db type, index field and the TS handle. ProcessCommand resolves a named
 * space and forwards an inner command to it. TupleSpaceExists, TSDestroy and the lookup in getTS
 * match the catalog with the template built by makeGalaxyTuple(String), running as "SuperUser".
 * TSCreate builds a space with TS.makeTS. The per-instance _tsCache maps names to TS handles:
 * TSCreate and getTS fill it and TSDestroy removes from it. The static _attributeTable gives each
 * command the access attributes it needs.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;

import java.util.Hashtable;

public class TSHGalaxy extends TSHandler
{
    // associate a table of different accessAttributes with each command 
    static Hashtable _attributeTable = new Hashtable();
    /**
     * Name-to-TS cache owned by this handler instance, so another TSHGalaxy keeps its own; entries
     * are dropped only by TSDestroy.
     */
    Hashtable _tsCache;
    
    public TSHGalaxy()
    {
        super();
        _tsCache = new Hashtable();
    }
    
    static
    {
        AccessAttribute [] read = {AccessAttribute._READ_ATTRIBUTE};
        AccessAttribute [] admin = {AccessAttribute._ADMIN_ATTRIBUTE};
        AccessAttribute [] create = {AccessAttribute._CREATE_ATTRIBUTE};
        
		_attributeTable.put("TupleSpaceExists", read);
		_attributeTable.put("Status", read);
		_attributeTable.put("TSCreate", create);
		_attributeTable.put("TSAccess", read);
        
        _attributeTable.put("TSDestroy", admin);
        _attributeTable.put("Shutdown", admin);
    }


    /**
     * Looks the command up in the static table, so a command not listed, such as ProcessCommand,
     * yields null.
     */
    public AccessAttribute[] attributes(String commandString, SuperTuple argTuple)
  		throws TSHandlerException
  	{
  		return (AccessAttribute[])_attributeTable.get(commandString);
  	}

    public SuperTuple command(TS galaxy, String cmdString, SuperTuple argTuple,
        String clientID_, TSResponse communicator_, String user_)
        throws TSHandlerException, LMAbortedException
  	{
  		TS targetTS = null;
        
        if (Debug.ON)
            Debug.out(" ---> " + cmdString + " <---- " + argTuple.toString());
        
        // argTuple holds the target space name in field 0, the inner command string in field 1 and
        // the inner argument tuple in field 2.
        if (cmdString.equals("ProcessCommand"))
        {
            try
            {
  			    String tsName = (String)argTuple.getField(0).getValue();
  			    targetTS = getTS(tsName, galaxy, clientID_, communicator_);
  			    String targetCmdString = (String)argTuple.getField(1).getValue();
  			    SuperTuple targetArgTuple = (SuperTuple)argTuple.getField(2).getValue();
  			    
  			    SuperTuple retval = targetTS.command(targetCmdString, targetArgTuple, 
  					clientID_, communicator_, user_);
  			    
  			    return retval;
            }
        	catch (LMAbortedOKException lmae)
			{
  				if (Debug.ON)
  					Debug.out(lmae.getMessage());
			    // A fresh LMAbortedOKException is thrown, so the original message reaches only the
			    // debug log.
			    throw (new LMAbortedOKException());
			}
  			catch (TupleSpaceException tse)
            {
                if (Debug.ON)
  				    Debug.out ("TSHGalaxy.PROCESSCMD: ", tse);
  				throw (new TSHandlerException("TSHGalaxy", tse.getMessage()));
            }
  		}
        else if (cmdString.equals("TupleSpaceExists"))
        {
  			Tuple targetTSTuple;
  			try
  			{
  			    String tsName = (String)argTuple.getField(0).getValue();
                // A null result from the Read means no catalog tuple carries that name, which
                // becomes a false reply.
                targetTSTuple = (Tuple) galaxy.command("Read", 
                    makeGalaxyTuple(tsName), 
                    clientID_, communicator_,"SuperUser");
  
                boolean isThere = (targetTSTuple != null);
  				return (new Tuple(new Boolean(isThere)));
  			}
  			catch (TupleSpaceException tse)
  			{
  				Debug.out(tse);
  				throw  (new TSHandlerException("TSHGalaxy", tse.getMessage()));
            }
        }
        else if (cmdString.equals("Status"))
  		{
  			try
  			{
  				SuperTuple returns = new Tuple("Running", TSServer.getVersion());
  				return returns;
  			}
  			catch (TupleSpaceException e)
  			{
  				throw (new TSHandlerException("TSHGalaxy", e.getMessage()));
  			}
  		}
        else if (cmdString.equals("Shutdown"))
        {
            try
            {
				// Both the shutdown call and the reply run inside the try, so a
				// TupleSpaceException from either is rewrapped as a TSHandlerException.
				TSServer.getRef().shutdown(20);
				SuperTuple returns = new Tuple("OK");
				return returns;
			}
			catch (TupleSpaceException e)
			{
  				Debug.out(e);
                throw (new TSHandlerException("TSHGalaxy", e.getMessage()));
            }
        }
        else if (cmdString.equals("TSCreate")) 
        {
            SuperTuple retval = null;
  			try
  			{
  				String tsName = (String)argTuple.getField(0).getValue();
  				SuperTuple configTuple = (SuperTuple) argTuple.getField(1).getValue();
                SuperTuple accessPermissions = (SuperTuple)argTuple.getField(2).getValue();
                
  				// A plain tuple is copied field by field into a new ConfigTuple so that the cast
  				// passed to makeTS holds; a null config tuple is passed on as null.
  				if ((configTuple != null) && !(configTuple instanceof ConfigTuple))
				{
					// config tuple is not really a config tuple yet
					ConfigTuple ct = new ConfigTuple();
					for (int i = 0; i < configTuple.numberOfFields(); ++i)
					{
						ct.add(configTuple.getField(i));
					}
					configTuple = ct;
				}
                
                TS theSpace = TS.makeTS(galaxy.tsServer(), tsName, (ConfigTuple)configTuple, 
                            accessPermissions, communicator_, clientID_);
				// Caching at creation lets a later ProcessCommand reach the new space without a
				// catalog Read.
				_tsCache.put(tsName, theSpace);
				retval = new Tuple(tsName);
  			}
            catch (LMAbortedException lmae)
            {
                Debug.out(lmae);
            	throw (new LMAbortedException());
            }
  			catch (TupleSpaceException tse)
  			{
  				Debug.out(tse);
  				throw (new TSHandlerException(tse.getMessage()));
            }
            return retval;
        }
        else if (cmdString.equals("TSDestroy"))
        {
            try
            {
  				String tsName = (String)argTuple.getField(0).getValue();
                
  				// These two names are refused before any catalog access.
  				if (tsName.equals("Galaxy") || tsName.equals("Admin"))
  				{
                    throw (new TSHandlerException("TSNoDelete", tsName));
  				}
  				else
  				{
  					// Take removes the catalog tuple itself; only when it was found is the cache
  					// entry dropped and the name returned.
  					Tuple targetTSTuple = (Tuple) galaxy.command("Take", 
                            makeGalaxyTuple(tsName), 
                            clientID_, communicator_,"SuperUser");
  					if (targetTSTuple == null)
  					{
                        throw new TSHandlerException("TSNonExists", tsName);
  					}
  					else
  					{
  						_tsCache.remove(tsName);
  						return (new Tuple(tsName));
  					}
  				}
            }
  			catch (TupleSpaceException e)
  			{
  				Debug.out(e);
                throw (new TSHandlerException(e.getMessage()));
            }
        }
        else
        {
  			throw (new TSHandlerException("TSHGCmdNotFound", cmdString));
  		}
    }
    
    public static Tuple galaxyTemplate() 
    {
        Tuple retval = null;
        try
        {
            // Each Field carries a type but no value, so the template matches any catalog tuple
            // whose four values have these types; the Class objects are loaded once and kept in
            // the static fields.
            retval = new Tuple(
                        new Field(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass),
                        new Field(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass),
                        new Field(integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass),
                        new Field(tsClass == null ? tsClass = classForName("com.ibm.tspaces.server.TS") : tsClass)
                        );
        }
        catch (TupleSpaceException tse)
        {
  			Debug.out(tse);
        }
        
        // Stays null if building the tuple throws, since the exception is only logged.
        return retval;
    }
    
  	public static Tuple makeGalaxyTuple(String tsName) 
     throws TSHandlerException
    {
        try
        {
            Tuple returns = galaxyTemplate();
            // Only the name is filled in, so the template matches the catalog entry of that name
            // whatever its db type, index and handle.
            returns.getField(0).setValue(tsName);
            return returns;
        }
        catch (TupleSpaceException tse)
        {
			Debug.out(tse);
			Object[] args = {tse.getMessage()};
			throw new TSHandlerException("TSHGalaxy", args);
  		}
    }
    
  	public static boolean isGalaxyTuple(SuperTuple t)
    {
        try
        {
            // A tuple ("A", "B", new Integer(1), ts) passes; one holding "1" instead of an Integer
            // fails at field 2.
            boolean retval =
            	(t != null) &&
	            (t instanceof Tuple) &&
	            (t.numberOfFields() == 4) &&
	            (t.getField(0).getValue() instanceof String) &&	// TS name
	            (t.getField(1).getValue() instanceof String) &&	// db type
	            (t.getField(2).getValue() instanceof Integer) && // index field
	            (t.getField(3).getValue() instanceof TS); // TS handle
            
            return retval;
        }
        catch (TupleSpaceException tse)
        {
			Debug.out(tse);
            // A TupleSpaceException here surfaces as an unchecked Error.
            throw (new Error(tse.getMessage()));
        }
    }
    
    /**
     * Builds a galaxy catalog tuple: name, db type, index field and the TS itself.
     */
     public static Tuple makeGalaxyTuple(String tsName, String dbType, int indexField, TS targetTS)
     throws TupleSpaceException
    {
        // The int is boxed so field 2 matches the Integer-typed field of the template.
        return (new Tuple(tsName, dbType, new Integer(indexField), targetTS));
    }

    private TS getTS(String tsName, TS galaxy, String clientID_, TSResponse communicator_)
        throws TupleSpaceException
	{
		// extract the TS handle and execute the command
		TS targetTS = null;
		
		// attempt to use cached TS for performance
		targetTS = (TS)_tsCache.get(tsName);
		
		// On a cache miss the catalog is read; the handle in field 3 is then cached for later
		// calls.
		if (targetTS == null)
		{
			Tuple targetTSTuple = (Tuple) galaxy.command("Read", 
				makeGalaxyTuple(tsName), 
				clientID_, communicator_,"SuperUser");
			
			if (targetTSTuple == null)
				throw new TSHandlerException("TSHGalaxy: Unable to locate TupleSpace: " + tsName);
			
			targetTS = (TS) targetTSTuple.getField(3).getValue();
			_tsCache.put(tsName, targetTS);
		}
		
		return targetTS;
	}

    // class variables
    static Class stringClass;
    static Class integerClass;
    static Class tsClass;



    //////////////////
    // helper methods
    //////////////////
    
    /** Loads a class by name, failing with NoClassDefFoundError. */
    static Class classForName(String className) 
    {
        try {
            // A missing class surfaces as NoClassDefFoundError.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
