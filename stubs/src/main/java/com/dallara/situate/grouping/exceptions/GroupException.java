// Stand-in for the platform's GroupException (com.dallara.situate is not in the repository).
package com.dallara.situate.grouping.exceptions;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;

public class GroupException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public GroupException(String key)
    {
        super(key);
    }

    public GroupException(String key, Attribute[] params)
    {
        super(key, params);
    }
}
