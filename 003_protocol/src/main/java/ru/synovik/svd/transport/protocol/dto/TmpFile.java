package ru.synovik.svd.transport.protocol.dto;

import lombok.Data;

/**
 * Описание полученного файла, сохраняемое во временную папку до передачи в очередь
 */
@Data
public class TmpFile {

    private String id;
    private String login;
    private String statId;
    private String fileName;
    private String dispatchLogin;
    private String contentPath;

}
