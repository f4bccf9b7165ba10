package ru.synovik.svd.transport.protocol.camel.handler;

import org.apache.camel.Consume;
import org.apache.camel.Exchange;
import org.springframework.stereotype.Component;

/**
 * Основной класс для обаботки исключений
 * Тут описан метод, который будет обрабатывать исключения с точкой входа direct:dead.
 * Сейчас исключения в нем никак не обрабатываются.
 */
@Component
public abstract class AbstractSvdTransportProtocolErrorHandler {

    @Consume(uri = "direct:dead")
    public void error(Exchange exchange, Exception exception) throws Exception {
    }

    @Consume(uri = "direct:deadProcess")
    public void errorProcess(Exchange exchange, Exception exception) throws Exception {
    }
}
