/*
 * Renders the admin pages for the list of MIME type restrictions on response compression, stored
 * in configuration as a count plus numbered type.N.string and type.N.regex entries. The list page
 * shows an add form bound to the next free index, then a table of existing entries with edit and
 * delete links. The modify page reloads one entry into the same form, and the delete page emits a
 * self-submitting form that re-posts the remaining entries renumbered from zero. All three post to
 * the fconfigure handler, and each form field name is the configuration key with every dot
 * replaced by a double underscore.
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
 * Holds only static page writers; each takes the FHtml request context, reads its configuration or
 * parameters, and writes HTML straight to it.
 */
public abstract class FHtmlCompressionMimeRestrictions {

	/**
	 * Builds the list page in one pass: header and add form, then either the table of rows or a
	 * single None Defined row, then the validation script and the layout footer.
	 */
	public static void mimeExceptions( FHtml fhtml ) {

		// Only the exact value INCLUDE switches the wording to compress-on-match; the default
		// EXCLUDE, or any other value, shows the do-not-compress wording.
		boolean exceptionMeaningIsInclude = fhtml.getConfiguration().getStringValue("gzip.response.typelist.meaning", "EXCLUDE").equals("INCLUDE");

		// With no count stored the list is treated as empty, so the add form targets index 0.
		int numberOfrestrictions = fhtml.getConfiguration().getIntValue("gzip.response.typelist.count", 0);

		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("Compression &nbsp;|&nbsp; MIME Type Restrictions");
		layout.setForm("mimeTypes", Layout.frLink("fconfigure", "?ignore_mode=mimeExceptions"));
		// The add form uses index numberOfrestrictions, so with two entries (indexes 0 and 1) it
		// posts type__2__string and type__2__regex with a hidden count of 3; the new entry
		// defaults to Exact Match and text/plain.
		fhtml.write(new StringBuffer().append(layout.startLayout())
				.append(Layout.statusBar("Restriction", fhtml.generateErrorMessage()))
				.append(FormTableLayout.tableHeader(new StringBuffer()
				.append("New MIME Type Restriction : ")
				.append(exceptionMeaningIsInclude ? "Compress requests that match this rule" : "Do not compress requests that match this rule")
				.toString(),
				false))
				.append(FormTableLayout.tableStart())
				.append(restrictionForm(exceptionMeaningIsInclude, numberOfrestrictions, "false", "text/plain"))
				.append(FormTableLayout.tableRowCenteredFormSubmit("Add Restriction", new StringBuffer().append("<input type='hidden' name='gzip__response__typelist__count' value='").append(numberOfrestrictions + 1).append("'>").toString()))
				.append(FormTableLayout.tableEnd())
				.append(FormTableLayout.tableHeader("Existing MIME Type Restrictions"))
				.toString());
		// The delete script is written only when there are rows to call it; clickDelete asks for
		// confirmation, then navigates to the delete mode with the row index appended to the id
		// parameter.
		if ( numberOfrestrictions > 0 ) {
			fhtml.write(new StringBuffer()
					.append("<script language='javascript'>function clickDelete(id){var reply=confirm('Are you sure you want to delete this filter?');if(reply){document.location=\"")
					.append(Layout.frLink("fhtml", "?mode=mimeExceptionDelete&id=")).append("\"+id;").append("}")
					.append("}\n").append("</script>")
					.append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>")
					.append("<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='85%'>Request</td><td width='15%'>RegEx</td></tr>")
					.toString());
			// Row i reads keys type.i.string and type.i.regex; odd rows get the tableRow class so
			// rows alternate in style, and the edit link passes i as the id for the modify page.
			for ( int i = 0 ; i < numberOfrestrictions ; i++ ) {
				fhtml.write(new StringBuffer().append("<tr").append(i % 2 == 1 ? " class='tableRow'" : "")
						.append("><td nowrap><a href='")
						.append(Layout.frLink("fhtml", new StringBuffer().append("?mode=mimeExceptionModify&id=").append(i).toString())).append("'>")
						.append("<img src='").append(Layout.frServe("iconEdit.gif"))
						.append("/' border='0' alt='Edit Restriction' title='Edit Restriction'></a>")
						.append("<a href='javascript:clickDelete(\"").append(i).append("\")'>").append("<img src='")
						.append(Layout.frServe("iconDelete.gif"))
						.append(" ' border='0' alt='Delete Restriction' title='Delete Restriction'></a><br><td>")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.typelist.type.").append(i).append(".string").toString(), "")))
						.append("</td>").append("<td>").toString());
				// Shows Yes only when the stored flag is exactly the string true; a missing key
				// falls back to false and shows No.
				if ( fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.typelist.type.").append(i).append(".regex").toString(), "false").equals("true") ) {
					fhtml.write( "Yes" );
				} else {
					fhtml.write( "No" );
				}
				fhtml.write("</td></tr>");
			}
			fhtml.write("</table><br>");
		} else {
			fhtml.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr class='tableHeader'><td>None Defined</td></tr></table><br>");
		}
		// Validation targets the add form's string field at index numberOfrestrictions, the same
		// name restrictionForm generated above.
		fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[]{new ValidationEntry(new StringBuffer().append("gzip__response__typelist__type__").append(numberOfrestrictions).append("__string").toString(), "Find What", "stringwithspaces")}));
		fhtml.write(layout.endLayout());
	}

	/**
	 * Fills the shared form with one entry's stored values under its own index, so submitting
	 * overwrites that slot; unlike the add form, no count field is posted.
	 */
	public static void mimeExceptionModify( FHtml fhtml ) {
		// A missing or non-numeric id makes Integer.valueOf throw NumberFormatException before
		// anything is written.
		int id = Integer.valueOf((String)fhtml.getParameters().get("id")).intValue();

		boolean exceptionMeaningIsInclude = fhtml.getConfiguration().getStringValue("gzip.response.typelist.meaning", "EXCLUDE").equals("INCLUDE");

		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("Compression &nbsp;|&nbsp; Modify MIME Type Restriction");
		layout.setForm("urls", Layout.frLink("fconfigure", "?ignore_mode=mimeExceptions"));
		layout.setBackUrl(Layout.frHtml("mimeExceptions"));
		fhtml.write(new StringBuffer().append(layout.startLayout())
				.append(FormTableLayout.tableHeader("Modify MIME Type Restriction", false))
				.append(FormTableLayout.tableStart())
				.append(restrictionForm(exceptionMeaningIsInclude,
						id,
						fhtml.getConfiguration()
						.getStringValue(new StringBuffer().append("gzip.response.typelist.type.").append(id).append(".regex").toString(), "false"),
						fhtml.getConfiguration().getStringValue(new StringBuffer().append("gzip.response.typelist.type.").append(id).append(".string").toString(), "")
						))
				.append(FormTableLayout.tableRowCenteredFormSubmit("Modify Restriction"))
				.append(FormTableLayout.tableEnd())
				.append("<br>")
				.toString());
		fhtml.write(layout.endLayout());
	}
	
	/**
	 * Writes a bare page whose onLoad handler submits hidden fields to fconfigure at once, so a
	 * delete is carried out as a rewrite of the whole list.
	 */
	public static void mimeExceptionDelete( FHtml fhtml ) {
		int id = (new Integer((String)fhtml.getParameters().get("id"))).intValue();
		int newid = 0;
		// Auto-submitting form that re-posts every restriction except the deleted one, renumbered
		fhtml.write(new StringBuffer().append("<html><head><title>FusionReactor</title><link rel=StyleSheet href='")
				.append(Layout.frLink("fcss")).append("?version=2' type='text/css'>").append("</head>")
				.append("<body onLoad='auto()'>")
				.append("<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>")
				.append("<form name='auto' method='post' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='")
				.append(Layout.frLink("fconfigure", "?ignore_mode=mimeExceptions")).append("'>").toString());

		// Entries before id keep their index and entries after it move down one through newid; for
		// a count of 3 and id 1, old 0 posts as 0 and old 2 posts as 1.
		for ( int i = 0 ; i < fhtml.getConfiguration().getIntValue("gzip.response.typelist.count", 0); i++ ) {
			if ( i != id ) {
				fhtml.write(new StringBuffer().append("<input type='hidden' name='gzip__response__typelist__type__")
						.append(newid).append("__string' value='")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration()
						.getStringValue(new StringBuffer().append("gzip.response.typelist.type.").append(i).append(".string").toString(), ""))).append("'>")
						.append("<input type='hidden' name='gzip__response__typelist__type__").append(newid)
						.append("__regex' value='")
						.append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration()
						.getStringValue(new StringBuffer().append("gzip.response.typelist.type.").append(i).append(".regex").toString(), "false"))).append("'>")
						.toString());
				newid++;
			}
		}
		// The empty fields at index newid (2 in that example) cover the slot that held the last
		// entry before the shift, and the posted count drops by one, to 2.
		fhtml.write(new StringBuffer().append("<input type='hidden' name='gzip__response__typelist__type__")
				.append(newid).append("__string'>")
				.append("<input type='hidden' name='gzip__response__typelist__type__").append(newid).append("__regex'>")
				.append("<input type='hidden' name='gzip__response__typelist__count' value='")
				.append(fhtml.getConfiguration()
						.getIntValue("gzip.response.typelist.count", 0) - 1).append("'>")
				.toString());
		fhtml.write("</form></html>");
	}

	/**
	 * Returns one request row: a match-type select preselected from regexValue and a 75-wide text
	 * input holding stringValue, both named for exceptionIndex, followed by a description row with
	 * a help link taken from HelpTool.
	 */
	private static String restrictionForm(boolean exceptionMeaningIsInclude, int exceptionIndex, String regexValue, String stringValue)
	{
		String returnString = "";

		returnString = new StringBuffer().append(returnString).append(
				FormTableLayout.tableLongRowStart(new StringBuffer()
				.append("gzip__response__typelist__type__").append(exceptionIndex).append("__string").toString(), "Request:"))
				.append(FormTableLayout.undecoratedSelect(new StringBuffer().append("gzip__response__typelist__type__").append(exceptionIndex).append("__regex").toString(), new SelectOption[]{new SelectOption("false", "Exact Match"), new SelectOption("true", "Regular Expression")}, regexValue))
				.append("<br>").append(FormTableLayout.undecoratedInput(new StringBuffer().append("gzip__response__typelist__type__").append(exceptionIndex).append("__string").toString(), stringValue, true, 75))
				.append(FormTableLayout.tableLongRowEnd())
				.append(FormTableLayout.tableRowDescription(new StringBuffer()
						.append("These restrictions control which MIME Types FusionReactor will compress. You can change the behavior of the rules (Ignore or Protect) on the <a href=\"")
						.append(Layout.frHtml("compressionSettings"))
						.append("\" target=\"content\">Compression Settings</a> page. To filter or exclude requests of a certain type, simply add a pattern that matches the request name. Please Note: You can use Regular Expressions as your filter rule. ")
				.append("<br><a href='").append(HelpTool.getHelp().getURL("general.regular.expressions").toString()).append("' target='_blank'>").append(HelpTool.getHelp().getDisplayText("general.regular.expressions")).append("</a>").append(" For more technical information on Regular Expressions please refer to the ").append("<a href='http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html' target='_blank'>online Java documentation</a>.").toString(), true)).toString();
		return returnString;
	}
}
