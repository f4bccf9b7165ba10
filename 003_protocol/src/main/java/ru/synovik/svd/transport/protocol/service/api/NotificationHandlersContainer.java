/*
 * Routes transport notifications to handlers registered per login, held in a map that callers
 * reach through getObs to add and remove entries. Either processForLogin overload passes one
 * notification to the handler stored under the given login. The first overload builds the
 * notification from an operation result's message and state plus the operation type.
 */
package ru.synovik.svd.transport.protocol.service.api;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;
import ru.synovik.svd.transport.protocol.dto.XMLFile;

@Component
public class NotificationHandlersContainer {

    /**
     * Keyed by login, so each login holds at most one handler and a later put replaces the earlier
     * one.
     */
    private Map<String, SvdTransportNotificationHandler> obs = new HashMap<>();

    public void processForLogin(final String login,
                                final XMLFile.OperationResult operationResult,
                                final SvdTransportProtocolNotificationInfo.OperationType operationType) {
        // Scans every entry and keeps those whose key equals the login; with no match nothing is
        // called and nothing is built.
        obs.entrySet().stream()
                .filter(entry -> entry.getKey().equals(login))
                .forEach(entry -> entry.getValue()
                        .process(SvdTransportProtocolNotificationInfo.builder().message(operationResult.getMessage())
                                .state(operationResult.getState())
                                .type(operationType)
                                .build()));
    }

    public void processForLogin(final String login, final SvdTransportProtocolNotificationInfo notificationInfo) {
        obs.entrySet().stream()
                .filter(entry -> entry.getKey().equals(login))
                .forEach(entry -> entry.getValue()
                        .process(notificationInfo));
    }

    public Map<String, SvdTransportNotificationHandler> getObs() {
        return obs;
    }
}
