package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.SubcontractRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Resolves initial references through a bootstrap object at a host and port, or from a properties
 * file at servicesURL when one is set.
 */
public class InitialNamingClient
{
   private URL servicesURL = null;
   /**
    * Port used for live bootstrap lookups unless setInitialServicesPort changes it.
    */
   private int initialServicesPort = 2809;

   private String[] listOfInitialServices;
   private Properties resolvedInitialReferences = null;

   protected ORB orb;

   InitialNamingClient(ORB aOrb)
   {
      orb = aOrb;
   }

   void setServicesURL(URL anURL)
   {
      servicesURL = anURL;
   }

   void setInitialServicesPort(int aPort)
   {
      initialServicesPort = aPort;
   }

   String[] list_initial_services()
   {
      return cachedServices();
   }

   /** Lazy instantiator.  Loads the properties from the services URL if
      one is set.  Note that this method is synchronized and prevents
      failure if two threads attempt the lookup at once.
   */
   private synchronized Properties getInitialReferenceCache()
   {
      // Loaded at most once. If the load fails, COMM_FAILURE is thrown before the field is set, so
      // the next call tries the URL again.
      if(resolvedInitialReferences == null){

         Properties myResolvedInitialReferences = new Properties();

         if(servicesURL != null){

            try {

               InputStream inputStream = servicesURL.openConnection().getInputStream();
               myResolvedInitialReferences.load(inputStream);
               inputStream.close();
               
            } catch (IOException ex) {

               ORBRas.orbTrcLogger.exception(4104L, this, "getInitialReferenceCache:142", ex);

               throw new COMM_FAILURE(ex.toString(),
                                      1229124376,
                                      CompletionStatus.COMPLETED_NO);

            } 

         }

         // Assigned only after a complete load, so no caller sees a half-filled table. With no URL
         // the cache starts empty and fills from live lookups.
         resolvedInitialReferences = myResolvedInitialReferences;

      }

      return resolvedInitialReferences;

   }

   private String[] cachedServices()
   {
      // The result of the first successful computation is kept for the life of this object,
      // whichever source produced it.
      if(listOfInitialServices == null) {

         String[] myListOfInitialServices = null;

         // With a services URL, the names are the property keys. Without one, the bootstrap object
         // is asked with "list".
         if((listOfInitialServices == null) && (servicesURL != null)) {

            Properties propertiesCache = getInitialReferenceCache();

            // Properties synchronizes put on itself. Holding its monitor keeps size() and the
            // enumeration in step while cachedInitialReferences may be adding entries.
            synchronized (propertiesCache) {

               Enumeration list = propertiesCache.keys();

               myListOfInitialServices = new String[propertiesCache.size()];

               int i = 0;
               while (list.hasMoreElements()) {

                  myListOfInitialServices[i++] = (String)list.nextElement();

               }

            }

         } else { 

            myListOfInitialServices = getInitialServices(orb.getORBInitialHost(),
                                                         initialServicesPort);

         }

         listOfInitialServices = myListOfInitialServices;
      }

      return listOfInitialServices;
   }

   /**
    * Sends "list" to the bootstrap object. The reply is a long count followed by that many
    * strings.
    */
   private String[] getInitialServices(String host,
                                       int port)
   {
      String[] myListOfInitialServices = null;

      ClientSubcontract subcontract = getInitialRep(host, port);

      ObjectImpl objectStub = new _ObjectStub();
      objectStub._set_delegate(subcontract);
      ClientRequest request = subcontract.createRequest(objectStub, "list", false);

      try{

         ClientResponse response = (ClientResponse)subcontract.invoke(request);

         // A system exception carried in the reply is rethrown to the caller.
         if (response.isSystemException()) throw response.getSystemException();

         int length = response.read_long();

         myListOfInitialServices = new String[length];
         for (int i = 0; i < length; i++) {
            myListOfInitialServices[i] = response.read_string();
         }

      }catch(RemarshalException e){

         // On RemarshalException the whole request is rebuilt and sent again, with no limit on
         // retries.
         myListOfInitialServices = getInitialServices(host, port);

      }

      return myListOfInitialServices;
      
   }

   private static final ObjectKey initialKey = ObjectKey.getSINOKey();

   private ClientSubcontract getInitialRep(String host, int port)
   {

      IOR initialObjectReference = ((com.ibm.CORBA.iiop.ORB)orb).createBootstrapIOR((com.ibm.CORBA.iiop.ORB)orb,
                                                                                     host,
                                                                                     port,
                                                                                     initialKey);

      // Sets the profile's minor version to 0 before the subcontract is chosen for this reference.
      initialObjectReference.getProfile().setMinor((byte)0);   

      return (ClientSubcontract)(((SubcontractRegistry)orb.getSubcontractRegistry()).getClientSubcontract(initialObjectReference));

   }

   org.omg.CORBA.Object resolve_initial_references(String identifier)
      throws org.omg.CORBA.ORBPackage.InvalidName
   {

      return cachedInitialReferences(identifier);

   }

   /**
    * Sends "get" with the identifier. The result is whatever object the reply holds and may be
    * null.
    */
   private org.omg.CORBA.Object resolve(String identifier, String host, int port)
   {
      org.omg.CORBA.Object result = null;

      ClientSubcontract subcontract = getInitialRep(host, port);

      ObjectImpl objectStub = new _ObjectStub();
      objectStub._set_delegate(subcontract);
      ClientRequest request = subcontract.createRequest(objectStub, "get", false);
      request.write_string(identifier);

      try{

         ClientResponse response = (ClientResponse)subcontract.invoke(request);
         if (response.isSystemException()) throw response.getSystemException();

         result = response.read_Object();

      }catch(RemarshalException e){

         result = resolve(identifier, host, port);

      }

      return result;
   }

   /**
    * The modifier must be "host:port", for example "myhost:2809" gives host "myhost" and port
    * 2809. A missing colon or an empty host is rejected.
    */
   org.omg.CORBA.Object resolve_initial_references(String identifier, String modifier)
      throws org.omg.CORBA.ORBPackage.InvalidName
   {

      int colon = modifier.indexOf(":");

      if (colon <= 0) {

         throw new DATA_CONVERSION("BAD_MODIFIER (1) ':' missing from modifier",
                              1229124485, CompletionStatus.COMPLETED_NO);

      }

      // Any failure here, a bad port number or an unresolved name alike, is reported as
      // DATA_CONVERSION "BAD_MODIFIER (2)" rather than InvalidName.
      try{

         return resolve_initial_references(identifier,
                                           modifier.substring(0,colon),
                                           Integer.parseInt(modifier.substring(colon+1, modifier.length())));

      } catch(Exception ex) {

         ORBRas.orbTrcLogger.exception(4104L, this, "resolve_initial_references:305", ex);

         throw new DATA_CONVERSION("BAD_MODIFIER (2)",
                              1229124486, CompletionStatus.COMPLETED_NO);

      }

   }

   org.omg.CORBA.Object resolve_initial_references(String identifier, String host, int port)
      throws org.omg.CORBA.ORBPackage.InvalidName
   {
      org.omg.CORBA.Object object = resolve(identifier, host, port);
      // A null reply becomes InvalidName, so callers of this overload never see null.
      if(object == null) {

         throw new InvalidName("Unable to resolve initial references (1)");

      }

      return object;
   }

   /** A lazy approach that caches resolved initial references.  On first
      request for a reference will send a request to the initial references
      port to resolve the request.  The reference returned is then cached as
      a string in the properties object. */
   private org.omg.CORBA.Object cachedInitialReferences(String identifier)
      throws org.omg.CORBA.ORBPackage.InvalidName
   {
      org.omg.CORBA.Object object = null;

      String property = null;

      Properties propertiesCache = getInitialReferenceCache();

         property = propertiesCache.getProperty(identifier);

         /* If there is no property set, then we should attempt the live lookup.
            However, if the services URL was set, no remote lookup is done. */
         if((property == null) && (servicesURL == null)) {

            // The live lookup runs only when no services URL is set. A name missing from the file
            // is never looked up remotely.
            object = resolve(identifier, orb.getORBInitialHost(), initialServicesPort);

            /* If the resolve succeeds and we get a valid reference, then convert
               the reference to a string to remember for next time. If the
               resolve fails for some reason, we'll throw the InvalidName
               exception later. */
            if(object != null){

               property = orb.object_to_string(object);
               // Cached as a stringified reference, so each later call builds a new object from
               // the string.
               propertiesCache.put(identifier, property);

            }

         }

      /* If the property from the services URL, or the client remote resolve
         is not valid, then we should throw an exception instead. */
      if((property == null) || (property.length() == 0)) {

         // An empty value is treated the same as a missing one.
         throw new InvalidName("Unable to resolve initial reference");

      }

      /* If a reference was not resolved live above, then convert the string to
         an object now. */
      if(object == null) {

         object = orb.string_to_object(property);

      }

      return object;

   }

   org.omg.CORBA.Object resolve_initial_references_remote(String identifier,
                                                     String[] modifierList)
      throws InvalidName
   {
      org.omg.CORBA.Object result = null;

      Exception previousEx = null;

      for(int i=0;i<modifierList.length;i++){

         try{

            // An entry shorter than seven characters throws here. The exception is caught below
            // and recorded like any other failure.
            if(!modifierList[i].substring(0,7).toLowerCase().equals("iiop://")){

               previousEx = new BAD_PARAM("resolve_initial_references_remote() - Syntax of modifierList - Only iiop is currently supported",
                                     1229124128,
                                     CompletionStatus.COMPLETED_NO);

               continue;
            }

            String rawHostNameAndPort = modifierList[i].substring(7);

            String hostName = null;
            int portNumber = 0;
   
            int colon = rawHostNameAndPort.indexOf(":");

            if (colon < 0) {

               hostName = rawHostNameAndPort;
               portNumber = orb.getBootstrapPort();

            } else if (colon == 0) {

               hostName = orb.getBootstrapHost();
               portNumber = Integer.parseInt(rawHostNameAndPort.substring(1));

            } else {

               hostName = rawHostNameAndPort.substring(0,colon);
               portNumber = Integer.parseInt(rawHostNameAndPort.substring(colon+1));

            }

            result = resolve_initial_references(identifier, hostName, portNumber);

            //if you got a result, no need to loop again
            if(result != null) break;

         } catch (Exception ex){

            ORBRas.orbTrcLogger.exception(4104L, this, "resolve_initial_references_remote:442", ex);

            previousEx = ex;

         }
      }

      //if you got a result, return it as you've succeeded
      if(result != null) return result;

      //Could not find the IOR in any of the locations 
      if(previousEx == null){

         return null;

      } else { 

         //rethrow the previous exception that caused the failure

         if(previousEx instanceof InvalidName){

            throw (InvalidName)previousEx;

         } else if(previousEx instanceof SystemException){

            throw (SystemException)previousEx;

         } else {

            return null;
         }

      }
   }

   /**
    * Same parsing and rules as resolve_initial_references_remote, but for the "list" request. Only
    * a SystemException is rethrown.
    */
   String[] list_initial_services_remote(String[] modifierList)
   {

      String[] result = null;

      Exception previousEx = null;

      for(int i=0;i<modifierList.length;i++){

         try{

            if(!modifierList[i].substring(0,7).toLowerCase().equals("iiop://")){

               previousEx = new BAD_PARAM("list_initial_services_remote() - Syntax of modifierList - Only iiop is currently supported",
                                     1229126547,
                                     CompletionStatus.COMPLETED_NO);

               continue;
            }

            String rawHostNameAndPort = modifierList[i].substring(7);

            String hostName = null;
            int portNumber = 0;
   
            int colon = rawHostNameAndPort.indexOf(":");

            if (colon < 0) {

               hostName = rawHostNameAndPort;
               portNumber = orb.getBootstrapPort();

            } else if (colon == 0) {

               hostName = orb.getBootstrapHost();
               portNumber = Integer.parseInt(rawHostNameAndPort.substring(1));

            } else {

               hostName = rawHostNameAndPort.substring(0,colon);
               portNumber = Integer.parseInt(rawHostNameAndPort.substring(colon+1));

            }

result = getInitialServices(hostName, portNumber);

            //if you got a result, no need to loop again
            if(result != null) break;

         } catch (Exception ex){

            ORBRas.orbTrcLogger.exception(4104L, this, "list_initial_services_remote:537", ex);
            previousEx = ex;

         }
      }

      //if you got a result, return it as you've succeeded
      if(result != null) return result;

      //Could not find the IOR in any of the locations 
      if(previousEx == null){

         return null;

      } else { 

         //rethrow the previous exception that caused the failure

         if(previousEx instanceof SystemException){

            throw (SystemException)previousEx;

         } else {

            return null;
         }

      }

   }
}
