package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.HostAddrUtility;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.notifications.impl.DefaultNotification;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.AjaxPopup.PopupCompositeContent;
import com.valbevan.fusionreactor.ui.Layout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand{

	/**
	 * Popup state is kept in static fields, so it is shared by every FInstance object and across
	 * requests. Only one instance-manager wizard flow can be tracked at a time.
	 */
	private static InstanceManager instMgr = null;
	
	private static int stopAll = 0;

	private  static int startAll = 0;

	private static boolean errorOccured = false;

	private static InitialServerScan initialServerScan = null;
	
	private static InitialUpdate initialUpdate = null;
	
	private static InstanceEditFAC instanceEditFADC = null;

	/**
	 * Parameters of the last submitted form, used to redisplay input after errorOccured is set.
	 */
	private static Map previousParameters = new HashMap();

	private static int instanceActionIndex;

	private static List instanceActionList;

	private String popupCmdPrefix;

	private OperationUnavailable operationUnavailable = null;
	
	private static INotification pre4InstanceNotification = null;

	private static INotification corruptInstanceNotification = null;

	private static INotificationSource notificationSource = null;

	private FHtml fhtml = null;

	/**
	 * One step of a multi-stage popup action on a single instance. processStage returns the HTML
	 * for the current stage, or null once the action has nothing more to show.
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

		public abstract String processStage(Map parameters);

		public void setActionPerformed(boolean actionPerformed) {
			this.actionPerformed = actionPerformed;
		}

		public FusionReactorInstance getFri() {
			return fri;
		}
	}

	private String getPopupButtons() {

		// Order matters here: an open edit dialog takes priority over a server scan, which takes
		// priority over an update and then over the per-instance action list. The first non-null
		// static state decides which buttons the popup shows.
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
		
		// The action list is stepped through by instanceActionIndex; once the index reaches the
		// list size every action has run and control falls through to the plain Finish button.
		if (instanceActionList!=null && instanceActionIndex<instanceActionList.size()) {

			return ((InstanceAction)instanceActionList.get(instanceActionIndex)).stageButtons();
		}

		return new StringBuffer().append( AjaxPopup.getFinishButton(popupCmdPrefix ) ).append( AjaxPopup.onEnterScript( "finish" ) ).toString();


	}

	private String getEditFADCContent() {

		if (instanceEditFADC!=null)
		{

			String content = instanceEditFADC.processStage(parameters);

			if (content!=null) {

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( instanceEditFADC.getSubtitle() ) ).append( content ).toString();

			}
			else {

				// A null stage result means the edit dialog has finished, so the state is cleared
				// and the next request falls through to the other popup modes.
				instanceEditFADC = null;

			}

		}
		
		return null;

	}

	private String getInitialScanContent() {

		if (initialServerScan!=null) {

			String content = initialServerScan.processStage(parameters);
			
			if (content!=null) {

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( "Detect Installed Server Instances" ) ).append( content ).toString();

			}

		}
		
		// Reached both when no scan is active and when the scan returns null for its final stage.
		// Either way the scan state is cleared and the Finish content is shown instead.
		resetInitialScanVars();
		
		return new StringBuffer().append( AjaxPopup.getFinishContent( 95 ) ).append( AjaxPopup.onEnterScript( "finish" )).toString();
		
	}
	
	private String getInitialUpdateContent() {

		if (initialUpdate!=null) {

			String content = initialUpdate.processStage(parameters);
			
			if (content!=null) {

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( "Update Instances" ) ).append( content ).toString();

			}

		}
		
		// Clearing the update also resets the instance action list, index and start/stop-all
		// counters, so a later update starts from the first instance.
		resetInitialUpdateVars();
		
		return new StringBuffer().append( AjaxPopup.getFinishContent( 90 ) ).append( AjaxPopup.onEnterScript( "finish" )).toString();
		
	}

	private String getOperationUnavailableContent() {

		if (operationUnavailable!=null) {

			String content = operationUnavailable.processStage(parameters);
			
			if (content!=null) {
				
				// Unlike the other stages, this content is shown only once: the field is cleared
				// before the content is returned, so the next request no longer takes this path.
				operationUnavailable = null;

				return new StringBuffer().append( AjaxPopup.getSubtitleDiv( "Concurrency Error" ) ).append( content ).toString();

			}

		}
		
		return null;
		
	}

	/**
	 * Writes the Flash object twice, as an object param for IE and as an embed for other browsers,
	 * and adds the history iframe the Flash player uses. The arguments are inserted without
	 * escaping.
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
	
	private String getProgressBarFlashVars(int maxWaitTime) {

		StringBuffer flashvars = new StringBuffer() ;

		// Builds the progress bar's FlashVars so it pings this command in ping mode every 1 second
		// with a 2 second timeout, giving up after maxWaitTime. For example, 120 gives
		// "pingURL=<link>?mode=ping&maxWaitTime=120&pingInterval=1&pingTimeout=2".
		flashvars.append("pingURL=" ).append( Layout.frLink("finstance")).append( "?mode=ping&maxWaitTime=" ).append( maxWaitTime ).append("&pingInterval=1") ;
		flashvars.append("&pingTimeout=2");

		return flashvars.toString();

	}
	
	/**
	 * Produces a script that asks the popup to reload its content in the given mode. The element
	 * id ajaxReload is fixed.
	 */
	private String getReloadScript(String mode) {

		return new StringBuffer().append( "<script id='ajaxReload' type='text/javascript'>reloadPopupContent('" ).append( mode ).append( "');</script>").toString();

	}

	private String callScript(String script) {

		return new StringBuffer().append( "<script id='loadScript' type='text/javascript'>" ).append( script ).append( "</script>").toString();

	}

	/**
	 * The three content table sizes differ only in the width value passed to AjaxPopup: 90, 92 and
	 * 95.
	 */
	private String getSmallPopupContentTable(String stageOutput, String contentTitle) {

		return AjaxPopup.getContentTable( stageOutput, contentTitle, 90);
		
	}

	private String getMediumPopupContentTable(String stageOutput, String contentTitle) {

		return AjaxPopup.getContentTable( stageOutput, contentTitle, 92);
		
	}

	private String getLargePopupContentTable(String stageOutput, String contentTitle) {

		return AjaxPopup.getContentTable( stageOutput, contentTitle, 95);
		
	}

	/**
	 * When stop is false no progress bar is shown and the popup reloads straight into the next
	 * stage for this mode.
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

			// The reload script alone re-requests the popup content for the same mode, which moves
			// the action on to its next stage.
			return new PopupCompositeContent( getReloadScript(mode), null );

		}

	}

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
	 * A successful start just reloads into the next stage. A failed start keeps the popup on an OK
	 * button whose only effect is the same reload.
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
	 * The two buttons post param=no or param=yes back to the same mode, so the caller chooses
	 * which request parameter carries the answer.
	 */
	private PopupCompositeContent getStopInstanceContent(FusionReactorInstance fri, boolean stopped, String mode, String action, String param, String message) {

		if (stopped) {

			// The closing table tags here end the content table that the AjaxPopup content wrapper
			// opens, so this text must be placed inside that wrapper.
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
	 * The "all" checkbox is offered only when forAll is set. It lets one answer be applied to
	 * every remaining stopped instance.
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
	 * Same layout as the start prompt, with stop=yes or stop=no posted back and the "all" checkbox
	 * covering every running instance.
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
	 * Breaks text by inserting eolChar after every run of numChars characters, for example
	 * "abcdefg" with 3 and "<br>" gives "abc<br>def<br>g". Null or short text comes back
	 * unchanged. The regex dot does not match line breaks, so the count restarts on each existing
	 * line.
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

	private String getIpAddressSelect(String inputStyle, String selected) {

		StringBuffer buf = new StringBuffer();

		buf.append( new StringBuffer().append( "<select " ).append( inputStyle ).append( " name='ipaddr' size='1'>" ).toString() );

		try {

			HostAddrUtility hca = new HostAddrUtility();

			String[] ipaddr = hca.getIPAddresses();

			// On error, the address the user last submitted is put first so the select keeps their
			// choice. Otherwise the caller's selected value is put first when one is given.
			if (errorOccured) {

				buf.append( "<option>" );

				// The stored value comes from request parameters, so it is escaped. The addresses
				// from HostAddrUtility are appended without escaping.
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

				// After a validation error the previously submitted address is already the first
				// option, so it is skipped here to avoid listing it twice. The same applies to an
				// explicitly selected address.
				if (!errorOccured || !ipaddr[n].equalsIgnoreCase( (String) previousParameters.get("ipaddr") )) {

					if (selected == null || !ipaddr[n].equalsIgnoreCase( selected )) {

						buf.append( "<option>" );

						buf.append( ipaddr[n] );

						buf.append( "</option>" );

					}

				}

			}

		} catch (Exception e) {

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

	/**
	 * Replaces, rather than merges, the saved request parameters, so keys from an earlier request
	 * never leak into the redisplay after an error.
	 */
	private void putPreviousParams(Map p) {

		previousParameters.clear();

		previousParameters.putAll( p );

	}

	private void resetInstanceActionVars() {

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
	
	private void resetInitialUpdateVars() {

		initialUpdate = null;
		resetInstanceActionVars();
	}

	private String addFramTargetScript(String friName) {

		return new StringBuffer().append( "<script language='javascript'>" ).append( "$(document).ready(function() {" ).append( "addFramTarget(\"" ).append( friName ).append( "\");" ).
		append( "});" ).
		append( "</script>" ).toString();

	}

	private String setLoggersNewScript(String friName, boolean useLoggersNew) {

		return new StringBuffer().append( "<script language='javascript'>" ).append( "$(document).ready(function() {" ).append( "setLoggersNew(\"" ).append( friName ).append( "\", \"" ).append( useLoggersNew ).append( "\");" ).
		append( "});" ).
		append( "</script>" ).toString();

	}

	/**
	 * Output goes to the FHtml writer when one is set, otherwise to the normal command output.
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
	 * Wraps text in a centered warning table with the warning icon and adds a trailing line break.
	 * The text is inserted as HTML without escaping.
	 */
	private String getWarningDiv(String text) {

		StringBuffer buf = new StringBuffer();

		buf.append( new StringBuffer().append( "<table class='warningTable' align='center'><tr><td width='50px' align='center'><img src='" ).append( Layout.frServe( "warningSign.png" ) ).append( "' name='warningSign'></td><td>" ).
		append( text ).append( "</td></tr></table>").toString() );

		buf.append( "<br>" );

		return buf.toString();

	}

	/**
	 * The pre-4 message takes precedence, and post-4 instances are then mentioned only as an extra
	 * note. When neither list has entries the result is an empty string.
	 */
	private String getUpdateWarningMessage() {
		
		// When fr.version is not configured, "-" is used as the current version.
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
	 * Keeps the notification in step with the instance manager: register and deregister are both
	 * no-ops when already in that state, so this can be called on every request.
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
	 * At most one notification of this kind is registered at a time; the static field is the
	 * guard. The notification source is created lazily on first use.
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
	 * The field is cleared after deregistering so that a later register call creates and registers
	 * a fresh notification.
	 */
	public static void deregisterCorruptInstanceNotification() {

		if (corruptInstanceNotification!=null) {

			NotificationManager.instance().deregisterNotification(corruptInstanceNotification);
			corruptInstanceNotification = null;

		}

	}

	/**
	 * Same pattern as the pre-4 notification: one instance at most, guarded by the static field.
	 */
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

}
