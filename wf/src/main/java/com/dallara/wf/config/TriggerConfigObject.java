/*
 * Holds the settings shared by trigger configurations: a TriggerVarMap, a description, an acl
 * string and the flags isDefault and allowRunAsManual. Construction gives each instance a new map,
 * but setTriggerVarMap accepts null and decodeJSON stores whatever readObject returns, so clone
 * and queryDependencies check the map for null first. clone copies the map through its own clone
 * and copies the other fields directly, and JSON, equals and hashCode cover all five fields.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.util.Objects;

public class TriggerConfigObject extends WorkflowConfigObject
{
    public TriggerConfigObject()
    {
        // Field initializers run before this body, so the null declared for triggerVarMap below is
        // replaced here, and every new instance starts with a non-null map.
        triggerVarMap = new TriggerVarMap();
    }

    @Override
    public TriggerVarMap getTriggerVarMap()
    {
        return triggerVarMap;
    }

    public void setTriggerVarMap(TriggerVarMap triggerVarMap)
    {
        this.triggerVarMap = triggerVarMap;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }
    
    public boolean allowRunAsManual()
    {
        return allowRunAsManual;
    }
    
    public void setAllowRunAsManual(boolean allowRunAsManual)
    {
        this.allowRunAsManual = allowRunAsManual;
    }
    
    public String getAcl()
    {
        return acl;
    }
    
    public void setAcl(String acl)
    {
        this.acl = acl;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        TriggerConfigObject obj = (TriggerConfigObject)super.clone();

        // Cloning the map gives the copy its own variables instead of sharing the original's; the
        // cast assumes TriggerVarMap.clone returns a TriggerVarMap.
        if (this.triggerVarMap != null)
            obj.triggerVarMap = (TriggerVarMap)this.triggerVarMap.clone();

        obj.description = description;
        obj.acl = acl;
        obj.isDefault = isDefault;
        obj.allowRunAsManual = allowRunAsManual;

        return obj;
    }

    public boolean requiresRunAsUser()
    {
        // Returns true for this class whatever its fields hold; subclasses can override it.
        return true;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException
    {
        b.startObject();

        super.encodeJSON(b);

        b.append("triggerVarMap", triggerVarMap);
        b.append("description", description);
        // The key is "isDefault", after the field name, not after the setDefault accessor.
        b.append("isDefault", isDefault);
        b.append("allowRunAsManual", allowRunAsManual);
        b.append("acl", acl);

        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
            throws JSONException
    {
        super.decodeJSON(jb);

        // Replaces the map set up by the constructor with the decoded one.
        triggerVarMap = (TriggerVarMap) jb.readObject(TriggerVarMap.class, "triggerVarMap");
        description = jb.readString("description");
        isDefault = jb.readBoolean("isDefault");
        allowRunAsManual = jb.readBoolean("allowRunAsManual");
        acl = jb.readString("acl");

        return jb;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e)
    {
        super.queryDependencies(e);

        // The map can be null here after setTriggerVarMap(null) or decodeJSON, so it is checked
        // before its dependencies are queried.
        if (triggerVarMap != null)
        {
            triggerVarMap.queryDependencies(e);
        }
    }

    @Override
    public int hashCode()
    {
        // Multiplier 61 over the same five fields equals compares; Objects.hashCode makes a null
        // map, description or acl add 0.
        int hash = 5 + super.hashCode();
        hash = 61 * hash + Objects.hashCode(this.triggerVarMap);
        hash = 61 * hash + Objects.hashCode(this.description);
        hash = 61 * hash + (this.isDefault ? 1 : 0);
        hash = 61 * hash + (this.allowRunAsManual ? 1 : 0);
        hash = 61 * hash + Objects.hashCode(this.acl);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        final TriggerConfigObject other = (TriggerConfigObject)obj;
        // The cheap flag checks run first and the map comparison runs last, so whether two maps
        // match depends on TriggerVarMap's own equals.
        if (this.isDefault != other.isDefault)
        {
            return false;
        }
        if (this.allowRunAsManual != other.allowRunAsManual)
        {
            return false;
        }
        if (!Objects.equals(this.description, other.description))
        {
            return false;
        }
        if (!Objects.equals(this.acl, other.acl))
        {
            return false;
        }
        if (!Objects.equals(this.triggerVarMap, other.triggerVarMap))
        {
            return false;
        }
        return true;
    }


    /**
     * The null here holds only until the constructor body runs and assigns a new map.
     */
    private TriggerVarMap triggerVarMap = null;

    private String description = null;

    private boolean isDefault = false;

    private boolean allowRunAsManual = false;

    private String acl = null;

    static final long serialVersionUID = -9155788540496831346L;
}
