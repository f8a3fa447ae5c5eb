package com.dallara.wf;

import com.dallara.situate.Attributes;

import java.io.Serializable;

/**
 * One page of a history search: the entries found, the total number of matches and the offset
 * of the first entry in this page.
 */
public class WorkflowSearchInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Attributes[] results;
    private final int total;
    private final int offset;

    public WorkflowSearchInfo(Attributes[] results, int total, int offset) {
        this.results = results;
        this.total = total;
        this.offset = offset;
    }

    public Attributes[] getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }

    public int getOffset() {
        return offset;
    }
}
