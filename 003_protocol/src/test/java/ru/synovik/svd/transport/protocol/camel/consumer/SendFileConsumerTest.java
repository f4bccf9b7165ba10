/*
 * Runs SendFileConsumer's request setup and response handling on exchanges built by hand. exchange
 * sets the body, a timestamp and the svd-send-* headers, then calls setupQueryString. That call
 * builds the HTTP query, reads the body and sets File-Length. The tests cover zipping of plain
 * bodies, a body that fails while it is read, and which response states raise or notify.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolNotificationInfo;
import ru.synovik.svd.transport.protocol.dto.XMLFile;
import ru.synovik.svd.transport.protocol.exception.SvdTransportProtocolException;
import ru.synovik.svd.transport.protocol.service.api.NotificationHandlersContainer;

public class SendFileConsumerTest {

    private final NotificationHandlersContainer container = new NotificationHandlersContainer();
    private final SendFileConsumer consumer = new SendFileConsumer(container);

    private Exchange exchange(InputStream body) throws Exception {
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.getIn().setBody(body);
        exchange.setProperty("CamelCreatedTimestamp", new Date());
        exchange.getIn().setHeader("svd-send-login", "alice");
        exchange.getIn().setHeader("svd-send-fileName", "a.xml");
        // A null toLogin; the expected query below leaves it out.
        exchange.getIn().setHeader("svd-send-toLogin", null);
        // Reads the body here, so a body that fails to read fails this call.
        consumer.setupQueryString(exchange);
        return exchange;
    }

    @Test
    public void zipsOnlyWhatIsNotAZipAlready() throws Exception {
        byte[] plain = "<a/>".getBytes();
        Exchange exchange = exchange(new ByteArrayInputStream(plain));
        // Only the non-null headers appear in the query.
        assertEquals("fileName=a.xml&login=alice", exchange.getIn().getHeader("CamelHttpQuery"));
        // The stored length isn't the 4 plain bytes, because a plain body is zipped first.
        assertNotEquals((long) plain.length, exchange.getProperty("File-Length"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.xml"));
            out.write(plain);
        }
        // A body that is already a zip is sent as it is, so File-Length equals the zip's byte
        // count.
        assertEquals((long) zip.size(), exchange(new ByteArrayInputStream(zip.toByteArray())).getProperty("File-Length"));
    }

    @Test
    public void bodyThatFailsWhileReadFailsTheSend() throws Exception {
        // Yields the 3 bytes of <a> and then throws, so the failure comes partway through the
        // body.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream("<a>".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        try {
            exchange(broken);
            fail("a body that can't be read must not be sent");
        } catch (SvdTransportProtocolException e) {
            // The IOException from the stream is the direct cause of the protocol exception.
            assertEquals("read failed", e.getCause().getMessage());
        }
    }

    @Test
    public void errorStateRaisesAndHashMessageNotifies() throws Exception {
        List<SvdTransportProtocolNotificationInfo> notifications = new ArrayList<>();
        container.getObs().put("alice", notifications::add);
        Exchange exchange = exchange(new ByteArrayInputStream("<a/>".getBytes()));
        XMLFile.OperationResult result = new XMLFile.OperationResult();
        // State 1 with a plain message raises, records code 1 on the exchange and sends no
        // notification.
        result.setState(1);
        result.setMessage("error");
        try {
            consumer.processResponse(exchange, result);
            fail("error state must raise");
        } catch (SvdTransportProtocolException e) {
            assertEquals(1, exchange.getProperty("SvdResultCode"));
        }
        assertTrue(notifications.isEmpty());

        // With the same state 1, a message starting with # doesn't raise; it is passed to alice's
        // handler as a SEND notification instead.
        result.setMessage("#queued");
        consumer.processResponse(exchange, result);
        assertEquals("#queued", notifications.get(0).getMessage());
        assertEquals(SvdTransportProtocolNotificationInfo.OperationType.SEND, notifications.get(0).getType());
    }
}
