package com.valbevan.fusionreactor.commands;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand {
	private static InstanceManager instMgr = null;
	private static List instanceActionList;
	private String cmdPrefix;

	private String rootDir = "/";
	private String searchDepth="2";

	private static INotificationSource notificationSource = null;

	private static void initializeNotificationSource() {
		notificationSource = new INotificationSource() {
			public String getName() {
				return "Instance Manager";
			}
			public String getID() {
				// A fixed identifier for this notification source. It is hard-coded and the same
				// on every call.
				return "49e3a9b0-a25d-11e0-8264-0800200c9a66";
			}
		};
	}

	public List servers = new ArrayList();

	private class AddInstanceActionList extends ArrayList {}

	/**
	 * Base for the multi-step popup actions. Each stage sets the next stage and the buttons before
	 * returning its HTML, and a null stage makes processStage return null, which ends the action.
	 */
	private abstract class InstanceAction {
		protected FusionReactorInstance fri = null;
		protected AjaxPopup.Stage stage = null;
		protected boolean actionPerformed = false;
		protected String buttons = null;

		public boolean isActionPerformed() {
			return actionPerformed;
		}

		public String stageButtons() {
			return buttons;
		}

		public abstract String processStage(Map params);
		public void setActionPerformed(boolean actionPerformed) {
			this.actionPerformed = actionPerformed;
		}

		public FusionReactorInstance getFri() {
			return fri;
		}

	}

	private class InitialServerScan extends InstanceAction {
		private String rootScanDir = "";
		public InitialServerScan(String rootScanDir) {
			this.rootScanDir = rootScanDir;
		}

		/**
		 * This field hides the inherited stage field. The stage classes assign to this one, and
		 * processStage reads it.
		 */
		private AjaxPopup.Stage stage = new ConfirmScanningStage();

		private class ConfirmScanningStage extends AjaxPopup.Stage {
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
				String scan = (String)params.get("scan");
				// Any value other than "yes" (case ignored) ends the wizard: the stage is cleared
				// and null is returned instead of content.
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
			public String process(Map params) {
				FusionReactor.log( "Scanning " + rootScanDir + " for target servers..." );
				scanRunnable = new ServerScanRunnable(rootDir, searchDepth);
				Thread scanThread = new Thread(scanRunnable);
				scanThread.start();
				// Cleared before the result is known. Only the success branch sets a following
				// stage, so the empty and interrupted outcomes both end the wizard.
				stage = null;
				String OKButtonHTML = AjaxPopup.getButtons(new String[] {"ok"},
						new String[] {"OK"},
						new String[] { "reloadPopupContent(\"initialscanpopup\");" } );
				try {
					// The request thread blocks here until the scan finishes, so the popup only
					// renders once servers has been filled. An interrupt ends the wizard with the
					// OK button.
					scanThread.join();
					// servers.size() - 1 is reported as the number of detected servers, so at
					// least two entries are needed to go on: a size of 3 reads "2 servers" and a
					// size of 2 reads "1 server".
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
			public String showInstances() {
				StringBuffer buf = new StringBuffer();
				int numInstances = 0;
				// The list is sorted before the checkboxes are built, because each checkbox name
				// carries the index n into this sorted order.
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
					// A server is listed only if it still has an instance without FusionReactor.
					// Its name row is written only then, so servers that are fully covered do not
					// appear.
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
									// The name has the form "uniqueName,instName,n}" and the id is
									// instance0 to instance(numInstances-1), with one id per
									// offered checkbox.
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

		private class ServerScanRunnable implements Runnable {
			private String root;
			private String depth;
			private boolean finished = false;

			public ServerScanRunnable(String root, String depth) {
				this.root = root;
				this.depth = depth;
				finished = false;
			}

			/**
			 * Any exception from the scan is swallowed and finished is still set, so a failed scan
			 * looks like one that found nothing.
			 */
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
		 * The stage output is wrapped in the large popup table with the scan root as its heading.
		 * Once no stage is left, the method returns null.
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
			   	String currentVersion = FusionReactor.configuration.getStringValue("fr.version", "-");

				List preFr4Instances = instMgr.getUpdatablePreFR4Instances();
				List postFr4Instances = instMgr.getUpdatablePostFR4Instances(currentVersion);
				String info = "This version (" + currentVersion + ") of FusionReactor Administration Manager has detected";
				stage = new PreUpdateInstancesStage();
				buttons = AjaxPopup.getButtons(new String[] {"skip","yes"},
						new String[] {"Cancel", "Update Instances"},
						new String[] {"reloadPopupContent(\"initialupdatepopup\", \"update=no\");",
									  "getSelectedInstancesToUpdate(" + postFr4Instances.size() + ", \"initialupdatehandler\", \"false\");"} );
				// The text depends on which lists are empty. The pre-4.0.0 instances must be
				// updated, while the later ones are optional and chosen with checkboxes. If both
				// lists are empty, only the leading sentence remains.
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
				String update = (String)params.get("update");
				// This is the last stage. It is cleared first so that both answers end the action.
				stage = null;
				if( update.equalsIgnoreCase("yes") ) {
					// "yes" is matched with case ignored. The update itself is left to the client
					// script updateAllInstances.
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
				// The title is plural only when the list holds more than one entry: a size of 1
				// gives "1 updatable instance" and a size of 3 gives "3 updatable instances".
				return getSmallPopupContentTable(stageOutput, instanceActionList.size() + ((instanceActionList.size()>1)?" updatable instances":" updatable instance"));
			} else {
				return null;
			}
		}
		private String showInstances() {
			// The lists are fetched again here rather than passed in. The checkbox indexes
			// therefore line up with the button count only while the instance manager returns the
			// same lists for both calls.
			List preFr4Instances = instMgr.getUpdatablePreFR4Instances();
			List postFr4Instances = instMgr.getUpdatablePostFR4Instances(FusionReactor.configuration.getStringValue("fr.version", "-"));
			StringBuffer buf = new StringBuffer();
			buf.append("<div><div class='sectionTitle'>Updateable Instances</div><div class='sectionContent'>");
			buf.append("<div style='overflow-y:auto; height:300px; valign:top;'>");
			// The pre-4.0.0 instances get no checkbox because they are always updated. Only the
			// post-4.0.0 rows can be selected.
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
					// The id frinstance<i> uses the list index, so the ids run from 0 to size-1
					// without gaps.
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

	private class OperationUnavailable extends InstanceAction {

		private class OperationUnavailableStage extends AjaxPopup.Stage {
			public String process(Map params) {
				// This action has a single stage. It is cleared on the first call, so the message
				// is shown only once.
				stage = null;
				buttons = AjaxPopup.getButtons(new String[] {"finish"}, new String[] {"Finish"},
						new String[] {cmdPrefix + "?mode=view\""} );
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

	private class InstanceEditFAC extends InstanceAction {
		private IFRAMDescriptor descriptor = null;
		private String subtitle = "";
		private String referencedPopup = null;

		public InstanceEditFAC(String friName) {
			this.fri = instMgr.getInstance(friName);
			// The configuration is expected at <home>/instance/<name>/conf/fram.conf. If that file
			// is missing, descriptor stays null and callers must handle the null.
			File confFolder = new File(fri.getFusionReactorHome() + "/instance/" + fri.getReactorInstanceName() + "/conf");
			File file = new File(confFolder, "fram.conf");
			if (file.exists()) {
				this.descriptor = new FRAMDescriptor(file);
				// The descriptor is opened with its lock bypassed.
				this.descriptor.setBypassLock(true);
			}
			stage = new WelcomeStage();
			// referencedPopup depends on the runtime type of the shared action list: an
			// AddInstanceActionList selects the add popup and any other list selects the update
			// popup. It stays null while no list exists.
			if( instanceActionList != null ) {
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

		/**
		 * This action renders no popup stages and always returns null.
		 */
		public String processStage(Map params) {
			return null;
		}
		public IFRAMDescriptor getDescriptor() {
			return descriptor;
		}
		/**
		 * The file is read again from disk. If it has since been removed, the previous descriptor
		 * is kept rather than cleared.
		 */
		public void reloadDescriptor() {
			File confFolder = new File(fri.getFusionReactorHome() + "/instance/" + fri.getReactorInstanceName() + "/conf");
			File file = new File(confFolder, "fram.conf");
			if (file.exists()) {
				this.descriptor = new FRAMDescriptor(file);
				this.descriptor.setBypassLock(true);
			}
		}
	}

}
