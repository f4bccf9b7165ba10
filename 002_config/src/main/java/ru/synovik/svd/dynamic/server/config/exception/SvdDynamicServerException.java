/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package ru.synovik.svd.dynamic.server.config.exception;

public class SvdDynamicServerException extends RuntimeException {
    public SvdDynamicServerException(String message) {
        super(message);
    }
}
