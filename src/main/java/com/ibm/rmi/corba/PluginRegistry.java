/*
 * Loads ORB plugins by class name in stages and indexes each instance under every interface its
 * class hierarchy declares. Each loader walks one mutable list of class names, instantiates and
 * initialises only the classes its stage accepts, and removes those names, so a later call on the
 * same list sees only what is left. The group two and three loaders then add a default ThreadPool,
 * ReaderPool or Transport if none was registered. Two tables shared by all methods hold the
 * result: nameTable maps an interface name to class names, and instanceTable maps it to the plugin
 * instances that getPlugin and getPlugins read.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.ThreadPoolImpl;
import com.ibm.rmi.transport.ReaderPoolImpl;
import com.ibm.rmi.transport.TCPTransport;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class PluginRegistry {

    public PluginRegistry(ORB orb) {
	this.orb = orb;
    }

    /**
     * Accepts only classes assignable to PMIPlugin or PropertyManager; other names are left in the
     * list untouched for later loaders.
     */
    protected void loadPrereqPluginsGroupOne(List list) {
        try {
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {

            String className = (String) iter.next();

            try {
		Class pluginClass = Util.loadClass(className, null, null);
		// Each ternary resolves its filter class once and caches it in a static field; if that
		// class is absent, loadClassByName throws NoClassDefFoundError, which the Throwable catch
		// below traces, skipping this name.
		if (((pmiPluginClass == null) ? (pmiPluginClass = loadClassByName("com.ibm.CORBA.iiop.PMIPlugin")) : pmiPluginClass).isAssignableFrom(pluginClass) ||
                    ((propertyManagerClass == null) ? (propertyManagerClass = loadClassByName("com.ibm.CORBA.iiop.PropertyManager")) : propertyManagerClass).isAssignableFrom(pluginClass)) {
		    Plugin plugin = (Plugin) pluginClass.newInstance();
		    plugin.init((com.ibm.CORBA.iiop.ORB) orb);
		    // The name is removed only after init returns, so a plugin whose init throws stays in
		    // the list and a later loader will try it again.
		    iter.remove();
		    addToTables(plugin);
		}
            } catch (ClassNotFoundException e) {
                // A missing class is recorded only when trace logging is on; otherwise it is
                // skipped silently.
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupOne:131", e.toString());
            } catch (InstantiationException e1) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupOne:136", e1);
            } catch (IllegalAccessException e2) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupOne:141", e2);
            } catch (Throwable t) {
                // ThreadDeath is rethrown so stopping the thread is not swallowed as an ordinary
                // load failure.
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
                ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupOne:148", t.toString(), t);
            }
        }
        } catch (Throwable t) {
            // Reached for failures outside the per-name try, such as a non-String entry failing
            // the cast above; that ends the loop and leaves later names unprocessed.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;
            ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupOne:157", t.toString(), t);
        }

        // Runs even when the loop was cut short.
        ensureDefaultPrereqsGroupOne();
    }

    /**
     * Accepts classes assignable to SubcontractInit, ThreadPool or ReaderPool.
     */
    protected void loadPrereqPluginsGroupTwo(List list) {
        try {
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {

            String className = (String) iter.next();

            try {
		Class pluginClass = Util.loadClass(className, null, null);
		// subcontractClass is resolved when PluginRegistry itself is initialised, so unlike the
		// other filters it cannot fail here.
		if (subcontractClass.isAssignableFrom(pluginClass) ||
                    ((threadPoolClass == null) ? (threadPoolClass = loadClassByName("com.ibm.CORBA.iiop.ThreadPool")) : threadPoolClass).isAssignableFrom(pluginClass) ||
                    ((readerPoolClass == null) ? (readerPoolClass = loadClassByName("com.ibm.CORBA.transport.ReaderPool")) : readerPoolClass).isAssignableFrom(pluginClass)) {
		    Plugin plugin = (Plugin) pluginClass.newInstance();
		    plugin.init((com.ibm.CORBA.iiop.ORB) orb);
		    iter.remove();
		    addToTables(plugin);
		}
            } catch (ClassNotFoundException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupTwo:189", e.toString());
            } catch (InstantiationException e1) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupTwo:194", e1);
            } catch (IllegalAccessException e2) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupTwo:199", e2);
            } catch (Throwable t) {
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
                ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupTwo:206", t.toString(), t);
	    }
	}
	} catch (Throwable t) {
	    if (t instanceof ThreadDeath)
		throw (ThreadDeath)t;
	    ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupTwo:215", t.toString(), t);
	}

        // Adds a default ThreadPool and ReaderPool if none was loaded; its INITIALIZE is not
        // caught here and reaches the caller.
        ensureDefaultPrereqsGroupTwo();
	}

    /**
     * Accepts only classes assignable to Transport.
     */
    protected void loadPrereqPluginsGroupThree(List list) {
        try {
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            
            String className = (String) iter.next();
                
                try {
		Class pluginClass = Util.loadClass(className, null, null);		
                if (((transportClass == null) ? (transportClass = loadClassByName("com.ibm.CORBA.transport.Transport")) : transportClass).isAssignableFrom(pluginClass)) {
		    Plugin plugin = (Plugin) pluginClass.newInstance();
		    plugin.init((com.ibm.CORBA.iiop.ORB) orb);
		    iter.remove();
		    addToTables(plugin);
                }
            } catch (ClassNotFoundException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "loadPrereqPluginsGroupThree:245", e.toString());
            } catch (InstantiationException e1) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupThree:250", e1);
            } catch (IllegalAccessException e2) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereqPluginsGroupThree:255", e2);
            } catch (Throwable t) {
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
                ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupThree:262", t.toString(), t);
	    }
        }
	} catch (Throwable t) {
	    if (t instanceof ThreadDeath)
		throw (ThreadDeath)t;
	    ORBRas.orbTrcLogger.trace(4104L, this, "loadPrereqPluginsGroupThree:271", t.toString(), t);
	}

        // Adds a TCPTransport if no Transport was loaded, again letting INITIALIZE reach the
        // caller.
        ensureDefaultPrereqsGroupThree();
	}


    /**
     * Takes every remaining class without type filtering. Unlike the group loaders, any unexpected
     * Throwable here becomes INITIALIZE; the outer catch passes it on to the caller.
     */
    protected void loadPlugins(List list) {
       try {
       for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            
            String className = (String) iter.next();
            try {
		// Every class must be a Plugin; any other type fails the cast and lands in the Throwable
		// catch, which aborts the load.
		Plugin plugin = (Plugin) Util.loadClass(className, null, null).newInstance();
                plugin.init((com.ibm.CORBA.iiop.ORB) orb);
		iter.remove();
		addToTables(plugin);
            } catch (ClassNotFoundException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "loadPlugins:299", e.toString());
            } catch (InstantiationException e1) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPlugins:304", e1);
            } catch (IllegalAccessException e2) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPlugins:309", e2);
            } catch (Throwable t) {
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
                ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:316", t.toString(), t);
		    // Thrown from inside the loop, so the first unexpected failure stops processing of all
		    // remaining names.
		    throw new INITIALIZE("Unable to load plugins", 1229124868, CompletionStatus.COMPLETED_NO);
                }
            }
        } catch (Throwable t) {
            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;
            // Rethrown so the outer catch does not downgrade the loop's INITIALIZE to a trace
            // entry.
            if (t instanceof INITIALIZE)
                throw (INITIALIZE)t;
            ORBRas.orbTrcLogger.trace(4104L, this, "loadPlugins:329", t.toString(), t);
        }

	ensureDefaults();
	// Dumps the interface-to-class map once all stages are done.
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.trace(8208L, this, "loadPlugins:337", "All plugins:", nameTable.toString());
    }

    /**
     * Walks the class and each superclass, collecting the interfaces each one declares directly;
     * interfaces that those interfaces extend are not followed. Keying by name means an interface
     * declared at two levels, for example by A and by its superclass B, yields a single entry and
     * the plugin is stored once under it.
     */
    private void addToTables(Plugin plugin) {
	Class pluginClass = plugin.getClass();
	String className = pluginClass.getName();
        Hashtable supported = new Hashtable();

	Class thisClass = (Class) pluginClass;
        while (thisClass != null) {
            Class[] faces = thisClass.getInterfaces();
            for (int i = 0; i < faces.length; i++) {
                supported.put(faces[i].getName(), thisClass);
            }

            thisClass = thisClass.getSuperclass();
        }
	
	for (Enumeration ech = supported.keys(); ech.hasMoreElements();) {
	    String implementedInterface = (String) ech.nextElement();
	    // Both tables are updated in step: the first plugin for an interface creates its entry,
	    // later ones append.
	    String curImpl = (String) nameTable.get(implementedInterface);
	    if (curImpl == null) {
		nameTable.put(implementedInterface, className);
                
                // Store the first implementation of that interface
                Vector instances = new Vector();
                instances.addElement(plugin);     
		instanceTable.put(implementedInterface, instances);
		}
	    else {
		// Class names accumulate space-separated, for example "p.A" becomes "p.A p.B" when a
		// second plugin implements the same interface.
		nameTable.put(implementedInterface, curImpl + ' ' + className);
		    
                // Add a further implementation of that interface
                Vector instances = (Vector)instanceTable.get(implementedInterface);
                // Guards against a name entry with no instance vector, which this method alone
                // never produces.
                if (instances != null)                
                    instances.addElement(plugin);     
		    }
		}
	}

    /** returns Plugin map.
      * Note: This is actually only interface names to class names, not instances of
      * plugins.
      */
    public Hashtable pluginTable() {
	// Returns the registry's own table, so changes made through it also change what
	// ensureDefaultPrereqsGroupTwo and ensureDefaultPrereqsGroupThree see.
	return nameTable;
	}

    /**
     * Returns the first instance registered for the interface name, or null when there is none or
     * the lookup fails.
     */
    public Plugin getElement(String checkName) {
        Plugin result = null;
        try {
            
            Vector v = (Vector)instanceTable.get(checkName);           
            
            if (v != null)
                result = (Plugin)v.firstElement();     
           
        } catch (Throwable t) {
            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;
            ORBRas.orbTrcLogger.trace(4104L, this, "getElement:428", t.toString(), t);
        }
	return result;
	}

    /**
     * Never returns null: an unknown name yields a new empty Vector, while a known one yields the
     * registry's own vector, not a copy.
     */
    protected Vector getVector(String checkName) {
        Vector result = null;
        try {
            result = (Vector)instanceTable.get(checkName);     
        } catch (Throwable t) {
            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;
            ORBRas.orbTrcLogger.trace(4104L, this, "getVector:446", t.toString(), t);
	}
        
        if (result == null)
            result = new Vector();

	return result;
	}

    
    //ensures that at least the default prereq. plugins exist.
    private void ensureDefaultPrereqsGroupOne() {
	//nothing to do
	}
    
    /**
     * A default is created only when nameTable has no entry for the interface; a failure to build
     * or initialise it is traced and turned into INITIALIZE, since the ORB cannot run without
     * these pools.
     */
    public void ensureDefaultPrereqsGroupTwo() {
	if (nameTable.get("com.ibm.CORBA.iiop.ThreadPool") == null) {
	    try {
		Plugin plugin = new ThreadPoolImpl();
		plugin.init((com.ibm.CORBA.iiop.ORB) orb);
		addToTables(plugin);
	    } catch (Throwable t) {
		if (t instanceof ThreadDeath)
		    throw (ThreadDeath)t;
		ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupTwo:480", t.toString(), t);
		throw new INITIALIZE("Default Prereq Plugins (2) ThreadPool error", 1229124868, CompletionStatus.COMPLETED_NO);
	    }
	}
	
	if (nameTable.get("com.ibm.CORBA.transport.ReaderPool") == null) {
	    try {
		Plugin plugin = new ReaderPoolImpl();
                plugin.init((com.ibm.CORBA.iiop.ORB) orb);
		addToTables(plugin);
	    } catch (Throwable t) {
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
                ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupTwo:499", t.toString(), t);
		throw new INITIALIZE("Default Prereq Plugins (2) ReaderPool error", 1229124868, CompletionStatus.COMPLETED_NO);
	    }
	}
    }

    /**
     * Same rule for Transport, using TCPTransport as the fallback.
     */
    public void ensureDefaultPrereqsGroupThree() {
	if (nameTable.get("com.ibm.CORBA.transport.Transport") == null) {
	    try {
		Plugin plugin = new TCPTransport();
		plugin.init((com.ibm.CORBA.iiop.ORB) orb);
		addToTables(plugin);
	    } catch (Throwable t) {
		if (t instanceof ThreadDeath)
		    throw (ThreadDeath)t;
		ORBRas.orbTrcLogger.trace(4104L, this, "ensureDefaultPrereqsGroupThree:528", t.toString(), t);
		throw new INITIALIZE("Default Prereq Plugins (3) TCPTransport error", 1229124868, CompletionStatus.COMPLETED_NO);
	    }
	}
    }

    private void ensureDefaults() {
       //No default plugins are required.
	}

    // Plugin API.   ***************************************************** 
    
    public Plugin getPlugin(String pluginName) {
	return getElement(pluginName);
    }	

    /**
     * Copies the vector into a new array, so an unknown name gives a zero-length array and callers
     * cannot alter the registry through the result.
     */
    public Plugin[] getPlugins(String pluginName) {

        Vector v = getVector(pluginName);
        
        // Populate the plugin array 
        int size = v.size();
        Plugin[] array = new Plugin[size];
        for (int i = 0; i < size; i++)
            array[i] = (Plugin)v.elementAt(i);                  
       
	    return array;
    }	

    /**
     * A plugin that implements several interfaces sits in several vectors; the HashSet keeps one
     * copy of each, and the array's order is not defined.
     */
    public Plugin[] getPlugins() {
        // Eliminate duplicates        
        Set s = new HashSet();        
        
        for (Iterator i = instanceTable.values().iterator(); i.hasNext(); ) {
            Vector v = (Vector)i.next();
            s.addAll(v);
    }

        return (Plugin[])s.toArray(new Plugin[0]);
    }
    
    /**
     * Turns the checked ClassNotFoundException into an Error so the method can be used inside
     * field initialisers and conditional expressions.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
}
    }

    //Stores interfaceName -> className
    private Hashtable nameTable = new Hashtable();
    
    // Stores interfaceName -> Plugin instances implementing that interface
    private Hashtable instanceTable = new Hashtable();

    private ORB orb;

    /**
     * Resolved eagerly during class initialisation; if SubcontractInit is missing, PluginRegistry
     * cannot be initialised at all.
     */
    private static final Class subcontractClass = (PluginRegistry.subcontractInitClass == null) ? (PluginRegistry.subcontractInitClass = loadClassByName("com.ibm.CORBA.iiop.SubcontractInit")) : PluginRegistry.subcontractInitClass;

    public static final String LSD_PLUGIN = "com.ibm.CORBA.iiop.LSDPlugin";
    public static final String PMI_PLUGIN = "com.ibm.CORBA.iiop.PMIPlugin";
    public static final String WLM_PLUGIN = "com.ibm.CORBA.iiop.WLMPlugin";
    public static final String J2EE_CONTAINER_PLUGIN = "com.ibm.CORBA.iiop.J2EEContainerPlugin";

    /**
     * Filled lazily by the group loaders on first use and shared by all registry instances.
     */
    private static Class subcontractInitClass, pmiPluginClass, propertyManagerClass, threadPoolClass, readerPoolClass, transportClass;
    }
