/*
 * Command-line demo that starts a non-web Spring context with the transport protocol
 * configuration, sets a proxy if --svd.example.proxy.* properties are given, and then either sends
 * one file or receives files for a fixed time. main chooses the mode from the first positional
 * word. It registers a notification handler for the login before the work and unregisters it
 * afterwards. receive registers a handler that copies each incoming file into the output
 * directory, sleeps, and then unregisters it, so files are taken only during that wait.
 */
package ru.synovik.svd.transport.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

import ru.synovik.svd.transport.protocol.config.SvdTransportProtocolConfig;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetConfig;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolSendParams;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;
import ru.synovik.svd.transport.protocol.service.api.SvdTransportProtocolService;
import ru.synovik.svd.transport.protocol.service.impl.ProxyConfigContainer;

/**
 * Пример вызова библиотеки транспортного протокола STP-SVD:
 *   send &lt;login&gt; &lt;password&gt; &lt;toLogin&gt; &lt;file&gt;
 *   receive &lt;login&gt; &lt;password&gt; &lt;TIMER|PUSH&gt; &lt;outDir&gt; &lt;seconds&gt;
 * Прокси (необязательно): --svd.example.proxy.url, .port, .login, .password, .auth-type (Basic или NTLM)
 */
@SpringBootApplication
@Import(SvdTransportProtocolConfig.class)
public class SvdTransportProtocolExample {

    public static void main(String[] args) throws Exception {
        // Keeps only the positional words, so "send a b c f --x=1" gives [send, a, b, c, f]. The
        // full args still go to Spring below, which turns the -- options into properties.
        String[] command = Arrays.stream(args).filter(arg -> !arg.startsWith("--")).toArray(String[]::new);
        // NONE stops Spring from starting a web server. Try-with-resources closes the context
        // before System.exit runs.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(SvdTransportProtocolExample.class)
                .web(WebApplicationType.NONE).run(args)) {
            Environment env = context.getEnvironment();
            // A proxy is set only when a URL is given. A missing port becomes null, and auth-type
            // defaults to Basic. A value that is not an AuthType constant name makes valueOf throw
            // IllegalArgumentException.
            if (env.containsProperty("svd.example.proxy.url")) {
                context.getBean(ProxyConfigContainer.class).setProxy(new ProxyConfigContainer.Proxy(true,
                        env.getProperty("svd.example.proxy.url"),
                        env.getProperty("svd.example.proxy.port", Integer.class),
                        env.getProperty("svd.example.proxy.login"),
                        env.getProperty("svd.example.proxy.password"),
                        ProxyConfigContainer.Proxy.AuthType.valueOf(env.getProperty("svd.example.proxy.auth-type", "Basic"))));
            }
            SvdTransportProtocolService service = context.getBean(SvdTransportProtocolService.class);
            // Notifications for the login are printed for the whole run and unregistered once send
            // or receive returns normally.
            service.registerNotificationHandler(info -> System.out.println("Уведомление: " + info), command[1]);
            // Any first word other than send, such as receive, runs receive.
            if (command[0].equals("send")) {
                send(service, command);
            } else {
                receive(service, command);
            }
            service.unregisterNotificationHandler(command[1]);
        }
        // Ends the JVM after the context has closed, even if non-daemon threads are still running.
        System.exit(0);
    }

    private static void send(SvdTransportProtocolService service, String[] command) throws IOException {
        File file = new File(command[4]);
        try (InputStream in = new FileInputStream(file)) {
            service.sendFile(SvdTransportProtocolSendParams.builder()
                    .login(command[1])
                    .password(command[2])
                    .toLogin(command[3])
                    .fileName(file.getName())
                    .msgType(SvdTransportProtocolSendParams.MsgTypeEnum.ED)
                    .build(), in);
        } catch (SvdTransportProtocolException e) {
            // Protocol errors are printed with their root cause and not rethrown. An IOException,
            // such as a missing file, propagates out of main.
            System.out.println("Ошибка отправки: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }

    private static void receive(SvdTransportProtocolService service, String[] command) throws InterruptedException {
        // The same params object is passed again to unregister the handler at the end.
        SvdTransportProtocolGetParams params = SvdTransportProtocolGetParams.builder()
                .login(command[1])
                .password(command[2])
                .build();
        Path outDir = Paths.get(command[4]);
        // Argument 3 sets serverMode (TIMER or PUSH). The timer endpoint polls every 5000 ms and
        // the push URL is specific to the login. For each file, the handler copies the stream into
        // outDir and overwrites any file with the same name.
        service.registerGetFileHandler(params, (fileInfo, file) -> {
            try {
                // only the name itself: the file stays in outDir whatever folders the server's name holds
                Path target = outDir.resolve(fileInfo.getFileName() != null
                        ? Paths.get(fileInfo.getFileName()).getFileName().toString() : "file-" + fileInfo.getId());
                // This does nothing when outDir already exists. A null server name was mapped to
                // file-<id> above, so id 17 gives file-17.
                Files.createDirectories(outDir);
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                // The stream is closed here only after the copy succeeds.
                file.close();
                System.out.println("Получен файл: " + fileInfo + " -> " + target);
            } catch (IOException e) {
                // The IOException is rethrown wrapped in the protocol's exception type.
                throw new SvdTransportProtocolException(e);
            }
        }, SvdTransportProtocolGetConfig.builder()
                .serverMode(command[3])
                .fromEndpoint("timer:getFiles-" + command[1] + "?period=5000")
                .pushServerUrl("/push/sub/" + command[1])
                .build());
        // Argument 5 is the listening time in seconds, so 30 sleeps for 30000 ms. Files are
        // handled off the main thread while it sleeps.
        Thread.sleep(Long.parseLong(command[5]) * 1000);
        // Stops delivery using the same params that were used to register.
        service.unregisterGetFileHandler(params);
    }
}
