package com.valbevan.fusionreactor.plugin.amf.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Round trips of the AMF0 and AMF3 types the dissector decodes (those the stream processor test does not reach), and
 * the decoding of the Flex messaging classes that write their own bodies.
 */
public class AMFTypesRoundTripTest {

    private static Object roundTrip(AMF0Serializer serializer, Object data) throws IOException {
        AMFMessage message = new AMFMessage();
        message.addBody(new AMFBody("Service.call", "/1", data));
        AMFMessage read = new AMF3Deserializer().deserialize(serializer.serialize(message));
        return ((AMFBody) read.getBodies().get(0)).getData();
    }

    @Test
    public void amf0TypesRoundTrip() throws Exception {
        AMFMixedArray ecma = new AMFMixedArray();
        ecma.put("name", "Ann");
        ecma.put("0", "first");
        AMFObjectWithClassInstance order = new AMFObjectWithClassInstance(new AMFClassDefinition("shop.Order"));
        order.put("id", 7);
        List<Object> lines = new ArrayList<Object>(Arrays.asList((Object) "a", "b"));
        String xml = "<order id=\"7\">" + new String(new char[70000]).replace('\0', 'x') + "</order>";
        List<Object> data = new ArrayList<Object>(Arrays.asList(ecma, order, lines, lines, new AMFXMLDocument(xml), 3));

        List<?> read = (List<?>) roundTrip(new AMF0Serializer(), data);
        AMFMixedArray readEcma = (AMFMixedArray) read.get(0);
        assertEquals(Arrays.asList("name", "0"), readEcma.getKeysInOrder());
        assertEquals("first", readEcma.get("0"));
        AMFObjectWithClassInstance readOrder = (AMFObjectWithClassInstance) read.get(1);
        assertEquals("shop.Order", readOrder.getName());
        assertEquals("AMF0 numbers are doubles", 7.0d, readOrder.get("id"));
        assertEquals(lines, read.get(2));
        assertSame("the second array is a reference to the first", read.get(2), ((AMFObjectReference) read.get(3)).getReferencee());
        assertEquals("a long string beyond 64K", xml, ((AMFXMLDocument) read.get(4)).getXml());
        assertEquals(3.0d, read.get(5));

        // undefined (0x06) reads as null; an unknown marker is refused
        AMFMessage undefined = new AMF0Deserializer().deserialize(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 6});
        assertNull(((AMFBody) undefined.getBodies().get(0)).getData());
        try {
            new AMF0Deserializer().deserialize(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x0E});
            fail("0x0E is no AMF0 type");
        } catch (RecoverableIOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("unrecognised type: 14"));
        }
    }

    @Test
    public void amf3TypesRoundTrip() throws Exception {
        AMF3ClassDefinition point = new AMF3ClassDefinition("geo.Point", false, false);
        point.addProperty("x");
        point.addProperty("y");
        AMFObjectWithClassInstance a = new AMFObjectWithClassInstance(point);
        a.put("x", 1);
        a.put("y", 2);
        AMFObjectWithClassInstance b = new AMFObjectWithClassInstance(point);
        b.put("x", 3);
        b.put("y", 4);
        AMF3ClassDefinition external = new AMF3ClassDefinition("flex.messaging.io.ArrayCollection", true, false);
        AMFObjectWithClassInstance collection = new AMFObjectWithClassInstance(external);
        collection.put("", new ArrayList<Object>(Arrays.asList((Object) "p")));
        AMFMixedArray mixed = new AMFMixedArray();
        mixed.put("kind", "route");
        mixed.put("0", "start");
        Date when = new Date(1234567890123L);
        int[] ints = {0, 127, 128, 16383, 16384, (1 << 21) - 1, 1 << 21, AMF3Constants.MAX_INTEGER_VALUE, -1,
            AMF3Constants.MIN_INTEGER_VALUE};

        AMF3ClassDefinition route = new AMF3ClassDefinition("geo.Route", false, true);
        route.addProperty("points");
        AMFObjectWithClassInstance top = new AMFObjectWithClassInstance(route);
        top.put("points", new ArrayList<Object>(Arrays.asList((Object) a, b, a)));
        top.put("name", "route");
        top.put("again", "route");
        top.put("empty", "");
        List<Object> ints3 = new ArrayList<Object>();
        for (int i : ints) {
            ints3.add(i);
        }
        top.put("ints", ints3);
        top.put("flags", new ArrayList<Object>(Arrays.asList((Object) Boolean.TRUE, Boolean.FALSE, null, 2.5d)));
        top.put("when", when);
        top.put("whenAgain", when);
        top.put("mixed", mixed);
        top.put("bytes", new byte[] {0, (byte) 0xff, 7});
        top.put("xml", new AMFXML("<a/>"));
        top.put("doc", new AMFXMLDocument("<d/>"));
        top.put("collection", collection);

        AMFObjectWithClassInstance read = (AMFObjectWithClassInstance) roundTrip(new AMF3Serializer(), top);
        assertEquals("geo.Route", read.getName());
        List<?> points = (List<?>) read.get("points");
        assertEquals(3, ((Map<?, ?>) points.get(1)).get("x"));
        assertSame("traits sent once are referenced", ((AMFObjectWithClassInstance) points.get(0)).getClassDefinition(),
            ((AMFObjectWithClassInstance) points.get(1)).getClassDefinition());
        assertSame("the same object twice is one object", points.get(0), points.get(2));
        assertEquals("route", read.get("again"));
        assertEquals("", read.get("empty"));
        assertEquals(ints3, read.get("ints"));
        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE, null, 2.5d), read.get("flags"));
        assertEquals(when, read.get("when"));
        assertSame(read.get("when"), read.get("whenAgain"));
        assertEquals("route", ((Map<?, ?>) read.get("mixed")).get("kind"));
        assertEquals("start", ((Map<?, ?>) read.get("mixed")).get("0"));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 7}, (byte[]) read.get("bytes"));
        assertEquals("<a/>", ((AMFXML) read.get("xml")).getXml());
        assertEquals("<d/>", ((AMFXMLDocument) read.get("doc")).getXml());
        AMFExternalObject readCollection = (AMFExternalObject) read.get("collection");
        assertEquals("flex.messaging.io.ArrayCollection", readCollection.getClassDefinition().getClassName());
        assertEquals(Arrays.asList("p"), readCollection.get(""));

        try {
            AMFObjectWithClassInstance tooBig = new AMFObjectWithClassInstance(point);
            tooBig.put("x", AMF3Constants.MAX_INTEGER_VALUE + 1);
            new AMF3Serializer().serialize(message(tooBig));
            fail("an AMF3 integer has 29 bits");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Integer out of range"));
        }
    }

    private static AMFMessage message(Object data) {
        AMFMessage message = new AMFMessage();
        message.addBody(new AMFBody("null", "/1", data));
        return message;
    }

    /**
     * A Flex CommandMessage in its small form (class "DSC"), as a Flex client sends it first: the AbstractMessage
     * flags and fields, then the AsyncMessage flags and fields, then the CommandMessage flags and the operation.
     */
    @Test
    public void flexCommandMessageIsDecoded() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 3, 0, 0, 0, 1, 0, 4, 'n', 'u', 'l', 'l', 0, 2, '/', '1', 0, 0, 0, 0});
        out.write(new byte[] {0x11, 0x0A, 0x07, 0x07, 'D', 'S', 'C'}); // externalizable class DSC, inline traits
        out.write(new byte[] {0x14, 0x06, 0x07, 'h', 'u', 'b', 0x06, 0x07, 'm', '-', '1'}); // destination, messageId
        out.write(new byte[] {0x01, 0x06, 0x07, 'c', '-', '9'}); // correlationId
        out.write(new byte[] {0x01, 0x04, 0x05}); // operation 5 (ping)

        AMFMessage message = new AMF3Deserializer().deserialize(bytes.toByteArray());
        AMFExternalObject command = (AMFExternalObject) ((AMFBody) message.getBodies().get(0)).getData();
        Map<?, ?> fields = (Map<?, ?>) command.getData();
        assertEquals("hub", fields.get("destination"));
        assertEquals("m-1", fields.get("messageId"));
        assertEquals("c-9", command.get("correlationId"));
        assertEquals(5, command.get("operation"));
        assertEquals("hub", ((AMFBody) message.getBodies().get(0)).getDestination());
    }
}
