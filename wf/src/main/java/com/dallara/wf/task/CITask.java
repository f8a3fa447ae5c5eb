/*
 * Runs a workflow step that creates or updates a CI in the CMDB. set stores the execution model,
 * task reference, publisher and config that run reads, so it has to be called first. run publishes
 * RUNNING and loads the configured type's schema. When the workflow's injection option is on, it
 * builds attributes from the var engine and, for relationship types, resolves the from and to
 * references. It then saves a Relationship or a plain CI and publishes COMPLETE or FAILED.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TypeException;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.cmdb2.Relationship;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.model.meta.MetaObject;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.CITaskConfig;
import com.dallara.wf.var.VarEngine;

import org.apache.commons.logging.Log;

/**
 * Create and Modify a CI in the CMDB
 */
public class CITask implements WorkflowTask {

	private static final Log log = LogFactory.getLog(CITask.class);

	/**
	 * These four fields are assigned only in set, and run reads all of them.
	 */
	private CITaskConfig config;
	private Workflow.TaskRef taskRef;
	private TaskStatusPublisher publisher;
	private ExecutionModel execModel;

	public CITask() {
	}

	@Override
	public void notifyEvent(String taskName) {
		// Method not required
	}

	@Override
	public boolean restart(ExecutionModel execModel, int options) {
		// Returns false whatever execution model and options are given.
		return false;
	}

	/**
	 * Created at the start of run. It collects the injected variables and is the object published
	 * when a reference string or workflow error fails the task.
	 */
	private WorkflowExecTaskStatus status;

	@Override
	public void run() {

		// Publish status
		status = new WorkflowExecTaskStatus(TaskStatus.RUNNING);
		// Published before the schema lookup, so observers see RUNNING even when that lookup
		// fails.
		publisher.update(status);

		// Stays an empty map when injection is off, so the CI is then saved with no attributes.
		AnyMap passedParams = new CAnyMap();

		CMDB cmdb = execModel.getWorkflowInstance().getManager().getCMDB();
		MetaObject mo = null;
		try {
			// The schema is needed later to decide, through isRelationship, whether endpoints must
			// be resolved.
			mo = cmdb.loadClassByName(execModel.getEffectiveUser(),
					config.getTypeName());
		} catch (DirectoryException ex) {
			log.error(execModel.getUniqueName() + ": " + taskRef.getName()
					+ ": unable to find schema for object", ex);
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setException(ex);
			publisher.update(ts);
			return;
		}

		String from = null;
		String to = null;

		// Option bit 2: inject variables from the var engine
		if ((execModel.getWorkflowInstance().getWorkflow().getOptions() & 2) != 0) {
			if (log.isDebugEnabled()) {
				log.debug(execModel.getWorkflowInstance().getUniqueName()
						+ ": Task " + taskRef.getTaskName()
						+ ": Will inject variables from JS");
			}
			VarEngine varEngine = execModel.getWorkflowInstance().getManager()
					.getVarEngine();

			try {
				if (config == null || config.getParameters() == null) {
					log.warn(execModel.getWorkflowInstance().getUniqueName()
							+ ": Task " + taskRef.getTaskName()
							+ ": WorkflowExecTask: paramters are null");
				}

				// Combines the evaluation context, task name, instance variables and configured
				// parameters into the attribute map for the CI.
				passedParams = varEngine.buildParameters(
						execModel.getVc(),
						taskRef.getTaskName(),
						execModel.getWiVs(),
						config.getParameters());

				if (passedParams != null) {
					// Primitive values are recorded as JSON text and other values as "<object>". A
					// value with no JSON mapping is logged and skipped without stopping the loop.
					for (String key : passedParams.getAttributeNames()) {
						Any value = passedParams.getAttribute(key);
						if (value.isPrimative()) {
							try {
								status.recordVar(key, value.toJSON());
							} catch (NoJSONMappingException ex) {
								log.warn(execModel.getWorkflowInstance()
										.getUniqueName()
										+ ": Task "
										+ taskRef.getTaskName()
										+ ": Unable to report variable passed because there was no JSON mapping",
										ex);
							}
						} else {
							status.recordVar(key, "<object>");
						}
					}
				}

				// Endpoints are resolved only for relationship types; for other types from and to
				// stay null.
				if (mo.isRelationship()) {
					try {

						AnnotatedString annotatedString = new AnnotatedString();
						annotatedString.setString(config.getFrom());
						// With the hint present, the value is evaluated as an expression named
						// after the task, for example "link/from" for a task named link. Without
						// it the raw value is used.
						if (annotatedString
								.getHint(2) != null) {
							Any evaluated = varEngine.evaluate(
									execModel.getVarEvalContext(), taskRef
											.getTaskName()
											+ "/from", annotatedString
											.getValue(), execModel.getWiVs());

							// Type 7: string value
							if (evaluated.getType() == 7) {
								// Any non-string result leaves from null.
								try {
									from = evaluated.getString();
								} catch (TypeException ex) {
									log.error(
											"Unexpected exception decoding type",
											ex);
								}
							}
						} else {
							from = annotatedString.getValue();
						}

						// The same AnnotatedString is reused for the to reference, which is
						// resolved the same way under the task name plus "/to".
						annotatedString.setString(config.getTo());
						if (annotatedString
								.getHint(2) != null) {
							Any evaluated = varEngine.evaluate(
									execModel.getVarEvalContext(), taskRef
											.getTaskName()
											+ "/to", annotatedString
											.getValue(), execModel.getWiVs());

							if (evaluated.getType() == 7) {
								try {
									to = evaluated.getString();
								} catch (TypeException ex) {
									log.error(
											"Unexpected exception decoding type",
											ex);
								}
							}
						} else {
							to = annotatedString.getValue();
						}

					} catch (AnnotatedStringException ex) {
						log.error("Unexpected exception CI reference string",
								ex);
						// An unreadable reference fails the task and ends run before anything is
						// saved.
						status.setStatus(TaskStatus.FAILED);
						status.setException(ex);
						publisher.update(status);
						return;
					}
				}

			} catch (WorkflowException ex) {
				// Errors from building parameters or evaluating references end the task here.
				status.setStatus(TaskStatus.FAILED);
				status.setException(ex);
				publisher.update(status);
				return;
			}
		}

		CI ci;
		// A Relationship is built only when both endpoints resolved. For example, if from resolves
		// but to evaluates to a non-string, a plain CI of the same type is saved instead.
		if (from != null && to != null) {
			ci = new Relationship(null, config.getTypeName(), passedParams,
					from, to, null);
		} else {
			ci = new com.dallara.situate.cmdb2.CI(null, config.getTypeName(),
					passedParams, null);
		}

		try {

			// The JSON dump is built only under debug, and a mapping failure is ignored so logging
			// cannot block the save.
			if (log.isDebugEnabled()) {
				try {
					log.debug(execModel.getUniqueName() + ": "
							+ taskRef.getName() + ": Updating CI: "
							+ JSONUtils.convertToJSON(2, null, ci));
				} catch (NoJSONMappingException e) {
				}
			}

			// Saved as the effective user. COMPLETE follows only if this call returns.
			cmdb.saveOrCreate(execModel.getEffectiveUser(), ci);

			log.debug(execModel.getUniqueName() + ": " + taskRef.getName()
					+ ": CI Updated");
			TaskStatus ts = new TaskStatus(TaskStatus.COMPLETE);
			publisher.update(ts);

		} catch (DirectoryException ex) {
			// A save failure publishes a new FAILED status carrying the exception, not the shared
			// status object.
			log.error(execModel.getUniqueName() + ": " + taskRef.getName()
					+ ": CI Update failed", ex);
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setException(ex);
			publisher.update(ts);
		}
	}

	@Override
	public void cancel() {
	}

	public Workflow.TaskRef getTaskRef() {
		return taskRef;
	}

	@Override
	public void set(ExecutionModel execModel, Workflow.TaskRef taskRef,
			TaskStatusPublisher publisher) {
		this.taskRef = taskRef;
		this.publisher = publisher;
		this.execModel = execModel;
		// The cast fails with ClassCastException if the task reference holds another config type.
		this.config = (CITaskConfig) taskRef.getTaskConfig();
	}
}
