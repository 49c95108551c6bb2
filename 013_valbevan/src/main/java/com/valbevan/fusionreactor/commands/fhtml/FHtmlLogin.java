/*
 * Renders the login page, which holds a user-role dropdown, a password field and a footer of
 * license and build details, and posts back to the main page. The request parameters failed,
 * repeat, user, disabled and delay decide which messages appear and which user is preselected.
 * License state from the license manager drives the activation warnings. When the activation
 * period has expired, the dropdown is narrowed to the Administrator login alone.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.licensing.FusionLicenseManager;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.util.Properties;

public abstract class FHtmlLogin {

	/**
	 * Milliseconds per day: 1000*60*60*24 = 86,400,000. This fits in int arithmetic before being
	 * widened to long.
	 */
	private final static long DAYS = (1000 * 60 * 60 * 24);

	public static void login(FHtml fhtml) throws LicenseException {
		// Only the presence of failed matters; any value marks the login as failed.
		boolean loginFailed = fhtml.getParameters().get("failed") != null;
		String repeat = (String) fhtml.getParameters().get("repeat");
		String lastUser = (String) fhtml.getParameters().get("user");
		String delay = (String) fhtml.getParameters().get("delay");
		FusionLicenseManager licMgr = FusionReactorLicenseManager.getInstance();
		Properties p = licMgr.getLicenseProperties();
		// ProgramId defaults to FR400TST when absent. The TST and DEV suffixes checked below
		// decide the activation and production notices.
		String version = p.getProperty("ProgramId", "FR400TST");
		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setPageWidth("600");

		String[] users = FusionReactor.userManager.getAllUsernames();
		// Once activation has expired, only Administrator is offered, which matches the message
		// below telling the user to activate as Administrator.
		if (licMgr.getLicenseStatus().equals(FusionLicenseManager.LicenseStatus.ACTIVATION_PERIOD_EXIPRED)) {
			users = new String[1];
			users[0] = FusionReactor.userManager.getUser("Administrator").getLogin();
		}

		fhtml.write(layout.startLayout());


		fhtml.write("<img src=\"" + Layout.frServe(Layout.getLoginLogoName()) + "\" alt=\"FusionReactor\" title=\"FusionReactor\" ><br>");

		fhtml.write("<br><div class='loginText' style='margin:0px 18px'>");

		// The activation warning is skipped for ids ending in TST. Days left uses integer
		// division, so 129,600,000 ms remaining (1.5 days) shows as 1 day.
		if (!version.endsWith("TST") && !licMgr.isActivated()) {
			long atr = licMgr.getActivationTimeRemaining();
			if (atr > 0) {
				fhtml.write("<p>You have " + (atr / DAYS) + " days left " + "to activate your FusionReactor license.<br>Once the activation period has expired, " + "FusionReactor will be disabled.<br>");
			} else {
				fhtml.write("<p><b><span class='loginFailed'>Your activation period has expired. You can unlock this version at<br>any time by activating the license as user 'Administrator'.<br><br>");
				fhtml.write("Please note that if you have recently activated the license using another<br>instance on this server, this instance should unlock within the next few seconds.</span></b></p>");
			}
		}

		// On a repeat attempt, a disabled parameter names the disabled account, which is encoded
		// before output; without it, the repeat is shown as a failed login.
		if (repeat != null && repeat.equalsIgnoreCase("true")) {
			if (fhtml.getParameters().get("disabled") != null) {
				fhtml.write("<div class='loginFailed'>The " + HttpTransactionXmlSerializer.encode((String) fhtml.getParameters().get("disabled")) + " account is disabled.</div>");
			} else {
				loginFailed = true;
			}
		}
		fhtml.write("<form action=\"" + Layout.frHtml("main") + "\" method=\"post\" name=\"login\">" +
			"<p style='margin: 7px 0px; font: 12px verdana, arial, helvetica, sans-serif; color:#000000;'>User Role:</p>" +
			"<select name=\"username\" style='width: 300px; padding-left: 5px;'>");
		// Disabled users are left out of the list. The entry equal to the user parameter is marked
		// selected, so the previous choice survives a failed attempt.
		for (int i = 0; i < users.length; i++) {
			if (!FusionReactor.userManager.getUser(users[i]).isDisabled()) {
				fhtml.write("  <option value='" + users[i] + "'");
				if (lastUser != null && lastUser.equals(users[i])) {
					fhtml.write(" selected");
				}
				fhtml.write("> " + users[i] + "</option>");
			}
		}
		fhtml.write("</select>" +
			"<p style='margin: 7px 0px; font: 12px verdana, arial, helvetica, sans-serif; color:#000000;'>Password:</p>" +
			"<input autocomplete=\"off\" type=\"password\" name=\"loginpagepassword\" style='width: 300px; padding-left: 5px;' value='' maxlength='100' size='15'>"
		);

		if (loginFailed) {
			fhtml.write("<span class='loginFailed' style='margin: 0px 20px; font: 12px verdana, arial, helvetica, sans-serif;'>Login failed.</span>");
		}
		if (delay != null) {
			fhtml.write("<br/><br/><span class='loginFailed' style='font: 12px verdana, arial, helvetica, sans-serif;'>Too many login attempts - please wait a few seconds and try again.</span>");
		}

		fhtml.write("<p style='margin: 7px 0px; font: 12px verdana, arial, helvetica, sans-serif;'>" +
			"<input type=\"submit\" value=\"Login\">" +
			"</p>" +
			"</form>" +
			"<script language='javascript'>setTimeout('document.forms[\"login\"].elements[\"loginpagepassword\"].focus()',10);</script>" +
			"<table cellspacing='0' cellpadding='0' border='0'>" +
			"<tbody><tr><td style='vertical-align: middle; text-align: left; border-right-style: solid; border-right-width: 1px; padding-right: 10px'><img " +
			"src='" + Layout.frServe("intergral.gif") + "'/></td>" +
			"<td style='width: 500px;'><div style='font: 9px verdana, arial, helvetica, sans-serif; margin-left: 10px; color: #666'>");
		// The footer text starts with the license expiry line built from the program id and the
		// license properties.
		fhtml.write(FHtmlAbout.getLicenseExpiryInfo(version, p) + "<br>");

		// Beta builds show their expiry date unless running as the enterprise monitor. A non-beta
		// FR400TST id instead shows the ExpiryDate.daysLeft property.
		if (FusionReactor.licMgr.isBeta()) {
			if (FusionReactor.isEnterpriseMonitor()) {
				fhtml.write("Beta Software " + "(FusionReactor Administration Manager - Does Not Expire)" + "<br>");
			} else {
				fhtml.write("Beta Software " + "(Expires: " + FusionReactor.licMgr.getBetaExpiry() + ")<br>");
			}
		} else if (version.equals("FR400TST")) {
			fhtml.write(p.getProperty("ExpiryDate.daysLeft") + " days left.<br>");
		}
		if (version.endsWith("DEV") || FusionReactor.licMgr.isBeta()) {
			fhtml.write("NOT FOR PRODUCTION USE" + "<br>");
		}
		fhtml.write("Revision: " + FusionReactor.getVersionString() + ", Build: " + FusionReactor.getBuildString() + "<br>");

		// The activation notice mirrors the earlier check: it appears only for activated licenses
		// whose id does not end in TST.
		if (!version.endsWith("TST") && licMgr.isActivated()) {
			fhtml.write("License has been activated.<br>");
		}

		fhtml.write(
			"<br>" + Layout.tradeMarkString + "<br>" + Layout.copyrightHtmlString +
				"</td></tr>" +
				"</tbody></table>");

		// if login page is loaded inside iFrame then reload full parent page
		fhtml.write("<script language='javascript'>if(document!=top.document){top.document.location=document.location;}</script>");

		// This closes the layout opened by startLayout at the top, and it must come after all
		// other page output.
		fhtml.write(layout.endLayout());

	}
}
