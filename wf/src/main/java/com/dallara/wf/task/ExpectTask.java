/*
 * Checks a configured list of rules against the statuses recorded in the workflow instance's
 * execution log, publishing FAILED with a description at the first rule that does not hold and
 * COMPLETE only when every rule passes. Each rule names a task and an expected exit status, where
 * -1 means the task must not have run, and may add a directive that is evaluated as a boolean. The
 * workflow options bits pick how the directive is evaluated: by expression, with the task's status
 * bound to a "status" variable, or by rendering a template. `set` must be called before `run`,
 * since `run` reads the fields it stores.
 */
package com.dallara.wf.task;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionLog;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.ExpectConfig;
import com.dallara.wf.var.api.Wi;

import org.apache.commons.logging.Log;

/**
 * The task that represents a condition check (on previous tasks statuses).
 * 
 */
public class ExpectTask implements WorkflowTask
{
	/**
	 * Perform the test
	 */
	public void run()
	{
		// RUNNING is published once, before any rule is checked.
		publisher.update(new TaskStatus(TaskStatus.RUNNING));
		for (ExpectConfig.ExpectRule rule : config.getRules()) {
			boolean result = true;
			ExecutionLog executionLog = em.getWorkflowInstance().getLog();
			if (executionLog == null) {
				log.error("Execution log was null at this location", new Exception());
			}
			if (rule == null) {
				log.error("NULL rule at this location", new Exception());
			}
			if (rule.getTaskName() == null) {
				log.error("Task name was null at this location", new Exception());
			}
			TaskStatus status = executionLog.getTaskStatus(-1, rule.getTaskName());
			// A null status means the named task has no entry in the log, which passes only when
			// the rule expects -1.
			if (status == null) {
				if (rule.getExitStatus() != -1) {
					TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
					failStatus.setDescription("Final status of " + rule.getTaskName() + " was never executed");
					publisher.update(failStatus);
					return;
				}
			} else if (status.getStatus() != rule.getExitStatus()) {
				// The task did run, so a rule expecting -1 fails here with its own message.
				if (rule.getExitStatus() == -1) {
					TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
					failStatus.setDescription("Task " + rule.getTaskName() + " should not have run");
					publisher.update(failStatus);
					return;
				}
				TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
				// Both status values index TASK_STATUS_NAMES directly; for example, actual 6 and
				// expected 3 give "was: FAILED, expected: COMPLETE".
				failStatus.setDescription("Final status of " + rule.getTaskName() + " was: " + TASK_STATUS_NAMES[status.getStatus()] + ", expected: " + TASK_STATUS_NAMES[rule.getExitStatus()]);
				publisher.update(failStatus);
				return;
			}
			String directive = rule.getDirective();
			if (directive != null && !directive.isEmpty()) {
				// The pushed variable set scopes the "status" definition to this one evaluation
				// and is popped on both the failure return and the normal path.
				em.pushVariableSet();
				try {
					// Bit 2 is tested before bit 1, so with options value 3 the expression
					// evaluator is used.
					if ((em.getWorkflowOptions() & 2) != 0) {
						try {
							if (status == null) {
								// A task that never ran is bound as a null "status"; a read-only
								// variable set is ignored and evaluation goes ahead.
								em.getWiVs().defineVariable("status", null);
							} else {
								em.getWiVs().defineVariable("status", Wi.factoryStatus(status));
							}
						} catch (ReadOnlyVariableSetException e) {
						}
						result = em.evaluateBoolean("task/" + tr.getTaskName() + "/expression", directive);
					} else if ((em.getWorkflowOptions() & 1) != 0) {
						String expr = directive.trim();
						// For directive "x > 1" the script is "#if(x > 1) 1#else 0 #end", and the
						// trimmed render is compared with "1".
						String script = "#if(" + expr + ") " + ONE + "#else " + ZERO + " #end";
						try {
							String rendered = em.expandString("", "condition", script, true);
							rendered = rendered.trim();
							result = rendered.equals(ONE);
						} catch (DirectoryException ex) {
							// A rendering error counts as a false condition rather than an
							// evaluation failure, so the message is "condition was false".
							result = false;
						}
					} else {
						// With neither bit set, the exception is caught just below and reported as
						// "Condition evaluation failed".
						throw new WorkflowException("noInterpreter", new Attribute[] { new Attribute(directive) });
					}
				} catch (WorkflowException ex) {
					TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
					failStatus.setDescription("Condition evaluation failed");
					failStatus.setError(ex.getError());
					publisher.update(failStatus);
					em.popVariableSet();
					return;
				}
				em.popVariableSet();
			}
			// result stays true when the directive is null or empty, so such a rule passes on
			// status alone.
			if (!result) {
				TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
				failStatus.setDescription("condition was false");
				publisher.update(failStatus);
				return;
			}
		}
		publisher.update(new TaskStatus(TaskStatus.COMPLETE));
	}

	public void cancel()
	{
		canceled = true;
		publisher.update(new TaskStatus(TaskStatus.CANCELED));
	}
	
	public void notifyEvent(String guid) {
	}
	
	/**
	 * Restart is declined for every behavior value.
	 */
	public boolean restart(ExecutionModel em, int behavior) {
		return false;
	}

	/**
	 * Set the enclosing workflow
	 * 
	 * @param em
	 *            The context
	 * @param taskRef
	 *            The customization to the task.
	 * @param publisher
	 *            The status publisher to use
	 */
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher)
	{
		this.publisher = publisher;
		this.em = em;
		// The task config is cast to ExpectConfig, so a task reference carrying another config
		// type fails here with ClassCastException.
		config = (ExpectConfig) taskRef.getTaskConfig();
		tr = taskRef;
	}

	private final static String ONE = "1";
	private final static String ZERO = "0";
	/**
	 * Positions in this array match the status values used to index it when a rule's status does
	 * not match.
	 */
	final static String[] TASK_STATUS_NAMES = { "INITIAL", "RUNNING", "WAITING", "COMPLETE", "NOTICE", "EXCEPTION", "FAILED", "CANCELED" };
	private final transient Log log = LogFactory.getLog(getClass());
	private ExecutionModel em;
	private ExpectConfig config = null;
	private TaskStatusPublisher publisher;
	private volatile boolean canceled = false;
	private Workflow.TaskRef tr;
}
