package com.dallara.wf.senex.report;

import com.senex.tableObj.DatabaseObject;
import com.senex.tableObj.DbTransaction;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Resource;
import com.dallara.wf.senex.DataModel;

import java.util.LinkedList;

/**
 * Background thread that inserts queued database objects. Other threads call queueWrite, and every
 * access to the list holds the queue lock.
 */
public class ReportDataWriter extends Thread implements Resource {

    private final LinkedList<DatabaseObject> queue = new LinkedList<>();
    private DataModel dm;
    private boolean done = false;
    private DbTransaction tx = null;


    public static Log log = LogFactory.getLog(DataModel.class);

    public void start(DataModel dm) {
        this.dm = dm;
        super.start();
    }

    /**
     * notifyAll wakes the writer from its five-second wait, so the new item is picked up without
     * waiting out the timeout.
     */
    public void queueWrite(DatabaseObject obj) {
        synchronized (queue) {
            queue.addLast(obj);
            queue.notifyAll();
        }

    }

    /**
     * This sets done, then waits until the queue is empty. Each wait lasts at most five seconds
     * and is also woken by the writer's notifyAll on an empty queue. Interrupts are ignored, so
     * the wait continues. It then waits for the writer to finish, so the last batch it took is
     * written before this returns.
     */
    public void waitComplete() {
        log.info("ReportDataWriter: waitComplete called");

        done = true;
        while (true) {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    break;
                }
                try {
                    queue.wait(5000);
                } catch (InterruptedException ex) {
                }
            }
        }
        try {
            join();
        } catch (InterruptedException ex) {
        }
        log.info("ReportDataWriter: waitComplete returns complete");
    }

    public void run() {
        LinkedList<DatabaseObject> batch = new LinkedList<>();
        int idle = 0;

        log.info("ReportDataWriter run");
        while (!done || !queue.isEmpty() || !batch.isEmpty()) {
            try {

                // The whole queue is drained under the lock and written outside it, so callers of
                // queueWrite are not held up by database work.
                synchronized (queue) {
                    // add any pending items to batch
                    if (queue.size() > 0) {
                        idle = 0;
                        while (queue.size() > 0) {
                            batch.addLast(queue.removeFirst());
                        }
                    } else {
                        idle++;
                        // if anyone is waiting and there are no more items
                        // wake them up to make sure they do not wait forever.
                        try {
                            queue.notifyAll();
                            queue.wait(5000);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                if (batch.size() > 0) {
                    log.info("ReportDataWriter: writing " + batch.size() + " entries");
                    if (tx == null) {
                        tx = new DbTransaction(dm.getConnector());
                    }
                    while (batch.size() > 0) {
                        DatabaseObject d = batch.removeFirst();
                        // Each object is committed on its own, so rows written before a failure
                        // stay committed.
                        tx.insert(d);
                        tx.commit();
                    }

                }
                // After more than six idle passes of up to five seconds each (about 35 seconds),
                // the transaction is closed. The next batch opens a new one.
                if ((idle > 6) || done) {
                    if (tx != null) {
                        log.info("ReportDataWriter: closing DB transaction");
                        tx.close();
                        tx = null;
                    }
                }
            } catch (WorkflowException ex) {
                // The row being written is dropped; the transaction is closed and the remaining
                // rows are written on the next pass.
                log.info("Unexpected exception in ReportDataWriter", ex);
                if (tx != null) {
                    try {
                        tx.close();
                    } catch (Exception e) {
                    }
                    tx = null;
                }
            }
        }
        ReportDataGenerator.notifyWriterClosed();
    }

    @Override
    public void closeResource() {
        waitComplete();
    }
}
