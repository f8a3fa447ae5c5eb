/*
 * Callbacks the dependency code uses to resolve an object's display name, check that a typed
 * object exists, log a user in by name, and find the Replacement for a Dependency2 found in a
 * workflow.
 */
package com.dallara.wf.dependency;

import com.dallara.situate.DirectoryException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;

import java.util.List;

public interface DependencyLookup {

  String nameForObject(Principal p, int type, String id);

  boolean exists(Principal p, int type, String path, List<String> parameters) throws PermissionDeniedException;

  public Principal loginUser(String loginName) throws DirectoryException;
  
  public Replacement findReplacement(Dependency2 cur, Workflow w) throws WorkflowException;
}
