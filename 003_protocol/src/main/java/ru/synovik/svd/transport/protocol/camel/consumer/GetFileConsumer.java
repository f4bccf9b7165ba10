/*
 * Camel bean methods for one receive cycle against a remote file server. prepareRequest turns the
 * consumer params into an HTTP POST query. extractFiles checks the server's answer and puts the
 * file list in the body. parseFileinfo turns each file from Base64 and gzip into a temporary XML
 * file and reports it. prepareToFile wraps that file in a TmpFile. prepareToDelete builds the
 * request that deletes the received files, and validateResponse checks that answer. The steps
 * share state only through exchange properties, so the order matters: CONSUMER_PARAMS must be
 * present from the start, extractFiles must run before parseFileinfo (NotificationBuilder),
 * parseFileinfo before prepareToFile (FILE_INFO), and prepareToDelete before validateResponse
 * (FILE_IDS).
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.camel.Exchange;
import org.apache.camel.RecipientList;
import org.apache.camel.component.http4.HttpMethods;
import org.apache.camel.util.FileUtil;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolFileInfo;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;
import ru.synovik.svd.transport.protocol.dto.TmpFile;
import ru.synovik.svd.transport.protocol.dto.XMLFile;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;
import ru.synovik.svd.transport.protocol.jackson.parameter.SvdNameValuePair;
import ru.synovik.svd.transport.protocol.service.api.NotificationHandlersContainer;
import ru.synovik.svd.transport.protocol.service.impl.XmlParserService;
import ru.synovik.svd.transport.protocol.util.OperationLogUtil;
import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;

@Component
public class GetFileConsumer {
  private static final Logger log = LoggerFactory.getLogger(GetFileConsumer.class);
  /**
   * Every notification goes through processForLogin with the login taken from the consumer params.
   */
  private NotificationHandlersContainer handlersContainer;
  private final XmlParserService xmlParserService;

  public GetFileConsumer(NotificationHandlersContainer handlersContainer,
      XmlParserService xmlParserService) {
    this.handlersContainer = handlersContainer;
    this.xmlParserService = xmlParserService;
  }

  public void prepareRequest(Exchange exchange) {
    final SvdTransportProtocolGetParams params = exchange
        .getProperty(SvdProtocolConstants.CONSUMER_PARAMS, SvdTransportProtocolGetParams.class);
    exchange.getIn().setHeader(Exchange.HTTP_METHOD, HttpMethods.POST);
    // The query string set here is reused later by prepareToDelete as the start of the delete
    // request's form body.
    exchange.getIn().setHeader(Exchange.HTTP_QUERY, paramsToHttpQueryParams(params));
    exchange.setProperty(SvdProtocolConstants.SVD_LOGIN, params.getLogin());
    exchange.setProperty(SvdProtocolConstants.SVD_ROUTE_TYPE, SvdTransportProtocolNotificationInfo.OperationType.RECEIVE);
  }

  public void extractFiles(Exchange exchange, XMLFile xmlFile) {
    // A null file list and a list with no elements both count as empty.
    final boolean isEmpty = xmlFile.getFile() == null || xmlFile.getFile().isEmpty();

    final SvdTransportProtocolGetParams params = exchange
        .getProperty(SvdProtocolConstants.CONSUMER_PARAMS, SvdTransportProtocolGetParams.class);

    final SvdTransportProtocolNotificationInfo.SvdTransportProtocolNotificationInfoBuilder notificationBuilder
        = SvdTransportProtocolNotificationInfo.builder()
        .type(SvdTransportProtocolNotificationInfo.OperationType.RECEIVE)
        .state(xmlFile.getOperationResult().getState())
        .message(xmlFile.getOperationResult().getMessage())
        .period(OperationLogUtil.getElapsed(exchange));
    // The same mutable builder is read back in parseFileinfo and filled with per-file fields, so
    // the state, message and period set here carry into each file's notification.
    exchange.setProperty("NotificationBuilder", notificationBuilder);

    // An empty answer gets its single notification here, even on failure; a non-empty answer is
    // reported per file in parseFileinfo.
    if (isEmpty) {
      handlersContainer.processForLogin(params.getLogin(), notificationBuilder.build());
    }

    // This flag is set before the state check so that it exists even when the method throws; it is
    // true only for an empty list together with RECEIVE_SUCCESS.
    exchange.setProperty(
        SvdProtocolConstants.SUCCESS_RECEIVE_EMPTY, isEmpty && xmlFile.getOperationResult().getState().equals(SvdProtocolConstants.RECEIVE_SUCCESS));

    if (!xmlFile.getOperationResult().getState().equals(SvdProtocolConstants.RECEIVE_SUCCESS)) {
      log.error("Server returns state:" + xmlFile.getOperationResult().getState());
      exchange.setProperty(SvdProtocolConstants.STATE_ERRORS, true);
      throw new SvdTransportProtocolException(
          "Server returns state:" + xmlFile.getOperationResult().getState());
    }

    // This flag is set only on success; with no files the body is left as it was, otherwise it
    // becomes the file list.
    exchange.setProperty(SvdProtocolConstants.IS_FILES_EMPTY, isEmpty);
    if (!isEmpty) {
      exchange.getIn().setBody(xmlFile.getFile());
    }
  }

  public void parseFileinfo(Exchange exchange, XMLFile.File file)
      throws IOException {
    final SvdTransportProtocolNotificationInfo.SvdTransportProtocolNotificationInfoBuilder notificationBuilder =
        exchange.getProperty("NotificationBuilder",
        SvdTransportProtocolNotificationInfo.SvdTransportProtocolNotificationInfoBuilder.class);
    final String statId = file.getStatId();
    exchange.setProperty(SvdProtocolConstants.FILE_INFO, SvdTransportProtocolFileInfo.builder()
        .id(Long.valueOf(file.getId()))
        .login(file.getLogin())
        .fileName(file.getFileName())
        .statId(statId == null ? -1L : Long.valueOf(statId))
        .dispatchLogin(file.getDispatchLogin())
        .build());
    exchange.setProperty(SvdProtocolConstants.FILE_NAME, file.getFileName());
    // FILE_LENGTH is the size of the still-encoded content, not of the unpacked XML.
    exchange.setProperty(SvdProtocolConstants.FILE_LENGTH, Files.size(file.getContent().toPath()));
    // The Camel file-name header gets the file id, not the file name.
    exchange.getIn().setHeader(Exchange.FILE_NAME, file.getId());

    // The temporary file goes under ./unzippedTmp, relative to the working directory.
    File unzippedFile = FileUtil
        .createTempFile("svd-" + file.getId() + "-unzipper", "file.xml",
            Paths.get("./unzippedTmp/").toFile());

    // The content is Base64 text wrapping gzip data, so it is decoded first and then gunzipped;
    // content that is not gzip fails here with an IOException.
    try (FileInputStream fis = new FileInputStream(file.getContent());
        Base64InputStream bis = new Base64InputStream(fis);
        GZIPInputStream gzis = new GZIPInputStream(bis);
        FileOutputStream fos = new FileOutputStream(unzippedFile)) {
      IOUtils.copyLarge(gzis, fos);
    }

    SvdTransportProtocolGetParams params = exchange
        .getProperty(SvdProtocolConstants.CONSUMER_PARAMS, SvdTransportProtocolGetParams.class);

    // The envelope id is read from the unpacked XML. The notification reports both the encoded
    // size and the unpacked size, and a parse error is rethrown as SvdTransportProtocolException.
    try(BufferedInputStream bis  = new BufferedInputStream(new FileInputStream(unzippedFile))) {
      handlersContainer.processForLogin(params.getLogin(),
          notificationBuilder
              .filename(file.getFileName())
              .statId(file.getStatId())
              .envelopeId(xmlParserService.extractEnvelopeId(bis))
              .fileSize(FileUtils.sizeOf(file.getContent()))
              .unzippedFileSize(FileUtils.sizeOf(unzippedFile))
              .build()
      );
    } catch (XMLStreamException xmlException) {
      xmlException.printStackTrace();
      throw new SvdTransportProtocolException(xmlException);
    }

    // The encoded original is deleted only after the notification has gone out, so a failure
    // before this point leaves it in place.
    FileUtils.forceDelete(file.getContent());

    // From here on the file's content points at the unpacked file, so later size reads on this
    // object (such as those in prepareToDelete) see the unpacked size.
    file.setContent(unzippedFile);
    exchange.getIn().setBody(unzippedFile);
  }

  /**
   * Expects the body to be the unpacked File and FILE_INFO to be set by parseFileinfo; a statId of
   * -1 becomes the string "-1".
   */
  public void prepareToFile(Exchange exchange) {
    TmpFile file = new TmpFile();
    SvdTransportProtocolFileInfo fileInfo = exchange
        .getProperty(SvdProtocolConstants.FILE_INFO, SvdTransportProtocolFileInfo.class);
    file.setContentPath(exchange.getIn().getBody(File.class).getAbsolutePath());
    file.setId(String.valueOf(fileInfo.getId()));
    file.setLogin(fileInfo.getLogin());
    file.setStatId(String.valueOf(fileInfo.getStatId()));
    file.setFileName(fileInfo.getFileName());
    file.setDispatchLogin(fileInfo.getDispatchLogin());
    // The body is replaced by the DTO below, so the raw File is kept under "TmpFile" for later
    // steps.
    exchange.setProperty("TmpFile", exchange.getIn().getBody(File.class));
    exchange.getIn().setBody(file);
  }


  public void prepareToDelete(Exchange exchange, List<XMLFile.File> files) throws Exception {
    // Each file is stored as a name and size pair, which validateResponse later turns into one
    // notification per file.
    exchange.setProperty(SvdProtocolConstants.FILE_IDS, files.stream()
        .map(file -> new SvdNameValuePair(file.getFileName(), String.valueOf(FileUtils.sizeOf(file.getContent())))).collect(Collectors.toList()));
    exchange.setProperty(SvdProtocolConstants.SVD_ROUTE_TYPE, SvdTransportProtocolNotificationInfo.OperationType.DELETE);
    exchange.getIn().setHeader(Exchange.CONTENT_TYPE, "application/x-www-form-urlencoded");
    // repeatable, so that a proxy's authentication challenge can be answered
    StringEntity httpEntity = new StringEntity(
        exchange.getIn().getHeader(Exchange.HTTP_QUERY, String.class) + "&fileId=" + files.stream().map(XMLFile.File::getId).reduce(
            (s, s2) -> s + "," + s2).orElseThrow(Exception::new),"UTF-8"
    );
    // Chunked transfer encoding: the body is sent without a Content-Length header.
    httpEntity.setChunked(true);
    httpEntity.setContentType("application/x-www-form-urlencoded");
    exchange.getIn().setBody(httpEntity);
    // Removed so that the parameters travel only in the POST body and are not added to the URL
    // again; the body is the old query plus "&fileId=" and the ids joined by commas, e.g. ids 7
    // and 9 give "…&fileId=7,9", and an empty list throws.
    exchange.getIn().removeHeaders(Exchange.HTTP_QUERY);
  }


  /**
   * Sends one DELETE notification per file whatever the state, and only then throws if the state
   * is not DELETE_SUCCESS.
   */
  public void validateResponse(Exchange exchange, XMLFile.OperationResult operationResult) {
    final List<SvdNameValuePair> fileIds = Arrays
        .asList(exchange.getProperty(SvdProtocolConstants.FILE_IDS, SvdNameValuePair[].class));
    final SvdTransportProtocolGetParams params = exchange
        .getProperty(SvdProtocolConstants.CONSUMER_PARAMS, SvdTransportProtocolGetParams.class);

    fileIds.forEach(pair -> handlersContainer.processForLogin(params.getLogin(), SvdTransportProtocolNotificationInfo.builder()
        .filename(pair.getName())
        .fileSize(Long.parseLong(pair.getValue()))
        .period(OperationLogUtil.getElapsed(exchange))
        .message(operationResult.getMessage())
        .state(operationResult.getState())
        .type(SvdTransportProtocolNotificationInfo.OperationType.DELETE)
        .build()
        ));

    if (!operationResult.getState()
        .equals(SvdProtocolConstants.DELETE_SUCCESS)) {
      log.error("Server returns state:" + operationResult.getState());
      exchange.setProperty(SvdProtocolConstants.STATE_ERRORS, true);
      throw new SvdTransportProtocolException(
          "Server returns state:" + operationResult.getState());
    }
  }

  /**
   * Serializes the params through their getters only (fields are ignored), renames compName to
   * CompName, drops null values and URL-encodes the rest as UTF-8; e.g. login "u" and compName
   * "pc" give the pairs login=u and CompName=pc.
   */
  private String paramsToHttpQueryParams(final SvdTransportProtocolGetParams params) {
    final ObjectMapper objectMapper = new ObjectMapper();

    objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.ANY);
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
    final Map<String, String> paramsMap = objectMapper.convertValue(params, Map.class);
    // If compName is null, CompName is put as null and then removed by the null filter below.
    paramsMap.put("CompName", paramsMap.get("compName"));
    paramsMap.remove("compName");
    return URLEncodedUtils.format(
        paramsMap.entrySet().stream().filter(stringStringEntry -> stringStringEntry.getValue() != null)
            .map(stringStringEntry -> new SvdNameValuePair(stringStringEntry.getKey(),
                stringStringEntry.getValue())).collect(Collectors.toList()), "UTF-8");
  }

  /**
   * Routes to the endpoint URI held in the "tmpDir" property, which the aggregation strategy
   * carries across sub-requests.
   */
  @RecipientList
  public String recognizeTmpDir(Exchange exchange) throws IOException {
    return exchange.getProperty("tmpDir", String.class);
  }

  /**
   * Routes to the endpoint URI held in the "toQueue" property.
   */
  @RecipientList
  public String recognizeQueueUrl(Exchange exchange) {
    return exchange.getProperty("toQueue", String.class);
  }

  public NotificationHandlersContainer getHandlersContainer() {
    return handlersContainer;
  }
}
