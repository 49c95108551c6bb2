/*
 * Builds the HTML fragments that the debugger plugin's pages show when the native library is
 * missing, outdated or unsupported, when JVM debug capabilities are unavailable, when the plugin
 * is disabled, or when stepping mode, exception support or Event Snapshot files need explaining.
 * Each static method fills a fresh StringBuilder, or a fresh array, and returns it, so calls share
 * no state and can run in any order. Some text depends on live checks made at call time:
 * JvmtiHelper, JvmtiApi, a system property or the file system. Links come from Link and HelpTool.
 * The Event Snapshot methods return a three-element array of message HTML plus two CSS class
 * strings.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.net.URL;

/**
 * Holds only static members and keeps no state, so every message reflects the conditions at the
 * moment it is requested.
 */
public class UIMessages {

    /**
     * Display name spliced into most messages below, so changing it changes the wording of all of
     * them at once.
     */
    public static final String JVMTI_NICE_NAME = "Production Debugger";

    /**
     * Chooses one of two texts depending on whether JvmtiHelper reports the native library as
     * supported on this OS. The supported branch shows the -agentpath argument the user should add
     * and adds a download hint when that file is absent. The unsupported branch explains the lack
     * of support. Both branches end with the same fixed table of library files. The path is
     * inserted into the HTML exactly as File reports it.
     */
    public static String getNativeLibMissingMessage(File instanceDir) {
        // Any value for coldfusion.home counts, even an empty one; only the property's absence
        // means the server is treated as another kind.
        boolean isRunningInColdFusion = System.getProperty("coldfusion.home") != null;

        StringBuilder message = new StringBuilder();

        if (JvmtiHelper.isJvmtiLibrarySupported()) {
            message.append("<b>The ").append(JVMTI_NICE_NAME).append(" native library is missing.</b><br>");
            message.append("The ").append(JVMTI_NICE_NAME)
                   .append(" relies on a native library being configured in addition to the fusionreactor.jar.<br>");
            message.append("This must be configured like the <b>fusionreactor.jar</b> in the JVM arguments.<br>");
            message.append("<br>e.g.<br>");
            message.append("<code>-agentpath:");
            // The expected agent file sits directly inside instanceDir. For example, if the helper
            // returns libfrjvmti_x64.so and instanceDir is /opt/app/inst, the path is
            // /opt/app/inst/libfrjvmti_x64.so.
            File path = new File(instanceDir, JvmtiHelper.getJvmtiLibraryNameForOS());
            // ColdFusion on Windows expects forward slashes in the agent path
            if (isRunningInColdFusion && OSUtils.isWindows()) {
                // For example, C:\app\inst\frjvmti_x64.dll is shown as
                // C:/app/inst/frjvmti_x64.dll. On other platforms, or outside that server, the
                // path keeps the platform separator.
                message.append(path.getAbsolutePath().replace(File.separator, "/"));
            } else {
                message.append(path.getAbsolutePath());
            }
            message.append("</code><br>");
            // A directory with that name also triggers the hint, because the path must exist and
            // be a regular file for the hint to be skipped.
            if (!path.exists() || !path.isFile()) {
                message.append(
                        "<br>This file does not currently exist, if you need to download this file</br>"
                                + "please download it from <a href='https://www.vendor.example'>https://www.vendor.example</a></br>");

            }
        } else {
            message.append("<b>The ").append(JVMTI_NICE_NAME).append(" does not support this operating system.</b><br>");
            message.append("The ").append(JVMTI_NICE_NAME)
                   .append(" relies on a native library being configured in addition to the fusionreactor.jar.<br>");
            message.append("<br>");
            message.append("This native library is not currently supported on this operating system.<br>");
            message.append("<br>");
            message.append("Please contact the FusionReactor Support team if you would like us to support this operating system.<br>");
        }
        // This table is fixed text, appended in both branches, and is not derived from
        // JvmtiHelper. It must be edited by hand if the set of library files or platforms changes.
        message.append("<br>There are 4 different libraries for the 3 supported operating systems.<br>");
        message.append("<br><b>libfrjvmti_x64.so</b> - Linux 64 bit");
        message.append("<br><b>libfrjvmti_aarch64.so</b> - Linux Arm 64 bit");
        message.append("<br><b>libfrjvmti_x64.dylib</b> - MacOS 64 bit");
        message.append("<br><b>frjvmti_x64.dll</b> - Windows 64 bit<br>");
        return message.toString();
    }

    /**
     * Takes no input and checks nothing; the caller decides when capabilities are missing and then
     * shows this text.
     */
    public static String getCapabilitiesMissingMessage() {
        StringBuilder message = new StringBuilder();
        message.append("<b>Capabilities are not available.</b><br>");
        message.append("The ").append(JVMTI_NICE_NAME)
               .append(" cannot acquire the required JVMTI capabilities from the JVM.<br>");
        message.append("This occurs when the application server already has a debugger attached or has been configured for remote debugging.<br>");
        message.append("Java only supports 1 debugger at a time.");
        return message.toString();
    }

    /**
     * The enable link is added only when symbolicName is non-null. With null, the message ends
     * after the breakpoint sentence and offers no link.
     */
    public static String getDisabledMessage(String symbolicName) {
        StringBuilder message = new StringBuilder();

        message.append("<b>The ").append(JVMTI_NICE_NAME).append(" is currently disabled.</b><br>");
        message.append("You cannot add or remove breakpoints until its enabled.<br>");
        if (symbolicName != null) {
            // The plugin's symbolic name is passed to the pluginConfig command as the id
            // parameter, so the link opens that plugin's configuration.
            message.append("Please click <a class='jvmtilink' href='")
                   .append(Link.reactorCommand("pluginConfig", "&id=" + symbolicName)).append("'>here</a>")
                   .append(" to enable the ").append(JVMTI_NICE_NAME);
        }
        return message.toString();
    }

    /**
     * Unlike getDisabledMessage, this method does not check symbolicName for null. Java string
     * concatenation would then produce "&id=null" in the link.
     */
    public static String getEmailNotEnabledMessage(String symbolicName) {
        StringBuilder message = new StringBuilder();

        message.append("<b>Warning</b>").append(" : email alerts are not enabled.  Please go to ")
               .append("<a href='").append(
                       Link.reactorTocCommand("pluginConfig", "&id=" + symbolicName, "debug"))
               .append("'>Debug Settings</a> to enable it.");

        return message.toString();
    }

    /**
     * Picks its text from JvmtiApi.isFastSteppingEnabled at call time. Each branch shows the
     * system property value that switches to the other mode: the fast branch shows false and the
     * low-impact branch shows true. Both branches end with the same help link.
     */
    public static String getSteppingTypeMessage() {
        // The help URL is looked up before the branch because both branches use it. It must not be
        // null by the time url.toString() runs at the end, or that call throws.
        URL url = HelpTool.getHelp().getURL("debug.known.issues.perf");
        StringBuilder message = new StringBuilder();
        if (JvmtiApi.isFastSteppingEnabled()) {
            message.append("'<b>Fast stepping mode</b>' is currently active.</br></br>");
            message.append(
                    "This stepping mode ensures that stepping operations execute as quickly as possible but this can have a negative impact on the JVM's performance.</br>");
            message.append(
                    "Although generally no performance impact will be felt with this mode enabled, it can cause some operations to become slow. ");
            message.append(
                    "The setting is known to heavily affect the compilation time of large files on ColdFusion and operations which throw a lot ");
            message.append("of exceptions (like javacc-based parsers).\u2002\u2002");
            message.append(
                    "If this mode is enabled, it is recommend that you also enable the Save Classes feature on ColdFusion servers to avoid " +
                    "recompilation.<br/><br/>");
            message.append(
                    "<b>Low-impact stepping mode</b> can be <b>enabled</b> by configuring the following system property in your JVM:</br>");
            // Setting this property to false is what the message presents as turning on low-impact
            // stepping.
            message.append("<code>-Dfr.jvmti.enable.fast.stepping=false</code></br></br>");
            message.append(
                    "Low-impact stepping mode is more likely to hit timeouts when stepping over or out of methods.</br></br>");
        } else {
            message.append("'<b>Low-impact stepping mode</b>' is currently active.</br></br>");

            message.append(
                    "This stepping mode ensures that the JVM runs as quick as possible but means that stepping operations like <b>step out</b> and <b>step over</b> may take longer.</br>");
            message.append(
                    "This stepping mode is more likely to hit timeouts when stepping over or out of methods.</br></br>");
            message.append(
                    "You can enable 'Fast stepping mode' by configuring the following system property in your JVM:</br>");
            message.append("<code>-Dfr.jvmti.enable.fast.stepping=true</code></br></br>");
            message.append(
                    "<b>Warning</b>: '<b>Fast stepping mode</b>' ensures that stepping operations execute as quickly as possible but this can have a negative impact on the JVMs performance.</br>");
            message.append(
                    "Although generally no performance impact will be felt with this mode enabled, it can cause some operations to become slow. ");
            message.append(
                    "The setting is known to heavily affect the compilation time of large files on ColdFusion and operations which throw a lot ");
            message.append("of exceptions (like javacc-based parsers).\u2002\u2002");
            message.append(
                    "If you enable this mode, it is recommend that you also enable the Save Classes feature on ColdFusion servers to avoid " +
                    "recompilation.<br/><br/>");
        }
        // The help link is appended after either branch, so it always closes the message.
        message.append("Click <a href='").append(url.toString()).append("'>here</a> for more information.</br>");

        return message.toString();
    }

    /**
     * The first of four exception messages covering enabled or disabled, plain or Event Snapshot.
     * They share the opening paragraphs and the help topic, so a wording change there should be
     * made in all four. This disabled variant shows the property set to true to turn support on.
     */
    public static String getExceptionsDisableMessage() {
        // This uses the same help topic as the stepping message, so every performance-related
        // message links to one page.
        URL url = HelpTool.getHelp().getURL("debug.known.issues.perf");
        StringBuilder message = new StringBuilder();
        message.append("<b>Exception support</b> is currently <b>disabled</b>.<br/><br/>");
        message.append(
                "Enabling the exception breakpoint capability causes the JVM to activate a special mode."
                        + "  ");
        message.append(
                "Although generally no performance impact will be felt with this mode enabled, it can cause some operations to become slow. ");
        message.append("</br>");
        message.append("Click <a href='").append(url.toString()).append("'>here</a> for more information.");
        message.append("</br>");
        message.append("</br>");
        message.append("Exception breakpoints are disabled by default for ColdFusion servers. </br>");
        message.append("Exception support can be enabled by configuring the following "
                       + "system property in your JVM:</br>");
        message.append("<code>-Dfr.jvmti.enable.exceptions=true</code></br>");
        message.append("<br>");
        return message.toString();
    }

    /**
     * Same as the plain disabled message, but it adds why Event Snapshot depends on exception
     * breakpoints. It ends with two breaks instead of the single <br> used by the plain variant.
     */
    public static String getThreadSnapshotExceptionsDisabledMessage() {
        URL url = HelpTool.getHelp().getURL("debug.known.issues.perf");
        StringBuilder message = new StringBuilder();
        message.append("<b>Exception support</b> is currently <b>disabled</b>.<br/><br/>");
        message.append(
                "Enabling the exception breakpoint capability causes the JVM to activate a special mode."
                        + "  ");
        message.append(
                "Although generally no performance impact will be felt with this mode enabled, it can cause some operations to become slow. ");
        message.append("</br>");
        message.append("Click <a href='").append(url.toString()).append("'>here</a> for more information.</br>");
        message.append("</br>");
        message.append(
                "Exception breakpoints are required by the Event Snapshot feature in order to capture a snapshot when an error occurs " +
                "during request execution.");
        message.append("</br>");
        message.append("</br>");
        message.append(
                "Exception breakpoints are disabled by default for ColdFusion servers to avoid known issues with slow decompilation." +
                "</br>");
        message.append("Exception support can be enabled by configuring the following "
                       + "system property in your JVM:</br>");
        message.append("<code>-Dfr.jvmti.enable.exceptions=true</code></br></br>");
        return message.toString();
    }

    /**
     * Enabled variant. It shows the property set to false, the opposite of the disabled messages,
     * so the user is told how to leave the current state.
     */
    public static String getExceptionsEnabledMessage() {
        URL url = HelpTool.getHelp().getURL("debug.known.issues.perf");
        StringBuilder message = new StringBuilder();
        message.append("<b>Exception support</b> is currently <b>enabled</b>.<br/><br/>");
        message.append(
                "Enabling the exception breakpoint capability causes the JVM to activate a special mode."
                        + "  ");
        message.append(
                "Although generally no performance impact will be felt with this mode enabled, it can cause some operations to become slow. ");
        message.append("</br>");
        message.append("Click <a href='").append(url.toString()).append("'>here</a> for more information.");
        message.append("</br>");
        message.append("</br>");
        message.append("Exception breakpoints are disabled by default for ColdFusion servers. </br>");
        message.append("Exception support can be disabled by configuring the following "
                       + "system property in your JVM:</br>");
        message.append("<code>-Dfr.jvmti.enable.exceptions=false</code></br>");
        return message.toString();
    }

    /**
     * Event Snapshot counterpart of getExceptionsEnabledMessage. It explains the snapshot
     * dependency before showing how to turn support off.
     */
    public static String getThreadSnapshotExceptionsEnabledMessage() {
        URL url = HelpTool.getHelp().getURL("debug.known.issues.perf");
        StringBuilder message = new StringBuilder();
        message.append("<b>Exception support</b> is currently <b>enabled</b>.<br/><br/>");
        message.append(
                "Enabling the exception breakpoint capability causes the JVM to activate a special mode."
                        + "  ");
        message.append(
                "Although generally no performance impact will be felt with this mode enabled, it can cause some operations to become slow. ");
        message.append("</br>");
        message.append("Click <a href='").append(url.toString()).append("'>here</a> for more information.</br>");
        message.append("</br>");
        message.append(
                "Exception breakpoints are required by the Event Snapshot feature in order to capture a snapshot when an error occurs " +
                "during request execution.");
        message.append("</br>");
        message.append("</br>");
        message.append(
                "Exception breakpoints are disabled by default for ColdFusion servers to avoid known issues with slow decompilation. " +
                "</br>");
        message.append("Exception support can be disabled by configuring the following "
                       + "system property in your JVM:</br>");
        message.append("<code>-Dfr.jvmti.enable.exceptions=false</code></br></br>");
        return message.toString();
    }

    /**
     * The location paragraph appears only when JvmtiHelper returns a non-null installed agent
     * path. Otherwise the message goes straight to the closing sentence.
     */
    public static String getOutOfDateLibraryMessage() {
        StringBuilder message = new StringBuilder();
        message.append("<b>The native debug library is out of date.</b><br>");
        message.append("The native library for the ").append(JVMTI_NICE_NAME)
               .append(" is out of date.  Please install the correct version of "
                       + "the native library.<br>");
        File path = JvmtiHelper.getInstalledJvmtiAgentPath();
        if (path != null) {
            message.append("The library currently resides at: <br><code>");
            message.append(path.getAbsolutePath()).append("</code></br></br>");
        }
        message.append("The debugger cannot operate with an incompatible native debug library.</br>");
        return message.toString();
    }

    /**
     * The array layout is index 0 for the message HTML and indexes 1 and 2 for class strings. Each
     * class string starts with a space, so it stays separate when appended after other class
     * names. The three methods that follow use the same layout and the same class strings.
     */
    public static String[] getTSFileNotFoundMessage(){
        String[] fullMessage = new String[3];
        // The configuration link uses the fixed id fr-jvmti-lib rather than a parameter, unlike
        // getDisabledMessage, which takes the name from its caller.
        fullMessage[0] = "Event Snapshot file not found. The file containing this snapshot may have already expired and therefore been purged. To change these settings, click <a href='" +
                Link.reactorCommand("pluginConfig", "&id=fr-jvmti-lib") +
                "'>here</a>, then select 'Event Snapshot'.";
        fullMessage[1] = " alert alert-info";
        fullMessage[2] = " center";
        return fullMessage;
    }

    /**
     * Differs from getTSFileInOtherRequestNotAvailable only in the reason given: the exception
     * predates the server restart. It has no link because the snapshot cannot be reached.
     */
    public static String[] getTSFileInOtherSession(){
        String[] fullMessage = new String[3];
        fullMessage[0] = "The Event Snapshot you are viewing was not created for this " +
                "request. An Event Snapshot is generated on the first occurrence of an " +
                "error and stored on disk. This particular exception first occurred before " +
                "you restarted your application server and is no longer available.";
        fullMessage[1] = " alert alert-info";
        fullMessage[2] = " center";
        return fullMessage;
    }

    /**
     * Used when the earlier request that first raised the exception is gone. It has the same shape
     * and classes as the other snapshot notices and no link.
     */
    public static String[] getTSFileInOtherRequestNotAvailable(){
        String[] fullMessage = new String[3];
        fullMessage[0] = "The Event Snapshot you are viewing was not created for this " +
                "request. An Event Snapshot is generated on the first occurrence of an " +
                "error and stored on disk. This particular exception first occurred in a previous request " +
                "that is no longer available.";
        fullMessage[1] = " alert alert-info";
        fullMessage[2] = " center";
        return fullMessage;
    }

    /**
     * The request id is concatenated into the reqDetails link as given, and a null id becomes the
     * text "null". The selected parameter carries a fully qualified class name, which must stay in
     * step with that class's actual package and name.
     */
    public static String[] getTSFileInOtherRequestAvailable(String id){
        String[] fullMessage = new String[3];
        fullMessage[0] = "The Event Snapshot you are viewing was not created for this " +
                "request. An Event Snapshot is generated on the first occurrence of an " +
                "error and stored on disk. To view this request, click <a href='" +
                Link.reactorCommand("reqDetails", "&id="+ id + "&selected=com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.ThreadSnapshotContext") +
                "'>here.</a>";
        fullMessage[1] = " alert alert-info";
        fullMessage[2] = " center";
        return fullMessage;
    }

}
