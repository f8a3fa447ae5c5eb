// Stand-in for the platform library's TimeoutException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class TimeoutException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public TimeoutException()
    {
        super();
    }

    public TimeoutException(String key)
    {
        super(key);
    }

    public TimeoutException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public TimeoutException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
