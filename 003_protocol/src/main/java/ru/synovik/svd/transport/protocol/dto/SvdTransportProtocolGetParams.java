/*
 * Spring binds external properties under the svd.get prefix onto four string fields through
 * Lombok-generated setters; the no-args constructor lets Spring create the bean, and the builder
 * allows manual construction.
 */
package ru.synovik.svd.transport.protocol.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Configuration
@ConfigurationProperties(prefix = "svd.get")
public class SvdTransportProtocolGetParams {

    private String login;
    private String password;
    private String compName;
    private String servId;

}
