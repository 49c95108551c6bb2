package com.valbevan.fusionreactor.plugin.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.amf.types.AMF0Deserializer;
import com.valbevan.fusionreactor.plugin.amf.types.AMF0Serializer;
import com.valbevan.fusionreactor.plugin.amf.types.AMF3ClassDefinition;
import com.valbevan.fusionreactor.plugin.amf.types.AMF3Serializer;
import com.valbevan.fusionreactor.plugin.amf.types.AMFBody;
import com.valbevan.fusionreactor.plugin.amf.types.AMFHeader;
import com.valbevan.fusionreactor.plugin.amf.types.AMFMessage;
import com.valbevan.fusionreactor.plugin.amf.types.AMFObjectInstance;
import com.valbevan.fusionreactor.plugin.amf.types.AMFObjectReference;
import com.valbevan.fusionreactor.plugin.amf.types.AMFObjectWithClassInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The AMF dissector: a Flex remoting request read by the application through the interposed
 * stream is decoded into the transaction's AMF context, and AMF0 bodies survive a write/read
 * round trip.
 */
public class AMFStreamProcessorTest {

    /** A Flex RemotingMessage call of CustomerService.findAll(42), as a Flex client sends it (AMF3). */
    private static byte[] remotingRequest() throws Exception {
        AMF3ClassDefinition remoting = new AMF3ClassDefinition("flex.messaging.messages.RemotingMessage", false, true);
        for (String property : new String[] { "source", "operation", "destination", "body" }) {
            remoting.addProperty(property);
        }
        AMFObjectWithClassInstance call = new AMFObjectWithClassInstance(remoting);
        call.put("source", "CustomerService");
        call.put("operation", "findAll");
        call.put("destination", "customers");
        call.put("body", Arrays.asList((Object) Integer.valueOf(42)));
        call.put("clientId", "c-1");

        AMFMessage message = new AMFMessage();
        message.setVersion(3);
        message.addBody(new AMFBody("null", "/1", Arrays.asList((Object) call)));
        return new AMF3Serializer().serialize(message);
    }

    private static byte[] readThrough(AMFStreamProcessor processor, byte[] request) throws Exception {
        processor.setInputStream(new ByteArrayInputStream(request));
        InputStream in = processor.getWrappedIO().getWrappedInputStream();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        byte[] chunk = new byte[7];
        for (int n; (n = in.read(chunk, 0, chunk.length)) != -1; ) {
            seen.write(chunk, 0, n);
        }
        processor.finishing();
        return seen.toByteArray();
    }

    @Test
    public void remotingRequestIsDissectedIntoTheContext() throws Exception {
        byte[] request = remotingRequest();
        AMFStreamProcessor processor = new AMFStreamProcessor(new AMFConfiguration());
        assertArrayEquals("the application reads the request unchanged", request, readThrough(processor, request));

        AMFContext context = (AMFContext) processor.getContext();
        assertArrayEquals(new String[] { "CustomerService.findAll" }, context.getLogFields());
        Map<Object, Object> payload = context.getPayload();
        assertEquals(1, payload.size());
        assertEquals("Input Messages", String.valueOf(payload.keySet().iterator().next()));
        assertTrue(processor.getDecorations().getUxDescriptionHtml().contains("Input messages available: <b>1</b>"));

        context.freeze();
        assertArrayEquals(new String[] { "CustomerService.findAll" }, context.getLogFields());
    }

    @Test
    public void requestsLargerThanTheBufferAreMarkedTruncated() throws Exception {
        byte[] request = remotingRequest();
        AMFConfiguration configuration = new AMFConfiguration();
        configuration.buffersize = request.length / 2;
        AMFStreamProcessor processor = new AMFStreamProcessor(configuration);
        assertArrayEquals(request, readThrough(processor, request));

        String description = processor.getDecorations().getUxDescriptionHtml();
        assertTrue(description, description.contains("Input messages available: <b>1</b>"));
        assertTrue(processor.getDecorations().inputMessages.get(0).isTruncated());

        configuration.mode = AMFConfiguration.CFG_MODE_NONE;
        AMFStreamProcessor off = new AMFStreamProcessor(configuration);
        readThrough(off, request);
        assertNull(off.getDecorations().getDecorations());
    }

    @Test
    public void amf0BodiesRoundTrip() throws Exception {
        AMFObjectInstance customer = new AMFObjectInstance();
        customer.put("name", "Ann");
        customer.put("vip", Boolean.TRUE);
        List<Object> args = new ArrayList<Object>(Arrays.asList("x", 2.5d, Boolean.FALSE, null, new Date(86400000L), customer, customer));

        AMFMessage message = new AMFMessage();
        message.addHeader(new AMFHeader("Credentials", false, "secret"));
        message.addBody(new AMFBody("CustomerService.save", "/2", args));
        byte[] bytes = new AMF0Serializer().serialize(message);

        AMFMessage read = new AMF0Deserializer().deserialize(bytes);
        assertEquals(0, read.getVersion());
        assertEquals("Credentials", ((AMFHeader) read.getHeaders().get(0)).getName());
        assertEquals("secret", ((AMFHeader) read.getHeaders().get(0)).getContent());
        AMFBody body = (AMFBody) read.getBodies().get(0);
        assertEquals("CustomerService.save", body.getRequestString());
        assertEquals("/2", body.getResponse());
        List<?> data = (List<?>) body.getData();
        assertEquals(Arrays.asList("x", 2.5d, Boolean.FALSE, null, new Date(86400000L)), data.subList(0, 5));
        Map<?, ?> readCustomer = (Map<?, ?>) data.get(5);
        assertEquals("Ann", readCustomer.get("name"));
        assertEquals(Boolean.TRUE, readCustomer.get("vip"));
        // the second occurrence is written as a reference to the first
        assertSame(readCustomer, ((AMFObjectReference) data.get(6)).getReferencee());
    }

    @Test
    public void objectsReferringToEachOtherInALoopAreShown() throws Exception {
        AMFObjectWithClassInstance a = new AMFObjectWithClassInstance(new AMF3ClassDefinition("A", false, true));
        AMFObjectWithClassInstance b = new AMFObjectWithClassInstance(new AMF3ClassDefinition("B", false, true));
        AMFObjectWithClassInstance c = new AMFObjectWithClassInstance(new AMF3ClassDefinition("C", false, true));
        a.put("next", b);
        b.put("next", c);
        c.put("next", a);
        AMFMessage message = new AMFMessage();
        message.addBody(new AMFBody("Service.call", "/1", new ArrayList<Object>(Arrays.asList((Object) a))));

        AMFDecorationDescriptor descriptor = new AMFDecorationDescriptor(new LinkedList<Object>(), null, true);
        descriptor.freeze();
        descriptor.inputMessages.add(message);
        assertTrue(String.valueOf(descriptor.getDecorations()).contains("[Recursive Reference]"));
    }

    @Test
    public void aChunkedResponseEndsAtItsZeroLengthChunk() throws Exception {
        AMFConfiguration configuration = new AMFConfiguration();
        configuration.mode = AMFConfiguration.CFG_MODE_OUTPUT;
        AMFStreamProcessor processor = new AMFStreamProcessor(configuration);
        InterposerOutputStream out = new InterposerOutputStream(new ByteArrayOutputStream(), processor, true);
        out.write("5\r\nhello\r\n0\r\n\r\n".getBytes("US-ASCII"));
        out.finish();

        assertEquals(1, processor.outputBuffers.size());
        assertEquals(5, ((BufferWrapper) processor.outputBuffers.get(0)).getSize());
    }
}
