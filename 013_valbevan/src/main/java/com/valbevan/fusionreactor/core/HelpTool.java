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

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;
import org.apache.felix.scr.annotations.Service;

/**
 * Hands out one shared help provider held in static fields, so bind, unbind and lookups affect
 * every instance. As a component it binds the help provider service, when there is one, and
 * offers the shared provider as the {@link ILinkedHelpProvider} service: each call is answered by
 * {@link #getHelp()}.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILinkedHelpProvider.class)
@References({
	@Reference(name = "service", referenceInterface = IHelpProviderService.class,
			cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC,
			bind = "bindService", unbind = "unbindService")
})
public class HelpTool implements ILinkedHelpProvider {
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
		if (HelpTool.service == outgoing) {
			HelpTool.service = null;
			HelpTool.helpProvider = null;
		}
	}

	/**
	 * Until this has run, a bound service is asked to configure the provider with a null map.
	 * Clearing the cached provider makes the next getHelp() fetch one with this map.
	 */
	public static void initializeHelp(Object fileObject) {
		HelpTool.configMap = new HashMap();
		configMap.put("file", fileObject);
		HelpTool.helpProvider = null;
	}

	public static ILinkedHelpProvider getHelp() {
		if (HelpTool.service != null && HelpTool.helpProvider == null) {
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
		// With no service bound, or when the lookup failed, a placeholder provider is built and
		// cached, so a later bind or initializeHelp replaces it.
		if (HelpTool.service == null || HelpTool.helpProvider == null) {
			HelpTool.helpProvider = new ILinkedHelpProvider() {

				public void setDefaultLocale(Locale locale) {

				}

				public List<Locale> getSupportedLocales() {
					return new ArrayList<Locale>();
				}

				public String getName() {
					return "*Help Missing*";
				}

				public String getDisplayText(String key, Locale locale)
						throws IllegalArgumentException {
					return "*Help Missing*";
				}

				public String getDisplayText(String key)
						throws IllegalArgumentException {
					return "*Help Missing*";
				}

				public List<IHelpCatalog> getCatalogs() {
					return new ArrayList<IHelpCatalog>();
				}

				public void configure(Map configuration) throws HelpConfigurationException {

				}

				public URL getURL(String key, Locale locale) {
					return this.getURL(key);
				}

				public URL getURL(String key) {
					try {
						return new URL("http://localhost/");
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}
				}
			};
		}
		return HelpTool.helpProvider;
	}

	public String getName() {
		return getHelp().getName();
	}

	public void configure(Map configuration) throws HelpConfigurationException {
		getHelp().configure(configuration);
	}

	public List<IHelpCatalog> getCatalogs() {
		return getHelp().getCatalogs();
	}

	public List<Locale> getSupportedLocales() {
		return getHelp().getSupportedLocales();
	}

	public void setDefaultLocale(Locale locale) {
		getHelp().setDefaultLocale(locale);
	}

	public URL getURL(String key) {
		return getHelp().getURL(key);
	}

	public URL getURL(String key, Locale locale) {
		return getHelp().getURL(key, locale);
	}

	public String getDisplayText(String key) throws IllegalArgumentException {
		return getHelp().getDisplayText(key);
	}

	public String getDisplayText(String key, Locale locale) throws IllegalArgumentException {
		return getHelp().getDisplayText(key, locale);
	}
}
