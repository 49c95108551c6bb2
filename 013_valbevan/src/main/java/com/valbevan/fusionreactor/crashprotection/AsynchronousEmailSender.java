package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.mailer.IMailer;

import java.util.Date;

import org.osgi.framework.ServiceReference;

/**
 * Sends one crash protection alert by email on its own thread, so slow mail servers do not hold up
 * the caller.
 */
public class AsynchronousEmailSender extends Thread {
	private String logString = null;
	private String cnh = null;
	private String postStackSection = null;
	private String subject = null;

	AsynchronousEmailSender(String subject, String logString, String cnh, String postStackSection) {
		this.subject = subject;
		this.logString = logString;
		this.cnh = cnh;
		this.postStackSection = postStackSection;
	}

	public void launch() {
		try {
			// Uses this class's loader so the mail service and its classes can be resolved on the
			// new thread; if the security manager refuses, the thread keeps the default loader.
			setContextClassLoader(AsynchronousEmailSender.class.getClassLoader());
		} catch (SecurityException se) {
			// Ignore - we'll just have to hope that the default will suffice.
		}
		this.start();
	}

	/**
	 * Generate an email alert and return. The alert will contain a record of
	 * crash protection events. This should be running on a separate thread
	 * because it could take a considerable time to execute (email servers,
	 * network can be slow) and we don't want to do this on critical
	 * FusionReactor threads.
	 * 
	 */
	public void run() {
		// Build the email body
		String cptext = "Hello, this is the FusionReactor Crash Protection agent at " + cnh + ", instance: " + FusionReactor.configuration.getStringValue("name") + ".\n\n" + CrashProtection.generateUrl() + "\n\n" + "The following alert was generated at " + new Date() + ".\n\n" + logString + "\n\n" + (FusionReactor.cpEmailInhibitDelayMinutes > 0 ? "No new alerts will be generated until " + (new Date(CrashProtection.inhibitedUntil)) : "") + "\n\nAlert complete.\n\nFusionReactor\n\n\n" + "JVM Stack Trace\n" + "---------------\n\n" + CrashProtection.getTextStacks(true) + "\n\n" + postStackSection;
		try {
			// When email is turned off the body is still built, but nothing is sent.
			if (FusionReactor.cpEmailActive) {
				/*
				 * We use the OSGi mail service for sending the email.
				 */
				ServiceReference mailerSR = FusionReactor.bundleContext.getServiceReference(IMailer.class.getName());
				if (mailerSR != null) {
					IMailer mailer = (IMailer) FusionReactor.bundleContext.getService(mailerSR);

					mailer.sendPlainText(FusionReactor.cpEmailServer, // server
							FusionReactor.cpEmailTo, // recipients
							FusionReactor.cpEmailFrom, // from
							// address
							subject, // subject line
							cptext, // content
							null); // inheaders
				} else {
					// Thrown only so the catch below logs the missing mail service the same way as
					// a send failure.
					throw new Exception("OSGi mail service is not available - this mail has not been sent.");
				}
			}
		} catch (Exception e) {
			FusionReactor.log("While sending email, Crash Protection encountered the following exception: " + e.getMessage() + ". See the default error log for stack trace.");
			FusionReactorCoreFilter.log(e);
		}
	}

	/**
	 * Determine whether to notify right now. We will be careful to notify no
	 * more often than once every
	 * FusionReactor.cpEmailInhibitDelayMinutes minutes.
	 * 
	 */
	public static final synchronized boolean isInhibited() {
		// Synchronized so two threads cannot both see the window as open and both send.
		long now = System.currentTimeMillis();

		// Zero means no window is set; the end time itself still counts as inhibited.
		if (CrashProtection.inhibitedUntil != 0 && now <= CrashProtection.inhibitedUntil) {
			return true;
		} else {
			if (FusionReactor.cpEmailInhibitDelayMinutes > 0) {
				// For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms from now.
				long delayMs = (FusionReactor.cpEmailInhibitDelayMinutes * 60 * 1000);
				CrashProtection.inhibitedUntil = System.currentTimeMillis() + delayMs;
			} else {
				CrashProtection.inhibitedUntil = 0;
			}
			return false;
		}
	}
}
