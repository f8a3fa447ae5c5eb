/*
 * Starts workflow instances from file activity by handing arm and disarm to a polling
 * implementation created in the constructor. fireTrigger forwards a start request to the container
 * with this trigger as its source, and the status reports the file set taken from the instance's
 * startup info.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Directory;
import com.dallara.situate.Principal;
import com.dallara.situate.sel.VariableSet;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.FileTriggerConfig;
import com.dallara.wf.trigger.file.FileTriggerInterface;
import com.dallara.wf.trigger.file.FileTriggerPollImpl;
import com.dallara.wf.trigger.status.FileTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;

/**
 * 
 * File trigger
 * 
 * Arming and disarming are delegated to a FileTriggerInterface
 * implementation.
 */
public class FileTrigger extends Trigger
{
	protected Directory dir;
	protected boolean done = false;
	protected FileTriggerConfig config;

	private final FileTriggerInterface impl;

	public FileTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
	{
		super(wm, w, tr);
		// Using poll implementation
		impl = new FileTriggerPollImpl(this, wm, w, tr);
	}

	public int arm()
	{
		return (impl.arm());
	}

	public void disarm()
	{
		// Base disarm runs first, then polling is stopped.
		super.disarm();
		impl.disarm();
	}

	public TriggerType type()
	{
		return (TriggerType.FILE);
	}

	public TriggerStatus createTriggerStatus(Principal caller, Date lastRun, String user,
		InstanceStartupInfo isi,
		AnyMap paramVars)
	{
		FileTriggerStatus s = new FileTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL);
		// isi must be non-null, since its file set is read unconditionally.
		s.setFiles(isi.getFileSet());
		return (s);
	}

	public boolean isAutoTrigger()
	{
		return (true);
	}

	public void fireTrigger(String caller, AnyMap inputs, VariableSet vs,
		InstanceStartupInfo isi)
	{
		// Passes the caller, inputs, variable set and startup info through unchanged, with null in
		// the fifth argument.
		w.fireTrigger(this, caller, inputs, vs, null, isi);
	}
}
