/*
 * Runs long polling for one login. A one-shot timer starts a seda loop that calls findServer and
 * checkNotification until the consumer's shutdown flag is set, and then calls stopLongPolling. Any
 * Throwable in that loop goes to catchException and is re-sent to the same seda endpoint, which
 * restarts the loop. A one-second timer runs the file fetch through direct:directGetFile while
 * isEmptyResponse holds.
 */
package ru.synovik.svd.transport.protocol.camel.route;

import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.synovik.svd.transport.protocol.camel.consumer.GetFileLongPollConsumer;

public class GetFilesLongPollRoute extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(GetFilesLongPollRoute.class);
    private GetFileLongPollConsumer consumer;

    public GetFilesLongPollRoute(GetFileLongPollConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void configure() throws Exception {

        // Errors are marked handled so they are not rethrown, and the exchange is marked
        // rollback-only.
        onException(Exception.class)
                .logExhaustedMessageHistory(false)
                .handled(true)
                .markRollbackOnly();
        //start push watcher
        from("timer://startPushServerListener-" + consumer.getParams().getLogin() + "?repeatCount=1")
                .routeId("route-get-file-starter-" + consumer.getParams().getLogin())
                .log("start push watch")
                .to("seda:pushLongPoll-" + consumer.getParams().getLogin())
        ;

        from("seda:pushLongPoll-" + consumer.getParams().getLogin())
                .routeId("route-get-push-file-" + consumer.getParams().getLogin())
                .doTry()
                .loopDoWhile(exchange -> !consumer.getMarkShutdown().get())
                .bean(consumer, "findServer")
                .bean(consumer, "checkNotification")
                .end()
                .bean(consumer, "stopLongPolling")

                .endDoTry()
                .doCatch(Throwable.class)
                .log("disconnected, start delay")
                .bean(consumer, "catchException")
                .to("seda:pushLongPoll-" + consumer.getParams().getLogin())
                .end();

        // getAndSet(false) reads and clears the flag in one step. Several notifications arriving
        // within one tick therefore start only one fetch round.
        from("timer://checkNotification?period=1000")
                .routeId("route-get-file-checker-" + consumer.getParams().getLogin())
                .filter(exchange -> consumer.getHasNotification().getAndSet(false))
                .loopDoWhile(exchange -> consumer.isEmptyResponse(exchange))
                .bean(consumer, "prepareGetFile")
                .to("direct:directGetFile")
                .end()
                .end();
    }
}
