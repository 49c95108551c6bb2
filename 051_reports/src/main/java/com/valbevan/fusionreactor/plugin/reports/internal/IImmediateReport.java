package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.fusionreactor.plugin.reports.IReportDataProvider;

/**
 * Lets a caller trigger a report outside its normal schedule.
 */
public interface IImmediateReport {
    /**
     * Used to send a report immediately
     *
     * @param iReportDataProvider the Service to attempt to send a report now.
     */
    public void sendNow(IReportDataProvider iReportDataProvider);
}
