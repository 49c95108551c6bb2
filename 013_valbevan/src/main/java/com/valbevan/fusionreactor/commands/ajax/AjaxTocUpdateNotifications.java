/*
 * Builds the short notification summary text returned for an AJAX table-of-contents update. The
 * parameters are stored but process does not read them.
 */
package com.valbevan.fusionreactor.commands.ajax;

import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;

import java.util.Map;

public class AjaxTocUpdateNotifications implements IAjaxProcessor {

	Map parameters;

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

	public String process() {
		INotification[] notifications = NotificationManager.instance().getNoifications();

		String ret = "";

		boolean old = false;
		int newMessages = 0;
		if ( notifications.length > 0 ) {
			old = true;
			for ( int i = 0; i < notifications.length; i++ ) {
				if ( !notifications[i].isSeen() ) {
					newMessages++;
				}
			}
		}
		if ( notifications.length > 0 ) {
			if ( newMessages > 0 ) {
				// Unseen notifications take priority in the text: 3 notifications with 1 unseen
				// give "1 New Notification", while 3 with none unseen give "3 Old Notifications".
				ret += newMessages + " New Notification" + (newMessages > 1 ? "s" : "");
			} else {
				ret += notifications.length + " Old Notification" + (notifications.length > 1 ? "s" : "");
			}
		} else {
			ret += "No Notifications";
		}
		return ret;
	}

}
