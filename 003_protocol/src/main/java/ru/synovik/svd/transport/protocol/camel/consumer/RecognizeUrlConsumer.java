/*
 * Prepares and reads requests to a data server that is picked at run time for the configured
 * operator. sendRequest stores the chosen server on the exchange and returns the target URI for a
 * Camel recipient list. That URI is the server URL plus the request endpoint, followed by a query
 * string holding proxy and timeout options. unmarshal turns the response body either into an
 * OperationResult through a lazily built Jackson XML mapper, or into an XMLFile through a
 * streaming parse that writes each file's content to a temp file. handleException recovers servers
 * when none was available, and otherwise penalizes the server that sendRequest stored, so it
 * depends on sendRequest having run first.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.camel.Exchange;
import org.apache.camel.RecipientList;
import org.apache.camel.util.FileUtil;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import ru.synovik.svd.dynamic.server.config.dto.SvdServer;
import ru.synovik.svd.dynamic.server.config.exception.SvdDynamicServerException;
import ru.synovik.svd.dynamic.server.config.service.SvdDynamicConfigService;
import ru.synovik.svd.transport.protocol.dto.XMLFile;
import ru.synovik.svd.transport.protocol.service.impl.ProxyConfigContainer;
import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;
import ru.synovik.svd.transport.protocol.util.SvdProtocolUtil;

@Component
public class RecognizeUrlConsumer {

    private static final Logger log = LoggerFactory.getLogger(RecognizeUrlConsumer.class);

    @Value("${svd.transport.protocol.operatorId}")
    private String operatorId;
    private final SvdDynamicConfigService dynamicConfigService;
    private final ProxyConfigContainer proxyConfigContainer;

    /**
     * Built on the first unmarshal call and reused afterwards; parseXmlFile also reads
     * OperationResult elements with it, so it relies on unmarshal having created it.
     */
    private XmlMapper mapper;

    public RecognizeUrlConsumer(SvdDynamicConfigService dynamicConfigService,
                                ProxyConfigContainer proxyConfigContainer) {
        this.dynamicConfigService = dynamicConfigService;
        this.proxyConfigContainer = proxyConfigContainer;
    }

    /**
     * Camel sends the exchange to the URI returned here; when no server is available, or the
     * REQUEST_ENDPOINT property is blank, an exception is thrown instead and handleException can
     * react to it.
     */
    @RecipientList
    public String sendRequest(Exchange exchange) {
            Optional<SvdServer> currentDataServer = dynamicConfigService.getCurrentDataServer(operatorId);
            if (currentDataServer.isPresent()) {
                log.debug("Выбран сервер " + currentDataServer.get().getName());

                // Kept on the exchange so that handleException can log and penalize this same
                // server if the call fails.
                exchange.setProperty(SvdProtocolConstants.CURRENT_SERVER, currentDataServer.get());
                String config = getStringHttpConfig(exchange, currentDataServer.get());

                //Последняя часть урла
                String endpoint = exchange.getProperty(SvdProtocolConstants.REQUEST_ENDPOINT, String.class);
                if (!StringUtils.hasText(endpoint)) {
                    throw new IllegalArgumentException("Endpoint in request are empty: " + currentDataServer.get().toString());
                }
                String url = buildUrl(currentDataServer.get().getUrl(), endpoint, config);
                log.debug("Запрос на " + url + " для логина " + exchange.getProperty(SvdProtocolConstants.SVD_LOGIN));
                return url;
            } else {
                throw new SvdDynamicServerException("Нет доступных серверов");
            }
    }

    /**
     * Builds the query string of endpoint options: any proxy string first, then both timeouts
     * multiplied by 1000; with no proxy and timeouts 30 and 10 the result is
     * "httpClient.socketTimeout=30000&httpClient.connectTimeout=10000".
     */
    private String getStringHttpConfig(Exchange exchange, SvdServer currentDataServer) {
        StringBuilder sb = new StringBuilder(Optional.ofNullable(proxyConfigContainer.getProxyString()).orElse(""));

        // The separator is added only after a non-empty proxy part, so the string never starts
        // with "&".
        if (StringUtils.hasText(sb))
            sb.append("&");
        sb.append("httpClient.socketTimeout=")
                .append(currentDataServer.getSocketTimeout() * 1000);
        sb.append("&httpClient.connectTimeout=")
                .append(currentDataServer.getConnectionTimeout() * 1000);

        return sb.toString();
    }

    public void unmarshal(Exchange exchange) throws IOException, XMLStreamException {
        if (mapper == null)
            mapper = initMapper();

        // The class chosen by the caller decides which parsing path is used below.
        Class<?> unmarshalClass = exchange.getProperty(SvdProtocolConstants.UNMARSHAL_CLASS, Class.class);
        if (unmarshalClass != null) {
            InputStream inputStream = exchange.getIn().getBody(InputStream.class);
            // True when unmarshalClass is OperationResult or one of its supertypes, such as
            // Object, so those go through the Jackson mapper; every other class is handled by the
            // hand-written XMLFile parser, whatever its actual type.
            if (unmarshalClass.isAssignableFrom(XMLFile.OperationResult.class)) {
                exchange.getIn().setBody(mapper.readValue(inputStream, unmarshalClass));
            } else {
                XMLFile xmlFile = parseXmlFile(inputStream);
                exchange.getIn().setBody(xmlFile);
            }
        } else {
            throw new IOException("unmarshal class is null");
        }
    }

    public void handleException(Exchange exchange, Exception exception) throws Exception {
        if(exception instanceof SvdDynamicServerException) {
            log.debug("Нет доступных серверов, запускается recover...");
            dynamicConfigService.recoverDataServer(operatorId);
            log.debug("recover прошел успешно");
        } else {
            // Set by sendRequest; the log line below dereferences it, so this branch expects
            // sendRequest to have stored a server.
            SvdServer server = exchange.getProperty(SvdProtocolConstants.CURRENT_SERVER, SvdServer.class);
            log.debug("Сервер " + server.getName() + " не доступен. Попытка: "
                    + server.getCurrentTry() + " из " + server.getTryCount(), exception);
            dynamicConfigService.failedServer(server);
            dynamicConfigService.retryDelay(server);
        }
    }

    public String buildUrl(String url, String endpoint, String config) {
        return SvdProtocolUtil.buildUrl(url + endpoint) + "?" + config;
    }

    /**
     * Setting the default wrapper to false lets lists be read from repeated elements that have no
     * enclosing wrapper element, and the JAXB module lets JAXB annotations on the DTOs drive the
     * mapping.
     */
    private XmlMapper initMapper() {
        XmlMapper mapper = new XmlMapper();
        JacksonXmlModule module = new JacksonXmlModule();
        module.setDefaultUseWrapper(false);
        mapper.registerModule(module);
        mapper.registerModule(new JaxbAnnotationModule());
        return mapper;
    }

    /**
     * Makes one forward pass over StAX events and matches element names anywhere in the document,
     * ignoring case and nesting. For a simple text element it moves one event past the start tag
     * and takes the text only if the element is not empty, so an empty element leaves the field
     * unset.
     */
    private XMLFile parseXmlFile(InputStream inputStream) throws IOException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory2.newInstance();
        // the response is parsed without DTDs or external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader2 sr = (XMLStreamReader2) factory.createXMLStreamReader(inputStream);
        XMLFile xmlFile = new XMLFile();
        List<XMLFile.File> files = new ArrayList<>();
        while (sr.hasNext()) {
            if(isElem("Pay", sr)){
                sr.next();
                if(!sr.isEndElement()) {
                    xmlFile.setPay(sr.getText());
                }
            } else if (isElem("days", sr)) {
                sr.next();
                if(!sr.isEndElement()) {
                    xmlFile.setDays(sr.getText());
                }
            } else if (isElem("payRub", sr)) {
                sr.next();
                if(!sr.isEndElement()) {
                    xmlFile.setPayRub(sr.getText());
                }
            } else if (isElem("OperationResult", sr)) {
                // The mapper consumes the whole OperationResult subtree, starting with the reader
                // positioned on its start element.
                xmlFile.setOperationResult(mapper.readValue(sr, XMLFile.OperationResult.class));
            } else if (isElem("File", sr)) {

                XMLFile.File file = new XMLFile.File();
                boolean exit = false;
                // Gathers the child elements of one File element until its matching end tag, then
                // adds the finished object to the list; other events are skipped one at a time.
                while (!exit) {
                    if (sr.isEndElement() && sr.getLocalName().equalsIgnoreCase("File")) {
                        files.add(file);
                        exit = true;
                    } else
                    if (isElem("id", sr)) {
                        sr.next();
                        if(!sr.isEndElement()) {
                            file.setId(sr.getText());
                        }
                    } else if (isElem("login", sr)) {
                        sr.next();
                        if(!sr.isEndElement()) {
                            file.setLogin(sr.getText());
                        }
                    } else if (isElem("statId", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            file.setStatId(sr.getText());
                        }
                    } else if (isElem("fileName", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            file.setFileName(sr.getText());
                        }
                    } else if (isElem("dispatchLogin", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            file.setDispatchLogin(sr.getText());
                        }
                    } else if (isElem("content", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            // The temp file name includes the id only if an id element came before
                            // content; otherwise getId() is still null and the prefix becomes
                            // "svd-filenull".
                            File tmpFile = FileUtil.createTempFile("svd-file" + file.getId(), "", null);
                            try (FileWriter writer = new FileWriter(tmpFile)) {
                                // Streams the text event straight into the temp file instead of
                                // building a String in memory.
                                sr.getText(writer, false);
                                file.setContent(tmpFile);
                            }
                        }
                    } else {
                        sr.next();
                    }
                }
            } else {
                sr.next();
            }
        }
        // The list is set even when it is empty, so callers get an empty list rather than null
        // when no File elements appear.
        xmlFile.setFile(files);
        return xmlFile;
    }

    /**
     * Compares only the local name, ignoring case, so the namespace prefix plays no part.
     */
    private boolean isElem(String name, XMLStreamReader sr) {
        return sr.isStartElement() && sr.getLocalName().equalsIgnoreCase(name);
    }
}
