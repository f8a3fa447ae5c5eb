/*
 * Holds a business workflow's data on top of Approvable: an access list, three integer settings,
 * identifying text, an optional queue name and its items in order.
 */
package com.dallara.wf.model.biz;

import com.dallara.situate.Acl;
import com.dallara.wf.model.Approvable;

import java.util.ArrayList;

public class BizWorkflow extends Approvable
{
    private Acl acl;
    private int confirm;
    private int notify;
    private int cleanup;

    private String queueName = null;

    private String name;
    private String id;
    private String description;
    private String keywords;
    private ArrayList<WorkflowItem> items;

}
