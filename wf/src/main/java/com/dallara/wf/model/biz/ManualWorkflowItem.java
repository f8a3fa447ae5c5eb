/*
 * A workflow item subtype that adds no fields or behaviour.
 */
package com.dallara.wf.model.biz;

public class ManualWorkflowItem extends WorkflowItem
{

}
