/*
 * Tracks registered identity provider services with a ServiceTracker and picks which one handles
 * logins. activate creates the tracker and the prefixed logger, then opens the tracker, whose
 * callbacks log each provider as it arrives and leaves. getProvider picks the configured provider
 * with the role/password provider as fallback, and forces that fallback while the user manager
 * reports admin disabled. getProvider(id) looks up by id with the same fallback, and getProviders
 * exposes the tracked set to the configuration and debug pages.
 */
package com.valbevan.fusionreactor.fim.internal.manager;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityProvider;
import com.valbevan.fusionreactor.fim.legacy.RolePasswordFimProvider;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.Collection;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This is the Federated Identity Manager provider bundle and service. The goal
 * of this bundle is to track FIM providers.
 *
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class FederatedIdentityManagerImpl implements IFederatedIdentityManager {

    final static String LOG_PREFIX = "Manager";


    /**
     * This references the raw logging service, and should not be referenced
     * directly outside of the activate/deactivate methods.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService rawLogger;

    /**
     * This is used for logging within the main code of the component
     */
    private IFusionLoggerService logger;

    private static final String PREFIX = "identity";

    private ComponentContext context;

    /**
     * Created and opened in activate; getTracked returns a snapshot of the current providers
     * sorted by service reference, which every lookup here iterates.
     */
    protected ServiceTracker<IFederatedIdentityProvider, IFederatedIdentityProvider> providers;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager userManager;

    /**
     * Component activated
     *
     * @param context the context to start the bundle
     */
    protected void activate(ComponentContext context) {
        this.context = context;

        // The customizer returns the service object itself, so the tracked values are the
        // providers; logger is used only inside the callbacks, which can start only once open is
        // called below.
        providers = new ServiceTracker(context.getBundleContext(), IFederatedIdentityProvider.class.getName(), new ServiceTrackerCustomizer<IFederatedIdentityProvider, IFederatedIdentityProvider>() {


            @Override
            public IFederatedIdentityProvider addingService(ServiceReference<IFederatedIdentityProvider> serviceReference) {
                final IFederatedIdentityProvider provider = context.getBundleContext().getService(serviceReference);
                logger.log(PREFIX, Level.FINE, "Tracking new provider <" + provider.getName() + ">");
                return provider;
            }

            // Property changes keep the same tracked object, so nothing needs updating.
            @Override
            public void modifiedService(ServiceReference<IFederatedIdentityProvider> serviceReference, IFederatedIdentityProvider provider) {

            }

            @Override
            public void removedService(ServiceReference<IFederatedIdentityProvider> serviceReference, IFederatedIdentityProvider provider) {
                logger.log(PREFIX, Level.FINE, "Stopped tracking provider <" + provider.getName() + ">");
            }
        });

        logger = LogTools.prefix(LOG_PREFIX, rawLogger);
        logger.log(PREFIX, Level.FINE, "Debug logging is enabled.");
        logger.log(PREFIX, Level.INFO, "Federated Identity Manager active.");

        // Opened last so that addingService, which logs through logger, never runs before logger
        // is assigned; passing true tracks all matching services regardless of class space.
        providers.open(true);
    }

    /**
     * Component deactivated
     *
     * @param context the context to close the bundle
     */
    protected void deactivate(ComponentContext context) {
        logger.log(PREFIX, Level.WARNING, "Federated Identity Manager is deactivating. Authentication will no longer be possible for this instance.");
    }

    public IFederatedIdentityProvider getProvider() {
        IFederatedIdentityProvider returnProvider = null;

        // The role/password provider is the fallback and the only choice while admin is disabled
        IFederatedIdentityProvider rolepass = null;

        // The role/password provider is remembered whenever it is seen. The first other provider
        // whose id equals the stored fim.provider value wins and stops the loop. Example: with
        // role/password and a provider "saml" tracked, a stored "saml" gives saml, and a stored
        // "other" gives role/password.
        for (IFederatedIdentityProvider provider : providers.getTracked().values()) {
            if (provider instanceof RolePasswordFimProvider) {
                returnProvider = provider;
                rolepass = provider;
            } else {
                if (provider.getId().equals(config.getStringValue("fim.provider"))) {
                    returnProvider = provider;
                    break;
                }
            }
        }

        // Admin disabled overrides the configured choice with the role/password provider, which is
        // null if that provider is not tracked; with no providers at all the method returns null.
        if (userManager.isAdminDisabled()) {
            returnProvider = rolepass;
        }

        return returnProvider;
    }

    public IFederatedIdentityProvider getProvider(String id) {
        IFederatedIdentityProvider returnProvider = null;
        // Same scan with a case-insensitive match, so id "SAML" finds "saml"; the role/password
        // provider is never matched by id and serves only as the fallback.
        for (IFederatedIdentityProvider provider : providers.getTracked().values()) {
            if (provider instanceof RolePasswordFimProvider) {
                returnProvider = provider;
            } else if (provider.getId().equalsIgnoreCase(id)) {
                returnProvider = provider;
                break;
            }
        }
        return returnProvider;
    }

    public Collection<IFederatedIdentityProvider> getProviders() {
        // Values of a fresh snapshot, so callers iterating it are not affected by providers that
        // arrive or leave meanwhile.
        return providers.getTracked().values();
    }

    protected void bindRawLogger(IFusionLoggerService rawLogger) {
        this.rawLogger = rawLogger;
    }

    protected void unbindRawLogger(IFusionLoggerService service) {
        // Clears the logger only when the departing service is the one held, so a late unbind
        // leaves a newer binding intact.
        if (this.rawLogger == service) {
            this.rawLogger = null;
        }
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(IConfiguration configuration) {
        // Same identity check, applied to the configuration service.
        if (this.config == configuration) {
            this.config = null;
        }
    }

    protected void bindUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }

    protected void unbindUserManager(IUserManager manager) {
        // Same identity check, applied to the user manager.
        if (this.userManager == manager) {
            this.userManager = null;
        }
    }

}
