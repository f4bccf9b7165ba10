/*
 * Boots the whole client in a Spring test context, headless, against a stub SVD server that a
 * static initializer starts before the context is built. The first test checks that the protocol
 * service and a current STP data server exist while no TrayMenu bean is created. The second test
 * takes the lock file in a test home directory from this JVM. It then starts the application in a
 * second JVM with the same home and expects it to print the already-running message and exit with
 * status 0.
 */
package ru.synovik.svd.client.web.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;

import ru.synovik.svd.client.web.main.tray.FileLocker;
import ru.synovik.svd.client.web.main.tray.TrayMenu;
import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.stub.SvdStubServer;
import ru.synovik.svd.transport.protocol.service.api.SvdTransportProtocolService;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "svd.dynamic-config.tmp-conf=target/test-data/svd_config.xml")
public class SvdClientWebApplicationTest {

    /**
     * Initialised at class load, so the stub is up and svd.dynamic-config.url is set before
     * SpringRunner reads the properties to build the context.
     */
    static final SvdStubServer STUB = startStub();

    @Autowired
    ApplicationContext context;

    static SvdStubServer startStub() {
        try {
            // Set before the context starts; the first test relies on this mode and expects no
            // TrayMenu bean.
            System.setProperty("java.awt.headless", "true");
            // Port 0 lets the stub take any free port; getConfigUrl then carries that port to the
            // client.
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
    public void headlessClientRunsTheProtocolWithoutATray() {
        assertEquals(1, context.getBeansOfType(SvdTransportProtocolService.class).size());
        assertTrue(context.getBean(SvdDynamicConfigService.class).getCurrentDataServer("STP").isPresent());
        assertTrue(context.getBeansOfType(TrayMenu.class).isEmpty());
    }

    @Test
    public void secondStartExitsWhileTheFirstHoldsTheLock() throws Exception {
        // The lock file is created in this directory under target, not in the user's real home.
        String home = Files.createDirectories(Paths.get("target/test-data/home")).toAbsolutePath().toString();
        String realHome = System.getProperty("user.home");
        // FileLocker reads user.home on each call, so swapping the property here moves the lock
        // file; the finally block puts the real value back whether or not the assertion passes.
        System.setProperty("user.home", home);
        try {
            // false means this JVM has just taken the lock; FileLocker keeps the channel and lock
            // in static fields, so the lock stays held after this call returns.
            assertFalse(new FileLocker().isAppActive());
        } finally {
            System.setProperty("user.home", realHome);
        }
        // A collection run here checks that the lock, held only through those static fields,
        // survives garbage collection before the second process tries it.
        System.gc();
        // Same java binary, classpath and test home, so the second JVM runs the application's main
        // against the lock this JVM holds; UTF-8 stdout keeps the Cyrillic message decodable
        // below.
        Process second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-Dsun.stdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                SvdClientWebApplication.class.getName()).redirectErrorStream(true).start();
        // waitFor returns false on timeout, so a second process that keeps running instead of
        // exiting fails here.
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        // redirectErrorStream merges stderr into this stream, so the message is found whichever
        // stream it was printed to.
        assertTrue(new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("Приложение уже запущено"));
    }
}
