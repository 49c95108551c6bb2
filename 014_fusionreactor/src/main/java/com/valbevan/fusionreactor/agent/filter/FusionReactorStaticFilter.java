package com.valbevan.fusionreactor.agent.filter;

import com.valbevan.fusionreactor.agent.classloader.BridgeClassLoader;
import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <p>
 * The {@link FusionReactorStaticFilter} is used to load up and talk to the FusionReactor filter classes from inside
 * the container application. These classes are not on the application classpath, so they are loaded through
 * dedicated classloaders built on the agent classloader.
 * </p>
 * It will do the following:
 * <ul>
 * <li>check if we have a loaded filter for this classloader</li>
 * <li>If not create one, and do init and check we have access to this filter</li>
 * </ul>
 */
public class FusionReactorStaticFilter {

    /**
     * Map of all found filter entry
     */
    private static HashMap<ClassLoader, ObjectMethodInvoker> filter = new HashMap<ClassLoader, ObjectMethodInvoker>();

    /**
     * the filterchain wrapper
     */
    private static Map<ClassLoader, WeakReference<Class>> filterChainMap = Collections.synchronizedMap(new WeakHashMap<ClassLoader, WeakReference<Class>>());

    private static Class cachedFilterChainClass(ClassLoader classLoader) {
        WeakReference<Class> ref = filterChainMap.get(classLoader);
        return ref == null ? null : ref.get();
    }

    /**
     * the agent classloader to use
     */
    private static ClassLoader agentClassLoader = null;

    /**
     * Do filter is the entry point for fusionreactor to run its filter in the containers classloader.<br/>
     * This takes in the {@code request, response and filterchain}. Then we wrap the filterchain in a FusionReactor
     * WrappedFilterChain and call the doFilter method on that instance.<br/>
     * If no wrapper can be created, the original filterchain is run directly.
     *
     * @param request the ServletRequest
     * @param response the ServletResponse
     * @param filterChain The original FilterChain passed around other filters.
     * @throws Throwable throws Throwable if anything goes wrong.
     */
    public static void doFilter(final Object request, final Object response, final Object filterChain) throws Throwable {
        // This list is handed to the wrapped chain as its filter list and starts empty on every
        // call, so no filters carry over between requests.
        final ArrayList<Object> preFilters = new ArrayList<Object>();

        // first check if we have a FilterChain
        Object wrappedFilterChain = getFilterChain(request.getClass().getClassLoader(), filterChain, preFilters);

        // A null wrapper means the agent classloader is unset or the wrapper could not be built;
        // the request then still runs through the original chain below.
        if (wrappedFilterChain != null) {
            // load by reflection
            final Method m = wrappedFilterChain.getClass().getMethod("doFilter",
                    Class.forName("javax.servlet.ServletRequest", false, wrappedFilterChain.getClass().getClassLoader()),
                    Class.forName("javax.servlet.ServletResponse", false, wrappedFilterChain.getClass().getClassLoader()));

            // if it's not accessible
            if (!m.isAccessible()) {
                // mark as accessible
                m.setAccessible(true);
            }
            // Reflection wraps anything doFilter throws in InvocationTargetException; unwrapping
            // it lets the container see the real ServletException or IOException.
            try {
                m.invoke(wrappedFilterChain, request, response);
            } catch (final InvocationTargetException ite) {
                if (ite.getCause() != null) {
                    throw ite.getCause(); // NOSONAR
                } else {
                    throw ite; // NOSONAR
                }
            }
            // Without this return the original chain would run a second time after the wrapper has
            // already driven it.
            return;
        }

        // load by reflection
        final Method m = filterChain.getClass().getMethod("doFilter",
                Class.forName("javax.servlet.ServletRequest", false, filterChain.getClass().getClassLoader()),
                Class.forName("javax.servlet.ServletResponse", false, filterChain.getClass().getClassLoader()));

        // if it's not accessible
        if (!m.isAccessible()) {
            // mark as accessible
            m.setAccessible(true);
        }
        // Same unwrapping as above, so callers get the chain's own exception rather than the
        // reflection wrapper.
        try {
            m.invoke(filterChain, request, response);
        } catch (final InvocationTargetException ite) {
            if (ite.getCause() != null) {
                throw ite.getCause(); // NOSONAR
            } else {
                throw ite; // NOSONAR
            }
        }
    }

    /**
     * This will get the ObjectMethodInvoker for this classloader.
     *
     * @param classLoader method check for.
     * @return the invoker for this classloader.
     * @throws Exception if the filter cannot be loaded or initialised
     */
    @SuppressWarnings("unchecked")
    private static ObjectMethodInvoker getFilter(final ClassLoader classLoader) throws Exception {
        // Until init has supplied the agent classloader nothing can be loaded, so the caller gets
        // null instead of an error.
        if (agentClassLoader == null) {
            return null;
        }
        // see if we have an entry already
        ObjectMethodInvoker m = filter.get(classLoader);
        // if we dont
        if (m == null) {
            // Double-checked lookup: the unsynchronized read is a fast path, and the second read
            // under the lock stops two threads building separate filter instances for the same
            // classloader.
            synchronized (filter) {
                m = filter.get(classLoader);
                // One filter instance is created and initialised per application classloader and
                // then reused for every later request from it.
                if (m == null) {
                    // create a new classloader using the agent classloader as parent
                    JarPathClassLoader filterClassLoader = new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee",
                            agentClassLoader, agentClassLoader);

                    // load the FusionReactor filter class
                    final Class fusionReactorFilter = filterClassLoader
                            .loadClass("com.valbevan.fusionreactor.j2ee.filter.FusionReactorCoreFilter");

                    // get the agentInit method
                    final Method agentInit = fusionReactorFilter.getDeclaredMethod("agentInit", (Class[]) null);
                    // check it's not null
                    if (agentInit != null) {
                        // if not accessible
                        if (!agentInit.isAccessible()) {
                            // make accessible
                            agentInit.setAccessible(true);
                        }

                        // create a instance of the filter
                        final Object fusionReactorFilterInstance = fusionReactorFilter.newInstance();
                        // call the agentInit method
                        agentInit.invoke(fusionReactorFilterInstance, (Object[]) null);
                        // get the doFilter method
                        final Method doFilterMethod = fusionReactorFilter.getDeclaredMethod("doFilter",
                                Class.forName("javax.servlet.ServletRequest", false, filterClassLoader),
                                Class.forName("javax.servlet.ServletResponse", false, filterClassLoader),
                                Class.forName("javax.servlet.FilterChain", false, filterClassLoader));
                        // if not accessible
                        if (doFilterMethod != null && !doFilterMethod.isAccessible()) {
                            // make it accessible
                            doFilterMethod.setAccessible(true);
                        }
                        // if doFilter is null then it has failed for some reason
                        if (doFilterMethod == null) {
                            // Unreachable in practice, since getDeclaredMethod throws
                            // NoSuchMethodException rather than returning null; kept as a guard.
                            throw new Exception("FusionReactor doFilter failed to find the doFilter method on the filter");
                        }
                        // put this for next time
                        m = new ObjectMethodInvoker(fusionReactorFilterInstance, doFilterMethod);
                        // If agentInit is absent nothing is stored and null is returned, so the
                        // next call retries the whole load.
                        filter.put(classLoader, m);
                    }
                }
            }
        }
        // return the invoker
        return m;
    }

    /**
     * This will load the wrapper chain class at runtime - using another delegating classloader that has visibility of
     * the FilterChain (if present).<br/>
     * The original FilterChain and the filter list are then passed to a new WrappedFilterChain.
     *
     * @param classLoader the ClassLoader the original filter was in (used to delegate to)
     * @param originalFC the original FilterChain.
     * @param list the list to use to get the added filter.
     * @return the replacement WrappedFilterChain instance, or null if it could not be created
     * @throws Exception if we fail to load the class, or any delegate method errors
     */
    @SuppressWarnings("unchecked")
    private static Object getFilterChain(final ClassLoader classLoader, Object originalFC, List list) throws Exception {
        // Returning null sends doFilter down the path that calls the original chain directly.
        if (agentClassLoader == null) {
            return null;
        }

        // Every failure, including missing javax.servlet classes on the bridged loader, is turned
        // into a null return so the request is never blocked by agent problems.
        try {
            // lets see if we already have a class
            Class filterChainClass = cachedFilterChainClass(classLoader);
            // The loaded class is cached per application classloader, but a new wrapper instance
            // is built on each call because it holds this request's chain and list.
            if (filterChainClass == null) {
                // The recheck under the lock keeps concurrent first requests from defining the
                // wrapper class twice for one classloader.
                synchronized (filterChainMap) {
                    filterChainClass = cachedFilterChainClass(classLoader);
                    if (filterChainClass == null) {
                        // create a new classloader bridging the classloader being checked and the agent classloader
                        JarPathClassLoader filterClassLoader = new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee",
                                new BridgeClassLoader(classLoader, agentClassLoader), agentClassLoader);


                        // load the FusionReactor filter class
                        filterChainClass = filterClassLoader
                                .loadClass("com.valbevan.fusionreactor.j2ee.filterchain.WrappedFilterChain");
                        // set the loaded class
                        filterChainMap.put(classLoader, new WeakReference<Class>(filterChainClass));
                    }
                }
            }

            // get the constructor to use later
            final Constructor c = filterChainClass.getConstructor(Object.class, List.class);

            // create the wrapped FilterChain
            return c.newInstance(originalFC, list);
        } catch (Throwable t) {
            // Stack traces are printed only in debug mode; otherwise the failure is silent and the
            // caller falls back.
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
     * Delegate to the setNames method in the servlet tracker.
     */
    public static void setNames(Object servletRequest, Object servletResponse, Object servletConfig) {
        // Before init there is no handler to delegate to, so naming is skipped.
        if (agentClassLoader == null) {
            return;
        }
        // Naming is best effort: any error from the servlet side is swallowed so the caller's
        // request is not affected.
        try {
            FusionReactorStaticServlet.setNames(servletRequest, servletResponse, servletConfig);
        } catch (Throwable throwable) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                throwable.printStackTrace();
            }
        }
    }
}
