/*
 * Prepares a file upload and checks its reply, as two Camel bean steps that share exchange state.
 * setupQueryString turns "svd-send-" headers into a URL-encoded query string and copies the body
 * into a temp file, zipping it unless it already starts with the ZIP signature. It then sets a
 * multipart POST body with the file under the part name "xmlFile". processResponse reads the same
 * query header back to find the login, and either notifies that login's handlers or stores the
 * result code and throws. The file length and name pass between the two steps as exchange
 * properties, and the temp file is deleted once the exchange completes.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.Exchange;
import org.apache.camel.component.http4.HttpMethods;
import org.apache.camel.support.SynchronizationAdapter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;
import ru.synovik.svd.transport.protocol.dto.XMLFile;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;
import ru.synovik.svd.transport.protocol.jackson.parameter.SvdNameValuePair;
import ru.synovik.svd.transport.protocol.service.api.NotificationHandlersContainer;
import ru.synovik.svd.transport.protocol.util.OperationLogUtil;
import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;

@Component
public class SendFileConsumer {

    private static final Logger log = LoggerFactory.getLogger(SendFileConsumer.class);

    private NotificationHandlersContainer handlersContainer;

    /**
     * The four bytes that open a ZIP local file header; isZipStream compares the start of the body
     * against them.
     */
    public static byte[] MAGIC = new byte[]{'P','K',3,4};

    public SendFileConsumer(NotificationHandlersContainer handlersContainer) {
        this.handlersContainer = handlersContainer;
    }

    public void setupQueryString(Exchange exchange) throws Exception {
        // Each header "svd-send-X" with a non-null value becomes the pair X=value, so
        // "svd-send-login"="u1" becomes login=u1; headers with null values are dropped.
        List<NameValuePair> map = exchange.getIn().getHeaders().entrySet().stream()
                .filter(stringObjectEntry -> stringObjectEntry.getKey().startsWith("svd-send-") && stringObjectEntry.getValue() != null)
                .map(stringObjectEntry -> new SvdNameValuePair(
                        stringObjectEntry.getKey().replaceFirst("svd-send-", ""),
                        stringObjectEntry.getValue().toString())).collect(Collectors.toList());

        InputStream inputStream = exchange.getIn().getBody(InputStream.class);
        // Falls back to an empty string when no fileName header was given; the value is used as
        // the temp-file suffix.
        String filename = map.stream().filter(nameValuePair -> nameValuePair.getName().equals("fileName")).findFirst().orElse(new SvdNameValuePair("","")).getValue();
        File file = Files.createTempFile(UUID.randomUUID().toString(), filename).toFile();
        // временный файл удаляется, когда отправка завершена (успешно или с ошибкой)
        exchange.addOnCompletion(new SynchronizationAdapter() {
            @Override
            public void onDone(Exchange exchange) {
                FileUtils.deleteQuietly(file);
            }
        });
        // The buffered wrapper provides the mark/reset that isZipStream needs in order to peek at
        // the first bytes without losing them.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        if (!isZipStream(bufferedInputStream)) {
            writeZip(file, bufferedInputStream);
        } else {
            write(file, bufferedInputStream);
        }

        // Built from the same pairs as above, for example "login=u1&fileName=a.xml";
        // processResponse parses this header again later.
        exchange.getIn().setHeader(Exchange.HTTP_QUERY, URLEncodedUtils.format(map, "UTF-8"));
        exchange.getIn().setHeader(Exchange.HTTP_METHOD, HttpMethods.POST);


        // Read after writing, so for a body that was zipped here this is the compressed size.
        exchange.setProperty(SvdProtocolConstants.FILE_LENGTH, file.length());
        exchange.setProperty(SvdProtocolConstants.FILE_NAME, filename);

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addPart("xmlFile", new FileBody(file));
        exchange.getIn().setBody(multipartEntityBuilder.build());

        // The pattern removes every "svd-send-" header, so these values are now carried only in
        // the query string.
        exchange.getIn().removeHeaders("svd-send-.*");
    }

    public void processResponse(Exchange exchange, XMLFile.OperationResult operationResult) {
        // Relies on the HTTP_QUERY header set by setupQueryString still being on the message.
        List<NameValuePair> map = URLEncodedUtils.parse(exchange.getIn().getHeader(Exchange.HTTP_QUERY, String.class), Charset.forName("UTF-8"));

        // Any state other than SUCCESS_SEND is logged as an error, even when the branch below
        // still treats a "#" message as a notification.
        if (operationResult.getState() == null || !operationResult.getState().equals(SvdProtocolConstants.SUCCESS_SEND)) {
            log.error("Server returns state:" + operationResult.getState() + "; Message: " + operationResult.getMessage());
        }

        // A reply is accepted when its message starts with "#" or its state equals SUCCESS_SEND;
        // for example, state "ERR" with message "#x" is logged above but still notified, while
        // state "ERR" with message "x" throws.
        if ((operationResult.getMessage() != null && operationResult.getMessage().startsWith("#"))
                || (operationResult.getState() != null && operationResult.getState().equals(SvdProtocolConstants.SUCCESS_SEND))) {
            // If the query has no login, an empty string is passed to the handlers.
            String login = map.stream().filter(nameValuePair ->
                    nameValuePair.getName().equals("login")).findFirst().orElse(new SvdNameValuePair("","")).getValue();
            handlersContainer.processForLogin(login, SvdTransportProtocolNotificationInfo.builder()
                            .type(SvdTransportProtocolNotificationInfo.OperationType.SEND)
                            .state(operationResult.getState())
                            .message(operationResult.getMessage())
                            .period(OperationLogUtil.getElapsed(exchange))
                            .fileSize(exchange.getProperty(SvdProtocolConstants.FILE_LENGTH, Long.class))
                            .filename(exchange.getProperty(SvdProtocolConstants.FILE_NAME, String.class))
                            .build());
        } else {
            exchange.setProperty(SvdProtocolConstants.SVD_RESULT_CODE, operationResult.getState());
            throw new SvdTransportProtocolException("Server returns state:" + operationResult.getState() + "; Message: " + operationResult.getMessage());
        }
    }

    /**
     * Writes the stream as a single ZIP entry named after the temp file; an IOException is wrapped
     * in SvdTransportProtocolException.
     */
    private void writeZip(File file, InputStream inputStream) {
        try (ZipOutputStream zout = new ZipOutputStream(
                new FileOutputStream(file))) {
            zout.putNextEntry(new ZipEntry(file.getName()));
            IOUtils.copyLarge(inputStream, zout);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new SvdTransportProtocolException(e);
        }
    }
    /**
     * Copies the already-zipped stream byte for byte into the file.
     */
    private void write(File file, InputStream inputStream) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            IOUtils.copyLarge(inputStream, out);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new SvdTransportProtocolException(e);
        }
    }
    /**
     * Reads up to four bytes after a mark and then resets, so the caller reads again from the
     * start. At end of stream read() returns -1, which casts to a byte that matches none of the
     * signature bytes, so a short stream is reported as not ZIP. An IOException from reading or
     * resetting is also reported as not ZIP.
     */
    public static boolean isZipStream(InputStream in) {
        boolean isZip = true;
        try {
            in.mark(MAGIC.length);
            for (int i = 0; i < MAGIC.length; i++) {
                if (MAGIC[i] != (byte) in.read()) {
                    isZip = false;
                    break;
                }
            }
            in.reset();
        } catch (IOException e) {
            isZip = false;
        }

        return isZip;
    }

    public NotificationHandlersContainer getHandlersContainer() {
        return handlersContainer;
    }
}
