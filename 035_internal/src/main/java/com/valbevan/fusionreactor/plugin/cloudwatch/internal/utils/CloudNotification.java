/*
 * Extends the default notification with a one-time suffix that records in the message text when
 * the notification first occurred. AppendFirstTimeMessage builds the suffix from the severity and
 * the current time, and a flag makes later calls do nothing. HasFirstTimeBeenAdded exposes that
 * flag.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;

import java.text.DateFormat;
import java.util.Date;

public class CloudNotification extends DefaultNotification
{

	/**
	 * A single static formatter, shared by all instances, using a short date and a medium time in
	 * the default locale.
	 */
	private static final DateFormat date = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM );
	private boolean firstHappened = false;

	public CloudNotification( String title, String message, short severity, boolean dismissable, INotificationSource source )
	{
		super( title, message, severity, dismissable, source );
	}

	@Override
	public void setCreated( long time )
	{
		super.setCreated( time );
	}

	public void appendFirstTimeMessage()
	{
		// Only the first call appends; later calls leave the message unchanged.
		if( firstHappened )
		{
			return;
		}

		Date now = new Date();

		_message += " First ";

		switch( _severity )
		{
			case SEVERITY_INFO:
				_message += " occurred on ";
				break;
			case SEVERITY_WARNING:
				_message += " happened on ";
				break;
			case SEVERITY_ERROR:
				_message += " failed on ";
				break;
			default:
				// A severity other than the three handled values gets no verb, so the message
				// reads "First" followed directly by the timestamp.
				break;
		}
		_message += date.format( now ) + ".";
		firstHappened = true;
	}

	public boolean hasFirstTimeBeenAdded()
	{
		return firstHappened;
	}
}
