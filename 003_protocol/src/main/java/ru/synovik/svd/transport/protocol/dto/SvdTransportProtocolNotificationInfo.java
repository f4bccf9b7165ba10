/*
 * Carries one notification about a send, delete or receive operation, with its state, message,
 * file details, period, error text and identifiers, built or read through Lombok-generated
 * members.
 */
package ru.synovik.svd.transport.protocol.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SvdTransportProtocolNotificationInfo {

    OperationType type;
    Integer state;

    String message;
    /**
     * These primitive longs default to zero when left unset, whereas the boxed state stays null.
     */
    long fileSize;
    String filename;
    long period;

    String exception;
    String statId;

    String envelopeId;
    long unzippedFileSize;

    public enum OperationType {
        SEND,
        DELETE,
        RECEIVE
    }

}
