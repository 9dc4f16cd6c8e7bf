/*
 * Carries a final code and message from a failed request or connection to the onError and
 * onConnectionError callbacks.
 */
package com.milatro.exception;

/**
 * An error reported to a listener: a code and a message. Negative codes come from the client
 * itself, the others from the server.
 */
public class MilatroError {
    private final int code;
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
