/*
 * Checked exception for workflow task failures, with constructors that pass a message, a cause,
 * both or neither on to Exception.
 */
package com.dallara.wf.task.exceptions;

public class WorkflowTaskException extends Exception
{
   public static final long serialVersionUID = 4362628853019344523L;

   public WorkflowTaskException(Throwable cause)
   {
      super(cause);
   }

   public WorkflowTaskException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public WorkflowTaskException(String message)
   {
      super(message);
   }

   public WorkflowTaskException()
   {
      super();
   }

}
