package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand {

	private static InstanceManager instMgr = null;
	private String cmdPrefix;
	
	/**
	 * Shared by every wizard on this command: when true, the edit form is refilled from
	 * previousParameters instead of the instance's stored settings. PreEditStage resets it each
	 * time an edit starts.
	 */
	private static boolean errorOccured = false;
	/**
	 * Raw request values from the last edit submission, keyed by form field name; a checkbox
	 * counts as ticked when its key is present, whatever its value.
	 */
	private static Map previousParameters = new HashMap();
	
	/**
	 * Its size decides whether the closing button reads "Next" (more than one entry, so the popup
	 * reloads for the next action) or "Finish" (one entry, back to view mode).
	 */
	private static List instanceActionList;
	
	/**
	 * Escapes the five HTML-special characters so a value can sit inside a quoted attribute; both
	 * single and double quotes are escaped because the form mixes them. Null in gives null out, so
	 * callers get no empty string for a missing value.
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
	
	/* AjaxPopup Wizard support classes */
	
	private abstract class InstanceAction {
		
		protected FusionReactorInstance fri=null;
		protected AjaxPopup.Stage stage=null;
		protected boolean actionPerformed=false;
		protected String buttons=null;
		
		public boolean isActionPerformed() {
			return actionPerformed;
		}
		
		public String stageButtons() {
			return buttons;
		}
		
		public abstract String processStage (Map params);
		
		/**
		 * @param actionPerformed the actionPerformed to set
		 */
		public void setActionPerformed(boolean actionPerformed) {
			this.actionPerformed = actionPerformed;
		}
		
		/**
		 * @return the fri
		 */
		public FusionReactorInstance getFri() {
			return fri;
		}
		
	}
	
	/**
	 * Edits the webserver settings of one instance, reading and writing its fram.conf.
	 */
	private class InstanceEdit extends InstanceAction {

		private IFRAMDescriptor descriptor=null;
		
		/**
		 * Throws NullPointerException when no instance has this name, since fri is dereferenced
		 * right away.
		 */
		public InstanceEdit(String friName) {
			fri = instMgr.getInstance(friName);
			stage = new PreEditStage();
			
			File confFolder =new File(
					fri.getFusionReactorHome() + "/instance/" +
	    			fri.getReactorInstanceName() + "/conf");
			File file = new File(confFolder, "fram.conf");
			// Without fram.conf the descriptor stays null, and building the form from stored
			// settings then fails on the descriptor.
			if (file.exists()) {
				descriptor = new FRAMDescriptor(file);
				// Lets the wizard read the file without taking the descriptor's lock.
				descriptor.setBypassLock(true);
			}
			
		}

		
		public InstanceEdit(FusionReactorInstance fri) {
			this(fri.getReactorInstanceName());
		}


		/**
		 * Builds the edit form. After a failed submit (errorOccured) the user's previous input is
		 * shown again so it is not lost; otherwise the current instance settings are used.
		 */
		private String getEditInstanceForm() {
			String friName = fri.getReactorInstanceName();
			
			String port="";
			String ip="";
			boolean enabled = true;
			boolean listenAll = false; 
			boolean listenExternal = true ;
			
			FusionReactorInstance fri = instMgr.getInstance(friName);
			if (errorOccured) {
				port = (String)previousParameters.get("instanceport");
				ip = (String)previousParameters.get("ipaddr");
				// A checkbox is only sent when ticked, so a present key means true and an absent
				// one means false.
				enabled = previousParameters.get("enabled") != null ? true : false;
				listenAll = previousParameters.get("listenAll") != null ? true : false;
				listenExternal = previousParameters.get("listenExternal") != null ? true : false;
			} else {
				port = fri.getWebServerPort();
				ip = fri.getWebServerAddress();

				// Only the exact string "false" turns a setting off; a missing key defaults to
				// "true", and any other value also counts as on.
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
		 * Wraps the stage's HTML in the popup table titled with the instance name. Returns null
		 * once no stage is left.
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
			 * First view of the edit popup: clears any earlier error state and moves on to
			 * EditInstanceStage, which handles the submit or the skip.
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
		
		/**
		 * Reached with "modify" absent after a submit reload, and with modify=no when the user
		 * skips. With no "modify" the outcome depends on actionPerformed: success shows the done
		 * message and ends the action, otherwise the form is shown again. Skip ends the action
		 * with no output.
		 */
		public String process (Map params) {
			String modify = (String)params.get("modify");
			if (modify == null) {
				
				if (actionPerformed) {
					stage = null;
					buttons = AjaxPopup.getButtons(new String[] {"next"},
							new String[] {instanceActionList.size()>1?"Next":"Finish"},
							new String[] {instanceActionList.size()>1?"reloadPopupContent(\"editinstancepopup\");":new StringBuffer().append(cmdPrefix).append("?mode=view\"'").toString()});
					// The closing table tags end the layout opened by getSmallPopupContentTable.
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
	
	
	
	/**
	 * Removes FusionReactor from one instance. The instance may first be stopped and, after
	 * removal, started again. stopTried records that a stop was tried so a restart is offered
	 * afterwards; manualRestart records that the user had to stop the server by hand, so the final
	 * message asks them to start it manually.
	 */
	private class InstanceDelete extends InstanceAction {
		
		private boolean stopTried = false;
        private boolean manualRestart=false;
		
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
			
			/**
			 * Missing parameters are taken as "no". stop or retry leads to an automatic stop
			 * attempt; manualstop goes straight to confirming removal. Anything else, such as
			 * skip, ends the action.
			 */
			public String process(Map params) {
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
			
			/**
			 * A failed stop goes back to PreStopStage so the user can retry or stop the server by
			 * hand.
			 */
			public String process(Map params) {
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
			 * isInstanceRunning is asked twice, so the state can change between the two calls. Any
			 * value other than 0 or 2 is taken as running.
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
					
					// Without a service name the instance cannot be stopped automatically, so the
					// user is asked to stop it by hand.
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
		
		/**
		 * Any delete value other than "yes", including a missing one, ends the action without
		 * removing anything.
		 */
		public String process (Map params) {
			String delete = (String)params.get("delete");
			if (delete==null) delete="no";
			stage = null;
			
		//check for changes
			FusionReactorInstance previousFri = fri;
			// The instance is looked up again by name to notice a concurrent removal or change; if
			// it is gone, a message built from the earlier instance is shown instead.
			fri = instMgr.getInstance(fri.getReactorInstanceName());
			if (fri!=null) {
				
				if (delete.equals("yes")) {
					FusionReactor.debug("Removing FusionReactor instance '" + fri.getReactorInstanceName() + "'...");
					try {
						//make the removal
						instMgr.removeInstance(fri.getReactorInstanceName());
						FusionReactor.log("FusionReactor instance " + fri.getReactorInstanceName() +" removed.");
						actionPerformed=true;
						
						 // A failure here is only printed; the instance stays counted as removed.
						 try {
							FInstance.removeRemoteServer(fri.getReactorInstanceName());
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (ConfigurationInvalidException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						
						// The instance was stopped by the wizard, so offer to start it again.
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
				// A missing start is taken as "no", which skips the restart and goes to the
				// closing message.
				String start = (String)params.get("start");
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
				// The start result, whether it succeeded or failed, only changes the message
				// shown; both go on to the closing stage.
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
					
					buttons = AjaxPopup.getButtons(new String[] {"next"},
							new String[] {instanceActionList.size()>1?"Next":"Finish"},
							new String[] {instanceActionList.size()>1?"reloadPopupContent(\"deleteinstancepopup\");":new StringBuffer().append(cmdPrefix).append("?mode=view\"'").toString()});
					// The manual-start hint is only added when the removal worked and the user had
					// stopped the server by hand.
					return new StringBuffer().append("<p>").append(actionPerformed?new StringBuffer().append("FusionReactor was successfully removed from server instance '").append(fri.getInstanceName()).append("'.").toString():new StringBuffer().append("FusionReactor could not be removed from server instance '").append(fri.getInstanceName()).append("'.").toString())
					.append(((manualRestart && actionPerformed)?new StringBuffer().append("</p><p>Please start the server instance '").append(fri.getInstanceName()).append("' in ").append(fri.getServerInfo().getUniqueName()).append("  manually to complete the uninstallation.").toString():"")).append("</p></td></tr></table>").append(AjaxPopup.onEnterScript("next")).toString();
				}
			}
		
	
	}

}
