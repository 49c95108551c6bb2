package com.valbevan.fusionreactor.commands;
import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.fac.Target;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand {

	
	/** Indicates that an error occured processing the form. */
	private static boolean errorOccured = false;
	
	/** Keep track of what was passed to the instance currently being edited. */
	private static Map previousParameters = new HashMap();
	
	/** Keep handle actions data. */
	private static List instanceActionList;
	
	/** Handle to the FRAM descriptor. */
	private IFRAMDescriptor framDescriptor = null;
	
	/**
	 * Encodes a value for use inside an HTML attribute.
	 * 
	 * @param value The value to encode.
	 * @return The encoded value.
	 */
	private static String encodeAttribute(String value) {
		// A null value stays null rather than becoming an empty string. Callers that must avoid
		// the text "null" in the markup test for null themselves first.
		if (value == null) {
			return null;
		}
		// The buffer is only pre-sized to the input length and grows as entities are added.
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
	 * Base class for an action performed on an instance, processed
	 * one stage at a time.
	 */
	private abstract class InstanceAction {
		protected FusionReactorInstance fri = null;
		protected AjaxPopup.Stage stage = null;
		protected boolean actionPerformed = false;
		protected String buttons = null;
			
		public boolean isActionPerformed() {
			return this.actionPerformed;
		}
		
		public String stageButtons() {
			return this.buttons;
		}
		
		/**
		 * Process a stage.
		 * 
		 * @param params The parameters passed to the command.
		 * 
		 */
		public abstract String processStage(Map params);
		
		public void setActionPerformed(boolean actionPerformed) {
			this.actionPerformed = actionPerformed;
		}
		
		public FusionReactorInstance getFri() {
			return this.fri;
		}
	}
	
	/**
	 * Wizard action that edits the FusionAnalytics Connector settings
	 * of an instance.
	 */
	private class InstanceEditFAC extends InstanceAction {	
		private IFRAMDescriptor descriptor = null;
		private String subtitle = "";
		private String referencedPopup = null;
	
		private String getFADCTargetForm(long id) {
			// Integer.MAX_VALUE marks a target that has not been saved yet. The id parameter uses
			// the same marker, so it and countNumber stay equal for new targets.
			int countNumber = Integer.MAX_VALUE;
			String host = "";
			String port = "8400";
			String appName = fri.getReactorInstanceName();
			String dataCollector = "faDataCollector-1";
			boolean https = false;
			String username = "";
			String password = "";
			
			if (errorOccured) {
				// On redisplay after a failed submit, the field suffix is rebuilt in the same way
				// the form named its fields. A new target uses Integer.MAX_VALUE and an existing
				// one uses its count number. A missing key in previousParameters yields null,
				// which encodeAttribute passes through.
				String num = (id == Integer.MAX_VALUE ? ""+Integer.MAX_VALUE : ""+descriptor.getCountNumber(id));
				host = (String)previousParameters.get("facHost" + num);
				port = (String)previousParameters.get("facPort" + num);
				appName = (String)previousParameters.get("facApp" + num);
				dataCollector = (String)previousParameters.get("facDc" + num);
				https = previousParameters.get("facHttps" + num) != null;
				username = (String)previousParameters.get("fac__processor__rest__" + num + "__username");
				password = (String)previousParameters.get("fac__processor__rest__" + num + "__password");
				// The suffix is parsed back so that the redisplayed field names match the ones
				// just submitted. For a new target it gives 2147483647.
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
					// Stored target URLs are parsed by position, with no bounds checks. After the
					// scheme is stripped, index 0 must be "host:port" and indexes 3 and 4 must be
					// the application and data collector names. A URL with no explicit port, or
					// with fewer than five path segments, throws ArrayIndexOutOfBoundsException
					// here.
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
			// A null username or password is rendered as an empty value rather than the text
			// "null".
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
			// The count number is quoted so that the script can read the field names for this
			// target. Those names are facHost, facPort and so on, followed by the count number.
			buf.append("<input type='button' name='testTarget' value='Test Target' onClick='buildFADCUrl(" + '"' + countNumber + '"' + ", " + '"' + "test" + '"' + ", " + '"' + "edit" + '"' + ");'>");
			buf.append("</td>");
			buf.append("</tr>");
			buf.append("</table></div></div>");
			buf.append("<input type='hidden' name='friName' value='" + fri.getReactorInstanceName() + "'>");
			// The hidden URL field starts empty. The buildFADCUrl script is passed this count
			// number and is given the job of assembling the target URL before submit.
			buf.append("<input type='hidden' name='fac__processor__rest__" + countNumber + "__url' id='fac__processor__rest__" + countNumber + "__url' value=''>");
			// The id of the target being edited goes into both fac_edit_delete_original and id.
			// For a new target this value is Integer.MAX_VALUE.
			buf.append("<input type='hidden' name='fac_edit_delete_original' value='" + id + "'>");
			buf.append("<input type='hidden' name='id' value='" + id + "'>");
			buf.append("</form></table>");
			
			// This sets the popup buttons as a side effect of building the form. The save button
			// submits through the same script call as Test Target, with "submit" passed as the
			// mode.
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
			
			// Defaults come from the local FRAM configuration and the REST settings. They are
			// overwritten by the values from the last submission after an error, or by a stored
			// FRAM target when one exists.
			port = framDescriptor.getUnderlyingConfiguration().get("webserver.port");
			host = "127.0.0.1";
			username = FusionReactor.configuration.getStringValue("rest.username", "restuser");
			password = FusionReactor.configuration.getEncodedValue("rest.password");
			
			if (errorOccured) {
				// After an error, every field is refilled from the last submission, including
				// host, which may be null if the key is absent.
				host = (String)previousParameters.get("framHost");
				port = (String)previousParameters.get("framPort");
				username = (String)previousParameters.get("framUsername");
				password = (String)previousParameters.get("framPassword");
				https = previousParameters.get("framHttps") != null;
			} else {
				if (descriptor != null && descriptor.getFRAMTarget() != null) {
					URL framTarget = URLUtils.getDecodedUrl(descriptor.getFRAMTarget());
					
					String url = URLUtils.getURLWithoutAuthority(framTarget).toString();
					
					https = url.startsWith("https://");
					url = url.substring(url.indexOf("//") + 2);	
					
					String[] urlParts = url.split("/");
					// Only host and port are taken from a FRAM target. The port must be explicit,
					// or serverParts[1] throws.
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
			boolean useNew = LogHandler.useNewLoggers();
			
			StringBuffer buf = new StringBuffer();
			
			buf.append("<form name='editmode' acceptCharset='UTF-8' id='editmode' action='" + Layout.frLink("fconfigureremotely") + "?ignore_mode=finstance' method='post'>");
			buf.append("<table cellspacing='0' cellpadding='0' border='0'>");
			buf.append("<tr>");
			buf.append("<td class='popupTd' width='20%' nowrap valign='top'> Log Engine:&nbsp;</td>");
			buf.append("<td width='30%' valign='top' colspan='2' >");
			buf.append("<select name='loggers__new'");
			// Changing the log engine clears framPoll on the form named editfadc, not on this
			// editmode form.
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
		
		private String getMainScreen() {
			// The trailing closing tags end a table that is opened by the surrounding popup
			// markup, so they must stay in step with it.
			return "<p>This wizard will help guide you through the short steps required to send data directly to FusionAnalytics from FusionReactor.</p>"
				 + "<p>Along the way you can test each setting to make sure they are correct.</p>"
				 + "<p>When done, you can change any settings later using the FusionReactor web interface.</p>"
				 + "<br></td></tr></table>";
		}
		
		private String getFinishScreen() {
			// The finish text closes the form and the table left open by the enclosing content.
			return "<p>You are now ready to use FusionAnalytics with FusionReactor!<br><br></p><p><b>Please ensure your FusionAnalytics server is correctly configured.</b><br><br></p>"
			 	 + "<p><br>These settings can be changed at any time via the Instance Manager or on the <b>FusionAnalytics Settings page</b> for the instance " + fri.getReactorInstanceName() + ".</p>"
			 	 + "</form></td></tr></table>";
		}
		
		private String getEditFRAMButtons() {
			return AjaxPopup.getButtons(new String[] { "back", "modify" }, new String[] { "Back", "Save FRAM Settings" }, new String[] { "reloadPopupContent(\"editfadcpopup\", \"submit=no\");", "buildFRAMUrl(" + '"' + "submit" + '"' + ");" });
		}
		
		private String getConnectorButtons() {
			return AjaxPopup.getButtons(new String[] { "back", "modify" }, new String[] { "Back", "Save Connector Settings" }, new String[] { "reloadPopupContent(\"editfadcpopup\", \"action=logsettings\");", "return jQuerySubmitForm(\"editfadc\", \"" + Layout.frLink("fconfigureremotely") + "\", \"editfadcpopup\")" });
		}
		
		/**
		 * This returns null when no stage is set. Otherwise the stage output is wrapped in the
		 * large popup table, titled with the instance name.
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
			/**
			 * The choice of the next stage is made before rendering. With new loggers the log mode
			 * warning is skipped; otherwise LogModeStage comes next.
			 */
			public String process(Map params) {
				if (descriptor == null) {
					
				}
				
				// The empty null check above does not return, so a null descriptor still throws a
				// NullPointerException here.
				if (descriptor.useNewLoggers())
					stage = new PreLogSettingsStage();
				else
					stage = new LogModeStage();
				
				subtitle = "FusionAnalytics Connector";
				// Cancel reopens the referenced popup. It is passed the size of the action list,
				// or 0 while the list is unset.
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
				// Whatever the user chooses, the following stage is always PreLogSettingsStage.
				// Next asks the server to switch to centralized mode through the "centralized=yes"
				// parameter.
				stage = new PreLogSettingsStage();
				
				subtitle = "Log Mode Warning!";
				buttons = AjaxPopup.getButtons(new String[] { "cancel", "next" }, new String[] { "Cancel", "Next" }, new String[] { "showPopup(" + '"' + (instanceActionList == null ? 0 : instanceActionList.size())+ '"' + ", " + '"' + referencedPopup + '"' + ");", "reloadPopupContent(\"editfadcpopup\", \"centralized=yes\");" });

				return "<p>In order to enable the FusionAnalytics Connector, the log mode must be changed from the <b>Traditional Per-Log Rotation Mode</b> (its current setting) to <b>Centralized Archive and Rotation</b>."
					 + "<br><br>If you click \"Next\", this change will be made automatically.  Alternatively, click \"Cancel\" to remain in <b>Traditional Per-Log Rotation</b> mode for this instance.</p>"
					 + AjaxPopup.onEnterScript("next");
			}
		}
	}
	
}
