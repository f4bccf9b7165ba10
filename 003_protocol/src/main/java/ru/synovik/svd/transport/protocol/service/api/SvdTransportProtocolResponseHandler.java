package ru.synovik.svd.transport.protocol.service.api;

import java.io.InputStream;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolFileInfo;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;

/**
 * Получение входного потока с файлом и мета-информации об этом файле
 */
public interface SvdTransportProtocolResponseHandler {
    /**
     * Обработчик полученных файлов от платформы STP-SVD
     * @param fileInfo Мета-информация о файле
     * @param file Файл-поток
     * @throws SvdTransportProtocolException
     */
    void process(SvdTransportProtocolFileInfo fileInfo, InputStream file) throws SvdTransportProtocolException;
}
