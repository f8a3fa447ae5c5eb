/*
 * Time-schedule trigger that computes its next run from the schedule in its config, the manager's
 * calendar provider and the workflow's time zone, then registers itself with the workflow manager
 * for that second. arm and reschedule both go through scheduleUs, which records the next run date
 * and zone id. disarm unregisters the trigger and clears the date. When the manager later calls
 * fire with a tick, the workflow runs only if the trigger is still enabled. The zone id saved at
 * scheduling time is copied into each status that createTriggerStatus builds.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Principal;
import com.dallara.situate.datetime.TimeAndZone;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.trigger.status.ScheduleTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;

import org.apache.commons.logging.Log;

public class ScheduleTrigger extends Trigger
{

    private static final Log log = LogFactory.getLog(ScheduleTrigger.class);
    public static final int TIME_CHANGE_THRESHOLD = 300;
    /**
     * Null when the schedule yields no further run or after disarm; hasNextExecution tests exactly
     * this.
     */
    private Date nextExecution;
    /**
     * Zone id from the last successful scheduling; neither disarm nor a failed scheduling clears
     * it.
     */
    private String timeZone;
    private final ScheduleTriggerConfigObject config;

    /**
     * Create a new scheduled trigger
     * 
     * @param wm workflow manager
     * @param w reference to workflow
     * @param tr the trigger ref
     */
    public ScheduleTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
    {
        super(wm, w, tr);
        // The cast requires the trigger ref to carry a ScheduleTriggerConfigObject, otherwise
        // construction throws ClassCastException.
        this.config = (ScheduleTriggerConfigObject) tr.getTriggerConfig();
    }

    @Override
    public boolean isAutoTrigger()
    {
        return true;
    }

    @Override
    public int arm()
    {
        log.debug(getUniqueName() + " arm() called");
        if (isEnabled())
        {
            // Ticks are whole seconds from the manager, so the next run is computed from this tick
            // rather than the wall clock.
            long tick = wm.getLastSecond(); // current tick
            scheduleUs(tick);
            log.debug(getUniqueName() + " scheduled, tick = " + tick);
        }
        else
        {
            log.debug(getUniqueName() + " already armed");
        }
        return 0;
    }

    @Override
    public void disarm()
    {
        super.disarm();
        log.debug(getUniqueName() + " disarm called");
        // This removes the manager's pending entry, and clearing the date makes hasNextExecution
        // report false until the trigger is armed again.
        wm.unSchedule(this);
        this.nextExecution = null;
    }

    @Override
    public TriggerType type()
    {
        return TriggerType.SCHEDULE;
    }

    /**
     * Checks to see if the base calendars have changed. If true is returned the trigger was
     * re-armed.
     * 
     * @return true if the calendars have changed and the trigger was re-armed
     */
    public boolean calendarsChanged()
    {
        long tick = wm.getLastSecond(); // current tick
        // The tick is in seconds, so multiplying by 1000 gives epoch milliseconds, e.g. tick 1000
        // becomes Date(1000000).
        Date d = new Date(tick * 1000);
        // time that's next according to current base calendars
        Date ne = config.getSchedule().getNextRuntime(d, wm.getCalendarProvider(),
                w.getWorkflow().getTimeZone());
        // if it's not the current tick, then the calendars have changed
        if (!d.equals(ne))
        {
            // disarm then arm recomputes the next run from the current tick and registers it with
            // the manager again.
            disarm();
            arm();
            return true;
        }
        return false;
    }

    @Override
    public void reschedule(long tick)
    {
        // Computes the following run from the given tick; unlike arm, it does not check isEnabled
        // first.
        scheduleUs(tick);
    }

    public void fire(long tick)
    {
        if (w.isDebugEnabled())
        {
            log.debug(getUniqueName() + " fire() called");
        }
        // Fire calls can still arrive while the trigger is disabled; they only log. Otherwise
        // execution is handed to the manager with the workflow id and the firing tick.
        if (isEnabled())
        {
            wm.executeTriggeredWorkflow(this, w.getWorkflow().getId(), tick);
        }
        else
        {
            if (w.isDebugEnabled())
            {
                log.debug(getUniqueName()
                        + " will ignore fire() this trigger is disabled");
            }
        }
    }

    private void scheduleUs(long tick)
    {
        Date d = new Date(tick * 1000);
        // Get next run time. Note all calendars need to be referenced by current
        // TICK, not last run
        TimeAndZone z = new TimeAndZone();
        // getNextRuntime fills z with the run time and its zone, and returns false when no run
        // remains.
        if (config.getSchedule()
                .getNextRuntime(z, d, wm.getCalendarProvider(), w.getWorkflow().getTimeZone()))
        {
            nextExecution = z.getAsDate();
            // z.getTime() is in milliseconds; dividing by 1000 converts it to the manager's second
            // ticks, e.g. 90500 ms becomes tick 90.
            wm.schedule(this, z.getTime() / 1000);
            timeZone = z.getZoneId();
        }
        else
        {
            nextExecution = null;
        }
        if (w.isDebugEnabled())
        {
            log.info(getUniqueName() + " scheduleUs from tick = " + tick + ", yields: "
                    + nextExecution);
        }
    }

    @Override
    public Date getNextExecutionTime()
    {
        return nextExecution;
    }

    @Override
    public boolean hasNextExecution()
    {
        return nextExecution != null;
    }

    public boolean canExecuteAgainIfNotPaused()
    {
        // Uses the wall clock, not the manager's tick, and overwrites nextExecution without
        // registering anything with the manager.
        Date d = new Date();
        // Get next run time from the current time
        nextExecution = config.getSchedule().getNextRuntime(d,
                wm.getCalendarProvider(), w.getWorkflow().getTimeZone());
        return nextExecution != null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ScheduleTrigger)
        {
            // Identity is the workflow id plus the trigger name, the same two keys hashCode uses,
            // so equal triggers produce equal hashes.
            return w.getWorkflow().getId().equals(((ScheduleTrigger) o).w.getWorkflow().getId())
                    && tr.getTriggerName().equals(((ScheduleTrigger) o).tr.getTriggerName());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Combines the two keys as 17*(17*7 + idHash) + nameHash, using 0 for a null key.
        hash = 17 * hash + (this.w.getWorkflow().getId() != null
                ? this.w.getWorkflow().getId().hashCode() : 0);
        hash = 17 * hash + (this.tr.getTriggerName() != null
                ? this.tr.getTriggerName().hashCode() : 0);
        return hash;
    }

    @Override
    public TriggerStatus createTriggerStatus(Principal caller, Date lastRun, String user,
            InstanceStartupInfo isi, AnyMap paramVars)
    {
        ScheduleTriggerStatus s = new ScheduleTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL);
        // Forced runs are flagged manual and credited to the caller's user name; join runs are
        // flagged as started late.
        if (isi.getWhyStarted() == InstanceStartupInfo.WS_FORCED_SCHEDULE)
        {
            s.setExecutedManually(true);
            s.setExecutedBy(caller.getSituateUser().getName());
        }
        if (isi.getWhyStarted() == InstanceStartupInfo.WS_JOIN_SCHEDULE)
        {
            s.setStartedLate(true);
        }
        // This is null if no scheduling has succeeded yet.
        s.setTimeZone(timeZone);
        return s;
    }

    @Override
    public boolean preventMultipleExecution()
    {
        return config.getSchedule().isPreventConcurrency();
    }
    
    public String getTimeZone()
    {
        return timeZone;
    }
}
