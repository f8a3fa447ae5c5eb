// Stand-in for the platform's GroupConfigObject, the settings of a group sent by the web client
// (com.dallara.situate is not in the repository): a group id and its attributes.
package com.dallara.situate.grouping;

import com.dallara.situate.Attributes;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class GroupConfigObject implements JSONSupport
{
    private String groupId;
    private Attributes config = new Attributes();

    public String getGroupId()
    {
        return groupId;
    }

    public Attributes getConfig()
    {
        return config;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("groupId", groupId).append("config", config).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        groupId = r.hasMember("groupId") ? r.readString("groupId") : null;
        if (r.hasMember("config"))
            config = (Attributes) r.readObject(Attributes.class, "config");
        return r;
    }
}
