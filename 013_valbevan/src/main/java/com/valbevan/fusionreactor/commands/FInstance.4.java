package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.ui.Layout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FInstance
    extends AbstractCommand {

    private static InstanceManager instMgr = null;

    private static boolean errorOccured = false;

    private static int instanceActionIndex;

    private static List instanceActionList;

    private String errorMessage = "";

    private String ownUniqueName;

    private boolean showAddInstancePopup = false;

    public List servers = new ArrayList();

    private boolean isOwnerInstance(
                                     FusionReactorInstance fri ) {
        if( fri != null ) {
            String friName = fri.getReactorInstanceName();
            String managedInstances = FusionReactor.configuration.getStringValue( "instancemanager.instances", "" );
            // This is a substring test on the configured list, so a name that is part of another
            // managed name also counts as owned; an empty name always matches.
            return managedInstances.indexOf( friName ) != -1;
        }

        return false;
    }

    private static String escapeHtml(
                                      String s ) {
        if( s == null ) {
            return null;
        }
        StringBuffer out = new StringBuffer( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '&': out.append( "&amp;" ); break;
                case '<': out.append( "&lt;" ); break;
                case '>': out.append( "&gt;" ); break;
                case '"': out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" ); break;
                default: out.append( c );
            }
        }
        return out.toString();
    }

    private static String escapeJsString(
                                          String s ) {
        if( s == null ) {
            return null;
        }
        StringBuffer out = new StringBuffer( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            if( c < 128 && Character.isLetterOrDigit( c ) ) {
                out.append( c );
            } else {
                String hex = Integer.toHexString( c );
                out.append( "\\u" );
                for( int k = hex.length(); k < 4; k++ ) {
                    out.append( '0' );
                }
                out.append( hex );
            }
        }
        return out.toString();
    }

    private String getDelServerHTML(
                                     ServerInfo sInfo ) {
        StringBuffer buf = new StringBuffer();
        String uniqueName = sInfo.getUniqueName();
        // The remove link is offered only for servers other than this one that have no defined
        // instance; otherwise a greyed-out icon is shown with no action.
        if( ( !ownUniqueName.equals( uniqueName ) && !instanceDefined( sInfo ) ) ) {
            String tooltip = new StringBuffer().append( "Click to remove " ).append( sInfo.getName() ).append( " from this list" ).toString();
            buf.append( "<a href='javascript:removeServer(\"" );
            // The name goes inside a double-quoted JS string within a single-quoted href, so it
            // needs the JS escape rather than the HTML one.
            buf.append( escapeJsString( uniqueName ) );
            buf.append( new StringBuffer().append( "\")'><img src='" ).append( Layout.frServe( "iconDelete.gif" ) ).append( "' " ).toString() );
            buf.append( new StringBuffer().append( "alt='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
            buf.append( new StringBuffer().append( "title='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
            buf.append( "border='0'></a>" );
        } else {
            buf.append( new StringBuffer().append( "<img src='" ).append( Layout.frServe( "iconDelete-off.gif" ) ).append( "' border='0'>" ).toString() );
        }
        return buf.toString();
    }

    private FusionReactorInstance getFusionReactorInstance(
                                                            ServerInfo srvInfo,
                                                            String instanceName ) {

        // Linear scan over every managed instance on each call; a match needs both the instance
        // name and an equal ServerInfo, so the same name on two servers stays distinct. Returns
        // null when nothing matches.
        Iterator it = instMgr.getInstances().iterator();
        while( it.hasNext() ) {
            FusionReactorInstance fri = ( FusionReactorInstance ) it.next();
            if( fri.getInstanceName().equals( instanceName ) ) {
                if( fri.getServerInfo().equals( srvInfo ) ) {
                    return fri;
                }
            }
        }
        return null;
    }

    private void handleInstanceManagerException(
                                                 Exception ex,
                                                 String link ) {
        // The error flag is static, so once set it is seen by every FInstance, not only this one.
        errorOccured = true;
        putPreviousParams( parameters );
        showAddInstancePopup = true;

        // Marks the pending add at the shared action index as not performed; assumes the list
        // holds InstanceAdd entries and that the index is within range.
        if( instanceActionList != null ) {
            ( ( InstanceAdd ) instanceActionList.get( instanceActionIndex ) ).setActionPerformed( false );
        }

        // The text is HTML-escaped before the link is appended, so the link is placed in the page
        // as raw markup.
        errorMessage = Layout.htmlEscape( ex.toString() );
        if( errorMessage != null ) {
            if( link != null ) {
                errorMessage = new StringBuffer().append( errorMessage ).append( " " ).append( link ).toString();
            } else {
                // Without a link, the exception class prefix is dropped by cutting at the first
                // colon. If there is no colon, indexOf returns -1 and the whole text is kept.
                int i = errorMessage.indexOf( ":" );
                errorMessage = errorMessage.substring( i + 1 ).trim();
            }
        }
        FusionReactor.log( "Could not add FusionReactor instance." );
        FusionReactor.debug( getStackTrace( ex ) );
    }

    private String getInstanceTable() {
        int instanceCount = 0;
        // The same count is passed to the select-all and bulk-action scripts, and each row
        // checkbox id runs from instance0 upward through instanceCount, so the two must agree for
        // the scripts to reach every box.
        int numInstances = getNumInstances();

        StringBuffer buf = new StringBuffer();
        buf.append( "<div class='updateLink'>" );
        buf.append( "<a href='javascript:selectAll(\"" );
        buf.append( numInstances );
        buf.append( "\", true)' id='selectall'>Select All</a>" );
        buf.append( "<a href='javascript:selectAll(\"" );
        buf.append( numInstances );
        buf.append( "\", false)' id='unselectall' style='display:none;'>Unselect All</a>" );
        buf.append( "</div>" );

        buf.append( "<div class='formSection'>Manage Instances</div>" );

        buf.append( "<table width='100%' border='0' cellspacing='1' cellpadding='0' class='tableContent'>" );
        buf.append( "<tr class='tableHeader'><td>&nbsp;</td><td style='padding:2px;'>Instance</td><td style='padding:2px;' width='45%'>Instance Link</td><td style='padding:2px;' width='10%'>Port</td><td style='padding:2px;' width='10%'>Version</td><td style='padding:0px;' width='5%'>" );

        buf.append( new StringBuffer().append( "<table width='100%' border='0'><tr><td nowrap align='center'>" )
                .append( getAddSelectedHTML( numInstances ) ).append( "</td><td nowrap align='center'>" )
                .append( getDelSelectedHTML( numInstances ) ).append( "</td><td nowrap align='center'>" )
                .append( getEditSelectedHTML( numInstances ) ).append( "</td><td nowrap align='center'>" )
                .append( getUpdateSelectedHTML( numInstances ) ).append( "</td></tr></table>" ).toString() );
        buf.append( "</td></tr>" );

        // Sorts the public list in place, so the order is visible to any caller after rendering;
        // ServerInfo must be Comparable or this throws.
        Collections.sort( servers );

        for( int n = 0; n < servers.size(); n++ ) {
            ServerInfo sInfo = ( ServerInfo ) servers.get( n );
            String uniqueName = sInfo.getUniqueName();

            // Servers that host an administration manager instance are left out of the table
            // entirely.
            if( !hasAdministrationManager( sInfo ) ) {
                if( showServer( sInfo ) ) {
                    buf.append( "<tr>" );
                    buf.append( "<td style='padding-top:4px;' nowrap valign='top' align='center'>" );
                    buf.append( getDelServerHTML( sInfo ) );
                    buf.append( "</td>" );
                    buf.append( "<td style='padding-top:4px;' class='largerText' colspan='4'>" );
                    buf.append( escapeHtml( uniqueName ) );
                    buf.append( "<br></td></tr>" );
                    InstanceInfo[] iInfo = sInfo.getInstances();
                    if( iInfo != null ) {
                        for( int p = 0; p < iInfo.length; p++ ) {
                            String friName = "-";
                            String port = "-";
                            String instName = iInfo[p].getName();
                            String version = null;

                            FusionReactorInstance fri = getFusionReactorInstance( sInfo, instName );
                            if( fri != null ) {
                                ServerInfo friServer = fri.getServerInfo();
                                // Rows fill in link, port and version only when the found instance
                                // belongs to this server id; otherwise they stay "-".
                                if( friServer.getId() == sInfo.getId() ) {
                                    friName = fri.getReactorInstanceName();
                                    port = fri.getWebServerPort();
                                    version = fri.getFusionReactorVersion();
                                }
                            }
                            // A matched instance may report no port or version; "Unknown" keeps
                            // the cells non-empty and stops the version comparison below.
                            if( port == null )
                                port = "Unknown";
                            if( version == null )
                                version = "Unknown";

                            if( showInstance( sInfo, iInfo[p] ) ) {
                                buf.append( "<tr class='tableRow'><td></td>" );
                                buf.append( "<td>" );
                                buf.append( "<table width='100%'>" );
                                buf.append( "<tr>" );
                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getAddInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getDelInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getEditInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getLinkInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getEditFADCHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td nowrap align='center'>" );
                                buf.append( getUpdateInstanceHTML( sInfo, iInfo[p] ) );
                                buf.append( "</td>" );

                                buf.append( "<td width='1' style='background-color: white'><BR></td>" );
                                buf.append( new StringBuffer().append( "<td width='100%'>" ).append( escapeHtml( instName ) ).append( "</td></tr></table></td>" ).toString() );

                                // "-" means no matching instance was found, so the link, port and
                                // version cells are plain dashes.
                                if( friName.compareTo( "-" ) == 0 ) {
                                    buf.append( "<td style='padding-left:2px;' width='45%'>-</td>" );
                                    buf.append( "<td style='padding-left:2px;' width='10%'>-</td>" );
                                    buf.append( "<td style='padding-left:2px;' width='10%'>-</td>" );
                                } else {
                                    String remoteURL = constructInstanceURL( fri );
                                    buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='45%'><a href='" ).append( escapeHtml( remoteURL ) ).append( "' target='_blank'>" ).append( escapeHtml( friName ) ).append( "</a></td>" ).toString() );
                                    buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='10%'>" ).append( escapeHtml( port ) ).append( "</td>" ).toString() );
                                    String thisVersion = FusionReactor.configuration.getStringValue( "fr.version", "-" );
                                    buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='10%'>" ).append( escapeHtml( version ) ).toString() );
                                    if( !version.equals( "Unknown" ) ) {
                                        // The Update link appears only when the instance's version
                                        // is newer than this installation's "fr.version"; the
                                        // comparison is skipped for "Unknown".
                                        if( InstanceManager.isNewer( version, thisVersion ) ) {
                                            buf.append( " <a href='javascript:updateInstance(\"" );
                                            buf.append( escapeJsString( friName ) );
                                            buf.append( "\")'>Update</a>" );
                                        }
                                    }
                                    buf.append( "</td>" );
                                }

                                // The checkbox name packs server name, instance name and the
                                // server's index in the sorted list, separated by commas; the
                                // index n is only meaningful against the sorted order above.
                                buf.append( new StringBuffer().append( "<td style='padding-left:2px;' width='5%'><input type='checkbox' name='" ).append( escapeHtml( uniqueName ) ).append( "," ).append( escapeHtml( instName ) ).append( "," ).append( n ).append( "}' id='instance" ).append( instanceCount ).append( "' onClick='checkSelected(" ).append( getNumInstances() ).append( ")'></input></td>" ).toString() );
                                buf.append( "</tr>" );

                                // Counts only rows actually rendered, so checkbox ids stay
                                // contiguous even when showInstance hides rows.
                                instanceCount++;
                            }
                        }
                    }

                    buf.append( "</td>" );
                    buf.append( new StringBuffer().append( "</tr><tr><td colspan='2'><img src='" ).append( Layout.frServe( "transparent.gif" ) ).append( "' width='1' height='5'><br></td></tr>" ).toString() );
                }
            }
        }

        buf.append( "</table>" );

        buf.append( "</div>" );

        return buf.toString();
    }

    private boolean showServer(
                                ServerInfo sInfo ) {
        return true;
    }

    private boolean showInstance(
                                  ServerInfo sInfo,
                                  InstanceInfo iInfo ) {
        return true;
    }

    /**
     * Does the instance have the administration role
     */
    private boolean isAdministrationManager(
                                             FusionReactorInstance fri ) {
        if( fri != null ) {
            // The role is read from the "enterprise.monitor" property; only the exact value "true"
            // counts, and a missing property is false.
            return fri.getProperties().getProperty( "enterprise.monitor", "false" ).equals( "true" );
        } else {
            return false;
        }
    }

    /**
     * Is there an administration manager on this server?
     */
    private boolean hasAdministrationManager(
                                              ServerInfo sInfo ) {
        // Unlike the table loop, this does not guard against a null instance array.
        InstanceInfo[] iInfo = sInfo.getInstances();
        for( int i = 0; i < iInfo.length; i++ ) {
            if( isAdministrationManager( getFusionReactorInstance( sInfo, iInfo[i].getName() ) ) ) {
                return true;
            }
        }
        return false;
    }

    private String getLinkInstanceHTML(
                                        ServerInfo sInfo,
                                        InstanceInfo iInfo ) {
        StringBuffer buf = new StringBuffer();
        String iName = iInfo.getName();
        FusionReactorInstance fri = getFusionReactorInstance( sInfo, iName );
        if( fri != null ) {
            // Corrupt instances and administration managers never get the dashboard link; they
            // fall through to the disabled icon.
            if( !fri.isCorrupt() && !fri.getProperties().getProperty( "enterprise.monitor", "" ).equals( "true" ) ) {
                ServerInfo friServer = fri.getServerInfo();
                if( friServer.getId() == sInfo.getId() ) {
                    // An instance already in the enterprise dashboard gets the greyed-out icon
                    // instead of a second add link.
                    if( !inEnterpriseDashboard( fri.getReactorInstanceName() ) ) {
                        String tooltip = new StringBuffer().append( "Click here to add the FusionReactor instance " ).append( fri.getReactorInstanceName() ).append( " to the enterprise dashboard" ).toString();
                        buf.append( "<a href='javascript:addToEnterpriseDashboard(\"" );
                        buf.append( escapeJsString( fri.getReactorInstanceName() ) );
                        buf.append( new StringBuffer().append( "\")'><img src='" ).append( Layout.frServe( "instance-link.gif" ) ).append( "' " ).toString() );
                        buf.append( new StringBuffer().append( "alt='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
                        buf.append( new StringBuffer().append( "title='" ).append( escapeHtml( tooltip ) ).append( "' " ).toString() );
                        buf.append( "border='0'></a>" );
                        // Early return keeps the active link from also getting the disabled icon
                        // appended below.
                        return buf.toString();
                    }
                }
            }
        }
        buf.append( new StringBuffer().append( "<img src='" ).append( Layout.frServe( "instance-link-off.gif" ) ).append( "' border='0'>" ).toString() );
        return buf.toString();
    }
}
