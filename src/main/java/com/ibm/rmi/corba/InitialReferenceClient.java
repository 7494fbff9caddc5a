/*
 * Resolves CORBA initial references by layering configured sources over the inherited bootstrap
 * lookup. setDefaultRefs (argument pairs) and setDefaultRefsFromProperties fill initRefs
 * (identifier to ObjectURL) and defaultInitRef, and register_initial_reference fills localRefs.
 * resolve_initial_references tries localRefs, then initRefs, then a URL built from defaultInitRef
 * plus the identifier, and finally the superclass lookup. For each identifier, and for the
 * default, the first value set is kept and later ones are traced and ignored, so whichever setter
 * runs first takes precedence. list_initial_services returns the union of every source's names.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.ORBRas;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextHelper;

public class InitialReferenceClient extends InitialNamingClient
{

   /**
    * Holds a corbaloc: or corbaname: prefix with no '/'. It is set at most once, and if it is
    * still null at the first resolve it is built from the ORB's initial host and port.
    */
   private String defaultInitRef = null;
   /**
    * Maps each identifier to its parsed ObjectURL; an identifier's first mapping is never
    * replaced.
    */
   private Hashtable initRefs = new Hashtable();
   /**
    * Maps each id passed to register_initial_reference to its object; this map is consulted before
    * every other source.
    */
   private Hashtable localRefs = new Hashtable();

   private final static String initRefParm = "-ORBInitRef";
   private final static String defaultInitRefParm = "-ORBDefaultInitRef";

   /**
    * Any property key containing this text configures an initial reference named by the rest of
    * the key, e.g. "com.ibm.CORBA.ORBInitRef.NameService" names "NameService".
    */
   private final static String initRefProperty = "com.ibm.CORBA.ORBInitRef.";
   private final static String defaultInitRefProperty = "com.ibm.CORBA.ORBDefaultInitRef";

   InitialReferenceClient(ORB aOrb)
   {
      super(aOrb);
   }

   String[] list_initial_services()
   {

      // The HashSet drops names that appear in more than one source; the order of the returned
      // array is not defined.
      HashSet services = new HashSet(initRefs.keySet());

      services.addAll(localRefs.keySet());

      try{

         // A failure of the inherited lookup, such as an unreachable bootstrap host, is only
         // traced, so configured and registered names are still returned.
         services.addAll(Arrays.asList(super.list_initial_services()));

      }catch(Exception ex){

         if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L,
                                                         this, "list_initial_services:104", ex.toString());

      }

      return (String[])services.toArray(new String[services.size()]);
   }

   protected org.omg.CORBA.Object resolve_initial_references(String identifier)
      throws org.omg.CORBA.ORBPackage.InvalidName
   {
      org.omg.CORBA.Object result = null;
      RuntimeException ex = null;

      if(localRefs.containsKey(identifier)){

         return (org.omg.CORBA.Object)localRefs.get(identifier);

      } else if(initRefs.containsKey(identifier)){

         try{

            ObjectURL value = (ObjectURL)initRefs.get(identifier);
            // An rir URL whose key is this same identifier would send the resolve straight back
            // here, so it is rejected.
            if(value.isRir() && value.getKeyString().equals(identifier)) {

               if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L,
                                                               this,
                                                               "resolve_initial_references:148",
                                                               "rir object " + identifier + " points to itself : throwing BAD_PARAM");

               throw new BAD_PARAM("rir object " + identifier + " points to itself",
                                   1330446346,
                                   CompletionStatus.COMPLETED_NO);

            }

            return value.resolve((com.ibm.CORBA.iiop.ORB)orb);

         } catch (RuntimeException _ex) {

            if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L,
                                                            this, "resolve_initial_references:163", _ex.toString());
            // The failure is kept so that, if every later source also fails, it becomes the cause
            // of the InvalidName.
            ex = _ex;

         }
      }

      if(defaultInitRef == null){

         // For example, host "h" and port 2809 give "corbaloc::h:2809". Because the field is now
         // set, any later setDefaultInitRef call is ignored.
         defaultInitRef = 
            "corbaloc::"+orb.getORBInitialHost()+":"+orb.getORBInitialPort();

      }

      try{

         // The identifier becomes the object key, e.g. "corbaloc::h:2809/NameService".
         result = orb.string_to_object(defaultInitRef + '/' + identifier);

      } catch (RuntimeException _ex){

         if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L,
                                                         this, "resolve_initial_references:182", _ex.toString());

         // The initRefs failure, if any, is preferred over this one as the reported cause.
         if(ex == null) ex = _ex;

         try{

            // Failures of the inherited lookup are traced and swallowed so that the earlier
            // failure is what the caller sees.
            return super.resolve_initial_references(identifier);

         } catch (RuntimeException _ex2) {

            if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L,
                                                            this, "resolve_initial_references:200", _ex2.toString());

         } catch (InvalidName _ex2) {

            if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L,
                                                            this, "resolve_initial_references:207", _ex2.toString());

         }

         if(ex == null){

            throw new InvalidName(identifier);

         } 

         // The message is "identifier:cause message", and the first recorded failure is attached
         // as the cause.
         InvalidName rethrow = new InvalidName(identifier+":"+ex.getMessage());
         rethrow.initCause(ex);

         throw rethrow;
      }

      return result;

   }

   void setDefaultRefs(String[] args)
   {

      if(args == null){
         return;
      }

      // Pairs are scanned with the next argument as the value, so a flag in the last position has
      // no value and is ignored. Flag names match case-insensitively.
      for(int i=0;i+1<args.length;i++){

         boolean isInitRef = false;
         boolean isDefaultInitRef = false;

         isInitRef = (initRefParm.equalsIgnoreCase(args[i]));

         if(!isInitRef){
            isDefaultInitRef = (defaultInitRefParm.equalsIgnoreCase(args[i]));
         }

         if(isInitRef | isDefaultInitRef){

            String value = args[i+1].trim();

            // An empty value, or one that is really the next -ORB flag, means the value is
            // missing, so the pair is skipped rather than rejected.
            if((value == null) ||
               (value.length() == 0) || 
               (value.toUpperCase().startsWith("-ORB"))){

               if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L,
                                                               this,
                                                               "setDefaultRefs:263",
                                                               "ignoring bad parameter " +
                                                               args[i] + " " + args[i+1]);
               continue;

            }

            if(isInitRef){

               int indexEquals = value.indexOf('=');
               // The value needs a non-empty id and a non-empty URL around '='. For example
               // "NameService=corbaloc::h:2809/NameService" splits into "NameService" and
               // "corbaloc::h:2809/NameService", while "=x" and "x=" throw.
               if((indexEquals == -1) || (indexEquals == 0) || (indexEquals + 1 == value.length())){

                  throw new BAD_PARAM(args[i] + " " + value + " should be <ObjectID>=<ObjectURL>",
                                      1229124131,
                                      CompletionStatus.COMPLETED_NO);

               }

               String identifier = value.substring(0,indexEquals).trim();
               String url = value.substring(indexEquals+1).trim();
               createInitRef(identifier,
                             url,
                             true);

            } else if(isDefaultInitRef){

               setDefaultInitRef(value, true);

            }

         }

      }

   }

   void setDefaultRefsFromProperties(Properties props)
   {
      if(props == null){
         return;
      }

      // The default reference is taken before the per-identifier keys are scanned.
      String value = props.getProperty(defaultInitRefProperty);
      if(value != null){

         setDefaultInitRef(value, false);

      }

      Enumeration list = props.keys();
      while(list.hasMoreElements()){

         try{
            String property = (String)list.nextElement();

            // The prefix is matched anywhere in the key, not only at its start.
            if(property.indexOf(initRefProperty) != -1){
               String identifier = property.substring(
                                        property.indexOf(initRefProperty)+initRefProperty.length());
               String url = props.getProperty(property);

               createInitRef(identifier, url, false);

            }

         }catch(ClassCastException ex){

            // A key that is not a String is skipped, and the scan goes on.
            if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L,
                                                            this,
                                                            "setDefaultRefsFromProperties:332", ex.toString());
            continue;

         }

      }

   }

   private void setDefaultInitRef(String value, boolean fromParm)
   {
      if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L,
                                                      this,
                                                      "setDefaultInitRef:350",
                                                      (fromParm ? defaultInitRefParm+" " : defaultInitRefProperty+"=") + value);

      // This check runs before the already-set check, so a value containing '/' throws even when
      // it would otherwise be ignored.
      if(value.indexOf('/') != -1){

         throw new BAD_PARAM((fromParm ? defaultInitRefParm+" " : defaultInitRefProperty+"=") +
                             value + ": should not contain a /",
                             1229124133,
                             CompletionStatus.COMPLETED_NO);

      }

      if(defaultInitRef != null){

         if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,
                                                        this,
                                                        "setDefaultInitRef:370",
                                                        "ignoring value " + value +
                                                        " : already set to " + defaultInitRef);

         return;
      }

      // The scheme test is case-insensitive, so "CORBALOC:" is accepted.
      if(!(value.toLowerCase().startsWith("corbaloc:")) &&
         !(value.toLowerCase().startsWith("corbaname:"))){

         throw new BAD_PARAM((fromParm ? defaultInitRefParm + " " : defaultInitRefProperty + "=") +
                             value + "is invalid: must be " + "corbaloc:" +
                             " or " + "corbaname:",
                             1229124134,
                             CompletionStatus.COMPLETED_NO);
      }


      //Parse the value to validate the URL.
      ORB.createObjectURL(value.trim());
      // The parsed result is discarded; an exception from the parse leaves the field unset. The
      // stored value is the untrimmed string.
      defaultInitRef = value;

      if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,
                                                     this,
                                                     "setDefaultInitRef:398",
                                                     "defaultInitRef set to " + value);
   }

   private void createInitRef(String identifier, String value, boolean fromParm)
   {
      if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L,
                                                      this,
                                                      "createInitRef:410",
                                                      (fromParm ? initRefParm + " " :
                                                      initRefProperty + ".") + identifier + "=" + value);

      // For each identifier only the first configured URL is kept.
      if(initRefs.containsKey(identifier)){
         if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,
                                                        this,
                                                        "createInitRef:421",
                                                        "ignoring value " + value +
                                                        ": initial value for " + identifier + " already set");
         return;
      }

      ObjectURL ourl = ORB.createObjectURL(value);
      // A null parse result is reported as BAD_PARAM, naming the flag or property that supplied
      // the value.
      if(ourl == null){

         throw new BAD_PARAM((fromParm ? initRefParm + " " : initRefProperty + ".") +
                             identifier + "=" + value + ": is invalid",
                             1229124132,
                             CompletionStatus.COMPLETED_NO);

      }

      initRefs.put(new String(identifier), ourl);

      if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,
                                                     this,
                                                     "createInitRef:441",
                                                     identifier + "=" + ourl +
                                                     " :initial reference set");
   }

   /**
    * Ids that register_initial_reference always refuses; the comparison is exact and
    * case-sensitive.
    */
   private String[] reservedNames =
      new String[]{"InterfaceRepository", // 0
                   "SecurityCurrent", //1
                   "TransactionCurrent", //2
                   "ORBPolicyManager", //3
                   "PolicyCurrent", // 4
                   "ComponentHomeFinder", // 5
                   "TypeCodeFactory", //6
                   "PSS"};

   private boolean isReservedName(String identifier)
   {
      for(int i=0;i<reservedNames.length;i++){

         if(identifier.equals(reservedNames[i])){

            return true;

         }
      }

      return false;

   }

   /**
    * Validates the id and object in order: non-empty id, not reserved or already registered, not
    * an MBI key, non-null object, and a NamingContext when the id is "NameService". Each failure
    * throws before anything is stored.
    */
   void register_initial_reference(String id, org.omg.CORBA.Object obj)
      throws org.omg.CORBA.ORBPackage.InvalidName
   {
      if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L,
                                                      this, "register_initial_reference:487",
                                                      id);



      if(id == null || id.equals("")){

         throw new InvalidName("Invalid initial reference id");

      }

      if(isReservedName(id) || (localRefs.get(id) != null)){

         throw new InvalidName(id + ":initial reference id already registered");

      }

      if(ObjectKey.isMBI(id)){

         throw new InvalidName(id + ":reference ids starting xMBI are reserved for IBM internal usage");

      }

      if(obj == null){

         throw new BAD_PARAM("null obj encountered registering initial reference",
                             1330446363, CompletionStatus.COMPLETED_NO);

      }

      if(id.equals("NameService")){

         if(!obj._is_a(NamingContextHelper.id())) {

            throw new BAD_PARAM("The NameService object is not an org.omg.CosNaming.NamingContext");

         }

      }

      // Entries here shadow initRefs and the default URL in resolve_initial_references.
      localRefs.put(id, obj);

      // Only non-local objects are also registered with the ORB's INS registry. Because the local
      // entry is stored first, it remains even if that registration throws.
      if(!(obj instanceof LocalObject)){

         orb.getINSRegistry().registerService(id, obj);

      }

      if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,
                                                     this, "register_initial_reference:521");

   }


}
