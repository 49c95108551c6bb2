/*
 * Forwards report emails to a mailer service that may come and go at runtime. Two system
 * properties decide what callers see on failure: reports.pax.test swallows mailer errors, and
 * reports.test.debug silently drops the email when no mailer is bound.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.email;

import com.valbevan.fusionreactor.mailer.IEmail;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.plugin.reports.IReportEMailSender;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IReportEMailSender.class)
public class EmailSenderImpl implements IReportEMailSender {

	/**
	 * Optional and dynamic, so the component stays active without a mailer; volatile makes binds
	 * from another thread visible to senders.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IMailer mailer;

	@Override
	public void sendEmail(IEmail email) throws MailException {
		if (mailer != null) {
			try {
				mailer.sendEmail(email);
			} catch (MailException e) {
				// If a unit test is running, the mail might fail, but we don't care about it; otherwise re-throw it.
				if (!Boolean.getBoolean("reports.pax.test")) {
					throw e;
				}
			}
		} else {
			// When no mailer is bound and reports.test.debug is not "true", the caller gets a
			// MailException; otherwise the email is dropped.
			if (!Boolean.getBoolean("reports.test.debug")) {
				throw new MailException("Mailer service is not ready yet.");
			}
		}
	}

	protected void bindMailer(IMailer mailer) {
		this.mailer = mailer;
	}

	protected void unbindMailer(IMailer mailer) {
		// A stale unbind for a mailer that has already been replaced leaves the newer binding in
		// place.
		if (this.mailer == mailer) {
			this.mailer = null;
		}
	}
}
