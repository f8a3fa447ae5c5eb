// Stand-in for the platform library's NotImplementedException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class NotImplementedException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public NotImplementedException()
    {
        super();
    }

    public NotImplementedException(String key)
    {
        super(key);
    }

    public NotImplementedException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public NotImplementedException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
