/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package ru.synovik.svd.transport.protocol.exception;

public class LongPollException extends Exception {
    public LongPollException(String msg){
        super(msg);
    }
}
