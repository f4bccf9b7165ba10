/*
 * Jackson naming strategy that gives every serialized property name the same fixed prefix.
 */
package ru.synovik.svd.transport.protocol.jackson.namingstrategy;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

public class PrefixNamingStrategy extends PropertyNamingStrategy.PropertyNamingStrategyBase {

    public static final String prefix = "svd-send-";

    @Override
    public String translate(final String propertyName) {
        // For example, "login" becomes "svd-send-login".
        return prefix + propertyName;
    }
}
