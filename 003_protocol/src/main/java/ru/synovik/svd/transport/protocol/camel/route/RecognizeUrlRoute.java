/*
 * Maps each server operation to its request path and response class, both stored as exchange
 * properties. It then passes the exchange to the shared direct:recognizeUrl route, where
 * RecognizeUrlConsumer sends the request and unmarshals the reply into that class.
 */
package ru.synovik.svd.transport.protocol.camel.route;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import ru.synovik.svd.transport.protocol.camel.consumer.RecognizeUrlConsumer;
import ru.synovik.svd.transport.protocol.dto.XMLFile;
import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;

/**
 * Класс роута распознавания, куда отсылать запрос на сервер
 * Тут описать соответствия между различными запросами и точками, куда эти запросы слать
 */
@Component
public class RecognizeUrlRoute extends RouteBuilder {

    private final RecognizeUrlConsumer consumer;

    public RecognizeUrlRoute(RecognizeUrlConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void configure() throws Exception {

        //Получение файлов
        from("direct:recognizeGetFileUrl")
                .setProperty(SvdProtocolConstants.REQUEST_ENDPOINT, constant("/getFiles.do"))
                .setProperty(SvdProtocolConstants.UNMARSHAL_CLASS, constant(XMLFile.class))
                .to("direct:recognizeUrl");

        //Удаление фалов
        from("direct:recognizeDeleteFilesUrl")
                .setProperty(SvdProtocolConstants.REQUEST_ENDPOINT, constant("/deleteFile.do"))
                .setProperty(SvdProtocolConstants.UNMARSHAL_CLASS, constant(XMLFile.OperationResult.class))
                .to("direct:recognizeUrl");

        //Отправка файла
        from("direct:recognizeSendFileUrl")
                .setProperty(SvdProtocolConstants.REQUEST_ENDPOINT, constant("/sendFile.do"))
                .setProperty(SvdProtocolConstants.UNMARSHAL_CLASS, constant(XMLFile.OperationResult.class))
                .to("direct:recognizeUrl");

        // Stream caching lets the body be read again on each attempt. isDone becomes true only
        // when both sendRequest and unmarshal succeed. Any Throwable goes to handleException and
        // leaves isDone false, so the request repeats, and nothing in this route caps the number
        // of attempts.
        from("direct:recognizeUrl")
                .streamCaching()
                .setProperty("isDone", constant(false))
        .loopDoWhile(ex -> !ex.getProperty("isDone", Boolean.class))
        .doTry()
                .bean(consumer, "sendRequest")
                .bean(consumer, "unmarshal")
                .setProperty("isDone", constant(true))
        .endDoTry()
        .doCatch(Throwable.class)
                .bean(consumer, "handleException")
        .end()
        .end()
        ;
    }
}
