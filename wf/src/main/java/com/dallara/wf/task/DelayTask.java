/*
 * Holds a workflow task back for a computed number of seconds and then reports it complete. set
 * stores the execution model, task reference, config and status publisher, and must come before
 * run, which reads them without checks. run picks the delay from one of three config types: a
 * seconds expression, a general expression that may name a random range, or a clock time in the
 * workflow's time zone. It publishes RUNNING, then WAITING with the planned end time, and hands
 * the execution model's timer a callback that publishes COMPLETE. cancel, run and that callback
 * all lock this instance, so a cancel either precedes the completion report or suppresses it.
 */
package com.dallara.wf.task;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.DelayTaskConfig;
import com.dallara.wf.task.status.DelayTaskStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.logging.Log;

/**
 * Insert a delay into the execution of a workflow
 * 
 */
public class DelayTask implements WorkflowTask {

	/**
	 * Delay in whole seconds chosen by run; set to -1 whenever evaluation fails, and 0 until run
	 * computes it.
	 */
	private int delay;
	/**
	 * Wall-clock end of the wait in epoch milliseconds; the RUNNING status carries whatever value
	 * it held before run recomputes it, which is 0 unless run has run before.
	 */
	private long endTimeInMilliSecs;
	private TaskStatusPublisher publisher;
	private ExecutionModel em;
	private DelayTaskConfig config = null;
	private boolean canceled = false;
	private Workflow.TaskRef taskRef;
	/**
	 * Exact remaining milliseconds, set only by the clock-time branch when the target is still
	 * ahead; when positive it replaces delay*1000 in the end time, so the sub-second remainder is
	 * kept.
	 */
	private long noLossDelay;
	
	private static final Log log = LogFactory.getLog(DelayTask.class);
	
	/**
	 * @see WorkflowTask#cancel()
	 */
	@Override
	public synchronized void cancel() {
		canceled = true;
		// A cancel that comes before set() has no publisher yet; run() reports it then.
		if (publisher != null)
			publisher.update(new DelayTaskStatus(TaskStatus.CANCELED));
	}

	/**
	 * @see WorkflowTask#notifyEvent(String)
	 */
	@Override
	public void notifyEvent(String guid) {
		
	}

	/**
	 * @see WorkflowTask#restart(ExecutionModel, int)
	 */
	@Override
	public boolean restart(ExecutionModel em, int behavior) {
		// not restartable
		return false;
	}
	
	/**
	 * @see WorkflowTask#run()
	 */
	@Override
	public synchronized void run() {
		// A task canceled before it starts reports CANCELED here and never schedules a timer.
		if (canceled) {
			publisher.update(new DelayTaskStatus(TaskStatus.CANCELED));
			return;
		}
		// immediately mark the task as running
		publisher.update(new DelayTaskStatus(TaskStatus.RUNNING, this.endTimeInMilliSecs));
		
		// check that task config is available
		if (this.config == null) {
			DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
			ts.setDescription("missingConfig", null);
			publisher.update(ts);
			return;
		}
		
		if (this.config.getType() == DelayTaskConfig.DELAY_TYPE_SECONDS) {
			// Bit value 2 of the workflow options selects the execution model's own integer
			// evaluation; otherwise the text is expanded and then evaluated as JavaScript.
			if ((em.getWorkflowOptions(  ) & 2) != 0) {
				try {
					delay = em.evaluateInt32("task/" + this.taskRef.getTaskName() + "/expression", config.getDelay()); 
				} catch (DirectoryException ex) {
					DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
					ts.setDescription("configExpand", new Attribute[] { new Attribute("expression") });
					ts.setException(ex);
					publisher.update(ts);
					this.delay = -1;
					return;
				}
			} else {
				String expression;
				try {
					expression = em.expandString(this.taskRef.getName(), "expression", config.getDelay(), true);
				} catch (DirectoryException ex) {
					DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
					ts.setDescription("configExpand", new Attribute[] { new Attribute("expression") });
					ts.setException(ex);
					publisher.update(ts);
					this.delay = -1;
					return;
				}
				try {
					// The script result is cast to Number and truncated by intValue, so "90/4"
					// yields 22.5 and then a delay of 22 seconds.
					Number number = (Number) eval(expression);
					this.delay = number.intValue();
				} catch (ScriptException ex) {
					DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
					ts.setDescription("scriptException", new Attribute[] { new Attribute(ex.getMessage()) });
					publisher.update(ts);
					this.delay = -1;
					return;
				}
			}
		} else if (config.getType() == DelayTaskConfig.DELAY_TYPE_EXPRESSION) {
			if ((em.getWorkflowOptions(  ) & 2) != 0) {
				try {
					this.delay = em.evaluateInt32("task/" + this.taskRef.getTaskName() + "/expression", config.getExpression() ) ;
				} catch (DirectoryException ex) {
					DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
					ts.setDescription("configExpand", new Attribute[] { new Attribute("expression") });
					ts.setException(ex);
					publisher.update(ts);
					this.delay = -1;
					return;
				}
			} else {
				String expression = "";
				try {
					expression = em.expandString(this.taskRef.getName(), "expression", config.getExpression(), true);
				} catch (DirectoryException ex) {
					DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
					ts.setDescription("configExpand", new Attribute[] { new Attribute("expression") });
					ts.setException(ex);
					publisher.update(ts);
					this.delay = -1;
					return;
				}
				// A text such as "5..10" is a random range: splitting on '.' drops the empty token
				// between the dots, leaving "5" and "10", and the delay is
				// nextInt(|10-5|+1)+min(5,10), a value from 5 to 10 inclusive, with the bounds
				// allowed in either order. Any other token count logs an error and falls back to a
				// 1-second delay.
				if (expression.contains("..")) {
					StringTokenizer t = new StringTokenizer(expression, ".");	
					if (t.countTokens() != 2) {
						log.error("Token count was " + t.countTokens());
						this.delay = 1;
					} else {
						int d1 = Integer.parseInt(t.nextToken().trim());
						int d2 = Integer.parseInt(t.nextToken().trim());
						Random rand = new Random();
						this.delay = rand.nextInt(Math.abs(d2-d1)+1) + Math.min(d1, d2);		
					}		
				} else {
					try {
						Number number = (Number) eval(expression);
						this.delay = number.intValue();
					} catch (ScriptException ex) {
						DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
						ts.setDescription("scriptException", new Attribute[] { new Attribute(ex.getMessage()) });
						publisher.update(ts);
						this.delay = -1;
						return;
					}
				}
			}
		} else {
			try {				
				//get the delayTime (String) value and convert it to a Date
				String delayTime = config.getDelayTime();				
				// The pattern carries no date, so the parsed instant falls on 1 January 1970 in
				// the server's default zone; the steps below move it to today and to the
				// workflow's zone.
				Date d = new SimpleDateFormat("hh:mm:ss a").parse(delayTime);
								
				//get the time zone
				Workflow wf = em.getWorkflowInstance().getWorkflow();			                
				TimeZone tz = TimeZone.getTimeZone(wf.getTimeZone());
								
				if (log.isDebugEnabled()) {
					log.debug(em.getUniqueName() + ": delay task running with Timezone: " + wf.getTimeZone());
				}
								
				//get the current time on the server
				Calendar now = Calendar.getInstance(TimeZone.getDefault());
				
				//get the offset between the server time and the workflow
				int offsetInMillis = calcOffsetInMillis(d, tz);								
				//adjust the delay time based on TimeZone sent in and the calculated offset
				Calendar delayTimeToday = Calendar.getInstance(tz);
				// Example with the server on UTC and a workflow zone five hours behind: "09:00:00
				// AM" parses to 09:00 UTC, the calendar keeps that clock time while taking today's
				// year, month and day, and adding the offset of 0 - (-5h) = +5h gives 14:00 UTC,
				// which is 09:00 in the workflow's zone.
				delayTimeToday.setTime(d);
				delayTimeToday.set(Calendar.YEAR, now.get(Calendar.YEAR));
				delayTimeToday.set(Calendar.MONTH, now.get(Calendar.MONTH));
				delayTimeToday.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
				
				long delayTimeTodayInMillis = delayTimeToday.getTimeInMillis() + offsetInMillis;
								
				//check if server time is > the wanted workflow time
				if (now.getTimeInMillis() > delayTimeTodayInMillis) {
					this.delay = 0;
				} else {
					this.noLossDelay = delayTimeTodayInMillis - now.getTimeInMillis();
					// The seconds value is truncated, e.g. 90500 ms becomes 90, while noLossDelay
					// keeps the full 90500.
					this.delay = (int) (this.noLossDelay / 1000);
				}								
			} catch (ParseException ex) {
				DelayTaskStatus ts = new DelayTaskStatus(TaskStatus.FAILED);
				ts.setDescription("dateParse", new Attribute[] { new Attribute("hh:mm:ss a") });
				publisher.update(ts);
				this.delay = -1;
				return;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(em.getUniqueName() + ": delay task running with a delay of: " + delay);
		}
		if (noLossDelay > 0) {
			this.endTimeInMilliSecs = (new Date()).getTime() + this.noLossDelay;
		} else {			
			this.endTimeInMilliSecs = (new Date()).getTime() + this.delay * 1000; 
		}
		publisher.update(new DelayTaskStatus(TaskStatus.WAITING, this.endTimeInMilliSecs));
		// The callback rechecks canceled under the same lock as cancel, so a cancel landing during
		// the wait prevents COMPLETE; the timer is given delay*1000, the truncated value, even
		// when the end time used noLossDelay.
		this.em.setTimer(new Runnable() {
			@Override
			public void run() {
				synchronized(DelayTask.this) {
					if (!DelayTask.this.canceled) {
						DelayTask.this.publisher.update(new DelayTaskStatus(TaskStatus.COMPLETE, DelayTask.this.endTimeInMilliSecs ));
					}
				}
			}
		}, delay*1000);
	}

	/**
	 * @see WorkflowTask#set(ExecutionModel, Workflow.TaskRef, TaskStatusPublisher)
	 */
	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
		// The cast throws ClassCastException if the task reference carries any other config type.
		this.config = (DelayTaskConfig) taskRef.getTaskConfig();
		this.em = em;
		this.publisher = publisher;
		this.taskRef = taskRef;
	}
	
	/**
	 * Returns the last computed delay in seconds, including -1 after a failed evaluation.
	 */
	protected int getDelayInSecs() {
		return delay;
	}
	
	/**
	 * Returns the server zone's offset minus the workflow zone's offset at the given instant, e.g.
	 * +5 hours for a UTC server and a UTC-5 workflow; both offsets include any daylight saving in
	 * force at that instant.
	 */
	protected int calcOffsetInMillis(Date date, TimeZone tz){
		TimeZone serverTimeZone = TimeZone.getDefault();
		//calculate the difference between the server and the workflow offsets
		int serverOffset = serverTimeZone.getOffset(date.getTime());		
		int wfOffset = tz.getOffset(date.getTime());		
		// the time was read as a server clock time, so move it by the server offset less the workflow's
		int offset = serverOffset - wfOffset;				
		return offset;
	}

	/**
	 * A new ScriptEngineManager and JavaScript engine are created for each call, so nothing one
	 * expression defines carries over to the next.
	 */
	private Object eval(String expr) throws ScriptException {
		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine engine = mgr.getEngineByName("JavaScript");
		return engine.eval(expr);
	}
}
