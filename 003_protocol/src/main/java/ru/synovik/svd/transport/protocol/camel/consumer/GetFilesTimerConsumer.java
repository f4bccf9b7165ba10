/*
 * Carries the get-file parameters for a timer-driven route and copies them, together with the
 * inherited target queue and temp directory, into exchange properties for later steps, using the
 * same three keys that the long-poll consumer's prepareGetFile sets.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import org.apache.camel.Exchange;
import org.springframework.stereotype.Component;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;

/**
 * Класс получения файлов из сервера
 */
@Component
public class GetFilesTimerConsumer extends AbstractGetFilesConsumer {

    /**
     * Конструктор
     *
     * @param params параметры
     * @see SvdTransportProtocolGetParams
     */
    public GetFilesTimerConsumer(SvdTransportProtocolGetParams params) {
        this.params = params;
    }

    /**
     * Подготовка свойств Exchange
     */
    public void paramsToHeaders(Exchange exchange) {
        exchange.setProperty(SvdProtocolConstants.CONSUMER_PARAMS, params);
        exchange.setProperty("toQueue", toQueue);
        exchange.setProperty("tmpDir", tmpDir);
    }
}
