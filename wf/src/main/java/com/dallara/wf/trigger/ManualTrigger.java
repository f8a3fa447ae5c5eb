/*
 * A trigger with nothing to watch: arming does no work, instances start only through outside
 * calls, and its status records the name of the user who started them.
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
import com.dallara.wf.trigger.status.ManualTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;

public class ManualTrigger extends Trigger
{
	public ManualTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
	{
		super(wm, w, tr);
	}

	public int arm()
	{
		// No listener or timer is set up, so arming always returns 1.
		return (1);
	}

	public void disarm()
	{
		super.disarm();
	}

	public TriggerType type()
	{
		return (TriggerType.MANUAL);
	}

	public TriggerStatus createTriggerStatus(Principal caller, Date lastRun, String user,
		InstanceStartupInfo isi,
		AnyMap paramVars)
	{
		ManualTriggerStatus s = new ManualTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL);
		// caller and its user must be non-null, since the name is read directly.
		s.setExecutedBy(caller.getSituateUser().getName());
		return (s);
	}
}
