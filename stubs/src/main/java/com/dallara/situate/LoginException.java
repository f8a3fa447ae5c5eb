// Stand-in for the platform library's LoginException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class LoginException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public LoginException()
    {
        super();
    }

    public LoginException(String key)
    {
        super(key);
    }

    public LoginException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public LoginException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
