/*
 * Root configuration that pulls in the tray setup and the transport protocol configuration, and
 * scans the listener and command packages for components.
 */
package ru.synovik.svd.client.web.main.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import ru.synovik.svd.transport.protocol.config.SvdTransportProtocolConfig;

/**
 * Importing TrayConfig does not guarantee a tray bean, because that bean still needs an active
 * profile and TrayCondition.
 */
@Configuration
@Import({
        TrayConfig.class,
        SvdTransportProtocolConfig.class
})
@ComponentScan(basePackages = {
        "ru.synovik.svd.client.web.main.listener",
        "ru.synovik.svd.client.web.main.command"
})
public class SvdClientWebConfig {
}
