package com.dallara.wf.task;

import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.JoinConfig;

/**
 * The job task for joins.  JoinTasks do not perform any runtime actions; rather it provides a 
 * state represenatation for represting a join in a workflow.
 */
public class JoinTask implements WorkflowTask {
  /**
   * Only the join configuration is kept; run, cancel and notifyEvent do nothing and publish no
   * status.
   */
  private JoinConfig joinConfig;
  
  /* @inheritDoc */
  public void cancel() {
  }

  /* @inheritDoc */
  public boolean restart(ExecutionModel em, int behavior) {
    return false;
  }

  /* @inheritDoc */
  public void run() {
  }

  /* @inheritDoc */
  public void notifyEvent(String guid) {
  }

  /* @inheritDoc */
  public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
    // The cast throws ClassCastException if the task config is not a JoinConfig.
    joinConfig = (JoinConfig)taskRef.getTaskConfig();
  }

  /**
   * Get the join config associated with the join.
   *
   * @return  the join config
   */
  public JoinConfig getJoinConfig() {
    return joinConfig;
  }
}
