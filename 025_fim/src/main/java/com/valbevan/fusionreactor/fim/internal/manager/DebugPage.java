/*
 * Renders a read-only diagnostics page for the federated identity manager: a manager table and a
 * table of the tracked providers with the classes behind each one. doCommand builds the whole page
 * in one pass on each request and adds a copy-to-clipboard button backed by a bundle script. The
 * provider list comes from the manager implementation cast in activate.
 */
package com.valbevan.fusionreactor.fim.internal.manager;

import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityProvider;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DebugPage extends PageContributorImpl {

    private static final String pageId = "fim";

    // Federated identity manager
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IFederatedIdentityManager fimmRef;
    /**
     * Implementation view of fimmRef, set in activate and used only for getProviders.
     */
    private FederatedIdentityManagerImpl fimm;

    // Internal components
    private ComponentContext context;

    @Override
    protected void activate(ComponentContext context) {
        super.activate(context);
        this.context = context;
        this.fimm = (FederatedIdentityManagerImpl) fimmRef;
    }

    @Override
    protected String getPageUrlId() {
        return pageId;
    }

    @Override
    protected void doCommand() throws Exception {

        PageBuilder pageBuilder = new PageBuilder(pageId, "FusionReactor - Federated Identity Manager");
        // No response banner, since this page only reads state.
        pageBuilder.setResponse(null);
        pageBuilder.addTopControl(new ButtonControl("copy_to_clipboard", "Copy to Clipboard", "", IControl.Icon.copy, ""));
        pageBuilder.addRefreshControl(PageBuilder.RefreshValue.None);
        pageBuilder.addCssSource("css/extra.css");
        // The script is loaded from this bundle's resources and backs the copy button added above.
        pageBuilder.addJsSource(buildBundleResourceLink("/js/copytoclipboard.js"));

        pageBuilder.addSection(getManagerSection());
        pageBuilder.addSection(getRegisteredProvidersSection(pageBuilder));

        this.setPageString(pageBuilder.toJSONString());

    }

    private Section getManagerSection() {
        // Manager table with a single fixed row.
        TableSection ts = new TableSection("fim_manager", "FIM Manager");
        ts.addRowToTable(new Row("Placeholder", "Placeholder"));
        return ts;
    }

    private Section getRegisteredProvidersSection(PageBuilder pageBuilder) {
        // With nothing tracked, a warning box replaces the table; in that state the manager's
        // getProvider returns null, so no login mechanism can be chosen.
        if (this.fimm.getProviders().size() == 0) {
            CustomSection cs = new CustomSection("fim_providers", "FIM Registered Providers", "", "text");
            cs.addValue("content", "Warning: There are no registered providers.  This is an exception case.  Further logins and authentication may not be possible!");
            cs.addValue("class", " left alert alert-error");
            return cs;
        }

        // The title carries the provider count, e.g. "FIM Registered Providers (2)" when two
        // providers are tracked.
        TableSection ts = new TableSection("fim_providers", "FIM Registered Providers (" + this.fimm.getProviders().size() + ")");
        for (IFederatedIdentityProvider provider : this.fimm.getProviders()) {
            StringBuilder debugBlock = new StringBuilder();
            // The right cell is built as HTML from class names, showing which implementation backs
            // the provider and, when present, its login and logout UI.
            debugBlock.append("<b>" + "Provided by " + "</b>" + " <tt>" + provider.getClass().getName() + "</tt><br>");
            // Login and logout UI lines are left out when the provider returns null for them.
            if (provider.getLoginUI() != null) {
                debugBlock.append("<b>Login UI:</b> <tt>" + provider.getLoginUI().getClass().getName() + "</tt><br>");
            }
            if (provider.getLogoutUI() != null) {
                debugBlock.append("<b>Logout UI:</b> <tt>" + provider.getLogoutUI().getClass().getName() + "</tt><br>");
            }

            debugBlock.append("<b>Configurable:</b> <tt>" + provider.configurable() + "</tt><br>");

            // Provider-supplied debug HTML is appended unchanged below the class details.
            if (provider.getDebugHtml() != null) {
                debugBlock.append("<br>" + provider.getDebugHtml() + "<br>");
            }

            // The left cell shows the provider name in bold above its description in italics.
            ts.addRowToTable(new Row("<b>" + provider.getName() + "</b><br><i>" + provider.getDescription() + "</i>", debugBlock.toString()));
        }
        return ts;
    }

    // Service Handling
    protected void bindFimmRef(IFederatedIdentityManager fimmRef) {
        this.fimmRef = fimmRef;
    }

    protected void unbindFimmRef(IFederatedIdentityManager fimmRef) {
        // Clears the reference only if it is the instance being unbound.
        if (this.fimmRef == fimmRef) this.fimmRef = null;
    }
}
