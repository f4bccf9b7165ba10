/*
 * Tests SvdDynamicConfigService without Spring or a network. Its sleeper records each requested
 * delay instead of waiting, and its config is loaded from the stub document with an extra data
 * server placed first. The tests cover failover and recovery order, the errors raised before any
 * config is loaded, and startup falling back to the saved copy when the URL can't be reached.
 */
package ru.synovik.svd.dynamic.server.config.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.synovik.svd.dynamic.server.config.dto.SvdConfig;
import ru.synovik.svd.dynamic.server.config.dto.SvdServer;
import ru.synovik.svd.dynamic.server.config.exception.SvdDynamicServerException;

public class SvdDynamicConfigServiceTest {

    /**
     * Collects every delay passed to the sleeper, so the test can assert the exact sequence
     * without real waiting.
     */
    private final List<Long> sleeps = new ArrayList<>();
    private final SvdSleeper sleeper = new SvdSleeper() {
        @Override
        public void sleep(long millis) {
            sleeps.add(millis);
        }
    };
    /**
     * The event listener ignores every event.
     */
    private final SvdDynamicConfigService service = new SvdDynamicConfigService(sleeper, event -> { });

    /**
     * Puts port into the stub document and inserts a DataServer named first at the head of the
     * list, with TryCount 1, RetryDelay 2 and a localhost:1 URL.
     */
    private static String document(int port) throws IOException {
        return new String(Files.readAllBytes(Paths.get("../stubs/svd-config.xml")), StandardCharsets.UTF_8)
                .replace("{port}", String.valueOf(port))
                .replace("<DataServerList>", "<DataServerList><DataServer><Name>first</Name><URL>http://localhost:1</URL>"
                        + "<TryCount>1</TryCount><RetryDelay>2</RetryDelay></DataServer>");
    }

    private SvdDynamicConfigService withConfig() throws IOException {
        // updateConfig also writes to this path; the fallback test relies on the file existing
        // after this call.
        service.setConfigPath("target/test-data/unit/svd_config.xml");
        service.updateConfig(new XmlMapper().readValue(document(8091), SvdConfig.class));
        return service;
    }

    @Test
    public void failingServerIsRetriedThenTheNextIsChosenThenAllRecover() throws Exception {
        withConfig();
        SvdServer first = service.getCurrentDataServer("STP").get();
        assertEquals("first", first.getName());
        // With TryCount 1, one failure still leaves first as the current server.
        service.failedServer(first);
        assertEquals("first", service.getCurrentDataServer("STP").get().getName());
        // With RetryDelay 2 this records 2000, the first entry expected in sleeps.
        service.retryDelay(first);
        // A second failure exhausts first, so the next server in the list, stub-data, becomes
        // current.
        service.failedServer(first);
        assertEquals("stub-data", service.getCurrentDataServer("STP").get().getName());

        // Three more failures leave no STP data server available, so the Optional below is empty.
        service.failedServer(service.getCurrentDataServer("STP").get());
        service.failedServer(service.getCurrentDataServer("STP").get());
        service.failedServer(service.getCurrentDataServer("STP").get());
        assertFalse(service.getCurrentDataServer("STP").isPresent());
        // Recovery makes the servers available again, so the head of the list, first, is current
        // once more.
        service.recoverDataServer("STP");
        assertEquals("first", service.getCurrentDataServer("STP").get().getName());
        assertEquals("stub-push", service.getCurrentPushServer("STP").get().getName());
        service.recoverPushServer("STP");
        // Recording order is retryDelay, then recoverDataServer, then recoverPushServer, giving
        // 2000 followed by two 5000 delays.
        assertEquals(List.of(2000L, 5000L, 5000L), sleeps);
    }

    @Test
    public void unknownNamesAndMissingConfigRaise() throws Exception {
        // Wrapped in Runnable, which compiles only because SvdDynamicServerException is unchecked;
        // both lookups must fail with the same message while no config is loaded.
        for (Runnable call : new Runnable[]{() -> service.getCurrentDataServer("STP"), () -> service.getProgramByName("svd-client")}) {
            try {
                call.run();
                fail("no config yet must raise");
            } catch (SvdDynamicServerException e) {
                assertEquals("SvdConfig is null", e.getMessage());
            }
        }
        try {
            // Recovery with no config raises too; only the type is checked here.
            service.recoverDataServer("STP");
            fail("no config yet must raise");
        } catch (SvdDynamicServerException expected) {
        }
        withConfig();
        assertEquals("1.0.0", service.getProgramByName("svd-client").getVersionRequired());
        try {
            service.getCurrentPushServer("OTHER");
            fail("unknown operator must raise");
        } catch (SvdDynamicServerException e) {
            assertEquals("Operator not found by OTHER", e.getMessage());
        }
        try {
            service.getProgramByName("other");
            fail("unknown program must raise");
        } catch (SvdDynamicServerException e) {
            assertEquals("Program info not found by other", e.getMessage());
        }
    }

    @Test
    public void startFallsBackToTheSavedCopyWhenTheUrlFails() throws Exception {
        withConfig();
        assertTrue(new File("target/test-data/unit/svd_config.xml").exists());
        // A fresh service with no config in memory, pointed at the copy that withConfig saved.
        SvdDynamicConfigService restarted = new SvdDynamicConfigService(sleeper, event -> { });
        restarted.setConfigPath("target/test-data/unit/svd_config.xml");
        // The socket is closed when the try block ends, so the URL names a port nothing listens on
        // and the fetch in initDefault fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            restarted.setDynamicConfigUrl("http://localhost:" + closed.getLocalPort() + "/config");
        }
        // With the URL unreachable, the config comes from the saved file: first is current and the
        // push server has the 8091 port from the document.
        restarted.initDefault();
        assertEquals("first", restarted.getCurrentDataServer("STP").get().getName());
        assertEquals("http://localhost:8091", restarted.getCurrentPushServer("STP").get().getUrl());
    }
}
