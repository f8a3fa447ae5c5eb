/*
 * Starts a child workflow as a task of the current one and reports the child's outcome as this
 * task's status. `run` expands the trigger and workflow names. Depending on the parent workflow's
 * option bits, it then builds parameters from the JS variable engine into `passedParams` and/or
 * from the configured template parameters into a variable set; when the "cross_interp_parameters"
 * property is "true", each value is mirrored into the other collection. Finally it calls
 * `executeAnotherWorkflow` with a listener. `workflowStarted` records the child's ids in the
 * shared status, and `workflowComplete` maps the child's exit code to a final state. For document
 * versions below 3 a legacy variable scope is pushed, and the `complete` flag, guarded by the
 * task's lock, ensures it is popped at most once.
 */
package com.dallara.wf.task;

import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.AttributeArray;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowCompletionListener;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.var.VarEngine;

import java.io.NotSerializableException;
import java.util.List;

import org.apache.commons.logging.Log;

public class WorkflowExecTask implements WorkflowTask
{
	
	/**
	 * Set this TaskRef implementation on run context.
	 */
	public void set(
			ExecutionModel em,
			Workflow.TaskRef taskRef, 
			TaskStatusPublisher publisher)
	{
		
		this.taskRef = taskRef;
		// Throws `ClassCastException` if the task config is not a `WorkflowExecTaskConfig`.
		this.config = (WorkflowExecTaskConfig)this.taskRef.getTaskConfig();
		this.publisher = publisher;
		this.em = em;
	}
	/**
	 * Set once, by `releaseVariableSet` or `workflowComplete`; after that `workflowComplete`
	 * returns immediately, so no second pop or second final status happens.
	 */
	private boolean complete = false;
	/**
	 * Notify Event
	 */
	public void notifyEvent(String guid) 
	{    
		// nothing to do in this case.
	}

	/**
	 * Restart Task
	 */
	public boolean restart(
			ExecutionModel em,
			int behavior)
	{
	  // Restart not supported by this task type.
	  return false;
	}

	/**
	 * Cancels Task
	 */
	public synchronized void cancel()
	{

		// `canceled` is later read by `workflowComplete`, which reports CANCELED whatever exit
		// code the child returns.
		if (log.isDebugEnabled()) log.debug(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + " canceled");
		canceled = true;
		
		em.queueWork(new Runnable() {
			
			@Override
			public void run() {
				// Just tell WM to cancel our child workflow.  
				// Don't wait for it to report back.
				String guid       = status.getWorkflowGuid();
				if (log.isDebugEnabled()) log.debug(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + " will cancel child workflow: guid = " + guid);
				// The GUID is null until `workflowStarted` has recorded it, so a cancel before the
				// child starts sends no cancel request.
				if (guid != null)
				{
					try 
					{
						// Failures are only logged; the task's final status still comes from
						// `workflowComplete`.
						em.getWorkflowInstance().getManager().cancel(null, guid);
					}
					catch (Exception ex)
					{
						log.error("Unexpected exception canceling child workflow", ex);
					}
				}
			}
		});
	}
	
	private synchronized void releaseVariableSet()
	{
		// Pops only when a push happened: `wfDocVersion` drops below 3 only in the velocity block,
		// which pushes in exactly that case.
		if (!complete && wfDocVersion < 3)
		{
			complete = true;
			em.popVariableSet();
		}
	}

	/**
	 * `ex` may be null, as for a missing required parameter; the failure always releases any
	 * pushed scope before publishing FAILED with `why`.
	 */
	private void fail(String why, 
					   Exception ex)
	{
		log.error(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + " parameter passing failed", ex);
		releaseVariableSet();
		TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
		ts.setDescription(why);
		publisher.update(ts);
	}
	
	/**
	 * Runs this workflow task.  Expands the trigger and workflow names,
	 * builds the parameters for the child workflow from JS and/or velocity
	 * and executes the child workflow.
	 */
	public void run() 
	{

		// Throws `ClassCastException` unless the thread's context loader is a `ModuleClassLoader`.
		ModuleClassLoader loader = 
			(ModuleClassLoader)Thread.currentThread().getContextClassLoader();
		String cip = loader.getSituateProperty("cross_interp_parameters");
		// setting velocity vars in addition to
		//   JS GLOBAL vars is disabled by default.
		boolean crossInterp = false;
		// Only "true" in any letter case enables mirroring; for example "TRUE" enables it, while
		// "yes", empty or absent leave it off.
		if ((cip != null) && (!cip.isEmpty())) {
			if (cip.equalsIgnoreCase("true"))
				crossInterp = true;
		}
		if (log.isDebugEnabled())
			log.debug("workflow exec task started, crossInterp = " + crossInterp);
		AbstractVariableSet varSet = null;
		// Starts as an empty map so a non-null map is passed on when the JS block does not run;
		// inside that block it is replaced by whatever `buildParameters` returns.
		AnyMap passedParams = new CAnyMap();


		// A new status object per run, shared with the listener callbacks and the cancel work
		// item.
		status = new WorkflowExecTaskStatus(TaskStatus.RUNNING);

		String triggerName;
		// Name expansion failures publish FAILED and return before any scope is pushed, so there
		// is nothing to release.
		try 
		{
			// put the trigger and workflow in the status object here
			triggerName = em.expandString(taskRef.getName(), "trigger", config.getTriggerName(), true);
		}
		catch (DirectoryException ex)
		{
			status.setStatus(TaskStatus.FAILED);
			status.setException(ex);
			publisher.update(status);
			return;
		}

		// Recorded before the workflow name is expanded, so a FAILED status from that step still
		// carries the trigger name.
		status.setTriggerName(triggerName);

		String workflowName;
			try 
			{
				// put in status object
				workflowName = em.expandString(taskRef.getName(), "workflow", config.getWorkflowName(), true);
			}
			catch (DirectoryException ex)
			{
				status.setStatus(TaskStatus.FAILED);
				status.setException(ex);
				publisher.update(status);
				return;
			}

		
		status.setWorkflowName(workflowName);

		// ---------------------------------------------
		// construct map of passed parameters from JS global vars
		// ---------------------------------------------
		if ((em.getWorkflowInstance().getWorkflow().getOptions() & 2) != 0)
		{

			// This block runs only when the options value has the bit with mask 2 set.
			if (log.isDebugEnabled()) log.debug(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": Will inject variables from JS");
			VarEngine varEngine = em.getWorkflowInstance().getManager().getVarEngine();
			try 
			{
				// Only a warning: `buildParameters` is still called with the null parameter list.
				if ((config == null) || (config.getParameters() == null))
					log.warn(em.getWorkflowInstance().getUniqueName() + ": Task " + 
							taskRef.getTaskName() + ": WorkflowExecTask: paramters are null");
				passedParams = varEngine.buildParameters(em.getVc(), 
			    		 				taskRef.getTaskName(), 
			    		 				em.getWiVs(), 
			    	 						config.getParameters());
				if (passedParams != null) {
					// record the passed values in the status
					String[] names = passedParams.getAttributeNames();
					for (String key : names) {
						Any value = passedParams.getAttribute(key);
						// Primitive values are recorded as their JSON text and anything else as
						// "<object>"; a value with no JSON mapping is logged and left unrecorded.
						if (value.isPrimative()) {
							try {
								status.recordVar(key, value.toJSON());
							}
							catch (NoJSONMappingException ex) {
								log.warn(em.getWorkflowInstance().getUniqueName() + ": Task " +
					    							taskRef.getTaskName() + ": Unable to report variable passed because there was no JSON mapping", ex);
							}
						}
						else
							status.recordVar(key, "<object>");
						
			            // `varSet` is created lazily here; for document versions below 3 the
			            // velocity block later replaces it with the legacy set, so these string
			            // definitions are then not passed on.
			            if (crossInterp) {
			            	log.info("will set cross velocity var, " + key);
							// set value here
			    			try {
								String str = Parser.promoteToString(value);
								if (varSet == null)
									varSet = new VariableSet();
								varSet.defineVariable(key, str);

							} catch (TypeException 
								    | ReadOnlyVariableSetException ex) {
								log.warn(em.getWorkflowInstance().getUniqueName() + ": Task " +
					    							taskRef.getTaskName() + ": Unable to set cross-interpreter value, " + key, ex);
							}
			            }

					}
				}
			} catch (WorkflowException ex) {
				// A failure to build the JS parameters ends the task before any scope is pushed.
				status.setStatus(TaskStatus.FAILED);
				status.setException(ex);
				publisher.update(status);
				return;

			}
		}

		// -----------------------------------------------------------------
		// define the velocity parameters passed to the child workflow
		// -----------------------------------------------------------------
		if ((em.getWorkflowInstance().getWorkflow().getOptions() & 1) != 0)
		{
			// This block runs only when the options value has the bit with mask 1 set.
			if (log.isDebugEnabled()) log.debug("Will inject variables from velocity");
			// first build up the parameters passed into this child workflow
				WorkflowInstance wi = em.getWorkflowInstance();
				// `wfDocVersion` is only updated here; if the workflow is unavailable it keeps its
				// default of 8, and no push or pop happens.
				if ((wi != null) && (wi.getWorkflow() != null))
					wfDocVersion = wi.getWorkflow().getWorkflowDocumentVersion();
				// Below version 3, a new scope is pushed on the execution model and its legacy set
				// becomes the target, which is why every exit path must release it; otherwise a
				// fresh or JS-created `VariableSet` is used.
				if (wfDocVersion < 3) {
					em.pushVariableSet();
					varSet = em.getLegacyVariableSet();
				}
				else {
					if (varSet == null)
						varSet = new VariableSet();
				}
			  WorkflowExecTaskConfig.Parameter[] params = config.getParameters();
				// for each of those parameter to Velocity Context
			  VarEngine varEngine = em.getWorkflowInstance().getManager().getVarEngine();
				// A null parameter array simply yields no iterations.
				for (int i=0; params != null && i<params.length; i++)
				{
					// Only parameters with the template method or method 0 are processed; the rest
					// are neither defined nor recorded.
					if (params[i].getMethod() == TriggerVarMap.METHOD_TEMPLATE
					|| (params[i].getMethod() == 0))
					{
						Object value = params[i].getValue();
						Object objRefValue = null;
						// A missing value fails the whole task, and `fail` pops any pushed scope.
						if (value == null)
						{
							fail("Parameter '" + params[i].getVariable() + "' is required but was not passed by the calling workflow", null);
							return;
						}
						// Resolution order: exact legacy evaluation when `shouldEvalExact` accepts
						// the value, then an `AttributeArray` reference, then a list, otherwise
						// plain string expansion.
						try
						{
// check for legacy value parameters
			        				if (varEngine.shouldEvalExact(params[i].getValue())) {
			        					objRefValue = varEngine.expandExactLegacy(params[i].getVariable(), params[i].getValue(), true, em.getLegacyVariableSet());
			        				} else {
			        					
						        	    // check for value being an object reference
			        					Object objRef = getObjectRef(em, params[i].getValue());
						        	    // For a value that `csvParser` splits into two items, such
						        	    // as "a,b", `getObjectRef` returns the original string,
						        	    // which is not an `AttributeArray`; `isList` then returns
						        	    // true and the value is processed as a list.
						        	    if (objRef != null && objRef instanceof AttributeArray) {
						        	    	objRefValue = objRef;
						        	    } else {
						            
						        	    	if (isList(em, params[i].getValue())) {
						        	    		List varList = em.getWorkflowInstance().getManager().getVarEngine().processListVariableLegacy(params[i].getValue(), em.getLegacyVariableSet());
						        	    		objRefValue = varList;
						        	    	} else {
				        						// process normal string variables
				        						objRefValue = em.expandString(taskRef.getName(), params[i].getVariable(), params[i].getValue(), true);
				        					}
						        	    }
			        				}
						}
						catch (DirectoryException ex)
						{
							// The failure description names both the parameter and its raw,
							// unexpanded value.
							fail("Unable to evaluate parameter: " + params[i].getVariable() + " value: " + params[i].getValue(), ex);
							return;
						}													
// define the parameter in the variable set
						try {
							// A `ReadOnlyVariableSetException` is swallowed, which also skips the
							// mirror into `passedParams`, but the value is still recorded below.
							varSet.defineVariable(params[i].getVariable(), objRefValue);
			            if (crossInterp) {
							// set value here
			    			try {
			            		// The mirror converts the resolved value to an `Attribute`; values
			            		// that cannot be serialized are only logged.
			            		Attribute attr = Attribute.createFromObject(objRefValue);
								passedParams.setAttribute(
										params[i].getVariable(), attr);
			    			} catch (NotSerializableException ex) {
								log.warn(em.getWorkflowInstance().getUniqueName() + ": Task " +
					    							taskRef.getTaskName() + ": Unable to set cross-interpreter value, " + params[i].getValue(), ex);
							}
			            }
						} catch (com.dallara.situate.sel.ReadOnlyVariableSetException e) {
							// ignored
						}
						// Stores the string form of the resolved value, whether a string, list or
						// `AttributeArray`.
						status.recordVar(params[i].getVariable(), objRefValue);
					}
				}
		} 
		// ---------------------------------------------
		// done building passedParams from parameters
		// from velocity and javascript
		// ---------------------------------------------		
		
		WorkflowCompletionListener wcl = new WorkflowCompletionListener() 
		{
			
			/**
			 * When this is called, the child workflow is completed
			 */
			public void workflowComplete(
					String id, 
					String name, 
					int    xstatus) 
			{
				// Locking on the task serializes this with `cancel` and `releaseVariableSet`, so
				// the pop and the final status happen once even when both the dontWait path and
				// the real completion arrive.
				synchronized (WorkflowExecTask.this)
				{
					if (log.isDebugEnabled()) log.debug(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": workflow complete was called: id = " + id + ", name = " + name + ", status = " + xstatus);
					if (complete)
						return;  // already marked complete?
					complete = true;
					if (wfDocVersion < 3)
						em.popVariableSet();
					if (log.isDebugEnabled()) log.debug(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": setting a final state: canceled = " + canceled + ", xstatus = " + xstatus);
					// `canceled` takes precedence: a canceled task reports CANCELED even if the
					// child succeeded; `CL_SUCCEEDED` becomes COMPLETE, and any other code becomes
					// FAILED.
					if (canceled || xstatus == CL_CANCELED)
					{
						status.setStatus(TaskStatus.CANCELED);
					}
					else if (xstatus == CL_SUCCEEDED)
					{
						status.setStatus(TaskStatus.COMPLETE);
					}
					else
					{
						// any other status code
						status.setStatus(TaskStatus.FAILED);
					}
				publisher.update(status);
				}
			}
			
			/**
			 * When this is called, the child workflow has started
			 */
			@Override
			public void workflowStarted(
					String id, 
					String wid,
					String workflowName)
			{
				// The child's GUID, id and name are stored before publishing, so the published
				// status and a later cancel can see them.
				synchronized (WorkflowExecTask.this)
				{
					status.setWorkflowGuid(id);
					status.setWorkflowId(wid);
					status.setWorkflowName(workflowName);
					if (log.isDebugEnabled()) log.debug(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": child workflow started ok: id = " + id);
					// The status is expected to still be RUNNING here; otherwise an error with a
					// stack trace is logged, but the status is published anyway.
					if (status.getStatus() != TaskStatus.RUNNING)
						log.error("Logic error! workflowStarted() called with bad status, " + status.getStatus(), new Exception());
					
					publisher.update(status);
					
					// if dontWait is true, then the task has finished
					if (config.isDontWait())
					{
						// With dontWait the task finishes as soon as the child starts; a later
						// real completion finds `complete` set and is ignored.
						workflowComplete(id, workflowName, CL_SUCCEEDED);
					}
				}
			}
			
		};
		
		// Signal the workflow
		if (log.isDebugEnabled())
		{
			log.debug(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": calling execute another workflow: workflow = " + config.getWorkflowName() + ", trigger = " + config.getTriggerName());
		}
		try
		{
			if (log.isDebugEnabled()) {
				log.debug("JS params are: " + passedParams);
				log.debug("Velocity params are: " + varSet);
				log.debug("-- Calling executeAnotherWorkflow --");
			}

			// `varSet` is null if neither parameter block created it.
			em.executeAnotherWorkflow(taskRef.getTaskName(), workflowName, triggerName, varSet, passedParams, wcl);
		}
		catch (WorkflowException ex)
		{
			// Releasing also sets `complete`, so a late `workflowComplete` cannot publish a second
			// final status.
			releaseVariableSet();
			status.setStatus(TaskStatus.FAILED);
			status.setException(ex);
			publisher.update(status);
		}
		catch (Exception ex)
		{
			// Unable to start the child workflow
			releaseVariableSet();
			// For other exceptions, the exception's `toString` goes into the description instead
			// of being attached to the status.
			log.error(em.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": unable to execute child workflow", ex);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("Unable to execute workflow: " + ex);
			publisher.update(status);
		}
	}

	/**
	 * Returns true when `csvParser` yields more than one item. A single item is stripped of '$',
	 * '{' and '}' and looked up in the legacy set; for example "${items}" becomes "items", which
	 * is a list only if that variable holds a `List`. Null, empty or undefined values give false.
	 */
	private boolean isList(ExecutionModel em, String value) {

		List<String> items;
		VarEngine varEngine;
		Object refObj;
		boolean isList = false;
		
		if (em == null || value == null)
			return false;
		varEngine = em.getWorkflowInstance().getManager().getVarEngine();
		items = varEngine.csvParser(value);
		if (items == null || items.isEmpty())
			return false;
		if (items.size() == 1) {
			String item = items.get(0);
			// Removes every occurrence anywhere in the item, not only the wrapping characters.
			item = item.replaceAll("\\$", "");
			item = item.replaceAll("\\{", "");
			item = item.replaceAll("\\}", "");
			
			try {
				refObj = em.getLegacyVariableSet().getVariable(item);
				if (refObj instanceof List)
					isList = true;
			} catch (UndefinedVariableException ex) {
				// undefined variable is not a list
			}
		}
		else
			isList = true;
		
		
		return isList;
	}
	/**
	 * Parses like `isList`. A single item returns the stripped variable's current value of any
	 * type, or null if it is undefined; several items return the original string unchanged; null
	 * or empty input returns null.
	 */
	private Object getObjectRef(ExecutionModel em, String value) {
		
		List<String> items;
		VarEngine varEngine;
		Object refObj = null;

		if (em == null || value == null) {
			return null;
		}
		varEngine = em.getWorkflowInstance().getManager().getVarEngine();
		items     = varEngine.csvParser(value);
		if (items == null || items.isEmpty()) {
			return null;
		}
		if (items.size() == 1) {
			String item = items.get(0);
			item = item.replaceAll("\\$", "");
			item = item.replaceAll("\\{", "");
			item = item.replaceAll("\\}", "");
			
			try {
				refObj = em.getLegacyVariableSet().getVariable(item);
			} catch (UndefinedVariableException ex) {
				return null;
			}
		}
		else {
			return value;
		}
		
		return refObj;
	}
	private String listToString(List list) {
		
		StringBuilder strList = new StringBuilder();
		
		for (Object item : list) {
			
			if (strList.length() == 0)
				strList.append(item);
			else
				strList.append(",").append(item);
			
		}
		
		return strList.toString();
	}
	
	private TaskStatusPublisher publisher;
	private static final Log log = 
			LogFactory.getLog(WorkflowExecTask.class);
	
	private WorkflowExecTaskConfig config = null;
	/**
	 * Created in `run` and read by the listener and the cancel work item, which see null if they
	 * run before `run` creates it.
	 */
	private WorkflowExecTaskStatus status;
	private Workflow.TaskRef taskRef;
	private ExecutionModel em;
	/**
	 * The default of 8 keeps push and pop off unless the velocity block reads a version below 3.
	 */
	private int    wfDocVersion = 8;
	
	/**
	 * Written in `cancel` and read in `workflowComplete`, both under the task's lock.
	 */
	private boolean canceled = false;	
}
