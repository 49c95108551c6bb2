/*
 * Holds process-wide static references to collaborators such as the logger, agent handler,
 * transaction factory, trackers, trace wrapper and trace injector, so that one party can store
 * them and others can read them. Most setters take Object and cast to the field's interface when
 * storing, so an object of the wrong type fails with ClassCastException at the setter rather than
 * at a later use. Getters return whatever was last stored, which is null until set for every field
 * except the trace injector. That field starts as a no-op injector, and its getter substitutes a
 * no-op if it has been set to null.
 */
package java.management.fusionreactor;

import java.lang.reflect.InvocationHandler;

public class Management {

    private static InvocationHandler __fusionreactorAgent;
    private static ITransactionFactory transactionFactory;
    private static ISystemUtils systemUtils;
    private static ILuceeClassLoader luceeClassLoader;
    private static ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager;
    private static ILogTracker logTracker;
    private static IInterposerFactory iInterposerFactory;
    private static IJsonDataTracker iJsonDataTracker;
    private static IFRLog logger;
    private static ITraceAPIWrapper tracesAPIWrapper;
    /**
     * Initialised to the no-op injector so that callers such as the Micronaut handler can call
     * extract before any injector has been registered.
     */
    private static ITraceInjector traceInjector = new ITraceInjector.NoopTraceInjector();


    public static void setLogger(IFRLog logger) {
        Management.logger = logger;
    }
    public static IFRLog getLogger() {
        return logger;
    }

    /**
     * Helper method to get the FusionReactor agent
     * @return InvocationHandler object representing the FusionReactor agent
     */
    public static InvocationHandler getFusionReactorAgent() {
        return __fusionreactorAgent;
    }

    /**
     * Helper method to set the FusionReactor agent
     * @param agent InvocationHandler object representing the FusionReactor agent
     */
    public static void setFusionReactorAgent(InvocationHandler agent) {
        __fusionreactorAgent = agent;
    }

    /**
     * A null argument passes the cast and clears the field, so getTransactionFactory then returns
     * null.
     */
    public static void setTransactionFactory(Object transactionFactory) {
        Management.transactionFactory = (ITransactionFactory) transactionFactory;
    }

    public static ITransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public static void setSystemUtils(Object systemUtils)
    {
        Management.systemUtils = (ISystemUtils)systemUtils;
    }

    public static ISystemUtils getSystemUtils() {
        return systemUtils;
    }

    public static void setLuceeClassLoader(ILuceeClassLoader loader) {
        luceeClassLoader = loader;
    }

    public static ILuceeClassLoader getLuceeClassLoader() {
        return luceeClassLoader;
    }


    public static ICatalinaClassLoaderLogManager getCatalinaClassLoaderLogManager() {
        return catalinaClassLoaderLogManager;
    }

    public static void setCatalinaClassLoaderLogManager(ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager) {
        Management.catalinaClassLoaderLogManager = catalinaClassLoaderLogManager;
    }

    public static IInterposerFactory getInterposerFactory() {
        return iInterposerFactory;
    }

    /**
     * Despite the extra "i" in its name, this is the setter paired with getInterposerFactory; the
     * value is cast to IInterposerFactory when stored.
     */
    public static void setiInterposerFactory(Object iInterposerFactory) {
        Management.iInterposerFactory = (IInterposerFactory) iInterposerFactory;
    }

    public static ILogTracker getLogTracker() {
        return logTracker;
    }

    public static void setLogTracker(Object logTracker) {
        Management.logTracker = (ILogTracker) logTracker;
    }

    public static IJsonDataTracker getJsonDataTracker() {
        return iJsonDataTracker;
    }

    public static void setJsonDataTracker(Object iJsonDataTracker) {
        Management.iJsonDataTracker = (IJsonDataTracker) iJsonDataTracker;
    }

    public static ITraceAPIWrapper getTracesAPIWrapper() {
        return tracesAPIWrapper;
    }

    public static void setTracesAPIWrapper(Object tracesAPIWrapper) {
        Management.tracesAPIWrapper = (ITraceAPIWrapper) tracesAPIWrapper;
    }

    public static ITraceInjector getTraceInjector() {
        // Covers setTraceInjector(null). It hands back a fresh no-op injector on each such call
        // and leaves the field null instead of restoring it.
        return traceInjector != null ? traceInjector : new ITraceInjector.NoopTraceInjector();

    }

    public static void setTraceInjector(Object traceInjector)
    {
        // Null is accepted here; getTraceInjector turns it into a no-op.
        Management.traceInjector = (ITraceInjector) traceInjector;
    }
}
