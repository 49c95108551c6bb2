package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXService;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.BeanTools;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.holders.BeanTracker;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.management.ImmutableDescriptor;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * The bean viewer's pages, answering as the page tracker calls them once the licence check has let the
 * request through: a bean registered here is listed and read by the MBean page and updated by the update
 * page, which refuses a user below instance administrator.
 */
public class BeanPagesTest {

    /** A bean the test registers. */
    public interface CounterMBean {
        int getCount();

        void setCount(int count);

        String getLabel();
    }

    public static class Counter implements CounterMBean {
        volatile int count = 7;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getLabel() {
            return "orders <in>";
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(BeanPagesTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /** The framework's side: the bundle, the user manager (users admin and observer) and the service registry. */
    private static ComponentContext context() {
        final IUserManager users = proxy(IUserManager.class, (p, m, a) -> {
            if (!m.getName().equals("getUser")) return null;
            final Role role = "admin".equals(a[0]) ? Role.Administrator : Role.Observer;
            return proxy(IUser.class, (u, um, ua) -> um.getName().equals("getRole") ? role
                    : um.getName().equals("isDisabled") ? Boolean.FALSE : null);
        });
        final Bundle bundle = proxy(Bundle.class, (p, m, a) -> m.getName().equals("getSymbolicName") ? "fr-beanviewer-plugin" : null);
        final ServiceReference reference = proxy(ServiceReference.class, (p, m, a) -> null);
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

    private static String answer(IPageContributor page, String user, Map<String, String> parameters) throws Exception {
        InputStream body = page.doCommand(parameters, new HashMap<String, String>(), user, null, "/fusionreactor/" , "GET")
                .getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = body.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void registeredBeanIsListedReadAndUpdated() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("beanviewer.test:type=Counter");
        Counter counter = new Counter();
        server.registerMBean(counter, name);
        try {
            final JMXService jmx = new JMXService();
            final IBeanLogger beanLogger = proxy(IBeanLogger.class, (p, m, a) -> null);
            final ComponentContext component = context();

            // bound and activated as the component runtime does
            BeanViewPage view = new BeanViewPage() {
                {
                    bindIjmxService(jmx);
                    bindLogger(beanLogger);
                    bindSavedBeans(new BeanTracker());
                    bindBeanTools(new BeanTools() {
                        {
                            bindIjmxService(jmx);
                            bindLogger(beanLogger);
                        }
                    });
                    activate(component);
                }
            };
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("element", name.getCanonicalName());
            String page = answer(view, "admin", parameters);
            // listed in the bean tree under its domain, and read: its attributes, values and types
            assertTrue(page, page.contains("beanviewer.test"));
            assertTrue(page, page.contains("\"Count\""));
            assertTrue(page, page.contains("value=\\\"7\\\""));
            assertTrue(page, page.contains("orders &lt;in&gt;"));
            assertTrue(page, page.contains("jmxupdate"));

            BeanUpdatePage update = new BeanUpdatePage() {
                {
                    bindIjmxService(jmx);
                    bindLogger(beanLogger);
                    activate(component);
                }
            };
            parameters = new HashMap<String, String>();
            parameters.put("name", name.getCanonicalName());
            parameters.put("attribute", "Count");
            parameters.put("type", "int");
            parameters.put("val", "42");
            String refused = answer(update, "observer", parameters);
            assertTrue(refused, refused.contains("Insufficient user permissions"));
            assertEquals(7, counter.count);

            String updated = answer(update, "admin", parameters);
            assertTrue(updated, updated.contains("Count has been updated!"));
            assertEquals(42, counter.count);
            assertEquals(42, server.getAttribute(name, "Count"));

            parameters.put("val", "forty-three");
            String bad = answer(update, "admin", parameters);
            assertTrue(bad, bad.contains("Bean attribute not updated"));
            assertEquals(42, counter.count);
        } finally {
            server.unregisterMBean(name);
        }
    }

    @Test
    public void beanWhoseDescriptorHasAnEmptyFieldShowsItsMetadata() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("beanviewer.test:type=Described");
        server.registerMBean(new StandardMBean(new Counter(), CounterMBean.class) {
            public MBeanInfo getMBeanInfo() {
                MBeanInfo info = super.getMBeanInfo();
                return new MBeanInfo(info.getClassName(), "counter", info.getAttributes(), info.getConstructors(),
                        info.getOperations(), info.getNotifications(),
                        new ImmutableDescriptor(new String[] {"owner"}, new Object[] {null}));
            }
        }, name);
        try {
            final JMXService jmx = new JMXService();
            final IBeanLogger beanLogger = proxy(IBeanLogger.class, (p, m, a) -> null);
            final ComponentContext component = context();
            BeanViewPage view = new BeanViewPage() {
                {
                    bindIjmxService(jmx);
                    bindLogger(beanLogger);
                    bindSavedBeans(new BeanTracker());
                    bindBeanTools(new BeanTools() {
                        {
                            bindIjmxService(jmx);
                            bindLogger(beanLogger);
                        }
                    });
                    activate(component);
                }
            };
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("element", name.getCanonicalName());
            String page = answer(view, "admin", parameters);
            assertTrue(page, page.contains("Info Descriptor:"));
            assertTrue(page, page.contains("\"owner\""));
        } finally {
            server.unregisterMBean(name);
        }
    }
}
