// Stand-in for the platform library's TypeException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class TypeException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public TypeException()
    {
        super();
    }

    public TypeException(String key)
    {
        super(key);
    }

    public TypeException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public TypeException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
