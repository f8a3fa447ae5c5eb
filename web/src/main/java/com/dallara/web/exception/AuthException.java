package com.dallara.web.exception;

/**
 * Thrown when a login or a password change is refused.
 */
public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }
}
