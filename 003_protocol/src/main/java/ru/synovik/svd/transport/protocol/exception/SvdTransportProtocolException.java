/*
 * Unchecked exception built from either a message or an underlying cause, so callers need not
 * declare it.
 */
package ru.synovik.svd.transport.protocol.exception;

public class SvdTransportProtocolException extends RuntimeException {
    public SvdTransportProtocolException(String message) {
        super(message);
    }

    public SvdTransportProtocolException(Throwable cause) {
        super(cause);
    }
}
