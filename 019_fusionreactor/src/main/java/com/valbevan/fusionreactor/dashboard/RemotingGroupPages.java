/*
 * Renders the admin pages that list, add, edit and delete remoting groups. Each group is stored in
 * configuration as indexed keys "remoting.group.N.name", ".servers" and ".id", with
 * "remoting.group.count" as the total. Each public entry point checks the enterprise license first
 * and writes an error page if it is missing. The forms post to the fconfigure command, using field
 * names that mirror the config keys with double underscores in place of dots. The two private
 * builders produce the name field and the server checkbox grid shared by the add and modify pages.
 */
package com.valbevan.fusionreactor.dashboard;

import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.filter.FilterUtil;
import com.valbevan.fusionreactor.html.FieldValidation;
import com.valbevan.fusionreactor.html.FormBuilder;
import com.valbevan.fusionreactor.html.HtmlPage;
import com.valbevan.fusionreactor.html.HtmlUtil;

public abstract class RemotingGroupPages
{
	public static void showGroups( AdminPageDispatcher disp )
	{
		if( Configuration.isEnterpriseLicensed() )
		{
			// A missing key yields 0, which skips the id scan below and leaves the first group's
			// id at 0.
			int count = disp.getConfig().getInt("remoting.group.count", 0);
			int newId = 0;

			if (count > 0)
			{
				int tmpId;
				//set new id from current group highest
				for(int i = 0; i < count; i++)
				{
					// The new id is the highest stored id plus one, so ids 3, 7 and 5 give 8; it
					// is separate from the slot index the group occupies.
					tmpId = disp.getConfig().getIntValue("remoting.group." + i + ".id");
					if (tmpId > newId)
					{
						newId = tmpId;
					}
				}
				//new is highest +1
				newId++;
			}

			HtmlPage groupsPage = new HtmlPage();
			groupsPage.setHeader("FusionReactor &nbsp;|&nbsp; Manage Groups");
			groupsPage.setForm("groups", HtmlUtil.buildCommandUrl("fconfigure", "?ignore_mode=groups"));

			// The new group goes into slot `count`, the next free index, and the hidden fields
			// carry its id and count+1; with two groups it is posted as slot 2 and the count
			// becomes 3.
			disp.write(groupsPage.render() + HtmlUtil.buildStatusMessage("Group", disp.getErrorMessage()) +
				FormBuilder.sectionHeader("New Group", false) +
				FormBuilder.openFormTable() + buildGroupForm(disp, count, newId) +
				FormBuilder.submitRowWithHidden("Add Group", "<input type='hidden' name='remoting__group__" + count + "__id' value='" + newId + "'>" +
					"<input type='hidden' name='remoting__group__count' value='" + (count + 1) + "'>") +
				FormBuilder.closeFormTable() +
				FormBuilder.subHeader("Existing Groups"));

			if( count > 0 )
			{
				disp.write("<script language='javascript'>" +
					"function clickDelete(id){var reply=confirm('Are you sure you want to remove this group?');" +
					"if(reply){document.location=\"" + HtmlUtil.buildCommandUrl("fhtml", "?mode=groupDelete&id=") + "\"+id;" +
					"}" +
					"}\n" +
					"</script>" +
					"<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" +
					"<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='100%'>Name</td></tr>");

				// Rows and their edit/delete links use the slot index i, not the stored group id,
				// because the modify and delete handlers read "id" as a slot index.
				for( int i = 0; i < disp.getConfig().getInt("remoting.group.count", 0); i++ )
				{
					// Odd rows get the tableRow class for striping, and names are HTML-encoded
					// before output.
					disp.write("<tr" + (i % 2 == 1 ? " class='tableRow'" : "") + ">" +
						"<td nowrap><a href='" + HtmlUtil.buildCommandUrl("fhtml", "?mode=groupModify&id=" + i) + "'>" +
						"<img src='" + HtmlUtil.buildServeUrl("iconEdit.gif") + "' border='0' alt='Edit Group' title='Edit Group'></a>" +
						"<a href='javascript:clickDelete(\"" + i + "\")'>" +
						"<img src='" + HtmlUtil.buildServeUrl("iconDelete.gif") + "' border='0' alt='Delete Group' title='Delete Group'></a><br>" +
						"<td>" + FilterUtil.encodeHtml(disp.getConfig().getString("remoting.group." + i + ".name", "")) + "</td>" +
						"</tr>");
				}

				disp.write("</table><br>");
			}
			else
			{
				disp.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" +
					"<tr class='tableHeader'>" +
					"<td>None Defined</td>" +
					"</tr>" +
					"</table><br>");
			}

			// Only the new slot's name field is validated, matching the field built for slot
			// `count`.
			disp.write(HtmlUtil.buildFieldArrayScript(new FieldValidation[] { new FieldValidation("remoting__group__" + count + "__name", "Name", "stringwithspaces" ) } ));

			disp.write(groupsPage.renderFooter());
		}
		else
		{
			HtmlPage data = new HtmlPage();
			data.setHeader("Error");

			disp.write(data.render() + "This version of FusionReactor is not licensed for enterprise use" + data.renderFooter());
		}
	}

	public static void showModifyGroup( AdminPageDispatcher disp )
	{
		if( Configuration.isEnterpriseLicensed() )
		{
			// The "id" parameter is a slot index; a missing or non-numeric value throws
			// NumberFormatException before any output is written.
			int count = Integer.valueOf((String) disp.getParameters().get("id")).intValue();

			HtmlPage groupsPage = new HtmlPage();
			groupsPage.setHeader("FusionReactor &nbsp;|&nbsp; Manage Groups");
			groupsPage.setForm("groups", HtmlUtil.buildCommandUrl("fconfigure", "?ignore_mode=groups"));
			groupsPage.setBackUrl(HtmlUtil.buildHtmlUrl("groups"));

			// The slot index is passed as `count` so the generated field names overwrite the same
			// slot, prefilled with its stored id and name.
			disp.write(groupsPage.render() + HtmlUtil.buildStatusMessage("Group", disp.getErrorMessage()) +
				FormBuilder.sectionHeader("Modify Group", false) +
				FormBuilder.openFormTable() +
				buildGroupFormWithName(
				disp,
				count,
				disp.getConfig().getInt("remoting.group." + count + ".id", 0),
				disp.getConfig().getString("remoting.group." + count + ".name", "")) +
				FormBuilder.submitRow("Modify Group") +
				FormBuilder.closeFormTable());

			disp.write(HtmlUtil.buildFieldArrayScript(new FieldValidation[] { new FieldValidation("remoting__group__" + count + "__name", "Name", "stringwithspaces" ) } ));

			disp.write(groupsPage.renderFooter());
		}
		else
		{
			HtmlPage data = new HtmlPage();
			data.setHeader("Error");

			disp.write(data.render() + "This version of FusionReactor is not licensed for enterprise use" + data.renderFooter());
		}
	}

	public static void submitGroupRemoval( AdminPageDispatcher disp )
	{
		if( Configuration.isEnterpriseLicensed() )
		{
			// Slot index of the group to remove, taken from the delete link built on the list
			// page.
			int deleteId = new Integer((String) disp.getParameters().get("id")).intValue();
			int newCount = 0;

			// The page submits its form on load, so the browser goes straight on to fconfigure
			// with the rebuilt group list.
			disp.write("<html><head><title>FusionReactor</title><link rel=StyleSheet href='" + HtmlUtil.buildAppUrl("fcss") + "' type='text/css'>" +
				"</head>" +
				"<body onLoad='auto()'>" +
				"<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>" +
				"<form name='auto' method='post' action='" + HtmlUtil.buildCommandUrl("fconfigure", "?ignore_mode=groups") + "'>");

			// Remaining groups are copied down to close the gap; with three groups and slot 1
			// deleted, slot 0 stays and slot 2 is posted as slot 1.
			for( int i = 0; i < disp.getConfig().getInt("remoting.group.count", 0); i++ )
			{
				if( i != deleteId )
				{
					disp.write("<input type='hidden' name='remoting__group__" + newCount + "__name' value='" +
						FilterUtil.encodeHtml(disp.getConfig().getString("remoting.group." + i + ".name", "")) + "'>" +
						"<input type='hidden' name='remoting__group__" + newCount + "__servers' value='" +
						FilterUtil.encodeHtml(disp.getConfig().getString("remoting.group." + i + ".servers", "")) + "'>" +
						"<input type='hidden' name='remoting__group__" + newCount + "__id' value='" +
						FilterUtil.encodeHtml(disp.getConfig().getString("remoting.group." + i + ".id", "")) + "'>");
					newCount++;
				}
			}

			//blank fields for the freed last slot
			disp.write("<input type='hidden' name='remoting__group__" + newCount + "__name'>" +
				"<input type='hidden' name='remoting__group__" + newCount + "__servers'>" +
				"<input type='hidden' name='remoting__group__" + newCount + "__id'>" +
				"<input type='hidden' name='remoting__group__count' value='" + (disp.getConfig().getInt("remoting.group.count", 0) - 1) + "'>");

			// The form holds only hidden fields, so nothing is shown before the automatic submit.
			disp.write("</form></html>");
		}
		else
		{
			HtmlPage data = new HtmlPage();
			data.setHeader("Error");

			disp.write(data.render() + "This version of FusionReactor is not licensed for enterprise use" + data.renderFooter());
		}
	}

	private static String buildGroupForm( AdminPageDispatcher disp, int count, int id )
	{
		// The add form starts with an empty name.
		return buildGroupFormWithName(disp, count, id, "");
	}

	private static String buildGroupFormWithName( AdminPageDispatcher disp, int count, int id, String name )
	{
		String result = "";
		result += FormBuilder.textField("remoting__group__" + count + "__name", "Name:", "This is the name of your group.", name, "", 30);
		// With no servers configured, only the name field is returned and no servers field is
		// emitted.
		int serverCount = disp.getConfig().getInt("remoting.server.count", 0);

		if( serverCount > 0 )
		{
			result += FormBuilder.openField("xxx", "Servers:");

			// The hidden field holds the group's comma-separated server ids, prefilled from the
			// slot's stored value; for a new slot that value is empty.
			result += "Select which servers you want in this group:<br>" +
				"<input type='hidden' name='remoting__group__" + count + "__servers' value='" +
				FilterUtil.encodeHtml(disp.getConfig().getString("remoting.group." + count + ".servers", "")) + "'>" +
				"<script language='javascript1.2'>" +
				"var idArr=[";

			// idArr lists server ids in index order, so idArr[i] belongs to checkbox ignore_server
			// i.
			for( int i = 0; i < serverCount; i++ )
			{
				if (i != 0)
				{
					result += ",";
				}
				result += disp.getConfig().get("remoting.server." + i + ".id");
			}
			// changeServers rebuilds the hidden field from the checked boxes; with ids 4, 9 and 11
			// and boxes 0 and 2 checked, it becomes "4,11".
			result += "];var idCount=" + serverCount + ";" +
				"function changeServers()" +
				"{" +
				"var servers='';" +
				"for(var i=0;i<idCount;i++)" +
				"{" +
				"if(document.forms['groups'].elements['ignore_server'+i].checked)" +
				"{" +
				"if(servers!='')" +
				"{" +
				"servers+=',';" +
				"}" +
				"servers+=idArr[i];" +
				"}" +
				"}" +
				"document.forms['groups'].elements['remoting__group__" + count + "__servers'].value=servers;" +
				"}" +
				"</script>" +
				"<table width='100%' cellspacing='0' cellpadding='0' border='0'>";
			// The grid holds four servers per row, each taking 25% of the width.
			int serverColumn = 0;
			int serverColumnCount = 4;

			for( int i = 0; i < serverCount; i++ )
			{
				// A box is checked when the group's stored list contains this server's id; an
				// empty list splits into a single empty entry.
				String[] servers = disp.getConfig().getString("remoting.group." + count + ".servers", "").split(",");
				String serverChecked = "";
				for( int j = 0; j < servers.length; j++ )
				{
					if( servers[j].equals(String.valueOf(disp.getConfig().getString("remoting.server." + i + ".id", ""))) )
					{
						serverChecked = " checked";
					}
				}

				if( serverColumn == 0 )
				{
					result += "<tr>";
				}
				result += "<td><input type='checkbox' name='ignore_server" + i + "' onclick='changeServers();'" + serverChecked + "></td><td width='25%'>" + FilterUtil.encodeHtml(String.valueOf(disp.getConfig().get("remoting.server." + i + ".name"))) + "</td>";

				serverColumn++;
				// After four servers the row is closed and the column counter resets.
				if( serverColumn == serverColumnCount )
				{
					result += "</tr>";
					serverColumn = 0;
				}
			}

			// A partial last row is padded with one spacer cell; six servers leave serverColumn at
			// 2, giving width 50% and colspan 4, because each server uses two cells.
			if( serverColumn > 0 )
			{
				result += "<td width='" + ((serverColumnCount - serverColumn) * 25) + "%' colspan='" + ((serverColumnCount - serverColumn) * 2) + "'>&nbsp;</td></tr>";
			}

			result += "</table><br><br>" + FormBuilder.closeField();
		}

		return result;
	}
}
