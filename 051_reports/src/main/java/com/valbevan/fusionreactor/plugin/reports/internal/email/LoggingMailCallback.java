package com.valbevan.fusionreactor.plugin.reports.internal.email;

import com.valbevan.fusionreactor.mailer.IEmail;
import com.valbevan.fusionreactor.mailer.IMailCallback;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;

import java.util.logging.Level;

/**
 * Writes the outcome of a report email's delivery to the report log, under the given source
 * (the report or page that sent it).
 */
public class LoggingMailCallback implements IMailCallback {

	private final IReportLogger logger;
	private final String source;

	/**
	 * @param logger the report logger; when null nothing is logged
	 * @param source the name the log lines are written under
	 */
	public LoggingMailCallback(IReportLogger logger, String source) {
		this.logger = logger;
		this.source = source;
	}

	@Override
	public void mailSent(IEmail email) {
		if (logger != null) {
			logger.log(Level.INFO, source, "Email sent: \"" + email.getSubject() + "\" to " + email.getRecipients());
		}
	}

	@Override
	public void mailFailed(IEmail email, MailException e) {
		if (logger != null) {
			logger.log(Level.SEVERE, source, "Unable to send email: \"" + email.getSubject() + "\" to " + email.getRecipients() + ": " + e.getMessage(), e);
		}
	}
}
