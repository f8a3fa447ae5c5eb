package com.dallara.wf.dependency;

import com.dallara.wf.WorkflowInstance;

import java.util.ArrayList;

/**
 * Searches workflow instance logs for a query engine; preQuery prepares an instance before
 * extractFromLog calls on it.
 */
public interface WorkflowLogLookup {

  // Prepare for lookups on the given workflow instance.
  void preQuery(DependencyQueryEngine engine, WorkflowInstance log);

  // Will be called to check the log for a specific pattern.
  public ArrayList<String> extractFromLog(
          DependencyQueryEngine engine,
          int type, // object type for lookup
          String fragment, // match this substring
          String taskId,
          int milestoneIndex);
}
