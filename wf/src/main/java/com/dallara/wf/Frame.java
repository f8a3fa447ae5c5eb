/*
 * Frame holds the state of one level of workflow execution: two variable sets, the effective
 * principal, the container task managing it with that task's status, and a restart point. A root
 * frame is built from given variable sets, and a child frame builds new sets from its parent's and
 * inherits the principal, but starts with no managing task, status or restart point. Each frame
 * takes an id from a static counter guarded by a shared lock. getLoggingInfo walks the parent
 * chain, and appendRestartVariables exports variables into Attributes.
 */
package com.dallara.wf;

import com.dallara.situate.Attributes;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.wf.task.AbstractContainerTask;

import org.apache.commons.logging.Log;

/**
 * Contains stack info like environment and the task which is
 * managing execution of this frame.
 */
public class Frame
{
  private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

  /**
   * Stays null for frames made by the root constructor, which ends the chain that getLoggingInfo
   * walks.
   */
  private Frame parent = null;
  private final AbstractVariableSet legacyVs;
  private final AbstractVariableSet wiVs;
  private Principal principal;
  private AbstractContainerTask managingTask;
  private TaskStatus managingTaskStatus;
  private Workflow.TaskRef restartPoint;
  /**
   * Drawn from nextId at construction, so frames are numbered in creation order, starting at 1.
   */
  private final int id;

  @Override
  public String toString()
  {
    String x = "id = " + id;
    x += ", managingTask = " + (managingTask == null ? "NULL"
      : managingTask.getTaskRef().getTaskName());
    x += ", principal = " + (principal == null ? "NULL" : principal.getSituateUser());
    x += ", managingTaskStatus + " + (managingTaskStatus == null ? "NULL"
      : managingTaskStatus.toString(TaskStatus.FORMAT_TERSE));
    x += ", restartPoint = " + (restartPoint == null ? "NULL" : restartPoint.getTaskName());
    return x;
  }

  public Frame(ExecutionModel em,
               AbstractVariableSet wiVs,
               AbstractVariableSet legacyVs,
               Principal principal)
  {
    this.legacyVs = legacyVs;
    this.wiVs = wiVs;
    this.principal = principal;
    // Taking the lock keeps two frames built at the same time from reading the same nextId value.
    synchronized (lock)
    {
      id = nextId++;
    }
  }

  /**
   * New frame rooted in parent, don't copy managing task or
   * restart
   */
  public Frame(Frame parent)
  {
    this.parent = parent;
    // A parent without a legacy set gives its child none either, so callers must allow for null.
    if (parent.getLegacyVariableSet() != null)
      this.legacyVs = new VariableSet(parent.getLegacyVariableSet());
    else
      this.legacyVs = null;
    if (parent.wiVs == null)
      wiVs = null;
    else
      wiVs = new CVariableSet(parent.wiVs);
    // Only the principal passes to the child; managingTask, managingTaskStatus and restartPoint
    // start as null.
    this.principal = parent.principal;
    synchronized (lock)
    {
      id = nextId++;
    }
  }

  public void dispose()
  {
    if (legacyVs != null)
      legacyVs.clear();
    // After dispose the getters return null for principal, parent, managing task and restart
    // point; managingTaskStatus is left as it was.
    principal = null;
    parent = null;
    managingTask = null;
    restartPoint = null;
    if (wiVs != null)
      wiVs.clear();
  }

  public Frame getParent()
  {
    return parent;
  }

  public AbstractVariableSet getLegacyVariableSet()
  {
    return legacyVs;
  }

  public AbstractVariableSet getWiVs()
  {
    return wiVs;
  }

  public Principal getEffectivePrincipal()
  {
    return principal;
  }

  public void setEffectivePrincipal(Principal p)
  {
    principal = p;
  }

  public AbstractContainerTask getManagingTask()
  {
    return managingTask;
  }

  public void setManagingTask(AbstractContainerTask managingTask)
  {
    this.managingTask = managingTask;
  }

  public TaskStatus getManagingTaskStatus()
  {
    return managingTaskStatus;
  }

  public void setManagingTaskStatus(TaskStatus managingTaskStatus)
  {
    this.managingTaskStatus = managingTaskStatus;
  }

  public void setRestartPoint(Workflow.TaskRef r)
  {
    restartPoint = r;
  }

  public Workflow.TaskRef getRestartPoint()
  {
    return restartPoint;
  }

  /**
   * Returns null if no frame in the chain has a managing task, or a task that gives null info.
   * Example: a root whose task gives "A" and a child whose task gives "B" yields "A/B".
   */
  public String getLoggingInfo()
  {
    String loggingInfo = null;
    if (managingTask != null)
      loggingInfo = managingTask.getLoggingInfo();
    String s = null;
    if (parent != null)
      s = parent.getLoggingInfo();
    if (loggingInfo != null)
    {
      if (s == null)
        s = "";
      // The slash goes in only after a non-empty parent part, so the result never starts with "/".
      if (s.length() > 0)
        s = s + "/";
      s = s + loggingInfo;
    }
    return s;
  }

  public void appendRestartVariables(Attributes attributes)
  {
    if (legacyVs != null)
    {
      for (String s : legacyVs.getLocalVariables())
      {
        // Skips empty names, names starting with '_' and "failedTaskName"; of the rest, only
        // String values are copied.
        if ((s.length() > 0) && s.charAt(0) != '_' && !s.equals("failedTaskName"))
        {
          try
          {
            Object o = legacyVs.getVariable(s);
            if (o instanceof String)
            {
              attributes.setAttribute(s, o.toString());
            }
          }
          catch (UndefinedVariableException e)
          {
            // undefined variables are skipped
          }
        }
      }
    }
  }

  /**
   * Shared by both constructors; read and incremented only while holding lock.
   */
  static int nextId = 1;
  static final Integer lock = 0;
}
