/*
 * Trigger of ACTION type that sets up no listener or timer: arming only returns 1, disarming
 * defers to the base class, and each status it creates starts as INITIAL under the trigger's name.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Principal;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.trigger.status.ActionTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;

public class ActionTrigger extends Trigger
{

	public ActionTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
	{
		super(wm, w, tr);
	}

	@Override
	public int arm()
	{
		// Nothing is registered here, unlike the listener-based triggers in this package.
		return 1;
	}
	
	@Override
	public void disarm()
	{
		super.disarm();
	}

    @Override
    public TriggerType type()
    { 
    	return TriggerType.ACTION; 
    }

	@Override
	public TriggerStatus createTriggerStatus(Principal caller, Date lastRun,
		String user, InstanceStartupInfo isi, AnyMap paramVars)
	{
		// All of caller, lastRun, user, isi and paramVars are ignored.
		ActionTriggerStatus s = new ActionTriggerStatus(
				tr.getTriggerName(), TaskStatus.INITIAL);

		return s;
	}
}
