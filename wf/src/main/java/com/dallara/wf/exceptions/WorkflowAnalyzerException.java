/*
 * A checked exception that adds no fields. Each constructor forwards its message and cause
 * arguments unchanged to Exception.
 */
package com.dallara.wf.exceptions;

public class WorkflowAnalyzerException extends Exception
{
	/**
	 * Fixed so serialization does not compute the id from the class shape.
	 */
	public static final long serialVersionUID = -7057330676879176454L;

    public WorkflowAnalyzerException(Throwable cause)
    {
        super(cause);
    }

    public WorkflowAnalyzerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WorkflowAnalyzerException(String message)
    {
        super(message);
    }

    public WorkflowAnalyzerException()
    {
        super();
    }

}
