/*
 * Builds the two navigation trees of the web UI. getTopElements assembles the top bar: the product
 * menu, notifications, enterprise, status icons, home, clock and cloud. getTocElements assembles
 * the side table of contents. Each entry is a TopSection, TOCSection or TOCItem whose link comes
 * from Link.reactorTocCommand or Link.reactorCommand, and visibility authorities decide who sees
 * it. Badge counts on the notification and enterprise sections come from tallying unseen
 * notifications by severity. Every call builds fresh objects, so the clock text and the counts
 * reflect the moment of the call.
 */
package com.valbevan.fusionreactor.pages.toc;

import static com.valbevan.fusionreactor.pages.toc.TocConstants.AUTH_ENTERPRISE;
import static com.valbevan.fusionreactor.pages.toc.TocConstants.AUTH_INSTANCEADMIN;
import static com.valbevan.fusionreactor.pages.toc.TocConstants.AUTH_NOT_FRAM;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority.CompositeAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.capi.ux.toc.TopSection;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EInstanceType;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only static builders and no fields, so no state is shared between calls and the methods
 * may be called in any order.
 */
public final class TocEntries {

	/**
	 * The order of the topToc.add calls is the order of the returned list. licenseService is read
	 * twice: for the enterprise badge counts and for the cloud icon.
	 */
	public static List<TOCElement> getTopElements(IODLicenseService licenseService) {
		List<TOCElement> topToc = new ArrayList<>();
		// Helpers
		CompositeAuthority authNotFram_authInstanceAdmin = new CompositeAuthority();
		// The chained add calls put both authorities into one composite. This composite is shared
		// by the Enable/Disable and Restrictions items below.
		authNotFram_authInstanceAdmin.add(AUTH_NOT_FRAM).add(AUTH_INSTANCEADMIN);

		// TOP ROW
		// FusionReactor
		TopSection sctFusionReactor = new TopSection("FusionReactor", "fusionreactor", Link.reactorTocCommand("toggleFrEnabled", "fusionreactor"));
		sctFusionReactor.setIcon("fusionreactor");
		TOCItem frEnable = new TOCItem("Enable/Disable", false, Link.reactorTocCommand("toggleFrEnabled", "fusionreactor"), false);
		frEnable.setVisibilityAuthority(authNotFram_authInstanceAdmin);
		sctFusionReactor.add(frEnable);

		TopSection sctPlugins = new TopSection("Plugins", "plugins", Link.reactorTocCommand("activePlugins", "fusionreactor"));
		sctPlugins.setIcon("plugins");
		TOCItem plgActive = new TOCItem("Active Plugins", false, Link.reactorTocCommand("activePlugins", "fusionreactor"), false);
		TOCItem plgBundles = new TOCItem("All Bundles", false, Link.reactorTocCommand("allPlugins", "fusionreactor"), false);
		plgActive.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		plgBundles.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		// The authority is set on the Plugins section as well as on each of its two items, not
		// only on the items.
		sctPlugins.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctPlugins.add(plgActive).add(plgBundles);
		// Plugins is nested inside the product section as a subsection, so it appears between
		// Enable/Disable and Settings.
		sctFusionReactor.add(sctPlugins);

		TOCItem frSettings = new TOCItem("Settings", false, Link.reactorTocCommand("frSettings", "fusionreactor"), false);
		frSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctFusionReactor.add(frSettings);
		TOCItem frRestrictions = new TOCItem("Restrictions", false, Link.reactorTocCommand("restrictions", "fusionreactor"), false);
		frRestrictions.setVisibilityAuthority(authNotFram_authInstanceAdmin);
		sctFusionReactor.add(frRestrictions);
		TOCItem frPassword = new TOCItem("Change Password", false, Link.reactorTocCommand("changePassword", "fusionreactor"), false);
		frPassword.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctFusionReactor.add(frPassword);
		// Logs and the two entries after it set no visibility authority, unlike the items above
		// them.
		TOCItem frLogs = new TOCItem("Logs", false, Link.reactorTocCommand("logs", "fusionreactor"), false);
		sctFusionReactor.add(frLogs);
		// Log Out uses the longer constructor with an id and the HTML target "_top", so the link
		// loads into the whole window rather than into a frame.
		sctFusionReactor.add(new TOCItem("About", false, Link.reactorTocCommand("about", "fusionreactor"), false));
		sctFusionReactor
				.add(new TOCItem("Log Out", "logout", false, Link.reactorTocCommand("logout", "fusionreactor"), false, "_top"));
		topToc.add(sctFusionReactor);

		// Notifications
		TopSection sctNotifications = new TopSection("", "notifications", Link.reactorTocCommand("notifications", "notifications"));
		sctNotifications.setIcon("notifications");
		sctNotifications.add(new TOCItem("Notifications", false, Link.reactorTocCommand("notifications", "notifications"), false));
		topToc.add(sctNotifications);
		// This runs after the add, which is fine: the list holds the same object, so the counts
		// set here are still seen.
		addNotifications(sctNotifications);

		// Enterprise
		TopSection sctEnterprise = new TopSection("", "enterprise", Link.reactorTocCommand("ed", "enterprise"));
		sctEnterprise.setIcon("enterprise");
		sctEnterprise.setOpenState(true);
		// The section is always added to the list; whether it shows depends on AUTH_ENTERPRISE
		// alone.
		sctEnterprise.setVisibilityAuthority(AUTH_ENTERPRISE);
		sctEnterprise.add(new TOCItem("Dashboard", false, Link.reactorTocCommand("ed", "enterprise"), false));
		TOCItem entManageServers = new TOCItem("Manage Servers", false, Link.reactorTocCommand("servers", "enterprise"), false);
		entManageServers.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		TOCItem entManageGroupsItem = new TOCItem("Manage Groups", false, Link.reactorTocCommand("groups", "enterprise"), false);
		entManageGroupsItem.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		TOCItem entSettings = new TOCItem("Settings", false, Link.reactorTocCommand("edSettings", "enterprise"), false);
		entSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctEnterprise.add(entManageServers).add(entManageGroupsItem).add(entSettings);
		// Summing every server's notifications is skipped on non-enterprise platforms. In that
		// case setInfo, setWarning and setError are never called on this section.
		if (licenseService.getPlatformType().isEnterprise()) {
			addEdNotifications(sctEnterprise);
		}
		topToc.add(sctEnterprise);

		// JVMTI status
		TopSection jvmtiStatus = new TopSection("", "jvmti_status", Link.reactorCommand("debugThreads", ""));
		jvmtiStatus.setIcon("icon-bug");
		topToc.add(jvmtiStatus);
		// Profiler status
		TopSection profileStatus = new TopSection("", "profiler_status", Link.reactorCommand("profileActive", ""));
		profileStatus.setIcon("icon-time");
		topToc.add(profileStatus);
		// Home
		TopSection home = new TopSection("", "home", Link.reactorTocCommand("home", ""));
		// The right-aligned entries go in list order: home, the EdLinks entry, the clock and, when
		// present, cloud.
		home.setAlignRight(true);
		home.setIcon("icon-home");
		topToc.add(home);
		// The EdLinks entry is built elsewhere and placed between home and the clock.
		topToc.add(EdLinks.buildTocEntry());

		// Clock
		SimpleDateFormat isodf = new SimpleDateFormat("HH:mm:ss z");
		// This is the only TopSection here built without a link.
		TopSection clock = new TopSection(isodf.format(new Date()), "time");
		clock.setAlignRight(true);
		topToc.add(clock);

		// Cloud
		TopSection cloudStatus = new TopSection("", "cloud_status", Link.reactorCommand("pluginConfig", "&id=fr-gcs-client-bundle"));
		cloudStatus.setAlignRight(true);
		cloudStatus.setIcon("icon-cloud");
		TOCItem cloudSettings = new TOCItem("Configure Cloud", false, Link.reactorTocCommand("pluginConfig", "&id=fr-gcs-client-bundle", "fusionreactor"), false);
		cloudSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		cloudStatus.add(cloudSettings);
		// The cloud icon needs both a cloud licence and an instance type other than
		// EInstanceType.FRAM. If either check fails, the list ends with the clock.
		if (licenseService.isCloudLicensed() && !EInstanceType.FRAM.equals(licenseService.getInstanceType())) {
			topToc.add(cloudStatus);
		}

		return topToc;
	}

	/**
	 * Counts unseen local notifications by severity: 0 is info, 1 is warning and 2 is error. Other
	 * values and seen notifications are skipped. For example, unseen severities 0, 2 and 5 plus
	 * one seen 1 give info 1, warning 0 and error 1.
	 */
	private static void addNotifications(TopSection sctNotifications) {
		int info = 0;
		int warn = 0;
		int erro = 0;
		// Each call reads the notification manager's current list, so the counts are a snapshot
		// taken at build time.
		List<INotification> notifications = NotificationHelper.getNotificationManager().getNotificationList();
		for (INotification notification : notifications) {
			if (notification.isSeen())
				continue;
			short severity = notification.getSeverity();
			switch (severity) {
				case 0:
					info++;
					break;
				case 1:
					warn++;
					break;
				case 2:
					erro++;
					break;
				default:
					break;
			}
		}
		// All three setters are called even when a count is zero, so every badge is overwritten on
		// each build.
		sctNotifications.setInfo(info);
		sctNotifications.setWarning(warn);
		sctNotifications.setError(erro);

	}

	/**
	 * Same tally as addNotifications, but summed over all servers from
	 * ServersHelper.getServersInit into one set of counts. For example, two servers with unseen
	 * severities [1] and [1, 2] give warning 2 and error 1.
	 */
	private static void addEdNotifications(TopSection sctEnterprise) {
		List<Server> servers = ServersHelper.getServersInit();
		int info = 0;
		int warn = 0;
		int erro = 0;
		for (Server server : servers) {
			// A server with an empty list adds nothing, and with no servers all three counts stay
			// 0.
			List<INotification> notifications = server.getNotifications();
			for (INotification notification : notifications) {
				if (notification.isSeen())
					continue;
				short severity = notification.getSeverity();
				switch (severity) {
					case 0:
						info++;
						break;
					case 1:
						warn++;
						break;
					case 2:
						erro++;
						break;
					default:
						break;
				}
			}
		}
		sctEnterprise.setInfo(info);
		sctEnterprise.setWarning(warn);
		sctEnterprise.setError(erro);
	}

	/**
	 * Builds the side menu. The list order is the display order: Metrics, Requests, User,
	 * Transactions, Resources, JDBC, Protection, Compression, Content Filters, Logging.
	 */
	public static List<TOCElement> getTocElements() {
		List<TOCElement> toc = new ArrayList<>();
		// Web Metrics
		TOCSection sctMetrics = new TOCSection("Metrics", "metrics", Link.reactorTocCommand("webMetrics", "metrics"));
		sctMetrics.setIcon("metrics");
		sctMetrics.setOpenState(true);
		// AUTH_NOT_FRAM is set on the section, while its items carry no authority of their own.
		sctMetrics.setVisibilityAuthority(AUTH_NOT_FRAM);
		sctMetrics.add(new TOCItem("Web Metrics", false, Link.reactorTocCommand("webMetrics", "metrics"), false));
		// This item reuses the webMetrics command with an added name=WebRequest parameter, so it
		// differs from "Web Metrics" only by that filter.
		sctMetrics.add(new TOCItem("Metrics", false, Link.reactorTocCommand("webMetrics", "&name=WebRequest", "metrics"),
				false));
		sctMetrics.add(new TOCItem("Custom Series", false, Link.reactorTocCommand("metGraph", "metrics"), false));
		toc.add(sctMetrics);

		// Web Requests
		TOCSection sctRequests = new TOCSection("Requests", "requests",
				Link.reactorTocCommand("running", "&static&flavor=WebRequest", "requests"));
		sctRequests.setIcon("requests");
		sctRequests.setOpenState(true);
		sctRequests.setVisibilityAuthority(AUTH_NOT_FRAM);
		sctRequests.add(
				new TOCItem("Activity", false, Link.reactorTocCommand("running", "&static&flavor=WebRequest", "requests"),
						false));
		sctRequests.add(new TOCItem("History", false, Link.reactorTocCommand("history", "&static&flavor=WebRequest", "requests"),
				false));
		sctRequests.add(new TOCItem("Activity Graph", false,
				Link.reactorTocCommand("transGraph", "&gtype=activity&static=true&name=WebRequest", "requests"), false));
		sctRequests.add(new TOCItem("Time Graph", false,
				Link.reactorTocCommand("transGraph", "&gtype=time&static=true&name=WebRequest", "requests"), false));
		sctRequests.add(new TOCItem("Longest Requests", false,
				Link.reactorTocCommand("slowLong", "&mode=longest&static&flavor=WebRequest", "requests"), false));
		sctRequests.add(new TOCItem("Slow Requests", false,
				Link.reactorTocCommand("slowLong", "&mode=slow&static&flavor=WebRequest", "requests"), false));
		// Memory-by-request views are added only when JavaUtils.isPreJava7 is false. The same
		// check guards the transaction and JDBC memory items below.
		if (!JavaUtils.isPreJava7())
			sctRequests.add(new TOCItem("Req. By Mem", false, Link.reactorTocCommand("memTrans", "&static&flavor=WebRequest", "requests"), false));
		sctRequests.add(new TOCItem("Response Codes", false, Link.reactorTocCommand("codes", "&type=1s", "requests"), false));
		// Rejections opens the cphistory command filtered by a counter path flavor, not the
		// WebRequest flavor used by the other items.
		sctRequests.add(new TOCItem("Rejections", false, Link.reactorTocCommand("cphistory",
				"&flavor=/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/QueueTimeout", "requests"), false));

		// Request Settings
		TOCItem rqSettings = new TOCItem("Settings", false, Link.reactorTocCommand("requestSettings", "requests"), false);
		rqSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctRequests.add(rqSettings);
		toc.add(sctRequests);
		// Uem
		TOCSection uemSection = new TOCSection("User", "uem", Link.reactorTocCommand("uem", "uem"));
		uemSection.setIcon("uem");
		uemSection.setOpenState(true);
		uemSection.setVisibilityAuthority(AUTH_NOT_FRAM);
		uemSection.add(new TOCItem("User Experience", false, Link.reactorTocCommand("uem", "uem"), false));
		uemSection.add(new TOCItem("Sessions", false, Link.reactorTocCommand("sessionMetrics", "uem"), false));

		// Uem Settings
		TOCItem uemSettings = new TOCItem("Settings", false, Link.reactorTocCommand("uemSettings", "uem"), false);
		uemSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		uemSection.add(uemSettings);
		toc.add(uemSection);

		// Transactions
		TOCSection transitSection = new TOCSection("Transactions", "transit", Link.reactorTocCommand("running", "transit"));
		transitSection.setIcon("transit");
		transitSection.setOpenState(true);
		transitSection.setVisibilityAuthority(AUTH_NOT_FRAM);
		transitSection.add(new TOCItem("Activity", false, Link.reactorTocCommand("running", "transit"), false));
		transitSection.add(new TOCItem("History", false, Link.reactorTocCommand("history", "transit"), false));
		transitSection.add(new TOCItem("Activity Graph", false, Link.reactorTocCommand("transGraph", "&gtype=activity", "transit"), false));
		transitSection.add(new TOCItem("Time Graph", false, Link.reactorTocCommand("transGraph", "&gtype=time", "transit"), false));
		transitSection.add(
				new TOCItem("Longest Transactions", false, Link.reactorTocCommand("slowLong", "&mode=longest", "transit"), false));
		transitSection.add(new TOCItem("Slow Transactions", false, Link.reactorTocCommand("slowLong", "&mode=slow", "transit"), false));
		if (!JavaUtils.isPreJava7())
			transitSection.add(new TOCItem("Trans. By Mem", false, Link.reactorTocCommand("memTrans", "transit"), false));
		transitSection.add(new TOCItem("Transit", false, Link.reactorTocCommand("txnGraph", "transit"), false));

		// Transaction Settings
		TOCItem transactionSettings = new TOCItem("Settings", false, Link.reactorTocCommand("transactionSettings", "transit"), false);
		transactionSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		transitSection.add(transactionSettings);
		toc.add(transitSection);

		// Resources
		toc.add(new ResourceTocGenerator().generateResourceSection());

		// JDBC
		TOCSection sctJdbc = new TOCSection("JDBC", "jdbc", Link.reactorTocCommand("transGraph", "&static=true&name=JDBCRequest", "jdbc"));
		sctJdbc.setIcon("jdbc");
		sctJdbc.setVisibilityAuthority(AUTH_NOT_FRAM);
		sctJdbc.add(new TOCItem("JDBC Activity", false, Link.reactorTocCommand("running", "&static&flavor=JDBCRequest", "jdbc"), false));
		sctJdbc.add(new TOCItem("JDBC History", false, Link.reactorTocCommand("history", "&static&flavor=JDBCRequest", "jdbc"), false));
		sctJdbc.add(new TOCItem("Activity Graph", false, Link.reactorTocCommand("transGraph", "&gtype=activity&static=true&name=JDBCRequest", "jdbc"), false));
		sctJdbc.add(new TOCItem("Time Graph", false, Link.reactorTocCommand("transGraph", "&gtype=time&static=true&name=JDBCRequest", "jdbc"), false));
		sctJdbc.add(new TOCItem("Longest Transactions", false, Link.reactorTocCommand("slowLong", "&mode=longest&static&flavor=JDBCRequest", "jdbc"), false));
		sctJdbc.add(new TOCItem("Slow Transactions", false, Link.reactorTocCommand("slowLong", "&mode=slow&static&flavor=JDBCRequest", "jdbc"), false));
		if (!JavaUtils.isPreJava7())
			sctJdbc.add(new TOCItem("Trans. By Mem", false, Link.reactorTocCommand("memTrans", "&static&flavor=JDBCRequest", "jdbc"), false));
		// The stack trace filter is specific to JDBC and, like Settings, is admin-only.
		TOCItem jdbcFilter = new TOCItem("Stack Trace Filter", false, Link.reactorTocCommand("stackTrace", "jdbc"), false);
		jdbcFilter.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctJdbc.add(jdbcFilter);
		TOCItem jdbcSettings = new TOCItem("Settings", false, Link.reactorTocCommand("jdbcSettings", "jdbc"), false);
		jdbcSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctJdbc.add(jdbcSettings);
		toc.add(sctJdbc);

		// Protection
		TOCSection sctCp = new TOCSection("Protection", "crashprotection", Link.reactorTocCommand("cpRestrictions", "crashprotection"));
		sctCp.setIcon("crashprotection");
		// A new composite is built for each section instead of reusing one instance.
		sctCp.setVisibilityAuthority(new CompositeAuthority().add(AUTH_NOT_FRAM).add(AUTH_INSTANCEADMIN));
		TOCItem cpRes = new TOCItem("Restrictions", false, Link.reactorTocCommand("cpRestrictions", "crashprotection"), false);
		// The items repeat AUTH_INSTANCEADMIN even though the section's composite already includes
		// it.
		cpRes.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		TOCItem cpSettings = new TOCItem("Settings", false, Link.reactorTocCommand("cpSettings", "crashprotection"), false);
		cpSettings.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctCp.add(cpRes).add(cpSettings);
		toc.add(sctCp);

		// Compression
		TOCSection sctComp = new TOCSection("Compression", "compression", Link.reactorTocCommand("compressionSettings", "compression"));
		sctComp.setIcon("compression");
		sctComp.setVisibilityAuthority(new CompositeAuthority().add(AUTH_NOT_FRAM).add(AUTH_INSTANCEADMIN));
		// The Compression items carry no authority of their own and rely only on the section's
		// composite.
		sctComp.add(new TOCItem("MIME Type Restrictions", false, Link.reactorTocCommand("mimeRestrictions", "compression"), false));
		sctComp.add(new TOCItem("Exclude URLs", false, Link.reactorTocCommand("excludeUrls", "compression"), false));
		sctComp.add(new TOCItem("Settings", false, Link.reactorTocCommand("compressionSettings", "compression"), false));
		toc.add(sctComp);

		// Content Filter
		TOCSection sctCont = new TOCSection("Content Filters", "contentfilters", Link.reactorTocCommand("searchreplace", "contentfilters"));
		sctCont.setIcon("contentfilters");
		// This local composite is separate from the one in getTopElements because each method
		// builds its own authorities.
		CompositeAuthority authNotFram_authInstanceAdmin = new CompositeAuthority();
		authNotFram_authInstanceAdmin.add(AUTH_NOT_FRAM).add(AUTH_INSTANCEADMIN);
		sctCont.setVisibilityAuthority(authNotFram_authInstanceAdmin);
		sctCont.add(new TOCItem("Search and Replace", false, Link.reactorTocCommand("searchreplace", "contentfilters"), false));
		sctCont.add(new TOCItem("Filter Restrictions", false, Link.reactorTocCommand("contentRestrictions", "contentfilters"),
				false));
		sctCont.add(new TOCItem("Settings", false, Link.reactorTocCommand("contentSettings", "contentfilters"), false));
		toc.add(sctCont);

		// Logging
		TOCSection sctLog = new TOCSection("Logging", "logging", Link.reactorTocCommand("logSettings", "logging"));
		sctLog.setIcon("logging");
		// Logging is gated only by AUTH_INSTANCEADMIN, without the AUTH_NOT_FRAM part used by the
		// sections above it.
		sctLog.setVisibilityAuthority(AUTH_INSTANCEADMIN);
		sctLog.add(new TOCItem("Log Archive", false, Link.reactorTocCommand("archiveStatus", "logging"), false));
		sctLog.add(new TOCItem("Settings", false, Link.reactorTocCommand("logSettings", "logging"), false));
		toc.add(sctLog);
		// The returned list is new on each call, so the caller may change it without affecting
		// later builds.
		return toc;
	}
}
