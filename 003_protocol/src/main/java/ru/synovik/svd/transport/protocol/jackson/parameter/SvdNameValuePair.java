/*
 * A name/value pair that behaves exactly like Apache HttpClient's BasicNameValuePair but has its
 * own type.
 */
package ru.synovik.svd.transport.protocol.jackson.parameter;

import org.apache.http.message.BasicNameValuePair;

public class SvdNameValuePair extends BasicNameValuePair {

    public SvdNameValuePair(final String name, final String value) {
        super(name, value);
    }
}
