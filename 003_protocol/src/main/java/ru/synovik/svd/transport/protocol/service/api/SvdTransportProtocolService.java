package ru.synovik.svd.transport.protocol.service.api;

import java.io.InputStream;
import java.util.Map;

import ru.synovik.svd.transport.protocol.camel.consumer.AbstractGetFilesConsumer;
import ru.synovik.svd.transport.protocol.camel.consumer.GetFileConsumer;
import ru.synovik.svd.transport.protocol.camel.consumer.ProcessFileConsumer;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetConfig;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolSendParams;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;

public interface SvdTransportProtocolService {

    Map<String, AbstractGetFilesConsumer> getAbstractGetFilesConsumers();

    Map<String, GetFileConsumer> getFileConsumerMap();

    Map<String, ProcessFileConsumer> processFileConsumerMap();
    /**
     * Отправка исходящего сообщения по протоколу STP-SVD
     * @param params Параметры исходящего сообщения
     * @param file Файл-поток
     * @throws SvdTransportProtocolException
     */
    void sendFile(SvdTransportProtocolSendParams params, InputStream file) throws SvdTransportProtocolException;

    /**
     * Добавление ручки для получения файла
     * @param params Параметры протокола STP-SVD
     * @param responseHandler Callback-обработчик
     * @param configuration Конфигурация получения файлов
     * @throws SvdTransportProtocolException
     */
    void registerGetFileHandler(SvdTransportProtocolGetParams params,
                                SvdTransportProtocolResponseHandler responseHandler,
                                SvdTransportProtocolGetConfig configuration) throws SvdTransportProtocolException;

    /**
     * Удаление ручки для получения файла
     * @param params Параметры протокола STP-SVD
     * @throws SvdTransportProtocolException
     */
    void unregisterGetFileHandler(SvdTransportProtocolGetParams params) throws SvdTransportProtocolException;


    /**
     * Регистрация callback-обработчика для получения нотификаций об исходящих сообщениях
     * @param notificationHandler Нотификация обработчика сообщения
     * @param login Имя сервисной системы
     * @throws SvdTransportProtocolException
     */
    void registerNotificationHandler(SvdTransportNotificationHandler notificationHandler, String login)
            throws SvdTransportProtocolException;


    /**
     * Удаление callback-обработчика для получения нотификаций об исходящих сообщениях
     * @param login Имя сервисной системы
     * @throws SvdTransportProtocolException
     */
    void unregisterNotificationHandler(String login) throws SvdTransportProtocolException;


}
