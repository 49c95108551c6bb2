package com.valbevan.fusionreactor.plugin.ui.extendables;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Test support, not a test: activates a page in a component context whose bundle context offers a user manager
 * service, and asks it for pages the way PageTracker does (parameters, headers, user name, client address, URI,
 * method). Users: "observer", "manager" (instance administrator), "admin" (administrator) and "disabled" (a
 * disabled observer); any other name is unknown to the user manager.
 */
public final class PageHarness {

    /** The properties the page registered itself under. */
    public Dictionary<String, Object> registered;

    private final PageContributorImpl page;

    public PageHarness(PageContributorImpl page) {
        this.page = page;
        page.activate(proxy(ComponentContext.class, new Handler() {
            protected Object call(String name, Object[] args) {
                return "getBundleContext".equals(name) ? bundleContext() : null;
            }
        }));
    }

    /** One answer of the page. */
    public static final class Answer {
        public final String status;
        public final String mime;
        /** The body, null when the page sent none. */
        public final String body;

        Answer(IPageContributor.IResponse response) throws IOException {
            status = response.getStatus();
            mime = response.getMime();
            InputStream in = response.getInputStream();
            if (in == null) {
                body = null;
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toString("UTF-8");
        }
    }

    /**
     * @param user   the logged-in user name, "" for none
     * @param accept the Accept header, or null
     * @param params parameter names and values, alternating
     */
    public Answer get(String user, String accept, String... params) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (accept != null) {
            headers.put("accept", accept);
        }
        return new Answer(page.doCommand(parameters, headers, user, InetAddress.getLoopbackAddress(), "/fusionreactor/reactor",
                "GET"));
    }

    private BundleContext bundleContext() {
        final ServiceReference userManagerReference = proxy(ServiceReference.class, new Handler());
        final IUserManager userManager = proxy(IUserManager.class, new Handler() {
            protected Object call(String name, Object[] args) {
                return "getUser".equals(name) ? user((String) args[0]) : null;
            }
        });
        return proxy(BundleContext.class, new Handler() {
            @SuppressWarnings("unchecked")
            protected Object call(String name, Object[] args) {
                if ("getServiceReference".equals(name)) {
                    return IUserManager.class.getName().equals(args[0]) ? userManagerReference : null;
                }
                if ("getService".equals(name)) {
                    return args[0] == userManagerReference ? userManager : null;
                }
                if ("registerService".equals(name)) {
                    registered = (Dictionary<String, Object>) args[2];
                    return proxy(ServiceRegistration.class, new Handler());
                }
                if ("getBundle".equals(name)) {
                    return proxy(Bundle.class, new Handler() {
                        protected Object call(String method, Object[] a) {
                            return "getSymbolicName".equals(method) ? "test-plugin" : null;
                        }
                    });
                }
                return null;
            }
        });
    }

    private static IUser user(final String name) {
        final Role role;
        if ("observer".equals(name) || "disabled".equals(name)) {
            role = Role.Observer;
        } else if ("manager".equals(name)) {
            role = Role.InstanceAdministrator;
        } else if ("admin".equals(name)) {
            role = Role.Administrator;
        } else {
            return null;
        }
        return proxy(IUser.class, new Handler() {
            protected Object call(String method, Object[] args) {
                if ("getUserName".equals(method)) {
                    return name;
                }
                if ("getRole".equals(method)) {
                    return role;
                }
                if ("isDisabled".equals(method)) {
                    return "disabled".equals(name);
                }
                return null;
            }
        });
    }

    /**
     * A stand-in for a service interface: answers what {@link #call} gives, a zero value for primitives.
     */
    public static class Handler implements InvocationHandler {
        protected Object call(String name, Object[] args) {
            return null;
        }

        public final Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                if ("equals".equals(name)) {
                    return proxy == args[0];
                }
                return "hashCode".equals(name) ? System.identityHashCode(proxy) : "stand-in";
            }
            Object value = call(method.getName(), args == null ? new Object[0] : args);
            Class<?> type = method.getReturnType();
            if (value != null || !type.isPrimitive() || type == void.class) {
                return value;
            }
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == char.class) {
                return (char) 0;
            }
            if (type == long.class) {
                return 0L;
            }
            if (type == double.class) {
                return 0d;
            }
            if (type == float.class) {
                return 0f;
            }
            return type == int.class ? (Object) 0 : type == short.class ? (Object) (short) 0 : (Object) (byte) 0;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(PageHarness.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
