// Stand-in for the senex table layer's Audit row (com.senex is not in the repository).
package com.senex.tableObj;

import java.sql.Timestamp;

public class Audit extends DatabaseObject
{
    public Audit()
    {
        super("Audit", "ID");
    }

    public void setAccountID(int value)
    {
        set("AccountID", value);
    }

    public void setAttachTo(String value)
    {
        set("AttachTo", value);
    }

    public void setAttachType(int value)
    {
        set("AttachType", value);
    }

    public void setAuditType(int value)
    {
        set("AuditType", value);
    }

    public void setCode(int value)
    {
        set("Code", value);
    }

    public void setDescription(String value)
    {
        set("Description", value);
    }

    public void setEffectDate(Timestamp value)
    {
        set("EffectDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setError(String value)
    {
        set("Error", value);
    }

    public void setException(String value)
    {
        set("Exception", value);
    }

    public void setSeverity(int value)
    {
        set("Severity", value);
    }

    public void setTraderID(int value)
    {
        set("TraderID", value);
    }
}
