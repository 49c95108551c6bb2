/*
 * Reloads the configuration from the file the current one came from, signals the change, and
 * writes progress or the failure message to the page; only instance administrators may run it.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.util.Date;

public class FReset extends AbstractCommand {

	public void doCommand(Object[] params) throws InsufficientPrivilegeException {
		assertRoleAtLeast(Role.InstanceAdministrator, "Reset FusionReactor");

		write("FR Reset...<br/>");
		try {
			FusionReactor.log("FReset is reloading the configuration at " + new Date().toString());

			// This reads the file recorded on the configuration now in use, so a configuration
			// must already be loaded. The new object replaces the shared static field before the
			// change is signalled.
			FusionReactor.configuration = ConfigurationHandler.load(FusionReactor.configuration.getFile());
			FusionReactor.signalConfigurationChange(true);

			write("..done<br/>");
			FusionReactor.log("Freset ...done.");
		} catch ( Exception e ) {
			// Failures in loading or signalling are written to the page rather than thrown. If the
			// load fails, the assignment never runs and the old configuration stays in place.
			write("..failed: " + e.getMessage() + "<br/>");
		}
	}
}
