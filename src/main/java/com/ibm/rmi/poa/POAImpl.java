/*
 * Implements a portable object adapter that maps object ids to servants and builds object
 * references whose keys carry this adapter's full name. Requests enter through getServant, which
 * counts the call, pushes an InvocationInfo onto the POACurrent thread-local stack and picks a
 * servant from the retention and request-processing policies; returnServant pops that entry and
 * ends the call, and postInvoke hands a located servant back to a ServantLocator. Each instance
 * holds its policies, a POA manager, an optional parent and a table of named children, and the
 * children are created, found and destroyed recursively. destroyCV guards the destroyed and
 * beingDestroyed flags and the count of calls in progress, so destruction waits for calls that
 * have already entered. adapterActivatorCV lets only one thread at a time run the adapter
 * activator, and requestTracker holds deactivation of an oid back until its running requests
 * finish.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * Extends LocalObject, so an instance is used in-process through plain Java calls rather than
 * through a remote reference.
 */
public final class POAImpl
    extends LocalObject
    implements POA
{
    /**
     * Holds the next system-assigned id. It starts at 0, and in the shown code only newId reads or
     * replaces it.
     */
    private Integer sysIdCounter = new Integer(0);
    private final Object sysIdLock = new Object();

    private String      name;
    /**
     * Calls go through manager.enter and manager.exit as part of this POA's own enter and exit.
     * The manager may be shared with other POAs: create_POA passes it on to a child unless the
     * caller supplies none.
     */
    private POAManagerImpl manager;
    /**
     * Null only for the POA built by createRootPOA. fullName, enter and internalDestroy all test
     * for it.
     */
    private POAImpl        parent;
    /**
     * Consulted only by find_POA, and only when the named child is missing and activation was
     * requested.
     */
    private AdapterActivator   activator;
    /**
     * Holds a ServantActivator under RETAIN or a ServantLocator under NON_RETAIN.
     * set_servant_manager enforces this and lets the manager be set only once.
     */
    private ServantManager     servantManager;
    private Servant            defaultServant;
    private Policies           policies;
    /**
     * Maps oid to servant. It exists only when the policies retain servants and is set to null by
     * internalDestroy, so code that uses it must already have checked retention or destruction.
     */
    private ActiveObjectMap    activeObjectMap;

    /**
     * Maps each child's name to its POAImpl. Hashtable makes each single get and put atomic, but
     * iteration is done inside synchronized(children).
     */
    private Hashtable children;
    /**
     * Built lazily by fullName() from the ancestors' names and kept afterwards.
     */
    private byte[] fullName = null;
    /**
     * Built lazily by id(); its layout depends on whether the subcontract is transient.
     */
    private byte[] id       = null;
    /**
     * Counts calls between enter and exit. It changes only under destroyCV, and internalDestroy
     * waits until it is zero.
     */
    private int nInvocations = 0;

    /**
     * Monitor and wait set for isCallingAdapterActivator. find_POA waits on it, and so does a
     * child's enter while its parent is creating children.
     */
    private Object adapterActivatorCV = new Object();
    private boolean isCallingAdapterActivator;
    /**
     * Guards destroyed, beingDestroyed and nInvocations, and is the object every destruction
     * waiter sleeps on.
     */
    private Object destroyCV   = new Object();
    private boolean destroyed      = false;
    /**
     * True from the moment destroy claims the POA until internalDestroy finishes. The two flags
     * are then swapped together under destroyCV.
     */
    private boolean beingDestroyed = false;

    private ORB    orb;
    private POACurrent poaCurrent;

    /**
     * Lets only one incarnate or etherealize call to the servant activator run at a time.
     */
    private Object  servantManagerCV = new Object();
    /**
     * Cache from oid to the ObjectImpl stub handed out, so repeated references for one oid return
     * the same object. It is created in single-id mode.
     */
    private ActiveObjectMap objRefs;
    /**
     * Chosen in initialize from the lifespan policy. It makes reference delegates and decides
     * whether id() adds the server id.
     */
    private GenericPOAServerSC subcontract;
    /**
     * Per-oid bookkeeping that lets deactivation and etherealization wait until the requests
     * running on that oid have ended.
     */
    private RequestTracker     requestTracker = new RequestTracker();

    // Called by createRootPOA and create_POA
    private POAImpl(String name, POAManagerImpl manager, Policies policies,
                    POAImpl parent, ORB orb) {
        this.name     = name;
        this.manager  = manager;
        this.policies = policies;
        this.parent   = parent;
        this.orb      = orb;

        // Runs last because initialize reads policies, manager and orb, and registers this object
        // with the manager.
        initialize();
    }

    // Creates the RootPOA together with its own POAManager.
    public static POAImpl createRootPOA( ORB orbInstance )
                                        throws InvalidPolicy
    {
        // Sets up the ORB's policy factory before any policy object or POA is created for it.
        PolicyFactoryImpl.initialize( orbInstance );

        POAManagerImpl manager = new POAManagerImpl( orbInstance );

        // By default, the Root POA uses the Implicit Activation Policy.
        Policy[] policies = new Policy [1];
        // Only implicit activation is given explicitly. Every other policy takes whatever default
        // Policies applies when it is missing from the array.
        policies[0] =
            new ImplicitActivationPolicyImpl(
                ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION);

        Policies polCol = new Policies(policies, orbInstance);

        // A null parent gives the root an empty fullName. The name "RootPOA" therefore never
        // appears in object keys.
        return new POAImpl("RootPOA", manager, polCol, null, orbInstance );
    }

    // Returns this POA's policy of the given type.
    public Policy getPolicy(int type) {
        return policies.getPolicy(type);
    }

    /**
     * Returns false both when the policies do not retain servants (the map was never made) and
     * after destroy has cleared the map.
     */
    protected synchronized boolean hasServantInMap( Servant s )
    {
        if( activeObjectMap != null ) {
            return activeObjectMap.contains( s );
        } else {
            return false;
        }
    }

    private void initialize() {

        // A failure here is only logged, so poaCurrent stays null. Every later use of the thread
        // stack, the preinvoke flag or the current servant depends on it.
        try {
            poaCurrent =(POACurrent)
                orb.resolve_initial_references("POACurrent");

        } catch( Exception exc ) {
            ORBRas.orbTrcLogger.exception( 4104L, this, "initialize:176", exc );
        }

        // With multiple ids allowed, one servant may be stored under several oids; hasMultipleIDs
        // later reports that sharing.
        if (policies.retainServants())
            activeObjectMap = new ActiveObjectMap(policies.isMultipleIds());

        // Object references are cached one per oid whatever the retention policy.
        objRefs    = new ActiveObjectMap(false);
        children   = new Hashtable ();
        // Pairs with manager.removePOA in internalDestroy.
        manager.addPOA(this);

        // A transient POA takes server subcontract 2 and a persistent one takes 3. id() later asks
        // this subcontract whether it is transient.
        if( !policies.isPersistent() ) {
            subcontract = (GenericPOAServerSC)orb
                .getSubcontractRegistry()
                .getServerSubcontract( 2 );

        } else {
            subcontract = (GenericPOAServerSC)orb
                .getSubcontractRegistry()
                .getServerSubcontract( 3 );
        }
    }

    /**
     * Not synchronized itself. The public overload holds this POA's monitor around it, which keeps
     * the duplicate-name check and the put into children from interleaving.
     */
    final POA create_POA (String name,
                          POAManagerImpl manager,
                          Policies policies)
        throws AdapterAlreadyExists,
               InvalidPolicy
    {
        // A POA that is being destroyed or has been destroyed cannot gain children, so
        // internalDestroy's snapshot of children stays complete.
        if ((beingDestroyed) ||
            (destroyed))
            throw new org.omg.CORBA.BAD_INV_ORDER (1330446353,
                                          CompletionStatus.COMPLETED_NO);

        // Names are unique only among the children of one parent.
        POA child = (POA) children.get (name);
        if (child != null)
            throw new AdapterAlreadyExists ();

        // With no manager given, the child gets a POAManagerImpl of its own on this POA's ORB.
        if (manager == null) {
            manager = new POAManagerImpl (orb);

            // Check for same ORB between POA and POAManager
        } else {
            if (manager.getORB() != orb) {
                throw new org.omg.CORBA.BAD_PARAM("The POAManager is associated with a different ORB than this POA",
                                                  1229124140, CompletionStatus.COMPLETED_NO);
            }
        }

        // The constructor registers the child with its manager before it is published in children.
        POAImpl poa = new POAImpl( name, manager, policies, this, orb );
        children.put (name, poa);
        return poa;
    }

    /**
     * Pops the InvocationInfo pushed by getServant for the current thread. An empty stack is
     * traced and otherwise ignored.
     */
    private synchronized void removeThreadInfo(byte[] id)
    {
        try {
            ((Stack)(poaCurrent.getThreadLocal().get())).pop();
        } catch (EmptyStackException e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace
                    (4112L, this,
                     "removeThreadInfo:235", e.toString());
            }
        }
    }

    /**
     * Waits while the parent runs its adapter activator, then waits out a destruction that is in
     * progress, and throws POADestroyed if the POA is gone. Otherwise it counts the call and
     * passes through the manager. Each successful enter must be matched by exactly one exit.
     */
    private void enter () throws POADestroyed {

        if (parent != null) {
            // This unsynchronized read only skips the lock in the usual case; the loop below
            // checks the flag again under the monitor.
            if (parent.isCallingAdapterActivator) {
                synchronized (parent.adapterActivatorCV) {
                    while (parent.isCallingAdapterActivator)
                        try {
                            parent.adapterActivatorCV.wait ();
                        } catch (InterruptedException ex) {}
                }
            }
        }

        synchronized (destroyCV) {
            if (beingDestroyed) {
                while (!destroyed)
                    try {
                        destroyCV.wait ();
                    } catch (InterruptedException ex) {}
            }

            if (destroyed)
                throw new POADestroyed ();

            // The count rises under the same lock that internalDestroy waits on, so once destroyed
            // is set no new call can be counted.
            nInvocations++;
        }

        // The manager may block or reject the call according to its own state. That happens after
        // the call has been counted here.
        manager.enter ();
    }

    /**
     * Must pair with a successful enter. The decrement runs under destroyCV, as does the
     * increment in enter.
     */
    private void exit () {

        synchronized(destroyCV) {
            // internalDestroy sleeps on destroyCV until this count reaches zero.
            nInvocations--;
            // wake a pending destruction once the last invocation has left
            if (beingDestroyed && (nInvocations==0)) {
                destroyCV.notifyAll();
            }
        }

        manager.exit ();
    }

    /**
     * Marks in POACurrent that a ServantLocator preinvoke ran, so that postInvoke knows whether to
     * call postinvoke. A missing context becomes OBJ_ADAPTER.
     */
    private void preInvokeCalled()
    {
        try {
            poaCurrent.setPreInvokeCalled();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "preInvokeCalled:292", ex);

            throw new OBJ_ADAPTER("No Context for PreInvoke");
        }
    }

    /**
     * Reads the flag set by preInvokeCalled for the current invocation context.
     */
    private boolean preInvokeHasBeenCalled()
    {
        try {
            return poaCurrent.preInvokeHasBeenCalled();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "preInvokeHasBeenCalled:307", ex);
            throw new OBJ_ADAPTER("No Context for Checking PreInvoke");
        }
    }

    /**
     * Clears the flag after postinvoke, so a later call in the same context does not invoke
     * postinvoke twice.
     */
    private void postInvokeCalled()
    {
        try {
            poaCurrent.unSetPreInvokeCalled();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "postInvokeCalled:322", ex);

            throw new OBJ_ADAPTER("No Context for PostInvoke");
        }
    }

    /**
     * Checks whether a servant could be found without calling enter, a servant manager or the
     * tracker. Under RETAIN with the active map only, the oid must be in the map; otherwise it is
     * enough that the servant manager or default servant the policy selects is set.
     */
    public boolean canGetServant(byte[] oid)
    {
        if (policies.retainServants() && policies.useActiveMapOnly()) {
            return activeObjectMap.containsKey(oid);
        } else if (policies.useServantManager()) {
            return servantManager != null;
        } else if (policies.useDefaultServant()) {
            return defaultServant != null;
        } else {
            return false;
        }
    }

    /**
     * Dispatch entry point. Its steps run in order: enter (which may throw POADestroyed),
     * beginRequest under RETAIN so that deactivation waits, push of the InvocationInfo, servant
     * lookup, and recording of the servant and reference in POACurrent. The caller must follow it
     * with returnServant.
     */
    public Servant getServant (byte[] oid, CookieHolder cookieHolder, String operation)
        throws ForwardRequest,
               POADestroyed
    {
        enter();

        // beginRequest is paired with endRequest in returnServant; waitForRequests in the
        // deactivation paths waits on this pair.
        if (policies.retainServants())
            requestTracker.beginRequest(oid);

        ((Stack) poaCurrent.getThreadLocal().get()).push( new InvocationInfo(this, oid) );

        // The servant manager's ForwardRequest passes straight out of here to the caller.
        Servant servant = internalGetServant (oid, cookieHolder, operation);

        try {
            poaCurrent.set_servant(servant);
            // createReference caches by oid, so every request for one oid reports the same
            // reference object.
            org.omg.CORBA.Object ref = createReference(servant, oid);
            poaCurrent.set_reference(ref);
        } catch (NoContext e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getServant:366", e);
        }

        return servant;
    }

    /**
     * Undoes getServant in reverse: it pops the thread entry, runs exit (which may wake a waiting
     * destroy) and, under RETAIN, ends the request so that a pending deactivation of the oid can
     * go on.
     */
    public void returnServant (byte[] oid)
    {
        removeThreadInfo(oid);
        exit ();

        if (policies.retainServants())
            requestTracker.endRequest(oid);
    }

    /**
     * Picks one of five branches from the retention and request-processing policies. Under RETAIN
     * with a servant manager and an oid not yet in the map, the activator is asked once while
     * holding servantManagerCV, and activate stores the result, so the next request for that oid
     * is answered by the lookup without a lock.
     */
    private Servant internalGetServant (byte[] oid, CookieHolder cookieHolder, String operation)
        throws ForwardRequest,
               POADestroyed
    {
        Servant servant = null;
        if (policies.retainServants() && policies.useActiveMapOnly()) {
            /* RETAIN + ACTIVE OBJECT MAP ONLY */
            servant = (Servant) activeObjectMap.get (oid);
            if (servant != null)
                return servant;
            else
                throw new org.omg.CORBA.OBJECT_NOT_EXIST
                    (1330446338,
                     CompletionStatus.COMPLETED_NO) ;

        } else if (policies.retainServants() && policies.useServantManager()){
            /* RETAIN + SERVANT MANAGER */

            // first do an unsynchronized lookup

            servant = (Servant) activeObjectMap.get (oid);
            // A hit here skips the lock entirely. The check is repeated under servantManagerCV
            // because another thread may incarnate the same oid in between.
            if (servant != null)
                return servant;

            if (servantManager == null)
                throw new OBJ_ADAPTER (1330446340,
                                       CompletionStatus.COMPLETED_NO);

            // lock on the servant manager in order to call it
            synchronized (servantManagerCV) {

                // first do a synchronized lookup

                servant = (Servant) activeObjectMap.get (oid);
                if (servant != null)
                    return servant;
                else {
                    // The cast holds because set_servant_manager accepts only a ServantActivator
                    // while servants are retained.
                    ServantActivator sm = (ServantActivator) servantManager;
                    // Application code that runs while servantManagerCV is held, so it also
                    // excludes etherealize_object for as long as it runs.
                    servant = sm.incarnate (oid, this);
                    if (servant == null)
                        throw new OBJ_ADAPTER
                            ("Null servant returned by servant manager (1)",
                             1330446343,
                             CompletionStatus.COMPLETED_NO);

                    // Need to ensure that the servant is not already active in
                    // the case of UNIQUE_ID policy and servant manager
                    if (policies.isUniqueIds()) {
                        // Under UNIQUE_ID a servant may serve only one oid, so an activator that
                        // returns a servant already in the map is refused.
                        if (activeObjectMap.contains(servant))
                            throw new OBJ_ADAPTER
                                ("Servant returned by servant manager is active",
                                 1229126569,
                                 CompletionStatus.COMPLETED_NO);
                    }
                    // Storing the servant makes it retained; later lookups find it without calling
                    // the activator again.
                    activate(oid, servant);
                }
                return servant;
            }

        } else if (policies.retainServants() && policies.useDefaultServant()) {
            /* RETAIN + DEFAULT SERVANT */

            servant = (Servant) activeObjectMap.get (oid);
            if (servant != null)
                return servant;

            // The default servant is returned without being put into the map, so id_to_servant for
            // this oid falls back to it rather than to a map entry.
            if (defaultServant != null) {
                    return defaultServant;
            } else {
                throw new OBJ_ADAPTER ("Null servant returned by servant manager (2)",
                                       1330446343,
                                       CompletionStatus.COMPLETED_NO);
            }

        } else if (!policies.retainServants() && policies.useServantManager()) {
            /* NON_RETAIN + SERVANT MANAGER */

            if (servantManager != null) {
                // The cast holds because set_servant_manager accepts only a ServantLocator under
                // NON_RETAIN.
                ServantLocator sl = (ServantLocator) servantManager;
                // preinvoke may fill cookieHolder; postInvoke later hands cookie.value back to
                // postinvoke.
                servant = sl.preinvoke (oid, this, operation, cookieHolder);
                // The flag is set only after preinvoke has returned normally. If preinvoke throws,
                // postInvoke sees no flag and skips postinvoke.
                preInvokeCalled();

                if (servant == null)
                    throw new OBJ_ADAPTER ("Null servant returned by servant manager (3)",
                                           1330446343,
                                           CompletionStatus.COMPLETED_NO);
            } else {
                throw new OBJ_ADAPTER (1330446340,
                                       CompletionStatus.COMPLETED_NO);
            }
            // give the located servant a POA delegate, as activate() does
            // for retained servants
            setDelegate( servant, oid );
            return servant;
            
        } else {
            /* NON_RETAIN + DEFAULT SERVANT */

            if (defaultServant != null) {
                // Reached under NON_RETAIN with any request-processing value other than a servant
                // manager, and under RETAIN with none of the three cases above.
                return defaultServant;
            } else {
                throw new OBJ_ADAPTER ("Null servant returned by servant manager (4)",
                                       1330446343,
                                       CompletionStatus.COMPLETED_NO);
            }
        }
    }

    void postInvoke (final Servant servant,
                     final byte[] oid,
                     final CookieHolder cookie,
                     final String operation)
    {
        // Acts only under NON_RETAIN with a servant manager, and only if this invocation's
        // preinvoke completed.
        if ((!policies.retainServants())
            && policies.useServantManager()
            && preInvokeHasBeenCalled())
        {
            if (servantManager == null)
                return;

            if (!(servantManager instanceof ServantLocator))
                return;

            final ServantLocator sl = (ServantLocator) servantManager;
            // Gets the same oid, operation and cookie value that preinvoke received or produced
            // for this request.
            sl.postinvoke (oid, this, operation, cookie.value, servant);

            // Clearing the flag last means a failing postinvoke leaves it set in POACurrent.
            postInvokeCalled();
        }
    }

    // Etherealizes all activated objects through the servant activator.
    void etherealizeAll() {
        // The normal form refuses to remove anything once destruction has started.
        etherealizeAll( false );
    }

    // The backdoor flag etherealizes even while the POA is being destroyed.
    void etherealizeAll( boolean backdoor) {

        // There is nothing to etherealize unless servants are retained and a servant manager is
        // installed.
        if ((!policies.retainServants())
            || (!policies.useServantManager())
            || (servantManager == null))
            return;

        // The keys are read from the live map while etherealize removes entries from it.
        Enumeration keys = activeObjectMap.keys();
        while (keys.hasMoreElements()) {
            byte[] oid = (byte[]) keys.nextElement();

            // Each oid goes through the same per-oid claim, wait and removal that
            // deactivate_object's thread uses.
            etherealize(oid, backdoor);
        }
    }

    // RETAIN + SERVANT_ACTIVATOR mode only.
    void etherealize( byte[] oid, boolean backdoor ) {
        // Claims the oid, waits for its requests to end, removes it from both maps, calls the
        // activator and purges the stub. The finally block releases the claim even when an earlier
        // step returns or throws.
        try {
            // skip an oid that is already being deactivated
            synchronized( requestTracker ) {
                // Claiming the oid under requestTracker's monitor means that at most one path per
                // oid goes on to remove and etherealize the servant.
                if (requestTracker.inDeactivation( oid ))
                    return;
                else 
                    requestTracker.beginDeactivation( oid );
            }

            // Wait here for any requests to complete.
            requestTracker.waitForRequests( oid );

            Servant servant =  null;
            boolean multipleIDs = false;
            // Removal is skipped once destruction has begun, unless this is the backdoor call made
            // by internalDestroy, which runs with beingDestroyed already true.
            synchronized (destroyCV) {
                if( backdoor || (!(destroyed || beingDestroyed)) ) { 
                    objRefs.remove( oid );
                    servant = (Servant) activeObjectMap.remove (oid);
                    // Computed after removal, so it tells whether the servant still serves other
                    // oids. For example, a servant under oids A and B gives true when A is
                    // removed, because B remains.
                    multipleIDs = activeObjectMap.hasMultipleIDs( servant );
                } else {
                    return;
                }
            }

            // runs application code, so it is called outside the lock
            etherealize_object( oid, servant, true, multipleIDs );

            // The stub tied to the servant is purged only when no other oid still uses it.
            if( (servant != null) && (!multipleIDs) ) {
                com.ibm.rmi.util.Utility.purgeStubForTie( servant );
            }
        } finally {
            // endDeactivation lets activate_object_with_id, which waits on the same oid, go ahead.
            requestTracker.endDeactivation( oid );
        }
    }

    /***************************************************************************
     *************************** Interface POAOperations ****************************
     **************************************************************************/

    public synchronized POA create_POA (String name,
                                        POAManager manager,
                                        Policy[] policies)
        throws AdapterAlreadyExists,
               InvalidPolicy
    {
        // Building Policies from the array may throw InvalidPolicy. A null manager stays null
        // through the cast, so the child gets a new manager.
        return create_POA (name, (POAManagerImpl) manager, new Policies(policies, orb));
    }


    /**
     * Called directly by application code, so it does not pass through the manager.
     */
    public POA find_POA (String name, boolean activate)
        throws AdapterNonExistent
    {
        return find_POA (name, activate, false);
    }

    /**
     * Looks the child up, and if it is missing and activation is allowed, runs the adapter
     * activator one thread at a time and then looks the child up again. A true return from the
     * activator without the child being present still gives AdapterNonExistent.
     */
    protected POA find_POA (String name, boolean activate, boolean inPOAEnter)
        throws AdapterNonExistent
    {
        // Check the current list of children POAs
        POA child = (POA) children.get (name);

        // A hit needs no lock beyond the Hashtable's own.
        if (child != null) {
            return child;
        }

        // Do a sanity check on the adapter activator
        if (activate == false || activator == null)
            throw new AdapterNonExistent();

        // Pass through the POA manager, blocking while it holds requests
        if( inPOAEnter ) {
            try {
                manager.enter();
            } finally {
                manager.exit();
            }
        }

        // Lock on the adapterActivatorLock in order to call the adapter
        // activator
        synchronized (adapterActivatorCV) {

            // Wait for other threads that may be calling the adapter activator
            while (isCallingAdapterActivator) {
                try { adapterActivatorCV.wait(); } catch (InterruptedException ex) {}
            }

            // Now that we have our turn, the child may have been created, so
            // check again before calling the activator
            child = (POA) children.get (name);

            // Another thread may have created this child while the current one waited for the
            // activator.
            if (child != null) {
                return child;
            }

            // Call the adapter activator
            isCallingAdapterActivator = true;
        }

        // Check for pending destruction
        synchronized (destroyCV) {
            // The flag is released and its waiters woken before throwing, otherwise they, and the
            // children's enter, would keep waiting on a flag nobody clears.
            if (beingDestroyed || destroyed) {
                synchronized (adapterActivatorCV) {
                    isCallingAdapterActivator = false;
                    adapterActivatorCV.notifyAll();
                }
                throw new TRANSIENT( 1330446340, 
                                     CompletionStatus.COMPLETED_NO );
            } 
        }

        // Call the applicaton's adapter activator.
        boolean success = false;
        try {
            // By the PortableServer model the activator creates the child itself through
            // create_POA on this POA, which is why children is read again below.
            success = activator.unknown_adapter (this, name);
        } catch (SystemException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "find_POA:574", ex);
            // System exceptions from the activator come back as OBJ_ADAPTER carrying the original
            // exception's text.
            throw new OBJ_ADAPTER (ex.toString(),
                                   1330446337,
                                   CompletionStatus.COMPLETED_NO);
        } finally {
            // Reset isCallingAdapterActivator and allow other threads to call
            // the adapter activator (if any are waiting).
            synchronized (adapterActivatorCV) {
                isCallingAdapterActivator = false;
                adapterActivatorCV.notifyAll();
            }
        }

        // A false return from the activator means the child is not provided.
        if (success == false)
            throw new AdapterNonExistent ();

        // check the children POAs again in case the child just got created
        child = (POA) children.get (name);
        if (child != null)
            return child;

        // Throw AdapterNonExistent() if the activator return true, but
        // we still don't have a child with that name
        throw new AdapterNonExistent ();
    }

    /**
     * Claims destruction under destroyCV. A second caller either returns at once or, when waiting,
     * sleeps until the first caller finishes. The work runs on the caller's thread when waiting
     * and on a new thread otherwise.
     */
    public void destroy (boolean etherealizeObjects,
                         boolean waitForCompletion)
    {
        // Waiting from inside an invocation would mean waiting on a count that includes the
        // current call, so this case is refused first.
        if (waitForCompletion && manager.isInInvocationContext()) {
            throw new org.omg.CORBA.BAD_INV_ORDER(1330446339,
                                          CompletionStatus.COMPLETED_NO);
        }

        synchronized (destroyCV) {
            // Only one caller ever reaches internalDestroy; later ones do not start a second
            // destruction.
            if (beingDestroyed) {
                if (!waitForCompletion)
                    return;

                while (!destroyed)
                    try {
                        destroyCV.wait ();
                    } catch (InterruptedException ex) {}
            }

            // Covers both a POA destroyed earlier and one whose destruction just finished while
            // this caller waited.
            if (destroyed)
                return;
            
            // mark the POA as being destroyed
            beingDestroyed = true;
        }

        // destroy inline, or in a separate thread when not waiting
        if (waitForCompletion) {
            internalDestroy (etherealizeObjects);
        } else {
            // Without waiting, the caller returns before children are destroyed or objects
            // etherealized.
            Thread destroyThread = new Thread () {
                public void run () {
                    internalDestroy (etherealizeObjects);
                }
            };

            destroyThread.start ();
        }

    }

    /**
     * Destroys the children depth-first, etherealizes if asked, clears the maps, unregisters from
     * the manager and the parent, then waits for calls in progress before setting destroyed.
     * Example: for Root with child A and grandchild B, Root's pass destroys A, and A's pass
     * destroys B before A itself finishes.
     */
    private void internalDestroy (boolean etherealizeObjects) {

        // destroy children (recursively)

        POAImpl[] tmp = new POAImpl[0];
        POAImpl[] children_array = null;
        // Copied under the table's lock because each child's destroy calls removeChild on this
        // table.
        synchronized( children ) {
            children_array = (POAImpl[])children.values().toArray(tmp);
        }

        // Waiting for each child keeps the order bottom-up: no child is left alive under a
        // destroyed parent.
        for (int i = 0; i < children_array.length; i++)
            children_array[i].destroy (etherealizeObjects, true);

        // backdoor is true because beingDestroyed is already set, which the normal etherealize
        // path treats as a reason to stop.
        if (etherealizeObjects) {
            etherealizeAll( true );
        } 

        // After this point activeObjectMap is null, which hasServantInMap checks for.
        if( activeObjectMap != null ) {
            activeObjectMap.clear();
            activeObjectMap = null;
        }

        objRefs.clear();
        objRefs = null;

        // Undoes the addPOA made in initialize.
        manager.removePOA( this );

        // Removes this name from the parent, so find_POA may create a new child under the same
        // name.
        if (parent != null)
            parent.removeChild (name);

        // wait for any entered threads to exit

        synchronized (destroyCV) {
            // Calls that entered before beingDestroyed was set may still be running; each exit
            // wakes this wait when the count reaches zero.
            while (nInvocations > 0)
                try {
                    destroyCV.wait();
                } catch (InterruptedException ex) {}

            // Both flags change together under destroyCV, so other threads see the POA either in
            // destruction or destroyed.
            beingDestroyed = false;
            destroyed = true;
            // destroyed, notify all done to wake up other threads
            destroyCV.notifyAll(); // notify the destroy method
        }
    }


    protected void removeChild (String childName)
    {
        children.remove (childName);
    }

    /**
     * This and the following factory methods wrap the given value in a new policy object; none of
     * them reads this POA's state.
     */
    public ThreadPolicy create_thread_policy( ThreadPolicyValue value )
    {
        return new ThreadPolicyImpl( value );
    }

    public LifespanPolicy create_lifespan_policy( LifespanPolicyValue value )
    {
        return new LifespanPolicyImpl( value );
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(
        IdUniquenessPolicyValue uniqueness)
    {
        return new IdUniquenessPolicyImpl( uniqueness );
    }

    public IdAssignmentPolicy create_id_assignment_policy(
        IdAssignmentPolicyValue assignment)
    {
        return new IdAssignmentPolicyImpl( assignment );
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(
        ImplicitActivationPolicyValue implicit)
    {
        return new ImplicitActivationPolicyImpl( implicit );
    }

    public ServantRetentionPolicy create_servant_retention_policy(
        ServantRetentionPolicyValue retention)
    {
        return new ServantRetentionPolicyImpl( retention );
    }

    public RequestProcessingPolicy create_request_processing_policy(
        RequestProcessingPolicyValue processing)
    {
        return new RequestProcessingPolicyImpl( processing );
    }

    public String the_name () {
        return name;
    }

    public POA the_parent () {
        return parent;
    }

    public org.omg.PortableServer.POAManager the_POAManager ()
    {
        return (POAManager) manager;
    }

    /**
     * The array is sized and filled under the table's lock, so its length matches the children
     * found.
     */
    public POA[] the_children () {

        int i = 0;
        POA[] child_array = null;
        synchronized( children ) {
            child_array = new POA[ children.size() ];

            Enumeration elements = children.elements();
            while (elements.hasMoreElements())
                child_array[i++] = (POA) elements.nextElement();
        }
        return child_array;
    }

    public byte[] id ()
    {
        // Computed once and cached. For example, with transient server id 42 the result is the
        // bytes of "42" followed by fullName(); with a persistent subcontract it is fullName()
        // alone.
        if (id == null) {
            int serverID = orb.getTransientServerId();
            byte[] serverIDBytes = Integer.toString( serverID ).getBytes();
            id = getId( subcontract.isTransient      (),
                        serverIDBytes,
                        fullName() );
        }

        return id;
    }

    // Transient ids are prefixed with the server id.
    public static byte[] getId( boolean isTransient, byte[] serverID, byte[] name )
    {
        // Example: serverID of 2 bytes and a name of 3 bytes give a 5-byte array with serverID
        // first. The persistent case returns the name array itself, not a copy.
        if( isTransient ) {
            byte[] newId = new byte[serverID.length + name.length];
            System.arraycopy( serverID, 0, newId, 0, serverID.length );
            System.arraycopy( name,     0, newId, serverID.length, name.length );
            return newId;
        } else {
            return name;
        }
    }

    public org.omg.PortableServer.AdapterActivator the_activator ()
    {
        return activator;
    }

    /**
     * Replaces the activator at any time without a policy check; find_POA reads the field once it
     * has claimed the activator.
     */
    public void the_activator (org.omg.PortableServer.AdapterActivator adapterActivator)
    {
        this.activator = adapterActivator;
    }

    public ServantManager get_servant_manager ()
        throws WrongPolicy
    {
        if (!policies.useServantManager())
            throw new WrongPolicy ();

        return servantManager;
    }

    /**
     * Rejects a second installation first, then a wrong policy, then null, then the wrong kind: a
     * ServantActivator is required with RETAIN and a ServantLocator with NON_RETAIN.
     * internalGetServant and etherealize_object rely on those casts.
     */
    public void set_servant_manager (ServantManager servantManager)
        throws WrongPolicy
    {
        if (this.servantManager != null) 
            throw new org.omg.CORBA.BAD_INV_ORDER ( 1330446342 , 
                                              CompletionStatus.COMPLETED_NO );            
        if (!policies.useServantManager()) {
            throw new WrongPolicy ();

        } else if (servantManager == null) {
            throw new OBJ_ADAPTER (1330446340, 
                                   CompletionStatus.COMPLETED_NO);

        } else if (policies.retainServants()) {
            if( !(servantManager instanceof ServantActivator) ) {
                throw new OBJ_ADAPTER (1330446340, 
                                       CompletionStatus.COMPLETED_NO);
            } 
        } else {
            if( !(servantManager instanceof ServantLocator) ) {
                throw new OBJ_ADAPTER (1330446340,
                                       CompletionStatus.COMPLETED_NO) ;
            }
        }

        this.servantManager = servantManager;
    }

    public Servant get_servant ()
        throws NoServant,
               WrongPolicy
    {
        if (!policies.useDefaultServant()) {
            throw new WrongPolicy ();

        } else if (defaultServant == null) {
            throw new NoServant ();

        } else {
            return defaultServant;
        }
    }

    /**
     * Only a default-servant POA accepts one. The servant gets a POA delegate at once, because
     * internalGetServant returns it without calling activate.
     */
    public void set_servant (Servant defaultServant)
        throws WrongPolicy
    {
        if (!policies.useDefaultServant()) {
            throw new WrongPolicy ();
        } else {
            this.defaultServant = defaultServant;
            setDelegate (defaultServant,"DefaultServant".getBytes());
        }
    }

    /**
     * Requires system-assigned ids and RETAIN. Under UNIQUE_ID a servant already in the map is
     * refused, and a fresh 4-byte id is made with newId. The check and the insert run under
     * destroyCV, so destruction cannot clear the map in between.
     */
    public synchronized byte[] activate_object (Servant servant)
        throws ServantAlreadyActive,
               WrongPolicy
    {
        if ((!policies.isSystemAssignedIds()) ||
            (!policies.retainServants()))
            throw new WrongPolicy ();

        byte[] oid;
        synchronized (destroyCV) {
            if ((destroyed) || (beingDestroyed))
                throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");
    
            if (policies.isUniqueIds())
                if (activeObjectMap.contains(servant))
                    throw new ServantAlreadyActive ();
    
            oid = newId();
    
            activate (oid, servant);
        }
        return oid;
    }

    /**
     * Waits while the same oid is being deactivated, then activates it under destroyCV. Activating
     * an oid that is still in the map fails with ObjectAlreadyActive, and under UNIQUE_ID a
     * servant already active under another oid fails with ServantAlreadyActive.
     */
    public synchronized void activate_object_with_id (byte[] oid,
                                        Servant servant)
        throws ObjectAlreadyActive,
               ServantAlreadyActive,
               WrongPolicy
    {
        if (!policies.retainServants())
            throw new WrongPolicy ();

        // possibly wait for deactivation of this oid
        synchronized( requestTracker ) {
            // Lets a deactivation of this oid that is in progress finish etherealizing before the
            // oid is used again.
            requestTracker.waitForDeactivation( oid );

            synchronized (destroyCV) {
                if ((destroyed) || (beingDestroyed))
                    throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");

                if (activeObjectMap.containsKey(oid))
                    throw new ObjectAlreadyActive ();

                if (policies.isUniqueIds())
                    if (activeObjectMap.contains(servant))
                        throw new ServantAlreadyActive ();
    
                activate (oid, servant);
            }
        }
    }

    /**
     * The delegate is set before the servant is placed in the map, so a dispatch that finds the
     * servant sees it already bound to this POA.
     */
    private final void activate (byte[] oid, Servant servant) {
        setDelegate(servant, oid);
        activeObjectMap.put (oid, servant);
    }

    // Removes the object at once when it has no outstanding requests and no
    // servant manager; otherwise a daemon thread waits for the requests and
    // etherealizes it.
    public synchronized void deactivate_object (byte[] oid)
        throws ObjectNotActive,
               WrongPolicy
    {
        if (!policies.retainServants())
            throw new WrongPolicy ();

        // A servant-manager POA with no manager installed is refused before any per-oid work
        // starts.
        if (policies.useServantManager() && servantManager == null) {
            throw new OBJ_ADAPTER (1229126558, 
                                   CompletionStatus.COMPLETED_NO);
        }

        // Holding requestTracker's monitor makes the in-deactivation check and beginDeactivation
        // one step with respect to etherealize and activate_object_with_id.
        synchronized( requestTracker ) {
            // skip an oid that is already being deactivated
            if (requestTracker.inDeactivation(oid))
                return;

            synchronized (destroyCV) {
                if ((destroyed) || (beingDestroyed))
                    throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");
    
                // Only an oid that is currently in the map can be deactivated.
                if (activeObjectMap.containsKey(oid) == false)
                    throw new ObjectNotActive ();
            }
            requestTracker.beginDeactivation( oid );

            // The entry is removed at once only when no request is running on the oid and no
            // servant manager needs to etherealize it; every other case goes to the background
            // thread.
            if( !requestTracker.hasRequests( oid ) && 
                    !policies.useServantManager() ) {
                try {
                    Servant servant = null;
                    synchronized (destroyCV) {
                        if ((destroyed) || (beingDestroyed)) {
                            return;
                        }

                        servant = (Servant) activeObjectMap.remove (oid);
                    }

                    if( servant != null  ) {
                        com.ibm.rmi.util.Utility.purgeStubForTie(servant);
                    }

                } finally {
                    requestTracker.endDeactivation(oid);
                }
                
            } else {
                // Creates and starts the thread inside doPrivileged, so this code's own
                // permissions apply rather than the caller's.
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    // Blocks until the requests running on this oid, as counted by
                                    // getServant and returnServant, have ended.
                                    requestTracker.waitForRequests(oid);

                                    Servant servant = null;
                                    boolean multipleIDs = false;
                                    // Destruction that has started takes over cleanup, so the
                                    // thread stops without removing anything.
                                    synchronized (destroyCV) {
                                        if ((destroyed) || (beingDestroyed))
                                            return;

                                        servant = (Servant) activeObjectMap.remove (oid);
                                        // A null result means another path already removed the
                                        // oid, so there is nothing to etherealize or purge.
                                        if (servant == null)
                                            return;

                                        multipleIDs = activeObjectMap.hasMultipleIDs( servant );
                                    }

                                    // since_shutdown is false here, unlike the call from
                                    // etherealize during destruction.
                                    if (policies.useServantManager() && servantManager != null) {
                                        etherealize_object (oid, servant, false, multipleIDs);
                                    }
                                    
                                    if( !multipleIDs ) {
                                        com.ibm.rmi.util.Utility.purgeStubForTie(servant);
                                    }
                                } finally {
                                    requestTracker.endDeactivation(oid);
                                }
                            }
                        };

                        // As a daemon, a waiting deactivation thread does not keep the JVM alive.
                        t.setDaemon(true);
                        t.setPriority(Thread.MAX_PRIORITY);
                        t.start(); 
                        
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Calls the servant activator's etherealize while holding servantManagerCV, so it cannot
     * overlap an incarnate. Exceptions from the application are only traced. Callers reach it only
     * under RETAIN with a servant manager, which makes the ServantActivator cast hold.
     */
    private void etherealize_object (byte[] oid, Servant servant, boolean since_shutdown, boolean hasUniqueIDs) {

        synchronized( servantManagerCV ) {
            try {
                ServantActivator sa = (ServantActivator) servantManager;
                sa.etherealize (oid, this, servant, since_shutdown, hasUniqueIDs);
            } catch (Exception ex) {
                // exceptions from etherealize are only traced, never rethrown
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace
                        (4112L, this,
                         "etherealize_object:951", ex.toString());
                }
            }
        }
    }

    /**
     * The first call for an oid fixes the stub and its type. A later call with another
     * repositoryID for the same oid gets the cached object back.
     */
    private org.omg.CORBA.Object createReference(String repositoryID, byte[]oid) {

        ObjectImpl rett = (ObjectImpl) objRefs.get(oid);
        if (rett == null) {
            rett = new _ObjectStub();
            // The delegate comes from the lifespan-specific subcontract and carries fullName() and
            // the oid, which reference_to_id later reads back from the object key.
            Delegate d = (Delegate)subcontract.createDelegate(repositoryID, fullName(), oid, this);
            rett._set_delegate(d);
            objRefs.put(oid, rett);
        } 
        return rett;
    }

    private org.omg.CORBA.Object createReference(Servant servant, byte[] oid) {

        ObjectImpl rett = (ObjectImpl) objRefs.get(oid);
        if (rett == null) {
            // The type is taken from the first repository id the servant reports for this POA and
            // oid.
            String [] repositoryIDs = servant._all_interfaces(this, oid);
            Delegate  d             = subcontract.createDelegate(repositoryIDs[0], fullName(), oid, this);

            rett = new _ObjectStub();
            rett._set_delegate(d);
            objRefs.put(oid, rett);
        }

        return rett;
    }

    private void setDelegate( final Servant servant, byte[] oid ) {
        // Each call makes a new DelegateImpl bound to this ORB and POA, replacing any delegate the
        // servant had.
        servant._set_delegate( new DelegateImpl( orb, this ) );
    }

    public org.omg.CORBA.Object create_reference( String repositoryId )
        throws WrongPolicy
    {
        // Only system-id POAs make ids here. The id gets a reference but no servant.
        if( !policies.isSystemAssignedIds() )
            throw new WrongPolicy();

        byte[] oid = newId();

        return create_reference_with_id( oid, repositoryId );
    }

    /**
     * Builds or reuses a reference for any given oid, without checking policies or activation. It
     * fails only once destruction has started.
     */
    public org.omg.CORBA.Object create_reference_with_id(
        byte[] oid,
        String repositoryId)
    {
        // Create the reference (okay to lock this since no app code)
        synchronized (destroyCV) {
            if ((destroyed) || (beingDestroyed))
                throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");
        }

        return createReference(repositoryId, oid);
    }

    /**
     * Checks cases in order: the servant being dispatched as default servant gives the current
     * object id; the policies may give WrongPolicy; under UNIQUE_ID the id already mapped is
     * returned; with implicit activation a new id is made. Otherwise ServantNotActive is thrown.
     */
    public synchronized byte[] servant_to_id (Servant servant)
        throws ServantNotActive,
               WrongPolicy
    {
        // The servant is allowed to be the servant being dispatched, since
        // we may be called from the POACurrent object.  However, the base
        // POA isn't allowed to use POACurrent to get the servant and must
        // obey all other rules for servant_to_id.
        boolean servant_is_being_dispatched = false;

        try {
            // A missing invocation context throws NoContext, which the catch below ignores, and
            // leaves the flag false.
            if (servant == poaCurrent.get_servant())
                servant_is_being_dispatched = true;

            if (servant_is_being_dispatched && policies.useDefaultServant() &&
                (servant == defaultServant))
                return poaCurrent.get_object_id();

        } catch (NoContext ex) {}

        // Outside a dispatch and without a default servant, RETAIN plus UNIQUE_ID or
        // IMPLICIT_ACTIVATION is required.
        if (!servant_is_being_dispatched &&
            (!policies.useDefaultServant()) &&
            ((!policies.retainServants())   ||
             ((!policies.isUniqueIds()) &&  (!policies.isImplicitlyActivated())))) {
            throw new WrongPolicy ();
        }

        synchronized (destroyCV) {
            if ((destroyed) || (beingDestroyed))
                throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");

            if (policies.retainServants()) {
                // getKey returns the one oid a UNIQUE_ID servant is stored under.
                if ((policies.isUniqueIds()) && activeObjectMap.contains (servant))
                    return activeObjectMap.getKey(servant);
                    
                if (policies.isImplicitlyActivated()) {
                    // Under MULTIPLE_ID, implicit activation adds a new id even for a servant that
                    // is already active; under UNIQUE_ID it does so only for a servant not yet
                    // active.
                    if ((policies.isMultipleIds()) || (!activeObjectMap.contains(servant))) {
                        try {
                            // Re-entering activate_object works because Java monitors are
                            // reentrant and this thread already holds this POA and destroyCV.
                            return activate_object(servant);
                        }  catch (ServantAlreadyActive ex) {
                            ORBRas.orbTrcLogger.exception(4104L, this, "servant_to_id:1041", ex);
                        }
                    }
                }
            }
        }
        throw new ServantNotActive ();
    }

    public synchronized org.omg.CORBA.Object servant_to_reference (Servant servant)
        throws ServantNotActive,
               WrongPolicy
    {
        // While the same servant is being dispatched, the reference recorded by getServant is
        // returned, whatever the policies.
        try {
            if (servant == poaCurrent.get_servant()) {
                return poaCurrent.get_reference();
            }
        } catch (NoContext ex) {}

        // The same policy rule as in servant_to_id, without the default-servant exception.
        if ((!policies.retainServants()) ||
            ((!policies.isUniqueIds()) && (!policies.isImplicitlyActivated())))
            throw new WrongPolicy ();

        synchronized (destroyCV) {
            if ((destroyed) || (beingDestroyed))
                throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");

            if (policies.isUniqueIds()) {
                if (activeObjectMap.contains(servant))
                    return createReference(servant, activeObjectMap.getKey(servant) );
            } 

            if (policies.isImplicitlyActivated()) {
                if ((policies.isMultipleIds()) || (!activeObjectMap.contains(servant))) {
                    try {
                        // Activates implicitly and then builds or reuses the cached reference for
                        // the new oid.
                        return createReference(servant, activate_object(servant ) );
                    } catch (ServantAlreadyActive ex) {
                        ORBRas.orbTrcLogger.exception(4104L, this, "servant_to_reference:1079", ex);
                    }
                }
            }
        }
        throw new ServantNotActive ();
    }

    /**
     * Gets the oid from the reference's key, returns a retained servant if one is mapped, and
     * otherwise falls back to the default servant if one is set.
     */
    public Servant reference_to_servant (org.omg.CORBA.Object reference)
        throws ObjectNotActive,
               WrongAdapter,
               WrongPolicy
    {
        if (!policies.retainServants() && !policies.useDefaultServant() )
            throw new WrongPolicy ();

        // Throws WrongAdapter for a reference whose key names another POA, before any check for
        // destruction.
        byte[] oid = reference_to_id(reference);

        synchronized (destroyCV) {
            if ((destroyed) || (beingDestroyed))
                throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");

            if (policies.retainServants()) {
                Servant retobj = (Servant) activeObjectMap.get(oid);
                if (retobj != null)
                    return retobj;
            }
        }

        if (policies.useDefaultServant() && defaultServant != null)
            return defaultServant;

        throw new ObjectNotActive ();
    }

    public byte[] reference_to_id (org.omg.CORBA.Object reference)
        throws WrongAdapter,
               WrongPolicy
    {
        // The reference must be an ObjectImpl whose delegate is a GenericPOAClientSC; anything
        // else fails these casts with ClassCastException.
        ObjectImpl obj = (ObjectImpl)reference;
        GenericPOAClientSC sc = (GenericPOAClientSC)(obj._get_delegate());
        ObjectKey objectKeyObject = sc.getObjectKeyObject();

        // Full names are compared, so a reference from a POA with the same name under another
        // parent fails. For example, Root/A/X differs from Root/B/X.
        if (!Arrays.equals(objectKeyObject.getPOAName(), fullName()))
            throw new WrongAdapter ();

        // The user key is the oid this POA put into the reference.
        return objectKeyObject.getUserKey();
    }

    /**
     * Same lookup as reference_to_servant, starting from an oid instead of a reference.
     */
    public Servant id_to_servant (byte[] oid)
        throws ObjectNotActive,
               WrongPolicy
    {
        if (!policies.retainServants() && !policies.useDefaultServant())
            throw new WrongPolicy ();

        synchronized (destroyCV) {
            if ((destroyed) || (beingDestroyed))
                throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");

            if (policies.retainServants()) {
                Servant retobj = (Servant) activeObjectMap.get (oid);
                if (retobj != null)
                    return retobj;
            }
        }

        // The default servant answers for any oid that is not in the map, including oids never
        // activated.
        if (policies.useDefaultServant() && defaultServant != null)
            return defaultServant;

        throw new ObjectNotActive ();
    }

    /**
     * Needs RETAIN and an oid in the map. Unlike id_to_servant it does not fall back to a default
     * servant.
     */
    public org.omg.CORBA.Object id_to_reference (byte[] oid)
        throws ObjectNotActive,
               WrongPolicy
    {
        if (!policies.retainServants())
            throw new WrongPolicy ();

        Servant servant = null;
        synchronized (destroyCV) {
            if ((destroyed) || (beingDestroyed))
                throw new org.omg.CORBA.OBJECT_NOT_EXIST ("POA is destroyed");

            servant = (Servant) activeObjectMap.get (oid);
        }
        // The servant is looked up under the lock, but the reference is built after it is
        // released.
        if (servant == null)
            throw new ObjectNotActive ();

        return createReference (servant , oid);
    }


    /*************** END of POAOperations **************************/

    private byte[] newId ()
    {
        // Each id is exactly four bytes, filled from the counter value by Utility.intToBytes.
        byte[] newId = new byte[4];

        // The counter is an immutable Integer that is swapped for a new object on every call, so
        // callers synchronize on a separate fixed monitor that serializes all of them.
        synchronized (sysIdLock) {
            int intValue = sysIdCounter.intValue();
            Utility.intToBytes (intValue, newId, 0);

            // Incrementing before the new Integer is stored gives the first call id 0 and the
            // second id 1.
            sysIdCounter = new Integer (++intValue);
        }

        return newId;
    }

    // The root POA has an empty full name; each child appends a length byte
    // and its own name to its parent's full name.
    public byte[] fullName ()
    {
        // The name is built once and kept; the recursion through the parent likewise caches each
        // ancestor's name.
        if (fullName==null) {
            byte[] full = new byte[0];
            POAImpl parentPOA = (POAImpl)the_parent();

            if (parentPOA != null) {
                byte[] parentName = parentPOA.fullName();
                byte[] name = the_name().getBytes();
                full = new byte[parentName.length + 1 + name.length];
                System.arraycopy (parentName,0,full,0,parentName.length);
                // The length fits in one byte. Example: child "A" of the root gives [1,'A'], and
                // its child "BC" gives [1,'A',2,'B','C'].
                full[parentName.length] = (new Integer(name.length)).byteValue();
                System.arraycopy (name,0,full,parentName.length+1,name.length);
            }
            fullName = full;
        }
        return fullName;
    }

    /**
     * The one repository id this object reports.
     */
    private static final String[] _type_ids = {
            "IDL:omg.org/PortableServer/POA:1.0"
    };

    public String[] _ids() {
        // Returns a copy, so callers cannot change the shared static array.
        return (String[])_type_ids.clone();
    }
}
