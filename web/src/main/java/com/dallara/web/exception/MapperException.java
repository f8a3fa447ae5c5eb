package com.dallara.web.exception;

/**
 * Thrown when a request body cannot be read or mapped to the object it should give. The message
 * is the one given; mappers pass the parser's message on.
 */
public class MapperException extends Exception {

    private static final long serialVersionUID = 1L;

    public MapperException(String message) {
        super(message);
    }

    public MapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
