/*
 * Exposes WorkflowMgr statistics through the WorkflowMgrInfoMBean interface. Each getter reads one
 * list or counter from the manager passed at construction. A null list is reported as size zero.
 */
package com.dallara.wf.jmx;

import com.dallara.wf.WorkflowMgr;

import java.util.Calendar;

public class WorkflowMgrInfo implements WorkflowMgrInfoMBean {

    private final WorkflowMgr workflowMgr;

    /**
     * The manager is rejected if null, so no getter has to check it again.
     */
    public WorkflowMgrInfo(WorkflowMgr workflowMgr) throws Exception {
        if (workflowMgr == null) {
            throw new Exception("Unable to create WorkflowMgrInfoMBean");
        }
        this.workflowMgr = workflowMgr;
    }

    public int getRecentListSize() {
        if (workflowMgr.getRecentList() != null) {
            return workflowMgr.getRecentList().size();
        }
        return 0;
    }

    public int getApprovedListSize() {
        if (workflowMgr.getApprovedList() != null) {
            return workflowMgr.getApprovedList().size();
        }
        return 0;
    }

    public int getActiveListSize() {
        if (workflowMgr.getActiveList() != null) {
            return workflowMgr.getActiveList().size();
        }
        return 0;
    }

    public int getUnconfirmedListSize() {
        if (workflowMgr.getUnconfirmedList() != null) {
            return workflowMgr.getUnconfirmedList().size();
        }
        return 0;
    }

    /**
     * @return the number of workflows executed since WorkflowMgr was started
     */
    public int getWorkflowsExecutedSinceStart() {
        return workflowMgr.getTotalWorkflowsExecuted();
    }

    /**
     * Always returns 0; no history count is read from the manager yet.
     */
    public int getHistoryListSize() {
        // TO DO: add workflow list to the workflow stats and call the getter here
        return 0;
    }

    /**
     * Gives the seconds elapsed since the manager's last recorded second, floored at zero. For
     * example, now 1000 s and last 940 s gives 60. A last value equal to or after now gives 0.
     */
    public int getTimerQueueLastExecutedInSecs() {
        long currentTimeInSecs = Calendar.getInstance().getTimeInMillis() / 1000;
        // Both operands are in seconds, so despite its name the difference is in seconds.
        long lastInMilli = currentTimeInSecs - workflowMgr.getLastSecond();
        if (lastInMilli > 0) {
            return (int) lastInMilli;
        }

        return 0;
    }
}
