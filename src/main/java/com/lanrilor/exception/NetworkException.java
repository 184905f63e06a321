package com.lanrilor.exception;

/**
 * Thrown when a request cannot be made because there is no network connection.
 */
public class NetworkException extends RuntimeException {

    public NetworkException(String message) {
        super(message);
    }
}
