/*
 * Represents an enumeration value as an index into _members, the member names taken from the enum
 * TypeCode. Constructors reject TypeCodes that are not enums, then either read the names from the
 * TypeCode or copy both names and index from another instance. The string and integer setters both
 * store the same index. from_any reads it as a long from the Any's stream, and to_any writes it
 * back as a long into a new Any. Operations raise OBJECT_NOT_EXIST once destroy has cleared
 * _valid.
 */
package com.ibm.rmi.corba.DynamicAny;

import java.lang.reflect.InvocationTargetException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynEnum;

public class DynEnumImpl extends ComplexDynAnyImpl implements DynEnum {

    /**
     * Starts at 0, the field default, so a new instance names the first member. set_as_string and
     * set_as_ulong store only indices of existing members.
     */
    private int _value;			// Index of the current enumeration member
    private String[] _members;		// Array of enumeration strings
  
 
	protected DynEnumImpl(ORB orb, TypeCode type) {

		super(orb, type);

		// The kind is checked before member_count() and member_name() are called on the TypeCode.
		checkTypeCode();
		initialiseMembers();
	}


	/**
	 * Used by copy(). The null checks run only after super has received the arguments.
	 */
	protected DynEnumImpl(ORB orb, TypeCode type, DynEnumImpl originalDynEnumImpl) {

		super(orb, type);

        if ((originalDynEnumImpl == null) || (type == null) || (orb == null)) {
            throw new BAD_PARAM("NULL_PARAM passed to DynEnumImpl constructor", 1229124116, CompletionStatus.COMPLETED_NO);
        } // if

        checkTypeCode();
		initialiseMembers(originalDynEnumImpl);
	} // constructor

	
	/*
	** This implements DynEnum.get_as_string()
	*/
	public String get_as_string() {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        // Returns a new String holding the name at the current index.
        return new String(_members[_value]);
	}
	

	
	/*
	** This implements DynEnum.set_as_string(String)
	*/
	public void set_as_string(String value) throws InvalidValue {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        if (value == null)
            throw new InvalidValue("set_as_string() called with null argument");

        // A linear, case-sensitive search where the first match wins. With members {RED, GREEN},
        // "GREEN" sets index 1 and "green" raises InvalidValue.
        for (int i = 0; i < _members.length; i++) {
            if (_members[i].equals(value)) {
                _value = i;
                return;
            }
        }

        throw new InvalidValue("set_as_string() called with invalid IDL identifier");
    }
	

	
	/*
	** This implements DynEnum.get_as_ulong()
	*/
	public int get_as_ulong() {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        return _value;
	}


	
	/*
	** This implement DynEnum.set_as_ulong(int)
	*/
	public void set_as_ulong(int value) throws InvalidValue {
		
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        // The valid range is 0 to length - 1; with 3 members, -1 and 3 both raise InvalidValue.
        if (value < 0 || value > _members.length - 1)
            throw new InvalidValue("set_as_ulong() called with out of range argument");

        _value = value;
        
        return;
	}

	
	
	/*
	** This implement DynEnumOperations.assign(DynAny)
	*/
	public void assign(DynAny dyn_any) throws TypeMismatch {
		
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        if (dyn_any == null)
            throw new BAD_PARAM("NULL_PARAM assign()", 1229124116, CompletionStatus.COMPLETED_NO);

        if (this == dyn_any)
            return;

        // Only after the TypeCodes prove equivalent is the argument cast to DynEnum.
        if (!_realTypeCode.equivalent(dyn_any.type()))
            throw new TypeMismatch("Wrong type of DynAny passed to assign()");

        try {
            // If the source index is out of range for this member list, the InvalidValue is
            // dropped and _value stays unchanged.
            set_as_ulong(((DynEnum) dyn_any).get_as_ulong());
        } catch (InvalidValue invalidValue) {
            ; // IGNORE
        } // try

        return;
	} // assign

	
	
	/*
	** This implement DynEnum.from_any(Any)
	*/
	public void from_any(Any any) throws TypeMismatch, InvalidValue {
		
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        if (any == null)
            throw new BAD_PARAM("NULL_PARAM from_any()", 1229124116, CompletionStatus.COMPLETED_NO);

        if (!_realTypeCode.equivalent(any.type()))
            throw new TypeMismatch("Wrong type of Any passed to from_any()");

        try {
            InputStream input = any.create_input_stream();
            // The enum is read as a long, and set_as_ulong range-checks it, so a number that
            // matches no member raises InvalidValue.
            set_as_ulong(input.read_long());
        } catch (BAD_OPERATION bAD_OPERATION) {
            // A BAD_OPERATION from reading the stream is reported as InvalidValue, with it as the
            // cause.
            throw (InvalidValue) new InvalidValue("Any contains no object").initCause(bAD_OPERATION);
        } // try

        return;
	} // from_any


	public Any to_any() {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        Any any = _orb.create_any();
        any.type(_typeCode);

        // The index is written as a long and read back with read_value under _typeCode; _value 2
        // becomes the enum encoded as long 2.
        OutputStream out = _orb.create_output_stream();
        out.write_long(_value);
        any.read_value(out.create_input_stream(), _typeCode);

        return any;
	} // to_any


	public boolean equal(DynAny dyn_any) {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        if (dyn_any == null)
            throw new BAD_PARAM("NULL_PARAM equal()", 1229124116, CompletionStatus.COMPLETED_NO);

        boolean equal = false;

        // Instances of non-equivalent types give false rather than raising TypeMismatch; otherwise
        // equality means equal indices.
        if (_realTypeCode.equivalent(dyn_any.type()))
            if (get_as_ulong() == ((DynEnum) dyn_any).get_as_ulong())
                equal = true;

        return equal;
	} // equal


	/*
	** The destroy() operation sets the state of the DynAny on which it is
	** called to invalid. Invoking an operation on an invalid DynAny causes
	** OBJECT_NOT_EXIST to be raised.
	*/
	public void destroy() {

		if (!_valid)
            throw new OBJECT_NOT_EXIST();

	    /* Only the parent can do the destruction */
		if (_parent == null) {
			// An instance that has a parent is left unchanged. A top-level one is invalidated and
			// drops its name table.
			_valid = false;
			_members = null;
		} // if
	} // destroy

	
	/*
	** A call to copy() creates a new DynAny object and returns its reference. 
	** The new DynAny is a copy of the DynAny on which copy() was invoked.
	*/
	public DynAny copy() {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        // The copy takes the same TypeCode and reproduces the names and index from this instance.
        return new DynEnumImpl(_orb, _typeCode, this);
	} // copy


	protected void checkTypeCode() {

        TCKind tk = _realTypeCode.kind();
        if (tk.value() != TCKind._tk_enum)
            throw new BAD_PARAM("Unexpected type passed to checkTypeCode", 1229124116, CompletionStatus.COMPLETED_NO);
	} // checkTypeCode


	protected void initialiseMembers() {

		try {
			// Names are stored by ordinal, so index i matches member_name(i). If the TypeCode
			// raises a UserException, _members may be left null or partly filled.
			_members = new String[_realTypeCode.member_count()];
			for (int i = 0; i < _members.length; i++) {
				_members[i] = _realTypeCode.member_name(i);
			} // for
    
		} catch (UserException e) {
            ; // IGNORE
		} // try
	} // initialiseMembers


	protected void initialiseMembers(DynEnumImpl originalDynEnumImpl) {

        // The names are copied into a new array, and the index passes through set_as_ulong's range
        // check.
        _members = new String[originalDynEnumImpl._members.length];
        System.arraycopy(originalDynEnumImpl._members, 0, _members, 0, originalDynEnumImpl._members.length);

        try {
            set_as_ulong(originalDynEnumImpl.get_as_ulong());
        } catch (InvalidValue e) {
            ; // IGNORE
        } // try
	} // initialiseMembers
    
	
	
	void fromValue(Object value, TypeCode type) throws TypeMismatch {
        
        if( _realTypeCode.equivalent( type) ) {
            
           
            try {
                
                // Calls a no-arg value() declared in the object's own class and casts the result
                // to Integer. That result is stored without set_as_ulong's range check, and
                // reflective failures leave _value unchanged.
                Integer result = (Integer)value.getClass().getDeclaredMethod( "value").invoke(value);
                
                _value = result.intValue();
                
            } catch (NoSuchMethodException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
            } // try
        } else {
            throw new TypeMismatch( "Wrong type passed to fromValue()");
        } // if
    } // fromValue
}
