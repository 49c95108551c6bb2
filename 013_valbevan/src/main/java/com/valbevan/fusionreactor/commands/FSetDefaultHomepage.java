/*
 * Sets the current user's preferred homepage from the homepageUrl parameter, clears it when the
 * parameter is absent or empty, saves the user, and answers "true".
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;

public class FSetDefaultHomepage extends AbstractCommand {

	public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
		
		String homepageUrl = (String) parameters.get("homepageUrl");
		
		if ((homepageUrl != null) && (!(homepageUrl.equals("")))) {
			getUser().setPreferredHomepage(homepageUrl);
			try {
				getUser().persist();
			} catch ( ConfigurationInvalidException e ) {
			}
		} else {
			// Null clears the preference; an empty string is never stored.
			getUser().setPreferredHomepage(null);
			try {
				getUser().persist();
			} catch ( ConfigurationInvalidException e ) {
			
			}
		}
		
		// The reply is written on both branches once the preference has been set.
		write("true");
		
    }
	
}
