/*
 * All tests share one Spring context and one stub. Server state therefore carries over between
 * tests, such as the dead server being marked unavailable after a failover. The stub's document
 * has an unreachable server placed first in both the data and the push lists. send pushes a file
 * through sendFile, receive registers handlers in TIMER or PUSH mode, and await polls for results
 * that come from route threads. tempFilesOf checks that a send leaves no file behind in the system
 * temp directory.
 */
package ru.synovik.svd.transport.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import ru.synovik.svd.dynamic.server.config.dto.SvdServer;
import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.stub.SvdStubServer;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetConfig;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo.OperationType;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolSendParams;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;
import ru.synovik.svd.transport.protocol.main.SvdTransportProtocolApplication;
import ru.synovik.svd.transport.protocol.service.api.SvdTransportProtocolService;

/**
 * The protocol's jobs through its real Spring configuration, against the stub SVD server.
 * The config document names an unreachable data and push server first, so every job also fails over.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = SvdTransportProtocolApplication.class, properties = {
        "svd.dynamic-config.tmp-conf=target/test-data/svd_config.xml",
        "svd.transport.protocol.temp.dir=target/test-data/tmp"})
public class SvdTransportProtocolServiceTest {

    // Started at class load so svd.dynamic-config.url is set before the context reads it.
    static final SvdStubServer STUB = startStub();

    @Autowired
    SvdTransportProtocolService service;
    @Autowired
    SvdDynamicConfigService configService;

    static SvdStubServer startStub() {
        // The socket holds a free port only while the stub is built; once the try block closes it,
        // nothing listens there and connections to the dead server fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Tries, retry delay and all three timeouts are set to their smallest values, so
            // failing over the dead server costs little time.
            String dead = "<Priority>0</Priority><Name>dead</Name><URL>http://localhost:" + closed.getLocalPort()
                    + "</URL><TryCount>0</TryCount><RetryDelay>0</RetryDelay><ConnectionTimeout>1</ConnectionTimeout>"
                    + "<SocketTimeout>1</SocketTimeout><PingTimeout>1</PingTimeout>";
            // The dead entry is inserted at the head of both lists, so every job meets it first
            // and has to fail over.
            String config = new String(Files.readAllBytes(Paths.get("../stubs/svd-config.xml")), StandardCharsets.UTF_8)
                    .replace("<DataServerList>", "<DataServerList><DataServer>" + dead + "</DataServer>")
                    .replace("<PushServerList>", "<PushServerList><PushServer>" + dead + "</PushServer>");
            SvdStubServer stub = new SvdStubServer(0, config);
            System.setProperty("svd.dynamic-config.url", stub.getConfigUrl());
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void stopStub() {
        STUB.stop();
    }

    static String envelope(String id) {
        return "<Envelope><RoutingInf><EnvelopeID>" + id + "</EnvelopeID></RoutingInf></Envelope>";
    }

    // Every send uses password pw and message type ED; the content goes as its UTF-8 bytes.
    void send(String login, String toLogin, String fileName, String content) {
        service.sendFile(SvdTransportProtocolSendParams.builder().login(login).password("pw").toLogin(toLogin)
                .fileName(fileName).msgType(SvdTransportProtocolSendParams.MsgTypeEnum.ED).build(),
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    // Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so a timeout fails
    // with the final state.
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Registers a notification and a response handler for login; received files go into the map by name. */
    List<SvdTransportProtocolNotificationInfo> receive(String login, String mode, Map<String, String> files) {
        // A copy-on-write list, since handlers may add from route threads while the test thread
        // reads.
        List<SvdTransportProtocolNotificationInfo> notifications = new CopyOnWriteArrayList<>();
        service.registerNotificationHandler(notifications::add, login);
        // The response handler reads each file whole into the map, then closes the stream;
        // IOException is rethrown as the unchecked protocol exception because the lambda can't
        // throw checked exceptions.
        service.registerGetFileHandler(SvdTransportProtocolGetParams.builder().login(login).password("pw").build(),
                (info, file) -> {
                    try {
                        files.put(info.getFileName(), IOUtils.toString(file, StandardCharsets.UTF_8));
                        file.close();
                    } catch (IOException e) {
                        throw new SvdTransportProtocolException(e);
                    }
                },
                SvdTransportProtocolGetConfig.builder().serverMode(mode).fromEndpoint("timer:get-" + login + "?period=500")
                        .pushServerUrl("/push/sub/" + login).build());
        return notifications;
    }

    // Counts entries in java.io.tmpdir whose names end with fileName; a send must leave this count
    // unchanged.
    static long tempFilesOf(String fileName) throws IOException {
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return files.filter(file -> file.getFileName().toString().endsWith(fileName)).count();
        }
    }

    @Test
    public void sendFileNotifiesSendAfterFailingOverTheDeadServer() throws IOException {
        List<SvdTransportProtocolNotificationInfo> notifications = new CopyOnWriteArrayList<>();
        service.registerNotificationHandler(notifications::add, "sender");
        long tempFiles = tempFilesOf("a.xml");
        // No handler is registered for nobody; only the sender's notification is checked.
        send("sender", "nobody", "a.xml", envelope("e-1"));
        assertEquals(tempFiles, tempFilesOf("a.xml"));

        assertEquals(1, notifications.size());
        assertEquals(OperationType.SEND, notifications.get(0).getType());
        assertEquals(Integer.valueOf(4), notifications.get(0).getState());
        assertEquals("a.xml", notifications.get(0).getFilename());
        // The dead server is the first data server of the first operator because it was inserted
        // first; this send marked it unavailable and made stub-data current.
        SvdServer dead = configService.getSvdConfig().get().getOperatorList().get(0).getDataServerList().get(0);
        assertFalse(dead.isAvailable());
        assertEquals("stub-data", configService.getCurrentDataServer("STP").get().getName());
    }

    @Test
    public void sendFileRaisesOnServerErrorState() {
        try {
            // An empty toLogin makes the stub answer with an error state; the message mentioning
            // toLogin sits two causes deep.
            send("sender", "", "a.xml", envelope("e-2"));
            fail("error state must raise");
        } catch (SvdTransportProtocolException e) {
            assertTrue(e.getCause().getCause().getMessage().contains("toLogin"));
        }
    }

    @Test
    public void receiveByTimerDeliversDeletesAndStopsOnUnregister() throws Exception {
        Map<String, String> files = new ConcurrentHashMap<>();
        List<SvdTransportProtocolNotificationInfo> notifications = receive("timer", "TIMER", files);
        // One file goes to the ###-prefixed login and one to the plain login, and the test expects
        // both in timer's box.
        send("sender", "###timer", "one.xml", envelope("e-one"));
        send("sender", "timer", "two.xml", envelope("e-two"));

        await(() -> files.size() == 2);
        assertEquals(envelope("e-one"), files.get("one.xml"));
        assertEquals(envelope("e-two"), files.get("two.xml"));
        // Each received file is followed by its own DELETE notification, two in all.
        await(() -> notifications.stream().filter(n -> n.getType() == OperationType.DELETE).count() == 2);
        assertTrue(notifications.stream().anyMatch(n -> n.getType() == OperationType.RECEIVE
                && "e-one".equals(n.getEnvelopeId()) && "one.xml".equals(n.getFilename())));

        // Unregistering stops the timer route; files sent after this must stay on the server.
        service.unregisterGetFileHandler(SvdTransportProtocolGetParams.builder().login("timer").build());
        service.unregisterNotificationHandler("timer");
        int seen = notifications.size();
        send("sender", "timer", "three.xml", envelope("e-three"));
        // 2000 ms covers four timer periods of 500 ms, enough for a poll to happen if the route
        // were still running.
        Thread.sleep(2000);
        assertEquals(2, files.size());
        assertEquals(seen, notifications.size());
    }

    @Test
    public void receiveByPushFetchesOnNotification() throws Exception {
        Map<String, String> files = new ConcurrentHashMap<>();
        List<SvdTransportProtocolNotificationInfo> notifications = receive("pusher", "PUSH", files);
        // Waits until the long poll is connected, so the file is sent while the push connection is
        // open.
        await(() -> notifications.stream().anyMatch(n -> "Успешное соединение с PUSH сервером".equals(n.getMessage())));

        send("sender", "pusher", "pushed.xml", envelope("e-push"));
        await(() -> files.containsKey("pushed.xml"));
        assertEquals(envelope("e-push"), files.get("pushed.xml"));
        // The current push server is stub-push because the dead one ahead of it was failed over.
        assertNotNull(configService.getCurrentPushServer("STP").filter(s -> s.getName().equals("stub-push")).orElse(null));
        // Stops the long poll so it doesn't outlive the test in the shared context.
        service.unregisterGetFileHandler(SvdTransportProtocolGetParams.builder().login("pusher").build());
    }
}
