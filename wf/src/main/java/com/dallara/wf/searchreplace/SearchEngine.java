package com.dallara.wf.searchreplace;

import com.dallara.situate.Principal;

/**
 * Interface used to search and replace across Workflow objects.
 */
public interface SearchEngine {
    /**
     * Each call receives the requesting principal together with the criteria.
     */
    public SearchResults search(Principal p, SearchReplace sr) ;
    public SearchResults searchAndReplace(Principal p, SearchReplace sr);

}
