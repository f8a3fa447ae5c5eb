package com.dallara.wf.dataset;

/**
 * A dataset directory or one of its property files could not be found or read.
 */
public class DatasetException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatasetException(String message) {
        super(message);
    }

    public DatasetException(Throwable cause) {
        super(cause);
    }

    public DatasetException(String message, Throwable cause) {
        super(message, cause);
    }
}
