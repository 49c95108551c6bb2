/*
 * Supplies wall-clock time to the reports plugin as an OSGi component, and publishes itself as
 * ITimeProvider from its own activate method instead of through a service annotation. When the JVM
 * property reports.pax.test is true, it only logs and skips registration, so no production time
 * provider is published and deactivate has nothing to unregister. The report logger must be bound
 * before activation, because activate uses it without a null check.
 */
package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;

import java.util.Calendar;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Immediate means the component activates as soon as its mandatory logger reference is satisfied,
 * and IGNORE means no configuration is read.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class TimeProviderImpl implements ITimeProvider {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportLogger reportLogger;

	private ComponentContext component;
	private ServiceRegistration<ITimeProvider> iTimeProviderServiceRegistration;

	@Activate
	protected void activate(ComponentContext component) {
		this.component = component;

		// Boolean.getBoolean reads a system property and is true only for the value "true", in any
		// letter case.
		if (Boolean.getBoolean("reports.pax.test")) {
			reportLogger.log("TimeProvider", "Disabling production time provider.");
			// We're in pax unit test mode, so we don't register the class as a new service.
			return;
		}
		reportLogger.log("TimeProvider", "Enabling production time provider.");
		// The registration is kept so deactivate can withdraw the service; the properties table is
		// empty.
		iTimeProviderServiceRegistration = this.component.getBundleContext().registerService(ITimeProvider.class, this, new Hashtable<>());
	}

	@Modified
	protected void modified(ComponentContext component) {
	}

	@Deactivate
	protected void deactivate(ComponentContext component) {
		if (iTimeProviderServiceRegistration != null) {
			try {
				// unregister throws IllegalStateException if the registration is already gone, for
				// example while the bundle is stopping, so that case is ignored.
				iTimeProviderServiceRegistration.unregister();
			} catch (final IllegalStateException ignored) {
			}
		}
		this.component = null;
	}

	@Override
	public Calendar getCalendar() {
		// Returns a new Calendar on each call, set to the current time in the default zone and
		// locale.
		return Calendar.getInstance();
	}

	@Override
	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	protected void bindReportLogger(IReportLogger reportLogger) {
		this.reportLogger = reportLogger;
	}

	protected void unbindReportLogger(IReportLogger logger) {
		// Clears the field only when the logger being unbound is the one currently held.
		if (reportLogger == logger) {
			reportLogger = null;
		}
	}
}
