package com.ibm.tspaces.ac;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.Configuration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Access Control database.  This serializable database contains 
 * database of all group membership information and user IDs. The
 * _Principals table is the mechanism for quickly finding a Principal.
 */
public class TsAclDBase implements Serializable 
{
        /**
         * Kept fixed so that files and tuples written before still deserialize after compatible
         * class changes.
         */
        static final long serialVersionUID = 3411880986042100169L;

        public static final String ACL_TUPLE = "ACL";
        public static final String ACLDB_TUPLE = "ACLDB";

	private Group              _TopGroup = null;
	private Hashtable          _Principals = null;

	/**
	 * These transient fields are not serialized, so they are null in an instance read back from a
	 * file or tuple.
	 */
	protected transient Configuration    _Config = null;
	private transient AuthChecker _AuthChecker = null;
	protected transient TS               _AdminTS = null;

	/**
	 * Constructor only for readAclDBase
	 */
	public TsAclDBase( ) {
	    // Dummy constructor used to deserialize the access control base
	}

	/**
	 * initializes the access control base with
	 * a hierarchical layout of group and users.
	 */
	public void initDBase() {
	    // Needs a running TSServer; the configuration, admin space and auth checker all come from
	    // it.
	    _Config = TSServer.getConfiguration();
	    _AdminTS = TSServer.getRef().admin();

	    _AuthChecker = TSServer.getAuthChecker();

	    String topgroup = null;

	    // Falls back to "Users" when AccessControl/TopGroup is not set. The principal table below
	    // is rebuilt from scratch.
	    topgroup = _Config.getStringValue("AccessControl","TopGroup","Users");
	    Debug.out("TopGroup="+topgroup);
	    // TsPrincipal serves as the Group here, and setupGroup casts principals to Group the same
	    // way.
	    _TopGroup = new TsPrincipal(topgroup);
	    _Principals = new Hashtable(100, .75f);
	    // Registered before recursing, so a subgroup that names the top group reuses this
	    // instance.
	    _Principals.put(topgroup, _TopGroup);
	    setupGroup(topgroup,_TopGroup);
	    Debug.out("Group: "+_TopGroup);
	}

	// setup group takes a name and retrieves from configuration file
	// its definitions
	// it recursively creates subgroups and adds members
	// adds default password
	private void setupGroup(String name, Group group) {
	    String user = null;
	    String password = "";
	    // Each attribute of section "group-<name>" is one member: "Group <sub>" for a subgroup,
	    // otherwise "user" or "user/password".
	    Enumeration e_attr = _Config.getAttributes("group-"+name);
	    Principal   newUser = null;
	    String      newName;
	    while (e_attr.hasMoreElements()) {
		password = "";
		boolean isGroup = false;
		newName = (String)e_attr.nextElement();
		// For example, "Group Admins" becomes subgroup "Admins", whose members come from section
		// "group-Admins".
		if (newName.startsWith("Group ")) {
		    newName = newName.substring(6).trim();
		    isGroup = true;
		} else {
		    // look for optional /password
		    StringTokenizer st = new StringTokenizer(newName,"/");
		    // For example, "user1/pw1" gives user user1 with password pw1. Without a "/" the
		    // password stays "".
		    newName = (String)st.nextElement();
		    if (st.hasMoreElements()) {
			password = (String)st.nextElement();
		    }
		}
		// create new principal for the user
		if ((newUser = (Principal) _Principals.get(newName)) == null) {
		    newUser = AclFactory.createPrincipal(newName);
		    _Principals.put(newName,newUser);
		    Debug.out("Added: "+newUser);
		}
		group.addMember(newUser);
		// if this is a group, recursively call to add the subgroup
		if (isGroup) {
		    // Depth first: all of the subgroup's members are added before the next entry of this
		    // group.
		    setupGroup(newName,(Group)newUser);
		    Debug.out("Group: "+newUser);
		    continue;
		}
		// else adding a user with password
		_AuthChecker.storePassword(newName, password);
	    }
	}

	/**
	 * gets the top group 
	 * @return the top group.
	 */
	public Group getTopGroup() {
	    return _TopGroup;
	}


    /**
     * Retrieves a Principal with this name from the access control database
	 * @param name the user id
	 * @return the Principal associated with this name or null if Principal does
	 *    not exist in access control database.
	 */
	public Principal getPrincipal(String name) {
	    return (Principal) _Principals.get(name);
	}

    /**
     * Puts a Principal into the access control database
	 * @param principal the Principal instance to be added to the access control 
	 * database.
	 */
	public void putPrincipal(Principal principal) {
	    // Keyed by getName(), so a principal with the same name replaces the earlier one.
	    _Principals.put(principal.getName(),principal);
	}

	/**
	 * Checks if a principal is in the access control database
	 * @param principal the principal to check for
	 * @return true if the principal exists in the access control database
	 */
	public boolean exists(Principal principal) {
		return _Principals.containsKey(principal.getName());
	}

	/**
	 * Add the named principal to the named group
	 * @param name the name of the Principal to add to the group
	 * @param group the name of the Group to add to
	 */
	public void addPrincipalToGroup(String name, String group) throws IllegalArgumentException {
	    Principal add = getPrincipal(name);
	    if (add == null)
		throw new IllegalArgumentException(name);
	    // The cast throws ClassCastException if the named principal is not a Group.
	    Group to = (Group) getPrincipal(group);
	    if (to == null)
		throw new IllegalArgumentException(name);
	    to.addMember(add);
	}

	/**
	 * Removes the named principal to the named group
	 * @param name the name of the Principal to remove from the group
	 * @param group the name of the Group to remove from
	 */
	public void removePrincipalFromGroup(String name, String group) throws IllegalArgumentException {
	    Principal remove = getPrincipal(name);
	    if (remove == null)
		throw new IllegalArgumentException(name);
	    Group from = (Group) getPrincipal(group);
	    if (from == null)
		throw new IllegalArgumentException(name);
	    from.removeMember(remove);
	}

	/**
	 * Reads the access control database from this file
	 * @param filename the file name of the access control database file
	 * @return read access control database instance or null if it does not
	 * exist in the file
	 */
	public static TsAclDBase  readAclDBaseFile(String filename) {
	    TsAclDBase aclDB = null;
	    try {
		ObjectInputStream ois = new ObjectInputStream(
			new FileInputStream(filename));
		// Null if the file is missing or cannot be read.
		aclDB = (TsAclDBase) ois.readObject();
	    } catch (IOException ioe) {
		if (Debug.ON)
		    Debug.out(ioe);
	    } catch (ClassNotFoundException cnf) {
		Debug.out(cnf);
	    };
	    return aclDB;
	}

	/**
	 * writes the given database to the file
	 * @param filename the file name of the access control database file
	 * @param aclDB the access control database to write
	 */
	public static void writeAclDBaseFile(String filename, TsAclDBase aclDB) {
	    try {
		ObjectOutputStream oos = new ObjectOutputStream(
			new FileOutputStream(filename));
		oos.writeObject(aclDB);
		oos.close();
	    } catch (IOException ioe) {
		Debug.out(0,ioe);
	    }
	}

	/**
	 * Reads the access control database from the tuple within the TupleSpace
	 * @param ts the TupleSpace reference
	 * @return read access control database instance or null if it does not
	 * exist in the tuplespace
	 */
	public static TsAclDBase  readAclDBaseTuple(TupleSpace ts) {
	    TsAclDBase aclDB = null;
	    try {
		Tuple template = new Tuple(ACLDB_TUPLE, 
			new Field(TsAclDBase.class));
		Tuple result = ts.read(template);
		if (result != null)
		    aclDB = (TsAclDBase) result.getField(1).getValue();
	    } catch (TupleSpaceException ioe) {
		Debug.out(0,ioe);
	    }
	    return aclDB;
	}

	/**
	 * Reads the access control database from the tuple within the TupleSpace
	 * @param ts the reference to the TS instance within the server
	 * @return read access control database instance or null if it does not
	 * exist in the tuplespace
	 */
	public static TsAclDBase  readAclDBaseTuple(TS ts) {
	    TsAclDBase aclDB = null;
	    try {
		Tuple template = new Tuple(ACLDB_TUPLE, 
			new Field(TsAclDBase.class));
		// Goes through TS.command with "SuperUser" as the last argument, unlike the TupleSpace
		// form.
		SuperTuple result = ts.command("Read", template,
			null, null, "SuperUser");
		if (result != null)
		    aclDB = (TsAclDBase) result.getField(1).getValue();
	    } catch (TupleSpaceException ioe) {
		Debug.out(0,ioe);
	    }
	    return aclDB;
	}

	/**
	 * writes the given access control database to the TupleSpace
	 * @param ts the TupleSpace reference
	 * @param aclDB the access control database to write
	 */
	public static void writeAclDBaseTuple(TupleSpace ts, TsAclDBase aclDB) {
	    try {
		Tuple template = new Tuple(ACLDB_TUPLE, 
			new Field(TsAclDBase.class));
		// The template matches any TsAclDBase in field 1. Deleting first leaves a single ACLDB
		// tuple after the write.
		ts.delete(template);
		Tuple aclDBTuple = new Tuple(ACLDB_TUPLE,aclDB); 
		ts.write(aclDBTuple);
	    } catch (TupleSpaceException ioe) {
		Debug.out(0,ioe);
	    }
	}

	/**
	 * writes the given access control database to the TupleSpace
	 * @param ts the TupleSpace reference
	 * @param aclDB the access control database to write
	 */
	public static void writeAclDBaseTuple(TS ts, TsAclDBase aclDB) {
	    try {
		Tuple template = new Tuple(ACLDB_TUPLE, 
			new Field(TsAclDBase.class));
		// Same delete-then-write order as the TupleSpace form.
		ts.command("Delete", template,
			null, null, "SuperUser");
		Tuple aclDBTuple = new Tuple(ACLDB_TUPLE,aclDB); 
		ts.command("Write", aclDBTuple,
			null, null, "SuperUser");
	    } catch (TupleSpaceException ioe) {
		Debug.out(0,ioe);
	    }
	}

};
