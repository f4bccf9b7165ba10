/*
 * Keeps a long-poll HTTP connection to a push server for one login and turns each received line
 * into either a notification flag or a ping report. A route is expected to call findServer first,
 * which stores the chosen server in the exchange, and then call checkNotification repeatedly. That
 * method builds the HTTP client, response and reader on first use and caches them as exchange
 * properties, so each later call reads the next line of the same stream. On failure,
 * catchException or stopLongPolling closes and removes those cached objects, marks the server as
 * failed and waits the retry delay, so the next cycle reconnects.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.synovik.svd.dynamic.server.config.dto.SvdServer;
import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;
import ru.synovik.svd.transport.protocol.exception.LongPollException;
import ru.synovik.svd.transport.protocol.service.api.NotificationHandlersContainer;
import ru.synovik.svd.transport.protocol.service.impl.ProxyConfigContainer;
import ru.synovik.svd.transport.protocol.util.OperationLogUtil;
import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;

/**
 * Класс получения файлов из сервера
 */
@Component
public class GetFileLongPollConsumer extends AbstractGetFilesConsumer {
    private static final Logger log = LoggerFactory.getLogger(GetFileLongPollConsumer.class);
    private NotificationHandlersContainer handlersContainer;

    private final ProducerTemplate producerTemplate;

    /**
     * идентификатор оператора
     */
    @Value("${svd.transport.protocol.operatorId}")
    private String operatorId;
    /**
     * флаг остановки
     */
    private AtomicBoolean markShutdown = new AtomicBoolean(false);

    private final SvdDynamicConfigService dynamicConfigService;

    private final ProxyConfigContainer proxyConfigContainer;
    /**
     * Set to true when a line containing "notification" arrives; within this class it is only ever
     * set, never cleared.
     */
    private AtomicBoolean hasNotification = new AtomicBoolean(false);
    /**
     * Single worker thread that runs the blocking execute and readLine calls, so that Future.get
     * can bound each of them by the server's ping timeout.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private XmlMapper xmlMapper = new XmlMapper();

    /**
     * Channel path appended to the server URL by buildPushUrl; it can be replaced through setUrl.
     */
    private String url = "/push/sub/my_channel";

    public GetFileLongPollConsumer(SvdTransportProtocolGetParams params,
                                   NotificationHandlersContainer handlersContainer,
                                   ProducerTemplate producerTemplate,
                                   SvdDynamicConfigService dynamicConfigService,
                                   ProxyConfigContainer proxyConfigContainer) {
        this.dynamicConfigService = dynamicConfigService;
        this.proxyConfigContainer = proxyConfigContainer;
        this.params = params;
        this.handlersContainer = handlersContainer;
        this.producerTemplate = producerTemplate;
    }

    private String buildPushUrl(SvdServer server) {
        if (server.getUrl().endsWith("/")) {
            if (url.startsWith("/")) {
                return server.getUrl() + url.substring(1);
            } else {
                return server.getUrl() + url;
            }
        } else {
            if (url.startsWith("/")) {
                return server.getUrl() + url;
            } else {
                return server.getUrl() + "/" + url;
            }
        }
    }

    /**
     * When no push server is available for the operator, this only starts recovery and sets no
     * CURRENT_SERVER property.
     */
    public void findServer(Exchange exchange) throws InterruptedException {
        Optional<SvdServer> currentPushServer = dynamicConfigService.getCurrentPushServer(operatorId);

        if (currentPushServer.isPresent()) {
            log.debug("Выбран сервер " + currentPushServer.get().getName());
            exchange.setProperty(SvdProtocolConstants.CURRENT_SERVER, currentPushServer.get());
        } else {
            log.info("Нет доступных серверов, запускается recover...");
            dynamicConfigService.recoverPushServer(operatorId);
        }
    }

    /**
     * Requires CURRENT_SERVER to have been set by findServer, because its URL and timeouts are
     * read without a null check.
     */
    public void checkNotification(Exchange exchange) throws Exception {
        SvdServer svdServer = exchange.getProperty(SvdProtocolConstants.CURRENT_SERVER, SvdServer.class);
        CloseableHttpClient httpclient = exchange.getProperty("Http-Client", CloseableHttpClient.class);
        HttpClientBuilder httpClientBuilder;
        // The client is built once per exchange and then reused. Server timeouts are given in
        // seconds, so they are multiplied by 1000 for the millisecond socket and connect settings;
        // for example, 30 becomes 30000.
        if (httpclient == null) {
            httpClientBuilder = HttpClients.custom()
                    .disableAuthCaching()
                    .disableAutomaticRetries()
                    .disableCookieManagement()
                    .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(svdServer.getSocketTimeout() * 1000).setSoKeepAlive(true).setTcpNoDelay(true).build())
                    .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(svdServer.getConnectionTimeout() * 1000).build());

            ProxyConfigContainer.Proxy proxy = proxyConfigContainer.getProxy();
            // The proxy host and credentials are applied only when a proxy is configured and
            // marked active.
            if (proxy != null && proxy.isActive()) {
                httpClientBuilder.setDefaultCredentialsProvider(buildCredentialsProvider(proxy)).setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(proxyConfigContainer.getHostScheme().getKey(), proxy.getPort())));
            }

            httpclient = httpClientBuilder.build();

            exchange.setProperty("Http-Client", httpclient);
        }

        HttpGet httpGet = new HttpGet(buildPushUrl(svdServer));
        // Effectively final copy needed so the lambda below can capture the client.
        CloseableHttpClient finalHttpclient = httpclient;
        CloseableHttpResponse response = exchange.getProperty("Http-Response", CloseableHttpResponse.class);
        // The GET is sent only while no response is cached; later calls go straight to reading the
        // open stream.
        if (response == null) {
            Future<CloseableHttpResponse> future = executor.submit(() -> finalHttpclient.execute(httpGet));
            // Waits at most getPingTimeout seconds; a slower answer makes get throw
            // TimeoutException to the caller.
            response = future.get(svdServer.getPingTimeout(), TimeUnit.SECONDS);
            // A non-200 status is treated as a disconnect through LongPollException, which
            // catchException handles without sending an error notification.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.info("disconnected " + params.getLogin());
                throw new LongPollException("disconnected " + params.getLogin());
            } else {
                log.info("connected " + params.getLogin());
                handlersContainer.processForLogin(params.getLogin(), SvdTransportProtocolNotificationInfo.builder()
                        .type(SvdTransportProtocolNotificationInfo.OperationType.RECEIVE)
                        .message("Успешное соединение с PUSH сервером")
                        .state(SvdProtocolConstants.RECEIVE_SUCCESS)
                        .filename("")
                        .fileSize(0L)
                        .period(OperationLogUtil.getElapsed(exchange))
                        .build());
                // The response is cached only after a 200 status and the "connected" report, so a
                // failed attempt leaves nothing behind to reuse.
                exchange.setProperty("Http-Response", response);
            }
        }
        BufferedReader reader = exchange.getProperty("Http-Reader", BufferedReader.class);
        if (reader == null) {
            // The body is wrapped only once; the cached reader keeps its position in the stream
            // across calls.
            InputStream is = response.getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(is));
            exchange.setProperty("Http-Reader", reader);
        }

        // Each call consumes exactly one line within the ping timeout; a null line means the
        // server ended the stream.
        Future<String> future = executor.submit(reader::readLine);
        String line = future.get(svdServer.getPingTimeout(), TimeUnit.SECONDS);
        if (line == null) {
            throw new LongPollException("result is null");
        }
        log.info("receive message: " + line + " for login:" + params.getLogin());
        // Lines are classified by substring, in this order: a line containing both words counts as
        // a notification, and a line containing neither is treated as a disconnect.
        if (line.contains("notification")) {
            hasNotification.getAndSet(true);
        } else if (line.contains("ping")) {
            log.debug("ping from push for " + params.getLogin());
            handlersContainer.processForLogin(params.getLogin(), SvdTransportProtocolNotificationInfo.builder()
                    .type(SvdTransportProtocolNotificationInfo.OperationType.RECEIVE)
                    .message("Успешный пинг для логина " + params.getLogin())
                    .state(SvdProtocolConstants.RECEIVE_SUCCESS)
                    .filename("")
                    .fileSize(0L)
                    .period(OperationLogUtil.getElapsed(exchange))
                    .build());
        } else {
            log.info("Unknown answer");
            throw new LongPollException("result is null");
        }
    }

    /**
     * Closes and forgets the cached client and response, so the next checkNotification opens a
     * fresh connection. The reader is removed together with the response because it wraps that
     * response's stream.
     */
    public void stopLongPolling(Exchange exchange) throws IOException, InterruptedException {
        CloseableHttpClient client = exchange.getProperty("Http-Client", CloseableHttpClient.class);
        if (client != null) {
            client.close();
            exchange.removeProperties("Http-Client");
        }
        CloseableHttpResponse response = exchange.getProperty("Http-Response", CloseableHttpResponse.class);
        if (response != null) {
            response.close();
            exchange.removeProperties("Http-Response");
            exchange.removeProperties("Http-Reader");
        }


        log.info("disconnected " + params.getLogin());

        // Requires CURRENT_SERVER to be set. Records a failed attempt on the server, logs "try N
        // of tryCount" using the count that failedServer returns, and blocks in retryDelay before
        // returning.
        SvdServer svdServer = exchange.getProperty(SvdProtocolConstants.CURRENT_SERVER, SvdServer.class);
        Integer curTry = dynamicConfigService.failedServer(svdServer);

        log.info("Сервер " + svdServer.getName() + " url: " + svdServer.getUrl() + " не отвечает, запускается retry " + curTry + " из " + svdServer.getTryCount());
        dynamicConfigService.retryDelay(svdServer);
    }

    public void catchException(Exchange exchange, Exception exception) throws IOException, InterruptedException {
        // The connection is always torn down first. A LongPollException counts as an expected
        // disconnect and ends handling there, while any other exception is logged and reported to
        // the login's handlers with state -1 and its stack trace.
        stopLongPolling(exchange);

        if (exception instanceof LongPollException) {
            return;
        }

        log.error(exception.getMessage(), exception);

        handlersContainer.processForLogin(params.getLogin(), SvdTransportProtocolNotificationInfo.builder()
                .type(SvdTransportProtocolNotificationInfo.OperationType.RECEIVE)
                .message(exception.getMessage())
                .state(-1)
                .filename("")
                .fileSize(0L)
                .period(OperationLogUtil.getElapsed(exchange))
                .exception(ExceptionUtils.getStackTrace(exception))
                .build());
    }

    /**
     * Подготовка свойств Exchange
     */
    public void prepareGetFile(Exchange exchange) {
        // Passes the consumer params, target queue and temp directory to later route steps as
        // exchange properties.
        exchange.setProperty(SvdProtocolConstants.CONSUMER_PARAMS, params);
        exchange.setProperty("toQueue", toQueue);
        exchange.setProperty("tmpDir", tmpDir);
    }

    /**
     * Проверка свойства SuccessReceiveEmpty
     *
     * @return true, если пустой ответ не был отмечен как успешно полученный
     */
    public boolean isEmptyResponse(Exchange exchange) {
        // A missing property defaults to false, so this returns true unless SUCCESS_RECEIVE_EMPTY
        // was explicitly set to true.
        return !exchange.getProperty(SvdProtocolConstants.SUCCESS_RECEIVE_EMPTY, Boolean.FALSE, Boolean.class);
    }

    private CredentialsProvider buildCredentialsProvider(ProxyConfigContainer.Proxy proxy) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Basic auth uses the login and password unchanged, with null turned into an empty string;
        // any other auth type builds NT credentials instead.
        if (proxy.getAuthType().equals(ProxyConfigContainer.Proxy.AuthType.Basic)) {
            credentialsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(Optional.ofNullable(proxy.getLogin()).orElse(""), Optional.ofNullable(proxy.getPassword()).orElse("")));
        } else {
            String login = Optional.ofNullable(proxy.getLogin()).orElse("");
            String[] domainUser = login.contains("\\") ? login.split("\\\\") : new String[]{null, login};
            credentialsProvider.setCredentials(
                    AuthScope.ANY,
                    new NTCredentials(domainUser[1], Optional.ofNullable(proxy.getPassword()).orElse(""), null, domainUser[0]));
        }

        return credentialsProvider;
    }

    public NotificationHandlersContainer getHandlersContainer() {
        return handlersContainer;
    }

    public void setOperatorId(final String operatorId) {
        this.operatorId = operatorId;
    }

    public void setMarkShutdown(final AtomicBoolean markShutdown) {
        this.markShutdown = markShutdown;
    }

    public AtomicBoolean getMarkShutdown() {
        return markShutdown;
    }

    /**
     * Returns the live flag object, so callers see the value that checkNotification sets and can
     * change it themselves.
     */
    public AtomicBoolean getHasNotification() {
        return hasNotification;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }
}
