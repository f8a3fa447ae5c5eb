/*
 * A checked exception with no added state. Its four constructors hand a message, a cause, both or
 * neither to Exception unchanged.
 */
package com.dallara.wf.publishing.exceptions;

public class WorkflowPublisherException extends Exception
{
    public static final long serialVersionUID = -7437023253691982015L;

    public WorkflowPublisherException()
    {
        super();
    }

    public WorkflowPublisherException(String message)
    {
        super(message);
    }

    public WorkflowPublisherException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WorkflowPublisherException(Throwable cause)
    {
        super(cause);
    }

}
