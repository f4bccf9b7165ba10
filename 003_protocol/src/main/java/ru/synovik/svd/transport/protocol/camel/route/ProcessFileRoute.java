/*
 * Reads messages from the queue endpoint given by a property placeholder and hands each to the
 * consumer bean. Any exception during processing is marked handled, delayed two seconds, and
 * rerouted to direct:deadProcess. It is not thrown back to the queue endpoint.
 */
package ru.synovik.svd.transport.protocol.camel.route;

import org.apache.camel.builder.RouteBuilder;

import ru.synovik.svd.transport.protocol.camel.consumer.ProcessFileConsumer;

/**
 * Основной классс технологического роута для обработки файлов из очереди
 */
public class ProcessFileRoute extends RouteBuilder {

    private final ProcessFileConsumer consumer;
    /**
     * Must be set before configure() runs, since the endpoint is read once when the route is
     * built.
     */
    private String fromQueue = "{{svd.transport.process.queue}}";

    public ProcessFileRoute(ProcessFileConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void configure() {

        onException(Exception.class)
                .logExhaustedMessageHistory(false)
                .handled(true)
                .delay(2000L)
                .to("direct:deadProcess");

        from(fromQueue)
                .routeId("route-process-file-" + consumer.getLogin())
                .bean(consumer);
    }

    public void setFromQueue(final String fromQueue) {
        this.fromQueue = fromQueue;
    }
}
