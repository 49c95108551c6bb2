/*
 * Logs a user out by overwriting the auth cookie with an expired UNAUTH value and redirecting to
 * the login page.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true)
public class Logout extends PageContributorImpl {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IUserManager userManager;

	@Override
	protected String getRequiredLicenceLevel() {
		return "noLicense";
	}

	@Override
	protected String getRequiredUserLevel() {
		return "none";
	}

	@Override
	protected String getPageId() {
		return "logout";
	}

	@Override
	public void doCommand() throws Exception {
		// A fresh map means the clearing cookie is the only header sent; Max-Age=0 makes the
		// browser discard the cookie immediately.
		headers = new HashMap<String, String>();
		headers.put("Set-Cookie", FusionReactor.getCookieName() + "=UNAUTH;Path=/;Max-Age=0");
		setPageString(Link.redirectCommand(Link.reactorCommand("login")));
	}

	protected void bindUserManager(IUserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * Only the bound instance is cleared, so an already bound replacement survives this unbind.
	 */
	protected void unbindUserManager(IUserManager manager) {
		if (userManager == manager) {
			userManager = null;
		}
	}

}
