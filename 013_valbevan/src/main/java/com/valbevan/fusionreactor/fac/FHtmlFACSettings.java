package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * One instance serves one request: the constructor fixes the output sink and the page mode, and
 * settings(), targets() or one of the Ajax handlers is then called once.
 */
public class FHtmlFACSettings
{
	/**
	 * Output sink for every write call and the source of the request parameter map.
	 */
	FHtml 				  fhtml;
	/**
	 * When true, settings() and targets() render the single-target edit form for the id parameter
	 * instead of their normal content.
	 */
	boolean				  modify;
	/**
	 * Assigned anew by settings() and targets(); it is only used while one of those pages is being
	 * built.
	 */
	PageLayoutEngine layout;
	/**
	 * Looked up once in the constructor, so lock state, targets and count numbers all come from
	 * the same descriptor for the whole request.
	 */
	IFRAMDescriptor		framDescriptor;

	/**
	 * Built once at class load; the codes appear in the order 1, 0, 2, 3, the same order
	 * facSettings uses for the select options, so the help list and the drop-down read alike.
	 */
	private static final String FRAM_MODE_EXPLANATION = 
		"Controls how the FusionAnalytics Connector will handle log files for transfer to FRAM or FusionAnalytics DataCollector.<ul>" +
	    "<li><b>"+FRAMMode.decode((short) 1)+"</b> - Log files are compressed by FRAM.  If FRAM is not available, falls back to <b>"+FRAMMode.decode((short) 0)+"</b>. This mode optimizes transfer of archives by having " +
	 	 "FRAM compress and send files to FusionAnalytics." +
	 	"<li><b>"+FRAMMode.decode((short) 0)+"</b> - Log files are compressed and sent locally. This mode does not require FRAM to be available." +
	 	"<li><b>"+FRAMMode.decode((short) 2)+"</b> - No compression is performed.  Each log file is sent to FRAM or FusionAnalytics directly and uncompressed.  After rotation, if this mode is active, the original folder is <b>not</b> deleted. No archives are created." +
	 	"<li><b>"+FRAMMode.decode((short) 3)+"</b> - The FusionAnalytics Connector is disabled. No log files are sent to FusionAnalytics." +
	 	"</ul>";
	
	private static final String FRAM_LINKMODE_EXPLANATION = "Controls how links are displayed within the FusionAnalytics Connector system." +
		" This setting does not affect archive history entries already existing.  New history entries will use this setting.";
		
	/**
	 * Width and height in pixels handed to AjaxPopup when the add-target popup is created.
	 */
	private static final int POPUP_WIDTH = 450;
	private static final int POPUP_HEIGHT = 550;
	/**
	 * Percentage passed to AjaxPopup.getContentTable as the height of each stage's content area.
	 */
	private static final int POPUP_CONTENT_HEIGHT_PERCENT = 92;
	/**
	 * Inline style appended straight after the type attribute of the wide text inputs in the popup
	 * form, so it must keep its leading attribute syntax intact.
	 */
	private static final String INPUT_STYLE_WIDE = "style='width:275px;overflow:hidden;'";
	
	/**
	 * Static, so one wizard is shared by all instances and requests; initialiseAddTargetPopup
	 * replaces it and each getAddTargetContent call advances it one stage.
	 */
	private static AddTarget addNewTarget;

	/**
	 * JavaScript snippet that calls closePopup(); it is spliced into the generated submit handler
	 * and used as the popup's close and Finish command.
	 */
	String cmdPrefix;
	
	public FHtmlFACSettings(FHtml fhtml, boolean modify)
		{
		this.fhtml = fhtml;
		this.modify = modify;
		framDescriptor = FRAMDescriptor.instance();
		// Inside a function body the leading javascript: text parses as a statement label, so when
		// emitted as a statement this runs closePopup(); as a link href it is a javascript: URL.
		cmdPrefix = "javascript:closePopup();";
		}

	/**
	 * Builds the mode settings page inside a form that posts to fconfigure with
	 * ignore_mode=facSettings; the submit button is written both above and below the content.
	 */
	public void settings()
		{
		
		layout = new PageLayoutEngine();
	
		layout.setHeaderText("Logging & Analytics &nbsp;|&nbsp; FusionAnalytics Settings");
		layout.setForm("facSettings",Layout.frLink("fconfigure","?ignore_mode=facSettings"));
		layout.includeAjax();
		write(layout.startLayout());
		write(Layout.submitButton("FusionAnalytics Settings",fhtml.generateErrorMessage()));
		write("<div class ='statusBarContent' id='statusDiv' style='overflow:hidden;'></div>");
		// showResponse must be defined before jQueryDisplayErrorJs emits a ready handler that
		// calls it.
		jQueryStatusJs();
		jQueryDisplayErrorJs();
		// getLockText returns an empty string when the descriptor is unlocked, so this write adds
		// nothing in that case.
		write(getLockText(framDescriptor,"settings"));
		
			if(modify){
				// The id parameter is parsed with Long.parseLong, so a missing or non-numeric id
				// throws NumberFormatException before anything further is written.
				urlTargetEdit(Long.parseLong((String)fhtml.getParameters().get("id")));
			}else{
		
				facSettings();
			}
		
		write("<br>");
		write(Layout.submitButton("FusionAnalytics Settings",fhtml.generateErrorMessage()));
		write(layout.endLayout());
		}
	
	/**
	 * Builds the targets page: script helpers first, then either the edit form for one target or
	 * the add button plus the list of stored targets.
	 */
	public void targets(){
		
		// Written before the layout starts; addNewTarget() in the browser loads the popup markup
		// into this div and closePopup() empties it.
		write("<div id='ajaxPopupArea' width='100%' height='100%' style='z-index:500;'></div>");

		
		layout = new PageLayoutEngine();
		layout.setHeaderText("Logging & Analytics &nbsp;|&nbsp; FusionAnalytics Targets");
		layout.includeAjax();
		write(layout.startLayout());
		write("<div class ='statusBarContent' id='statusDiv' style='overflow:hidden;'>"+fhtml.generateErrorMessage()+"</div>");
		// Hidden and shown by the global handlers from jQueryAjaxLoadingJs, so it is visible while
		// any Ajax request on the page is running.
		write("<div class='loading' id='loadingDiv' align='center'><img src='"+Layout.frServe("ajax-loader.gif")+"'/></div>");
		jQueryAjaxLoadingJs();
		showAddTargetPopupJs();
		ajaxSubmitForm();
		FADCTargetPopJs();
		addTargetJqueryJs();
		jQueryStatusJs();
		// The URL given here is baked into ajaxSubmitFADCForm as the POST target for every add and
		// edit.
		ajaxSubmitJs(Layout.frLink("fconfigure"));
		write(getLockText(framDescriptor,"targets"));
			if(modify){
				urlTargetEdit(Long.parseLong((String)fhtml.getParameters().get("id")));
			}else{
				// A locked descriptor hides the add button; the list below is still written, with
				// edit and delete links left out per row.
				if(!framDescriptor.isLocked()){
					addTarget();
					}	
				urlTargetList();
			}
		
		write(layout.endLayout());
	}

	private final void write(String string)
		{
		fhtml.write(string);
		}
	
	/**
	 * Writes a four-cell row with an empty first cell; the description cell ends with two line
	 * breaks for spacing.
	 */
	private void writeInfoRow(String name, String value, String desc)
	{
		write("<tr><td valign='top'></td><td valign='top'>"+name+"</td>");
		write("<td valign='top'>"+value+"</td>");
		write("<td valign='top'>"+desc+"<br/><br/></td></tr>");
		
	}
	
	/**
	 * Writes the connector mode select; the options use codes 1, 0, 2, 3 with their decoded
	 * labels, and the current mode is selected by comparing its decimal string with the option
	 * values, so a mode outside 0 to 3 selects nothing.
	 */
	private void facSettings()
	{
		
		// drawLock adds a padlock icon to the heading only when the descriptor is locked.
		write(FormTableLayout.tableHeader("FusionAnalytics Settings&nbsp;"+(framDescriptor.isLocked()? drawLock() : "")));
		write(FormTableLayout.tableStart());
		
		write(FormTableLayout.tableSelectRow("fram__sendmode",
							"FusionAnalytics Connector Mode:&nbsp;"+(framDescriptor.isLocked()? drawLock() : ""),
							FRAM_MODE_EXPLANATION,
							new SelectOption[]{
							new SelectOption("1",FRAMMode.decode((short) 1)),
							new SelectOption("0",FRAMMode.decode((short) 0)),
							new SelectOption("2",FRAMMode.decode((short) 2)),
							new SelectOption("3",FRAMMode.decode((short) 3)),
							},Integer.toString(FRAMDescriptor.instance().getFACMode()),"","",framDescriptor.isLocked()));
		

		write("</td>");

		write("</tr>");
		
		
		// While locked, the form also carries a hidden doNothing field besides the read-only
		// select.
		if(framDescriptor.isLocked()){
			write("<input type='hidden' name='doNothing' value='doNothing'>");
		}
		write(FormTableLayout.tableEnd());
		
	}
	
	/**
	 * Writes the add button; its onClick calls addNewTarget(), which showAddTargetPopupJs defines
	 * and which loads the popup into #ajaxPopupArea.
	 */
	private void addTarget()
	{
		write(FormTableLayout.tableHeader("Add FusionAnalytics DataCollector Target", false));
		write(Layout.formBlockStart());
		write("<br>");
		write("<input type='button' name='addTarget' value='Add New Target' onClick='addNewTarget();'>");
		write("&nbsp;&nbsp;");
		write("Click to add a new FusionAnalytics DataCollector target.");
		write("<br><br>");
		write(Layout.formBlockEnd());
	}
	
	/**
	 * Writes out the form for a new FusionAnalytics DataCollector target.
	 *
	 */
	private void urlTargetSettings()
	{
		// Integer.MAX_VALUE is the count used for a new target, the same value getFADCTargetForm
		// uses, so field names here become fac__processor__rest__2147483647__url and so on.
		int count = Integer.MAX_VALUE;
		
		// Emits check2(), which opens the test page for the current form values in the pop window.
		throwTestWindowJs("document.facSettings.fac__processor__rest__"+count+"__url",
				"document.facSettings.fac__processor__rest__"+count+"__username",
				"document.facSettings.fac__processor__rest__"+count+"__password",
				"check2");
		// Emits jQueryCheck3(id), which tests the values by Ajax and puts an OK or Error link into
		// #status<id>.
		throwJqueryTestJs("document.facSettings.fac__processor__rest__"+count+"__url",
				"document.facSettings.fac__processor__rest__"+count+"__username",
				"document.facSettings.fac__processor__rest__"+count+"__password",
				"facSettingsJqueryFADCTargetTest",
				"facSettingsFADCTargetTest",
				"jQueryCheck3");
		addTargetJqueryJs();
		jQueryStatusJs();
		ajaxSubmitJs(Layout.frLink("fconfigure"));
		write(FormTableLayout.tableHeader("FusionAnalytics Targets"));
		write(FormTableLayout.tableStart());
		// The same READONLY flag is appended to the raw password input below, matching the locked
		// state passed to the generated text rows.
		String readonly = framDescriptor.isLocked() ? "READONLY" : ""; 
		write(FormTableLayout.tableTextInputRow("fac__processor__rest__"+count+"__url","URL: "+(framDescriptor.isLocked()? drawLock() : ""),"The URL of a FusionAnalytics DataCollector.","",true,60,framDescriptor.isLocked()));
		write(FormTableLayout.tableTextInputRow("fac__processor__rest__"+count+"__username","Username: "+(framDescriptor.isLocked()? drawLock() : ""),"Enter the FusionAnalytics DataColelctor username.","",true,30,framDescriptor.isLocked()));
		write(FormTableLayout.tableRowStart("fac__processor__rest__"+count+"__password","Password: "+(framDescriptor.isLocked()? drawLock() : "")));
		// The onKeyDown handler clears the field when it holds exactly eight asterisks, so typing
		// replaces a masked value rather than appending to it.
		write("<input id='fac__processor__rest__"+count+"__password' name='fac__processor__rest__"+count+"__password' type='password' value='' size='30' onKeyDown='if(this.value==\"********\"){this.value=\"\";}'"+readonly+">");
		write(FormTableLayout.tableRowEnd("Enter the FusionAnalytics DataCollector user password."));
		
		write(FormTableLayout.tableRowStart("status"+count,"Status: "));
		write("<div id='status"+count+"'></div>");
		write(FormTableLayout.tableRowEnd("The status of the FusionAnalytics DataCollector."));
		// Placeholder value; addFADCTargetJs overwrites #hashedUrl with the hash returned by the
		// hashURL request before the form is submitted.
		write("<input type='hidden' id ='hashedUrl' name='hashedUrl' value='id'>");
		// Both buttons pass the count as a string; addFADCTargetJs uses it only to build field
		// ids, so the same count appears in every id it reads.
		writeInfoRow("","<input type='button' name='testTarget' value='Test Target' "+
		"onClick='jQueryCheck3(\""+count+"\")'>"+
		"<input type='button' name='addTarget' value='Add New Target' "+
		"onClick='addFADCTargetJs(\""+count+"\");'>","");
		write(FormTableLayout.tableEnd());
	}
	
	/**
	 * Writes an edit form prefilled from the stored target whose hash is id; the stored URL is
	 * split so the URL field holds no credentials and the username and password get their own
	 * fields.
	 */
	private void urlTargetEdit(long id)
	{
		
		write(FormTableLayout.tableHeader("FusionAnalytics Targets"));
		write(FormTableLayout.tableStart());
		// The count number fixes the index in every field name, so the posted fields line up with
		// the stored target.
		int countNumber = framDescriptor.getCountNumber(id);
		popupJs();
		// Emits check(), which the Test link below calls; pop is emitted just before by popupJs,
		// and since functions resolve globals at call time either order would work.
		throwTestWindowJs("document.facSettings.fac__processor__rest__"+countNumber+"__url",
				"document.facSettings.fac__processor__rest__"+countNumber+"__username",
				"document.facSettings.fac__processor__rest__"+countNumber+"__password");
		Target target = framDescriptor.getTarget(id);
		// get rid of the auth stuff on the URL only
		URL nakedURL = target.getURL();
		String controlURL = URLUtils.getURLWithoutAuthority(nakedURL).toString();
		String username = URLUtils.getUsername(nakedURL);
		String password = URLUtils.getPassword(nakedURL);
		write(FormTableLayout.tableTextInputRow("fac__processor__rest__"+countNumber+"__url","URL:","The URL of a FusionAnalytics DataCollector.",controlURL,true,60));
		write(FormTableLayout.tableTextInputRow("fac__processor__rest__"+countNumber+"__username","Username:","Enter the FusionAnalytics DataColelctor username.",(username == null ? "" : username),true,30));
		write(FormTableLayout.tableRowStart("fac__processor__rest__"+countNumber+"__password","Password:"));
		// Only the password is passed through escapeHtml here because it is concatenated straight
		// into the value attribute; a null password becomes an empty value.
		write("<input name='fac__processor__rest__"+countNumber+"__password' type='password' value='"+(password == null ? "" : escapeHtml(password))+"' size='30' onKeyDown='if(this.value==\"********\"){this.value=\"\";}'>");
		// Carries the id of the target being edited along with the submitted fields.
		write("<input id='fac_edit_delete_original' name='fac_edit_delete_original' type='hidden' value='"+id+"'>");
		write(FormTableLayout.tableRowEnd("Enter the FusionAnalytics DataCollector user password."));
	
		writeInfoRow("","","<a href='javascript:check()'><img src='"+Layout.frServe("iconCheck.gif")+"/' border='0' alt='Test Target' title='Test Target'></a> Test these settings.");
		write(FormTableLayout.tableEnd());
	}
	
	/**
	 * Emits the delete, edit, test and pop scripts before the table so that every link in the rows
	 * can call them.
	 */
	private void urlTargetList()
	{
		String header = "Existing FusionAnalytics DataCollector Targets&nbsp;"+(framDescriptor.isLocked()? drawLock() : "");
		write(FormTableLayout.tableHeader(header));
		deleteJs();
		jQueryEditTargetJs();
		checkUrlJqueryJs();
		popupJs();
		if (framDescriptor.getTargets().length > 0)
		{
			doTargetsTable();	
		}
		else
		{
			// An empty list still gets a table with id targetsTable so that ajaxSubmitFADCForm can
			// fill it with fresh rows after the first add.
			write("<table id='targetsTable' width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");
			write("<tr class='tableHeader'><td>None Defined</td></tr>");
			write("</table><br/>");
		}
	}
	
	/**
	 * Ajax handler: rebuilds the full URL from url, username and password and writes its composite
	 * hash as plain text, or false when the URL cannot be parsed.
	 */
	public void hashURL(){
		String url = (String)fhtml.getParameters().get("url");
		String username = (String)fhtml.getParameters().get("username");
		String password = (String)fhtml.getParameters().get("password");
		if(username.equals("")){username = null;}
		if(password.equals("")){password = null;}
		
		try {
			URL completeUrl = URLUtils.createUrlWithAuthority(new URL(url), username, password );
			// The hash is also put into the request parameter map under hashedUrl, the same name
			// the submitted form uses.
			fhtml.getParameters().put("hashedUrl", Long.toString(URLUtils.getCompositeHashcode(completeUrl)));
			write(URLUtils.getCompositeHashcode(completeUrl) + "");
		} catch (MalformedURLException e) {
			write("false");
		}

	}
	
	/**
	 * Ajax handler answering facTargetInfo: writes url,username,password,count for the target
	 * whose hash is id, or false when getCountNumber returns -1.
	 */
	public void getTargetInfo(){
		
		long id = new Long((String)fhtml.getParameters().get("id"));
		int countNumber = framDescriptor.getCountNumber(id);
		String returnString = "";
		if(countNumber != -1){
			Target target = framDescriptor.getTarget(id);
			URL url = target.getURL();
			String username = URLUtils.getUsername(url);
			String pass = URLUtils.getPassword(url);
			// escapeHtml passes null through and string concatenation then renders it as the text
			// null, which is why the edit script replaces the literal null with an empty string;
			// the script splits on commas and reads the fields by position 0 to 3.
			returnString = escapeHtml(String.valueOf(URLUtils.getUrlForDisplay(URLUtils.getURLWithoutAuthority(url))))+","+escapeHtml(username)+","+escapeHtml(pass)+","+countNumber;
			write(returnString);
		}else{
			write("false");
		}
		
	}
	
	/**
	 * Replaces the five characters that matter inside HTML text and quoted attributes; for example
	 * a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null input returns null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		// The buffer starts at the input length and grows as entities lengthen the output.
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Writes a two-cell row with the bold label in a 35% wide first cell.
	 */
	private void genTargetColumn(String left, String right)
	{
		write("<tr><td width='35%'><b>"+left+"</b></td><td>"+right+"</td></tr>");
	}
	
	/**
	 * Wraps the rows in the table that the scripts address as #targetsTable.
	 */
	private void doTargetsTable()
	{
		write("<table id='targetsTable' width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");
		getTargetsTableContent();
		write("</table>");
	}
	
	/**
	 * Public because it writes the header and target rows without the table tags, the shape
	 * ajaxSubmitFADCForm places into #targetsTable from the facTargetsTable response.
	 */
	public void getTargetsTableContent(){
		write("<tr class='tableHeader'><td width='155px'>&nbsp;</td><td>URL</td><td width='30%'>Username</td><td width='7%'>Status</td></tr>");
		Target[] targets = framDescriptor.getTargets();
		for (int i=0; i<targets.length; i++)
		{
			URL url = null;
			// get rid of the auth stuff on the URL only
				url = URLUtils.getURLWithoutAuthority(targets[i].getURL());
			
			// get the username from the url
				String username = URLUtils.getUsername(targets[i].getURL());
				if(username == null){
					username = "";
				}
			// The hash keys every element id in the row (target, buttons, url, username, status,
			// buttonDiv), which is how the edit, test and delete scripts find this target's cells.
			long hash = targets[i].getHash();
			
			// display table
			write(i%2 == 0 ? "<tr id ='target"+hash+"' + class='tableRow'>" : "<tr id ='target"+hash+"'>");
			write("<td id='buttons"+hash+"' nowrap>");
			// Edit and delete links are left out while locked; the test link is always written.
			if(framDescriptor.isLocked()==false){
			write("<a href='javascript:jQueryEditFADCTarget(\""+hash+"\")'>");
			write("<img src='"+Layout.frServe("iconEdit.gif")+"/' border='0' alt='Edit Target' title='Edit Target'></a>");
			}
			write("<a href='javascript:jQueryCheckFADCTarget(\""+hash+"\")'>");
			write("<img src='"+Layout.frServe("iconCheck.gif")+"/' border='0' alt='Test Target' title='Test Target'></a>");
			
			if(framDescriptor.isLocked()==false){
			write("<a href='javascript:clickDelete(\""+hash+"\")'>");
			write("<img src='"+Layout.frServe("iconDelete.gif")+" ' border='0' alt='Delete Target' title='Delete Target'></a>");
			}
			// Hidden and empty until jQueryEditFADCTarget fills it with the Save and Cancel
			// buttons.
			write("<div id='buttonDiv"+hash+"' style='vertical-align: bottom; display:none; width:155px'></div>");
			write("</td>");
			
			// String.valueOf turns a null display URL into the text null before escaping, so the
			// cell never receives a raw null.
			write("<td id='url"+hash+"'>"+escapeHtml(String.valueOf(URLUtils.getUrlForDisplay(url)))+"</td>");
			write("<td id='username"+hash+"'>"+escapeHtml(username)+"</td>");
			write("<td id='status"+hash+"'></td>");
		}
		
		
	}
	
	/**
	 * Ajax handler that deletes the target whose hash is the id parameter; nothing is written to
	 * the response whether or not the delete succeeds.
	 */
	public void targetDelete() {
		
		long id = new Long((String)fhtml.getParameters().get("id"));
		// Delete the target
		try
			{
			framDescriptor.deleteTarget(id);
			} catch (DescriptorLockedException dle ) {
				TargetUtils.doError(dle.getMessage(), dle);
			}
	}
	
	/**
	 * pop(url) opens every test result in a window named name, so repeated tests load into that
	 * same window instead of opening new ones; several methods emit this script and a later
	 * definition replaces an earlier one.
	 */
	private void popupJs(){
		write("<script language='javascript'>");
		write("function pop(url)");
		write("{");
		write("var newwindow=window.open(url,'name','height=400,width=1000,scrollbars=1');");
		write("if (window.focus) {newwindow.focus()}");
		write("}");
		write("</script>");
	}

	/**
	 * clickDelete(id) asks for confirmation and then navigates to facSettingsDelete; the link ends
	 * inside the first write and the second closes the string, giving
	 * document.location="<link>&id="+id.
	 */
	private void deleteJs(){
		write("<script language='javascript'>");
		write("function clickDelete(id)");
		write("{");
		write("var reply=confirm('Are you sure you want to delete this target?');");
		write("if(reply){");
		write("document.location=\""+Layout.frLink("fhtml","?mode=facSettingsDelete&id="));
		write("\"+id;");
		write("}");
		write("}\n");
		write("</script>");
	}
	

	/**
	 * Shows a warning on page load only when the current mode is 1, the mode that falls back when
	 * no FRAM target exists, and no FRAM target is set.
	 */
	private void jQueryDisplayErrorJs(){
		if(FRAMMode.getCurrentMode()==1){
			if(FRAMDescriptor.instance().getFRAMTarget() == null){
				write("<script language='javascript'>");
				write("$(document).ready(function() {");
				write("showResponse('No FRAM target is defined, Connector Mode will fall back to Standard.', 'before');");
				write("});");
				write("</script>");
			}
		}
	}
	
	/**
	 * Global jQuery handlers: #loadingDiv is shown when the first Ajax request starts and hidden
	 * when none remain.
	 */
	private void jQueryAjaxLoadingJs(){
		write("<script language='javascript'>");
		write("$(document).ajaxStart(function(){ ");
		write("$('#loadingDiv').show(); ");
		write("}).ajaxStop(function(){");
		write("$('#loadingDiv').hide();");
		write("});");
		write("</script>");
	}
	
	/**
	 * jQueryEditFADCTarget(id) toggles a row between display and edit: it fetches facTargetInfo,
	 * then either swaps the cells for inputs or, when the URL cell already holds an input, writes
	 * the returned text back.
	 */
	private void jQueryEditTargetJs(){
		write("<script language='javascript'>");
		write("function jQueryEditFADCTarget(id){");
		// A cell holding only an input has empty text, so tdUrl is empty exactly while the row is
		// being edited; that selects the restore branch below.
		write("var tdUrl = $('td#url' + id).text();");
		write("var url = '';");
		write("var username = '';");
		write("var password = '';");
		write("var countNum = '';");
		write("var page = '"+Layout.frLink("fhtml","?mode=facTargetInfo")+"';");
		write("page += '&id=' + id;");
		
		write("$.ajax({");
		write("url: page,");
		write("async: true,");
		write("success: function(data) {");
		write("if (data != 'false'){");
			write("var info = new Array();");
			write("info = data.split(',');");
			write("url = info[0];");
			write("username = info[1];");
			write("password = info[2];");
			// The count number from the server names the inputs, so they match the fields the
			// server expects for this target.
			write("countNum = info[3];");
		write("if (tdUrl != ''){");
		// getTargetInfo renders missing credentials as the text null; these lines turn that back
		// into empty fields.
		write("if (username == 'null') {username='';}");
		write("if (password == 'null') {password='';}");
		write("var usernameTd = '<table><tr id=\"username-tr' + id + '\"><td style=\"vertical-align: middle;\" width=\"25%\">Username:</td><td><input id=\"fac__processor__rest__' + countNum + '__username\"  name=\"fac__processor__rest__' + countNum + '__username\" type=\"text\" value=\"' + username + '\"size=\"30\"></td></tr><tr><td><br></td></tr>';");
		write("usernameTd += '<tr id=\"password-tr' + id +'\"><td style=\"vertical-align: middle;\" width=\"25%\">Password:</td><td><input id=\"fac__processor__rest__' + countNum + '__password\" name=\"fac__processor__rest__' + countNum + '__password\" type=\"password\" value=\"' + password + '\"size=\"30\"></td></tr></table>';");
		// Hidden field read by addFADCTargetJs when called with an id, which then sends
		// fac_edit_delete_original with the submission.
		write("usernameTd += '<input id=\"fac_edit_delete_original' + id +'\" name=\"fac_edit_delete_original' + id + '\" type=\"hidden\" value=\"' + id + '\">';");
		write("$('td#url' + id).html('<input id=\"fac__processor__rest__' + countNum + '__url\" name=\"fac__processor__rest__' + countNum + '__url\" type=\"text\" value=\"' + url + '\"size=\"60\">');");
		write("$('td#username' + id).html(usernameTd);");
		// Save calls addFADCTargetJs with both the count and the hash, which puts it in edit mode;
		// Cancel calls jQueryCancelEdit.
		write("$('#buttonDiv' + id).html('<br><br><br><input type=\"button\" id=\"edit' + id + '\"name=\"edit' + id +'\" value=\"Save Target\" onClick=\"addFADCTargetJs(' + countNum + ',' + id + ');\"><input type=\"button\" id=\"cancel' + id + '\"name=\"canel' + id +'\" value=\"Cancel\" onClick=\"jQueryCancelEdit(' + id + ');\">');");
		// Each new element is hidden first and then faded in below, so the edit controls appear
		// together with an animation.
		write("$('#fac__processor__rest__' + countNum + '__url').hide();");
		write("$('#fac__processor__rest__' + countNum + '__username').hide();");
		write("$('#fac__processor__rest__' + countNum + '__password').hide();");
		write("$('#edit' + id).hide();");
		write("$('#username-tr' + id).hide();");
		write("$('#password-tr' + id).hide();");
		write("$('#cancel' + id).hide();");
		write("$('#buttonDiv' + id).hide();");
		write("$('#fac__processor__rest__' + countNum + '__url').fadeIn('slow');");
		write("$('#edit' + id).fadeIn('slow');");
		write("$('#cancel' + id).fadeIn('slow');");
		write("$('#buttonDiv' + id).fadeIn('slow');");
		write("$('#username-tr' + id).fadeIn('slow');");
		write("$('#password-tr' + id).fadeIn('slow');");
		write("$('#fac__processor__rest__' + countNum + '__username').fadeIn('slow');");
		write("$('#fac__processor__rest__' + countNum + '__password').fadeIn('slow');");
		write("$('td#url' + id).css('vertical-align', 'top');");
		write("$('td#username' + id).css('vertical-align', 'top');");
		write("}");
		write("else{");
			write("$('td#url' + id).html(url);");
			write("$('td#username' + id).html(username);");
			write("$('td#status' + id).html('');");
			write("$('#buttonDiv' + id).hide();");
			write("$('td#url' + id).css('vertical-align', 'middle');");
			write("$('td#username' + id).css('vertical-align', 'middle');");
		write("}");
		write("}}});");
		write("}");
		// Cancel works by calling the edit toggle again; since the URL cell now holds an input,
		// that call takes the restore branch and shows the stored values.
		write("function jQueryCancelEdit(id, newId){");
			write("jQueryEditFADCTarget(id);}");
		// Builds a display row for newId, the hash after the edit, copying the old row's class so
		// striping is kept.
		write("function jQuerySaveEdit(id, newId, url, username){");
			write("var classString = $('tr#target' + id).attr('class');");
			write("var trHtml = '<tr id =\"target' + newId + '\" + class=\"' + classString + '\">';");
			write("trHtml += '<td id=\"buttons' + newId + '\" nowrap>';");
			// Whether edit and delete links appear is decided by the server when the page is
			// generated, not at save time.
			if(framDescriptor.isLocked()==false){
			write("trHtml += '<a href=\"javascript:jQueryEditFADCTarget(&quot;' + newId + '&quot;)\">';");
			write("trHtml += '<img src=\"" +Layout.frServe("iconEdit.gif")+"\" border=\"0\" alt=\"Edit Target\" title=\"Edit Target\"></a>';");
			}
			write("trHtml += '<a href=\"javascript:jQueryCheckFADCTarget(&quot;' + newId + '&quot;)\">';");
			write("trHtml += '<img src=\"" +Layout.frServe("iconCheck.gif")+"\" border=\"0\" alt=\"Test Target\" title=\"Test Target\"></a>';");
			if(framDescriptor.isLocked()==false){
			write("trHtml += '<a href=\"javascript:clickDelete(&quot;' + newId + '&quot;)\">';");
			write("trHtml += '<img src=\"" +Layout.frServe("iconDelete.gif")+"\" border=\"0\" alt=\"Delete Target\" title=\"Delete Target\"></a>';");
			}
			write("trHtml += '<div id=\"buttonDiv' + newId + '\" style=\"vertical-align: bottom; display:none;\"></div>';");
			write("trHtml += '</td>';");
			write("trHtml += '<td id=\"url' + newId + '\">' + url + '</td>';");
			write("trHtml += '<td id=\"username' + newId+ '\">' + username + '</td>';");
			write("trHtml += '<td id=\"status' + newId + '\"></td>';");
			// If the hash is unchanged the row is replaced in place; otherwise the new row is
			// inserted after the old one and the old one removed, which keeps its position in the
			// table.
			write("if (id == newId){$('tr#target' + id).replaceWith(trHtml)} else{");
			write("$('tr#target' + id).after(trHtml);");
			write("$('tr#target' + id).remove();");
			
			write("}}");
			
		write("</script>");
		
		
	}
	
	/**
	 * jQueryCheckFADCTarget(id) tests either the values currently in an open edit row or the
	 * stored target, and puts a green OK or red Error link into #status<id>.
	 */
	private void checkUrlJqueryJs(){
		write("<script language='javascript'>");
		write("function jQueryCheckFADCTarget(id)");
		write("{");
		write("var popUrl = '';");
		write("var urlString = '';");
		// The Save button is visible only while the row is in edit mode, so its visibility chooses
		// between testing the typed values and testing the stored target.
		write("if ($('#edit' + id).is(':visible') ){ ");
			write("var page = '"+Layout.frLink("fhtml","?mode=facTargetInfo")+"';");
			write("page += '&id=' + id;");
			write("$.ajax({");
			write("url: page,");
			write("async: true,");
			write("success: function(data) {");
			write("if (data != 'false'){");
				write("var info = new Array();");
				write("info = data.split(',');");
				// The count number is fetched again to find this row's input ids, since the script
				// only knows the hash.
				write("countNum = info[3];");
				write("var url = $('#fac__processor__rest__' + countNum + '__url').val();");
				write("if( url=='') { alert('URL field must be completed.'); return; }");
				write("var username = $('#fac__processor__rest__' + countNum + '__username').val();");
				write("var password = $('#fac__processor__rest__' + countNum + '__password').val();");
				write("page = '"+Layout.frLink("fhtml","?mode=hashURL")+"';");
				write("page = page + '&url=' + url + '&username=' + username + '&password=' + password;");
				write("urlString = '"+Layout.frLink("fhtml","?mode=facSettingsJqueryFADCTargetTest")+"';");
				write("urlString = urlString + '&url=' + url + '&username=' + username + '&pass=' + password;");
				write("$.ajax({");
				write("url: urlString,");
				write("async: true,");
				write("success: function(data) {");
				write("if (data == 'true'){");
				// In edit mode the status link reopens checkEditFADCTarget with the count, so it
				// tests whatever is in the inputs when clicked.
				write("$('#status' + id).html('<a href=\"javascript:checkEditFADCTarget(' + countNum + ');");
				write("\" style=\"color:#03A912;\"><b>OK</b></a>');");
				write("}");
				write("else{");
				write("$('#status' + id).html('<a href=\"javascript:checkEditFADCTarget(' + countNum + ');");
				write("\" style=\"color:#DA0000;\"><b>Error</b></a>');");
				write("}");
				write("}});");
			write("}}});");
			write("}else{");
			// The &quot; entities are needed because popUrl ends up inside a double-quoted href;
			// for id 42 the href reads javascript:pop(&quot;<link>42&quot;), which the browser
			// decodes to pop("<link>42").
			write("popUrl = '&quot;"+Layout.frLink("fhtml","?mode=facSettingsFADCTargetTest&id=")+"'"+" + id +'&quot;';");
			write("$.ajax({");
			write("url: '"+Layout.frLink("fhtml","?mode=facSettingsJqueryFADCTargetTest&id="));
			write("'+id+'',");
			write("async: true,");
			write("success: function(data) {");
			// Only the exact response true counts as success; any other text, including an error
			// page, shows Error.
			write("if (data == 'true'){");
			write("$('#status' + id).html('<a href=\"javascript:pop(' + popUrl + ');");
			write("\" style=\"color:#03A912;\"><b>OK</b></a>');");
			write("}");
			write("else{");
			write("$('#status' + id).html('<a href=\"javascript:pop(' + popUrl + ');");
			write("\" style=\"color:#DA0000;\"><b>Error</b></a>');");
			write("}");
			write("}});");
			write("}");
		write("}");
		// Opens the full test page for the current input values of an edited row in the pop
		// window.
		write("function checkEditFADCTarget(countNum)");
		write("{");
			write("var url = $('#fac__processor__rest__' + countNum + '__url').val();");
			write("if( url=='') { alert('URL field must be completed.'); return; }");
			write("var username = $('#fac__processor__rest__' + countNum + '__username').val();");
			write("var password = $('#fac__processor__rest__' + countNum + '__password').val();");
			write("var urlString = '"+Layout.frLink("fhtml","?mode=facSettingsFADCTargetTest")+"';");
			write("urlString = urlString + '&url=' + url + '&username=' + username + '&pass=' + password;");
			write("pop(urlString);");
		write("}");
		write("</script>");
	}

	/**
	 * addNewTarget() requests the facSettingsAddTargetPopup markup and puts it into
	 * #ajaxPopupArea; the popup then stays until closePopup() empties that div.
	 */
	private void showAddTargetPopupJs(){
		write("<script language='javascript'>");
			write("function addNewTarget()");
			write("{");
				write("var urlString = '"+Layout.frLink("fhtml","?mode=facSettingsAddTargetPopup")+"';");
				write("$.ajax({");
					write("url: urlString,");
					write("async: true,");
					write("success: function(data) {");
						write("$('#ajaxPopupArea').html(data);");
					write("}});");
			write("}");
		write("</script>");
	}
	
	/**
	 * Emits the popup helpers: buildFADCUrl assembles the target URL from the separate fields, the
	 * test functions report status, reloadPopupContent swaps popup content and closePopup removes
	 * it.
	 */
	private void FADCTargetPopJs(){
	write("<script language='javascript'>");
		write("function buildFADCUrl(count, action, edit)");
		write("{");
			write("var url = '';");
			write("var host = $('#facHost' + count).val();");
			write("var port =  $('#facPort' + count).val();");
			write("var app = $('#facApp' + count).val();");
			write("var dc = $('#facDc' + count).val();");
			
			// Each missing field stops the build with an alert and returns false, so nothing is
			// tested or submitted until all four are filled and the port passes the range check.
			write("if (host == undefined || host == '') {alert(\"Please enter the host name of the FusionAnalytics server.\"); return false;}");
			write("if (port == undefined || port == '') {alert(\"Please enter the port of the FusionAnalytics server.\"); return false;}");
			write("if (app == undefined || app == '') {alert(\"Please enter a FusionAnalytics application to export data to.\"); return false;}");
			write("if (dc == undefined || dc == '') {alert(\"Please enter a FusionAnalytics DataCollector for the application \" + app); return false;}");
			write("if (port < 1 || port > 65535) {alert(\"The port number entered is out of range. Please enter a number between 1 and 65535.\"); return false;}");
			write("if ($('#facHttps' + count).attr('checked')) {url += 'https://';} else{url += 'http://';}");
			write("url += host + ':' + port + '/fadc/import/' + app + '/' + dc;");
			write("$('#fac__processor__rest__' + count + '__url').val(url);");
			// Action test runs a status check; any other defined action submits through
			// addFADCTargetJs without an id, that is as a new target; an undefined action only
			// fills the URL field.
			write("if (action != undefined) { if (action == 'test') {jQueryManCheckFADCTarget(count, edit);} else {addFADCTargetJs(count); }} ");
		write("}");
		// Reads the three inputs for index id and builds two links: the popUrl wrapped in &quot;
		// for use inside an href, and the Ajax test URL passed to doStatus.
		write("function jQueryManCheckFADCTarget(id)");
		write("{");
			write("var url = $('#fac__processor__rest__' + id + '__url').val();");
			write("var username = $('#fac__processor__rest__' + id + '__username').val();");
			write("var password = $('#fac__processor__rest__' + id + '__password').val();");
			write("var popUrl = '&quot;"+Layout.frLink("fhtml","?mode=facSettingsFADCTargetTest&url=")+"' + url + '&username=' + username + '&pass=' + password + '&quot;';");
			write("var urlString = '"+Layout.frLink("fhtml","?mode=facSettingsJqueryFADCTargetTest&url=")+"' + url + '&username=' + username + '&pass=' + password + '&quot;';");
			write("doStatus(urlString, popUrl, id);");
		write("}");
		// Shared by the manual test: runs the Ajax test and points the OK or Error link at the
		// full test page.
		write("function doStatus(urlString, popUrl, id) {");
			write("$.ajax({");
				write("url: urlString,");
				write("async: true,");
				write("success: function(data) {");
					write("if (data == 'true'){");
						write("$('#status' + id).html('<a href=\"javascript:pop(' + popUrl + ');");
						write("\" style=\"color:#03A912;\"><b>OK</b></a>');");
					write("}");
					write("else{");
						write("$('#status' + id).html('<a href=\"javascript:pop(' + popUrl + ');");
						write("\" style=\"color:#DA0000;\"><b>Error</b></a>');");
					write("}");
				write("}});");
			write("}");
			
			// Replaces #updateContent with the server's markup for the given popup name, with any
			// extra query text in args appended as is.
			write("function reloadPopupContent( mode, args ){");
				write("var urlString = '"+Layout.frLink("fhtml","?mode=facSettingsReloadPopup&popup=")+"' + mode;");
				write("if (args != undefined) {urlString += args;}");
				write("$.ajax({");
					write("url: urlString,");
					write("async: true,");
					write("success: function(data) {");
						write("$('#updateContent').html(data);}});");
			write("}");
		
			// Emptying #ajaxPopupArea removes the whole popup; cmdPrefix emits a call to this
			// function.
			write("function closePopup(){");
				write("$('#ajaxPopupArea').html('');");
			write("}");
	write("</script>");
	
	}
	
	/**
	 * jQuerySubmitTarget posts a serialized popup form; jQuery's serialize omits unchecked
	 * checkboxes, so the named checkbox is sent explicitly as false when unchecked.
	 */
	private void ajaxSubmitForm(){
		write("<script language='javascript'>");

		write("function jQuerySubmitTarget( formId, url, reloadMode, checkBox)");
		write("{");
			write("var formParams = $('#' + formId).serialize();");
			write("if (checkBox != undefined) {");
			write("if (!$('#' + checkBox).attr('checked')) {formParams += '&' + checkBox + '=false';} }");
			write("$.post(url, formParams,");
				write("function(data) {");
					// Only the exact success text reloads the popup; any other response is shown
					// in an alert.
					write("if (data == 'Configuration successfully updated.'){");
						write("reloadPopupContent(reloadMode);}");
					write("else { alert(data);}");
			write("});");
		write("}");
		
		write("</script>");
	}
	
	/**
	 * addFADCTargetJs first asks the server for the hash of the entered URL and credentials, then
	 * submits the target with that hash; the hash identifies the new row afterwards.
	 */
	private void addTargetJqueryJs(){
		write("<script language='javascript'>");
		write("function addFADCTargetJs(countNum, id)");
		write("{");
			write("var url = $('#fac__processor__rest__' + countNum + '__url').val();");
			write("if( url=='') { alert('URL field must be completed.'); return; }");
			write("var username = $('#fac__processor__rest__' + countNum + '__username').val();");
			write("var password = $('#fac__processor__rest__' + countNum + '__password').val();");
			write("var hashed = '';");
			write("var modifyString = '';");
			// An id argument means an edit, so the original target's id is appended; without one
			// the submission is a plain add.
			write("if (id != undefined){modifyString = '&fac_edit_delete_original=' + $('#fac_edit_delete_original' + id).val();}");
			write("var page = '"+Layout.frLink("fhtml","?mode=hashURL")+"';");
			// Values are URI-encoded here so characters such as & or # in the password cannot
			// split the query string.
			write("page = page + '&url=' + encodeURIComponent(url) + '&username=' + encodeURIComponent(username) + '&password=' + encodeURIComponent(password);");
			write("$.ajax({");
				write("url: page,");
				write("async: true,");
				write("success: function(data) {");
			    write("$('#hashedUrl').val(data); hashed = data;");
			    // The same hash is passed twice, once as the form's hashedUrl value and once as
			    // the id used to test and rebuild the row.
			    write("ajaxSubmitFADCForm(countNum, url, username, password, hashed, modifyString, hashed, id);");
			    // cmdPrefix is written into the success handler, so the popup is closed right
			    // after the submission is sent, before its response arrives.
			    write(cmdPrefix);
				write("}});");
		write("}");
		write("</script>");
	}

	/**
	 * ajaxSubmitFADCForm posts the target fields to the given URL; on the exact success text it
	 * refreshes the list for an add or rebuilds the edited row, then tests the target by its new
	 * hash.
	 */
	private void ajaxSubmitJs(String url){
		write("<script language='javascript'>");
		write("function ajaxSubmitFADCForm(id, url, username, password, hashedUrl, modifyString, hash, oldId)");
		write("{");
		    write("var formString = 'fac__processor__rest__' + id + '__url=' + encodeURIComponent(url) + '&fac__processor__rest__' + id +'__username=' + encodeURIComponent(username) + '&fac__processor__rest__' + id + '__password=' + encodeURIComponent(password) + '&hashedUrl=' + encodeURIComponent(hashedUrl);");
		    write("formString += modifyString;");
		    write("var response = '';");
		    write("var modified = 'false';");
		    write("$.ajax({  ");
		    write("type: 'POST',");
		    write("async: true,");
		    write("url: '"+url+"',");
		    write("data: formString,");
		    write("success: function(data) {");
		    	write("response = data;");
		    	// An add with modifyString empty reloads every row from facTargetsTable, clears
		    	// the entry fields for this count and runs the status test for the new hash.
		    	write("if (response == 'Configuration successfully updated.' && modifyString == ''){");	    		
					write("var page = '"+Layout.frLink("fhtml","?mode=facTargetsTable")+"';");
					write("$.ajax({");
					write("url: page,");
					write("async: true,");
					write("success: function(targets) {");
						write("if (targets != 'false'){");
							write(" $('#targetsTable').html(targets); clearFields(id); jQueryCheckFADCTarget(hash);");
						write("}}});}");
				// An edit rebuilds only the changed row with jQuerySaveEdit, moving it from the
				// old hash to the new one, then tests it.
				write("else if (response == 'Configuration successfully updated.' && modifyString != '') {jQuerySaveEdit(oldId, hash, url, username); jQueryCheckFADCTarget(hash);}");
		    	// The response is shown whether or not it is the success text; showResponse
		    	// colours it green only for that exact text.
		    	write("showResponse(response, 'after');");
			write("}});");
		write("}");
		// Empties the three inputs and the status cell for the given count so the form is ready
		// for the next entry.
		write("function clearFields(id){ ");
		write("$('#fac__processor__rest__' + id + '__url').val('');");
		write("$('#fac__processor__rest__' + id + '__username').val('');");
		write("$('#fac__processor__rest__' + id + '__password').val('');");
		write("$('#status' + id).html('');");
		write("}");
		write("</script>");
	}
	
	/**
	 * showResponse(content, space) shows a message in #statusDiv, green for the exact success text
	 * and red for anything else, then collapses it after 5000 ms with a 500 ms animation; an empty
	 * message just hides the div.
	 */
	private void jQueryStatusJs(){
			write("<script language='javascript'>");
			write("function showResponse(content, space){");
			write("if (content != ''){");
				// The height is reset first because the previous collapse left it animated down to
				// 1px.
				write("$('#statusDiv').css('height', '');");
				write("$('#statusDiv').hide();");
				write("$('#statusDiv').html(content);");
				write("if (content == 'Configuration successfully updated.'){");
				write("$('#statusDiv').css({'background-color' : '#c6f4c9', 'color' : '#1e7e27', 'border' : '2px solid #3fc03b'});}");
				write("else{$('#statusDiv').css({'background-color' : '#f1dbdb', 'color' : '#b73032', 'border' : '2px solid #c86a6d'});}");
				write("$(function() {");
				// With space given, a spacer div is added before or after the status bar; it is
				// removed when the bar is hidden.
				write("if (space != undefined) { if (space == 'before') {$('#statusDiv').before('<div id=\"space\"><br></div>'); }else {$('#statusDiv').after('<div id=\"space\"><br></div>'); } }");
				write("$('#statusDiv').show();");
				write("var timer = setTimeout( showDiv, 5000);");
				write("function showDiv() {");
					write("if (space != undefined){");
					write("$('#space').animate({");
					write("height : '1px'}, 500);} ");
					write("$('#statusDiv').animate({");
					write("height : '1px'}, 500, function(){ ");
					write("$('#statusDiv').hide(); if (space != undefined) {$('#space').remove();} ");
				write("});}});}");
				write("else{$('#statusDiv').hide();}");
			write("}");
			write("</script>");
			
	}

	/**
	 * Emits a named test function for fields given as DOM expressions such as
	 * document.facSettings.framUrl; it runs the Ajax test mode and links the result to the popup
	 * test mode.
	 */
	private void throwJqueryTestJs(String fUrl, String fUsername, String fPassword, String mode, String popMode, String functionName){
		write("<script language='javascript'>");
		write("function "+functionName+"(id)");
		write("{");
			write("if( "+fUrl+".value=='') { alert('URL field must be completed prior to test.'); return; }");
			write("url = encodeURIComponent("+fUrl+".value);");
			write("username = encodeURIComponent("+fUsername+".value);");
			write("password = encodeURIComponent("+fPassword+".value);");
			write("page = '"+Layout.frLink("fhtml","?mode="+mode)+"';");
			write("page = page + '&url=' + url + '&username=' + username + '&pass=' + password;");
			// The link is wrapped in &quot; because it is later placed inside a double-quoted
			// href, as in checkUrlJqueryJs.
			write("var urlString = '&quot;"+Layout.frLink("fhtml","?mode="+popMode)+"';");
			write("urlString = urlString+ '&url=' + url + '&username=' + username + '&pass=' + password +'&quot;';");
			write("$.ajax({");
				write("url: page");
				write(",async: true,");
				write("success: function(data) {");
					write("if (data == 'true'){");
						write("$('#status' + id).html('<a href=\"javascript:pop(' + urlString + ');");
						write("\" style=\"color:#03A912;\"><b>OK</b></a>');");
					write("}");
					write("else{");
						write("$('#status' + id).html('<a href=\"javascript:pop(' + urlString + ');");
						write("\" style=\"color:#DA0000;\"><b>Error</b></a>');");
					write("}");
				write("}});");
		write("}");
		write("</script>");
	}
	
	/**
	 * Uses the name jQueryCheck2, which the FRAM Test button in framSettings calls.
	 */
	private void throwJqueryTestJs(String fUrl, String fUsername, String fPassword, String mode, String popMode){
		throwJqueryTestJs(fUrl,fUsername,fPassword,mode,popMode,"jQueryCheck2");
	}
	
	/**
	 * Emits a named function that opens the facFADCSettingsTargetTest page for the field values in
	 * the pop window, with no Ajax step; pop must be on the page by the time it is clicked.
	 */
	private void throwTestWindowJs(String fUrl, String fUsername, String fPassword, String functionName)
	{
		write("<script language='javascript'>");
		write("function "+functionName+"()");
			write("{");
			write("if( "+fUrl+".value=='') { alert('URL field must be completed prior to test.'); return; }");
			write("url = encodeURIComponent("+fUrl+".value);");
			write("username = encodeURIComponent("+fUsername+".value);");
			write("password = encodeURIComponent("+fPassword+".value);");
			write("page = '"+Layout.frLink("fhtml","?mode=facFADCSettingsTargetTest")+"';");
			write("page = page + '&url=' + url + '&username=' + username + '&pass=' + password;");
			write("pop(page);");
			write("}");
		write("</script>");
	}

	/**
	 * Uses the name check, which the Test link in urlTargetEdit calls.
	 */
	private void throwTestWindowJs(String fUrl, String fUsername, String fPassword){
		throwTestWindowJs(fUrl, fUsername, fPassword,"check");
	}
	
	/**
	 * Writes the form section for the single FRAM target, with fields framUrl, framUsername and
	 * framPassword that the generated scripts reach as document.facSettings fields, so it belongs
	 * inside the facSettings form.
	 */
	private void framSettings()
	{
		write(FormTableLayout.tableHeader("FusionAnalytics Connector FRAM Service Settings"));
		
		throwTestWindowJs("document.facSettings.framUrl",
				"document.facSettings.framUsername",
				"document.facSettings.framPassword");

		throwJqueryTestJs(	"document.facSettings.framUrl",
							"document.facSettings.framUsername",
							"document.facSettings.framPassword",
							"facSettingsJqueryFRAMTargetTest",
							"facSettingsFRAMTargetTest");
		popupJs();

		String pfUrl = null;
		String pfUsername = null;
		String pfPassword = null;
		// Stays 0 when no FRAM target is set, so the status cell and Test button then use status0
		// and the id 0.
		long hash = 0;
		// we only have one FRAM target at the moment
		if(framDescriptor.getFRAMTarget() != null)
		{
			// The displayed URL has its authority removed, and missing credentials become empty
			// strings before they are written into the fields.
			pfUrl = URLUtils.getURLWithoutAuthority(framDescriptor.getFRAMTarget()).toString();
			pfUsername = URLUtils.getUsername(framDescriptor.getFRAMTarget());
			pfPassword = URLUtils.getPassword(framDescriptor.getFRAMTarget());
			pfUsername = (pfUsername == null ? "" : pfUsername);
			pfPassword = (pfPassword == null ? "" : pfPassword);
			
			// This hash is computed on the URL with the credentials removed, while hashURL hashes
			// the URL with them.
			hash = URLUtils.getCompositeHashcode(URLUtils.getURLWithoutAuthority(framDescriptor.getFRAMTarget()));
		}
		else
		{
			pfUrl = "";
			pfUsername = "";
			pfPassword = "";
		}
		
		write(FormTableLayout.tableStart());
		write("If set, and the FusionAnalytics Connector is enabled above, FusionReactor will send all logs via this FusionReactor Administration Manager service.");
		write(FormTableLayout.tableTextInputRow("framUrl","URL: "+(framDescriptor.isLocked()? drawLock() : ""),"The URL of a FR-REST (FRAM) Service, available on a FusionReactor Administration Manager instance.",pfUrl, true, 30, framDescriptor.isLocked()));
		write(FormTableLayout.tableTextInputRow("framUsername","Username: "+(framDescriptor.isLocked()? drawLock() : ""),"Enter the REST username of a FusionReactor Administration Manager instance.",pfUsername, true, 30, framDescriptor.isLocked()));
		write(FormTableLayout.tableRowStart("fram.password","Password: "+(framDescriptor.isLocked()? drawLock() : "")));

		String readOnly = framDescriptor.isLocked() ? "READONLY" : "";
		
		// The password is escaped here because it is concatenated directly into the value
		// attribute; the READONLY flag matches the locked state of the other fields.
		write("<input name='framPassword' type='password' value='"+escapeHtml(pfPassword)+"' size='30' onKeyDown='if(this.value==\"********\"){this.value=\"\";}' "+readOnly+">");
		write(FormTableLayout.tableRowEnd("Enter the REST password for the username above."));
		write("<tr><td valign='top'></td><td valign='top'>Status:</td>");
		write("<td valign='top' id='status"+hash+"'></td>  ");
		write("<td valign='top'><input type='button' name='testTarget' value='Test Target' "+
			"onClick='jQueryCheck2(\""+hash+"\")'><br/><br/></td></tr>");
		
		write(FormTableLayout.tableEnd());
	}

	
	
	
	
	// The class used to deal with the AjaxPopup 
	private class AddTarget
	{
		/**
		 * Current wizard step; processing a stage replaces it with the next one, and after the
		 * final stage it is null, ending the wizard.
		 */
		private AjaxPopup.Stage stage;
		/**
		 * Set as a side effect when a stage is processed, so it is read only after processStage
		 * for that stage has run.
		 */
		private String buttons;

		/**
		 * A new wizard always starts at the form stage, so reopening the popup begins again from
		 * the empty form.
		 */
		public AddTarget()
		{
			stage = new PreAddTargetStage();
			buttons = null;
		}

		/**
		 * Runs the current stage and wraps its output in the popup content table; returns null
		 * once the wizard has finished.
		 */
		public String processStage( Map params )
		{
			if( stage != null )
			{
				String stageOutput = stage.process( params );
				return getPopupContentTable( stageOutput, "&nbsp;");
			}
			else
			{
				return null;
			}
		}

		public String stageButtons()
		{
			return buttons;
		}

		/**
		 * Builds the new-target form with defaults: empty host, port 8400, the instance name as
		 * application, collector faDataCollector-1, HTTPS off and empty credentials. Every id ends
		 * in Integer.MAX_VALUE so buildFADCUrl and addFADCTargetJs find the fields with the same
		 * count.
		 */
		private String getFADCTargetForm( long id ){
			int countNumber = Integer.MAX_VALUE;
			String host = "";
			String port = "8400";
			String appName = FusionReactor.getInstanceName();
			String dataCollector = "faDataCollector-1";
			boolean https = false;
			String username = "";
			String password = "";
			IFRAMDescriptor descriptor = FRAMDescriptor.instance();
			
			StringBuffer buf = new StringBuffer();
			
			// The hidden URL field near the end is empty until buildFADCUrl fills it from host,
			// port, application and collector before a test or submit.
			buf.append(new StringBuffer()
			.append("<form name='editfadctarget' id='addfadctarget' action='")
			.append(Layout.frLink("fconfigure"))
			.append("?ignore_mode=facTargets' method='post'>")
			.append("<div>")
			.append("<div class='sectionTitle'>FusionAnalytics Target</div>")
			.append("<div class='sectionContent'>")
			.append("<table cellspacing='0' cellpadding='0' border='0'>")
			.append("<tr>")
			.append("<td class='popupTd' width='15%' nowrap valign='top'>Host:&nbsp;</td>")
			.append("<td valign='top'>")
			.append("<input type='text'")
			.append(" name='facHost").append(countNumber).append("'")
			.append("id='facHost").append(countNumber).append("'")
			.append("alt='The host of a FusionAnalytics Server.' title='The host of a FusionAnalytics Server.' value='").append(host).append("' size='15'>")
			.append("</td>")
			
			.append("<td class='popupTd' width='15%' nowrap valign='top'>Port:&nbsp;</td>")
			.append("<td width='25%' valign='top'>")
			.append("<input type='text' ")
			.append("name='facPort").append(countNumber).append("'")
			.append("id='facPort").append(countNumber).append("'")
			.append("alt='The port the FusionAnalytics Server is running on.' title='The port the FusionAnalytics Server is running on.' value='").append(port).append("'size='5'")
			.append(">")
			.append("</td>")
			.append("</tr>")
			.append("<tr><td></td><td class='popupHelptext' colspan='3'>The hostname and port number of the machine on which the FusionAnalytics DataCollector is running.<br><br></td></tr>")
			.append("<tr>")
			.append("<td class='popupTd' width='20%' nowrap valign='top'>Application name:&nbsp;</td>")
			.append("<td width='30%' valign='top' colspan='3'>")
			.append("<input type='text'")
			.append(INPUT_STYLE_WIDE)
			.append(" name='facApp").append(countNumber).append("'")
			.append("id='facApp").append(countNumber).append("'")
			.append("alt='The FusionAnalytics Application name.' title='The FusionAnalytics Application name.' value='").append(appName).append("'")
			.append(">")
			.append("</td>")
			.append("</tr>")
			.append("<tr><td></td><td class='popupHelptext' colspan='3'>The name of the DCML Application installed in the FusionAnalytics DataCollector.<br><br></td></tr>")
			.append("<tr>")
			.append("<td class='popupTd' width='20%' nowrap valign='top'>DataCollector:&nbsp;</td>")
			.append("<td width='30%' valign='top' colspan='3'>")
			.append("<input type='text'")
			.append(INPUT_STYLE_WIDE)
			.append(" name='facDc").append(countNumber).append("'")
			.append("id='facDc").append(countNumber).append("'")
			.append("alt='The FusionAnalytics DataCollector.' title='The FusionAnalytics DataCollector.' value='").append(dataCollector).append("'")
			.append(">")
			.append("</td>")
			.append("</tr>")
			.append("<tr><td></td><td class='popupHelptext' colspan='3'>The name of the DataCollector installed in the above application.<br>")
			.append("<a href='").append(HelpTool.getHelp().getURL("fac.naming").toString()).append("' target='_blank'>")
			.append(HelpTool.getHelp().getDisplayText("fac.naming"))
			.append("</a><br><br></td></tr>")
			.append("<tr>")
			.append("<td class='popupTd' width='15%' nowrap valign='top'>Username:&nbsp;</td>")
			.append("<td valign='top' width='41%'>")
			.append("<input type='text'")
			.append(" name='fac__processor__rest__").append(countNumber).append("__username'")
			.append("id='fac__processor__rest__").append(countNumber).append("__username'")
			.append("alt='The FusionAnalytics DataCollector username.' title='The FusionAnalytics DataCollector username.' value='").append((username == null ? "" : username)).append("' size='10'>")
			.append("</td>")
			
			.append("<td class='popupTd' width='20%' nowrap valign='top'>Password:&nbsp;</td>")
			.append("<td valign='top'>")
			.append("<input type='password' ")
			.append("name='fac__processor__rest__").append(countNumber).append("__password'")
			.append("id='fac__processor__rest__").append(countNumber).append("__password'")
			.append("autocomplete='off' alt='The FusionAnalytics DataCollector user password.' title='The FusionAnalytics DataCollector user password.' value='").append((password==null ? "" : password)).append("'size='10'>")
			.append("</td>")
			.append("</tr>")
			.append("<tr><td></td><td class='popupHelptext' colspan='3'>The username and password of a user who has access to the FusionAnalytics DataCollector application.  Required <b>only</b> if the DataCollector has <b>Authentication</b> enabled.<br><br></td></tr>")
			.append("<tr>")
			.append("<td class='popupTd' width='20%' nowrap valign='top'>HTTPS:&nbsp;</td>")
			.append("<td width='30%' valign='top' colspan='3'>")
			.append("<table>")
			.append("<tr>")
			.append("<td>").append("<input type='checkbox'")
			.append(" name='facHttps").append(countNumber).append("'")
			.append("id='facHttps").append(countNumber).append("'")
			.append("alt='If a HTTPS connection is used.' title='If a HTTPS connection is used.'")
			.append( (https ? "checked='true'" : "")).append("'>")			
			.append("</td>")
			.append("<td class='popupHelptext'>Check this box if your FusionAnalytics DatatCollector uses HTTPS to secure communications.<br></td>")
			.append("</tr>")	
			.append("</table>")
			.append("</td>")
			.append("</tr>")
			.append("<tr>")
			.append("<td class='popupTd' width='20%' nowrap valign='top'>Status:&nbsp;</td>")
			.append("<td class='popupTd'width='30%' valign='top' colspan='3' id='status").append(countNumber).append("'>")
			.append("</td>")
			.append("</tr>")
			.append("<tr>")
			.append("<td width='30%' valign='top' colspan='4' align='center'>")
			.append("<br>")
			.append("<input type='button' name='testTarget' value='Test Target' onClick='buildFADCUrl(\"").append(countNumber).append("\", \"test\");'>")
			.append("</td>")
			.append("</tr>")
			.append("</table>")
			.append("</div>")
			.append("</div>")
			.append("<input type='hidden' name='fac__processor__rest__").append(countNumber).append("__url' id='fac__processor__rest__").append(countNumber).append("__url' value=''>")
			.append("<input type='hidden' name='").append("fac_edit_delete_original").append("' value='").append( id ).append("'>")			
			.append("<input type='hidden' name='id' value='").append( id ).append("'>")			
			.append("</form></table>")
			);

			// Stored in buttons rather than returned; the single Save button runs buildFADCUrl
			// with action submit, which ends in addFADCTargetJs as a new target.
			buttons = AjaxPopup.getButtons(
				new String[] { "modify"},
				new String[]{"Save Target Settings"},
				new String[]{"buildFADCUrl(\""+countNumber+"\", \"submit\");"} );

			return buf.toString();
		}

		private class PreAddTargetStage extends AjaxPopup.Stage
		{
			// first stage
			public String process( Map params )
			{
				// The stage advances before the form is returned, so the next processStage call
				// yields the confirmation.
				stage = new AddTargetStage();
				// Called with Integer.MAX_VALUE, so the hidden fac_edit_delete_original and id
				// fields both carry 2147483647; the Enter-key script is tied to the modify button
				// id.
				return getFADCTargetForm(Integer.MAX_VALUE) + AjaxPopup.onEnterScript( "modify");
			}
		}

		private class AddTargetStage extends AjaxPopup.Stage
		{
			// final stage
			public String process( Map params )
			{
				// Clearing the stage makes every later processStage return null, and the Finish
				// button runs cmdPrefix to close the popup.
				stage = null;
				buttons = AjaxPopup.getButtons( new String[] { "next" },
												new String[] { "Finish" },
												new String[] { cmdPrefix});
				return "<p>New FusionAnalytics target has been successfully added.</p></td></tr></table>";
			}
		}
	}
	
	/**
	 * Handles only popup=addTarget, the value reloadPopupContent sends for that popup; it advances
	 * the shared wizard one stage and writes its content, and any other name writes nothing.
	 */
	public void getPopupContent(){
		
		String popup = (String)fhtml.getParameters().get("popup");
		if (popup.equals("addTarget")){
			write(getAddTargetContent());
		}
	}
	

	/**
	 * Creates a fresh wizard and writes the popup with its first stage; Java evaluates
	 * getAddTargetContent before getPopupButtons, so the buttons read are those set by that stage.
	 */
	public void initialiseAddTargetPopup()
	{
		addNewTarget = new AddTarget();
		write(new AjaxPopup( POPUP_WIDTH, POPUP_HEIGHT, cmdPrefix, "Add FusionAnalytics Target")
			.getPopup( getAddTargetContent(), getPopupButtons() ));
	}

	/**
	 * Returns the subtitle plus the current stage's content, or null when no wizard exists or it
	 * has already finished.
	 */
	private String getAddTargetContent()
	{
		if( addNewTarget != null )
		{
			String content = addNewTarget.processStage( fhtml.getParameters() );
			if( content != null )
			{
				return AjaxPopup.getSubtitleDiv( "New FusionAnalytics DataCollector" )+
						content;
			}
		}
		return null;
	}

	/**
	 * Without a wizard a plain Finish button running cmdPrefix is returned so the popup can still
	 * be closed.
	 */
	private String getPopupButtons()
	{
		if( addNewTarget != null )
		{
			return addNewTarget.stageButtons();
		}
		else
		{
			return AjaxPopup.getFinishButton( cmdPrefix );
		}
	}
	
	private String getPopupContentTable( String stageOutput, String contentTitle )
	{
		return AjaxPopup.getContentTable( stageOutput, contentTitle, POPUP_CONTENT_HEIGHT_PERCENT );
	}
	
	/**
	 * Padlock image placed beside labels and headings to mark fields that cannot be edited here.
	 */
	public static final String drawLock()
	{
		return "<img src='"+Layout.frServe("iconLock.png")+"' border='0' align='absmiddle'>";
	}

	/**
	 * Returns the lock notice for the named page, for example targets, or an empty string when
	 * unlocked, so callers can write it unconditionally.
	 */
	public static final String getLockText(IFRAMDescriptor descriptor, String page)
	{
		String lockText = "<div class='LockText' align='center'>"+drawLock()+"&nbsp;This icon means that FusionAnalytics "+page+" can only be edited from a FusionReactor Administration Manager instance.</div>";
		return descriptor.isLocked() ? "<br/>"+lockText : "";
	}
	
}
