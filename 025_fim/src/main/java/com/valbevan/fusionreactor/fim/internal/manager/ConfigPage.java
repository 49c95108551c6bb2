/*
 * Serves the login settings page: one form with a global tab for choosing the preferred identity
 * provider, plus one tab per tracked provider. Each request runs doCommand, which first applies a
 * submitted form and then rebuilds the page with serve, so the form shows the saved values. A
 * global save goes through the configuration service, and a provider tab goes to that provider's
 * configure call. The provider list comes from the manager cast in activate, and the __selectedTab
 * value ties a submit to the tab and provider that drew it.
 */
package com.valbevan.fusionreactor.fim.internal.manager;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityProvider;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

/**
 * This is the FIM Configuration Page implementation. This bundle is responsible
 * for providing FIM interaction of users that have access to the configuration portion.
 *
 */

@SuppressWarnings("Duplicates")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ConfigPage extends PageContributorImpl {

    /**
     * URL id of this page, and also the id that the save button's command link points back to.
     */
    private static final String pageId = "fimconfig";

    // Federated identity manager
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IFederatedIdentityManager fimmRef;
    /**
     * Same service as fimmRef, cast to the implementation in activate so that getProviders can be
     * called; every page build and every submit reads it.
     */
    private FederatedIdentityManagerImpl fimm;

    // Internal components
    private ComponentContext context;

    // FusionReactor Injected services
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration config;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IUserManager userManager;

    /**
     * Name of the drop-down field on the global tab, and the only key passed to applyChanges on a
     * global save.
     */
    private static final String FIM_PROVIDER_KEY = "fim__provider";


    @Override
    protected void activate(ComponentContext context) {
        super.activate(context);
        this.context = context;
        // Mandatory references are bound before activate runs, so fimmRef is already set here; the
        // cast fails if the bound manager is not a FederatedIdentityManagerImpl.
        this.fimm = (FederatedIdentityManagerImpl) fimmRef;
    }

    @Override
    protected String getPageUrlId() {
        return pageId;
    }

    @Override
    protected void doCommand() throws Exception {
        ResponsePage response = null;
        // The page is built after the submit is applied, so the form shows the values as they
        // are after this save. Removing "submit" keeps it out of the parameters handed to a
        // provider's configure call.
        if (parameters.get("submit") != null) { // let this command double as a configuration update...
            parameters.remove("submit");
            response = this.processSubmit();
            // A null result from processSubmit covers a global save and a tab with no matching
            // configurable provider, and each of these is shown as success; a rejected
            // configuration comes back as an error.
            if (response == null) {
                response = ResponsePage.successResponse("Configuration updated.");
            }
        }
        PageBuilder pageBuilder = this.serve();
        if (response != null) {
            // Set only after a submit, so a plain page view carries no response banner.
            pageBuilder.setResponse(response);
        }
        this.setPageString(pageBuilder.toJSONString());
    }

    private ResponsePage processSubmit() {
        try {
            // The global tab saves only the preferred-provider field, so no other form parameters
            // reach the configuration service.
            if (parameters.get("__selectedTab").equals("__global")) {
                HashMap<String, Object> filtered = new LinkedHashMap<String, Object>();
                filtered.put(FIM_PROVIDER_KEY, parameters.get(FIM_PROVIDER_KEY));
                config.applyChanges(filtered);
            } else {
                // On any other tab, the first configurable provider whose id equals the tab id
                // receives the whole parameter map and the current user, and its ResponsePage is
                // returned unchanged; a provider that is not configurable is skipped even when its
                // id matches.
                for (IFederatedIdentityProvider provider : this.fimm.getProviders()) {
                    if (provider.configurable() && parameters.get("__selectedTab").equals(provider.getId())) {
                      return provider.configure(this.parameters,currentUser);
                    }
                }
            }
        } catch (ConfigurationInvalidException e) {
            // A rejected configuration is reported on the page through its message instead of
            // propagating out of doCommand.
            e.printStackTrace();
            return ResponsePage.errorResponse(e.getMessage());
        }
        return null;
    }

    private PageBuilder serve() {
        PageBuilder pageBuilder = new PageBuilder(pageId, "Manage Logins");
        pageBuilder.addJsSource("func://" + readPartial(context.getBundleContext(), "partials/globals.js"));
        pageBuilder.addJsSource("js/functions.js");
        FormSectionBuilder fsb = pageBuilder.addFormSection("fusionreactorsettings", "XXXXX"); // placeholder title, the header is hidden
        fsb.setShowHeader(false);
        // The button links back to this page with a submit flag, which is the parameter doCommand
        // checks before running processSubmit.
        fsb.setSubmitButton("Save Login Settings", Link.reactorCommand(this.getPageUrlId(),"&submit"),null,null, FormSectionBuilder.Position.Bottom);
        addGlobalSettings(fsb);
        addProviderSettings(fsb,pageBuilder);

        // Carries the submitted tab id into the rebuilt form, so the user stays on the tab they
        // just saved.
        if (parameters.containsKey("__selectedTab")) {
            fsb.setSelectedTab(parameters.get("__selectedTab"));
        }

        return pageBuilder;
    }

    private void addGlobalSettings(FormSectionBuilder fsb) {
        fsb.addHeader("__global", "Global Settings");

        // Maps provider id to display name in tracker order; the ids are the values the drop-down
        // submits.
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (IFederatedIdentityProvider provider : this.fimm.getProviders()) {
            values.put(provider.getId(), provider.getName());
        }
        String currentProvider = config.getStringValue("fim.provider");
        // A stored id that no tracked provider has is removed and the key read again, and the
        // drop-down gets whatever comes back. For example, a stored "x" while only "a" and "b" are
        // tracked is removed.
        if (!values.keySet().contains(currentProvider)) {
            config.removeKey("fim.provider");
            currentProvider = config.getStringValue("fim.provider");
        }
        fsb.addDropDownSelector(FIM_PROVIDER_KEY, "Preferred Identity Provider", "This provider will be used as the default login mechanism.  The Role/Password Provider will always be available, even if it is not selected here.", values, currentProvider);

    }

    private void addProviderSettings(FormSectionBuilder fsb, PageBuilder builder) {
        for (IFederatedIdentityProvider provider : this.fimm.getProviders()) {
            // Each provider gets a tab keyed by its id, which is the value processSubmit compares
            // with __selectedTab.
            fsb.addHeader(provider.getId(), provider.getName());
            if (provider.configurable()) {
              // Configurable providers add their own fields to the shared form and are also given
              // the page builder.
              provider.getConfiguration(fsb,this.currentUser,builder);
            } else {
                fsb.addDescriptionField("This provider cannot be configured here.");
            }
        }
    }


    // Service Handling
    protected void bindFimmRef(IFederatedIdentityManager fimmRef) {
        this.fimmRef = fimmRef;
    }

    protected void unbindFimmRef(IFederatedIdentityManager fimmRef) {
        // Clears the field only when the departing service is the one held, so an unbind that
        // arrives after a newer bind leaves the newer service in place.
        if (this.fimmRef == fimmRef) this.fimmRef = null;
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(IConfiguration configuration) {
        // Same identity check as unbindFimmRef.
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
