/*
 * Serves the instance manager page: it reads a mode parameter, applies the requested change to
 * target servers or FusionReactorInstance objects, and then writes either a whole page or one HTML
 * fragment for a popup. Multi-step wizards (add, remove, edit, update, first-run scan, first-run
 * update, connector settings) are InstanceAction objects. Each holds a current AjaxPopup.Stage
 * that draws one screen, sets that screen's buttons and replaces itself with the next stage.
 * Queued actions sit in the static instanceActionList and are walked through instanceActionIndex.
 * The browser moves a wizard forward with reloadPopupContent, which asks first for the content
 * mode and then for the popupbuttons mode, so a step's content must be built before its buttons.
 * Wizard state, error flags and saved form values are static and so shared by every FInstance
 * object; the target servers are kept in servers.xml through XMLEncoder, and the instances
 * themselves through InstanceManager and their conf files.
 */
package com.valbevan.fusionreactor.commands;
import com.valbevan.config.ConfigurationFactory;
import com.valbevan.config.IConfiguration;
import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.Target;
import com.valbevan.fusionreactor.fac.TargetUtils;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor_Old;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FileSearch;
import com.valbevan.fusionreactor.install.FileSearchEventListener;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.HostAddrUtility;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.InstanceManagerException;
import com.valbevan.fusionreactor.install.InstanceManagerPermissionsException;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.logging.FusionReactorLogger;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.AjaxPopup.PopupCompositeContent;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Command behind the instance manager page. The parameters map and the write method of
 * AbstractCommand carry request data and output. The constructor rebuilds the instance fields on
 * every object, while the static fields below keep wizard progress, error state and previous form
 * values across FInstance objects. A wizard started by one object can therefore be continued by
 * another that serves the next popup request.
 */
public class FInstance extends AbstractCommand {

    /**
     * Inline style attribute text for the 200- and 275-pixel wide inputs of the popup forms.
     */
    private static final String      INPUT_STYLE = "style='width:200px;overflow:hidden;'";
    private static final String      INPUT_STYLE_WIDE = "style='width:275px;overflow:hidden;'";
    /**
     * Path of the XML file listing the target servers, relative to the install location;
     * initServers and saveServers resolve it against frHome.
     */
    private static final String      SERVERS             = "etc/conf/server/servers.xml"; //$NON-NLS-1$
    /**
     * Three-way answers to the "do this for all" question, stored in stopAll and startAll.
     * InstanceUpdate compares those fields with the literals 1 and 2, which equal YES_TO_ALL and
     * NO_TO_ALL, so renumbering these constants would change the update wizard's behaviour.
     */
    private static final int         NOT_SET             = 0;
    private static final int         YES_TO_ALL          = 1;
    private static final int         NO_TO_ALL           = 2;
    /**
     * Created by the first constructor call and then reused by every FInstance object. The
     * instance folder and the configuration properties passed on that first call therefore stay in
     * effect for the whole class.
     */
    private static InstanceManager   instMgr             = null;
    /**
     * Supplies the host name that getDefaultInstanceName appends to suggested instance names.
     */
    private static HostAddrUtility   haUtil              = new HostAddrUtility();
    /**
     * Answer to "stop all running instances" during one update run: NOT_SET asks again for each
     * instance, 1 stops each without asking, 2 skips each without asking. resetInstanceActionVars
     * sets it back to NOT_SET whenever a new action queue starts, so the answer never carries over
     * between runs.
     */
    private static int               stopAll             = NOT_SET;
    /**
     * Same scheme as stopAll, for starting server instances again after their update.
     */
    private static int               startAll            = NOT_SET;
    /**
     * Popup sizes in pixels. Each height goes with one of the content height percentages below,
     * which AjaxPopup uses for the inner content table; doCommand picks a matching pair for each
     * popup, and the wrappers around getInstanceActionContent pass the same percentage.
     */
    private static final int POPUP_WIDTH = 400;
    private static final int POPUP_WIDTH_WIDE = 450;
    private static final int LARGE_POPUP_HEIGHT = 585;
    private static final int MEDIUM_POPUP_HEIGHT = 460;
    private static final int SMALL_POPUP_HEIGHT = 370;
    private static final int LARGE_POPUP_CONTENT_HEIGHT_PERCENT = 95;
    private static final int MEDIUM_POPUP_CONTENT_HEIGHT_PERCENT = 92;
    private static final int SMALL_POPUP_CONTENT_HEIGHT_PERCENT = 90;
    /**
     * Set by a handler when a submission fails. Form builders then refill their fields from
     * previousParameters instead of stored values; the main view clears it after showing
     * errorMessage as an alert, and the first stage of most wizards clears it before drawing a
     * fresh form. Being static, it is seen by every FInstance object.
     */
    private static boolean           errorOccured        = false;
    /**
     * savedParameters is a copy of the connector form posted through the saveParams mode. While
     * useSavedParams is true, getFASettingsForm takes the connector mode from it, so reloading the
     * popup after adding a target keeps the user's unsaved choice. The view mode clears both.
     */
    private static boolean           useSavedParams      = false;
    /**
     * At most one of each of these wizards is active. They are static so that a wizard started in
     * one request is still there for the following content and buttons requests that
     * reloadPopupContent makes.
     */
    private static InitialServerScan initialServerScan   = null;
    private static InitialUpdate     initialUpdate  = null;
    private static InstanceEditFAC   instanceEditFADC = null;
    /**
     * Copy of the parameters of the last failed submission, replaced wholesale by
     * putPreviousParams and read by the form builders while errorOccured is true.
     */
    private static Map               previousParameters  = new HashMap();
    private static Map               savedParameters     = null;
    /**
     * Position of the action in progress within instanceActionList. getInstanceActionContent moves
     * it on when the action's processStage returns null; resetInstanceActionVars puts it back to
     * 0.
     */
    private static int               instanceActionIndex = 0;
    /**
     * Queue of InstanceAction objects for the running add, edit, remove or update wizard. Its
     * marker subclass tells which wizard owns it, and handlers cast its elements to the action
     * type they expect.
     */
    private static List              instanceActionList  = null;
    /**
     * cmdPrefix opens a javascript assignment to document.location and leaves the string literal
     * open, so each user appends a query and the closing quote, as in cmdPrefix + "?mode=view\"".
     */
    private String                   cmdPrefix;
    /**
     * The same assignment with the literal already closed, passed to AjaxPopup for its finish and
     * close actions.
     */
    private String                   popupCmdPrefix;
    /**
     * Context path of the web interface, appended after host and port in constructInstanceURL and
     * addRemoteServer; empty when j2ee.path is unset.
     */
    private String                   context             = "";
    /**
     * Web server port of this server, read from its own fram configuration; getDefaultPort starts
     * its search for a free port from this value.
     */
    private String                   currentPort         = "";
    private String                   errorMessage        = "";
    private File                     frHome;
    /**
     * Unique server name of this installation; getDelServerHTML never offers removal of the server
     * row that carries this name.
     */
    private String                   ownUniqueName;
    /**
     * Scan root and depth from the Add Server section. A scan request stores them on this object
     * so the form can show them again, and the first-run scan thread reads them through the
     * FInstance object that created the InitialServerScan.
     */
    private String                   rootDir             = "/";
    private String                   searchDepth         = "2";
    private File                     serversFile;
    /**
     * Per-object flags set by the mode handlers. The main view opens the popup of the first flag
     * that is set, in the order tested in doCommand, and clears that flag; they are instance
     * fields, so they last only for the request this object serves.
     */
    private boolean                  showUpdatePopup           = false;
    private boolean                  showAddInstancePopup           = false;
    private boolean                  showInitialScanPopup       = false;
    private boolean                  showInitialUpdatePopup     = false;
    private boolean                  showEditFADCPopup          = false;
    private boolean					 showDeleteInstancePopup    = false;
    private boolean					 showEditInstancePopup      = false;
    /**
     * Set when a request names an instance that no longer exists, or one that already exists when
     * adding. It takes priority over every other popup and shows the message of
     * operationUnavailable.
     */
    private boolean                  concurrencyError           = false;
    private OperationUnavailable     operationUnavailable = null;
    /**
     * Notifications registered with NotificationManager while some instance is older than version
     * 4 or corrupt. They are static so each is registered at most once whichever FInstance object
     * runs the check.
     */
    private static INotification     pre4InstanceNotification = null;
    private static INotification     corruptInstanceNotification = null;
    private static INotificationSource notificationSource = null;
    /**
     * When not null, write sends all output to this FHtml instead of the writer of
     * AbstractCommand.
     */
    private FHtml                    fhtml               = null;
    /**
     * ServerInfo entries of the known target servers, replaced by initServers with the content of
     * servers.xml. Several handlers sort it in place before use so that list positions written
     * into the page match the positions read back from a later request.
     */
    public List                      servers             = new ArrayList();
    private FusionReactorLogger      logger = new FusionReactorLogger();
    /**
     * Descriptor of this server's own fram configuration; it supplies currentPort and the default
     * port of the FRAM target form and the addFramTarget script.
     */
    private IFRAMDescriptor          framDescriptor=null;

    public FInstance(User user) throws InsufficientPrivilegeException
  {
      // Builds a command whose output goes through AbstractCommand.
      this(user,null);
  }

    /**
     * Sets the user and checks that the role is at least Administrator before any configuration is
     * read, so a rejected user builds no state. It then reads the install location, context path,
     * command suffix, own port and unique name, and prepares the two link prefixes used by the
     * page scripts.
     */
    public FInstance(User user, FHtml fhtml) throws InsufficientPrivilegeException
    {
        setUser(user);
        assertRoleAtLeast(Role.Administrator, "Instance Manager");
        frHome = new File(FusionReactor.configuration.getStringValue("install_location"));
        if (instMgr == null) {
            // The manager works on the instance folder under the install location and is given
            // this server's configuration as properties; only the first FInstance ever constructed
            // gets to create it.
            instMgr = InstanceManager.getManagerInstance(new File(frHome, "instance"), logger, FusionReactor.configuration.getAsProperties()); //$NON-NLS-1$
        }
        framDescriptor = FRAMDescriptor.instance();
        // Both default to an empty string, in which case instance URLs end right after the port.
        context = FusionReactor.configuration.getStringValue("j2ee.path", ""); //$NON-NLS-1$ //$NON-NLS-2$
        suffix = FusionReactor.configuration.getStringValue("j2ee.command_suffix", ""); //$NON-NLS-1$ //$NON-NLS-2$
        currentPort = framDescriptor.getUnderlyingConfiguration().get("webserver.port");
        ownUniqueName = FusionReactor.configuration.getStringValue("install.serverUniqueName", ""); //$NON-NLS-1$ //$NON-NLS-2$
        cmdPrefix = new StringBuffer().append("document.location=\"").append(Layout.frLink("finstance")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        popupCmdPrefix = new StringBuffer().append("document.location=\"").append(Layout.frLink("finstance")).append("\"").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // May be null; write tests it on every call.
        this.fhtml = fhtml;
    }

	/**
	 * Empty marker types for instanceActionList. Code branches on the list's runtime class;
	 * InstanceEditFAC, for example, returns to the add popup only when the list is an
	 * AddInstanceActionList and to the update popup for any other list.
	 */
	private class UpdateInstanceActionList extends ArrayList {

	}

	private class AddInstanceActionList extends ArrayList {

	}

	private class DeleteInstanceActionList extends ArrayList {

	}

	private class EditInstanceActionList extends ArrayList {

	}

	/**
	 * Entry point of the command. It refreshes the server list and the warning notifications, runs
	 * the handler chosen by the mode parameter, and then either writes a popup fragment and
	 * returns, renders the Add Server form, or renders the main page with at most one popup.
	 * Handlers pass information to the rendering part only through the show flags,
	 * concurrencyError, errorOccured, errorMessage and the static wizard fields.
	 */
	public void doCommand(final Object[] objects) {
		// Instance management is refused on a server that is not the enterprise monitor; the page
		// shows only an error and no state is touched.
		if (!FusionReactor.isEnterpriseMonitor()) {
			PageLayoutEngine layout = new PageLayoutEngine();
			layout.setHeaderText("Error");
			write(layout.startLayout() + "Please use the Enterprise Monitor instance of FusionReactor to manage instances" + layout.endLayout());
			return;
		}
		// Reloaded on every call, so servers saved by another FInstance object appear here.
		initServers();
		// Registers or removes the two warning notifications to match the current instances before
		// any handler can change them.
		updatePre4InstanceNotification();
		updateCorruptInstanceNotification();

		String mode = (String) parameters.get("mode");
		String initial = (String) parameters.get("initial");
		String fconfigure = (String) parameters.get("fconfigure");

		// A request without a mode shows the main page.
		if (mode == null) mode = "view";

		// Returning to the plain view abandons every wizard and every saved form state; a later
		// popup request then starts from empty state.
		if (mode.equals("view")) {
			resetInstanceActionVars();
			resetEditFadVars();
			resetInitialScanVars();
			resetInitialUpdateVars();

			savedParameters = null;
			useSavedParams = false;
		}

		// The command's own name is accepted as a mode and treated as the view, but only after the
		// resets above have been skipped, so wizard state survives it.
		if (mode.equalsIgnoreCase("finstance")) {
			mode = "view";
		}

		// The remote configuration page adds an fconfigure parameter when it posts back; its
		// presence forces the connector editing handler whatever mode was sent.
		if (fconfigure != null) {
			mode = "editfadchandler";
		}

		// initial=scan starts the first-run scan wizard. Its subtitle is the canonical path of the
		// scan root, or the absolute path when canonicalisation throws.
		if (initial != null && initial.equals("scan")) {
			showInitialScanPopup = true;
			final File dir = new File(rootDir);
			String subtitle = "";
			try {
				subtitle = dir.getCanonicalPath();
			} catch (Exception e) {
				subtitle = dir.getAbsolutePath();
			}
			initialServerScan = new InitialServerScan(subtitle);
		} else if (initial != null && initial.equals("update")) {
			resetInstanceActionVars();
			instanceActionList = new UpdateInstanceActionList();
			for (final Iterator i = instMgr.getInstances().iterator(); i.hasNext();) {
				final FusionReactorInstance fri = (FusionReactorInstance) i.next();
				if (!fri.isCorrupt() && InstanceManager.isNewer(fri.getFusionReactorVersion(), FusionReactor.configuration.getStringValue("fr.version", "-"))) {
					instanceActionList.add(new InstanceUpdate(fri.getReactorInstanceName()));
				}
			}
			if (instanceActionList.size() > 0) {
				showInitialUpdatePopup = true;
				initialUpdate = new InitialUpdate();
			}
		}

		// Polled by the progress bar movie while a long stage runs; the answer is always the text
		// false and nothing else happens.
		if (mode.equals("ping")) {
			write("false");
			return;
		} else if (mode.equals("addToEnterpriseDashboard")) {
			final String friName = (String) parameters.get("friName");
			try {
				addRemoteServer(friName);
				FusionReactor.log("Instance " + friName + " added to enterprise dashboard.");
			} catch (Exception ex) {
				FInstance.errorOccured = true;
				errorMessage = "Could not add FusionReactor instance " + friName + " to enterprise dashboard: ";
				errorMessage += ex.getMessage();
				FusionReactor.log(errorMessage);
			}
		} else if (mode.equals("scanOrAdd")) {
			final String add = (String) parameters.get("add");
			final String scan = (String) parameters.get("scan");

			if (scan != null) {
				rootDir = (String) parameters.get("rootDir");
				searchDepth = (String) parameters.get("searchDepth");
				try {
					// The depth must parse as an integer above zero. "0" or "-1" reach the else
					// branch and non-numeric text such as "x" reaches the NumberFormatException
					// branch; both give the same message.
					if (Integer.parseInt(searchDepth) > 0) {
						FusionReactor.log("Scanning localhost for target servers...");
						scanServers(rootDir, searchDepth);
					} else {
						FInstance.errorOccured = true;
						errorMessage = "The depth " + searchDepth + " is not valid. Please enter a valid search depth.";
					}
				} catch (NumberFormatException nfe) {
					FInstance.errorOccured = true;
					errorMessage = "The depth " + searchDepth + " is not valid. Please enter a valid search depth.";
				} catch (Exception e) {
					FInstance.errorOccured = true;
					errorMessage = "An Error Occurred (" + e + ")";
				}
			} else if (add != null) {
				try {
					final String servertype = (String) parameters.get("servertype");
					final String serverpath = (String) parameters.get("serverpath");
					if (servertype != null && serverpath != null) {
						// servertype is the option index written by getServerTypes. The entry is
						// kept only when the path holds at least one server instance; any entry
						// equal under ServerInfo.equals is removed first, so adding the same
						// server again replaces the stored entry instead of duplicating it. The
						// list is saved at once.
						final ServerInfo srvInfo = new ServerInfo(Integer.parseInt(servertype), serverpath);
						if (srvInfo.getInstances() != null && srvInfo.getInstances().length > 0) {
							servers.remove(srvInfo);
							servers.add(srvInfo);
							FusionReactor.log("Instance Manager: Added new target server " + srvInfo + ".");
							saveServers();
						} else {
							FInstance.errorOccured = true;
							errorMessage = "Can not add server: " + srvInfo.getName() + ": ";
							// Distinguishes an empty path from a path that holds no usable server
							// in the error message.
							if (srvInfo.getHome() != null && srvInfo.getHome().length() != 0) {
								errorMessage += srvInfo.getHome() + " does not contain a suitable server!";
							} else {
								errorMessage += "Home directory must be specified!";
							}
							// Newlines in the message become ": " so the log gets a single line.
							FusionReactor.log(errorMessage.replaceAll("\\n", ": "));
						}
					}
				} catch (Exception e) {
					FInstance.errorOccured = true;
					errorMessage = "An Error Occurred (" + e + ")";
				}
			}

			// Both the scan and the add path finish on the main page.
			mode = "view";
		} else if (mode.equals("removeServer")) {
			try {
				final String uniqueName = (String) parameters.get("uniqueName");
				// Removes the entry with that unique name and saves the list; when no entry
				// matches nothing is saved.
				removeServer(uniqueName);
			} catch (Exception e) {
				FInstance.errorOccured = true;
				errorMessage = "An Error Occurred (" + e + ")";
			}
		}
		else if (mode.equals("addinstancehandler")) {
			String friName = (String) parameters.get("instancename");
			String port = (String) parameters.get("instanceport");
			String administratorpassword = (String) parameters.get("administratorpassword");
			String administratorconfirm = (String) parameters.get("administratorconfirm");
			String managerpassword = (String) parameters.get("managerpassword");
			String managerconfirm = (String) parameters.get("managerconfirm");
			String observerpassword = (String) parameters.get("observerpassword");
			String observerconfirm = (String) parameters.get("observerconfirm");
			String instanceName = (String) parameters.get("iName");
			String uniqueName = (String) parameters.get("uName");
			String webApp = (String) parameters.get("webapp");
			String ipAddr = (String) parameters.get("ipaddr");
			String listenAll = parameters.get("listenAll") == null ? "false" : "true";
			String listenExternal = parameters.get("listenExternal") == null ? "false" : "true";

			friName = trim(friName);
			port = trim(port);
			instanceName = trim(instanceName);
			uniqueName = trim(uniqueName);

			// The server must still be in the list and the chosen server instance must not yet
			// have a FusionReactorInstance; otherwise an error alert or a concurrency popup
			// appears and nothing is created.
			final ServerInfo srvInfo = getServerInfo(uniqueName);
			if (srvInfo == null) {
				FInstance.errorOccured = true;
				errorMessage = "No Servers could be found. " +
						"Please make sure you have read and write permissions to the servers.xml file";
			} else if (getFusionReactorInstance(srvInfo, instanceName) == null) {
				try {
					// Checks run in this order and the first failure is thrown: administrator
					// password present, equal to its confirmation, at least five characters long,
					// then manager and observer equal to their confirmations. Administrator "abcd"
					// confirmed as "abcd" passes the first two and fails on length. Empty manager
					// or observer passwords are allowed; the form describes that as disabling the
					// user.
					if (administratorpassword == null || administratorpassword.equals("")) {
						throw new InstanceManagerException("You must specify an Administrator password.");
					} else if (administratorpassword != null && !administratorpassword.equals(administratorconfirm)) {
						throw new InstanceManagerException("The passwords are not identical.");
					} else if (administratorpassword.length() < 5) {
						throw new InstanceManagerException("The password must be at least 5 characters long");
					} else if (managerpassword != null && !managerpassword.equals(managerconfirm)) {
						throw new InstanceManagerException("The passwords are not identical.");
					} else if (observerpassword != null && !observerpassword.equals(observerconfirm)) {
						throw new InstanceManagerException("The passwords are not identical.");
					}

					// The instance is fully described before createInstance: home, server
					// instance, server, name, port, the three role passwords and the IP address.
					final FusionReactorInstance fri = new FusionReactorInstance();
					fri.setFusionReactorHome(frHome);
					fri.setInstanceName(instanceName);
					final InstanceInfo iInfo = srvInfo.getInstance(instanceName);
					String sharedLib = iInfo.getSharedLibFolder();
					String webDescriptor = iInfo.getDefaultWebDescriptor();
					// The shared library folder and default web descriptor of the server instance
					// contain the text servletexec; it is replaced by the web application chosen
					// in the form and written back into the server's InstanceInfo before creation,
					// so createInstance and updateReactorConf see the adjusted paths.
					sharedLib = sharedLib.replaceAll("servletexec", webApp);
					webDescriptor = webDescriptor.replaceAll("servletexec", webApp);
					srvInfo.getInstance(instanceName).setSharedLibFolder(sharedLib);
					srvInfo.getInstance(instanceName).setDefaultWebDescriptor(webDescriptor);
					fri.setServerInfo(srvInfo);
					fri.setReactorInstanceName(friName);
					fri.setWebServerPort(port);
					fri.setPassword("administrator", administratorpassword);
					fri.setPassword("instanceadministrator", managerpassword);
					fri.setPassword("observer", observerpassword);
					fri.setIpAddress(ipAddr);

					// After the manager creates the instance files, the new fram.conf gets the web
					// server settings from the form in one batch and reactor.conf gets the
					// server's install properties. A failure anywhere here goes to
					// handleInstanceManagerException and leaves the wizard on the form.
					instMgr.createInstance(fri);

					final File framFile = new File(fri.getFusionReactorHome(), fri.getInstanceFolder() + "/" +
							fri.getReactorInstanceName() + "/conf/fram.conf");
					final IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, false);
					framConf.startBatch();
					framConf.put("webserver.port", port);
					framConf.put("webserver.address", ipAddr);
					framConf.put("webserver.all", listenAll);
					framConf.put("j2ee.active", listenExternal);
					framConf.endBatch();

					updateReactorConf(srvInfo, fri);

					FusionReactor.log("Added new instance " + friName);

					// No dispatch branch runs again; this value only keeps the final render on the
					// main page, where showAddInstancePopup reopens the wizard at its post-install
					// step.
					mode = "addinstancepopup";

					// Gives the current InstanceAdd its new instance and marks it done, so its
					// AddInstanceStage shows the restart question on the next content request.
					if (instanceActionList != null) {
						InstanceAdd ia = (InstanceAdd) instanceActionList.get(instanceActionIndex);
						ia.setFRInstance(fri);
						ia.setActionPerformed(true);
					}
					showAddInstancePopup = true;
				} catch (InstanceManagerPermissionsException ex2) {
					mode = "addinstancepopup";
					String link = null;
					try {
						link = "<br><a href=\"" + HelpTool.getHelp().getURL("instance.manager.permissions.issues").toString() +
								"\" target=\"_blank\">" + HelpTool.getHelp().getDisplayText("instance.manager.permissions.issues") + "</a>";
					} catch (Exception e) {
						//ignore
					}
					handleInstanceManagerException(ex2, link);
				} catch (Exception ex) {
					mode = "addinstancepopup";
					handleInstanceManagerException(ex, null);
				}

			} else {
				concurrencyError = true;
				operationUnavailable = new OperationUnavailable("Adding", friName);
			}

		} else if (mode.equals("updateinstancehandler")) {
			String friName = (String) parameters.get("friName");
			final FusionReactorInstance fri = instMgr.getInstance(friName);

			if (fri != null) {
				resetInstanceActionVars();
				instanceActionList = new UpdateInstanceActionList();
				instanceActionList.add(new InstanceUpdate(friName));
				showUpdatePopup = true;
			} else {
				concurrencyError = true;
				operationUnavailable = new OperationUnavailable("Updating", friName);
			}
		} else if (mode.equals("updateallinstanceshandler")) {
			resetInstanceActionVars();
			resetInitialUpdateVars();
			instanceActionList = new UpdateInstanceActionList();

			for (final Iterator i = instMgr.getInstances().iterator(); i.hasNext();) {
				final FusionReactorInstance fri = (FusionReactorInstance) i.next();
				if (!fri.isCorrupt() && InstanceManager.isNewer(fri.getFusionReactorVersion(), FusionReactor.configuration.getStringValue("fr.version", "-"))) {
					instanceActionList.add(new InstanceUpdate(fri.getReactorInstanceName()));
				}
			}

			showUpdatePopup = true;

		} else if (mode.equals("initialupdatehandler")) {
			initialUpdate = null;
			final String[] instances = ((String) parameters.get("num")).equals("0") ? null : ((String) parameters.get("instances")).split("}");

			resetInstanceActionVars();
			instanceActionList = new UpdateInstanceActionList();

			if (instances != null) {
				for (int i = 0; i < instances.length; i++) {
					instanceActionList.add(new InstanceUpdate(instances[i]));
				}
			}

			for (final Iterator i = instMgr.getUpdatablePreFR4Instances().iterator(); i.hasNext();) {
				final FusionReactorInstance fri = (FusionReactorInstance) i.next();
				instanceActionList.add(new InstanceUpdate(fri));
			}

			showUpdatePopup = true;

		} else if (mode.equals("deletemultiplehandler")) {
			final String[] instanceList = ((String) parameters.get("num")).equals("0") ? null : ((String) parameters.get("instances")).split("}");
			final String showError = (String) parameters.get("showError");

			resetInstanceActionVars();
			instanceActionList = new DeleteInstanceActionList();

			Collections.sort(servers);

			if (instanceList != null) {
				for (int i = 0; i < instanceList.length; i++) {
					final String[] instance = instanceList[i].split(",");
					String uName = instance[0];
					String iName = instance[1];
					int serverIndex = Integer.parseInt(instance[2]);

					ServerInfo s = (ServerInfo) servers.get(serverIndex);
					FusionReactorInstance fri = getFusionReactorInstance(s, iName);
					if (fri != null && !fri.getProperties().getProperty("enterprise.monitor", "").equals("true")) {
						instanceActionList.add(new InstanceDelete(fri));
					}
				}
			}

			if (instanceActionList.size() > 0) {
				showDeleteInstancePopup = true;
			} else if (showError.equalsIgnoreCase("true")) {
				FInstance.errorOccured = true;
				errorMessage = "No valid instances selected to delete.";
			}
		} else if (mode.equals("updatemultiplehandler")) {
			final String[] instanceList = ((String) parameters.get("num")).equals("0") ? null : ((String) parameters.get("instances")).split("}");
			final String showError = (String) parameters.get("showError");

			resetInstanceActionVars();
			instanceActionList = new UpdateInstanceActionList();

			Collections.sort(servers);

			if (instanceList != null) {
				for (int i = 0; i < instanceList.length; i++) {
					final String[] instance = instanceList[i].split(",");
					String uName = instance[0];
					String iName = instance[1];
					int serverIndex = Integer.parseInt(instance[2]);

					ServerInfo s = (ServerInfo) servers.get(serverIndex);
					FusionReactorInstance fri = getFusionReactorInstance(s, iName);

					FusionReactor.configuration.getStringValue("fr.version", "");

					if (fri != null && !fri.isCorrupt() && InstanceManager.isNewer(fri.getFusionReactorVersion(), FusionReactor.configuration.getStringValue("fr.version", "-"))) {
						instanceActionList.add(new InstanceUpdate(fri));
					}
				}
			}

			if (instanceActionList.size() > 0) {
				showUpdatePopup = true;
			} else if (showError.equalsIgnoreCase("true")) {
				FInstance.errorOccured = true;
				errorMessage = "No valid instances selected to update.";
			}

		} else if (mode.equals("removeinstancehandler")) {
			String friName = (String) parameters.get("friName");
			trim(friName);
			final FusionReactorInstance fri = instMgr.getInstance(friName);

			if (fri != null) {
				resetInstanceActionVars();
				instanceActionList = new DeleteInstanceActionList();

				instanceActionList.add(new InstanceDelete(fri));

				showDeleteInstancePopup = true;
			} else {
				concurrencyError = true;
				operationUnavailable = new OperationUnavailable("Deleting", friName);
			}
		} else if (mode.equals("updatepopup")) {
			write(getUpdateContent());
			return;
		} else if (mode.equals("addinstancepopup")) {
			write(getAddInstanceContent());
			return;
		} else if (mode.equals("popupbuttons")) {
			write(getPopupButtons());
			return;
		} else if (mode.equals("initialscanpopup")) {
			write(getInitialScanContent());
			return;
		} else if (mode.equals("initialupdatepopup")) {
			write(getInitialUpdateContent());
			return;
		} else if (mode.equals("deleteinstancepopup")) {
			write(getDeleteInstanceContent());
			return;
		} else if (mode.equals("editinstancepopup")) {
			write(getEditInstanceContent());
			return;
		} else if (mode.equals("editfadcpopup")) {
			write(getEditFADCContent());
			return;
		} else if (mode.equals("saveParams")) {
			savedParameters = new HashMap();
			savedParameters.putAll(parameters);
			useSavedParams = true;
			return;
		} else if (mode.equals("testURL")) {
			String url = (String) parameters.get("url");
			try {
				final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("GET");
				con.setFollowRedirects(true);
				con.connect();
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					write("true");
				} else {
					write("false");
				}
			} catch (Exception e) {
				write("false");
			}
			return;
		} else if (mode.equals("editinstancehandler")) {
			final String friName = (String) parameters.get("friName");
			final String port = (String) parameters.get("instanceport");
			final String ip = (String) parameters.get("ipaddr");
			final String enabled = parameters.get("enabled") == null ? "false" : "true";
			final String listenAll = parameters.get("listenAll") == null ? "false" : "true";
			final String listenExternal = parameters.get("listenExternal") == null ? "false" : "true";

			final boolean bListenExternal = parameters.get("listenExternal") != null ? true : false;
			final boolean bListenInternal = parameters.get("enabled") != null ? true : false;

			final FusionReactorInstance fri = instMgr.getInstance(friName);

			if (fri != null) {
				try {
					try {
						// "80x" fails to parse and gives the not-valid message; "70000" parses and
						// gives the out-of-range message.
						int intPort = Integer.parseInt(port);
						if (intPort < 1 || intPort > 65535) {
							throw new InstanceManagerException("The port number entered is out of range. Please enter a number between 1 and 65535.");
						}
					} catch (NumberFormatException nfe) {
						throw new InstanceManagerException("The port number is not valid. Please enter a number between 1 and 65535.");
					}
					// The port test compares text with the ports of all other instances; the
					// instance being edited is excluded by name.
					if (!validatePort(port, friName)) {
						throw new InstanceManagerException("The port " + port + " is already in use by another FusionReactor instance. " +
								"Please specify a different port which is not already in use.");
					}
					if (!bListenExternal && !bListenInternal) {
						throw new InstanceManagerException("At least one of \"Enable Webserver\" or \"Listen on external web server\" must be selected.");
					}

					// The instance object, its fram.conf and the manager's stored properties are
					// all updated, and the manager saves last.
					fri.setIpAddress(ip);
					fri.setWebServerPort(port);
					constructInstanceURL(fri);

					final File framFile = new File(fri.getFusionReactorHome(), fri.getInstanceFolder() + "/" +
							fri.getReactorInstanceName() + "/conf/fram.conf");
					final IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, false);
					framConf.startBatch();
					framConf.put("webserver.port", port);
					framConf.put("webserver.address", ip);
					framConf.put("webserver.active", enabled);
					framConf.put("webserver.all", listenAll);
					framConf.put("j2ee.active", listenExternal);
					framConf.endBatch();

					instMgr.storeProperties(fri);

					instMgr.save();

					mode = "editinstancepopup";

					showEditInstancePopup = true;
					// Marks the current InstanceEdit as done so its EditInstanceStage shows the
					// result instead of the form.
					InstanceEdit ie = (InstanceEdit) instanceActionList.get(instanceActionIndex);
					ie.setActionPerformed(true);
				} catch (Exception ex) {
					InstanceEdit ie = (InstanceEdit) instanceActionList.get(instanceActionIndex);
					ie.setActionPerformed(false);
					errorOccured = true;
					errorMessage = ex.getMessage();
					putPreviousParams(parameters);
					showEditInstancePopup = true;
					if (errorMessage != null) {
						int i = errorMessage.indexOf(":");
						errorMessage = errorMessage.substring(i + 1).trim();
					}
					FusionReactor.log("Could not edit FusionReactor instance.");
					FusionReactor.debug(getStackTrace(ex));
				}
			} else {
				concurrencyError = true;
				operationUnavailable = new OperationUnavailable("Modifying", friName);
			}
			// Rendering continues with the main page, where showEditInstancePopup or
			// concurrencyError chooses the popup.
			mode = "view";

		} else if (mode.equals("FADCPopupJqueryTargetTest")) {
			String type = ((String) parameters.get("type")).equals("fadc") ? "FusionAnalytics DataCollector" : "FusionReactor REST (FRAM) Interface";
			write(new TargetUtils(instanceEditFADC.getDescriptor()).jQueryTargetTest(type, parameters));
			return;
		} else if (mode.equals("FADCPopupTargetTest")) {
			String type = ((String) parameters.get("type")).equals("fadc") ? "FusionAnalytics DataCollector" : "FusionReactor REST (FRAM) Interface";
			write(new TargetUtils(instanceEditFADC.getDescriptor()).testWindow(type, parameters));
			return;
		} else if (mode.equals("setloggersnew")) {
			final String friName = (String) parameters.get("friName");
			final String useLoggersNew = (String) parameters.get("useLoggersNew");
			final File confFolder = new File(FusionReactor.configuration.getStringValue("install_location") + "/instance/" + friName + "/conf");
			final File file = new File(confFolder, "fram.conf");
			if (file.exists()) {
				IFRAMDescriptor descriptor = new FRAMDescriptor_Old(file);
				descriptor.setBypassLock(true);
				try {
					descriptor.setUseNewLoggers(useLoggersNew.equals("true"));
				} catch (DescriptorLockedException e) {
				}
			}
			return;
		} else if (mode.equals("editfadchandler")) {
			showEditFADCPopup = true;
			boolean modified = fconfigure.equals("true");
			instanceEditFADC.setActionPerformed(modified);
			instanceEditFADC.reloadDescriptor();
			final String friName = (String) parameters.get("friName");
			if (!modified) {
				putPreviousParams(parameters);
				errorOccured = true;
				errorMessage = "Could not edit FusionReactor instance " + friName + "\\nOne or more values may be incorrect.";
			}
		} else if (mode.equals("editfadc")) {
			final String friName = (String) parameters.get("friName");
			final FusionReactorInstance fri = instMgr.getInstance(friName);
			if (fri != null) {
				instanceEditFADC = new InstanceEditFAC(fri);
				showEditFADCPopup = true;
			} else {
				concurrencyError = true;
				operationUnavailable = new OperationUnavailable("Modifying", friName);
			}
		} else if (mode.equals("addinstance")) {
			resetInstanceActionVars();
			instanceActionList = new AddInstanceActionList();
			instanceActionList.add(new InstanceAdd((String) parameters.get("uName")));
			showAddInstancePopup = true;
		} else if (mode.equals("showaddinstancepopup")) {
			showAddInstancePopup = true;
			instanceEditFADC = null;
		} else if (mode.equals("showupdatepopup")) {
			showUpdatePopup = true;
			instanceEditFADC = null;
		} else if (mode.equals("editinstance")) {
			final String friName = (String) parameters.get("friName");
			final FusionReactorInstance fri = instMgr.getInstance(friName);
			if (fri != null) {
				resetInstanceActionVars();
				instanceActionList = new EditInstanceActionList();
				instanceActionList.add(new InstanceEdit(fri));
				showEditInstancePopup = true;
			} else {
				concurrencyError = true;
				operationUnavailable = new OperationUnavailable("Modifying", friName);
			}
		} else if (mode.equals("editmultiplehandler")) {
			String[] instanceList = ((String) parameters.get("num")).equals("0") ? null : ((String) parameters.get("instances")).split("}");
			String showError = (String) parameters.get("showError");

			resetInstanceActionVars();
			instanceActionList = new EditInstanceActionList();

			Collections.sort(servers);

			if (instanceList != null) {
				for (int i = 0; i < instanceList.length; i++) {
					String[] instance = instanceList[i].split(",");
					String uName = instance[0];
					String iName = instance[1];
					int serverIndex = Integer.parseInt(instance[2]);

					ServerInfo s = (ServerInfo) servers.get(serverIndex);
					FusionReactorInstance fri = getFusionReactorInstance(s, iName);
					if (fri != null) {
						instanceActionList.add(new InstanceEdit(fri));
					}
				}
			}

			if (instanceActionList.size() > 0) {
				showEditInstancePopup = true;
			} else if (showError.equalsIgnoreCase("true")) {
				FInstance.errorOccured = true;
				errorMessage = "No valid instances selected to edit.";
			}
		} else if (mode.equals("addmultiplehandler")) {
			String[] instanceList = ((String) parameters.get("num")).equals("0") ? null : ((String) parameters.get("instances")).split("}");
			String showError = (String) parameters.get("showError");

			resetInstanceActionVars();
			resetInitialScanVars();
			instanceActionList = new AddInstanceActionList();

			Collections.sort(servers);

			if (instanceList != null) {
				for (int i = 0; i < instanceList.length; i++) {
					String[] instance = instanceList[i].split(",");
					String uName = instance[0];
					String iName = instance[1];
					int serverIndex = Integer.parseInt(instance[2]);

					ServerInfo s = (ServerInfo) servers.get(serverIndex);
					FusionReactorInstance fri = getFusionReactorInstance(s, iName);
					if (fri == null) {
						instanceActionList.add(new InstanceAdd(uName, getDefaultInstanceName(s.getShortName(), iName), iName));
					}
				}
			}

			if (instanceActionList.size() > 0) {
				showAddInstancePopup = true;
			} else if (showError.equalsIgnoreCase("true")) {
				FInstance.errorOccured = true;
				errorMessage = "No valid instances selected to add.";
			}
		}


		// Stand-alone Add Server form that posts to the addserverhandler mode.
		if (mode.equals("addserver")) {
			final PageLayoutEngine layout = new PageLayoutEngine();
			layout.setHeaderText("Instances &nbsp;|&nbsp; Add Server");

			layout.setForm("addserver", Layout.frLink("finstance", "?mode=addserverhandler"));
			layout.noFormValidation();
			layout.setBackUrl(Layout.frLink("finstance"));

			write(layout.startLayout() +
					"<div class='formSection'>Add Server</div>" +
					Layout.formBlockStart() +
					"<br><div align='center'>" +
					"<table width='90%' cellspacing='0' cellpadding='0' border='0'>" +
					"<tr>" +
					"<td width='15' valign='top'><img src='" + Layout.frServe("valid.gif") + "' name='servertype'></td>" +
					"<td width='20%' nowrap valign='top'>Server Type:&nbsp;</td>" +
					"<td width='30%' valign='top'>" +
					"<select name='servertype'>" + getServerTypes() + "</select><br>" +
					"<td width='50%' valign='top'>What sort of server do you want to add?<br><br></td>" +
					"</tr>" +
					"<tr>" +
					"<td width='15' valign='top'><img src='" + Layout.frServe("valid.gif") + "' name='serverpath'></td>" +
					"<td width='20%' nowrap valign='top'>Server Path:&nbsp;</td>" +
					"<td width='30%' valign='top'>" +
					"<input type='text' size='38' name='serverpath'><br>" +
					"<td width='50%' valign='top'>The path to the root directory of the server.<br><br></td>" +
					"</tr>" +
					"</table></div>" +
					Layout.formBlockEnd() +
					"<br>" +
					Layout.formBlockStart() +
					"<div align='center'><br><input type='submit' value='Add Server'><br><br></div>" +
					Layout.formBlockEnd());
			write(layout.endLayout());
		} else if (mode.equals("modify")) {
			FusionReactor.log("modify");
		}

		else {
			String body;
			final PageLayoutEngine layout = new PageLayoutEngine();
			layout.includeAjax();
			layout.setHeaderText("Instances &nbsp;|&nbsp; Instance Manager");
			layout.setHomePageUrl(this, Layout.frLink("finstance"));
			layout.setForm("server", Layout.frLink("finstance", "?mode=scanOrAdd"));

			layout.setActiveContent();

			// Script definitions, the addFramTarget script bound to this server's REST user, and
			// the FRAM URL builder go into the page before any popup, because popup content calls
			// these functions.
			body = getScriptDefinitions();
			String frPath = FusionReactor.configuration.getStringValue("j2ee.path", "/fusionreactor/");

			body += addFramJs(Layout.frLink("fconfigureremotely"),
					FusionReactor.configuration.getStringValue("rest.username", "restuser"),
					FusionReactor.configuration.getEncodedValue("rest.password"));

			body += constructFRAMURlJs(frPath);

			body += getLoadingDiv();

			// Default popup size. Each branch below sets the size of its own popup so that, when
			// building content throws, the error popup in the catch block has the same size.
			int width = POPUP_WIDTH;
			int height = SMALL_POPUP_HEIGHT;
			int heightPercentage = SMALL_POPUP_CONTENT_HEIGHT_PERCENT;
			try {
				// Only one popup is rendered per page: the first set flag in this order wins and
				// is cleared.
				if (concurrencyError) {
					concurrencyError = false;
					width = POPUP_WIDTH;
					height = SMALL_POPUP_HEIGHT;
					heightPercentage = SMALL_POPUP_CONTENT_HEIGHT_PERCENT;

					body += new AjaxPopup(POPUP_WIDTH, SMALL_POPUP_HEIGHT, popupCmdPrefix, "Operation Unavailable")
							.getPopup(
									getOperationUnavailableContent(),
									AjaxPopup.getButtons(new String[]{"finish"}, new String[]{"Finish"}, new String[]{cmdPrefix + "?mode=view\""}));
				} else if (showUpdatePopup) {
					// Update popups use the wide, large size because their stages embed the
					// progress bar.
					showUpdatePopup = false;
					width = POPUP_WIDTH_WIDE;
					height = LARGE_POPUP_HEIGHT;
					heightPercentage = LARGE_POPUP_CONTENT_HEIGHT_PERCENT;

					body += new AjaxPopup(POPUP_WIDTH_WIDE, LARGE_POPUP_HEIGHT, popupCmdPrefix, "Update Instances")
							.getPopup(
									getUpdateContent(), getPopupButtons());
				} else if (showDeleteInstancePopup) {
					showDeleteInstancePopup = false;
					width = POPUP_WIDTH;
					height = SMALL_POPUP_HEIGHT;
					heightPercentage = SMALL_POPUP_CONTENT_HEIGHT_PERCENT;

					body += new AjaxPopup(POPUP_WIDTH, SMALL_POPUP_HEIGHT, popupCmdPrefix, "Remove FusionReactor Instances")
							.getPopup(
									getDeleteInstanceContent(),
									getPopupButtons());
				} else if (showAddInstancePopup) {
					showAddInstancePopup = false;
					width = POPUP_WIDTH_WIDE;
					height = LARGE_POPUP_HEIGHT;
					heightPercentage = LARGE_POPUP_CONTENT_HEIGHT_PERCENT;
					// After a successful install, two scripts run on page load: one registers this
					// server as the new instance's FRAM target, the other turns on the new logger
					// engine for it.
					final InstanceAdd ia = (InstanceAdd) instanceActionList.get(instanceActionIndex);
					if (ia.isActionPerformed()) {
						body += addFramTargetScript(ia.getFri().getReactorInstanceName()) +
								setLoggersNewScript(ia.getFri().getReactorInstanceName(), true);
					}
					body += new AjaxPopup(POPUP_WIDTH_WIDE, LARGE_POPUP_HEIGHT, popupCmdPrefix, "Add FusionReactor Instance").getPopup(
							getAddInstanceContent(), getPopupButtons());
				} else if (showEditInstancePopup) {
					showEditInstancePopup = false;
					width = POPUP_WIDTH;
					height = MEDIUM_POPUP_HEIGHT;
					heightPercentage = MEDIUM_POPUP_CONTENT_HEIGHT_PERCENT;

					body += new AjaxPopup(POPUP_WIDTH, MEDIUM_POPUP_HEIGHT, popupCmdPrefix, "Edit Instance")
							.getPopup(
									getEditInstanceContent(),
									getPopupButtons());
				} else if (showInitialScanPopup) {
					showInitialScanPopup = false;
					width = POPUP_WIDTH_WIDE;
					height = LARGE_POPUP_HEIGHT;
					heightPercentage = LARGE_POPUP_CONTENT_HEIGHT_PERCENT;

					body += new AjaxPopup(POPUP_WIDTH_WIDE, LARGE_POPUP_HEIGHT, popupCmdPrefix, "Server Scan")
							.getPopup(
									getInitialScanContent(), getPopupButtons());
				} else if (showInitialUpdatePopup) {
					showInitialUpdatePopup = false;
					width = POPUP_WIDTH_WIDE;
					height = LARGE_POPUP_HEIGHT;
					heightPercentage = LARGE_POPUP_CONTENT_HEIGHT_PERCENT;

					body += new AjaxPopup(POPUP_WIDTH_WIDE, LARGE_POPUP_HEIGHT, popupCmdPrefix, "Update Instances")
							.getPopup(
									getInitialUpdateContent(), getPopupButtons());
				} else if (showEditFADCPopup) {

					showEditFADCPopup = false;
					width = POPUP_WIDTH_WIDE;
					height = LARGE_POPUP_HEIGHT;
					heightPercentage = LARGE_POPUP_CONTENT_HEIGHT_PERCENT;

					// The saved FRAM target is split into a URL without credentials, a user name
					// and a password and handed to the checkSavedFramTarget script; without a
					// descriptor or a target all three stay empty.
					final String content = getEditFADCContent();

					final IFRAMDescriptor descriptor = instanceEditFADC.getDescriptor();
					URL framTarget = null;
					String framUrl = "";
					String username = "";
					String password = "";

					if (descriptor != null) {
						framTarget = descriptor.getFRAMTarget();
					}
					if (framTarget != null) {
						framUrl = URLUtils.getURLWithoutAuthority(descriptor.getFRAMTarget()).toString();
						username = URLUtils.getUsername(descriptor.getFRAMTarget());
						password = URLUtils.getPassword(descriptor.getFRAMTarget());
					}

					body += checkStaticFRAMUrlJs(framUrl, username, password);

					// No popup is added once the connector wizard has finished.
					if (content != null) {
						body += new AjaxPopup(POPUP_WIDTH_WIDE, LARGE_POPUP_HEIGHT, popupCmdPrefix, "FusionAnalytics Connector Manager")
								.getPopup(content, getPopupButtons());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				body += new AjaxPopup(width, height, popupCmdPrefix, "Error Occurred")
						.getPopup(
								AjaxPopup.getFinishContent(heightPercentage, "<p><b>An error has occured, and the wizard is unable to progress to the next stage.</b></p><br>" +
										"<p>The following error message was generated: <br>" +
										e.getClass().getName() + ": " + e.getMessage() + "</p><br><br>" +
										"<p>Press Finish to return to the Instance Manager</p>") +
										AjaxPopup.onEnterScript("finish"),
								AjaxPopup.getFinishButton(popupCmdPrefix) +
										AjaxPopup.onEnterScript("finish"));
			}

			layout.setBodyContent(body);

			write(layout.startLayout());
			write(getAddServerSection());

			// Warnings for instances older than version 4 and for corrupt instances; when both
			// apply they share one box.
			if (instMgr.hasPre4Instance() && instMgr.hasCorruptInstance()) {
				write(getWarningDiv(getPre4InstanceWarningText() + "<br><br>" + getCorruptInstanceWarningText(instMgr.getCorruptInstances())));
			} else if (instMgr.hasPre4Instance()) {
				write(getPre4InstanceWarningDiv());
			} else if (instMgr.hasCorruptInstance()) {
				write(getCorruptInstanceWarningDiv(instMgr.getCorruptInstances()));
			}

			write(getInstanceTable());

			// A handler error is shown once as an alert and then cleared, so reloading the page
			// does not show it again.
			if (errorOccured) {
				errorMessage = errorMessage == null ? "Error" : errorMessage;
				write(layout.endLayout(errorMessage, "jalert"));
				FInstance.errorOccured = false;
				errorMessage = null;
			} else {
				write(layout.endLayout());
			}
		}
	}

	/**
	 * Reads the list of target servers from servers.xml under the installation folder. A missing
	 * file leaves the list empty; saveServers creates it.
	 */
	private void initServers() {
		// A missing file returns at once and keeps the current list, which starts empty.
		serversFile = new File(frHome, SERVERS);
		if (!serversFile.exists()) {
			return;
		}
		try {
			XMLDecoder decoder = new XMLDecoder(new FileInputStream(serversFile));
			try {
				// Only a List is accepted; any other decoded object leaves servers unchanged. The
				// decoder is closed even when reading throws.
				Object list = decoder.readObject();
				if (list instanceof List) {
					servers = (List) list;
				}
			} finally {
				decoder.close();
			}
			FusionReactor.debug("Instance Manager: loaded " + servers.size() + " target servers from " + serversFile);
		} catch (Exception e) {
			FusionReactor.log("Instance Manager: could not read the list of target servers from " + serversFile);
			FusionReactor.debug(getStackTrace(e));
		}
	}

	/**
	 * Writes the list of target servers to servers.xml.
	 */
	private void saveServers() {
		// Set here when initServers has not run on this object.
		if (serversFile == null) {
			serversFile = new File(frHome, SERVERS);
		}
		try {
			// Creates the conf folder on the first save.
			serversFile.getParentFile().mkdirs();
			XMLEncoder encoder = new XMLEncoder(new FileOutputStream(serversFile));
			// The whole list is written, replacing the previous file content.
			encoder.writeObject(servers);
			encoder.close();
			FusionReactor.debug("Instance Manager: saved " + servers.size() + " target servers to " + serversFile);
		} catch (Exception e) {
			FusionReactor.log("Instance Manager: could not save the list of target servers to " + serversFile);
			FusionReactor.debug(getStackTrace(e));
		}
	}

	/**
	 * Removes the server with the given unique name from the list and saves the list.
	 */
	private void removeServer(String uniqueName) {
		// Stops at the first server with an equal unique name and saves only then.
		for (Iterator it = servers.iterator(); it.hasNext();) {
			ServerInfo sInfo = (ServerInfo) it.next();
			if (sInfo.getUniqueName().equals(uniqueName)) {
				it.remove();
				FusionReactor.log("Instance Manager: Removed target server " + sInfo + ".");
				saveServers();
				return;
			}
		}
	}

	/**
	 * Searches the local file system below rootDir for every known server type, then saves the
	 * list. The numbers are the ServerInfo ids.
	 */
	private void scanServers(String rootDir, String searchDepth) {
		// One file search per known server type over the same root and depth, each adding matching
		// directories to servers; the list is saved once after all searches. Each pattern spells
		// its letters as bracket pairs so both cases match. A pattern without a trailing .* must
		// match up to the end of the name, so the patterns that end in 8, 9 and 10 need those
		// digits last.
		findServer(".*[tT][oO][mM][cC][aA][tT].*", ServerInfo.ID_TOMCAT, rootDir, searchDepth);
		findServer(".*[jJ][bB][oO][sS][sS].*", ServerInfo.ID_JBOSS, rootDir, searchDepth);
		findServer(".*[cC][fF][uU][sS][iI][oO][nN][mM][xX]", ServerInfo.ID_CFMX6, rootDir, searchDepth);
		findServer(".*[cC][fF][uU][sS][iI][oO][nN][mM][xX]7.*", ServerInfo.ID_CFMX7, rootDir, searchDepth);
		findServer(".*[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN].*8", ServerInfo.ID_CFMX8, rootDir, searchDepth);
		findServer(".*[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN].*9", ServerInfo.ID_CFMX9, rootDir, searchDepth);
		findServer(".*[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN].*10", ServerInfo.ID_CFMX10, rootDir, searchDepth);
		findServer(".*[jJ][rR][uU][nN]4.*", ServerInfo.ID_JRUN4, rootDir, searchDepth);
		findServer(".*[lL][cC][dD][sS].*", ServerInfo.ID_LCDS, rootDir, searchDepth);
		findServer(".*[jJ][eE][tT][tT][yY].*|.*[oO][pP][eE][nN][bB][dD].*", ServerInfo.ID_OPENBD, rootDir, searchDepth);
		findServer(".*[jJ][eE][tT][tT][yY].*", ServerInfo.ID_JETTY, rootDir, searchDepth);
		findServer(".*[rR][aA][iI][lL][oO].*", ServerInfo.ID_RAILO, rootDir, searchDepth);
		findServer(".*[sS][eE][rR][vV][lL][eE][tT].*[eE][xX][eE][cC].*", ServerInfo.ID_SERVLETEXEC, rootDir, searchDepth);
		saveServers();
	}

	/**
	 * The server types offered by the Add Server form, as option tags whose values are the
	 * ServerInfo ids.
	 */
	private String getServerTypes() {
		// Option values are positions in ServerInfo.SUPPORTED_SERVERS; the scanOrAdd handler
		// passes the chosen value straight to the ServerInfo constructor as the server type.
		StringBuffer buf = new StringBuffer();
		for (int n = 0; n < ServerInfo.SUPPORTED_SERVERS.length; n++) {
			buf.append("<option value='").append(n).append("'>").append(escapeHtml(ServerInfo.SUPPORTED_SERVERS[n])).append("</option>");
		}
		return buf.toString();
	}

	/**
	 * Null-tolerant trim: null stays null.
	 */
	private String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * The target server with the given unique name, or null.
	 */
	private ServerInfo getServerInfo(String uniqueName) {
		// Linear search; the first entry with an equal unique name wins, and null comes back when
		// none matches.
		for (Iterator it = servers.iterator(); it.hasNext();) {
			ServerInfo sInfo = (ServerInfo) it.next();
			if (sInfo.getUniqueName().equals(uniqueName)) {
				return sInfo;
			}
		}
		return null;
	}

	/**
	 * Does the server instance iName of this server have a FusionReactor instance?
	 */
	private boolean instanceDefined(ServerInfo sInfo, String iName) {
		return getFusionReactorInstance(sInfo, iName) != null;
	}

	/**
	 * Does any server instance of this server have a FusionReactor instance?
	 */
	private boolean instanceDefined(ServerInfo sInfo) {
		// A server whose getInstances returns null counts as having no instances.
		InstanceInfo[] iInfo = sInfo.getInstances();
		if (iInfo != null) {
			for (int i = 0; i < iInfo.length; i++) {
				if (instanceDefined(sInfo, iInfo[i].getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does this server have a server instance without a FusionReactor instance?
	 */
	private boolean hasServerFreeInstance(ServerInfo sInfo) {
		// Used by the post-scan list to leave out servers where every server instance already has
		// a FusionReactorInstance.
		InstanceInfo[] iInfo = sInfo.getInstances();
		if (iInfo != null) {
			for (int i = 0; i < iInfo.length; i++) {
				if (!instanceDefined(sInfo, iInfo[i].getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Is any FusionReactor instance older than this one (and so can be updated)?
	 */
	private boolean isThereInstancesToUpdate() {
		// Same rule as the per-row update links: not corrupt and InstanceManager.isNewer(instance
		// version, this version).
		String thisVersion = FusionReactor.configuration.getStringValue("fr.version", "-");
		for (Iterator it = instMgr.getInstances().iterator(); it.hasNext();) {
			FusionReactorInstance fri = (FusionReactorInstance) it.next();
			if (!fri.isCorrupt() && InstanceManager.isNewer(fri.getFusionReactorVersion(), thisVersion)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The number of server instance rows getInstanceTable shows (one checkbox each).
	 */
	private int getNumInstances() {
		// Must count exactly the rows that getInstanceTable gives a checkbox, because the page
		// scripts loop over element ids instance0 up to instance(num-1). Both skip servers that
		// hold an enterprise monitor instance and both use showServer and showInstance.
		int num = 0;
		for (int n = 0; n < servers.size(); n++) {
			ServerInfo sInfo = (ServerInfo) servers.get(n);
			if (!hasAdministrationManager(sInfo) && showServer(sInfo)) {
				InstanceInfo[] iInfo = sInfo.getInstances();
				if (iInfo != null) {
					for (int p = 0; p < iInfo.length; p++) {
						if (showInstance(sInfo, iInfo[p])) {
							num++;
						}
					}
				}
			}
		}
		return num;
	}

	/**
	 * Is the FusionReactor instance configured as a remote server of the enterprise dashboard?
	 */
	private boolean inEnterpriseDashboard(String friName) {
		// Remoting entries are numbered 0 to remoting.server.count - 1; each entry's .name is
		// compared exactly with the instance name.
		int count = FusionReactor.configuration.getIntValue("remoting.server.count", 0);
		for (int n = 0; n < count; n++) {
			if (friName.equals(FusionReactor.configuration.getStringValue("remoting.server." + n + ".name", ""))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is the port free for the instance friName, i.e. not used by any other FusionReactor instance?
	 */
	private boolean validatePort(String port, String friName) {
		// Compares strings: the given port, trimmed, with each other instance's stored port; the
		// instance being edited is excluded by name. As a text test, "08088" and "8088" count as
		// different ports.
		for (Iterator it = instMgr.getInstances().iterator(); it.hasNext();) {
			FusionReactorInstance fri = (FusionReactorInstance) it.next();
			if (!fri.getReactorInstanceName().equals(friName) && port.trim().equals(fri.getWebServerPort())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The URL of the web interface of a FusionReactor instance.
	 */
	private String constructInstanceURL(FusionReactorInstance fri) {
		// Joined without checks: the http scheme, the web server address, a colon, the port and
		// the context path.
		return "http://" + fri.getWebServerAddress() + ":" + fri.getWebServerPort() + context;
	}

	/**
	 * Adds the install properties of the server instance to the reactor.conf of a new
	 * FusionReactor instance.
	 */
	private void updateReactorConf(ServerInfo srvInfo, FusionReactorInstance fri) {
		// Reads the new instance's reactor.conf, adds the install keys naming its server, unique
		// server name and server instance, and writes the file back. Properties.store rewrites the
		// whole file with its own header line, so comments in the old file are not kept.
		File reactorFile = new File(fri.getFusionReactorHome(), fri.getInstanceFolder() + "/" + fri.getReactorInstanceName() + "/conf/reactor.conf");
		InstanceInfo iInfo = srvInfo.getInstance(fri.getInstanceName());
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(reactorFile);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			props.setProperty("install.serverName", srvInfo.getName());
			props.setProperty("install.serverUniqueName", srvInfo.getUniqueName());
			props.setProperty("install.instanceName", fri.getInstanceName());
			// Only values present on the server instance are written; a null value leaves that key
			// as it was.
			if (iInfo != null) {
				if (iInfo.getServiceName() != null) props.setProperty("install.serviceName", iInfo.getServiceName());
				if (iInfo.getStartCommand() != null) props.setProperty("install.startCommand", iInfo.getStartCommand());
				if (iInfo.getStopCommand() != null) props.setProperty("install.stopCommand", iInfo.getStopCommand());
				if (iInfo.getDefaultWebDescriptor() != null) props.setProperty("install.defaultWebDescriptor", iInfo.getDefaultWebDescriptor());
				if (iInfo.getNativeLibFolder() != null) props.setProperty("install.nativeLibFolder", iInfo.getNativeLibFolder());
				if (iInfo.getSharedLibFolder() != null) props.setProperty("install.sharedLibFolder", iInfo.getSharedLibFolder());
			}
			FileOutputStream out = new FileOutputStream(reactorFile);
			try {
				props.store(out, "updated by FusionReactor Instance Manager");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			FusionReactor.log("Could not add the instance properties to " + reactorFile);
			FusionReactor.debug(getStackTrace(e));
		}
	}

	/**
	 * Returns the printed stack trace as text for debug logging.
	 */
	private String getStackTrace(Exception ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	/**
	 * Content of the current stage of the queued instance actions. An action whose stage returns
	 * null is finished and the next one is started; after the last one the Finish content is
	 * shown (and getPopupButtons gives the Finish button).
	 */
	private String getInstanceActionContent(String subtitle, int height) {
		// Loops past finished actions: when the current stage returns null the index moves on and
		// the next action runs in the same call with the same request parameters. With three
		// queued actions and the first returning content, the subtitle reads "Update Instance (1
		// of 3)"; a single action gets no counter. After the last action the Finish content is
		// returned.
		while (instanceActionList != null && instanceActionIndex < instanceActionList.size()) {
			InstanceAction action = (InstanceAction) instanceActionList.get(instanceActionIndex);
			String content = action.processStage(parameters);
			if (content != null) {
				String progress = instanceActionList.size() > 1 ? " (" + (instanceActionIndex + 1) + " of " + instanceActionList.size() + ")" : "";
				return AjaxPopup.getSubtitleDiv(subtitle + progress) + content;
			}
			instanceActionIndex++;
		}
		return AjaxPopup.getFinishContent(height) + AjaxPopup.onEnterScript("finish");
	}

	/**
	 * These four wrappers differ only in subtitle and in the content height percentage, which
	 * matches the popup height doCommand uses for that wizard.
	 */
	private String getUpdateContent() {
		return getInstanceActionContent("Update Instance", LARGE_POPUP_CONTENT_HEIGHT_PERCENT);
	}

	private String getAddInstanceContent() {
		return getInstanceActionContent("Add Instance", LARGE_POPUP_CONTENT_HEIGHT_PERCENT);
	}

	private String getDeleteInstanceContent() {
		return getInstanceActionContent("Remove Instance", SMALL_POPUP_CONTENT_HEIGHT_PERCENT);
	}

	private String getEditInstanceContent() {
		return getInstanceActionContent("Edit Instance", MEDIUM_POPUP_CONTENT_HEIGHT_PERCENT);
	}

	/**
	 * Spinner shown by the ajaxStart handler while a request marked by createShowSpinner runs.
	 */
	private String getLoadingDiv() {
		return "<div class='loading' id='loadingDiv' align='center'>" +
			"<img src='" + Layout.frServe("ajax-loader.gif") + "'/>" +
			"</div>";
	}

	/**
	 * Encodes text for use inside an HTML attribute value.
	 */
	private static String escapeHtml(String s) {
		// String.valueOf turns null into the text null. Both quote characters are escaped because
		// callers build single-quoted attributes.
		String v = String.valueOf(s);
		StringBuffer out = new StringBuffer(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Encodes text for use inside a quoted javascript string within a
	 * javascript: link.
	 */
	private static String escapeJs(String s) {
		String v = String.valueOf(s);
		StringBuffer out = new StringBuffer(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '.' || c == '-' || c == '_' || c == ' ') {
				out.append(c);
			} else {
				String hex = Integer.toHexString(c);
				out.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		return out.toString();
	}

	/**
	 * Remove the remote server that has the given friName
	 * 
	 * @throws IOException
	 * @throws ConfigurationInvalidException
	 * @throws FileNotFoundException
	 */
	public static void removeRemoteServer(String friName) throws FileNotFoundException, ConfigurationInvalidException, IOException {
		// Works on a clone of the running configuration and hands it to
		// FConfigure.startNewConfiguration at the end; that happens even when no entry matched,
		// with the clone unchanged.
		Configuration newConfiguration = (Configuration) FusionReactor.configuration.clone();
		Properties props = newConfiguration.getAsProperties();
		String id = null;
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!key.startsWith("remoting.server.")) {
				continue;
			}
			String value = props.getProperty(key);
			// Matches only a remoting.server.<id>.name entry whose value equals friName.
			if (key.endsWith(".name") && friName.equals(value)) {
				// The id is the text between the prefix and the next dot: remoting.server.3.name
				// gives 3.
				int p1 = "remoting.server.".length();
				int p2 = key.indexOf('.', p1);
				id = key.substring(p1, p2);
				break;
			}
		}
		if (id != null) {
			// Ok, delete these properties
			props.remove("remoting.server." + id + ".id");
			props.remove("remoting.server." + id + ".name");
			props.remove("remoting.server." + id + ".password");
			props.remove("remoting.server." + id + ".url");
			props.remove("remoting.server." + id + ".online");
			// The count drops by one. If the removed id was not the last one, the remaining
			// entries are renumbered from 0 so the list has no gap: with ids 0, 1, 2 and removal
			// of 1, count becomes 2 and ids 0 and 2 move to 0 and 1. Removing id 2 needs no
			// renumbering.
			int rsc = Integer.parseInt(props.getProperty("remoting.server.count"));
			rsc = rsc - 1;
			props.setProperty("remoting.server.count", String.valueOf(rsc));
			if (Integer.parseInt(id) != rsc) {
				// We've removed a 'hole' in the remoting list so fill the hole
				Set idSet = new TreeSet();
				for (Enumeration e1 = props.keys(); e1.hasMoreElements();) {
					String key = (String) e1.nextElement();
					if (key.startsWith("remoting.server.") && !key.endsWith(".count")) {
						int p1 = "remoting.server.".length();
						int p2 = key.indexOf('.', p1);
						id = key.substring(p1, p2);
						idSet.add(Integer.valueOf(id));
					}
				}
				int newId = 0;
				for (Iterator it = idSet.iterator(); it.hasNext();) {
					String curId = String.valueOf(it.next());
					String keyId = "remoting.server." + curId + ".id";
					String keyName = "remoting.server." + curId + ".name";
					String keyPwd = "remoting.server." + curId + ".password";
					String keyUrl = "remoting.server." + curId + ".url";
					String keyOnline = "remoting.server." + curId + ".online";
					String valId = props.getProperty(keyId);
					String valName = props.getProperty(keyName);
					String valPwd = props.getProperty(keyPwd);
					String valUrl = props.getProperty(keyUrl);
					String valOnline = props.getProperty(keyOnline);
					// All five keys are removed before being written under the new id, so moving
					// an id onto itself, as 0 to 0, loses nothing.
					props.remove(keyId);
					props.remove(keyName);
					props.remove(keyPwd);
					props.remove(keyUrl);
					props.remove(keyOnline);
					props.setProperty("remoting.server." + newId + ".id", valId);
					props.setProperty("remoting.server." + newId + ".name", valName);
					props.setProperty("remoting.server." + newId + ".password", valPwd);
					props.setProperty("remoting.server." + newId + ".url", valUrl);
					props.setProperty("remoting.server." + newId + ".online", valOnline);
					newId++;
				}

			}
		}

		// The changed clone becomes the new configuration with a descriptive origin text.
		FConfigure.startNewConfiguration(newConfiguration, null, FusionReactor.configuration, "FusionReactor (InstanceManager: " + new Date().toString() + ")");
	}

	/**
	 * Returns an id one higher than the highest remote server id in the
	 * given configuration.
	 */
	private int getNextServerId(Configuration conf) {
		// Returns one more than the highest .id value among entries 0 to count - 1: ids 0, 3 and 1
		// give 4; with no entries it returns 0.
		int newId = 0;
		int rsc = conf.getIntValue("remoting.server.count", 0);
		for (int n = 0; n < rsc; n++) {
			int cId = conf.getIntValue("remoting.server." + n + ".id");
			if (cId >= newId) {
				newId = cId + 1;
			}
		}
		return newId;
	}

	/**
	 * Appends the instance as remoting entry number count with a fresh id, the administrator
	 * password, online set to true and the URL that constructInstanceURL would give, then raises
	 * count by one and applies the changed clone. getLinkInstanceHTML offers this only for
	 * instances that inEnterpriseDashboard does not find.
	 */
	private void addRemoteServer(String friName) throws FileNotFoundException, ConfigurationInvalidException, IOException {
		FusionReactorInstance fri = instMgr.getInstance(friName);
		// Put the configuration of the FusionReactor instance into the
		// super server configuration file
		Configuration newConfiguration = (Configuration) FusionReactor.configuration.clone();
		// The new entry takes the next free index, so existing indices 0 to count - 1 stay
		// untouched.
		int rsc = newConfiguration.getIntValue("remoting.server.count", 0);
		String key = "remoting.server." + rsc + ".id";
		newConfiguration.setValue(key, String.valueOf(getNextServerId(newConfiguration)));
		key = "remoting.server." + rsc + ".name";
		newConfiguration.setValue(key, friName);
		key = "remoting.server." + rsc + ".password";
		// assume that the user 'administrator' is defined as part of the
		// getPassword call
		newConfiguration.setValue(key, fri.getPassword("administrator"));
		key = "remoting.server." + rsc + ".online";
		newConfiguration.setValue(key, "true");
		key = "remoting.server." + rsc + ".url";
		String url = "http://" + fri.getWebServerAddress() + ":" + fri.getWebServerPort() + context;

		newConfiguration.setValue(key, url);
		key = "remoting.server.count";
		rsc++;
		newConfiguration.setValue(key, String.valueOf(rsc));
		FConfigure.startNewConfiguration(newConfiguration, null, FusionReactor.configuration, "FusionReactor (InstanceManager: " + new Date().toString() + ")");
	}

	/**
	 * Makes sure that the 'id' for each remote server is actually linked to the
	 * prefix for it's id
	 * @param config
	 */
	public void fixRemotingProperties(Configuration config) {
		// Each remoting.server.<n>.id key gets the value n; 16 is the length of the
		// remoting.server. prefix. For example remoting.server.2.id=5 becomes
		// remoting.server.2.id=2 and is logged; matching keys are left alone.
		for (Iterator it = config.getKeyIterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith("remoting.server.") && key.endsWith(".id")) {
				String value = config.getStringValue(key);
				String id = key.substring(16, key.lastIndexOf("."));
				if (!id.equals(value)) {
					// The ids don't match so they should.
					config.setValue(key, id);
					FusionReactor.log("Fixed remoting property '" + key + "=" + value + "' to '" + "'" + key + "=" + id + "'.");
				}
			}
		}
	}
	
	private void addServer(ServerInfo serverInfo) {
		servers.add(serverInfo);
	}

	/**
	 * Runs one FileSearch from searchRoot down to searchDepth levels for names matching the
	 * pattern, limited to searchTimeout milliseconds. Each match becomes a ServerInfo of the given
	 * type and is kept only when it holds server instances and is not the folder skipped below; an
	 * entry already in servers that equals it is replaced.
	 */
	private void findServer(String searchPattern, int serverId, int subDirLevel, String searchRoot, int searchDepth, long searchTimeout) {
		// If we get here then we should search for new servers.
		FileSearch search = new FileSearch();
		search.setRoot(new File(searchRoot));
		search.setSearchDepth(searchDepth);
		search.setMatchPattern(searchPattern);
		search.addFileSearchEventListener(new FileSearchEventListener() {
			public void skippedFile(File file) {
			}

			public void matchedFile(File file) {
				// Add this to our known server list
				ServerInfo srvInfo = new ServerInfo(serverId, file);
				InstanceInfo[] instances = srvInfo.getInstances();
				if (instances != null && instances.length > 0) {
					// At least one FR instance on the server so let's add it
					// to our server list.
					if (new File(srvInfo.getHome()).equals(new File(frHome, "tomcat"))) {
						// skip auto-install instances
					} else {
						// Replacing an equal entry keeps the newly detected instances instead of
						// the stored ones.
						if (!servers.contains(srvInfo)) {
							servers.add(srvInfo);
							FusionReactor.log("Instance Manager: Added new target server " + srvInfo + ".");
						} else {
							// Overwrite the old one
							servers.remove(srvInfo);
							servers.add(srvInfo);
							FusionReactor.log("Instance Manager: Updated target server " + srvInfo + ".");
						}
					}
				}
			}
		});
		search.setSearchDuration(searchTimeout);
		search.startSearch();
	}

	/**
	 * A depth that does not parse falls back to 3. The search is limited to five minutes, 1000 *
	 * 60 * 5 milliseconds.
	 */
	private void findServer(String searchPattern, int serverId, String rootDir, String searchDepth) {
		int sDepth;
		try {
			sDepth = Integer.parseInt(searchDepth);
		} catch (Exception ex) {
			sDepth = 3;
		}
		findServer(searchPattern, serverId, 2, rootDir, sDepth, 1000 * 60 * 5);
	}

	/**
	 * Get the HTML for the 'Add Instance' button if the instance associated
	 * with serverName does not yet have a FusionReactor instance associated
	 * with it. If it does have a FusionReactor instance then an image with
	 * <code>instance-add-off.gif</code> is returned.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getAddInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		// The javascript arguments are escaped with escapeJs and the id attribute with escapeHtml;
		// the id has the form instanceName.serverShortName.
		if (!instanceDefined(sInfo, iName)) {
			String tooltip = "Click here to add a new instance of FusionReactor to the " + iName + " instance of this server";
			buf.append("<a href='javascript:addInstance(\"");
			buf.append(escapeJs(sInfo.getUniqueName())); // instance unique name
			buf.append("\",\"");
			buf.append(escapeJs(iName)); // instance name
			buf.append("\",\"");
			buf.append(escapeJs(getDefaultInstanceName(sInfo.getShortName(), iName))); // FR instance name
			buf.append("\",\"");
			// The suggested port is one above the highest port in use, from getDefaultPort.
			buf.append(escapeJs(getDefaultPort())); // FR instance port
			buf.append("\")' id = '" + escapeHtml(iName + "." + sInfo.getShortName()) + "'>"); // id: instance name.server name
			buf.append("<img src='" + Layout.frServe("instance-add.gif") + "'");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-add-off.gif") + "' border='0'>");
		}
		return buf.toString();
	}

	private String getAddSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String tooltip = "Click here to add new instances of FusionReactor to the selected server instances";
		// numInstances tells the page script how many instanceN boxes to read; addmultiplehandler
		// receives the ticked names.
		buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"addmultiplehandler\", \"true\");'>");
		buf.append("<img src='" + Layout.frServe("instance-add.gif") + "' ");
		buf.append("alt='" + tooltip + "' ");
		buf.append("title='" + tooltip + "' ");
		buf.append("border='0'></a>");

		return buf.toString();
	}

	/**
	 * The two submit buttons are named add and scan; the scanOrAdd handler tests which one was
	 * sent. The scan fields show the last values used on this object, escaped for the attribute.
	 */
	private String getAddServerSection() {
		StringBuffer buf = new StringBuffer();
		buf.append("<div class='formSection'>Add Server</div>");
		buf.append(Layout.formBlockStart());
		buf.append("<br>");
		buf.append("<input type='submit' name='add' value='Add Server'>");
		buf.append("&nbsp;");
		buf.append("<select name='servertype'>");
		buf.append(getServerTypes());
		buf.append("</select>");
		buf.append("&nbsp;&nbsp;&nbsp;");
		buf.append("Server Root Directory");
		buf.append("&nbsp;");
		buf.append("<input type='text' size='35' name='serverpath'>");
		buf.append("<br><br>");
		buf.append("<input type='submit' name='scan' value='Scan System'>");
		buf.append("&nbsp;starting from directory&nbsp;");
		buf.append("<input name='rootDir' type='text' size='35' maxlength='512' value='" + escapeHtml(rootDir) + "'>");
		buf.append("&nbsp;not exceeding&nbsp;");
		buf.append("<input name='searchDepth' type='text' size='2' maxlength='2' value='" + escapeHtml(searchDepth) + "'>");
		buf.append("&nbsp;sub directory levels.");
		buf.append("<br><br>");
		buf.append(Layout.formBlockEnd());
		buf.append("<br><br>");
		return buf.toString();
	}

	/**
	 * Build a default instance name based on the host name and the server
	 * instance name
	 */
	private String getDefaultInstanceName(String sName, String iName) {
		// Instance inst1 on a server with short name srv on host box gives inst1.srv.box;
		// getAddInstanceForm relies on this shape when it looks for .servletexec. inside the name.
		return iName + "." + sName + "." + haUtil.getHostName();
	}

	private String getDefaultPort() {
		// Starts at this server's own port and returns one more than the highest instance port:
		// own port 8088 with instance ports 8089 and 8091 gives 8092. Instances with a null port
		// are skipped.
		int highestPort = Integer.valueOf(currentPort);
		List instances = instMgr.getInstances();
		for (int n = 0; n < instances.size(); n++) {
			FusionReactorInstance fri = (FusionReactorInstance) instances.get(n);
			String sPort = fri.getWebServerPort();
			if (sPort != null) {
				// Can be null if not valid
				int curPort = Integer.parseInt(sPort);
				if (highestPort < curPort) {
					highestPort = curPort;
				}
			}
		}
		return String.valueOf(highestPort + 1);
	}

	/**
	 * Get the HTML for the 'Delete Instance' button if the instance associated
	 * with instanceName does has a FusionReactor instance associated with it,
	 * otherwise return an image of <code>instance-del-off.gif</code>.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getDelInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		// instanceDefined is tested first, so fri is known to be non-null when its properties are
		// read. Enterprise monitor instances never get an active remove button.
		if (instanceDefined(sInfo, iName) && !fri.getProperties().getProperty("enterprise.monitor", "").equals("true")) {
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to uninstall the FusionReactor instance " + friName;
			buf.append("<a href='javascript:removeInstance(\"");
			buf.append(escapeJs(friName));
			buf.append("\")' id = '" + escapeHtml(iName + "." + sInfo.getShortName()) + "'>");
			buf.append("<img src='" + Layout.frServe("instance-del.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-del-off.gif") + "' border='0'>");
		}
		return buf.toString();
	}

	private String getDelSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String tooltip = "Click here to uninstall the selected FusionReactor instances";
		buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"deletemultiplehandler\", \"true\");'>");
		buf.append("<img src='" + Layout.frServe("instance-del.gif") + "' ");
		buf.append("alt='" + tooltip + "' ");
		buf.append("title='" + tooltip + "' ");
		buf.append("border='0'></a>");

		return buf.toString();
	}

	/**
	 * Get the HTML for the 'Edit Instance' button if the instance associated
	 * with serverName does has a FusionReactor instance associated with it,
	 * otherwise return an image of <code>iconEdit-off.gif</code>.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getEditInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();

		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		// Editing needs a non-corrupt instance whose major version, the text before the first dot,
		// is at least 4: 4.5.1 gives 4 and is editable, 3.0.2 is not.
		if (instanceDefined(sInfo, iName) && !fri.isCorrupt() && Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) >= 4) {			
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to edit the FusionReactor instance " + friName;
			buf.append("<a href='javascript:editInstance(\"");
			buf.append(escapeJs(friName));
			buf.append("\")'>");
			buf.append("<img src='" + Layout.frServe("iconEdit.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("iconEdit-off.gif") + "' border='0'>");
		}

		return buf.toString();
	}

	private String getEditSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String tooltip = "Click here to edit the selected FusionReactor instances";
		buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"editmultiplehandler\", \"true\");'>");
		buf.append("<img src='" + Layout.frServe("iconEdit.gif") + "' ");
		buf.append("alt='" + tooltip + "' ");
		buf.append("title='" + tooltip + "' ");
		buf.append("border='0'></a>");

		return buf.toString();
	}

	/**
	 * Get the HTML for the 'Update Instance' button if the instance associated
	 * with serverName does has a FusionReactor instance associated with it,
	 * otherwise return an image of <code>instance-update-off.gif</code>.
	 * 
	 * @param sInfo -
	 *            server info
	 * @param iInfo -
	 *            server instance info
	 */
	private String getUpdateInstanceHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		String version = FusionReactor.configuration.getStringValue("fr.version", "");
		// Active only for a non-corrupt instance older than this server's version; the tooltip
		// names the version it would move to.
		if (instanceDefined(sInfo, iName) && !fri.isCorrupt() && InstanceManager.isNewer(fri.getFusionReactorVersion(), FusionReactor.configuration.getStringValue("fr.version", "-"))) {
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to update the FusionReactor instance " + friName + " to version " + version;
			buf.append("<a href='javascript:updateInstance(\"");
			buf.append(escapeJs(friName));
			buf.append("\")'>");
			buf.append("<img src='" + Layout.frServe("instance-update.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-update-off.gif") + "' border='0'>");
		}

		return buf.toString();
	}

	private String getUpdateSelectedHTML(int numInstances) {
		StringBuffer buf = new StringBuffer();
		String version = FusionReactor.configuration.getStringValue("fr.version", "");
		// The header button is active when any instance can be updated; updatemultiplehandler then
		// filters the ticked rows by the same rule.
		if (isThereInstancesToUpdate()) {
			String tooltip = "Click here to update the selected FusionReactor instances to version " + version;
			buf.append("<a href='javascript:getSelectedInstances(" + numInstances + ",\"updatemultiplehandler\", \"true\");'>");
			buf.append("<img src='" + Layout.frServe("instance-update.gif") + "' ");
			buf.append("alt='" + tooltip + "' ");
			buf.append("title='" + tooltip + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-update-off.gif") + "' border='0'>");
		}

		return buf.toString();
	}

	/**
	 * Get the HTML for the 'Edit FADC' button
	 * @param sInfo
	 * @param iInfo
	 * @return
	 */
	private String getEditFADCHTML(ServerInfo sInfo, InstanceInfo iInfo) {
		StringBuffer buf = new StringBuffer();
		String iName = iInfo.getName();
		FusionReactorInstance fri = getFusionReactorInstance(sInfo, iName);
		// Needs a non-corrupt instance of major version 4 or later that is not the enterprise
		// monitor.
		if (instanceDefined(sInfo, iName) && !fri.isCorrupt() && !fri.getProperties().getProperty("enterprise.monitor", "").equals("true") && Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) >= 4) {			
			String friName = fri.getReactorInstanceName();
			String tooltip = "Click here to edit the FusionAnalytics Connector Settings for " + friName;
			buf.append("<a href='javascript:editFADC(\"");
			buf.append(escapeJs(friName));
			buf.append("\")'>");
			buf.append("<img src='" + Layout.frServe("instance-fadc.gif") + "' ");
			buf.append("alt='" + escapeHtml(tooltip) + "' ");
			buf.append("title='" + escapeHtml(tooltip) + "' ");
			buf.append("border='0'></a>");
		} else {
			buf.append("<img src='" + Layout.frServe("instance-fadc-off.gif") + "' border='0'>");
		}
		return buf.toString();		
	}

    private boolean isOwnerInstance(
                                     FusionReactorInstance fri ) {
        // Plain substring search for the name inside the instancemanager.instances setting; null
        // gives false.
        if( fri != null ) {
            String friName = fri.getReactorInstanceName();
            String managedInstances = FusionReactor.configuration.getStringValue( "instancemanager.instances", "" );
            return managedInstances.indexOf( friName ) != -1;
        }

        return false;
    }

    private static String escapeJsString(
                                          String s ) {
        if( s == null ) {
            return null;
        }
        StringBuffer out = new StringBuffer( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            if( c < 128 && Character.isLetterOrDigit( c ) ) {
                out.append( c );
            } else {
                String hex = Integer.toHexString( c );
                out.append( "\\u" );
                for( int k = hex.length(); k < 4; k++ ) {
                    out.append( '0' );
                }
                out.append( hex );
            }
        }
        return out.toString();
    }

    private String getDelServerHTML(
                                     ServerInfo sInfo ) {
        StringBuffer buf = new StringBuffer();
        String uniqueName = sInfo.getUniqueName();
        // A server can be removed from the list only when it is not this installation's own server
        // and none of its server instances has a FusionReactorInstance.
        if( ( !ownUniqueName.equals( uniqueName ) && !instanceDefined( sInfo ) ) ) {
            String tooltip = new StringBuffer().append( "Click to remove " ).append( sInfo.getName() ).append( " from this list" ).toString();
            buf.append( "<a href='javascript:removeServer(\"" );
            buf.append( escapeJsString( uniqueName ) );
            buf.append( new StringBuffer().append( "\")'><img src='" ).append( Layout.frServe( "iconDelete.gif" ) ).append( "' " ).toString() );
            buf.append( new StringBuffer().append( "alt='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
            buf.append( new StringBuffer().append( "title='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
            buf.append( "border='0'></a>" );
        } else {
            buf.append( new StringBuffer().append( "<img src='" ).append( Layout.frServe( "iconDelete-off.gif" ) ).append( "' border='0'>" ).toString() );
        }
        return buf.toString();
    }

    private FusionReactorInstance getFusionReactorInstance(
                                                            ServerInfo srvInfo,
                                                            String instanceName ) {

        // Linear search of the manager's instances. Both the server instance name and the server,
        // compared with ServerInfo.equals, must match, since the same instance name can occur on
        // several servers.
        Iterator it = instMgr.getInstances().iterator();
        while( it.hasNext() ) {
            FusionReactorInstance fri = ( FusionReactorInstance ) it.next();
            if( fri.getInstanceName().equals( instanceName ) ) {
                if( fri.getServerInfo().equals( srvInfo ) ) {
                    return fri;
                }
            }
        }
        return null;
    }

    /**
     * Shared failure path of the add handler: keeps the posted values, reopens the add popup,
     * marks the current InstanceAdd as not done so its stage shows the form again, and builds the
     * alert text.
     */
    private void handleInstanceManagerException(
                                                 Exception ex,
                                                 String link ) {
        errorOccured = true;
        putPreviousParams( parameters );
        showAddInstancePopup = true;

        if( instanceActionList != null ) {
            ( ( InstanceAdd ) instanceActionList.get( instanceActionIndex ) ).setActionPerformed( false );
        }

        // Escaped before the link is appended, so the link's own HTML stays active. Without a link
        // only the text after the first colon of toString is kept: "...InstanceManagerException:
        // The passwords are not identical." becomes "The passwords are not identical.".
        errorMessage = Layout.htmlEscape( ex.toString() );
        if( errorMessage != null ) {
            if( link != null ) {
                errorMessage = new StringBuffer().append( errorMessage ).append( " " ).append( link ).toString();
            } else {
                int i = errorMessage.indexOf( ":" );
                errorMessage = errorMessage.substring( i + 1 ).trim();
            }
        }
        FusionReactor.log( "Could not add FusionReactor instance." );
        FusionReactor.debug( getStackTrace( ex ) );
    }

    /**
     * Builds the Manage Instances table: the select-all links, a header with the four bulk
     * buttons, then one heading row per server and one row per server instance with its action
     * icons, link, port, version and checkbox.
     */
    private String getInstanceTable() {
        int instanceCount = 0;
        // The same count goes to every script call in the table.
        int numInstances = getNumInstances();

        StringBuffer buf = new StringBuffer();
        buf.append( "<div class='updateLink'>" );
        buf.append( "<a href='javascript:selectAll(\"" );
        buf.append( numInstances );
        buf.append( "\", true)' id='selectall'>Select All</a>" );
        buf.append( "<a href='javascript:selectAll(\"" );
        buf.append( numInstances );
        buf.append( "\", false)' id='unselectall' style='display:none;'>Unselect All</a>" );
        buf.append( "</div>" );

        buf.append( "<div class='formSection'>Manage Instances</div>" );

        buf.append( "<table width='100%' border='0' cellspacing='1' cellpadding='0' class='tableContent'>" );
        buf.append( "<tr class='tableHeader'><td>&nbsp;</td><td style='padding:2px;'>Instance</td><td style='padding:2px;' width='45%'>Instance Link</td><td style='padding:2px;' width='10%'>Port</td><td style='padding:2px;' width='10%'>Version</td><td style='padding:0px;' width='5%'>" );

        buf.append( new StringBuffer().append( "<table width='100%' border='0'><tr><td nowrap align='center'>" )
                .append( getAddSelectedHTML( numInstances ) ).append( "</td><td nowrap align='center'>" )
                .append( getDelSelectedHTML( numInstances ) ).append( "</td><td nowrap align='center'>" )
                .append( getEditSelectedHTML( numInstances ) ).append( "</td><td nowrap align='center'>" )
                .append( getUpdateSelectedHTML( numInstances ) ).append( "</td></tr></table>" ).toString() );
        buf.append( "</td></tr>" );

        // Sorted in place before rows are numbered, so the index n in each checkbox name matches
        // the index the bulk handlers read after sorting again.
        Collections.sort( servers );

        for( int n = 0; n < servers.size(); n++ ) {
            ServerInfo sInfo = ( ServerInfo ) servers.get( n );
            String uniqueName = sInfo.getUniqueName();

            // Servers holding the enterprise monitor instance are left out entirely, as
            // getNumInstances also does.
            if( !hasAdministrationManager( sInfo ) ) {
                if( showServer( sInfo ) ) {
                    buf.append( "<tr>" );
                    buf.append( "<td style='padding-top:4px;' nowrap valign='top' align='center'>" );
                    buf.append( getDelServerHTML( sInfo ) );
                    buf.append( "</td>" );
                    buf.append( "<td style='padding-top:4px;' class='largerText' colspan='4'>" );
                    buf.append( escapeHtml( uniqueName ) );
                    buf.append( "<br></td></tr>" );
                    InstanceInfo[] iInfo = sInfo.getInstances();
                    if( iInfo != null ) {
                        for( int p = 0; p < iInfo.length; p++ ) {
                            String friName = "-";
                            String port = "-";
                            String instName = iInfo[p].getName();
                            String version = null;

                            FusionReactorInstance fri = getFusionReactorInstance( sInfo, instName );
                            if( fri != null ) {
                                ServerInfo friServer = fri.getServerInfo();
                                // Name, port and version are shown only when the instance's server
                                // has the same id as this row's server; otherwise the row shows
                                // dashes.
                                if( friServer.getId() == sInfo.getId() ) {
                                    friName = fri.getReactorInstanceName();
                                    port = fri.getWebServerPort();
                                    version = fri.getFusionReactorVersion();
                                }
                            }
                            // A null port or version reads as Unknown, and an Unknown version gets
                            // no Update link.
                            if( port == null )
                                port = "Unknown";
                            if( version == null )
                                version = "Unknown";

                            if( showInstance( sInfo, iInfo[p] ) ) {
                                buf.append( "<tr class='tableRow'><td></td>" );
                                buf.append( "<td>" );
                                buf.append( "<table width='100%'>" );
                                buf.append( "<tr>" );
                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getAddInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getDelInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getEditInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getLinkInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getEditFADCHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getUpdateInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td width='1' style='background-color: white'><BR></td>" );
                                buf.append( new StringBuffer().append( "<td width='100%'>" ).append( escapeHtml( instName ) ).append( "</td></tr></table></td>" ).toString() );

                                // A name of "-" means no FusionReactorInstance was shown for this
                                // row.
                                if( friName.compareTo( "-" ) == 0 ) {
                                    buf.append( "<td style='padding-left:2px;' width='45%'>-</td>" );
                                    buf.append( "<td style='padding-left:2px;' width='10%'>-</td>" );
                                    buf.append( "<td style='padding-left:2px;' width='10%'>-</td>" );
                                } else {
                                    String remoteURL = constructInstanceURL( fri );
                                    buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='45%'><a href='" ).append( escapeHtml( remoteURL ) ).append( "' target='_blank'>" ).append( escapeHtml( friName ) ).append( "</a></td>" ).toString() );
                                    buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='10%'>" ).append( escapeHtml( port ) ).append( "</td>" ).toString() );
                                    String thisVersion = FusionReactor.configuration.getStringValue( "fr.version", "-" );
                                    buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='10%'>" ).append( escapeHtml( version ) ).toString() );
                                    // Inline Update link next to the version whenever the instance
                                    // is older than this server.
                                    if( !version.equals( "Unknown" ) ) {
                                        if( InstanceManager.isNewer( version, thisVersion ) ) {
                                            buf.append( " <a href='javascript:updateInstance(\"" );
                                            buf.append( escapeJsString( friName ) );
                                            buf.append( "\")'>Update</a>" );
                                        }
                                    }
                                    buf.append( "</td>" );
                                }

                                // The name uniqueName,instanceName,n} is read back by the bulk
                                // handlers; ids are numbered by instanceCount across all servers,
                                // matching getNumInstances.
                                buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='5%'><input type='checkbox' name='" ).append( escapeHtml( uniqueName ) ).append( "," ).append( escapeHtml( instName ) ).append( "," ).append( n ).append( "}' id='instance" ).append( instanceCount ).append( "' onClick='checkSelected(" ).append( getNumInstances() ).append( ")'></input></td>" ).toString() );
                                buf.append( "</tr>" );

                                instanceCount++;
                            }
                        }
                    }

                    buf.append( "</td>" );
                    buf.append( new StringBuffer().append( "</tr><tr><td colspan='2'><img src='" ).append( Layout.frServe( "transparent.gif" ) ).append( "' width='1' height='5'><br></td></tr>" ).toString() );
                }
            }
        }

        buf.append( "</table>" );

        buf.append( "</div>" );

        return buf.toString();
    }

    /**
     * Hooks for hiding servers and server instances; both return true, and getNumInstances uses
     * the same hooks so the counts stay matched.
     */
    private boolean showServer(
                                ServerInfo sInfo ) {
        return true;
    }

    private boolean showInstance(
                                  ServerInfo sInfo,
                                  InstanceInfo iInfo ) {
        return true;
    }

    /**
     * Does the instance have the administration role
     */
    private boolean isAdministrationManager(
                                             FusionReactorInstance fri ) {
        // Reads enterprise.monitor with default false; a null instance gives false.
        if( fri != null ) {
            return fri.getProperties().getProperty( "enterprise.monitor", "false" ).equals( "true" );
        } else {
            return false;
        }
    }

    /**
     * Is there an administration manager on this server?
     */
    private boolean hasAdministrationManager(
                                              ServerInfo sInfo ) {
        // True as soon as one server instance's FusionReactorInstance is flagged
        // enterprise.monitor.
        InstanceInfo[] iInfo = sInfo.getInstances();
        for( int i = 0; i < iInfo.length; i++ ) {
            if( isAdministrationManager( getFusionReactorInstance( sInfo, iInfo[i].getName() ) ) ) {
                return true;
            }
        }
        return false;
    }

    private String getLinkInstanceHTML(
                                        ServerInfo sInfo,
                                        InstanceInfo iInfo ) {
        StringBuffer buf = new StringBuffer();
        String iName = iInfo.getName();
        FusionReactorInstance fri = getFusionReactorInstance( sInfo, iName );
        // Offered only for a non-corrupt instance that is not the enterprise monitor, belongs to
        // this server by id and is not yet in the remoting list; every other case falls through to
        // the inactive icon.
        if( fri != null ) {
            if( !fri.isCorrupt() && !fri.getProperties().getProperty( "enterprise.monitor", "" ).equals( "true" ) ) {
                ServerInfo friServer = fri.getServerInfo();
                if( friServer.getId() == sInfo.getId() ) {
                    if( !inEnterpriseDashboard( fri.getReactorInstanceName() ) ) {
                        String tooltip = new StringBuffer().append( "Click here to add the FusionReactor instance " ).append( fri.getReactorInstanceName() ).append( " to the enterprise dashboard" ).toString();
                        buf.append( "<a href='javascript:addToEnterpriseDashboard(\"" );
                        buf.append( escapeJsString( fri.getReactorInstanceName() ) );
                        buf.append( new StringBuffer().append( "\")'><img src='" ).append( Layout.frServe( "instance-link.gif" ) ).append( "' " ).toString() );
                        buf.append( new StringBuffer().append( "alt='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
                        buf.append( new StringBuffer().append( "title='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
                        buf.append( "border='0'></a>" );
                        return buf.toString();
                    }
                }
            }
        }
        buf.append( new StringBuffer().append( "<img src='" ).append( Layout.frServe( "instance-link-off.gif" ) ).append( "' border='0'>" ).toString() );
        return buf.toString();
    }

  /**
   * Writes the page's javascript. Navigation helpers set document.location through cmdPrefix;
   * wizard helpers fetch popup fragments by AJAX and replace the updateContent and updateButtons
   * elements.
   */
  private String getScriptDefinitions() {
    StringBuffer buf = new StringBuffer();

    buf.append("<script language='javascript'>");
    // The loading spinner appears only while a .showSpinner marker exists, which createShowSpinner
    // adds before a slow request; when all requests end the spinner hides and the markers are
    // removed.
    buf.append("$(document).ajaxStart(function(){ ");
    buf.append("if ($('.showSpinner').length != 0){");
    buf.append("$('#loadingDiv').show();} ");
    buf.append("}).ajaxStop(function(){");
    buf.append("$('#loadingDiv').hide();");
    buf.append("$('.showSpinner').remove();");
    buf.append("});");
    // Each helper appends its own query to cmdPrefix and closes the string literal cmdPrefix left
    // open.
    buf.append("function addInstance( uniqueName, instanceName, defaultInstanceName, defaultPort ){");
    buf.append(cmdPrefix).append("?mode=addinstance&uName=\"+uniqueName+\"&iName=\"+instanceName+\"&idName=\"+defaultInstanceName+\"&idPort=\"+defaultPort;}");
    buf.append("function removeInstance( friName ){");
    buf.append(cmdPrefix).append("?mode=removeinstancehandler&friName=\"+friName;}");
    buf.append("function editInstance( friName ){");
    buf.append(cmdPrefix).append("?mode=editinstance&friName=\"+friName;}");
    buf.append("function editFADC( friName ){");
    buf.append(cmdPrefix).append("?mode=editfadc&friName=\"+friName;}");
    buf.append("function addToEnterpriseDashboard(friName){");
    buf.append(cmdPrefix).append("?mode=addToEnterpriseDashboard&friName=\"+friName;}");
    buf.append("function removeServer( uniqueName ){");
    buf.append(cmdPrefix).append("?mode=removeServer&uniqueName=\"+uniqueName;}");
    buf.append("function updateInstance( friName ){");
    buf.append(cmdPrefix).append("?mode=updateinstancehandler&friName=\"+friName;}");
    buf.append("function updateAllInstances( ){");
    buf.append(cmdPrefix).append("?mode=updateallinstanceshandler\";}");
    buf.append("function showView(){");
    buf.append(cmdPrefix).append("?mode=view\";}");
    // Concatenates the names of the ticked instanceN boxes, each ending in }, and sends them with
    // their count and the showError flag; the handler splits on }.
    buf.append("function getSelectedInstances( numInstances, frMode, showError ){");
    buf.append("var i=0;");
    buf.append("var num=0;");
    buf.append("var params='';");
    buf.append("for (i=0;i<numInstances;i++){");
    buf.append("if(document.getElementById('instance' + i).checked == true){");
    buf.append("++num;");
    buf.append("params+=document.getElementById('instance' + i).name;}}");
    buf.append("if (showError == 'true') {params += '&showError=true';} else{params += '&showError=false';}");
    buf.append(cmdPrefix).append("?mode=\"+frMode+\"&instances=\"+params+\"&num=\"+num;}");
    // Same for the first-run update list, whose boxes have ids frinstanceN and names ending in }.
    buf.append("function getSelectedInstancesToUpdate( numInstances ){");
    buf.append("var i=0;");
    buf.append("var num=0;");
    buf.append("var params='';");
    buf.append("for (i=0;i<numInstances;i++){");
    buf.append("if(document.getElementById('frinstance' + i).checked == true){");
    buf.append("++num;");
    buf.append("params+=document.getElementById('frinstance' + i).name;}}");
    buf.append(cmdPrefix).append("?mode=initialupdatehandler&instances=\"+params+\"&num=\"+num;}");
    // Ticks or clears every instanceN box and swaps the Select All and Unselect All links.
    buf.append("function selectAll( numInstances, select ){");
    buf.append("var i=0;");
    buf.append("var num=0;");
    buf.append("var params='';");
    buf.append("for (i=0;i<numInstances;i++){");
    buf.append("if (select == true) {document.getElementById('instance' + i).checked = true; $('#selectall').hide(); $('#unselectall').show();}");
    buf.append("else {document.getElementById('instance' + i).checked = false; $('#unselectall').hide(); $('#selectall').show();}");
    buf.append("}}");
    // Shows Unselect All whenever at least one box is ticked.
    buf.append("function checkSelected( numInstances ){");
    buf.append("var i=0;");
    buf.append("var atLeastOneSelected=false;");
    buf.append("for (i=0;i<numInstances;i++){");
    buf.append("if (document.getElementById('instance' + i).checked == true) {atLeastOneSelected=true;}}");
    buf.append("if (atLeastOneSelected) {$('#unselectall').show(); $('#selectall').hide();} else {$('#selectall').show(); $('#unselectall').hide();}");
    buf.append("}");
    // Core of every wizard: requests mode with args, then the buttons of buttonMode, popupbuttons
    // by default. The buttons are asked only after the content arrives, because the server sets a
    // stage's buttons while producing its content. Content equal to the text null sends the
    // browser back to the view.
    buf.append("function reloadPopupContent( mode, args, buttonMode ){");
    buf.append("var contentUrl = '").append(Layout.frLink("finstance", "?mode=")).append("' + mode;");
    buf.append("if (buttonMode == undefined) {buttonMode = 'popupbuttons';}");
    buf.append("var buttonsUrl = '").append(Layout.frLink("finstance", "?mode=")).append("' + buttonMode;");
    buf.append("if (args == undefined) { args = '';}");
    // A ticked #all box adds all=true, which the update wizard's stop and start stages read.
    buf.append("if($('#all').attr('checked')) args += '&all=true';");
    buf.append("if (args != '') {contentUrl += '&' + args;}");
    buf.append("$.ajax({");
    buf.append("url: contentUrl,");
    buf.append("async: true,");
    buf.append("cache: false,");
    buf.append("success: function(content) {");
    buf.append("if (content != 'null'){");
    buf.append("$('#updateContent').html(content);");
    buf.append("$.ajax({");
    buf.append("url: buttonsUrl,");
    buf.append("cache: false,");
    buf.append("async: true,");
    buf.append("success: function(buttons) {");
    buf.append("if (buttons != 'null'){");
    buf.append("$('#updateButtons').html(buttons);}");
    buf.append("else{$('#updateButtons').html('&nbsp;');}");
    buf.append("}");
    buf.append(", error:function (xhr, textStatus, errorThrown){");
    buf.append("var errorHtml = 'Error fetching content: ' +xhr.status + ' ' + errorThrown + ': ' + textStatus;");
    buf.append("$('#updateButtons').html(errorHtml); }");
    buf.append("});}");
    buf.append("else{window.location.href = 'finstance.cfm?mode=view';}");
    buf.append("} ");
    buf.append(", error: function(xhr, textStatus, errorThrown) {");
    buf.append("var errorHtml = '<p>An error occurred fetching content for this user interface component.<br>The wizard may not have completed or progressed to the next stage correctly.<br><br>The text of the error message follows:</p><br>' +xhr.status + ' ' + errorThrown + ': ' + textStatus;");
    buf.append("$('#updateContent').html(errorHtml); }");
    buf.append("});");
    buf.append("}");
    // Posts the URL to the testURL mode and shows Valid or Invalid in #urlResponse; only status
    // 200 with the body true counts as valid.
    buf.append("function testURL( url ){");
    buf.append("if (url==''){ return; }");
    buf.append("var params = 'url=' + url;");
    buf.append("try {");
    buf.append("if (window.XMLHttpRequest){ xmlhttp=new XMLHttpRequest(); }");
    buf.append("else { xmlhttp=new ActiveXObject('Microsoft.XMLHTTP'); }");
    buf.append("xmlhttp.onreadystatechange=function(){");
    buf.append("if(xmlhttp.readyState==4) {");
    buf.append("if(xmlhttp.status==200 && xmlhttp.responseText=='true'){ res='<font color=\"green\">Valid URL</font>'; }");
    buf.append("else { res='<font color=\"red\">Invalid URL</font>'; }");
    buf.append("document.getElementById('urlResponse').innerHTML=res; }};");
    buf.append("xmlhttp.open('POST', 'finstance.cfm?mode=testURL', true);");
    buf.append("xmlhttp.setRequestHeader('Content-type', 'application/x-www-form-urlencoded');");
    buf.append("xmlhttp.setRequestHeader('Content-length', params.length);");
    buf.append("xmlhttp.setRequestHeader('Connection', 'close');");
    buf.append("xmlhttp.send(params);");
    buf.append("} catch(e) {document.getElementById('urlResponse').innerHTML='<font color=\"red\">Invalid URL</font>';} }");
    // While the all-the-same box is ticked, the manager and observer fields copy the administrator
    // password and confirmation and become read-only; unticking makes them editable again.
    buf.append("function clickAllSame()");
    buf.append("{");
    buf.append("var tmpField1='';");
    buf.append("var tmpField2='';");
    buf.append("var tmpField3='';");
    buf.append("var tmpField4='';");
    buf.append("if(document.getElementById('allthesame').checked)");
    buf.append("{");
    buf.append("tmpField1 = document.getElementById('managerpassword').value;");
    buf.append("tmpField2 = document.getElementById('managerconfirm').value;");
    buf.append("tmpField3 = document.getElementById('observerpassword').value;");
    buf.append("tmpField4 = document.getElementById('observerconfirm').value;");
    buf.append("document.getElementById('managerpassword').value = document.getElementById('administratorpassword').value;");
    buf.append("document.getElementById('managerconfirm').value = document.getElementById('administratorconfirm').value;");
    buf.append("document.getElementById('observerpassword').value = document.getElementById('administratorpassword').value;");
    buf.append("document.getElementById('observerconfirm').value = document.getElementById('administratorconfirm').value;");
    buf.append("document.getElementById('managerpassword').readOnly = true;");
    buf.append("document.getElementById('managerconfirm').readOnly = true;");
    buf.append("document.getElementById('observerpassword').readOnly = true;");
    buf.append("document.getElementById('observerconfirm').readOnly = true;");
    buf.append("}");
    buf.append("else");
    buf.append("{");
    buf.append("document.getElementById('managerpassword').value=tmpField1;");
    buf.append("document.getElementById('managerconfirm').value=tmpField2;");
    buf.append("document.getElementById('observerpassword').value=tmpField3;");
    buf.append("document.getElementById('observerconfirm').value=tmpField4;");
    buf.append("document.getElementById('managerpassword').readOnly=false;");
    buf.append("document.getElementById('managerconfirm').readOnly=false;");
    buf.append("document.getElementById('observerpassword').readOnly=false;");
    buf.append("document.getElementById('observerconfirm').readOnly=false;");
    buf.append("}");
    buf.append("}");
    // Keep the copied fields in step while the administrator password or its confirmation is
    // typed.
    buf.append("function changePassword()");
    buf.append("{");
    buf.append("if(document.getElementById('allthesame').checked)");
    buf.append("{");
    buf.append("document.getElementById('managerpassword').value=document.getElementById('administratorpassword').value;");
    buf.append("document.getElementById('observerpassword').value=document.getElementById('administratorpassword').value;");
    buf.append("}}function changeConfirm(){if(document.getElementById('allthesame').checked){");
    buf.append("document.getElementById('managerconfirm').value=document.getElementById('administratorconfirm').value;");
    buf.append("document.getElementById('observerconfirm').value=document.getElementById('administratorconfirm').value;");
    buf.append("}}");
    // Submits the form and returns false so the caller's default action is cancelled; returns true
    // when no form has that id.
    buf.append("function submitForm( formId )");
    buf.append("{");
    buf.append("var form = document.getElementById(formId);");
    buf.append("if (form) {");
    buf.append("form.submit();");
    buf.append("return false; } else {");
    buf.append("return true;");
    buf.append("}}");
    // Posts a form by AJAX. An unticked checkbox would be missing from the serialized form, so its
    // name is sent as =false explicitly. Only the exact reply "Configuration successfully
    // updated." reloads the wizard; any other reply is shown in an alert.
    buf.append("function jQuerySubmitForm( formId, url, reloadMode, checkBox)");
    buf.append("{");
    buf.append("var formParams = $('#' + formId).serialize();");
    buf.append("if (checkBox != undefined) {");
    buf.append("if (!$('#' + checkBox).attr('checked')) {formParams += '&' + checkBox + '=false';} }");
    buf.append("$.post(url, formParams,");
    buf.append("function(data) {");
    buf.append("if (data == 'Configuration successfully updated.'){");
    buf.append("reloadPopupContent(reloadMode);}");
    buf.append("else { alert(data);}");
    buf.append("});");
    buf.append("}");
    // Opens a URL in one fixed named window, so repeated tests reuse it.
    buf.append("function pop(url)");
    buf.append("{");
    buf.append("var newwindow=window.open(url,'name','height=400,width=1000,scrollbars=1');");
    buf.append("if (window.focus) {newwindow.focus()}");
    buf.append("}");
    buf.append("function buildFADCUrl(count, action, edit)");
    buf.append("{");
    buf.append("var url = '';");
    buf.append("var host = $('#facHost' + count).val();");
    buf.append("var port =  $('#facPort' + count).val();");
    buf.append("var app = $('#facApp' + count).val();");
    buf.append("var dc = $('#facDc' + count).val();");
    buf.append("if (host == undefined || host == '') {alert(\"Please enter the host name of the FusionAnalytics server.\"); return false;}");
    buf.append("if (port == undefined || port == '') {alert(\"Please enter the port of the FusionAnalytics server.\"); return false;}");
    buf.append("if (app == undefined || app == '') {alert(\"Please enter a FusionAnalytics application to export data to.\"); return false;}");
    buf.append("if (dc == undefined || dc == '') {alert(\"Please enter a FusionAnalytics DataCollector for the application \" + app); return false;}");
    buf.append("if ($('#facHttps' + count).attr('checked')) {url += 'https://';} else{url += 'http://';}");
    buf.append("url += host + ':' + port + '/fadc/import/' + app + '/' + dc;");
    buf.append("$('#fac__processor__rest__' + count + '__url').val(url);");
    buf.append("createShowSpinner();");
    buf.append("if (action != undefined) { if (action == 'test') {jQueryCheckFADCTarget(count, edit);} else {submitForm(\"editfadctarget\"); }} ");
    buf.append("}");
    // After an install or update: opens the connector wizard when its box is ticked, otherwise
    // moves on to the next queued action or back to the view.
    buf.append("function showFADCPopup(friName, numAdding, mode)");
    buf.append("{");
    buf.append("if ($('#configurefac').attr('checked')){");
    buf.append("editFADC(friName);}");
    buf.append("else if (numAdding > 1){");
    buf.append("reloadPopupContent(mode);}");
    buf.append("else {");
    buf.append("showView();}");
    buf.append("}");
    // Reopens the wizard in mode when more than one action is queued, otherwise returns to the
    // view.
    buf.append("function showPopup(numAdding, mode)");
    buf.append("{");
    buf.append("if (numAdding > 1){");
    buf.append(cmdPrefix).append("?mode=\"+mode;}");
    buf.append("else{");
    buf.append("showView();}");
    buf.append("}");
    // Without edit the test uses the stored target with that id; with edit it sends the URL and
    // credentials typed in the form. The detail URL is wrapped in &quot; entities because it is
    // later placed inside an href.
    buf.append("function jQueryCheckFADCTarget(id, edit)");
    buf.append("{");
    buf.append("if (edit == undefined){");
    buf.append("var popUrl = '&quot;").append(Layout.frLink("finstance", "?mode=FADCPopupTargetTest&type=fadc&id=")).append("' + id +'&quot;';");
    buf.append("var urlString = '").append(Layout.frLink("finstance", "?mode=FADCPopupJqueryTargetTest&type=fadc&id=")).append("'+id+'';");
    buf.append("}");
    buf.append("else { ");
    buf.append("var url = $('#fac__processor__rest__' + id + '__url').val();");
    buf.append("var username = $('#fac__processor__rest__' + id + '__username').val();");
    buf.append("var password = $('#fac__processor__rest__' + id + '__password').val();");
    buf.append("var popUrl = '&quot;").append(Layout.frLink("finstance", "?mode=FADCPopupTargetTest&type=fadc&url=")).append("' + url + '&username=' + username + '&pass=' + password + '&quot;';");
    buf.append("var urlString = '").append(Layout.frLink("finstance", "?mode=FADCPopupJqueryTargetTest&type=fadc&url=")).append("' + url + '&username=' + username + '&pass=' + password + '&quot;';");
    buf.append("}");
    buf.append("createShowSpinner();");
    buf.append("doStatus(urlString, popUrl, id);");
    buf.append("}");
    buf.append("function jQueryCheckFRAMTarget(url, username, password)");
    buf.append("{");
    buf.append("var popUrl = '&quot;").append(Layout.frLink("finstance", "?mode=FADCPopupTargetTest&type=fram&url=")).append("' + url + '&username=' + username + '&pass=' + password + '&quot;';");
    buf.append("var urlString = '").append(Layout.frLink("finstance", "?mode=FADCPopupJqueryTargetTest&type=fram&url=")).append("' + url + '&username=' + username + '&pass=' + password + '&quot;';");
    buf.append("doStatus(urlString, popUrl, 'fram');");
    buf.append("}");
    // Writes a green OK or red Error link into the cell with id status plus id; the link opens the
    // detailed test page.
    buf.append("function doStatus(urlString, popUrl, id) {");
    buf.append("$.ajax({");
    buf.append("url: urlString,");
    buf.append("async: true,");
    buf.append("success: function(data) {");
    buf.append("if (data == 'true'){");
    buf.append("$('#status' + id).html('<a href=\"javascript:pop(' + popUrl + ');");
    buf.append("\" style=\"color:#03A912;\"><b>OK</b></a>');");
    buf.append("}");
    buf.append("else{");
    buf.append("$('#status' + id).html('<a href=\"javascript:pop(' + popUrl + ');");
    buf.append("\" style=\"color:#DA0000;\"><b>Error</b></a>');");
    buf.append("}");
    buf.append("}});");
    buf.append("}");
    // Marker element that makes the ajaxStart handler show the spinner.
    buf.append("function createShowSpinner(){");
    buf.append("var newdiv = document.createElement('div');");
    buf.append("newdiv.setAttribute('class','showSpinner');");
    buf.append("document.body.appendChild(newdiv);");
    buf.append("}");
    // Asks the setloggersnew mode to change an instance's logger engine; the reply is ignored.
    buf.append("function setLoggersNew(friName, loggersNew){");
    buf.append("var url = '").append(Layout.frLink("finstance", "?mode=setloggersnew")).append("&friName=' + friName + '&useLoggersNew=' + loggersNew;");
    buf.append("$.ajax({  ");
    buf.append("type: 'POST',");
    buf.append("async: true,");
    buf.append("url: url,");
    buf.append("success: function(data) {");
    buf.append("}});");
    buf.append("}");
    // Posts the form to saveParams so a popup reload keeps the chosen values.
    buf.append("function saveParams(formId){");
    buf.append("var url = '").append(Layout.frLink("finstance", "?mode=saveParams")).append("';");
    buf.append("var formParams = $('#' + formId).serialize();");
    buf.append("$.post(url, formParams,");
    buf.append("function(data) {");
    buf.append("});");
    buf.append("}");
    buf.append("</script>");

    return buf.toString();
  }

  /**
   * Script that builds a FRAM URL from the host, port and HTTPS fields plus the context path and
   * frest.cfm, stores it in #framUrl, and then tests or submits it.
   */
  private String constructFRAMURlJs(String frPath) {
    StringBuffer buf = new StringBuffer();
    buf.append("<script language='javascript'>");
    buf.append("function buildFRAMUrl(action)");
    buf.append("{");
    buf.append("var url = '';");
    buf.append("var host = $('#framHost').val();");
    buf.append("var port =  $('#framPort').val();");
    buf.append("if (host == undefined || host == '') {alert(\"Please enter the host name of the FusionReactor Administration Manager.\"); return false;}");
    buf.append("if (port == undefined || port == '') {alert(\"Please enter the port of the FusionReactor Administration Manager.\"); return false;}");
    buf.append("if ($('#framHttps').attr('checked')) {url += 'https://';} else{url += 'http://';}");
    buf.append("url += host + ':' + port + '").append(frPath).append("frest.cfm';");
    buf.append("var username = $('#framUsername').val();");
    buf.append("var pass = $('#framPassword').val();");
    buf.append("$('#framUrl').val(url);");
    buf.append("createShowSpinner();");
    buf.append("if (action != undefined) { if (action == 'test') {jQueryCheckFRAMTarget(url, username, pass);} else {submitForm(\"editframtarget\"); }} ");
    buf.append("}");
    buf.append("</script>");

    return buf.toString();
  }

  /**
   * Defines checkSavedFramTarget with the saved target's URL, user name and password written into
   * the script as string literals, so the stored target can be tested without opening the edit
   * form.
   */
  private String checkStaticFRAMUrlJs(String url, String username, String pass) {
    StringBuffer buf = new StringBuffer();
    buf.append("<script language='javascript'>");
    buf.append("function checkSavedFramTarget()");
    buf.append("{");
    buf.append("var url = '").append(url).append("';");
    buf.append("var username = '").append(username).append("';");
    buf.append("var pass = '").append(pass).append("';");
    buf.append("createShowSpinner();");
    buf.append("jQueryCheckFRAMTarget(url, username, pass);");
    buf.append("}");
    buf.append("</script>");

    return buf.toString();
  }

  /**
   * Defines addFramTarget, which posts to the remote configuration page to set an instance's FRAM
   * target to this server's REST page, using this server's port (with a fixed default), j2ee.path
   * and the given REST credentials. Any reply other than the exact success text raises an alert.
   */
  private String addFramJs(String url, String username, String password) {
    StringBuffer buf = new StringBuffer();
    buf.append("<script language='javascript'>");
    buf.append("function addFramTarget(friName)");
    buf.append("{");
    buf.append("var fram = 'http://127.0.0.1:").append(framDescriptor.getUnderlyingConfiguration().get("webserver.port", "8087")).append("';");
    buf.append("fram += '").append(FusionReactor.configuration.getStringValue("j2ee.path", "/fusionreactor/")).append("frest.cfm';");
    buf.append("var formString = 'friName=' + friName + '&framPage=targets&framUrl=' + fram + '&framUsername=").append(username).append("&framPassword=").append(password).append("';");
    buf.append("$.ajax({  ");
    buf.append("type: 'POST',");
    buf.append("async: true,");
    buf.append("url: '").append(url).append("',");
    buf.append("data: formString,");
    buf.append("success: function(data) {");
    buf.append("if (data != 'Configuration successfully updated.'){alert('Error adding FRAM target');}");
    buf.append("}});");
    buf.append("}");
    buf.append("</script>");

    return buf.toString();
  }

	/**
	 * Base of every wizard. A subclass holds a current AjaxPopup.Stage; processStage runs it, and
	 * the stage returns one screen of content, sets the buttons for that screen and replaces
	 * itself with the next stage or with null. A null result from processStage means the action is
	 * finished.
	 */
	private abstract class InstanceAction {

		/**
		 * The instance the action works on; several stages look it up again by name to notice a
		 * concurrent removal.
		 */
		protected FusionReactorInstance fri = null;
		/**
		 * Unused by the subclasses, which each declare their own stage field that their inner
		 * stages assign.
		 */
		protected AjaxPopup.Stage stage = null;
		/**
		 * Set once the action's main change has succeeded; later stages choose between success and
		 * failure screens from it.
		 */
		protected boolean actionPerformed = false;
		/**
		 * Button HTML for the screen produced last; read by getPopupButtons after the content
		 * request.
		 */
		protected String buttons = null;

		public boolean isActionPerformed() {
			return actionPerformed;
		}

		public String stageButtons() {
			return buttons;
		}

		public abstract String processStage(Map parameters);

		public void setActionPerformed(boolean actionPerformed) {
			this.actionPerformed = actionPerformed;
		}

		public FusionReactorInstance getFri() {
			return fri;
		}
	}

	/**
	 * Buttons for the popupbuttons request, by priority: connector wizard, first-run scan,
	 * first-run update, current queued action, otherwise a Finish button. It returns what the last
	 * content request left, so it is right only after the matching content request.
	 */
	private String getPopupButtons() {

		if (instanceEditFADC!=null)
		{
			return instanceEditFADC.stageButtons();
		}
		
		if (initialServerScan!=null) {

			return initialServerScan.stageButtons();

		}
		
		if (initialUpdate!=null) {

			return initialUpdate.stageButtons();

		}
		
		if (instanceActionList!=null && instanceActionIndex<instanceActionList.size()) {

			return ((InstanceAction)instanceActionList.get(instanceActionIndex)).stageButtons();
		}

		// Reached when no wizard is active or the queue is exhausted.
		return new StringBuffer().append( AjaxPopup.getFinishButton(popupCmdPrefix ) ).append( AjaxPopup.onEnterScript( "finish" ) ).toString();


	}

	private String getEditFADCContent() {

		// Null once the connector wizard has finished; the wizard is then dropped so
		// getPopupButtons no longer uses it.
		if (instanceEditFADC!=null)
		{

			String content = instanceEditFADC.processStage(parameters);

			if (content!=null) {

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( instanceEditFADC.getSubtitle() ) ).append( content ).toString();

			}
			else {

				instanceEditFADC = null;

			}

		}
		
		return null;

	}

	private String getInitialScanContent() {

		// When the scan wizard has no further stage it is dropped and the Finish content is
		// returned.
		if (initialServerScan!=null) {

			String content = initialServerScan.processStage(parameters);
			
			if (content!=null) {

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( "Detect Installed Server Instances" ) ).append( content ).toString();

			}

		}
		
		// Reached both when no scan wizard exists and when its last stage ended.
		resetInitialScanVars();
		
		return new StringBuffer().append( AjaxPopup.getFinishContent( LARGE_POPUP_CONTENT_HEIGHT_PERCENT ) ).append( AjaxPopup.onEnterScript( "finish" )).toString();
		
	}
	
	private String getInitialUpdateContent() {

		if (initialUpdate!=null) {

			String content = initialUpdate.processStage(parameters);
			
			if (content!=null) {

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( "Update Instances" ) ).append( content ).toString();

			}

		}
		
		// Drops the first-run update wizard and the action queue together.
		resetInitialUpdateVars();
		
		return new StringBuffer().append( AjaxPopup.getFinishContent( 90 ) ).append( AjaxPopup.onEnterScript( "finish" )).toString();
		
	}

	private String getOperationUnavailableContent() {

		// One-shot: the message is built once and the holder dropped, so a second request gets
		// null.
		if (operationUnavailable!=null) {

			String content = operationUnavailable.processStage(parameters);
			
			if (content!=null) {
				
				operationUnavailable = null;

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( "Concurrency Error" ) ).append( content ).toString();

			}

		}
		
		return null;
		
	}

	/**
	 * Returns object and embed markup for a movie served by Layout.frServe, with the given
	 * variables and a hidden history frame; every call in this file uses it for the wait dialog.
	 */
	private String embedFlash(String id, String src, String width, String height, String flashVars, String bgColor) {

		String layoutHtml = new StringBuffer().append("<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' id='").append(id).append("' width='").append(width).append("' height='").append(height).append("' ").
		append("codebase='http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab'>").
		append("<!--[if IE]>").
		append( "<param name='movie' value='" ).append( Layout.frServe(new StringBuffer().append( src).append( ".swf" ).toString()) ).append( "' />").
		append("<![endif]-->").
		append("<param name='quality' value='high' />").
		append("<param name='bgcolor' value='").append(bgColor).append("' />").
		append("<param name='allowScriptAccess' value='sameDomain' />").
		append("<param name='FlashVars' value='").append(flashVars).append("' />").
		append("<param name='wmode' value='transparent'>").
		append("<embed src='").append( Layout.frServe(new StringBuffer().append( src).append( ".swf" ).toString() )).append( "' quality='high' bgcolor='").append(bgColor).append("' ").
		append("width='").append(width).append("' height='").append(height).append("' flashvars='").append(flashVars).append("' name='").
		append(id).append("' id='").append(id).
		append("' align='middle' ").
		append("play='true' ").
		append("loop='false' ").
		append("quality='high' ").
		append("allowScriptAccess='sameDomain' ").
		append("type='application/x-shockwave-flash' ").
		append("wmode='transparent' ").
		append("pluginspage='http://www.adobe.com/go/getflashplayer' />").
		append("</object>").
		append("<iframe name='_history' src='").append( Layout.frServe("history.htm")).append( "' frameborder='0' scrolling='no' width='22' height='0'></iframe>").
		toString();
		
		return layoutHtml;

	}
	
	/**
	 * Tells the progress movie to poll the ping mode, passing maxWaitTime and fixed interval and
	 * timeout values; the ping mode always answers false.
	 */
	private String getProgressBarFlashVars(int maxWaitTime) {

		StringBuffer flashvars = new StringBuffer() ;

		flashvars.append("pingURL=" ).append( Layout.frLink("finstance")).append( "?mode=ping&maxWaitTime=" ).append( maxWaitTime ).append("&pingInterval=1") ;
		flashvars.append("&pingTimeout=2");

		return flashvars.toString();

	}
	
	/**
	 * A script that immediately asks reloadPopupContent for the next stage of mode, letting one
	 * stage chain into the next without a click.
	 */
	private String getReloadScript(String mode) {

		return new StringBuffer().append( "<script id='ajaxReload' type='text/javascript'>reloadPopupContent('" ).append( mode ).append( "');</script>").toString();

	}

	/**
	 * Wraps script text in a script element that runs when the fragment is inserted.
	 */
	private String callScript(String script) {

		return new StringBuffer().append( "<script id='loadScript' type='text/javascript'>" ).append( script ).append( "</script>").toString();

	}

	/**
	 * Content tables for the small, medium and large popups, using the matching content height
	 * percentage.
	 */
	private String getSmallPopupContentTable(String stageOutput, String contentTitle) {

		return AjaxPopup.getContentTable( stageOutput, contentTitle, SMALL_POPUP_CONTENT_HEIGHT_PERCENT);
		
	}

	private String getMediumPopupContentTable(String stageOutput, String contentTitle) {

		return AjaxPopup.getContentTable( stageOutput, contentTitle, MEDIUM_POPUP_CONTENT_HEIGHT_PERCENT);
		
	}

	private String getLargePopupContentTable(String stageOutput, String contentTitle) {

		return AjaxPopup.getContentTable( stageOutput, contentTitle, LARGE_POPUP_CONTENT_HEIGHT_PERCENT);
		
	}

	/**
	 * With stop true, shows a stopping message, the wait dialog and a reload script, so the
	 * following stage performs the stop; otherwise returns only the reload script. No buttons are
	 * attached.
	 */
	private PopupCompositeContent getPreStopContent(FusionReactorInstance fri, boolean stop, String mode) {

		if (stop) {

			return new PopupCompositeContent( new StringBuffer().append( "<p>Attempting to stop server instance '" ).append( fri.getInstanceName() ).
					append( "' in " ).append( fri.getServerInfo().getUniqueName() ).append( "...</p><br>" ).
					append( embedFlash("waitDialog","waitDialog","359","25",getProgressBarFlashVars(120),"#ffffff") ).
					append( getReloadScript(mode) ).
					toString() , null );

		}
		else {

			return new PopupCompositeContent( getReloadScript(mode), null );

		}

	}

	/**
	 * Same as getPreStopContent for starting a server instance.
	 */
	private PopupCompositeContent getPreStartContent(FusionReactorInstance fri, boolean start, String mode) {

		if (start) {

			return new PopupCompositeContent( new StringBuffer().append( "<p>Attempting to start server instance '" ).append( fri.getInstanceName() ).
					append( "' in " ).append( fri.getServerInfo().getUniqueName() ).append( "...</p><br>" ).
					append( embedFlash("waitDialog","waitDialog","359","25",getProgressBarFlashVars(120),"#ffffff") ).
					append( getReloadScript(mode) ).
					toString() , null );

		}
		else {

			return new PopupCompositeContent( getReloadScript(mode), null );

		}

	}

	/**
	 * On success returns only a reload script; on failure asks for a manual restart, with an OK
	 * button that reloads the wizard.
	 */
	private PopupCompositeContent getStartInstanceContent(FusionReactorInstance fri, boolean started, String mode) {

		if (started ) {

			return new PopupCompositeContent( getReloadScript(mode), null );

		} else {
			
			return new PopupCompositeContent( new StringBuffer().
							append( "<p>The server instance '" ).append( fri.getInstanceName() ).append( "' in " ).append( fri.getServerInfo().getUniqueName() ).
							append( " could not be started by FusionReactor, most likely because it is running in a console.</p>" ).
							append( "<p>Please restart it manually.</p>").
							append( "</td></tr></table>" ).
							append( AjaxPopup.onEnterScript( "ok" ) ).toString(),
							AjaxPopup.getButtons( new String[]{"ok"}, new String[]{"OK"}, new String[]{ new StringBuffer().
									append( "reloadPopupContent(\"" ).append( mode ).append( "\");").toString()} ) );
		}
	}

	/**
	 * On success shows message with Skip and action buttons that reload with param=no or
	 * param=yes; on failure asks the user to stop the server instance and offers Skip and Retry,
	 * which reload with retry=no or retry=yes.
	 */
	private PopupCompositeContent getStopInstanceContent(FusionReactorInstance fri, boolean stopped, String mode, String action, String param, String message) {

		if (stopped) {

			return new PopupCompositeContent( new StringBuffer().
					append( "<p>" ).append( message ).append( "</p>" ).
					append( "</td></tr></table>" ).
					append( AjaxPopup.onEnterScript( action ) ).toString(),
					AjaxPopup.getButtons( new String[]{"Skip", action}, new String[]{"Skip", action}, new String[]{ new StringBuffer().
							append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"" ).append( param ).append( "=no\");").toString(),
							new StringBuffer().append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"" ).append( param ).append( "=yes\");").toString()} ) );

		}
		else {

			return new PopupCompositeContent( 
					new StringBuffer().append( "<p>This instance could not be stopped.</p>" ).
					append( "<p>Either the instance is not running or it needs to be stopped manually.</p>" ).
					append( "<p>Click Retry once you have ensured the server instance '" ).append( fri.getInstanceName() ).append( "' in " ).append( fri.getServerInfo().getUniqueName() ).
					append( " is shut down.</p>" ).
					append( "</td></tr></table>" ).
					append( AjaxPopup.onEnterScript( "retry" ) ).toString(),
					AjaxPopup.getButtons( new String[]{"skip", "retry"}, new String[]{"Skip", "Retry"}, new String[]{ new StringBuffer().
							append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"retry=no\");").toString(),
							new StringBuffer().append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"retry=yes\");").toString()} ) );
		}
	}

	/**
	 * Asks whether to start the server instance; Skip and Start reload with start=no or start=yes.
	 * With forAll an all box is added, which reloadPopupContent sends as all=true.
	 */
	private PopupCompositeContent getAttemptToStartInstanceContent(FusionReactorInstance fri, String mode, boolean forAll) {

		String checkbox = "";

		if (forAll) {

			checkbox = AjaxPopup.getCheckbox( "all", "Do this for all stopped instances", false );

		}

		return new PopupCompositeContent( 
				new StringBuffer().append( "<p>Attempt to start the server instance '" ).append( fri.getInstanceName() ).append( "' in " ).append( fri.getServerInfo().getUniqueName() ).
				append( " automaticaly?</p>" ).
				append( "</td></tr></table>" ).
								append(AjaxPopup.onEnterScript( "start" ) ).toString(),
								new StringBuffer().append( checkbox ).
								append( AjaxPopup.getButtons( new String[]{"skip", "start"}, new String[]{"Skip", "Start"}, new String[]{ new StringBuffer().
										append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"start=no\");").toString(),
										new StringBuffer().append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"start=yes\");").toString()} ) ).toString()
						);

	}

	/**
	 * Same question for stopping, sending stop=no or stop=yes.
	 */
	private PopupCompositeContent getAttemptToStopInstanceContent(FusionReactorInstance fri, String mode , boolean forAll) {

		String checkbox = "";

		if (forAll) {

			checkbox = AjaxPopup.getCheckbox( "all", "Do this for all running instances", false );

		}

		return new PopupCompositeContent( 
				new StringBuffer().append( "<p>This instance is running. Attempt to stop the server instance '" ).append( fri.getInstanceName() ).append( "' in " ).append( fri.getServerInfo().getUniqueName() ).
				append( " automatically?</p>" ).
				append( "</td></tr></table>" ).
								append( AjaxPopup.onEnterScript( "stop" ) ).toString(),
								new StringBuffer().append( checkbox ).
								append( AjaxPopup.getButtons( new String[]{"skip", "stop"}, new String[]{"Skip", "Stop"}, new String[]{ new StringBuffer().
										append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"stop=no\");").toString(),
										new StringBuffer().append( "reloadPopupContent (\"" ).append( mode ).append( "\", \"stop=yes\");").toString()} ) ).toString()
						);

	}

	/**
	 * Inserts eolChar after every run of numChars characters: "abcdefg" with 3 and <br> gives
	 * abc<br>def<br>g. Text of at most numChars characters, or null, is returned unchanged.
	 */
	private String getWrappedText( String text, int numChars, String eolChar ) {

		if (text!=null && text.length()>numChars ) {

			String t = text.replaceAll( new StringBuffer().append( "(.{" ).append( numChars ).append( "})" ).toString(), new StringBuffer().append( "$1" ).append( eolChar ).toString() );

			t.charAt(0);

			return text.replaceAll( new StringBuffer().append( "(.{" ).append( numChars ).append( "})" ).toString(), new StringBuffer().append( "$1" ).append( eolChar ).toString() );

		}
		else {

			return text;

		}

	}

	/**
	 * The first option is the one the browser shows as chosen: after a failed submission it is the
	 * previously posted address, otherwise selected when given. Local addresses follow, leaving
	 * out the one already placed first; addresses A and B with selected B give options B, A.
	 */
	private String getIpAddressSelect(String inputStyle, String selected) {

		StringBuffer buf = new StringBuffer();

		buf.append( new StringBuffer().append( "<select " ).append( inputStyle ).append( " name='ipaddr' size='1'>" ).toString() );

		try {

			HostAddrUtility hca = new HostAddrUtility();

			String[] ipaddr = hca.getIPAddresses();

			// previousParameters is read here; it holds the last failure's values while
			// errorOccured is true.
			if (errorOccured) {

				buf.append( "<option>" );

				buf.append( htmlEncode( (String)previousParameters.get("ipaddr") ) );

				buf.append( "</option>" );

			}
			else
			{

				if (selected != null) {

					buf.append( "<option>" );

					buf.append( htmlEncode( selected ) );

					buf.append( "</option>" );

				}

			}

			for (int n = 0; n < ipaddr.length; n++) {

				// Addresses equal, ignoring case, to the first option are not listed twice.
				if (!errorOccured || !ipaddr[n].equalsIgnoreCase( (String) previousParameters.get("ipaddr") )) {

					if (selected == null || !ipaddr[n].equalsIgnoreCase( selected )) {

						buf.append( "<option>" );

						buf.append( ipaddr[n] );

						buf.append( "</option>" );

					}

				}

			}

		} catch (Exception e) {

			// If the addresses cannot be read, the select keeps only the first option, if any.
			FusionReactor.log("A problem occured while retrieving IP addresses of this computer.", e);

		}

		buf.append( "</select>" );

		return buf.toString();

	}

	/**
	 * Escapes the five HTML-significant characters, for example "a<'b'>" becomes
	 * "a&lt;&#39;b&#39;&gt;". Null is returned unchanged, so callers appending the result to a
	 * StringBuffer get the text "null".
	 */
	private static String htmlEncode(String text) {

		if (text == null) {

			return null;

		}

		StringBuffer out = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {

			char c = text.charAt(i);

			switch (c) {
				case '<': out.append( "&lt;" ); break;
				case '>': out.append( "&gt;" ); break;
				case '&': out.append( "&amp;" ); break;
				case '"': out.append( "&quot;" ); break;
				case '\'': out.append( "&#39;" ); break;
				default: out.append( c );
			}

		}

		return out.toString();

	}

	private void putPreviousParams(Map p) {

		// Replaces rather than merges, so values from an older failure do not survive.
		previousParameters.clear();

		previousParameters.putAll( p );

	}

	private void resetInstanceActionVars() {

		// Clears the queue and the stop-all and start-all answers, which belong to a single run.
		instanceActionList = null;
		instanceActionIndex = 0;
		stopAll = 0;
		startAll = 0;

	}

	private void resetEditFadVars() {

		instanceEditFADC = null;

	}

	private void resetInitialScanVars() {

		initialServerScan = null;

	}
	
	/**
	 * Also clears the action queue, which the first-run update fills.
	 */
	private void resetInitialUpdateVars() {

		initialUpdate = null;
		resetInstanceActionVars();
	}

	/**
	 * Runs addFramTarget for the instance once the page has loaded.
	 */
	private String addFramTargetScript(String friName) {

		return new StringBuffer().append( "<script language='javascript'>" ).append( "$(document).ready(function() {" ).append( "addFramTarget(\"" ).append( friName ).append( "\");" ).
		append( "});" ).
		append( "</script>" ).toString();

	}

	/**
	 * Runs setLoggersNew for the instance once the page has loaded.
	 */
	private String setLoggersNewScript(String friName, boolean useLoggersNew) {

		return new StringBuffer().append( "<script language='javascript'>" ).append( "$(document).ready(function() {" ).append( "setLoggersNew(\"" ).append( friName ).append( "\", \"" ).append( useLoggersNew ).append( "\");" ).
		append( "});" ).
		append( "</script>" ).toString();

	}

	/**
	 * Output goes to the FHtml given to the constructor when there is one, otherwise to
	 * AbstractCommand.
	 */
	public void write(String string) {

		if (fhtml==null) {

			super.write(string);

		}
		else {

			fhtml.write(string);

		}

	}

	private String getPre4InstanceWarningDiv() {

		return getWarningDiv(getPre4InstanceWarningText());
		
	}

	private String getCorruptInstanceWarningDiv(String instances) {
		
		return getWarningDiv(getCorruptInstanceWarningText(instances));

	}

	/**
	 * The help link and its text come from HelpTool.
	 */
	private String getPre4InstanceWarningText() {
		
		return new StringBuffer().
					append( "<b>Unsupported Configuration</b><br>" ).
					append( "FusionReactor Administration Manager has detected instances of FusionReactor with versions prior to 4. This is an unsupported configuration. Please use the Update links provided below to update these instances at the earliest opportunity.<br>" ).
					append( "<a href='" ).append( HelpTool.getHelp().getURL("instance.manager.unsupported.configs").toString() ).append( "' target='_blank'>" ).append( HelpTool.getHelp().getDisplayText("instance.manager.unsupported.configs") ).append( "</a>").toString();

	}

	private String getCorruptInstanceWarningText(String instances) {
		
		return new StringBuffer().
				append( "<b>Corrupt Configuration</b><br>" ).
				append( "The configuration of instance(s) " ).append( instances ).append( " appears to be corrupt. Please reinstall this instance and restart its container at the earliest opportunity." ).
				append( "<br>" ).append( "<a href='" ).append( HelpTool.getHelp().getURL("instance.manager.corrupt.configs").toString() ).append( "' target='_blank'>" ).
				append( HelpTool.getHelp().getDisplayText("instance.manager.corrupt.configs") ).append( "</a>").toString();

	}

	/**
	 * Wraps text in the warning table with its icon, followed by a line break.
	 */
	private String getWarningDiv(String text) {

		StringBuffer buf = new StringBuffer();

		buf.append( new StringBuffer().append( "<table class='warningTable' align='center'><tr><td width='50px' align='center'><img src='" ).append( Layout.frServe( "warningSign.png" ) ).append( "' name='warningSign'></td><td>" ).
		append( text ).append( "</td></tr></table>").toString() );

		buf.append( "<br>" );

		return buf.toString();

	}

	/**
	 * Text shown when the first-run update is cancelled: pre-4 instances get the must-update
	 * wording, plus a line when later-version instances also remain; with only later-version
	 * instances a milder text names this version; with neither the text is empty.
	 */
	private String getUpdateWarningMessage() {
		
		String currentVersion = FusionReactor.configuration.getStringValue("fr.version", "-");
		
		String message = "";
		
		List prefr4Instances = instMgr.getUpdatablePreFR4Instances();
		List postfr4Instances = instMgr.getUpdatablePostFR4Instances(currentVersion);

		if (!prefr4Instances.isEmpty()) {

			message = new StringBuffer().append( message ).
			append( "<p>The update did not complete and some or all instances of FusionReactor remain at versions prior to 4.0.0.</p>" ).
			append( "<p>Although these instances will continue to run, this is an unsupported configuration and these instances may not behave correctly.</p>" ).
			append( "<p><b>They must be updated at the earliest opportunity by clicking the update link next to each instance.</b></p>").toString();
			
			if (!postfr4Instances.isEmpty()) {
				
				message = new StringBuffer().append( message ).
				append( "<br>" ).
				append( "<p>Additional instances of FusionReactor with versions after 4.0.0 may also be updated, by clicking the update link next to each instance.</p>").toString();

			}
			
		}
		else if (!postfr4Instances.isEmpty()) {

			message = new StringBuffer().append( message ).
			append( "<p>The update did not complete and some or all instances of FusionReactor remain at versions prior to " ).append( currentVersion ).append( ".</p>" ).
			append( "<p><b>They may updated by clicking the update link next to each instance.</b></p>").toString();

		}
		
		return message;
		
	}

	/**
	 * Keeps the notification in line with the manager's current instances; register and deregister
	 * are both idempotent.
	 */
	private void updatePre4InstanceNotification() {
		
		if (instMgr.hasPre4Instance()) {

			registerPre4InstanceNotification();
			
		} else {
			
			deregisterPre4InstanceNotification();
			
		}
		
	}
	
	private void updateCorruptInstanceNotification() {

		if (instMgr.hasCorruptInstance()) {
			
			registerCorruptInstanceNotification();
			
		} else {
			
			deregisterCorruptInstanceNotification();
			
		}
		
	}
	
	/**
	 * Registers only when none is registered, creating the shared notification source on first
	 * use.
	 */
	public static void registerPre4InstanceNotification() {

		if (pre4InstanceNotification==null) {

			if (notificationSource==null) {

				initializeNotificationSource();

			}

			pre4InstanceNotification = new DefaultNotification("Warning - Instances Not Updated", 
						"FusionReactor Administration Manager has detected instances of FusionReactor with versions prior to 4. This is an unsupported configuration. Please use the Update links provided in the Instance Manager to update these instances at the earliest opportunity.",
						(short) 1, false, notificationSource);
			
			NotificationManager.instance().registerNotification(pre4InstanceNotification);

		}

	}

	/**
	 * Clears the field after deregistering so a later register builds a new notification.
	 */
	public static void deregisterCorruptInstanceNotification() {

		if (corruptInstanceNotification!=null) {

			NotificationManager.instance().deregisterNotification(corruptInstanceNotification);
			corruptInstanceNotification = null;

		}

	}

	public static void registerCorruptInstanceNotification() {

		if (corruptInstanceNotification==null) {

			if (notificationSource==null) {

				initializeNotificationSource();

			}

			corruptInstanceNotification = new DefaultNotification("Warning - Corrupt Instances", 
						"FusionReactor Administration Manager has detected instances of FusionReactor with corrupted configurations. Please use the Instance Manager to reinstall this instance and restart its container at the earliest opportunity.",
						(short) 1, false, notificationSource);
			
			NotificationManager.instance().registerNotification(corruptInstanceNotification);

		}

	}

	public static void deregisterPre4InstanceNotification() {

		if (pre4InstanceNotification!=null) {

			NotificationManager.instance().deregisterNotification(pre4InstanceNotification);
			pre4InstanceNotification = null;

		}

	}

	/**
	 * Fixed name and identifier shared by both instance notifications.
	 */
	private static void initializeNotificationSource() {
		notificationSource = new INotificationSource() {
			public String getName() {
				return "Instance Manager";
			}
			public String getID() {
				return "49e3a9b0-a25d-11e0-8264-0800200c9a66";
			}
		};
	}

	/**
	 * First-run scan wizard with stages confirm, pre-scan, scan and post-scan; rootScanDir is only
	 * shown as text.
	 */
	private class InitialServerScan extends InstanceAction {
		private String rootScanDir = "";
		public InitialServerScan(String rootScanDir) {
			this.rootScanDir = rootScanDir;
		}

		/**
		 * The first processStage call shows the confirmation.
		 */
		private AjaxPopup.Stage stage = new ConfirmScanningStage();

		private class ConfirmScanningStage extends AjaxPopup.Stage {
			/**
			 * Offers Skip and Run Scan, which reload with scan=no or scan=yes.
			 */
			public String process(Map params) {
				stage = new PreScanStage();
				buttons = AjaxPopup.getButtons(new String[] {"skip","scan"},
						new String[] {"Skip", "Run Scan"},
						new String[] {"reloadPopupContent(\"initialscanpopup\", \"scan=no\");",
									  "reloadPopupContent(\"initialscanpopup\", \"scan=yes\");"} );
				return "<p>The FusionReactor Instance Manager can scan your environment and assist you by automatically " +
						"detecting and configuring server instances to be monitored by FusionReactor.</p><br>" +
						"<p><b>We recommend running this server scan.</b></p>" +
						"<p>Would you like to run a server scan to detect installed servers on the following filesystems?</p>" +
						"<b>" + rootScanDir + "</b>" +
						"<br><br>" +
						"</td></tr></table>" +
						AjaxPopup.onEnterScript("scan");
			}
		}
		private class PreScanStage extends AjaxPopup.Stage {
			public String process(Map params ) {
				// scan=yes shows the wait dialog and a reload script that runs ScanStage in the
				// next request; any other answer ends the wizard.
				String scan = (String)params.get("scan");
				if( scan.equalsIgnoreCase("yes") ) {
					stage = new ScanStage();
					buttons = null;
					return "<p>Scanning...</p><br>" +
							embedFlash("waitDialog",
								"waitDialog",
								"359",
								"25",
								getProgressBarFlashVars(300),
								"#ffffff")
								+ getReloadScript("initialscanpopup");
				}
				stage = null;
				return null;
			}
		}
		private class ScanStage extends AjaxPopup.Stage {
			/**
			 * Runs scanServers on a separate thread and joins it, so this request waits until the
			 * scan and the saving of servers.xml are done. The scan uses the rootDir and
			 * searchDepth of the FInstance object that created this wizard.
			 */
			public String process(Map params) {
				FusionReactor.log( "Scanning " + rootScanDir + " for target servers..." );
				scanRunnable = new ServerScanRunnable(rootDir, searchDepth);
				Thread scanThread = new Thread(scanRunnable);
				scanThread.start();
				stage = null;
				String OKButtonHTML = AjaxPopup.getButtons(new String[] {"ok"},
						new String[] {"OK"},
						new String[] { "reloadPopupContent(\"initialscanpopup\");" } );
				try {
					scanThread.join();
					// More than one entry counts as a find and the number shown is size minus one:
					// 3 entries read 2 servers, 2 entries read 1 server; with one entry or none
					// the scan reports nothing compatible.
					if( servers.size() > 1 ) {
						stage = new PostScanStage();
						buttons = AjaxPopup.getButtons(new String[] {"next"},
								new String[] {"Next"},
								new String[] { "reloadPopupContent(\"initialscanpopup\");" } );

						return "<p>FusionReactor Instance Manager has completed the scan and has detected <b>" +
								(servers.size()-1) + (servers.size() > 2 ? " servers" : " server") +
								"</b> containing instance(s) which may be monitored by FusionReactor.</p><br>" +
								"<p>In the next step you may select which instances should be monitored by FusionReactor." +
								"</td></tr></table>" +
								AjaxPopup.onEnterScript("next");
					} else {
						buttons = OKButtonHTML;
						return "<p>Scan has completed successfully but did not find any servers compatible with FusionReactor</p>" +
								"</td></tr></table>" +
								AjaxPopup.onEnterScript("ok");
					}
				} catch (InterruptedException e) {
					buttons = OKButtonHTML;
					return "<p>Scanning was interrupted</p><br>" + "</td></tr></table>" +
								AjaxPopup.onEnterScript("ok");
				}
			}
	    }

		private class PostScanStage extends AjaxPopup.Stage {
			/**
			 * Lists only server instances without a FusionReactorInstance, with boxes named
			 * uniqueName,instanceName,n} as in the main table, so addmultiplehandler reads both
			 * the same way. servers is sorted first so n matches the handler's sort; showError
			 * false keeps an empty selection silent.
			 */
			public String showInstances() {
				StringBuffer buf = new StringBuffer();
				int numInstances = 0;
				Collections.sort(servers);

				buf.append("<p>FusionReactor Instance Manager has detected the following instances. Please select the instances which you would like to have monitored by FusionReactor.<br><br></p>");
				buf.append("<div><div class='sectionTitle'>Detected Server Instances</div><div class='sectionContent'>");
				buf.append("<div style='overflow-y:auto; height:320px; valign:top;'>");
				buf.append("<table class='serverScanOutput' border='0' width='100%'>");
				for (int n=0; n<servers.size(); n++) {
					ServerInfo sInfo = (ServerInfo)servers.get(n);
					String uniqueName = sInfo.getUniqueName();
					InstanceInfo[] iInfo = sInfo.getInstances();
					boolean hasFreeInstances = hasServerFreeInstance(sInfo);
					if (hasFreeInstances) {
						buf.append("<tr><td class='popupTd' colspan='2'>");
						buf.append(uniqueName);
						buf.append("</td></tr>");
						if (iInfo!=null) {
							for (int p=0; p<iInfo.length; p++) {
								String instName = iInfo[p].getName();
								// only instances without a FusionReactor instance are offered for selection
								FusionReactorInstance fri = getFusionReactorInstance(sInfo, instName);
								if (fri == null) {
									buf.append("<tr class='lightTableRow'><td style='font-size:10px;'>");
									buf.append(instName);
									buf.append("</td>");
									buf.append("<td>");
									// Ids count only the listed boxes, matching the numInstances
									// passed to getSelectedInstances.
									buf.append("<input type='checkbox' name='" + uniqueName + "," + instName + "," + n + "}'" + "id='instance" + numInstances + "'></input>");
									buf.append("</td>");
									buf.append("</tr>");
									numInstances++;
								}
							}
						}
						buf.append("<tr><td>&nbsp;</td></tr>");
					}
				}
				buf.append("</table></div></div>");
				buttons = AjaxPopup.getButtons(new String[]{"ok"},
						new String[]{"Install Instances"},
						new String[]{"getSelectedInstances(" + numInstances + ", \"addmultiplehandler\", \"false\");"});
				return buf.toString();
			}

			@Override
			public String process(Map map) {
				stage = null;
				return showInstances()  + AjaxPopup.onEnterScript("ok");
			}
		}
		private ServerScanRunnable scanRunnable;

		/**
		 * Wraps scanServers for the scan thread; exceptions are dropped and finished is set either
		 * way.
		 */
		private class ServerScanRunnable implements Runnable {
			private String root;
			private String depth;
			private boolean finished = false;

			public ServerScanRunnable(String root, String depth) {
				this.root = root;
				this.depth = depth;
				finished = false;
			}

			public void run() {
				try {
					scanServers(root, depth);
				} catch (Exception e) {
				}
				finished = true;
			}

			public boolean finished() {
				return finished;
			}
		}

		/**
		 * Null once no stage remains, which makes getInitialScanContent drop the wizard.
		 */
		public String processStage(Map params) {
			if (stage != null) {
				String stageOutput = stage.process(params);
				return getLargePopupContentTable(stageOutput, rootScanDir);
			} else {
				return null;
			}
		}
	}

	private static class InitServersSemaphore {}

	private class InitialUpdate extends InstanceAction {
		private AjaxPopup.Stage stage = new ConfirmUpdateStage();

		private InitialUpdate() {
			super();
		}

		private class ConfirmUpdateStage extends AjaxPopup.Stage {
			public String process(Map params) {
			   	// Lists the pre-4 instances, which must be updated, and the later-version ones
			   	// with boxes. Update Instances sends the ticked names to initialupdatehandler,
			   	// which also queues every pre-4 instance; Cancel reloads with update=no.
			   	String currentVersion = FusionReactor.configuration.getStringValue("fr.version", "-");

				List preFr4Instances = instMgr.getUpdatablePreFR4Instances();
				List postFr4Instances = instMgr.getUpdatablePostFR4Instances(currentVersion);
				String info = "This version (" + currentVersion + ") of FusionReactor Administration Manager has detected";
				stage = new PreUpdateInstancesStage();
				buttons = AjaxPopup.getButtons(new String[] {"skip","yes"},
						new String[] {"Cancel", "Update Instances"},
						new String[] {"reloadPopupContent(\"initialupdatepopup\", \"update=no\");",
									  "getSelectedInstancesToUpdate(" + postFr4Instances.size() + ", \"initialupdatehandler\", \"false\");"} );
				// The wording depends on which of the two groups is non-empty.
				if( !preFr4Instances.isEmpty() && !postFr4Instances.isEmpty() ) {
					info += " versions of FusionReactor prior to 4.0.0. These must now be updated. " +
							"Additional instances of FusionReactor with versions after 4.0.0 " +
							"may also be updated, by checking their boxes below.";
				} else if( !preFr4Instances.isEmpty() ) {
					info += " versions of FusionReactor prior to 4.0.0. These must now be updated.";
				} else if( !postFr4Instances.isEmpty() ) {
					info += " prior versions of FusionReactor which may be updated.";
				}
				return "<p>" + info + "</p><br>" + showInstances() +"</td></tr></table>" +
						AjaxPopup.onEnterScript("yes");
			}
		}

		private class PreUpdateInstancesStage extends AjaxPopup.Stage {
			public String process(Map params) {
				// update=yes runs updateAllInstances in the page, which navigates to
				// updateallinstanceshandler; any other answer shows the text of
				// getUpdateWarningMessage.
				String update = (String)params.get("update");
				stage = null;
				if( update.equalsIgnoreCase("yes") ) {
					return callScript("updateAllInstances();");
				} else {
					buttons = AjaxPopup.getButtons(new String[] {"ok"}, new String[] {"OK"},
							new String[] {"showView();"} );
					return getUpdateWarningMessage() + "</td></tr></table>" +
							AjaxPopup.onEnterScript("ok");
				}
			}
		}

		public String processStage(Map params) {
			if (stage != null) {
				String stageOutput = stage.process(params);
				// The subtitle counts the queued actions, such as "2 updatable instances"; the
				// queue was filled by the initial=update branch of doCommand.
				return getSmallPopupContentTable(stageOutput, instanceActionList.size() + ((instanceActionList.size()>1)?" updatable instances":" updatable instance"));
			} else {
				return null;
			}
		}
		/**
		 * Pre-4 instances are listed without boxes, since they are always updated; later-version
		 * ones get boxes frinstance0, frinstance1 and so on whose names end in } for splitting.
		 */
		private String showInstances() {
			List preFr4Instances = instMgr.getUpdatablePreFR4Instances();
			List postFr4Instances = instMgr.getUpdatablePostFR4Instances(FusionReactor.configuration.getStringValue("fr.version", "-"));
			StringBuffer buf = new StringBuffer();
			buf.append("<div><div class='sectionTitle'>Updateable Instances</div><div class='sectionContent'>");
			buf.append("<div style='overflow-y:auto; height:300px; valign:top;'>");
			if( !preFr4Instances.isEmpty() ) {
				buf.append("<table class='serverScanOutput' border='0' width='100%'>");
				buf.append("<tr> <td><b>Instances that must be updated:</b></td></tr>");
				Iterator i = preFr4Instances.iterator();
				while( i.hasNext() ) {
					FusionReactorInstance fri = (FusionReactorInstance)i.next();
					buf.append("<tr class='lightTableRow'><td style='font-size:12px;'>");
					buf.append(fri.getReactorInstanceName());
					buf.append("</td>");
					buf.append("<td>");
					buf.append("FR " + fri.getFusionReactorVersion());
					buf.append("</td>");
					buf.append("</tr>");
					buf.append("<tr><td>&nbsp;</td></tr>");
				}
				buf.append("</table>");
				buf.append("<br>");
			}

			if( !postFr4Instances.isEmpty() ) {
				buf.append("<table class='serverScanOutput' border='0' width='100%'>");
				buf.append("<tr> <td><b>Instances that can be updated:</b></td></tr>");

				for (int i=0; i<postFr4Instances.size(); i++) {
					FusionReactorInstance fri = (FusionReactorInstance)postFr4Instances.get(i);
					buf.append("<tr class='lightTableRow'><td style='font-size:12px;'>");
					buf.append(fri.getReactorInstanceName());
					buf.append("</td>");
					buf.append("<td>");
					buf.append("FR " + fri.getFusionReactorVersion());
					buf.append("</td>");
					buf.append("<td>");
					buf.append("<input type='checkbox' name='" + fri.getReactorInstanceName() + "}'" + "id='frinstance"+i+"'></input>");
					buf.append("</td>");
					buf.append("</tr>");
					buf.append("<tr><td>&nbsp;</td></tr>");
				}
				buf.append("</table>");
			}
			buf.append("</div></div>");
			return buf.toString();
		}

	}

	/**
	 * One-screen message for a concurrency error, with a Finish button returning to the view.
	 */
	private class OperationUnavailable extends InstanceAction {

		private class OperationUnavailableStage extends AjaxPopup.Stage {
			public String process(Map params) {
				stage = null;
				buttons = AjaxPopup.getButtons(new String[] {"finish"}, new String[] {"Finish"},
						new String[] {cmdPrefix + "?mode=view\""} );
				// operation is the verb passed by the handler, such as Adding or Deleting.
				return "<p>" + operation + " error:\nPossibly another user has modified this instance concurrently. Please try again later. </p>"
						+ "</td></tr></table>" + AjaxPopup.onEnterScript("finish");
			}
		}
		private String friName = null;
		private String operation = null;
		private AjaxPopup.Stage stage = new OperationUnavailableStage();

		public OperationUnavailable(String operation, String friName) {
			this.operation = operation;
			this.friName = friName;
		}

		public String processStage(Map params) {
			if (stage != null) {
				String stageOutput = stage.process(params);
				return getSmallPopupContentTable(stageOutput, friName);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Used to edit FusionAnalytics Connector settings
	 */
	private class InstanceEditFAC extends InstanceAction {
		private IFRAMDescriptor descriptor = null;
		private String subtitle = "";
		private String referencedPopup = null;

		/**
		 * Looks the instance up by name and opens its fram.conf with the lock bypassed when the
		 * file exists; descriptor stays null otherwise. referencedPopup records which wizard to
		 * return to when this one is opened from an add or update run.
		 */
		public InstanceEditFAC(String friName) {
			this.fri = instMgr.getInstance(friName);
			File confFolder = new File(fri.getFusionReactorHome() + "/instance/" + fri.getReactorInstanceName() + "/conf");
			File file = new File(confFolder, "fram.conf");
			if (file.exists()) {
				this.descriptor = new FRAMDescriptor_Old(file);
				this.descriptor.setBypassLock(true);
			}
			stage = new WelcomeStage();
			if( instanceActionList != null ) {
				// Any queue other than an add queue returns to the update popup.
				referencedPopup =  (instanceActionList instanceof AddInstanceActionList) ?
						"showaddinstancepopup" : "showupdatepopup";
			}
		}

		public InstanceEditFAC(FusionReactorInstance fri) {
			this(fri.getReactorInstanceName());
		}
		public String getSubtitle() {
			return subtitle;
		}
		public IFRAMDescriptor getDescriptor() {
			return descriptor;
		}
		/**
		 * Re-reads fram.conf after a remote save so the wizard shows stored values; a missing file
		 * keeps the old descriptor.
		 */
		public void reloadDescriptor() {
			File confFolder = new File(fri.getFusionReactorHome() + "/instance/" + fri.getReactorInstanceName() + "/conf");
			File file = new File(confFolder, "fram.conf");
			if (file.exists()) {
				this.descriptor = new FRAMDescriptor_Old(file);
				this.descriptor.setBypassLock(true);
			}
		}

		/**
		 * Returns HTML for a form to edit the log rotation and lock settings of a selected FusionReactor instance.
		 */
		private String getLogSettingsForm() {
			
			// Values come from the last failed submission, else from the descriptor, else from
			// defaults: periodic mode, 60 and unlocked.
			String friName = fri.getReactorInstanceName();
			int pollHours = 0;
			int pollMinutes = 0;
			int pollInterval = 0;
			String pollString = "";
			boolean locked = false;
			short mode = 0;
			
			// mode 0 is periodic rotation, mode 1 is rotation at a fixed time of day
			if (errorOccured) {
				// framMode PERIODIC gives mode 0, any other value 1.
				mode = ( ((String)previousParameters.get("framMode")).equalsIgnoreCase("PERIODIC") ? (short)0 : (short)1 );
				pollString =  (String) previousParameters.get("framPoll");
				locked = previousParameters.get("locked") != null;
			} else if (descriptor != null) {
				mode = descriptor.getPollType();
				if (mode == 0) {
					pollInterval = descriptor.getPollInterval();
					pollString = String.valueOf(pollInterval);
				} else {
					// Fixed mode shows HH:MM with leading zeros: 9 hours and 5 minutes give 09:05.
					pollHours = descriptor.getPollHours();
					pollMinutes = descriptor.getPollMinutes();
					String hourPart = pollHours < 10? "0" + pollHours: "" + pollHours;
					String minutePart = pollMinutes < 10? "0" + pollMinutes: "" + pollMinutes;
					pollString = hourPart + ":" + minutePart;
				}
				locked = descriptor.isLocked();
			} else {
				pollString = "60";
				locked = false;
			}
	
			StringBuffer buf = new StringBuffer();
	
			// Posts to the remote configuration page with ignore_mode=finstance; jQuerySubmitForm
			// sends it, so onsubmit returns false.
			buf.append("<form name='editfadc' acceptCharset='UTF-8' id='editfadc' action='" + Layout.frLink("fconfigureremotely") 
					   + "?ignore_mode=finstance' method='post' onsubmit='return false;'>");	

			buf.append("<div>"
				+ "<div class='sectionTitle'>Log Rotation Settings</div>"
				+ "<div class='sectionContent'>");

			buf.append("<table cellspacing='0' cellpadding='0' border='0'>" +
					
					"<tr>"
					+ "<td class='popupTd' width='20%' nowrap valign='top'>Rotation Mode:&nbsp;</td>"
					+ "<td width='30%' valign='top' colspan='2' ><select name='framMode'" + 
					"onChange='document.editfadc.framPoll.value=\"\";'>"
					+ "<option value='PERIODIC'" + ((mode == 0)? "selected='selected'":"") + ">Periodic - Rotate every 'n' minutes</option>"
					+ "<option value='FIXED'" + ((mode == 1)? "selected='selected'":"") + ">Fixed - Rotate at the same time every day</option>"
					+ "</select>" + "</td>" + "</tr>"
					+ "<tr><td></td><td class='popupHelptext' colspan='2'>Selects whether the logs will be rotated periodically or once a day at a given time.<br><br></td></tr>"
					
					+ "<tr>"
					+ "<td class='popupTd' width='20%' nowrap valign='top'>Rotate Every/At:&nbsp;</td>"
					+ "<td width='30%' valign='top' colspan='2'>" + 
					"<input type='text'" +
					" name='framPoll' alt='A numeric or time value used by the retention strategy.' title='A numeric or time value used by the retention strategy.' value='" + escapeAttribute(pollString) + "'>" + "</td>" 
					+ "</tr>"
					+ "<tr><td></td><td class='popupHelptext' colspan='2'>A numeric or time value used by the retention strategy:<br>"
					+ "<b>Periodic</b> - the period between rotations, in minutes.<br>"
					+ "<b>Fixed</b> - the time (of the form HH:MM in the 24-hour system) to perform rotation, daily."
					+ "<br></td></tr></table></div>");

			buf.append("<br><br>");
			buf.append("<div>"
					+ "<div class='sectionTitle'>Lock Settings</div>"
					+ "<div class='sectionContent'>");

			buf.append("<table cellspacing='0' cellpadding='0' border='0'>" +
					
					"<tr>"
					+ "<td class='popupTd' width='20%' nowrap valign='top'>Locked:&nbsp;</td>"
					+ "<td valign='top' colspan='2'>" + 
					"<input type='checkbox'" +
					" name='locked' id='locked' alt='FusionAnalytics Connector Settings can only be edited on a FusionReactor Administration Manager instance.' title='FusionAnalytics Connector Settings can only be edited on a FusionReactor Administration Manager instance.'" +
					"value='true'" + (locked? "checked='checked'" : "") + ">" + "</td>" 
					+ "</tr>"
					+ "<tr><td></td><td class='popupHelptext' colspan='2'>Check this box to prevent users of individual instances changing FusionAnalytics Conenctor and Log Rotation settings.<br><a href='" + HelpTool.getHelp().getURL("fac.locked").toString() + "' target='_blank'>" + HelpTool.getHelp().getDisplayText("fac.locked") + "</a></td></tr>"
					+ "</table><input type='hidden' name='framPage' value='poll'><input type='hidden' name='friName' value='" + friName + "'></form></div></table>") ;

			return buf.toString();
		}
		
		/**
		 * Returns HTML for a form to edit the FusionAnalytics Connector settings of a selected FusionReactor instance.
		 */
		private String getFASettingsForm() {
	        
			String friName = fri.getReactorInstanceName();

			// The mode comes from the descriptor unless saveParams stored a different choice.
			int mode = descriptor.getFACMode();
			if (savedParameters != null && useSavedParams) {
				mode = Integer.parseInt((String)savedParameters.get("fram__sendmode"));
			}

	        StringBuffer buf = new StringBuffer();

			buf.append("<form name='editfadc' id='editfadc' acceptCharset='UTF-8' action='" + Layout.frLink("fconfigureremotely") + "?ignore_mode=finstance' method='post' onsubmit='return false;'>"

					);
			
			buf.append("<div>" +
					"<div class='sectionTitle'>FusionAnalytics Connector</div>" +
					"<div class='sectionContent'>" +
					"<table cellspacing='0' cellpadding='0' border='0'>" +
					
					"<tr>" +
					"<td class='popupTd' width='20%' nowrap valign='top'>Connector Mode:&nbsp;</td>" +
					"<td width='30%' valign='top' colspan='2' >" + 
					"<select name='" + "fram__sendmode" + "' onchange='saveParams(\"editfadc\");'>" +
					"<option value='" + 1 + "'" + ((mode == 1)? "selected='selected'":"") + ">" + FRAMMode.decode((short) 1) +"</option>" +
					"<option value='" + 0 + "'" + ((mode == 0)? "selected='selected'":"") + ">" + FRAMMode.decode((short) 0) +"</option>" +
					"<option value='" + 2 + "'" + ((mode == 2)? "selected='selected'":"") + ">" + FRAMMode.decode((short) 2) +"</option>" +
					"<option value='" + 3 + "'" + ((mode == 3)? "selected='selected'":"") + ">" + FRAMMode.decode((short) 3) +"</option>" +
					"</select>" +
					"</td>" +
					"</tr>" +
					"<tr><td></td><td class='popupHelptext' colspan='2'>  Controls how the FusionAnalytics Connector will handle log files for transfer to FRAM or FusionAnalytics DataCollector.<br><br></td></tr>" +
					"</table>" +
					"</div>" +
					"</div>");

			buf.append("<br><br>");
			buf.append("<div>" +
					"<div class='sectionTitle'>FRAM Service</div>" +
					"<div class='sectionContent'>" + getFRAMTargetTable() +
					"<table><tr><td class='popupHelptext'>The URL of a single FusionReactor Administration Manager server, which will handle log archiving and transfer for this instance.</td></tr></table>" +
					"</div>" +
					"</div>");

			buf.append("<br><br>");
			buf.append("<div>" +
					"<div class='sectionTitle'>FusionAnalytics Targets " + "&nbsp;" +
					"<a href='javascript:reloadPopupContent(\"editfadcpopup\", \"action=addtarget\");'>" +
					"<img src='" + Layout.frServe("instance-add.gif") +"/' border='0' alt='Add New Target' title='Add New Target'></a></div>" +
					"<div class='sectionContent'>" + getFADCTargetsTable() +
					"<table><tr><td class='popupHelptext'>Zero or more URLs, which point to FusionAnalytics DataCollectors.  These will be the recipients of archives processed by the FusionAnalytics Connector." +
					"</td></tr></table>" +
					"</div>" +
					"</div>");

			buf.append("<div align=right style='padding-top:10px;'>" +
					"We recommend all targets are tested before proceeding." +
					"</div>");
			
	        buf.append("<input type='hidden' name='friName' value='" + friName + "'>");
	        
	        buf.append("</form></table>");

	     	return buf.toString();
		}
		
		
		/**
		 * This method creates an HTML table with editing capability for the FRAM target.
		 * 
		 * @return the HTML of the FRAM target table
		 */
		private String getFRAMTargetTable() {

			StringBuffer buf = new StringBuffer();
			
			// Shows the single FRAM target without credentials, with edit, test and delete links;
			// delete sends id 999, which EditSettingsStage reads as the FRAM target. Without a
			// target an add link appears.
			URL framTarget = null;
			String urlString = "";
			String username = "";
			String password = "";
			
			// The descriptor may be null
			if (descriptor != null) {
				framTarget = descriptor.getFRAMTarget();
			}

			if (framTarget != null) {
				urlString = URLUtils.getURLWithoutAuthority(descriptor.getFRAMTarget()).toString();
				username = URLUtils.getUsername(descriptor.getFRAMTarget());
				password = URLUtils.getPassword(descriptor.getFRAMTarget());
				
				buf.append("<div style='overflow-y:auto; overflow-x:auto; max-height: 53px; height:expression( this.scrollHeight > 53 ? \"53px\" : \"auto\"" +
						" ); width:100%;'>");

				buf.append("<table class='serverScanOutput' border='0' width='100%' style='max-width: 100%; word-wrap: break-word; table-layout: fixed;'>");

				buf.append("<tr class='tableHeader'><td width='60px'>&nbsp;</td>" +
						"<td width='230px' style='padding:2px;'>URL</td>" +
						"<td style='padding:2px;'>Status</td></tr>");

				buf.append("<tr class='lightTableRow'><td valign='top'>");
				
				buf.append(
				"<a href='javascript:reloadPopupContent(\"editfadcpopup\", \"action=editframtarget\");'>" +
        		"<img src='" + Layout.frServe("iconEdit.gif") + "/' border='0' alt='Edit FRAM Target' title='Edit FRAM Target'></a>");

				buf.append(
				"<a href='javascript:checkSavedFramTarget();'>" +
				"<img src='" + Layout.frServe("iconCheck.gif") + "/' border='0' alt='Check FRAM Target' title='Check FRAM Target'></a>");

				buf.append(
				"<a href='javascript:reloadPopupContent(\"editfadcpopup\", \"id=999&action=deleteframtarget\");'>" +
				"<img src='" + Layout.frServe("iconDelete.gif") + " ' border='0' alt='Delete FRAM Target' title='Delete FRAM Target'></a>");

				buf.append("</td>");

				buf.append("<td valign='top' style='font-size:10px;'>");
				buf.append(urlString);
				buf.append("</td>");

				buf.append("<td style='font-size:10px;' valign='top' id='statusfram'>");
				buf.append("</td>");

				buf.append("</tr>");
				buf.append("</table></div>");
			} else {
				buf.append("<table cellspacing='0' cellpadding='0' border='0' width='100%'>" + 
		                "<tr><td class='popupTd' nowrap valign='top' colspan='3'>" + "No FusionReactor Administration Manager defined." +
		                "<br>Click to add a target: <a href='javascript:reloadPopupContent(\"editfadcpopup\", \"action=addframtarget\");'>" + 
		                "<img src='" + Layout.frServe("instance-add.gif") + "/' border='0' alt='Add FRAM Target' title='Add FRAM Target'></a>" +
		                "</td></tr></table>");
			}
			return buf.toString();
		}
		
		
		private String getFADCTargetsTable() {

			StringBuffer buf = new StringBuffer();

			Target[] targets = null;

			// The descriptor may be null
			if (descriptor != null) {
				targets = descriptor.getTargets();
			}

			if (targets != null && targets.length > 0) {

				buf.append("<div style='overflow-y:auto; overflow-x:auto; max-height: 53px; height:expression( this.scrollHeight > 53 ? \"53px\" : \"auto\"" +
						" ); width:100%'>");

				buf.append("<table class='serverScanOutput' border='0' width='100%' style='max-width: 100%; word-wrap: break-word; table-layout: fixed;'>");

				buf.append("<tr class='tableHeader'><td width='60px'>&nbsp;</td>" +
						"<td width='230px' style='padding:2px;'>URL</td>" +
						"<td style='padding:2px;'>Status</td></tr>");
				
				// Each target's hash is its id in the action links and in its status cell id,
				// which doStatus fills after a test.
				for (int i = 0; i < targets.length ; ++i) {
					
					URL url = null;
					
					url = URLUtils.getURLWithoutAuthority(targets[i].getURL());
					
					URLUtils.getPassword(targets[i].getURL());
					URLUtils.getUsername(targets[i].getURL());
					
					long hash = targets[i].getHash();

					buf.append("<tr class='lightTableRow'><td valign='top'>");

					buf.append("<a href='javascript:reloadPopupContent(\"editfadcpopup\", \"id=" + hash + "&action=edittarget\");'>" +
	           		 		   "<img src='" + Layout.frServe("iconEdit.gif") + "/' border='0' alt='Edit Target' title='Edit Target'></a>");

					buf.append("<a href='javascript:jQueryCheckFADCTarget(\"" + hash + "\");'>" +
			                  "<img src='" + Layout.frServe("iconCheck.gif") + "/' border='0' alt='Check Target' title='Check Target'></a>");

					buf.append("<a href='javascript:reloadPopupContent(\"editfadcpopup\", \"id=" + hash + "&action=deletetarget\");'>" +
			                  "<img src='" + Layout.frServe("iconDelete.gif") + " ' border='0' alt='Delete Target' title='Delete Target'></a>");

					buf.append("</td>");

					buf.append("<td style='font-size:10px;' valign='top'>");
					buf.append(url);
					buf.append("</td>");

					buf.append("<td style='font-size:10px;' valign='top' id='status" + hash + "'>");
					buf.append("</td>");

					buf.append("</tr>");					
				}
				buf.append("</table></div>");
			} else {
				buf.append("<table cellspacing='0' cellpadding='0' border='0' width='100%'><tr><td class='popupTd' nowrap valign='top' colspan='3'>No FusionAnalytics DataCollector defined.<br>Click the plus sign above to add a target. </td></tr></table>");
			}
			return buf.toString();
		}
	
		/**
		 * id Integer.MAX_VALUE means a new target, any other id the target with that hash.
		 * countNumber is the suffix of every field name, matching the names buildFADCUrl and
		 * AddTargetStage read; a new target uses Integer.MAX_VALUE as suffix.
		 */
		private String getFADCTargetForm(long id) {
			int countNumber = Integer.MAX_VALUE;
			String host = "";
			String port = "8400";
			String appName = fri.getReactorInstanceName();
			String dataCollector = "faDataCollector-1";
			boolean https = false;
			String username = "";
			String password = "";
			
			// After a failed save the fields are refilled from previousParameters using the same
			// suffix.
			if (errorOccured) {
				String num = (id == Integer.MAX_VALUE ? ""+Integer.MAX_VALUE : ""+descriptor.getCountNumber(id));
				host = (String)previousParameters.get("facHost" + num);
				port = (String)previousParameters.get("facPort" + num);
				appName = (String)previousParameters.get("facApp" + num);
				dataCollector = (String)previousParameters.get("facDc" + num);
				https = previousParameters.get("facHttps" + num) != null;
				username = (String)previousParameters.get("fac__processor__rest__" + num + "__username");
				password = (String)previousParameters.get("fac__processor__rest__" + num + "__password");
				countNumber = Integer.parseInt(num);
			} else {
				if (id != Integer.MAX_VALUE) {
					countNumber = this.descriptor.getCountNumber(id);
					Target target = this.descriptor.getTarget(id);
					URL targetUrl = target.getURL();
					
					String url = URLUtils.getURLWithoutAuthority(targetUrl).toString();
					username = URLUtils.getUsername(targetUrl);
					password = URLUtils.getPassword(targetUrl);
					
					https = url.startsWith("https://");
					url = url.substring(url.indexOf("//") + 2);	
					
					String[] urlParts = url.split("/");
					String[] serverParts = urlParts[0].split(":");
							
					host = serverParts[0];
					port = serverParts[1];
					appName = urlParts[3];
					dataCollector = urlParts[4];
				}				
			}
			
			StringBuffer buf = new StringBuffer();
			
			buf.append("<form name='editfadctarget' acceptCharset='UTF-8' id='editfadctarget' action='" + Layout.frLink("fconfigureremotely") + "?ignore_mode=finstance' method='post'>");
			buf.append("<div>");
			buf.append("<div class='sectionTitle'>FusionAnalytics Target</div>");
			buf.append("<div class='sectionContent'>");
			buf.append("<table cellspacing='0' cellpadding='0' border='0'>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='15%' nowrap valign='top'>Host:&nbsp;</td>");
			buf.append("<td valign='top'>");
			buf.append("<input type='text'");
			buf.append(" name='facHost" + countNumber + "'");
			buf.append("id='facHost" + countNumber + "'");
			buf.append("alt='The host of a FusionAnalytics Server.' title='The host of a FusionAnalytics Server.' value='" + encodeAttribute(host) + "' size='15'>");
			buf.append("</td>");
			buf.append("<td class='popupTd' width='15%' nowrap valign='top'>Port:&nbsp;</td>");
			buf.append("<td width='25%' valign='top'>");
			buf.append("<input type='text' ");
			buf.append("name='facPort" + countNumber + "'");
			buf.append("id='facPort" + countNumber + "'");
			buf.append("alt='The port the FusionAnalytics Server is running on.' title='The port the FusionAnalytics Server is running on.' value='" + encodeAttribute(port) + "'size='5'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>The hostname and port number of the machine on which the FusionAnalytics DataCollector is running.<br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>Application name:&nbsp;</td>");
			buf.append("<td width='30%' valign='top' colspan='3'>");
			buf.append("<input type='text'");
			buf.append("style='width:275px;overflow:hidden;'");
			buf.append(" name='facApp" + countNumber + "'");
			buf.append("id='facApp" + countNumber + "'");
			buf.append("alt='The FusionAnalytics Application name.' title='The FusionAnalytics Application name.' value='" + encodeAttribute(appName) + "'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>The name of the DCML Application installed in the FusionAnalytics DataCollector.<br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>DataCollector:&nbsp;</td>");
			buf.append("<td width='30%' valign='top' colspan='3'>");
			buf.append("<input type='text'");
			buf.append("style='width:275px;overflow:hidden;'");
			buf.append(" name='facDc" + countNumber + "'");
			buf.append("id='facDc" + countNumber + "'");
			buf.append("alt='The FusionAnalytics DataCollector.' title='The FusionAnalytics DataCollector.' value='" + encodeAttribute(dataCollector) + "'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>The name of the DataCollector installed in the above application.<br>");
			buf.append("<a href='" + HelpTool.getHelp().getURL("fac.naming").toString() + "' target='_blank'>" + HelpTool.getHelp().getDisplayText("fac.naming") + "</a><br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='15%' nowrap valign='top'>Username:&nbsp;</td>");
			buf.append("<td valign='top' width='41%'>");
			buf.append("<input type='text'");
			buf.append(" name='fac__processor__rest__" + countNumber + "__username'");
			buf.append("id='fac__processor__rest__" + countNumber + "__username'");
			buf.append("alt='The FusionAnalytics DataCollector username.' title='The FusionAnalytics DataCollector username.' value='" + (username == null ? "" : encodeAttribute(username)) + "' size='10'>");
			buf.append("</td>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>Password:&nbsp;</td>");
			buf.append("<td valign='top'>");
			buf.append("<input type='password' ");
			buf.append("name='fac__processor__rest__" + countNumber + "__password'");
			buf.append("id='fac__processor__rest__" + countNumber + "__password'");
			buf.append("autocomplete='off' alt='The FusionAnalytics DataCollector user password.' title='The FusionAnalytics DataCollector user password.' value='" + (password == null ? "" : encodeAttribute(password)) + "'size='10'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>The username and password of a user who has access to the FusionAnalytics DataCollector application. Required <b>only</b> if the DataCollector has <b>Authentication</b> enabled.<br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>HTTPS:&nbsp;</td>");
			buf.append("<td width='30%' valign='top' colspan='3'>");
			buf.append("<input type='checkbox'");
			buf.append(" name='facHttps" + countNumber + "'");
			buf.append("id='facHttps" + countNumber + "'");
			buf.append("alt='If a HTTPS connection is used.' title='If a HTTPS connection is used.'" + (https ? "checked='true'" : "") + "'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>Check this box if your FusionAnalytics DatatCollector uses HTTPS to secure communications.<br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>Status:&nbsp;</td>");
			buf.append("<td class='popupTd'width='30%' valign='top' colspan='3' id='status" + countNumber + "'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr>");
			buf.append("<td width='30%' valign='top' colspan='4' align='center'>");
			buf.append("<br>");
			buf.append("<input type='button' name='testTarget' value='Test Target' onClick='buildFADCUrl(" + '"' + countNumber + '"' + ", " + '"' + "test" + '"' + ", " + '"' + "edit" + '"' + ");'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("</table></div></div>");
			buf.append("<input type='hidden' name='friName' value='" + fri.getReactorInstanceName() + "'>");
			buf.append("<input type='hidden' name='fac__processor__rest__" + countNumber + "__url' id='fac__processor__rest__" + countNumber + "__url' value=''>");
			buf.append("<input type='hidden' name='fac_edit_delete_original' value='" + id + "'>");
			buf.append("<input type='hidden' name='id' value='" + id + "'>");
			buf.append("</form></table>");
			
			// Back reloads with submit=no; Save builds the URL and submits the form.
			this.buttons = AjaxPopup.getButtons(new String[] { "back", "modify" }, new String[] { "Back", "Save Target Settings" }, new String[] { "reloadPopupContent(\"editfadcpopup\", \"submit=no\");", "buildFADCUrl(" + '"' + countNumber + '"' + ", " + '"' + "submit" + '"' + ");" });

			return buf.toString();
		}
		
		/**
		 * Returns the form for the FRAM target.
		 * 
		 * @return The form display HTML.
		 */
		private String getFRAMTargetForm() {
			String host = "";
			String port = "";
			boolean https = false;
			String username = "";
			String password = "";
			
			// Defaults point at this server's own port and REST user; a failed submission or a
			// stored target overrides them.
			port = framDescriptor.getUnderlyingConfiguration().get("webserver.port");
			host = "127.0.0.1";
			username = FusionReactor.configuration.getStringValue("rest.username", "restuser");
			password = FusionReactor.configuration.getEncodedValue("rest.password");
			
			if (errorOccured) {
				host = (String)previousParameters.get("framHost");
				port = (String)previousParameters.get("framPort");
				username = (String)previousParameters.get("framUsername");
				password = (String)previousParameters.get("framPassword");
				https = previousParameters.get("framHttps") != null;
			} else {
				if (descriptor != null && descriptor.getFRAMTarget() != null) {
					// The stored URL is decoded and split like the FADC form: part 0 after the
					// scheme is host:port.
					URL framTarget = URLUtils.getDecodedUrl(descriptor.getFRAMTarget());
					
					String url = URLUtils.getURLWithoutAuthority(framTarget).toString();
					
					https = url.startsWith("https://");
					url = url.substring(url.indexOf("//") + 2);	
					
					String[] urlParts = url.split("/");
					String[] serverParts = urlParts[0].split(":");
							
					host = serverParts[0];
					port = serverParts[1];
					
					username = URLUtils.getUsername(framTarget);
					password = URLUtils.getPassword(framTarget);
				}
			}
			
			StringBuffer buf = new StringBuffer();
			
			buf.append("<form name='editframtarget' acceptCharset='UTF-8' id='editframtarget' action='" + Layout.frLink("fconfigureremotely") + "?ignore_mode=finstance' method='post'>");
			buf.append("<div>");
			buf.append("<div class='sectionTitle'>FRAM Target</div>");
			buf.append("<div class='sectionContent'>");
			buf.append("<table cellspacing='0' cellpadding='0' border='0'>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='15%' nowrap valign='top'>Host:&nbsp;</td>");
			buf.append("<td valign='top'>");
			buf.append("<input type='text'");
			buf.append(" name='framHost'");
			buf.append("id='framHost'");
			buf.append("alt='The host of a FusionReactor Administration Manager instance.' title='The host of a FusionReactor Administration Manager instance.' value='" + encodeAttribute(host) + "' size='15'>");
			buf.append("</td>");
			buf.append("<td class='popupTd' width='15%' nowrap valign='top'>Port:&nbsp;</td>");
			buf.append("<td width='25%' valign='top'>");
			buf.append("<input type='text' ");
			buf.append("name='framPort'");
			buf.append("id='framPort'");
			buf.append("alt='The port the FusionReactor Administration Manager is running on.' title='The port the FusionReactor Administration Manager is running on.' value='" + encodeAttribute(port) + "'size='5'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>The hostname and port number of the machine on which the FusionReactor Administration Manager is running.<br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='15%' nowrap valign='top'>Username:&nbsp;</td>");
			buf.append("<td valign='top' width='41%'>");
			buf.append("<input type='text'");
			buf.append("name='framUsername'");
			buf.append("id='framUsername'");
			buf.append("alt='The REST username of a FusionReactor Administration Manager instance.' title='The REST username of a FusionReactor Administration Manager instance.' value='" + (username == null ? "" : encodeAttribute(username)) + "' size='10'>");
			buf.append("</td>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>Password:&nbsp;</td>");
			buf.append("<td valign='top'>");
			buf.append("<input type='password' ");
			buf.append("name='framPassword'");
			buf.append("id='framPassword' autocomplete='off'");
			buf.append("alt='The REST password for the username defined.' title='The REST password for the username defined.' value='" + (password == null ? "" : encodeAttribute(password)) + "'size='10'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>The username and password of the FR-REST API user. This is only required if the FRAM instance requires REST authentication.<br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>HTTPS:&nbsp;</td>");
			buf.append("<td width='30%' valign='top' colspan='3'>");
			buf.append("<input type='checkbox'");
			buf.append(" name='framHttps'");
			buf.append("id='framHttps'");
			buf.append("alt='If a HTTPS connection is used.' title='If a HTTPS connection is used.'" + (https ? "checked='true'" : "") + "'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr><td></td><td class='popupHelptext' colspan='3'>Check this box if your FusionReactor Administration Manager uses HTTPS to secure communications.<br><br></td></tr>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'>Status:&nbsp;</td>");
			buf.append("<td class='popupTd'width='30%' valign='top' colspan='3' id='statusfram'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("<tr>");
			buf.append("<td width='30%' valign='top' colspan='4' align='center'>");
			buf.append("<br>");
			buf.append("<input type='button' name='testTarget' value='Test Target' onClick='buildFRAMUrl(" + '"' + "test" + '"' + ");'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("</table></div></div>");
			buf.append("<input type='hidden' name='framUrl' id='framUrl' value=''>");
			buf.append("<input type='hidden' name='friName' value='" + fri.getReactorInstanceName() + "'>");
			buf.append("<input type='hidden' name='framPage' value='targets'>");
			buf.append("</form></table>");
			
			return buf.toString();
		}
		
		private String getModeForm() {			
			// The preselected option comes from LogHandler.useNewLoggers().
			boolean useNew = LogHandler.useNewLoggers();
			
			StringBuffer buf = new StringBuffer();
			
			buf.append("<form name='editmode' acceptCharset='UTF-8' id='editmode' action='" + Layout.frLink("fconfigureremotely") + "?ignore_mode=finstance' method='post'>");
			buf.append("<table cellspacing='0' cellpadding='0' border='0'>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'> Log Engine:&nbsp;</td>");
			buf.append("<td width='30%' valign='top' colspan='2' >");
			buf.append("<select name='loggers__new'");
			buf.append("onChange='document.editfadc.framPoll.value=\"\";'>");
			buf.append("<option value='true'" + (useNew ? "selected='selected'" : "") + ">Use Centralized Archive and Rotation</option>");
			buf.append("<option value='false'" + (!useNew ? "selected='selected'" : "") + ">Use Traditional Per-Log Rotation</option>");
			buf.append("</select>");
			buf.append("<br><br><br>");
			buf.append("</td>");		
			buf.append("</tr>");			
			buf.append("</table>");
			
			return buf.toString();	
		}
		
		/**
		 * Static introduction screen of the connector wizard.
		 */
		private String getMainScreen() {
			return "<p>This wizard will help guide you through the short steps required to send data directly to FusionAnalytics from FusionReactor.</p>"
				 + "<p>Along the way you can test each setting to make sure they are correct.</p>"
				 + "<p>When done, you can change any settings later using the FusionReactor web interface.</p>"
				 + "<br></td></tr></table>";
		}
		
		/**
		 * Closing screen naming the instance.
		 */
		private String getFinishScreen() {
			return "<p>You are now ready to use FusionAnalytics with FusionReactor!<br><br></p><p><b>Please ensure your FusionAnalytics server is correctly configured.</b><br><br></p>"
			 	 + "<p><br>These settings can be changed at any time via the Instance Manager or on the <b>FusionAnalytics Settings page</b> for the instance " + fri.getReactorInstanceName() + ".</p>"
			 	 + "</form></td></tr></table>";
		}
		
		/**
		 * Back reloads with submit=no; Save builds and submits the FRAM URL.
		 */
		private String getEditFRAMButtons() {
			return AjaxPopup.getButtons(new String[] { "back", "modify" }, new String[] { "Back", "Save FRAM Settings" }, new String[] { "reloadPopupContent(\"editfadcpopup\", \"submit=no\");", "buildFRAMUrl(" + '"' + "submit" + '"' + ");" });
		}
		
		/**
		 * Back reloads with action=logsettings, which EditSettingsStage turns into the log
		 * settings stage; Save posts the connector form and reloads on success.
		 */
		private String getConnectorButtons() {
			return AjaxPopup.getButtons(new String[] { "back", "modify" }, new String[] { "Back", "Save Connector Settings" }, new String[] { "reloadPopupContent(\"editfadcpopup\", \"action=logsettings\");", "return jQuerySubmitForm(\"editfadc\", \"" + Layout.frLink("fconfigureremotely") + "\", \"editfadcpopup\")" });
		}
		
		/**
		 * Wraps the stage output in the large content table titled with the instance name; null
		 * once the wizard ends.
		 */
		public String processStage(Map params) {
			if (stage != null) {
				String stageOutput = stage.process(params);		
				return FInstance.this.getLargePopupContentTable(stageOutput, fri.getReactorInstanceName());
			}
			
			return null;
		}
		
		/**
		 * First wizard stage: shows the introduction and chooses the next
		 * stage from the log mode in use.
		 *
		 */
		private class WelcomeStage extends AjaxPopup.Stage {
			public String process(Map params) {
				if (descriptor == null) {
					
				}
				
				// Instances already on the new logger engine go straight to log settings; others
				// first see the warning that the mode will change.
				if (descriptor.useNewLoggers())
					stage = new PreLogSettingsStage();
				else
					stage = new LogModeStage();
				
				subtitle = "FusionAnalytics Connector";
				// Cancel returns to the wizard that opened this one through showPopup; Next
				// reloads with wizard=yes.
				buttons = AjaxPopup.getButtons(new String[] { "cancel", "next" }, new String[] { "Cancel", "Next" }, new String[] { "showPopup(" + '"' + (instanceActionList == null ? 0 : instanceActionList.size())+ '"' + ", " + '"' + referencedPopup + '"' + ");", "return reloadPopupContent(\"editfadcpopup\", \"wizard=yes\")" });				
		
				return getMainScreen() + AjaxPopup.onEnterScript("next");
			}
		}
		
		/**
		 * Warns the user that the log mode will be changed from traditional
		 * per-log rotation to centralized archive and rotation.
		 *
		 */
		private class LogModeStage extends AjaxPopup.Stage {
			public String process(Map params) {
				stage = new PreLogSettingsStage();
				
				subtitle = "Log Mode Warning!";
				// Next sends centralized=yes, which PreLogSettingsStage applies to the descriptor.
				buttons = AjaxPopup.getButtons(new String[] { "cancel", "next" }, new String[] { "Cancel", "Next" }, new String[] { "showPopup(" + '"' + (instanceActionList == null ? 0 : instanceActionList.size())+ '"' + ", " + '"' + referencedPopup + '"' + ");", "reloadPopupContent(\"editfadcpopup\", \"centralized=yes\");" });

				return "<p>In order to enable the FusionAnalytics Connector, the log mode must be changed from the <b>Traditional Per-Log Rotation Mode</b> (its current setting) to <b>Centralized Archive and Rotation</b>."
					 + "<br><br>If you click \"Next\", this change will be made automatically.  Alternatively, click \"Cancel\" to remain in <b>Traditional Per-Log Rotation</b> mode for this instance.</p>"
					 + AjaxPopup.onEnterScript("next");
			}
		}
		
		private class PreLogSettingsStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String wizard = null;
				String centralized = null;
				
				wizard = (String)params.get("wizard");
				centralized = (String)params.get("centralized");
				
				// The switch to the new logger engine happens here; a locked descriptor leaves it
				// unchanged.
				if (centralized != null && centralized.equals("yes")) {
					// logs are centralized
					try {
						descriptor.setUseNewLoggers(true);
					} catch (DescriptorLockedException dle) {}
				}
			
				// The first entry and the wizard=yes answer both show the log settings form; the
				// descriptor is reloaded first so the form reflects the file.
				if (wizard == null || wizard.equals("yes")) {
					// start of wizard
					subtitle = "Log Settings (stage 1 of 2)";
					
					errorOccured = false;
					stage = new EditLogSettingsStage();
					reloadDescriptor();
						
					buttons = AjaxPopup.getButtons(
							new String[] {"back", "modify"},
							new String[] {"Back", "Save Log Settings"},
							new String[] {"reloadPopupContent(\"editfadcpopup\", \"action=back\");",
										  "return jQuerySubmitForm(\"editfadc\", \""+Layout.frLink("fconfigureremotely")+"\", \"editfadcpopup\", \"locked\")"
										  }
							);
					returnVal.append("<p>These settings control the metric log transfer frequency between FusionReactor and FusionAnalytics.<br><b>Note:</b> FusionReactor <b>only</b> supports log transfers based on <b>time</b>, not on <b>size</b>. Changing these settings will affect the log rotation strategy in FusionReactor!<br><br></p>");
					returnVal.append(getLogSettingsForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else {
					// Any other wizard value ends the connector wizard.
					stage = null;
					return null;
				}
				return returnVal.toString();
			}
			
		}

		private class EditLogSettingsStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String action = null;
			
				action = (String)params.get("action");
			
				// Back returns to the welcome screen through a reload script; anything else,
				// including a successful save, moves to the connector settings.
				if (action != null && action.equals("back")) {
					// user pressed back
					stage = new WelcomeStage();
					return getReloadScript("editfadcpopup");
				}
				else {
					// user pressed next or modify
					subtitle = "FusionAnalytics Settings (stage 2 of 2)";
					errorOccured = false;
					stage = new EditSettingsStage();
					buttons = getConnectorButtons();
					returnVal.append(getFASettingsForm());
					
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				return returnVal.toString();
			}
			
		}
		
		
		private class EditSettingsStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String idString  = null;
				String action  = null;
				URL target  = null;
				
				long id = 0;
				
			
				idString = (String)params.get("id");
				action = (String)params.get("action");
				
				
				// id 999 stands for the FRAM target, any other id for a target hash; the resolved
				// URL is used only in the delete confirmations.
				if (idString != null) {
					if (idString.equals("999")) {
						target = URLUtils.getURLWithoutAuthority(descriptor.getFRAMTarget());
					}
					else {
						id = new Long(idString).longValue();
						target = URLUtils.getURLWithoutAuthority(descriptor.getTarget(id).getURL());
					}
				}
				
				// No action means the settings were saved or Finish was pressed.
				if(action == null) {
					action = "faconnect";
				}
				
				if (action.equals("deletetarget")) {
					// user pressed 'delete' icon in FAC table
					subtitle = "FusionAnalytics DataCollector";
					stage = new DeleteTargetStage();
					buttons = AjaxPopup.getButtons(
											new String[] {"cancel", "delete"},
											new String[] {"Cancel", "Delete"},
											new String[] {"reloadPopupContent(\"editfadcpopup\", \"delete=no\");",
														  "reloadPopupContent(\"editfadcpopup\", \"delete=yes&id="+idString+"\");"
														  }
											);
					returnVal.append("<p>Are you sure you want to delete target <br><b>"+URLUtils.getUrlForDisplay(target)+"</b>?</p>");
					returnVal.append("</td></tr></table>");
					returnVal.append(AjaxPopup.onEnterScript("delete"));
				}
				else if (action.equals("deleteframtarget")) {
					// user pressed 'delete' icon in FRAM table
					subtitle = "FusionReactor Administration Manager Target";
					stage = new DeleteFRAMTargetStage();
					buttons = AjaxPopup.getButtons(
											new String[] {"cancel", "delete"},
											new String[] {"Cancel", "Delete"},
											new String[] {"reloadPopupContent(\"editfadcpopup\", \"delete=no\");",
														  "reloadPopupContent(\"editfadcpopup\", \"delete=yes&id="+idString+"\");"
														  }
											);
					returnVal.append("<p>Are you sure you want to delete FRAM target <br><b>"+URLUtils.getUrlForDisplay(target)+"</b>?</p>");
					returnVal.append("</td></tr></table>");
					returnVal.append(AjaxPopup.onEnterScript("delete"));
				}
				else if (action.equals("edittarget")) {
					// user pressed 'edit' icon in FAC table
					subtitle = "FusionAnalytics DataCollector";
					stage = new EditTargetStage();
					returnVal.append(getFADCTargetForm(id));
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else if (action.equals("addtarget")) {
					// user pressed 'add' button in FADC table
					subtitle = "FusionAnalytics DataCollector";
					stage = new AddTargetStage();
					returnVal.append(getFADCTargetForm(Integer.MAX_VALUE));
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else if (action.equals("editframtarget")) {
					// user pressed 'edit' icon in FRAM table
					subtitle = "FusionReactor Administration Manager Target";
					stage = new EditFRAMTargetStage();
					buttons = getEditFRAMButtons();
					returnVal.append(getFRAMTargetForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else if (action.equals("addframtarget")) {
					// user pressed 'add' button in FRAM table
					subtitle = "FusionReactor Administration Manager Target";
					stage = new AddFRAMTargetStage();
					buttons = getEditFRAMButtons();
					returnVal.append(getFRAMTargetForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else if (action.equals("faconnect") && !(errorOccured)) {
					// user pressed 'Finished' button in wizard
					subtitle = "FusionAnalytics Connector";
					// Without an error this ends the connector wizard on its finish screen.
					stage = null;
					buttons = AjaxPopup.getButtons(
							new String[] {"finish"},
							new String[] {"Finish"},
							new String[] {"showPopup(\""+(instanceActionList == null?0:instanceActionList.size())+"\", \""+referencedPopup+"\");"}
							);
						returnVal.append(getFinishScreen());
						returnVal.append(AjaxPopup.onEnterScript("finish"));
				}
				else if (action.equals("logsettings")) {
					// user clicked the Edit button on the Log Settings section
					stage = new PreLogSettingsStage();
					// logsettings goes back to the log settings form through a reload.
					return getReloadScript("editfadcpopup");
				}
				else {
					// default: show the connector settings
					subtitle = "FusionAnalytics Connector";
					// Default, also reached by faconnect while errorOccured is set: the settings
					// form again.
					stage = new EditSettingsStage();
					buttons = getConnectorButtons();
					returnVal.append(getFASettingsForm());
					
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				return returnVal.toString();
			}
			
		}
		
		private class DeleteTargetStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String delete  = (String)params.get("delete");
				String idString  = null;

				idString = (String)params.get("id");
				
				// delete=yes removes the target by hash; a locked descriptor shows an error
				// screen. delete=no, or a successful delete, returns to the connector settings.
				if (delete.equals("yes")) {
					long id = new Long(idString).longValue();
					
					try {
						descriptor.deleteTarget(id);
					}
					catch (DescriptorLockedException dle) {
						subtitle = "FusionAnalytics DataCollector";
						stage = new EditLogSettingsStage();
						buttons = AjaxPopup.getButtons(
								new String[] {"ok"},
								new String[] {"OK"},
								new String[] {"reloadPopupContent(\"editfadcpopup\");"}
								);
						returnVal.append("<p>Unable to delete target</p>");
						returnVal.append("</td></tr></table>");
						returnVal.append(AjaxPopup.onEnterScript("ok"));

						return returnVal.toString();
					}
				}
				
				subtitle = "FusionAnalytics Settings (stage 2 of 2)";
				stage = new EditSettingsStage();
				buttons = getConnectorButtons();
				returnVal.append(getFASettingsForm());
				returnVal.append(AjaxPopup.onEnterScript("modify"));
				return returnVal.toString();
			}
			
		}
		
		private class EditTargetStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String idString = null;
				String submit = null;
				
				long id = 0;
				
				idString = (String)params.get("id");
				submit = (String)params.get("submit");
				
				if (idString != null) {
					id = new Long(idString).longValue();
				}
				
				// A submit parameter or a completed save returns to the settings; otherwise the
				// form is shown again, for example after a failed save.
				if (submit != null || actionPerformed) {
					subtitle = "FusionAnalytics Settings (stage 2 of 2)";
					stage = new EditSettingsStage();
					buttons = getConnectorButtons();
					returnVal.append(getFASettingsForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else {
					subtitle = "FusionAnalytics DataCollector";
					stage = new EditTargetStage();
					returnVal.append(getFADCTargetForm(id));
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				return returnVal.toString();
			}
			
		}
		
		private class AddTargetStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String submit = null;
				String url = null;
				
				submit = (String)params.get("submit");
				url = (String)params.get("fac__processor__rest__"+Integer.MAX_VALUE+"__url");
				
				
				// An empty url field of the new-target form also counts as returning to the
				// settings.
				if (submit != null || (url.length()<1) || actionPerformed) {
					subtitle = "FusionAnalytics Settings (stage 2 of 2)";
					stage = new EditSettingsStage();
					buttons = getConnectorButtons();
					returnVal.append(getFASettingsForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else {
					subtitle = "FusionAnalytics DataCollector";
					stage = new AddTargetStage();
					returnVal.append(getFADCTargetForm(Integer.MAX_VALUE));
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				return returnVal.toString();
			}
			
		}
		
		private class EditFRAMTargetStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String submit = null;
				
				submit = (String)params.get("submit");
				
				// Same rule as EditTargetStage, for the FRAM target form.
				if (submit != null || actionPerformed) {
					subtitle = "FusionAnalytics Settings (stage 2 of 2)";
					stage = new EditSettingsStage();
					buttons = getConnectorButtons();
					returnVal.append(getFASettingsForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else {
					subtitle = "FusionReactor Administration Manager Target";
					stage = new EditFRAMTargetStage();
					returnVal.append(getFRAMTargetForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				return returnVal.toString();
			}
			
		}
		
		private class AddFRAMTargetStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String submit = null;
				String url = null;
				
				submit = (String)params.get("submit");
				url = (String)params.get("framUrl");
				
				
				// An empty framUrl field also counts as returning to the settings.
				if (submit != null || (url.length()<1) || actionPerformed) {
					subtitle = "FusionAnalytics Settings (stage 2 of 2)";
					stage = new EditSettingsStage();
					buttons = getConnectorButtons();
					returnVal.append(getFASettingsForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				else {
					subtitle = "FusionReactor Administration Manager Target";
					stage = new AddFRAMTargetStage();
					buttons = getEditFRAMButtons();
					returnVal.append(getFRAMTargetForm());
					returnVal.append(AjaxPopup.onEnterScript("modify"));
				}
				return returnVal.toString();
			}
			
		}
		
		private class DeleteFRAMTargetStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String delete  = (String)params.get("delete");

				// delete=yes clears the FRAM target; a locked descriptor shows an error screen,
				// otherwise the settings return.
				if (delete.equals("yes")) {
					try {
						descriptor.clearFRAMTarget();
					}
					catch (DescriptorLockedException dle) {
						subtitle = "FusionReactor Administration Manager Target";
						stage = new EditLogSettingsStage();
						buttons = AjaxPopup.getButtons(
								new String[] {"ok"},
								new String[] {"OK"},
								new String[] {"reloadPopupContent(\"editfadcpopup\");"}
								);
						returnVal.append("<p>Unable to delete FRAM target</p>");
						returnVal.append("</td></tr></table>");
						returnVal.append(AjaxPopup.onEnterScript("ok"));

						return returnVal.toString();
					}
				}
				
				subtitle = "FusionAnalytics Settings (stage 2 of 2)";
				stage = new EditSettingsStage();
				buttons = getConnectorButtons();
				returnVal.append(getFASettingsForm());
				returnVal.append(AjaxPopup.onEnterScript("modify"));
				return returnVal.toString();
			}
			
		}
	}
	
	/**
	 * String.valueOf turns null into the text null, unlike encodeAttribute and htmlAttribute,
	 * which return null.
	 */
	private static String escapeAttribute(String value) {
		String text = String.valueOf(value);
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Encodes a value for use inside an HTML attribute.
	 * 
	 * @param value The value to encode.
	 * @return The encoded value.
	 */
	private static String encodeAttribute(String value) {
		// Null stays null; callers guard against it where a field may be empty.
		if (value == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Both quote characters are escaped so that the result is valid inside single-quoted
			// and double-quoted attributes. For example, a'b becomes a&#39;b.
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '\'': out.append("&#39;"); break;
				case '"': out.append("&quot;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Same escaping as encodeAttribute; null stays null.
	 */
	private static String htmlAttribute(String value) {
		if (value == null) return null;
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private class InstanceEdit extends InstanceAction {

		private IFRAMDescriptor descriptor=null;
		
		/**
		 * Looks the instance up by name and opens its fram.conf with the lock bypassed; the form
		 * reads the web server flags from it.
		 */
		public InstanceEdit(String friName) {
			fri = instMgr.getInstance(friName);
			stage = new PreEditStage();
			
			File confFolder =new File(
					fri.getFusionReactorHome() + "/instance/" +
	    			fri.getReactorInstanceName() + "/conf");
			File file = new File(confFolder, "fram.conf");
			if (file.exists()) {
				descriptor = new FRAMDescriptor_Old(file);
				descriptor.setBypassLock(true);
			}
			
		}

		
		public InstanceEdit(FusionReactorInstance fri) {
			this(fri.getReactorInstanceName());
		}


		private String getEditInstanceForm() {
			String friName = fri.getReactorInstanceName();
			
			String port="";
			String ip="";
			boolean enabled = true;
			boolean listenAll = false; 
			boolean listenExternal = true ;
			
			// A fresh lookup shadows the field so the form shows the manager's current values.
			FusionReactorInstance fri = instMgr.getInstance(friName);
			// After a failed submission the posted values are shown; a missing checkbox means
			// unticked.
			if (errorOccured) {
				port = (String)previousParameters.get("instanceport");
				ip = (String)previousParameters.get("ipaddr");
				enabled = previousParameters.get("enabled") != null ? true : false;
				listenAll = previousParameters.get("listenAll") != null ? true : false;
				listenExternal = previousParameters.get("listenExternal") != null ? true : false;
			} else {
				port = fri.getWebServerPort();
				ip = fri.getWebServerAddress();

				// Missing keys count as on: a flag is off only when its value is exactly false.
				enabled = !descriptor.getUnderlyingConfiguration().get("webserver.active", "true").equals("false");
				listenAll = !descriptor.getUnderlyingConfiguration().get("webserver.all", "true").equals("false");
				listenExternal = !descriptor.getUnderlyingConfiguration().get("j2ee.active", String.valueOf(true)).equals("false");
				
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append(""+
				"<div>" +
			    "<div class='sectionTitle'>Webserver Properties</div>" +
				"<div class='sectionContent'>"
				);
			
			// Posts to editinstancehandler; the hidden friName tells the handler which instance to
			// change.
			buf.append(new StringBuffer()
					.append("<form name='editinstance' acceptCharset='UTF-8' id='editinstance' style='margin-bottom: 0px;' action='")
					.append(Layout.frLink("finstance"))
					.append("?mode=editinstancehandler' method='post'>")
					.append("<table cellspacing='0' cellpadding='0' border='0'>")
					.append("<tr>").append("<td class='popupTd' width='20%' nowrap valign='top'>").append("IP Address:&nbsp;")
					.append("</td>")

					.append("<td width='30%' valign='top' colspan='2'>").append(getIpAddressSelect("style='width:200px;overflow:hidden;'", ip)).append("</td>")

					.append("</tr>")
					.append("<tr><td></td><td class='popupHelptext' colspan='2'>The IP address used to access the instance.<br><br></td></tr>")
					
					.append("<tr><td class='popupTd' width='10%' valign='top'>Listen on all addresses:</td><td colspan='2'>")
					.append("<input type='checkbox'").append(" name='listenAll' id='listenAll' alt='Listen on all addresses.'").append("value='true'").append((listenAll ? "checked='checked'" : "")).append("><br>")
					.append("<span class='popupHelptext'>If checked, FusionReactor's internal webserver will listen on all IP addresses.<br><br></td></tr>")
					.append("<tr>").append("<td class='popupTd' width='20%' nowrap valign='top'>").append("Port:&nbsp;")
					.append("</td>")

					.append("<td width='30%' valign='top' colspan='2'>").append("<input type='text' ")
					.append("style='width:200px;overflow:hidden;'")
					.append(" name='instanceport' alt='The port number of the built-in web server ")
					.append("of the instance. Make sure the number is not already in use. It must ")
					.append("be an integer value between 1 and 32767.' title='The port number of the built-in web server ")
					.append("of the instance. Make sure the number is not already in use. It must ")
					.append("be an integer value between 1 and 32767.' value='").append(htmlAttribute(port)).append("'></td>")
					.append("</tr>")
					.append("<tr><td></td><td class='popupHelptext' colspan='2'>The port number of the built-in web server of the instance. ")
					.append("This must be unused and between 1 and 32767.<br><br></td></tr>")
					.append("<tr>")
					.append("<td class='popupTd' width='20%' nowrap valign='top'>").append("Enable Webserver:&nbsp;").append("</td>")
					.append("<td valign='top' colspan='2'>")
					
					.append("<input type='checkbox'").append(" name='enabled' id='enabled' alt='Enable the FusionReactor internal web server.'")
					.append("value='true'").append((enabled ? "checked='checked'" : ""))
					.append(">")
					.append("</td>")
					.append("</tr>")
					.append("<tr><td></td><td class='popupHelptext' colspan='2'>Enable the FusionReactor internal web server.<br/></td></tr>")
					.append("<tr><td class='popupTd' width='10%' valign='top'>Listen on external web server:</td><td colspan='2'>")
					.append("<table><tr><td><input type='checkbox'").append(" name='listenExternal' id='listenExternal' alt='Listen on external web server.'")
					.append("value='true'").append((listenExternal ? "checked='checked'" : "")).append(">")
					.append("</td><td><span class='popupHelptext'>If checked, FusionReactor will be accessible from the J2EE (external) web server.</td></tr></table><br></td></tr>")
					
					.append("<input type='hidden' name='friName' value='").append(htmlAttribute(friName)).append("'>")
					.append("</table></form></div></table>")
				);
			
			return buf.toString();
		}
	
		
		
		/**
		 * Wraps the stage output in the small content table titled with the instance name.
		 */
		public String processStage (Map params) {
			if (stage!=null) {
				String stageOutput = stage.process(params);
				return getSmallPopupContentTable(stageOutput, fri.getReactorInstanceName());
			} else return null;
		}		
		
		private class PreEditStage extends AjaxPopup.Stage {
			
			public PreEditStage () {
				super();
			}
			
			/**
			 * Clears errorOccured so the first form shows stored values, then offers Skip, which
			 * reloads with modify=no, and Modify Instance, which submits the form.
			 */
			public String process(Map params) {
				errorOccured = false;
				stage = new EditInstanceStage();
				buttons = AjaxPopup.getButtons(
						new String[] {"skip", "modify"},
						new String[] {"Skip", "Modify Instance"},
						new String[] {"reloadPopupContent (\"editinstancepopup\", \"modify=no\");","return submitForm(\"editinstance\")"});
				return getEditInstanceForm() + AjaxPopup.onEnterScript("modify");
			}
			
		}
		
		private class EditInstanceStage extends AjaxPopup.Stage {
		
		public String process (Map params) {
			// Without modify, a completed edit shows the result with Next when more edits are
			// queued or Finish otherwise, and an uncompleted one shows the form again, refilled
			// after an error. With modify, as sent by Skip, the action ends.
			String modify = (String)params.get("modify");
			if (modify == null) {
				
				if (actionPerformed) {
					stage = null;
					buttons = AjaxPopup.getButtons(new String[] {"next"},
							new String[] {instanceActionList.size()>1?"Next":"Finish"},
							new String[] {instanceActionList.size()>1?"reloadPopupContent(\"editinstancepopup\");":new StringBuffer().append(cmdPrefix).append("?mode=view\"'").toString()});
					return new StringBuffer().append("<p>The FusionReactor instance has been modified and may need to be restarted.</p>" ).append("</td></tr></table>").append(AjaxPopup.onEnterScript("next")).toString();
				} else {
					stage = new EditInstanceStage();
					buttons = AjaxPopup.getButtons(
							new String[] {"skip", "modify"},
							new String[] {"Skip", "Modify Instance"},
							new String[] {"reloadPopupContent (\"editinstancepopup\", \"modify=no\");","return submitForm(\"editinstance\")"});
							
					return getEditInstanceForm() + AjaxPopup.onEnterScript("modify");
				}
			} else {
				
				stage = null;
				return null;
				
			}
			
			
		}

	}
		
		
		
		
	}
	
	
	
	private class InstanceDelete extends InstanceAction {
		
		/**
		 * stopTried records that the wizard stopped the server instance, so it offers to start it
		 * again after removal; manualRestart asks the user to start it by hand at the end.
		 */
		private boolean stopTried = false;
        private boolean manualRestart=false;
		
		/**
		 * Looks the instance up by name.
		 */
		public InstanceDelete(String iName ) {
			this.fri = instMgr.getInstance(iName);
			stage = new PreDeletionStage();
		}
		
		public InstanceDelete(FusionReactorInstance fri ) {
			this.fri = fri;
			stage = new PreDeletionStage();
		}
		
		public String processStage (Map params) {
			if (stage!=null) {
				String stageOutput = stage.process(params);
				return getSmallPopupContentTable(stageOutput, fri.getReactorInstanceName());
			} else return null;
		}	
		
				
	
		private class PreStopStage extends AjaxPopup.Stage {
			
			public String process(Map params) {
				// Missing answers count as no. stop=yes or retry=yes runs StopStage next;
				// manualstop=yes, sent after a manual stop, goes straight to the removal
				// confirmation; anything else ends the action.
				String stop = (String)params.get("stop");
				String manualStop = (String)params.get("manualstop");
				String retry = (String)params.get("retry");
				
				if (stop==null) stop="no";
				if (retry == null) retry="no";
				if (manualStop==null) manualStop="no";
				
				if (stop.equals("yes") || retry.equals("yes")) {
					stage = new StopStage();
					AjaxPopup.PopupCompositeContent content = getPreStopContent(fri, true, "deleteinstancepopup");
					buttons = content.getButtons();
					return content.getContent();
					
				} else if (manualStop.equals("yes")) { 
					stage = new DeletionStage();
					
					AjaxPopup.PopupCompositeContent content = getStopInstanceContent(fri, true, "deleteinstancepopup", "Remove" , "delete", 
							new StringBuffer().append("Are you sure you wish to remove FusionReactor from server instance '")
							.append(fri.getInstanceName()).append("'?").toString());
					buttons = content.getButtons();
					return content.getContent();
				} else {
					stage = null;
					return null;
				}
				
			}
			
		}
		
	
		private class StopStage extends AjaxPopup.Stage {
			
			public String process(Map params) {
				// A successful stop leads to the removal confirmation, a failed one back to
				// PreStopStage with Skip and Retry.
				stopTried=true;
				
				boolean stopped = instMgr.stopInstance(fri);
				if (stopped)
					stage = new DeletionStage();
				else
					stage = new PreStopStage();
				
				AjaxPopup.PopupCompositeContent content = getStopInstanceContent(fri, stopped, "deleteinstancepopup", "Remove",  "delete", 
						new StringBuffer().append("Are you sure you wish to remove FusionReactor from server instance '")
						.append(fri.getInstanceName()).append("'?").toString());
									
				buttons = content.getButtons();
				return content.getContent();
			}
			
		}
		
		private class PreDeletionStage extends AjaxPopup.Stage {
			
			public PreDeletionStage () {
				super();
			}
				
			
			/**
			 * isInstanceRunning returns 0 for not running, so removal is confirmed at once; 2 when
			 * the state cannot be detected; any other value means running.
			 */
			public String process(Map params) {
				// 0: instance not running, 2: running state cannot be detected
				if (instMgr.isInstanceRunning(fri)==0) {
					stage = new DeletionStage();
					buttons = AjaxPopup.getButtons(
							new String[] {"Skip", "delete"},
							new String[] {"Skip" , "Remove"},
							new String[] {"reloadPopupContent(\"deleteinstancepopup\", \"delete=no\");", "reloadPopupContent(\"deleteinstancepopup\", \"delete=yes\");"});
					return new StringBuffer().append("<p>Are you sure you wish to remove FusionReactor from server instance '")
					.append(fri.getInstanceName()).append("'?</p>").append("</td></tr></table>").append(AjaxPopup.onEnterScript("delete")).toString();
				
				} else if(instMgr.isInstanceRunning(fri)==2) {
					stage = new PreStopStage();
					manualRestart = true;
					buttons = AjaxPopup.getButtons(
							new String[] {"skip", "continue"},
							new String[] {"Skip", "Continue"},
							new String[] {"reloadPopupContent(\"deleteinstancepopup\", \"skip=yes\");","reloadPopupContent(\"deleteinstancepopup\", \"manualstop=yes\");"});
					return new StringBuffer().append("<p>FusionReactor Administration Manager is unable to detect if the server instance '")
						.append(fri.getInstanceName()).append("' is running.</p>" ).append("Please manually stop the server instance <b>'")
						.append(fri.getInstanceName()).append("'</b> if it is running to completely remove FusionReactor.</p><p>Press Continue once you have ensured the server instance is shut down or press Cancel to exit the wizard.</p>")						
						.append("</td></tr></table>").append(AjaxPopup.onEnterScript("continue")).toString();
				} else {
					
					InstanceInfo instInfo = fri.getServerInfo().getInstance(fri.getInstanceName());
					
					stage = new PreStopStage();
					
					// Without a service name the server instance cannot be stopped automatically,
					// so the user is asked to stop it and press Continue.
					if (instInfo.getServiceName() == null) {
                        manualRestart = true;
						buttons = AjaxPopup.getButtons(
								new String[] {"skip", "continue"},
								new String[] {"Skip", "Continue"},
								new String[] {"reloadPopupContent(\"deleteinstancepopup\", \"skip=yes\");","reloadPopupContent(\"deleteinstancepopup\", \"manualstop=yes\");"});
						return new StringBuffer().append("<p>The server instance '").append(fri.getInstanceName()).append("' is running and needs to be shut down to completely remove FusionReactor.</p>" )
							.append("Please manually stop the server instance <b>'")
							.append(fri.getInstanceName()).append("'</b></p><p>Press Continue once you have ensured the server instance '").append(fri.getInstanceName()).append("' is shut down or press Skip to skip the instance.</p>")						
							.append("</td></tr></table>").append(AjaxPopup.onEnterScript("continue")).toString();
						
					} else {
						AjaxPopup.PopupCompositeContent content = getAttemptToStopInstanceContent(fri, "deleteinstancepopup", false);
						buttons = content.getButtons();
						return content.getContent();
					}
					
				}
			}
		}
		
		
		private class DeletionStage extends AjaxPopup.Stage {
		
		public String process (Map params) {
			// A missing delete answer counts as no and ends the action without change.
			String delete = (String)params.get("delete");
			if (delete==null) delete="no";
			stage = null;
			
		//check for changes
			FusionReactorInstance previousFri = fri;
			// Looked up again by name; when another user removed it meanwhile, an error screen
			// appears instead.
			fri = instMgr.getInstance(fri.getReactorInstanceName());
			if (fri!=null) {
				
				if (delete.equals("yes")) {
					FusionReactor.debug("Removing FusionReactor instance '" + fri.getReactorInstanceName() + "'...");
					try {
						//make the removal
						instMgr.removeInstance(fri.getReactorInstanceName());
						// Removal also drops the instance from this server's remoting list;
						// checked failures there are only printed, so the removal still counts as
						// done.
						FusionReactor.log("FusionReactor instance " + fri.getReactorInstanceName() +" removed.");
						actionPerformed=true;
						
						 try {
							FInstance.removeRemoteServer(fri.getReactorInstanceName());
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (ConfigurationInvalidException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						
						// If the wizard stopped the server instance it offers to start it again;
						// otherwise it moves to the result through a reload.
						if (stopTried) {
							stage = new PreStartStage();
							AjaxPopup.PopupCompositeContent content = getAttemptToStartInstanceContent(fri, "deleteinstancepopup", false);
							buttons = content.getButtons();
							return content.getContent();
							
						} else {
							stage = new PostDeletionStage();
							return getReloadScript("deleteinstancepopup");
						}

					} catch (Exception ex) {
						// A failed removal is logged and reported on the result screen.
						actionPerformed=false;
						
						FusionReactor.log("Could not remove FusionReactor instance " + fri.getReactorInstanceName());
						FusionReactor.log(getStackTrace(ex));
						stage = new PostDeletionStage();
						return getReloadScript("deleteinstancepopup");
					}	
					
				} else {
					return null;
					
				}
				
			} else {
				
				buttons = AjaxPopup.getButtons(new String[] {"ok"}, new String[] {"OK"}, new String[] {"reloadPopupContent (\"deleteinstancepopup\");"});
				return new StringBuffer().append("<p>Unable to remove FusionReactor from server instance '").append(previousFri.getInstanceName())
				.append("'. Possibly another user has modified this FusionReactor instance concurrently. Please try again later. </p>")
				.append("</td></tr></table>").append(AjaxPopup.onEnterScript("ok")).toString();
				
			}
		}
	
		}
		
		
		private class PreStartStage extends AjaxPopup.Stage {
			
			public String process(Map params) {
				String start = (String)params.get("start");
				// start=yes shows the wait dialog and runs StartStage next; anything else goes to
				// the result.
				if (start==null) start="no";

				if (start.equals("yes")) {
					stage = new StartStage();
					
				} else {
					stage = new PostDeletionStage();
					
				}
				
				AjaxPopup.PopupCompositeContent content = getPreStartContent(fri, start.equals("yes"), "deleteinstancepopup");
				buttons = content.getButtons();
				return content.getContent();
				
			}
			
		}
		
		private class StartStage extends AjaxPopup.Stage {
			
			public String process(Map params) {
				// Starts the server instance and shows a reload or a manual-restart request.
				stage = new PostDeletionStage();
				
				AjaxPopup.PopupCompositeContent content = 
					getStartInstanceContent(fri, instMgr.startInstance(fri), "deleteinstancepopup");
				buttons = content.getButtons();
				return content.getContent();
			}
			
		}
		
		private class PostDeletionStage extends AjaxPopup.Stage {
			
			public String process(Map params) {
					stage = null;
					
					// Next when more actions are queued, Finish returning to the view otherwise.
					// The text reports success or failure, plus a request for a manual start when
					// the removal succeeded and the instance had to be stopped by hand.
					buttons = AjaxPopup.getButtons(new String[] {"next"},
							new String[] {instanceActionList.size()>1?"Next":"Finish"},
							new String[] {instanceActionList.size()>1?"reloadPopupContent(\"deleteinstancepopup\");":new StringBuffer().append(cmdPrefix).append("?mode=view\"'").toString()});
					return new StringBuffer().append("<p>").append(actionPerformed?new StringBuffer().append("FusionReactor was successfully removed from server instance '").append(fri.getInstanceName()).append("'.").toString():new StringBuffer().append("FusionReactor could not be removed from server instance '").append(fri.getInstanceName()).append("'.").toString())
					.append(((manualRestart && actionPerformed)?new StringBuffer().append("</p><p>Please start the server instance '").append(fri.getInstanceName()).append("' in ").append(fri.getServerInfo().getUniqueName()).append("  manually to complete the uninstallation.").toString():"")).append("</p></td></tr></table>").append(AjaxPopup.onEnterScript("next")).toString();
				}
			}
		
	
	}
    
    private class InstanceAdd extends InstanceAction
    {
        /**
         * server is the popup title; uName keeps the full unique name, friName the suggested
         * instance name and iName the server instance name.
         */
        private String server = "";        
        private String friName = null;
        private String uName = null;
        private String iName = null;
        
        /**
         * Single add from a table row: the names come later from the request parameters.
         */
        public InstanceAdd(String server)
        {
            this(server,null,null);
            this.stage = new PreAddInstanceStage();
        }

        /**
         * @param server
         *            the server's unique name, also shown (shortened) as the
         *            popup title
         * @param name
         *            when this is not null it will be used as the default name
         *            for the FR instance
         */
        public InstanceAdd(String server, String name, String iName)
        {
            // Titles longer than 49 characters become their first 46 characters plus three dots,
            // 49 in total.
            uName = server;
            server = server.length()>49 ? server.substring(0,46)+"..." : server;
            this.server = server;
            this.friName = name;
            this.iName = iName;
            
            this.stage = new PreAddInstanceStage();
        }

        /**
         * Supplies the FusionReactor instance that the later stages work on.
         */
        public void setFRInstance(FusionReactorInstance fri)
        {
            this.fri = fri;
        }


        public String processStage(Map params)
        {
            // Wraps the stage output in the large content table; null once the action ends.
            String ret = null;
            if (this.stage != null)
            {
                String stageOutput = this.stage.process(params);
                ret = getLargePopupContentTable(stageOutput,server) ;
            }

            return ret;
        }

        // Builds the HTML form for entering the new instance's properties
        private String getAddInstanceForm()
        {
            StringBuffer buf = new StringBuffer();

            String defaultName = "";
            boolean listenAll = true;
            boolean listenExternal = true;

            // The names are written into the shared request parameters, so the hidden fields and
            // the lookups below read them from one place.
            if(iName!=null){
                parameters.put("iName",iName);
            }

            if(uName!=null){
                parameters.put("uName",uName);
            }

            if (friName != null)
            {
                parameters.put("idName", friName);
            }
            // After a failed submission the posted name and checkboxes are shown; otherwise the
            // suggested name idName.
            if (errorOccured)
            {
                defaultName = (String) previousParameters.get("instancename");
                listenAll = previousParameters.get("listenAll") != null;// if
                // present
                listenExternal = previousParameters.get("listenExternal") != null;// if
                // present
            }
            else
            {
                defaultName = (String) parameters.get("idName");
            }

            if (defaultName == null)
            {
                defaultName = "";
            }

            // A name containing .servletexec. after its first character marks this server type;
            // the form then offers a web application choice, which the add handler substitutes
            // into the library and descriptor paths.
            boolean selectWebApp = defaultName.indexOf(".servletexec.") > 1;
            StringBuffer selectWebAppUI = new StringBuffer();
            if (selectWebApp)
            {
                String iName = (String) parameters.get("iName");
                String uniqName = (String) parameters.get("uName");
                ServerInfo srvInfo = getServerInfo(uniqName);
                InstanceInfo iInfo = srvInfo.getInstance(iName);

                String[] webApp = (String[]) iInfo.getWebAppFolders().toArray(
                        new String[0]);
                selectWebAppUI.append("<tr>");
                selectWebAppUI
                        .append("<td class='popupTd' width='20%' nowrap valign='top'>Web Application:&nbsp;</td>");
                selectWebAppUI
                        .append("<td class='popupTd' width='30%' valign='top' colspan='2'>");
                selectWebAppUI
                        .append("<select style='width:275px;overflow:hidden;' name='webapp' size='1'>");
                for (int j = 0; j < webApp.length; j++)
                {
                    selectWebAppUI.append("<option>");
                    // Only the last path segment of each web application folder is shown and
                    // posted.
                    selectWebAppUI.append(webApp[j].substring(webApp[j]
                            .lastIndexOf("/") + 1));
                    selectWebAppUI.append("</option>");
                }
                selectWebAppUI.append("</select>");
                selectWebAppUI.append("</td>");
                selectWebAppUI.append("</tr>");
                selectWebAppUI.append("<tr><td></td><td class='popupHelptext' colspan='2'>"+
                      "The webapp where FusionReactor should be installed."+
                      "<br><br></td></tr>");
            }
            StringBuffer selectIP = new StringBuffer();
            selectIP.append("<tr>");
            selectIP
                    .append("<td class='popupTd' width='10%' nowrap valign='top'>IP Address:&nbsp;</td>");
            selectIP
                    .append("<td width='30%' valign='top' colspan='2' alt='The IP address used to access the instance' title='The IP address used to access the instance'>");
            // No preselected address, so the first local address comes first.
            selectIP.append(getIpAddressSelect("style='width:275px;overflow:hidden;'",null));

            selectIP.append("</td>");
            selectIP.append("</tr>");

            selectIP
                    .append("<tr><td></td><td class='popupHelptext' colspan='2'>"
                            + "The IP address used to access the instance."
                            + "<br><br></td></tr>");

            //Listen on all addresses option
            selectIP.append("<tr>"
                    + "<td class='popupTd' width='10%' valign='top'>Listen on all addresses:</td>"
                    + "<td colspan='2'>" + "<table>" + "<tr>" + "<td>"
                    + "<input type='checkbox' name='listenAll' id='listenAll'"
                    + (listenAll ? "checked='checked'" : "") + ">");

            selectIP
                    .append("</td>"
                            + "<td><span class='popupHelptext'>If checked, FusionReactor's internal webserver will listen on all IP addresses.</td>"
                            + "</tr>" + "</table>" + "<br>" + "</td>"
                            + "</tr>");

            StringBuffer checkboxJ2eeChannel = new StringBuffer();
                checkboxJ2eeChannel
                        .append("<tr>"
                                + "<td class='popupTd' width='10%' valign='top'>Listen on external web server:</td>"
                                + "<td colspan='2'>"
                                + "<table>"
                                + "<tr>"
                                + "<td>"
                                + "<input type='checkbox' name='listenExternal' id='listenExternal'"
                                + (listenExternal ? "checked='checked'" : "")
                                + ">");

                checkboxJ2eeChannel
                        .append("</td>"
                                + "<td><span class='popupHelptext'>If checked, FusionReactor will be accessible from the J2EE (external) web server.</td>"
                                + "</tr>" + "</table>" + "<br>" + "</td>"
                                + "</tr>");


            // Port: the posted value after a failure, else idPort from the row link, else
            // getDefaultPort.
            String defaultPort = "";
            if (errorOccured)
            {
                defaultPort = (String) previousParameters.get("instanceport");
            }
            else
            {
                defaultPort = (String) parameters.get("idPort") == null
                        ? getDefaultPort()
                        : (String) parameters.get("idPort");
            }

            if (defaultPort == null)
            {
                defaultPort = "";
            }

            // Posts to addinstancehandler; uName and iName travel as hidden fields.
            buf
                    .append("<div><div class='sectionTitle'>Instance Properties</div>"
                            + "<div class='sectionContent'>");
            buf
                    .append("<form name='addinstance' "
                            + "id='addinstance' "
                            + "acceptCharset='UTF-8' "
                            + "style='margin-bottom: 0px;' "
                            + "action='"
                            + com.valbevan.fusionreactor.ui.Layout.frLink("finstance")
                            + "?mode=addinstancehandler' "
                            + "method='post'>"
                            + "<table cellspacing='0' cellpadding='0' border='0' valign='top'>"
                            + "<tr>"
                            + "<td class='popupTd' width='15%' valign='top'>Name:</td>"
                            + "<td width='30%' valign='top' colspan='2'>"
                            + "<input "
                            + "style='width:275px;overflow:hidden;'"
                            + " type='text' name='instancename'"
                            + "alt='The unique name for the instance. "
                            + "The instance name must not contain one of the following characters: "
                            + "\\, /, :, *, ?, \", >, <, |'"
                            + "title='The unique name for the instance. "
                            + "The instance name must not contain one of the following characters: "
                            + "\\, /, :, *, ?, \", >, <, |' " + "value='"
                            + escapeHtml(defaultName) + "'></td></tr>"

                            + "<tr><td></td><td class='popupHelptext' colspan='2'>"
                            + "The unique name for the instance, " + "which must not contain any of the following characters: "
                            + "\\, /, :, *, ?, \", >, <, |"
                            + "<br><br></td></tr>" + selectWebAppUI.toString() + selectIP.toString() + "<tr>"
                            + "<td class='popupTd' width='10%' nowrap valign='top'>Port:&nbsp;</td>"
                            + "<td width='30%' valign='top' colspan='2'>"

                            + "<input type='text' " + "style='width:275px;overflow:hidden;'"
                            + "alt='The port number of the built-in web server of the instance. "
                            + "Make sure the number is not already in use. It must be an integer value between 1 and 32767' "
                            + " title='The port number of the built-in web server of the instance. "
                            + "Make sure the number is not already in use. It must be an integer value between 1 and 32767' "
                            + "name='instanceport' value='" + escapeHtml(defaultPort)+ "'></td></tr>"

                            + "<tr><td></td><td class='popupHelptext' colspan='2'>"
                            + "The port number of the built-in web server of the instance. "
                            + "<br><br></td></tr>" + checkboxJ2eeChannel.toString() 
                            + "<tr>" + "<td class='popupTd' width='10%' nowrap valign='top'>&nbsp;</td>"
                            + "<td class='popupTd' width='15%' valign='top'>Password</td>"
                            + "<td class='popupTd' width='15%' valign='top'>Confirm</td>"
                            + "</tr>" + "<tr>"
                            + "<td class='popupTd' width='10%' nowrap valign='top' rowspan='1'>"
                            + "Administrator:&nbsp;</td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off'"
                            + " alt='A password to protect the access to the instance. The "
                            + "password must be at least five characters long' title='A password to protect the access to the "
                            + "instance. The password must be at least five characters long'"
                            + "size='10' name='administratorpassword' id='administratorpassword' onkeyup='changePassword()'></td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='administratorconfirm' id='administratorconfirm' onkeyup='changeConfirm()'></td>"
                            + "</tr>"
                            + "<tr><td></td><td class='popupTd' width='30%' valign='top' colspan='2'><input type='checkbox' name='allthesame' id='allthesame' onclick='clickAllSame()'> Use the same password for all users.</td></tr>"
                            + "<tr>" + "<td class='popupTd' width='10%' nowrap valign='top'>"
                            + "Manager:&nbsp;</td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='managerpassword' id='managerpassword'></td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='managerconfirm' id='managerconfirm'></td>"
                            + "</tr>" + "<tr>" + "<td class='popupTd' width='10%' nowrap valign='top'>"
                            + "Observer:</td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='observerpassword' id='observerpassword'></td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='observerconfirm' id='observerconfirm'></td>"
                            + "</tr>" + "<tr>"
                            + "<td></td>"
                            + "<td class='popupHelptext' colspan='2'>"
                            + "An empty password for the Observer or Manager disables that user from logging in."
                            + "<a href='" + HelpTool.getHelp().getURL("instance.manager.users").toString()
                            + "' target='_blank'>"
                            + HelpTool.getHelp().getDisplayText("instance.manager.users")
                            + "</a>"
                            + "</td>"
                            + "</tr>"
                            + "<input type='hidden'  style='float:left'  name='uName' value='"
                            + escapeHtml(String.valueOf(parameters.get("uName")))
                            + "'>"
                            + "<input type='hidden' style='float:left'  name='iName' value='"
                            + escapeHtml(String.valueOf(parameters.get("iName"))) + "'>"
                            + "</table>" + "</form></div></div></table>");


            return buf.toString();
        }

        private class PreAddInstanceStage extends AjaxPopup.Stage
        {
            public PreAddInstanceStage()
            {


            }

            public String process(Map params)
            {
                // Clears errorOccured so the form starts from suggested values; Skip reloads with
                // install=no, Install submits the form.
                stage = new AddInstanceStage();
                errorOccured = false;
                buttons = AjaxPopup.getButtons(new String[] {"skip","install"},
                                              new String[]{"Skip This Instance","Install Instance"},
                                              new String[]{"reloadPopupContent (\"addinstancepopup\", \"install=no\");",
                                                           "return submitForm(\"addinstance\")"});
                return getAddInstanceForm()+AjaxPopup.onEnterScript("install")+"";

            }
        }

        private class AddInstanceStage extends AjaxPopup.Stage
        {
            public AddInstanceStage()
            {
            }

            public String process(Map params)
            {
                // No install parameter means the form was submitted: a successful add moves to the
                // restart question, a failed one shows the form again with the error values.
                // install=no skips this server instance.
                String install = (String)params.get("install");
                String msg = "";
                if(install == null){
                    if (actionPerformed)
                    {
                        errorOccured = false;
                        stage = new PreStopStage();
                        InstanceInfo instInfo = fri.getServerInfo().getInstance(fri.getInstanceName());
                        // With a service name the wizard can restart the server instance itself
                        // and offers Restart; without one the user is told to restart it by hand.
                        String stopMsg = instInfo.getServiceName()!=null ? "Should FusionReactor attempt to restart the server instance '"+fri.getInstanceName()+"' in "+fri.getServerInfo().getUniqueName()+" automatically?" : "Please restart the server instance '"+fri.getInstanceName()+"' in "+fri.getServerInfo().getUniqueName()+" manually to complete the installation.";
                        msg = "<p>The server instance '"
                                    +fri.getInstanceName()
                                    +"' in "
                                    +fri.getServerInfo().getUniqueName()
                                    + " will need to be restarted to activate the new FusionReactor Instance."
                                    +"<br><br>"+stopMsg+"</p><br>"
                                    +"</td></tr></table>";
                        if(instInfo.getServiceName()!=null){
                            msg += AjaxPopup.onEnterScript("restart");
                            buttons = AjaxPopup.getButtons(new String[]{"skip","restart"},
                                                          new String[]{"Skip","Restart"},
                                                          new String[]{"reloadPopupContent(\"addinstancepopup\", \"restart=no\");",
                                                              "reloadPopupContent(\"addinstancepopup\", \"restart=yes\");"});
                        }
                        else
                        {
                            msg += AjaxPopup.onEnterScript("continue");
                            buttons = AjaxPopup.getButtons(new String[]{"continue"},
                                                          new String[]{"Continue"},
                                                          new String[]{"reloadPopupContent(\"addinstancepopup\", \"restart=no\");"});
                        }
                    }
                    else
                    {
                        stage = new AddInstanceStage();
                        buttons = AjaxPopup.getButtons(new String[] {"skip","install"},
                                              new String[]{"Skip This Instance","Install Instance"},
                                              new String[]{"reloadPopupContent (\"addinstancepopup\", \"install=no\");",
                                                           "return submitForm(\"addinstance\")"});
                        return getAddInstanceForm()+AjaxPopup.onEnterScript("install")+"";
                    }
                }else{
                    stage = null;//finalise
                    msg = null;
                }

                return msg;
            }
        }

        private class PreStopStage extends AjaxPopup.Stage
        {
            public PreStopStage()
            {

            }

            public String process(Map params)
            {

                // restart=yes runs StopStage next behind the wait dialog; anything else goes to
                // the result.
                String restart = (String)params.get("restart");
                if(restart == null){
                    restart = "no";
                }
                if (restart.equals("yes"))
                {
                    stage = new StopStage();
                }else{
                    stage = new PostAddInstanceStage();
                }

                AjaxPopup.PopupCompositeContent content = getPreStopContent(fri,restart.equals("yes"),"addinstancepopup");
                buttons = content.getButtons();
                return content.getContent();
            }
        }

        private class StopStage extends AjaxPopup.Stage
        {
            public StopStage()
            {

            }

            public String process(Map params)
            {

                // After a successful stop the start follows at once; a failed stop shows Skip and
                // Retry, handled by PreStartStage.
                if (instMgr.stopInstance(fri))
                {
                    //instance stopped okay
                    stage = new StartStage();
                    AjaxPopup.PopupCompositeContent content = getPreStartContent(fri,true,"addinstancepopup");
                    buttons = content.getButtons();
                    return content.getContent();
                }
                else
                {
                    stage = new PreStartStage();
                    AjaxPopup.PopupCompositeContent content = getStopInstanceContent(fri,false,"addinstancepopup","","","");
                    buttons = content.getButtons();
                    return content.getContent();
                }
            }
        }

        private class PreStartStage extends AjaxPopup.Stage
        {
            public PreStartStage()
            {


            }

            public String process(Map params)
            {


                // retry=yes tries the start; Skip goes to the result.
                String retry = (String)params.get("retry");
                if(retry == null){
                    retry = "no";
                }
                if (retry.equals("yes"))
                {
                    stage = new StartStage();
                }else{
                    stage = new PostAddInstanceStage();
                }

                AjaxPopup.PopupCompositeContent content = getPreStartContent(fri,retry.equals("yes"),"addinstancepopup");
                buttons = content.getButtons();
                return content.getContent();
            }
        }

        private class StartStage extends AjaxPopup.Stage
        {
            public StartStage()
            {


            }

            public String process(Map params)
            {

                // Starts the server instance and shows a reload or a manual-restart request.
                stage = new PostAddInstanceStage();
                AjaxPopup.PopupCompositeContent content = getStartInstanceContent(fri,instMgr.startInstance(fri),"addinstancepopup");
                buttons = content.getButtons();
                return content.getContent();


            }
        }

        private class PostAddInstanceStage extends AjaxPopup.Stage
        {
            public PostAddInstanceStage()
            {


            }

            public String process(Map params)
            {
                stage = null;
                String friName = fri.getReactorInstanceName();
                // Next or Finish runs showFADCPopup, which opens the connector wizard when its box
                // is ticked.
                buttons = AjaxPopup.getButtons(new String[] {"next"},
                                               new String[]{instanceActionList.size() > 1 ? "Next":"Finish"},
                                               new String[]{"showFADCPopup(\""+friName+"\",\""
                                               +(instanceActionList == null ?0:instanceActionList.size())+"\", \"addinstancepopup\" );"});
                return "<p>Instance <b>"+friName+"</b> has been installed successfully</p><br>"

                        +"<div class='sectionTitle'>FusionAnalytics</div>"
                        +"<div class='sectionContent'>"

                        +"<div align='left' style='font-size: 12px; margin-top: 0px'>"
                        +"<table><tr><td>"
                        +"<img src='"+Layout.frServe("fa_20_23.png")+"' name='fa'>"
                        +"</td>"
                        +"<td>"
                        +"<b>&nbsp;Connect to FusionAnalytics</b>"
                        +"</tr>"
                        +"</td></table>"
                        +"</div>"

                        +"<p align='left' style='font-size: 11px; margin-top:2px;'>"
                        +"If you have FusionAnalytics installed, you may now configure the FusionAnalytics Connector in order to load metric data directly from this instance."
                        +"<br>"
                        +"Settings may be changed at a later time via the FusionReactor interface."
                        +"<br>"
                        +"<br>"
                        +"<input type='checkbox' name='configurefac' id='configurefac'>"
                        +"Configure FusionAnalytics Connector</input>"
                        +"</p>"
                        +"</div>"

                    + "</td></tr></table>"

                        +AjaxPopup.onEnterScript("next");
            }
        }
    }
	
	private class InstanceUpdate extends InstanceAction {
		/**
		 * stopTried: the wizard stopped the server instance; restarted: it started it again;
		 * manualRestart: the user must start it by hand.
		 */
		private boolean stopTried = false;
		private boolean restarted = false;
		private boolean manualRestart = false;
			
		public InstanceUpdate(String iName) {
			this.fri = instMgr.getInstance(iName);
			stage = new PreUpdateStage();
		}
		
		public InstanceUpdate(FusionReactorInstance fri) {
			this.fri = fri;
			stage = new PreUpdateStage();
		}
		
		public String getFRiName() {
			return fri.getReactorInstanceName();
		}
		
		public boolean isStopTried() {
			return stopTried;
		}
		
		public boolean isRestarted() {
			return restarted;
		}
		
		public String processStage(Map params) {
			if (stage != null) {
				String stageOutput = stage.process(params);
				
				String html = getSmallPopupContentTable(stageOutput, fri.getReactorInstanceName());
				
				// Adds a closing table tag to the wrapped content.
				return html == null ? null : (html + "</table>");
			}
			
			return null;
		}
		
		/**
		 * Wait dialog plus a reload script that runs UpdateStage in the next request.
		 */
		private AjaxPopup.PopupCompositeContent getUpdatingContent() {
			return new AjaxPopup.PopupCompositeContent("<p>Updating...</p><br>" +
					embedFlash("waitDialog", "waitDialog", "359", "25", getProgressBarFlashVars(2), "#ffffff") + 
					getReloadScript("updatepopup"), null);
		}
		
		private class PreUpdateStage extends AjaxPopup.Stage {
			public String process(Map params){
				// Looked up again to notice a concurrent removal.
				String retry = (String)params.get("retry");
				
				fri = instMgr.getInstance(fri.getReactorInstanceName());
				stage = null;
				
				// A server instance that is not running gets a confirmation first.
				if (fri != null) {
					
					// make sure the instance is not running
					if (instMgr.isInstanceRunning(fri) == 0) {
						stage = new ConfirmUpdateStage();
						buttons = AjaxPopup.getButtons(new String[]{"skip", "update"}, new String[] {"Skip", "Update"},  
								new String[] {"reloadPopupContent (\"updatepopup\", \"update=no\");", 
								 "reloadPopupContent (\"updatepopup\", \"update=yes\");"}) ;
						return "<p>Are you sure you wish to update this instance?</p></td></tr>" +
								"</table><table>" + AjaxPopup.onEnterScript("update");
					}
					
					// After a stop attempt, any answer other than retry=yes ends the action.
					if (stopTried && retry != null && !retry.equals("yes")) {
						return null;
					}
					
					// Otherwise the update is tried directly; UpdateStage treats a refusal from
					// the manager as a running instance and asks how to stop it.
					stage = new UpdateStage();
					
					// restart updating with prog bar
					if (retry != null && retry.equals("yes")) {
						AjaxPopup.PopupCompositeContent pcc = getUpdatingContent();
						buttons = pcc.getButtons();
						return pcc.getContent();
					}
					
					// continue updating
					return getReloadScript("updatepopup"); 
				}
				
				buttons = AjaxPopup.getButtons(new String[]{"ok"}, new String[] {"OK"}, 
						new String[] {"reloadPopupContent (\"updatepopup\");"}) +	"<table>";
				return "<p>Unable to update instance. Possibly another user has " +
				"modified this instance concurrently. Please try again later. " +
				"</p></td></tr></table>" + AjaxPopup.onEnterScript("ok");
			}
	   	}
		
		private class ConfirmUpdateStage extends AjaxPopup.Stage {
			public String process(Map params){
				String update = (String)params.get("update");
				
				// update=yes runs the update behind the wait dialog.
				if (update.equals("yes")) {
					stage = new UpdateStage();
					
					AjaxPopup.PopupCompositeContent pcc = getUpdatingContent();
					buttons = pcc.getButtons();
					return pcc.getContent();
				}
	    		
				// On skip the stage ends and a reload lets getInstanceActionContent move to the
				// next action.
				stage = null;
				
				// only refresh if multi-update
				if (instanceActionIndex < instanceActionList.size()) {
					return getReloadScript("updatepopup"); 
				}

				return null;
	    	}
	    }
		
		private class UpdateStage extends AjaxPopup.Stage {
			public String process(Map params){
				// Looked up again; a missing instance gives the concurrency message.
				fri = instMgr.getInstance(fri.getReactorInstanceName());
				stage = null;
				IFRAMDescriptor framDesc = null;
				
				if (fri != null) {
					try {
						instMgr.updateInstance(fri);
						
						File f = new File(fri.getFusionReactorHome() + "/instance/" +   
    							fri.getReactorInstanceName() + "/conf");
    					File confFile = new File(f, "fram.conf");
    					// fram.conf is read after the update; when it has no FRAM target, a script
    					// registering this server as target is added to the output.
    					if (confFile.exists()) {
							framDesc = new FRAMDescriptor_Old(confFile);
							framDesc.setBypassLock(true); // bypass file lock mechanism
						}
					
						// Without a stop by the wizard, or with startAll 2, the result follows.
						// Otherwise startAll 1 starts the server instance without asking and any
						// other value asks, offering the all box when several updates are queued.
						if (!stopTried || startAll == 2) {
							stage = new PostUpdateStage();
							actionPerformed = true;
							
							return getReloadScript("updatepopup") + 
										((framDesc != null) && (framDesc.getFRAMTarget() == null) ? 
										addFramTargetScript(fri.getReactorInstanceName()) : "");
						}
						else {
							if (startAll == 1) {
								stage = new StartStage();
								actionPerformed = true;
								
								AjaxPopup.PopupCompositeContent pcc = getPreStartContent(fri, true, "updatepopup");
								buttons = pcc.getButtons();
								return pcc.getContent() + 
										((framDesc != null) && (framDesc.getFRAMTarget() == null) ? 
										addFramTargetScript(fri.getReactorInstanceName()) : "");
							}
							else {
								stage = new PreStartStage();
								actionPerformed = true;
								
								AjaxPopup.PopupCompositeContent pcc = getAttemptToStartInstanceContent(fri, "updatepopup", instanceActionList.size() > 1);
								buttons = pcc.getButtons();
								return pcc.getContent() + 
									((framDesc != null) && (framDesc.getFRAMTarget() == null) ? 
									addFramTargetScript(fri.getReactorInstanceName()) : "");
							}
						}
					} 
					catch (InstanceManagerException ime) {
						// A refusal is treated as a running server instance. After a stop attempt
						// the user is asked to stop it by hand and retry; otherwise stopAll
						// decides: 1 stops without asking, 2 skips this action, NOT_SET asks.
						if (stopTried) {
							stage = new PreUpdateStage();
							buttons = AjaxPopup.getButtons(new String[]{"skip", "retry"}, new String[]{"Skip", "Retry"},  
									new String[] {"reloadPopupContent (\"updatepopup\", \"retry=no\");", 
											 "reloadPopupContent (\"updatepopup\", \"retry=yes\");"}) ;
							return 	"<p>The server instance '" + fri.getInstanceName() + 
									"' in " + fri.getServerInfo().getUniqueName() + 
									" is running. Please stop this instance manually.</p>" +
									"<p>Click Retry to try updating again.</p>" +
									"</td></tr></table>" + AjaxPopup.onEnterScript("retry");
						}
						
						if (stopAll == 1) {
							stage = new StopStage();
							
							AjaxPopup.PopupCompositeContent pcc = getPreStopContent(fri, true, "updatepopup");
							buttons = pcc.getButtons();
							return pcc.getContent();
						}
						
						if (stopAll == 2) {
							return null;
						}
						
						InstanceInfo ii = fri.getServerInfo().getInstance(fri.getInstanceName());
						stage = new PreStopStage();
						if (ii.getServiceName() != null) {
							AjaxPopup.PopupCompositeContent pcc = getAttemptToStopInstanceContent(fri, "updatepopup", instanceActionList.size() > 1);
							buttons = pcc.getButtons();
							return pcc.getContent();
						}
						
						// service name is null so we can not stop the instance automatically
						manualRestart = true;
						// Without a service name the user must stop it; Continue reloads and
						// PreUpdateStage tries again.
						stage = new PreUpdateStage();
						buttons = AjaxPopup.getButtons(new String[]{"cancel", "continue"}, new String[]{"Cancel", "Continue"},  
								new String[] {cmdPrefix + "?mode=view\"'", 
								 "reloadPopupContent(\"updatepopup\", \"manualstop=yes\");"}) ;
						return 	"<p>The server instance '" + fri.getInstanceName() + 
								"' in " + fri.getServerInfo().getUniqueName() + 
								" is running and needs to be shut down to update FusionReactor.</p>" +
								"Please manually stop the server instance <b>" + fri.getInstanceName() + "</b></p>" +
								"</td></tr></table>" + AjaxPopup.onEnterScript("continue");
					}
					catch (Exception e) {
						// log the failure and report the update as unsuccessful
						FusionReactor.log("Could not update instance " + fri.getReactorInstanceName() + ": " + e.getMessage(), e);
						
						stage = new PostUpdateStage();
						actionPerformed = false;
						
						return getReloadScript("updatepopup");						
					}
				}
				
				buttons = AjaxPopup.getButtons(new String[]{"ok"}, new String[] {"OK"}, 
						new String[] {"reloadPopupContent (\"updatepopup\");"});
				return 	"<p>Unable to update instance. Possibly another user has " +
				"modified this instance concurrently. Please try again later. " +
				"</p></td></tr></table>" + AjaxPopup.onEnterScript("ok");
			}
	   	}
		
		private class PostUpdateStage extends AjaxPopup.Stage {
			public String process(Map params){
				// Result with a link to the instance; Next runs showFADCPopup, which opens the
				// connector wizard when ticked or moves on.
				String remoteURL = constructInstanceURL(fri);
				stage = null;
				buttons = AjaxPopup.getButtons(new String[]{"next"}, new String[] {"Next"}, 
				   	 			  new String[] {"showFADCPopup(\"" + fri.getReactorInstanceName() + "\",\"" + (instanceActionList == null ? 0 : instanceActionList.size()) + 
				   	 					  "\", \"updatepopup\" );"});
				// Create result html block
				return "<p>"+(actionPerformed ? "Update was successful." : "Update was unsuccessful.</p><p>Please see the log for more details.")+"</p>" +
					   (manualRestart && actionPerformed ? 
						"<p>Please start the server instance '" + fri.getInstanceName() +
						"' in " + fri.getServerInfo().getUniqueName() +
						" manually to complete the update.</p>" : "") + 
					   "<br><p>Instance: <a href='" + remoteURL + 
					   "' target='_blank'>" + 
					   fri.getReactorInstanceName() + "</a> </p>"
					   + "<br><br><div class='sectionTitle'>FusionAnalytics</div>"
					   + "<div class='sectionContent'>"
					   + "<div align='left' style='font-size: 12px; margin-top: 0px'>"
					   + "<table><tr><td><img src='" + Layout.frServe("fa_20_23.png") + "' name='fa'></td><td><b>&nbsp;Connect to FusionAnalytics</b></tr></td></table></div>"
					   + "<p align='left' style='font-size: 11px; margin-top:2px;'>"
					   + "If you have FusionAnalytics installed, you may now configure the FusionAnalytics "
					   + "Connector in order to load metric data directly from this instance."
					   + "<br>"
					   + "Settings may be changed at a later time via the FusionReactor interface."
					   + "<br><br>"					   
					   + "<input type='checkbox' name='configurefac' id='configurefac'>Configure FusionAnalytics Connector</input>"
					   + "</p></div>"
					   + "</td></tr></table>"
					   + AjaxPopup.onEnterScript("next");
			}
	    }
		
		private class PreStopStage extends AjaxPopup.Stage {
			public String process(Map params){
				// stop=yes runs StopStage next; with the all box ticked the answer is kept in
				// stopAll for the remaining updates, 1 for yes and 2 for no.
				String stop = (String)params.get("stop");
				boolean all = "true".equals(params.get("all"));
				
				if (stop != null && stop.equals("yes")) {
					if (all) stopAll = 1;
					
					stage = new StopStage();
					
					AjaxPopup.PopupCompositeContent pcc = getPreStopContent(fri, true, "updatepopup");
					buttons = pcc.getButtons();
					return pcc.getContent();
				}
				
				if (all) stopAll = 2;
				
				stage = null;
				return null;
			}
	   	}
		
		private class StopStage extends AjaxPopup.Stage {
			public String process(Map params){
				// A successful stop leads to the update confirmation; a failed one back to
				// PreUpdateStage, which asks for a retry.
				stopTried = true;
				
				boolean stopped = instMgr.stopInstance(fri);
				if (stopped) {
					stage = new ConfirmUpdateStage();
				}
				else {
					stage = new PreUpdateStage();
				}
				
				AjaxPopup.PopupCompositeContent pcc = getStopInstanceContent(fri, stopped, "updatepopup", "Update", "update", "Are you sure you wish to update this instance?");
				buttons = pcc.getButtons();
				return pcc.getContent();
	    	}
	    }
		
		private class PreStartStage extends AjaxPopup.Stage {
			public String process(Map params){
				// start=yes or no chooses StartStage or the result, and a ticked all box stores 1
				// in startAll for yes. Without a start parameter a ticked all box stores 2 and the
				// action ends.
				String start = (String)params.get("start");
				boolean all = "true".equals(params.get("all"));
				
				if(start != null) {
					if (start.equals("yes")) {
						if (all) startAll = 1;
						
						stage = new StartStage();
					}
					else {
						stage = new PostUpdateStage();
					}
					
					AjaxPopup.PopupCompositeContent pcc = getPreStartContent(fri, start.equals("yes"), "updatepopup");
					buttons = pcc.getButtons();
					return pcc.getContent();
				}
				
				if (all) startAll = 2;
				
				stage = null;
				return null;
			}
	   	}
		
		private class StartStage extends AjaxPopup.Stage {
			/**
			 * Starts the server instance, records in restarted whether it worked, marks the update
			 * done and shows a reload or a manual-restart request.
			 */
			public String process(Map params){
				stage = null;
				
				boolean started = instMgr.startInstance(fri);
				restarted = started;
				actionPerformed = true;
				stage = new PostUpdateStage();
				
				AjaxPopup.PopupCompositeContent pcc = getStartInstanceContent(fri, started, "updatepopup");
				buttons = pcc.getButtons();
				return pcc.getContent();
	    	}
	    }
	}

}
