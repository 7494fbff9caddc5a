package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvDump;

import java.util.Vector;

/* Class CommandPlugin
 *   Purpose: base of the console command plugins. DvConsole matches a command line
 *   against each plugin's getSyntax() rows ("VERB,abbr,MODIFIER,abbr,method[,needs dump]"),
 *   fills in the parsed parts below and calls the row's method, which answers through cpr.
 */
public abstract class CommandPlugin
{
    /** The verb as typed, e.g. DIS. */
    public String verb;
    /** The word after the verb, e.g. MEM; null when there is none. */
    public String verbModifier;
    /** The character between modifier and parameters: " " or "="; null when nothing follows. */
    public String seperator;
    /** What follows the modifier and seperator; null when nothing does. */
    public String paramString;
    /** Everything after the verb, for commands whose argument may contain blanks (FIND). */
    public String verbModifierForFind;
    /** Words of the parameters that start with "-", without it (e.g. "-me" gives "me"); null if none. */
    public Vector enhancers;
    /** Where the command's output goes. */
    public CommandPluginResponse cpr;
    /** Set by the command when its output is complete. */
    public boolean forcedEnd;
    /** Set while a command collects another command's output into its own. */
    public boolean consolidatedOutput;

    /** The rows of commands this plugin supports. */
    public abstract String[] getSyntax();

    /**
     * Must be implemented; it names the plugin.
     */
    public abstract String pluginName();

    /** The DvMenu and DvMenuItem objects the plugin adds to the viewer's menu bar. */
    public abstract Vector guiMenus();

    /** What this plugin can tell about an address or symbol, or null. */
    public String whatIs(DvAddress addr, String param, DvDump dump)
    {
        // By default a plugin knows nothing about an address.
        return null;
    }

    public void setParamString(String s)
    {
        paramString = s;
    }

    /** Whether every enhancer given is one of the acceptable ones. */
    public boolean enhancersCheck(String[] acceptable)
    {
        // With no enhancers this gives true. Names are compared ignoring case.
        for (int i = 0; null != enhancers && i < enhancers.size(); i++)
        {
            boolean ok = false;
            // One match among the acceptable names is enough for the enhancer.
            for (int j = 0; j < acceptable.length; j++)
                ok |= acceptable[j].equalsIgnoreCase((String) enhancers.get(i));
            if (!ok)
                return false;
        }
        return true;
    }

    public boolean enhancerIsPresent(String e)
    {
        // False when no enhancers were given; the name is compared ignoring case.
        for (int i = 0; null != enhancers && i < enhancers.size(); i++)
            if (e.equalsIgnoreCase((String) enhancers.get(i)))
                return true;
        return false;
    }
}
