/*
 * Shows a notification when no recipient email address is configured. On activation, unless a JVM
 * system property disables it, the component registers itself as an OSGi event handler for two
 * topics. Each matching event reads the "to" address from configuration and either registers or
 * deregisters one shared static notification. Deactivation drops the context and unregisters the
 * handler.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.notification;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class EmailSettings implements EventHandler {

	private ComponentContext component;
	private ServiceRegistration<EventHandler> eventHandlerServiceRegistration = null;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration config;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private INotificationService notificationService;
	/**
	 * Once set it is never cleared, so this instance registers the notification at most once.
	 */
	private boolean registered = false;

	@Activate
	protected void activate(ComponentContext component) {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// the handler is then never registered and the registration field stays null.
		if (Boolean.getBoolean("fr.plugin.reports.notifications.email.disabled")) {
			return;
		}

		this.component = component;
		registerEventHandler();
	}

	protected void registerEventHandler() {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		// The handler only receives events on these two topics, the same ones handleEvent checks.
		dict.put(EventConstants.EVENT_TOPIC, new String[]{"emailsettingschangeevent", "emailpolleventtopic"});
		eventHandlerServiceRegistration = component.getBundleContext().registerService(EventHandler.class, this, dict);
	}

	@Deactivate
	protected void deactivate(ComponentContext component) {
		this.component = null;
		unRegisterEventHandler();
	}

	/**
	 * The bundle has been deactivated so unregister from events.
	 */
	private void unRegisterEventHandler() {

		// Null when activation returned early because of the system property.
		if (this.eventHandlerServiceRegistration == null) {
			return;
		}
		// unregister throws IllegalStateException if the registration is already gone, for example
		// when the bundle has stopped; that case is ignored.
		try {
			this.eventHandlerServiceRegistration.unregister();
		} catch (IllegalStateException ise) {
		}
	}

	public void handleEvent(Event event) {
		if (event.getTopic()
				 .equals("emailsettingschangeevent") || event.getTopic()
																				 .equals("emailpolleventtopic")) {
			String stringValue = config.getStringValue("crashprotection.email.address.to");
			// Only a null address counts as unconfigured; any other value removes the
			// notification.
			if (stringValue == null) {
				checkNotification(true);
			}
			else {
				checkNotification(false);
			}
		}
	}

	private void checkNotification(boolean display) {

		if (display) {
			// Looks the notification up by hash code so it is not registered again if the manager
			// already holds it.
			final INotification byHashCode = notificationService.getManagerInstance()
																.findByHashCode(NOTIFICATION.hashCode());
			if (byHashCode == null && !registered) {
				notificationService.registerNotification(NOTIFICATION);
				registered = true;
			}

		}
		else {
			// Runs on every event with an address set, whether or not the notification was
			// registered.
			notificationService.deregisterNotification(NOTIFICATION);
		}


	}

	protected void bindConfig(IConfiguration config) {
		this.config = config;
	}

	protected void unbindConfig(IConfiguration configuration) {
		// Clears the field only for the bound instance, so unbinding an old reference cannot wipe
		// a newer one.
		if (config == configuration) {
			config = null;
		}
	}

	protected void bindNotificationService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	protected void unbindNotificationService(INotificationService notificationService) {
		if (this.notificationService == notificationService) {
			this.notificationService = null;
		}
	}

	/**
	 * Static, so every instance of this component registers and deregisters the same object.
	 */
	private static INotification NOTIFICATION = new DefaultNotification("Email Configuration", "Email settings are not configured properly, To remove this notification please configure email " +
			"settings (Settings>Email Settings) or disable the plugin(Plugins/DailyReport/Configuration)", (short) 1, false, new INotificationSource() {
		@Override
		public String getID() {
			return "reportsPlugin";
		}

		@Override
		public String getName() {
			return "Plugin: Reports plugin";
		}
	});

}
