/*
 * A checked exception with no state beyond its serial id. Its five constructors forward to the
 * matching Exception constructors.
 */
package com.dallara.wf.helper.exceptions;

public class WorkflowHelperException extends Exception
{

	public static final long serialVersionUID = 3078650638410851915L;


	public WorkflowHelperException()
	{
		super();
	}


	public WorkflowHelperException(String message)
	{
		super(message);
	}


	public WorkflowHelperException(String message, Throwable cause)
	{
		super(message, cause);
	}


	public WorkflowHelperException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * With enableSuppression false, addSuppressed has no effect. With writableStackTrace false, no
	 * stack trace is filled in.
	 */
	public WorkflowHelperException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
