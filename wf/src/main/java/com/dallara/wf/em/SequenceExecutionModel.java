/*
 * Runs the tasks of one workflow strategy one at a time, moving a token along edges. executeTask
 * creates a task and queues it; the task reports back through taskUpdate, which may run a refiner,
 * records the final status and calls tryToAdvanceToken. tryToAdvanceToken evaluates the edges
 * leaving the finished task and then starts the next task or ends the strategy through
 * strategyComplete. A failure with no outgoing edge goes to handleException, which unwinds
 * variable-set frames to a container that can handle it, then either retries from the frame's
 * restart point after a delay or advances from the container. forceException lets a container
 * interrupt the running task by setting forcedException and cancelling it, so the task's final
 * update is routed into handleException. The instance monitor guards the shared fields canceled,
 * inTimerDelay, curTask and curTaskStarted, and restartTask/restartTaskRef keep the last task for
 * findRestart, restart and continueAtFailure.
 */
package com.dallara.wf.em;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SitFile;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Edge;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Frame;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.Workflow.EdgeRef;
import com.dallara.wf.Workflow.RefinerRef;
import com.dallara.wf.Workflow.TaskRef;
import com.dallara.wf.WorkflowFactory;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.WorkflowTaskPublisher;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.refiner.Refiner;
import com.dallara.wf.refiner.RefinerEngine;
import com.dallara.wf.task.AbstractContainerTask;
import com.dallara.wf.task.SplitTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;

public class SequenceExecutionModel extends ExecutionModel
{
	/**
	 * While this is set, tryToAdvanceToken passes control straight to handleException.
	 * handleException clears it after unwinding, and the restart paths also reset it.
	 */
	private AbstractContainerTask forcedException = null; // non-null means that we have forced a token advance to a "non-edge" - the exception handler

	/**
	 * Set only by cancel. start, executeTask and the retry timer check it so no new task begins
	 * after a cancel; cascadeSetupForRestart and continueAtFailure reset it.
	 */
	private boolean canceled = false;

	private final static Log log = LogFactory.getLog(SequenceExecutionModel.class);

	/**
	 * executeTask sets these to each task it creates, and the no-path-to-goal case sets them to
	 * the current task. findRestart matches against restartTaskRef's name, and restart and
	 * continueAtFailure resume from them.
	 */
	private WorkflowTask restartTask = null;
	private TaskRef restartTaskRef = null;

	/**
	 * Called once a container has been chosen to absorb a failure, before the token moves or a
	 * retry is scheduled.
	 */
	private void setHandledException(AbstractContainerTask t)
	{
		t.setHandledException(true); // don't let the task advance...
		restartable.clear(); // nothing below here can be restarted
		// now mark the sub ems as terminated so that they cannot be refused
		// edge advances
		for (ExecutionModel m : children)
		{
			m.setPoppedOutOfInitialFrame(true);
		}
	}

	/**
	 * True from the moment handleException schedules a retry until the timer fires. cancel reads
	 * it to finish at once and report the waiting container, taskInTimerDelay, as canceled.
	 */
	boolean inTimerDelay = false;
	private AbstractContainerTask taskInTimerDelay = null;

	/**
	 * Handles a failure by unwinding to a container that can handle the exception. The container either retries from its
	 * restart point after its delay, or the token is advanced from the container. Returns false if the failure could not be
	 * handled.
	 */
	private boolean handleException(String failedTask)
	{
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": handling exception for task = " + failedTask);
		}
		// Unwinding starts from the innermost frame.
		Frame f = getCurrentFrame();
		if (forcedException != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": handling forced exception. task = " + failedTask);
			}
			// forced exception, ignore restart table
			synchronized (this)
			{
				// Pops variable sets until the frame managed by the forcing container, or the
				// initial frame, becomes current. The restart table is not consulted here.
				while (f != initialFrame && f.getManagingTask() != forcedException)
				{
					popVariableSet();
					f = getCurrentFrame();
				}
			}
			setHandledException(forcedException);
			TaskStatus status = new TaskStatus(TaskStatus.FAILED);

			// The container ref is taken before forcedException is cleared. The clear must happen
			// before tryToAdvanceToken, which would otherwise call back into handleException.
			TaskRef cntr = forcedException.getTaskRef();
			forcedException = null;

			// The flag computed in forceException is consumed here and reset, so it applies to a
			// single forced exception.
			boolean edgeToGoal = false;
			if (forcedExceptionHadEdgeToGoal)
			{
				edgeToGoal = true;
				forcedExceptionHadEdgeToGoal = false;
			}
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": handleException, edgetogoal = " + edgeToGoal);
			}
			// handlingException is false so tryToAdvanceToken does not pop frames again; they were
			// already unwound above.
			tryToAdvanceToken(status, cntr, edgeToGoal, false);
			return true;
		}

		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": handling non-forced exception. task = " + failedTask);
		}

		synchronized (this)
		{
			// This loop only searches: it walks parent links, without popping, to the nearest
			// frame whose managing task can handle exceptions.
			while (f != initialFrame
					&& (f.getManagingTask() == null || f.getManagingTask().canHandleException() == false))
			{
				f = f.getParent();
			}

			// Reaching the initial frame means no container accepts the failure. The caller then
			// ends the strategy as FAILED.
			if (f == initialFrame)
			{
				// we failed to find a container.
				// AND we didn't catch a forced exception
				// so we really failed
				return false;
			}
			// The container's frame is now known, so the variable sets above it are popped until
			// it is current.
			while (getCurrentFrame() != f)
			{
				popVariableSet();
			}
		}
		// From here mt is the container that absorbs the failure.
		final AbstractContainerTask mt = f.getManagingTask();
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": found managing task = " + mt.getTaskRef().getTaskName());
		}
		setHandledException(mt);
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": exception setHandled was just called, task = "
					+ mt.getTaskRef().getTaskName() + ", restartPoint = " + f.getRestartPoint());
		}
		// A retry needs both a restart point on the frame and retries left on the container.
		// Otherwise the token advances from the container itself, further down.
		if (f.getRestartPoint() != null && mt.getRemainingRetries() > 0)
		{
			// WE can restart this task.
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": managing task has a restart point and remaining retries.  retries = "
						+ mt.getRemainingRetries());
			}
			// The restart point is stored by name and resolved here. A missing task becomes an
			// internal failure instead of a retry.
			final TaskRef tr = wi.findTaskRefByName(f.getRestartPoint().getTaskName());
			if (tr == null)
			{
				log.debug(getUniqueName() + ": restart has bad or missing task.  restartPoint = "
						+ f.getRestartPoint().getTaskName());
				internalFailure("badRestart", null, null);
				return false;
			}

			// A negative delay is clamped to 0. The timer gets delay * 1000, so a delay of 5
			// becomes 5000.
			int delay = mt.getDelay();
			if (delay < 0)
			{
				delay = 0;
			}
			log.debug(getUniqueName() + ": will delay: " + delay);
			// Set under the same lock cancel uses, so a cancel during the wait sees the delay and
			// completes at once.
			synchronized (this)
			{
				inTimerDelay = true;
				taskInTimerDelay = mt;
			}
			// When the timer fires it reads canceled and clears inTimerDelay under the lock. It
			// runs the restart point only if no cancel happened in between.
			setTimer(new Runnable()
			{
				public void run()
				{
					boolean c;
					synchronized (SequenceExecutionModel.this)
					{
						c = canceled;
						inTimerDelay = false;
					}
					if (!c)
					{
						executeTask(tr);
					}
				}
			}, delay * 1000);

			return true;
		}

		// else, advance from the managing task

		// if there is an edge to the goal from this task, the flag will
		// get transported into tryToAdvanceToken
		List<EdgeRef> l = wi.findEdgesFrom(curTaskRef.getTaskName());
		// The edge-to-goal check uses the edges leaving the failed current task, not the
		// container. The result is passed as forceEdgeToGoal so the final status still reports
		// hadGoal.
		boolean edgeToGoal = isGoalPath(new ArrayList<String>(), l);

		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": current task, edge to goal: " + edgeToGoal);
		}

		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": to handle exception, will advance from: " + mt.getTaskRef().getTaskName());
		}
		boolean rv;
		// handlingException true makes tryToAdvanceToken pop the failed task's variable set down
		// to the container's group before it evaluates the container's edges.
		rv = tryToAdvanceToken(new TaskStatus(TaskStatus.FAILED), mt.getTaskRef(), edgeToGoal, true);
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName()
					+ ": while possible edge from container while handling exception, tryToAdvanceToken() returns: " + rv);
		}

		return rv;
	}

	/**
	 * 
	 * @param status
	 * @param resumeFrom -
	 *          TaskRef - if non null, then evaluate edges after this task - if null, then evaluate edges after the resume-after
	 *          task if one is set, otherwise after the current task
	 * @return boolean - true if the token was advanced or the exception was handled, false if the strategy ended or the
	 *         token could not be advanced
	 */
	private boolean tryToAdvanceToken(TaskStatus status, TaskRef resumeFrom, boolean forceEdgeToGoal,
			boolean handlingException)
	{
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": trying to advance token from " + curTaskRef.getTaskName() + ".  Last status: "
					+ TaskStatus.nameForStatus(status.getStatus()));
			log.debug(getUniqueName() + ": resume from: " + resumeFrom + ", forceEdgeToGoal: " + forceEdgeToGoal
					+ ", handlingException: " + handlingException);
		}

		boolean popLater = false;

		WorkflowMgr m = wi.getManager();
		WorkflowFactory wf = m.getWorkflowFactory();

		// A pending forced exception takes priority over edge evaluation, and the call reports
		// success.
		if (forcedException != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": case C1.  handleException(null)");
			}
			handleException(null);
			return true;
		}

		String resumeTask;
		// An explicit resumeFrom becomes the current task, so later cases and restart bookkeeping
		// refer to it.
		if (resumeFrom != null)
		{
			resumeTask = resumeFrom.getTaskName();
			curTaskRef = resumeFrom;
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": resumeFrom = " + curTaskRef.getTaskName() + ", curTaskRef set to: "
						+ curTaskRef.getTaskName());
			}
			if (handlingException)
			{
				popTo(curTaskRef.getContainingGroup()); // throw away the current variable set - it is from the failed task
			}
		} else
		{
			// A resume-after task has its final status recorded under its own name through a clone
			// of the given status. It is then cleared so it applies only once.
			if (getResumeAfter() != null)
			{
				resumeTask = getResumeAfter();
				try
				{
					TaskStatus s = (TaskStatus) status.clone();
					s.setTaskName(getResumeAfter());
					recordFinalStatus(s);
				} catch (CloneNotSupportedException cnsex)
				{
				}
				setResumeAfter(null);
			} else
			{
				resumeTask = curTaskRef.getTaskName();
			}
		}

		// if task is last in sequence and no edge go to next task then done
		// with EM
		if (isResumeAfterNone())
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName()
						+ ": task is the last task in the sequence and there is no edge to a join.  Must stop.");
			}
			// The last task of the sequence with no edge to a join ends the strategy with the
			// given status made final.
			TaskStatus fs = status.makeStrategyFinal();
			strategyComplete(fs);
			return false;
		}

		String goalTask = getGoalTask();
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": will search for edges after task: " + resumeTask + ", goal = " + goalTask);
		}

		List<EdgeRef> l = wi.findEdgesFrom(resumeTask);
		EdgeRef foundEdge = null;
		Iterator<EdgeRef> i = l.iterator();

		boolean edgeToGoal = false;
		// The edge-to-goal flag is forced by the caller, or computed by isGoalPath. The loop below
		// also sets it when any examined edge targets the goal.
		if (forceEdgeToGoal)
		{
			edgeToGoal = true;
		} else if (goalTask != null)
		{
			edgeToGoal = isGoalPath(resumeTask);
		}

		// Edges are created and evaluated in the order findEdgesFrom returns them, and the first
		// satisfied edge wins. An edge that throws during evaluation is reported as a FAILED edge
		// status and the loop moves on. An edge that cannot be created aborts with an internal
		// failure.
		while (foundEdge == null && i.hasNext())
		{
			EdgeRef r = i.next();
			if (goalTask != null && r.getToTask().equals(goalTask))
			{
				edgeToGoal = true;
			}
			Edge e;
			try
			{
				e = wf.createEdge(this, r);
			} catch (WorkflowException ex)
			{
				if (log.isDebugEnabled())
				{
					log.debug(getUniqueName() + ": could not create edge: " + r.getEdgeName());
				}
				internalFailure("edgeCreateFailed", new Attribute[]
				{ new Attribute(r.getEdgeName()) }, ex);
				return false;
			}
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": will evaluate edge: " + r.getEdgeName());
			}
			try
			{
				if (e.evaluate() == true)
				{
					if (log.isDebugEnabled())
					{
						log.debug(getUniqueName() + ": edge is satisifed. edge = " + r.getEdgeName());
					}
					foundEdge = r;
				}
			} catch (WorkflowException ex)
			{
				if (log.isDebugEnabled())
				{
					log.debug(getUniqueName() + ": edge failed satisifed. edge = " + r.getEdgeName());
				}
				TaskStatus es = new TaskStatus(TaskStatus.FAILED);

				es.setEdgeStatus(true);
				es.setError(ex.getError());
				es.setDescription("edgeExpression", null);
				es.setException(ex);
				es.setExecutionModelPath(getExecutionModelPath());
				es.setInitiatingSplits(getInitiatingSplits());
				es.setTaskName(r.getEdgeName());
				es.updateTime();
				edgeUpdate(es);
			}
		}
		// The cases that follow: A1, no goal and no edge after COMPLETE, is success. A2, an edge
		// reaches the goal, is success. B1, not COMPLETE with no edge, goes to exception handling.
		// B2, a goal but no edge, ends with the last status. Otherwise the found edge is followed.
		// A FAILED task with a satisfied edge is therefore followed along that edge and not
		// treated as an exception.
		if (goalTask == null && foundEdge == null && status.getStatus() == TaskStatus.COMPLETE)
		{
			// Left the loop.
			// No goal task, no found edge, status was completed - so we have
			// found the end. We are done.
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": no found edge and no goal state (A1).  Succeeded (status = "
						+ status.getStatus() + ")");
			}

			TaskStatus fs = new TaskStatus(TaskStatus.COMPLETE);
			fs.setHadGoal(edgeToGoal);

			strategyComplete(fs.makeStrategyFinal());
			return false;
		}
		if (goalTask != null && foundEdge != null && foundEdge.getToTask().equals(goalTask))
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": token reaches goal task (A2).  Succeeded");
			}

			TaskStatus fs = new TaskStatus(TaskStatus.COMPLETE);
			fs = fs.makeStrategyFinal();
			fs.setHadGoal(edgeToGoal);
			// The goal edge becomes incomingEdgeRef so processEdgeVars applies its variables. A
			// failure there raises an internal failure, but the strategy still completes with this
			// status.
			incomingEdgeRef = foundEdge;

			try
			{
				processEdgeVars();
			} catch (DirectoryException ex)
			{
				internalFailure("edgeVar", null, ex);
			}

			strategyComplete(fs);
			return false;
		}
		if (status.getStatus() != TaskStatus.COMPLETE && foundEdge == null)
		{
			if (log.isDebugEnabled())
			{
				log
						.debug(getUniqueName()
								+ ": task failed with no next edge (B1).  Failed.  (Will try to handle exception), rception = "
								+ handlingException + ", resumeFrom = " + resumeFrom);
			}
			// already in the middle of handling an exception
			if (handlingException == true && resumeFrom == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug(getUniqueName() + ": already handling exception");
				}
				// A caller that is already handling an exception without a resume point gets false
				// back, and the strategy is not ended here.
				return false;
			}

			// If no container can absorb the failure, the strategy ends FAILED and final.
			if (handleException(curTaskRef.getTaskName()) == false)
			{
				if (log.isDebugEnabled())
				{
					log.debug(getUniqueName() + ": Unable to handle exception");
				}
				status.setStatus(TaskStatus.FAILED);
				status = status.makeStrategyFinal();
				status.setHadGoal(edgeToGoal);
				strategyComplete(status);
				return false;
			}
			return true;
		}

		// Reached only with status COMPLETE, because B1 took every other status with no edge. The
		// strategy ends with that status, still made final.
		if (goalTask != null && foundEdge == null)
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": No path to goal state (B2).  Will end with last status.");
			}
			status = status.makeStrategyFinal();
			status.setHadGoal(edgeToGoal);
			strategyComplete(status);

			// The current task stays the restart point, so findRestart and restart can resume here
			// later.
			restartTaskRef = curTaskRef; // can restart at the last task - we
			// must not have reached the goal.
			restartTask = curTask;

			return false;
		}
		if (foundEdge != null)
		{
			// we are still running
			TaskRef tr = wi.findTaskRefByName(foundEdge.getToTask());
			// The edge's target is resolved by name. An unknown target is an internal failure.
			if (tr == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug(getUniqueName() + ": Edge " + foundEdge.getEdgeName() + " points to a bad or missing task");
				}
				internalFailure("edgeToBadTask", new Attribute[]
				{ new Attribute(foundEdge.getEdgeName()) }, null);
				return false;
			}
			incomingEdgeRef = foundEdge;
			// The target's class name is compared as a string. Reaching a join without having run
			// the split ends this strategy instead of running the join.
			if ("com.dallara.wf.task.JoinTask".equals(tr.getTaskClassname()))
			{
				if (log.isDebugEnabled())
				{
					log
							.debug(getUniqueName()
									+ ": Edge "
									+ foundEdge.getEdgeName()
									+ " points to a join but we never executed the split, we must have been started by a trigger that pointed inside a split.");
				}
				status = status.makeStrategyFinal();
				status.setHadGoal(edgeToGoal);
				strategyComplete(status);
				return true;
			}
			// Otherwise the next task starts and the token counts as advanced.
			executeTask(tr);
			return true;
		}

		// and if we get here, then we have found a trouble situation
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": EM enters an illegal state");
		}
		internalFailure("illegalState", null, null);
		return false;
	}

	/**
	 * forcedExceptionHadEdgeToGoal is set in forceException and read once in handleException.
	 * cancelEdgeToGoal is computed in start and used as hadGoal for every CANCELED completion.
	 */
	private boolean forcedExceptionHadEdgeToGoal = false;
	private boolean cancelEdgeToGoal = false;

	public SequenceExecutionModel(WorkflowInstance wi, AbstractVariableSet wiVs, AbstractVariableSet legacyVs)
	{
		super(wi, wiVs, legacyVs);
	}

	public SequenceExecutionModel(ExecutionModel parent, String initiatingSplit)
	{
		super(parent, initiatingSplit);
	}

	/**
	 * Synchronized, so it cannot interleave with cancel.
	 */
	public synchronized void start(final TaskRef tr, final EdgeRef initTrigger)
	{
		// cancelEdgeToGoal is computed before the cancel check, so even an early cancel reports
		// whether the start task leads to the goal.
		cancelEdgeToGoal = isGoalPath(tr.getName());
		incomingEdgeRef = initTrigger;
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": start called.  task = " + tr.getTaskName() + ", edge = "
					+ (initTrigger == null ? "<null>" : initTrigger.getEdgeName()));
		}

		// A cancel before start completes the strategy at once without creating a task.
		if (canceled)
		{
			TaskStatus ts = new TaskStatus(TaskStatus.CANCELED);
			ts.setHadGoal(cancelEdgeToGoal);
			strategyComplete(ts);
			return;
		}

		try
		{
			// The first task is run inside a GuardedOperation with the workflow's directory and
			// the effective user. Any throwable is only logged.
			GuardedOperation g = new GuardedOperation(wi.getDirectory(), getEffectiveUser())
			{
				public Object run()
				{
					executeTask(tr);
					return null;
				}
			};
			g.execute();
		} catch (Throwable t)
		{
			log.error(getUniqueName() + ": Unexpected failure in EM start", t);
		}
	}

	/**
	 * Clears the cancel and forced-exception state and the final status of the restart task. The
	 * rest of the setup, and the returned count, come from the superclass.
	 */
	protected int cascadeSetupForRestart(ExecutionModel em, boolean pseudoRestartSplits)
	{
		canceled = false;
		forcedException = null;

		log.debug(getUniqueName() + ": cascadeSetupForRestart called, restartTask = " + restartTask
				+ ", pseudoRestartSplits = " + pseudoRestartSplits);

		if (restartTask != null)
		{
			clearFinalStatus(restartTaskRef.getTaskName(), pseudoRestartSplits);

			// for split tasks (only), we set them as restart points instead of pausing them
			if (pseudoRestartSplits && restartTask instanceof SplitTask)
			{
				// A split task is restarted with subsequence behaviour instead of being paused.
				// The assert expects it to be the current task.
				assert (restartTask == curTask);
				restartTask.restart(em, WorkflowMgr.RESTART_BEHAVIOR_SUBSEQUENCE);
			}
		}

		return super.cascadeSetupForRestart(em, pseudoRestartSplits);
	}

	/**
	 * Requires restartTaskRef to be set, since it is dereferenced in the first statement. The
	 * restart fields move into the current task and are cleared.
	 */
	public void continueAtFailure()
	{
		log.info(getUniqueName() + ": will continue EM at task, " + restartTaskRef.getTaskName() + ", curTask = "
				+ curTask);

		curTask = restartTask;
		curTaskRef = restartTaskRef;
		restartTaskRef = null;
		restartTask = null;

		canceled = false;
		forcedException = null;

		resetForRestart(); // clear statuses

		// The task first tries to restart itself with FULL behaviour. If there is no task object,
		// or it refuses, the task is executed afresh from its ref.
		if (curTask == null || curTask.restart(this, WorkflowMgr.RESTART_BEHAVIOR_FULL) == false)
		{
			log.debug(getUniqueName()
					+ ": current task is null or it cannot restart with the requested behavior");
			executeTask(curTaskRef);
		}
	}

	/**
	 * Requires restartTaskRef to be set. Unlike continueAtFailure, the restart fields are kept
	 * when the task restarts itself and cleared only on the fallback. It always returns true.
	 */
	public boolean restart(String taskName, int behavior, TriggerVarMap overrideVars) throws DirectoryException
	{
		log.info(getUniqueName() + ": will restart at task, " + restartTaskRef.getTaskName() + ", curTask = "
				+ curTask);
		setupForRestart(behavior, overrideVars);
		curTask = restartTask;
		curTaskRef = restartTaskRef;
		if (curTask == null || curTask.restart(this, behavior) == false)
		{
			restartTaskRef = null;
			restartTask = null;
			log.debug(getUniqueName()
					+ ": current task is null or it cannot restart with the requested behavior");
			executeTask(curTaskRef);
		}
		return true;
	}

	public void setupForRestart(int behavior, TriggerVarMap overrideVars) throws DirectoryException
	{
		super.setupForRestart(behavior, overrideVars);
	}

	/**
	 * This model matches when path has one element at offset 0, or when path and its own path both
	 * end at ofs and agree there. For example, path {0,2} with ofs 1 matches an own path of {0,2}.
	 * A match counts only if restartTaskRef names taskName; otherwise the superclass search
	 * continues.
	 */
	public ExecutionModel findRestart(int[] path, int ofs, String taskName, int behavior)
	{
		log.debug(getUniqueName() + ": findRestart: path = " + ArrayUtils.toString(path) + ", ofs = " + ofs
				+ ", taskName = " + taskName);
		log.debug(getUniqueName() + ":     comparing to: " + ArrayUtils.toString(getExecutionModelPath()));

		// am I the one that better match?
		if ((ofs == 0 && path.length == 1)
				|| (path.length == (ofs + 1) && getExecutionModelPath().length == (ofs + 1) && path[ofs] == getExecutionModelPath()[ofs]))
		{
			// yes, both paths are the same length, and non differ
			log.debug(getUniqueName() + ":     restart path of em is: "
					+ (restartTaskRef == null ? "null" : restartTaskRef.getTaskName()));
			if (restartTaskRef != null && restartTaskRef.getTaskName().equals(taskName))
			{
				log.debug(getUniqueName() + ": canRestart() will return true");
				return this;
			}

		} else
		{
			log.info("this is not a direct match");
		}

		// no, try parent...
		return super.findRestart(path, ofs, taskName, behavior);
	}

	/**
	 * Cancels this EM. If it is waiting in a recovery delay the cancel completes at once; otherwise the current task is
	 * cancelled from a queued work item, or the cancel completes there if there is no current task.
	 */

	public synchronized void cancel()
	{
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": CANCEL");
		}

		// A second cancel only logs a warning.
		if (canceled == false)
		{
			canceled = true;

			// see if we are in a timer delay
			if (inTimerDelay)
			{
				// The waiting container is reported as CANCELED first, then the strategy
				// completes. The pending timer later sees canceled and skips the retry.
				TaskStatus ts = new TaskStatus(TaskStatus.CANCELED);
				ts.setTaskName(taskInTimerDelay.getTaskRef().getTaskName());
				reportStatus(ts);

				log.debug(getUniqueName()
						+ ": cancel happened while in a recovery delay, will, complete cancel");
				ts = new TaskStatus(TaskStatus.CANCELED);
				ts.setHadGoal(cancelEdgeToGoal);
				strategyComplete(ts);
				return;
			}

			// Task cancellation is queued as work, so it runs outside this lock. curTask is read
			// under the lock when the work runs; with no task, the cancel completes there.
			queueWork(new Runnable()
			{
				public void run()
				{
					boolean docomplete = false;
					WorkflowTask ct = null;

					synchronized (SequenceExecutionModel.this)
					{
						if (curTask != null)
						{
							ct = curTask;
						} else
						{
							docomplete = true;
						}
					}

					if (ct != null)
					{
						ct.cancel();
					}

					if (docomplete)
					{
						TaskStatus ts = new TaskStatus(TaskStatus.CANCELED);
						ts.setHadGoal(cancelEdgeToGoal);
						strategyComplete(ts);
					}
				}
			});
		} else
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": WARNING: already canceled");
			}
		}
	}

	private void executeTask(final TaskRef tr)
	{
		log.debug(getUniqueName() + ": executeTask called to run: " + tr.getTaskName());
		// Any earlier final status for this task is cleared first, so a rerun starts clean.
		clearFinalTaskStatus(tr.getTaskName());

		WorkflowMgr m = wi.getManager();
		WorkflowFactory wf = m.getWorkflowFactory();

		String goalTask = getGoalTask();
		// Reaching the goal task directly, for example with an empty split branch, completes the
		// strategy with COMPLETE.
		if (goalTask != null && goalTask.equals(tr.getTaskName()))
		{
			log.debug(getUniqueName() + ": empty split/join");
			// the goal is reached without running a task
			TaskStatus ts = new TaskStatus(TaskStatus.COMPLETE);
			strategyComplete(ts);
			return;
		}

		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": adjusting frames for task: " + tr.getTaskName());
		}

		try
		{
			// adjustFrames aligns the variable-set frames with the task's containers. A false
			// result means a container failed, and the strategy ends FAILED.
			if (adjustFrames(tr) == false)
			{
				log.debug(getUniqueName() + ": failed to adjust frames, group task failed, cannot advance");
				TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
				ts.setDescription("containerTaskFailed", null);
				strategyComplete(ts);

				return;
			}
		} catch (DirectoryException ex)
		{
			// Edge-variable injection failed. A clone is reported as an edge status named after
			// incomingEdgeRef, and then the original, made strategy-final, ends the strategy.
			TaskStatus es = new TaskStatus(TaskStatus.FAILED);

			log.error(getUniqueName() + ": edge var injection failed", ex);

			es.setEdgeStatus(true);
			es.setDescription("edgeVar", null);
			es.setException(ex);
			es.setExecutionModelPath(getExecutionModelPath());

			es.setInitiatingSplits(getInitiatingSplits());
			es.setTaskName(incomingEdgeRef.getEdgeName());
			es.setHadGoal(goalTask != null);
			es.updateTime();
			try
			{
				edgeUpdate((TaskStatus) es.clone());
			} catch (CloneNotSupportedException cne)
			{
			}
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": edge var injection failed, will call strategyComplete()");
			}
			es.setStrategyFinal(true);
			strategyComplete(es);
			return;
		}

		final WorkflowTask t;

		try
		{
			t = wf.createTask(tr);
		} catch (WorkflowException ex)
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": Workflow factory unable to create task: " + tr.getTaskName()
						+ " of class " + tr.getTaskClassname(), ex);
			}

			TaskStatus es = new TaskStatus(TaskStatus.FAILED);
			es.setDescription("taskCreateFailed", null);
			es.setException(ex);
			strategyComplete(es);
			return;
		}
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": executing task: " + tr.getTaskName());
		}

		// A cancel that arrived while the task was being created stops it here, before it becomes
		// curTask.
		synchronized (this)
		{
			if (canceled)
			{
				if (log.isDebugEnabled())
				{
					log.debug(getUniqueName() + ": cancled is TRUE, handling cancel state");
				}
				TaskStatus ts = new TaskStatus(TaskStatus.CANCELED);
				ts.setHadGoal(cancelEdgeToGoal);
				strategyComplete(ts);
				return;
			}
			curTask = t;
			// curTaskStarted false makes forceException wait until the worker has run the task.
			// The restart fields track the same task.
			curTaskStarted = false;
			curTaskRef = tr;
			restartTask = t;
			restartTaskRef = tr;
		}

		final WorkflowTaskPublisher publisher = new WorkflowTaskPublisher(this, tr, false, null);

		// The task runs on the work queue, not on the caller's thread.
		queueWork(new Runnable()
		{
			public void run()
			{
				try
				{
					// The task is wired to this model and the publisher. If the publisher already
					// holds a final status, run is skipped.
					t.set(SequenceExecutionModel.this, tr, publisher);

					// check for status already in publisher
					if (!publisher.isFinalStatus())
					{
						t.run();
					}

					// The notifyAll releases forceException callers waiting for the task to start.
					// The Throwable path does the same so they are never left waiting.
					synchronized (SequenceExecutionModel.this)
					{
						curTaskStarted = true;
						SequenceExecutionModel.this.notifyAll();
					}

					if (hadInternalFailure())
					{
						strategyComplete(null);
						return;
					}
				} catch (Throwable ex)
				{
					log.error(getUniqueName() + ": Unexpected exception in task's run() member", ex);
					// task implementation did not catch throwables
					synchronized (SequenceExecutionModel.this)
					{
						curTaskStarted = true;
						SequenceExecutionModel.this.notifyAll();
					}
					internalFailure("taskWorker", null, new WorkflowException("unexpectedThrow", null, ex));
					strategyComplete(null);
				}
			}
		});
	}

	/**
	 * Synchronized; wait releases the lock while the current task starts.
	 */
	public synchronized void forceException(AbstractContainerTask mt, TaskStatus ts)
	{
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": forcedException() called in container = "
					+ mt.getTaskRef().getName() + ", exception = " + ts);
		}

		// Blocks until the worker has run the current task, and interrupts do not end the wait.
		while (curTaskStarted == false)
		{
			try
			{
				wait();
			} catch (InterruptedException intex)
			{
			}
		}

		// The status is renamed to the container, reported and recorded before the task is
		// cancelled. The task's final taskUpdate then goes to tryToAdvanceToken, which hands off
		// to handleException.
		if (curTask != null)
		{

			// copy the status, because we know what we want to happen...
			ts.setTaskName(mt.getTaskRef().getTaskName());
			reportStatus(ts);
			recordFinalStatus(ts);

			forcedException = mt;

			// well, we are a-running, so figure out the next edges first
			// 1. catch the case of an edge to the join
			// 2. set the exception, to drop us out of the recursive call
			// 3. call cancel on the task (it will return the given status
			// since we already set one
			// 4. the task should break

			List<EdgeRef> l = wi.findEdgesFrom(curTaskRef.getTaskName());
			// The edge-to-goal check is done now, from the current task's edges, because
			// handleException unwinds past this task.
			forcedExceptionHadEdgeToGoal = isGoalPath(new ArrayList<String>(), l);

			curTask.cancel();
		} else
		{
			// With no task running, only the marker is set, and the next advance is routed to
			// handleException.
			forcedException = mt;
			// nothing to cancel yet
		}
	}

	/**
	 * Starts true, so forceException does not block before any task has been created.
	 */
	boolean curTaskStarted = true;

	// interface from task
	public synchronized void edgeUpdate(TaskStatus status)
	{
		// Statuses that arrive without an execution-model path get this model's path before they
		// are reported.
		if (status.getExecutionModelPath() == null)
		{
			status.setExecutionModelPath(getExecutionModelPath());
		}
		reportStatus(status);
	}

	public synchronized void taskUpdate(TaskStatus status)
	{
		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": taskUpdate: " + status);
		}

		// After an internal failure, task updates are ignored.
		if (hadInternalFailure())
		{
			return;
		}

		// On failure the current task's name is stored as failedTaskName in the legacy variable
		// set. A read-only set is skipped.
		if (getLegacyVariableSet() != null && status.getStatus() == TaskStatus.FAILED)
		{
			try
			{
				getLegacyVariableSet().defineVariable("failedTaskName", curTaskRef.getTaskName());
			} catch (ReadOnlyVariableSetException rvex)
			{
			}
		}

		// Statuses from a child workflow chain keep their own task name and path.
		if (status.getChildWorkflowChain() == null)
		{
			if (status.getTaskName() == null)
			{
				status.setTaskName(curTaskRef.getTaskName());
			}
			status.setExecutionModelPath(getExecutionModelPath());
		}

		// Only final statuses of this model's own tasks move the token; all others are just
		// reported.
		if (status.getChildWorkflowChain() == null && status.isFinalState())
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + ": task entered a final state.  task = " + curTaskRef.getTaskName()
						+ ", state = " + TaskStatus.nameForStatus(status.getStatus()));
			}

			// Under a forced exception the status is reported but not recorded, and the advance
			// goes to handleException.
			if (forcedException != null)
			{
				if (log.isDebugEnabled())
				{
					log
							.debug(getUniqueName()
									+ ": there was a forced exception, advancing token with no final processing");
				}
				reportStatus(status);
				tryToAdvanceToken(status, null, false, false);
			} else
			{
				// After a cancel the task's final status is recorded and the strategy completes as
				// CANCELED.
				if (canceled)
				{
					reportStatus(status);
					recordFinalStatus(status);

					TaskStatus ts = new TaskStatus(TaskStatus.CANCELED);
					ts.setHadGoal(cancelEdgeToGoal);
					strategyComplete(ts);
				} else
				{
					boolean recordIt = true;
					// do refining
					RefinerRef r = findRefiner(curTaskRef);
					// A refiner runs only when the task has a refiner ref and there is an input
					// file.
					if (r != null && getInputFile() != null)
					{
						if (log.isDebugEnabled())
						{
							log.debug(getUniqueName() + ": there is a refiner.  Will run that now.  refiner = "
									+ r.getRefinerName());
						}

						// new style refiner
						if ((wi.getWorkflow().getOptions() & 2) != 0)
						{
							// Runs when the options value has the bit of value 2 set. The refiner
							// engine is called with the bit of value 1 cleared from the options.
							RefinerEngine e = wi.getManager().getRefinerEngine();
							// For task "load" with refiner "r1" this gives "task/load/refiner/r1".
							// A single input URI is paired with the name "<taskOutput>".
							String don = "task/" + curTaskRef.getTaskName() + "/refiner/" + r.getRefinerName();

							ArrayList<String> uris = new ArrayList<String>();
							uris.add(getInputFile().toString());
							ArrayList<String> names = new ArrayList<String>();
							names.add("<taskOutput>");

							try
							{
								e.refine(wi.getManager(), null, getWiVs(), getVarEvalContext(), r, wi.getWorkflow().getOptions()
										& (~1), don, uris, names);
							} catch (WorkflowException ex)
							{
								// A refiner failure replaces the task's status: a FAILED status is
								// reported, recorded and advanced, and recordIt false suppresses
								// both the other refiner path and the original status.
								recordIt = false;
								TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
								ts.setDescription("refinerFailed", null);
								if (status.getChildWorkflowChain() == null)
								{
									ts.setTaskName(curTaskRef.getTaskName());
									ts.setExecutionModelPath(getExecutionModelPath());
								}
								ts.setException(ex);
								reportStatus(ts);
								recordFinalStatus(ts);
								tryToAdvanceToken(ts, null, false, false);
							}
						}

						// The bit of value 1 selects the refiner class path. With options 3 both
						// paths run, the class refiner only after the engine has succeeded.
						if (recordIt && (wi.getWorkflow().getOptions() & 1) != 0)
						{
							SitFile input = getInputFile();
							if (input != null)
							{
								try
								{
									WorkflowMgr m = wi.getManager();
									WorkflowFactory wf = m.getWorkflowFactory();
									final SequenceExecutionModel mx = this;
									// A refiner that cannot be created is turned into a
									// WorkflowException and handled like a refinement failure.
									final Refiner rx = wf.createRefiner(r);
									if (rx == null)
									{
										throw new WorkflowException("unableToCreateRefiner", new Attribute[]
										{ new Attribute(r.getRefinerClassname()) });
									}

									final SitFile fInput = input;

									try
									{
										// The refiner runs as the effective user against the
										// workflow's directory.
										GuardedOperation g = new GuardedOperation(wi.getDirectory(), getEffectiveUser())
										{
											public Object run() throws Throwable
											{
												rx.refine(fInput, curTaskRef, r, mx);
												return null;
											}
										};
										g.execute();
									} catch (Throwable txx)
									{
										// A WorkflowException is rethrown as is, and any other
										// throwable is wrapped with its message, so the catch
										// below handles both.
										if (txx instanceof WorkflowException)
										{
											throw (WorkflowException) txx;
										} else
										{
											throw new WorkflowException("refinerFailed", new Attribute[]
											{ new Attribute(txx.getMessage()) });
										}
									}
								} catch (WorkflowException ex)
								{
									recordIt = false;
									TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
									ts.setDescription("refinerFailed", null);
									if (status.getChildWorkflowChain() == null)
									{
										ts.setTaskName(curTaskRef.getTaskName());
										ts.setExecutionModelPath(getExecutionModelPath());
									}
									ts.setException(ex);
									reportStatus(ts);
									recordFinalStatus(ts);
									tryToAdvanceToken(ts, null, false, false);
								}
							}
						}
					}

					// The normal path reports and records the task's status, then advances the
					// token.
					if (recordIt)
					{
						reportStatus(status);
						recordFinalStatus(status);
						tryToAdvanceToken(status, null, false, false);
					}
				}
			}
		} else
		{
			// Non-final statuses, and statuses from child workflow chains, are only reported.
			reportStatus(status);
		}
	}

	/**
	 * 
	 * Find all edges that LEAVE this task and follow them, looking for the goal task. If not found there, do the same for
	 * all tasks contained in this task.
	 */

	public boolean isGoalPath(String task)
	{

		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + ": isGoalPath(task = " + task + ")");
		}

		// The visited list is shared with the contained-task search below, so targets already
		// reached are not searched again.
		ArrayList<String> visited = new ArrayList<String>();
		List<EdgeRef> l = wi.findEdgesFrom(task);
		boolean rv = isGoalPath(visited, l);
		if (rv)
		{
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + " isGoalPath: YES");
			}
			return true;
		}

		// The contained tasks come from addContained at every depth. If group G contains A and A
		// contains B, the list is [A, B].
		ArrayList<String> list = new ArrayList<String>();
		addContained(list, task);
		Iterator<String> i = list.iterator();
		while (i.hasNext())
		{
			String x = i.next();
			if (log.isDebugEnabled())
			{
				log.debug(getUniqueName() + " isGoalPath: also searching = " + x);
			}
			if (visited.contains(x) == false)
			{
				l = wi.findEdgesFrom(x);
				rv = isGoalPath(visited, l);
				if (rv)
				{
					if (log.isDebugEnabled())
					{
						log.debug(getUniqueName() + " isGoalPath: YES");
					}
					return true;
				}
			}
		}

		if (log.isDebugEnabled())
		{
			log.debug(getUniqueName() + " isGoalPath: NO");
		}

		return false;
	}

	/**
	 * Depth-first search that collects every task whose containing group is the given task, and
	 * then that task's own contents. Names already in the list are not added twice.
	 */
	private void addContained(ArrayList<String> list, String task)
	{
		Workflow w = wi.getWorkflow();

		Iterator<TaskRef> i = w.getTasks().iterator();
		while (i.hasNext())
		{
			TaskRef r = i.next();
			if (r.getContainingGroup() != null && r.getContainingGroup().equals(task))
			{
				if (list.contains(r.getTaskName()) == false)
				{
					list.add(r.getTaskName());
				}
				addContained(list, r.getTaskName());
			}
		}
	}

	/**
	 * Depth-first search along edges. It returns true as soon as any edge's target equals the goal
	 * task. With no goal the equals test is never true, so the search ends false after the full
	 * traversal.
	 */
	public boolean isGoalPath(ArrayList<String> visited, List<EdgeRef> l)
	{
		String goalTask = getGoalTask();

		Iterator<EdgeRef> i = l.iterator();
		while (i.hasNext())
		{
			EdgeRef e = i.next();

			if (e.getToTask().equals(goalTask))
			{
				return true;
			}

			// follow each target task only once
			if (!visited.contains(e.getToTask()))
			{
				// A target is marked visited before it is expanded, so each task is followed once
				// and cycles end.
				visited.add(e.getToTask());
				List<EdgeRef> nl = wi.findEdgesFrom(e.getToTask());
				if (isGoalPath(visited, nl) == true)
				{
					return true;
				}
			}
		}

		// False means no edge reachable from l leads to the goal.
		return false;
	}
}
