package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.server.TSDBException;

/**
 * Exceptions for the In-Memory Database.
 */

public class TSMMDBException extends TSDBException {

	/**
	 * The message key and any parameters go straight to TSDBException.
	 */
	public TSMMDBException( String msgKey_ ) {
		super( msgKey_ );
	}
	
  /**
   * Constructor, simply calls super.
   * @param msgKey_ is the initial message.
   * @param messageParameters java.lang.Object[] is the initial object array.
   */
  public TSMMDBException(String msgKey_, Object[] messageParameters){
      // All other constructors lead here, so only this one touches the superclass with parameters.
      super(msgKey_, messageParameters);
  }
  
  /**
   * Constructor, calls other consructor.  Accepts only 1 object.
   * @param msgKey_ java.lang.String is the initial message.
   * @param p1 java.lang.Object is the first message parameter.
   */
  public TSMMDBException(String msgKey_, Object p1){
      // The one- to five-argument forms only pack their arguments into an array in order, so the
      // message parameters keep their position.
      this(msgKey_, new Object[] {p1});
  }    
  
  /**
   * Constructor, calls other consructor.  Accepts only 2 objects.
   * @param msgKey_ java.lang.String is the initial message.
   * @param p1 java.lang.Object is the first message parameter.
   * @param p2 java.lang.Object is the second message parameter.
   */
  public TSMMDBException(String msgKey_, Object p1, Object p2){
      this(msgKey_, new Object[] {p1,p2});
  }    
  
  /**
   * Constructor, calls other consructor.  Accepts only 3 objects.
   * @param msgKey_ java.lang.String is the initial message.
   * @param p1 java.lang.Object is the first message parameter.
   * @param p2 java.lang.Object is the second message parameter.
   * @param p3 java.lang.Object is the third message parameter.
   */
  public TSMMDBException(String msgKey_, Object p1, Object p2, Object p3){
      this(msgKey_, new Object[] {p1,p2,p3});
  }
  
  /**
   * Constructor, calls other consructor.  Accepts only 4 objects.
   * @param msgKey_ java.lang.String is the initial message.
   * @param p1 java.lang.Object is the first message parameter.
   * @param p2 java.lang.Object is the second message parameter.
   * @param p3 java.lang.Object is the third message parameter.
   * @param p4 java.lang.Object is the fourth message parameter.
   */
  public TSMMDBException(String msgKey_, Object p1, Object p2, Object p3, Object p4){
      this(msgKey_, new Object[] {p1,p2,p3,p4});
  }    
 
  /**
   * Constructor, calls other consructor.  Accepts only 5 objects.
   * @param msgKey_ java.lang.String is the initial message.
   * @param p1 java.lang.Object is the first message parameter.
   * @param p2 java.lang.Object is the second message parameter.
   * @param p3 java.lang.Object is the third message parameter.
   * @param p4 java.lang.Object is the fourth message parameter.
   * @param p5 java.lang.Object is the fifth message parameter.
   */
  public TSMMDBException(String msgKey_, Object p1, Object p2, Object p3, Object p4, Object p5 ){
      this(msgKey_, new Object[] {p1,p2,p3,p4,p5});
  }    
}
