package com.valbevan.fusionreactor.agent.filter;

import com.valbevan.fusionreactor.agent.classloader.BridgeClassLoader;
import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Helper class that handles the servlet bridge setup and usage.
 * </p>
 */
public class FusionReactorStaticServlet {

    /**
     * Map of all found filter entry
     */
    private static HashMap<ClassLoader, ObjectMethodInvoker> filter = new HashMap<ClassLoader, ObjectMethodInvoker>();

    /**
     * the servlet wrapper
     */
    private static HashMap<ClassLoader, Class> servletWrapperMap = new HashMap<ClassLoader, Class>();

    /**
     * the agent classloader to use
     */
    private static ClassLoader agentClassLoader = null;

    /**
     * Service is the entry point for fusionreactor to run its request handler in the containers classloader.<br/>
     * This takes in the {@code request, response and servlet}. Then we load the FusionReactor request handler and
     * call the handle method on the instance.<br/>
     * If no handler can be created, the original servlet's service method is run directly.
     *
     * @param request the ServletRequest
     * @param response the ServletResponse
     * @param servlet The original Servlet
     * @throws Throwable throws Throwable if anything goes wrong.
     */
    public static void service(final Object request, final Object response, final Object servlet) throws Throwable {
        // This list is never read or passed on here.
        final ArrayList<Object> preFilters = new ArrayList<Object>();

        // first check if we have a servlet wrapper
        Object servletWrapper = getSerlvetWrapper(request.getClass().getClassLoader(), servlet);

        // A null wrapper means no request handler could be built, so the servlet's own service
        // method is called below instead.
        if (servletWrapper != null) {
            // load by reflection
            final Method m = servletWrapper.getClass().getMethod("handle",
                    Class.forName("javax.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()),
                    Class.forName("javax.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()),
                    Object.class);

            // if it's not accessible
            if (!m.isAccessible()) {
                // mark as accessible
                m.setAccessible(true);
            }
            // The handler is given the original servlet so it can run service itself; unwrapping
            // InvocationTargetException passes the servlet's real exception through.
            try {
                m.invoke(servletWrapper, request, response, servlet);
            } catch (final InvocationTargetException ite) {
                if (ite.getCause() != null) {
                    throw ite.getCause(); // NOSONAR
                } else {
                    throw ite; // NOSONAR
                }
            }
            // This return stops the servlet from being serviced a second time after the handler
            // has run it.
            return;
        }

        // load by reflection
        final Method m = servlet.getClass().getMethod("service",
                Class.forName("javax.servlet.ServletRequest", false, servlet.getClass().getClassLoader()),
                Class.forName("javax.servlet.ServletResponse", false, servlet.getClass().getClassLoader()));

        // if it's not accessible
        if (!m.isAccessible()) {
            // mark as accessible
            m.setAccessible(true);
        }
        // The servlet's own exception is rethrown in place of the reflection wrapper.
        try {
            m.invoke(servlet, request, response);
        } catch (final InvocationTargetException ite) {
            if (ite.getCause() != null) {
                throw ite.getCause(); // NOSONAR
            } else {
                throw ite; // NOSONAR
            }
        }
    }

    /**
     * This will load the request handler class at runtime - using another delegating classloader that has visibility
     * of the servlet classes (if present), and create a new instance of it.
     *
     * @param classLoader the ClassLoader the original servlet was in (used to delegate to)
     * @param originalServlet the original Servlet.
     * @return the request handler instance, or null if it could not be created
     * @throws Exception if we fail to load the class, or any delegate method errors
     */
    @SuppressWarnings("unchecked")
    private static Object getSerlvetWrapper(final ClassLoader classLoader, Object originalServlet) throws Exception {
        // Without the agent classloader there is nothing to load, and callers fall back to the
        // plain servlet.
        if (agentClassLoader == null) {
            return null;
        }
        // Any load or construction failure ends in a null return, so the caller takes its fallback
        // path.
        try {
            // lets see if we already have a class
            Class servletWrapperClass = servletWrapperMap.get(classLoader);
            // Double-checked lookup keyed by the request's classloader, so each web application
            // gets its own handler class that can see that application's servlet API.
            if (servletWrapperClass == null) {
                synchronized (servletWrapperMap) {
                    servletWrapperClass = servletWrapperMap.get(classLoader);
                    if (servletWrapperClass == null) {
                        // create a new classloader bridging the classloader being checked and the agent classloader
                        JarPathClassLoader filterClassLoader = new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee",
                                new BridgeClassLoader(classLoader, agentClassLoader), agentClassLoader);


                        // load the FusionReactor request handler class
                        servletWrapperClass = filterClassLoader
                                .loadClass("com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler");
                        // Only the class is cached; a new handler instance is created on every
                        // call.
                        servletWrapperMap.put(classLoader, servletWrapperClass);
                    }
                }
            }

            // create the servlet wrapper
            return servletWrapperClass.getConstructor().newInstance();
        } catch (Throwable t) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                t.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Init sets the agent classloader to use.
     */
    public static void init(ClassLoader agentClassLoaderRegion) {
        // set the agent classloader
        agentClassLoader = agentClassLoaderRegion;
    }

    /**
     * Delegate to the setNames method on the request handler.
     */
    public static void setNames(Object servletRequest, Object servletResponse, Object servletConfig) throws Throwable {
        // Before init there is no handler class to load, so this does nothing.
        if (agentClassLoader == null) {
            return;
        }

        // The servlet config is passed where getSerlvetWrapper expects the servlet, but that
        // argument is not used when building the handler.
        Object servletWrapper = getSerlvetWrapper(servletRequest.getClass().getClassLoader(), servletConfig);

        // When no handler can be built, naming is skipped, with no exception raised.
        if (servletWrapper != null) {
            // load by reflection
            final Method m = servletWrapper.getClass().getMethod("setNames",
                    Class.forName("javax.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()),
                    Class.forName("javax.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()),
                    Object.class);

            // if it's not accessible
            if (!m.isAccessible()) {
                // mark as accessible
                m.setAccessible(true);
            }
            // The cause is unwrapped so callers see the handler's own exception.
            try {
                m.invoke(servletWrapper, servletRequest, servletResponse, servletConfig);
            } catch (final InvocationTargetException ite) {
                if (ite.getCause() != null) {
                    throw ite.getCause(); // NOSONAR
                } else {
                    throw ite; // NOSONAR
                }
            }
        }
    }
}
