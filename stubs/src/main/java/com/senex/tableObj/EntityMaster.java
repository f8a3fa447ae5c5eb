// Stand-in for the senex table layer's EntityMaster row (com.senex is not in the repository).
package com.senex.tableObj;

import java.sql.Timestamp;

public class EntityMaster extends DatabaseObject
{
    public EntityMaster()
    {
        super("EntityMaster", "ID");
    }

    public String getDisplayName()
    {
        return getString("DisplayName");
    }

    public String getEODTime()
    {
        return getString("EODTime");
    }

    public String getEODTimezone()
    {
        return getString("EODTimezone");
    }

    public Timestamp getLastProcessTime()
    {
        return getTimestamp("LastProcessTime");
    }

    public void setLastProcessTime(Timestamp value)
    {
        set("LastProcessTime", value);
    }

    public Timestamp getResetProcessTime()
    {
        return getTimestamp("ResetProcessTime");
    }

    public void setResetProcessTime(Timestamp value)
    {
        set("ResetProcessTime", value);
    }
}
