/*
 * Serves the "_non_existent" operation: invoke replies with true exactly when no servant was
 * supplied (servant is null). A SystemException raised while building the reply becomes a
 * system-exception response instead of propagating.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.SystemException;

public class NonExistent extends SpecialMethod
{

   public NonExistent()
   {
      super();
   }

   public String getName()
   {
      return "_non_existent";
   }

   public boolean execute(java.lang.Object servant)
   {
      return (servant == null);
   }

   public ServerResponse invoke(java.lang.Object servant, ServerRequest request)
   {
      try{

         boolean result = execute(servant);
         ServerResponse response = request.createResponse(null);
         response.write_boolean(result);
         return response;

      } catch (SystemException ex) {

         ORBRas.orbTrcLogger.exception(4104L, this, "invoke:72", ex);

         return request.createSystemExceptionResponse(ex, null);

      }
   }

}
