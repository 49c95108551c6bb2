package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import com.valbevan.fusionreactor.gcs.signal.api.IDatapackExtension;
import com.valbevan.fusionreactor.gcs.signal.api.IDatapackExtension.EExtensionType;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DatapackMessage;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Tracks the datapack extension services and merges their data into each datapack: Global values
 * into the globals, GlobalMetrics into the global metric list, ApplicationMetrics into the metrics
 * of the named application (an application not yet in the pack is added), Generic values into the
 * extensions. An extension that fails, or returns data of the wrong shape, is skipped for that
 * pack.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class DatapackExtensionHandler implements IDatapackExtensionHandler {

    private static final String LOG_PREFIX = "DatapackExtensionHandler";

    @Reference(name = "extensions",
               referenceInterface = IDatapackExtension.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
               policy = ReferencePolicy.DYNAMIC,
               bind = "bindExtension",
               unbind = "unbindExtension")
    private final List<IDatapackExtension> extensions = new CopyOnWriteArrayList<IDatapackExtension>();

    private volatile LogService log;

    protected void activate(ComponentContext context) {
        log = LogTools.getLog(context.getBundleContext(), LOG_PREFIX);
    }

    @Override
    public void pollExtensions(List<Map<String, Object>> appList, Map<String, Object> globals, Map<String, Object> genericExtensions) {
        for (IDatapackExtension extension : extensions) {
            try {
                Map<EExtensionType, ?> data = extension.extend();
                if (data == null) {
                    continue;
                }
                for (Map.Entry<EExtensionType, ?> entry : data.entrySet()) {
                    merge(entry.getKey(), entry.getValue(), appList, globals, genericExtensions);
                }
            } catch (RuntimeException e) {
                LogService l = log;
                if (l != null) {
                    l.log(LogService.LOG_WARNING, "Datapack extension " + extension.getClass().getName() + " failed; its data is left out.", e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void merge(EExtensionType type, Object value, List<Map<String, Object>> appList, Map<String, Object> globals,
                       Map<String, Object> genericExtensions) {
        if (value == null || type == null) {
            return;
        }
        switch (type) {
            case Global:
                globals.putAll((Map<String, Object>) value);
                break;
            case GlobalMetrics:
                metricList(globals, DatapackMessage.KEY_GLOBAL_METRICS).addAll((List<Object>) value);
                break;
            case ApplicationMetrics:
                for (Map.Entry<String, Object> appEntry : ((Map<String, Object>) value).entrySet()) {
                    metricList(findApp(appList, appEntry.getKey()), "app_metrics").addAll((List<Object>) appEntry.getValue());
                }
                break;
            case Generic:
                genericExtensions.putAll((Map<String, Object>) value);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> metricList(Map<String, Object> map, String key) {
        Object list = map.get(key);
        if (!(list instanceof List)) {
            list = new ArrayList<Object>();
            map.put(key, list);
        }
        return (List<Object>) list;
    }

    /**
     * Finds the application by name, adding an empty one when the pack has none of that name.
     */
    private static Map<String, Object> findApp(List<Map<String, Object>> appList, String name) {
        for (Map<String, Object> app : appList) {
            if (name.equals(app.get("name"))) {
                return app;
            }
        }
        Map<String, Object> app = new LinkedHashMap<String, Object>();
        app.put("name", name);
        app.put("app_metrics", new ArrayList<Object>());
        app.put("app_flv_stats", new ArrayList<Object>());
        app.put("txn_metrics", new ArrayList<Object>());
        app.put("itt", new ArrayList<Object>());
        appList.add(app);
        return app;
    }

    protected void bindExtension(IDatapackExtension extension) {
        extensions.add(extension);
    }

    protected void unbindExtension(IDatapackExtension extension) {
        extensions.remove(extension);
    }
}
