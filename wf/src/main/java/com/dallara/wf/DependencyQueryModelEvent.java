/*
 * Mutable pair of flags that records whether a dependency query should cancel and whether it found
 * dependencies.
 */
package com.dallara.wf;

/**
 * Model Event for DependencyQueryRunnable
 */
public class DependencyQueryModelEvent {
    
    public DependencyQueryModelEvent(boolean cancel, boolean hasDependencies) {
        this.cancel = cancel;
        this.hasDependencies = hasDependencies;
    }
    
    public boolean isCancel() {
        return cancel;
    }
    
    public boolean isHasDependencies() {
        return hasDependencies;
    }
    
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    
    public void setHasDependencies(boolean hasDependencies) {
        this.hasDependencies = hasDependencies;
    }
    
    /**
     * The only constructor always sets both fields, so these defaults are never observed.
     */
    private boolean cancel = true;
    private boolean hasDependencies = false;
}
