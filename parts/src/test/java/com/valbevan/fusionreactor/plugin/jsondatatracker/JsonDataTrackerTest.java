package com.valbevan.fusionreactor.plugin.jsondatatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.impl.JsonSerializer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.service.log.LogService;

/**
 * JSON bodies handed to the tracker by the agent's interposers (JsonDataTrackerUtils) are recorded,
 * gzipped and cut to the configured limit, in a JSON data context of their request's transaction.
 */
public class JsonDataTrackerTest {

    private static String text(IJsonSerializer serializer, Object stored) throws Exception {
        return new String(serializer.decompress((byte[]) stored, IJsonSerializer.ECompression.GZIP), StandardCharsets.UTF_8);
    }

    /**
     * The management API (java.management.fusionreactor, java.mixins.fusionreactor) only loads from the boot
     * class path, where the agent puts it; so the tracking runs in a JVM that has it there, as a monitored JVM does.
     */
    @Test
    public void trackedJsonIsRecordedAgainstItsRequest() throws Exception {
        File boot = Files.createTempDirectory("fr-boot").toFile();
        try {
            URL management = getClass().getClassLoader().getResource("java/management/fusionreactor/Management.class");
            File classes = new File(management.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
            copy(new File(classes, "java"), new File(boot, "java"));
            Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Xbootclasspath/a:" + boot.getPath(), "-cp", System.getProperty("java.class.path"), getClass().getName())
                    .redirectErrorStream(true).redirectOutput(new File(boot, "output.txt")).start();
            if (!child.waitFor(60, TimeUnit.SECONDS)) {
                child.destroyForcibly().waitFor();
            }
            String output = new String(Files.readAllBytes(new File(boot, "output.txt").toPath()), StandardCharsets.UTF_8);
            assertEquals(output, 0, child.exitValue());
        } finally {
            delete(boot);
        }
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File file : from.listFiles()) {
                copy(file, new File(to, file.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }

    public static void main(String[] args) throws Exception {
        track();
        System.exit(0);
    }

    private static void track() throws Exception {
        final Map<String, Object> config = new HashMap<String, Object>();
        config.put("getBooleanValue:request.jsondata.enabled", Boolean.TRUE);
        config.put("getBooleanValue:request.jsondata.smileenabled", Boolean.TRUE);
        config.put("getIntValue:request.jsondata.limit", 40);
        config.put("getIntValue:request.jsondata.smilelimit", 2048);
        IConfiguration configuration = (IConfiguration) Proxy.newProxyInstance(JsonDataTrackerTest.class.getClassLoader(),
                new Class<?>[] { IConfiguration.class }, (proxy, method, args) -> config.get(method.getName() + ":" + args[0]));
        LogService log = (LogService) Proxy.newProxyInstance(JsonDataTrackerTest.class.getClassLoader(),
                new Class<?>[] { LogService.class }, (proxy, method, args) -> null);
        JsonSerializer serializer = new JsonSerializer();

        JsonDataTrackerComponent component = new JsonDataTrackerComponent();
        component.bindConfiguration(configuration);
        component.bindJsonSerializer(serializer);
        component.bindLogService(log);
        component.activate(null);
        try {
            BaseTransaction request = new BaseTransaction("WebRequest", true, true);
            BaseTransaction other = new BaseTransaction("WebRequest", true, true);
            JsonDataTrackerUtils.trackJsonInput("{\"order\":17}".getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=UTF-8", request);
            JsonDataTrackerUtils.trackJsonOutput(Collections.singletonMap("items", "a long list that goes past the limit"),
                    "application/json", request);
            // only the first body of a kind is kept; other types and empty bodies are not tracked
            JsonDataTrackerUtils.trackJsonInput("{\"order\":18}".getBytes(StandardCharsets.UTF_8), "application/json", request);
            JsonDataTrackerUtils.trackJsonInput("<order/>".getBytes(StandardCharsets.UTF_8), "text/xml", other);
            JsonDataTrackerUtils.trackJsonInput(new byte[0], "application/json", other);

            JsonDataContext context = (JsonDataContext) request.getContext(JsonDataContext.JSON_DATA_CONTEXT);
            Map<Object, Object> payload = context.getPayload();
            assertEquals("{\"order\":17}", text(serializer, payload.get("input_data")));
            assertEquals("application/json; charset=UTF-8", payload.get("input_type"));
            assertEquals("{\"items\":\"a long list that goes past the...", text(serializer, payload.get("output_data")));
            assertEquals("application/json", payload.get("output_type"));
            assertSame(IJsonSerializer.ECompression.GZIP, payload.get("compress"));
            assertNull(other.getContext(JsonDataContext.JSON_DATA_CONTEXT));

            // a gzipped body is inflated before it is kept
            BaseTransaction gzipped = new BaseTransaction("WebRequest", true, true);
            JsonDataTrackerUtils.trackJsonInput(serializer.compress("  {\"a\":1}  ".getBytes(StandardCharsets.UTF_8),
                    IJsonSerializer.ECompression.GZIP), "application/json", gzipped);
            assertEquals("{\"a\":1}", text(serializer, ((JsonDataContext) gzipped.getContext(JsonDataContext.JSON_DATA_CONTEXT))
                    .getPayload().get("input_data")));
        } finally {
            component.deactivate(null);
        }
        assertNull(Management.getJsonDataTracker());
    }
}
