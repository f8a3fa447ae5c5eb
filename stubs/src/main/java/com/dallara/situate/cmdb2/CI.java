// Stand-in for the platform's CMDB configuration item (com.dallara.situate is not in the repository).
package com.dallara.situate.cmdb2;

import com.dallara.situate.Acl;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attributes;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

/**
 * A configuration item of the CMDB: an id (null until the CMDB stores it), a type name, its
 * properties and an access list. In JSON: {"id", "typeName", "properties", "acl"}.
 */
public class CI implements JSONSupport
{
    private String id;
    private String typeName;
    private AnyMap properties;
    private Acl acl;

    public CI()
    {
        this(null, null, null, null);
    }

    /**
     * @param properties the item's properties; null gives empty Attributes
     */
    public CI(String id, String typeName, AnyMap properties, Acl acl)
    {
        this.id = id;
        this.typeName = typeName;
        this.properties = (properties != null) ? properties : new Attributes();
        this.acl = acl;
    }

    public String getId()
    {
        return id;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public AnyMap getProperties()
    {
        return properties;
    }

    public Acl getAcl()
    {
        return acl;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        encodeMembers(b);
        return b.endObject();
    }

    /** Appends the members of this item to an open object. */
    protected void encodeMembers(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.append("id", id)
                .append("typeName", typeName)
                .append("properties", properties)
                .append("acl", acl);
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        id = r.hasMember("id") ? r.readString("id") : null;
        typeName = r.hasMember("typeName") ? r.readString("typeName") : null;
        Attributes p = r.hasMember("properties") ? (Attributes) r.readObject(Attributes.class, "properties") : null;
        properties = (p != null) ? p : new Attributes();
        acl = r.hasMember("acl") ? (Acl) r.readObject(Acl.class, "acl") : null;
        return r;
    }
}
