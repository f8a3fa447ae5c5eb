// Stand-in for the platform library's ObjectDisabledException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class ObjectDisabledException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public ObjectDisabledException()
    {
        super();
    }

    public ObjectDisabledException(String key)
    {
        super(key);
    }

    public ObjectDisabledException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public ObjectDisabledException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
