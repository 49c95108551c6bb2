package com.valbevan.fusionreactor.commands;
import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.Target;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FInstance extends AbstractCommand {

	private static boolean errorOccured = false;
	private static boolean useSavedParams = false;
	private static Map previousParameters = new HashMap();
	private static Map savedParameters = null;
	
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
		
		public abstract String processStage(Map parameters);
		
		public void setActionPerformed(boolean actionPerformed) {
			this.actionPerformed = actionPerformed;
		}
		
		public FusionReactorInstance getFri() {
			return fri;
		}
	}
	
	/**
	 * Used to edit FusionAnalytics Connector settings
	 */
	private class InstanceEditFAC extends InstanceAction {

		private IFRAMDescriptor descriptor = null;

		/**
		 * Returns HTML for a form to edit the log rotation and lock settings of a selected FusionReactor instance.
		 */
		private String getLogSettingsForm() {
			
			String friName = fri.getReactorInstanceName();
			int pollHours = 0;
			int pollMinutes = 0;
			int pollInterval = 0;
			String pollString = "";
			boolean locked = false;
			short mode = 0;
			
			// mode 0 is periodic rotation, mode 1 is rotation at a fixed time of day
			if (errorOccured) {
				mode = ( ((String)previousParameters.get("framMode")).equalsIgnoreCase("PERIODIC") ? (short)0 : (short)1 );
				pollString =  (String) previousParameters.get("framPoll");
				locked = previousParameters.get("locked") != null;
			} else if (descriptor != null) {
				mode = descriptor.getPollType();
				if (mode == 0) {
					pollInterval = descriptor.getPollInterval();
					pollString = String.valueOf(pollInterval);
				} else {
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
	}
}
