package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsAcl;
import com.ibm.tspaces.ac.TsAclEntry;
import com.ibm.tspaces.ac.TsPermission;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.NotOwnerException;
import com.ibm.tspaces.ac.acl.Permission;
import com.ibm.tspaces.server.handler.AccessAttribute;
import com.ibm.tspaces.server.handler.TSFAdmin;
import com.ibm.tspaces.server.handler.TSFGalaxy;
import com.ibm.tspaces.server.handler.TSFSmallTS;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.handler.TSFactoryException;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.handler.TSHandler;
import com.ibm.tspaces.server.handler.TSHandlerException;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;

/**
 * A tuple space inside the server: its database (TSDB), the chain of
 * factories whose handlers run its commands, and its access control list.
 * Every space is listed in the Galaxy space by a tuple
 * (name, dbType, indexField, TS).
 */
public class TS implements Serializable
{
    /** The user name of the server's own calls, which pass every access check */
    public static final String SUPERUSER = "SuperUser";

    private String _tsName;
    private String _dbType = "MMDB";
    private boolean _persistence;
    private TsAcl _acl;
    private transient TSServer _tsServer;
    private transient TSDB _tsdb;
    private transient TSFactory _factory;

    TS(TSServer tsServer, String tsName, TSDB tsdb, ConfigTuple config, AclEntry[] accessPermissions)
    {
        // makeAcl takes the name as an argument, so it does not depend on the fields set after it.
        _acl = makeAcl(tsName, accessPermissions);
        _tsServer = tsServer;
        _tsName = tsName;
        _tsdb = tsdb;
        // This is the same rule makeTS used to decide whether to give the database a Checkpointer.
        _persistence = persistent(tsName, config);
        _factory = factoryChain(tsName);
    }

    /**
     * Finds a space by name in the Galaxy.
     * @return the space or null if there is none of that name
     */
    public static TS getTS(TS galaxy, String tsName, String clientID)
        throws TupleSpaceException
    {
        // The lookup runs as SUPERUSER, so the caller's access list never hides a space. Field 3
        // is the TS in the Galaxy tuple (name, dbType, indexField, TS).
        SuperTuple entry = galaxy.command("Read", TSHGalaxy.makeGalaxyTuple(tsName),
                                          clientID, null, SUPERUSER);
        return (entry == null) ? null : (TS)entry.getField(3).getValue();
    }

    /**
     * Creates a space and lists it in the Galaxy; a space of that name that
     * already exists is returned as it is.
     * @param accessPermissions null, or a tuple of AclEntry that replace
     *        the default entry of the top group
     */
    public static TS makeTS(TSServer tsServer, String tsName, ConfigTuple config,
                            SuperTuple accessPermissions, TSResponse communicator, String clientID)
        throws TupleSpaceException
    {
        TS galaxy = tsServer.galaxy();
        // Lookup and creation run under the Galaxy's lock, so two clients creating the same name
        // get one space.
        synchronized (galaxy)
        {
            TS ts = getTS(galaxy, tsName, clientID);
            if (ts != null)
                return ts;
            if (config == null)
                config = new ConfigTuple();
            AclEntry[] entries = null;
            if (accessPermissions != null)
            {
                // Every field of accessPermissions must hold an AclEntry; any other value raises
                // ClassCastException.
                entries = new AclEntry[accessPermissions.numberOfFields()];
                for (int i = 0; i < entries.length; i++)
                    entries[i] = (AclEntry)accessPermissions.getField(i).getValue();
            }
            // The Checkpointer exists before the database so that the database can log to it.
            // Logging starts only once the space is built.
            Checkpointer checkpointer = persistent(tsName, config) ? new Checkpointer(tsName) : null;
            ts = new TS(tsServer, tsName, TSDB.makeTSDB(tsName, checkpointer, config), config, entries);
            if (checkpointer != null)
                checkpointer.startLogging();
            // The space is listed with indexField 0.
            galaxy.command("Write", TSHGalaxy.makeGalaxyTuple(tsName, ts._dbType, 0, ts),
                           clientID, communicator, SUPERUSER);
            // Checkpointer.rollback reads the configuration back from here
            galaxy.command("Write", new Tuple("ConfigTuple", tsName, config),
                           clientID, communicator, SUPERUSER);
            return ts;
        }
    }

    /**
     * Rebuilds a space around a database restored from a checkpoint.
     */
    public static TS restoreTS(TSServer tsServer, String tsName, TSDB tsdb, ConfigTuple config)
    {
        // A restored space gets the default access entries, because null is passed for them.
        return new TS(tsServer, tsName, tsdb, config, null);
    }

    /**
     * Runs a command through the handler that the factory chain gives for it,
     * after checking that the user holds the permissions the handler asks for.
     */
    public SuperTuple command(String cmdString, SuperTuple argTuple, String clientID,
                              TSResponse communicator, String user)
        throws TupleSpaceException
    {
        // The handler is chosen first, since it decides which permissions the command needs.
        TSHandler handler = _factory.getHandler(cmdString, argTuple);
        AccessAttribute[] attributes = handler.attributes(cmdString, argTuple);
        // Null attributes mean the command needs no permission. SUPERUSER skips every check.
        if (!SUPERUSER.equals(user) && attributes != null)
        {
            // A null user, or a name unknown to the access control database, gives no principal.
            // Such a user is refused any command that needs a permission.
            Principal principal = (user == null) ? null : _tsServer.getAclDBase().getPrincipal(user);
            for (int i = 0; i < attributes.length; i++)
            {
                // Every attribute must be granted; the first one missing refuses the whole
                // command.
                if (principal == null ||
                    !_acl.checkPermission(principal, new TsPermission(attributes[i].getName())))
                    throw new TSHandlerException("TSNoAccess", user, cmdString, _tsName);
            }
        }
        return handler.command(this, cmdString, argTuple, clientID, communicator, user);
    }

    public Tuple addHandler(String handlerName, String handlerClassName, byte[] jarFile)
        throws TupleSpaceException
    {
        return _factory.addHandler(handlerName, handlerClassName, jarFile, this);
    }

    /**
     * Puts a new factory, loaded from the jar, in front of the chain.
     */
    public void setFactory(String factoryClassName, byte[] jarFile)
        throws TSFactoryException
    {
        // The new factory becomes the head of the chain, so it is asked for handlers before the
        // old head. The old head decides whether it may be attached.
        TSFactory factory = (TSFactory)TSFactory.instantiateClass(factoryClassName, jarFile);
        if (!_factory.canAttach(factory))
            throw new TSFactoryException("NoAttach", _factory.getName(), factory.getName());
        factory.setNextFactory(_factory);
        _factory = factory;
    }

    public TSFactory getFactory()
    {
        return _factory;
    }

    public TSDB getTSDB()
    {
        return _tsdb;
    }

    public boolean getPersistence()
    {
        return _persistence;
    }

    public TSServer tsServer()
    {
        return _tsServer;
    }

    public String getTSName()
    {
        return _tsName;
    }

    public String toString()
    {
        return "TS(" + _tsName + ")";
    }

    // Galaxy and Admin are always kept on disk, the others when asked for
    static boolean persistent(String tsName, ConfigTuple config)
    {
        return tsName.equals("Galaxy") || tsName.equals("Admin") ||
               config.getOptionBoolean("Persistence", false);
    }

    // Galaxy and Admin run their own handler before the one of every space.
    private static TSFactory factoryChain(String tsName)
    {
        TSFactory smallTS = new TSFSmallTS();
        TSFactory top = tsName.equals("Galaxy") ? new TSFGalaxy()
                      : tsName.equals("Admin") ? new TSFAdmin() : null;
        if (top == null)
            return smallTS;
        // Linking the fixed chain is not expected to fail, so a failure is raised as an Error
        // instead of a checked exception.
        try
        {
            top.setNextFactory(smallTS);
        }
        catch (TSFactoryException e)
        {
            throw new Error(e.getMessage());
        }
        return top;
    }

    // The admin group owns every list and holds every permission; unless the
    // creator gave entries, all users may read and create in the Galaxy and
    // read and write the other spaces except Admin.
    private static TsAcl makeAcl(String tsName, AclEntry[] entries)
    {
        // The group names come from the server configuration, defaulting to "Admins" and "Users".
        Principal admins = principal(TSServer.getConfiguration().getStringValue("AccessControl", "AdminGroup", "Admins"));
        Principal users = principal(TSServer.getConfiguration().getStringValue("AccessControl", "TopGroup", "Users"));
        TsAcl acl = new TsAcl(tsName, admins);
        try
        {
            // The admin group is the owner passed to every addEntry, which is why
            // NotOwnerException is not expected.
            acl.addEntry(admins, new TsAclEntry(admins, AclFactory.DefaultPermissions.P_ALL));
            if (entries != null)
            {
                for (int i = 0; i < entries.length; i++)
                {
                    AclEntry given = entries[i];
                    // The entry is rebuilt around the principal looked up by name. Its permissions
                    // and negative flag are copied over.
                    AclEntry entry = new TsAclEntry(principal(given.getPrincipal().getName()), new Permission[0]);
                    for (Enumeration e = given.permissions(); e.hasMoreElements(); )
                        entry.addPermission((Permission)e.nextElement());
                    if (given.isNegative())
                        entry.setNegativePermissions();
                    // Given entries replace the top group's default entry; the admin entry stays.
                    acl.addEntry(admins, entry);
                }
            }
            else if (tsName.equals("Galaxy"))
                acl.addEntry(admins, new TsAclEntry(users, new Permission[]
                    { AclFactory.DefaultPermissions.P_READ, AclFactory.DefaultPermissions.P_CREATE }));
            else if (!tsName.equals("Admin"))
                acl.addEntry(admins, new TsAclEntry(users, AclFactory.DefaultPermissions.P_RW));
        }
        catch (NotOwnerException e)
        {
            // NotOwnerException cannot be handled here, so it becomes an Error.
            throw new Error(e.toString());
        }
        return acl;
    }

    // the principal of that name in the access control database, so that
    // a group entry sees the group's members
    private static Principal principal(String name)
    {
        Principal p = AclFactory.getPrincipal(name);
        // A name missing from the access control database is created there.
        return (p == null) ? AclFactory.createPrincipal(name) : p;
    }
}
