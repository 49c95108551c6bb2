/*
 * Sends the log archive monitor report by mail at once and writes the outcome as a laid-out page
 * through the given FHtml. It first checks that a mail server and a from address are set, then
 * asks the shared mail job to send, and picks a success or warning page from what the job returns.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.fac.scheduler.DiskSizerMailoutJob;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

/**
 * Emails the log archive monitor report immediately and writes the outcome
 * to the page. Requires a mail server and from address to be configured.
 */
public class FSendLogEmail {

	public static void logEmail(FHtml fhtml) {

		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("Log Archive Monitor - Email Report");
		// A missing key and an empty value both read as "", so a blank server or a blank sender
		// stops the send before the job is touched.
		if (fhtml.getConfiguration().getStringValue("crashprotection.email.server", "").equals("") ||
				fhtml.getConfiguration().getStringValue("crashprotection.email.address.from", "").equals("")) {
			
			fhtml.write(layout.startLayout() + "You must enter a Mail Server and From Address on the FusionReactor settings page before you can send a test email." + layout.endLayout());
		
		} else {

			// The job reports failure by returning the error, not by throwing it, and null means
			// the report went out.
			Throwable t = DiskSizerMailoutJob.instance().sendImmediately();
			
			if (t == null) {
				
				fhtml.write(layout.startLayout());
				fhtml.write("A report has been generated and mailed.<br/><br/>");
				fhtml.write("You can now close this window.");
				fhtml.write(layout.endLayout());
			
			} else {
				
				fhtml.write(layout.startLayout());
				fhtml.write("Warning:  The report could not be mailed.  The system reported:<br/><br/>");
				// Only the message of the returned error is shown, in bold.
				fhtml.write("<b>" + t.getMessage() + "</b>");
				fhtml.write(layout.endLayout());
				
			}

		}
		
	}
	
	
}
