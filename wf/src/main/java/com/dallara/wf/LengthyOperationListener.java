/*
 * Callback that receives a task status plus untyped data and details.
 */
package com.dallara.wf;

public interface LengthyOperationListener {
  public void lenghyUpdate(TaskStatus status,Object data,Object details);
}
