// Stand-in for the platform library's NotFoundException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class NotFoundException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public NotFoundException()
    {
        super();
    }

    public NotFoundException(String key)
    {
        super(key);
    }

    public NotFoundException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public NotFoundException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
