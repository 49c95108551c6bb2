/*
 * Reads the MongoDB instrumentation settings from the running configuration obtained through
 * FRAPI, falling back to each caller's default whenever no FRAPI instance exists yet or the key is
 * unset. The configuration is looked up lazily and cached in a static field once found. One
 * setting, the advanced class adaption switch, comes from a JVM system property instead of this
 * configuration.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;

/**
 * Access to configuration values
 */
public class MongoDBConfig
{
    private MongoDBConfig()
    {
        //util classes should have private constructors
    }

    /**
     * Filled only on a successful lookup; while FRAPI has no instance this stays null and the
     * lookup is retried on the next call, so early calls simply get defaults.
     */
    private static ConfigurationSurrogate configInstance;

    private static ConfigurationSurrogate getConfig()
    {
        if (configInstance == null)
        {
            FRAPI instance = FRAPI.getInstance();
            if (instance == null)
            {
                return null;
            }
            configInstance = instance.getRunningConfiguration();
        }
        return configInstance;
    }

    private static boolean getBooleanValue(String key, boolean def)
    {
        ConfigurationSurrogate runningConfiguration = getConfig();
        if (runningConfiguration == null)
        {
            return def;
        }
        // The default is used when no configuration exists and for keys the configuration does not set.
        return runningConfiguration.getBooleanValue(key, def);
    }

    private static int getIntValue(String key, int def)
    {
        ConfigurationSurrogate runningConfiguration = getConfig();
        if (runningConfiguration == null)
        {
            return def;
        }
        return runningConfiguration.getIntValue(key, def);
    }

    private static String getStringValue(String key, String def)
    {
        ConfigurationSurrogate runningConfiguration = getConfig();
        if (runningConfiguration == null)
        {
            return def;
        }
        return runningConfiguration.getStringValue(key, def);
    }

    public static int getTextLimit()
    {
        // Unlimited unless the limit is switched on: enabled with size 500 gives 500, enabled with
        // no size set still gives Integer.MAX_VALUE.
        int limit = Integer.MAX_VALUE;
        if (getBooleanValue("mongo.text.limit.enabled", false))
        {
            limit = getIntValue("mongo.text.limit.size",Integer.MAX_VALUE);
        }
        return limit;
    }

    public static boolean isStackTraceActive()
    {
        return getBooleanValue("mongo.stack_recorder.active", false);
    }

    public static int getStackRecorderLimit()
    {
        return getIntValue("mongo.runtime.limit.stack_recorder",100);
    }

    public static String getStackTracePatternList()
    {
        // The stack pattern list is read under the jdbc key, not a mongo one, with an empty
        // default.
        return getStringValue("jdbc.stack_recorder.patternlist", "");
    }

    public static boolean isResultCaptureActive()
    {
        return getBooleanValue("mongo.result.capture.active", false);
    }

    /**
     * Package-private; MongoUtils.isOn combines it with the per-thread suppression flag.
     */
    static boolean advancedMongoTransactionsCutsActive()
    {
        return getBooleanValue("mongo.advanced.transactions.enabled", false);
    }

    public static boolean advancedMongoPointCutsActive()
    {
        // Boolean.valueOf is true only for "true" in any letter case, so an unset property gives
        // true and any other text gives false.
        return Boolean.valueOf(System.getProperty("mongo.advanced.class.adaption.enabled", "true"));
    }

    public static boolean isQueryPlanActive()
    {
        return getBooleanValue("mongo.explain.enable", false);
    }

    public static int getQueryPlanThreshold()
    {
        return getIntValue("mongo.explain.threshold", 3000);
    }

    /**
     * The default verbosity is passed unchanged into the explain command built by
     * MongoUtils.prepareDBQuery.
     */
    public static String getExplainLevel()
    {
        return getStringValue("mongo.queryplan.verbosity", "allPlansExecution");
    }
}
