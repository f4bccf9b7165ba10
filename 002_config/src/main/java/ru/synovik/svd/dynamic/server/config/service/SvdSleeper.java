/*
 * Default pause delegates to Thread.sleep; implementations may override it with another wait.
 */
package ru.synovik.svd.dynamic.server.config.service;

public interface SvdSleeper {
    default void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
