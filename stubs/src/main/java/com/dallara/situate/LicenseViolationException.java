// Stand-in for the platform library's LicenseViolationException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class LicenseViolationException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public LicenseViolationException()
    {
        super();
    }

    public LicenseViolationException(String key)
    {
        super(key);
    }

    public LicenseViolationException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public LicenseViolationException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }
}
