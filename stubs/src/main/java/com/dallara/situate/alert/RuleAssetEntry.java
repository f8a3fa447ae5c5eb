// Stand-in for the platform's RuleAssetEntry, an asset a rule set applies to (com.dallara.situate
// is not in the repository).
package com.dallara.situate.alert;

import java.io.Serializable;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class RuleAssetEntry implements JSONSupport, Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("name", name).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        name = r.readString("name");
        return r;
    }
}
