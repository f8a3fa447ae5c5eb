package com.dallara.wf.model.biz;

import java.util.ArrayList;

/**
 * Workflow item that contains other items. Members are WorkflowItems, so groups can nest inside
 * groups.
 */
public class GroupWorkflowItem extends WorkflowItem
{
    /** The set of all items that are members of this group */
    private ArrayList<WorkflowItem> items;


}
