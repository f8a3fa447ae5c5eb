// Stand-in for the platform's CMDB history query (com.dallara.situate is not in the repository).
package com.dallara.situate.cmdb2;

import java.util.Date;

/**
 * Which past versions of a CI to return: a query type, query options, an optional time range
 * (first, last) and a number of versions. A new query has type 1, options 2 and 0 versions.
 */
public class HistoryQuery
{
    private int queryType;
    private int queryOptions;
    private Date first;
    private Date last;
    private int versions;

    public HistoryQuery()
    {
        this(1, 2);
    }

    public HistoryQuery(int queryType, int queryOptions)
    {
        this.queryType = queryType;
        this.queryOptions = queryOptions;
    }

    public int getQueryType()
    {
        return queryType;
    }

    public int getQueryOptions()
    {
        return queryOptions;
    }

    public void setFirst(Date first)
    {
        this.first = first;
    }

    public void setLast(Date last)
    {
        this.last = last;
    }

    public void setVersions(int versions)
    {
        this.versions = versions;
    }
}
