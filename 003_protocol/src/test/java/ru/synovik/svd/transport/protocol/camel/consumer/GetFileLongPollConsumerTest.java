/*
 * Builds the long-poll consumer by hand against a config service whose config is set directly. The
 * config points the push server at a local HttpServer and lowers the ping timeout from 30 to 2.
 * The first test calls findServer, checkNotification and stopLongPolling in turn on one exchange.
 * The second test runs the real GetFilesLongPollRoute against the dropping endpoint and records
 * the call stack depth at each successful connect. It shows that reconnecting repeats in a loop
 * instead of nesting calls.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.synovik.svd.dynamic.server.config.dto.SvdConfig;
import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.dynamic.server.config.service.SvdSleeper;
import ru.synovik.svd.transport.protocol.camel.route.GetFilesLongPollRoute;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.service.api.NotificationHandlersContainer;
import ru.synovik.svd.transport.protocol.service.impl.ProxyConfigContainer;

/**
 * The push long-poll against a local push server: /push/sub/burst sends "ping" and "notification" in one
 * write and stays open, /push/sub/drop sends "ping" and closes the stream.
 */
public class GetFileLongPollConsumerTest {

    private HttpServer push;
    private final NotificationHandlersContainer container = new NotificationHandlersContainer();
    /**
     * The sleeper returns at once, so retries between connects don't wait.
     */
    private final SvdDynamicConfigService configService = new SvdDynamicConfigService(new SvdSleeper() {
        @Override
        public void sleep(long millis) {
        }
    }, null);

    @Before
    public void startPush() throws Exception {
        push = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A prefix context, so both /push/sub/burst and /push/sub/drop reach this handler.
        push.createContext("/push/sub/", ex -> {
            // Length 0 sends an open-ended chunked body, so the stream stays open until the
            // handler returns.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                boolean burst = ex.getRequestURI().getPath().endsWith("burst");
                // The burst path writes both lines in one write, so the consumer must read the
                // second line from what it has already buffered.
                out.write((burst ? "ping\nnotification\n" : "ping\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The burst connection is held for 3 seconds, past the 2-second ping timeout; the
                // drop path closes at once, which forces an immediate reconnect.
                Thread.sleep(burst ? 3000 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        push.start();
        // Points the push server at this HttpServer's port and cuts the ping timeout to 2.
        String config = new String(Files.readAllBytes(Paths.get("../stubs/svd-config.xml")), StandardCharsets.UTF_8)
                .replace("{port}", String.valueOf(push.getAddress().getPort()))
                .replace("<PingTimeout>30</PingTimeout>", "<PingTimeout>2</PingTimeout>");
        // Sets the config directly; no fetch takes place.
        configService.getSvdConfig().set(new XmlMapper().readValue(config, SvdConfig.class));
    }

    @After
    public void stopPush() {
        push.stop(0);
    }

    private GetFileLongPollConsumer consumer(String login) {
        // Built with login-only params; operator STP and a relative /push/sub/ URL select the
        // server and path.
        GetFileLongPollConsumer consumer = new GetFileLongPollConsumer(
                SvdTransportProtocolGetParams.builder().login(login).build(), container, null, configService,
                new ProxyConfigContainer());
        consumer.setOperatorId("STP");
        consumer.setUrl("/push/sub/" + login);
        return consumer;
    }

    @Test
    public void linesSentInOneBurstAreAllRead() throws Exception {
        GetFileLongPollConsumer consumer = consumer("burst");
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.setProperty("CamelCreatedTimestamp", new Date());
        // Opens the long-poll connection on the push server found for STP.
        consumer.findServer(exchange);
        // The first call reads ping; the second must read notification from the same burst for the
        // flag below to be true.
        consumer.checkNotification(exchange);
        consumer.checkNotification(exchange);
        assertTrue(consumer.getHasNotification().get());
        // Closes the connection, which the server would otherwise hold open for 3 seconds.
        consumer.stopLongPolling(exchange);
    }

    @Test
    public void reconnectsDoNotDeepenTheStack() throws Exception {
        List<Integer> depths = new CopyOnWriteArrayList<>();
        // Records the stack depth at each successful connect message, one entry per reconnect.
        container.getObs().put("drop", info -> {
            if (info.getMessage().startsWith("Успешное соединение")) {
                depths.add(Thread.currentThread().getStackTrace().length);
            }
        });
        GetFileLongPollConsumer consumer = consumer("drop");
        CamelContext camel = new DefaultCamelContext();
        camel.addRoutes(new GetFilesLongPollRoute(consumer));
        camel.start();
        // Waits up to 200 × 100 ms, about 20 seconds, for 20 connects.
        for (int i = 0; i < 200 && depths.size() < 20; i++) {
            Thread.sleep(100);
        }
        // Set before stopping Camel so the consumer doesn't reconnect while the route shuts down.
        consumer.getMarkShutdown().set(true);
        camel.stop();
        assertTrue(depths.size() >= 20);
        // If each reconnect called the next, the 18 reconnects between the 2nd and 20th entries
        // would add at least 18 frames, more than the 10 allowed.
        assertTrue("the stack deepens with each reconnect: " + depths, depths.get(19) < depths.get(1) + 10);
    }
}
