// Stand-in for the senex table layer's EODRun row (com.senex is not in the repository).
package com.senex.tableObj;

import java.sql.Timestamp;

public class EODRun extends DatabaseObject
{
    public EODRun()
    {
        super("EODRun", "EntityID", "ProcDate");
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setProcDate(Timestamp value)
    {
        set("ProcDate", value);
    }

    public void setLastUpdated(Timestamp value)
    {
        set("LastUpdated", value);
    }

    public void setValid(boolean value)
    {
        set("Valid", value);
    }

    public int getVersion()
    {
        return getInt("Version");
    }

    public void setVersion(int value)
    {
        set("Version", value);
    }
}
