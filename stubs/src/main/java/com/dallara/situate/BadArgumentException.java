// Stand-in for the platform library's BadArgumentException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class BadArgumentException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public BadArgumentException()
    {
        super();
    }

    public BadArgumentException(String key)
    {
        super(key);
    }

    public BadArgumentException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public BadArgumentException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
