package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.filter.CPTrackingFlags;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletRequestProxy;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Test support, not under test: what the framework and the servlet container hand the core when
 * it runs outside them.
 */
public final class CoreTestSupport {

    private CoreTestSupport() {
    }

    /**
     * Binds a log service to the core filter, as the component runtime does (null unbinds).
     */
    public static void bindFilterLog(final IFusionLoggerService log) {
        new FusionReactorCoreFilter() {
            {
                if (log == null) {
                    unbindLogService(null);
                } else {
                    bindLogService(log);
                }
            }
        };
    }

    /**
     * A bundle context for the core's classes outside a framework (the framework jar cannot start
     * beside the older OSGi compendium on the test class path). Services registered through it land
     * in the given map under each class name; a lookup finds what the map holds, so a missing service
     * (the licence service, for one) is simply not there.
     */
    public static BundleContext bundleContext(final Map<String, Object> registry) {
        return (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("registerService")) {
                    final Object service = args[1];
                    String[] classes = args[0] instanceof String[] ? (String[]) args[0]
                            : new String[] { args[0] instanceof Class ? ((Class<?>) args[0]).getName() : String.valueOf(args[0]) };
                    for (String clazz : classes) {
                        registry.put(clazz, service);
                    }
                    return proxy(ServiceRegistration.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            if (m.getName().equals("unregister")) {
                                registry.values().remove(service);
                            }
                            return null;
                        }
                    });
                }
                if (name.equals("getServiceReference")) {
                    final String clazz = args[0] instanceof Class ? ((Class<?>) args[0]).getName() : (String) args[0];
                    if (!registry.containsKey(clazz)) {
                        return null;
                    }
                    return proxy(ServiceReference.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            // the reference names its service class, which getService looks up
                            return m.getName().equals("toString") ? clazz : null;
                        }
                    });
                }
                if (name.equals("getService")) {
                    return registry.get(String.valueOf(args[0]));
                }
                if (name.equals("ungetService")) {
                    return Boolean.TRUE;
                }
                if (name.equals("toString")) {
                    return "CoreTestSupport" + registry.keySet();
                }
                return null;
            }
        });
    }

    /**
     * A request of an application, running on its own thread and tracked by the core with the same
     * classes and in the same order as the core filter tracks a request.
     */
    public static final class RunningRequest {
        public final Thread thread;
        public final FusionRequest request;
        /** What ended the application's work: the soft kill error, ThreadDeath, ... */
        public final AtomicReference<Throwable> ended;

        RunningRequest(Thread thread, FusionRequest request, AtomicReference<Throwable> ended) {
            this.thread = thread;
            this.request = request;
            this.ended = ended;
        }

        /** Interrupts the thread if it is still running and waits for it (bounded). */
        public void stop() throws InterruptedException {
            thread.interrupt();
            thread.join(10000);
        }
    }

    /**
     * Starts a request whose application either keeps writing to its response every few
     * milliseconds (until interrupted) or sits in a loop that ignores interrupts, like a stuck call.
     * When the application's work ends, the request is finished as the filter finishes it.
     */
    public static RunningRequest startRequest(final boolean writes) throws InterruptedException {
        final AtomicReference<FusionRequest> tracked = new AtomicReference<FusionRequest>();
        final AtomicReference<Throwable> ended = new AtomicReference<Throwable>();
        final CountDownLatch started = new CountDownLatch(1);
        Thread app = new Thread("test request thread") {
            public void run() {
                HttpServletRequest request = servletProxy(HttpServletRequest.class);
                HttpServletResponse response = servletProxy(HttpServletResponse.class);
                FusionReactorServletRequestProxy proxyRequest = new FusionReactorServletRequestProxy(request);
                FusionReactorServletReponseProxy proxyResponse = new FusionReactorServletReponseProxy(response);
                FusionRequest fr = new FusionRequest(proxyRequest, proxyResponse, trackingFlags(request));
                fr.computeTimeOfDeath();
                fr.started();
                proxyRequest.setFusionRequest(fr);
                proxyResponse.setFusionRequest(fr);
                FusionReactorResponseWrapper wrapper = new FusionReactorResponseWrapper(request, proxyResponse, fr);
                FusionReactor.addRequest(fr);
                fr.lcSetStatus(-2);
                tracked.set(fr);
                started.countDown();
                try {
                    OutputStream out = writes ? wrapper.getOutputStream() : null;
                    while (true) {
                        if (out != null) {
                            out.write('.');
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignoredLikeAStuckCall) {
                            if (writes) {
                                return;
                            }
                        }
                    }
                } catch (Throwable t) {
                    ended.set(t);
                } finally {
                    try {
                        FusionReactor.finish(fr, wrapper, true);
                    } catch (Exception e) {
                        ended.compareAndSet(null, e);
                    }
                }
            }
        };
        app.setDaemon(true);
        app.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the request did not start");
        }
        return new RunningRequest(app, tracked.get(), ended);
    }

    /** The tracking flags the core filter gives a request (made only inside the filter package). */
    private static CPTrackingFlags trackingFlags(HttpServletRequest request) {
        try {
            Method m = CPTrackingFlags.class.getDeclaredMethod("getCPTrackingFlagsForRequest", HttpServletRequest.class);
            m.setAccessible(true);
            return (CPTrackingFlags) m.invoke(null, request);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The servlet container's request and response: a GET of /app/slow from loopback. */
    private static <T> T servletProxy(final Class<T> type) {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final ServletOutputStream body = new ServletOutputStream() {
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            public void write(int b) {
                bytes.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        return type.cast(proxy(type, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                Class<?> returns = method.getReturnType();
                if (name.equals("getRequestURL")) {
                    return new StringBuffer("http://127.0.0.1/app/slow");
                } else if (name.equals("getRequestURI") || name.equals("getServletPath")) {
                    return "/app/slow";
                } else if (name.equals("getMethod")) {
                    return "GET";
                } else if (name.equals("getRemoteAddr")) {
                    return "127.0.0.1";
                } else if (name.equals("getOutputStream")) {
                    return body;
                } else if (name.equals("setAttribute")) {
                    attributes.put((String) args[0], args[1]);
                } else if (name.equals("getAttribute")) {
                    return attributes.get(args[0]);
                } else if (name.equals("toString")) {
                    return "container " + type.getSimpleName();
                } else if (name.equals("hashCode")) {
                    return System.identityHashCode(self);
                } else if (name.equals("equals")) {
                    return self == args[0];
                } else if (returns == Enumeration.class) {
                    return Collections.enumeration(Collections.emptyList());
                } else if (returns == boolean.class) {
                    return Boolean.FALSE;
                } else if (returns == int.class) {
                    return 0;
                } else if (returns == long.class) {
                    return 0L;
                }
                return null;
            }
        }));
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(CoreTestSupport.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
