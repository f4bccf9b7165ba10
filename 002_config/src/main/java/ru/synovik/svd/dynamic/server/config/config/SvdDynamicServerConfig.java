/*
 * Wires the dynamic-config route. It reads the config URL from properties and scans the service
 * package for SvdDynamicConfigService, then hands both to SvdDynamicConfigRoute. It also exposes a
 * default SvdSleeper bean.
 */
package ru.synovik.svd.dynamic.server.config.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;

import ru.synovik.svd.dynamic.server.config.camel.SvdDynamicConfigRoute;
import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.dynamic.server.config.service.SvdSleeper;

@Configuration
@ComponentScan("ru.synovik.svd.dynamic.server.config.service")
public class SvdDynamicServerConfig {

    /**
     * No default is given, so startup fails if svd.dynamic-config.url is not set.
     */
    @Value("${svd.dynamic-config.url}")
    private String url;

    @Bean
    public SvdSleeper sleeper() {
        // Empty anonymous subclass, so the bean keeps every behaviour that SvdSleeper itself
        // defines.
        return new SvdSleeper() {
        };
    }

    @Bean
    public SvdDynamicConfigRoute svdDynamicConfigRoute(SvdDynamicConfigService dynamicConfigService,
                                                       DefaultResourceLoader resourceLoader) {
        return new SvdDynamicConfigRoute(url, dynamicConfigService);
    }

}
