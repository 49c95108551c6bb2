package com.valbevan.fusionreactor.plugin.reports;

import java.util.Collection;

/**
 * The ReportTracker maintains a list of all the reports.
 *
 */
public interface IReportTracker {
	/**
	 * Reports are looked up by name through getReport. The ids from getReportIds are kept
	 * separately.
	 */
	Collection< IReport > getReports();

	Collection< String > getReportNames();

	Collection< String > getReportIds();

	void register( IReportRegistrationWatcher service );

	void unregister( IReportRegistrationWatcher service );

	IReport getReport( String reportName );
}
