/*
 * Routes an admin dashboard request to a page renderer chosen by the "mode" request parameter,
 * using "main" when no mode is given. Most branches call beginPage with an access level and a
 * title, then pass this object to a static renderer. The graph and list frame modes redirect to
 * other commands instead, using a Response taken from the caller's first argument when one is
 * there. The five log modes go through renderLogFile, which streams a named log into a page with a
 * refresh button and, for admin users, a delete button. dispatch keeps the caller's argument array
 * so that getErrorMessage can later build a message from its first element.
 */
package com.valbevan.fusionreactor.dashboard;

import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.LogConfig;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.instancemanager.AbstractPage;
import com.valbevan.fusionreactor.html.HtmlPage;
import com.valbevan.fusionreactor.html.HtmlUtil;
import com.valbevan.fusionreactor.httpd.Response;
import com.valbevan.fusionreactor.licensing.LicenseException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each renderer receives this object; the request parameters, config store, output and user it
 * works with come from AbstractPage, since none are declared here.
 */
public class AdminPageDispatcher extends AbstractPage {
   /**
    * Arguments from the most recent dispatch call, and null before the first one. Only
    * getErrorMessage reads it, and it looks only at index 0.
    */
   private Object[] args = null;

   /**
    * Modes are compared with equalsIgnoreCase, so "TOC" and "toc" select the same branch. args may
    * be null or empty; its first element serves as the redirect Response here and as the error
    * source in getErrorMessage.
    */
   public void dispatch(Object[] args) throws InsufficientPrivilegeException, LicenseException {
      String mode = (String) this.requestParams.get("mode");

      this.args = args;

      // A missing mode is written back into requestParams as "main", so any renderer that reads
      // the parameter sees the same default that is dispatched on.
      if (mode == null) {
         this.requestParams.put("mode", "main");
         mode = (String) this.requestParams.get("mode");
      }

      // Stays null unless the caller's first argument is a Response; the redirect branches pass it
      // on either way.
      Response response = null;

      // A first element of any other type, such as an exception meant for getErrorMessage, leaves
      // response null.
      if (args != null && args.length > 0 && args[0] instanceof Response) {
         response = (Response) args[0];
      }

      // Login and the invalid-mode error page at the end are the only paths that never call
      // beginPage, so neither names an access level.
      if (mode.equalsIgnoreCase("login")) {
         LoginPage.render(this);
      } else if (mode.equalsIgnoreCase("main")) {
         // main builds the frameset and toc builds its navigation menu, both at VIEW level; main
         // is also the default mode set above.
         this.beginPage(AccessLevel.VIEW, "FusionReactor Frameset");
         MainFramesetPage.render(this);
      } else if (mode.equalsIgnoreCase("toc")) {
         this.beginPage(AccessLevel.VIEW, "FusionReactor Table of Contents");
         NavigationMenu.render(this);
      } else if (mode.equalsIgnoreCase("requests")) {
         // Each frame mode from here through cpu opens the page at VIEW level and then redirects
         // to another command, and buildAppUrl is given only the command name.
         this.beginPage(AccessLevel.VIEW, "Running Requests Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("fstatus"), response);
      } else if (mode.equalsIgnoreCase("history")) {
         this.beginPage(AccessLevel.VIEW, "Request History Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("fhistory"), response);
      } else if (mode.equalsIgnoreCase("threads")) {
         this.beginPage(AccessLevel.VIEW, "List All Threads Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("fshowthreads"), response);
      } else if (mode.equalsIgnoreCase("requestload")) {
         this.beginPage(AccessLevel.VIEW, "Request Activity Graph Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("frequestload"), response);
      } else if (mode.equalsIgnoreCase("requesttime")) {
         this.beginPage(AccessLevel.VIEW, "Request Average Execution Time Graph");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("frequesttime"), response);
      } else if (mode.equalsIgnoreCase("jdbcload")) {
         this.beginPage(AccessLevel.VIEW, "JDBC Load Graph Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("fjdbcload"), response);
      } else if (mode.equalsIgnoreCase("jdbctime")) {
         this.beginPage(AccessLevel.VIEW, "JDBC Request Average Execution Time Graph");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("fjdbctime"), response);
      } else if (mode.equalsIgnoreCase("memory")) {
         this.beginPage(AccessLevel.VIEW, "Memory Graph Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("fmemory"), response);
      } else if (mode.equalsIgnoreCase("cpu")) {
         this.beginPage(AccessLevel.VIEW, "CPU Graph Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildAppUrl("fcpu"), response);
      } else if (mode.equalsIgnoreCase("pageMetrics")) {
         // The three metrics frames share the fmetrics command and differ only in the mode query
         // string passed to buildCommandUrl: count, longest or slow.
         this.beginPage(AccessLevel.VIEW, "Request Metrics Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildCommandUrl("fmetrics", "?mode=count"), response);
      } else if (mode.equalsIgnoreCase("longestRunning")) {
         this.beginPage(AccessLevel.VIEW, "Longest Requests Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildCommandUrl("fmetrics", "?mode=longest"), response);
      } else if (mode.equalsIgnoreCase("slowRunning")) {
         this.beginPage(AccessLevel.VIEW, "Slow Requests Frame");
         RedirectResponse.sendRedirect(this, HtmlUtil.buildCommandUrl("fmetrics", "?mode=slow"), response);
      } else if (mode.equalsIgnoreCase("initialabout")) {
         // initialabout and the version/about modes render the same page; the only difference is
         // the boolean passed to AboutPage.render, false here and true below.
         this.beginPage(AccessLevel.VIEW, "About FusionReactor");
         AboutPage.render(this, false);
      } else if (mode.equalsIgnoreCase("version")
         || mode.equalsIgnoreCase("about")) {
         this.beginPage(AccessLevel.VIEW, "About FusionReactor");
         AboutPage.render(this, true);
      } else if (mode.equalsIgnoreCase("dumpconfig")) {
         // The configuration dump asks for CONFIG level, while every settings and restriction page
         // below asks for ADMIN.
         this.beginPage(AccessLevel.CONFIG, "Dump Configuration");
         DumpConfigPage.render(this);
      } else if (mode.equalsIgnoreCase("requestSettings")) {
         this.beginPage(AccessLevel.ADMIN, "Request Settings");
         RequestSettingsPage.render(this);
      } else if (mode.equalsIgnoreCase("crashProtectionSettings")) {
         this.beginPage(AccessLevel.ADMIN, "Crash Protection Settings");
         CrashProtectionSettingsPage.render(this);
      } else if (mode.equalsIgnoreCase("jdbcSettings")) {
         this.beginPage(AccessLevel.ADMIN, "JDBC Settings");
         JdbcSettingsPage.render(this);
      } else if (mode.equalsIgnoreCase("debugSettings")) {
         this.beginPage(AccessLevel.ADMIN, "Debug Settings");
         DebugSettingsPage.render(this);
      } else if (mode.equalsIgnoreCase("compressionSettings")) {
         this.beginPage(AccessLevel.ADMIN, "Compression Settings");
         CompressionSettingsPage.render(this);
      } else if (mode.equalsIgnoreCase("historySettings")) {
         this.beginPage(AccessLevel.ADMIN, "Resource Settings");
         ResourceSettingsPage.render(this);
      } else if (mode.equalsIgnoreCase("enterpriseSettings")) {
         this.beginPage(AccessLevel.ADMIN, "Enterprise Settings");
         EnterpriseDashboard.renderSettings(this);
      } else if (mode.equalsIgnoreCase("metricsSettings")) {
         this.beginPage(AccessLevel.ADMIN, "Metric Settings");
         MetricsSettingsPage.render(this);
      } else if (mode.equalsIgnoreCase("advancedSettings")) {
         // This is the only branch that catches IOException. The error page replaces the normal
         // output and shows the exception message between the header and footer HTML.
         try {
            this.beginPage(AccessLevel.ADMIN, "FusionReactor Settings");
            AdvancedSettingsPage.render(this);
         } catch (IOException e) {
            HtmlPage page = new HtmlPage();
            page.setHeader("Error");
            this.write(page.render() + "IO Exception processing JVM home: " + e.getMessage() + " " + page.renderFooter());
         }
      } else if (mode.equalsIgnoreCase("password")) {
         this.beginPage(AccessLevel.ADMIN, "Change Password");
         PasswordPage.render(this);
      } else if (mode.equalsIgnoreCase("attach")) {
         this.beginPage(AccessLevel.ADMIN, "Enable/Disable FusionReactor");
         AttachPage.render(this);
      } else if (mode.equalsIgnoreCase("filters")) {
         this.beginPage(AccessLevel.ADMIN, "Search And Replace");
         FilterPage.render(this);
      } else if (mode.equalsIgnoreCase("filterSettings")) {
         this.beginPage(AccessLevel.ADMIN, "Filter Settings");
         FilterPage.renderSettings(this);
      } else if (mode.equalsIgnoreCase("filterDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete Filter");
         FilterPage.renderDelete(this);
      } else if (mode.equalsIgnoreCase("filterModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify Filter");
         FilterPage.renderModify(this);
      } else if (mode.equalsIgnoreCase("exceptions")) {
         this.beginPage(AccessLevel.ADMIN, "CP Restrictions");
         CrashRestrictionPage.render(this);
      } else if (mode.equalsIgnoreCase("exceptionModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify Crash Protection Restriction");
         CrashRestrictionPage.renderModify(this);
      } else if (mode.equalsIgnoreCase("exceptionDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete Crash Protection Restriction");
         CrashRestrictionPage.renderDelete(this);
      } else if (mode.equalsIgnoreCase("urlExceptions")) {
         this.beginPage(AccessLevel.ADMIN, "Compression URL Exclusions");
         UrlExclusionPage.renderModify(this);
      } else if (mode.equalsIgnoreCase("urlExceptionModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify Compression Exception");
         UrlExclusionPage.render(this);
      } else if (mode.equalsIgnoreCase("urlExceptionDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Deletr Compression Exception");
         UrlExclusionPage.renderDelete(this);
      } else if (mode.equalsIgnoreCase("globalExceptions")) {
         this.beginPage(AccessLevel.ADMIN, "FusionReactor Restrictions");
         GlobalRestrictionPage.renderDelete(this);
      } else if (mode.equalsIgnoreCase("globalExceptionModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify FusionReactor Restriction");
         GlobalRestrictionPage.renderModify(this);
      } else if (mode.equalsIgnoreCase("globalExceptionDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete FusionReactor Restriction");
         GlobalRestrictionPage.render(this);
      } else if (mode.equalsIgnoreCase("searchAndReplaceExclusions")) {
         this.beginPage(AccessLevel.ADMIN, "Search And Replace");
         SearchReplaceExclusionPage.renderSettings(this);
      } else if (mode.equalsIgnoreCase("searchAndReplaceExclusionModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify Search And Replace Restriction");
         SearchReplaceExclusionPage.renderModify(this);
      } else if (mode.equalsIgnoreCase("searchAndReplaceExclusionDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete Search And Replace Restriction");
         SearchReplaceExclusionPage.render(this);
      } else if (mode.equalsIgnoreCase("mimeExceptions")) {
         this.beginPage(AccessLevel.ADMIN, "MIME Type Restrictions");
         MimeRestrictionPage.renderModify(this);
      } else if (mode.equalsIgnoreCase("mimeExceptionModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify MIME Type Restriction");
         MimeRestrictionPage.renderSettings(this);
      } else if (mode.equalsIgnoreCase("mimeExceptionDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete MIME Type Restriction");
         MimeRestrictionPage.renderDelete(this);
      } else if (mode.equalsIgnoreCase("stackTargets")) {
         this.beginPage(AccessLevel.ADMIN, "JDBC Stack Trace Filter");
         StackTargetPage.renderModify(this);
      } else if (mode.equalsIgnoreCase("stackTargetModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify JDBC Stack Trace Filter");
         StackTargetPage.render(this);
      } else if (mode.equalsIgnoreCase("stackTargetDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete JDBC Stack Trace Filter");
         StackTargetPage.renderDelete(this);
      } else if (mode.equalsIgnoreCase("enterpriseConsole")) {
         // Viewing the enterprise dashboard asks only for VIEW, while toggling a machine and
         // managing servers and groups ask for ADMIN.
         this.beginPage(AccessLevel.VIEW, "Enterprise Dashboard");
         EnterpriseDashboard.renderDashboard(this);
      } else if (mode.equalsIgnoreCase("enterpriseMachineToggle")) {
         this.beginPage(AccessLevel.ADMIN, "Toggling Machine");
         EnterpriseDashboard.toggleServer(this);
      } else if (mode.equalsIgnoreCase("machines")) {
         this.beginPage(AccessLevel.ADMIN, "Manage Servers");
         MachinePage.renderList(this);
      } else if (mode.equalsIgnoreCase("machineModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify Server");
         MachinePage.renderModify(this);
      } else if (mode.equalsIgnoreCase("machineDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete Server");
         MachinePage.renderDelete(this);
      } else if (mode.equalsIgnoreCase("groups")) {
         this.beginPage(AccessLevel.ADMIN, "Manage Groups");
         RemotingGroupPages.showGroups(this);
      } else if (mode.equalsIgnoreCase("groupModify")) {
         this.beginPage(AccessLevel.ADMIN, "Modify Group");
         RemotingGroupPages.showModifyGroup(this);
      } else if (mode.equalsIgnoreCase("groupDelete")) {
         this.beginPage(AccessLevel.ADMIN, "Delete Group");
         RemotingGroupPages.submitGroupRemoval(this);
      } else if (mode.equalsIgnoreCase("testEmail")) {
         this.beginPage(AccessLevel.ADMIN, "Test Email");
         TestEmailPage.render(this);
      } else if (mode.equalsIgnoreCase("viewLogfile")) {
         // Each log mode maps to a numeric log type handled by renderLogFile. The general log asks
         // for ADMIN; the protection, request, JDBC and resource logs ask for VIEW.
         this.beginPage(AccessLevel.ADMIN, "FusionReactor Log");
         this.renderLogFile(1);
      } else if (mode.equalsIgnoreCase("viewProtectionLogfile")) {
         this.beginPage(AccessLevel.VIEW, "Crash Protection Log");
         this.renderLogFile(4);
      } else if (mode.equalsIgnoreCase("viewRequestLogfile")) {
         this.beginPage(AccessLevel.VIEW, "Request Log");
         this.renderLogFile(3);
      } else if (mode.equalsIgnoreCase("viewJDBCLogfile")) {
         this.beginPage(AccessLevel.VIEW, "JDBC Log");
         this.renderLogFile(2);
      } else if (mode.equalsIgnoreCase("viewCpuMemoryLogfile")) {
         this.beginPage(AccessLevel.VIEW, "Resource Log");
         this.renderLogFile(0);
      } else {
         // Any mode that matches no branch ends here, including an empty string. The mode is
         // escaped before it is echoed into the error text.
         HtmlPage page = new HtmlPage();
         page.setHeader("Error");
         this.write(page.render() + "FHtml: Mode " + escapeHtml(mode) + " is invalid." + page.renderFooter());
      }
   }

   // Writes the chosen log file as a page with delete and refresh buttons.
   private void renderLogFile(int logType) throws InsufficientPrivilegeException {
      String logName = null;
      String title = null;
      String reloadUrl = null;
      // Maps the type code to a log name, a page title and the URL that reloads this same view: 0
      // is the resource log, 1 the general log, 2 JDBC, 3 request and 4 crash protection. Any
      // other code leaves logName null and falls to the else branch below.
      switch (logType) {
         case 0:
            logName = "resource.logfile";
            title = "Resource Log";
            reloadUrl = HtmlUtil.buildHtmlUrl("viewcpumemorylogfile");
            break;
         case 1:
            logName = "logfile";
            title = "Log";
            reloadUrl = HtmlUtil.buildHtmlUrl("viewlogfile");
            break;
         case 2:
            logName = "jdbc.logfile";
            title = "JDBC Log";
            reloadUrl = HtmlUtil.buildHtmlUrl("viewjdbclogfile");
            break;
         case 3:
            logName = "request.logfile";
            title = "Request Log";
            reloadUrl = HtmlUtil.buildHtmlUrl("viewrequestlogfile");
            break;
         case 4:
            logName = "crashprotection.logfile";
            title = "Crash Protection Log";
            reloadUrl = HtmlUtil.buildHtmlUrl("viewprotectionlogfile");
      }

      if (logName != null) {
         // The log is deleted only when the delete parameter equals "true", ignoring case. This
         // happens before the copy below, so the page then shows the log as it is after deletion.
         // beginPage is called a second time here, with ADMIN level, before LogConfig.delete runs.
         if (this.requestParams.containsKey("delete")
            && ((String) this.requestParams.get("delete")).equalsIgnoreCase("true")) {
            this.beginPage(AccessLevel.ADMIN, "Deletr Log File");
            LogConfig.delete(logName);
         }

         // The tail size is the jdbc.logfile.dumpsize setting, with Configuration.defaultDumpSize
         // passed to getInt as the fallback, plus 2048. For example, a dump size of 10000 gives
         // 12048. The same JDBC setting is used for every log type.
         this.setLogTail(this.configStore.getInt("jdbc.logfile.dumpsize", Configuration.defaultDumpSize) + 2048);
         HtmlPage page = new HtmlPage();
         page.setHeader("FusionReactor " + title);
         page.enableFormInit();
         this.write(page.render());
         StringBuffer result = new StringBuffer();
         // deleteLogFile asks for confirmation and then loads reloadUrl with &delete=true
         // appended, which brings the request back through the delete check above. refresh loads
         // reloadUrl unchanged.
         result.append(
             "<script language='javascript'>function deleteLogFile(){var reply=confirm('Are you sure you want to delete the log?');if(reply){document.location=\"")
            .append(reloadUrl)
            .append("&delete=true")
            .append("\";")
            .append("}")
            .append("}\n")
            .append("function refresh()")
            .append("{")
            .append("document.location=\"")
            .append(reloadUrl)
            .append("\";")
            .append("}\n")
            .append("</script>");
         this.write(result.toString());
         this.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td>");

         // The delete button is written only for users whose access level has ADMIN access; the
         // refresh button is written for every viewer.
         if (this.getUser().getAccessLevel().hasAccess(AccessLevel.ADMIN)) {
            this.write("<input type='button' value='Delete Log File' onclick='deleteLogFile();'>");
         }

         this.write("</td><td align='right'>");
         this.write("<input type='button' value='Refresh' onclick='refresh();'>");
         this.write("</td></tr></table>" + HtmlPage.contentStartHtml());
         this.write("<pre><span class='trace'>");
         // The log contents go straight to the output stream between the pre tags instead of being
         // built into a string first.
         LogConfig.copyTo(logName, this.getOutput());
         this.write("</span></pre>" + page.renderFooter());
      } else {
         throw new NullPointerException("Log type " + logType + " was invalid.");
      }
   }

   /**
    * Builds a message from args[0] as set by the latest dispatch. It returns an empty string when
    * args is null or empty, or when the first element is none of the tested types. The two
    * specific exception types are tested before the general Exception case, so each keeps its own
    * wording. The messages contain <br>, so they are meant to be inserted as HTML.
    */
   public String getErrorMessage() {
      // Starts empty, and at most one branch appends to it, so the result is either empty or a
      // single message.
      String msg = "";
      if (this.args != null && this.args.length > 0) {
         if (this.args[0] instanceof ConfigurationInvalidException) {
            ConfigurationInvalidException e = (ConfigurationInvalidException) this.args[0];
            msg = msg + "One or more fields could not be stored. Validation failed for the following reason:<br>" + e.getMessage();
         } else if (this.args[0] instanceof FileNotFoundException) {
            FileNotFoundException e = (FileNotFoundException) this.args[0];
            msg = msg + "Your changes could not be stored. The configuration file could not to found!<br>" + e.getMessage();
         } else if (this.args[0] instanceof Exception) {
            Exception e = (Exception) this.args[0];
            msg = msg + "An error occurred while storing values:<br>" + e.getMessage();
         } else if (this.args[0] instanceof String) {
            // A String first element is returned exactly as given, with no prefix added.
            msg = msg + (String) this.args[0];
         }
      }

      return msg;
   }

   // Escapes HTML special characters so request values can be echoed safely.
   private static String escapeHtml(String text) {
      // A null input returns null rather than an empty string, so callers must allow for null.
      if (text == null) {
         return null;
      }
      // The starting capacity is the input length, and the buffer grows as entities are added. For
      // example, a<b&'c' becomes a&lt;b&amp;&#39;c&#39;.
      StringBuffer escaped = new StringBuffer(text.length());
      for (int idx = 0; idx < text.length(); idx++) {
         char ch = text.charAt(idx);
         // Only these five characters are replaced. Every other character, including non-ASCII
         // ones, is copied unchanged.
         switch (ch) {
            case '<':
               escaped.append("&lt;");
               break;
            case '>':
               escaped.append("&gt;");
               break;
            case '&':
               escaped.append("&amp;");
               break;
            case '"':
               escaped.append("&quot;");
               break;
            case '\'':
               escaped.append("&#39;");
               break;
            default:
               escaped.append(ch);
         }
      }
      return escaped.toString();
   }
}
