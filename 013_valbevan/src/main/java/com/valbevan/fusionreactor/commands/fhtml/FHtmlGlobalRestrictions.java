/*
 * Renders the admin pages for the watch-list restriction rules stored in configuration under
 * reactor.watchlist.* keys. globalExceptions shows a blank add form plus a table of existing rules
 * with edit and delete links; globalExceptionModify shows the same form prefilled for one rule;
 * globalExceptionDelete emits a self-submitting form that reposts the remaining rules renumbered
 * from zero. All three pages post to fconfigure with ignore_mode=globalExceptions, and
 * restrictionForm builds the shared fields, whose names mirror the keys with double underscores in
 * place of dots, such as reactor__watchlist__3__string for reactor.watchlist.3.string.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

public abstract class FHtmlGlobalRestrictions {

	public static void globalExceptions(FHtml fhtml) {
		// Any value other than exactly "INCLUDE", including the default, counts as exclude; the
		// flag only changes header and description wording.
		boolean exceptionMeaningIsInclude = fhtml.getConfiguration().getStringValue("reactor.watchlist.meaning", "EXCLUDE").equals("INCLUDE");
		// Rules are numbered 0 to count-1, so count is also the index for the new rule: with 3
		// rules the add form uses reactor__watchlist__3__* fields and posts a hidden count of 4.
		int numberOfrestrictions = fhtml.getConfiguration().getIntValue("reactor.watchlist.count", 0);
		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Restrictions");
		layout.setForm("exclusions", Layout.frLink("fconfigure", "?ignore_mode=globalExceptions"));
		// The add form starts as an exact match on a sample path with hostname and parameter
		// checks set to Ignore.
		fhtml.write(	layout.startLayout()
			+			Layout.statusBar("Restriction", fhtml.generateErrorMessage())
			+			FormTableLayout.tableHeader("New FusionReactor Restrictions : " + (exceptionMeaningIsInclude ? "Monitor requests that match this rule" : "Ignore requests that match this rule"), false) 
			+			FormTableLayout.tableStart()
			+ restrictionForm(exceptionMeaningIsInclude,numberOfrestrictions,"false","/myfolder/myfile.cfm","false","false")
			+			FormTableLayout.tableRowCenteredFormSubmit("Add Restriction","<input type='hidden' name='reactor__watchlist__count' value='" + (numberOfrestrictions+1) + "'>")
			+			FormTableLayout.tableEnd()
			+			FormTableLayout.tableHeader("Existing FusionReactor Restrictions : " + (exceptionMeaningIsInclude ? "(Monitor requests that match these rules)" : "Ignore requests that match these rules"))
						);
		// With a count of zero or less, no loop runs and a single "None Defined" row is shown
		// instead.
		if(numberOfrestrictions > 0) {
			// clickDelete asks for confirmation and then navigates to delete mode with the row
			// index appended as id.
			fhtml.write(	"<script language='javascript'>"
				+			"function clickDelete(id){"
				+			"var reply=confirm('Are you sure you want to delete this rule?');"
				+			"if(reply){"
				+			"document.location=\"" + Layout.frLink("fhtml", "?mode=globalExceptionDelete&id=") + "\"+id;"
				+			"}"
				+			"}\n"
				+			"</script>"
				+			"<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>"
				+			"<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='55%'>Request</td><td width='15%'>Host</td><td width='15%'>Params</td><td width='15%'>RegEx</td></tr>");
			for(int i = 0; i < numberOfrestrictions;i++) {
				// Odd rows get the tableRow class for striping, and the edit and delete links both
				// carry the row index i.
				fhtml.write(	"<tr" + (((i % 2) == 1) ? " class='tableRow'" : "") + "><td nowrap><a href='" + Layout.frLink("fhtml", "?mode=globalExceptionModify&id=" + i) + "'>"					
					+			"<img src='" + Layout.frServe("iconEdit.gif") + "/' border='0' alt='Edit Restriction' title='Edit Restriction'></a>"
					+			"<a href='javascript:clickDelete(\"" + i + "\")'>"
					+			"<img src='" + Layout.frServe("iconDelete.gif") + " ' border='0' alt='Delete Restriction' title='Delete Restriction'></a><br><td>"
					+ HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".string", ""))
					+			"</td>"
					+			"<td>");
				// Each flag column shows Yes only when the stored value is exactly "true"; a
				// missing key or any other text shows No.
				if(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".prepend_hostname", "false").equals("true")) {
					fhtml.write("Yes");
				} else {
					fhtml.write("No");
				}
				fhtml.write(		"</td><td>");
				if(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".append_parameters", "false").equals("true")) {
					fhtml.write("Yes");
				} else {
					fhtml.write("No");
				}
				fhtml.write(		"</td><td>");
				
				if(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".regex", "false").equals("true")) {
					fhtml.write("Yes");
				} else {
					fhtml.write("No");
				}
				fhtml.write(	"</td></tr>");
			}
			fhtml.write(	"</table><br>");
			
		} else {
			fhtml.write(	"<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>"
				+			"<tr class='tableHeader'><td>None Defined</td></tr></table><br>");	
		}
		// Only the new rule's string field at index count is validated on this page; existing rows
		// are not form fields here.
		fhtml.write(	Layout.writeJavaScriptValidationBlock(new ValidationEntry[] { new ValidationEntry(
			"reactor__watchlist__" + numberOfrestrictions + "__string", "Find What", "stringwithspaces")}));

		fhtml.write(	layout.endLayout());
	}
	
	public static void globalExceptionModify(FHtml fhtml) {
		// A missing or non-numeric id makes the parse throw NumberFormatException; an id with no
		// stored rule falls back to the default values below.
		int id = Integer.valueOf((String)fhtml.getParameters().get("id")).intValue();
		boolean exceptionMeaningIsInclude = fhtml.getConfiguration().getStringValue("reactor.watchlist.meaning", "EXCLUDE").equals("INCLUDE");
		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Modify FusionReactor Restriction");
		layout.setForm("urls", Layout.frLink("fconfigure", "?ignore_mode=globalExceptions"));
		layout.setBackUrl(Layout.frHtml("globalExceptions"));
		// The form posts fields only at index id and carries no count field, so the number of
		// rules is not changed by this page.
		fhtml.write(	layout.startLayout()
			+			FormTableLayout.tableHeader("Modify FusionReactor Restriction", false)
			+			FormTableLayout.tableStart()
			+ restrictionForm(exceptionMeaningIsInclude,id,fhtml.getConfiguration().getStringValue("reactor.watchlist." + id + ".regex", "false"),fhtml.getConfiguration().getStringValue("reactor.watchlist." + id + ".string", "")
			, fhtml.getConfiguration().getStringValue("reactor.watchlist." + id + ".prepend_hostname", "false"), fhtml.getConfiguration().getStringValue("reactor.watchlist." + id + ".append_parameters", "false"))			
			+			FormTableLayout.tableRowCenteredFormSubmit("Modify Restriction")
			+			FormTableLayout.tableEnd()
			+			"<br>");
		fhtml.write(	layout.endLayout());	
	}
	
	// Re-posts every remaining rule, renumbered, through a self-submitting form
	public static void globalExceptionDelete(FHtml fhtml) {
		// The deleted rule's index is parsed the same way as in globalExceptionModify, with the
		// same failure on a missing or non-numeric id.
		int id = new Integer((String)fhtml.getParameters().get("id")).intValue();
		// newid is the next compacted index to write, advancing only for kept rules.
		int newid = 0;
		// The body's onLoad calls auto(), which submits the form at once, so the page posts its
		// hidden fields without any user input.
		fhtml.write(	"<html>"
			+			"<head>"
			+			"<title>FusionReactor</title>"
			+			"<link rel=StyleSheet href='" + Layout.frLink("fcss") + "?version=2' type='text/css'>"
			+			"</head>"
			+			"<body onLoad='auto()'>"
			+			"<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>"
			+			"<form name='auto' method='post' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='" + Layout.frLink("fconfigure", "?ignore_mode=globalExceptions") + "'>");
		// Every rule except the one at id is reposted in order: with count 4 and id 1, rules 0, 2
		// and 3 are posted as 0, 1 and 2.
		for(int i = 0; i < fhtml.getConfiguration().getIntValue("reactor.watchlist.count", 0);i++) {
			if(i != id) {
				// Each stored value is escaped before going into a single-quoted value attribute
				// so quotes or angle brackets in a pattern keep the markup intact.
				fhtml.write(	"<input type='hidden' name='reactor__watchlist__" + newid + "__string' value='" + escapeAttribute(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".string", "")) + "'>"
					+			"<input type='hidden' name='reactor__watchlist__" + newid + "__regex' value='" + escapeAttribute(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".regex", "false")) + "'>"
					+			"<input type='hidden' name='reactor__watchlist__" + newid + "__prepend_hostname' value='" + escapeAttribute(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".prepend_hostname", "false")) + "'>"
					+			"<input type='hidden' name='reactor__watchlist__" + newid + "__append_parameters' value='" + escapeAttribute(fhtml.getConfiguration().getStringValue("reactor.watchlist." + i + ".append_parameters", "false")) + "'>");
				newid++;
			}
		}
		// After the loop, empty fields are emitted at index newid (3 in the example above, the
		// last former index), followed by a count of the old count minus one.
		fhtml.write(	"<input type='hidden' name='reactor__watchlist__" + newid + "__string'>"
			+			"<input type='hidden' name='reactor__watchlist__" + newid + "__regex'>"
			+			"<input type='hidden' name='reactor__watchlist__" + newid + "__prepend_hostname'>"	
			+			"<input type='hidden' name='reactor__watchlist__" + newid + "__append_parameters'>"
			+			"<input type='hidden' name='reactor__watchlist__count' value='" + (fhtml.getConfiguration().getIntValue("reactor.watchlist.count", 0) - 1) + "'>");
		fhtml.write(	"</form>"
			+			"</html>");
	}	
	
	/**
	 * Returns an empty string for null; otherwise replaces the five characters that can break an
	 * HTML attribute, so a'b<c becomes a&#39;b&lt;c.
	 */
	private static String escapeAttribute(String value) {
		if(value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds the table rows for one rule at exceptionIndex: a match-type select and request text
	 * input, then hostname and parameter selects, then a help paragraph. Each select option value
	 * is "false" or "true", and the passed-in string picks the preselected option, which is why
	 * callers pass stored config text straight through.
	 */
	private static String restrictionForm(boolean exceptionMeaningIsInclude,int exceptionIndex,String regexValue,String stringValue,String propendHostnameValue,String appendParamsValue) {
		String returnString = "";
		returnString += 	FormTableLayout.tableLongRowStart("reactor__watchlist__" + exceptionIndex + "__string", "Request:")
			+	 		FormTableLayout.undecoratedSelect("reactor__watchlist__" + exceptionIndex + "__regex", new SelectOption[] { new SelectOption("false", "Exact Match"),
				new SelectOption("true", "Regular Expression") }, regexValue)
			+			"<br>" + FormTableLayout.undecoratedInput("reactor__watchlist__" + exceptionIndex + "__string",stringValue, true, 75)
			+			"<br>eg. '/myfile.cfm' &nbsp; '/folder/myfile.cfm' &nbsp; 'server.com/myfile.cfm' &nbsp; '/myfile?param=value'<br>"
							+			"<br>"
							+			FormTableLayout.tableLongRowEnd()
							+			FormTableLayout.tableSelectRow("reactor__watchlist__" + exceptionIndex + "__prepend_hostname", "Hostname:", "If you enable Host Checking then the above path should include the host that a page is running on. eg. mymachine/main.cfm", new SelectOption[] { new SelectOption(
				"false", "Ignore"), new SelectOption("true", "Check") }, propendHostnameValue)
							+			FormTableLayout.tableSelectRow("reactor__watchlist__" + exceptionIndex + "__append_parameters", "Parameters:", "If Parameter Checking is enabled then you should include the parameters of your page in the path above. eg. /main.cfm?mode=batch", new SelectOption[] {
				new SelectOption("false", "Ignore"), new SelectOption("true", "Check") }, appendParamsValue)
							+			FormTableLayout.tableRowDescription(
			"These restrictions control which requests FusionReactor will monitor. You can change the behavior of the rules (Ignore or Protect) on the <a href=\"" + Layout
			.frHtml("advancedSettings") + "\" target=\"content\">FusionReactor Settings</a> page. To monitor or exclude requests of a certain type, simply add a pattern that matches the request name. Please Note: You can use Regular Expressions as your filter rule. "
							+													"<br><a href='" + HelpTool.getHelp().getURL("general.regular.expressions").toString() + "' target='_blank'>" + HelpTool.getHelp().getDisplayText(
			"general.regular.expressions") + "</a>" + " For more technical information on Regular Expressions please refer to the " + "<a href='http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html' target='_blank'>online Java documentation</a>.");
		
		// The result is a fragment only; callers wrap it between tableStart and tableEnd and add
		// their own submit row.
		return returnString;
	}
}
