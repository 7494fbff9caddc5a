package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.AnyImpl;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynFixed;

/**
 * Holds a fixed-point value as a BigDecimal, limited by the TypeCode's total digits (_precision)
 * and fractional digits (_scale).
 */
public class DynFixedImpl extends ComplexDynAnyImpl implements DynFixed {

    private BigDecimal _value;
	private short _precision;
	private short _scale;
	

	protected DynFixedImpl(ORB orb, TypeCode type) {
        
		super(orb, type);
        
		try {
			// A TypeCode that is not fixed-point raises BadKind here, which is reported as
			// BAD_PARAM.
			_precision = type.fixed_digits();
			_scale = type.fixed_scale();
		} catch (BadKind badKind) {
			throw new BAD_PARAM("Wrong TypeCode type passed to DynFixedImpl constructor", 1229124116, CompletionStatus.COMPLETED_NO);
		} // try
        
		// Starts at zero with the type's scale, e.g. scale 2 gives "0.00".
		_value = (new BigDecimal("0")).setScale(_scale);
	} // constructor


	protected DynFixedImpl(ORB orb, TypeCode type, DynFixedImpl originalDynFixedImpl) {
        
		super(orb, type);

		if (originalDynFixedImpl != null) {
            // precision and scale must be known before set_value() checks the value
            _precision = originalDynFixedImpl._precision;
            _scale = originalDynFixedImpl._scale;

            try {
                // The value is copied through its string form, so the copy passes the same checks
                // as set_value.
                set_value(originalDynFixedImpl.get_value());
            } catch (TypeMismatch typeMismatch) {
                ;  // IGNORE
            } catch (InvalidValue value) {
                ; // IGNORE
            } // try
        } else {
            throw new BAD_PARAM("NULL_PARAM passed to DynFixedImpl constructor", 1229124116, CompletionStatus.COMPLETED_NO);
        } // if

	} // constructor


	/*
	** This implements DynFixed.get_value()
	*/
	public String get_value() {

		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		return _value.toString();
	} // get_value

    
	/*
	** This implements DynFixed.set_value(String)
	*/
	public boolean set_value(String val) throws TypeMismatch, InvalidValue {

		if (!_valid)
			throw new OBJECT_NOT_EXIST();

		if (val == null)
			throw new InvalidValue("set_value() called with a null String argument");

		// Lower-casing lets a 'D' suffix match the pattern, and surrounding whitespace is ignored.
		val = val.trim().toLowerCase();

		// Fixed match pattern - an optional sign, 0 or more decimal digits, followed by 0 or 1 
		// '.' plus 0 or more decimal digits, followed by 0 or 1 'd'. The 
		// final consideration is that a single '.' or sign by itself is not a 
		// fixed-point literal; Java would throw NumberFormatException if it 
		// tried to make BigDecimal out of such a literal.
		if (!Pattern.matches("^[-+]?\\d*\\.?\\d*[d]?$", val) || Pattern.matches("([-+]\\.?|\\.)[d]*$", val))
			throw new TypeMismatch("set_value() passed an invalid fixed-point literal : " + val);

		// The suffix is removed before digits are counted.
		if (val.endsWith("d"))
			val = val.substring(0, val.lastIndexOf("d"));

		boolean returnValue = true;

		int numDigits = 0;
		int length = val.length();
		numDigits = length;
		if (val.startsWith("-") || val.startsWith("+"))
			numDigits--; // the sign is not a digit
		int i = 0;
		int decimalPosition = val.indexOf('.');
        
		if (decimalPosition > -1) {
			// Extra fractional digits are cut off, not rounded. E.g. "123.4567" with scale 2:
			// numDecimals 4, diff 2, so val is "123.45", numDigits is 5 and the method returns
			// false.
			int numDecimals = length - decimalPosition - 1;
			numDigits--; // to account for length of '.' being counted in length
			if (numDecimals > _scale) {
				int diff = numDecimals - _scale;
				val = val.substring(0, length - diff);
				length = val.length();
				numDigits -= diff;
				returnValue = false;
			} // if
		} // if

		// Precision is checked after truncation, so only integer digits plus the kept fractional
		// digits count, leading zeros included: "007.5" counts 4.
		if (numDigits > _precision)
			throw new InvalidValue("set_value() argument exceeds precision of DynFixed");

		// Note : no real extra processing needed to set scale, as
		// the BigDecimal constructor preserves scale in the literal.

		_value = new BigDecimal(val);
        
		return returnValue;
	} // set_value(String)

    
	/*
	** This implements DynFixedOperations.assign(DynAny)
	*/
	public void assign(DynAny dyn_any) throws TypeMismatch {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        if (dyn_any == null)
            throw new BAD_PARAM("NULL_PARAM assign()", 1229124116, CompletionStatus.COMPLETED_NO);

        if (this == dyn_any)
            return;

        if (!_typeCode.equivalent(dyn_any.type()))
            throw new TypeMismatch("Wrong type of DynAny passed to assign()");

        try {
            // InvalidValue is dropped, leaving this value unchanged, and a false truncation result
            // from set_value is also dropped.
            set_value(((DynFixed) dyn_any).get_value());
        } catch (InvalidValue invalidValue) {
            ; // IGNORE
        } // try

        return;
	} // assign

    
	/*
	** This implement DynFixed.from_any(Any)
	*/
	public void from_any(Any any) throws TypeMismatch, InvalidValue {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        if (any == null)
            throw new BAD_PARAM("NULL_PARAM from_any()", 1229124116, CompletionStatus.COMPLETED_NO);

        if (!_typeCode.equivalent(any.type()))
            throw new TypeMismatch("Wrong type of Any passed to from_any()");

        // The extracted value goes through set_value, so the truncation and precision rules apply
        // and its boolean result is dropped.
        set_value(any.extract_fixed().toString());

        return;
	} // from_any

    
	/**
	** Return the current DynFixed as an equivalent Any object 
     * @return the current DynFixed as an equivalent Any object.
     */
	public Any to_any() {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        Any any = new AnyImpl(_orb);
        // The value is inserted with this TypeCode, so the Any carries this type's digits and
        // scale.
        any.insert_fixed(_value, _typeCode);

        return any;
	} // to_any


	public boolean equal(DynAny dyn_any) {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        if (dyn_any == null)
            throw new BAD_PARAM("NULL_PARAM equal()", 1229124116, CompletionStatus.COMPLETED_NO);

        boolean equal = false;

        if (_typeCode.equivalent(dyn_any.type()))
            if (get_value().equals(((DynFixed) dyn_any).get_value()))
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
            // A call on a child does nothing; only a root DynFixed becomes invalid.
            _valid = false;
        } // if

        return;
	} // destroy


	/*
     ** A call to copy() creates a new DynAny object and returns its reference. 
     ** The new DynAny is a copy of the DynAny on which copy() was invoked.
     */
	public DynAny copy() {
        
        if (!_valid)
            throw new OBJECT_NOT_EXIST();

        return new DynFixedImpl(_orb, _typeCode, this);
	} // copy


	void fromValue(Object value, TypeCode type) throws TypeMismatch {
        
        if (_typeCode.equivalent(type)) {
            
            try {
                // getDeclaredMethod finds only a toString the value's own class declares; an
                // inherited one gives NoSuchMethodException, reported as TypeMismatch, and other
                // failures leave the value unchanged.
                String result = (String)value.getClass().getDeclaredMethod( "toString").invoke(value);
                set_value( result);
            } catch (NoSuchMethodException e) {
                throw new TypeMismatch( "Wrong object type passed to fromValue()");
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
            } catch (InvalidValue e) {
                ;
            } // try
            
        } else {
            throw new TypeMismatch( "Wrong type passed to fromValue()");
        } // if
    } // fromValue
}
