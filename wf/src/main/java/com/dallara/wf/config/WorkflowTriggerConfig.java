package com.dallara.wf.config;

/**
 * This trigger has only the basic trigger config - there is no custom config.
 */
public class WorkflowTriggerConfig extends TriggerConfigObject {

    public Object clone() throws CloneNotSupportedException {
        // The cast only holds if the superclass clone keeps the runtime class.
        WorkflowTriggerConfig c = (WorkflowTriggerConfig) super.clone();
        return c;
    }
    static final long serialVersionUID = -2839616401669511331L;
}
