/*
 * Renders the admin pages for the list of URL exclusions from response compression, stored in
 * configuration as a count plus numbered url.N entries with string, regex, prepend_hostname and
 * append_parameters keys. The list page shows an add form bound to the next free index, then a
 * table of existing exclusions with edit and delete links. The modify page reloads one exclusion
 * into the same form, and the delete page emits a self-submitting form that re-posts the remaining
 * exclusions renumbered from zero. All forms post to fconfigure with field names that are the
 * configuration keys with dots replaced by double underscores, and restrictionForm builds the
 * shared fields.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

/**
 * Holds only static page writers that take the FHtml request context and write HTML to it
 * directly.
 */
public abstract class FHtmlCompressionRestrictions {

	/**
	 * Builds the list page in one pass: header and add form, then either the exclusion table or a
	 * single None Defined row, then the validation script and the layout footer.
	 */
	public static void urlExceptions( FHtml fhtml ) {

		// A missing count is read as zero, so the add form then targets index 0.
		int numberOfrestrictions = fhtml.getConfiguration().getIntValue("gzip.response.urllist.count", 0);

		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("Compression &nbsp;|&nbsp; Exclude URLs");
		layout.setForm("urls", Layout.frLink("fconfigure", "?ignore_mode=urlExceptions"));
		// The add form uses index numberOfrestrictions, so with three exclusions it posts
		// url__3__string, url__3__regex, url__3__prepend_hostname and url__3__append_parameters
		// with a hidden count of 4; a new exclusion defaults to exact match on
		// /myfolder/myfile.cfm with host and parameter checking both set to Check.
		fhtml.write(new StringBuffer().append(layout.startLayout())
				.append(Layout.statusBar("Exclusion", fhtml.generateErrorMessage()))
				.append(FormTableLayout.tableHeader("New URL Exclusion", false))
				.append(FormTableLayout.tableStart())
				.append(restrictionForm(numberOfrestrictions, "false", "/myfolder/myfile.cfm", "true", "true"))
				.append(FormTableLayout.tableRowCenteredFormSubmit("Add URL Exclusion", new StringBuffer().append("<input type='hidden' name='gzip__response__urllist__count' value='").append(numberOfrestrictions + 1).append("'>").toString()))
				.append(FormTableLayout.tableEnd())
				.append("<br>")
				.append("<div class='formSection'>Existing URL Exclusions</div>")
				.toString());
		// The delete script is written only when there are rows; clickDelete confirms, then
		// navigates to urlExceptionDelete with the row index as id.
		if ( numberOfrestrictions > 0 ) {
			fhtml.write(new StringBuffer()
					.append("<script language='javascript'>function clickDelete(id){var reply=confirm('Are you sure you want to delete this exclusion?');if(reply){document.location=\"")
					.append(Layout.frLink("fhtml", "?mode=urlExceptionDelete&id=")).append("\"+id;").append("}")
					.append("}\n").append("</script>")
					.append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>")
					.append("<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='55%'>Request</td><td width='15%'>Host</td><td width='15%'>Params</td><td width='15%'>RegEx</td></tr>")
					.toString());
			// Row i reads the four url.i keys; odd rows get the tableRow class, and the edit link
			// passes i as the id for the modify page.
			for ( int i = 0 ; i < numberOfrestrictions ; i++ ) {
				fhtml.write(new StringBuffer().append("<tr").append(i % 2 == 1 ? " class='tableRow'" : "")
						.append("><td nowrap><a href='")
						.append(Layout.frLink("fhtml", new StringBuffer().append("?mode=urlExceptionModify&id=").append(i).toString())).append("'>")
						.append("<img src='").append(Layout.frServe("iconEdit.gif"))
						.append("/' border='0' alt='Edit Exclusion' title='Edit Exclusion'></a>")
						.append("<a href='javascript:clickDelete(\"").append(i).append("\")'>").append("<img src='")
						.append(Layout.frServe("iconDelete.gif"))
						.append(" ' border='0' alt='Delete Exclusion' title='Delete Exclusion'></a><br><td>")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".string").toString(), "")))
						.append("</td>").append("<td>").toString());
				// Each of the three flag columns shows Yes only when its stored value is exactly
				// the string true; a missing key defaults to false and shows No.
				if ( fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".prepend_hostname").toString(), "false").equals("true") ) {
					fhtml.write("Yes");
				} else {
					fhtml.write("No");
				}
				fhtml.write("</td><td>");
				if ( fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".append_parameters").toString(), "false").equals("true") ) {
					fhtml.write("Yes");
				} else {
					fhtml.write("No");
				}
				fhtml.write("</td><td>");
				if ( fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".regex").toString(), "false").equals("true") ) {
					fhtml.write("Yes");
				} else {
					fhtml.write("No");
				}

				fhtml.write("</td></tr>");
			}
			fhtml.write("</table><br>");
		} else {
			fhtml.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr class='tableHeader'><td>None Defined</td></tr></table><br>");
		}
		// Validation targets the add form's string field at index numberOfrestrictions, matching
		// the name built by restrictionForm.
		fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[]{new ValidationEntry(new StringBuffer().append("gzip__response__urllist__url__").append(numberOfrestrictions).append("__string").toString(), "Find What", "stringwithspaces")}));
		fhtml.write(layout.endLayout());
	}

	/**
	 * Fills the shared form with the stored values of one exclusion under its own index, so
	 * submitting overwrites that slot; no count field is posted here.
	 */
	public static void urlExceptionModify( FHtml fhtml ) {
		// A missing or non-numeric id makes Integer.valueOf throw NumberFormatException before any
		// output.
		int id = Integer.valueOf((String)fhtml.getParameters().get("id")).intValue();

		fhtml.getConfiguration().getStringValue("crashprotection.pagelist.meaning", "EXCLUDE").equals("INCLUDE");

		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("Compression &nbsp;|&nbsp; Modify URL Exclusion");
		layout.setForm("urls", Layout.frLink("fconfigure", "?ignore_mode=urlExceptions"));
		layout.setBackUrl(Layout.frHtml("urlExceptions"));
		// Missing keys fall back to false for the three flags and to an empty string for the path,
		// so an id beyond the stored count shows an empty exact-match form.
		fhtml.write(new StringBuffer().append(layout.startLayout())
				.append(FormTableLayout.tableHeader("Modify URL Exclusion", false))
				.append(FormTableLayout.tableStart())
				.append(restrictionForm(id,
						fhtml.getConfiguration()
						.getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(id).append(".regex").toString(), "false"),
						fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(id).append(".string").toString(), ""),
						fhtml.getConfiguration()
						.getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(id).append(".prepend_hostname").toString(), "false"),
						fhtml.getConfiguration()
						.getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(id).append(".append_parameters").toString(), "false")
						))
				.append(FormTableLayout.tableRowCenteredFormSubmit("Modify URL Exclusion"))
				.append(FormTableLayout.tableEnd())
				.append("<br>")
				.toString());
		fhtml.write(layout.endLayout());
	}
	
	/**
	 * Writes a bare page whose onLoad handler submits hidden fields straight to fconfigure, so a
	 * delete is a rewrite of the whole list with no page shown in between.
	 */
	public static void urlExceptionDelete( FHtml fhtml ) {
		int id = (new Integer((String)fhtml.getParameters().get("id"))).intValue();
		// newid counts only the exclusions kept, giving them consecutive indexes from zero.
		int newid = 0;
		// Auto-submitting form that re-posts every exclusion except the deleted one, renumbered
		fhtml.write(new StringBuffer().append("<html><head><title>FusionReactor</title><link rel=StyleSheet href='")
				.append(Layout.frLink("fcss")).append("?version=2' type='text/css'>").append("</head>")
				.append("<body onLoad='auto()'>")
				.append("<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>")
				.append("<form name='auto' method='post' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='")
				.append(Layout.frLink("fconfigure", "?ignore_mode=urlExceptions")).append("'>").toString());

		// Each kept exclusion re-posts all four fields under newid; for a count of 4 and id 0, old
		// 1, 2 and 3 post as 0, 1 and 2.
		for ( int i = 0 ; i < fhtml.getConfiguration().getIntValue("gzip.response.urllist.count", 0); i++ ) {
			if ( i != id ) {
				fhtml.write(new StringBuffer().append("<input type='hidden' name='gzip__response__urllist__url__")
						.append(newid).append("__string' value='")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".string").toString(), ""))).append("'>")
						.append("<input type='hidden' name='gzip__response__urllist__url__").append(newid)
						.append("__regex' value='")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".regex").toString(), "false"))).append("'>")
						.append("<input type='hidden' name='gzip__response__urllist__url__").append(newid)
						.append("__prepend_hostname' value='")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".prepend_hostname").toString(), "false"))).append("'>")
						.append("<input type='hidden' name='gzip__response__urllist__url__").append(newid)
						.append("__append_parameters' value='")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.urllist.url.").append(i).append(".append_parameters").toString(), "false"))).append("'>")
						.toString());
				newid++;
			}
		}
		// Empty fields for all four keys at index newid (3 in that example) cover the slot that
		// held the last exclusion before the shift, and the posted count is one less than the
		// stored one, 3.
		fhtml.write(new StringBuffer().append("<input type='hidden' name='gzip__response__urllist__url__").append(newid)
				.append("__string'>").append("<input type='hidden' name='gzip__response__urllist__url__").append(newid)
				.append("__regex'>").append("<input type='hidden' name='gzip__response__urllist__url__").append(newid)
				.append("__prepend_hostname'>").append("<input type='hidden' name='gzip__response__urllist__url__")
				.append(newid).append("__append_parameters'>")
				.append("<input type='hidden' name='gzip__response__urllist__count' value='")
				.append(fhtml.getConfiguration()
						.getIntValue("gzip.response.urllist.count", 0) - 1).append("'>")
				.toString());
		fhtml.write("</form></html>");
	}

	/**
	 * Returns the field rows for one exclusion at exceptionIndex: a match-type select preselected
	 * from regexValue, a 75-wide path input holding stringValue with sample paths, Ignore/Check
	 * selects for host and parameter checking preselected from propendHostnameValue and
	 * appendParamsValue, and a description row with a help link from HelpTool.
	 */
	private static String restrictionForm(int exceptionIndex, String regexValue, String stringValue, String propendHostnameValue, String appendParamsValue)
	{
		String returnString = "";

		returnString = new StringBuffer().append(returnString).append(FormTableLayout.tableLongRowStart(new StringBuffer().append("gzip__response__urllist__url__").append(exceptionIndex).append("__string").toString(), "Request:")).append(FormTableLayout.undecoratedSelect(new StringBuffer().append("gzip__response__urllist__url__").append(exceptionIndex).append("__regex").toString(), new SelectOption[]{new SelectOption("false", "Exact Match"), new SelectOption("true", "Regular Expression")}, regexValue)).append("<br>").append(FormTableLayout.undecoratedInput(new StringBuffer().append("gzip__response__urllist__url__").append(exceptionIndex).append("__string").toString(), stringValue, true, 75)).append("<br>eg. '/myfile.cfm' &nbsp; '/folder/myfile.cfm' &nbsp; 'server.com/myfile.cfm' &nbsp; '/myfile?param=value'<br><br>").append(FormTableLayout.tableLongRowEnd()).append(FormTableLayout.tableSelectRow(new StringBuffer().append("gzip__response__urllist__url__").append(exceptionIndex).append("__prepend_hostname").toString(), "Hostname:", "If you enable Host Checking then the above path should include the host that a page is running on. eg. mymachine/main.cfm", new SelectOption[]{new SelectOption("false", "Ignore"), new SelectOption("true", "Check")}, propendHostnameValue)).append(FormTableLayout.tableSelectRow(new StringBuffer().append("gzip__response__urllist__url__").append(exceptionIndex).append("__append_parameters").toString(), "Parameters:", "If Parameter Checking is enabled then you should include the parameters of your page in the path above. eg. /main.cfm?mode=batch", new SelectOption[]{new SelectOption("false", "Ignore"), new SelectOption("true", "Check")}, appendParamsValue)).append(FormTableLayout.tableRowDescription(new StringBuffer().append("Please Note: You can use Regular Expressions as your exclusion rule. ").append("<br><a href='").append(HelpTool.getHelp().getURL("general.regular.expressions").toString()).append("' target='_blank'>").append(HelpTool.getHelp().getDisplayText("general.regular.expressions")).append("</a>").append(" For more technical information on Regular Expressions please refer to the ").append("<a href='http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html' target='_blank'>online Java documentation</a>").toString())).toString();

		return returnString;
	}
}
