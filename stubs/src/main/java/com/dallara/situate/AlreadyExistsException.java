// Stand-in for the platform library's AlreadyExistsException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class AlreadyExistsException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public AlreadyExistsException()
    {
        super();
    }

    public AlreadyExistsException(String key)
    {
        super(key);
    }

    public AlreadyExistsException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public AlreadyExistsException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
