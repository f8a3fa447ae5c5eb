/*
 * Declares how workflow parts (tasks, edges, triggers, refiners and execution models) are built
 * from their Workflow reference records.
 */
package com.dallara.wf;

import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.refiner.Refiner;

public interface WorkflowFactory
{
	WorkflowTask createTask(Workflow.TaskRef tr) throws WorkflowException;
	Edge createEdge(ExecutionModel m, Workflow.EdgeRef er) throws WorkflowException;
	Trigger createTrigger(WorkflowMgr wm, WorkflowContainer owner, Workflow.TriggerRef tr) throws WorkflowException;
	Refiner createRefiner(Workflow.RefinerRef refinerRef) throws WorkflowException;
	
	ExecutionModel createExecutionModel(
			WorkflowInstance wi,
			AbstractVariableSet wiVs,
			AbstractVariableSet legacyVs,
			Workflow.TaskRef tr,
			String initiatingSplit) throws WorkflowException;
	
	/**
	 * This second form builds an execution model from an existing model instead of from a workflow
	 * instance and its two variable sets.
	 */
	ExecutionModel createExecutionModel(
			ExecutionModel m,
			Workflow.TaskRef tr,
			String initiatingSplit) throws WorkflowException;
}
