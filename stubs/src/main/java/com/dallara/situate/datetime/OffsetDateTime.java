// Stand-in for the platform library's datetime.OffsetDateTime (com.dallara.situate is not in the repository).
package com.dallara.situate.datetime;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

/** A time relative to now: an amount and its scale (0 days, 1 hours, 2 minutes). */
public class OffsetDateTime implements Cloneable, JSONSupport, java.io.Serializable
{
    private int offset;
    private int scale;

    public OffsetDateTime()
    {
    }

    public int getOffset()
    {
        return offset;
    }

    public int getScale()
    {
        return scale;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof OffsetDateTime && ((OffsetDateTime) o).offset == offset && ((OffsetDateTime) o).scale == scale;
    }

    @Override
    public int hashCode()
    {
        return 31 * offset + scale;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("offset", offset).append("scale", scale).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        offset = r.readInt("offset");
        scale = r.readInt("scale");
        return r;
    }
}
