/*
 * Streams a live HTML log of request activity to one connected client. doCommand writes a raw
 * HTTP/1.0 header and preamble straight to the given stream and registers this object as a
 * FusionReactor event listener. It then holds the calling thread in a two-second sleep loop until
 * cleanup clears the waiting flag. Events arrive through handle, which in own scope keeps only
 * this client's events and turns request start, request finish, JDBC query and user trace marker
 * events into HTML fragments, each flushed at once. A write failure in handle calls cleanup, which
 * unregisters the listener, ends the wait loop and closes the stream.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JDBCMetricHolder;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.event.FusionRequestCompletedEvent;
import com.valbevan.fusionreactor.event.FusionRequestStartedEvent;
import com.valbevan.fusionreactor.event.JDBCMetricAddedEvent;
import com.valbevan.fusionreactor.event.MarkerSetEvent;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.marker.Marker;
import com.valbevan.fusionreactor.marker.UserTraceMarker;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

public class FDebug extends AbstractCommand implements FusionEventListener {
	/**
	 * type holds one of these values; doCommand sets 0 for scope own and 1 for any other scope.
	 */
	private static final int TYPE_OWN = 0;
	private static final int TYPE_ALL = 1;
	private OutputStream os;
	private int type;
	/**
	 * Cleared by cleanup; the sleep loop in doCommand checks it every two seconds.
	 */
	boolean waiting = true;
	/**
	 * Compared with each event's client address when the scope is own.
	 */
	InetAddress client;

	public void doCommand(Object[] parameters) throws InsufficientPrivilegeException {
		assertRoleAtLeast(Role.Observer, "Debug Console");
		// parameters must hold the output stream at index 0 and the client's InetAddress at index
		// 1; request settings such as scope come from this.parameters instead.
		OutputStream os = (OutputStream) parameters[0];
		String mode = (String) this.parameters.get("scope");
		this.os = os;

		IFRAMDescriptor framDescriptor = FRAMDescriptor.instance();
		this.client = ((InetAddress) parameters[1]);

		// Without a scope, the message is written and the command returns before any listener is
		// registered; write errors are ignored.
		if (mode == null) {
			LogHandler.log("reactor", Level.WARNING, "FDebug - scope parameter not found.");
			try {
				outputString("<b>The 'scope' URL parameter (valid values: own, all) was not found.</b>");
			} catch (IOException ioe) {}
			return;
		}

		// A servlet output stream gets only a message naming the FusionReactor web server port
		// from configuration, 8088 if unset, and the command returns.
		if (os instanceof ServletOutputStream) {
			try {
				outputString(
						"<b>FusionReactor Debugging is not supported via the J2EE web server.</b><br><br>\nPlease access it via the FusionReactor web server on port "
								+ framDescriptor.getUnderlyingConfiguration().get("webserver.port", "8088") + ".");
			} catch (IOException ioe) {}
			return;
		}

		// Matching ignores case, and any value other than own, including an unknown one, selects
		// all clients.
		this.type = (mode.equalsIgnoreCase("own") ? 0 : 1);

		// Appends the client address to the current thread's name so this long-running thread can
		// be told apart in log lines such as the next one.
		Thread.currentThread().setName(Thread.currentThread().getName() + " (FR Debug Event Dispatcher for client " + this.client.getHostAddress() + ")");
		LogHandler.log("reactor", Level.INFO, Thread.currentThread().getName() + " - started.");

		try {
			outputStartup();
			// The startup text is written before the listener is registered, so it comes ahead of
			// any event output.
			FusionReactor.addEventListener(this);
			// Blocks this thread until cleanup clears waiting; an interruption or any other
			// exception goes straight to cleanup in the finally block.
			while (this.waiting) {
				Thread.sleep(2000L);
			}
		} catch (Exception e) {} finally {
			cleanup();
		}
	}

	void outputStartup() throws IOException {
		// A raw status line and header are needed because the stream is written directly, not
		// through a servlet response.
		String startup = "HTTP/1.0 200 OK \nContent-Type: text/html\n\n";
		outputString(startup);
		outputString(
				"<html><head><title>FusionReactor Debugger</title><script language=\"javascript\">window.focus();</script></head><body>");
		outputString("<b>FusionReactor Debugger ready - run your request now.</b><br><br>\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
	}

	void outputString(String toOutput) throws IOException {
		// getBytes uses the platform default charset; each fragment is flushed at once so the
		// client sees events as they happen.
		this.os.write(toOutput.getBytes());
		this.os.flush();
	}

	/**
	 * It can run twice, from handle on a write error and again from doCommand's finally; each run
	 * removes the listener, clears the flag and closes the stream, and close errors are swallowed.
	 */
	public void cleanup() {
		FusionReactor.removeEventListener(this);
		this.waiting = false;
		try {
			this.os.close();
		} catch (Exception exclosing) {}
	}

	public void handle(FusionEvent ev) {
		// In own scope, events from other client addresses are dropped; in all scope every event
		// goes on to the checks below.
		if ((this.type == 0) && (!ev.getClientAddress().equals(this.client))) {
			return;
		}
		try {
			// Event types other than these four produce no output.
			if ((ev instanceof FusionRequestStartedEvent)) {
				handleFusionRequestStartedEvent((FusionRequestStartedEvent) ev);
			} else if ((ev instanceof FusionRequestCompletedEvent)) {
				handleFusionRequestCompletedEvent((FusionRequestCompletedEvent) ev);
			} else if ((ev instanceof JDBCMetricAddedEvent)) {
				handleJDBCMetricAddedEvent((JDBCMetricAddedEvent) ev);
			} else if ((ev instanceof MarkerSetEvent)) {
				handleMarkerSetEvent((MarkerSetEvent) ev);
			}
		} catch (IOException ioe) {
			cleanup(); // this function will close the stream and remove the listener
		}
	}

	private void handleFusionRequestStartedEvent(FusionRequestStartedEvent event) throws IOException {
		FusionRequest req = event.getFusionRequest();

		outputString("<b><font color='blue'>Request Started:</font></b> " + Layout.htmlEscape(createFullUrl(req.getServletRequest())) + " " + generateHostDTStamp(event)
				+ "<br>");
	}

	private void handleFusionRequestCompletedEvent(FusionRequestCompletedEvent event) throws IOException {
		FusionRequest req = event.getFusionRequest();

		outputString("<b><font color='blue'>Request Finished:</font></b> " + Layout.htmlEscape(createFullUrl(req.getServletRequest())) + " " + generateHostDTStamp(event)
				+ " <b><i>Runtime:</i></b> " + req.getExecutionTime() + "ms, <b><i>Return code:</i></b> " + req.getStatusCode()
				+ ", <b><i>Total JDBC execution time:</i></b> " + req.jdbcGetTotalExecutionTime() + "ms." + "<br><br><hr size=1 noshade><br><br>");

		outputString("<!-- xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx -->");
		outputString("<!-- xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx -->");
		outputString("<!-- xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx -->");
	}

	private void handleJDBCMetricAddedEvent(JDBCMetricAddedEvent event) throws IOException {
		JDBCMetricHolder metric = event.getNewestMetric();
		outputString("<div style='text-indent: 10%'>");
		outputString("<font color='green'><b>Query complete:</b></font>  " + generateHostDTStamp(event));
		// Adds a paragraph note when the row limiter fired, otherwise just a line break.
		outputString(" <b><i>Time:</i></b> " + metric.getExecutionElapsedTime() + "ms, " + "<b><i>Rows retrieved:</i></b> " + metric.getRowHighWatermark()
				+ (metric.isRowLimiterActivated() ? "<p>Row limiter activated.<br>" : "<br>"));
		outputString("<div style='text-indent: 15%'><font color='red'>");
		outputString(Layout.htmlEscape(metric.getStatement()));
		outputString("</font><br>");

		// Each stack frame string is escaped and printed indented under the statement.
		if (metric.getStackFrames() != null) {
			Vector stacks = metric.getStackFrames();
			for (int i = 0; i < stacks.size(); i++) {
				String frame = (String) stacks.elementAt(i);
				outputString("<br><div style='text-indent: 15%;'><font color='purple'><i>");
				outputString(Layout.htmlEscape(frame));
				outputString("</i></font></div>");
			}
		}
		outputString("</div>");
		outputString("</div>");
		outputString("<br>");
	}

	private void handleMarkerSetEvent(MarkerSetEvent event) throws IOException {
		Marker mkr = event.getMarker();
		// Only user trace markers are printed; any other marker produces no output.
		if ((mkr instanceof UserTraceMarker)) {
			UserTraceMarker umkr = (UserTraceMarker) mkr;
			outputString("<div style='text-indent: 10%'>");
			outputString("<font color='brown'><b>Trace: </b>" + generateHostDTStamp(event) + " ");
			outputString(Layout.htmlEscape(umkr.getMessage()));
			outputString("</font>");
			outputString("</div>");
		}
	}

	// Returns a snippet with the event's client address and its delta in milliseconds, eg:
	// [203.0.113.27, +21ms]
	private String generateHostDTStamp(FusionEvent event) {
		return "<font color='gray' size='-1'>[" + event.getClientAddress().getHostAddress() + ", +" + event.getDelta() + "ms]</font>";
	}

	/**
	 * Rebuilds the request URL with its query string; for example, a URL ending /a.cfm with query
	 * x=1 becomes .../a.cfm?x=1.
	 */
	private static String createFullUrl(HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		String query = request.getQueryString();
		if (query == null || query.equals("")) {
			return url; // no query string, don't append the '?'
		}
		return url + "?" + query;
	}
}
