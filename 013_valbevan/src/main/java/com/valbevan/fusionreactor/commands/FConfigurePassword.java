/*
 * Handles a password change for a named user, for callers with at least instance-administrator
 * rights. It refuses an empty password for the Administrator account or for a username matching
 * the caller's role name, and lets only an Administrator change the Administrator password. It
 * then checks the old password before storing and persisting the new one. Every outcome, success
 * or failure, sets mode and ignore_mode to "password", configures an FHtml command with the
 * configuration, headers, parameters and user, runs it with a message or exception, and writes its
 * page back.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.plugin.security.Role;

public class FConfigurePassword extends AbstractCommand {
	public void doCommand(Object[] parameters) throws InsufficientPrivilegeException, LicenseException {
		// Throws before any parameter is read, so callers below InstanceAdministrator never reach
		// the checks or the store.
		assertRoleAtLeast(Role.InstanceAdministrator, "Store New Password");
		String username = (String) this.parameters.get("username");
		String pass = (String) this.parameters.get("password");
		String oldpPass = (String) this.parameters.get("old_password");

		// The name check ignores case, so "ADMINISTRATOR" is caught too; a non-empty password for
		// that account falls through to the role check further down.
		if (username.equalsIgnoreCase("Administrator") && pass.equals("")) {
			AbstractCommand fhtmlCommand = new FHtml();
			this.parameters.put("ignore_mode", "password");
			this.parameters.put("mode", "password");

			fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
			fhtmlCommand.doCommand(new Object[] { new Exception("You cannot disable the Administrator login (Empty Password).") });
			write(fhtmlCommand.getReturnPage());
			return;
		}
		// Compares the target username with the name of the caller's role, ignoring case; an empty
		// password is refused when they match.
		if (username.equalsIgnoreCase(getUser().getRole().toString()) && pass.equals("")) {
			AbstractCommand fhtmlCommand = new FHtml();
			this.parameters.put("ignore_mode", "password");
			this.parameters.put("mode", "password");

			fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
			fhtmlCommand.doCommand(new Object[] { new Exception("You cannot disable your own login (Empty Password).") });
			write(fhtmlCommand.getReturnPage());
			return;
		}
		// Any caller whose role is not Administrator gets the error page here, whatever password
		// was sent.
		if (username.equalsIgnoreCase("administrator")) {
			if (!getUser().getRole().equals(Role.Administrator)) {
				AbstractCommand fhtmlCommand = new FHtml();
				this.parameters.put("ignore_mode", "password");
				this.parameters.put("mode", "password");

				fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
				fhtmlCommand.doCommand(new Object[] { new Exception("Only Administrators may change the Administrator password.") });
				write(fhtmlCommand.getReturnPage());
				return;
			}
		}

		User user = FusionReactor.userManager.getUser(username);
		try {
			// The old password must match before anything changes; on a mismatch the page is run
			// with a plain message string rather than an exception.
			if (!user.matchesPassword(oldpPass)) {
				AbstractCommand fhtmlCommand = new FHtml();
				this.parameters.put("ignore_mode", "password");
				this.parameters.put("mode", "password");

				fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
				fhtmlCommand.doCommand(new Object[] { "Incorrect old password." });
				write(fhtmlCommand.getReturnPage());
				return;
			}
			// setPassword only updates the object and persist stores it; a failure in either lands
			// in the catch below, so nothing after it runs.
			user.setPassword(pass);
			user.persist();
		} catch (Exception e) {
			// Failures are logged twice, through the core filter and this command's log, then
			// shown on the password page instead of the success message.
			FusionReactorCoreFilter.log(e);
			log("FConfigurePassword: exception: " + e.toString());
			AbstractCommand fhtmlCommand = new FHtml();
			this.parameters.put("ignore_mode", "password");
			this.parameters.put("mode", "password");

			fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
			fhtmlCommand.doCommand(new Object[] { e });
			write(fhtmlCommand.getReturnPage());
			return;
		}
		// Reached only when the password was both set and persisted.
		AbstractCommand fhtmlCommand = new FHtml();
		this.parameters.put("ignore_mode", "password");
		this.parameters.put("mode", "password");

		fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
		fhtmlCommand.doCommand(new Object[] { "Settings Stored." });
		write(fhtmlCommand.getReturnPage());
	}
}
