/*
 * Runs as a worker that repeatedly claims a segment from the shared graph and processes it,
 * writing to its own sub-task log. An all-trades segment only refreshes static open data for its
 * account. Any other segment is realized, post-processed and saved through the engine. The
 * engine's running and failed counters are updated under the graph's monitor, so that concurrent
 * workers do not lose increments.
 */
package com.dallara.wf.senex.rt2;

import com.dallara.wf.senex.ImportSession;

import java.io.FileNotFoundException;
import java.io.PrintStream;

class WorkerThread extends Thread {

    private final SegmentGraph sg;
    private RealizedTradesSession ssn;
    private PrintStream taskLog;
    private RealizedTradesEngineImpl engine;

    WorkerThread(RealizedTradesEngineImpl engine, RealizedTradesSession ssn, SegmentGraph sg) {
        this.sg = sg;
        this.engine = engine;
        this.ssn = ssn;

        // The log file path comes from the workflow instance for this task reference, so each
        // worker opens its own stream.
        String log = ssn.getExecutionModel().getWorkflowInstance().getSubTaskLog(ssn.getTaskRef());
        try {
            taskLog = new PrintStream(log);
        } catch (FileNotFoundException ex) {
            ssn.taskLog().println("Unexpected exception while starting worker thread");
            ex.printStackTrace(ssn.taskLog());
            engine.workersFailed++;
        }

        taskLog.println("Worker thread created");
    }

    public PrintStream taskLog() {
        return taskLog;
    }

    public ImportSession getSession() {
        return ssn;
    }

    @Override
    public void run() {
        taskLog.println("\nWorker thread running");

        synchronized (sg) {
            engine.workersRunning++;
        }

        try {
            Segment[] s;
            // Cancellation is checked before each claim, so a segment that is already running
            // finishes first.
            while (!ssn.isCanceled() && (s = sg.getNextSegment()) != null) {

                s[0].setSession(ssn);
                s[1].setSession(ssn);
                // Attaching the worker also creates the segment's pseudo-session, which the steps
                // below write through.
                s[0].setWorkerThread(this);
                try {

                if (s[0].isAll()) {
                    engine.getDataModel().updateStaticOpen(
                            s[0].getPsudoSession(), 0, s[0].getAccountId(), ssn.getLastProcessTime(), ssn.getCurProcessTime());
                } else {

                    taskLog.println("\nStaring RT");

                    // First realize trades in this segment
                    ssn.getTradeRealizer().realizeTrades(s[0], s[1]);

                    taskLog.println("\nPost processing");
                    engine.postProcess(ssn, s[0]);

                    taskLog.println("\nSaving trades");
                    engine.saveSegment(ssn, s[0]);
                }

                // And now we are done 
                } finally {
                    // Runs on failure too, so successors are released and getNextSegment does not
                    // wait on a segment that will never finish.
                    sg.segmentComplete(s[0]);
                }

                taskLog.println("Segment " + s[0].getIndex() + " was completed");
            }
            taskLog.println("\nWorker thread complete");
        } catch (Throwable ex) {
            synchronized (sg) {
                engine.workersFailed++;
            }
            taskLog.println("Unexpected error in Rt worker thread");
            ex.printStackTrace(taskLog);
        }

        // Runs on both the normal and the failure path
        synchronized (sg) {
            engine.workersRunning--;
        }
        taskLog.close();
    }
}
