/*
 * Evaluates a configured function expression and, when bit 1 of the workflow options is set,
 * stores the result in the legacy variable set under a configured variable name. run publishes
 * RUNNING and then either COMPLETE or FAILED, with a description of the step that failed. set must
 * be called first to bind the execution model, the configuration and the publisher.
 */
package com.dallara.wf.task;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.TransformTaskConfig;

import org.apache.commons.logging.Log;

public class TransformTaskImpl implements TransformTask {
	private static final Log log = LogFactory.getLog(TransformTaskImpl.class);
	private ExecutionModel em;
	private TaskStatusPublisher p;
	private TransformTaskConfig config;
	private Workflow.TaskRef taskRef;
	private boolean needLegacyResult;

	public void run() {
		p.update(new TaskStatus(TaskStatus.RUNNING));

		Workflow wx = em.getWorkflowInstance().getWorkflow();
		// For example, options 3 gives 3 & 1 = 1 and turns on the legacy result, while options 2
		// gives 0; nothing in this class sets the flag back to false.
		if ((wx.getOptions() & 1) != 0)
			needLegacyResult = true;

		String variable = null;
		try {
			variable = em.expandString(taskRef.getName(), "variable",
					config.getWorkflowVarName(), true);
		} catch (DirectoryException ex) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts
					.setDescription("configExpand", new Attribute[] { new Attribute(
							"variable") });
			ts.setException(ex);
			p.update(ts);
			return;
		}

		// A null expansion and an empty one both fail with the databaseVariable description.
		if (variable == null || variable.isEmpty()) {
			log.error(em.getUniqueName()
					+ ": "
					+ "TransformTask: ERROR: Unable to inject dataset, no "
					+ "variable reference defined for dataset.");
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("databaseVariable", null);
			p.update(ts);
			return;
		}

		try {
			String result = em.expandString(taskRef.getName(), "Transform",
					config.getFunction(), false);
			log
					.info("Result: "+result);

			// Without the legacy flag, the result is only logged and the task still completes.
			if (needLegacyResult)
				try {
					em.getLegacyVariableSet().defineVariable(variable, result);
				} catch (ReadOnlyVariableSetException ex) {
					TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
					ts
							.setDescription("assignVar", new Attribute[] { new Attribute(
									variable) });
					ts.setException(new WorkflowException("varNoWrite",
							new Attribute[] { new Attribute(variable) }));
					p.update(ts);
					return;
				}
			p.update(new TaskStatus(TaskStatus.COMPLETE));
		} catch (DirectoryException ex) {
			// Unlike a failure to expand the variable name, this failure carries no description
			// and no exception.
			p.update(new TaskStatus(TaskStatus.FAILED));
		}

	}

	public boolean restart(ExecutionModel em, int behavior) {
		// Transform tasks cannot be restarted
		return false;
	}

	public void cancel() {
		p.update(new TaskStatus(TaskStatus.CANCELED));
	}

	public void notifyEvent(String guid) {
	}

	public void set(ExecutionModel em, Workflow.TaskRef taskRef,
			TaskStatusPublisher publisher) {
		this.taskRef = taskRef;
		// The cast throws ClassCastException if the task reference holds a different config type.
		this.config = (TransformTaskConfig) taskRef.getTaskConfig();
		this.p = publisher;
		this.em = em;
	}
}
