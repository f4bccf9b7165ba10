/*
 * Builds a Camel route that reads from the endpoint named by a property placeholder, passes each
 * exchange to the consumer bean, then forwards it to direct:directGetFile. The route id includes
 * the consumer's login, which keeps ids unique when several consumers are configured.
 */
package ru.synovik.svd.transport.protocol.camel.route;

import org.apache.camel.builder.RouteBuilder;

import ru.synovik.svd.transport.protocol.camel.consumer.GetFilesTimerConsumer;

public class GetFilesTimerRoute extends RouteBuilder {

    private String from = "{{svd.transport.getFile.from}}";

    private GetFilesTimerConsumer consumer;


    public GetFilesTimerRoute(GetFilesTimerConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void configure() throws Exception {

        from(from)
                .routeId("route-get-file-" + consumer.getParams().getLogin())
                .bean(consumer)
                .to("direct:directGetFile");


    }

    /**
     * Only takes effect if called before configure(), which reads the field once.
     */
    public void setFrom(final String from) {
        this.from = from;
    }
}
