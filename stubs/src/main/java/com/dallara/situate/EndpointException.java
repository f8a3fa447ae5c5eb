// Stand-in for the platform library's EndpointException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class EndpointException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public EndpointException()
    {
        super();
    }

    public EndpointException(String key)
    {
        super(key);
    }

    public EndpointException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public EndpointException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
