/*
 * A TriggerStatus subtype that adds no state; its clone only casts the superclass copy, so all
 * copying happens in TriggerStatus.clone.
 */
package com.dallara.wf.trigger.status;

public class CiTriggerStatus extends TriggerStatus
{
    private static final long serialVersionUID = 2842379499932320688L;

    public CiTriggerStatus(String name, int status)
    {
        super(name, status);
    }

    public Object clone() throws CloneNotSupportedException
    {
        CiTriggerStatus obj = (CiTriggerStatus) super.clone();
        return obj;
    }
}
