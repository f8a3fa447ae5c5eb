// Stand-in for the platform library's AnnotatedStringException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class AnnotatedStringException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public AnnotatedStringException()
    {
        super();
    }

    public AnnotatedStringException(String message)
    {
        super(message);
    }

    public AnnotatedStringException(String message, Throwable cause)
    {
        super(message, null, cause);
    }
}
