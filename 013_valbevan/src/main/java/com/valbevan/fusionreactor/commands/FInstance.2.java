package com.valbevan.fusionreactor.commands;

import com.valbevan.config.ConfigurationFactory;
import com.valbevan.config.IConfiguration;
import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.fac.TargetUtils;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.InstanceManagerException;
import com.valbevan.fusionreactor.install.InstanceManagerPermissionsException;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand {

	private class UpdateInstanceActionList extends ArrayList {

	}

	private class AddInstanceActionList extends ArrayList {

	}

	private class DeleteInstanceActionList extends ArrayList {

	}

	private class EditInstanceActionList extends ArrayList {

	}

	private static InstanceManager instMgr = null;
	private String cmdPrefix;
	private String popupCmdPrefix;
	private String errorMessage = "";
	private File frHome;
	private String rootDir = "/";

	private String searchDepth = "2";

	private boolean showUpdatePopup = false;
	private boolean showAddInstancePopup = false;
	private boolean showInitialScanPopup = false;
	private boolean showInitialUpdatePopup = false;
	private boolean showEditFADCPopup = false;
	private boolean showDeleteInstancePopup = false;
	private boolean showEditInstancePopup = false;

	private boolean concurrencyError = false;
	private OperationUnavailable operationUnavailable = null;

	private static boolean errorOccured = false;
	private static boolean useSavedParams = false;
	private static InitialServerScan initialServerScan = null;
	private static InitialUpdate initialUpdate = null;
	private static InstanceEditFAC instanceEditFADC = null;

	private static Map savedParameters = null;

	private static int instanceActionIndex;
	private static List instanceActionList;

	public List servers = new ArrayList();

	public void doCommand(final Object[] objects) {
		if (!FusionReactor.isEnterpriseMonitor()) {
			PageLayoutEngine layout = new PageLayoutEngine();
			layout.setHeaderText("Error");
			write(layout.startLayout() + "Please use the Enterprise Monitor instance of FusionReactor to manage instances" + layout.endLayout());
			return;
		}
		initServers();
		updatePre4InstanceNotification();
		updateCorruptInstanceNotification();

		String mode = (String) parameters.get("mode");
		String initial = (String) parameters.get("initial");
		String fconfigure = (String) parameters.get("fconfigure");

		if (mode == null) mode = "view";

		if (mode.equals("view")) {
			resetInstanceActionVars();
			resetEditFadVars();
			resetInitialScanVars();
			resetInitialUpdateVars();

			savedParameters = null;
			useSavedParams = false;
		}

		if (mode.equalsIgnoreCase("finstance")) {
			mode = "view";
		}

		if (fconfigure != null) {
			mode = "editfadchandler";
		}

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
						final ServerInfo srvInfo = new ServerInfo(Integer.parseInt(servertype), serverpath);
						if (srvInfo.getInstances() != null && srvInfo.getInstances().length > 0) {
							servers.remove(srvInfo);
							servers.add(srvInfo);
							FusionReactor.log("Instance Manager: Added new target server " + srvInfo + ".");
							saveServers();
						} else {
							FInstance.errorOccured = true;
							errorMessage = "Can not add server: " + srvInfo.getName() + ": ";
							if (srvInfo.getHome() != null && srvInfo.getHome().length() != 0) {
								errorMessage += srvInfo.getHome() + " does not contain a suitable server!";
							} else {
								errorMessage += "Home directory must be specified!";
							}
							FusionReactor.log(errorMessage.replaceAll("\\n", ": "));
						}
					}
				} catch (Exception e) {
					FInstance.errorOccured = true;
					errorMessage = "An Error Occurred (" + e + ")";
				}
			}

			mode = "view";
		} else if (mode.equals("removeServer")) {
			try {
				final String uniqueName = (String) parameters.get("uniqueName");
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

			final ServerInfo srvInfo = getServerInfo(uniqueName);
			if (srvInfo == null) {
				FInstance.errorOccured = true;
				errorMessage = "No Servers could be found. " +
						"Please make sure you have read and write permissions to the servers.xml file";
			} else if (getFusionReactorInstance(srvInfo, instanceName) == null) {
				try {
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

					final FusionReactorInstance fri = new FusionReactorInstance();
					fri.setFusionReactorHome(frHome);
					fri.setInstanceName(instanceName);
					final InstanceInfo iInfo = srvInfo.getInstance(instanceName);
					String sharedLib = iInfo.getSharedLibFolder();
					String webDescriptor = iInfo.getDefaultWebDescriptor();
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

					mode = "addinstancepopup";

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
						int intPort = Integer.parseInt(port);
						if (intPort < 1 || intPort > 65535) {
							throw new InstanceManagerException("The port number entered is out of range. Please enter a number between 1 and 65535.");
						}
					} catch (NumberFormatException nfe) {
						throw new InstanceManagerException("The port number is not valid. Please enter a number between 1 and 65535.");
					}
					if (!validatePort(port, friName)) {
						throw new InstanceManagerException("The port " + port + " is already in use by another FusionReactor instance. " +
								"Please specify a different port which is not already in use.");
					}
					if (!bListenExternal && !bListenInternal) {
						throw new InstanceManagerException("At least one of \"Enable Webserver\" or \"Listen on external web server\" must be selected.");
					}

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
				IFRAMDescriptor descriptor = new FRAMDescriptor(file);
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

			body = getScriptDefinitions();
			String frPath = FusionReactor.configuration.getStringValue("j2ee.path", "/fusionreactor/");

			body += addFramJs(Layout.frLink("fconfigureremotely"),
					FusionReactor.configuration.getStringValue("rest.username", "restuser"),
					FusionReactor.configuration.getEncodedValue("rest.password"));

			body += constructFRAMURlJs(frPath);

			body += getLoadingDiv();

			int width = 400;
			int height = 370;
			int heightPercentage = 90;
			try {
				if (concurrencyError) {
					concurrencyError = false;
					width = 400;
					height = 370;
					heightPercentage = 90;

					body += new AjaxPopup(400, 370, popupCmdPrefix, "Operation Unavailable")
							.getPopup(
									getOperationUnavailableContent(),
									AjaxPopup.getButtons(new String[]{"finish"}, new String[]{"Finish"}, new String[]{cmdPrefix + "?mode=view\""}));
				} else if (showUpdatePopup) {
					showUpdatePopup = false;
					width = 450;
					height = 585;
					heightPercentage = 95;

					body += new AjaxPopup(450, 585, popupCmdPrefix, "Update Instances")
							.getPopup(
									getUpdateContent(), getPopupButtons());
				} else if (showDeleteInstancePopup) {
					showDeleteInstancePopup = false;
					width = 400;
					height = 370;
					heightPercentage = 90;

					body += new AjaxPopup(400, 370, popupCmdPrefix, "Remove FusionReactor Instances")
							.getPopup(
									getDeleteInstanceContent(),
									getPopupButtons());
				} else if (showAddInstancePopup) {
					showAddInstancePopup = false;
					width = 450;
					height = 585;
					heightPercentage = 95;
					final InstanceAdd ia = (InstanceAdd) instanceActionList.get(instanceActionIndex);
					if (ia.isActionPerformed()) {
						body += addFramTargetScript(ia.getFri().getReactorInstanceName()) +
								setLoggersNewScript(ia.getFri().getReactorInstanceName(), true);
					}
					body += new AjaxPopup(450, 585, popupCmdPrefix, "Add FusionReactor Instance").getPopup(
							getAddInstanceContent(), getPopupButtons());
				} else if (showEditInstancePopup) {
					showEditInstancePopup = false;
					width = 400;
					height = 460;
					heightPercentage = 92;

					body += new AjaxPopup(400, 460, popupCmdPrefix, "Edit Instance")
							.getPopup(
									getEditInstanceContent(),
									getPopupButtons());
				} else if (showInitialScanPopup) {
					showInitialScanPopup = false;
					width = 450;
					height = 585;
					heightPercentage = 95;

					body += new AjaxPopup(450, 585, popupCmdPrefix, "Server Scan")
							.getPopup(
									getInitialScanContent(), getPopupButtons());
				} else if (showInitialUpdatePopup) {
					showInitialUpdatePopup = false;
					width = 450;
					height = 585;
					heightPercentage = 95;

					body += new AjaxPopup(450, 585, popupCmdPrefix, "Update Instances")
							.getPopup(
									getInitialUpdateContent(), getPopupButtons());
				} else if (showEditFADCPopup) {

					showEditFADCPopup = false;
					width = 450;
					height = 585;
					heightPercentage = 95;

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

					if (content != null) {
						body += new AjaxPopup(450, 585, popupCmdPrefix, "FusionAnalytics Connector Manager")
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

			if (instMgr.hasPre4Instance() && instMgr.hasCorruptInstance()) {
				write(getWarningDiv(getPre4InstanceWarningText() + "<br><br>" + getCorruptInstanceWarningText(instMgr.getCorruptInstances())));
			} else if (instMgr.hasPre4Instance()) {
				write(getPre4InstanceWarningDiv());
			} else if (instMgr.hasCorruptInstance()) {
				write(getCorruptInstanceWarningDiv(instMgr.getCorruptInstances()));
			}

			write(getInstanceTable());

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
}
