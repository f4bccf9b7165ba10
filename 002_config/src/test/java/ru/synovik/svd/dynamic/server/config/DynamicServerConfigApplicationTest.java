/*
 * Starts the config module's Spring context with a fetch delay of 100 and a period of 200 against
 * a stub serving the config document. The test checks the first load at startup and that a later
 * timer fetch rewrites the saved copy.
 */
package ru.synovik.svd.dynamic.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.stub.SvdStubServer;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"svd.dynamic-config.tmp-conf=target/test-data/app/svd_config.xml",
        "svd.dynamic-config.fetch-delay=100", "svd.dynamic-config.fetch-period=200"})
public class DynamicServerConfigApplicationTest {

    static final SvdStubServer STUB = startStub();

    @Autowired
    SvdDynamicConfigService service;

    static SvdStubServer startStub() {
        try {
            SvdStubServer stub = SvdStubServer.start(0, "../stubs/svd-config.xml");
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

    @Test
    public void loadsTheConfigFromTheUrlAtStartAndSavesEachUpdate() throws Exception {
        // The stub puts its own port into the document, so the STP data server's URL ends in
        // STUB.getPort().
        assertEquals("http://localhost:" + STUB.getPort(), service.getCurrentDataServer("STP").get().getUrl());
        // With the saved copy deleted, it can only reappear if a later timer run fetches and
        // writes it again.
        Files.delete(Paths.get("target/test-data/app/svd_config.xml"));
        // Polls at most 50 times at 100 ms, about 5 seconds, which leaves room for many runs at
        // the 200 ms fetch period.
        for (int i = 0; i < 50 && !saved().contains("stub-push"); i++) {
            Thread.sleep(100);
        }
        assertTrue(saved().contains("stub-push"));
    }

    /** The saved copy, read whole; a timer run may be writing it at that moment. */
    private static String saved() throws IOException {
        Path saved = Paths.get("target/test-data/app/svd_config.xml");
        // A missing file reads as empty, so the polling loop keeps waiting instead of failing on a
        // read.
        return Files.exists(saved) ? new String(Files.readAllBytes(saved), StandardCharsets.UTF_8) : "";
    }
}
