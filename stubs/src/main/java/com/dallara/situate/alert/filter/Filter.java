// Stand-in for the platform's alert filter (com.dallara.situate is not in the repository): an
// alert passes when its id is one of the listed ids (none listed = any id) and its severity is at
// least minSeverity.
package com.dallara.situate.alert.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.alert.Alert;

public class Filter implements JSONSupport, Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<String> ids = new ArrayList<String>();
    private int minSeverity;

    public boolean passes(Alert alert)
    {
        return alert.getSeverity() >= minSeverity && (ids.isEmpty() || ids.contains(alert.getId()));
    }

    public String getStringRepresentation()
    {
        return (ids.isEmpty() ? "any alert" : "alert id in " + ids) + ", severity >= " + minSeverity;
    }

    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try
        {
            Filter f = (Filter) super.clone();
            f.ids = (ArrayList<String>) ids.clone();
            return f;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof Filter && ((Filter) o).ids.equals(ids) && ((Filter) o).minSeverity == minSeverity;
    }

    public int hashCode()
    {
        return Objects.hash(ids, minSeverity);
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("ids", ids).append("minSeverity", minSeverity).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        ids = r.hasMember("ids") ? r.readArrayList(String.class, "ids") : new ArrayList<String>();
        minSeverity = r.hasMember("minSeverity") ? r.readInt("minSeverity") : 0;
        return r;
    }
}
