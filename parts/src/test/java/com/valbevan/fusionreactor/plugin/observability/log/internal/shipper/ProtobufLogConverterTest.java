package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Timestamp;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.FrLogDataType;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.format.LogFmt;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import logproto.Logproto;

import org.junit.Test;

/**
 * Log entries as the shipper sends them to Loki: each line put in logfmt by the format of its log,
 * then encoded as a Loki push request. The encoding is read back with a descriptor of Loki's own
 * push.proto messages.
 */
public class ProtobufLogConverterTest {

    private static IConfiguration configuration(final Map<String, String> values) {
        return (IConfiguration) Proxy.newProxyInstance(ProtobufLogConverterTest.class.getClassLoader(),
                new Class<?>[] { IConfiguration.class }, (proxy, method, args) -> {
                    String value = values.get((String) args[0]);
                    return value == null ? args[1] : value;
                });
    }

    private static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type, String typeName,
            boolean repeated) {
        FieldDescriptorProto.Builder field = FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
                .setLabel(repeated ? FieldDescriptorProto.Label.LABEL_REPEATED : FieldDescriptorProto.Label.LABEL_OPTIONAL);
        return (typeName == null ? field : field.setTypeName(typeName)).build();
    }

    /** Loki's push request message, from the definitions of its push.proto. */
    private static Descriptor pushRequestType() throws Exception {
        FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("push.proto").setPackage("logproto")
                .setSyntax("proto3").addDependency("google/protobuf/timestamp.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("PushRequest")
                        .addField(field("streams", 1, FieldDescriptorProto.Type.TYPE_MESSAGE, ".logproto.StreamAdapter", true)))
                .addMessageType(DescriptorProto.newBuilder().setName("StreamAdapter")
                        .addField(field("labels", 1, FieldDescriptorProto.Type.TYPE_STRING, null, false))
                        .addField(field("entries", 2, FieldDescriptorProto.Type.TYPE_MESSAGE, ".logproto.EntryAdapter", true)))
                .addMessageType(DescriptorProto.newBuilder().setName("EntryAdapter")
                        .addField(field("timestamp", 1, FieldDescriptorProto.Type.TYPE_MESSAGE, ".google.protobuf.Timestamp", false))
                        .addField(field("line", 2, FieldDescriptorProto.Type.TYPE_STRING, null, false)))
                .build();
        return FileDescriptor.buildFrom(file, new FileDescriptor[] { Timestamp.getDescriptor().getFile() })
                .findMessageTypeByName("PushRequest");
    }

    private static Object get(DynamicMessage message, String field) {
        return message.getField(message.getDescriptorForType().findFieldByName(field));
    }

    @Test
    public void logLinesAreEncodedAsALokiPushRequest() throws Exception {
        Map<String, String> conf = new HashMap<String, String>();
        conf.put("hostname", "web01");
        conf.put("name", "tomcat1");
        conf.put("cloud.group", "prod");
        ProtobufLogConverter converter = new ProtobufLogConverter(configuration(conf), null);

        Thread source = Thread.currentThread();
        FusionReactorLogEntry classes = new FusionReactorLogEntry(null, "classes", "1700000000000 12:00:00.000 1 5000 4900 100",
                Level.INFO, "shop", "trace-9", source, 1700000000123L, false, FrLogDataType.METRIC, null);
        FusionReactorLogEntry scraped = new FusionReactorLogEntry("C:\\logs\\app.log", "app.log", "raw  text=kept",
                Level.WARNING, null, null, null, 1700000001000L, true, FrLogDataType.DEFAULT, null);

        Logproto.PushRequest push = Logproto.PushRequest.newBuilder()
                .addAllStreams(Arrays.asList(converter.convert(classes), converter.convert(scraped))).build();
        DynamicMessage read = DynamicMessage.parseFrom(pushRequestType(), push.toByteArray());

        List<?> streams = (List<?>) get(read, "streams");
        assertEquals(2, streams.size());
        DynamicMessage first = (DynamicMessage) streams.get(0);
        assertEquals(new HashSet<String>(Arrays.asList("filename=\"classes\"", "instance=\"web01\"", "job=\"tomcat1\"",
                "app_name=\"shop\"", "fr_datatype=\"metric\"", "group=\"prod\"")), labels((String) get(first, "labels")));
        DynamicMessage entry = (DynamicMessage) ((List<?>) get(first, "entries")).get(0);
        assertEquals("level=info captureTime=1700000000000 total=5000 loaded=4900 unloaded=100 traceID=trace-9 threadID="
                + source.getId(), get(entry, "line"));
        DynamicMessage time = (DynamicMessage) get(entry, "timestamp");
        assertEquals(1700000000L, get(time, "seconds"));
        assertEquals(123000000, get(time, "nanos"));

        DynamicMessage second = (DynamicMessage) streams.get(1);
        assertEquals(new HashSet<String>(Arrays.asList("filename=\"app.log\"", "filepath=\"C:\\\\logs\\\\app.log\"",
                "instance=\"web01\"", "job=\"tomcat1\"", "fr_datatype=\"default\"", "group=\"prod\"")),
                labels((String) get(second, "labels")));
        assertEquals("scraped lines are sent as read", "raw  text=kept",
                get((DynamicMessage) ((List<?>) get(second, "entries")).get(0), "line"));

        conf.remove("hostname");
        assertNull("no instance name, no stream", new ProtobufLogConverter(configuration(conf), null).convert(classes));
    }

    private static HashSet<String> labels(String labels) {
        assertEquals('{', labels.charAt(0));
        assertEquals('}', labels.charAt(labels.length() - 1));
        return new HashSet<String>(Arrays.asList(labels.substring(1, labels.length() - 1).split(",")));
    }

    @Test
    public void eachLogHasItsFormat() {
        // positional fields after the three every agent log starts with; quoted values stay together
        assertEquals("level=severe captureTime=1 action=ADD severity=2 source=\"Deadlock Plugin\" title=\"A lock\" message=locked id=n-1",
                LogFmt.fmt("notification", "1 2 3 ADD 2 \"Deadlock Plugin\" \"A lock\" locked n-1", Level.SEVERE));
        // "gc-.*" logs share one format; no level, no level pair
        assertEquals("captureTime=1 name=PS_Scavenge countDelta=4 collectionTimeDelta=12",
                LogFmt.fmt("gc-ps-scavenge", "1 2 3 PS_Scavenge 4 12", null));
        // a field without a name drops its value: the resource log's fourth value
        StringBuilder resource = new StringBuilder("1");
        for (int i = 2; i <= 36; i++) {
            resource.append(' ').append(i);
        }
        assertTrue(LogFmt.fmt("resource", resource.toString(), Level.INFO)
                .startsWith("level=info captureTime=1 memUsedPercent=5 memMax=6 memUsed=7 memAlloc=8 memFree=9 cpuProcess=11 "));
        // too few values for the format: the whole line is the message
        assertEquals("level=info message=\"1 2 3 5000\"", LogFmt.fmt("classes", "1 2 3 5000", Level.INFO));
        // pass-through logs, and logs of no known format
        assertEquals("plain stdout line", LogFmt.fmt("stdout", "plain stdout line", Level.INFO));
        assertEquals("level=warning message=\"x=1 y\"", LogFmt.fmt("mylog", "x=1 y", Level.WARNING));
    }
}
