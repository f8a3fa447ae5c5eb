package com.dallara.wf;

/**
 * Timer thread for retrying loops, etc.
 * 
 */
public abstract class TimerThread extends Thread {
    /**
     * Set if the thread should be paused.
     * @param paused  --- true to pause.
     */
    public abstract void setPaused(boolean paused);
    /**
     * 
     * @return  true if the thread is supposed to be sleeping
     */
    public abstract boolean isPaused();
    
    /**
     * Determine if the ThreadQueue thread is running.
     * @return true --- the thread is executing
     */
    public abstract boolean isRunning();
    
    /**
     * Stop the timed queue from executing new tasks
     */
    public abstract void stopQueue();
}
