package ru.synovik.svd.transport.protocol.service.api;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;

/**
 * Получение уведомлений об обработке файла
 */
public interface SvdTransportNotificationHandler {
    /**
     * Обработчик уведомлений
     * @param notificationInfo Информация об уведомлении
     */
    void process(SvdTransportProtocolNotificationInfo notificationInfo);
}
