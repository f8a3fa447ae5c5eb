/*
 * Reads an instance's execution log from the directory in repeated asynchronous batches and passes
 * each task status and progress figure to a ReaderListener. start queues go on the thread pool,
 * and go asks the directory for records from nextId. The directory answers through onComplete,
 * which delivers the records and schedules go again on a timer. This repeats until the log is
 * complete, the reader is stopped or a read fails. Reading first uses getLogEntries2 and switches
 * for good to getLogEntries after its first non-timeout error.
 */
package com.dallara.wf.reader;

import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TimeoutException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowLogRecord;

import org.apache.commons.logging.Log;

public class ExecLogReader implements FutureResultListener
{
    private final static Log log   = LogFactory.getLog(ExecLogReader.class);
    private final Directory            d;
    private final String               workflowId;
    private final String               instanceId;
    private final ReaderListener       l;
    private DirName                    dn  = null;
    /**
     * Index sent with each request. After a batch it is one past the last record's index, so a
     * batch ending at index 9 makes the next request start at 10. start does not reset it, so a
     * restarted reader continues where it stopped.
     */
    private int                        nextId    = 0;
    private boolean                    complete  = false;
    private boolean                    started   = false;
    /**
     * Set after the first non-timeout error under getLogEntries2 and never cleared, so every later
     * batch of this reader uses getLogEntries.
     */
    private boolean                    oldProtocol = false;
    
    public ExecLogReader(Directory d, String workflowId, String instanceId, ReaderListener l)
    {
        this.d = d;
        this.workflowId = workflowId;
        this.instanceId = instanceId;
        this.l = l;
    }

    public synchronized void start()
    {
        // A second start while a read is running does nothing. After completion, or after stop, it
        // reads again from nextId.
        if (started && complete == false)
            return;
        started = true;
        complete = false;
        if (complete == false)
            go();
    }

    /**
     * Only clears the flag. A request already sent still reaches onComplete and delivers its
     * records, but any go still queued returns at once and no further batch is scheduled.
     */
    public synchronized void stop()
    {
        started = false;
    }

    private void go()
    {
        ThreadPool.queueWork(new Runnable()
        {
            public void run()
            {
                if (started == false)
                    return;
                
                // The name is built once. If building it fails, the read fails, dn stays null and
                // is tried again on the next start.
                if (dn == null)
                {
                    try
                    {
                        dn = DirName.createFromString("/workflowInstance:id=\"" + instanceId + "\"");
                    }
                    catch (DirectoryException e)
                    {
                        started = false;
                        l.logReadFailed(e);
                        return;
                    }
                }
                
                System.out.println("ExecLogReader: reading from index " + nextId + " old protocol = " + oldProtocol);
                // Both calls get the next index and the workflow id, and the directory reports the
                // result to this reader's onComplete.
                if (oldProtocol == false)
                    d.execute(dn, ExecLogReader.this, "getLogEntries2", new Object[] { nextId, workflowId });
                else
                    d.execute(dn, ExecLogReader.this, "getLogEntries", new Object[] { nextId, workflowId });
            }
        });
    }

    /**
     * Counts only records delivered under getLogEntries2, kept across restarts, and reported as
     * the first figure to update.
     */
    int totalRead = 0;
    
    public void onComplete(FutureResult fr)
    {
        Exception ex;
        if ((ex = fr.getException()) != null)
        {
            // A timeout is retried after a delay of 1500 with the same index and the same
            // protocol.
            if (ex instanceof TimeoutException)
                queueAgain(1500);
            else
            {
                // The first other error switches to getLogEntries and retries at once from the
                // same index. An error under getLogEntries stops the reader and reports the
                // failure.
                if (oldProtocol == false)
                {
                    oldProtocol = true;
                    queueAgain(0);
                }
                else
                {
                    log.info("ExecLogReader: log read failed");
                    started = false;
                    ex.printStackTrace();
                    l.logReadFailed(ex);
                }
            }
        }
        else
        {
            WorkflowLogRecord r;
            TaskStatus ts;
            boolean progress = true;
            if (oldProtocol == false)
            {
                ExecLogMessage m = (ExecLogMessage)fr.getResult();
                // An empty records array means no new records yet: progress is false but complete
                // stays false. Only a null message or null records array marks the log complete.
                progress = (m != null && m.getRecords() != null && m.getRecords().length > 0);
                complete = m == null || m.getRecords() == null;
                if (complete == false)
                    for (WorkflowLogRecord record : m.getRecords())
                    {
                        r = record;
                        nextId = r.getIndex() + 1;
                        totalRead++;
                        ts = r.getTaskStatus();
                        l.taskUpdated(ts);
                    }
                // Progress is reported even for an empty batch, with the message's own total and
                // state.
                if (m != null)
                    l.update(totalRead, m.getTotalRecords(), m.getState());
            }
            else
            {
                WorkflowLogRecord[] e = (WorkflowLogRecord[])fr.getResult();
                progress = (e != null && e.length > 0);
                // Under getLogEntries the end of the log is a null array, and update receives -1,
                // -1 and 0 in place of counts and state.
                complete = e == null;
                if (complete == false)
                    for (WorkflowLogRecord record : e)
                    {
                        r = record;
                        nextId = r.getIndex() + 1;
                        ts = r.getTaskStatus();
                        l.taskUpdated(ts);
                    }
                l.update(-1, -1, 0);
            }
            if (complete == false)
            {
                // A batch that returned records is followed at once. An empty batch waits a delay
                // of 1000 before polling again, and a stopped reader schedules nothing.
                if (started)
                    queueAgain(progress ? 0 : 1000);
            }
            else
            {
                log.debug("ExecLogReader: log read complete", ex);
                // This notice also fires when stop was called while the final request was still
                // out.
                l.logReadComplete();
            }
        }
    }

    private void queueAgain(int timeout)
    {
        ThreadPool.setTimer(new Runnable()
        {
            public void run()
            {
                go();
            }
        }, timeout);
    }
}
