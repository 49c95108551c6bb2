package com.valbevan.fusionreactor.sdk.attributes;

import io.opentelemetry.api.common.AttributeKey;

/**
 * The attribute (label) keys of the agent's metrics.
 */
public final class AttributeConstants {

    private AttributeConstants() {
    }

    // the attributes of every metric

    /** The agent instance name. */
    public static final AttributeKey<String> JOB_KEY = AttributeKey.stringKey("job");
    /** The host name. */
    public static final AttributeKey<String> INSTANCE_KEY = AttributeKey.stringKey("instance");
    /** Marks the agent's own metrics. */
    public static final AttributeKey<Boolean> FR_KEY = AttributeKey.booleanKey("fusionreactor");
    /** The cloud group of the instance, when it has one. */
    public static final AttributeKey<String> CLOUD_GROUP_KEY = AttributeKey.stringKey("group");
    /** Whether the agent runs in a docker container. */
    public static final AttributeKey<Boolean> DOCKER_KEY = AttributeKey.booleanKey("docker");
    /** The docker container id. */
    public static final AttributeKey<String> CONTAINER_ID_KEY = AttributeKey.stringKey("container_id");
    /** The cloud client id. */
    public static final AttributeKey<String> METRICS_CLIENT_ID_KEY = AttributeKey.stringKey("client_id");

    // build, licence and instance information

    public static final AttributeKey<String> VERSION_KEY = AttributeKey.stringKey("version");
    public static final AttributeKey<String> BUILD_NUM_KEY = AttributeKey.stringKey("build_no");
    public static final AttributeKey<String> REVISION_KEY = AttributeKey.stringKey("revision");
    public static final AttributeKey<String> BRANCH_KEY = AttributeKey.stringKey("branch");
    public static final AttributeKey<String> START_TS_KEY = AttributeKey.stringKey("start_ts");
    public static final AttributeKey<String> STATE_KEY = AttributeKey.stringKey("state");
    public static final AttributeKey<String> CLOUD_KEY = AttributeKey.stringKey("cloud");
    public static final AttributeKey<String> TYPE_KEY = AttributeKey.stringKey("type");

    // applications, transactions and databases

    public static final AttributeKey<String> APP_NAME_KEY = AttributeKey.stringKey("app_name");
    public static final AttributeKey<String> METRICS_TXN_NAME_KEY = AttributeKey.stringKey("txn_name");
    public static final AttributeKey<String> METRICS_FLAVOUR_KEY = AttributeKey.stringKey("flavor");
    public static final AttributeKey<String> METRICS_STATUS_KEY = AttributeKey.stringKey("status");
    public static final AttributeKey<String> DB_LABEL_KEY = AttributeKey.stringKey("database");
    public static final AttributeKey<String> TABLE_LABEL_KEY = AttributeKey.stringKey("table");
    public static final AttributeKey<String> ACTION_LABEL_KEY = AttributeKey.stringKey("action");
    public static final AttributeKey<String> CF_DATASOURCE_KEY = AttributeKey.stringKey("datasource");
    public static final AttributeKey<String> SCOPE_KEY = AttributeKey.stringKey("scope");

    // JVM and system

    public static final AttributeKey<String> AREA_KEY = AttributeKey.stringKey("area");
    public static final AttributeKey<String> POOL_KEY = AttributeKey.stringKey("pool");
    public static final AttributeKey<String> GC_KEY = AttributeKey.stringKey("gc");
    public static final AttributeKey<String> DEVICE_KEY = AttributeKey.stringKey("device");
    public static final AttributeKey<String> MODE_KEY = AttributeKey.stringKey("mode");
}
