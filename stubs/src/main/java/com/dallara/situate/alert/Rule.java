// Stand-in for the platform's alert.Rule, one rule of a rule set (com.dallara.situate is not in
// the repository).
package com.dallara.situate.alert;

import java.io.Serializable;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class Rule implements JSONSupport, Serializable
{
    private static final long serialVersionUID = 1L;

    private String guid;
    private String type;
    private String name;
    private String description;

    public Rule()
    {
    }

    public Rule(String guid, String type, String name, String description)
    {
        this.guid = guid;
        this.type = type;
        this.name = name;
        this.description = description;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("guid", guid).append("type", type).append("name", name)
                .append("description", description).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        guid = r.readString("guid");
        type = r.readString("type");
        name = r.readString("name");
        description = r.hasMember("description") ? r.readString("description") : null;
        return r;
    }
}
