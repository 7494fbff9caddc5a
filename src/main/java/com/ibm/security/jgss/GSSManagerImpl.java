package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
* Customized implementation of the GSSManager class that provides GSS-API
* services by utilizing the specified mechanisms (like krb5, spkm, etc).
*
*/
@SuppressWarnings("deprecation")
public class GSSManagerImpl extends GSSManager
{

	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();

	// The registry of all mechanism implementations.
	private MechanismRegistry mechRegistry = null;

	// Default mechanism type.
	public static Oid MECH_TYPE_KRB5;

	public static Oid MECH_TYPE_KRB5_RFC1510;

	public static Oid MECH_TYPE_SPKM1;

	public static Oid MECH_TYPE_SPKM2;

	public static Oid MECH_TYPE_SPNEGO;
	static 
	{
		Oid temp1 = null, temp2 = null, temp3 = null, temp4 = null, temp5 = null;
		try {
		temp1 = new Oid(decodeString(""));
		temp2 = new Oid(decodeString(""));
		temp3 = new Oid(decodeString(""));
		temp4 = new Oid(decodeString(""));
		temp5 = new Oid(decodeString(""));
		}
		catch (Exception e) {
			new Debug().out(5, decodeString("")+ e.toString());
		}
		MECH_TYPE_KRB5= temp1;
		MECH_TYPE_KRB5_RFC1510= temp2;
		MECH_TYPE_SPKM1= temp3;
		MECH_TYPE_SPKM2= temp4;
		MECH_TYPE_SPNEGO= temp5;
	}

	/**
	* Constructor.
	*
	* @exception GSSException May be thrown when the mechanism registry
	*                         cannot be created.
	*/ 
	public GSSManagerImpl() throws GSSException 
	{
		mechRegistry = new MechanismRegistry();
	}

	/**
	* Returns the mechanisms that are supported by this GSS-API
	* implementation.
	*
	* @return An array of Oid of the support mechanisms.
	*/
	public Oid[] getMechs() 
	{
		return mechRegistry.getMechs();
	}

/**
* Returns an array of mechanisms for which any element may be
* passed into the GSS-API method GSSManager.createName to
* create a mechanism-specific name. 
*
* @return An array of Oid of the supported mechanisms.
*/
	public Oid[] getMechsForName(Oid nameType) {
		return mechRegistry.getMechsForName(nameType);
	}

/**
* Returns the Nametypes that can be used, by a given mech, to
* create a mechanism-specific name. The <tt>mech</tt> parameter should 
* be a valid Oid object, not GSSObject.ANY_MECH. It is recommended
* that you get the Oid from another JGSS API, such as 
* {@link #getMechs getMechs}.
*
* @param mech The Oid of the mechanism in question.
* @return An array of Oid objects of the supported name types.
* @exception GSSException with major code set to 
*            BAD_MECH if the mechanism requested is not available;
*            BAD_MECH if it is GSSObject.ANY_MECH.
*            See {@link org.ietf.jgss GSSException} for details
*            and more.
*/
public Oid[] getNamesForMech(Oid mech) throws GSSException {
    return mechRegistry.getNamesForMech(mech);
}

/**
* Creates a mechanism-specific internal representation of a 
* printable name, as provided by the <tt>nameStr</tt> parameter, 
* as interpreted by the <tt>nameType</tt> parameter.
*
* @param nameStr Printable name to create internal name
* @param nameType Name type of the string being passed
* @return GSSName The mechanism-specific internal name representation.
* @exception GSSException with major codes: 
*            BAD_NAMETYPE if the name type is not supported by any mech; 
*            BAD_NAME if the name cannot be interpreted 
*            See {@link org.ietf.jgss GSSException} for error 
*            code details and error statuses for this method.
*/
public GSSName createName(String nameStr, Oid nameType)
    throws GSSException {

    return(new GSSNameImpl(this, nameStr, nameType));
}

/**
* Creates a mechanism-specific internal representation of a 
* name stored in a contiguous byte array, as defined by the 
* <tt>nameType</tt> parameter.
*
* @param name Byte array containing name to create internal name
* @param nameType Name type of the byte array being passed
* @return GSSName The mechanism-specific internal name representation.
* @exception GSSException with major codes: 
*            BAD_NAMETYPE if the name type is not supported by any mech; 
*            BAD_NAME if the name cannot be interpreted
*            See {@link org.ietf.jgss GSSException} for error 
*            code details and error statuses for this method.
*/
public GSSName createName(byte name[], Oid nameType)
    throws GSSException {

    return(new GSSNameImpl(this, name, nameType));
}

/**
* Creates a mechanism-specific internal representation of a name 
* contained in a contiguous byte array, as provided by the <tt>name
* </tt> parameter, and defined by the nameType parameter.
*
* @param name Byte array containing name to create internal name
* @param nameType Name type of the byte array being passed
* @param mech OID of the mech type to create internal name
* @return GSSName The mechanism-specific internal name representation.
* @exception GSSException with major codes: 
*            BAD_MECH if the mechanism not supported; 
*            BAD_NAMETYPE if the name type is not supported by the mechanism; 
*            BAD_NAME if the name cannot be interpreted
*            See {@link org.ietf.jgss GSSException} for error 
*            code details and error statuses for this method.
*/
public GSSName createName(byte name[], Oid nameType, Oid mech)
    throws GSSException {

    return(new GSSNameImpl(this, name, nameType, mech));
}

/**
* Creates a mechanism-specific internal representation of a 
* printable name as provided by the <tt>name</tt> parameter and 
* as interpreted by the <tt>nameType</tt> parameter.
*
* @param name Printable name to create internal name
* @param nameType Name type of the string being passed
* @param mech OID of the mech type to create internal name
* @return GSSName The mechanism-specific internal name representation.
* @exception GSSException with major codes: 
*            BAD_MECH if the mechanism not supported; 
*            BAD_NAMETYPE if the name type is not supported by the mechanism; 
*            BAD_NAME if the name cannot be interpreted
*            See {@link org.ietf.jgss GSSException} for error 
*            code details and error statuses for this method.
*/
public GSSName createName(String name, Oid nameType, Oid mech)
    throws GSSException {

    return(new GSSNameImpl(this, name, nameType, mech));
}

/**
* Creates a credential that contains mechanism-specific credential 
* elements for a single principal entity. This optimization of 
* calling the 
* {@link #createCredential(GSSName, int, Oid, int) createCredential}
* method can be used by applications if they are not acting as an 
* initiator on more than one identity concurrently.
* An application can allow the GSS framework to represent an
* available default credential as a GSSCredential object.
* <p>
* Wherein a deployment explicitly sanctions access to credentials,
* the Java GSS-API can be used in a privileged block.
* <p>
* This method can be used if a default credential exists for
* the environment and the application has been granted permission
* to access it.  For example, a user may log onto an operating
* system, which creates a default GSS credential for the user.
* The Java GSS-API can be used within a privileged block
* to allow that default credential to become a resource
* available to all applications.  These details are implementation dependent.
* A deployment, for example, may give default credentials to all code
* originating from a "trusted" source.
*
* @param usage The intended usage for this credential object.  The value
*                of this parameter must be one of:
*                {@link GSSCredential#INITIATE_AND_ACCEPT INITIATE_AND_ACCEPT},
*                {@link GSSCredential#ACCEPT_ONLY ACCEPT_ONLY}, or
*                {@link GSSCredential#INITIATE_ONLY INITIATE_ONLY}.
* @return GSSCredential A mechanism-specific credential representative of a
*                       single principal.
* @exception GSSException containing the following major error codes:
*            BAD_MECH, BAD_NAMETYPE, BAD_NAME, DEFECTIVE_CREDENTIAL,
*            CREDENTIAL_EXPIRED, NO_CRED, FAILURE.
* @see org.ietf.jgss.GSSManager#DEFAULT_MECH
*/
public GSSCredential createCredential(int usage) throws GSSException {

    return(new GSSCredentialImpl(this, usage));
}

/**
* Creates a credential containing a single mechanism-specific 
* credential element for a single principal entity. If the name 
* argument contains a non-null name element, that element's 
* internal form is denoted by the name parameter yet is
* mechanism-specific.
* <p>
* The separation between the <tt>cred_elements</tt> and <tt>name</tt> 
* parameters is a result of the GSSManager-oriented security mechanism
* framework mandated by GSS-API rather than an application-level necessity.
* It arises from both the immediate association of credentials with
* security mechanisms as well as mechanism requirements which dictate
* that multiple credential elements, each relevant for a distinct mechanism,
* be present in a <tt>GSSCredential</tt> when that credential will be
* used with multiple mechanisms.
* <p>
* Applications requiring more complex credentials than
* can be conveyed through the 
* GSSManager.createCredential(GSSName, int, Oid, int) and 
* GSSManager.createCredential(GSSName, int, Oid[], int) methods
* defined can accomplish this goal through the SPI constructor 
* for the GSSCredential class.
*
* @param name The name of the principal whose credential object is 
*               being requested, i.e. to contain crediantial elements
*               from mechanisms that recognize this name. A value of
*               null is interpreted by the default mechanism as a
*               request for a credential to act as the default principal.
* @param lifetime The number of seconds that credentials should remain valid.
* @param mech The oid describing the mech type to use.
* @param usage The intended usage for this credential object.  The value
*                of this parameter must be one of:
*                {@link GSSCredential#INITIATE_AND_ACCEPT INITIATE_AND_ACCEPT},
*                {@link GSSCredential#ACCEPT_ONLY ACCEPT_ONLY}, or
*                {@link GSSCredential#INITIATE_ONLY INITIATE_ONLY}.
* @return GSSCredential A credential denoting a single mechanism principal
* @exception GSSException containing the following major error codes:
*            BAD_MECH, BAD_NAMETYPE, BAD_NAME,
*            DEFECTIVE_CREDENTIAL, CREDENTIAL_EXPIRED, NO_CRED.
*/
public GSSCredential createCredential(GSSName name, int lifetime, Oid mech,
                                      int usage) throws GSSException {

    return(new GSSCredentialImpl(this, name, lifetime, mech, usage));
}

/**
* Creates a credential containing multiple mechanism-specific 
* credential elements for a single principal entity. This is the most 
* general credential creation method allowed by the GSSAPI. An 
* in-range lifetime request should be honored by an underlying mech; 
* if the request is out of mech's range, an exception shall be thrown. 
* <p>
* This routine is expected to be used primarily by context acceptors, 
* since implementations are likely to provide mechanism-specific ways 
* of obtaining GSS-API initiator credentials from the system login 
* process.  Some implementations may therefore offer only a 
* default-initiator-only implementation of this no-parameters method. 
* Applications desiring a more general initiator credential must 
* therefore utilize this routine to compose one.
* <p>
* The separation between the mechs and name parameters is a 
* result of the GSS-API's mechanism-independent credential representation.
*
* @param name The name of the principal whose credential should be acquired,
*               or null to request a credential representing a default
*               identity.
* @param lifetime The number of seconds that credentials should remain valid.
* @param mechs Array of Oid objects indicating the mechanisms for which the
*               credential is to be acquired.
* @param usage The intended usage for this credential object.  The value
*                of this parameter must be one of:
*                {@link GSSCredential#INITIATE_AND_ACCEPT INITIATE_AND_ACCEPT},
*                {@link GSSCredential#ACCEPT_ONLY ACCEPT_ONLY}, or
*                {@link GSSCredential#INITIATE_ONLY INITIATE_ONLY}.
* @return GSSCredential A mechanism-specific credential for the principal
* @exception GSSException containing the following major error codes:
*            BAD_MECH, BAD_NAMETYPE, BAD_NAME,
*            DEFECTIVE_CREDENTIAL, CREDENTIAL_EXPIRED, NO_CRED.
*/
public GSSCredential createCredential(GSSName name, int lifetime,
                                      Oid mechs[], int usage)
    throws GSSException {

    return(new GSSCredentialImpl(this, name, lifetime, mechs, usage));
}

/**
* Creates a GSSContext to establish a security context with the
* peer. In the establish security context steps, if the context establishment
* fails, then the partial context should be deleted by the calling 
* application by invoking GSSContext.dispose method. 
*
* @param peer The name of the target peer.
* @param mech The oid describing the mech type to use.
* @param myCred Credential to be used for establishing the context.
*                 A value of null is interpreted to mean that the default
*                 principal should be used.
* @param lifetime The requested number of seconds for which the context
*                   should remain valid. A value of GSSCredential.INDEFINITE_LIFETIME
*                   requests a context having an indefinite lifetime,
*                   and a value of GSSCredential.DEFAULT_LIFETIME requests a context having
*                   the default context lifetime for this mechanism.
* @return GSSContext A mechanism-specific context
* @exception GSSException containing the following major error codes:
*            BAD_MECH, BAD_NAMETYPE, BAD_NAME, BAD_BINDINGS,
*            see {@link org.ietf.jgss GSSException} for details.
*/
public GSSContext createContext(GSSName peer, Oid mech,
                                GSSCredential myCred, int lifetime)
    throws GSSException {

    return(new GSSContextImpl(this, peer, mech, myCred, lifetime));
}

/**
* Creates a GSSContext to receive a context token sent from a peer. 
* In the accept security context steps, if the acceptance fails, then
* the partial context should be deleted by the calling application.
*
* @param myCred Credential to be used for accepting the context.
*                 The value of null is interpreted to mean that the default
*                 principal should be used.
* @return GSSContext A mechanism-specific context
* @exception GSSException containing the following major error codes:
*            BAD_MECH, BAD_NAMETYPE, BAD_NAME, BAD_BINDINGS,
*            see {@link org.ietf.jgss GSSException} for details.
*/
public GSSContext createContext(GSSCredential myCred) throws GSSException {

    return(new GSSContextImpl(this, myCred));
}

/**
* Creates a GSSContext from a previously exported context. This operation
* is intended to be used only internally within JGSS by the acceptors. It
* is not recommended for the applications to call this method.
*
* @param interProcessToken A context token exported by a peer via the 
*                         GSSContext.export() method.
* @return GSSContext A mechanism-specific context
* @exception GSSException containing the following major error codes:
*            NO_CONTEXT.
* @see GSSContext#export()
*/
public GSSContext createContext(byte interProcessToken[]) throws GSSException {

    return(new GSSContextImpl(this, interProcessToken));
}

/**
* Provides the GSS-API provider framework. Provider of the given mechanism
* Oid is added as the first search provider. That is, GSS-API uses it first
* to find an implementation of the given mechanism.
*
* @param p Provider of the mechanism.
* @param mechOid Object Identifier of the desired mechanism.
* @exception GSSException containing the following major error codes:
*            BAD_MECH.
*/
public void addProviderAtFront(Provider p, Oid mechOid) 
    throws GSSException {

    mechRegistry.addProviderAtFront(p, mechOid);
}

/**
* Provides the GSS-API provider framework. Provider of the given mechanism
* Oid is added as the last search provider. That is, GSS-API uses it last
* to find an implementation of the given mechanism.
*
* @param p Provider of the mechanism.
* @param mechOid Object Identifier of the desired mechanism.
* @exception GSSException containing the following major error codes:
*            BAD_MECH.
*/
public void addProviderAtEnd(Provider p, Oid mechOid) 
    throws GSSException {

    mechRegistry.addProviderAtEnd(p, mechOid);
}

/**
 * Utility method to see if one should only use the private credentials stored in the Subject
 * instead of searching the mech for any available default.
 *
 */
public static boolean useSubjectCredsOnly() {
    SubjectCredsAction action = new SubjectCredsAction();
    String temp = (String)AccessController.doPrivileged(action);
    boolean b = false;
    if (temp == null)
        return true;

    // parse the property value as a boolean
    b = new Boolean(temp).booleanValue();
    return b;
}

/**
* Default Mechanism Type.
*/
static final Oid getDefaultMechType() {
    return(MECH_TYPE_KRB5);
}

MechanismFactory getMechanismFactory(Oid mechOid) {
    return(mechRegistry.getMechanismFactory(mechOid));
}
/*
 * Factory methods.
 */ 

GSSNameSpi createNameElement(String name, Oid nameType, Oid mech) 
    throws GSSException {

    String msg = decodeString("");
    MechanismFactory factory = getMechanismFactory(mech);
 if( Debug.flag == 0 )
 {
    if (factory == null)
    {
        ErrorReporter.reportError(2, 0, msg, new String[] {});
    }
 }
    return(factory.getNameElement(name, nameType));
}

GSSNameSpi createNameElementFromBytes(byte name[], Oid nameType, Oid mech) 
    throws GSSException {

    String msg = decodeString("");
    MechanismFactory factory = getMechanismFactory(mech);
 if( Debug.flag == 0 )
 {
    if (factory == null)
       ErrorReporter.reportError(2,
        0, msg, new String[] {});
 }
    return(factory.getNameElement(name, nameType));
}

/**
 * Creates the specific credential element.
 */
public GSSCredentialSpi createMechCredential(GSSNameSpi name, int initLifetime,
                 int acceptLifetime, int usage, Oid mech) throws GSSException 
{
    String msg = decodeString("");
    MechanismFactory factory = getMechanismFactory(mech);
 if( Debug.flag == 0 )
 {
    if (factory == null)
        ErrorReporter.reportError(2,
            0, msg, new String[] {});
 }    return(factory.getCredentialElement(name, initLifetime,
        acceptLifetime, usage));
}

/**
 * Creates the specific context element.
 */
public GSSContextSpi createMechContext(GSSNameSpi peer, GSSCredentialSpi myCred,
                  int lifetime, Oid mech) throws GSSException
{
    String msg = decodeString("");
    MechanismFactory factory = getMechanismFactory(mech);
    if( Debug.flag == 0 )
    {
 if (factory == null)
 {
    ErrorReporter.reportError(2,
     0, msg, new String[] {});
 }
    }
    return(factory.getMechanismContext(peer, myCred, lifetime));
}

/**
 * Creates a specific context element.
 */
public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech)
    throws GSSException
{
    String msg = decodeString("");
    MechanismFactory factory = getMechanismFactory(mech);
 if( Debug.flag == 0 )
 {
    if (factory == null) {

 ErrorReporter.reportError(2,
         0, msg, new String[] {});

    }
 }
    return(factory.getMechanismContext(myCred));
}

public GSSContextSpi createMechContext(byte interProcessToken[], Oid mech)
    throws GSSException
{
    String msg = decodeString("");
    MechanismFactory factory = getMechanismFactory(mech);
 if( Debug.flag == 0 )
 {
    if (factory == null)
    {
 ErrorReporter.reportError(2,
     0, msg, new String[] {});
    }
 }    return(factory.getMechanismContext(interProcessToken));
}
    

public GSSNameImpl createName(GSSNameSpi element) throws GSSException
{
    /**
     * We dont check if the element is null. We simply assume creator 
     * knows what he is doing.
     */
    return(new GSSNameImpl(this, element));
}

/**
 * Create a credential object for a given credential element.
 * For internal use only.
 */
GSSCredentialImpl wrapCredentialSpi(GSSCredentialSpi spi) throws GSSException
{
 return(new GSSCredentialImpl(this, spi));
}

private static String decodeString(String str)
{
    boolean reset = false;
    char[] arr = str.toCharArray();
    int i = 0, arrLen = arr.length;

    // the first character is always decoded, even for a one-character string
    while ((reset == true) ? (i < arrLen) : true) {
        
        reset = false;
        int temp;
        switch (i%5) {
        
        case 0: temp =  'n';
            break;
        case 1: temp =  32 - 21;
            break;
        case 2: temp =  42 - 14;
            break;
        case 3: temp =  58 - 47;
            break;
        default: temp = -6 + 54;
        }
        
        arr[i] = (char)(arr[i] ^ temp);
        if (arrLen!=0) reset = true;
        i++;
    }
    
    return new String(arr);
}

}
