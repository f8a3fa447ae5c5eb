// Stand-in for the platform library's BusyException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class BusyException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public BusyException()
    {
        super();
    }

    public BusyException(String key)
    {
        super(key);
    }

    public BusyException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public BusyException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
