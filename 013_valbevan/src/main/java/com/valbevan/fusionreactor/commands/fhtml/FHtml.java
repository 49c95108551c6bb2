/*
 * Turns each request to the HTML management interface into a page by reading the "mode" request
 * parameter and sending it to one page helper, most of which receive this command and read its
 * parameters and write into its output. Every branch except "login", "finstance" and the
 * unknown-mode error first asks assertRoleAtLeast for a minimum role. Read-only views need
 * Observer, settings and edit pages need InstanceAdministrator, and the configuration dump needs
 * Administrator. The class renders the log viewer pages itself, as a title and buttons followed by
 * the tail of the chosen log. doCommand keeps its argument array in a field, so that
 * generateErrorMessage can later turn that array's first element into an error message.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.commands.FArchiveStatus;
import com.valbevan.fusionreactor.commands.FInstance;
import com.valbevan.fusionreactor.commands.FPluginConfiguration;
import com.valbevan.fusionreactor.commands.FSendLogEmail;
import com.valbevan.fusionreactor.commands.fnotifications.FNotifications;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.fac.FHtmlFACSettings;
import com.valbevan.fusionreactor.fac.FHtmlLogSettings;
import com.valbevan.fusionreactor.fac.TargetUtils;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.nanohttpd.Response;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Provides an entry point to the HTML interface, Used for the management and configuration of
 * FusionReactor settings.
 */
public class FHtml extends AbstractCommand {

  /**
   * Set by doCommand or setObjects and read only by generateErrorMessage, which looks at element
   * 0. It stays null until one of those runs, so generateErrorMessage must not be called before
   * then.
   */
  private Object[] objects = null;

  /**
   * Log type codes for viewLogfile, each picking one case of its switch. Any other value makes
   * viewLogfile throw NullPointerException.
   */
  public static final int LOG_RESOURCE = 0;
  public static final int LOG_REACTOR = 1;
  public static final int LOG_JDBC = 2;
  public static final int LOG_REQUEST = 3;
  public static final int LOG_CP = 4;
  public static final int LOG_MEMORYSUMMARY = 5;
  public static final int LOG_CPUTHREAD = 6;
  public static final int LOG_NOTIFICATION = 7;
  public static final int LOG_OSGI = 8;

  /**
   * Filled only by the one-argument constructor and returned by getUri. After the no-argument
   * constructor it is null.
   */
  public String uri;

  public FHtml() {

  }

  /**
   * Keeps the URI for getUri and does nothing else here.
   */
  public FHtml(String uri) {
    this.uri = uri;
  }

  /**
   * Executes the command.
   *
   * @param objects
   *     the object to be used as part of the execution
   * @throws InsufficientPrivilegeException
   *     if the calling user does not have sufficient privilege to
   *     execute the command.
   */
  @Override
  public void doCommand(Object[] objects)
      throws InsufficientPrivilegeException, LicenseException {
    // The mode comes from the inherited parameters map, so it is whatever the request sent, in any
    // letter case.
    String mode = (String) parameters.get("mode");

    // Stored before dispatch so that a helper that calls back into generateErrorMessage on this
    // object sees the array from this call.
    this.objects = objects;

    // With no mode the request gets the frameset. The default is written back into parameters, so
    // helpers that read "mode" later also see "main".
    if (mode == null) {
      parameters.put("mode", "main");
      mode = (String) parameters.get("mode");
    }

    // The response is only passed on to the refresh-frame modes. It stays null when objects is
    // null or empty or when its first element is not a Response.
    Response response = null;

    if (objects != null && objects.length > 0
        && objects[0] instanceof Response) {
      response = (Response) objects[0];
    }

    // Modes are matched case-insensitively and the first match wins. This branch has no role check
    // of its own.
    if (mode.equalsIgnoreCase("login")) {
      FHtmlLogin.login(this);
    } else if (mode.equalsIgnoreCase("main")) { // Main frameset
      // The role check is declared to throw InsufficientPrivilegeException. Placing it first means
      // a refused user gets no page from the helper.
      assertRoleAtLeast(Role.Observer, "FusionReactor Frameset");
      FHtmlMain.main(this);
    } else if (mode.equalsIgnoreCase("toc")) { // TOC frame
      assertRoleAtLeast(Role.Observer, "FusionReactor Table of Contents");
      FHtmlToc.toc(this);
    } else if (mode.equalsIgnoreCase("requests")) { // Requests in progress
      assertRoleAtLeast(Role.Observer, "Running Requests Frame");
      // Each live view is served as a refresh frame wrapped around another command's link built by
      // Layout.frLink, together with the response taken from objects.
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fstatus"), response);
    } else if (mode.equalsIgnoreCase("history")) { // Request history page.
      assertRoleAtLeast(Role.Observer, "Request History Frame");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fhistory"), response);
    } else if (mode.equalsIgnoreCase("threads")) { // List all threads
      assertRoleAtLeast(Role.Observer, "List All Threads Frame");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fshowthreads"), response);
    } else if (mode.equalsIgnoreCase("requestload")) { // Request activity graph
      assertRoleAtLeast(Role.Observer, "Request Activity Graph Frame");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("frequestload"), response);
    } else if (mode.equalsIgnoreCase("requesttime")) { // Request execution time graph
      assertRoleAtLeast(Role.Observer, "Request Average Execution Time Graph");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("frequesttime"), response);
    } else if (mode.equalsIgnoreCase("jdbcload")) { // JDBC load graph
      assertRoleAtLeast(Role.Observer, "JDBC Load Graph Frame");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fjdbcload"), response);
    } else if (mode.equalsIgnoreCase("jdbctime")) { // JDBC execution time graph
      assertRoleAtLeast(Role.Observer,
          "JDBC Request Average Execution Time Graph");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fjdbctime"), response);
    } else if (mode.equalsIgnoreCase("memory")) { // Memory graph
      assertRoleAtLeast(Role.Observer, "Memory Graph Frame");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fmemory"), response);
    } else if (mode.equalsIgnoreCase("cpu")) { // CPU graph
      assertRoleAtLeast(Role.Observer, "CPU Graph Frame");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fcpu"), response);
    } else if (mode.equalsIgnoreCase("pageMetrics")) {
      assertRoleAtLeast(Role.Observer, "Request Metrics Frame");
      // Three modes share the "fmetrics" command and differ only in the query string they add,
      // here "?mode=count".
      FHtmlRefreshFrame
          .refreshFrame(this, Layout.frLink("fmetrics", "?mode=count"), response);
    } else if (mode.equalsIgnoreCase("longestRunning")) { // Longest running
      assertRoleAtLeast(Role.Observer, "Longest Requests Frame");
      FHtmlRefreshFrame
          .refreshFrame(this, Layout.frLink("fmetrics", "?mode=longest"), response);
    } else if (mode.equalsIgnoreCase("slowRunning")) { // Slowest running
      assertRoleAtLeast(Role.Observer, "Slow Requests Frame");
      FHtmlRefreshFrame
          .refreshFrame(this, Layout.frLink("fmetrics", "?mode=slow"), response);
    } else if (mode.equalsIgnoreCase("initialabout")) { // About & License
      assertRoleAtLeast(Role.Observer, "About FusionReactor");
      // "initialabout" passes false, while "version" and "about" pass true to the same about page.
      FHtmlAbout.versionAbout(this, false);
    } else if (mode.equalsIgnoreCase("version") || mode.equalsIgnoreCase("about")) { // About & License
      assertRoleAtLeast(Role.Observer, "About FusionReactor");
      FHtmlAbout.versionAbout(this, true);
    } else if (mode.equalsIgnoreCase("dumpconfig")) { // Dump configuration
      // The only mode gated on Administrator rather than InstanceAdministrator or Observer.
      assertRoleAtLeast(Role.Administrator, "Dump Configuration");
      FHtmlDumpConfig.dumpConfig(this);
    } else if (mode.equalsIgnoreCase("requestSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Request Settings");
      FHtmlRequestSettings.requestSettings(this);
    } else if (mode.equalsIgnoreCase("crashProtectionSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Crash Protection Settings");
      FHtmlCrashProtectionSettings.crashProtectionSettings(this);
    } else if (mode.equalsIgnoreCase("jdbcSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "JDBC Settings");
      FHtmlJDBCSettings.jdbcSettings(this);
    } else if (mode.equalsIgnoreCase("debugSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Debug Settings");
      FHtmlDebugSettings.debugSettings(this);
    } else if (mode.equalsIgnoreCase("compressionSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Compression Settings");
      FHtmlCompressionSettings.compressionSettings(this);
    } else if (mode.equalsIgnoreCase("historySettings")) {
      // The "historySettings" mode opens the memory and CPU settings page under the label
      // "Resource Settings".
      assertRoleAtLeast(Role.InstanceAdministrator, "Resource Settings");
      FHtmlMemoryCPUSettings.memoryCpuSettings(this);
    } else if (mode.equalsIgnoreCase("enterpriseSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Enterprise Settings");
      FHtmlEnterprise.enterpriseSettings(this);
    } else if (mode.equalsIgnoreCase("metricsSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Metric Settings");
      FHtmlMetricsSettings.metricsSettings(this);
    } else if (mode.equalsIgnoreCase("notifications")) {
      // Observer is enough to reach notifications. The sub-command is configured with this
      // command's configuration, headers, parameters and user, so it sees the same request.
      assertRoleAtLeast(Role.Observer, "System Notifications");
      FNotifications fn = new FNotifications(this);
      fn.configure(FusionReactor.configuration, requestHeaders, parameters, getUser());
      // The sub-command runs with an empty argument array, and its finished page is copied into
      // this command's output.
      fn.doCommand(new Object[]{});
      write(fn.getReturnPage());
    } else if (mode.equalsIgnoreCase("advancedSettings")) {
      // The try covers both the role check and the helper but catches only IOException. Privilege
      // and license exceptions still reach the caller, and an IOException becomes an error page.
      try {
        assertRoleAtLeast(Role.InstanceAdministrator, "FusionReactor Settings");
        FHtmlAdvancedSettings.advancedSettings(this);
      } catch (IOException ioe) {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Error");
        write(layout.startLayout()
            + "IO Exception processing JVM home: "
            + ioe.getMessage() + " "
            + layout.endLayout());
      }
    } else if (mode.equalsIgnoreCase("password")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Change Password");
      FHtmlPassword.password(this);
    } else if (mode.equalsIgnoreCase("restpassword")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Change REST Password");
      FHtmlPassword.restPassword(this);
    } else if (mode.equalsIgnoreCase("attach")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Enable/Disable FusionReactor");
      FHtmlAttach.attach(this);
    } else if (mode.equalsIgnoreCase("filters")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Search And Replace");
      FHtmlSearchAndReplaceFilters.filters(this);
    } else if (mode.equalsIgnoreCase("filterSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Filter Settings");
      FHtmlSearchAndReplaceFilters.filterSettings(this);
    } else if (mode.equalsIgnoreCase("filterDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete Filter");
      FHtmlSearchAndReplaceFilters.filterDelete(this);
    } else if (mode.equalsIgnoreCase("filterModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify Filter");
      FHtmlSearchAndReplaceFilters.filterModify(this);
    } else if (mode.equalsIgnoreCase("exceptions")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "CP Restrictions");
      FHtmlCrashProtectionRestrictions.exceptions(this);
    } else if (mode.equalsIgnoreCase("exceptionModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify Crash Protection Restriction");
      FHtmlCrashProtectionRestrictions.exceptionModify(this);
    } else if (mode.equalsIgnoreCase("exceptionDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete Crash Protection Restriction");
      FHtmlCrashProtectionRestrictions.exceptionDelete(this);
    } else if (mode.equalsIgnoreCase("urlExceptions")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Compression URL Exclusions");
      FHtmlCompressionRestrictions.urlExceptions(this);
    } else if (mode.equalsIgnoreCase("urlExceptionModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify Compression Exception");
      FHtmlCompressionRestrictions.urlExceptionModify(this);
    } else if (mode.equalsIgnoreCase("urlExceptionDelete")) {
      // The label "Deletr Compression Exception" is passed to the role check exactly as written.
      assertRoleAtLeast(Role.InstanceAdministrator, "Deletr Compression Exception");
      FHtmlCompressionRestrictions.urlExceptionDelete(this);
    } else if (mode.equalsIgnoreCase("globalExceptions")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FusionReactor Restrictions");
      FHtmlGlobalRestrictions.globalExceptions(this);
    } else if (mode.equalsIgnoreCase("globalExceptionModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify FusionReactor Restriction");
      FHtmlGlobalRestrictions.globalExceptionModify(this);
    } else if (mode.equalsIgnoreCase("globalExceptionDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete FusionReactor Restriction");
      FHtmlGlobalRestrictions.globalExceptionDelete(this);
    }
    // Search And Replace Exclusions
    else if (mode.equalsIgnoreCase("searchAndReplaceExclusions")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Search And Replace");
      FHtmlSearchAndReplaceRestrictions.searchAndReplaceExceptions(this);
    } else if (mode.equalsIgnoreCase("searchAndReplaceExclusionModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify Search And Replace Restriction");
      FHtmlSearchAndReplaceRestrictions.searchAndReplaceExceptionModify(this);
    } else if (mode.equalsIgnoreCase("searchAndReplaceExclusionDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete Search And Replace Restriction");
      FHtmlSearchAndReplaceRestrictions.searchAndReplaceExceptionDelete(this);
    }
    // Compression MIME Type Exception.
    else if (mode.equalsIgnoreCase("mimeExceptions")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "MIME Type Restrictions");
      FHtmlCompressionMimeRestrictions.mimeExceptions(this);
    } else if (mode.equalsIgnoreCase("mimeExceptionModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify MIME Type Restriction");
      FHtmlCompressionMimeRestrictions.mimeExceptionModify(this);
    } else if (mode.equalsIgnoreCase("mimeExceptionDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete MIME Type Restriction");
      FHtmlCompressionMimeRestrictions.mimeExceptionDelete(this);
    } else if (mode.equalsIgnoreCase("stackTargets")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "JDBC Stack Trace Filter");
      FHtmlJDBCStackTargets.stackTargets(this);
    } else if (mode.equalsIgnoreCase("stackTargetModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify JDBC Stack Trace Filter");
      FHtmlJDBCStackTargets.stackTargetModify(this);
    } else if (mode.equalsIgnoreCase("stackTargetDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete JDBC Stack Trace Filter");
      FHtmlJDBCStackTargets.stackTargetDelete(this);
    } else if (mode.equalsIgnoreCase("enterpriseConsole")) {
      assertRoleAtLeast(Role.Observer, "Enterprise Dashboard");
      FHtmlEnterprise.enterpriseConsole(this);
    } else if (mode.equalsIgnoreCase("enterpriseMachineToggle")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Toggling Machine");
      FHtmlEnterprise.enterpriseMachineToggle(this);
    } else if (mode.equalsIgnoreCase("machines")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Manage Servers");
      FHtmlMachines.machines(this);
    } else if (mode.equalsIgnoreCase("machineModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify Server");
      FHtmlMachines.machineModify(this);
    } else if (mode.equalsIgnoreCase("machineDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete Server");
      FHtmlMachines.machineDelete(this);
    } else if (mode.equalsIgnoreCase("groups")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Manage Groups");
      FHtmlGroups.groups(this);
    } else if (mode.equalsIgnoreCase("groupModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Modify Group");
      FHtmlGroups.groupModify(this);
    } else if (mode.equalsIgnoreCase("groupDelete")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete Group");
      FHtmlGroups.groupDelete(this);
    } else if (mode.equalsIgnoreCase("testEmail")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Test Email");
      FHtmlTestEmail.testEmail(this);
    } else if (mode.equalsIgnoreCase("sendLogEmail")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Send Log Email");
      FSendLogEmail.logEmail(this);
    } else if (mode.equalsIgnoreCase("viewLogfile")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FusionReactor Log");
      // The main log and the notification log need InstanceAdministrator. The other log views
      // below need only Observer.
      viewLogfile(LOG_REACTOR);
    } else if (mode.equalsIgnoreCase("notifications-log")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FusionReactor Log");
      viewLogfile(LOG_NOTIFICATION);
    } else if (mode.equalsIgnoreCase("viewProtectionLogfile")) {
      assertRoleAtLeast(Role.Observer, "Crash Protection Log");
      viewLogfile(LOG_CP);
    } else if (mode.equalsIgnoreCase("viewRequestLogfile")) {
      assertRoleAtLeast(Role.Observer, "Request Log");
      viewLogfile(LOG_REQUEST);
    } else if (mode.equalsIgnoreCase("viewJDBCLogfile")) {
      assertRoleAtLeast(Role.Observer, "JDBC Log");
      viewLogfile(LOG_JDBC);
    } else if (mode.equalsIgnoreCase("viewOsgiLogfile")) {
      assertRoleAtLeast(Role.Observer, "OSGi Log");
      viewLogfile(LOG_OSGI);
    } else if (mode.equalsIgnoreCase("viewCpuMemoryLogfile")) {
      assertRoleAtLeast(Role.Observer, "Resource Log");
      viewLogfile(LOG_RESOURCE);
    } else if (mode.equalsIgnoreCase("viewMemoryHeapLogFile")) {
      assertRoleAtLeast(Role.Observer, "Memory Heap Log");
      viewLogfile(LOG_MEMORYSUMMARY);
    } else if (mode.equalsIgnoreCase("viewMemoryPoolLogFile")) {
      // The pool name is taken raw from the request. It is used in the role-check label and then
      // as the log name, and a missing name makes viewMemoryPoolLogfile throw when it calls
      // name.replaceAll.
      String name = (String) parameters.get("name"); // get the name.
      assertRoleAtLeast(Role.Observer, name + "Log");
      viewMemoryPoolLogfile(name);
    } else if (mode.equalsIgnoreCase("viewCpuThreadLogFile")) {
      assertRoleAtLeast(Role.Observer, "CPU Thread Log");
      viewLogfile(LOG_CPUTHREAD);
    } else if (mode.equalsIgnoreCase("pluginStatus")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Plugin Status");
      // Plugin, archive and FAC status pages use the same refresh-frame wrapper as the Observer
      // views but require InstanceAdministrator.
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fpluginstatus"), response);
    } else if (mode.equalsIgnoreCase("pluginSystemStatus")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Plugin System Status");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("fpluginsystemstatus"), response);
    } else if (mode.equalsIgnoreCase("pluginConfig")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Plugin Configuration");
      new FPluginConfiguration(this).page();
    } else if (mode.equalsIgnoreCase("archiveStatus")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Log Archive");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("farchivestatus"), response);
    } else if (mode.equalsIgnoreCase("archiveHistory")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Log Archive");
      new FArchiveStatus(true).archiveHistory(this);
    } else if (mode.equalsIgnoreCase("logSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Log Status");
      new FHtmlLogSettings(this).settings();
    } else if (mode.equalsIgnoreCase("facStatus")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Status");
      FHtmlRefreshFrame.refreshFrame(this, Layout.frLink("ffacstatus"), response);
    } else if (mode.equalsIgnoreCase("facSettings")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "facSettings");
      new FHtmlFACSettings(this, false).settings();
    } else if (mode.equalsIgnoreCase("facTargets")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "facTargets");
      new FHtmlFACSettings(this, false).targets();
    } else if (mode.equalsIgnoreCase("facSettingsDelete")) {
      // The delete and the redraw of the target list use two separate FHtmlFACSettings instances.
      // The list is rendered after the delete, so it no longer shows the removed target.
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings Delete");
      new FHtmlFACSettings(this, false).targetDelete();
      new FHtmlFACSettings(this, false).targets();
    } else if (mode.equalsIgnoreCase("facSettingsTargetModify")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings Modify");
      // Only the modify mode builds FHtmlFACSettings with true. Every other FAC mode passes false.
      new FHtmlFACSettings(this, true).settings();
    } else if (mode.equalsIgnoreCase("facSettingsFADCTargetTest")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings FADC Target Test");
      // The target test windows are built from a copy of the request parameters and written
      // straight into the output.
      write(new TargetUtils().testWindow("FusionAnalytics DataCollector", getParameters()));
    } else if (mode.equalsIgnoreCase("facSettingsFRAMTargetTest")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings FRAM Target Test");
      write(
          new TargetUtils().testWindow("FusionReactor REST (FRAM) Interface", getParameters()));
    } else if (mode.equalsIgnoreCase("facSettingsJqueryFADCTargetTest")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings FADC Target Test");
      write(
          new TargetUtils().jQueryTargetTest("FusionAnalytics DataCollector", getParameters()));
    } else if (mode.equalsIgnoreCase("facSettingsJqueryFRAMTargetTest")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings FRAM Target Test");
      write(new TargetUtils()
          .jQueryTargetTest("FusionReactor REST (FRAM) Interface", getParameters()));

    } else if (mode.equalsIgnoreCase("facSettingsAddTargetPopup")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings Target Popup");
      new FHtmlFACSettings(this, false).initialiseAddTargetPopup();
    } else if (mode.equalsIgnoreCase("facSettingsReloadPopup")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings Target Popup");
      new FHtmlFACSettings(this, false).getPopupContent();
    } else if (mode.equalsIgnoreCase("facTargetsTable")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "facTargetsTable");
      new FHtmlFACSettings(this, false).getTargetsTableContent();
    } else if (mode.equalsIgnoreCase("hashURL")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings Test");
      new FHtmlFACSettings(this, false).hashURL();
    } else if (mode.equalsIgnoreCase("facTargetInfo")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "FAC Settings Test");
      new FHtmlFACSettings(this, false).getTargetInfo();
    } else if (mode.equalsIgnoreCase("finstance")) {
      // No role check is made in this branch. FInstance gets the current user both when it is
      // built and when it is configured, and it writes its own output.
      FInstance fi = new FInstance(getUser(), this);
      fi.configure(FusionReactor.configuration, requestHeaders, parameters, getUser());
      fi.doCommand(new Object[]{});
    } else {
      // Unknown modes get an error page. The mode is escaped before it is echoed, so a mode of
      // "<b>" shows as "&lt;b&gt;".
      PageLayoutEngine layout = new PageLayoutEngine();
      layout.setHeaderText("Error");

      write(layout.startLayout()
          + "FHtml: Mode " + escapeHtml(mode) + " is invalid."
          + layout.endLayout());
    }
  }

  // Escapes HTML special characters so request values can be echoed into a page safely
  private static String escapeHtml(String value) {
    // "&" must be replaced first. Otherwise the entities produced by the later replacements would
    // be escaped again, for example "<" would become "&amp;lt;" instead of "&lt;". A null value
    // throws NullPointerException.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Encodes a value for use in a query string, for example "PS Eden Space" becomes
   * "PS+Eden+Space". The Java platform always supports UTF-8, so the checked exception is only
   * rethrown as unchecked.
   */
  private static String encodeUrlParameter(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Shows one memory pool log. The file name is "memory-" plus the pool name with spaces turned
   * into hyphens, so "PS Eden Space" becomes "memory-PS-Eden-Space". The page's own URL carries
   * the original name, URL-encoded.
   */
  private void viewMemoryPoolLogfile(String name) throws InsufficientPrivilegeException {
    String filename = null;
    String url = null;
    filename = "memory-" + name.replaceAll(" ", "-");
    url = Layout.frHtml("viewMemoryPoolLogFile&name=" + encodeUrlParameter(name));
    // An empty name would leave only the bare prefix, so it is rejected here with
    // NullPointerException.
    if (filename.equalsIgnoreCase("memory-")) {
      throw new NullPointerException("Log file" + filename + " was invalid.");
    }
    // Path separators, ".." and NUL characters would otherwise become part of the file name given
    // to LogHandler. Rejecting them keeps the name a single plain log name. This check, like the
    // empty-name one, throws NullPointerException.
    if (name.contains("/") || name.contains("\\") || name.contains("..")
        || name.indexOf('\0') >= 0) {
      throw new NullPointerException("Log file name was invalid.");
    }
    // Check to see if we need to delete the log file
    if (parameters.containsKey("delete")
        && ((String) parameters.get("delete")).equalsIgnoreCase("true")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete Log File");
      LogHandler.truncateLogfile(filename);
    }

    // Pad the buffer to display a full logfile
    setBufferSize(configuration.getIntValue("jdbc.logfile.dumpsize",
        FusionReactor.logfileDumpsize) + 2048);

    // Write the page layout
    PageLayoutEngine layout = new PageLayoutEngine();
    // The pool name comes from the request, so it is escaped before it goes into the header.
    layout.setHeaderText("FusionReactor " + escapeHtml(name) + " Log");
    layout.includeForm();

    write(layout.startLayout());

    // Both script functions reload this page. Delete adds "&delete=true" after a confirm dialog,
    // which is what the delete block above looks for.
    write("<script language='javascript'>"
        + "function deleteLogFile(){"
        + "var reply=confirm('Are you sure you want to delete the log?');"
        + "if(reply){"
        + "document.location=\"" + url + "&delete=true" + "\";"
        + "}"
        + "}\n"
        + "function refresh()" + "{"
        + "document.location=\"" + url + "\";" + "}\n"
        + "</script>");

    write("<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td>");

    // The delete button is shown only to roles that would pass the server-side delete check.
    if (getUser().getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
      write("<input type='button' value='Delete Log File' onclick='deleteLogFile();'>");
    }

    write("</td><td align='right'>");
    write("<input type='button' value='Refresh' onclick='refresh();'>");

    write("</td></tr></table>"
        + PageLayoutEngine.layoutSeparator());

    write("<pre><span class='trace'>");
    // The log tail is written directly into this command's write buffer. Memory pool logs pass
    // false, so they are not HTML-escaped.
    LogHandler.getLogtail(filename, getWriteBuffer(), false);
    write("</span></pre>" + layout.endLayout());

  }

  /**
   * The switch maps a log type to a file base name, a page title, the page's own URL and whether
   * the tail is HTML-escaped. The resource and memory summary logs are the only ones written
   * unescaped.
   */
  private void viewLogfile(int logType) throws InsufficientPrivilegeException {
    String filename = null;
    String title = null;
    String url = null;
    boolean escapeHtml = false;
    switch (logType) {
      case LOG_RESOURCE:
        filename = "resource";
        title = "Resource Log";
        url = Layout.frHtml("viewcpumemorylogfile");
        break;
      case LOG_REACTOR:
        filename = "reactor";
        title = "Log";
        url = Layout.frHtml("viewlogfile");
        escapeHtml = true;
        break;
      case LOG_JDBC:
        filename = "jdbc";
        title = "JDBC Log";
        url = Layout.frHtml("viewjdbclogfile");
        escapeHtml = true;
        break;
      case LOG_REQUEST:
        filename = "request";
        title = "Request Log";
        url = Layout.frHtml("viewrequestlogfile");
        escapeHtml = true;
        break;
      case LOG_CP:
        filename = "crashprotection";
        title = "Crash Protection Log";
        url = Layout.frHtml("viewprotectionlogfile");
        escapeHtml = true;
        break;
      case LOG_MEMORYSUMMARY:
        filename = "memorysummary";
        title = "Memory Heap/Non Heap Log";
        url = Layout.frHtml("viewmemoryheaplogfile");
        break;
      case LOG_CPUTHREAD:
        filename = "cputhread";
        title = "CPU Thread Log";
        url = Layout.frHtml("viewcputhreadlogfile");
        escapeHtml = true;
        break;
      case LOG_NOTIFICATION:
        filename = "notification";
        title = "Notification Log";
        url = Layout.frHtml("notifications-log");
        escapeHtml = true;
        break;
      case LOG_OSGI:
        filename = "osgi";
        title = "OSGi Log";
        url = Layout.frHtml("viewosgilogfile");
        escapeHtml = true;
        break;
      default:
        // An unknown type such as 9 reaches this default case. It leaves filename null and is
        // turned into a NullPointerException just below.
        filename = null;
        title = null;
        break;
    }

    if (filename == null) {
      throw new NullPointerException("Log type " + logType + " was invalid.");
    }

    // Check to see if we need to delete the log file
    if (parameters.containsKey("delete")
        && ((String) parameters.get("delete")).equalsIgnoreCase("true")) {
      assertRoleAtLeast(Role.InstanceAdministrator, "Delete Log File");
      LogHandler.truncateLogfile(filename);
    }

    // Pad the buffer to display a full logfile
    setBufferSize(configuration.getIntValue("jdbc.logfile.dumpsize",
        FusionReactor.logfileDumpsize) + 2048);

    // Write the page layout
    PageLayoutEngine layout = new PageLayoutEngine();
    // The title comes from the fixed table above, not from the request, so it goes into the header
    // unescaped.
    layout.setHeaderText("FusionReactor " + title);
    layout.includeForm();

    write(layout.startLayout());

    write("<script language='javascript'>"
        + "function deleteLogFile(){"
        + "var reply=confirm('Are you sure you want to delete the log?');"
        + "if(reply){"
        + "document.location=\"" + url + "&delete=true" + "\";"
        + "}"
        + "}\n"
        + "function refresh()" + "{"
        + "document.location=\"" + url + "\";" + "}\n"
        + "</script>");

    write("<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td>");

    // The delete button appears only for roles that would pass the delete check at the top of this
    // method.
    if (getUser().getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
      write("<input type='button' value='Delete Log File' onclick='deleteLogFile();'>");
    }

    write("</td><td align='right'>");
    write("<input type='button' value='Refresh' onclick='refresh();'>");

    write("</td></tr></table>"
        + PageLayoutEngine.layoutSeparator());

    write("<pre><span class='trace'>");
    // The per-type flag chosen in the switch decides whether the tail is HTML-escaped as it is
    // copied into the buffer.
    LogHandler.getLogtail(filename, getWriteBuffer(), escapeHtml);
    write("</span></pre>" + layout.endLayout());
  }

  /**
   * Generates an error message
   */
  public String generateErrorMessage() {
    // An empty array, or a first element of any other type, gives an empty string. Only the first
    // element is examined, and the messages contain "<br>" markup, so the result is meant for an
    // HTML page.
    String messageString = "";
    if (objects.length > 0) {
      if (objects[0] instanceof ConfigurationInvalidException) {
        ConfigurationInvalidException cie = (ConfigurationInvalidException) objects[0];
        messageString += "One or more fields could not be stored. Validation failed for the following reason:<br>"
            + cie.getMessage();
      } else if (objects[0] instanceof FileNotFoundException) {
        FileNotFoundException fnfe = (FileNotFoundException) objects[0];
        messageString += "Your changes could not be stored. The configuration file could not to found!<br>"
            + fnfe.getMessage();
      } else if (objects[0] instanceof Exception) {
        Exception e = (Exception) objects[0];
        messageString += "An error occurred while storing values:<br>"
            + e.getMessage();
      } else if (objects[0] instanceof String) {
        // A String is returned as given, which lets callers supply a ready-made message.
        messageString += (String) objects[0];
      }
    }
    return messageString;
  }

  /**
   * Lets a caller give generateErrorMessage its array without running doCommand.
   */
  public void setObjects(Object[] objects) {
    this.objects = objects;
  }

  /**
   * Returns the URI from the one-argument constructor, or null if the no-argument constructor was
   * used.
   */
  public String getUri() {
    return this.uri;
  }

}
