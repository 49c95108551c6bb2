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

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.plugin.observability.log.internal.config.LogConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.LogExclusionService;
import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config.LogExclusionConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.LogScraper;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config.ScrapeConfig;
import com.valbevan.fusionreactor.plugin.toolkit.http.HttpFetcherService;
import com.valbevan.fusionreactor.plugin.toolkit.thread.SchedulerService;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import logproto.Logproto;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogService;

import stubs.receivers.LokiPushReceiver;

/**
 * Log lines on their way to Loki: multi-line blocks joined as the log API stores them, the
 * obfuscation rules applied per log file, each line put in logfmt by the format of its log, and the
 * entries encoded as a Loki push request (read back with a descriptor of Loki's own push.proto).
 */
public class LogShippingTest {

    private static LokiPushReceiver loki;

    /** The shipper, scraper and roll-up read their endpoint and rates once, when their classes load. */
    @BeforeClass
    public static void startReceiver() throws Exception {
        loki = new LokiPushReceiver();
        System.setProperty("fr.observability.log.endpoint", loki.url());
        System.setProperty("fr.observability.log.ship.rate", "100");
        System.setProperty("fr.observability.log.scrape.rate", "100");
        System.setProperty("fr.observability.log.rollup.rate", "300");
    }

    @AfterClass
    public static void stopReceiver() {
        loki.close();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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

    /** Calls a bind, activate or deactivate method of a component, as Felix SCR does. */
    private static void scr(Object component, String name, Object... args) throws Exception {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && (args.length == 0 || args[0] == null || m.getParameterTypes()[0].isInstance(args[0]))) {
                    m.setAccessible(true);
                    m.invoke(component, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The agent's configuration (reactor.conf) in both the forms the components take, backed by a map. */
    private static Object reactorConf(final Map<String, String> values) {
        return Proxy.newProxyInstance(LogShippingTest.class.getClassLoader(), new Class<?>[] {
                com.valbevan.fusionreactor.config.osgi.IConfiguration.class, IConfiguration.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("setValue")) {
                        return values.put((String) args[0], (String) args[1]) == null ? null : null;
                    }
                    String value = values.get((String) args[0]);
                    Object def = args.length > 1 ? args[1] : null;
                    if (name.startsWith("getString")) {
                        return value == null ? def : value;
                    }
                    if (name.startsWith("getInt")) {
                        return value == null ? def : Integer.valueOf(value);
                    }
                    if (name.startsWith("getBoolean")) {
                        return value == null ? (def == null ? Boolean.FALSE : def) : Boolean.valueOf(value);
                    }
                    throw new UnsupportedOperationException(name);
                });
    }

    /** Config Admin keeping each record's properties in memory. */
    private static ConfigurationAdmin configAdmin() {
        final Map<String, Dictionary<String, Object>> records = new HashMap<String, Dictionary<String, Object>>();
        return (ConfigurationAdmin) Proxy.newProxyInstance(LogShippingTest.class.getClassLoader(),
                new Class<?>[] { ConfigurationAdmin.class }, (admin, getConfiguration, pid) -> Proxy.newProxyInstance(
                        LogShippingTest.class.getClassLoader(), new Class<?>[] { Configuration.class }, (proxy, method, args) -> {
                            if (method.getName().equals("update")) {
                                records.put((String) pid[0], (Dictionary<String, Object>) args[0]);
                                return null;
                            }
                            return records.get((String) pid[0]);
                        }));
    }

    private static Object answering(Class<?> type, final Map<String, Object> answers) {
        return Proxy.newProxyInstance(LogShippingTest.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> answers.get(method.getName()));
    }

    @Test
    public void savedExclusionsOutliveARestart() throws Exception {
        Map<String, String> conf = new HashMap<String, String>();
        conf.put("log.exclusion.targets", "/opt/app/excluded/*.log");
        LogExclusionConfig exclusionConfig = new LogExclusionConfig();
        scr(exclusionConfig, "bindConfiguration", reactorConf(conf));
        scr(exclusionConfig, "bindLogService", LOG);
        scr(exclusionConfig, "activate", (Object) null);
        assertEquals("/opt/app/excluded/*.log", exclusionConfig.getJoinedTargets());
    }

    @Test
    public void scrapedLinesAreShippedToLoki() throws Exception {
        File dir = folder.newFolder("logs");
        String glob = dir.getAbsolutePath() + File.separator + "*.log";
        File app = new File(dir, "app.log");
        Files.write(app.toPath(), ("2024-01-01 10:00:00 INFO start password=hunter2\n"
                + "2024-01-01 10:00:01 ERROR failed\njava.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)\n"
                + "2024-01-01 10:00:02 INFO done\n").getBytes(StandardCharsets.UTF_8));
        File skipped = new File(dir, "skipped.log");
        Files.write(skipped.toPath(), "2024-01-01 10:00:00 INFO skipped file\n".getBytes(StandardCharsets.UTF_8));

        Map<String, String> conf = new HashMap<String, String>();
        conf.put("name", "tomcat1");
        conf.put("hostname", "web01");
        conf.put("log.scrape.targets", glob);
        conf.put("log.multiline.blocks.count", "1");
        conf.put("log.multiline.blocks.0.logs_filepaths", glob);
        conf.put("log.multiline.blocks.0.regex_pattern", "\\d{4}-\\d{2}-\\d{2} .*");
        conf.put("log.multiline.blocks.0.positive_lookahead", "false");
        conf.put("log.obfuscation.rules.count", "1");
        conf.put("log.obfuscation.rules.0.logs_filepaths", glob);
        conf.put("log.obfuscation.rules.0.regex_pattern", "password=\\S+");
        conf.put("log.obfuscation.rules.0.replacement_text", "password=****");
        Object reactorConf = reactorConf(conf);
        ConfigurationAdmin configAdmin = configAdmin();
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("getSessionId", "session-1");

        SchedulerService scheduler = new SchedulerService();
        HttpFetcherService http = new HttpFetcherService();
        LogExclusionConfig exclusionConfig = new LogExclusionConfig();
        LogExclusionService exclusions = new LogExclusionService();
        LogGroupConfig groups = new LogGroupConfig();
        MultilineBlockConfig blockConfig = new MultilineBlockConfig();
        MultilineBlockService blocks = new MultilineBlockService();
        LogObfuscationConfig obfuscationConfig = new LogObfuscationConfig();
        LogObfuscator obfuscator = new LogObfuscator();
        LogConfig logConfig = new LogConfig();
        LogStore store = new LogStore();
        LogAPIComponent api = new LogAPIComponent();
        ScrapeConfig scrapeConfig = new ScrapeConfig();
        LogScraper scraper = new LogScraper();
        LogShipper shipper = new LogShipper();
        Object[][] wiring = {
                { scheduler, "activate", null },
                { http, "bindConfiguration", reactorConf }, { http, "activate", null },
                { exclusionConfig, "bindConfiguration", reactorConf }, { exclusionConfig, "bindLogService", LOG },
                { exclusionConfig, "activate", null },
                { exclusions, "bindLogExclusionConfig", exclusionConfig }, { exclusions, "bindLogService", LOG },
                { groups, "bindConfiguration", reactorConf }, { groups, "bindLogService", LOG },
                { blockConfig, "bindConfiguration", reactorConf },
                { blocks, "bindMultilineBlockConfig", blockConfig }, { blocks, "bindLogService", LOG }, { blocks, "activate", null },
                { obfuscationConfig, "bindConfiguration", reactorConf }, { obfuscationConfig, "activate", null },
                { obfuscator, "bindObfuscationConfig", obfuscationConfig }, { obfuscator, "bindLogService", LOG },
                { logConfig, "bindConfigurationAdmin", configAdmin }, { logConfig, "activate", null },
                { store, "activate", null },
                { api, "bindLogStore", store }, { api, "bindMultilineBlockService", blocks }, { api, "bindExclusionConfig", exclusionConfig },
                { api, "bindLogGroupConfig", groups }, { api, "bindScheduler", scheduler }, { api, "bindLogService", LOG },
                { api, "activate", null },
                { scrapeConfig, "bindConfiguration", reactorConf }, { scrapeConfig, "bindConfigurationAdmin", configAdmin },
                { scrapeConfig, "bindLogService", LOG }, { scrapeConfig, "activate", null },
                { shipper, "bindHttpService", http }, { shipper, "bindConfiguration", reactorConf }, { shipper, "bindLoggingConfig", logConfig },
                { shipper, "bindLogObfuscator", obfuscator }, { shipper, "bindSessionProvider", answering(ISessionProvider.class, session) },
                { shipper, "bindLicense", answering(ILicense.class, new HashMap<String, Object>()) }, { shipper, "bindLogStore", store },
                { shipper, "bindLogService", LOG }, { shipper, "bindScheduler", scheduler }, { shipper, "bindLogExclusionService", exclusions },
                { shipper, "bindLogGroupConfig", groups }, { shipper, "activate", null },
        };
        for (Object[] call : wiring) {
            scr(call[0], (String) call[1], call[2]);
        }
        // the exclusions as the log configuration page saves them
        exclusionConfig.setTargets(skipped.getAbsolutePath() + ", /opt/app/excluded/*.log");
        // agent logs: one from an excluded file, one below the minimum send level (INFO)
        api.submitLog("/opt/app/excluded/a.log", "a.log", "excluded agent line", Level.SEVERE, null, false, null, 1L, null);
        api.submitLog("/opt/fr/log/support.log", "support", "fine agent line", Level.FINE, null, false, null, 1L, null);
        scr(scraper, "bindScrapeConfig", scrapeConfig);
        scr(scraper, "bindLogAPI", api);
        scr(scraper, "bindScheduler", scheduler);
        scr(scraper, "bindLogService", LOG);
        scr(scraper, "activate", (Object) null);
        try {
            List<String> lines = new ArrayList<String>();
            long deadline = System.currentTimeMillis() + 20000;
            while (lines.size() < 3 && System.currentTimeMillis() < deadline) {
                loki.awaitRequests(loki.pushes().size() + 1, 500);
                lines.clear();
                for (LokiPushReceiver.Stream stream : loki.streams()) {
                    assertEquals(stream.toString(), app.getAbsolutePath(), stream.labels().get("filepath"));
                    assertEquals("app.log", stream.labels().get("filename"));
                    assertEquals("web01", stream.labels().get("instance"));
                    assertEquals("default", stream.labels().get("fr_datatype"));
                    lines.add(stream.entries().get(0).line());
                }
            }
            assertEquals(Arrays.asList("2024-01-01 10:00:00 INFO start password=****",
                    "2024-01-01 10:00:01 ERROR failed\njava.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)",
                    "2024-01-01 10:00:02 INFO done"), lines);
            assertTrue(loki.pushes().get(0).header("Authorization").startsWith("Basic "));
            assertEquals(Long.valueOf(app.length()), Long.valueOf(scrapeConfig.getOffset(app.getAbsolutePath())));
        } finally {
            for (Object component : new Object[] { scraper, shipper, api, http, scheduler }) {
                scr(component, "deactivate", (Object) null);
            }
        }
    }
}
