package com.valbevan.fusionreactor.plugin.reports;

import com.valbevan.fusionreactor.mailer.IEmail;
import com.valbevan.fusionreactor.mailer.MailException;

/**
 * ReportEmailSender takes care of sending the email
 *
 */
public interface IReportEMailSender {

	/**
	 * Sends a fully built email. A delivery failure surfaces as MailException.
	 */
	void sendEmail( IEmail email ) throws MailException;

}
