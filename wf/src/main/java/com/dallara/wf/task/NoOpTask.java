package com.dallara.wf.task;

import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;

public class NoOpTask implements WorkflowTask {

  private ExecutionModel em;

  private TaskStatusPublisher p;

  private Workflow.TaskRef r;

  private volatile boolean cancelled;

  private Thread runner;

  /* @inheritDoc */
  public void run() {
    p.update(new TaskStatus(TaskStatus.RUNNING));
    try {
      synchronized (this) {
        // Recorded under the lock so cancel can interrupt this exact thread during the sleep.
        runner = Thread.currentThread();
      }
      Thread.sleep(250);
      complete();
    } catch (InterruptedException ex) {
      // An interrupted sleep still publishes the final status unless the task was cancelled.
      complete();
    }
  }

  private synchronized void complete() {
    runner = null;
    if (cancelled) {
      // Clears an interrupt flag that cancel may have set, so the caller's thread is not left
      // interrupted.
      Thread.interrupted();
    } else {
      p.update(new TaskStatus(TaskStatus.COMPLETE));
    }
  }

  /* @inheritDoc */
  public boolean restart(ExecutionModel em, int behavior) {
    return false;
  }

  /* @inheritDoc */
  public void cancel() {
    synchronized (this) {
      cancelled = true;
      if (runner != null) {
        runner.interrupt();
      }
    }
    p.update(new TaskStatus(TaskStatus.CANCELED));
  }

  /* @inheritDoc */
  public void notifyEvent(String guid) {
  }

  /* @inheritDoc */
  public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
    this.r = taskRef;
    this.p = publisher;
    this.em = em;
  }
}
