/*
 * Fetches a remote XML configuration on a fixed timer with an HTTP GET, unmarshals it with Jackson
 * XML into SvdConfig and passes it to the config service's updateConfig. Any exception in the
 * route is logged at ERROR and marked handled, so a failed fetch is swallowed and the timer keeps
 * firing on later ticks.
 */
package ru.synovik.svd.dynamic.server.config.camel;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Value;

import ru.synovik.svd.dynamic.server.config.dto.SvdConfig;
import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;

public class SvdDynamicConfigRoute extends RouteBuilder {

    /**
     * Milliseconds between fetches, 300000 (five minutes) by default; read only when configure
     * builds the timer URI.
     */
    @Value("${svd.dynamic-config.fetch-period:300000}")
    private Integer period;

    /**
     * Milliseconds before the first fetch after the route starts.
     */
    @Value("${svd.dynamic-config.fetch-delay:1000}")
    private Integer delay;

    private final String url;

    private final SvdDynamicConfigService dynamicConfigService;

    public SvdDynamicConfigRoute(String url, SvdDynamicConfigService dynamicConfigService) {
        this.url = url;
        this.dynamicConfigService = dynamicConfigService;
    }

    @Override
    public void configure() throws Exception {
        onException(Exception.class)
                .logExhaustedMessageHistory(false)
                .handled(true)
                .log(LoggingLevel.ERROR, "${exception.message}");

        // The response body is unmarshalled as XML, not JSON, before reaching the service.
        from("timer:fetchSvdServerConfig?period=" + period + "&delay=" + delay)
                .routeId("SvdServerFetchRoute")
                .log(LoggingLevel.DEBUG, "Выгрузка динамического конфига из сервера")
                .setHeader(Exchange.HTTP_METHOD, constant("GET"))
                .to(buildUrl(url))
                .unmarshal()
                .jacksonxml(SvdConfig.class)
                .log(LoggingLevel.DEBUG, "Данные динамического конфига получены успешно")
                .process(exchange -> dynamicConfigService.updateConfig(exchange.getIn().getBody(SvdConfig.class)));

    }

    // Camel's HTTP component expects http4/https4 schemes
    public static String buildUrl(String url) {
        if (url.startsWith("http://")) {
            return url.replaceFirst("http:\\/\\/", "http4://");
        } else if(url.startsWith("https://")) {
            return url.replaceFirst("https:\\/\\/", "https4://");
        } else {
            return "http4://" + url;
        }
    }

}
