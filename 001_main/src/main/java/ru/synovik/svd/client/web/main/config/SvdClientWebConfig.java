package ru.synovik.svd.client.web.main.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import ru.synovik.svd.client.rest.config.SvdClientRestConfig;

@Configuration
@Import({
        TrayConfig.class,
        SvdClientRestConfig.class
})
@ComponentScan(basePackages = {
        "ru.synovik.svd.client.web.main.listener",
        "ru.synovik.svd.client.web.main.command"
})
public class SvdClientWebConfig {
}
