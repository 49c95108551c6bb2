package com.valbevan.help.linked;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.ex.HelpConfigurationException;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Help given as links: each help key names a page of the online documentation and the text of the
 * link to it, for example "install.guide.home".
 */
public interface ILinkedHelpProvider {

	/**
	 * @return the name of this provider
	 */
	String getName();

	/**
	 * @param configuration
	 *            the provider's settings, for example "file", the catalog to read
	 * @throws HelpConfigurationException
	 *             when the settings cannot be used
	 */
	void configure(Map configuration) throws HelpConfigurationException;

	/**
	 * @return the catalogs the help is drawn from
	 */
	List<IHelpCatalog> getCatalogs();

	/**
	 * @return the languages help is available in
	 */
	List<Locale> getSupportedLocales();

	/**
	 * @param locale
	 *            the language used when a call names none
	 */
	void setDefaultLocale(Locale locale);

	/**
	 * @return the address of the help page for a key, in the default language
	 */
	URL getURL(String key);

	/**
	 * @return the address of the help page for a key, in the given language
	 */
	URL getURL(String key, Locale locale);

	/**
	 * @return the link text for a key, in the default language
	 * @throws IllegalArgumentException
	 *             when the key is not known
	 */
	String getDisplayText(String key) throws IllegalArgumentException;

	/**
	 * @return the link text for a key, in the given language
	 * @throws IllegalArgumentException
	 *             when the key is not known
	 */
	String getDisplayText(String key, Locale locale) throws IllegalArgumentException;
}
