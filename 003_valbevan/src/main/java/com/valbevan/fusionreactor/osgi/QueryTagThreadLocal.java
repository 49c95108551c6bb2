/*
 * Pairs a name with a dsn. Code stores these in the static QUERY_TAG_DATA so that each thread sees
 * only its own value, and a thread that never set one gets null.
 */
package com.valbevan.fusionreactor.osgi;

public final class QueryTagThreadLocal {
    public static ThreadLocal<QueryTagThreadLocal> QUERY_TAG_DATA = new ThreadLocal<QueryTagThreadLocal>();

    private final String name;
    private final String dsn;

    public QueryTagThreadLocal(final String name, final String dsn) {
        this.name = name;
        this.dsn = dsn;
    }

    public String getName() {
        return name;
    }

    public String getDsn() {
        return dsn;
    }
}
