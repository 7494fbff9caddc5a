package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * Base of all DynAny implementations. Every public operation checks _valid first and throws
 * OBJECT_NOT_EXIST once the object has been destroyed.
 */
public abstract class DynAnyImpl extends LocalObject implements DynAny
{
	protected ORB _orb;
	
	/**
	 * Cleared by destroy(), including by a parent for its components. It is never set back to
	 * true.
	 */
	protected boolean _valid = true;
	
	// The parent of this DynAny, null if it has none.
	protected DynAny _parent;
 
	// The typecode of this DynAny.
	protected TypeCode _typeCode;
	
	// The real typecode, as resolved by DynAnyFactoryImpl.
	protected TypeCode _realTypeCode;
	
	// Indicates if this DynAny is a union discriminator.
	boolean _isUnionDiscriminator = false;

	public DynAnyImpl(ORB orb, TypeCode typeCode)
	{
		if(orb == null || typeCode == null)
			throw new BAD_PARAM("NULL_PARAM passed to DynAnyImpl constructor", 1229124116, CompletionStatus.COMPLETED_NO); 

		_orb  = orb;
		_typeCode = typeCode;
		// Resolved once at construction. type() still returns the unresolved _typeCode.
		_realTypeCode = DynAnyFactoryImpl.getRealTypeCode(_typeCode);
	}
	
	public TypeCode type() 
	{
		if(!_valid)
			throw new OBJECT_NOT_EXIST();

		// Returns the type code as given, not the resolved one.
		return _typeCode;
	}

	final void setIsUnionDiscriminator(boolean is)
	{
	    _isUnionDiscriminator = is;
	}
	
	final boolean isUnionDiscriminator()
	{
	    return _isUnionDiscriminator;
	}

	/**
	 * Sets this DynAny's value from a Java object described by valueTC. Throws TypeMismatch when
	 * they do not fit.
	 */
	abstract void fromValue(Object value, TypeCode valueTC) 
			throws TypeMismatch;
}
