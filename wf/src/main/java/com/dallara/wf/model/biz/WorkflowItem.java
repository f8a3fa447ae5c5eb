/*
 * Base workflow item holding an id, description and step name for subtypes.
 */
package com.dallara.wf.model.biz;

public class WorkflowItem
{
    private String id;
    private String description;
    private String stepName;
}
