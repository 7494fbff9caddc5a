package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

/**
 * The Partition class is the low level object that stores tuples.  A "Partition" is a 
 * fixed size table of super tuples addressed by their offset.
 */
public class Partition{
   /**
    * Number of occupied slots; slots are handed out by _nextFreeIndex and never reused, so the
    * count may be lower than _nextFreeIndex.
    */
   int _tupleCount;
   int _partNumber;
   Object[] _tupleTable = new Object[ _MAX_RECORDS ];
   /**
    * 4096 slots per partition; a TID's offset must lie in 0..4095.
    */
   static public final int _MAX_RECORDS = 256*16;
   
   /**
    * index of the next free slot in this partition.
    */
   int _nextFreeIndex = 0;
   
   public Partition( int partNumber_ ){
      _tupleCount = 0;
      _partNumber = partNumber_;
      for ( int i=0 ; i<_MAX_RECORDS ; i++ ){
         _tupleTable[i] = null;
      }
   }
   
   public int getCount(){
      return _tupleCount;
   }
   
   /**
    * Throws if the slot already holds a SuperTuple, so a live tuple is never overwritten.
    */
   public void insertTuple( SuperTuple tuple_, int offset_ ) throws TupleSpaceException{
      if( slotEmpty( offset_ ) ){
         _tupleTable[ offset_ ] = tuple_;
         _tupleCount++;
      } else {
         throw new TupleSpaceException( "Slot " + offset_ + " is not empty" );
      }
   }
   
   SuperTuple fetchTuple( MMTupleID tid_ ){
     if ( tid_._partitionNumber != _partNumber ){
       System.out.println("Bad, part number != part # opf incomer PW Partition::fetchTuple");
     }
      if( ! slotEmpty( tid_._offset ) )
         return (SuperTuple)_tupleTable[ tid_._offset ];
      else return null;
   }
   
   void deleteTuple( int offset_ ){
      // The count drops even when the slot was already empty, so a repeated delete makes the count
      // too low.
      _tupleCount--;
      if (_tupleTable[ offset_ ] == null ) System.err.println("problem in partition.deleteTuple already null");
      _tupleTable[ offset_ ] = null;
   }
   
   /**
    * Becomes false for good once all 4096 offsets have been issued, even if tuples were deleted
    * since.
    */
   boolean spaceAvail(){
      return _nextFreeIndex < _MAX_RECORDS;
   }
   
   int nextAvailable(){
      return _nextFreeIndex++;
   }
   
   boolean partEmpty(){
      return _tupleCount == 0;
   }
   
   /**
    * Only a SuperTuple counts as occupied; null or any other object reads as empty.
    */
   boolean slotEmpty( int offset_ ){
      Object obj = _tupleTable[ offset_ ];
      
      // see if we have a tuple.
      if( obj instanceof SuperTuple )
         return false;
      else return true;
   }

}
