/*
 * Writes the dashboard's HTML navigation menu, piece by piece, into the AdminPageDispatcher. The
 * order is: the page head, the logo, the instance and host names, an optional capture warning and
 * an inline fold script. Then come the foldable sections, the on/off status button and the footer.
 * Configuration's restricted mode and enterprise flag decide which sections appear. The user's
 * access level decides which links appear inside them. Each section is opened by sectionHeader,
 * which leaves a div open, so each block must write its own closing "</div>".
 */
package com.valbevan.fusionreactor.dashboard;

import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.html.HtmlPage;

import static com.valbevan.fusionreactor.html.HtmlUtil.buildAppUrl;
import static com.valbevan.fusionreactor.html.HtmlUtil.buildCommandUrl;
import static com.valbevan.fusionreactor.html.HtmlUtil.buildHtmlUrl;
import static com.valbevan.fusionreactor.html.HtmlUtil.buildServeUrl;

public class NavigationMenu {
   /**
    * Writes the navigation menu, one foldable section per feature area, limited by the user's access level.
    */
   public static void writeMenu(AdminPageDispatcher dispatcher) {
      // The same HtmlPage renders both the page head here and the footer at the end, so all of the
      // menu output sits between those two calls.
      HtmlPage page = new HtmlPage();
      dispatcher.write(page.render());
      dispatcher.write("<div align='center'>");
      // The logo links to the about page in the window or frame named 'content', which is the same
      // target that menuLink uses.
      dispatcher.write("<a href='" + buildHtmlUrl("about") + "' target=" + "'content'" + "><img src='" + buildServeUrl("logo150.gif") + "' alt=" + '\'' + "FusionReactor" +
              '\'' + " title=" + '\'' + "FusionReactor" + '\'' + " border='0'></a><br>");
      // The instance name comes from the "name" setting and the host name from the request
      // context. They are stacked on two lines inside one span.
      String instancename = dispatcher.getSettings().getString("name");
      String hostname = dispatcher.getContext().getHostname();

      dispatcher.write("<span class='tocInstanceName'>" + instancename + "<br>" + hostname + "</span>");

      // The warning appears whenever requestCaptureLevel is 1 or more. A level of 0 or below
      // writes nothing here.
      if (Configuration.requestCaptureLevel >= 1) {
         dispatcher.write("<div class='tocWarning'><a href='" + buildHtmlUrl("requestSettings") + "' target='content' class='tocWarning'>Warning: Request Capture<br>to disk is Enabled</a></div>");
      }

      // This closes the centered div opened before the logo.
      dispatcher.write("</div>");

      // fold(name) looks up the element whose id is name and toggles its display between 'none'
      // and 'block'. It also swaps the image name+'-icon' between the preloaded folded and
      // unfolded icons. An unknown id does nothing because of the null check. This depends on
      // sectionHeader emitting exactly those two ids.
      dispatcher.write("<script language='javascript'>folded=new Image(15,11);folded.src='" + buildServeUrl("folded.gif") + "';" + "unfolded=new Image(15,11);" + "unfolded.src='" +
              buildServeUrl("unfolded.gif") + "';" + "function fold(name)" + "{" + "var obj=document.getElementById(name);" + "if(obj!=null)" + "{" +
              "if(obj.style['display']=='none')" + "{" + "obj.style['display']='block';" + "document.images[name+'-icon'].src = unfolded.src;" + "}" + "else" + "{" + "obj" +
              ".style['display']='none';" + "document.images[name+'-icon'].src = folded.src;" + "}" + "}" + "}" + "</script>");

      // The REQUESTS, ENTERPRISE and METRICS sections use expandedSectionHeader, so they are open
      // on load. Every later section starts folded.
      if (!Configuration.isRestrictedMode()) {
         dispatcher.write(expandedSectionHeader("REQUESTS", "requests"));
         dispatcher.write(menuLink("Running Requests", buildAppUrl("fstatus")));
         dispatcher.write(menuLink("Request History", buildAppUrl("fhistory")));
         // Links inside this check are shown only when the user has ADMINISTRATOR access. The
         // other links in the section are shown to every user who sees the section.
         if (dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
            dispatcher.write(menuLink("Request Settings", buildHtmlUrl("requestSettings")));
         }
         dispatcher.write(menuLink("Request Log", buildHtmlUrl("viewRequestLogfile")));
         // Without this closing div, every later section would nest inside this one and fold along
         // with it.
         dispatcher.write("</div>");
      }

      if (Configuration.isEnterpriseEnabled()) {
         dispatcher.write(expandedSectionHeader("ENTERPRISE", "enterprise"));
         dispatcher.write(menuLink("Enterprise Dashboard", buildHtmlUrl("enterpriseConsole")));
         if (dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
            dispatcher.write(menuLink("Manage Servers", buildHtmlUrl("machines")));
            dispatcher.write(menuLink("Manage Groups", buildHtmlUrl("groups")));
            dispatcher.write(menuLink("Enterprise Settings", buildHtmlUrl("enterpriseSettings")));
         }

         dispatcher.write("</div>");
      }

      if (!Configuration.isRestrictedMode()) {
         dispatcher.write(expandedSectionHeader("METRICS", "metrics"));
         // All four metrics views share the "fmetrics" command and differ only in the mode query
         // string.
         dispatcher.write(menuLink("System Metrics", buildCommandUrl("fmetrics", "?mode=count")));
         dispatcher.write(menuLink("Longest Requests", buildCommandUrl("fmetrics", "?mode=longest")));
         dispatcher.write(menuLink("Slow Requests", buildCommandUrl("fmetrics", "?mode=slow")));
         dispatcher.write(menuLink("Longest JDBC", buildCommandUrl("fmetrics", "?mode=longestjdbc")));
         if (dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
            dispatcher.write(menuLink("Metrics Settings", buildHtmlUrl("metricsSettings")));
         }
         dispatcher.write("</div>");
      }

      if (!Configuration.isRestrictedMode()) {
         dispatcher.write(sectionHeader("RESOURCES", "resources", true));
         dispatcher.write(menuLink("Request Activity Graph", buildAppUrl("frequestload")));
         dispatcher.write(menuLink("Request Time Graph", buildAppUrl("frequesttime")));
         dispatcher.write(menuLink("JDBC Activity Graph", buildAppUrl("fjdbcload")));
         dispatcher.write(menuLink("JDBC Time Graph", buildAppUrl("fjdbctime")));
         dispatcher.write(menuLink("Memory Graph", buildAppUrl("fmemory")));
         dispatcher.write(menuLink("CPU Graph", buildAppUrl("fcpu")));
         dispatcher.write(menuLink("List All Threads", buildAppUrl("fshowthreads")));
         if (dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
            dispatcher.write(menuLink("Resource Settings", buildHtmlUrl("historySettings")));
         }
         dispatcher.write(menuLink("Resource Log", buildHtmlUrl("viewCpuMemoryLogfile")));
         dispatcher.write("</div>");
      }

      if (!Configuration.isRestrictedMode()) {
         dispatcher.write(sectionHeader("CRASH PROTECTION", "crashprotection", true));
         if (dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
            dispatcher.write(menuLink("CP Restrictions", buildHtmlUrl("exceptions")));
            dispatcher.write(menuLink("CP Settings", buildHtmlUrl("crashProtectionSettings")));
         }

         dispatcher.write(menuLink("CP Log", buildHtmlUrl("viewProtectionLogfile")));
         dispatcher.write("</div>");
      }

      if (!Configuration.isRestrictedMode()) {
         dispatcher.write(sectionHeader("JDBC", "jdbc", true));
         if (dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
            dispatcher.write(menuLink("JDBC Settings", buildHtmlUrl("jdbcSettings")));
            dispatcher.write(menuLink("JDBC Stack Trace Filter", buildHtmlUrl("stackTargets")));
         }
         dispatcher.write(menuLink("JDBC Log", buildHtmlUrl("viewJdbcLogfile")));
         dispatcher.write("</div>");
      }

      // The INSTANCES section checks MANAGER rather than ADMINISTRATOR and requires enterprise
      // mode, not unrestricted mode.
      if (Configuration.isEnterpriseEnabled() && dispatcher.getContext().getPermissions().hasAccess(AccessLevel.MANAGER)) {
         dispatcher.write(sectionHeader("INSTANCES", "instances", true));
         dispatcher.write(menuLink("Instance Manager", buildAppUrl("finstance")));
         dispatcher.write("</div>");
      }

      // In the COMPRESSION and CONTENT FILTERS sections, the whole section, header included, is
      // left out unless both conditions hold. Other sections only hide individual links.
      if (!Configuration.isRestrictedMode() && dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
         dispatcher.write(sectionHeader("COMPRESSION", "compression", true));
         dispatcher.write(menuLink("Compression Settings", buildHtmlUrl("compressionSettings")));
         dispatcher.write(menuLink("MIME Type Restrictions", buildHtmlUrl("mimeExceptions")));
         dispatcher.write(menuLink("Exclude URLs", buildHtmlUrl("urlExceptions")));
         dispatcher.write("</div>");
      }

      if (!Configuration.isRestrictedMode() && dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
         dispatcher.write(sectionHeader("CONTENT FILTERS", "filters", true));
         dispatcher.write(menuLink("Search and Replace", buildHtmlUrl("filters")));
         dispatcher.write(menuLink("Filter Restrictions", buildHtmlUrl("searchAndReplaceExclusions")));
         dispatcher.write(menuLink("Filter Settings", buildHtmlUrl("filterSettings")));
         dispatcher.write("</div>");
      }

      // The FUSIONREACTOR section is written in every mode. For a non-administrator it holds only
      // About, Help and Log Out.
      dispatcher.write(sectionHeader("FUSIONREACTOR", "fusionreactor", true));
      if (dispatcher.getContext().getPermissions().hasAccess(AccessLevel.ADMINISTRATOR)) {
         // Even for administrators, Enable/Disable and Restrictions are hidden in restricted mode,
         // while Settings, Change Password and Log remain.
         if (!Configuration.isRestrictedMode()) {
            dispatcher.write(menuLink("Enable/Disable", buildHtmlUrl("attach")));
         }

         dispatcher.write(menuLink("Settings", buildHtmlUrl("advancedSettings")));
         if (!Configuration.isRestrictedMode()) {
            dispatcher.write(menuLink("Restrictions", buildHtmlUrl("globalExceptions")));
         }
         dispatcher.write(menuLink("Change Password", buildHtmlUrl("password")));
         dispatcher.write(menuLink("Log", buildHtmlUrl("viewLogfile")));
      }

      dispatcher.write(menuLink("About", buildHtmlUrl("about")));
      // Help opens in a new window. Log Out targets _top, so the logout page replaces the whole
      // window instead of loading into the content frame.
      dispatcher.write(menuLinkToTarget("Help", buildServeUrl("/help/help.htm"), "_blank"));
      dispatcher.write(menuLinkToTarget("Log Out", buildAppUrl("flogout"), "_top"));
      dispatcher.write("</div>");

      if (!Configuration.isRestrictedMode()) {
         dispatcher.write("<div align='center'><img src='" + buildServeUrl("transparent.gif") + "' width='1' height='5'><br><a href='" + buildHtmlUrl("attach") +
                 "' target='content'>");
         // The button is green when the "active" setting is true or missing, because the default
         // is true. Otherwise it is red. Either way it links to the same attach page as
         // Enable/Disable.
         if (dispatcher.getSettings().getBoolean("active", true)) {
            dispatcher.write("<img src='" + buildServeUrl("buttonGreen.gif") + "' border='0' alt='" + "FusionReactor" + "' title='" + "FusionReactor" + "'>");
         } else {
            dispatcher.write("<img src='" + buildServeUrl("buttonRed.gif") + "' border='0' alt='" + "FusionReactor" + "' title='" + "FusionReactor" + "'>");
         }

         dispatcher.write("</a><br></div>");
      }

      // The 168-pixel-wide transparent image keeps the menu at least that wide, however short the
      // link titles are.
      dispatcher.write("<img src='" + buildServeUrl("transparent.gif") + "' width='168' height='1'><br>");
      dispatcher.write(page.renderFooter());
   }

   private static String expandedSectionHeader(String title, String id) {
      return sectionHeader(title, id, false);
   }

   /**
    * Worked example: sectionHeader("JDBC", "jdbc", true) yields a link to javascript:fold("jdbc"),
    * an image with id 'jdbc-icon' showing folded.gif, and an opened <div id='jdbc'
    * style='display:none'>. With collapsed false, the icon is unfolded.gif and no style is added.
    * The id must be unique on the page, since fold finds elements by it.
    */
   private static String sectionHeader(String title, String id, boolean collapsed) {
      return "<div class='tocHeader'><a href='javascript:fold(" + '\"' + id + '\"' + ");'>" + "<img id='" + id + "-icon' src='" + buildServeUrl(collapsed ? "folded.gif" : "unfolded.gif") + "' alt='fold/unfold' title='fold/unfold' border='0'>" + title + "</a></div><div id='" + id + '\'' + (collapsed ? " style='display:none'" : "") + '>';
   }

   /**
    * Menu links load into the 'content' target unless menuLinkToTarget is given another one.
    */
   private static String menuLink(String title, String url) {
      return menuLinkToTarget(title, url, "content");
   }

   /**
    * The title, url and target are concatenated into the markup as given.
    */
   private static String menuLinkToTarget(String title, String url, String target) {
      return "<div class='tocItem'><a href='" + url + "' target='" + target + "'>" + title + "</a></div>";
   }
}
