package com.dallara.wf.build;

/**
 * Exception Thrown when a there is a problem with building
 * a workflow
 *
 */
public class BuildException extends Exception {
    /**
     * A fixed value keeps serialized instances readable while the class changes compatibly.
     */
    public static final long serialVersionUID = 434774626211086672L;

    public BuildException() {
        super();
    }

    public BuildException(final String msg) {
        super(msg);
    }
}
