// Stand-in for the platform library's ReloginException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class ReloginException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public ReloginException()
    {
        super();
    }

    public ReloginException(String key)
    {
        super(key);
    }

    public ReloginException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public ReloginException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
