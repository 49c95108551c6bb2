package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.impl.aws.AWS4RequestBuilder;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.CloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.ui.CloudWatchPage;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.toolkit.http.HttpFetcherService;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;

import stubs.cloudwatch.CloudWatchReceiver;

/**
 * Metric series chosen on the plugin's page are put to CloudWatch as signed PutMetricData requests. The plugin
 * builds its endpoint from the region alone (https://monitoring.REGION.amazonaws.com/), so the replacement
 * endpoint is reached through the program's own HTTP proxy setting, which the plugin honours: a CONNECT proxy
 * on loopback tunnelling to an HTTPS receiver whose certificate the test JVM trusts. The receiver checks each
 * request's AWS4 signature with the secret it was given and keeps what it decodes.
 */
public class CloudWatchExportTest {

    private static final String HOST = "monitoring.us-east-1.amazonaws.com";
    private static final String PREFIX = "/test/cloudwatchexport/";

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(CloudWatchExportTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static Object answer(Map<String, Object> answers, Method method, Object[] args) {
        return answers.get(method.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
    }

    /** The framework's side for the page: the user manager (an administrator) and the service registry. */
    private static ComponentContext pageContext() {
        final IUser admin = proxy(IUser.class, (p, m, a) -> m.getName().equals("getRole") ? Role.Administrator
                : m.getName().equals("isDisabled") ? Boolean.FALSE : null);
        final IUserManager users = proxy(IUserManager.class, (p, m, a) -> m.getName().equals("getUser") ? admin : null);
        final ServiceReference reference = proxy(ServiceReference.class, (p, m, a) -> null);
        final Bundle bundle = proxy(Bundle.class, (p, m, a) -> m.getName().equals("getSymbolicName") ? "fusionreactor-cloudwatch-plugin" : null);
        final BundleContext bundleContext = proxy(BundleContext.class, (p, m, a) -> {
            switch (m.getName()) {
            case "getBundle": return bundle;
            case "getServiceReference": return IUserManager.class.getName().equals(a[0]) ? reference : null;
            case "getService": return users;
            case "ungetService": return Boolean.TRUE;
            default: return null;
            }
        });
        return proxy(ComponentContext.class, (p, m, a) -> m.getName().equals("getBundleContext") ? bundleContext : null);
    }

    private static NumericSeries series(String id, String name, String unit, long minute, double... values) {
        NumericSeries series = new NumericSeries(PREFIX + id, name, name, name, unit);
        series.enableNumericAggregators();
        for (int i = 0; i < values.length; i++) {
            series.post(new NumericMetric(values[i], minute + 1000 * (i + 1)));
        }
        return series;
    }

    @Test
    public void chosenSeriesArePutToTheEndpointSignedAndAWrongSecretIsRefused() throws Exception {
        File folder = Files.createTempDirectory("cloudwatch").toFile();
        Map<String, String> secrets = Collections.singletonMap("AKIDTEST", "secret/KEY+example");
        Properties trust = (Properties) System.getProperties().clone();
        final List<INotification> notified = new ArrayList<INotification>();
        try (CloudWatchReceiver receiver = new CloudWatchReceiver(HOST, secrets, folder)) {
            // the JVM trusts the receiver's certificate, as a host would trust its own CA
            System.setProperty("javax.net.ssl.trustStore", receiver.getKeyStore().getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", CloudWatchReceiver.STORE_PASSWORD);

            // the program's settings: its HTTP proxy, and the plugin's own AWS settings
            final Map<String, Object> program = new HashMap<String, Object>();
            program.put("getStringValue:fr.http.proxyHost", "127.0.0.1");
            program.put("getStringValue:fr.http.proxyPort", String.valueOf(receiver.getProxyPort()));
            program.put("getStringValue:name", "cw-instance");
            program.put("getBooleanValueOrDefault:fr.http.proxy.enabled", Boolean.TRUE);
            final com.valbevan.fusionreactor.config.osgi.IConfiguration reactorConfig = proxy(
                    com.valbevan.fusionreactor.config.osgi.IConfiguration.class, (p, m, a) -> answer(program, m, a));
            final com.valbevan.fusionreactor.osgi.configuration.IConfiguration osgiConfig = proxy(
                    com.valbevan.fusionreactor.osgi.configuration.IConfiguration.class, (p, m, a) -> answer(program, m, a));
            final Hashtable<String, Object> settings = new Hashtable<String, Object>();
            settings.put("cloudwatch_aws_access_key", "AKIDTEST");
            settings.put("cloudwatch_aws_secret_key", "secret/KEY+example");
            settings.put("cloudwatch_aws_region", "us-east-1");
            settings.put("cloudwatch_aws_namespace", "Test/Orders");
            settings.put("cloudwatch_aws_dimensions", "instancename={instancename}");
            settings.put("cloudwatch_enabled", "true");
            settings.put("cloudwatch_stale_data", "false");
            final Configuration stored = proxy(Configuration.class, (p, m, a) -> m.getName().equals("getProperties") ? settings : null);
            final ConfigurationAdmin cmAdmin = proxy(ConfigurationAdmin.class, (p, m, a) -> stored);
            final EventAdmin events = proxy(EventAdmin.class, (p, m, a) -> null);
            final ICloudWatchLogger cwLogger = proxy(ICloudWatchLogger.class, (p, m, a) -> null);
            final INotificationManager manager = proxy(INotificationManager.class, (p, m, a) -> null);
            final INotificationService notifications = proxy(INotificationService.class, (p, m, a) -> {
                if (m.getName().equals("registerNotification")) notified.add((INotification) a[0]);
                return m.getName().equals("getManagerInstance") ? manager : null;
            });
            final IMetroService metro = proxy(IMetroService.class, (p, m, a) -> Metro.instance());

            // the components, bound and activated as the component runtime does
            final HttpFetcherService fetcher = new HttpFetcherService() {
                {
                    bindConfiguration(reactorConfig);
                    activate(null);
                }
            };
            new AWS4RequestBuilder() {
                {
                    bindLogger(cwLogger);
                    bindConfiguration(osgiConfig);
                    bindHttpFetcherService((IHttpFetcherService) fetcher);
                    activate(null);
                }
            };
            final CloudWatchConfiguration cwConfiguration = new CloudWatchConfiguration() {
                {
                    bindConfigurationAdmin(cmAdmin);
                    bindEventAdmin(events);
                    bindLogger(cwLogger);
                    activate(null);
                }
            };
            CloudWatchService service = new CloudWatchService();
            service.bindMetroService(metro);
            service.bindConfiguration(cwConfiguration);
            service.bindLogger(cwLogger);
            service.bindReactorConfig(reactorConfig);
            service.bindNotificationService(notifications);
            service.activate(null);
            final CloudWatchService cloudWatch = service;
            final ComponentContext pageContext = pageContext();
            CloudWatchPage page = new CloudWatchPage() {
                {
                    bindCloudWatchService(cloudWatch);
                    bindConfiguration(cwConfiguration);
                    activate(pageContext);
                }
            };
            try {
                long minute = (System.currentTimeMillis() / 60000L - 2) * 60000L;
                NumericSeries orders = series("orders", "Orders", "requests/sec", minute, 10, 30);
                NumericSeries heap = series("heap", "Heap Used", "MB", minute, 512);
                series("other", "Not Chosen", "ms", minute, 5);

                // chosen on the plugin's page, with a custom dimension
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("pushSelected", "true");
                parameters.put("filtered[]", orders.getId() + "," + heap.getId());
                parameters.put("seriesPrefix", "app=orders,instance={instancename}");
                page.doCommand(parameters, new HashMap<String, String>(), "admin", null, "/fusionreactor/", "POST");
                assertEquals(2, service.getCloudWatchSeries().size());

                // what the sender thread does each minute
                Method post = CloudWatchClient.class.getDeclaredMethod("postToAWS");
                post.setAccessible(true);
                assertTrue((Boolean) post.invoke(service.cloudWatchClient));

                assertTrue(receiver.getTunnels().toString(), receiver.getTunnels().contains(HOST + ":443"));
                assertTrue(receiver.getRefused().toString(), receiver.getRefused().isEmpty());
                Map<String, CloudWatchReceiver.Datum> received = new LinkedHashMap<String, CloudWatchReceiver.Datum>();
                for (CloudWatchReceiver.Datum datum : receiver.getData()) {
                    received.put(datum.metricName, datum);
                }
                assertEquals(received.toString(), 2, received.size());
                CloudWatchReceiver.Datum sentOrders = received.get("Orders");
                assertEquals("Test/Orders", sentOrders.namespace);
                assertEquals(20.0, sentOrders.value, 0);
                assertEquals("Count/Second", sentOrders.unit);
                Map<String, String> dimensions = new LinkedHashMap<String, String>();
                dimensions.put("Series ID", orders.getId());
                dimensions.put("Series Name", "Orders");
                dimensions.put("app", "orders");
                dimensions.put("instance", "cw-instance");
                assertEquals(dimensions, sentOrders.dimensions);
                CloudWatchReceiver.Datum sentHeap = received.get("Heap Used");
                assertEquals(512.0, sentHeap.value, 0);
                assertEquals("Megabytes", sentHeap.unit);
                assertEquals(heap.getId(), sentHeap.dimensions.get("Series ID"));

                // a wrong secret in the plugin's settings: every attempt is refused, and the failure notified
                int before = receiver.getData().size();
                cwConfiguration.updateValue("cloudwatch_aws_secret_key", "not-the-secret");
                service.updateConfiguration();
                assertFalse((Boolean) post.invoke(service.cloudWatchClient));
                assertTrue(receiver.getRefused().toString(), receiver.getRefused().size() >= 4);
                assertTrue(receiver.getRefused().get(0).contains("does not match"));
                assertEquals(before, receiver.getData().size());
                assertEquals(1, notified.size());
                assertEquals("AWS CloudWatch Failed", notified.get(0).getTitle());
            } finally {
                service.deactivate(null);
                Metro.instance().deleteSeries(Pattern.compile(Pattern.quote(PREFIX) + ".*"));
            }
        } finally {
            System.setProperties(trust);
            for (File file : folder.listFiles()) {
                file.delete();
            }
            folder.delete();
        }
    }
}
