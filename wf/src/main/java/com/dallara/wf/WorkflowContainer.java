/*
 * Declares the operations a workflow container offers on top of WorkflowBaseContainer. Only
 * signatures are defined here, and every implementation must supply them. They cover readiness
 * against a parent container, trigger lookup and enable state, next-runtime computation, firing a
 * trigger with inputs and startup info, and per-trigger elapsed-time recording. They also cover
 * sysd expected and actual state, nested applications looked up by name, and teardown through
 * close, delete and shutdownAndDestroy.
 */
package com.dallara.wf;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.datetime.TimeAndZoneAndTrigger;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.task.TaskData;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.task.status.SysdStatus;
import com.dallara.wf.trigger.SysdTrigger;
import com.dallara.wf.var.VarEvalContext;

import java.util.List;

public interface WorkflowContainer extends WorkflowBaseContainer {
	/**
	 * Declared as a long with value 1, unlike the int state codes taken by setState and the sysd
	 * state accessors.
	 */
	public static final long IN_QUEUE = 1;

	void ready(WorkflowContainer parent);

	void unready();

	AbstractVariableSet getWorkflowContainerVariableSetForStartup(Principal caller);

	AbstractVariableSet getWorkflowContainerVariableSet();

	Principal getPrincipal();

	boolean nextRuntimeExists();

	boolean hasNextExecution();

	Trigger getTriggerByName(String name);

	String getTriggerList();

	Attributes getTriggers();

	Workflow.TriggerRef getTriggerRef(String triggerName);

	boolean isScheduledTriggerDisabled();

	boolean canManuallyExecute(String triggerName);

	boolean isTriggerEnabled(String triggerName);

	/**
	 * Both enable setters take the calling principal and may refuse with
	 * PermissionDeniedException, whereas read-side checks such as isTriggerEnabled take no caller.
	 */
	void setEnableAll(Principal caller, boolean enable) throws PermissionDeniedException;

	void setTriggerEnabled(Principal caller, String triggerName, boolean enable) throws PermissionDeniedException;

	boolean canAutoDelete();

	void updateNextRuntime();

	/**
	 * This overload adds a logging flag and a comment string, and the no-argument form takes
	 * neither.
	 */
	void updateNextRuntime(boolean logResults, String comment);

	void calendarsChanged();

	boolean isInQueue();

	/**
	 * Accepts both a legacy VariableSet and AnyMap inputs, matching the two conversions,
	 * convertToLegacyVariableSet and convertForInputs, offered from a UserPrompt2.
	 */
	String fireTrigger(Trigger t, String userId, AnyMap annotation, VariableSet legacyInputs, AnyMap outputs,
			InstanceStartupInfo startupInfo);

	void setElapsedTimeSuccess(String triggerName, long deltaMs);

	void setElapsedTimeFailure(String triggerName, long deltaMs);

	Alert createForWorkflow();

	AbstractVariableSet getLegacyRootVariables();

	List<TimeAndZoneAndTrigger> getFutureRuntimes(AuditLogQuery q);

	void close();

	void delete();

	boolean runsOn(List<String> runsOnComponentIds);

	void notifyComplete(WorkflowInstance instance);

	boolean runsAsUser(List<String> runsAsUserIds);

	VariableSet convertToLegacyVariableSet(UserPrompt2 inputs);

	AnyMap convertForInputs(UserPrompt2 inputs);

	VarEvalContext getVc();

	void copyDebugToLog(ExecutionLog log);

	boolean isWorkflowDisabled();

	void setState(WorkflowInstance wi, int state, TaskData result);

	Attributes getAttributes();

	void addSysdTrigger(SysdTrigger trigger);

	SysdTrigger getSysdTrigger(String name);

	int getSysdExpectedState();

	void setSysdExpectedState(int state);

	int getSysdActualState();

	void reportSydStatus(int status, int pid, Attributes a);

	/**
	 * alreadyChecked is supplied by the caller, so a check spanning several containers can carry
	 * the list along; failure may surface as WorkflowException rather than a false result.
	 */
	boolean canDelete(Workflow wf, List<WorkflowContainer> alreadyChecked) throws WorkflowException;

	void lock();

	void unlock();

	SysdStatus getSysdStatus() throws NotFoundException;

	Attributes getSysdAttributes();

	PrincipalName getRunAsUser() throws DirectoryException;

	boolean setAdministrativeDisableMaskBits(int disableMaskBits, boolean disableAll);

	void shutdownAndDestroy();

	WorkflowContainer makeManagedCopy(WorkflowContainer forStartupAs);

	String getCopyFor(String stringAttribute);

	void auxDataChanged();

	void controlApplication(Principal p, AnyMap settings, String appControl, String appName, SysdListener additionalCb)
			throws WorkflowException;

	void notifyUserSecurityChange(String name);

	void propertiesChanged();

	String getAssetId();

	WorkflowContainer getApplication(String applicationName);

	WorkflowContainer[] getApplications();

	String getApplicationCiId();

	String getRunsOnCiId();

	void killApplication(boolean force);

	boolean QueueOrRun(Runnable runnable);

	void workflowCompleted();
}
