/*
 * Routes an intercepted servlet filter call through a wrapper chain class loaded from agent
 * resources, falling back to the original chain. doFilter takes the request's classloader and asks
 * getFilterChain for a cached or newly loaded WrappedFilterChain class, built over that loader and
 * the agent loader. It creates an instance around the original chain and an empty pre-filter list,
 * then invokes its doFilter reflectively. If building the wrapper fails, the result is null and
 * the original chain's doFilter is called instead. Both caches are keyed by classloader and filled
 * under double-checked locking, and init must supply the agent classloader before either is built.
 */
package com.valbevan.fusionreactor.agent.filter;

import com.valbevan.fusionreactor.agent.classloader.BridgeClassLoader;
import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static entry point for lifted filter code. doFilter acts as a 'proxy' filter that runs the request through a
 * wrapped filter chain loaded from the agent resources, or through the original filter chain if that cannot be set up.
 */
public class FusionReactorStaticFilter {
    /**
     * Cached filter invokers per classloader
     */
    private static HashMap<ClassLoader, ObjectMethodInvoker> filter = new HashMap<ClassLoader, ObjectMethodInvoker>();

    /**
     * Cached wrapped filter chain classes per classloader
     */
    private static Map<ClassLoader, WeakReference<Class>> filterChainMap = Collections.synchronizedMap(new WeakHashMap<ClassLoader, WeakReference<Class>>());

    /**
     * Returns null both when no entry exists and when the weakly held class has been collected, so
     * callers treat either case as a cache miss and load the class again.
     */
    private static Class cachedFilterChainClass(ClassLoader classLoader) {
        WeakReference<Class> ref = filterChainMap.get(classLoader);
        return ref == null ? null : ref.get();
    }

    /**
     * Set by init and passed into every JarPathClassLoader built here, so init must run before the
     * first doFilter call.
     */
    private static ClassLoader agentClassLoader = null;

    /**
     * Method called by lifted code.
     *
     * @param request the ServletRequest
     * @param response the ServletResponse
     * @param filterChain the FilterChain
     * @throws Throwable if anything goes wrong
     */
    public static void doFilter(final Object request, final Object response, final Object filterChain)
        throws Throwable {

        // Try to wrap the filter chain; if that fails, the original filter chain is invoked directly.
        ArrayList<Object> preFilters = new ArrayList<Object>();

        // The request's classloader is the cache key, so each application loader gets its own
        // wrapper class; preFilters starts empty and goes to the wrapper constructor as is.
        Object wrappedFilterChain =
            (Object)getFilterChain(request.getClass().getClassLoader(), filterChain, preFilters);

        if ( wrappedFilterChain != null ) {
            // The servlet types are resolved through the wrapper's own classloader because
            // getMethod matches parameter classes by identity; passing false to Class.forName
            // skips their static initializers.
            Method doFilterMethod = wrappedFilterChain.getClass().getMethod("doFilter",
                                                                            Class.forName("javax.servlet.ServletRequest",
                                                                                          false,
                                                                                          wrappedFilterChain.getClass()
                                                                                              .getClassLoader()),
                                                                            Class.forName("javax.servlet.ServletResponse",
                                                                                          false,
                                                                                          wrappedFilterChain.getClass()
                                                                                              .getClassLoader()));

            if ( !doFilterMethod.isAccessible() ) {
                doFilterMethod.setAccessible(true);
            }
            try {

                // Reflection wraps anything the chain throws in InvocationTargetException, so the
                // cause is rethrown to let callers see the original exception.
                doFilterMethod.invoke(wrappedFilterChain, request, response);
            } catch ( InvocationTargetException ite ) {
                if ( ite.getCause() != null ) {
                    throw ite.getCause();
                } else {
                    // A wrapper exception with no cause is rethrown as is, so the failure is not
                    // lost.
                    throw ite;
                }
            }
        } else {
            // Wrapping the filter chain failed, so invoke the original filter chain directly.
            Method doFilterMethod = filterChain.getClass().getMethod("doFilter",
                                                                     Class.forName("javax.servlet.ServletRequest",
                                                                                   false,
                                                                                   filterChain.getClass()
                                                                                       .getClassLoader()),
                                                                     Class.forName("javax.servlet.ServletResponse",
                                                                                   false,
                                                                                   filterChain.getClass()
                                                                                       .getClassLoader()));

            if ( !doFilterMethod.isAccessible() ) {
                doFilterMethod.setAccessible(true);
            }
            try {

                // Same unwrapping as the wrapped path; here the servlet types come from the
                // original chain's own loader.
                doFilterMethod.invoke(filterChain, request, response);
            } catch ( InvocationTargetException ite ) {
                if ( ite.getCause() != null ) {
                    throw ite.getCause();
                } else {
                    throw ite;
                }
            }

        }

    }

    /**
     * Get the filter we are going to be hosting
     *
     * @param classLoader the classloader the filter is cached for
     * @return the Object containing the filter
     */
    private static ObjectMethodInvoker getFilter(ClassLoader classLoader) throws Exception {
        // The unlocked read is repeated inside the synchronized block so that two threads missing
        // at the same moment build and cache only one filter.
        ObjectMethodInvoker invoker = filter.get(classLoader);

        if ( invoker == null ) {
            synchronized ( filter ) {
                invoker = filter.get(classLoader);

                if ( invoker == null ) {
                    // The agent loader fills both loader arguments, so the classLoader parameter
                    // serves only as the cache key here.
                    JarPathClassLoader filterClassLoader =
                        new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee",
                                               agentClassLoader,
                                               agentClassLoader);

                    Class fusionReactorFilter =
                        filterClassLoader.loadClass("com.valbevan.fusionreactor.j2ee.filter.FusionReactorCoreFilter");

                    // Init a static agent hosted filter
                    Method agentInitMethod = fusionReactorFilter.getDeclaredMethod("agentInit", (Class[])null);

                    if ( (agentInitMethod != null) ) {
                        if ( !agentInitMethod.isAccessible() ) {
                            agentInitMethod.setAccessible(true);
                        }

                        // agentInit runs on a fresh instance before doFilter is looked up; if it
                        // throws, nothing is cached and the next call tries again.
                        Object fusionReactorFilterInstance = fusionReactorFilter.newInstance();

                        agentInitMethod.invoke(fusionReactorFilterInstance, (Object[])null);

                        Method doFilterMethod =
                            fusionReactorFilter.getDeclaredMethod("doFilter",
                                                                  Class.forName("javax.servlet.ServletRequest",
                                                                                false,
                                                                                filterClassLoader),
                                                                  Class.forName("javax.servlet.ServletResponse",
                                                                                false,
                                                                                filterClassLoader),
                                                                  Class.forName("javax.servlet.FilterChain",
                                                                                false,
                                                                                filterClassLoader));

                        if ( (doFilterMethod != null) && !doFilterMethod.isAccessible() ) {
                            doFilterMethod.setAccessible(true);
                        }

                        if ( doFilterMethod == null ) {
                            throw new Exception("FusionReactor doFilter failed to find the doFilter method on the filter");
                        }
                        // One invoker binds the initialized instance to its three-argument
                        // doFilter and is shared by every request from the same classloader.
                        invoker = new ObjectMethodInvoker(fusionReactorFilterInstance, doFilterMethod);

                        filter.put(classLoader, invoker);
                    }
                }
            }
        }

        return invoker;
    }

    /**
     * The class is cached but a new wrapper instance is built on every call; any failure returns
     * null, which doFilter takes as the signal to use the original chain.
     */
    private static Object getFilterChain(ClassLoader classLoader, final Object wrappedFilterChain, List preFilters)
        throws Exception {
        try {
            Class filterChainClass = cachedFilterChainClass(classLoader);

            if ( filterChainClass == null ) {
                synchronized ( filterChainMap ) {
                    filterChainClass = cachedFilterChainClass(classLoader);

                    if ( filterChainClass == null ) {
                        // The bridge loader receives both the application loader and the agent
                        // loader, so the wrapper class is loaded once per application loader.
                        JarPathClassLoader filterClassLoader =
                            new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee",
                                                   new BridgeClassLoader(classLoader, agentClassLoader),
                                                   agentClassLoader);

                        filterChainClass = (Class)filterClassLoader.loadClass("com.valbevan.fusionreactor.j2ee.filterchain.WrappedFilterChain");

                        // Both key and value are held weakly, so this entry alone keeps neither
                        // the loader nor the class alive.
                        filterChainMap.put(classLoader, new WeakReference<Class>(filterChainClass));
                    }
                }
            }

            // The wrapper class must have a public (Object, List) constructor; the original chain
            // is the Object argument.
            return (Object)filterChainClass.getConstructor(new Class[]{
                Object.class, List.class}).newInstance(wrappedFilterChain, preFilters);
        } catch ( Throwable t ) {
            // Every Throwable, linkage errors included, is swallowed here; the stack trace is
            // printed only in debug mode.
            if ( FusionLoggerServiceHook.FR_DEBUG ) {
                t.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Called from FrameworkHostManager.init; a later call replaces the loader but clears neither
     * cache.
     */
    public static void init(ClassLoader agentCL) {
        agentClassLoader = agentCL;
    }

    /**
     * Set the class and method names into the thread local
     *
     * @param request the request object
     * @param response  the response object
     * @param filterConfig the filter config object
     */
    public static void setNames(final Object request, final Object response, final Object filterConfig) {
        try {
            // Delegates unchanged to the servlet entry point; failures are swallowed so name
            // tracking cannot break the request, with the trace printed only in debug mode.
            FusionReactorStaticServlet.setNames(request, response, filterConfig);
        } catch ( Throwable t ) {
            if ( FusionLoggerServiceHook.FR_DEBUG ) {
                t.printStackTrace();
            }
        }
    }

}
