/*
 * Callbacks ExecLogReader makes for each task status, progress counts, and the end or failure of a
 * read.
 */
package com.dallara.wf.reader;

import com.dallara.wf.TaskStatus;

public interface ReaderListener
{
    public void taskUpdated(TaskStatus ts);

    public void logReadComplete();
    
    public void logReadFailed(Exception ex);
    
    public void update(int totalRead, int totalRecords, int state);
}
