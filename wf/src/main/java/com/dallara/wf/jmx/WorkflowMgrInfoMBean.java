package com.dallara.wf.jmx;

/**
 * Standard MBean interface. JMX exposes each getter as a read-only attribute named without "get",
 * for example RecentListSize.
 */
public interface WorkflowMgrInfoMBean {

    /**
     * @return the number of recent workflow documents that have been executed (or are currently running)
     */
    public int getRecentListSize();

    /**
     * @return the number of approved workflow documents that are available to be executed on the
     *         server when an event occurs
     */
    public int getApprovedListSize();

    /**
     * @return the number of workflow documents that are currently running
     */
    public int getActiveListSize();

    /**
     * @return the number of unconfirmed workflow documents waiting to be processed
     */
    public int getUnconfirmedListSize();

    /**
     * @return the number of archived workflow documents that have previously been executed
     */
    public int getHistoryListSize();

    /**
     * @return the number of workflows executed since WorkflowMgr was started
     */
    public int getWorkflowsExecutedSinceStart();

    /**
     * @return the time since the timer queue last executed
     */
    public int getTimerQueueLastExecutedInSecs();
}
