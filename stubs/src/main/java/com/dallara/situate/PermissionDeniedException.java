// Stand-in for the platform library's PermissionDeniedException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class PermissionDeniedException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public PermissionDeniedException()
    {
        super();
    }

    public PermissionDeniedException(String key)
    {
        super(key);
    }

    public PermissionDeniedException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public PermissionDeniedException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
