/*
 * Holds three string settings, an endpoint, a server mode and a push server URL, built through a
 * Lombok builder.
 */
package ru.synovik.svd.transport.protocol.dto;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Builder
public class SvdTransportProtocolGetConfig {

    String fromEndpoint;
    String serverMode;
    String pushServerUrl;

}
