package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

public class BasicDynAnyImpl extends DynAnyImpl {
	// internal storage for the value
	private Any _data;

	// ***************************** Constructors ***********************************
	protected BasicDynAnyImpl ( ORB orb, TypeCode tc ) {
		// initialiseData runs after super, because it depends on _orb and _realTypeCode being set
		// by the superclass constructor.
		super ( orb, tc );
		
		// initialise our internal storage
		initialiseData( _realTypeCode );
	}

	protected BasicDynAnyImpl ( ORB orb, TypeCode tc, DynAny da ) throws TypeMismatch {
		// This constructor never calls initialiseData; setDataValue creates _data when from_any
		// stores the first value.
		super( orb, tc );
		
		if ( da != null ) {
			try {
				// Copying goes through to_any and from_any so the new instance stores its own
				// re-encoded value, not a shared reference to the source Any.
				from_any( da.to_any() );
			} catch ( InvalidValue ex ) {
				// value comes from a DynAny of the same type, so it is ignored
			}
		}
		else
			throw new BAD_PARAM( "NULL_PARAM passed to BasicDynAnyImpl constructor", 1229124116, CompletionStatus.COMPLETED_NO);
	}
	
	
	// ********************** DynAny methods *******************************

	public void assign ( DynAny da ) throws TypeMismatch {
		if ( _valid ) {
				// passed some bad value?
			if ( da == null )
				throw new org.omg.CORBA.BAD_PARAM( "NULL_PARAM assign()", 1229124116, CompletionStatus.COMPLETED_NO);
			else {
					// are we being assigned to ourself?
				if ( this == da ) {
					// Assigning to itself returns early, so the value is never written out and
					// read back into the same Any.
					return;
				}
				else {
						// ok, check type
					if ( _realTypeCode.equivalent( da.type() ) ) {
						// store new value (will be used for both TypeCode aliasing and normal)
						setDataValue( da.to_any() );
					}
					else
						throw new TypeMismatch( "Wrong type of DynAny passed to assign()" );
				}
			}
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}
	}



	public void from_any ( org.omg.CORBA.Any a ) throws TypeMismatch, InvalidValue {
		if ( _valid ) {
				// passed some bad value?
			if ( a == null )
				throw new org.omg.CORBA.BAD_PARAM( "NULL_PARAM from_any()", 1229124116, CompletionStatus.COMPLETED_NO);
			else {
				// Comparison uses _realTypeCode, so an Any typed with the alias and one typed with
				// the resolved type are both accepted.
				if ( _realTypeCode.equivalent( a.type() ) ) {
						// store value (will automatically do aliasing and checks)
					try {
						// setDataValue re-encodes through a stream, so the stored Any never shares
						// state with the caller's Any.
						setDataValue( a );
					} catch (org.omg.CORBA.BAD_PARAM ex){
						// BAD_PARAM from re-reading the value is mapped to InvalidValue so callers
						// see the DynAny exception contract, with the original kept as the cause.
						throw (InvalidValue) new InvalidValue( "Any contains invalid object" ).initCause( ex );
					}
				}
				else
					throw new TypeMismatch( "Wrong type of Any passed to from_any()" );
			}
		}
		else {
		 	throw new OBJECT_NOT_EXIST();
		}
	}

	public org.omg.CORBA.Any to_any() 
	{
		org.omg.CORBA.Any returnAny = null;

		if ( _valid ) {
				// deal with aliasing (will fix up copying contents if not aliased)
			if ( _typeCode.kind().value() == TCKind._tk_alias ) {
				// _data always holds the value under _realTypeCode, so an aliased DynAny must
				// re-wrap it to report the alias type to the caller.
				returnAny = getAliasedAny( _data );
			}
			else {
				// the Any constructor does the copying
				returnAny = new AnyImpl( _orb, _data );
			}
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}
		
		return returnAny;
	}


	public boolean equal ( DynAny da ) {
		boolean equals = false;

		// Types that are not equivalent return false without an exception; only a null argument
		// raises BAD_PARAM.
		if ( _valid ) {
				// passed some bad value?
			if ( da == null )
				throw new org.omg.CORBA.BAD_PARAM( "NULL_PARAM equal()", 1229124116, CompletionStatus.COMPLETED_NO);
			else {
					// check type
				if ( _realTypeCode.equivalent( da.type() ) ) {
					// ok - do content comparison
					equals = dataValuesEqual( da.to_any() );
				}
			}
		}	
		else{
			throw new OBJECT_NOT_EXIST();
		}	
		
		return equals;
	}

	/**
	* destroy
	* 
	* Only a top-level DynAny (one without a parent) is invalidated.
	*/

	public void destroy (  ) {
		// Destroying a DynAny that is already invalid throws OBJECT_NOT_EXIST rather than
		// returning quietly.
		if (_valid) {		
			// only destroy for true top-level call
			if (_parent == null) {
				// A component with a parent stays valid here; its lifetime follows the top-level
				// DynAny that owns it.
				_valid = false;
				
				// clear Any
				_data = null;
			}
		} else {
			throw new org.omg.CORBA.OBJECT_NOT_EXIST();
		}
	}

	public DynAny copy (  ) {
		// result storage	
		DynAny result = null;

		if ( _valid ) {
			try
			{
				// The copy uses _typeCode, not _realTypeCode, so an aliased DynAny produces an
				// aliased copy.
				result = new BasicDynAnyImpl( _orb, _typeCode, this );
			}
			catch ( TypeMismatch ex )
			{
				// Can't happen - type must match as we are copying ourself
				}
			}
		else {
			throw new OBJECT_NOT_EXIST();
		}
	
		return result;
	}
	

	// ********************* Insert methods *********************************

	public void insert_boolean ( boolean value ) 
		throws TypeMismatch, InvalidValue {
		
		// Boolean, char, and the integer kinds notify a parent union because these are valid
		// discriminator types; octet, float, double, and string inserts never do.
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_boolean ) {
				// yes, so set the Any
				_data.insert_boolean( value );
				
				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_boolean() called on non-boolean type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
	}


	public void insert_octet ( byte value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_octet ) {
				// yes, so set the Any
				_data.insert_octet( value );
			}
			else
				throw new TypeMismatch( "insert_octet() called on non-octet type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_char ( char value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_char ) {
				// yes, so set the Any
				_data.insert_char( value );

				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_char() called on non-char type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_short ( short value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_short ) {
				// yes, so set the Any
				_data.insert_short( value );

				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_short() called on non-short type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_ushort ( short value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_ushort ) {
				// yes, so set the Any
				_data.insert_ushort( value );

				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_ushort() called on non-ushort type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	/**
	 * After an insert on a union discriminator, the parent DynUnion is told, so it can reselect
	 * the active member for the new value.
	 */
	public void insert_long ( int value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_long ) {
				// yes, so set the Any
				_data.insert_long( value );
			
				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_long() called on non-long type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_ulong ( int value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_ulong ) {
				// yes, so set the Any
				_data.insert_ulong( value );


				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_ulong() called on non-ulong type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_float ( float value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_float ) {
				// yes, so set the Any
				_data.insert_float( value );
			}
			else
				throw new TypeMismatch( "insert_float() called on non-float type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_double ( double value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_double ) {
				// yes, so set the Any
				_data.insert_double( value );
			}
			else
				throw new TypeMismatch( "insert_double() called on non-double type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}

	
	public void insert_string ( String value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the Java value OK?
			if ( value == null )
				throw new InvalidValue( "insert_string() called with null argument" );
			else {
				// is the _realTypeCode kind correct?
				if ( _realTypeCode.kind().value() == TCKind._tk_string ) {
					// BadKind cannot arise once the kind has been checked as a string, so it is
					// swallowed.
					try {
						// is the value length valid?
						if ( (_realTypeCode.length() > 0) && (value.length() > _realTypeCode.length()) )
							throw new InvalidValue( "new value exceeds string bounds" );
					} catch ( BadKind ex) {
						// ignore the BadKind	
					}
					// set the Any
					_data.insert_string( new String( value ) );
				}
				else
					throw new TypeMismatch( "insert_string() called on non-string type DynAny" );
			}
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}

		
	public void insert_reference ( org.omg.CORBA.Object value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_objref ) {
				// yes, so set the Any
				_data.insert_Object( value );
			}
			else
				throw new TypeMismatch( "insert_reference() called on non-reference type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}

	/**
	 * The TypeCode is wrapped in a new TypeCodeImpl before it is stored, so the caller's object
	 * itself is not put into the Any.
	 */
	public void insert_typecode ( org.omg.CORBA.TypeCode value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_TypeCode ) {
				// yes, so set the Any
				_data.insert_TypeCode( new TypeCodeImpl ( _orb, value ) );
			}
			else
				throw new TypeMismatch( "insert_typecode() called on non-typecode type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}

		
	public void insert_longlong ( long value )
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_longlong ) {
				// yes, so set the Any
				_data.insert_longlong( value );

				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_longlong() called on non-longlong type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_ulonglong ( long value )
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_ulonglong ) {
				// yes, so set the Any
				_data.insert_ulonglong( value );

				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_ulonglong() called on non-ulonglong type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_wchar ( char value )
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_wchar ) {
				// yes, so set the Any
				_data.insert_wchar( value );

				// update parent if this is a union
				if ( _isUnionDiscriminator && _parent != null ){
					((org.omg.DynamicAny.DynUnion) _parent).set_discriminator( this );
				}
			}
			else
				throw new TypeMismatch( "insert_wchar() called on non-wchar type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}


	public void insert_wstring ( String value )
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the Java value OK?
			if ( value == null )
				throw new InvalidValue( "insert_wstring() called with null argument" );
			else {
				// is the _realTypeCode kind correct?
				if ( _realTypeCode.kind().value() == TCKind._tk_wstring ) {
					// A bound of 0 means the wstring is unbounded; any positive bound limits the
					// value's character count.
					try {
						// is the value length valid?
						if ( (_realTypeCode.length() > 0) && (value.length() > _realTypeCode.length()) )
							throw new InvalidValue( "new value exceeds wstring bounds" );
					} catch ( BadKind ex ) {
						// ignore the BadKind	
					}
					// set the Any
					_data.insert_wstring( new String( value ) );
				}
				else
					throw new TypeMismatch( "insert_wstring() called on non-wstring type DynAny" );
			}
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}

	public void insert_any ( org.omg.CORBA.Any value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_any ) {
				// yes, so set the Any, taking a copy
				_data.insert_any( new AnyImpl( _orb, value ) );
			}
			else
				throw new TypeMismatch( "insert_any() called on non-any type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}

	
	/**
	 * The DynAny's value is taken through to_any and copied again, so later changes to the
	 * argument never reach this one.
	 */
	public void insert_dyn_any ( DynAny value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// is the _realTypeCode kind correct?
			if ( _realTypeCode.kind().value() == TCKind._tk_any ) {
				// yes, so set the Any, taking a copy
				_data.insert_any( new AnyImpl( _orb, value.to_any() ) );
			}
			else
				throw new TypeMismatch( "insert_dyn_any() called on non-any type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
	}

	
	/**
	 * Valuetypes are never handled by this class; on a valid instance, both insert_val and get_val
	 * always throw TypeMismatch.
	 */
	public void insert_val ( java.io.Serializable value ) 
		throws TypeMismatch, InvalidValue {
		
		if ( _valid ) {
			// not implemented here
			throw new TypeMismatch( "insert_val() not implemented for this type" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}
	}
	

	
	// ************************ Get methods ******************************

		
	public boolean get_boolean ( ) throws TypeMismatch, InvalidValue {
		// returned value storage	
		boolean value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_boolean )
				value = _data.extract_boolean();
			else
				throw new TypeMismatch( "get_boolean() called on non-boolean type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public byte get_octet () throws TypeMismatch, InvalidValue {
		// returned value storage	
		byte value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_octet )
				value = _data.extract_octet();
			else
				throw new TypeMismatch( "get_octet() called on non-octet type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public char get_char () throws TypeMismatch, InvalidValue {
		// returned value storage	
		char value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_char )
				value = _data.extract_char();
			else
				throw new TypeMismatch( "get_char() called on non-char type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}
	
	
	public short get_short () throws TypeMismatch, InvalidValue {
		// returned value storage	
		short value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_short )
				value = _data.extract_short();
			else
				throw new TypeMismatch( "get_short() called on non-short type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public short get_ushort () throws TypeMismatch, InvalidValue {
		// returned value storage	
		short value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_ushort )
				value = _data.extract_ushort();
			else
				throw new TypeMismatch( "get_ushort() called on non-ushort type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public int get_long () throws TypeMismatch, InvalidValue {
		// returned value storage	
		int value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_long )
				value = _data.extract_long();
			else
				throw new TypeMismatch( "get_long() called on non-long type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public int get_ulong () throws TypeMismatch, InvalidValue {
		// returned value storage	
		int value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_ulong )
				value = _data.extract_ulong();
			else
				throw new TypeMismatch( "get_ulong() called on non-ulong type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public float get_float () throws TypeMismatch, InvalidValue {
		// returned value storage	
		float value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_float )
				value = _data.extract_float();
			else
				throw new TypeMismatch( "get_float() called on non-float type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public double get_double () throws TypeMismatch, InvalidValue {
		// returned value storage	
		double value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_double )
				value = _data.extract_double();
			else
				throw new TypeMismatch( "get_double() called on non-double type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}


	public String get_string () throws TypeMismatch, InvalidValue {
		// returned value storage	
		String value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_string )
				value = new String( _data.extract_string() );
			else
				throw new TypeMismatch( "get_string() called on non-string type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public org.omg.CORBA.Object get_reference () throws TypeMismatch, InvalidValue {
		// returned value storage	
		org.omg.CORBA.Object value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_objref )
				value = _data.extract_Object();
			else
				throw new TypeMismatch( "get_reference() called on non-object ref type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	public org.omg.CORBA.TypeCode get_typecode () throws TypeMismatch, InvalidValue {
		// returned value storage	
		org.omg.CORBA.TypeCode value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_TypeCode )
				value = new TypeCodeImpl ( _orb, _data.extract_TypeCode() );
			else
				throw new TypeMismatch( "get_typecode() called on non-typecode type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

		
	public long get_longlong ()
		throws TypeMismatch, InvalidValue {
		// returned value storage	
		long value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_longlong )
				value = _data.extract_longlong();
			else
				throw new TypeMismatch( "get_longlong() called on non-longlong type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}


	public long get_ulonglong ()
		throws TypeMismatch, InvalidValue {
		// returned value storage	
		long value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_ulonglong )
				value = _data.extract_ulonglong();
			else
				throw new TypeMismatch( "get_ulonglong() called on non-ulonglong type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}


	public char get_wchar ()
		throws TypeMismatch, InvalidValue {
		// returned value storage	
		char value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_wchar )
				value = _data.extract_wchar();
			else
				throw new TypeMismatch( "get_wchar() called on non-wchar type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}


	public String get_wstring ()
		throws TypeMismatch, InvalidValue {
		// returned value storage	
		String value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_wstring )
				value = new String( _data.extract_wstring() );
			else
				throw new TypeMismatch( "get_wstring() called on non-wstring type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}
	

	public org.omg.CORBA.Any get_any () throws TypeMismatch, InvalidValue {
		// returned value storage	
		org.omg.CORBA.Any value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_any )
				// clone the Any
				value = new AnyImpl( _orb, _data.extract_any() );
			else
				throw new TypeMismatch( "get_any() called on non-any type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	/**
	 * This returns a new DynAny for the Any held inside this one, created by the ORB's DynAnyFactory.
	 */
	public org.omg.DynamicAny.DynAny get_dyn_any () throws TypeMismatch, InvalidValue {
		// returned value storage	
		org.omg.DynamicAny.DynAny value;

		if ( _valid ) {
			// set the value to return
			if ( _realTypeCode.kind().value() == TCKind._tk_any ) {
				try {
					value = org.omg.DynamicAny.DynAnyFactoryHelper.narrow( _orb.resolve_initial_references( "DynAnyFactory" ) ).create_dyn_any( _data.extract_any() );
				} catch ( org.omg.CORBA.ORBPackage.InvalidName ex ) {
					throw (org.omg.CORBA.INTERNAL) new org.omg.CORBA.INTERNAL( "DynAnyFactory not available" ).initCause( ex );
				} catch ( org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode ex ) {
					throw (InvalidValue) new InvalidValue( "Any contains unsupported type" ).initCause( ex );
				}
			}
			else
				throw new TypeMismatch( "get_dyn_any() called on non-any type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
		
		return value;
	
	}

	
	public java.io.Serializable get_val () throws TypeMismatch, InvalidValue {
		if ( _valid ) {
			// not implemented here
			throw new TypeMismatch( "get_val() called on non-valuebase type DynAny" );
		}
		else {
			throw new OBJECT_NOT_EXIST();
		}			
	}

	
	/**
	 * seek() method should be supplied by sub-class methods as there is no default
	 * definition of this method.  We simply return false here.
	 */

	public boolean seek ( int index ) 
	{
		// Basic types have no components, so seek and next always report false and component_count
		// is 0.
		if ( ! _valid ) {
			throw new OBJECT_NOT_EXIST();
		}
		
		return false;
	}
	
	public void rewind ()
	{
		if ( ! _valid ) {
			throw new OBJECT_NOT_EXIST();
		}
	}
	
	public boolean next () 
	{
		if ( ! _valid ) {
			throw new OBJECT_NOT_EXIST();
		}
		
		return false;
	}

	public int component_count () 
	{
		if ( ! _valid ) {
			throw new OBJECT_NOT_EXIST();
		}
		
		return 0;
	}


	/**
	 * Calling this on a valid basic DynAny always throws TypeMismatch, since there is no current
	 * component to return.
	 */
	public DynAny current_component()
		throws TypeMismatch
	{
		if ( ! _valid ) {
			throw new OBJECT_NOT_EXIST();
		}
		
			// basic types do not have components
		throw new TypeMismatch( "current_component() called on a DynAny without components" );
	}

	// *********************** Utility methods ****************************


	private void initialiseData ( TypeCode realTypeCode ) {
		// create new Any
		_data = _orb.create_any();

			// get the kind of our real TypeCode
		switch ( realTypeCode.kind().value() ) {
			case TCKind._tk_null:
					// initialise if it makes sense
				_data.type( new TypeCodeImpl ( _orb, TCKind._tk_null ) );
				break;
				
			// A void DynAny starts out typed as tk_null, as it has no value to hold.
			case TCKind._tk_void:
					// initialise if it makes sense
				_data.type( new TypeCodeImpl ( _orb, TCKind._tk_null ) );
				break;
	
			case TCKind._tk_short:
					// initialise to 0
				_data.insert_short( (short) 0 );
				break;
	
			case TCKind._tk_long:
					// initialise to 0
				_data.insert_long( 0 );
				break;
	
			case TCKind._tk_ushort:
					// initialise to 0
				_data.insert_ushort( (short) 0 );
				break;
	
			case TCKind._tk_ulong:
					// initialise to 0
				_data.insert_ulong( 0 );
				break;
	
			case TCKind._tk_float:
					// initialise to 0
				_data.insert_float( 0 );
				break;
	
			case TCKind._tk_double:
					// initialise to 0
				_data.insert_double( 0.0 );
				break;
	
			case TCKind._tk_boolean:
					// initialise to false
				_data.insert_boolean( false );
				break;
	
			case TCKind._tk_char:
					// initialise to null character
				_data.insert_char( '\0' );
				break;
	
			case TCKind._tk_octet:
					// initialise to 0
				_data.insert_octet( (byte) 0 );
				break;
	
			case TCKind._tk_any:
					// initialise to an empty any
				_data.insert_any( _orb.create_any() );
				break;
	
			// The default TypeCode value is a tk_null TypeCode.
			case TCKind._tk_TypeCode:
				_data.insert_TypeCode( new TypeCodeImpl( _orb , TCKind._tk_null ) );
				break;
	
			case TCKind._tk_objref:
					// initialise to null object reference
				_data.insert_Object( null );
				break;

			case TCKind._tk_longlong:
					// initialise to 0
				_data.insert_longlong( 0 );
				break;
	
			case TCKind._tk_ulonglong:
					// initialise to 0
				_data.insert_ulonglong( 0 );
				break;
	
			case TCKind._tk_wchar:
					// initialise to null character
				_data.insert_wchar( '\0' );
				break;
	
			case TCKind._tk_string:
					// initialise to ""
				_data.insert_string( "" );
				break;
	
			case TCKind._tk_wstring:
					// initialise to ""
				_data.insert_wstring( "" );
				break;

			// Only basic kinds are handled; constructed kinds such as struct or sequence make
			// construction fail with BAD_PARAM.
			default:
				throw new org.omg.CORBA.BAD_PARAM( "Unexpected type passed to BasicDynAnyImpl.initialiseData", 1229124116, CompletionStatus.COMPLETED_NO);
		}
	}
	

	/**
	 * When _data is null, as in the copying constructor, a fresh Any is created first.
	 */
	private void setDataValue ( org.omg.CORBA.Any data ) {
		// is this the first initialisation?
		if ( _data == null ) {
			// yes, so create new Any
			_data = _orb.create_any();
		}

			// set value (and do automatic type checking if necessary)
		org.omg.CORBA.portable.OutputStream out = _data.create_output_stream();

		// Serialising the incoming Any and reading it back against _realTypeCode makes the stored
		// Any carry the unaliased type; a value whose encoding does not fit that type fails here,
		// and from_any turns that BAD_PARAM into InvalidValue.
		data.write_value( out );
		
			// if we are here, the write worked - now do the read
			// (may result in exceptions getting thrown)
		_data.read_value( out.create_input_stream(), _realTypeCode );
	}

	
	/**
	 * Equality is whatever Any.equal() reports for the stored Any and the other DynAny's to_any(),
	 * after the caller has checked that the types are equivalent.
	 */
	private boolean dataValuesEqual ( org.omg.CORBA.Any da ) {
		// use the default Any.equal() implementation for now
		return _data.equal( da );
	}



	/**
	 * Package-private entry point where value must be a boxed Java object matching the resolved
	 * kind: a Number for integer and floating kinds, Boolean, Character, String, Any, TypeCode, or
	 * CORBA Object. A wrong class throws ClassCastException, and an unlisted kind is ignored
	 * without error.
	 */
	void fromValue ( Object value, TypeCode valueType ) throws TypeMismatch {
		if ( ! _realTypeCode.equivalent( valueType ) )
			throw new TypeMismatch( "Wrong type passed to fromValue()" );
		else {
				// cache the data
			switch ( _realTypeCode.kind().value() ) {
				case TCKind._tk_null:
					_data.type( new TypeCodeImpl ( _orb, TCKind._tk_null ) );
					break;
	
				// This records tk_void, whereas initialiseData records tk_null for void.
				case TCKind._tk_void:
						// initialise if it makes sense
					_data.type( new TypeCodeImpl ( _orb, TCKind._tk_void ) );
					break;

				case TCKind._tk_short:
					_data.insert_short( ((Number) value).shortValue() );
					break;
	
				case TCKind._tk_long:
					_data.insert_long( ((Number) value).intValue() );
					break;
	
				case TCKind._tk_ushort:
					// Unsigned kinds keep the raw bit pattern, so ushort 65535 arrives as a Number
					// whose shortValue() is -1.
					_data.insert_ushort( ((Number) value).shortValue() );
					break;
	
				case TCKind._tk_ulong:
					_data.insert_ulong( ((Number) value).intValue() );
					break;
	
				case TCKind._tk_float:
					_data.insert_float( ((Number) value).floatValue() );
					break;
	
				case TCKind._tk_double:
					_data.insert_double( ((Number) value).doubleValue() );
					break;
	
				case TCKind._tk_boolean:
					_data.insert_boolean( ((Boolean) value).booleanValue() );
					break;
	
				case TCKind._tk_char:
					_data.insert_char( ((Character) value).charValue() );
					break;
	
				case TCKind._tk_octet:
					_data.insert_octet( ((Number) value).byteValue() );
					break;
	
				case TCKind._tk_any:
				{
					org.omg.CORBA.Any any = (org.omg.CORBA.Any) value;
					_data.insert_any( new AnyImpl( _orb, any ) );
					break;
				}

				case TCKind._tk_TypeCode:
				{
					org.omg.CORBA.TypeCode tc = (org.omg.CORBA.TypeCode) value;
					_data.insert_TypeCode ( new TypeCodeImpl( _orb, tc ) );
					break;
				}
	
				case TCKind._tk_objref:
				{
					org.omg.CORBA.Object objRef = (org.omg.CORBA.Object) value;
					_data.insert_Object( objRef );
					break;
				}

				case TCKind._tk_longlong:
					_data.insert_longlong( ((Number) value).longValue() );
					break;
	
				case TCKind._tk_ulonglong:
					_data.insert_ulonglong( ((Number) value).longValue() );
					break;

				case TCKind._tk_wchar:
					_data.insert_wchar( ((Character) value).charValue() );
					break;

				case TCKind._tk_string:
					_data.insert_string( (String) value );
					break;
	
				case TCKind._tk_wstring:
					_data.insert_wstring( (String) value );
					break;
	
				default:;
		}
		}
	}
	
	/**
	 * Rebuilds an Any whose TypeCode is the outer alias (_typeCode) rather than the resolved
	 * _realTypeCode, by writing the stored value out and reading it back against the alias type.
	 */
	private Any getAliasedAny( Any data ) {
			// create a new any of the aliased type
		Any newAny = _orb.create_any();

		// set the top-level TypeCode
		newAny.type( _typeCode );
		
			// set the value
		OutputStream out = newAny.create_output_stream();

		data.write_value( out );

		// Reading against _typeCode, not _realTypeCode, keeps the alias TypeCode on the returned
		// Any so callers see the declared type name.
		newAny.read_value( out.create_input_stream(), _typeCode );
		
		return newAny;								
	}
	
}
