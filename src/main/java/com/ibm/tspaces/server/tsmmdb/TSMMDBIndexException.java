/*
 * Signals index errors in the in-memory database; each fixed-arity constructor wraps its one to
 * five parameters into an Object array and delegates to the array form, which passes the message
 * key and parameters to TSMMDBException.
 */
package com.ibm.tspaces.server.tsmmdb;

/**
 * Index exceptions for the In-Memory Database.
 */

public class TSMMDBIndexException extends TSMMDBException{

	public TSMMDBIndexException( String msgKey_ ) {
		super( msgKey_ );
	}

  public TSMMDBIndexException( String msgKey_, Object[] messageParameters) {
      super( msgKey_, messageParameters);
	  }
  
  /**
   * Parameters keep their order in the array, so p1 becomes element 0.
   */
  public TSMMDBIndexException(String msgKey_, Object p1){
      this(msgKey_, new Object[] {p1});
  }    
  
  public TSMMDBIndexException(String msgKey_, Object p1, Object p2){
      this( msgKey_, new Object[] {p1,p2});
  }    
  
  public TSMMDBIndexException(String msgKey_, Object p1, Object p2, Object p3){
      this(msgKey_, new Object[] {p1,p2,p3});
	}
	
  public TSMMDBIndexException(String msgKey_, Object p1, Object p2, Object p3,Object p4){
      this(msgKey_, new Object[] {p1,p2,p3,p4});
	}
	
  public TSMMDBIndexException(String msgKey_, Object p1, Object p2, Object p3,Object p4,Object p5){
      this(msgKey_,new Object[] {p1,p2,p3,p4,p5});
  }    
}
