/*
 * Holds a CORBA struct or exception as one child DynAny per member, created from the member
 * TypeCodes in declaration order, with _index as the current member. Members are read out as
 * name/value pairs, either as Anys or as DynAny copies. They are written by set_members,
 * set_members_as_dyn_any, assign, from_any or fromValue, and every one of these loads values into
 * the existing children instead of replacing them, so the member count always comes from the
 * TypeCode. An exception TypeCode with no members sets _isEmptyException during initialisation. In
 * that case no component list is built here, the position is -1, and the member and component
 * queries throw TypeMismatch. The constructors run checkTypeCode before initialiseMembers.
 */
package com.ibm.rmi.corba.DynamicAny;

import java.util.LinkedList;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;

public class DynStructImpl extends ConstructedDynAnyImpl implements DynStruct
{
    /**
     * Set to true by isEmptyException for a tk_except TypeCode with zero members. Nothing in this
     * class sets it back to false.
     */
    private boolean _isEmptyException;

    public DynStructImpl(ORB orb, TypeCode realTypeCode)
    {
        super(orb, realTypeCode);
        checkTypeCode();
        initialiseMembers();
    }

    protected DynStructImpl(ORB orb, TypeCode realTypeCode, DynStructImpl theDynStruct)
    {
        super(orb, realTypeCode);
        if ((theDynStruct == null) || (realTypeCode == null) || (orb == null))
        {
            throw new BAD_PARAM("NULL_PARAM passed to DynStructImpl constructor", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        checkTypeCode();
        initialiseMembers(theDynStruct);
    }

    //******************************************************************************
    // DynStruct Interface methods
    //******************************************************************************

    public java.lang.String current_member_name() throws TypeMismatch, InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (_isEmptyException)
        {
            throw new TypeMismatch("DynStruct represents an empty exception");
        }
        if ((_index < 0) || (_index > (_componentCount - 1)))
        {
            throw new InvalidValue("Current position (" + _index + ") does not indicate a member");
        }
        else
        {
            String currentMemberName = null;
            try
            {
                currentMemberName = _realTypeCode.member_name(_index);
            }
            catch (Bounds b)
            {
                throw new InvalidValue("Current position (" + _index + ") does not indicate a member");
            }
            catch (BadKind b)
            {
            }
            return currentMemberName;
        }
    }

    /**
     * Uses the same position rule as current_member_name, but returns the kind of the member's
     * TypeCode.
     */
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (_isEmptyException)
        {
            throw new TypeMismatch("DynStruct represents an empty exception");
        }
        if ((_index < 0) || (_index > (_componentCount - 1)))
        {
            throw new InvalidValue("Current position (" + _index + ") does not indicate a member");
        }
        else
        {
            TCKind currentMemberKind = null;

            try
            {
                currentMemberKind = _realTypeCode.member_type(_index).kind();
            }
            catch (BadKind b)
            {
            } //Will never happen
            catch (Bounds b)
            {
                throw new InvalidValue("Current position (" + _index + ") does not indicate a member");
            }
            return currentMemberKind;
        }
    }

    /**
     * Each pair combines the TypeCode's member name at index i with the to_any of child i, so the
     * array follows declaration order.
     */
    public NameValuePair[] get_members()
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        NameValuePair[] returnValue = null;
        try
        {
            returnValue = new NameValuePair[_componentCount];

            for (int i = 0; i < _componentCount; i++)
            {
                String name = new String(_realTypeCode.member_name(i));
                Any value = ((DynAny) _components.get(i)).to_any();
                returnValue[i] = new NameValuePair(name, value);
            }
        }
        catch (BadKind bk)
        {
        }
        catch (Bounds b)
        {
        } //Will never happen
        return returnValue;
    }

    /**
     * The array must have exactly one entry per member, in declaration order. Each id must equal
     * the member name at the same index or be the empty string, which matches any name. Every
     * entry's name and non-null value are checked before any member is written.
     */
    public void set_members(NameValuePair[] value) throws TypeMismatch, InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (value == null)
        {
            throw new BAD_PARAM("NULL_PARAM in set_members()", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        if (value.length != _componentCount)
        {
            throw new InvalidValue("set_members() called with wrong number of elements in argument");
        }
        if (value.length != 0)
        {
            try
            {
                for (int i = 0; i < value.length; i++)
                {
                    if ((value[i] == null) ||
                        (value[i].id == null) ||
                        ((!value[i].id.equals(_realTypeCode.member_name(i))) &&
                        (!value[i].id.equals(""))))

                    {
                        throw new TypeMismatch("set_members() received a sequence whose members did not match struct members.");
                    }
                    if (value[i].value == null)
                    {
                        throw new BAD_PARAM("value[" + i + "] supplied to set_members() has a null Any field.", 1229124116, CompletionStatus.COMPLETED_NO);
                    }
                }
            }
            catch (BadKind bk)
            {
            } //Will never happen
            catch (Bounds b)
            {
                // A Bounds error from member_name means the index ran past the TypeCode's members,
                // so it is reported as a wrong element count.
                throw new InvalidValue("set_members() called with wrong number of elements in argument");
            }
            // The current position goes to the first member, and then each child decodes its value
            // from the supplied Any.
            _index = 0;
            for (int i = 0; i < _componentCount; i++)
            {
                ((DynAny) _components.get(i)).from_any(value[i].value);
            }
        }
        else
        {
            _index = -1;
        }
    }

    /**
     * Each member is returned as a copy paired with its name, so editing the result does not
     * change this struct.
     */
    public NameDynAnyPair[] get_members_as_dyn_any()
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        NameDynAnyPair[] returnValue = null;
        try
        {
            returnValue = new NameDynAnyPair[_componentCount];
            for (int i = 0; i < _componentCount; i++)
            {
                String name = new String(_realTypeCode.member_name(i));
                DynAny value = ((DynAny) _components.get(i)).copy();
                returnValue[i] = new NameDynAnyPair(name, value);
            }
        }
        catch (BadKind bk)
        {
        }
        catch (Bounds b)
        {
        } //Will never happen
        return returnValue;
    }

    /**
     * Applies the same length, name and null checks as set_members, but each child takes its value
     * with assign from the supplied DynAny instead of decoding an Any.
     */
    public void set_members_as_dyn_any(NameDynAnyPair[] value) throws TypeMismatch, InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (value == null)
        {
            throw new BAD_PARAM("NULL_PARAM in set_members_as_dyn_any()", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        if (value.length != _componentCount)
        {
            throw new InvalidValue("set_members_as_dyn_any() called with wrong number of elements in argument");
        }
        if (value.length != 0)
        {
            try
            {
                for (int i = 0; i < value.length; i++)
                {
                    if ((value[i] == null) ||
                        (value[i].id == null) ||
                        ((!value[i].id.equals(_realTypeCode.member_name(i))) &&
                        (!value[i].id.equals(""))))

                    {
                        throw new TypeMismatch("set_members_as_dyn_any() received a sequence whose members did not match struct members.");
                    }
                    if (value[i].value == null)
                    {
                        throw new BAD_PARAM("value[" + i + "] supplied to set_members_as_dyn_any() has a null DynAny field.", 1229124116, CompletionStatus.COMPLETED_NO);
                    }
                }
            }
            catch (BadKind bk)
            {
            } //Will never happen
            catch (Bounds b)
            {
                throw new InvalidValue("set_members_as_dyn_any() called with wrong number of elements in argument");
            }

            for (int i = 0; i < _componentCount; i++)
            {
                ((DynAny) _components.get(i)).assign(value[i].value);
            }
            _index = 0;
        }
        else
        {
            _index = -1;
        }
    }

    //******************************************************************************
    // DynAny Interface methods
    //******************************************************************************

    public void assign(org.omg.DynamicAny.DynAny dynAny) throws TypeMismatch
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (dynAny == null)
        {
            throw new BAD_PARAM("NULL_PARAM assign()", 1229124116, CompletionStatus.COMPLETED_NO);
        }

        if (this == dynAny)
        {
            return;
        }

        if (!_realTypeCode.equivalent(dynAny.type()))
        {
            throw new TypeMismatch("Wrong type of DynAny passed to assign()");
        }
        if (isEmptyException())
        {
            return;
        }
        NameDynAnyPair[] members = ((DynStruct) dynAny).get_members_as_dyn_any();
        try
        {
            set_members_as_dyn_any(members);
        }
        catch (InvalidValue iv)
        {
            throw new TypeMismatch("assign() argument unable to initialize DynAny");
        }
        _index = 0;
    }

    public void from_any(Any value) throws TypeMismatch, InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (value == null)
        {
            throw new BAD_PARAM("NULL_PARAM from_any()", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        if (!_realTypeCode.equivalent(value.type()))
        {
            throw new TypeMismatch("Wrong type of Any passed to from_any()");
        }
        try
        {
            // For tk_except, the encoded value starts with the repository id string. It is read
            // and discarded so that the stream is positioned at the first member.
            InputStream is = value.create_input_stream();
            if (_realTypeCode.kind().value() == TCKind._tk_except)
            {
                // skip the exception's repository id
                is.read_string();
            }
            // Members are decoded in TypeCode order into one reused scratch Any, and each child
            // then loads its value from it.
            Any tempAny = _orb.create_any();
            try
            {
                for (int i = 0; i < _componentCount; i++)
                {
                    tempAny.read_value(is, _realTypeCode.member_type(i));
                    ((DynAny) _components.get(i)).from_any(tempAny);
                }
            }
            catch (BadKind b)
            {
            } //Will never happen
            catch (Bounds b)
            {
            }

        }
        catch (BAD_OPERATION bo)
        {
            // BAD_OPERATION raised while reading the Any is reported as InvalidValue, with the
            // original as its cause.
            InvalidValue iv = new InvalidValue("Any contains no object");
            InvalidValue iv2 = (InvalidValue) iv.initCause(bo);
            throw iv2;
        }
    }

    public DynAny copy()
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        return new DynStructImpl(_orb, _typeCode, this);
    }

    /**
     * Rejects an empty exception before delegating to the inherited component lookup.
     */
    public DynAny current_component() throws TypeMismatch
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (_isEmptyException)
        {
            throw new TypeMismatch("current_component() called on empty exception");
        }
        return super.current_component();
    }

    /**
     * Updates _isEmptyException as a side effect and returns its value. The flag is only set to
     * true, for a tk_except TypeCode whose member_count is 0.
     */
    private boolean isEmptyException()
    {
        try
        {
            if (_realTypeCode.kind().value() == TCKind._tk_except)
            {
                if (_realTypeCode.member_count() == 0)
                {
                    _isEmptyException = true;
                }
            }
        }
        catch (BadKind b)
        {
        }
        return _isEmptyException;
    }

    /**
     * Duplicates the original's children by index for each member of the TypeCode. It relies on
     * the original having at least that many components, which holds when both share an equivalent
     * TypeCode.
     */
    protected void initialiseMembers(DynStructImpl originalStruct)
    {
        if (!isEmptyException())
        {
            _components = new LinkedList();
            _componentCount = 0;
            try
            {
                for (int i = 0; i < _realTypeCode.member_count(); i++)
                {
                    _components.add(
                        DynAnyFactoryImpl.createDynAnyFromDynAny(
                            _orb,
                            (DynAny) originalStruct._components.get(i),
                            this));
                    _componentCount++;
                }
            }
            catch (BadKind b)
            {
            } //Will never happen
            _index = 0;
        }
        else
        {
            _index = -1;
        }
    }

    /**
     * Creates a default child for each member from member_type(i), then puts the position on the
     * first member. An empty exception gets no list and position -1.
     */
    protected void initialiseMembers()
    {
        if (!isEmptyException())
        {
            _components = new LinkedList();
            _componentCount = 0;
            try
            {
                for (int i = 0; i < _realTypeCode.member_count(); i++)
                {
                    _components.addLast(
                        DynAnyFactoryImpl.createDynAnyFromTypeCode(
                            _orb,
                            _realTypeCode.member_type(i),
                            this));
                    _componentCount++;
                }
            }
            catch (BadKind b)
            {
            }
            catch (Bounds b)
            {
            } //Will never happen
            _index = 0;
        }
        else
        {
            _index = -1;
        }
    }

    /**
     * Both structs and exceptions are accepted, since they are encoded and accessed the same way
     * apart from the exception's leading repository id.
     */
    protected void checkTypeCode()
    {
        if ((_realTypeCode.kind().value() != TCKind._tk_struct) &&
            (_realTypeCode.kind().value() != TCKind._tk_except))
        {
            throw new BAD_PARAM("Unexpected type passed to checkTypeCode", 1229124116, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * theValue is a Java object with a declared field named after each member. getDeclaredField
     * finds only fields declared on theValue's own class, not inherited ones. Each field's value
     * is passed to the matching child's fromValue together with the member TypeCode.
     */
    void fromValue(java.lang.Object theValue, org.omg.CORBA.TypeCode theTypeCode) throws TypeMismatch
    {
        if (!(_realTypeCode.equivalent(theTypeCode)))
        {
            throw new TypeMismatch("Wrong type passed to fromValue()");
        }

        Class clazz = theValue.getClass();
        try
        {
            // copy each struct member from the matching declared field of the value
            for (int i = 0; i < _componentCount; i++)
            {
                org.omg.CORBA.TypeCode memberTypeCode = theTypeCode.member_type(i);
                java.lang.Object memberValue;

                java.lang.reflect.Field field = clazz.getDeclaredField(theTypeCode.member_name(i));
                memberValue = field.get(theValue);

                ((DynAnyImpl) _components.get(i)).fromValue(memberValue, memberTypeCode);
            }

        }
        catch (BadKind ex)
        {
        } //Will never happen
        catch (Bounds ex)
        {
        } // this should never happen
        catch (java.lang.NoSuchFieldException nosuchfield)
        {
        }
        catch (java.lang.IllegalAccessException illegalaccess)
        {
        }

        // The position goes to the first member after conversion, including when a reflection
        // exception ended the loop early.
        _index = 0;
    }
}
