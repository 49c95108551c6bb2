package com.valbevan.fusionreactor.plugins.metrics.api;

/**
 * The kind of source a {@link Hit} was counted for; each kind is kept in a bucket of its own with
 * its own size limit. The constant names are also the values of the "__txn_ds_type" transaction
 * property and of the "clearall" page command, so they must stay as they are.
 */
public enum EDataSourceType {
    /** web requests, grouped by application */
    web,
    /** JDBC and other database calls */
    database,
    /** calls out to external services, such as HTTP clients */
    external,
    /** middleware and framework calls */
    framework
}
