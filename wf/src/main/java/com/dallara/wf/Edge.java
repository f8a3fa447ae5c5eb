package com.dallara.wf;

import com.dallara.situate.wf.WorkflowException;

/**
 * This interface specifies the common interface for all Edges, (a relationship
 * between 2 TaskStatus nodes) and how to use.
 * 
 */
public interface Edge {
    /**
     * What is the predecessor's state that must match for this edge to be 
     * triggered.
     * 
     * @return true if this edge is triggered.
     */
    boolean evaluate() throws WorkflowException;
}
