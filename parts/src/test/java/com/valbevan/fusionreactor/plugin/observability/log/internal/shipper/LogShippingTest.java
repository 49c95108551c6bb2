package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import com.valbevan.fusionreactor.plugin.observability.log.internal.LogAPIComponent;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.MultilineBlockService;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config.MultilineBlockConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.LogObfuscator;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config.LogObfuscationConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.store.LogStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import logproto.Logproto;

import org.junit.Test;
import org.osgi.service.log.LogService;

/**
 * Log lines on their way to Loki: multi-line blocks joined as the log API stores them, the
 * obfuscation rules applied per log file, each line put in logfmt by the format of its log, and the
 * entries encoded as a Loki push request (read back with a descriptor of Loki's own push.proto).
 */
public class LogShippingTest {

    /** The agent configuration holding the given properties. */
    private static com.valbevan.fusionreactor.config.osgi.IConfiguration agentConfiguration(final Map<String, String> values) {
        return (com.valbevan.fusionreactor.config.osgi.IConfiguration) Proxy.newProxyInstance(LogShippingTest.class.getClassLoader(),
                new Class<?>[] { com.valbevan.fusionreactor.config.osgi.IConfiguration.class }, (proxy, method, args) -> {
                    String value = values.get((String) args[0]);
                    switch (method.getName()) {
                        case "getStringValue": return value;
                        case "getIntValue": return value == null ? args[1] : Integer.valueOf(value);
                        case "getBooleanValue": return Boolean.parseBoolean(value);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static final List<String> WARNINGS = new ArrayList<String>();

    private static final LogService LOG = (LogService) Proxy.newProxyInstance(LogShippingTest.class.getClassLoader(),
            new Class<?>[] { LogService.class }, (proxy, method, args) -> {
                WARNINGS.add(String.valueOf(args[1]));
                return null;
            });

    @Test
    public void exceptionLinesAreJoinedIntoOneBlock() throws Exception {
        Map<String, String> conf = new HashMap<String, String>();
        conf.put("log.multiline.blocks.count", "1");
        conf.put("log.multiline.blocks.0.logs_filepaths", " /opt/cf/logs/*.log , /tmp/other.log");
        conf.put("log.multiline.blocks.0.regex_pattern", MultilineBlockConfig.JAVA_EXCEPTION_MATCHING_REGEX);
        conf.put("log.multiline.blocks.0.positive_lookahead", "false");
        final com.valbevan.fusionreactor.config.osgi.IConfiguration configuration = agentConfiguration(conf);
        final MultilineBlockConfig blockConfig = new MultilineBlockConfig() { { bindConfiguration(configuration); } };
        final MultilineBlockService blocks = new MultilineBlockService() { {
            bindMultilineBlockConfig(blockConfig);
            activate(null);
        } };
        final LogStore store = new LogStore() { { activate(null); } };

        LogAPIComponent api = new LogAPIComponent() { {
            bindLogStore(store);
            bindMultilineBlockService(blocks);
        } };
        String log = "/opt/cf/logs/exception.log";
        String[] lines = { "\"Error\",\"ajp-1\",\"boom\"", "java.lang.IllegalStateException: boom", "\tat a.B.c(B.java:1)",
                "\"Error\",\"ajp-2\",\"again\"" };
        for (String line : lines) {
            api.submitLog(log, "exception", line, Level.SEVERE, null, true, null, 1000L, null);
        }
        api.submitLog("/opt/app/other.log", "other", "\"Error\",\"x\"", Level.INFO, null, true, null, 1000L, null);

        List<FusionReactorLogEntry> stored = store.collect();
        assertEquals(2, stored.size());
        assertEquals(lines[0] + "\n" + lines[1] + "\n" + lines[2], stored.get(0).getText());
        assertEquals(log, stored.get(0).getFilepath());
        assertEquals(FrLogDataType.DEFAULT, stored.get(0).getFrDataType());
        assertEquals("\"Error\",\"x\"", stored.get(1).getText());

        // the second error line opened a new block, handed over when the file is flushed
        FusionReactorLogEntry next = new FusionReactorLogEntry(log, "exception", "", null, null, null, null, null, true, null, null);
        assertEquals(lines[3], blocks.getRolledUpLog(next).getText());

        api.submitLog("/opt/fr/log/request.log", "request", "text", Level.INFO, new IllegalStateException("bad"), false, "t1", 5L, null);
        FusionReactorLogEntry agentLog = store.collect().get(0);
        assertTrue(agentLog.getText(), agentLog.getText().startsWith("text\njava.lang.IllegalStateException: bad"));
        assertEquals(FrLogDataType.TRANSACTION, agentLog.getFrDataType());
        assertSame(Thread.currentThread(), agentLog.getSourceThread());
    }

    @Test
    public void obfuscationRulesApplyToTheirFilesOnly() {
        Map<String, String> conf = new HashMap<String, String>();
        conf.put("log.obfuscation.rules.count", "3");
        conf.put("log.obfuscation.rules.0.logs_filepaths", "/var/log/app/*.log, /tmp/x.log");
        conf.put("log.obfuscation.rules.0.regex_pattern", "\\d{4}-\\d{4}-\\d{4}-\\d{4}");
        conf.put("log.obfuscation.rules.0.replacement_text", "****");
        conf.put("log.obfuscation.rules.1.logs_filepaths", "/var/log/app/*.log");
        conf.put("log.obfuscation.rules.1.regex_pattern", "(password=)\\S+");
        conf.put("log.obfuscation.rules.1.replacement_text", "$1xxx");
        conf.put("log.obfuscation.rules.2.logs_filepaths", "/var/log/app/*.log");
        conf.put("log.obfuscation.rules.2.regex_pattern", "([unclosed");
        conf.put("log.obfuscation.rules.2.replacement_text", "-");
        final com.valbevan.fusionreactor.config.osgi.IConfiguration configuration = agentConfiguration(conf);
        final LogObfuscationConfig rules = new LogObfuscationConfig() { { bindConfiguration(configuration); } };
        LogObfuscator obfuscator = new LogObfuscator() { {
            bindObfuscationConfig(rules);
            bindLogService(LOG);
        } };

        FusionReactorLogEntry entry = new FusionReactorLogEntry("/var/log/app/pay.log", "pay",
                "card 1234-5678-9012-3456 password=hunter2", Level.INFO, "shop", "t1", null, 7L, true, FrLogDataType.DEFAULT, null);
        FusionReactorLogEntry hidden = obfuscator.obfuscate(entry);
        // replacements are literal text: "$1" is no group reference
        assertEquals("card **** $1xxx", hidden.getText());
        assertEquals("shop", hidden.getApp());
        assertEquals(Long.valueOf(7L), hidden.getTimestamp());
        assertTrue(WARNINGS.toString(), WARNINGS.get(0).contains("([unclosed"));

        FusionReactorLogEntry elsewhere = new FusionReactorLogEntry("/var/log/other/pay.log", "pay",
                "card 1234-5678-9012-3456", Level.INFO, null, null, null, 7L, true, FrLogDataType.DEFAULT, null);
        assertSame(elsewhere, obfuscator.obfuscate(elsewhere));
    }


    private static IConfiguration configuration(final Map<String, String> values) {
        return (IConfiguration) Proxy.newProxyInstance(LogShippingTest.class.getClassLoader(),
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
