/*
 * Serves the UI login page and handles both login and the first-time setting of the admin
 * password. doCommand picks a path from the request: a submitted loginpagepassword is checked by
 * tryAuthorize; when the user manager reports the admin as disabled, it shows either the
 * set-password page or, with __initial_setup, changes the password and then logs in; otherwise it
 * builds the login form with the enabled users and build details. Both tryAuthorize variants
 * validate the credentials, consult the shared UI_LOGIN AuthenticationTimer, replace
 * responseHeaders with a session cookie on success or an expired cookie on failure, and record
 * each failure with the timer.
 */
package com.valbevan.fusionreactor.fim.legacy;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fim.api.FIMUtil;
import com.valbevan.fusionreactor.fim.legacy.support.AuthenticationTimer;
import com.valbevan.fusionreactor.fim.legacy.support.OsgiServiceFinder;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TemplateSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Activated as soon as its mandatory references are satisfied; ConfigurationPolicy.IGNORE means no
 * configuration-admin properties are read for this component.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LoginPage extends PageContributorImpl {
	private static final long DAYS = 86400000;  // 1 Day
	/**
	 * Each MANDATORY_UNARY reference must be available before the component activates; the runtime
	 * fills these fields through the bind and unbind methods below.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IODLicenseService odl;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IVersion version;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IUserManager userManager;

	protected String getPageUrlId() {
		return "login";
	}

	protected String getRequiredLicenceLevel() {
		return "noLicense";
	}

	protected String getRequiredUserLevel() {
		return "none";
	}

	public void doCommand() throws Exception {
		// if we have 'loginpagepassword' try authorise, else we are not logged on
		if (parameters.containsKey("loginpagepassword")) {
			// The four-argument variant returns the body as a string, so its result becomes the
			// page; on failure that body is the JSON error.
			setPageString(tryAuthorize(parameters, requestHeaders, getCurrentUser(), clientAddress));
		} else {
			// check user state
			if (userManager.isAdminDisabled()) {
				// check params for the __initial_setup, this should contain all the data we need to set the admin password
				if (parameters.containsKey("__initial_setup")) {
					// The __initial_setup form supplies the username, the current password, the
					// new password and its confirmation under the field name ignore_password.
					String username = parameters.get("username");
					String oldPass = parameters.get("old_password");
					String pass = parameters.get("password");
					String confirmPass = parameters.get("ignore_password");
					// check the password and confirm are the same
					if (pass.equals(confirmPass)) {
						// update users password to the new password
						userManager.updateUserPassword(username, oldPass, pass);
						// The new password is written back as loginpagepassword so that the login
						// that follows uses the credential that was just set.
						parameters.put("loginpagepassword", pass);
						parameters.put("username", username);
						// This variant writes the page body and the redirect itself, so no
						// setPageString call follows it.
						tryAuthorize(parameters, clientAddress);
					} else {
						setPageString(ResponsePage.errorResponse("Passwords do not match.").toJSONString());
					}
				} else {
					setPageString(doNoUserPage());
				}
			} else {
				PageBuilder pageBuilder = new PageBuilder("login", "login");
				pageBuilder.setShowHeading(false);
				pageBuilder.setShowToc(false);
				TemplateSection ts = new TemplateSection("login", readPartial(context.getBundleContext(), "partials/legacy_login.html"));
				pageBuilder.addSection(ts);
				// Only enabled accounts are offered, sorted in natural String order, so for
				// example bob and admin are listed as admin then bob.
				List users = getUsers(userManager.getAllUsernames());
				Collections.sort(users);

				ts.addValue("users", SerializeJson.serialize(users));
				String revision = "Revision: " + version.getVersion() + ", Build: " + version.getBuildString() + "<br><br>" +
						"<a href='http://www.product.example/support/kb/FRS-458' target=_blank>Third party</a> licensing information." + "<br>" +
						"FusionReactor is a trademark of <a href='http://www.vendor.example' target=_blank>Vendor GmbH</a>." + "<br>" +
						"Patent: <a href='http://www.product.example/patents/' target=_blank'>www.product.example/patents</a>" + "<br>" +
						IPage.COPYRIGHT_HTML_STRING;
				ts.addValue("licence", revision);
				ts.addValue("isFram", configuration.getBooleanValue("enterprise.monitor"));
				ts.addValue("showToc", Boolean.FALSE);
				// The referer header is passed through to the template only when present, so that
				// the form can send it back and the user can return to that page after logging in.
				Object referer = requestHeaders.get("referer");
				if (referer != null) {
					ts.addValue("referer", String.valueOf(referer));
				}
				setPageString(pageBuilder.toJSONString());
			}
		}
	}

	/**
	 * Builds the set-password page shown while the admin account is disabled, carrying the
	 * referer, the build string and the enterprise.monitor flag to the custom section.
	 */
	private String doNoUserPage() {
		PageBuilder builder = new PageBuilder("no_user", "");
		builder.setShowHeading(false);
		builder.setShowToc(false);
		CustomSectionBuilder csb = builder.addCustomSection("set_password", "set_password");

		Object referer = requestHeaders.get("referer");
		if (referer != null) {
			csb.addValue("referer", String.valueOf(referer));
		}
		csb.addValue("licence", version.getBuildString());
		csb.addValue("isFram", configuration.getBooleanValue("enterprise.monitor"));
		return builder.toJSONString();
	}

	/**
	 * Used after initial setup; on success it chooses its own redirect rather than delegating to
	 * FIMUtil.performLoginActions.
	 */
	private void tryAuthorize(Map params, InetAddress remoteAddress) throws Exception {
		String password = (String) params.get("loginpagepassword");
		String username = (String) params.get("username");
		IUser authenticatedUser = userManager.validateCredential(username, password);
		AuthenticationTimer timer = AuthenticationTimer.instance("UI_LOGIN", configuration);
		// canAttempt is checked after the credentials are validated, so a correct password is
		// still refused while the timer is holding back attempts.
		boolean authenticationDelay = !timer.canAttempt();

		// Replaces any headers set earlier in this request, so only the cookie headers chosen
		// below are sent.
		responseHeaders = new HashMap();

		if ((authenticatedUser != null) && !authenticatedUser.isDisabled() && !authenticationDelay) {

			responseHeaders.put("Cache-Control", "no-cache=\"set-cookie\"");
			// The session cookie is set only when the request lacks the x-fusionreactor-eds-id
			// header.
			if (!requestHeaders.containsKey("x-fusionreactor-eds-id")) {
				responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=" + userManager.generateAuthenticationCookie(authenticatedUser) + ";Path=/;HttpOnly");
			}
			//If the user has been kicked out of the UI, the referer is set in the parameters.
			Object referer = parameters.get("referer");
			// The licence service is looked up from the bundle context at this point rather than
			// taken from the injected field.
			IODLicenseService service = (IODLicenseService) OsgiServiceFinder.find(IODLicenseService.class, context.getBundleContext());
			String redirect;
			//If there is no license, they should be tasked to enter one
			if (!service.isLicensed()) {
				// Redirect priority is: an unlicensed install goes to the about page with the
				// initial flag, then a referer parameter if one was sent, and otherwise the home
				// page.
				String location = Link.reactorCommand("about", "&inital=true"); redirect = Link.redirectCommand(location);
			}
			//If there is a referer, they will be redirected to this page.
			else if (referer != null) {
				redirect = Link.redirectCommand(FIMUtil.determineRefererRedirect(referer));
			}
			//Otherwise they will be tasked to the home page.
			else {
				String location = Link.reactorCommand("home"); redirect = Link.redirectCommand(location);
			}
			// The redirect command is sent as text/html with status 200, not as an HTTP redirect.
			setPageString(redirect, "text/html", "200 OK");
		} else {
			String error = "{\"error\":\"";
			// Max-Age=0 with the value UNAUTH makes the browser drop any existing session cookie.
			responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
			// The message is chosen in this order: a disabled user wins over the attempt limit,
			// which wins over a generic failure, so a correct password for a disabled user reports
			// the user as disabled even while the timer is blocking.
			if ((authenticatedUser != null) && authenticatedUser.isDisabled()) { error += "User " + authenticatedUser.getUserName() + " is disabled.\"}"; }
			else if (authenticationDelay) { error += "Too many login attempts.\"}"; }
			else { error += "Login failed.\"}"; }

			// The failure is recorded against the username and the remote address so the timer can
			// throttle later attempts.
			timer.recordFailure((String) params.get("username"), (String) params.get("password"), remoteAddress);
			setPageString(error);
		}
	}

	/**
	 * This is the same check as above, but it returns the body instead of setting it, and on
	 * success it hands the cookie and the redirect decision to FIMUtil.performLoginActions.
	 */
	private String tryAuthorize(Map params, Map headers, String login, InetAddress remoteAddress) throws Exception {
		String password = (String) params.get("loginpagepassword");
		String username = (String) params.get("username");
		IUser authenticatedUser = userManager.validateCredential(username, password);
		AuthenticationTimer timer = AuthenticationTimer.instance("UI_LOGIN", configuration);
		boolean authenticationDelay = !timer.canAttempt();

		responseHeaders = new HashMap();

		if ((authenticatedUser != null) && !authenticatedUser.isDisabled() && !authenticationDelay) {
			return FIMUtil.performLoginActions(requestHeaders, responseHeaders, parameters, FIMUtil.getCookieName(configuration), userManager.generateAuthenticationCookie(authenticatedUser), context);
		} else {
			String error = "{\"error\":\"";
			responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
			if ((authenticatedUser != null) && authenticatedUser.isDisabled()) { error += "User " + authenticatedUser.getUserName() + " is disabled.\"}"; }
			else if (authenticationDelay) { error += "Too many login attempts.\"}"; }
			else { error += "Login failed.\"}"; }

			timer.recordFailure((String) params.get("username"), (String) params.get("password"), remoteAddress);
			return error;
		}
	}

	/**
	 * Only adds users who are not disabled
	 */
	private List getUsers(String[] allUsernames) {
		// Each name is looked up with getUser; an empty array gives an empty list.
		List users = new ArrayList();
		for (String allUsername : allUsernames) {
			if (!userManager.getUser(allUsername).isDisabled()) {
				users.add(allUsername);
			}

		}
		return users;
	}

	/**
	 * Returns a new Hashtable with a single entry that tags this contributor with
	 * RolePasswordFimProvider's login page value.
	 */
	public Dictionary<String, Object> getDictionary() {
		Dictionary<String, Object> d = new Hashtable<>();
		d.put(RolePasswordFimProvider.SCR_FIM__PAGE_KEY, RolePasswordFimProvider.SCR_FIM__LOGIN_VALUE);
		return d;
	}

	protected void bindOdl(IODLicenseService odl) {
		this.odl = odl;
	}

	/**
	 * These unbind methods clear a field only if the service being removed is the one held, so a
	 * replacement bound before the old one is unbound is kept.
	 */
	protected void unbindOdl(IODLicenseService service) {
		if (this.odl == service) this.odl = null;
	}

	protected void bindVersion(IVersion version) {
		this.version = version;
	}

	protected void unbindVersion(IVersion version) {
		if (this.version == version) {
			this.version = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {this.configuration = null; }
	}

	protected void bindUserManager(IUserManager userManager) {
		this.userManager = userManager;
	}

	protected void unbindUserManager(IUserManager manager) {
		if (this.userManager == manager) { this.userManager = null; }
	}
}
