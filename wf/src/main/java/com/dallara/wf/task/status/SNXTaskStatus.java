/*
 * Task status with no fields of its own; its constructor and clone pass straight through to
 * TaskStatus.
 */
package com.dallara.wf.task.status;

import com.dallara.wf.TaskStatus;

public class SNXTaskStatus extends TaskStatus
{
   public SNXTaskStatus(int status)
   {
      super(status);
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }

   public static final long serialVersionUID = -1683277067337701913L;
}
