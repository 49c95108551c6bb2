/*
 * Pairs a JDBC metric holder with its request; PageMetrics stores these in its slowest-query list.
 */
package com.valbevan.fusionreactor.core;

public final class QueryRequestCouple {
    private JDBCMetricHolder jdbcMetric;
    private FusionRequest request;
    public QueryRequestCouple(JDBCMetricHolder jdbcMetric, FusionRequest request) {
        this.jdbcMetric = jdbcMetric;
        this.request = request;
    }

    public JDBCMetricHolder getJdbcMetric() {
        return jdbcMetric;
    }

    public FusionRequest getRequest() {
        return request;
    }

}
