package com.dallara.wf.dependency;

import com.dallara.situate.Acl;
import com.dallara.situate.PrincipalName;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowBaseContainer;
import com.dallara.wf.WorkflowInstance;

import java.util.List;

/**
 * The query engine object.
 */
public interface DependencyQueryEngine {

  // Set the query to run.
  public void setQuery(DependencyQuery2 q);

  // Set the workflow we are looking at.
  public void setCurrentWorkflow(Workflow w);

  // Set the task we are looking at.
  public void setCurrentObject(Workflow.TaskRef t);

  // Set the trigger we are looking at.
  public void setCurrentObject(Workflow.TriggerRef t);

  // Set the edge we are looking at.
  public void setCurrentObject(Workflow.EdgeRef e);

  // Set the annotation we are looking at.
  public void setCurrentObject(Workflow.AnnotationRef e);

  // Set the refiner we are looking at.
  public void setCurrentObject(Workflow.RefinerRef r);

  /**
   * The overloads differ only in optional context: a class name, a milestone index, or both.
   */
  public void testMatch(int objType, String id);

  public void testMatch(int objType, String id, String className);

  public void testMatch(int objType, String id, int milestoneIndex);

  public void testMatch(int objType, String id, String className, int milestoneIndex);

  // Gets the final result set.
  public List<Dependency2> getResults();

  /**
   * Checks ACL and principal-name references against the current query.
   */
  public void testAcl(final Acl acl);

  public void testPrincipalName(final PrincipalName pn);

  /**
   * The overloads cover a base container, a workflow definition and a running workflow instance.
   */
  public void queryDependencies(WorkflowBaseContainer wbc);

  public void queryDependencies(Workflow w);

  public void queryDependencies(WorkflowInstance w);

  public boolean isDebug();

  public DependencyQuery2 getQuery();

  public WorkflowBaseContainer getWorkflowBaseContainer();

  public WorkflowInstance getWorkflowInstance();

  public String getCurrentWorkflowObjectName();
}
