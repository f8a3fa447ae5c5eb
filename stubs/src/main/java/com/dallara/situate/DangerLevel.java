// Stand-in for the platform library's DangerLevel (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;

/** How dangerous running a trigger is (how much confirmation it needs). */
public class DangerLevel implements Serializable, Cloneable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    private int level;

    public DangerLevel()
    {
    }

    public DangerLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("level", level).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        level = r.readInt("level");
        return r;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
