package com.valbevan.fusionreactor.fim.api;

import java.util.Collection;

/**
 * A federated identity manager provides a method of delegating authentication to another external agency.
 * <p/>
 * In the simple configuration the IdentityManager has only one IdentityProvider, but if multiple are available then the manager provides a method of switching
 * between the providers.
 */
public interface IFederatedIdentityManager {
   /**
    * Shared module name "identity"; components should use this constant rather than repeating the
    * literal.
    */
   public static final String MODULE_LOG = "identity";

   /**
    * Return the current IdentityProvider
    *
    * @return the current IdentityProvider
    */
   public IFederatedIdentityProvider getProvider();

   /**
    * Find and return the IdentityProvider with the given identity, and if it is configured correctly. If not then the current
    * IdentityProvider should be returned.
    *
    * @param id The ID of the provider to return.
    * @return the IdentityProvider with the given identity or the current provider.
    */
   public IFederatedIdentityProvider getProvider( String id );

   /**
    * Return the available providers.
    *
    * @return the available providers
    */
   public Collection<IFederatedIdentityProvider> getProviders();
}
