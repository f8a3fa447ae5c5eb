// Stand-in for the platform library's MultiTypeString (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;

/** A trigger variable value kept as text with a type tag telling how to read it (13 = time in milliseconds, as Attribute.setMtsType). */
public class MultiTypeString implements Serializable, Cloneable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    private int type;
    private String value;

    public MultiTypeString()
    {
    }

    public int getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("type", type).append("value", value).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        type = r.readInt("type");
        value = r.readString("value");
        return r;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
