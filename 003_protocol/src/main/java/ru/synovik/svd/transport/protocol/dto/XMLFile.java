/*
 * Holds a server reply read by Jackson: an operation result with state and message, payment fields
 * kept as strings, and a list of file records. Unknown JSON properties are ignored at every level,
 * and Lombok generates the accessors, equals and toString.
 */
package ru.synovik.svd.transport.protocol.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * Ответ сервера STP-SVD: результат операции и список файлов
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class XMLFile {

    private String pay;
    private String days;
    private String payRub;
    private OperationResult operationResult;
    private List<File> file;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class File {
        private String id;
        private String login;
        private String statId;
        private String dispatchLogin;
        private String fileName;
        /**
         * A local java.io.File, not the nested File type this field sits in.
         */
        private java.io.File content;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OperationResult {
        private Integer state;
        private String message;
    }
}
