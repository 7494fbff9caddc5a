/*
 * Implements a JAAS login module that obtains Kerberos credentials (a ticket, service keys, or
 * both, chosen by credentialMode) and holds them in fields until they are placed in the Subject.
 * The JAAS sequence is initialize, which stores the Subject, handler, shared state and options,
 * then login, then commit or abort, then logout. login parses and validates the options, may take
 * a password from the shared state, and calls authenticate, which picks among a password-based KDC
 * exchange, a ticket cache, a keytab or password-derived keys and builds the principal, ticket and
 * key objects. commit and logout run CommitAction and LogoutAction under doPrivileged, and
 * resetState destroys whatever credentials are held. Every option key, log line and message text
 * is produced at run time by decodeString.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * <p>This <code>LoginModule</code> authenticates users using KRB5.
 *
 * @see com.ibm.security.krb5.Credentials
 * @see com.ibm.security.krb5.PrincipalName
 */
public class Krb5LoginModule implements LoginModule
{
    // initial state
    private Subject subject;
    /**
     * Needed only when a user name or password must be prompted for; promptForCredentials fails
     * with a LoginException when this is null and prompting is required.
     */
    private CallbackHandler callbackHandler;
    /**
     * Read in login for a password when storePassword or tryFirstPass is set, and written after a
     * successful login when tryFirstPass is set; other modules configured with this one see the
     * same map.
     */
    private Map sharedState;
    /**
     * Kept from initialize but not parsed until login, so option errors surface from login rather
     * than initialize.
     */
    private Map options;
    /**
     * Rebuilt on every parseOptions call and passed to each KrbAsReq; only the forwardable and
     * proxiable options set bits in it.
     */
    private KDCOptions kdcOptions;
    /**
     * Comes from the configured option, from the name prompt, or (after a tryFirstPass success)
     * from the authenticated principal's name; null means the user will be asked.
     */
    private String userName;
    /**
     * Set only by promptForCredentials, so requestKdcTicket and getTicketFromPassword depend on
     * that call having run first.
     */
    private PrincipalName clientPrincipalName;
    /**
     * The module's own copy of the password; clearPassword zero-fills and drops it, and login
     * calls it on every exit path.
     */
    private char[] password;
    /**
     * Raw option value; validateConfiguration opens it as a URL into keyTabStream.
     */
    private String keyTabUrl;
    /**
     * Opened from keyTabUrl in validateConfiguration and handed to Credentials.acquireTGTFromCache
     * in getTicketFromCache.
     */
    private InputStream keyTabStream;
    /**
     * Raw option value; validateConfiguration opens it as a URL into ticketCacheStream.
     */
    private String ticketCacheUrl;
    /**
     * Opened from ticketCacheUrl in validateConfiguration and handed to
     * Credentials.getServiceCreds in getServiceCredsFromKeyTab.
     */
    private InputStream ticketCacheStream;
    /**
     * Only cleared by resetState; promptForCredentials works with a local array of the same name
     * instead of this field.
     */
    private Callback[] callbacks;
    /**
     * Built by authenticate in modes 0 and 2, one entry per service key, and destroyed by
     * resetState.
     */
    private KerberosKey[] keys;
    /**
     * Built by authenticate in modes 0 and 1 and destroyed by resetState.
     */
    private KerberosTicket ticket;
    /**
     * Set by authenticate from the client name of the acquired credentials; also the source of
     * userName when tryFirstPass is set.
     */
    private KerberosPrincipal principal;
    /**
     * Replaced in parseOptions by a Debug built from a BitSet when the debug option is present.
     */
    private Debug debug = new Debug();
    
    /**
     * Outcome of the last login; commit adds credentials only when this is true.
     */
    private boolean succeeded = false;
    /**
     * Set only by a successful commit; abort and logout use it to decide whether credentials must
     * be removed from the Subject.
     */
    private boolean committed = false;
    /**
     * Computed by shouldAcquireTicket at the end of parseOptions; true selects the paths that
     * prompt for a name and password, false selects the cache or keytab paths.
     */
    private boolean usePasswordAuth = true;
    /**
     * Keytab, ticket-cache, address and ticket-flag options; resetState returns each of these to
     * false.
     */
    private boolean useKeyTab = false;
    private boolean useTicketCache = false;
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean noAddresses = false;
    // 0: ticket and service keys, 1: ticket only, 2: service keys only
    private int credentialMode = 1;
    /**
     * When set, a failed attempt with a shared-state password is retried once with a prompted one,
     * and on success the name and password are offered to the shared state.
     */
    boolean tryFirstPass;
    boolean storePassword;
    private static final String BLANK_TEXT = "";
    private static final String EMPTY_TEXT = "";
    /**
     * When set, promptForCredentials first sends an informational TextOutputCallback before any
     * prompt.
     */
    boolean displayPrompts;
    /**
     * Set when login found a usable password in the shared state; together with tryFirstPass it
     * enables the single retry.
     */
    boolean passwordObtained;
    
    /** A list of all known option keys for this module. */
    private static HashMap knownOptions = new HashMap(16);
    
    /**
     * Counts instances in the public static constructionCount only while
     * KrbException.countInstances is set.
     */
    public Krb5LoginModule() {
        if (KrbException.countInstances)
            constructionCount++;
    }
    
    /**
	 * Initialize this <code>Krb5LoginModule</code> object.
	 *
	 * @param subject             the <code>Subject</code> to be authenticated.
	 * @param callbackHandler     a <code>CallbackHandler</code> for communicating
	 *                            with the end user, if necessary.
	 * @param sharedState         state shared with other configured
	 *                            LoginModules.
	 * @param options             options specified in the login
	 *                            configuration for this particular
	 *                            <code>LoginModule</code>.
	 */
    public void initialize
        (Subject           subject, 
        CallbackHandler   callbackHandler, 
        Map             sharedState, 
        Map               options) {

        // Clears credentials and options left from any previous use of this instance before the
        // new state is stored.
        resetState();

        // save the initial state
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

	/**
	 * Authenticates the user with the configured options.
	 *
	 * @return true if the authentication succeeded, false otherwise.
	 * @exception LoginException if this <code>LoginModule</code>
	 *		      is unable to perform the authentication.
	 */
	public boolean login() throws LoginException {

        // Options are re-read on every login; this also checks option combinations and may open
        // the keytab and cache URLs, so a bad option or unreachable URL fails here before any KDC
        // traffic.
        parseOptions(options);

        // take a password from the shared state
        if (storePassword || tryFirstPass) {
            // The shared value may be a char[] or a String; any other type or a missing entry is
            // logged and ignored, and the password is then prompted for later.
            Object sharedPassword = sharedState.get(decodeString(""));

            if (sharedPassword == null) {
                debug.out(5, decodeString(""));
            }
            else if (sharedPassword instanceof char[]) {
                // Cloned so that clearPassword later zeroes only this module's copy, not the array
                // other modules still hold.
                password = ((char[])sharedPassword).clone();
                passwordObtained = true;
            }
            else if (sharedPassword instanceof String) {
                // toCharArray yields a new array, so clearing it leaves the shared String
                // untouched.
                password = ((String)sharedPassword).toCharArray();
                passwordObtained = true;
            }
            else {
                debug.out(5, decodeString(""));
            }
        }
        
        // A true result means credentials were built; false means the chosen source produced none.
        try {
            // attempt the authentication by calling the KDC
            succeeded = authenticate();
        }
        catch (LoginException le) {

            // A failure with a password taken from the shared state is swallowed here so the retry
            // below can prompt for a fresh one; any other LoginException propagates after the
            // password is wiped.
            if (tryFirstPass && passwordObtained) {
                
                // first pass did not succeed, retry below
                succeeded = false;
            }
            else {
                clearPassword();
                throw(le);  // dont retry again, just re-throw the exception
            }
        }
        catch (Exception e) {
            // Unexpected exceptions are wrapped as LoginException using only their toString text,
            // after wiping the password.
            clearPassword();
            throw(new LoginException(e.toString()));
        }
        
        // Retry path: clearing the password leaves it null, so promptForCredentials asks the
        // handler again; userName is kept. Example: a wrong shared-state password makes the first
        // authenticate throw, succeeded stays false, and this second attempt prompts; a failure
        // here is thrown to the caller.
        if (!succeeded && tryFirstPass && passwordObtained) {
            // retry authentication
            clearPassword();
            
            debug.out(5, decodeString(""));
            
            try {
                succeeded = authenticate();
            }
            catch (LoginException le) {
                succeeded = false;
                
                clearPassword();
                throw(le);
            }
        }
        
        // A source that simply yielded no credentials ends the login with false rather than an
        // exception, letting the JAAS configuration decide whether that matters.
        if (!succeeded) {
            clearPassword();
            return false;
        }
        
        debug.out(5, decodeString(""));

        // Name and password are only added when the keys are absent, so values placed by an
        // earlier module win; the password is cloned because the module's own copy is zeroed just
        // below, and a failing put (for example on a read-only map) is only logged.
        if (tryFirstPass) {

            // pass the userName and password to other configured LoginModules
            try {
                if (userName != null && !sharedState.containsKey(decodeString(""))) {
                    sharedState.put(decodeString(""), userName);
                    debug.out(5, decodeString("") + userName + decodeString(""));
                }

                if (password != null && !sharedState.containsKey(decodeString(""))) {
                    sharedState.put(decodeString(""), password.clone());
                    debug.out(5, decodeString(""));
                }
            }
            catch (Exception e) {
                // this is okay, just continue
                debug.out(5, decodeString("") + e);
            }
        }
        
        // we succeeded, so clean up
        clearPassword();
            
        // The password is already wiped; the principal, ticket and keys stay in fields until
        // commit or abort.
        return true;
    }

    /**
    * Clean up un-needed material
    */
    private void clearPassword() {

        // Calling this when no password is held does nothing, so it is safe to call on every exit
        // path.
        if (password == null)
            return;
            
        try {
            // Zero-filling before dropping the reference keeps the characters from lingering in
            // the array after release.
            Arrays.fill(password, '\0');
            password = null;
        }
        catch (Exception ex) {
            debug.out(5, decodeString(""));
        }
    }
    
    /**
    * Attempt ticket acquisition
    */
    private boolean authenticate() throws LoginException {
        
        // Fills principal, ticket and keys according to credentialMode; returns false when no
        // credentials were found, and reports errors through ErrorReporter or a thrown
        // LoginException.
        Credentials serviceCreds = null;
        Credentials clientCreds = null;
        
        // Mode 0 first gets service keys, then a client ticket; mode 1 gets a ticket from the KDC
        // with a password or from a cache; mode 2 gets service keys from a password or a keytab
        // source.
        switch(credentialMode) {
            case 0: {
                // get the service credentials
                serviceCreds = usePasswordAuth ? getTicketFromPassword() : getServiceCredsFromKeyTab();
                
                // Without service credentials mode 0 cannot obtain a ticket, so the login stops
                // here with succeeded cleared.
                if (serviceCreds == null) {
                    if (debug.on(5)) {
                        String prefix = usePasswordAuth ? decodeString("") : decodeString("");
                        debug.out(5, prefix + decodeString(""));
                    }
                    succeeded = false;
                    return false;
                }
                
                // With a keytab configured in mode 0 the ticket comes from the cache lookup;
                // otherwise the service keys themselves are used to authenticate to the KDC.
                if (keyTabUrl != null || useKeyTab)
                    clientCreds = getTicketFromCache();
                else
                    clientCreds = requestServiceTicket(serviceCreds);  // use the serviceCreds to get client creds from the KDC
                
                // save the service keys
                if (clientCreds != null) {
                    try {
                        // Copies the service keys onto the ticket credentials so that the
                        // key-building step below, which reads clientCreds only, can find them; a
                        // failure here is reported through ErrorReporter.
                        clientCreds.setServiceKeys(serviceCreds.getServiceKeys());
                    }
                    catch (Exception ex) {
                        ErrorReporter.loginError(decodeString(""), new String[]{});
                    }
                }
                break;
            }
            case 1:
                // usePasswordAuth, fixed by shouldAcquireTicket, decides between the KDC exchange
                // and the cache lookup.
                clientCreds = usePasswordAuth ? requestKdcTicket() : getTicketFromCache();
                break;
            case 2:
                // In mode 2 no ticket is requested; clientCreds carries only the service keys.
                clientCreds = usePasswordAuth ? getTicketFromPassword() : getServiceCredsFromKeyTab();
                break;
            default:
                // Reached only for a mode value outside 0 to 2; the mode is passed as the message
                // argument.
                ErrorReporter.loginError(decodeString(""), new Integer[]{});
        }
                
        // were the credentials acquired ?
        if (clientCreds == null) {
            debug.out(5, decodeString(""));
            return false;
        }
            
        // The principal is built from the credentials' client name, so it reflects what the cache,
        // keytab or KDC returned rather than the name the user typed.
        try {
            // create the client principal matching on the name of the credentials
            principal = new KerberosPrincipal(clientCreds.getClient().toString());
            
            // construct the KerberosTicket
            if (credentialMode == 1 || credentialMode == 0) {
                // The ticket bundles the encoded credentials with their session key bytes and
                // encryption type, flags, validity times and client addresses.
                ticket = new KerberosTicket(
                    clientCreds.getEncoded(),
                    principal,
                    new KerberosPrincipal(clientCreds.getServer().toString()),
                    clientCreds.getSessionKey().getBytes(),
                    clientCreds.getSessionKey().getEType(),
                    clientCreds.getFlags(),
                    clientCreds.getAuthTime(),
                    clientCreds.getStartTime(),
                    clientCreds.getEndTime(),
                    clientCreds.getRenewTill(),
                    clientCreds.getClientAddresses()
                );
            }
            
            // create the KerberosKeys for the Subject
            if (credentialMode == 2 || credentialMode == 0) {
                // Service keys are required in modes 0 and 2; a missing key array is reported as
                // an internal error.
                EncryptionKey[] encryptionKeys = clientCreds.getServiceKeys();
                if (encryptionKeys == null) {
                    ErrorReporter.internalError(decodeString(""));
                }
                
                // One KerberosKey per service key. Example: two service keys produce a two-element
                // array, both for the same principal but with each key's own type and version.
                keys = new KerberosKey[encryptionKeys.length];
                
                for (int i = 0; i < encryptionKeys.length; i++) {
                    
                    // key version number
                    Integer version = encryptionKeys[i].getKeyVersionNumber();
                    
                    // A key without a version number is given version 0.
                    keys[i] = new KerberosKey(
                        principal,
                        encryptionKeys[i].getBytes(),
                        encryptionKeys[i].getEType(),
                        version != null ? version.intValue() : 0  // use 0 if version not available
                    );
                }
            }
        }
        catch (LoginException le) {
            // LoginExceptions pass through unchanged; any other failure while building the objects
            // is reported as a login failure.
            throw(le);
        }
        catch (Exception e) {
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
        }
        
        // remember the user name for the shared state
        if (tryFirstPass)
            userName = principal.getName();

        // Only reached after principal and, as the mode requires, ticket or keys have been built.
        return true;
    }

    
	/**
	 * Adds the acquired credentials to the Subject.
	 *
	 * @return true if this method succeeded, or false if this
	 *	       module should be ignored.
	 * @exception LoginException if the commit fails.
	 */
    public boolean commit() throws LoginException {
        
        // Nothing is added to the Subject unless login succeeded; a failed login leaves the module
        // reset and returns false.
        if (succeeded) {

            // CommitAction receives this module and runs under doPrivileged; the static accessors
            // at the end of this class expose the principal, ticket, keys and subject to code in
            // the same package.
            try {
                // run the private commit as the owner of the Subject
                AccessController.doPrivileged(new CommitAction
                (this));
            }
            catch (PrivilegedActionException pae) {
                // The wrapped cause is unpacked so the LoginException carries the underlying
                // failure's text rather than the wrapper's.
                throw(new LoginException(pae.getException().toString()));
            }
            catch (Exception e) {
                throw(new LoginException(e.toString()));
            }
            
        } else {
            // Destroys anything partially acquired so no credentials linger after an unsuccessful
            // login.
            resetState();   // success was not achieved
            return false;
        }
        
        // Marks that the Subject now holds this module's credentials, which abort and logout rely
        // on.
        committed = true;
        return true;
    }

	/**
	 * <p>This method is called if the overall authentication failed,
	 * so the logon method should be undone.
	 *
	 * @return true always.
	 * @exception LoginException if the abort fails.
	 */
    public boolean abort() throws LoginException {
        
        // After a commit, undoing the login means removing the credentials again through logout;
        // otherwise only the module's own state is cleared. True is returned on both paths.
        if (committed) {
            logout();
            return true;
        }
        
        resetState();
        return true;
    }

	/**
	 * <p> Logout the user. Destroys both the <code>KerberosTicket</code> and
	 * <code>KerberosKey</code>s of the Subject.
	 *
	 * @return the result of removing the credentials from the Subject,
	 *         or true if nothing was committed.
	 * @exception LoginException if the logout fails.
	 */
	public boolean logout() throws LoginException {

        // Defaults to true so that logging out a module that never committed reports success.
        boolean result = true;
        if (committed)
            result = ((Boolean)AccessController.doPrivileged(new LogoutAction(this))).booleanValue();

        // Always runs after the removal, destroying the ticket and keys this module still
        // references.
        resetState();
        return result;
	}
    
    /** Parses the options in the map which are specific to this module. */
    private void parseOptions(Map options) throws LoginException {
        
        // Each boolean option accepts two case-insensitive spellings for true and two for false;
        // any other value is reported through ErrorReporter. The checks run in a fixed order: keys
        // first, then values, then combinations, then the source decision.
        String option;
        
        // verify the options in the map specified within the login configuration
        validateOptionKeys(options);
        
        // debug output
        option = (String)options.get(decodeString(""));
        // The two value pairs select bit 1 or bit 2 of a new BitSet for a fresh Debug, replacing
        // the default one for the rest of this login.
        if (option != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                BitSet options2 = new BitSet();
                options2.set(1);
                debug = new Debug(options2);
            }
            else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                BitSet options2 = new BitSet();
                options2.set(2);
                debug = new Debug(options2);
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});

            debug.out(5, decodeString("") + option);
        }
        
        // user name
        if ((option = (String)options.get(decodeString(""))) != null) {
            // A configured name means promptForCredentials will skip the name prompt.
            userName = option;
            
            debug.out(5, decodeString("") + userName);
        }
        
        // credential mode
        option = (String)options.get(decodeString(""));
        // Three value groups map to modes 2, 1 and 0, with two spellings accepted for mode 0;
        // without the option the default mode 1 (ticket only) from resetState is kept.
        if (option != null) {
            if (option.equalsIgnoreCase(decodeString("")))
                credentialMode = 2;
            else if (option.equalsIgnoreCase(decodeString("")))
                credentialMode = 1;
            else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString("")))
                credentialMode = 0;
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
            
            debug.out(5, decodeString("") + describeCredentialMode(credentialMode));
        } else {
            debug.out(5, decodeString("") + describeCredentialMode(credentialMode) + decodeString(""));
        }

        // keytab URL
        if ((option = (String)options.get(decodeString(""))) != null) {
            // Only stored here; the URL is opened later in validateConfiguration after the
            // combination checks.
            keyTabUrl = option;
            
            debug.out(5, decodeString("") + keyTabUrl);
        }
        
        // useKeyTab
        option = (String)options.get(decodeString(""));
        // The false spellings only log, since resetState already left useKeyTab false.
        if (option != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                useKeyTab = true;
                
                debug.out(5, decodeString(""));
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString(""));
        }

        // ticket cache URL
        if ((option = (String)options.get(decodeString(""))) != null) {
            // Only stored here; validateConfiguration opens it once all combinations are accepted.
            ticketCacheUrl = option;
            
            debug.out(5, decodeString("") + ticketCacheUrl);
        }
        
        // useTicketCache
        option = (String)options.get(decodeString(""));
        // The false spellings only log, since resetState already left useTicketCache false.
        if (option != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                useTicketCache = true;
                
                debug.out(5, decodeString(""));
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString(""));
        }
        
        // forwardable
        kdcOptions = new KDCOptions();
        if ((option = (String)options.get(decodeString(""))) != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                forwardable = true;
                // Bit 1 is the forwardable flag of the Kerberos KDC options sent in the AS
                // request.
                kdcOptions.set(1, true);
                
                debug.out(5, decodeString("") + forwardable);
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString("") + forwardable + decodeString(""));
        }
        
        // proxiable
        if ((option = (String)options.get(decodeString(""))) != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                proxiable = true;
                // Bit 3 is the proxiable flag of the Kerberos KDC options sent in the AS request.
                kdcOptions.set(3, true);
                
                debug.out(5, decodeString("") + proxiable);
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString("") + proxiable + decodeString(""));
        }
        
        // noAddresses
        if ((option = (String)options.get(decodeString(""))) != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                // When set, AS requests are sent with a null address list instead of the local
                // host addresses.
                noAddresses = true;
                
                debug.out(5, decodeString("") + noAddresses);
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString("") + noAddresses + decodeString(""));
        }
        
        // tryFirstPass option 
        if ((option = (String)options.get(decodeString(""))) != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                // Enables the shared-state password, the single retry, and publishing the name and
                // password after success.
                tryFirstPass = true;
                
                debug.out(5, decodeString("") + tryFirstPass);
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString("") + tryFirstPass + decodeString(""));
        }
        
        // storePassword option 
        if ((option = (String)options.get(decodeString(""))) != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                // Enables reading a password from the shared state; validateConfiguration rejects
                // it together with any keytab or cache source.
                storePassword = true;
                
                debug.out(5, decodeString("") + storePassword);
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString("") + storePassword + decodeString(""));
        }
        
        // displayPrompts option 
        if ((option = (String)options.get(decodeString(""))) != null) {
            if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                // Turns on the informational message sent before prompting.
                displayPrompts = true;
                
                debug.out(5, decodeString("") + displayPrompts);
            } else if (option.equalsIgnoreCase(decodeString("")) || option.equalsIgnoreCase(decodeString(""))) {
                debug.out(5, decodeString(""));
            }
            else
                ErrorReporter.loginError(decodeString(""), new String[]{});
        } else {
            debug.out(5, decodeString("") + displayPrompts + decodeString(""));
        }
        
        // check for bad option combinations
        validateConfiguration();
        
        // determine if we should attempt to acquire a TGT from the KDC
        usePasswordAuth = shouldAcquireTicket();
        debug.out(5, decodeString("") + (usePasswordAuth ? decodeString("") : decodeString("")));
    }
    
    /**
     * Every configured key must be registered in knownOptions; a key that is not a String or is
     * not registered is reported through ErrorReporter, so a misspelled option fails the login
     * instead of being silently ignored.
     */
    private void validateOptionKeys(Map options) throws LoginException {

        String key = null;
        
        // verify each of the option keys in the config file
        Set keySet = options.keySet();
        
        if (keySet == null)  // the configuration file contains no options
            return;
            
        Iterator iterator = keySet.iterator();
        
        while (iterator.hasNext()) {
            
            try {
                key = (String) iterator.next();
            }
            catch (Exception ex) {
                ErrorReporter.loginError(decodeString(""), new String[]{});
            }
            
            // Values in knownOptions are all null, so membership is tested with containsKey rather
            // than get.
            if (!knownOptions.containsKey(key)) {
                // the option is unknown to this loginModule
                ErrorReporter.loginError(decodeString(""), new String[]{});
            }
        }
    }    
    
    /** Resets the state of this object to the state originally provided in initialize. */
    private void resetState() {

        // reset these object references to their initialized values

        clearPassword();

        // Each key is destroyed before being dropped; if one destroy throws, the rest of the loop
        // is skipped but the array reference is still cleared.
        if (keys != null) {
            try {
                for (int i = 0; i < keys.length; i++) {
                    keys[i].destroy();
                    keys[i] = null;
                }
            }
            catch (Exception ex) {
                // KerberosKey.destroy()
            }
            keys = null;
        }

        // A failure from destroy is ignored so the reference is always cleared.
        if (ticket != null) {
            // Destroy now and null out the object regardless.
            try {
                ticket.destroy();
            }
            catch (Exception ex) {
                // KerberosTicket.destroy()
            }
            ticket = null;
        }

        // null out those objects that might have contained sensitive credentials
        if (callbacks != null) {
            // Blanks the slots before dropping the array so the callbacks cannot be reached
            // through it.
            Arrays.fill(callbacks, null);
            callbacks = null;
        }

        principal = null;
        
        // reset module options
        credentialMode = 1;
        userName = null;
        kdcOptions = null;
        keyTabUrl = null;
        ticketCacheUrl = null;
        useTicketCache = false;
        useKeyTab = false;
        noAddresses = false;
        usePasswordAuth = true;
        // Only the stream references are dropped here; parseOptions opens new ones from the URLs
        // on the next login.
        ticketCacheStream = keyTabStream = null;
    }

    /**
    * Determine if a TGT from the KDC should be acquired
    */
    private boolean shouldAcquireTicket() throws LoginException {
        
        // Returns true only when no alternative source is configured for the mode. Modes 0 and 2
        // look at the ticket cache options and mode 1 at the keytab options. Example: mode 1 with
        // useKeyTab set returns false, so authenticate uses getTicketFromCache; mode 2 with
        // useTicketCache set returns false, so it uses getServiceCredsFromKeyTab.
        switch (credentialMode) {
            case 2:
                if (ticketCacheUrl == null)
                    return !useTicketCache;
                return false;
            case 1:
                if (keyTabUrl == null)
                    return !useKeyTab;
                return false;
            case 0:
                if (ticketCacheUrl == null)
                    return !useTicketCache;
                return false;
            default:
                // Unknown modes are reported and treated as not using password authentication.
                ErrorReporter.loginError(decodeString(""), new Integer[]{});
                return false;
        }
    }
    
    /**
    * Validate unsupported option combinations
    */
    private void validateConfiguration() throws LoginException {
        
        String option;
        
        // Outside mode 0 the keytab options may not be combined with either ticket cache option;
        // each violated rule below is reported through ErrorReporter with its own message.
        if (credentialMode != 0 && (keyTabUrl != null || useKeyTab)) {
            if (ticketCacheUrl != null) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
            else if (useTicketCache) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
        }
        
        // Mode 1 rejects the ticket cache options and mode 2 rejects the keytab options.
        if (credentialMode == 1) {
            if (ticketCacheUrl != null || useTicketCache) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
        }
        else if (credentialMode == 2) {
            if (keyTabUrl != null) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
            else if (useKeyTab) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
        }
        
        // a URL and the matching default flag must not be used together
        if (keyTabUrl != null && useKeyTab) {
            option = decodeString("");
            ErrorReporter.loginFailure(option);
        }
        if (ticketCacheUrl != null && useTicketCache) {
            option = decodeString("");
            ErrorReporter.loginFailure(option);
        }

        // forwardable and proxiable tickets
        if (forwardable || proxiable) {
            if (keyTabUrl != null) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
            else if (useKeyTab) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
            if (credentialMode == 2)
                ErrorReporter.loginError(decodeString(""), new String[]{});
        }

        // tickets without addresses
        if (noAddresses) {
            // noAddresses applies only to AS requests, so it is rejected in mode 2 and together
            // with keytab options.
            if (credentialMode == 2) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
            if (keyTabUrl != null) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
            else if (useKeyTab) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
        }

        // storing the password in the shared state
        if (storePassword) {
            // Storing a password only makes sense when the password comes from a prompt, so any
            // keytab or cache source is rejected.
            if (keyTabUrl != null) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            } else if (ticketCacheUrl != null) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            } else if (useKeyTab) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            } else if (useTicketCache) {
                option = decodeString("");
                ErrorReporter.loginFailure(option);
            }
        }
    
        // prepare the streams used to read the keyTab and ticketCache files:

        if (keyTabUrl != null) {
            // URL.openStream connects when it is called, so an unreachable keytab fails the login
            // here; malformed and unreadable URLs get separate messages.
            try {
                keyTabStream = (new URL(keyTabUrl)).openStream();
            }
            catch (MalformedURLException mue) {
                ErrorReporter.loginError(decodeString(""), new String[]{});
            }
            catch (IOException ioe) {
                ErrorReporter.loginError(decodeString(""), new String[]{});
            }
        }

        // With no cache URL there is nothing left to open.
        if (ticketCacheUrl == null)
            return;

        try {
            // Opened the same way as the keytab stream, with separate messages for a malformed and
            // an unreadable URL.
            ticketCacheStream = (new URL(ticketCacheUrl)).openStream();
        }
        catch (MalformedURLException mue) {
            ErrorReporter.loginError(decodeString(""), new String[]{});
        }
        catch (IOException ioe) {
            ErrorReporter.loginError(decodeString(""), new String[]{});
        }
    }

    /**
    * Request a TGT from the KDC for the specified user name and password.
    */
    private Credentials requestKdcTicket() throws LoginException, FailedLoginException {

        // Fills clientPrincipalName and password, prompting through the callback handler for
        // whichever is missing.
        promptForCredentials();
        
        Credentials clientCreds = null;
        
        try {
            debug.out(5, decodeString("") + clientPrincipalName);
            // The realm of the client principal names the KDC realm; a principal without one fails
            // with a LoginException that includes the name.
            String realmName = clientPrincipalName.getRealmString();
            if (realmName == null)
                throw(new LoginException(decodeString("") + clientPrincipalName));
            
            // prepare for the KDC exchange
            PrincipalName servicePrincipal = new PrincipalName(decodeString("") + realmName);
            
            char[] pwdChars = password;

            // request a TGT from the KDC
            StringBuffer passwordString = new StringBuffer();
            passwordString.append(pwdChars);
            // An address-less request sends null instead of the local host addresses.
            HostAddresses addresses = noAddresses ? null : HostAddresses.getLocalAddresses();
            KrbAsReq request = new KrbAsReq(passwordString,
                kdcOptions, clientPrincipalName, servicePrincipal, null, null, null, null, addresses, null);
            request.setRealm(realmName);
            // The same password is passed again so the reply can be decrypted.
            KrbAsRep reply = request.getReply(passwordString);
                
            clientCreds = reply.getCreds();
        }
        catch (KrbException ke) {
            // Stack traces are printed only while debug output is on; the failure itself is
            // reported through ErrorReporter either way.
            if (debug.on(5)) {
                // print the stack trace
                ke.printStackTrace();
            }
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
        }
        catch (Exception e) {
            if (debug.on(5)) {
                // print the stack trace
                e.printStackTrace();
            }
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
        }
                
        // Reached after the exchange ends or its failure has been reported.
        debug.out(5, decodeString(""));

        return clientCreds;
    }
    
    /**
    * Request a ticket from the KDC using the service keys of the given credentials.
    */
    private Credentials requestServiceTicket(Credentials clientCreds) throws LoginException, FailedLoginException {

        try {
            // The client name of the given service credentials becomes the client of the AS
            // request, so the KDC issues a ticket to the service itself.
            PrincipalName serviceCreds = clientCreds.getClient();
            
            String realmName = serviceCreds.getRealmString();
            if (realmName == null) {
                ErrorReporter.loginFailure(decodeString(""), new String[]{});
            }
            
            // prepare for the KDC exchange
            PrincipalName servicePrincipal = new PrincipalName(decodeString("") + realmName);
            // The realm is set on the target principal explicitly as well as being part of its
            // name.
            servicePrincipal.setRealm(realmName);
            
            debug.out(5, decodeString("") + serviceCreds);
            
            // At least one service key is needed: the first builds the request and every key may
            // be tried on the reply.
            EncryptionKey[] serviceKeys = clientCreds.getServiceKeys();
            
            if (serviceKeys == null | serviceKeys.length == 0)
                ErrorReporter.internalError(decodeString(""));
                
            // determine a list of unique etypes before issuing the request
            Vector serviceEtypes = new Vector(serviceKeys.length);
            
            for (int i = 0; i < serviceKeys.length; i++) {
                
                Integer etype = new Integer(serviceKeys[i].getEType());

                int result = serviceEtypes.indexOf(etype);

                if (result == -1)    // add the unique etype
                    serviceEtypes.add(etype);
            }
            
            // Unboxed into the int array that KrbAsReq takes as its list of requested encryption
            // types.
            Integer[] e = (Integer[]) serviceEtypes.toArray(new Integer[0]);
            int[] etypes = new int[e.length];
            
            for (int i = 0; i < etypes.length; i++)
                etypes[i] = e[i].intValue();
                
            HostAddresses addresses = noAddresses ? null : HostAddresses.getLocalAddresses();
            
            // The request is built with the first service key.
            KrbAsReq request = new KrbAsReq(serviceKeys[0], kdcOptions, serviceCreds, servicePrincipal, null, null, null, etypes, addresses, null);
            request.setRealm(realmName);
                
            // try each service key until a reply can be decrypted
            KrbAsRep reply = null;
            KrbCryptoException cryptoException = null;
            
            // Tries the keys in order until one decrypts the reply. Example: if key 0 throws
            // KrbCryptoException and key 1 succeeds, the loop stops at key 1; only crypto failures
            // move on to the next key, and the last one is remembered.
            for (int i = 0; i < serviceKeys.length; i++) {
                debug.out(5, decodeString("") + EncryptedData.encTypeToString(serviceKeys[i].getEType()));
                try {
                    reply = request.getReply(serviceKeys[i]);
                    break;
                }
                catch (KrbCryptoException ke) {
                    cryptoException = ke;
                }
            }
            
            // With no usable reply, the last decryption failure is rethrown; if none was recorded,
            // an internal error is reported.
            if (reply == null) {
                if (cryptoException != null)
                    throw(cryptoException);
                else
                    ErrorReporter.internalError(decodeString(""));
            }
            
            // The credentials in the decrypted reply are the ticket issued to the service
            // principal.
            Credentials serviceTicket = reply.getCreds();
            
            debug.out(5, decodeString(""));

            return serviceTicket;
        }
        catch (FailedLoginException fle) {
            throw(fle);
        }
        catch (KrbException e) {
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
        }
        catch (Exception e) {
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
        }
        
        return null;
    }

    /**
    * Acquire a TGT from the credential cache, using the specified user name
    */
    private Credentials getTicketFromCache() throws FailedLoginException {

        // userName is optional; without it no principal is passed to the lookup.
        debug.out(5, decodeString("") + userName);
        Credentials clientCreds = null;
        
        try {
            PrincipalName clientPrincipal = null;
            // The name is parsed into a PrincipalName with the default type for the lookup.
            if (userName != null)
                clientPrincipal = new PrincipalName(userName);
                
            // load the credentials from the referenced cache
            if (useKeyTab) {
                // With useKeyTab set, the default cache is searched first (no stream or file
                // given), then the default native credentials.
                clientCreds = Credentials.acquireTGTFromCache(clientPrincipal, (String)null);

                if (clientCreds == null) {
                    // retrieve the tickets from the default native credentials
                    clientCreds = Credentials.getDefaultNativeCreds();

                    // The native credentials are kept only if they belong to the requested
                    // principal; with no principal requested they are accepted as they are.
                    if (clientPrincipal != null) {
                        // obtain the client principal name
                        PrincipalName name = clientCreds.getClient();

                        // A mismatch drops the credentials and logs both names, so authenticate
                        // ends the login with false.
                        if (!name.equals(clientPrincipal)) {
                            // the ticket is not owned by the specified principal

                            clientCreds = null;
                            debug.out(5, decodeString("") + name + decodeString("") +
                                clientPrincipal + decodeString(""));
                        }
                    }
                }
            }
            else {
                // Otherwise the lookup reads from the stream opened in validateConfiguration.
                clientCreds = Credentials.acquireTGTFromCache(clientPrincipal, keyTabStream);
            }
            
            
            // Logs one of three outcomes: found, not found for a named user, or not found with no
            // name given.
            if (debug.on(5)) {
            
                if (clientCreds != null)
                    debug.out(5, decodeString(""));
                else if (userName != null)
                    debug.out(5, decodeString("") + userName);
                else
                    debug.out(5, decodeString(""));
            }

            // May be null; authenticate treats null as an unsuccessful login.
            return clientCreds;
        }
        catch (KrbException e) {
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
        }
        catch (Exception e) {
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
        }

        return null;
    }
    
    /**
    * Acquire service credentials using the specified user name
    */
    private Credentials getServiceCredsFromKeyTab() throws FailedLoginException {

        // Returns the service credentials found for userName, or null; any exception is reported
        // as a login failure.
        debug.out(5, decodeString("") + userName);
        Credentials serviceCreds = null;
        
        try {
            // Without useTicketCache the credentials are read from the stream opened in
            // validateConfiguration; with it, the lookup is given the user name string and a null
            // File.
            if (!useTicketCache) {

                PrincipalName clientPrincipal = null;
                
                if (userName != null) {
                    // Parsed with name type 3, unlike the default type used in getTicketFromCache.
                    clientPrincipal = new PrincipalName(userName, 3);
                    
                    debug.out(5, decodeString("") + clientPrincipal);
                }
                
                serviceCreds = Credentials.getServiceCreds(clientPrincipal, ticketCacheStream);
            } else {

                serviceCreds = Credentials.getServiceCreds(userName, (File)null);
            }
            
            // Logs one of three outcomes: found, not found for a named user, or not found with no
            // name given.
            if (debug.on(5)) {
            
                if (serviceCreds != null)
                    debug.out(5, decodeString(""));
                else if (userName != null)
                    debug.out(5, decodeString("") + userName);
                else
                    debug.out(5, decodeString(""));
            }

            return serviceCreds;
        }
        catch (Exception e) {
            ErrorReporter.loginFailure(decodeString(""), new String[]{});
            return null;
        }
    }

    /**
    * Derive service keys from the password
    */
    private Credentials getTicketFromPassword() throws LoginException {
        
        // Needs clientPrincipalName and password, so the prompt runs first.
        promptForCredentials();
        
        debug.out(5, decodeString("") + clientPrincipalName);
        Credentials clientCreds = null;
        
        try {
            // Asks the configuration for its default encryption types, which decide how many keys
            // are derived.
            int[] etypes = Config.getInstance().defaultEtype(decodeString(""));

            if (etypes == null || etypes.length == 0) {
                // With no configured types, a single key is derived from the password and the
                // principal's salt.
                EncryptionKey serviceKey = new EncryptionKey(String.valueOf(password), clientPrincipalName.getSalt());
                clientCreds = new Credentials(clientPrincipalName, serviceKey);
            } else {
                // one key for each configured etype
                String saltedNT = new String(String.valueOf(password) + clientPrincipalName.getSalt());
                Integer s2kcount = new Integer(1);

                EncryptionKey[] serviceKeys = new EncryptionKey[etypes.length];
                for (int i = 0; i < serviceKeys.length; i++) {
                    serviceKeys[i] = new EncryptionKey(saltedNT, etypes[i], s2kcount);
                }

                // This branch returns directly; only the single-key branch falls through to the
                // final return.
                return new Credentials(clientPrincipalName, serviceKeys);
            }
        }
        catch (Exception e) {
            // Any failure in key derivation is reported through ErrorReporter, and clientCreds
            // stays null if reporting returns.
            ErrorReporter.loginError(decodeString(""), new String[]{});
        }
            
        return clientCreds;
    }
    
    /**
     * Fills clientPrincipalName and, if still missing, password; does nothing when usePasswordAuth
     * is false.
     */
    private void promptForCredentials() throws LoginException {
    
        // obtain the user's principal and password
        if (!usePasswordAuth) {
            debug.out(5, decodeString(""));
            return;
        }
            
        // see if we have been initialized with a callbackHandler
        if (callbackHandler == null)
            throw(new LoginException(decodeString("") +
                (userName == null ? decodeString("") : " ") + decodeString("")));
        
        NameCallback nameCallback = null;
        PasswordCallback passwordCallback = null;
        // A single-slot array is reused for each prompt, so every handle call receives exactly one
        // callback.
        Callback[] callbacks = new Callback[1];
        
        try {
            // A handler that cannot show the informational message only causes a log line;
            // prompting continues.
            if (displayPrompts) {
                try {
                    callbacks[0] = new TextOutputCallback(TextOutputCallback.INFORMATION, decodeString(""));
                    callbackHandler.handle(callbacks);
                } catch (Exception ex) {
                    debug.out(5, decodeString("") + ex);
                }
            }

            // prompt for a username
            if (userName == null) {
                nameCallback = new NameCallback(decodeString(""));
                callbacks[0] = nameCallback;
                callbackHandler.handle(callbacks);
                userName = nameCallback.getName();
            }
            
            // determine the caller's client principal name on the basis of the username
                
            if (userName != null) {
                // Name type 1 is used in mode 1 and type 3 in the other modes.
                int type = (credentialMode == 1) ? 1 : 3;
                clientPrincipalName = new PrincipalName(userName, type);
            }
            else    // could not complete login
                ErrorReporter.loginFailure(decodeString(""));
            
            // the principal name could not be derived
            if (clientPrincipalName == null)
                ErrorReporter.loginFailure(decodeString(""));
            
            // obtain the password
            if (password == null) {
                String principalName = clientPrincipalName.toString();
                
                // long principal names use a different prompt
                String promptKey = principalName.length() > 40 ? decodeString("") : decodeString("");
                
                // The chosen catalog entry is formatted with the principal name to form the prompt
                // text.
                principalName = MessageCatalog.getInstance().getFormattedString(
                    promptKey, new String[]{principalName.toString()});

                // now prompt for a password
                passwordCallback = new PasswordCallback(principalName, false);
                
                callbacks[0] = passwordCallback;
                callbackHandler.handle(callbacks);
                char[] tmpPassword = passwordCallback.getPassword();
                
                // A handler that returns no password is reported as a login failure.
                if (tmpPassword == null)
                    ErrorReporter.loginFailure(decodeString(""));
                
                // Copies the characters because the callback's own array is cleared in the finally
                // block below.
                password = new char[tmpPassword.length];
                System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
            }
        }
        catch (LoginException le) {
            
            // Stack traces only while debug output is on; LoginExceptions are rethrown unchanged
            // and others are wrapped with their toString text.
            if (debug.on(5))
                le.printStackTrace();

            throw (le);
        }
        catch (Exception e) {

            if (debug.on(5))
                e.printStackTrace();

            throw (new LoginException(e.toString()));
        }
        finally {

            // Runs on every exit so the handler's copy of the password is always cleared.
            if (passwordCallback != null)
                passwordCallback.clearPassword();
        }
    }

    /**
     * Indexes 0, 1 and 2 map to fixed catalog entries; any other index yields a formatted message
     * that includes the index.
     */
    private String getLocalizedText(int index) {

        MessageCatalog messageCatalog = MessageCatalog.getInstance();
        
        switch (index) {
            case 0:
                return messageCatalog.getString(decodeString(""));
            case 1:
                return messageCatalog.getString(decodeString(""));
            case 2:
                return messageCatalog.getString(decodeString(""));
        }
        return messageCatalog.getFormattedString(decodeString(""), new Integer[]{new Integer(index)});
    }
    
    /**
     * Produces the mode text for the debug lines in parseOptions; an unknown mode is shown as a
     * prefix followed by its number.
     */
    private String describeCredentialMode(int mode) {
        
        switch (mode) {
            case 0:
                return decodeString("");
            case 1:
                return decodeString("");
            case 2:
                return decodeString("");
            default:
                return decodeString("") + mode;
        }
    }
    
    /**
     * Package-level static accessors expose this module's fields to other classes in the package
     * without making the fields themselves visible.
     */
    static Debug getDebug(Krb5LoginModule module) {
        return module.debug;
    }
    
    static KerberosPrincipal getPrincipal(Krb5LoginModule module) {
        return module.principal;
    }
    
    static KerberosTicket getTicket(Krb5LoginModule module) {
        return module.ticket;
    }
    
    static KerberosKey[] getKeys(Krb5LoginModule module) {
        return module.keys;
    }
    
    static Subject getSubject(Krb5LoginModule module) {
        return module.subject;
    }
    
    static {
        // Registers every accepted option key; only the keys matter since all values are null, and
        // an option read in parseOptions but missing here would be rejected by validateOptionKeys.
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
    }
    /**
     * XORs each character with one of five fixed characters chosen by its position modulo 5; the
     * length is kept, and applying the method twice returns the input.
     */
    private static String decodeString(String string) {
        char[] cArray = string.toCharArray();
        int length = cArray.length;
        for (int i = 0; i < length; i++)
            switch (i % 5) {
                case 0:
                    cArray[i] = (char)(cArray[i] ^ '2');
                    break;
                case 1:
                    cArray[i] = (char)(cArray[i] ^ 'd');
                    break;
                case 2:
                    cArray[i] = (char)(cArray[i] ^ '\022');
                    break;
                case 3:
                    cArray[i] = (char)(cArray[i] ^ '\025');
                    break;
                default:
                    cArray[i] = (char)(cArray[i] ^ '<');
                    break;
            }
        return new String(cArray);
    }
    /**
     * Incremented only by the constructor, and only while KrbException.countInstances is set.
     */
    public static int constructionCount = 0;
}
