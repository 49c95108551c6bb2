/*
 * Callback contract, told when a report service is added or removed.
 */
package com.valbevan.fusionreactor.plugin.reports;

public interface IReportRegistrationWatcher {
	void informNewService( IReport report );

	void informRemovedService( IReport report );
}
