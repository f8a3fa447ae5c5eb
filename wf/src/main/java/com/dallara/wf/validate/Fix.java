/*
 * Serializable record of one fix, naming a source object and a target object by id and name, plus
 * an int type code. ValidationSession holds a list of these. Instances are filled through the
 * setters, and encodeJSON writes all five fields as one object.
 */
package com.dallara.wf.validate;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;

public class Fix implements Serializable, JSONSupport
{
    private static final long serialVersionUID = -8109266845044011134L;

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getFromObjectId()
    {
        return fromObjectId;
    }

    public void setFromObjectId(String fromObjectId)
    {
        this.fromObjectId = fromObjectId;
    }

    public String getFromObjectName()
    {
        return fromObjectName;
    }

    public void setFromObjectName(String fromObjectName)
    {
        this.fromObjectName = fromObjectName;
    }

    public String getToObjectId()
    {
        return toObjectId;
    }

    public void setToObjectId(String toObjectId)
    {
        this.toObjectId = toObjectId;
    }

    public String getToObjectName()
    {
        return toObjectName;
    }

    public void setToObjectName(String toObjectName)
    {
        this.toObjectName = toObjectName;
    }

    /**
     * No range is checked for type here; it defaults to 0, and the string fields stay null until
     * they are set.
     */
    private int type;
    private String fromObjectId;
    private String fromObjectName;
    private String toObjectId;
    private String toObjectName;

    /**
     * Fields are written in a fixed order, and null ids or names are passed to the builder as they
     * are.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        b.append("type", type);
        b.append("fromObjectId", fromObjectId);
        b.append("fromObjectName", fromObjectName);
        b.append("toObjectId", toObjectId);
        b.append("toObjectName", toObjectName);
        return (b.endObject());
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        return jb;
    }
}
