/*
 * Renders two password pages and carries out requests to disable built-in logins. password first
 * acts on a "disable" parameter, checking the current user's role before disabling the Manager or
 * Observer login. It then builds the change-password form, whose user list and Disable Users table
 * depend on that role; the outcome of a disable request replaces the usual error message in both
 * submit buttons. restPassword builds a separate form for the FR-REST password that posts to
 * fconfigure, and disableUser clears a user's password and persists it, logging any failure.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

/**
 * Handle page to change passwords
 * 
 */
public abstract class FHtmlPassword
{
	/**
	 * Main display function called on the normal page
	 * @param fh				Instance of FHtml server
	 */
	public static void password( FHtml fh )
	{
		// disableMessage decides which text the submit buttons show; it becomes true whenever a
		// disable parameter is present, even when the request is refused.
		boolean disableMessage = false;
		String disableMessageText = "";
		// The parameter holds a role's friendly name. Administrator may disable the
		// InstanceAdministrator or Observer login, InstanceAdministrator only Observer, and any
		// other role neither.
		String mode = (String)fh.getParameters().get("disable");
		if ( mode != null )
		{
			if (fh.getUser().getRole().equals( Role.Administrator ) )
			{
				if ( mode.equals( Role.InstanceAdministrator.getFriendlyName() ) )
				{
					disableUser( Role.InstanceAdministrator.getFriendlyName() );
					// The success text is set whether or not disableUser hit an exception, because
					// that method logs failures and swallows them.
					disableMessageText = "OK:Manager User Disabled...";
				} else if ( mode.equals( Role.Observer.getFriendlyName() ) )
				{
					disableUser( Role.Observer.getFriendlyName() );
					disableMessageText = "OK:Observer User Disabled...";
				} else {
					// Refused requests only log and set a refusal message; nothing is disabled.
					FusionReactor.log( "FHtmlPassword: Administrator tried to disable account other than Manager or Observer.");
					disableMessageText = "You can only disable the Manager and Observer Users.";
				}
			} else if ( fh.getUser().getRole().equals( Role.InstanceAdministrator ) )
			{
				if ( mode.equals( Role.Observer.getFriendlyName() ) )
				{
					disableUser( Role.Observer.getFriendlyName() );
					disableMessageText = "OK:Observer User Disabled...";
				} else {
					FusionReactor.log( "FHtmlPassword: Manager tried to disable account other than Observer.");
					disableMessageText = "You can only disable the Observer User.";
				}
			} else {
				FusionReactor.log( "FHtmlPassword: Non Manager/Administrator user tried to disable an account." );
				disableMessageText = "Only Managers and Administrators can disable User logins.";
			}
			
			disableMessage = true;
		}
		
		// Get all the existing logins so we know which ones to fill into the login select box.
		String users[] = FusionReactor.userManager.getAllUsernames();
		
		// Non-Administrators get an array one shorter because the loop skips the login named
		// Role.Administrator.toString(); the size and that skip must change together. For example,
		// with users Administrator, Manager and Observer, a Manager gets an array of 2 holding
		// Manager and Observer.
		SelectOption so[];
		if ( fh.getUser().getRole().equals( Role.Administrator) )
			so = new SelectOption[users.length];
		else
			so = new SelectOption[users.length-1];
		
		int counter = 0;
		
		for ( int i = 0; i < users.length; i++ )
		{
			if ( users[i].equals( Role.Administrator.toString() )
				&& !fh.getUser().getRole().equals(Role.Administrator ))
			{
				continue;
			} else {
				// Each option's value and label are the login read back from the user object, not
				// the listed username itself.
				String user = FusionReactor.userManager.getUser(users[i]).getLogin();
				so[counter++] = new SelectOption( user, user );
			}
		}
		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Change Password");
		// This form posts to fconfigurepassword, unlike the FR-REST form below, which posts to
		// fconfigure.
		layout.setForm("password", Layout.frLink("fconfigurepassword"));
		
		// Populate the table.
		fh.write(   layout.startLayout()
					+ Layout.submitButton("Password",
							disableMessage?disableMessageText:fh.generateErrorMessage())
					+ FormTableLayout.tableHeader("Change Password")
					+ FormTableLayout.tableStart()
					+ FormTableLayout.tableSelectRow("username", "User:",
							"Select which user password you wish to change.", so,
							fh.getUser().getLogin())
					+ FormTableLayout.tableRowStart("old_password",
							"Old password:")
					+ "<input name='old_password' autocomplete=\"off\" type='password'>"
					+ FormTableLayout.tableRowEnd("Enter the old password.")
					+ FormTableLayout.tableRowStart("password", "New password:")
					+ "<input name='password' autocomplete=\"off\" type='password' onchange='updateMarker(\"password\")'>"
					+ FormTableLayout.tableRowEnd("Enter the new password.")
					+ FormTableLayout.tableRowStart("ignore_password", "Confirm new password:")
					+ "<input name='ignore_password' autocomplete=\"off\" type='password' onchange='updateMarker(\"password\")'>"
					+ FormTableLayout.tableRowEnd("Type the new password again."));
		
		// Enterprise edition adds a note linking to the machines page.
		if ( FusionReactor.isEnterpriseEdition() )
			fh.write(
						FormTableLayout.tableRowDescription("NOTE: If you change your FusionReactor password then "
								+ "you must change the <a href='" + Layout.frHtml("machines") + "'>Enterprise Dashboard</a> password for this "
								+ "server, both on this server and any servers monitoring it.",true)
					);
		
		fh.write(FormTableLayout.tableEnd()
						+ FormTableLayout.tableHeader("Disable Users")
						+ FormTableLayout.tableStart());
		
		// The if has no braces, so only the Disable Manager row depends on the Administrator
		// check; its description comes from the disabled state of the user named "Manager".
		if ( fh.getUser().getRole().equals( Role.Administrator) )
			fh.write( 
					FormTableLayout.tableButtonRow(
							"Disable Manager",
							"document.location='"
								+ Layout.frLink("fhtml",
										"?mode=password"
										+ "&disable="
										+ Role.InstanceAdministrator.getFriendlyName())
								+ "'",
							FusionReactor.userManager.getUser(
									"Manager").isDisabled()?
											"The Manager User has been disabled.":
											"Click this button to stop people logging is as Manager.")
					);
			// Runs for every role: writes the Disable Observer row, closes the table and repeats
			// the submit button, so the page is finished whoever is logged in.
			fh.write(
					FormTableLayout.tableButtonRow(
							"Disable Observer",
							"document.location='"
								+ Layout.frLink("fhtml",
										"?mode=password&disable="
										+ Role.Observer.getFriendlyName())
								+ "'",
							FusionReactor.userManager.getUser(
									"Observer").isDisabled()?
											"The Observer User has been disabled." :
											"Click this button to stop people logging in as Observer.")
					+ FormTableLayout.tableRowDescription("You can reenable a login at any time by setting "
										+ "a new password above.", true)
					+ FormTableLayout.tableEnd() + "<br>"
					+ Layout.submitButton("Password", disableMessage?
							disableMessageText:fh.generateErrorMessage()) );
			
			// Only the new password field is checked, with the "password" rule; the confirm field
			// is not listed.
			fh.write( Layout.writeJavaScriptValidationBlock(new ValidationEntry[] {
					new ValidationEntry("password", "New Password","password") } ) );
			
			fh.write(layout.endLayout());
	}

	/**
	 * Generate a rest password page.
	 * 
	 * @param fh the FHtml instance
	 */
	public static void restPassword(FHtml fh) {
		// Create the layout.
		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Change FR-REST Password");
		// Posts to fconfigure with ignore_mode=restpassword; the form also carries a hidden
		// restPage=password field.
		layout.setForm("rest_password", Layout.frLink("fconfigure", "?ignore_mode=restpassword"));
		
		// When rest.password has no stored value, the old-password input is rendered disabled and
		// a note explains why; otherwise both strings are empty and the field is left as normal.
		String disableOldPassword = FusionReactor.configuration.getStringValue("rest.password") == null ? "disabled" : "";
		String disabledText = FusionReactor.configuration.getStringValue("rest.password") == null
						? "  <br/><b>Disabled</b>: you cannot enter anything in this field as no initial FR-REST password has been set yet." : "";
		
		// Populate the table.
		fh.write(
				layout.startLayout() 
					+ Layout.submitButton("FR-REST Password", fh.generateErrorMessage())
					+ FormTableLayout.tableHeader("Change FR-REST Password")
					+ FormTableLayout.tableStart()
					+ FormTableLayout.tableRowDescription("This page allows you to change the FR-REST access password for FusionReactor."
								+ "  A valid password must be supplied by REST (HTTP) clients if the setting \"Enable FR-REST API\" in "
								+ "FusionReactor Settings is set to require authentication.<br/>")
					+ FormTableLayout.tableRowStart("rest_old_password", "Old FR-REST password:")
					+ "<input name='rest_old_password' autocomplete=\"off\" type='password' " + disableOldPassword + ">"
					+ FormTableLayout.tableRowEnd("Enter the old FR-REST password." + disabledText)
					+ FormTableLayout.tableRowStart("rest_password", "New FR-REST password:")
					+ "<input name='rest_password' autocomplete=\"off\" type='password' onchange='updateMarker(\"rest_password\")'>"
					+ FormTableLayout.tableRowEnd("Enter the new FR-REST password.")
					+ FormTableLayout.tableRowStart("ignore_password", "Confirm new FR-REST password:")
					+ "<input name='ignore_password' autocomplete=\"off\" type='password' onchange='updateMarker(\"rest_password\")'>"
					+ FormTableLayout.tableRowEnd("Type the new FR-REST password again.")
					+ "<input type='hidden' name='restPage' value='password'>"
					+ FormTableLayout.tableEnd() + "<br>"
					+ Layout.submitButton("FR-REST Password", fh.generateErrorMessage())
			);
		
		// Only rest_password is validated; the confirm field is not listed.
		fh.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[] {
				new ValidationEntry("rest_password", "New FR-REST Password","password")
				}));
		
		fh.write(layout.endLayout());
	}

	/**
	 * Disable a user from logging into FusionReactor
	 * @param username		User to disable
	 */
	private static void disableUser( String username )
	{
		// The user is looked up by the name the caller passes, which in this class is a role's
		// friendly name.
		User user = FusionReactor.userManager.getUser( username );
		
		// Disabling clears the password and persists the user; the page tells users that setting a
		// new password reenables the login. Any exception is logged to both the core filter log
		// and the FusionReactor log, then swallowed.
		try 
		{
			user.setPassword("");
			user.persist();
		} catch ( Exception e )
		{
			FusionReactorCoreFilter.log( e );
			FusionReactor.log("FHtmlPassword: exception: " + e.toString() );
		}
	}
	
}
