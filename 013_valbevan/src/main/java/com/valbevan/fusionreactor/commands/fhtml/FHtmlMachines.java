/*
 * Renders the enterprise server-management HTML pages: a list of remote servers with a form to add
 * one, a form to modify one, and a page that deletes one. All server and group data is read from
 * the configuration as indexed keys such as "remoting.server.N.url" and
 * "remoting.group.N.servers". Form fields use the same keys with "__" in place of each dot, and
 * the forms post to the "fconfigure" link. machines and machineModify build their input rows
 * through enterpriseForm, which also emits group checkboxes whose script rewrites each group's
 * server list. machineDelete writes a form that submits itself and re-posts every remaining server
 * under renumbered indices.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

/**
 * Holds only static page builders; being abstract, it cannot be instantiated directly.
 */
public abstract class FHtmlMachines {

   /**
    * Writes the server list and the add form; a "checkid" request parameter naming a row index
    * makes that one row run a live connection test.
    */
   public static void machines( FHtml fhtml ) {
      if ( FusionReactor.isEnterpriseEdition() ) {
         String checkid = (String) fhtml.getParameters().get( "checkid" );
         // The server count doubles as the next free position index, so a new server's fields use
         // it as their index and are appended at the end.
         int numberOfServers = fhtml.getConfiguration().getIntValue( "remoting.server.count", 0 );
         // The stable id differs from the position index; groups list servers by this id, so it
         // must stay unique across adds and deletes.
         int newId = getNewId( fhtml, numberOfServers );
         PageLayoutEngine layout = new PageLayoutEngine();
         layout.setHeaderText( "Enterprise &nbsp;|&nbsp; Manage Servers" );
         // The form name "machines" must match the document.forms['machines'] lookups in the group
         // script emitted by enterpriseForm.
         layout.setForm( "machines", Layout.frLink( "fconfigure", "?ignore_mode=machines&ignore_checkid=" + numberOfServers ) );
         // The hidden fields post the new server's stable id and raise the count by one; for
         // example, with 3 servers the new fields are remoting__server__3__* and the count posted
         // is 4.
         fhtml.write( layout.startLayout() +
               Layout.statusBar( "Server", fhtml.generateErrorMessage() ) +
               FormTableLayout.tableHeader( "New Server", false ) +
               FormTableLayout.tableStart() +
               enterpriseForm( fhtml, numberOfServers, numberOfServers, newId ) +
               FormTableLayout.tableRowCenteredFormSubmit( "Add Server", "<input type='hidden' name='remoting__server__" + numberOfServers + "__id' value='" + newId + "'>" +
                     "<input type='hidden' name='remoting__server__count' value='" + (numberOfServers + 1) + "'>" ) +
               FormTableLayout.tableEnd() +
               FormTableLayout.tableHeader( "Existing Servers" ) );
         // Re-reads the count, so with zero servers the "None Defined" table is written instead of
         // the list.
         if ( fhtml.getConfiguration().getIntValue( "remoting.server.count", 0 ) > 0 ) {
            // clickDelete asks for confirmation and then navigates to machineDelete with the row's
            // position index as the id.
            fhtml.write( "<script language='javascript'>function clickDelete(id){var reply=confirm('Are you sure you want to remove this server?');" +
                  "if(reply){document.location=\"" + Layout.frLink( "fhtml", "?mode=machineDelete&id=" ) + "\"+id;" +
                  "}" +
                  "}\n" +
                  "</script>" +
                  "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" +
                  "<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='20%'>Name</td><td width='40%'>URL</td><td width='20%'>Script</td><td width='10%'>Online</td><td width='10%'>Status</td></tr>" );
            // These values are reused across rows; statusMessage is cleared at the top of each
            // pass so only the checked row shows a status.
            String lineClass = "";
            String statusMessage = "";
            for ( int i = 0; i < fhtml.getConfiguration().getIntValue( "remoting.server.count", 0 ); i++ ) {
               statusMessage = "";
               // The "" + i concatenation turns the index into a string so it can be compared with
               // the raw parameter.
               if ( checkid != null && checkid.equals( "" + i ) ) {
                  // Marks the checked row as an error first; only a successful test below switches
                  // it to the OK class.
                  lineClass = " class='dataTableError'";
                  try {
                     // Builds a metrics client from this row's stored URL and password; the
                     // password passes through writelog before use.
                     RemoteMetricsFactory mf = (RemoteMetricsFactory) RemoteMetricsFactory.getInstance(
                           fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".url", "" ),
                           ".cfm",
                           FusionReactor.writelog( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".password", "" ) ),
                           25000 );
                     // testConnection reports failure by returning the exception rather than
                     // throwing it, so null means the connection succeeded.
                     Exception e = mf.testConnection();
                     if ( e != null ) {
                        lineClass = " class='dataTableError'";
                        // A MetricsGenerationException is classified by its cause: an unauthorized
                        // cause becomes "Bad Password", not found becomes "FR Not Found", and
                        // anything else becomes "Failed".
                        if ( e instanceof MetricsGenerationException ) {
                           MetricsGenerationException mge = (MetricsGenerationException) e;
                           Throwable causingThrowable = mge.getCause();
                           if ( causingThrowable instanceof RemoteMetricsFactory.UnauthorizedException ) {
                              statusMessage = "Bad Password";
                           }
                           else if ( causingThrowable instanceof RemoteMetricsFactory.NotFoundException ) {
                              statusMessage = "FR Not Found";
                           }
                           else {
                              statusMessage = "Failed";
                           }
                        }
                        else if ( e instanceof IOException || e instanceof ConnectException || e instanceof SocketTimeoutException ) {
                           // ConnectException and SocketTimeoutException are both subclasses of
                           // IOException, so the IOException test alone catches all three.
                           statusMessage = "Connect Failed";
                        }
                        else if ( e instanceof RemoteMetricsFactory.LicenseException ) {
                           statusMessage = "License Failed";
                        }
                        else {
                           statusMessage = "Failed";
                        }
                     }
                     else {
                        statusMessage = "OK";
                        lineClass = " class='dataTableOK'";
                     }
                  } catch ( MalformedURLException mue ) {
                     // A malformed stored URL fails while the client is being built, before any
                     // connection attempt.
                     lineClass = " class='dataTableError'";
                     statusMessage = "Bad URL";
                  }
               }
               else {
                  // Rows that are not being checked alternate stripes: odd indexes get the
                  // tableRow class and even ones get none.
                  lineClass = (i % 2 == 1) ? " class='tableRow'" : "";
               }
               // The stable id is used only for the redirect link, while the edit, check and
               // delete links use the position index i.
               int id = fhtml.getConfiguration().getIntValue( "remoting.server." + i + ".id" );
               // Name, URL and script come from configuration and are encoded before output; a
               // missing online flag defaults to true and shows "Yes".
               fhtml.write( "<tr" + lineClass + "><td nowrap><a href='" + Layout.frLink( "fhtml", "?mode=machineModify&id=" + i ) + "'>" +
                     "<img src='" + Layout.frServe( "iconEdit.gif" ) + "/' border='0' alt='Edit Server' title='Edit Server' width='17' height='17'></a>" +
                     "<a href='" + Layout.frLink( "fhtml", "?mode=machines&checkid=" + i ) + "'>" +
                     "<img src='" + Layout.frServe( "iconCheck.gif" ) + "' border='0' alt='Check Server' title='Check Server' width='17' height='17'></a>" +
                     "<a href='javascript:clickDelete(\"" + i + "\")'>" +
                     "<img src='" + Layout.frServe( "iconDelete.gif" ) + "' border='0' alt='Delete Server' title='Delete Server' width='17' height='17'></a>" +
                     "<br><td>" + HttpTransactionXmlSerializer.encode( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".name", "" ) ) + "</td>" +
                     "<td><a href='" + Layout.frLink( "fredirect", "?mode=throw&serverId=" + id ) + "' target='_blank'>" +
                     HttpTransactionXmlSerializer.encode( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".url", "" ) ) + "</a></td> <td>" + HttpTransactionXmlSerializer.encode( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".script", "" ) ) + "</td> <td>" + (fhtml.getConfiguration().getBooleanValue( "remoting.server." + i + ".online", true ) ? "Yes" : "No") + "</td>" +
                     "<td nowrap>" + statusMessage + "</td>" +
                     "</tr>" );
            }
            // Closes the list table that was opened only on the branch with at least one server.
            fhtml.write( "</table><br>" );
         }
         else {
            fhtml.write( "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr class='tableHeader'><td>None Defined</td></tr></table><br>" );
         }
         // Validation targets the add form's fields at index numberOfServers, matching the names
         // enterpriseForm generated for the new row.
         fhtml.write( Layout.writeJavaScriptValidationBlock( new ValidationEntry[]{
               new ValidationEntry( "remoting__server__" + numberOfServers + "__name", "Name", "stringwithspaces" ),
               new ValidationEntry( "remoting__server__" + numberOfServers + "__url", "URL", "stringwithspaces" ),
               } ) );
         fhtml.write( layout.endLayout() );
      }
      else {
         // Without the enterprise edition, only an error page is written and no configuration is
         // read.
         PageLayoutEngine layout = new PageLayoutEngine();
         layout.setHeaderText( "Error" );
         fhtml.write( layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout() );
      }
   }

   /**
    * Writes the edit form for one existing server, which is chosen by the position index in the
    * "id" parameter.
    */
   public static void machineModify( FHtml fhtml ) {
      if ( FusionReactor.isEnterpriseEdition() ) {
         // Integer.valueOf throws NumberFormatException if the parameter is missing or not
         // numeric.
         int id = Integer.valueOf( (String) fhtml.getParameters().get( "id" ) );
         PageLayoutEngine layout = new PageLayoutEngine();
         layout.setHeaderText( "Enterprise &nbsp;|&nbsp; Modify Server" );
         // Posts to the same configure link with ignore_checkid set to this index, and offers a
         // back link to the machines list.
         layout.setForm( "machines", Layout.frLink( "fconfigure", "?ignore_mode=machines&ignore_checkid=" + id ) );
         layout.setBackUrl( Layout.frHtml( "machines" ) );
         // The password is shown as "********" rather than the stored value, and the stable id is
         // passed so existing group memberships start checked; no count field is sent, so the
         // server count stays the same.
         fhtml.write( layout.startLayout() +
               FormTableLayout.tableHeader( "Modify Server", false ) +
               FormTableLayout.tableStart() +
               enterpriseForm( fhtml, fhtml.getConfiguration().getIntValue( "remoting.server.count", 0 ), id,
                     fhtml.getConfiguration().getIntValue( "remoting.server." + id + ".id", 0 ),
                     fhtml.getConfiguration().getStringValue( "remoting.server." + id + ".name", "" ),
                     fhtml.getConfiguration().getStringValue( "remoting.server." + id + ".url", "" ),
                     "********", fhtml.getConfiguration().getStringValue( "remoting.server." + id + ".online", "true" ), fhtml.getConfiguration().getStringValue( "remoting.server." + id + ".script", "" ) ) +
               FormTableLayout.tableRowCenteredFormSubmit( "Modify Server" ) +
               FormTableLayout.tableEnd() );
         // Validates the name and URL fields at this server's index, matching the field names
         // generated above.
         fhtml.write( Layout.writeJavaScriptValidationBlock( new ValidationEntry[]{
               new ValidationEntry( "remoting__server__" + id + "__name", "Name", "stringwithspaces" ),
               new ValidationEntry( "remoting__server__" + id + "__url", "URL", "stringwithspaces" ),
               } ) );
         fhtml.write( layout.endLayout() );
      }
      else {
         PageLayoutEngine layout = new PageLayoutEngine();
         layout.setHeaderText( "Error" );
         fhtml.write( layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout() );
      }
   }


   /**
    * Deletes by writing a page whose onLoad handler submits a hidden form that rewrites the whole
    * server list without the chosen index.
    */
   public static void machineDelete( FHtml fhtml ) {
      if ( FusionReactor.isEnterpriseEdition() ) {
         int id = new Integer( (String) fhtml.getParameters().get( "id" ) );
         // newid is the next compacted index; for example, deleting index 1 of 4 posts servers 0,
         // 2 and 3 as indices 0, 1 and 2, leaving newid at 3.
         int newid = 0;
         fhtml.write( "<html><head><title>FusionReactor</title><link rel=StyleSheet href='" + Layout.frLink( "fcss" ) + "?version=2' type='text/css'>" +
               "</head>" +
               "<body onLoad='auto()'>" +
               "<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>" +
               "<form name='auto' method='post' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='" + Layout.frLink( "fconfigure", "?ignore_mode=machines" ) + "'>" );
         // Copies every field of each kept server, escaped for the single-quoted value attribute,
         // under its new index.
         for ( int i = 0; i < fhtml.getConfiguration().getIntValue( "remoting.server.count", 0 ); i++ ) {
            if ( i != id ) {
               fhtml.write( "<input type='hidden' name='remoting__server__" + newid + "__name' value='" + escapeAttribute( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".name", "" ) ) + "'>" +
                     "<input type='hidden' name='remoting__server__" + newid + "__url' value='" + escapeAttribute( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".url", "" ) ) + "'>" +
                     "<input type='hidden' name='remoting__server__" + newid + "__password' value='" + escapeAttribute( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".password", "" ) ) + "'>" +
                     "<input type='hidden' name='remoting__server__" + newid + "__id' value='" + escapeAttribute( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".id", "" ) ) + "'>" +
                     "<input type='hidden' name='remoting__server__" + newid + "__online' value='" + escapeAttribute( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".online", "" ) ) + "'>" +
                     "<input type='hidden' name='remoting__server__" + newid + "__script' value='" + escapeAttribute( fhtml.getConfiguration().getStringValue( "remoting.server." + i + ".script", "" ) ) + "'>" );
               newid++;
            }
         }
         // Change groups to remove reference to deleted server
         if ( fhtml.getConfiguration().getIntValue( "remoting.group.count", 0 ) > 0 ) {
            // Removes the deleted server's stable id from each group's comma-separated list; for
            // example, "2,5,7" becomes "2,7" when the deleted id is 5.
            for ( int i = 0; i < fhtml.getConfiguration().getIntValue( "remoting.group.count", 0 ); i++ ) {
               if ( !fhtml.getConfiguration().getStringValue( "remoting.group." + i + ".servers", "" ).equals( "" ) ) {
                  String servers[] = fhtml.getConfiguration().getStringValue( "remoting.group." + i + ".servers", "" ).split( "," );
                  String updateString = "";
                  for ( int j = 0; j < servers.length; j++ ) {
                     // Reads the stable id for the position index being deleted; the configuration
                     // has not changed yet while this page is rendered.
                     if ( !servers[j].equals( fhtml.getConfiguration().getStringValue( "remoting.server." + id + ".id", "" ) ) ) {
                        if ( !updateString.equals( "" ) ) {
                           updateString += ",";
                        }
                        updateString += servers[j];
                     }
                  }
                  // A group field is written only when its list actually changed, so groups that
                  // never contained the server are not posted.
                  if ( !updateString.equals( fhtml.getConfiguration().getStringValue( "remoting.group." + i + ".servers", "" ) ) ) {
                     fhtml.write( "<input type='hidden' name='remoting__group__" + i + "__servers' value='" + escapeAttribute( updateString ) + "'>" );
                  }
               }
            }
         }
         // Posts blank fields for the slot left over after compaction, at index newid, and lowers
         // the count by one; with 4 servers, index 3 is blanked and the count becomes 3.
         fhtml.write( "<input type='hidden' name='remoting__server__" + newid + "__name'>" +
               "<input type='hidden' name='remoting__server__" + newid + "__url'>" +
               "<input type='hidden' name='remoting__server__" + newid + "__password'>" +
               "<input type='hidden' name='remoting__server__" + newid + "__id'>" +
               "<input type='hidden' name='remoting__server__" + newid + "__online'>" +
               "<input type='hidden' name='remoting__server__" + newid + "__script'>" +
               "<input type='hidden' name='remoting__server__count' value='" + (fhtml.getConfiguration().getIntValue( "remoting.server.count", 0 ) - 1) + "'>" );
         // The form is not closed with </body>, but the onLoad submission depends only on the form
         // named 'auto' existing.
         fhtml.write( "</form></html>" );
      }
      else {
         PageLayoutEngine layout = new PageLayoutEngine();
         layout.setHeaderText( "Error" );
         fhtml.write( layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout() );
      }
   }

   /**
    * Used for the add form: every field starts empty, including the online select, which then has
    * no preselected value.
    */
   private static String enterpriseForm( FHtml fhtml, int numberOfServers, int serverIndex, int serverId ) {
      return enterpriseForm( fhtml, numberOfServers, serverIndex, serverId, "", "", "", "", "" );
   }

   /**
    * Builds the input rows for one server: serverIndex names the form fields, and serverId is the
    * stable id matched against group lists.
    */
   private static String enterpriseForm( FHtml fhtml, int numberOfServers, int serverIndex, int serverId, String nameValue, String urlValue, String passwordValue, String onlineValue, String scriptValue ) {
      String returnString = "";
      // The group count decides whether the group-membership section is emitted at all.
      int numberOfGroups = fhtml.getConfiguration().getIntValue( "remoting.group.count", 0 );
      // The password row adds a hidden ignore_encrypt field naming the password input, and its
      // onKeyDown handler clears the "********" placeholder once the user starts typing.
      returnString +=
            FormTableLayout.tableTextInputRow( "remoting__server__" + serverIndex + "__name", "Name:", "This is the local name (or alias) for this server.", nameValue, true, 30 ) +
                  FormTableLayout.tableLongRowStart( "remoting__server__" + serverIndex + "__url", "URL:" ) +
                  "This is the URL of an instance of FusionReactor. It should look something like this: http://127.0.0.1:8088/fusionreactor<br>" +
                  FormTableLayout.undecoratedInput( "remoting__server__" + serverIndex + "__url", urlValue, true, 60 ) +
                  FormTableLayout.tableLongRowEnd() +
                  FormTableLayout.tableRowStart( "remoting__server__" + serverIndex + "__password", "Password:" ) +
                  "<input type='hidden' name='ignore_encrypt' value='remoting__server__" + serverIndex + "__password'>" +
                  "<input name='remoting__server__" + serverIndex + "__password' type='password' value='" + escapeAttribute( passwordValue ) + "' size='30' onKeyDown='if(this.value==\"********\"){this.value=\"\";}'>" +
                  FormTableLayout.tableRowEnd( "Enter the Administrator password for this instance of FusionReactor" ) +
                  FormTableLayout.tableTextInputRow( "remoting__server__" + serverIndex + "__script", "Script:", "This script will be launched if the Monitored Server Instance goes DOWN, comes up or becomes unresponsive (based on the FR heartbeat timeout/poll settings). <br><a href='" + HelpTool.getHelp().getURL( "enterprise.using.scripts" ).toString() + "' target='_blank'>" + HelpTool.getHelp().getDisplayText( "enterprise.using.scripts" ) + "</a>", scriptValue, false, 30 ) +
                  FormTableLayout.tableSelectRow( "remoting__server__" + serverIndex + "__online", "Status:", "Is this server currently being monitored?",
                        new SelectOption[]{
                              new SelectOption( "true", "Online" ),
                              new SelectOption( "false", "Offline" )
                        },
                        onlineValue );
      // The group section is built only when groups exist, but the long row it sits in is closed
      // below in both cases.
      if ( numberOfGroups > 0 ) {
         returnString +=
               FormTableLayout.tableLongRowStart( "xxx", "Groups:" ) +
                     "Select which groups this server should be added to:<br>" +
                     "<script language='javascript1.2'>" +
                     "var idArr=[";
         // Membership is computed once in the first loop and reused when the checkboxes are drawn
         // in the second loop.
         boolean[] isChecked = new boolean[numberOfGroups];
         for ( int i = 0; i < numberOfGroups; i++ ) {
            // Splitting an empty list gives a single empty string, which never equals a numeric
            // id, so the server counts as absent.
            String serverList = fhtml.getConfiguration().getStringValue( "remoting.group." + i + ".servers", "" );
            String[] serverArray = serverList.split( "," );
            isChecked[i] = false;
            for ( int j = 0; j < serverArray.length; j++ ) {
               // Matching is by exact string, so the ids stored in group lists must be plain
               // decimal numbers with no spaces.
               if ( serverArray[j].equals( String.valueOf( serverId ) ) ) {
                  isChecked[i] = true;
               }
            }
            if ( i != 0 ) {
               returnString += ",";
            }
            // Each idArr entry holds two lists, the group's list without this server for unchecked
            // and with it for checked; for example, group "3,5" with server 5 gives
            // [['3'],['3,5']].
            if ( isChecked[i] ) {
               // When this server is the only member, unchecking it must leave an empty list.
               if ( serverArray.length == 1 ) { // Only server in group
                  returnString += "[[''],['" + serverList + "']]";
               }
               else {
                  // Rebuilds the list without this server, keeping the order of the other members
                  // and their comma separators.
                  String newList = "";
                  for ( int j = 0; j < serverArray.length; j++ ) {
                     if ( !serverArray[j].equals( String.valueOf( serverId ) ) ) {
                        if ( !newList.equals( "" ) ) {
                           newList += ",";
                        }
                        newList += serverArray[j];
                     }
                  }
                  returnString += "[['" + newList + "'],['" + serverList + "']]";
               }
            }
            else {
               // For an empty group not containing server 7, the entry is [[''],['7']].
               if ( serverList.equals( "" ) ) { // Not in list, no others in group
                  returnString += "[[''],['" + serverId + "']]";
               }
               else { // Not in list, other servers in group
                  // For group "3" not containing server 7, the entry is [['3'],['3,7']], so
                  // checking the box appends the id at the end.
                  returnString += "[['" + serverList + "'],['" + serverList + "," + serverId + "']]";
               }
            }
         }
         // changeGroups copies the matching idArr list into the group's hidden servers field
         // whenever its checkbox is clicked.
         returnString +=
               "];function changeGroups(groupNum){var servers='';if(document.forms['machines'].elements['ignore_group'+groupNum].checked){servers=idArr[groupNum][1];}else{servers=idArr[groupNum][0];}document.forms['machines'].elements['remoting__group__'+ groupNum + '__servers'].value=servers;}</script>";
         // Lays the checkboxes out in a grid of four groups per row, each group taking a checkbox
         // cell and a 25% name cell.
         returnString += "<table width='100%' cellspacing='0' cellpadding='0' border='0'>";
         int column = 0;
         int maxColumn = 4;
         for ( int i = 0; i < numberOfGroups; i++ ) {
            String checkedString = "";
            if ( isChecked[i] ) {
               checkedString = " checked";
            }
            if ( column == 0 ) {
               returnString += "<tr>";
            }
            // The hidden field starts with the group's current list, so groups that are never
            // clicked post their existing value unchanged.
            returnString +=
                  "<td><input type='hidden' name='remoting__group__" + i + "__servers' value='" + escapeAttribute( fhtml.getConfiguration().getStringValue( "remoting.group." + i + ".servers", "" ) ) + "'>" +
                        "<input type='checkbox' name='ignore_group" + i + "' onclick='changeGroups(" + i + ");'" + checkedString + "></td>" +
                        "<td width='25%'>" + Layout.htmlEscape( fhtml.getConfiguration().getStringValue( "remoting.group." + i + ".name", "0" ) ) + "</td>";
            column++;
            if ( column == maxColumn ) {
               returnString += "</tr>";
               column = 0;
            }
         }
         // Pads an unfinished last row; for example, 6 groups leave column at 2, giving a 50% cell
         // spanning 4 columns, since each group uses two cells.
         if ( column > 0 ) {
            returnString += "<td width='" + ((maxColumn - column) * 25) + "%' colspan='" + ((maxColumn - column) * 2) + "'>&nbsp;</td></tr>";
         }
         returnString += "</table><br><br>";
      }
      returnString += FormTableLayout.tableLongRowEnd();
      return returnString;
   }

   /**
    * Makes a value safe inside a quoted HTML attribute by escaping five characters, including the
    * single quote that these forms use as the delimiter; null gives "".
    */
   private static String escapeAttribute( String value ) {
      if ( value == null ) {
         return "";
      }
      StringBuilder sb = new StringBuilder( value.length() );
      for ( int k = 0; k < value.length(); k++ ) {
         char c = value.charAt( k );
         switch ( c ) {
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '"': sb.append( "&quot;" ); break;
            case '\'': sb.append( "&#39;" ); break;
            default: sb.append( c );
         }
      }
      return sb.toString();
   }

   /**
    * Returns one more than the largest stable id among existing servers, or 0 when there are none;
    * for example, ids 0, 4 and 2 give 5.
    */
   private static int getNewId( FHtml fhtml, int numberOfServers ) {
      int newId = 0;
      if ( numberOfServers > 0 ) {
         int currentId = 0;
         for ( int i = 0; i < numberOfServers; i++ ) {
            // Ids are read with no default, unlike the reads elsewhere, and only values above the
            // running maximum, which starts at zero, are kept.
            int thisId = fhtml.getConfiguration().getIntValue( "remoting.server." + i + ".id" );
            if ( thisId > currentId ) {
               currentId = thisId;
            }
         }
         newId = currentId + 1;
      }
      return newId;
   }

}
