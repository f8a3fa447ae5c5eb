package com.dallara.wf;

import com.dallara.situate.Attributes;

/**
 * Listener for sysd state changes of a workflow container.
 */
public class SysdListener
{
    private WorkflowContainerImpl c;

    /**
     * Called only by the Container, to set it.
     * @param c the container to listen to
     */
    void setContainer(WorkflowContainerImpl c)
    {
        // close() unregisters through this field, so close() called before setContainer throws
        // NullPointerException.
        this.c = c;
        this.c.addSysdListener(this);
    }

    /**
     * Executed when the container sysd state has changed.
     * @param state
     * @param subState
     * @param attrs
     */
    public void sysdStateChanged(int state, int subState, Attributes attrs)
    {
        
    }
    
    public void close()
    {
        c.removeSysdListener(this);
    }
}
