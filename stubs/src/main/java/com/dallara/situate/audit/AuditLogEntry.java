// Stand-in for the platform's AuditLogEntry, one record of the audit log (com.dallara.situate is
// not in the repository).
package com.dallara.situate.audit;

import java.util.Date;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class AuditLogEntry implements JSONSupport
{
    private final String guid;
    private final int disposition;
    private final Date start;
    private final Date end;
    private final String objId;
    private final String objName;
    private final String group;
    private final String objType;
    private final String user;
    private final String[] keys;
    private final String[] values;
    private final Object oldValue;
    private final Object newValue;

    public AuditLogEntry(String guid, int disposition, Date start, Date end, String objId, String objName,
            String group, String objType, String user, String[] keys, String[] values, Object oldValue,
            Object newValue, Object extra1, Object extra2)
    {
        this.guid = guid;
        this.disposition = disposition;
        this.start = start;
        this.end = end;
        this.objId = objId;
        this.objName = objName;
        this.group = group;
        this.objType = objType;
        this.user = user;
        this.keys = keys;
        this.values = values;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getDisposition()
    {
        return disposition;
    }

    public Date getStart()
    {
        return start;
    }

    public Date getEnd()
    {
        return end;
    }

    public String getObjId()
    {
        return objId;
    }

    public String getObjName()
    {
        return objName;
    }

    public String getGroup()
    {
        return group;
    }

    public String getObjType()
    {
        return objType;
    }

    public String getUser()
    {
        return user;
    }

    public String[] getKeys()
    {
        return keys;
    }

    public String[] getValues()
    {
        return values;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("guid", guid).append("disposition", disposition).append("start", start)
                .append("end", end).append("objId", objId).append("objName", objName).append("group", group)
                .append("objType", objType).append("user", user).append("keys", keys).append("values", values)
                .append("newValue", newValue == null ? null : String.valueOf(newValue)).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        throw new JSONException("AuditLogEntry is not decoded");
    }
}
