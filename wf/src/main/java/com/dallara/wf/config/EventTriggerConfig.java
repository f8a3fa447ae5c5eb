/*
 * Holds the settings of a trigger fired by an asset event, adding one int event type to
 * TriggerConfigObject. The event type is picked from three constants and defaults to the new-asset
 * event. clone, the JSON methods and equals extend the superclass's handling with eventType.
 * hashCode uses eventType alone, and getDifferences reports only what the superclass finds.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;

public class EventTriggerConfig
    extends TriggerConfigObject
{
    public EventTriggerConfig()
    {
    }

    /**
     * Values for eventType; nothing in this class checks that a set or decoded value is one of
     * them.
     */
    public static final int EVENT_NEW_ASSET           = 1;
    public static final int EVENT_ASSET_ADDED_TO_GROUP = 2;
    public static final int EVENT_ASSET_RECONNECTED   = 3;

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        EventTriggerConfig c = (EventTriggerConfig)super.clone();

        c.eventType = this.eventType;

        return c;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs)
    {
        // No entry of its own is added, so two configs that differ only in eventType yield no
        // Difference here.
        super.getDifferences(diffs,rhs);
    }

    public int getEventType()
    {
        return eventType;
    }

    public void setEventType(int eventType)
    {
        this.eventType = eventType;
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
        throws JSONException
    {
        super.decodeJSON(jb);
        eventType = jb.readInt("eventType");
        return jb;
    }
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException
    {
        // The superclass writes between startObject and endObject, and eventType is the last key;
        // decodeJSON reads it back under the same name.
        b.startObject();
        super.encodeJSON(b);

        return b.append("eventType",eventType).endObject();
    }
    
    @Override
    public int hashCode() {
        // Only eventType is hashed, and equals also checks super.equals, so equal configs still
        // share a hash; for example, type 2 gives 29*3+2 = 89.
        int hash = 3;
        hash = 29 * hash + this.eventType;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final EventTriggerConfig other = (EventTriggerConfig) obj;
        if (this.eventType != other.eventType) {
            return false;
        }
        return true;
    }
    
    
    // Instance variable
    private int eventType = EVENT_NEW_ASSET;

    // static values
    static final long serialVersionUID = -7223043889153632830L;
}
