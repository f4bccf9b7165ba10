/*
 * Implements the transport protocol service on Apache Camel. sendFile turns send parameters into
 * message headers and sends the file stream to a configured endpoint. registerGetFileHandler adds
 * per-login receiving routes to the shared CamelContext: a get route, either timer or long-poll,
 * writes into a direct queue named after the login, and a process route reads that queue and hands
 * the files to the response handler. Consumers are kept in maps keyed by login, so
 * unregisterGetFileHandler can find them, flag a long-poll consumer to shut down, and stop and
 * remove the routes. Notification handlers are stored in the shared NotificationHandlersContainer.
 */
package ru.synovik.svd.transport.protocol.service.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.transport.protocol.camel.consumer.AbstractGetFilesConsumer;
import ru.synovik.svd.transport.protocol.camel.consumer.GetFileConsumer;
import ru.synovik.svd.transport.protocol.camel.consumer.GetFileLongPollConsumer;
import ru.synovik.svd.transport.protocol.camel.consumer.GetFilesTimerConsumer;
import ru.synovik.svd.transport.protocol.camel.consumer.ProcessFileConsumer;
import ru.synovik.svd.transport.protocol.camel.route.GetFilesLongPollRoute;
import ru.synovik.svd.transport.protocol.camel.route.GetFilesTimerRoute;
import ru.synovik.svd.transport.protocol.camel.route.ProcessFileRoute;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetConfig;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolSendParams;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;
import ru.synovik.svd.transport.protocol.jackson.namingstrategy.PrefixNamingStrategy;
import ru.synovik.svd.transport.protocol.service.api.NotificationHandlersContainer;
import ru.synovik.svd.transport.protocol.service.api.SvdTransportNotificationHandler;
import ru.synovik.svd.transport.protocol.service.api.SvdTransportProtocolResponseHandler;
import ru.synovik.svd.transport.protocol.service.api.SvdTransportProtocolService;

@Service
public class SvdTransportProtocolHttpService implements SvdTransportProtocolService {

    private final ProducerTemplate producerTemplate;
    private final CamelContext camelContext;
    private final NotificationHandlersContainer container;
    private final SvdDynamicConfigService dynamicConfigService;
    private final ProxyConfigContainer proxyConfigContainer;


    @Value("${svd.transport.protocol.operatorId}")
    private String operatorId;

    @Value("${svd.transport.protocol.temp.dir}")
    private String tmpPath;

    private Map<String, GetFileConsumer> getFileConsumerMap = new HashMap<>();
    /**
     * Filled by registerGetFileHandler with the timer or long-poll consumer for each login;
     * registering the same login again replaces the entry.
     */
    private Map<String, AbstractGetFilesConsumer> abstractGetFilesConsumers = new HashMap<>();
    private Map<String, ProcessFileConsumer> processFileConsumerMap = new HashMap<>();


    public SvdTransportProtocolHttpService(ProducerTemplate producerTemplate, CamelContext camelContext,
                                           NotificationHandlersContainer container,
                                           SvdDynamicConfigService dynamicConfigService,
                                           ProxyConfigContainer proxyConfigContainer, ProxyConfigContainer proxyConfig) {
        this.producerTemplate = producerTemplate;
        this.camelContext = camelContext;
        this.container = container;
        this.dynamicConfigService = dynamicConfigService;
        this.proxyConfigContainer = proxyConfig;
    }

    @Override
    public Map<String, AbstractGetFilesConsumer> getAbstractGetFilesConsumers() {
        return abstractGetFilesConsumers;
    }

    @Override
    public Map<String, GetFileConsumer> getFileConsumerMap() {
        return getFileConsumerMap;
    }

    @Override
    public Map<String, ProcessFileConsumer> processFileConsumerMap() {
        return processFileConsumerMap;
    }

    @Override
    public void sendFile(SvdTransportProtocolSendParams params, InputStream file)
            throws SvdTransportProtocolException {
        try {
            // A new mapper is built on each call. It names properties through PrefixNamingStrategy
            // and reads values through getters of any visibility while ignoring fields, so the
            // headers follow the getters of the params.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setPropertyNamingStrategy(new PrefixNamingStrategy());
            objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY);
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
            // Strips a leading "###" from the recipient login, for example "###abc" becomes "abc".
            // This changes the caller's params object; a null login is left as it is.
            if (params.getToLogin() != null && params.getToLogin().startsWith("###")) {
                params.setToLogin(params.getToLogin().substring(3));
            }
            // Each getter becomes one map entry, and the whole map is sent as Camel headers.
            Map<String, Object> mapParams = objectMapper.convertValue(params, Map.class);
            paramsNameToQuery(mapParams);
            // Camel resolves the placeholder endpoint from configuration, and the input stream
            // becomes the message body.
            producerTemplate.sendBodyAndHeaders("{{svd.transport.sendFile.from}}", file, mapParams);
        } catch (Exception e) {
            // Any failure, including a failed conversion or send, reaches the caller as
            // SvdTransportProtocolException.
            throw new SvdTransportProtocolException(e);
        }
    }

    @Override
    public void registerGetFileHandler(SvdTransportProtocolGetParams params,
                                       SvdTransportProtocolResponseHandler responseHandler,
                                       SvdTransportProtocolGetConfig configuration) throws SvdTransportProtocolException {
        try {
            // Both get modes write into this queue and the process route reads from it. With login
            // "abc" and tmpPath "/tmp", the queue is "direct:processFile.abc" and the directory is
            // "file:/tmp/abc?delete=true", where the Camel file option deletes files after
            // processing.
            String toQueue = "direct:processFile." + params.getLogin();
            String tmpDir = "file:" + tmpPath + "/" + params.getLogin() + "?delete=true";
            // A null, empty or "TIMER" server mode selects the timer route and "PUSH" selects
            // long-poll. Any other value adds no get route, but the process route below is still
            // added.
            if (configuration.getServerMode() == null || configuration.getServerMode().isEmpty() ||
                    configuration.getServerMode().equals("TIMER")) {
                GetFilesTimerConsumer getFilesTimerConsumer = new GetFilesTimerConsumer(params);
                getFilesTimerConsumer.setToQueue(toQueue);
                getFilesTimerConsumer.setTmpDir(tmpDir);
                abstractGetFilesConsumers.put(params.getLogin(), getFilesTimerConsumer);
                GetFilesTimerRoute getFilesTimerRoute = new GetFilesTimerRoute(getFilesTimerConsumer);
                // Only the timer route takes its source endpoint from the configuration; the
                // long-poll consumer gets the push server URL instead.
                getFilesTimerRoute.setFrom(configuration.getFromEndpoint());
                camelContext.addRoutes(getFilesTimerRoute);
            } else if (configuration.getServerMode().equals("PUSH")) {
                GetFileLongPollConsumer getFileLongPollConsumer = new GetFileLongPollConsumer(params, container,
                   producerTemplate, dynamicConfigService, proxyConfigContainer);
                getFileLongPollConsumer.setOperatorId(operatorId);
                getFileLongPollConsumer.setToQueue(toQueue);
                getFileLongPollConsumer.setTmpDir(tmpDir);
                getFileLongPollConsumer.setUrl(configuration.getPushServerUrl());
                abstractGetFilesConsumers.put(params.getLogin(), getFileLongPollConsumer);
                GetFilesLongPollRoute getFilesLongPollRoute = new GetFilesLongPollRoute(getFileLongPollConsumer);
                camelContext.addRoutes(getFilesLongPollRoute);
            }

            // Added in every mode, so the queue has a reader whatever get route exists.
            ProcessFileConsumer processFileConsumer = new ProcessFileConsumer(responseHandler, params.getLogin());
            processFileConsumerMap.put(params.getLogin(), processFileConsumer);
            ProcessFileRoute processFileRoute = new ProcessFileRoute(processFileConsumer);
            processFileRoute.setFromQueue(toQueue);
            camelContext.addRoutes(processFileRoute);

        } catch (Exception e) {
            throw new SvdTransportProtocolException(e);
        }
    }

    @Override
    public void unregisterGetFileHandler(SvdTransportProtocolGetParams params) throws SvdTransportProtocolException {
        try {
            AbstractGetFilesConsumer consumer = abstractGetFilesConsumers.get(params.getLogin());
            // A long-poll consumer gets its shutdown flag set before its routes are stopped; for
            // an unknown login the lookup gives null and the instanceof check skips it.
            if (consumer instanceof GetFileLongPollConsumer) {
                ((GetFileLongPollConsumer)consumer).getMarkShutdown().set(true);
            }
            abstractGetFilesConsumers.remove(params.getLogin());
            getFileConsumerMap.remove(params.getLogin());
            processFileConsumerMap.remove(params.getLogin());
            // Routes are found by ids made of a fixed prefix plus the login. Each of the three is
            // stopped with a 3-second timeout and then removed, and a failure at any step is
            // wrapped in SvdTransportProtocolException.
            camelContext.stopRoute("route-get-file-" + params.getLogin(), 3, TimeUnit.SECONDS);
            camelContext.removeRoute("route-get-file-" + params.getLogin());
            camelContext.stopRoute("route-process-file-" + params.getLogin(), 3, TimeUnit.SECONDS);
            camelContext.removeRoute("route-process-file-" + params.getLogin());
            camelContext.stopRoute("route-get-file-starter-" + params.getLogin(), 3, TimeUnit.SECONDS);
            camelContext.removeRoute("route-get-file-starter-" + params.getLogin());
        } catch (Exception e) {
            throw new SvdTransportProtocolException(e);
        }
    }

    @Override
    public void registerNotificationHandler(SvdTransportNotificationHandler notificationHandler, String login)
            throws SvdTransportProtocolException {
        // Writes straight into the container's map, so a second handler for the same login
        // replaces the first.
        container.getObs().put(login, notificationHandler);
    }

    @Override
    public void unregisterNotificationHandler(String login) throws SvdTransportProtocolException {
        container.getObs().remove(login);
    }

    /**
     * Moves two header values to keys that differ only in letter case, for example
     * "svd-send-msgType" becomes "svd-send-msgtype". If a source key is absent, the new key is
     * still added, with a null value.
     */
    private void paramsNameToQuery(Map<String, Object> map) {
        Object msgType = map.remove("svd-send-msgType");
        map.put("svd-send-msgtype", msgType);

        Object compName = map.remove("svd-send-compName");
        map.put("svd-send-CompName", compName);

    }



}
