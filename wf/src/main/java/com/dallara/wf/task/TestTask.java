/*
 * Simulates a workflow task whose outcome is set by a configured integer mode: it completes,
 * fails, throws, or reports an internal failure, either inline or through work queued on the
 * execution model. set must be called first to supply the execution model, the task reference and
 * the publisher. run then reads the mode for the current execution path and publishes RUNNING
 * before acting, while restart acts with a separate restart mode. Static maps record what
 * happened, and getFact and getRunCount read them afterwards.
 */
package com.dallara.wf.task;

import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainerImpl;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.TestTaskConfig;

import java.util.HashMap;

import org.apache.commons.logging.Log;

public class TestTask implements WorkflowTask {
    private static final Log log = LogFactory.getLog(WorkflowContainerImpl.class);
    private ExecutionModel em;
    private TaskStatusPublisher publisher;
    private int mode = 0;
    private Workflow.TaskRef tr;
    /**
     * Static, so every instance shares these entries and they persist across runs; restart writes
     * the "restart" key as either "refused" or "mode N".
     */
    private final static HashMap<String, String> facts = new HashMap<String, String>();
    /**
     * Counts doWithMode calls per task name; getRunCount returns 0 for a name that has never run.
     */
    private final static HashMap<String, Integer> runCount = new HashMap<String, Integer>();

    public static String getFact(String fact) {
        return facts.get(fact);
    }

    public static int getRunCount(String fact) {
        if (!runCount.containsKey(fact)) return 0;
        return runCount.get(fact).intValue();
    }
    
    public void notifyEvent(String guid) {
    }

	/**
	 * In the wait-for-cancel mode, CANCELED is published at once on the caller's thread; any other
	 * mode defers it to a job queued on the execution model.
	 */
	public void cancel() {
        if (mode == TestTaskConfig.TEST_WAIT_CANCEL) {
            publisher.update(new TaskStatus(TaskStatus.CANCELED));
        }
        else {
            em.queueWork(
                new Runnable() {
                    public void run() {
                        publisher.update(new TaskStatus(TaskStatus.CANCELED));
                    }
                }
            );
        }
	}

    /**
     * Logs and acts through the fields captured by set rather than the passed execution model, and
     * leaves the mode field unchanged, so cancel still checks the mode chosen by run. A restart
     * mode of -1 refuses the restart; any other value is replayed without publishing RUNNING
     * first.
     */
    public boolean restart(ExecutionModel rem, int behavior) {
        TestTaskConfig tc = (TestTaskConfig) tr.getTaskConfig();
        int restartMode = tc.getModeOnRestart();
        log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: restart setting mode to " + restartMode);
        if (restartMode == -1) {
            log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: will refuse to restart");
            facts.put("restart", "refused");
            return false;
        } else {
            log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: will restart with mode " + restartMode);
            facts.put("restart", "mode " + restartMode);
            doWithMode(restartMode);
            return true;
        }
    }
    
	public void run() {
        TestTaskConfig tc = (TestTaskConfig) tr.getTaskConfig();
        mode = tc.getMode(em.getExecutionModelPathString());
        log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: setting mode to " + mode);
        publisher.update(new TaskStatus(TaskStatus.RUNNING));
        doWithMode(mode);
	}

    private void doWithMode(int mode) {
        final String tn = tr.getTaskName();
        // The first call for a task name stores 1 and each later call adds one, so a run followed
        // by one accepted restart leaves 2.
        if (!runCount.containsKey(tn)) {
            runCount.put(tn, 1);
        } else {
	           runCount.put(tn, runCount.get(tn) + 1);
        }
        switch (mode) {
	        case TestTaskConfig.TEST_SUCCEED_IN_RUN: {
	            log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: will report complete from run()");
	            publisher.update(new TaskStatus(TaskStatus.COMPLETE));
	        }
	        break;

	        case TestTaskConfig.TEST_FAIL_IN_RUN: {
	            log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: setTaskRef will report failed from run()");
	            publisher.update(new TaskStatus(TaskStatus.FAILED));
	        }
	        break;

	        case TestTaskConfig.TEST_SUCCEED_IN_WORKER: {
	            // The worker variants only queue a job and return, so the status arrives later
	            // from whichever thread executes the queued work.
	            em.queueWork(
	                new Runnable() {
						public void run() {
	                        log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: will report complete from worker thread");
	                        publisher.update(new TaskStatus(TaskStatus.COMPLETE));
	                    }
	                }
	            );
	        }
	        break;

	        case TestTaskConfig.TEST_FAIL_IN_WORKER: {
	            em.queueWork(
	                new Runnable() {
						public void run() {
	                        log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: setTaskRef will report failed from worker thread");
	                        publisher.update(new TaskStatus(TaskStatus.FAILED));
	                    }
	                }
	            );
	        }
	        break;

	        case TestTaskConfig.TEST_THROW_IN_RUN : {
	            log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: setTaskRef will create bogus expception in run");
	            // Dereferencing null throws a NullPointerException out of run on the caller's
	            // thread, and no status is published.
	            Object obj = null;
	            obj.getClass();
	        }
	        break;

	        case TestTaskConfig.TEST_THROW_IN_WORKER : {
	            em.queueWork(
	                new Runnable() {
	                    public void run() {
	                        log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: setTaskRef will create bogus exception in worker thread");
	                        Object obj = null;
	                        obj.getClass();
	                    }
	                }
	            );
	        }
	        break;

	     // Reports through the execution model's internal-failure path rather than the publisher,
	     // passing a WorkflowException that wraps a root cause.
	     case TestTaskConfig.TEST_FAIL_WI : {
	            log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ TestTask: setTaskRef will call wi.internalFailure() from run()");
	            WorkflowException ex = new WorkflowException("testException", null, new Exception("Test root cause"));
	            em.internalFailure("testWiInternalFailure", null, ex);
	        }
	        break;

	        // A mode that matches no case publishes nothing here, so the task keeps its last
	        // published status until it is cancelled.
	        default:
		        break;
		}
    }

    /**
     * Must be called before run, cancel or restart, because all three dereference these fields.
     */
    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
        tr = taskRef;
        this.publisher = publisher;
        this.em = em;
    }
}
