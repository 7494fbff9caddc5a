/*
 * Implements the shared behaviour of a DynAny whose value is an ordered list of child DynAny
 * components with a cursor over them. The typed insert_ and get_ calls store nothing themselves:
 * they pass through to the child at the cursor, and only if that child reports no components of
 * its own. seek, rewind and next move the cursor, which they keep either in range or at -1. to_any
 * marshals the children in order into one stream, with an exception id or sequence length in
 * front. equal compares type codes and then the children recursively, borrowing the other value's
 * cursor. destroy on a root marks it and its immediate children unusable, after which every public
 * method here throws OBJECT_NOT_EXIST.
 */
package com.ibm.rmi.corba.DynamicAny;

import java.util.LinkedList;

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
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * Concrete subclasses supply the two abstract hooks and populate _components and _componentCount;
 * the code here reads those fields and never resizes the list except to clear it in destroy.
 */
public abstract class ConstructedDynAnyImpl extends DynAnyImpl
{
	/**
	 * Child DynAny objects in positional order, read by index from 0 to _componentCount - 1 and
	 * cast to DynAny or DynAnyImpl; entries may be null, which destroy and the equality walk both
	 * tolerate. Set to null by destroy on a root.
	 */
	protected LinkedList _components;
	/**
	 * Used as the loop bound and range limit for every index check here instead of
	 * _components.size(), so it must never exceed the list size or get(j) throws
	 * IndexOutOfBoundsException.
	 */
	protected int _componentCount;
	
	// Current position within the components, -1 if there is none.
	protected int _index = -1;
	
	/**
	 * Only records the ORB and type code through the superclass, which rejects nulls and resolves
	 * the real type code; the component list stays null, the count 0 and the cursor -1 until a
	 * subclass fills them.
	 */
	public ConstructedDynAnyImpl(ORB orb, TypeCode typeCode)
	{		
		super(orb, typeCode);
	}
	
	/**
	 * Abstract hooks for subclasses; neither is called from this class.
	 */
	protected abstract void initialiseMembers();
	protected abstract void checkTypeCode() throws InconsistentTypeCode;

	/**
	 * Builds a fresh Any by marshalling by hand: an optional prefix, then each component's own Any
	 * value, then a re-read of the whole stream. For a sequence of three longs the stream holds 3
	 * followed by the three longs, and reading it back with the sequence type code yields a
	 * three-element sequence.
	 */
	public Any to_any()
	{
		Any ourAsAny;

		if(!_valid)
			throw new OBJECT_NOT_EXIST();

		ourAsAny = _orb.create_any();
		// The Any carries _typeCode, not _realTypeCode, so an alias type code survives the round
		// trip while the layout decisions below use the resolved kind.
		ourAsAny.type(_typeCode);

		OutputStream os = ourAsAny.create_output_stream();

		// Kinds other than exception and sequence get no prefix; their encoding is just the
		// components in order.
		try
		{
			// The kind and the id are both taken from the resolved type code, so an aliased
			// exception writes the exception's own id.
			if(_realTypeCode.kind().value() == TCKind._tk_except)
			{
				// Write the repository id of the exception first.
				os.write_string(_realTypeCode.id());
			}
			else if(_realTypeCode.kind().value() == TCKind._tk_sequence)
			{
				// Write the sequence length.
				os.write_long(_componentCount);
			}
		}
		catch(BadKind bk) 
		{
			// Can't occur as the kind is tested before invoking id().
		}

		// Each component's to_any recurses, so nested constructed values marshal their own
		// prefixes and children into the same stream in depth-first order.
		for (int j = 0 ; j < _componentCount ; j++)
			((DynAny)_components.get(j)).to_any().write_value(os);

		// Reading the stream back as _typeCode is what turns the concatenated data into the Any's
		// value; a count or component order that disagrees with the type code leaves the data out
		// of step with what this read expects.
		ourAsAny.read_value(os.create_input_stream(),_typeCode);

		return ourAsAny;
	}

	/**
	 * A destroyed DynAny throws OBJECT_NOT_EXIST and a null argument throws BAD_PARAM before any
	 * comparison; a TypeMismatch raised while walking the other value's components is reported as
	 * false rather than thrown.
	 */
	public boolean equal(DynAny other)
	{
		boolean result = false;
		
		if(!_valid)
			throw new OBJECT_NOT_EXIST();

		if(other == null)
			throw new BAD_PARAM("NULL_PARAM equal()", 1229124116, CompletionStatus.COMPLETED_NO); 

		// Compare the type codes and components.
		try 
		{
			result = checkCollectionsForEquality(other);
		} 
		catch (TypeMismatch tme) 
		{
			result = false;
		}
		
		return result;
	}

	/**
	 * Takes effect only on a DynAny with no parent; on a child the call passes the validity check
	 * and then does nothing, leaving it usable. A second call on a destroyed root throws
	 * OBJECT_NOT_EXIST.
	 */
	public void destroy()
	{
		if(!_valid)
			throw new OBJECT_NOT_EXIST();

		// Only a DynAny without a parent is destroyed.
		if(_parent == null)
		{
			// Flag ourself as invalid.
			_valid = false;

			for (int j = 0 ; j < _componentCount ; j++)
			{
				DynAnyImpl component = (DynAnyImpl)_components.get(j);

				// Flag each component as invalid.
				if(component != null)
				{
					// The flag is set directly instead of calling destroy on the component, so
					// this loop clears only the immediate components; a component's own children
					// are not visited here.
					component._valid = false;
				}  
			}

			// When the count is 0 the loop above never reads the list, so a list that was never
			// created can arrive here as null.
			if(_components != null)
			{	
			    // Clear the list now and set to null.
			    _components.clear();
			    // Resetting the count keeps it in step with the emptied list, so any later index
			    // check sees no components.
			    _componentCount = 0;
			    _components = null;
			}
		}
	}
	
	/**
	 * Routes the value to the leaf at the cursor: cursor -1 gives InvalidValue, a component
	 * reporting more than zero components gives TypeMismatch, and otherwise the leaf's own insert
	 * decides whether a boolean fits its type. A constructed component with zero components passes
	 * the check and receives the call itself.
	 */
	public void insert_boolean(boolean value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
			
		if( _index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();

			if (currentComponent.component_count() > 0)
			{
				// Current component is a constructed type. 
				throw new TypeMismatch("Current component contains components");
			}
			else
			{	
				currentComponent.insert_boolean(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing as insert_boolean, handing the byte to the current leaf.
	 */
	public void insert_octet(byte value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
			
		if( _index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				// Current component is a constructed type. 
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_octet(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing, handing the char to the current leaf, which checks the kind.
	 */
	public void insert_char(char value)
	throws TypeMismatch, InvalidValue
	{ 	
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
			
		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				// Current component is a constructed type. 
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_char(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a signed 16-bit value.
	 */
	public void insert_short(short value)
	throws TypeMismatch, InvalidValue
	{     
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0 )
			{
				// Current component is a constructed type. 
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_short(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * The unsigned value travels in a Java short with its bits unchanged, so 65535 arrives as -1;
	 * the leaf interprets it.
	 */
	public void insert_ushort(short value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
			
		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				// current_component is a constructed type.
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_ushort(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a 32-bit value in a Java int.
	 */
	public void insert_long(int value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				// Current_component is a constructed type.
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_long(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Unsigned 32-bit value carried in an int with bits unchanged, so 4294967295 arrives as -1.
	 */
	public void insert_ulong(int value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_ulong(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a float.
	 */
	public void insert_float(float value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_float(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a double.
	 */
	public void insert_double(double value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_double(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a string value.
	 */
	public void insert_string(String value)
	throws TypeMismatch, InvalidValue
	{	
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
			
		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_string(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for an object reference.
	 */
	public void insert_reference(org.omg.CORBA.Object value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{	
				currentComponent.insert_reference(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a TypeCode value; it goes to the leaf and leaves this DynAny's own type
	 * code untouched.
	 */
	public void insert_typecode(TypeCode value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_typecode(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a signed 64-bit value.
	 */
	public void insert_longlong(long value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;		
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_longlong(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Unsigned 64-bit value carried in a long with bits unchanged.
	 */
	public void insert_ulonglong(long value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;

			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_ulonglong(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}
	
	/**
	 * Same routing for a wide char.
	 */
	public void insert_wchar(char value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;		
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_wchar(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a wide string.
	 */
	public void insert_wstring(String value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_wstring(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Passes the Any to the leaf; because the target must report zero components, an Any cannot be
	 * inserted over a populated constructed member.
	 */
	public void insert_any(Any value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_any(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * The DynAny argument itself is handed to the leaf, which decides how its value is taken.
	 */
	public void insert_dyn_any(DynAny value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_dyn_any(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same routing for a value-type object.
	 */
	public void insert_val(java.io.Serializable value)
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				currentComponent.insert_val(value);
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Reads from the leaf at the cursor with the same checks as the inserts: InvalidValue when the
	 * cursor is -1, TypeMismatch when the current component has components, otherwise the leaf's
	 * getter result or exception.
	 */
	public boolean get_boolean()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_boolean();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's octet.
	 */
	public byte get_octet()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_octet();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's char.
	 */
	public char get_char()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_char();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's signed short.
	 */
	public short get_short()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_short();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * The unsigned result comes back in a signed short, so 65535 reads as -1.
	 */
	public short get_ushort()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_ushort();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's 32-bit value.
	 */
	public int get_long()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_long();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * The unsigned result comes back in an int, so 4294967295 reads as -1.
	 */
	public int get_ulong()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_ulong();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's float.
	 */
	public float get_float()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_float();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's double.
	 */
	public double get_double()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_double();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's string.
	 */
	public String get_string()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_string();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's object reference.
	 */
	public org.omg.CORBA.Object get_reference()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_reference();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the TypeCode value held by the leaf, not this DynAny's type.
	 */
	public TypeCode get_typecode()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_typecode();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's signed 64-bit value.
	 */
	public long get_longlong()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_longlong();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * The unsigned result comes back in a long with bits unchanged.
	 */
	public long get_ulonglong()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_ulonglong();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's wide char.
	 */
	public char get_wchar()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_wchar();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's wide string.
	 */
	public String get_wstring()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_wstring();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's Any.
	 */
	public Any get_any()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_any();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning whatever DynAny the leaf yields.
	 */
	public DynAny get_dyn_any()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_dyn_any();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Same checks, returning the leaf's value-type object.
	 */
	public java.io.Serializable get_val()
	throws TypeMismatch, InvalidValue
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index != -1)
		{
			DynAny currentComponent;
			
			currentComponent = current_component();
			
			if (currentComponent.component_count() > 0)
			{
				throw new TypeMismatch("Current component contains components");
			}
			else
			{
				return currentComponent.get_val();
			}
		}
		else
		{
			throw new InvalidValue("Current position is -1");
		}
	}

	/**
	 * Accepts 0 to _componentCount - 1 and returns true; anything else sets the cursor to -1 and
	 * returns false. With 3 components, seek(2) lands on the last one, while seek(3) and seek(-5)
	 * both leave the cursor at -1.
	 */
	public boolean seek(int index)
	{
		boolean result = false;
		
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
		
		if (index > -1 && index < _componentCount)
		{
			_index = index;
			result = true;
		}
		else // Position is beyond the end of the sequence or index < 0.
		{
			_index = -1;
		}
		
		return result;
	}

	public void rewind()
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
			
		// On an empty value seek(0) fails, so rewind leaves the cursor at -1.
		seek(0);
	}

	/**
	 * Advances from wherever the cursor is, including -1. With 2 components: -1 goes to 0 (true),
	 * 0 to 1 (true), 1 to 2 which is out of range, so the cursor drops to -1 (false); a further
	 * call starts again at 0.
	 */
	public boolean next()
	{
		boolean result = false;
	
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		// Increment the index first and then check it
		// is still with range of our components.
		if (++_index < _componentCount)
		{
			result = true;
		}
		else // Position is beyond end of sequence.
		{
			_index = -1;
		}

		return result; 
	}
	
	/**
	 * Parents use this count to decide whether a component is a leaf for the typed insert and get
	 * calls.
	 */
	public int component_count()
	{
		if (!_valid)
			throw new OBJECT_NOT_EXIST();
		
		return _componentCount;
	}
	
	/**
	 * Returns null instead of throwing when the cursor is -1 or out of range; the declared
	 * TypeMismatch is never raised here.
	 */
	public DynAny current_component()
	throws TypeMismatch
	{
		DynAny currentComponent = null;
		
		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (_index > -1 && _index < _componentCount)
		{
			currentComponent =(DynAny)_components.get(_index); 
		}

		return currentComponent;
	}

	/**
	 * Compares type code, component count and then each component pairwise, stepping the other
	 * value's cursor from the start and afterwards moving it back to the component it was on.
	 */
	protected boolean checkCollectionsForEquality(DynAny other)
	throws TypeMismatch
	{
		boolean result = true;
		
		// Check the type codes.
		if(!_realTypeCode.equivalent(other.type()))
		{
			// TypeCode.equivalent ignores aliases, and this side uses its resolved type code, so
			// an alias and its target compare as the same type.
			result = false;
		}

		if (result == true)
		{
			// Counts must match before the pairwise walk, which lets the loop below use only this
			// side's bound.
			if (_componentCount != other.component_count())
			{
				result = false;
			}
		}

		if (result == true)
		{
			// With equal counts this is true exactly when there is at least one component; empty
			// values with matching types are equal without touching the other's cursor.
			if (_componentCount != 0 || other.component_count() != 0)
			{
				// Remember the other's position so it can be restored afterwards.
				DynAny otherComponent = other.current_component();

				// The pairwise walk needs the other to start at index 0 and advance one step per
				// component, in lockstep with j.
				other.rewind();

				for (int j = 0 ; j < _componentCount ; j++)
				{
					DynAny thisComponent = (DynAny)_components.get(j);

					if (thisComponent != null)
					{
						// Recurses through equal on the component, so nested values compare
						// depth-first; the first mismatch ends the walk.
						if (thisComponent.equal(other.current_component()) == false)
						{
							result = false;
							// Breaking still reaches the restore steps below, so an early mismatch
							// does not leave the other's cursor part way through.
							break;
						}
					}
					else
					{
						// A null component here matches only a null at the same position on the
						// other side.
						if (other.current_component() != null)
						{
							result = false;
							break;
						}
					}

					other.next();
				}
				
				// Restores the cursor by searching from the start. If the saved component sat at
				// index 1 of 2, the loop stops at j = 1. If it was null because the cursor was -1,
				// nothing matches and the two next calls move 0 to 1 to -1, so the cursor ends at
				// -1 again.
				other.rewind();
				
				for (int j = 0 ; j < _componentCount; j++)
				{
					// Compares references, not values, so if the same object appears twice the
					// cursor stops at its first position.
					if (other.current_component() == otherComponent) 
					{
						break;
					}
					other.next();
				}
			} // if _componentCount != 0
		} // if result == true

		return result;
	}
}
