/*
 * Records one approval: the approving user and the time it was applied, as epoch milliseconds.
 */
package com.dallara.wf.model;

import java.util.Date;

public class ApprovalEntry {

    private static final long serialVersionUID = -8808532839651452394L;
    private String user;
    private long timeApplied;

    public ApprovalEntry() {
    }

    /**
     * A null date leaves timeApplied at its default of 0.
     */
    public ApprovalEntry(String user, Date timeApplied) {
        this.user = user;
        if (timeApplied != null) {
            this.timeApplied = timeApplied.getTime();
        }
    }

    /**
     * Returns approver user
     *
     * @return approver user
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets approving user
     *
     * @param user user
     */
    public void setUser(String user) {
        this.user = user;
    }

    public long getTimeApplied() {
        return timeApplied;
    }

    public void setTimeApplied(long timeApplied) {
        this.timeApplied = timeApplied;
    }

    /**
     * Passes a null date so the constructor skips the Date conversion, then copies the raw
     * millisecond value directly. The user string is copied into a new String object.
     */
    @Override
    public Object clone() {
        ApprovalEntry newEntry = new ApprovalEntry(user == null ? null : new String(user), null);
        newEntry.timeApplied = timeApplied;
        return newEntry;
    }

}
