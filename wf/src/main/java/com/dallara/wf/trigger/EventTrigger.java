/*
 * Starts workflow instances from asset events: while armed it listens on the workflow manager and,
 * when an event's class matches the one event type configured for this trigger (new asset,
 * reconnection or addition to a group), fires the container with the asset's name and id. The name
 * of the last asset that fired is kept and reported in the trigger status.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.config.EventTriggerConfig;
import com.dallara.wf.trigger.status.EventTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;

import org.apache.commons.logging.Log;

public class EventTrigger extends Trigger implements SitEventListener
{
	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

	/**
	 * Read once in the constructor; its event type is compared on every event.
	 */
	EventTriggerConfig config;
	/**
	 * Name of the last asset whose event fired this trigger; null until the first firing.
	 */
	private String target;

	public EventTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
	{
		super(wm, w, tr);
		config = (EventTriggerConfig)tr.getTriggerConfig();
	}

	public boolean isAutoTrigger()
	{
		return (true);
	}

	public int arm()
	{
		wm.addEventListener(this);
		return (1);
	}

	public void disarm()
	{
		super.disarm();
		wm.removeEventListener(this);
	}

	public void handleEvent(SitEvent se)
	{
		// The three branches differ only in the event class and configured type they need, and
		// each passes asset and assetId; since an event has one class, at most one branch fires
		// per event.
		if (se.getCls().equals("NEW_ASSET"))
			if (config.getEventType() == EventTriggerConfig.EVENT_NEW_ASSET)
			{
				// Event trigger configured to fire on type NEW_ASSET
				AnyMap vs = new CAnyMap();
				target = se.getAssetName();
				vs.setAttribute("asset", se.getAssetName());
				vs.setAttribute("assetId", se.getAssetId());
				fire(vs, se);
			}

		if (se.getCls().equals("RECONNECTED"))
			if (config.getEventType() == EventTriggerConfig.EVENT_ASSET_RECONNECTED)
			{
				// Event trigger configured to fire on types: RECONNECTED
				// Want to fire when ever the asset reconnects

				AnyMap vs = new CAnyMap();
				target = se.getAssetName();
				vs.setAttribute("asset", se.getAssetName());
				vs.setAttribute("assetId", se.getAssetId());
				fire(vs, se);
			}

		if (se.getCls().equals("ASSET_ADDED_TO_GROUP"))
			if (config.getEventType() == EventTriggerConfig.EVENT_ASSET_ADDED_TO_GROUP)
			{
				// Event trigger configured to fire on types: ASSET_ADDED_TO_GROUP

				AnyMap vs = new CAnyMap();
				target = se.getAssetName();
				vs.setAttribute("asset", se.getAssetName());
				vs.setAttribute("assetId", se.getAssetId());
				fire(vs, se);
			}

	}

	/**
	 * The event itself goes into the startup info; the instance starts with caller name <Event>
	 * and no variable set.
	 */
	public void fire(AnyMap vs, SitEvent e)
	{
		InstanceStartupInfo isi = InstanceStartupInfo.makeEventStart(this, e);
		w.fireTrigger(this, "<Event>", vs, null, null, isi);
	}

	public TriggerType type()
	{
		return (TriggerType.EVENT);
	}

	public TriggerStatus createTriggerStatus(Principal caller, Date lastRun, String user, InstanceStartupInfo isi, AnyMap paramVars)
	{
		// The status carries the configured event type and the last fired asset, which is null if
		// none fired yet.
		EventTriggerStatus s = new EventTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL, config.getEventType(), target);
		return (s);
	}
}
