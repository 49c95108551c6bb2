package com.valbevan.fusionreactor.commands;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.InstanceManagerException;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Multi-step popup wizard for updating instances; each request advances the current InstanceAction
 * one stage.
 */
public class FInstance extends AbstractCommand {
	/**
	 * Shared by every instance and request because it is static; it must be set before any
	 * InstanceUpdate is built, since the constructors and stages call it directly.
	 */
	private static InstanceManager instMgr = null;
	// 0 = ask, 1 = stop all, 2 = skip stopping for all
	private static int stopAll = 0;
	// 0 = ask, 1 = start all, 2 = skip starting for all
	private static int startAll = 0;
	private String cmdPrefix;
	
	/**
	 * A per-instance state machine: stage holds the next step to run, and a null stage means the
	 * action is finished.
	 */
	private abstract class InstanceAction {
		protected FusionReactorInstance fri = null;
		protected AjaxPopup.Stage stage = null;
		protected boolean actionPerformed = false;
		/**
		 * Button HTML set by the last processed stage and read through stageButtons(); it is only
		 * overwritten, never cleared, so a stage that sets none leaves the previous buttons in
		 * place.
		 */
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
	
	private class AddInstanceActionList extends ArrayList {}
	private class DeleteInstanceActionList extends ArrayList {}
	private class UpdateInstanceActionList extends ArrayList {}
	private class EditInstanceActionList extends ArrayList {}
	
	/**
	 * Static, so the position and the list of queued actions are shared by all users of this
	 * command.
	 */
	private static int instanceActionIndex;
	private static List instanceActionList;
	
	private class InstanceUpdate extends InstanceAction {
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
				
				// A stage that returns null ends the popup content; the caller gets null instead
				// of a half-closed table.
				return html == null ? null : (html + "</table>");
			}
			
			return null;
		}
		
		private AjaxPopup.PopupCompositeContent getUpdatingContent() {
			return new AjaxPopup.PopupCompositeContent("<p>Updating...</p><br>" +
					embedFlash("waitDialog", "waitDialog", "359", "25", getProgressBarFlashVars(2), "#ffffff") + 
					getReloadScript("updatepopup"), null);
		}
		
		private class PreUpdateStage extends AjaxPopup.Stage {
			public String process(Map params){
				String retry = (String)params.get("retry");
				
				// The instance is looked up again by name before acting, because another user may
				// have changed or removed it since the action was queued; null leads to the
				// "modified concurrently" message.
				fri = instMgr.getInstance(fri.getReactorInstanceName());
				// The stage is cleared first, so any path that does not pick a next stage finishes
				// the action.
				stage = null;
				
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
					
					// After a stop attempt, any retry value other than "yes" (for example Skip
					// sending "retry=no") ends the action without updating.
					if (stopTried && retry != null && !retry.equals("yes")) {
						return null;
					}
					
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
				
				// "update" must be present here; the confirm buttons always send it, and a request
				// without it throws a NullPointerException.
				if (update.equals("yes")) {
					stage = new UpdateStage();
					
					AjaxPopup.PopupCompositeContent pcc = getUpdatingContent();
					buttons = pcc.getButtons();
					return pcc.getContent();
				}
	    		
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
				fri = instMgr.getInstance(fri.getReactorInstanceName());
				stage = null;
				IFRAMDescriptor framDesc = null;
				
				if (fri != null) {
					try {
						// An InstanceManagerException is treated as "instance still running" and
						// leads into the stop flow below; any other exception is logged as a
						// failed update.
						instMgr.updateInstance(fri);
						
						File f = new File(fri.getFusionReactorHome() + "/instance/" +   
    							fri.getReactorInstanceName() + "/conf");
    					File confFile = new File(f, "fram.conf");
    					if (confFile.exists()) {
							framDesc = new FRAMDescriptor(confFile);
							// Lets the descriptor read the file of an instance that has just been
							// updated without taking its lock.
							framDesc.setBypassLock(true); // bypass file lock mechanism
						}
					
						// The instance only needs restarting if this action stopped it, unless the
						// user chose to skip starting for all instances.
						if (!stopTried || startAll == 2) {
							stage = new PostUpdateStage();
							actionPerformed = true;
							
							// When fram.conf exists but has no FRAM target, a script to add one is
							// appended to whichever next screen is shown.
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
								
								// The "apply to all" option is offered only when more than one
								// action is queued.
								AjaxPopup.PopupCompositeContent pcc = getAttemptToStartInstanceContent(fri, "updatepopup", instanceActionList.size() > 1);
								buttons = pcc.getButtons();
								return pcc.getContent() + 
									((framDesc != null) && (framDesc.getFRAMTarget() == null) ? 
									addFramTargetScript(fri.getReactorInstanceName()) : "");
							}
						}
					} 
					catch (InstanceManagerException ime) {
						// A second failure after a stop attempt is not stopped again; the user
						// must stop the instance manually and retry.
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
						
						// The user chose to skip stopping for all instances, so this instance is
						// left without an update.
						if (stopAll == 2) {
							return null;
						}
						
						InstanceInfo ii = fri.getServerInfo().getInstance(fri.getInstanceName());
						stage = new PreStopStage();
						// Automatic stopping needs a service name; without one, only a manual stop
						// is possible.
						if (ii.getServiceName() != null) {
							AjaxPopup.PopupCompositeContent pcc = getAttemptToStopInstanceContent(fri, "updatepopup", instanceActionList.size() > 1);
							buttons = pcc.getButtons();
							return pcc.getContent();
						}
						
						// service name is null so we can not stop the instance automatically
						manualRestart = true;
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
				String stop = (String)params.get("stop");
				// When "all" is ticked, the choice is saved in stopAll and reused for the
				// remaining queued instances without asking again.
				boolean all = "true".equals(params.get("all"));
				
				if (stop != null && stop.equals("yes")) {
					if (all) stopAll = 1;
					
					stage = new StopStage();
					
					AjaxPopup.PopupCompositeContent pcc = getPreStopContent(fri, true, "updatepopup");
					buttons = pcc.getButtons();
					return pcc.getContent();
				}
				
				// Declining, or sending no "stop" value, with "all" ticked skips stopping for
				// every later instance as well.
				if (all) stopAll = 2;
				
				stage = null;
				return null;
			}
	   	}
		
		private class StopStage extends AjaxPopup.Stage {
			public String process(Map params){
				// Set before the stop call, so a later update failure shows manual-stop
				// instructions instead of trying to stop again.
				stopTried = true;
				
				boolean stopped = instMgr.stopInstance(fri);
				if (stopped) {
					// On success the user confirms the update again; on failure PreUpdateStage
					// checks the running state once more.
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
				String start = (String)params.get("start");
				boolean all = "true".equals(params.get("all"));
				
				// A missing "start" value ends the action with no summary; "start=no" still shows
				// the PostUpdateStage result.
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
			public String process(Map params){
				stage = null;
				
				boolean started = instMgr.startInstance(fri);
				// The update already succeeded, so actionPerformed stays true even when the start
				// fails; only restarted records the start result.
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
