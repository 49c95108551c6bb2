/*
 * Sends a test email on request, after checking that the caller has at least the
 * InstanceAdministrator role. Each message field comes from a request parameter, or from
 * configured values when that parameter is absent. The mailer is looked up in the OSGi service
 * registry. A mail failure is logged and printed, and the response still gets a redirect when a
 * "return" parameter is present.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;

import org.osgi.framework.ServiceReference;

public class FSendEmail extends AbstractCommand {
	private static String subj = "FusionReactor Test Email";

	public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
		assertRoleAtLeast(Role.InstanceAdministrator, "Test Email");

		String ret = (String) parameters.get("return");

		try {

			sendTest();

		} catch ( MailException e ) {
			// sendTest has already logged this failure, so catching it here only lets the redirect
			// below still be written.
			e.printStackTrace();
		}

		sendReturn(ret);
	}

	private void sendReturn(String ret) {
		if ( ret != null ) {
			write("<head>");
			// A zero-second meta refresh sends the browser straight to the return URL, and
			// escaping keeps the value inside the attribute.
			write("<meta http-equiv=\"refresh\" content=\"0;URL=" + Layout.htmlEscape(ret) + "\">");
			write("</head>");
		}
	}

	/**
	 * Sends a test email, using request parameters where given and the
	 * configured defaults otherwise.
	 * 
	 * @throws MailException
	 */
	public void sendTest() throws MailException {
		String defaultText = "Hello, this is FusionReactor at "
				+ FusionReactor.configuration.getStringValue("name") + ".  This is a test email to check the configuration of FusionReactor.\n\n" + 
								"FusionReactor";
		String text = getDefaultable((String) parameters.get("text"), defaultText);
		String to = getDefaultable((String) parameters.get("to"), FusionReactor.cpEmailTo);
		String from = getDefaultable((String) parameters.get("from"), FusionReactor.cpEmailFrom);
		String server = getDefaultable((String) parameters.get("server"), FusionReactor.cpEmailServer);
		String subject = getDefaultable((String) parameters.get("subject"), subj);

		// If any field is still null after defaulting, for example no "to" parameter and no
		// configured recipient, nothing is sent and no error is raised.
		if ( text != null && to != null && from != null && server != null && subject != null ) {
			try {
				// The IMailer class is resolved once and cached in the static field, and its name
				// is the registry key.
				ServiceReference mailerSR = FusionReactor.bundleContext.getServiceReference((mailerClass == null
						? (mailerClass = classForName("com.valbevan.fusionreactor.mailer.IMailer")) : mailerClass).getName());
				if ( mailerSR == null ) {
					throw new MailException("OSGi mail service is not available - this mail has not been sent.");
				}
				IMailer mailer = (IMailer) FusionReactor.bundleContext.getService(mailerSR);
				if ( mailer == null ) {
					throw new MailException("OSGi mail service is not available - this mail has not been sent.");
				}
				mailer.sendPlainText(server, to, from, subject, text, null);
			} catch ( MailException e ) {
				FusionReactorCoreFilter.log(e);
				throw e;
			}
		}
	}

	private static String getDefaultable(String str, String defaultStr) {
		// Only null falls back, so an empty parameter is kept as given.
		return str == null ? defaultStr : str;
	}

	static Class mailerClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch ( ClassNotFoundException e ) {
			// Rethrowing as an error keeps the cause while sparing callers a checked exception.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
