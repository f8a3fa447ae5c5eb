// Stand-in for the platform's SituateProperties (com.dallara.situate is not in the repository):
// typed reads of the server properties held by the ModuleClassLoader.
package com.dallara.situate;

import com.dallara.situate.agent.ModuleClassLoader;

public class SituateProperties
{
    private final ModuleClassLoader mcl;

    public SituateProperties(ModuleClassLoader mcl)
    {
        this.mcl = mcl;
    }

    public String getStringProperty(String key, String def)
    {
        String v = mcl.getSituateProperty(key);
        return v == null ? def : v;
    }

    public boolean getBooleanProperty(String key, boolean def)
    {
        String v = mcl.getSituateProperty(key);
        if (v == null)
            return def;
        v = v.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
    }

    /** See ModuleClassLoader.parseLevel. */
    public int getLevelProperty(String key, int def)
    {
        return ModuleClassLoader.parseLevel(mcl.getSituateProperty(key), def);
    }

    public boolean isDebugEnabled(String key)
    {
        return mcl.isDebugEnabled(key);
    }

    public boolean isTraceEnabled(String key)
    {
        return mcl.isTraceEnabled(key);
    }
}
