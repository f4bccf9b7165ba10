/*
 * Computes milliseconds elapsed since the exchange's recorded creation timestamp property,
 * measured against the current clock.
 */
package ru.synovik.svd.transport.protocol.util;

import java.util.Date;

import org.apache.camel.Exchange;

/**
 * Operation log util class.
 *
 */
public class OperationLogUtil {
    public static long getElapsed(Exchange exchange) {
        Date created = exchange.getProperty(Exchange.CREATED_TIMESTAMP, Date.class);
        Date now = new Date();
        return now.getTime() - created.getTime();
    }
}
