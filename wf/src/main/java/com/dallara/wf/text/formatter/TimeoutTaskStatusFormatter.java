/*
 * Shows a timeout task's hard and soft deadlines and the action taken when the soft timeout fired.
 * Deadlines are epoch-millisecond values formatted with the writer's preferred
 * date-and-time-with-seconds format. A value of zero or less means that deadline is not shown. For
 * the workflow action it also lists the child workflow, trigger and instance, and adds an action
 * that opens that instance.
 */
package com.dallara.wf.text.formatter;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.config.TimeoutTaskConfig;
import com.dallara.wf.task.WorkflowExecTaskStatus;
import com.dallara.wf.task.status.TimeoutTaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;

import java.util.Date;

public class TimeoutTaskStatusFormatter extends Formatter {

  @Override
  public void paintCustomParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintCustomParts(formatWriter, tsx, obj);
    if (!(tsx instanceof TimeoutTaskStatus)) {
      return;
    }
    TimeoutTaskStatus dts = (TimeoutTaskStatus) tsx;
    Date dx = null;
    // Only positive times become a Date: a hard timeout of 0 leaves dx null, so no hard timeout
    // line is written.
    if (dts.getHardTimeoutTime() > 0) {
      dx = new Date(dts.getHardTimeoutTime());
    }
    Date sx = null;
    if (dts.getSoftTimeoutTime() > 0) {
      sx = new Date(dts.getSoftTimeoutTime());
    }
    if (dx != null) {
      String s = formatWriter.getPrefTimeFormattedDateAndTimeSeconds().format(dx);
      formatWriter.addLabel("Hard timeout at:");
      formatWriter.addValue(s, null, null, 0);
    }
    if (sx != null) {
      String s = formatWriter.getPrefTimeFormattedDateAndTimeSeconds().format(sx);
      formatWriter.addLabel("Soft timeout at:");
      formatWriter.addValue(s, null, null, 0);
    }
    // Action values other than the two cases below add no lines.
    switch (dts.getAction()) {
      case TimeoutTaskConfig.SOFT_ALERT: {
        formatWriter.addLabel("Action:");
        formatWriter.addValue("An alert was raised", null, null, 0);
        break;
      }
      case TimeoutTaskConfig.SOFT_WORKFLOW: {
        formatWriter.addLabel("Soft Action:");
        formatWriter.addValue("A workflow was executed", null, null, 0);
        formatWriter.addLabel("Workflow:");
        formatWriter.addValue(dts.getWorkflowName() + " (" + dts.getWorkflowId() + ")", null, null, 0);
        formatWriter.addLabel("Trigger:");
        formatWriter.addValue(dts.getTriggerName(), null, null, 0);
        formatWriter.addLabel("Child Instance:");
        formatWriter.addValue(dts.getWorkflowInstanceId(), null, null, 0);
        // Add the link to the soft action based instance id
        WorkflowExecTaskStatus wts = new WorkflowExecTaskStatus(TaskStatus.CANCELED);
        wts.setTriggerName(dts.getTriggerName());
        wts.setWorkflowName(dts.getWorkflowName());
        wts.setWorkflowGuid(dts.getWorkflowInstanceId());
        wts.setWorkflowId(dts.getWorkflowId());
        formatWriter.addOpenWorkflowAction(wts.getWorkflowName(),  wts.getWorkflowId(), wts.getWorkflowGuid(), (wts.getStatus() == TaskStatus.RUNNING));
        break;
      }
    }
  }

  @Override
  public void paintInstanceParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintInstanceParts(formatWriter, tsx, obj);
  }

}
