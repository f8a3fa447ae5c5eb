// Stand-in for the platform's CMDBException (com.dallara.situate is not in the repository).
package com.dallara.situate.cmdb2;

import com.dallara.situate.DirectoryException;

public class CMDBException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    public CMDBException(String message)
    {
        super(message);
    }

    public CMDBException(String message, Throwable cause)
    {
        super(message, null, cause);
    }
}
