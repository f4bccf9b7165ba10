/*
 * Holds the parameters of a send request, bound by Spring Boot from properties under svd.send and
 * registered as a configuration bean; Lombok supplies accessors, a builder and both constructors.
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
@ConfigurationProperties(prefix = "svd.send")
@Configuration
public class SvdTransportProtocolSendParams {

    private String login;
    private String password;
    private String toLogin;
    /**
     * Bound from a property value naming ED or DATA.
     */
    private MsgTypeEnum msgType;
    private String fileName;
    private String noDecode;
    private String compression;
    private String compName;
    private String servId;
    private String clientProgram;
    private String clientVersion;
    private String clientSerial;

    public enum MsgTypeEnum {
        ED,
        DATA
    }
}
