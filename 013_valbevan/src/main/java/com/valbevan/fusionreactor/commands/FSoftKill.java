/*
 * Stops a tracked request from the admin pages, for instance administrators only. The default mode
 * looks the id up in the shared request map, marks the request as manually killed with soft kill
 * active, and renders a wait bar that polls this command in ping mode. Ping answers finished=yes
 * once the id has left the map. The wait bar then moves on to complete mode, or to timeout mode,
 * which offers a button that sends the user to fkill to force the thread's death. Ids are
 * HTML-escaped for page text and URL-encoded for links.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FSoftKill extends AbstractCommand {

	public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
		assertRoleAtLeast(Role.InstanceAdministrator, "Kill Request/Thread");

		String frid = (String) parameters.get("id");
		String mode = (String) parameters.get("mode");
		// These are two encodings of the same id: fridHtml for page text and fridUrl for query
		// strings. Both stay null when id is absent.
		String fridHtml = frid == null ? null : Layout.htmlEscape(frid);
		String fridUrl = urlEncode(frid);

		FusionRequest fr;

		// Mode names are compared ignoring case. A null or unknown mode falls through to the final
		// branch, which starts the kill.
		if ( mode != null && mode.equalsIgnoreCase("ping") ) {
			// The read is done while holding the shared map's lock, as each lookup in this command
			// is.
			synchronized (FusionReactor.requestMap) {
				fr = (FusionRequest) FusionReactor.requestMap.get(frid);
			}
			// Absence from the map counts as finished, and that includes an unknown or missing id.
			if ( fr == null ) {
				// The reply is plain key=value text for the polling wait bar, not an HTML page.
				write("finished=yes&test=" + fridUrl);
			} else {
				write("finished=no&test=" + fridUrl);
			}
		} else if ( mode != null && mode.equalsIgnoreCase("timeout") ) {
			PageLayoutEngine layout = new PageLayoutEngine();
			layout.setHeaderText("Kill Process &nbsp;|&nbsp; ID: " + fridHtml);
			layout.includeForm();
			layout.setBackUrl(Layout.frLink("fstatus"));
			// The button handler reads the exempt checkbox and navigates to fkill with mode=frid,
			// the id, and exempt=true or false, plus a back link to the requests page.
			String jsBlock = "exval=document.getElementById(\"exempt\").checked;document.location=\"" + Layout.frLink("fkill") + "?" + "mode=frid&" +
					"id=" + fridUrl + "&" + "exempt=\"+exval+\"" + "&backUrl=" + Layout.frLink("fhtml", "%3Fmode%3Drequests") + "\"";

			write(layout.startLayout() +

					"The process did not abort in a timely fashion however it is still scheduled to be killed.<br><br>" +

					Layout.formBlockStart() + "<div align='center'><br>" +

					"<input type='checkbox' name='exempt' id='exempt' checked>" + "Stop tracking this request<br>" + "<input type='button' onClick='" +
					jsBlock + "' value='Force Thread Death'><br>" + "<br></div>" +

					"Note: When forcing thread death, the process will be killed immediately, but there is a very low chance of your system being left in an inconsistent state. If this occurs then you should restart your application server.<br><br>" +

					Layout.formBlockEnd() +

					layout.endLayout());
		} else if ( mode != null && mode.equalsIgnoreCase("complete") ) {
			PageLayoutEngine layout = new PageLayoutEngine();
			layout.setHeaderText("Kill Process &nbsp;|&nbsp; ID: " + fridHtml);
			layout.setBackUrl(Layout.frLink("fstatus"));
			write(layout.startLayout() +

					"Process has been aborted" +

					layout.endLayout());
		} else {
			synchronized (FusionReactor.requestMap) {
				fr = (FusionRequest) FusionReactor.requestMap.get(frid);
			}
			if ( fr != null ) {
				// The request gets status 8, labelled ManualKill, and then its soft-kill flag is
				// raised.
				fr.lcSetStatus(8, "ManualKill");
				fr.setSoftKillActive(true);

				String wholeURL = "pingURL=" + Layout.frLink("fsoftkill") + "%3Fmode%3Dping%26id%3D" + frid + "&timeoutURL=" +
						Layout.frLink("fsoftkill") + "%3Fmode%3Dtimeout%26id%3D" + frid + "&completeURL=" + Layout.frLink("fsoftkill") +
						"%3Fmode%3Dcomplete%26id%3D" + frid + "&maxWaitTime=60&pingInterval=1&pingTimeout=2";

				// The three wait-bar targets call back into this command with the URL-encoded id,
				// in ping, timeout and complete modes.
				String pingURL = Layout.frLink("fsoftkill") + "?mode=ping&id=" + fridUrl;
				String onTimeout = Layout.frLink("fsoftkill") + "?mode=timeout&id=" + fridUrl;
				String onComplete = Layout.frLink("fsoftkill") + "?mode=complete&id=" + fridUrl;

				PageLayoutEngine layout = new PageLayoutEngine();
				layout.includeAjax();
				layout.setHeaderText("Kill Process &nbsp;|&nbsp; ID: " + fridHtml);
				layout.includeForm();
				layout.setActiveContent();
				layout.setBackUrl(Layout.frLink("fstatus"));

				String jsBlock = "exval=document.getElementById(\"exempt\").checked;document.location=\"" + Layout.frLink("fkill") + "?" + "mode=frid&" +
						"id=" + fridUrl + "&" + "exempt=\"+exval+\"" + "&backUrl=" + Layout.frLink("fhtml", "%3Fmode%3Drequests") + "\"";

				// The wait bar gets 60, 1 and 2 as its last arguments. These are the same numbers
				// named maxWaitTime, pingInterval and pingTimeout in wholeURL.
				write(layout.startLayout() +

						"<div align=\"center\">" +

						"Attempting to contact process...<br>" +

						"<br>" +

						Layout.waitBar(pingURL, onTimeout, onComplete, 60, 1, 2) + "<br>" +

						Layout.formBlockStart() + "<div align='center'><br>" +

						"<input type='checkbox' name='exempt' id='exempt' checked>" + "Stop tracking this request<br>" + "<input type='button' onClick='" +
						jsBlock + "' value='Force Thread Death'><br>" + "<br></div>" +

						"Note: When forcing thread death, the process will be killed immediately, but there is a very low chance of your system being left in an inconsistent state. If this occurs then you should restart your application server.  If the box marked 'Stop tracking this request' is checked, FusionReactor will not count this request for request runtime averages, or longest requests etc.<br><br>" +

						Layout.formBlockEnd() +

						layout.endLayout());
			} else {
				// An id not found in the map is treated as already finished. Here the back link
				// goes to the requests page rather than the status page.
				PageLayoutEngine layout = new PageLayoutEngine();
				layout.setHeaderText("Kill Process &nbsp;|&nbsp; ID: " + fridHtml);
				layout.setBackUrl(Layout.frHtml("requests"));
				write(layout.startLayout() +

						"Process has already completed" +

						layout.endLayout());
			}
		}
	}

	/**
	 * Null comes back as null, so a missing id passes through. The UnsupportedEncodingException
	 * branch returns the raw value, although every Java platform must support UTF-8.
	 */
	private static String urlEncode(String value) {
		if ( value == null ) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch ( UnsupportedEncodingException e ) {
			return value;
		}
	}

}
