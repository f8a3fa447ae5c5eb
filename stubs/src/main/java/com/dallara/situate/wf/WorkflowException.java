// Stand-in for the platform library's workflow exception (com.dallara.situate is not in the repository).
package com.dallara.situate.wf;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;

public class WorkflowException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    private com.dallara.situate.sel.Error error;

    public WorkflowException(String key)
    {
        super(key);
    }

    public WorkflowException(String key, Attribute[] userObjects)
    {
        super(key, userObjects);
    }

    public WorkflowException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, userObjects, cause);
    }

    public WorkflowException(String key, Attribute[] userObjects, com.dallara.situate.sel.Error error)
    {
        super(key, userObjects);
        this.error = error;
    }

    public com.dallara.situate.sel.Error getError()
    {
        return error;
    }

    public void setInterpreterError(com.dallara.situate.sel.Error error)
    {
        this.error = error;
    }

    @Override
    public String getMessage()
    {
        String message = super.getMessage();
        return error == null ? message : message + ": " + error.getMessage();
    }
}
