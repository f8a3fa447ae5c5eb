/*
 * Base JSON-serializable entity for root-cause results, with type constants ENTITY_ASSET,
 * ENTITY_WORKFLOW and ENTITY_FILEXACT. encodeJSON writes type, label and displayValue as one
 * object through the overridable getters, so a subclass's overrides supply those values. The plain
 * base reports type 0 with empty label and display value, and decodeJSON returns the reader
 * without consuming anything.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;

public class Entity implements JSONSupport, Serializable
{
    private static final long serialVersionUID = 2063704928145057396L;
    public static final int ENTITY_ASSET = 0x01;
    public static final int ENTITY_WORKFLOW = 0x02;
    public static final int ENTITY_FILEXACT = 0x03;
    
    public Entity()
    {
        super();
    }

    public int getType() {
        return 0;
    }

    public String getLabel()
    {
        return "";
    }
    
    public String getDisplayValue()
    {
        return "";
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject()
            .append("type", getType())
            .append("label", getLabel())
            .append("displayValue", getDisplayValue())
            .endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        return jb;
    }

}
