package com.valbevan.fusionreactor.plugin.reports;

import com.valbevan.fusionreactor.mailer.EmailAttachment;
import com.valbevan.fusionreactor.mailer.IEmail;
import com.valbevan.fusionreactor.plugin.reports.internal.reports.AttachmentFlags;

import java.util.Collection;
import java.util.Dictionary;
import java.util.List;

/**
 * A IReport is a way to extend the plugin to allow for report extensions to be added.<br>
 *
 *
 */
public interface IReport {
	/**
	 * Gets the simple name that will be part of the subject of the generated email and be used in the display for the report in the UI.
	 *
	 * @return A string that will be used for the display name.
	 */
	String getDisplayName();

	/**
	 * Gets an identifier for this report. Must never change and must be unique among other reports.
	 *
	 * @return A UID.
	 */
	String getId();

	/**
	 * Notifies this report that the specified data point has been added to the data store.
	 *
	 * @param model
	 */
	void notifyNewDataPoint( DailyData model );

	/**
	 * Contains the default config properties for this reports.
	 *
	 * @return
	 */
	Dictionary< String, Object > configDefaults();

	/**
	 * Returns a pre-rendered HTML email to be sent.
	 *
	 * @param model The models to create the email from.
	 * @param flags Flags to indicate what should be included in the email.
	 * @return the HTML string to be used in the email. Or {@code null} if no email can be built.
	 */
	String buildHTMLEmail( List< DailyData > model, AttachmentFlags flags );

	/**
	 * Returns the number of data points that should be used in a report. Should be 1 - n. Must be odd in length, to get the previous point. 
	 *
	 * @return
	 */
	int numberOfPoints();

	/**
	 * Returns an email that has all of the associated data and attachments added to it.
	 *
	 * @param subject    The subject for the email.
	 * @param from       The from email address.
	 * @param images     Any Images that should be attached.
	 * @param recipients list of recipients for the email.
	 * @param model      The models for the email
	 * @param flags      Flags to indicate what should be included in the email.
	 * @return The email.
	 */
	IEmail getEmail( String subject, String from, List< EmailAttachment > images, Collection< String > recipients, List< DailyData > model, AttachmentFlags flags );

	/**
	 * Returns a pre-rendered plain text email to be sent.
	 *
	 * @param model The models to create the email from.
	 * @return the Plain Text string to be used in the email. Or {@code null} if no email can be built.
	 */
	String buildPlainEmail( List< DailyData > model );

	/**
	 * Returns any attachments that can be added to the report.
	 *
	 * @param model
	 * @return
	 */
	List< EmailAttachment > getGraphAttachments( List< DailyData > model );

	/**
	 * Can this report be sent in this license? This is used to only send Enterprise reports in an EE license.
	 * @return True if this report can be sent with this license
	 */
	boolean canSendWithThisLicense();
}
