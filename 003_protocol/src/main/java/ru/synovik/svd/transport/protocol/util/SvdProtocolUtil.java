/*
 * Static helper that builds a protocol URL by passing it unchanged to
 * SvdDynamicConfigRoute.buildUrl.
 */
package ru.synovik.svd.transport.protocol.util;

import ru.synovik.svd.dynamic.server.config.camel.SvdDynamicConfigRoute;

/**
 * SVD protocol util class.
 *
 */
public class SvdProtocolUtil {
    public static String buildUrl(String url) {
        return SvdDynamicConfigRoute.buildUrl(url);
    }
}
