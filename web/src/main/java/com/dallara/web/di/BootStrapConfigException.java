package com.dallara.web.di;

/**
 * Thrown when the bootstrap configuration file cannot be read.
 */
public class BootStrapConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public BootStrapConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
