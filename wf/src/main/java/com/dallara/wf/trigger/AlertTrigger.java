/*
 * Starts a workflow for alerts that pass the configured filter, after the configured delay. arm
 * stores the config and registers with the alert dispatcher, and disarm unregisters. alertUpdated
 * must not run before arm, since it reads conf. Passing alerts are kept by guid in a concurrent
 * map, and a timer is scheduled only the first time a guid is stored. When the timer runs, fire
 * receives the latest stored copy unless alertDestroyed removed it in the meantime.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Principal;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.alert.Alert;
import com.dallara.situate.alert.AlertListener;
import com.dallara.situate.alert.AlertModelInterface;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.AlertTriggerConfig;
import com.dallara.wf.trigger.status.AlertTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

public class AlertTrigger extends Trigger implements AlertListener
{
	private static final Log		log		= LogFactory.getLog(AlertTrigger.class);
	/**
	 * Keyed by alert guid. An entry stays after firing, so later updates of the same alert
	 * schedule nothing until alertDestroyed removes it.
	 */
	private final ConcurrentHashMap<String, Alert>	alerts	= new ConcurrentHashMap<String, Alert>();
	private AlertTriggerConfig		conf;

	public AlertTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
	{
		super(wm, w, tr);
	}

	public int arm()
	{
		if (log.isDebugEnabled())
			log.debug("AlertTrigger armed");

		conf = (AlertTriggerConfig) tr.getTriggerConfig();

		wm.getAlertDispatcher().addListener(this);

		return 1;
	}

	/**
	 * An alert trigger gets run automatically
	 */
	public boolean isAutoTrigger()
	{
		return true;
	}
	
	public void disarm()
	{
		super.disarm();

		if (log.isDebugEnabled())
			log.debug("AlertTrigger disarmed");

		wm.getAlertDispatcher().removeListener(this);
	}

    public TriggerType type()
    { 
    	return TriggerType.ALERT; 
    }

	public void fire(Alert alert)
	{
		if (log.isDebugEnabled())
			log.debug("AlertTrigger fired: " + alert.getGuid());

		AlertModelInterface ami = wm.getAlertModelInterface();

		alert.setAlertModel(ami);

		CAnyMap anyMap = null;
		VariableSet vs = null;

		// Workflow option bits select how the alert is passed in
		if ((w.getWorkflow().getOptions() & 1) != 0)
		{
			vs = new VariableSet();
			try
			{
				vs.defineVariable("alert", alert);
			}
			catch (ReadOnlyVariableSetException e)
			{
				// Should never happen
			}
		}

		if ((w.getWorkflow().getOptions() & 2) != 0)
		{
			anyMap = new CAnyMap();
			anyMap.setAlertAttribute("alert", alert);
		}

		InstanceStartupInfo isi = InstanceStartupInfo.makeAlertInfo(alert);

		w.fireTrigger(this, "<Alert>", anyMap, vs, null, isi);
	}

	public void alertUpdated(Alert alert)
	{
		if (!conf.getFilter().passes(alert))
			return;

		if (log.isDebugEnabled())
			log.debug("AlertTrigger alert passed trigger: " + alert.getGuid());

		// The delay is multiplied by 1000 for the timer, so a delay of 30 is passed as 30000.
		final int time = conf.getDelay();
		// put returns the prior value atomically, so only the first update of a guid gets null
		// here and schedules a timer, even when updates race.
		boolean runit = alerts.put(alert.getGuid(), alert) == null;

		if (runit)
		{
			final String s = alert.getGuid();

			ThreadPool.setTimer(new Runnable()
			{
				public void run()
				{
					// Looked up when the timer runs rather than captured, so updates stored during
					// the delay are used and a destroyed alert fires nothing.
					Alert a = alerts.get(s);

					if (a != null)
						fire(a);
				}
			}, time * 1000);
		}
	}

	public void alertDestroyed(String guid)
	{
		if (log.isDebugEnabled())
			log.debug("AlertTrigger alert destroyed: " + guid);

		alerts.remove(guid);
	}

	public void onAlertListenerConnected()
	{
	}

	public void onAlertListenerDisconnected()
	{
	}

	public void onStartSync()
	{
	}

	public void onEndSync()
	{
	}

	public TriggerStatus createTriggerStatus(Principal caller, Date lastRun,
		String user, InstanceStartupInfo isi, AnyMap paramVars)
	{
		return new AlertTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL);
	}
}
