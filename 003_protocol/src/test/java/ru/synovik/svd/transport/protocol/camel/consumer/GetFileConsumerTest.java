/*
 * Calls GetFileConsumer's response checks directly on an exchange built by hand, with no route.
 * The instance initializer registers bob's notification handler and sets the properties the
 * consumer reads: a creation timestamp and the get params for login bob. Both tests expect an
 * error state to notify first and then raise SvdTransportProtocolException, with the StateErrors
 * flag set on the exchange.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;
import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;
import ru.synovik.svd.transport.protocol.dto.XMLFile;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;
import ru.synovik.svd.transport.protocol.jackson.parameter.SvdNameValuePair;
import ru.synovik.svd.transport.protocol.service.api.NotificationHandlersContainer;
import ru.synovik.svd.transport.protocol.service.impl.XmlParserService;

public class GetFileConsumerTest {

    private final NotificationHandlersContainer container = new NotificationHandlersContainer();
    private final GetFileConsumer consumer = new GetFileConsumer(container, new XmlParserService());
    private final List<SvdTransportProtocolNotificationInfo> notifications = new ArrayList<>();
    private final Exchange exchange = new DefaultExchange(new DefaultCamelContext());

    {
        // Handlers are looked up by login, which the consumer takes from the ConsumerParams
        // property set below.
        container.getObs().put("bob", notifications::add);
        // Set by hand, as no route creates this exchange.
        exchange.setProperty("CamelCreatedTimestamp", new Date());
        exchange.setProperty("ConsumerParams", SvdTransportProtocolGetParams.builder().login("bob").build());
    }

    /**
     * Builds an OperationResult with the given state and the message state N.
     */
    private static XMLFile.OperationResult result(int state) {
        XMLFile.OperationResult result = new XMLFile.OperationResult();
        result.setState(state);
        result.setMessage("state " + state);
        return result;
    }

    @Test
    public void errorStateOnReceiveRaisesAfterNotifying() {
        XMLFile xmlFile = new XMLFile();
        // State 1 in the received file's result is an error state, so extractFiles must notify and
        // then raise.
        xmlFile.setOperationResult(result(1));
        try {
            consumer.extractFiles(exchange, xmlFile);
            fail("error state must raise");
        } catch (SvdTransportProtocolException e) {
            assertEquals(true, exchange.getProperty("StateErrors"));
        }
        assertEquals(Integer.valueOf(1), notifications.get(0).getState());
        // On the error path the empty-receive flag is set to false, not left unset.
        assertEquals(false, exchange.getProperty("SuccessReceiveEmpty"));
    }

    @Test
    public void errorStateOnDeleteRaisesAfterNotifyingEachFile() {
        // One file id pair, name 7 and value 10; the DELETE notification reports the name as
        // filename and the value as fileSize 10.
        exchange.setProperty("File-Ids", Collections.singletonList(new SvdNameValuePair("7", "10")));
        try {
            consumer.validateResponse(exchange, result(2));
            fail("error state must raise");
        } catch (SvdTransportProtocolException e) {
            assertEquals(true, exchange.getProperty("StateErrors"));
        }
        assertEquals(1, notifications.size());
        assertEquals(SvdTransportProtocolNotificationInfo.OperationType.DELETE, notifications.get(0).getType());
        assertEquals("7", notifications.get(0).getFilename());
        assertTrue(notifications.get(0).getFileSize() == 10);
    }
}
