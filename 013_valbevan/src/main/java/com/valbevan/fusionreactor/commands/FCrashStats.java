/*
 * Renders an HTML page listing the requests that tripped one kind of crash protection (memory,
 * timeout or request volume), chosen by the type parameter. The matching shared queue held by
 * FusionReactor is copied under its lock. The copy is passed, with the order and field parameters,
 * to the common request-table renderer. A PageLayoutEngine page wraps the table and links back to
 * the metrics count view.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.RequestQueue;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.util.ArrayList;

public class FCrashStats extends AbstractCommand {
	public void doCommand(Object[] parameters) throws InsufficientPrivilegeException {
		assertRoleAtLeast(Role.Observer, "Request Metrics: Crash Protection");
		String statType = (String) this.parameters.get("type");
		RequestQueue thisQueue = null;
		String pageTitle = "";
		// A missing or unknown type leaves thisQueue null, and then the command writes nothing at
		// all.
		if (statType != null) {
			if (statType.equalsIgnoreCase("memory")) {
				thisQueue = FusionReactor.memoryCrashes;
				pageTitle = "Requests Triggering Memory Protection";
			} else if (statType.equalsIgnoreCase("timeout")) {
				thisQueue = FusionReactor.timeoutCrashes;
				pageTitle = "Requests Triggering Timeout Protection";
			} else if (statType.equalsIgnoreCase("quantity")) {
				thisQueue = FusionReactor.quantityCrashes;
				pageTitle = "Requests Triggering Request Volume Protection";
			}
		}

		if (thisQueue != null) {
			PageLayoutEngine layout = new PageLayoutEngine();
			layout.setHeaderText("Requests &nbsp;|&nbsp; " + pageTitle);
			layout.setBackUrl(Layout.frLink("fmetrics", "?mode=count"));
			layout.showAjaxRefresh(this.parameters);
			layout.includeClipboardCopyFunction();
			write(layout.startLayout() + Layout.requestTableJavascript(false, Layout.frLink("fmetrics", "?mode=count"), true)
					+ "<div align='center' class='requestHistoryNote'>Note: You will only see requests that are still in the current request history.</div><br>"
					+ "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");
			ArrayList array = new ArrayList();
			FusionRequest fr;
			boolean somethingDisplayed = false;
			// Copies the entries while holding the queue's monitor, so code that synchronizes on
			// the queue cannot change it mid-loop; the table is then built from this snapshot
			// outside the lock.
			synchronized (thisQueue) {
				for (int i = 0; i < thisQueue.size(); i++) {
					fr = thisQueue.get(i);
					// Set inside the loop, so it is true exactly when the queue held at least one
					// entry.
					somethingDisplayed = true;
					array.add(fr);
				}
			}
			// Carries the current type into the table's ordering URL, which ends with an empty
			// field= parameter.
			String orderUrl = Layout.frLink("fcrashstats", "?type=" + this.parameters.get("type") + "&field=");
			Layout.htmlRequestTable((FusionRequest[]) array.toArray(new FusionRequest[0]), (String) this.parameters.get("order"),
					(String) this.parameters.get("field"), orderUrl, configuration, this, false, true, getUser());

			// The table is still rendered for an empty queue; this note follows it.
			if (!somethingDisplayed) {
				write("<br>There are no requests of this type left in the request history.<br>");
			}
			write("<br>" + layout.endLayout());
		}
	}
}
