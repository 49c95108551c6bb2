/*
 * Holds process-wide agent services in static fields, each with a setter and a getter, so other
 * code can reach them through this class. Each getter returns what its setter last stored, and
 * null until that setter runs. Several setters take Object and cast it to the service interface,
 * so callers only need to pass a reference that implements it.
 */
package java.management.fusionreactor;

import java.lang.reflect.InvocationHandler;

public class Management
{
    private static InvocationHandler __fusionreactorAgent;

    public static InvocationHandler getFusionReactorAgent()
    {
        return __fusionreactorAgent;
    }

    public static void setFusionReactorAgent(InvocationHandler fusionreactorAgent)
    {
        __fusionreactorAgent = fusionreactorAgent;
    }

    private static ITransactionFactory transactionFactory;


    /**
     * A wrong type throws ClassCastException before assignment and leaves the previous value. A
     * null argument casts without error and clears the field.
     */
    public static void setTransactionFactory(Object iTransactionFactory)
    {
        transactionFactory = (ITransactionFactory)iTransactionFactory;
    }


    public static ITransactionFactory getTransactionFactory()
    {
        return transactionFactory;
    }


    private static ISystemUtils systemUtils;


    public static void setSystemUtils(Object iSystemUtils)
    {
        systemUtils = (ISystemUtils)iSystemUtils;
    }


    public static ISystemUtils getSystemUtils()
    {
        return systemUtils;
    }


    private static ILuceeClassLoader luceeClassLoader;

    public static void setLuceeClassLoader(ILuceeClassLoader classLoader)
    {
        luceeClassLoader = classLoader;
    }

    public static ILuceeClassLoader getLuceeClassLoader()
    {
        return luceeClassLoader;
    }

    private static ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager;
    public static ICatalinaClassLoaderLogManager getCatalinaClassLoaderLogManager(){return catalinaClassLoaderLogManager;}
    public static void setCatalinaClassLoaderLogManager(ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager){Management.catalinaClassLoaderLogManager = catalinaClassLoaderLogManager;}


    private static IInterposerFactory iInterposerFactory;

    public static IInterposerFactory getInterposerFactory(){return iInterposerFactory;}

    /**
     * Same cast rule as setTransactionFactory.
     */
    public static void setiInterposerFactory(Object iInterposerFactory){Management.iInterposerFactory = (IInterposerFactory)iInterposerFactory;}

    private static ILogTracker logTracker;

    public static ILogTracker getLogTracker(){return logTracker;}

    public static void setLogTracker(Object logTracker){Management.logTracker = (ILogTracker)logTracker;}
}
