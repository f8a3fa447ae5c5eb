/*
 * Collects the SearchResult objects from one search together with five counters: approved found
 * and searched, submitted found and searched, and replaced. Results are added one at a time, while
 * all counters are set at once through setSearchStats. Both are written to JSON, and decoding
 * always throws.
 */
package com.dallara.wf.searchreplace;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The results from a call to search
 * 
 */
public class SearchResults implements JSONSupport, Serializable
{
    /**
     * Final and created empty, so it is never null; getResults hands out this same list.
     */
    private final List<SearchResult> results = new ArrayList<SearchResult>();
    private int nApprovedFound = 0;
    private int nApprovedSearched = 0;
    private int nSubmittedFound = 0;
    private int nSubmittedSearched = 0;
    private int nReplaced = 0;

    
    private static final long serialVersionUID = 1757708288888077178L;
    
    
    public void addResult(SearchResult r)
    {
        results.add(r);
    }
    
    public List<SearchResult> getResults()
    {
        return results;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder builder) throws NoJSONMappingException
    {
        return builder.startObject().append("results",results).
                append("nApprovedFound",nApprovedFound).append("nApprovedSearched",nApprovedSearched).
                append("nSubmittedFound",nSubmittedFound).append("nSubmittedSearched",nSubmittedSearched).
                append("nReplaced",nReplaced).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        throw new JSONException("It does not make sense to read a SearchResult");
    }

    /**
     * Overwrites all five counters in one call, in the order approved found, approved searched,
     * submitted found, submitted searched, replaced.
     */
    public void setSearchStats(int aFound, int aSearched, int sFound, int sSearched, int replaced)
    {
        nApprovedFound = aFound;
        nApprovedSearched = aSearched;
        nSubmittedFound = sFound;
        nSubmittedSearched = sSearched;
        nReplaced = replaced;
    }
}
