/*
 * Turns a schedule task into a new one-off workflow that later runs a workflow-exec task at a time
 * offset from now. It does this by submitting and approving that workflow under the calling
 * workflow's queue and group. set stores the execution model, task reference and publisher, and
 * must come first. run creates the shared taskStatus and loads taskConfig, then calls schedule.
 * schedule expands the parameters, picks a free dated name, builds a trigger, task and edge graph,
 * then submits and approves it. Each failure path marks taskStatus FAILED, publishes it and
 * returns false, so run publishes COMPLETE only on success.
 */
package com.dallara.wf.task;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.situate.datetime.OffsetDateTime;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowImpl;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.ScheduleTaskConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.schedule.DailySubSchedule;
import com.dallara.wf.schedule.Schedule;
import com.dallara.wf.schedule.SubSchedule;
import com.dallara.wf.var.VarEngine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ScheduleTaskImpl implements ScheduleTask {
  private static final Logger log = Logger.getLogger(ScheduleTaskImpl.class);

  private Workflow.TaskRef taskRef;
  private TaskStatusPublisher publisher;
  private ExecutionModel execModel;

  private ScheduleTaskConfig taskConfig = null;

  @Override
  public void run() {
    // schedule and expandWorkflowExecTaskConfigVars write failures into this field, so it must
    // exist before schedule runs.
    taskStatus = new TaskStatus(TaskStatus.RUNNING);
    publisher.update(taskStatus);
    taskConfig = (ScheduleTaskConfig) taskRef.getTaskConfig();
    // A false result means schedule has already published a FAILED status, so nothing more is sent
    // here.
    if (schedule()) {
      taskStatus.setStatus(TaskStatus.COMPLETE);
      publisher.update(taskStatus);
    }
  }

  @Override
  public void cancel() {
    // This local status is separate from the shared field, so cancelling leaves the running task's
    // status object untouched.
    TaskStatus taskStatus = new TaskStatus(TaskStatus.CANCELED);
    taskStatus.setDescription("Cancelled");
    publisher.update(taskStatus);
  }

  @Override
  public void notifyEvent(String guid) {
  }

  @Override
  public boolean restart(ExecutionModel em, int behavior) {
    return false;
  }

  TaskStatus taskStatus = null;
  Workflow.TaskRef tr;
  /**
   * When false, parameters are expanded as plain strings and the new workflow gets options value 1
   * instead of the caller's options.
   */
  boolean useNew = true;

  @Override
  public void set(
      ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
    this.taskRef = taskRef;
    this.publisher = publisher;
    execModel = em;
    tr = taskRef;
    // useNew is turned off only when option bit 1 is set and bit 2 is clear; every other
    // combination keeps it true.
    if (((execModel.getWorkflowOptions() & 1) != 0)
        && ((execModel.getWorkflowOptions() & 2) == 0)) {
      useNew = false;
    }
  }

  /**
   * Relies on run having set taskStatus and taskConfig, since every failure branch writes to
   * taskStatus.
   */
  public boolean schedule() {
    String wfName;
    try {
      wfName =
          execModel.expandString(
              tr.getName(), "workflowName", taskConfig.getWorkflowName(), true);
    } catch (DirectoryException ex) {
      taskStatus.setStatus(TaskStatus.FAILED);
      taskStatus.setException(ex);
      publisher.update(taskStatus);
      return false;
    }

    Workflow currentWf = execModel.getWorkflowInstance().getWorkflow();
    // This rewrites the parameters inside the config object itself, and that same object is later
    // attached to Task_1, so the new workflow receives values that are already evaluated.
    if (!expandWorkflowExecTaskConfigVars(taskConfig.getWfExecTaskConfig())) {
      return false;
    }

    // append todays date to the workflow name to avoid name conflicts
    Date today = new Date();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    wfName += "_" + formatter.format(today);
    String wfNamePrefix = wfName;

    // make sure we don't have an existing workflow with the same name
    int count = 1;
    boolean hasConflict = false;
    WorkflowMgr wm = execModel.getWorkflowInstance().getManager();
    // Both approved and submitted workflows in the caller's queue and group count as conflicts.
    // For example, if X_yyyyMMdd is taken, X_yyyyMMdd_1 is tried next, then X_yyyyMMdd_2, always
    // built from the dated prefix and not appended to the last candidate.
    do {
      hasConflict = false;
      // find approved:
      if (wm.findApprovedWorkflowByName(wfName, currentWf.getQueueName(), currentWf.getGroup())
          != null) {
        hasConflict = true;
      } else if (wm.findSubmittedWorkflowByName(
              wfName, currentWf.getQueueName(), currentWf.getGroup())
          != null) {
        hasConflict = true;
      }

      if (hasConflict) {
        wfName = wfNamePrefix + "_" + (count++);
      }
    } while (hasConflict);

    // Create the workflow
    Workflow callingWf = execModel.getWorkflowInstance().getWorkflow();
    // This id is kept so the approve call below can refer to the same workflow after submit.
    String id = SituateFactory.getInstance().makeGUID();
    Workflow wf = new WorkflowImpl(id, wfName);
    if (useNew) {
      wf.setOptions(execModel.getWorkflowOptions());
    } else {
      wf.setOptions(1);
    }
    wf.setGroup(callingWf.getGroup());
    wf.setQueueName(callingWf.getQueueName());
    wf.setTimeZone(callingWf.getTimeZone());
    wf.setEditorType("x-workflow");
    wf.setConfirm(1);
    wf.setAutoDelete(true);
    wf.setCleanup(5);

    WorkflowUtils.AclAndUser aclAndUser =
        WorkflowUtils.buildAclForNewWorkflow(execModel.getEffectiveUser());
    wf.setAcl(aclAndUser.acl);
    wf.setRunAsUser(execModel.getEffectiveUser().getSituateUser().getName());
    wf.setNotify(3);

    // Add wexTask for the workflow
    String taskName = "Task_1";
    Workflow.TaskRef wfExecTaskRef =
        new Workflow.TaskRef(
            taskName,
            "com.dallara.wf.task.WorkflowExecTask",
            taskConfig.getWfExecTaskConfig());
    wfExecTaskRef.setX(250d);
    wfExecTaskRef.setY(100d);

    // Add schedule to the new workflow
    Schedule schedule = new Schedule();
    DailySubSchedule ss = createSubScheduleFromOffset(taskConfig.getOffset());
    ArrayList<SubSchedule> schedules = new ArrayList<>();
    schedules.add(ss);
    schedule.setIncludeSchedules(schedules);
    ArrayList<SubSchedule> excludeSchedules = new ArrayList<>();
    schedule.setExcludeSchedules(excludeSchedules);

    ScheduleTriggerConfigObject triggerConfig = new ScheduleTriggerConfigObject();
    triggerConfig.setSchedule(schedule);

    wf.addTrigger(
        new Workflow.TriggerRef(
            "Trigger_1", "com.dallara.wf.trigger.ScheduleTrigger", triggerConfig));
    wf.addTask(wfExecTaskRef);
    // The edge links Trigger_1 to Task_1 by name, so these strings must match the trigger and task
    // added above.
    wf.addEdge(
        new Workflow.EdgeRef("edge-1", "com.dallara.wf.edge.BasicEdge", "Trigger_1", taskName, new BasicEdgeConfig()));

    //  	  submit the new workflow
    try {
      wm.submit(execModel.getEffectiveUser(), wf);
    } catch (DirectoryException ex) {
      taskStatus.setStatus(TaskStatus.FAILED);
      taskStatus.setDescription(
          "unableToSubmit", new Attribute[] {new Attribute(wfName)});
      taskStatus.setException(ex);
      publisher.update(taskStatus);
      return false;
    }

    // approve the new workflow
    try {
      // Approval returns the requirements still outstanding; success means the list is null or
      // empty, and any remaining entries are reported by count in the failure description.
      List<ApprovalRequirement> requirements =
          wm.approve(execModel.getEffectiveUser(), id, true);
      if (requirements == null || requirements.isEmpty()) {
        return true;

      } else {
        taskStatus.setStatus(TaskStatus.FAILED);
        taskStatus.setDescription(
            "unableToApproveRequirementOutstanding",
            new Attribute[] {new Attribute(wfName), new Attribute(requirements.size())});
        publisher.update(taskStatus);
        return false;
      }
    } catch (DirectoryException ex) {
      taskStatus.setStatus(TaskStatus.FAILED);
      taskStatus.setDescription("unableToApprove", new Attribute[]{new Attribute(wfName)});
      taskStatus.setException(ex);
      publisher.update(taskStatus);
      return false;
    }
  }

  /**
   * Each parameter is replaced by a new one whose value is already evaluated and whose method is
   * set to a JS expression. An empty parameter array leaves the config unchanged. A
   * DirectoryException aborts the whole expansion and publishes FAILED.
   */
  protected boolean expandWorkflowExecTaskConfigVars(WorkflowExecTaskConfig taskConfig) {
    // expand all the parameter values
    try {
      int paramCnt = taskConfig.getParameters().length;
      if (paramCnt > 0) {
        WorkflowExecTaskConfig.Parameter[] wfExecParams =
            new WorkflowExecTaskConfig.Parameter[paramCnt];
        int index = 0;
        for (WorkflowExecTaskConfig.Parameter param : taskConfig.getParameters()) {
          String variable = param.getVariable();
          String value;
          if (!useNew) {
            value =
                execModel.expandString(
                    tr.getName(), "parameterValue", param.getValue(), true);
          } else {
            VarEngine varEngine = execModel.getWorkflowInstance().getManager().getVarEngine();
            Any result =
                varEngine.evaluate(
                    execModel.getVc(),
                    "task/" + tr.getName() + "/" + param.getVariable(),
                    param.getValue(),
                    execModel.getWiVs());
            // A null result, or one with no JSON mapping, becomes the literal text null, so the
            // parameter still evaluates as a JS expression.
            if (result == null) {
              value = "null";
            } else {
              try {
                value = result.toJSON();
              } catch (NoJSONMappingException ex2) {
                value = "null";
              }
            }
          }

          WorkflowExecTaskConfig.Parameter newParam =
              new WorkflowExecTaskConfig.Parameter(variable, value);
          newParam.setMethod(TriggerVarMap.METHOD_JS_EXPRESSION);
          wfExecParams[index] = newParam;
          index++;
        }

        taskConfig.setParameters(wfExecParams);
      }

      return true;
    } catch (DirectoryException ex) {
      taskStatus.setStatus(TaskStatus.FAILED);
      taskStatus.setException(ex);
      publisher.update(taskStatus);
      return false;
    }
  }

  /**
   * Builds a schedule window that covers a single day and starts at the offset moment, rounded to
   * the minute. For example, an hours offset of 2 at 10:15:45 gives 12:15:45, and because 45 is
   * over 30 the start becomes 12:16:00. A scale other than 0, 1 or 2 keeps the current time.
   */
  protected DailySubSchedule createSubScheduleFromOffset(OffsetDateTime offset) {
    DailySubSchedule subSchedule = new DailySubSchedule();
    Calendar now = Calendar.getInstance();
    subSchedule.setRepeatMode(0);

    switch (offset.getScale()) {
      case 0: // days
        now.add(Calendar.DAY_OF_YEAR, offset.getOffset());
        break;
      case 1: // hours
        now.add(Calendar.HOUR_OF_DAY, offset.getOffset());
        break;
      case 2: // minutes
        now.add(Calendar.MINUTE, offset.getOffset());
        break;
    }

    // round to the nearest minute
    if (now.get(Calendar.SECOND) > 30) {
      now.add(Calendar.MINUTE, 1);
    }

    int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH is zero-based, so 1 is added to get the calendar month number.
    int month = now.get(Calendar.MONTH) + 1;
    int year = now.get(Calendar.YEAR);
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int min = now.get(Calendar.MINUTE);

    subSchedule.setStartHour(hour);
    subSchedule.setStartMinute(min);
    subSchedule.setStartSecond(0);

    // from and until are the same date, which limits the schedule to that single day.
    CalendarDate from = new CalendarDate(dayOfMonth, month, year);
    CalendarDate until = new CalendarDate(dayOfMonth, month, year);

    subSchedule.setFrom(from);
    subSchedule.setUntil(until);

    return subSchedule;
  }
}
