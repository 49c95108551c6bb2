package com.valbevan.help;

import com.valbevan.help.ex.HelpConfigurationException;

import java.util.Map;

/**
 * The OSGi service that makes help providers.
 */
public interface IHelpProviderService {

	/**
	 * Makes and configures a help provider.
	 *
	 * @param providerClassName
	 *            the implementation wanted, for example
	 *            "com.valbevan.help.impl.linked.LinkedHelpProvider"
	 * @param configuration
	 *            passed to the provider's configure method
	 * @return the provider, of the type the implementation named provides
	 * @throws HelpConfigurationException
	 *             when there is no such provider or it rejects the configuration
	 */
	Object getHelpProvider(String providerClassName, Map configuration) throws HelpConfigurationException;
}
