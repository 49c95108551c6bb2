package com.valbevan.fusionreactor.logging.osgi.impl;

import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The core's {@link ILogLookupService}: the logs in the instance's log folder (the configured "logpath").
 * A log is known by its name, the key the log service takes ({@code IFusionLoggerService.getLogTail},
 * {@code deleteLog}...): the file name without the ending {@link LogHandler} gives it, ".log" with the
 * centralized log engine and "-0.log" (the current file) with the traditional per-log rotation.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogLookupService.class)
public class LogLookupService implements ILogLookupService {

    /**
     * The titles of the core's own logs, as its log pages show them.
     */
    private static final Map<String, String> TITLES = new HashMap<String, String>();

    static {
        TITLES.put("reactor", "Reactor Log");
        TITLES.put("resource", "Resource Log");
        TITLES.put("jdbc", "JDBC Log");
        TITLES.put("request", "Request Log");
        TITLES.put("crashprotection", "Crash Protection Log");
        TITLES.put("memorysummary", "Memory Heap/Non Heap Log");
        TITLES.put("cputhread", "CPU Thread Log");
        TITLES.put("notification", "Notification Log");
        TITLES.put("osgi", "OSGi Log");
    }

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.STATIC)
    private IConfiguration configuration;

    public boolean contains(String fileName) {
        return fileName != null && list().contains(fileName);
    }

    public Collection<String> list() {
        List<String> names = new ArrayList<String>();
        String suffix = LogHandler.useNewLoggers() ? ".log" : "-0.log";
        for (File file : logFiles()) {
            String name = file.getName();
            if (name.endsWith(suffix) && name.length() > suffix.length()) {
                names.add(name.substring(0, name.length() - suffix.length()));
            }
        }
        return names;
    }

    public Collection<String> sortedList() {
        List<String> names = new ArrayList<String>(list());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * @return the title of one of the core's logs, else the name in words ("thread-state" gives
     *         "Thread State Log")
     */
    public String getNiceName(String key) {
        String title = TITLES.get(key);
        if (title != null) {
            return title;
        }
        StringBuilder nice = new StringBuilder();
        for (String word : key.split("[-_ ]+")) {
            if (word.length() > 0) {
                nice.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
            }
        }
        return nice.append("Log").toString();
    }

    public String getDefaultFrLogsFolder() {
        return logFolder().getAbsolutePath();
    }

    /**
     * @return the absolute paths of the log files in the log folder, every generation of each log
     */
    public List<String> listFullFilepathNames() {
        List<String> paths = new ArrayList<String>();
        for (File file : logFiles()) {
            paths.add(file.getAbsolutePath());
        }
        Collections.sort(paths);
        return paths;
    }

    private File logFolder() {
        return new File(configuration.getStringValue("logpath", "."));
    }

    /**
     * @return the files named *.log in the log folder; empty when there is none
     */
    private List<File> logFiles() {
        List<File> files = new ArrayList<File>();
        File[] all = logFolder().listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && file.getName().endsWith(".log")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
