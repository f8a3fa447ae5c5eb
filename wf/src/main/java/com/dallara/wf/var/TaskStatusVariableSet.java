/*
 * Exposes one TaskStatus as a read-only set of named variables for expression evaluation.
 * getVariable reads each value from the wrapped status at call time, turning the status code, kind
 * and splits into display strings, while isDefined and getLocalVariables both work from the fixed
 * members list. Every attempt to define or set a variable or subset throws
 * ReadOnlyVariableSetException, while unsetVariable and clear return without doing anything.
 */
package com.dallara.wf.var;

import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.wf.TaskStatus;

public class TaskStatusVariableSet extends AbstractVariableSet {
  static final String NAME = "name";
  static final String TYPE = "type";
  static final String TIME = "time";
  static final String THREAD = "thread";
  static final String TASKNAME = "taskName";
  static final String DESCRIPTION = "description";
  static final String PERCENT_COMPLETE = "percentComplete";
  static final String SPLITS = "splits";
  static final String FRAME_INFO = "frameInfo";
  static final String TASK_LOG = "taskLog";

  /**
   * These are the names getVariable answers to. isDefined and getLocalVariables use this same
   * array, so a new variable needs an entry here and a case in getVariable.
   */
  static final String[] members = {
    NAME, TYPE, TIME, THREAD, TASKNAME, DESCRIPTION, PERCENT_COMPLETE,
    SPLITS, FRAME_INFO, TASK_LOG
  };

  private final TaskStatus ts;

  public TaskStatusVariableSet(TaskStatus ts) {
    this.ts = ts;
  }

  public boolean isDefined(String name) {
    for (String s : members) {
      if (s.equals(name))
        return true;
    }

    return false;
  }
  public void defineVariable(String name, Object value)
    throws ReadOnlyVariableSetException {
    
    throw new ReadOnlyVariableSetException();
  }

  public void setVariable(String name, Object value)
    throws ReadOnlyVariableSetException, UndefinedVariableException {
    
    throw new ReadOnlyVariableSetException();
  }

  public Object getVariable(String name) throws UndefinedVariableException {
    // Values are not cached, so each call reads the status as it is now. A name outside these
    // cases, including one that matches only when case is ignored, falls through to
    // UndefinedVariableException.
    switch (name) {
      case NAME:            return statusName();
      case TYPE:            return typeName();
      case TIME:            return ts.getTime();
      case THREAD:          return threadName();
      case TASKNAME:        return ts.getTaskName();
      case DESCRIPTION:     return ts.getLocalizedDescription();
      case PERCENT_COMPLETE:return ts.getPercentComplete();
      case SPLITS:          return splitsName();
      case FRAME_INFO:      return ts.getFrameInfo();
      case TASK_LOG:        return taskLog();
    }

    throw new UndefinedVariableException();
  }

  private String statusName() {
    // COMPLETE is reported as "Succeeded", and any code not listed gives "<unknown state>".
    switch (ts.getStatus()) {
      case TaskStatus.INITIAL:  return "Initial";
      case TaskStatus.RUNNING:  return "Running";
      case TaskStatus.COMPLETE:  return "Succeeded";
      case TaskStatus.FAILED:  return "Failed";
      case TaskStatus.CANCELED:  return "Canceled";
      case TaskStatus.CANCELING:  return "Canceling";
      default: return "<unknown state>";
    }
  }

  private String typeName() {
    // The first true check wins, so a status that answers true to more than one of them gets the
    // earliest label.
    if (ts.isWorkflowStatus()) return "Workflow";
    if (ts.isTriggerStatus()) return "Trigger";
    if (ts.isEdgeStatus()) return "Edge";
    if (ts.isStrategyFinal()) return "Thread";
    return "Task";
  }

  private String threadName() {
    return ts.getExecutionModelPathAsString();
  }

  private String splitsName() {
    String []s = ts.getInitiatingSplits();
    // A "/" is added only once the text built so far is non-empty: {"a","b"} gives "a/b", {"","b"}
    // gives "b", and {"a","","b"} gives "a//b".
    String x = "";
    for (String i : s) {
      if (x.length() > 0)
        x = x + "/";
      x = x + i;
    }

    return x;
  }

  private String taskLog() {
    return null;
  }

  public void unsetVariable(String name) { }
  
  public AbstractVariableSet getSubSet(String key) throws UndefinedVariableException {
    throw new UndefinedVariableException();
  }

  public void setSubSet(String key, AbstractVariableSet value)
    throws ReadOnlyVariableSetException, UndefinedVariableException {
    
    throw new ReadOnlyVariableSetException();
  }

  public void defineSubSet(String key, AbstractVariableSet subset)
    throws ReadOnlyVariableSetException {

    throw new ReadOnlyVariableSetException();
  }

  /**
   * Returns the shared static array itself, the same one isDefined searches.
   */
  public String[] getLocalVariables() {
    return members;
  }
  public void clear() { }
}
