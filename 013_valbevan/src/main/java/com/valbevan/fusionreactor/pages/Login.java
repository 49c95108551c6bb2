/*
 * Serves the login page as JSON for a page-template front end and handles the login form it posts
 * back. A request carrying "loginpagepassword" is checked against the user manager and a throttle
 * timer, and the page becomes either a redirect with a fresh auth cookie or a JSON error. While
 * the admin account is disabled, a set-password form is shown instead; submitting it changes the
 * password, logs in through the same credential path and may start a registration thread.
 * Otherwise the page lists enabled users and licence info. Both tryAuthorize variants replace the
 * inherited headers map, which is how cookies reach the response.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.universalProcessor.AuthenticationTimer;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.rest.EnterpriseAutoRegister;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.ui.Layout;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * With immediate set, the component activates as soon as its three mandatory references are bound,
 * rather than on first use.
 */
@Component(immediate = true)
public class Login extends PageContributorImpl {
	private static final long DAYS = 1000 * 60 * 60 * 24;

	/**
	 * Mandatory unary: SCR injects exactly one service here through bindOdl and unbindOdl, and the
	 * component is not active without it.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService odl;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IUserManager userManager;

	@Override
	protected String getPageId() {
		return "login";
	}

	@Override
	protected String getRequiredLicenceLevel() {
		return "noLicense";
	}

	@Override
	protected String getRequiredUserLevel() {
		// Login has to be reachable before anyone is signed in, so no user level is demanded.
		return "none";
	}

	@Override
	public void doCommand() throws Exception {
		// A login submission is handled before the admin-disabled check, so it works in either
		// state; the returned redirect or error JSON becomes the page.
		if (parameters.containsKey("loginpagepassword")) {
			setPageString(tryAuthorize(parameters, headers, getCurrentUser(), clientAddress));
			return;
		}

		if (userManager.isAdminDisabled()) {
			// The set-password form posts "__initial_setup"; without it the form itself is shown.
			if (parameters.containsKey("__initial_setup")) {
				final String username = parameters.get("username");
				final String oldPass = parameters.get("old_password");
				final String pass = parameters.get("password");
				final String confirmPass = parameters.get("ignore_password");
				// The password changes only when both entries match; the old password goes along
				// for the user manager to check.
				if (pass.equals(confirmPass)) {
					userManager.updateUserPassword(username, oldPass, pass);

					// Now log the user in!
					parameters.put("loginpagepassword", pass);
					parameters.put("username", username);
					tryAuthorize(parameters, clientAddress);
					
					// Runs after tryAuthorize whether or not the login succeeded.
					runRegisterTracker();
				} else {
					setPageString(ResponsePage.errorResponse("Passwords do not match.").toJSONString());
				}
			} else {
				setPageString(doNoUserPage());
			}
			return;
		}

		final PageBuilder pageBuilder = new PageBuilder("login", "login");
		pageBuilder.setShowHeading(false);
		pageBuilder.setShowToc(false);

		final CustomSectionBuilder csb = pageBuilder.addCustomSection("login", "login");

		// Only enabled accounts are offered, sorted by String natural order before serialization.
		final List users = getUsers(userManager.getAllUsernames());
		Collections.sort(users);
		csb.addValue("users", SerializeJson.serialize(users));
		csb.addValue("licence", odl.getInfo());
		csb.addValue("isFram", Layout.isFram());
		csb.addValue("showToc", Boolean.FALSE);
		// Sent to the page so it can come back as the "referer" parameter that tryAuthorize reads.
		Object referer = requestHeaders.get("referer");
		
		if (referer != null) {
			csb.addValue("referer", String.valueOf(referer));
		}
		setPageString(pageBuilder.toJSONString());
	}

	/**
	 * Any value of the system property starts registration; the thread is a daemon so it cannot
	 * keep the JVM alive and it runs apart from the response.
	 */
	private void runRegisterTracker() {
		String property = System.getProperty("frregisterwith");
		if (property != null) {
			final Thread registerUpdate = new Thread(new EnterpriseAutoRegister(userManager, true), "Enterprise Register Update Thread");
			registerUpdate.setDaemon(true);
			registerUpdate.start();
		}
	}

	/**
	 * Builds the "set_password" section used when the admin account is disabled, carrying the same
	 * referer and licence values as the login form.
	 */
	private String doNoUserPage() {
		PageBuilder builder = new PageBuilder("no_user", "");
		builder.setShowHeading(false);
		builder.setShowToc(false);

		final CustomSectionBuilder csb = builder.addCustomSection("set_password", "set_password");
		Object referer = requestHeaders.get("referer");
		if (referer != null) {
			csb.addValue("referer", String.valueOf(referer));
		}
		csb.addValue("licence", odl.getInfo());
		csb.addValue("isFram", Layout.isFram());

		return builder.toJSONString();
	}

	/**
	 * Void variant: sets the page itself as text/html with 200 OK. Credentials are validated
	 * before the throttle check, and success needs an existing, enabled user and no throttle
	 * delay.
	 */
	private void tryAuthorize(final Map params, InetAddress remoteAddress) throws Exception {
		final String password = (String) params.get("loginpagepassword");
		final String username = (String) params.get("username");
		IUser authenticatedUser = userManager.validateCredential(username, password);
		AuthenticationTimer timer = AuthenticationTimer.instance("UI_LOGIN");
		boolean authenticationDelay = !timer.canAttempt();

		headers = new HashMap<String, String>();
		if ((authenticatedUser != null) && (!authenticatedUser.isDisabled()) && (!authenticationDelay)) {
			final IUser user = authenticatedUser;
			this.headers.put("Cache-Control", "no-cache=\"set-cookie\"");
			this.headers.put("Set-Cookie", FusionReactor.getCookieName() + "=" + userManager.generateAuthenticationCookie(user) + ";Path=/;HttpOnly");
			Object referer = parameters.get("referer");
			IODLicenseService service = OsgiServiceFinder.find(IODLicenseService.class);
			String redirect;
			// Precedence: an unactivated licence sends the user to the about page with its initial
			// flag, then a referer target, else home.
			if (!service.isActivated()) {
				String location = Link.reactorCommand("about", "&inital=true");
				redirect = Link.redirectCommand(location);
			} else if (referer != null) {
				redirect = Link.redirectCommand(determineRefererRedirect(referer));
			} else {
				String location = Link.reactorCommand("home");
				redirect = Link.redirectCommand(location);
			}
			setPageString(redirect, "text/html", "200 OK");
		} else {
			String error = "{\"error\":\"";
			// Max-Age=0 makes the browser drop any auth cookie at once on failure.
			headers.put("Set-Cookie", FusionReactor.getCookieName() + "=UNAUTH;Path=/;Max-Age=0");
			// Error precedence is disabled user, then too many attempts, then a generic failure;
			// every failure is recorded against the remote address.
			if (authenticatedUser != null && authenticatedUser.isDisabled()) {
				error += "User " + authenticatedUser.getUserName() + " is disabled!\"}";
			} else if (authenticationDelay) {
				error += "Too many login attempts!\"}";
			} else {
				error += "Login failed\"}";
			}
			timer.recordFailure((String) params.get("username"), (String) params.get("password"), remoteAddress);
			setPageString(error);
		}
	}

	/**
	 * Same checks as the void variant, but returns the redirect command or error JSON for the
	 * caller to set as the page.
	 */
	private String tryAuthorize(final Map params, final Map headers, final String login, InetAddress remoteAddress) throws Exception {
		final String password = (String) params.get("loginpagepassword");
		final String username = (String) params.get("username");
		IUser authenticatedUser = userManager.validateCredential(username, password);
		AuthenticationTimer timer = AuthenticationTimer.instance("UI_LOGIN");
		boolean authenticationDelay = !timer.canAttempt();

		this.headers = new HashMap<String, String>();
		if ((authenticatedUser != null) && (!authenticatedUser.isDisabled()) && (!authenticationDelay)) {
			final IUser user = authenticatedUser;
			this.headers.put("Cache-Control", "no-cache=\"set-cookie\"");
			this.headers.put("Set-Cookie", FusionReactor.getCookieName() + "=" + userManager.generateAuthenticationCookie(user) + ";Path=/;HttpOnly");
			Object referer = parameters.get("referer");
			IODLicenseService service = OsgiServiceFinder.find(IODLicenseService.class);
			String redirect;
			if (!service.isActivated()) {
				redirect = Link.reactorCommand("about", "&inital=true");
			} else if (referer != null) {
				redirect = determineRefererRedirect(referer);
			} else {
				redirect = Link.reactorCommand("home");
			}

			// Each branch yields a bare target, so redirectCommand wraps it once here.
			return Link.redirectCommand(redirect);
		}

		String error = "{\"error\":\"";
		this.headers.put("Set-Cookie", FusionReactor.getCookieName() + "=UNAUTH;Path=/;Max-Age=0");
		if (authenticatedUser != null && authenticatedUser.isDisabled()) {
			error += "User " + authenticatedUser.getUserName() + " is disabled!\"}";
		} else if (authenticationDelay) {
			error += "Too many login attempts!\"}";
		} else {
			error += "Login failed\"}";
		}
		timer.recordFailure((String) params.get("username"), (String) params.get("password"), remoteAddress);
		return error;
	}

	/**
	 * Keeps the query part from the first '?' so the user returns to the page they came from.
	 * Example: ".../?p=threads&x=1" gives "?p=threads&x=1"; ".../?p=logout" or a referer with no
	 * '?' gives home, which avoids looping back to login or logout.
	 */
	private String determineRefererRedirect(Object referer) {
		String refererStr = String.valueOf(referer);
		if (!refererStr.contains("?")) {
			return Link.reactorCommand("home");
		}
		refererStr = refererStr.substring(refererStr.indexOf("?"));
		if (refererStr.contains("p=login") || refererStr.contains("p=logout")) {
			return Link.reactorCommand("home");
		}
		return refererStr;
	}

	/**
	 * Looks up each name in turn and skips disabled ones; for ["admin","bob"] with bob disabled
	 * the result is ["admin"].
	 */
	private List getUsers(String[] allUsernames) {
		List users = new ArrayList();
		for (String allUsername : allUsernames) {
			if (!userManager.getUser(allUsername).isDisabled()) {
				users.add(allUsername);
			}
		}
		return users;
	}

	protected void bindOdl(IODLicenseService odl) {
		this.odl = odl;
	}

	/**
	 * Clears the field only when the departing service is the one held, so a replacement bound
	 * first is not wiped.
	 */
	protected void unbindOdl(IODLicenseService service) {
		if (odl == service) {
			odl = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindUserManager(IUserManager userManager) {
		this.userManager = userManager;
	}

	protected void unbindUserManager(IUserManager manager) {
		if (userManager == manager) {
			userManager = null;
		}
	}
}
