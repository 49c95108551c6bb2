/*
 * Renders the Resource Settings form and manages a notification warning that CPU/Thread Status
 * logging is on. memoryCpuSettings streams the page through several fh.write calls in a fixed
 * order: the layout start with an inline confirm script, the sampling table, the Java logging
 * table, and the resource logging table. File rows are added to that table only under the older
 * logging setup, followed by a second submit button, a validation block and the layout end. Each
 * form field name is its configuration key with "." replaced by "__", filled with the stored value
 * or a default. registerCPUNotification and deregisterCPUNotification share the static
 * cpuNotification, so repeated calls of either one do nothing until the other has run.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

/**
 * Handle command to display and update the probe setting values for the system
 * The history size added isn't really a probe setting, but it fits better on
 * this page than anywhere else.
 */
public abstract class FHtmlMemoryCPUSettings {
    /**
     * Holds the notification currently registered with NotificationManager, or null when none is;
     * it is the only state shared by the two static methods below.
     */
    private static INotification cpuNotification = null;

	/**
	 * The page is written in pieces, so the order of the fh.write calls is the order of the HTML;
	 * the header text and form target are set on the layout before startLayout is called.
	 */
	public static void memoryCpuSettings( final FHtml fh )
	{
		// Create the layout.
		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("Resources &nbsp;|&nbsp; Resource Settings");
		// The form posts back to fconfigure with ignore_mode=historySettings, and its name must
		// match document.forms['historySettings'] in the script written below.
		layout.setForm("historySettings",
				Layout.frLink("fconfigure", "?ignore_mode=historySettings"));

		// Read once so that the optional file rows and the validation entries below are both
		// chosen from the same value.
		boolean useNewLogging = FRAMDescriptor.instance().useNewLoggers();

		// Start the layout.
		fh.write(layout.startLayout()
				+ "<script language='javascript'>"
				// Function to check that the user wants to actually turn on CPU
				// logging
				+ "function cpuActiveSwitch() {"
				+ "if(document.forms['historySettings'].elements['mbean__cpu'].selectedIndex<1){"
				+ "if(!confirm('WARNING: Turning on CPU/Thread Status logging will create very detailed log files.\\n"
				+ "Please ensure sufficient disk space is available before continuing.')){"
				+ "document.forms['historySettings'].elements['mbean__cpu'].selectedIndex=1;"
				+ "}" + "}" + "}" + "</script>"
				+ Layout.submitButton("Resource Settings",
						fh.generateErrorMessage())
				+ FormTableLayout.tableHeader("Resource Sampling (CPU/Memory)")
				+ FormTableLayout.tableStart()
				+ FormTableLayout.tableTextInputRow(
						"probe__initial_delay",
						"Initial Delay:",
						"Number of milliseconds delay between FusionReactor startup and the first sample.",
						fh.getConfiguration().getStringValue(
								"probe.initial_delay", String.valueOf(0)), "ms",
						true)
				+ FormTableLayout
						.tableTextInputRow(
								"probe__interval",
								"Sample Interval:",
								"Number of milliseconds between each sample.",
								fh.getConfiguration().getStringValue(
										"probe.interval",
										String.valueOf(1000)),"ms", true)
				+ FormTableLayout
						.tableTextInputRow(
								"probe__history",
								"History Size:",
								"Number of samples which are stored by FusionReactor in memory.",
								fh.getConfiguration().getStringValue(
										"probe.history", String.valueOf(8640)),
								true) + FormTableLayout.tableEnd());

		// The CPU row defaults to disabled and passes cpuActiveSwitch() to tableSelectRow, tying
		// it to the script above; the memory row defaults to enabled. Boolean.toString turns each
		// stored flag into "true" or "false" so it matches an option value.
		fh.write(
				FormTableLayout.tableHeader("Java 1.5+ Logging  (CPU-Thread Status/Memory Spaces)")
				+ FormTableLayout.tableStart()
				+ FormTableLayout.tableSelectRow(
						"mbean__cpu",
						"CPU/Thread Status:",
						"When enabled on a Java 1.5+ platform, detailed thread status will be logged.<br/><br/><b>Warning</b> this log "
								+ "contains detailed thread status information and grows quickly.  Ensure sufficient disk space is available "
								+ "before enabling.",
						new SelectOption[] {
								new SelectOption("true", "Enabled"),
								new SelectOption("false",
										"Disabled") },
						Boolean.toString(fh.getConfiguration()
								.getBooleanValue("mbean.cpu", false)),
						"","cpuActiveSwitch()",false)
								
				+ FormTableLayout
						.tableSelectRow(
								"mbean__memory",
								"Memory Space:",
								"When enabled on a Java 1.5+ platform, detailed sizing information about memory spaces will be logged.",
								new SelectOption[] {
										new SelectOption("true", "Enabled"),
										new SelectOption("false", "Disabled") },
								Boolean.toString(fh.getConfiguration()
										.getBooleanValue("mbean.memory", true)))
								+ FormTableLayout.tableEnd());

		// This table is not closed here: the optional file size and count rows below are added to
		// it, and its closing tag is written by the next fh.write after them.
		fh.write(
				FormTableLayout.tableHeader("Resource Logging  (CPU/Memory/Request/JDBC)")
				+ FormTableLayout.tableStart()
				+ FormTableLayout.tableSelectRow(
						"resource__logfile__active",
						"Resource Logging:",
						"When enabled, log messages will be written whenever a Resource sample is taken.",
						new SelectOption[] {
								new SelectOption("true", "Enabled"),
								new SelectOption("false", "Disabled") },
						Boolean.toString(fh.getConfiguration().getBooleanValue(
								"resource.logfile.active", true)))
								+ FormTableLayout
								.tableTextInputRow(
										"resource__logfile__dumpsize",
										"View Size:",
										"The number of KB of log file which will be shown "
												+ "when you select the Resource Log option from the table of contents.",
											fh.getConfiguration().getStringValue(
													"resource.logfile.dumpsize",
													String.valueOf(128)), "KB",true));
		
		// Only under the older logging setup are the rotated log file size and count offered;
		// their defaults are 10 * 1024 = 10240 KB per file and 5 files, 51200 KB in all.
		if (!useNewLogging) {
			fh.write(FormTableLayout
					.tableTextInputRow(
							"resource__logfile__size",
							"File Size:",
							"The size in KB of each of the rotated log files used by FusionReactor. You must restart the server after changing this value.",
							fh.getConfiguration().getStringValue(
									"resource.logfile.size",
									String.valueOf(10 * 1024)), "KB",true)
									+ FormTableLayout
									.tableTextInputRow(
											"resource__logfile__count",
											"File Count:",
											"The number of rotated log files used by FusionReactor. You must restart the server after changing this value.",
											fh.getConfiguration().getStringValue(
													"resource.logfile.count",
													String.valueOf(5)), true));
		}
		
		// Closes the resource logging table whichever branch ran, then repeats the submit button
		// at the foot of the form.
		fh.write(FormTableLayout.tableEnd() + "<br>"
				+ Layout.submitButton("Resource Settings",
						fh.generateErrorMessage()));
		
		// Finish the layout.
		ValidationEntry[] ve;
		// Each entry names a field written above; the older setup adds checks for
		// resource__logfile__size and resource__logfile__count because only then are those fields
		// on the page.
		if (!useNewLogging) {
			ve = new ValidationEntry[] {
		            new ValidationEntry("probe__initial_delay", "Initial Delay",
		                    "integer"),
		            new ValidationEntry("probe__interval", "Sample Interval",
		                    "integer99+"),
		            new ValidationEntry("probe__history", "History Size", "integer"),
		            new ValidationEntry("resource__logfile__dumpsize",
		                    "Log File Dumpsize", "integer"),
		            new ValidationEntry("resource__logfile__size", "Log File Size",
		                    "integer"),
		            new ValidationEntry("resource__logfile__count",
		                    "Log File Count", "integer") };
		} else {
			ve = new ValidationEntry[] {
		            new ValidationEntry("probe__initial_delay", "Initial Delay",
		                    "integer"),
		            new ValidationEntry("probe__interval", "Sample Interval",
		                    "integer99+"),
		            new ValidationEntry("probe__history", "History Size", "integer"),
		            new ValidationEntry("resource__logfile__dumpsize",
		                    "Log File Dumpsize", "integer"), };
		}
		
		// The validation block is written after every field and before endLayout closes the page.
		fh.write(Layout.writeJavaScriptValidationBlock(ve));		
		fh.write(layout.endLayout());
	}

    /**
     * <p>
     * Registers the CPU Tracking is enabled notification
     * </p>
     */
    public static void registerCPUNotification() {
        // The null check keeps a second call from building and registering a duplicate
        // notification.
        if (cpuNotification == null) {
            cpuNotification = new DefaultNotification(
                    "Warning - CPU/Thread Status Logging is Enabled",
                    "CPU/Thread Status Logging is enabled.  This functionality will consume disk resources quickly and should be turned off in Resource Settings as soon as possible.",
                    (short) 1,
                    false,
                    new INotificationSource() {
                        /**
                         * @see com.valbevan.fusionreactor.notifications.INotificationSource#getName()
                         */
                        public String getName() {
                            // The source name matches the settings page the warning sends the user
                            // to.
                            return "Resource Settings";
                        }

                        /**
                         * @see com.valbevan.fusionreactor.notifications.INotificationSource#getID()
                         */
                        public String getID() {
                            // Returns a constant, so every notification built here reports the
                            // same source ID.
                            return "cd716060-6112-11e0-80e3-0800200c9a66";
                        }
                    });
            // The field already holds the notification when it is registered, so
            // deregisterCPUNotification can hand the same instance back later.
            NotificationManager.instance().registerNotification(cpuNotification);
        }
    }

    /**
     * <p>
     * Deregisters the CPU Tracking is enabled notification
     * </p>
     */
    public static void deregisterCPUNotification() {
        if (cpuNotification != null) {
            // Deregisters the same instance that was registered, then clears the field so the next
            // registerCPUNotification builds a new one.
            NotificationManager.instance().deregisterNotification(cpuNotification);
            cpuNotification = null;
        }
    }
}
