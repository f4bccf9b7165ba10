/*
 * Boots the Spring context from this package, so the config subpackage and the services it scans
 * are loaded.
 */
package ru.synovik.svd.dynamic.server.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DynamicServerConfigApplication {
    public static void main(String[] args) {
        SpringApplication.run(DynamicServerConfigApplication.class, args);
    }
}
