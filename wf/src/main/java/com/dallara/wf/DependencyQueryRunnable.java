package com.dallara.wf;

/**
 * Specifies the interface for running to get dependency information
 */
public interface DependencyQueryRunnable extends Runnable {
    
    /**
     * Supplies the event that carries the cancel and has-dependencies flags.
     */
    public void setDependencyQueryModelEvent(DependencyQueryModelEvent e);
}
