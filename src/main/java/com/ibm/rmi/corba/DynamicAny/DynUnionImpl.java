package com.ibm.rmi.corba.DynamicAny;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynUnion;

/**
 * A union is presented as one or two components: the discriminator at position 0 and, if there is
 * one, the active member at position 1. _components holds one slot per union member in TypeCode
 * order, and at most the slot at _activeIndex is non-null.
 */
public class DynUnionImpl
  extends ConstructedDynAnyImpl
                         implements DynUnion
{
  
  /**
   * The active index into the _components LinkedList.
   *
   * If a member is active then:
   *   _activeIndex is set to the index of the active member.
   *   _unionComponentCount is set to 2, this allows the handling
   *    of the discriminator as if it were the first component.
   *   _index can be set to 0 (discriminator) or 1 (active member).
   *   Only the active member will have a corresponding DynAny in
   *    the _components LinkedList.
   * If no member is active then:
   *   _activeIndex is set to -1.
   *   _unionComponentCount is set to 1.
   *   _index must be set to 0 (the discriminator).
   */
  protected int _activeIndex = -1 ;
  

  /**
   * Either 1 or 2; returned by component_count() and compared in checkCollectionsForEquality().
   */
  protected int _unionComponentCount = 1 ;
  
  
  protected DynAny _discriminator ;
  

  /**
   * Index of the explicit default case as reported by default_index(), or -1 when the union has
   * none.
   */
  protected int _defaultIndex = -1 ;
  
  
  /**
   * Construct a DynUnionImpl.
   *
   * - call checkTypeCode to ensure that _typeCode is an union TypeCode.
   * - call initialiseMembers to create the discriminator and components
   *   but leave the discriminator and components as default-constructed.
   */
  public DynUnionImpl(ORB orb, TypeCode typeCode)
  {
    super(orb,typeCode) ;
    // checkTypeCode() must run first: initialiseMembers() calls default_index(), member_count()
    // and member_label(), which apply only to union TypeCodes.
    checkTypeCode() ;
    initialiseMembers() ;
  }
  

  /**
   * Copy constructor, creates a DynUnionImpl from an existing one.
   */
  protected DynUnionImpl(ORB orb, TypeCode typeCode,
                                               DynUnionImpl dynUnionImpl)
  {
    super(orb,typeCode) ;
    
    // Java requires super() first, so the superclass has already received these arguments before
    // they are checked here.
    if ( (dynUnionImpl == null) || (typeCode == null) || (orb == null) )
    {
      throw new BAD_PARAM("NULL_PARAM passed to DynUnionImpl constructor",
        1229124116,CompletionStatus.COMPLETED_NO);
    }

    checkTypeCode() ;
    initialiseMembers(dynUnionImpl) ;
  }


  /**
   * Return the current value of the discriminator.
   */
  public org.omg.DynamicAny.DynAny get_discriminator()
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    return _discriminator ;
  }
  

  /**
   * Set the discriminator to the given value.
   */
  public void set_discriminator(org.omg.DynamicAny.DynAny d)
    throws TypeMismatch
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    if (d == null)
    {
      throw new BAD_PARAM("NULL_PARAM set_discriminator()",
        1229124116,CompletionStatus.COMPLETED_NO);
    }
    
    if ( _discriminator.type().equivalent(d.type()) == false )
    {
      throw new TypeMismatch("set_discriminator() argument has incorrect type code") ;
    }
    
    // No copying takes place if 'd' is the discriminator itself.
    if (d != _discriminator)
    {
      _discriminator.assign(d) ;
    }
    // Runs even when d is the discriminator itself, so the active member is recomputed from the
    // current value; when the selected index changes, the old member is destroyed and a
    // default-constructed one takes its place.
    updateComponents() ;
  }
  

  /**
   * Set the discriminator to the default value if there is an explicit
   * default case.
   */
  public void set_to_default_member()
    throws TypeMismatch
  {
    doSetToDefaultMember(true) ;
  }


  /**
   * Clears the active member without changing the discriminator. Refused with TypeMismatch when
   * the union has an explicit default or its labels cover every discriminator value, since a
   * member must then always be active.
   */
  public void set_to_no_active_member()
    throws TypeMismatch
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    if (_defaultIndex != -1)
    {
      throw new TypeMismatch("union has an explicit default case") ;
    }
    
    if (usesDiscriminatorRange())
    {
      throw new TypeMismatch("union uses all discriminator values for case labels") ;
    }
    
    if (_activeIndex != -1)
    {
      ((DynAny)_components.get(_activeIndex)).destroy() ;
      // Nulling the slot keeps the rule that only the active member has a DynAny in _components.
      _components.set(_activeIndex,null) ;
    }
    
    _index = 0 ;
    _unionComponentCount = 1 ;
    _activeIndex = -1 ;
  }
  
  
  public boolean has_no_active_member()
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    boolean result = true ;
    // The answer depends on the union type as well as on _activeIndex: with an explicit default or
    // full label coverage it is always false.
    if ( (_defaultIndex != -1) || usesDiscriminatorRange()
      || (_activeIndex != -1) )
    {
      result = false ;
    }
    return result ;
  }
  
  
  public org.omg.CORBA.TCKind discriminator_kind()
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    return _discriminator.type().kind() ;
  }
  

  public org.omg.CORBA.TCKind member_kind()
    throws InvalidValue
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    if (has_no_active_member())
    {
      throw new InvalidValue("union does not currently have an active member") ;
    }
    
    TCKind result = null ;
    
    /* No need to worry about possible exception as _activeIndex is
     * guaranteed to be a valid index into _realTypeCode here.
     */
    try
    {
      result = _realTypeCode.member_type(_activeIndex).kind() ;
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
    
    return result ;
  }


  public org.omg.DynamicAny.DynAny member()
    throws InvalidValue
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    if (has_no_active_member())
    {
      throw new InvalidValue("union does not currently have an active member") ;
    }
    
    return ((DynAny)_components.get(_activeIndex)) ;
  }
  

  public String member_name()
    throws InvalidValue
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    if (has_no_active_member())
    {
      throw new InvalidValue("union does not currently have an active member") ;
    }
    
    String result = null ;

    /* No need to worry about possible exception as _activeIndex is
     * guaranteed to be a valid index into _realTypeCode here.
     */
    try
    {
      result = _realTypeCode.member_name(_activeIndex) ;
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
    
    return result ;
  }


  /**
   * Make this DynAny have the same type and the same values
   * as 'd'. This is done with a deep copy.
   */
  public void assign(DynAny d)
    throws org.omg.DynamicAny.DynAnyPackage.TypeMismatch
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    if (d == null)
    {
      throw new BAD_PARAM("NULL_PARAM assign()",
        1229124116,CompletionStatus.COMPLETED_NO);
    }

    // assigning to myself, just return.
    if (this == d)
      return;

    // The casts to DynUnion below rely on this check having passed.
    if (_realTypeCode.equivalent(d.type()) == false)
    {
      throw new TypeMismatch("Wrong type of DynAny passed to assign()") ;
    }

    // set discriminator from 'd'
    set_discriminator( ((DynUnion)d).get_discriminator() ) ;

    // change active member from 'd'
    if ( ((DynUnion)d).has_no_active_member() )
    {
      set_to_no_active_member() ;
    }
    else
    {
      /* set_discriminator() above has already set up _activeIndex
       * from the discriminator value of 'd'.
       */
      try
      {
        // assign active member from 'd'
        member().assign( ((DynUnion)d).member() ) ;
      }
      catch (InvalidValue doNothing) {}
    }

    // set_discriminator() leaves _index at 1 when a member is active; it is reset so iteration
    // starts at the discriminator again.
    _index = 0 ;
  }


  /**
   * Make this DynAny have the same type and values as the Any 'a'.
   * If 'a' is not an union, TypeMismatch is thrown.
   * If 'a' contains no value, InvalidValue is thrown.
   */
  public void from_any(org.omg.CORBA.Any a)
    throws org.omg.DynamicAny.DynAnyPackage.TypeMismatch,
           org.omg.DynamicAny.DynAnyPackage.InvalidValue
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    if (a == null)
    {
      throw new BAD_PARAM("NULL_PARAM from_any()",
        1229124116,CompletionStatus.COMPLETED_NO);
    }
    
    if (_realTypeCode.equivalent(a.type()) == false)
    {
      throw new TypeMismatch("Wrong type of Any passed to from_any()") ;
    }

    // Set up the discriminator and member values from the Any.
    try
    {
      doFromAny(a) ;
    }
    catch (org.omg.CORBA.BAD_OPERATION be)
    {
      // if the union Any does not contain a discriminator.
      throw (InvalidValue) (new InvalidValue("Any contains no object")).initCause(be) ;
    }
  }


  public DynAny copy()
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    return new DynUnionImpl(_orb,_typeCode,this) ;
  }


  /**
   * If 'index' is
   *   - 0 then _index is set to 0 and true is returned.
   *   - 1 and has_no_active_member() is false then _index is set
   *       to 1 and true is returned.
   *   - otherwise, _index is set to -1 and false is returned.
   */
  public boolean seek(int index)
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    boolean result = false ;
    
    if (index == 0)
    {
      _index = 0 ;
      result = true ;
    }
    else
    if (index == 1)
    {
      // Position 1 exists only while a member is active.
      if (has_no_active_member())
      {
        _index = -1 ;
      }
      else
      {
        _index = 1 ;
        result = true ;
      }
    }
    else
    {
      _index = -1 ;
    }
    
    return result ;
  }


  /**
   * If _index is 0 and there is an active member then _index is set
   * to 1 and true is returned.
   * If _index is 0 and there is no active member, false is returned.
   * Otherwise _index is set to -1 and false is returned.
   */
  public boolean next()
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    boolean result = false ;
    
    if (_index == 0)
    {
      if (has_no_active_member() == false)
      {
        _index = 1 ;
        result = true ;
      }
    }
    else
    {
      // Moving past the active member, or from an invalid position, gives -1.
      _index = -1 ;
    }
    
    return result ;
  }


  public int component_count()
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    return _unionComponentCount ;
  }


  public org.omg.DynamicAny.DynAny current_component()
    throws TypeMismatch
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }
    
    DynAny result = null ;
    
    if (_index == 0)
    {
      result = get_discriminator() ;
    }
    else
    if (_index == 1)
    {
      /* InvalidValue is not expected here because if _index == 1
       * then has_no_active_member() will be false.
       */
      try
      {
        result = member() ;
      }
      catch (InvalidValue doNothing) {}
    }
    
    // null when _index is -1.
    return result ;
  }
  
  
  /**
   * used by from_any().
   * Reads the discriminator and the active member from 'a'.
   * Throws TypeMismatch if the discriminator type of 'a' is not
   * equivalent to that of this union.
   */
  private void doFromAny(org.omg.CORBA.Any a)
    throws TypeMismatch
  {
    try
    {
      /* 'a' may be a different, but equivalent, type from the union being
       * used, so check for equivalent discriminator types. Otherwise
       * create_input_stream() below takes the wrong path and read_value()
       * throws a BAD_OPERATION exception.
       */
      TypeCode unionDiscriminatorTypeCode = _realTypeCode.discriminator_type() ;
      TypeCode anyDiscriminatorTypeCode =
        a.type().discriminator_type() ;
      if (unionDiscriminatorTypeCode.equivalent(anyDiscriminatorTypeCode)
        == false)
      {
        throw new TypeMismatch("Argument has an unexpected discriminator type") ;
      }
      
      /* Create a new Any containing the discriminator value, assign it
       * to our discriminator object.
       */
      Any discriminatorAny = _orb.create_any() ;
      // The discriminator and the active member are read in turn from this one stream, so the
      // discriminator must be read first to leave the stream positioned at the member value.
      org.omg.CORBA.portable.InputStream inStream =
        a.create_input_stream() ;
      discriminatorAny.read_value(inStream,
       anyDiscriminatorTypeCode) ;
      try
      {
        _discriminator.from_any(discriminatorAny) ;
      }
      catch (org.omg.DynamicAny.DynAnyPackage.InvalidValue doNothing)
      {
        // An invalid discriminator value is ignored.
      }
    
      /* If the discriminator does not have a corresponding member
       * (i.e. realActiveIndex() returns -1) updateComponents()
       * selects the default member or no active member.
       */
      updateComponents() ;
      
      // updateComponents() above has chosen the member from the new discriminator, and that
      // member's type decides how the following bytes are read; with no active member nothing more
      // is read.
      if (_activeIndex != -1)
      {
        TypeCode anyMemberTypeCode =
          _realTypeCode.member_type(_activeIndex) ;
        Any memberAny = _orb.create_any() ;
        memberAny.read_value(inStream,anyMemberTypeCode) ;
        // An invalid member value is ignored.
        try
        {
          ((DynAny) _components.get(_activeIndex)).from_any(memberAny) ;
        }
        catch (InvalidValue doNothing) {}
      }
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
  }


  /**
   * Return the index of the member selected by the current
   * discriminator value, the default index if no label matches,
   * or -1 if there is no such member.
   *
   * This is done by:
   *   -getting the value of the discriminator
   *   and
   *   -looping through the labels of all the members.
   */
  private int realActiveIndex()
  {
    // Default being used.
    int result = _defaultIndex ;
    
    try
    {
      Any discriminatorValueAny = _discriminator.to_any() ;
      
      // The first label equal to the discriminator value wins, compared by type and value with
      // Any.equal(). Example: labels 1 and 2 at indexes 0 and 1, default at index 2; discriminator
      // 2 selects index 1, discriminator 7 leaves the result at _defaultIndex.
      for (int i = 0 ; i < _componentCount ; i++)
      {
        Any a = _realTypeCode.member_label(i) ;
        
        if ( (a != null) && a.equal(discriminatorValueAny) )
        {
          result = i ;
          break ;
        }
      }
      
      /* If there is a current active member and the type and name of the
       * new active member and the current active member are identical
       * keep the current active member. This keeps parts of any
       * current active member the same after a set_discriminator().
       */
      if ((result != -1) && (_activeIndex != -1)
        && (result != _activeIndex) )
      {
        TypeCode currentActiveTypeCode =
          _realTypeCode.member_type(_activeIndex) ;
        String currentActiveName =
          _realTypeCode.member_name(_activeIndex) ;
        TypeCode newActiveTypeCode =
          _realTypeCode.member_type(result) ;
        String newActiveName = _realTypeCode.member_name(result) ;
        
        // In a CORBA union TypeCode each case label is a separate member, so "case 1: case 2: long
        // x;" gives members 0 and 1, both long x. Moving the discriminator from 1 to 2 then keeps
        // index 0 and its value instead of creating a fresh DynAny.
        if ( currentActiveTypeCode.equal(newActiveTypeCode)
          && currentActiveName.equals(newActiveName) )
        {
          // New active member has same type+name as current active
          // member, keep current active member.
          result = _activeIndex ;
        }
      }
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
    
    return result ;
  }
  
  
  /**
   * Called from set_discriminator, set_to_default_member,
   * and from_any which has modified the _discriminator.
   *
   * Once the discriminator is set to 'value', this method performs
   * these tasks to update the structure of the union.
   * 1. Get the value 'a' from the discriminator and search
   *    through the union labels for the matching member.
   * 2. If there was no match, use the default member if
   *    there is one.
   * 3. If there is no matching non-default member and
   *    no default exists, no member is active.
   * 4. Set the active member to the member we have found
   *    (this may not have changed).
   */
  private void updateComponents()
  {
    /* Set the new active member (it may stay the same, if the change
     * in discriminator has not changed the active member).
     * realActiveIndex() will always return the default index when
     * applicable.
     */
    int newActiveIndex = realActiveIndex() ;
    
    // If the active member will change, destroy the current active member.
    if (newActiveIndex != _activeIndex)
    {
      // The old member is destroyed and its slot nulled before the new one is created, so at most
      // one slot is non-null afterwards.
      if (_activeIndex != -1)
      {
        ((DynAny)_components.get(_activeIndex)).destroy() ;
        _components.set(_activeIndex,null) ;
      }
    
      if (newActiveIndex != -1)
      {
        try
        {
          DynAny newActiveDynAny =
            DynAnyFactoryImpl.createDynAnyFromTypeCode(_orb,
             _realTypeCode.member_type(newActiveIndex),null) ;
          _components.set(newActiveIndex,newActiveDynAny) ;
        }
        catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
        catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
      }
    }
    
    // Selecting a member moves the position to it; doSetToDefaultMember() resets it to 0
    // afterwards.
    if (newActiveIndex != -1)
    {
      _index = 1 ;
      _unionComponentCount = 2 ;
      _activeIndex = newActiveIndex ;
    }
    else
    {
      // If a default is available, use that
      try
      {
        if (_defaultIndex != -1)
        {
          // setDiscriminator is false, so the discriminator is kept. The nested updateComponents()
          // does not recurse again, because realActiveIndex() then returns _defaultIndex, which is
          // not -1.
          doSetToDefaultMember(false) ;
        }
        else // No default available
        {
          // Setting -1 first means set_to_no_active_member() does not destroy the slot already
          // destroyed above. If that call refuses with TypeMismatch, the exception is swallowed
          // and _activeIndex stays -1.
          _activeIndex = newActiveIndex ;
          set_to_no_active_member() ;
        }
      }
      catch (org.omg.DynamicAny.DynAnyPackage.TypeMismatch doNothing) {}
    }
  }


  /**
   * Check to see if the TypeCode used as input to the
   * constructor is an union TypeCode.
   */
  protected void checkTypeCode()
  {
    if ( _realTypeCode.kind().value() != TCKind._tk_union )
    {
      throw new BAD_PARAM("Unexpected type passed to checkTypeCode",
        1229124116, CompletionStatus.COMPLETED_NO);
    }
  }


  /* true if the discriminator labels cover
   * - boolean type: true and false are both represented in labels.
   * - enumeration type: all enums are labels
   */
  private boolean usesDiscriminatorRange()
  {
    boolean result = false ;
    
    try
    {
      if ( _realTypeCode.discriminator_type().kind().value()
        == TCKind._tk_boolean )
      {
        // Boolean discriminator: the labels cover every value only if both true and false appear.
        // Labels of another type are not counted.
        boolean foundFalse = false ;
        boolean foundTrue = false ;
        
        for (int i = 0 ; i < _componentCount ; i++)
        {
          Any a = _realTypeCode.member_label(i) ;
          
          if (a.type().kind().value() == TCKind._tk_boolean)
          {
            if ( a.extract_boolean() == true )
            {
              foundTrue = true ;
            }
            else
            {
              foundFalse = true ;
            }
          }
        }
        
        if (foundTrue && foundFalse)
        {
          result = true ;
        }
      }
      else
      if (_realTypeCode.discriminator_type().kind().value()
        == TCKind._tk_enum)
      {
        /* For this next test, the member_labels enumeration should be
         * the same as the discriminator enumeration.
         */
        TypeCode discriminatorTypeCode =
          _realTypeCode.discriminator_type() ;
        // Enum discriminator: counts as full coverage when the union has as many members as the
        // enum has values and every label has the enum type. Example: enum {A, B, C} with three
        // labelled cases gives true; with two cases, false.
        if (_realTypeCode.member_count() == discriminatorTypeCode.member_count())
        {
          /* All enumerations are represented as labels so the default
           * case is not being used.
           */
          result = true ;
          
          /* The labels cannot be proven to be those of the
           * discriminator enumeration; the best that can be done
           * is to check the label types.
           */
          for (int i = 0 ; i < _componentCount ; i++)
          {
            if ( _realTypeCode.member_label(i).type().equivalent(
                  discriminatorTypeCode) == false )
            {
              // Actually expect the two types to be identical
              result = false ;
              break ;
            }
          }
        }
      }
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
    
    return result ;
  }
  
  
  /* Initialise the members as a deep copy of 'dynUnionImpl'.
   */
  protected void initialiseMembers(DynUnionImpl dynUnionImpl)
  {
    // Copy the _defaultIndex
    _defaultIndex = dynUnionImpl._defaultIndex ;
    
    // Create a copy of the _discriminator in 'dynUnionImpl'.
    _discriminator = dynUnionImpl._discriminator.copy() ;
    ((DynAnyImpl)_discriminator).setIsUnionDiscriminator(true) ;
    
    // One slot per union member, so later set() calls by member index stay in range.
    _components = new LinkedList<>() ;
    
    try
    {
      _componentCount = _realTypeCode.member_count() ;
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    
    // In the source only the active member's slot is non-null, so only that member is deep-copied
    // and _activeIndex ends as its index.
    if (dynUnionImpl.has_no_active_member())
    {
      for (int i = 0 ; i < _componentCount ; i++)
      {
        _components.add(null) ;
      }
    }
    else
    {
      for (int i = 0 ; i < _componentCount ; i++)
      {
        DynAny dynAny = (DynAny) dynUnionImpl._components.get(i) ;
        if (dynAny != null)
        {
          DynAny newDynAny =
            DynAnyFactoryImpl.createDynAnyFromDynAny(_orb, dynAny, null) ;
          _components.add(newDynAny) ;
          _activeIndex = i ;
        }
        else
        {
          _components.add(null) ;
        }
      }

      _unionComponentCount = 2 ;
    }
  }


  protected void initialiseMembers()
  {
    try
    {
      _defaultIndex = _realTypeCode.default_index() ;
      _components = new LinkedList<>() ;
      _componentCount = _realTypeCode.member_count() ;
      
      // Fill the _components list, the first named member becomes active
      boolean foundNonNull = false ;
      // The first member with a non-empty name becomes active, and the discriminator is then built
      // from that member's label, or from the discriminator type when that member is the default,
      // so the two agree from the start.
      for (int i = 0 ; i < _componentCount ; i++)
      {
        if ( (foundNonNull == false)
          && (_realTypeCode.member_name(i) != null)
          && (_realTypeCode.member_name(i).length() > 0) )
        {
          DynAny dynAny =
            DynAnyFactoryImpl.createDynAnyFromTypeCode(_orb,
             _realTypeCode.member_type(i),null) ;
          _components.add(dynAny) ;
          foundNonNull = true ;
          _activeIndex = i ;
        }
        else
        {
          _components.add(null) ;
        }
      }
      
      // Create discriminator, if exists.
      if (foundNonNull)
      {
        try
        {
          if (_activeIndex == _defaultIndex)
          {
            _discriminator =
              DynAnyFactoryImpl.createDynAnyFromTypeCode(_orb,
               _realTypeCode.discriminator_type(),this) ;
            _discriminator.from_any(getConsistentDefaultDiscriminatorValue()) ;
          }
          else
          {
            _discriminator =
              DynAnyFactoryImpl.createDynAnyFromAny(_orb,
               _realTypeCode.member_label(_activeIndex),this) ;
          }
        }
        catch (org.omg.DynamicAny.DynAnyPackage.TypeMismatch doNothing) {}
        catch (org.omg.DynamicAny.DynAnyPackage.InvalidValue doNothing) {}
        ((DynAnyImpl)_discriminator).setIsUnionDiscriminator(true) ;
        _unionComponentCount = 2 ;
      }
      else
      {
        _unionComponentCount = 1 ;
      }
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
    
    // Position starts at the discriminator.
    _index = 0 ;
  }

  
  void fromValue (Object v, TypeCode tc) throws TypeMismatch
  {
    if ( _realTypeCode.equivalent( tc ) == false )
    {
      throw new TypeMismatch("Wrong type passed to fromValue()") ;
    }

    try
    {
      // Calls the value's discriminator() method by reflection. Only the discriminator is taken
      // from v; set_discriminator() then selects a default-constructed member. If the method
      // cannot be found or invoked, the union is left unchanged.
      Object discriminator =
        v.getClass ().getDeclaredMethod ("discriminator", new Class[] { }).
          invoke (v, new Object[] {});

      // Create a discriminator from the given value, and set it
      DynAny dy = DynAnyFactoryImpl.createDynAnyFromTypeCode (
        _orb, _realTypeCode.discriminator_type(), null);
      ((DynAnyImpl)dy).fromValue (discriminator, _realTypeCode.discriminator_type());
      this.set_discriminator (dy);
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind b)
    {
    }
    catch (NoSuchMethodException n)
    {
    }
    catch (IllegalAccessException i)
    {
    }
    catch (InvocationTargetException i)
    {
    }
  }


  /**
   * Used by equal() to check if the type, _unionComponentCount,
   * the discriminator kind and the active member are the same in
   * both unions. If they are all the same, true is returned.
   */
  protected boolean checkCollectionsForEquality(DynAny dyAny)
  {
    // Each check runs only if the earlier ones passed, so the member accessors are reached only
    // when both unions have an active member.
    boolean result = true ;
 
    if (_realTypeCode.equivalent(dyAny.type()) == false)
    {
      result = false ;
    }   

    if ( result 
      && (_unionComponentCount != dyAny.component_count()) )
    {
      result = false ;
    }   

    if ( result
      && ( _discriminator.type().kind().value()
        != ((DynUnion)dyAny).discriminator_kind().value() ) )
    {
      result = false ;
    }
    
    if (result)
    {
      if (has_no_active_member())
      {
        if (((DynUnion)dyAny).has_no_active_member() == false)
        {
          result = false ;
        }
      }
      else
      {
        if ( ((DynUnion)dyAny).has_no_active_member() )
        {
          result = false ;
        }
        
        try
        {
          if ( result
            && ( member_kind().value() != ((DynUnion)dyAny).member_kind().value() ) )
          {
            result = false ;
          }

          if ( result
            && (member_name().equals(((DynUnion)dyAny).member_name()) == false) )
          {
            result = false ;
          }
          
          if ( result && (member().equal(((DynUnion)dyAny).member()) == false) )
          {
            result = false ;
          }
        }
        catch (InvalidValue doNothing)
        {
        }
      }
    }

    return result ;
  }
  
  
  private Any getConsistentDefaultDiscriminatorValue()
  {
    Any result = null ;
    
    // The type of the Any depends on the discriminator type.
    try
    {
      result = _orb.create_any() ;
      // The value depends on the discriminator kind: for boolean, false unless a label uses false,
      // then true; 65535 for char and wchar, and the largest positive Java short, int or long for
      // the integer kinds. Except for boolean it is not checked against the case labels; if it
      // matches one, updateComponents() selects that member instead of the default.
      switch (_realTypeCode.discriminator_type().kind().value())
      {
        case TCKind._tk_boolean:
          boolean value = false ;
          try
          {
            for (int i = 0 ; i < _componentCount ; i++)
            {
              Any label = _realTypeCode.member_label(i) ;
              if ( (label.type().kind().value() == TCKind._tk_boolean)
                && (label.extract_boolean() == false) )
              {
                value = true ;
              }
            }
          }
          catch (org.omg.CORBA.TypeCodePackage.Bounds doNothing) {}
          result.insert_boolean(value) ;
          break ;
          
        case TCKind._tk_char:
          result.insert_char((char) 65535) ;
          break ;
          
        case TCKind._tk_wchar:
          result.insert_wchar((char) 65535) ;
          break ;
          
        case TCKind._tk_short:
          result.insert_short((short) 32767) ;
          break ;
          
        case TCKind._tk_long:
          result.insert_long((int) 2147483647) ;
          break ;

        case TCKind._tk_longlong:
          result.insert_longlong((long) 9223372036854775807L) ;
          break ;

        case TCKind._tk_ushort:
          result.insert_ushort((short) 32767) ;
          break ;
        
        case TCKind._tk_ulong:
          result.insert_ulong((int) 2147483647) ;
          break ;

        case TCKind._tk_ulonglong:
          result.insert_ulonglong((long) 9223372036854775807L) ;
          break ;

        case TCKind._tk_enum:
          // Need an any of this type, get one from the _discriminator.
          result = _discriminator.to_any() ;
          break ;
      }
    }
    catch (org.omg.CORBA.TypeCodePackage.BadKind doNothing) {}
    
    return result ;
  }
  
  
  private void doSetToDefaultMember(boolean setDiscriminator)
    throws TypeMismatch
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }

    if (_defaultIndex == -1)
    {
      throw new TypeMismatch("union does not have an explicit default case") ;
    }
    
    try
    {
      // When called from updateComponents() the discriminator already holds the value that matched
      // no label, so it is not overwritten.
      if (setDiscriminator)
      {
        Any a = getConsistentDefaultDiscriminatorValue() ;
        _discriminator.from_any(a) ;
      }
    }
    catch (org.omg.DynamicAny.DynAnyPackage.InvalidValue doNothing)
    {
    }
    
    // Explicit default index not -1, updateComponents will select that.
    updateComponents() ;
    
    // Reset the position to the discriminator
    _index = 0 ;
    _unionComponentCount = 2 ;
  }


  public Any to_any()
  {
    if (_valid == false)
    {
      throw new org.omg.CORBA.OBJECT_NOT_EXIST() ;
    }

    Any a = _orb.create_any() ;
    a.type(_typeCode) ;
    
    OutputStream outStream = a.create_output_stream() ;
    _discriminator.to_any().write_value(outStream) ;
    
    // Only the active member's slot is non-null, so the stream holds the discriminator followed by
    // at most one member value.
    for (int i = 0 ; i < _componentCount ; i++)
    {
      DynAny d = (DynAny)_components.get(i) ;
      if (d != null)
      {
        d.to_any().write_value(outStream) ;
      }
    }
    
    // The written values are read back as one union value of type _typeCode.
    a.read_value(outStream.create_input_stream(),_typeCode) ;
    
    return a ;
  }

}
