/*
 * A checked exception with no state of its own. Its four constructors pass a message, a cause,
 * both or neither to Exception.
 */
package com.dallara.wf.exceptions;

public class ScheduleAnalyzerException extends Exception
{
	/**
	 * A fixed id, so Java serialization does not derive one from the class structure.
	 */
	public static final long serialVersionUID = -3977754813938273820L;

    public ScheduleAnalyzerException(Throwable cause)
    {
        super(cause);
    }

    public ScheduleAnalyzerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ScheduleAnalyzerException(String message)
    {
        super(message);
    }

    public ScheduleAnalyzerException()
    {
        super();
    }
}
