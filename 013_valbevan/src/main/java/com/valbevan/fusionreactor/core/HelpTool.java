package com.valbevan.fusionreactor.core;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.IHelpProviderService;
import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hands out one shared help provider held in static fields, so bind, unbind and lookups affect
 * every instance.
 */
public class HelpTool {
	private static IHelpProviderService service = null;
	private static ILinkedHelpProvider helpProvider;
	private static Map configMap;

	protected void bindService(IHelpProviderService incoming) {
		HelpTool.service = incoming;
		// Clearing the cached provider makes the next getHelp() fetch a provider from the newly
		// bound service.
		HelpTool.helpProvider = null;
	}

	protected void unbindService(IHelpProviderService outgoing) {
		HelpTool.service = null;
		HelpTool.helpProvider = null;
	}

	/**
	 * Must run before the first getHelp() with a bound service, or the provider is configured with
	 * a null map.
	 */
	public static void initializeHelp(Object fileObject) {
		HelpTool.configMap = new HashMap();
		configMap.put("file", fileObject);
	}

	public static ILinkedHelpProvider getHelp() {
		// With no service bound, a placeholder provider is built on every call and cached, so a
		// later bind replaces it.
		if (HelpTool.service == null) {
			HelpTool.helpProvider = new ILinkedHelpProvider() {

				public void setDefaultLocale(Locale arg0) {

				}

				public List<Locale> getSupportedLocales() {
					return new ArrayList<Locale>();
				}

				public String getName() {
					return "*Help Missing*";
				}

				public String getDisplayText(String arg0, Locale arg1)
						throws IllegalArgumentException {
					return "*Help Missing*";
				}

				public String getDisplayText(String arg0)
						throws IllegalArgumentException {
					return "*Help Missing*";
				}

				public List<IHelpCatalog> getCatalogs() {
					return new ArrayList<IHelpCatalog>();
				}

				public void configure(Map arg0) throws HelpConfigurationException {

				}

				public URL getURL(String arg0, Locale arg1) {
					return this.getURL(arg0);
				}

				public URL getURL(String arg0) {
					try {
						return new URL("http://localhost/");
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}
				}
			};
		} else if (HelpTool.helpProvider == null) {
			try {
				HelpTool.helpProvider = (ILinkedHelpProvider) HelpTool.service
						.getHelpProvider(
								"com.valbevan.help.impl.linked.LinkedHelpProvider",
								HelpTool.configMap);
				// Locale is fixed to US rather than taken from the host.
				HelpTool.helpProvider.setDefaultLocale(Locale.US);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This can return null when the lookup failed.
		return HelpTool.helpProvider;
	}
}
