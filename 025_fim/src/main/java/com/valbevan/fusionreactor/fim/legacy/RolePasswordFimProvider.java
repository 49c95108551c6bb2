/*
 * Registers an OSGi identity provider, id "role", that lets users log in with a role name and role
 * password. The declarative-services runtime injects the login and logout page contributors, the
 * user manager, the license service and the raw logger through the bind methods; activate then
 * stores the component context and builds a prefixed logger. Getters hand out the injected pages
 * and fixed texts, while getConfiguration and configure each build a fresh ChangePassword from the
 * injected services and the bundle context to render or apply a password change.
 */
package com.valbevan.fusionreactor.fim.legacy;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityProvider;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class RolePasswordFimProvider implements IFederatedIdentityProvider {
    private static final String NAME = "FusionReactor Role/Password Login";
    protected static final String DESCRIPTION = "This login module allows users to log in using the standard Role and Role Password model.";

    static final String SCR_FIM__PAGE_KEY = "__fim_legacy_page";

    static final String SCR_FIM__LOGIN_VALUE = "login";
    static final String SCR_FIM__LOGOUT_VALUE = "logout";

    static final String id = "role";
    static final String LOG_PREFIX = "RoleFIM";

    /**
     * The target filter expands to (__fim_legacy_page=login), so only a page contributor
     * registered with that property value is bound here; the logout reference below matches the
     * value logout the same way.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, target = '(' + SCR_FIM__PAGE_KEY + '=' + SCR_FIM__LOGIN_VALUE + ')')
    protected IPageContributor loginPage;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, target = '(' + SCR_FIM__PAGE_KEY + '=' + SCR_FIM__LOGOUT_VALUE + ')')
    protected IPageContributor logoutPage;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IUserManager userManager;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IODLicenseService odl;

    /**
     * Set in activate and read by getConfiguration and configure to reach the bundle context, so
     * neither may be called before activation.
     */
    private ComponentContext context;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService rawLogger;
    private IFusionLoggerService logger;
    public static final String PREFIX = "identity";

    protected void activate(ComponentContext context) {
        this.context = context;
        // rawLogger is already bound here because it is a mandatory reference, which the runtime
        // satisfies before activating the component.
        logger = LogTools.prefix("RoleFIM", rawLogger);
        logger.log(PREFIX, Level.INFO, "FusionReactor Role/Password Login loaded.");
    }


    @Override
    public String getId() {
        return id;
    }

    public boolean isAvailable() {
        // This will always be available.
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public IPageContributor getLoginUI() {
        return loginPage;
    }

    @Override
    public IPageContributor getLogoutUI() {
        return logoutPage;
    }

    @Override
    public boolean configurable() {
        return true;
    }

    @Override
    public void getConfiguration(FormSectionBuilder fsb, IUser user, PageBuilder pageBuilder) {
        // Each call creates a new ChangePassword, so this provider keeps no form state between the
        // form being drawn and being submitted.
        ChangePassword cp = new ChangePassword(userManager, odl, user, context.getBundleContext(), rawLogger);
        cp.augmentForm(fsb, pageBuilder);
    }

    @Override
    public ResponsePage configure(Map<String, String> parameters, IUser user) {
        ChangePassword cp = new ChangePassword(userManager, odl, user, context.getBundleContext(), rawLogger);
        // Only these four keys are passed on; any other request parameter is dropped, and a
        // missing key is copied as a null value.
        Map params = new HashMap();
        params.put("username", parameters.get("username"));
        params.put("old_password", parameters.get("old_password"));
        params.put("password", parameters.get("password"));
        params.put("ignore_password", parameters.get("ignore_password"));
        return cp.updateConfiguration(params);
    }

    @Override
    public String getDebugHtml() {
        return "No extra debug information.";
    }


	// OSGi linkages


	protected void bindLoginPage(IPageContributor loginPage) {
		this.loginPage = loginPage; }

	/**
	 * Each unbind here clears its field only when the departing service is the one currently held,
	 * so a newer binding is not wiped out.
	 */
	protected void unbindLoginPage(IPageContributor contributor) {
		if(loginPage == contributor) loginPage = null; }

	protected void bindLogoutPage(IPageContributor logoutPage) {
		this.logoutPage = logoutPage; }

	protected void unbindLogoutPage(IPageContributor contributor) {
		if(logoutPage == contributor) logoutPage = null; }

	protected void bindUserManager(IUserManager userManager) {
		this.userManager = userManager; }

	protected void unbindUserManager(IUserManager manager) {
		if(this.userManager == manager) this.userManager = null; }

	protected void bindOdl(IODLicenseService odl) {
		this.odl = odl; }

	protected void unbindOdl(IODLicenseService service) {
		if(odl == service) odl = null; }

	protected void bindRawLogger(IFusionLoggerService rawLogger)
	{
		this.rawLogger = rawLogger;
	}
	protected void unbindRawLogger(IFusionLoggerService service)
	{
		if(rawLogger == service) rawLogger = null;
	}
}
