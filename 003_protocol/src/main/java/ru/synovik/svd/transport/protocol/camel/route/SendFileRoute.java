/*
 * A Spring-registered route that calls the consumer to set up a query string, sends the exchange
 * to direct:recognizeSendFileUrl, and then calls the consumer again to process the reply on the
 * same exchange. The two bean calls must stay in this order around the send.
 */
package ru.synovik.svd.transport.protocol.camel.route;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import ru.synovik.svd.transport.protocol.camel.consumer.SendFileConsumer;

@Component
public class SendFileRoute extends RouteBuilder {

    private final SendFileConsumer consumer;
    private String from = "{{svd.transport.sendFile.from}}";

    public SendFileRoute(SendFileConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void configure() {

        // Keeps the default error handling, but does not log exhausted failures or their message
        // history.
        errorHandler(defaultErrorHandler().logExhausted(false).logExhaustedMessageHistory(false));

        from(from)
                .routeId("send-file-route")
                .bean(consumer, "setupQueryString")
                .to("direct:recognizeSendFileUrl")
                .bean(consumer, "processResponse");
    }

    public void setFrom(final String from) {
        this.from = from;
    }
}
