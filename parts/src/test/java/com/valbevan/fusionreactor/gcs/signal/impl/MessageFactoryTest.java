package com.valbevan.fusionreactor.gcs.signal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DatapackMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DisconnectMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.ImmediateRequestMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer.JSONObjectTrimmer;
import com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer.TrimException;
import com.valbevan.fusionreactor.gcs.signal.api.responders.EMessageTransportOption;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * Signal messages: the JSON the server sends read by the message factory, replies written back and
 * read again, and datapack bodies trimmed by the rules file format.
 */
public class MessageFactoryTest {

    private final MessageFactory factory = new MessageFactory(null);

    @Test
    public void receivedMessagesAreReadByType() {
        NakMessage nak = (NakMessage) factory.convert("{\"type\":\"nak\",\"irmid\":7,"
                + "\"error\":{\"code\":403,\"id\":\"LIC\",\"message\":\"bad licence\"},"
                + "\"disconnect\":{\"type\":\"disconnect\",\"reason\":\"licence\",\"delay\":-1},"
                + "\"transport_options\":[\"NO_STORE\",\"FUTURE_OPTION\"]}");
        assertEquals("7", nak.getIrmid());
        assertEquals(403L, nak.getNakError().getCode());
        assertEquals("LIC", nak.getNakError().getMessageId());
        assertEquals("bad licence", nak.getNakError().getMessage());
        assertEquals(DisconnectMessage.DELAY_PERMANENT, ((DisconnectMessage) nak.getPayload("disconnect")).getDelay());
        assertTrue(nak.hasTransportOption(EMessageTransportOption.NO_STORE));
        assertFalse(nak.hasTransportOption(EMessageTransportOption.DG_STREAM_HEAD));

        ImmediateRequestMessage ir = (ImmediateRequestMessage) factory.convert(
                "{\"type\":\"ir\",\"irmid\":\"9\",\"command\":\"strace\",\"detail\":{\"tid\":12,\"deep\":{\"x\":1}}}");
        assertEquals("strace", ir.getCommand());
        assertEquals(12L, ir.nav("detail.tid"));
        assertEquals(1L, ir.nav("detail.deep.x"));
        assertNull(ir.nav("detail.tid.more"));

        assertEquals(DisconnectMessage.DELAY_IMMEDIATE, ((DisconnectMessage) factory.convert("{\"type\":\"disconnect\"}")).getDelay());
        assertNull(factory.convert("{\"type\":\"unknown\"}"));
        assertNull(factory.convert("[1,2]"));
        assertNull(factory.convert("not json"));
        assertNull(factory.convert((String) null));
    }

    @Test
    public void repliesRoundTripThroughTheirJson() {
        AckMessage ack = new AckMessage("42");
        ack.addHeader("trace", "abc");
        ack.addTransportOptions(EMessageTransportOption.DG_STREAM_HEAD, EMessageTransportOption.DG_STREAM_HEAD);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("threads", 3L);
        ack.setPayload("response", response);

        String text = ack.getSource().toJSONString();
        AckMessage read = (AckMessage) factory.convert(text);
        assertEquals("42", read.getIrmid());
        assertEquals("abc", read.getHeader("trace"));
        assertTrue(read.hasTransportOption(EMessageTransportOption.DG_STREAM_HEAD));
        assertEquals(1, ((List<?>) read.getSource().get("transport_options")).size());
        assertEquals(3L, read.nav("response.threads"));
        assertEquals(text, read.getSource().toJSONString());
    }

    @Test
    public void datapackBodiesAreTrimmedByTheRules() throws TrimException {
        String rules = "{\"apps\":[{\"key\":\"name\",\"op\":\"trunc\",\"ml\":5},{\"key\":\"secret\",\"op\":\"omit\",\"ml\":3}],"
                + "\"globals\":[{\"key\":\"host\",\"op\":\"TRUNC\",\"ml\":4}]}";
        JSONObjectTrimmer trimmer = new JSONObjectTrimmer(new ByteArrayInputStream(rules.getBytes(StandardCharsets.UTF_8)), "trim");
        final List<List<String>> calls = new ArrayList<List<String>>();
        trimmer.setCallback(calls::add);

        Map<String, Object> globals = new LinkedHashMap<String, Object>();
        globals.put("host", "host1.example");
        globals.put("metrics", Arrays.asList(1L));
        Map<String, Object> longApp = new LinkedHashMap<String, Object>();
        longApp.put("name", "shopping-cart");
        longApp.put("secret", "abcd");
        Map<String, Object> shortApp = new LinkedHashMap<String, Object>();
        shortApp.put("name", "shop");
        shortApp.put("secret", "abc");
        List<Map<String, Object>> apps = Arrays.asList(longApp, shortApp);

        DatapackMessage pack = new DatapackMessage("1", 1000L, globals, apps, new LinkedHashMap<String, Object>(), trimmer);
        assertFalse(pack.isEmpty());
        JSONObject json = pack.getSource();
        assertEquals("datapack", json.get("type"));
        assertEquals("host", globals.get("host"));
        assertEquals(Arrays.asList("host"), globals.get("trim"));
        assertEquals("shopp", longApp.get("name"));
        assertFalse(longApp.containsKey("secret"));
        assertEquals(Arrays.asList("name", "secret"), longApp.get("trim"));
        // values within their limits are kept as they are, and unmarked
        assertEquals("shop", shortApp.get("name"));
        assertEquals("abc", shortApp.get("secret"));
        assertFalse(shortApp.containsKey("trim"));
        assertEquals(3, calls.size());

        JSONObject body = new JSONObject();
        Map<String, Object> bad = new LinkedHashMap<String, Object>();
        bad.put("host", 12L);
        body.put("globals", bad);
        body.put("apps", new ArrayList<Object>());
        try {
            trimmer.trim(body);
            fail("a rule key holding a number cannot be trimmed");
        } catch (TrimException expected) {
        }
        try {
            new JSONObjectTrimmer(new ByteArrayInputStream("{\"apps\":[{\"key\":\"k\",\"op\":\"cut\",\"ml\":1}]}".getBytes(StandardCharsets.UTF_8)), "trim");
            fail("unknown operation");
        } catch (TrimException expected) {
        }
    }
}
