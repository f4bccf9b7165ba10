/*
 * Starts the Spring Boot context with the transport-protocol and dynamic-server configurations
 * imported, then takes the Camel controller bean from that context and runs it from the main
 * thread.
 */
package ru.synovik.svd.transport.protocol;

import org.apache.camel.spring.boot.CamelSpringBootApplicationController;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

import ru.synovik.svd.dynamic.server.config.config.SvdDynamicServerConfig;
import ru.synovik.svd.transport.protocol.config.SvdTransportProtocolConfig;

@SpringBootApplication
@Import({SvdTransportProtocolConfig.class, SvdDynamicServerConfig.class})
public class SvdTransportProtocolApplication {
  public static void main(String[] args) {

    ConfigurableApplicationContext configurableApplicationContext = SpringApplication
        .run(SvdTransportProtocolApplication.class, args);
    CamelSpringBootApplicationController applicationController =
        configurableApplicationContext.getBean(CamelSpringBootApplicationController.class);

    // Camel's application controller blocks here, so the JVM stays up while the routes run.
    applicationController.run();

  }
}
