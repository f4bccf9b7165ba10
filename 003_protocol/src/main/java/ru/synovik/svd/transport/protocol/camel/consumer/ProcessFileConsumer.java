/*
 * Turns a queued temp-file record into file metadata and a content stream for the response
 * handler, then deletes the temp file from disk. process first copies the record into an
 * XMLFile.File through mapToXmlFile, then builds the file info from that copy.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import java.io.File;
import java.io.FileInputStream;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolFileInfo;
import ru.synovik.svd.transport.protocol.dto.TmpFile;
import ru.synovik.svd.transport.protocol.dto.XMLFile;
import ru.synovik.svd.transport.protocol.service.api.SvdTransportProtocolResponseHandler;

public class ProcessFileConsumer {

    private static final Logger log = LoggerFactory.getLogger(ProcessFileConsumer.class);

    private SvdTransportProtocolResponseHandler handler;

    private String login;

    /**
     * The temp file is deleted only after handler.process returns; if the handler throws, the file
     * stays on disk.
     */
    public void process(Exchange exchange, TmpFile tmpFile) throws Exception {
        XMLFile.File file = mapToXmlFile(tmpFile);

        log.info("Received file from queue. Start processing " + file.getId() + " name=" + file.getFileName());

        String statId = file.getStatId();
        // A null statId becomes -1, while a non-numeric id or statId makes Long.valueOf throw
        // before the handler is called.
        handler.process(SvdTransportProtocolFileInfo.builder()
                        .id(Long.valueOf(file.getId()))
                        .login(file.getLogin())
                        .statId(statId == null ? -1 : Long.valueOf(statId))
                        .dispatchLogin(file.getDispatchLogin())
                        .fileName(file.getFileName())
                        .build(),
                new FileInputStream(file.getContent()));
        FileUtils.forceDelete(file.getContent());
    }

    private XMLFile.File mapToXmlFile(TmpFile tmpFile) {
        XMLFile.File file = new XMLFile.File();
        file.setDispatchLogin(tmpFile.getDispatchLogin());
        file.setFileName(tmpFile.getFileName());
        file.setStatId(tmpFile.getStatId());
        file.setLogin(tmpFile.getLogin());
        file.setId(tmpFile.getId());
        // Wrapping the path in a File does not check that the file exists.
        file.setContent(new File(tmpFile.getContentPath()));
        return file;
    }

    public ProcessFileConsumer(final SvdTransportProtocolResponseHandler handler, final String login) {
        this.handler = handler;
        this.login = login;
    }

    /**
     * Returns the login passed to the constructor; process reads the login from each record
     * instead.
     */
    public String getLogin() {
        return login;
    }
}
