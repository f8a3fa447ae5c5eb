package com.dallara.wf;

/**
 * A resource that a frame releases when its resources are cleaned up.
 */
public interface Resource {
    /**
     * Frame.cleanupResources calls this and logs any Throwable without stopping the other
     * resources.
     */
    void closeResource();

}
