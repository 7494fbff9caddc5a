package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A principal that can also act as a group; members and the groups it belongs to are kept in step
 * by addMember and removeMember.
 */
public class TsPrincipal implements Serializable, Principal, Group {
	static final long serialVersionUID = -6359057960003205655L;

	String _Name = null;
	Vector _Members = null;
	Vector _BelongsTo = null;

	public TsPrincipal(String name) {
		_Name = name;
		_BelongsTo = new Vector(1,1);		// other groups this is a member of
	}

	/** Returns the name of this principal.
	 * @return the name of this principal.
	 *
	 */
	public String getName() {
		return _Name;
	}

	/** Sets the name of the principal.
	 * @param name The name of the principal.
	 */
	public void setName(String name) {
		_Name = name;
	}

	/** Adds the specified member to the group.
	 * @param user The principal to add to this group.
	 * @return true if the member was successfully added, false if the member was already a part of this group.
	 *
	 */
	public boolean addMember(Principal user) {
		if(_Members == null) // Creates a vector big enough for 10 items
			_Members = new Vector(10,10); 
		else { 
			// Membership is tested with equals, so two principals with the same name count as one
			// member and the second add returns false.
			if(_Members.contains(user)) 
				return false; 
			}
		// Every member must be a TsPrincipal, because of the cast below; any other Principal
		// throws ClassCastException after it has already been added.
		_Members.addElement(user);	// tell the Principal that it belongs to this Group also.
		((TsPrincipal)user).addBelongsTo(this);
		return true;
	}

	/** Removes the specified member from the group.
	 * @param user the principal to remove from this group.
	 * @return true if the principal was removed, or false if the principal was not a member.
	 *
	 */
	public boolean removeMember(Principal user) {
		if(_Members == null)
			return false;
		if(_Members.contains(user)) { 
			_Members.removeElement(user); 
			((TsPrincipal)user).removeBelongsTo(this);
			return true;
		}
		return false;
	}

	/* addBelongsTo and removeBelongsTo are called from addMember and
	   removeMember to keep track of the groups this Principal belongs to */
	protected void addBelongsTo(Group group) {
		if(!_BelongsTo.contains(group)) 
			_BelongsTo.addElement(group);
	}

	protected void removeBelongsTo(Group group) {
		_BelongsTo.removeElement(group);
	}

	/** Returns a Vector of groups this Principal belongs to.
	 * @return a Vector object of groups this Principal belongs to.
	 *
	 */
	public Vector getGroups() {
		// This is the live list, not a copy; changing it bypasses the bookkeeping in addMember and
		// removeMember.
		return _BelongsTo;
	}

	/** Returns true if the passed principal is a member of the group. This
	 * method does a recursive search, so if a principal belongs to a group
	 * which is a member of this group, true is returned.
	 * @param member - the principal whose membership is to be checked.
	 * @return true if the principal is a member of this group, false otherwise.
	 *
	 */
	public boolean isMember(Principal member) {
		if(_Members == null) 
			return false;
		Enumeration enumeration = members();
		while(enumeration.hasMoreElements()) {
			// Every member is cast to Group, so members must be groups (TsPrincipal is one); a
			// member that is only a Principal throws ClassCastException here.
			Group g = (Group)enumeration.nextElement();
			if(g.equals(member)) 
				return true; 
			else if(g.isMember(member)) 
				return true; 
			}
			return false;
	}

	/** Returns an enumeration of the members in the group. The returned
	 * objects can be instances of either Principal or Group (which is a
	 * subclass of Principal).
	 * @return an enumeration of the group members.
	 *
	 */
	public Enumeration members() {
		// Before the first addMember the member list is null, so an empty enumeration is returned
		// instead.
		if(_Members == null) 
			return new Vector().elements();
		return _Members.elements();
	}

	/** Compares this principal to the specified object. Returns true if the object passed in matches the 
	 * principal represented by the implementation of this interface.
	 * @param another the principal to compare with.
	 * @return true if the principal passed in is the same as that encapsulated by this principal, and false otherwise.
	 *
	 */
	public boolean equals(Object another) {
		if((another == null) || !(another instanceof TsPrincipal))
			return false;
		// Only the name is compared, matching hashCode; a null name throws NullPointerException
		// here and in hashCode.
		return _Name.equals(((Principal)another).getName());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("TsPrincipal: " + _Name);
		if(_Members != null) { 
			Enumeration e = members();
			sb.append("; Members=");
			while(e.hasMoreElements()) {
				sb.append(((Principal)e.nextElement()).getName() + " ");
			}
		}
		return sb.toString();
	}

	/** Returns a hash code for this principal. The hash code for this principal is the hash code of the name of the principal.
	 *
	 */
	public int hashCode() {
		return _Name.hashCode();
	}
}
