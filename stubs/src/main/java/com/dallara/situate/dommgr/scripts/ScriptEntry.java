// Stand-in for the platform's ScriptEntry, a stored script (com.dallara.situate is not in the
// repository). The host keeps each script as the file <install>/data/scripts/<id>.txt; an empty
// file <id>.expand beside it marks a script whose variables are expanded before it runs.
package com.dallara.situate.dommgr.scripts;

import java.io.Serializable;

public class ScriptEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_FLAVOR_NAME = "default";

    private final String id;
    private final String name;
    private final ScriptFlavorEntry flavor;
    private final boolean expand;

    public ScriptEntry(String id, String name, String path, boolean expand)
    {
        this.id = id;
        this.name = name;
        this.flavor = new ScriptFlavorEntry(path);
        this.expand = expand;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isExpand()
    {
        return expand;
    }

    /** The one flavor of the script; its guid is the script file's path. */
    public ScriptFlavorEntry getFlavorEntry(String flavorName)
    {
        return flavor;
    }

    public static class ScriptFlavorEntry implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String scriptGuid;

        public ScriptFlavorEntry(String scriptGuid)
        {
            this.scriptGuid = scriptGuid;
        }

        public String getScriptGuid()
        {
            return scriptGuid;
        }
    }
}
