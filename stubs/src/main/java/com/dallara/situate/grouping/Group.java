// Stand-in for the platform's grouping.Group, a named group of objects (com.dallara.situate is not
// in the repository).
package com.dallara.situate.grouping;

import java.util.ArrayList;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class Group implements JSONSupport
{
    private String id;
    private String name;
    private String parentId;
    private ArrayList<String> members = new ArrayList<String>();

    public Group()
    {
    }

    public Group(String id, String name, String parentId, ArrayList<String> members)
    {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.members = members;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getParentId()
    {
        return parentId;
    }

    public ArrayList<String> getMembers()
    {
        return members;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("id", id).append("name", name).append("parentId", parentId)
                .append("members", members).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        id = r.hasMember("id") ? r.readString("id") : null;
        name = r.readString("name");
        parentId = r.hasMember("parentId") ? r.readString("parentId") : null;
        members = r.hasMember("members") ? r.readArrayList(String.class, "members") : new ArrayList<String>();
        return r;
    }
}
