package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand {

	private static boolean errorOccured = false;

	private static List instanceActionList;
	
	private abstract class InstanceAction {
		protected FusionReactorInstance fri    = null;
		protected AjaxPopup.Stage stage     = null;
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

		public FusionReactorInstance getFri() {return fri;}

	}

	private class InstanceEditFAC extends InstanceAction {
		private IFRAMDescriptor descriptor = null;
		private String subtitle = "";
		
		private String referencedPopup = null;
		
		private class PreLogSettingsStage extends AjaxPopup.Stage {

			@Override
			public String process(Map params) {
				StringBuffer returnVal = new StringBuffer();
				String wizard = null;
				String centralized = null;
				
				wizard = (String)params.get("wizard");
				centralized = (String)params.get("centralized");
				
				if (centralized != null && centralized.equals("yes")) {
					// logs are centralized
					try {
						descriptor.setUseNewLoggers(true);
					} catch (DescriptorLockedException dle) {}
				}
			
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
				
				
				if (idString != null) {
					if (idString.equals("999")) {
						target = URLUtils.getURLWithoutAuthority(descriptor.getFRAMTarget());
					}
					else {
						id = new Long(idString).longValue();
						target = URLUtils.getURLWithoutAuthority(descriptor.getTarget(id).getURL());
					}
				}
				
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
					return getReloadScript("editfadcpopup");
				}
				else {
					// default: show the connector settings
					subtitle = "FusionAnalytics Connector";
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

	
}
