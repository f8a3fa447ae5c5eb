// Stand-in for the platform's AuditLogQueryResult (com.dallara.situate is not in the repository).
package com.dallara.situate.audit;

import java.util.ArrayList;
import java.util.Date;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class AuditLogQueryResult implements JSONSupport
{
    private final ArrayList<AuditLogEntry> entries;
    private final boolean more;
    private final int first;
    private final int total;
    private Date afterDate;

    public AuditLogQueryResult(ArrayList<AuditLogEntry> entries, boolean more, int first, int total)
    {
        this.entries = entries;
        this.more = more;
        this.first = first;
        this.total = total;
    }

    public ArrayList<AuditLogEntry> getEntries()
    {
        return entries;
    }

    public boolean isMore()
    {
        return more;
    }

    public Date getAfterDate()
    {
        return afterDate;
    }

    public void setAfterDate(Date afterDate)
    {
        this.afterDate = afterDate;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("entries", entries).append("more", more).append("first", first)
                .append("total", total).append("afterDate", afterDate).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        throw new JSONException("AuditLogQueryResult is not decoded");
    }
}
