package com.valbevan.fusionreactor.plugin.observability.log.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.FrLogDataType;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.MultilineBlockService;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config.MultilineBlockConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.LogObfuscator;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config.LogObfuscationConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.store.LogStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Test;
import org.osgi.service.log.LogService;

/**
 * Log lines on their way to the shipper: multi-line blocks joined as the log API stores them, and
 * the obfuscation rules applied per log file.
 */
public class LogAPIComponentTest {

    /** The agent configuration holding the given properties. */
    private static IConfiguration configuration(final Map<String, String> values) {
        return (IConfiguration) Proxy.newProxyInstance(LogAPIComponentTest.class.getClassLoader(),
                new Class<?>[] { IConfiguration.class }, (proxy, method, args) -> {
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

    private static final LogService LOG = (LogService) Proxy.newProxyInstance(LogAPIComponentTest.class.getClassLoader(),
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
        final IConfiguration configuration = configuration(conf);
        final MultilineBlockConfig blockConfig = new MultilineBlockConfig() { { bindConfiguration(configuration); } };
        MultilineBlockService blocks = new MultilineBlockService() { {
            bindMultilineBlockConfig(blockConfig);
            activate(null);
        } };
        LogStore store = new LogStore() { { activate(null); } };

        LogAPIComponent api = new LogAPIComponent();
        api.bindLogStore(store);
        api.bindMultilineBlockService(blocks);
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
        final IConfiguration configuration = configuration(conf);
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
}
