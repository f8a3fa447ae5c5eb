// Stand-in for the platform library's DataConversionException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class DataConversionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataConversionException()
    {
        super();
    }

    public DataConversionException(String message)
    {
        super(message);
    }

    public DataConversionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
