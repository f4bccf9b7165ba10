/*
 * Fetches the file list from the server, saves each file to a temporary location as JSON, deletes
 * the files on the server, and then pushes whatever the temporary location holds to the queue. The
 * main route calls GetFileConsumer steps in order and uses the shared direct:recognize* routes for
 * the server calls.
 */
package ru.synovik.svd.transport.protocol.camel.route;

import java.io.InputStream;

import org.apache.camel.model.dataformat.JsonLibrary;
import org.apache.camel.spring.SpringRouteBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.synovik.svd.transport.protocol.camel.aggregation.SaveSvdHeadersAggregationStrategy;
import ru.synovik.svd.transport.protocol.camel.consumer.GetFileConsumer;
import ru.synovik.svd.transport.protocol.dto.TmpFile;
import ru.synovik.svd.transport.protocol.service.impl.XmlParserService;
import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;

/**
 * Основной класс технологического роута для получения файлов
 * Задачи класса - описать роут от получения исходного списка файлов до помещения файлов в очередь.
 */
@Component
public class GetFileRoute extends SpringRouteBuilder {

    private final GetFileConsumer consumer;
    private final XmlParserService xmlParserService;
    @Value("${svd.transport.protocol.temp.dir}")
    private String tmpPath;
    /**
     * Entry endpoint of the main route, and the default that the long-poll route sends to.
     */
    private String fromDirect = "direct:directGetFile";

    public GetFileRoute(GetFileConsumer consumer, XmlParserService xmlParserService) {
        this.consumer = consumer;
        this.xmlParserService = xmlParserService;
    }

    /**
     * Two more routes are defined here. direct:fileToQueue polls the endpoint named in the tmpDir
     * header with a zero timeout, which makes one immediate attempt. It repeats while a body comes
     * back and turns each JSON TmpFile into a queue message. direct:fileProcessing splits the
     * received list and stores each element as JSON.
     */
    @Override
    public void configure() {

        // A failure is not redelivered and is also sent to direct:dead. It stays unhandled, so the
        // error reaches the caller, and the transaction is marked rollback-only.
        onException(Exception.class)
                .logExhaustedMessageHistory(true)
                .handled(false)
                .maximumRedeliveries(0)
                .delay(2000L)
                .to("direct:dead")
                .markRollbackOnly();

        // When extractFiles reports no files, the filter skips saving, server deletion and
        // validation. The step after end still drains the temporary location, so anything already
        // saved there is queued either way.
        from(fromDirect)
                .streamCaching()

                .bean(consumer, "prepareRequest")
                .to("direct:recognizeGetFileUrl")
                .bean(consumer, "extractFiles")
                .filter(ex -> !ex.getProperty(SvdProtocolConstants.IS_FILES_EMPTY, Boolean.class))
                .to("direct:fileProcessing")
                .bean(consumer, "prepareToDelete")
                .to("direct:recognizeDeleteFilesUrl")
                .bean(consumer, "validateResponse")
                .end()
                .to("direct:fileToQueue");


        /*
         * Проверка наличия файлов во временной папке (и если не пустая, помещаем все в очередь)
         */
        from("direct:fileToQueue")
        .loopDoWhile(ex -> ex.getIn().getBody() != null)
                .pollEnrich()
                    .simple("${header.tmpDir}")
                    .aggregationStrategy(new SaveSvdHeadersAggregationStrategy())
                    .timeout(0)
                .filter(ex -> ex.getIn().getBody() != null)
                .log("Send files from tmp")
                .convertBodyTo(InputStream.class)
                .unmarshal().json(JsonLibrary.Jackson, TmpFile.class)
                .bean(consumer, "recognizeQueueUrl")
                .log("Sent files to queue")
        .end()
        .end();

        /*
         * Сохранение файла во временную папку
         */
        from("direct:fileProcessing")
        .streamCaching()
        .log("Saved files to TMP")
        .split(body())
                .bean(consumer, "parseFileinfo")
                .bean(consumer, "prepareToFile")
                .marshal().json(JsonLibrary.Jackson, TmpFile.class)
                .bean(consumer, "recognizeTmpDir")
                .log("${header.CamelFileName} saved succeed")
        .end();

    }

    /**
     * Only takes effect if called before configure builds the routes.
     */
    public void setFromDirect(final String fromDirect) {
        this.fromDirect = fromDirect;
    }
}
