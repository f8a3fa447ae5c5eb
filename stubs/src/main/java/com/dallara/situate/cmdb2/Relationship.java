// Stand-in for the platform's CMDB relationship (com.dallara.situate is not in the repository).
package com.dallara.situate.cmdb2;

import com.dallara.situate.Acl;
import com.dallara.situate.AnyMap;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

/**
 * A CI that links two other CIs, named by their ids. In JSON a CI with "from" and "to" added.
 */
public class Relationship extends CI
{
    private String from;
    private String to;

    public Relationship(String id, String typeName, AnyMap properties, String from, String to, Acl acl)
    {
        super(id, typeName, properties, acl);
        this.from = from;
        this.to = to;
    }

    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    @Override
    protected void encodeMembers(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        super.encodeMembers(b);
        b.append("from", from).append("to", to);
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        super.decodeJSON(r);
        from = r.hasMember("from") ? r.readString("from") : null;
        to = r.hasMember("to") ? r.readString("to") : null;
        return r;
    }
}
