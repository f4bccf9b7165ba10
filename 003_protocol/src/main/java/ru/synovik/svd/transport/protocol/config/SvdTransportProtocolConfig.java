/*
 * Spring configuration for the transport protocol module. It scans the service and camel packages
 * to register their components. It also imports the get and send parameter beans and the dynamic
 * server config. It loads application-protocol.properties and turns on scheduling and transaction
 * management. Two beans, a producer template and a default error handler, are built on the
 * CamelContext injected by the constructor.
 */
package ru.synovik.svd.transport.protocol.config;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import ru.synovik.svd.dynamic.server.config.config.SvdDynamicServerConfig;
import ru.synovik.svd.transport.protocol.camel.handler.AbstractSvdTransportProtocolErrorHandler;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolSendParams;

@Configuration()
@ComponentScan(basePackages = {
        "ru.synovik.svd.transport.protocol.service",
        "ru.synovik.svd.transport.protocol.camel",
})
@Import({SvdTransportProtocolSendParams.class, SvdTransportProtocolGetParams.class, SvdDynamicServerConfig.class})
@PropertySource("classpath:application-protocol.properties")
@EnableScheduling
@EnableTransactionManagement
public class SvdTransportProtocolConfig {

    private final CamelContext camelContext;

    @Autowired
    public SvdTransportProtocolConfig(CamelContext camelContext) {
        // The CamelContext must already exist when this configuration is created, because the
        // producer template bean depends on it.
        this.camelContext = camelContext;
    }

    @Bean
    public ProducerTemplate producerTemplate() {
        // Created from the shared context, so messages sent through it reach endpoints of the
        // routes registered in that same context.
        return camelContext.createProducerTemplate();
    }

    @Bean
    public AbstractSvdTransportProtocolErrorHandler abstractSvdTransportProtocolErrorHandler() {
        // The empty anonymous subclass makes the abstract handler instantiable while keeping its
        // inherited behaviour unchanged.
        return new AbstractSvdTransportProtocolErrorHandler() {
        };
    }

}
