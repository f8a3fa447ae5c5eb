/*
 * Describes a task that runs a child workflow: workflow name and id, trigger, child instance id
 * and parameters. It ends with an action that opens the child instance once that instance exists.
 * Only a WorkflowExecTaskStatus gets these lines, and they follow the base Formatter's custom
 * parts.
 */
package com.dallara.wf.text.formatter;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.task.WorkflowExecTaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;

import java.util.HashMap;
import java.util.Map;

public class WorkflowTaskStatusFormatter extends Formatter {

  @Override
  public void paintCustomParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintCustomParts(formatWriter, tsx, obj);
    if (!(tsx instanceof WorkflowExecTaskStatus)) {
      return;
    }
    WorkflowExecTaskStatus ss = (WorkflowExecTaskStatus) tsx;
    formatWriter.addLabel("Workflow:");
    // The id is shown in parentheses only when it is non-null, non-empty and not the literal text
    // null, e.g. Build (42); otherwise only the name appears.
    if (ss.getWorkflowId() !=null && !ss.getWorkflowId().isEmpty() && !ss.getWorkflowId().equals("null")) {
      formatWriter.addValue(ss.getWorkflowName() + " (" + ss.getWorkflowId() + ")", null, null, 0);
    } else {
      formatWriter.addValue(ss.getWorkflowName(), null, null, 0);
    }
    formatWriter.addLabel("Trigger:");
    formatWriter.addValue(ss.getTriggerName(), null, null, 0);
    
    formatWriter.addLabel("Child Instance:");
    // A null instance id means the child was never started, and it also suppresses the open action
    // at the end.
    if (ss.getWorkflowGuid() == null) {
      formatWriter.addValue("<workflow never started>", null, null, 0);
    } else {
      formatWriter.addValue(ss.getWorkflowGuid(), null, null, 0);
    }
    
    // Parameters
    formatWriter.addLabel("Parameters:");
    HashMap<String,String> v = ss.getVars();
    if (v != null && v.size() > 0) {
      StringBuilder b = new StringBuilder();
      boolean first = true;
      for (Map.Entry<String, String> e : v.entrySet()) {
        if (first) {
          first = false;
        } else {
          b.append("\n");
        }
        b.append(e.getKey());
        b.append(" = ");
        b.append(e.getValue());
      }
      formatWriter.addValue(b.toString(), null, null, 0);
    } else {
      formatWriter.addValue("<none>", null, null, 0);
    }
    
    // Add the link to the sub-workflow instance id
    if (ss.getWorkflowGuid() != null) {
      // The open action is told whether the child is still running by comparing this task's status
      // with RUNNING.
      formatWriter.addOpenWorkflowAction(ss.getWorkflowName(),  ss.getWorkflowId(), ss.getWorkflowGuid(), (ss.getStatus() == TaskStatus.RUNNING));
    }
  }

  @Override
  public void paintInstanceParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintInstanceParts(formatWriter, tsx, obj);
  }
  
}
