/*
 * Collects the SVD protocol's string keys and integer result codes as public static final
 * constants, so code that writes a key and code that reads it share one spelling.
 */
package ru.synovik.svd.transport.protocol.util;

/**
 * SVD protocol constants holder class.
 *
 */
public class SvdProtocolConstants {
    public static final String IS_FILES_EMPTY = "Files-Empty";
    public static final String FILE_INFO = "File-Info";
    /**
     * These codes are boxed Integer values rather than int, so comparing them with another Integer
     * is done with equals, not ==.
     */
    public static final Integer SUCCESS_SEND = 4;
    public static final Integer RECEIVE_SUCCESS = 6;
    public static final Integer DELETE_SUCCESS = 8;
    public static final String FILE_IDS = "File-Ids";
    public static final String FILE_LENGTH = "File-Length";
    public static final String FILE_NAME = "File-Name";
    /**
     * From here on, keys are camel case without hyphens, unlike the hyphenated keys above, so each
     * must be used exactly as spelled.
     */
    public static final String SVD_LOGIN = "SvdLogin";
    public static final String SVD_ROUTE_TYPE = "SvdRouteType";
    public static final String SVD_RESULT_CODE = "SvdResultCode";

    public static final String STATE_ERRORS = "StateErrors";

    public static final String CONSUMER_PARAMS = "ConsumerParams";

    public static final String SUCCESS_RECEIVE_EMPTY = "SuccessReceiveEmpty";

    public static final String SVD_FILES = "SvdFiles";
    public static final String SVD_DELETE_FILES = "SvdDeleteFiles";

    public static final String HTTP_STRING_CONFIG = "HttpStringConfig";

    public static final String REQUEST_ENDPOINT = "RequestEndpoint";

    public static final String CURRENT_SERVER = "CurrentServer";
    public static final String UNMARSHAL_CLASS = "UnmarshalClass";
}
