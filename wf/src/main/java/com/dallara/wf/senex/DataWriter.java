/*
 * Runs a background thread that writes queued database objects. Producers call queueWrite, which
 * appends under the queue lock and wakes the writer. run drains the whole queue into a private
 * list, then inserts and commits each object through a transaction opened lazily from the model's
 * connector. The transaction is closed after a run of idle polls or once done is set. Callers
 * start the thread with start(DataModel) so the model is set first, and call waitComplete to stop
 * the writer and wait for it.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.DatabaseObject;
import com.senex.tableObj.DbTransaction;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.util.LinkedList;

public class DataWriter extends Thread
{
    private final LinkedList<DatabaseObject> queue = new LinkedList<>();
    private DataModel dm;
    private boolean done = false;
    private DbTransaction tx = null;

	public static Log log = LogFactory.getLog(DataModel.class);

    public void start(DataModel dm)
    {
        this.dm = dm;
        // dm is assigned before the thread starts, so run sees it when it first builds a
        // transaction.
        super.start();
    }
        
    public void queueWrite(DatabaseObject rd)
    {
        synchronized (queue)
        {
            queue.addLast(rd);
            // Wakes the writer if it is blocked in its 5-second wait.
            queue.notifyAll();
        }
    }

    /**
     * Sets done, then waits until the queue is empty, rechecking at least every 5 seconds, and
     * then for run() to finish the items it has already taken.
     */
    public void waitComplete()
    {
        log.info("DataWriter: waitComplete called");
        while (true)
        {
            synchronized (queue)
            {
                done = true;
                if (!queue.isEmpty())
                {
                    try
                    {
                        queue.wait(5000);
                    } catch (InterruptedException e)
                    {
                        // poll again
                    }
                } else
                {
                    log.info("DataWriter: waitComplete returns complete");
                    break;
                }
            }
        }
        try
        {
            // The queue can be empty while run still holds taken items in its private list; join
            // waits for those to be written.
            join();
        } catch (InterruptedException e)
        {
            // return without waiting further
        }
    }

    @Override
    public void run()
    {
        int idle = 0;
        final LinkedList<DatabaseObject> me = new LinkedList<>();
        log.info("DataWriter run");
        // Keeps looping after done until both the shared queue and the private list are drained.
        while (!done || !queue.isEmpty() || !me.isEmpty())
        {
            try
            {
                synchronized (queue)
                {
                    if (queue.size() > 0)
                    {
                        idle = 0;
                        while (queue.size() > 0)
                        {
                            // Every item is moved out under the lock, so inserts run without
                            // holding the queue and queueWrite is not blocked by database work.
                            me.addLast(queue.removeFirst());
                        }
                    } else
                    {
                        idle++;

                        try
                        {
                            // Wakes waitComplete, which may be waiting for the queue to empty.
                            queue.notifyAll();
                            queue.wait(5 * 1000);
                        } catch (InterruptedException ipex)
                        {
                            // ok - just poll again
                        }
                    }
                }

                if (me.size() > 0)
                {
                    log.info("DataWriter: writing " + me.size() + " entries");

                    if (tx == null)
                    {
                        // Opened only when there is work, and reopened after an idle or error
                        // close.
                        tx = new DbTransaction(dm.getConnector());
                    }
                    while (me.size() > 0)
                    {
                        DatabaseObject rd = me.removeFirst();
                        tx.insert(rd);
                        tx.commit();
                    }
                }

                // idle counts consecutive empty passes, each waiting up to 5 seconds, so the
                // transaction closes on the 7th, after about 35 seconds without work.
                if (((idle > 6) || done) && (tx != null))
                {
                    // close connection - it will be reopened as needed
                    log.info("DataWriter: closing DB transaction");
                    tx.close();
                    tx = null;
                }
            } catch (WorkflowException ex)
            {
                // A WorkflowException drops the row being written; the transaction is closed and
                // the remaining rows are written on the next pass.
                log.info("Unexpected exception in ReportDataWriter", ex);
                closeTx();
            }
        }
    }

    /**
     * Close failures are only logged, and tx is cleared either way, so the next write opens a
     * fresh transaction.
     */
    private void closeTx()
    {
        if (tx != null)
        {
            try
            {
                tx.close();
            } catch (Exception e)
            {
                log.info("DataWriter: closing DB transaction failed", e);
            }
            tx = null;
        }
    }
}
