/*
 * Serves the administrator page that manages target servers and the reactor instances installed
 * into them, and registers instances with the enterprise dashboard. Each request runs through
 * handleRequest: it checks the enterprise license, reloads the server list from servers.xml under
 * the install location, performs the action named by the mode parameter, and then renders the
 * add-server form, the install-instance form or the main list. Links in the main list call
 * JavaScript functions from renderScripts, which redirect back to this page with a new mode. The
 * server list lives in targetServers and is written back by saveServers after scans, adds and
 * removals. Instances are read and created through a static InstanceManager shared by all page
 * objects.
 */
package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.config.ConfigSettings;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.SecurityContext;
import com.valbevan.fusionreactor.html.HtmlPage;
import com.valbevan.fusionreactor.html.HtmlUtil;
import com.valbevan.fusionreactor.install.FileSearch;
import com.valbevan.fusionreactor.install.FileSearchEventListener;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.HostAddrUtility;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.InstanceManagerException;
import com.valbevan.fusionreactor.install.ServerInfo;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Holds per-request state: the request parameters from AbstractPage, the loaded server list, and
 * flags that carry the outcome of the action phase of handleRequest into its rendering phase. Only
 * an administrator can construct it.
 */
public class InstanceManagerPage extends AbstractPage
{
    /**
     * Raw list of ServerInfo objects. loadServers replaces it with the list decoded from
     * servers.xml, and saveServers writes it back. Entries are added or replaced through
     * ServerInfo.equals. The list must hold only ServerInfo objects, because it is cast element by
     * element and sorted with Collections.sort, which needs mutually Comparable elements.
     */
    public List targetServers = new ArrayList();

    /**
     * Built in the constructor as the start of a JavaScript assignment that leaves its string
     * literal open: document.location=" followed by this page's URL. renderScripts appends a
     * query, a closing quote and a concatenated argument to finish each statement.
     */
    private String redirectScript;

    /**
     * Appended after host and port when addToEnterpriseDashboard2 builds an instance URL; empty
     * when the j2ee.path setting is absent.
     */
    private String j2eePath = "";

    /** default port to use when adding an new instance of FusionReactor. */
    private String webServerPort = "";

    /**
     * Shown in a JavaScript alert on the next rendered main list while hasError is set, then
     * cleared to null.
     */
    private String message = "";

    /** true, if an error occured. */
    private boolean hasError = false;

    /** the topmost installation folder of FusionReactor. */
    private File installLocation;

    /**
     * Unique name of the server this installation runs in, read from install.serverUniqueName and
     * empty when unset. removeServerLink never offers removal of a server with this name.
     */
    private String serverUniqueName;

    /**
     * Last root directory used for a scan. It is echoed back into the scan form, so a further
     * render by this object shows the same start directory.
     */
    private String scanRootDir = "/";

    /**
     * Kept as text because it is echoed into the form unchanged. scanForServerType parses it and
     * falls back to depth 3 when it is not a number.
     */
    private String searchDepth = "2";

    /**
     * Set by loadServers and written by saveServers, so saveServers relies on loadServers having
     * run earlier in the request.
     */
    private File serversFile;

    /** true, if a instance was removed. */
    private boolean instanceRemoved = false;

    /** common command suffix for restart and stop commands. */
    private String commandSuffix = "";

    /**
     * Shared by all page objects and created once, by the first constructor call, for the
     * "instance" folder under the install location.
     */
    private static InstanceManager instanceManager = null;

    /**
     * Shared helper that supplies the host-name part of defaultInstanceName.
     */
    private static HostAddrUtility hostAddrUtility = new HostAddrUtility();

    /**
     * The access check runs first, so a caller without administrator rights gets
     * InsufficientPrivilegeException before any setting is read or the shared InstanceManager is
     * created. webServerPort is read without a default, and nextWebServerPort later parses it as
     * an integer.
     */
    public InstanceManagerPage( SecurityContext securityContext ) throws InsufficientPrivilegeException
    {
        setSecurityContext(securityContext);
        checkAccess(AccessLevel.ADMINISTRATOR, "Instance Manager");
        installLocation = new File(Configuration.settings.getValue("install_location"));
        if(instanceManager == null)
            instanceManager = InstanceManager.getManagerInstance(new File(installLocation, "instance"));        
        j2eePath = Configuration.settings.getValueWithDefault("j2ee.path", "");
        commandSuffix = Configuration.settings.getValueWithDefault("j2ee.command_suffix", "");
        webServerPort = Configuration.settings.getValue("webserver.port");
        serverUniqueName = Configuration.settings.getValueWithDefault("install.serverUniqueName", "");
        redirectScript = "document.location=\"" + HtmlUtil.buildAppUrl("finstance");
    }

    /**
     * Works in two passes over one mode value. The first if-chain performs the requested action
     * and records its outcome in hasError, message, instanceAdded or instanceRemoved. The second
     * chain renders a page. Action modes that do not end in a form mode fall through to the final
     * else and render the main list, which shows the recorded outcome as alerts.
     */
    public void handleRequest( Object[] o )
    {
        if(!Configuration.isEnterpriseLicensed())
        {
            HtmlPage page = new HtmlPage();
            page.setHeader("Error");
            // The license check comes before loadServers, so an unlicensed request neither reads
            // nor rewrites servers.xml.
            write(page.render() + "This version of FusionReactor is not licensed for enterprise use" + page.renderFooter());
            return;
        }

        // Rereads servers.xml on every request, so the actions below work on the stored list
        // rather than on whatever this object held before.
        loadServers();

        String mode = (String) parameters.get("mode");

        if(mode == null)
            mode = "view";

        // Reached from the dashboard link. A failure only sets the error text and logs it; the
        // main list, rendered by the fall-through, shows it in an alert.
        if(mode.equals("addToEnterpriseDashboard"))
        {
            String friName = (String)parameters.get("friName");
            try
            {
                addToEnterpriseDashboard2(friName);
                Configuration.log("Instance " + friName + " added to enterprise dashboard.");
            }
            catch(Exception e)
            {
                hasError = true;
                message = "Could not add FusionReactor instance " + friName + " to enterprise dashboard: ";
                message += e.getMessage();
                Configuration.log(message);
            }
        }
        else if(mode.equals("scanOrAdd"))
        {
            // The main form has two submit buttons, named add and scan. A browser sends only the
            // pressed button, so the parameter present picks the action; if both were present,
            // scan would win.
            String addParam = (String)parameters.get("add");
            String scanParam = (String)parameters.get("scan");
            if(scanParam != null)
            {
                // Both values are stored in fields so the re-rendered form shows them again. A
                // missing searchDepth makes Integer.parseInt fail inside scanForServerType, which
                // then uses depth 3.
                scanRootDir = (String)parameters.get("rootDir");
                searchDepth = (String)parameters.get("searchDepth");
                Configuration.log("Scanning localhost for target servers...");
                scanAllServerTypes(scanRootDir, searchDepth);
            }
            else if( addParam != null )
            {
                String serverTypeParam = (String)parameters.get("servertype");
                String serverPath = (String)parameters.get("serverpath");
                if(serverTypeParam != null && serverPath != null)
                {
                    // servertype carries the option index written by supportedServerOptions, an
                    // index into ServerInfo.SUPPORTED_SERVERS. A non-numeric value throws
                    // NumberFormatException out of handleRequest.
                    ServerInfo info = new ServerInfo(Integer.parseInt(serverTypeParam), serverPath);
                    // A path is kept only when ServerInfo finds at least one server instance under
                    // it. Removing before adding replaces an entry equal by ServerInfo.equals and
                    // moves it to the end, so adding the same server twice leaves one entry.
                    if(info.getInstances() != null && info.getInstances().length > 0)
                    {
                        targetServers.remove(info);
                        targetServers.add(info);
                        saveServers();
                    }
                    else
                    {
                        hasError = true;
                        message = "Can not add server: " + info.getName() + "\n";
                        // The alert text separates its two parts with a newline; the log gets the
                        // same text with that newline turned into a colon.
                        if(info.getHome() == null || info.getHome().length() == 0)
                            message += "Home directory must be specified!";
                        else
                            message += info.getHome() + " does not contain a suitable server!";
                        Configuration.log(message.replace('\n', ':'));
                    }
                }
            }
            // Switching to view makes the render pass show the main list with the updated servers.
            mode = "view";
        }
        else if(mode.equals("removeServer"))
        {
            // removeServer2 drops the first server whose unique name matches exactly and saves the
            // list; an unknown or missing name changes nothing. The mode is left as is and falls
            // through to the main list.
            String uniqueName = (String)parameters.get("uniqueName");
            removeServer2(uniqueName);
        }

        else if(mode.equals("removeinstancehandler"))
        {
            String friName = (String)parameters.get("friName");
            trimString(friName);
            Configuration.logDebug("Removing instance '"+friName+"'...");

            // On success the flag makes the main list ask for a server restart. On failure only
            // the log gets the error and its stack trace, and the page shows no alert.
            try
            {
                instanceManager.removeInstance(friName);
                Configuration.log("Instance " + friName + " removed.");
                instanceRemoved = true;
            }
            catch(Exception e)
            {
                Configuration.log("Could not remove FusionReactor instance " + friName);
                Configuration.log(stackTraceToString(e));
            }
            finally
            {
                mode = "view";
            }
        }
        //this is the mode that handles the installation
        else if(mode.equals("addinstancehandler"))
        {
            // Reads every field of the install form. iName and uName come from the hidden fields
            // that identify the chosen server instance, and webapp is sent only when the form
            // offered a web application list.
            String instanceName = (String)parameters.get("instancename");
            String password = (String)parameters.get("administratorpassword");
            String confirmedPassword = (String)parameters.get("administratorconfirm");
            String managerPassword = (String)parameters.get("managerpassword");
            String confirmedManagerPassword = (String)parameters.get("managerconfirm");
            String observerPassword = (String)parameters.get("observerpassword");
            String confirmedObserverPassword = (String)parameters.get("observerconfirm");
            String iName = (String)parameters.get("iName");
            String uName = (String)parameters.get("uName");
            String webapp = (String)parameters.get("webapp");
            String ipAddress = (String)parameters.get("ipaddr");

            // trim values
            instanceName = trimString(instanceName);
            String instancePort = trimString((String)parameters.get("instanceport"));
            iName = trimString(iName);
            // Passwords and the IP address are not trimmed, so spaces typed into a password are
            // kept.
            uName = trimString(uName);

            try
            {
                // The administrator password is mandatory and is checked in this order: present,
                // equal to its confirmation, at least five characters. For example, "abcd" typed
                // twice fails only the length rule, while "abcde" against "abcdf" fails the match
                // rule first. Each failure is an InstanceManagerException whose message becomes
                // the alert.
                if(password == null || password.equals(""))
                    throw new InstanceManagerException("You must specify an Administrator password.");
                else if(password != null && !password.equals(confirmedPassword))
                    throw new InstanceManagerException("The passwords are not identical.");
                else if(password.length() < 5)
                    throw new InstanceManagerException("The password must be at least 5 characters long");

                // Manager and observer passwords are optional and are compared with their
                // confirmation only when sent. The form states that an empty one disables that
                // user.
                if(managerPassword != null && !managerPassword.equals(confirmedManagerPassword))
                    throw new InstanceManagerException("The passwords are not identical.");

                if(observerPassword != null && !observerPassword.equals(confirmedObserverPassword))
                    throw new InstanceManagerException("The passwords are not identical.");

                // get the server selected on the webpage
                FusionReactorInstance reactorInstance = new FusionReactorInstance();
                // reactorInstance gathers the whole installation request; nothing is installed
                // until createInstance below.
                reactorInstance.setFusionReactorHome(installLocation);
                reactorInstance.setInstanceName(iName);//create the right Fusion Reactor Instance
                // uName must name a server in targetServers and iName one of its instances; both
                // lookups use the list reloaded at the start of this request.
                ServerInfo server = findServerByUniqueName(uName);
                InstanceInfo instanceinfo = server.getInstance(iName);
                // get old sharedlib and defaultwebdescriptor and change it by the new one
                String sharedlib =  instanceinfo.getSharedLibFolder();
                String weborxml = instanceinfo.getDefaultWebDescriptor();
                // Occurrences of the literal text in these paths are replaced by the chosen web
                // application, so the instance goes into that application's folders. For example,
                // with webapp shop, a shared library folder /srv/<literal>/lib becomes
                // /srv/shop/lib. replaceAll reads its first argument as a regular expression,
                // which here holds only plain letters.
                String newsharedlib = sharedlib.replaceAll("servletexec", webapp);
                String newweborxml = weborxml.replaceAll("servletexec", webapp);
                server.getInstance(iName).setSharedLibFolder(newsharedlib);
                server.getInstance(iName).setDefaultWebDescriptor(newweborxml);

                //set the server and instance and instancename and
                reactorInstance.setServerInfo(server);
                // Name, port, the three role passwords and the IP address are passed on as entered
                // in the form.
                reactorInstance.setReactorInstanceName(instanceName);
                reactorInstance.setWebServerPort(instancePort);
                reactorInstance.setPassword(AccessLevel.ADMINISTRATOR, password);
                reactorInstance.setPassword(AccessLevel.MANAGER, managerPassword);
                reactorInstance.setPassword(AccessLevel.OBSERVER, observerPassword);
                reactorInstance.setIpAddress(ipAddress);
                // install the instance
                instanceManager.createInstance(reactorInstance);
                // Runs after createInstance because it loads and rewrites reactor.conf inside the
                // new instance's folder. Its own failures are only logged, so the instance still
                // counts as added.
                writeInstanceProperties(server, reactorInstance);
                Configuration.log("Added new instance " + instanceName);
                // Read in the render pass, which alerts that the server must be restarted and then
                // clears the flag.
                instanceAdded = true;

                // On failure the mode stays addinstancehandler. That matches no render branch, so
                // the main list is shown with the error alert.
                mode = "view";
            }
            catch(Exception e)
            {
                hasError = true;
                // The alert shows the exception message with everything up to and including its
                // first colon removed, falling back to toString when there is no message. For
                // example, "x.y.SomeException: Port in use" becomes "Port in use", while text
                // without a colon stays whole. The full stack trace goes only to the debug log.
                message = e.getMessage();
                if(message == null)
                    message = e.toString();
                if(message != null)
                {
                    int ind = message.indexOf(":");
                    message = message.substring(ind + 1).trim();
                }
                Configuration.log("Could not add FusionReactor instance.");
                Configuration.logDebug(stackTraceToString(e));
            }
        }
        // Render pass. Apart from the two form modes and modify, every mode, including view and
        // any unknown value, reaches the final else and shows the main list.
        if(mode.equals("addserver"))
        {
            // Stand-alone add-server page whose form posts to mode addserverhandler. The main list
            // instead embeds addServerForm inside a form that posts to scanOrAdd.
            HtmlPage page = new HtmlPage();
            page.setHeader("Instances &nbsp;|&nbsp; Add Server");
            String url = HtmlUtil.buildCommandUrl("finstance", "?mode=addserverhandler");
            page.setForm("addserver", url);
            page.disableFormInit();
            page.setBackUrl(HtmlUtil.buildAppUrl("finstance"));

            write(page.render());

            write("<div class='formSection'>Add Server</div>");
            write(HtmlUtil.getBasePath());
            write("<br>");
            write("<div align='center'>");

            write("<table width='90%' cellspacing='0' cellpadding='0' border='0'>");

            write("<tr>");
            write("<td width='15' valign='top'>");
            write("<img src='" + HtmlUtil.buildServeUrl("valid.gif") + "' name='servertype'>");
            write("</td>");
            write("<td width='20%' nowrap valign='top'>");
            write("Server Type:&nbsp;");
            write("</td>");
            write("<td width='30%' valign='top'>");
            write("<select name='servertype'>");
            write(supportedServerOptions());
            write("</select>");
            write("<br>");
            write("<td width='50%' valign='top'>");
            write("What sort of server do you want to add?");
            write("<br><br>");
            write("</td>");
            write("</tr>");


            write("<tr>");
            write("<td width='15' valign='top'>");
            write("<img src='" + HtmlUtil.buildServeUrl("valid.gif") + "' name='serverpath'>");
            write("</td>");
            write("<td width='20%' nowrap valign='top'>");
            write("Server Path:&nbsp;");
            write("</td>");
            write("<td width='30%' valign='top'>");
            write("<input type='text' size='38' name='serverpath'>");
            write("<br>");
            write("<td width='50%' valign='top'>");
            write("The path to the root directory of the server.<br><br>");
            write("</td>");
            write("</tr>");
            write("</table>");

            write("</div>");

            write(HtmlUtil.getCommandBasePath());
            write("<br>");
            write(HtmlUtil.getBasePath());

            write("<div align='center'><br>");
            write("<input type='submit' value='Add Server'><br>");
            write("<br>");
            write("</div>");

            write(HtmlUtil.getCommandBasePath());

            write(page.renderFooter());
        }
        else if(mode.equals("addinstance"))
        {
            // idName is the suggested name built by defaultInstanceName as instance, short name
            // and host joined with dots. The test below looks for the dotted literal after the
            // second character, and only a match turns on the web application list.
            String idName =  (String)parameters.get("idName");
            if(idName == null)
                idName = "";
            // check for servletexec in idName.
            boolean isSEServer = ( idName.indexOf(".servletexec.") > 1 );
            // Stays empty unless that test passed, so the form then has no web application row and
            // sends no webapp parameter.
            StringBuffer webApps = new StringBuffer();
            if(isSEServer)
            {// we must add a selection list with the webapps contained in /webapps
                String instanceName = (String)parameters.get("iName");
                String name = (String)parameters.get("uName");

                // uName and iName come from the add link and must identify a known server and one
                // of its instances.
                ServerInfo server = findServerByUniqueName(name);
                InstanceInfo instance = server.getInstance(instanceName);
                List webapplist = instance.getWebAppFolders();
                String[] weblist = (String[]) webapplist.toArray(new String[0]);

                webApps.append("<tr>");
                    webApps.append("<td width='20%' nowrap valign='top'>Web Application:&nbsp;</td>");
                    webApps.append("<td width='30%' valign='top' colspan='2'>");
                        webApps.append("<select style='width:200px;overflow:hidden;' name='webapp' size='1'>");
                        for (int m=0; m < weblist.length; m++)
                        {
                            webApps.append("<option>");
                                // Each web application folder is offered by its last path segment;
                                // for example, /opt/srv/webapps/shop appears as shop. That segment
                                // is what the handler substitutes into the library and descriptor
                                // paths.
                                String value = weblist[m].substring(weblist[m].lastIndexOf("/") + 1);
                                webApps.append(value);
                            webApps.append("</option>");
                        }
                        webApps.append("</select>");
                    webApps.append("<br>");
                    webApps.append("<td width='50%' valign='top'>The web application on which the instance should be installed.");
                    webApps.append("<br><br></td>");
                webApps.append("</tr>");

            }

            // create IP select
            StringBuffer ipField = new StringBuffer();
            // The IP choices are every address HostAddrUtility reports, followed by 127.0.0.1. The
            // finally block appends that entry even when the lookup fails, so the list is never
            // empty. With a single-line select the first option is preselected, so loopback is the
            // default only when no other address was found.
            ipField.append("<tr>");
                ipField.append("<td width='20%' nowrap valign='top'>IP Address:&nbsp;</td>");
                ipField.append("<td width='30%' valign='top' colspan='2'>");
                ipField.append("<select style='width:200px;overflow:hidden;' name='ipaddr' size='1'>");
                try
                {
                    HostAddrUtility ha = new HostAddrUtility();
                    String[] ipaddr = ha.getIPAddresses();
                    for (int m=0; m < ipaddr.length; m++)
                    {
                        ipField.append("<option>");
                            ipField.append(ipaddr[m]);
                        ipField.append("</option>");
                    }
                }
                catch (Exception e)
                {
                    Configuration.logError(
                        "A problem occured while retrieving IP addresses of this computer.",e);
                }
                finally
                {
                    ipField.append("<option>");
                        String value = "127.0.0.1";
                        ipField.append(value);
                    ipField.append("</option>");
                }
                ipField.append("</select>");
                ipField.append("<br>");
                ipField.append("<td width='50%' valign='top'>The IP address used to access the instance.");
                ipField.append("<br><br></td>");
            ipField.append("</tr>");

            // check if we know the port
            String instancePort = (String)parameters.get("idPort");
            // A missing idPort leaves the port field empty; the add link normally supplies the
            // value from nextWebServerPort.
            if(instancePort == null)
                instancePort = "";

            // now it's time for the big story
            HtmlPage page = new HtmlPage();
            page.setHeader("Instances &nbsp;|&nbsp; Install Instance");
            // The form posts to addinstancehandler. The hidden uName and iName fields written near
            // the end carry the chosen server and instance to it.
            String url = HtmlUtil.buildCommandUrl("finstance", "?mode=addinstancehandler");
            page.setForm("addinstance", url);
            page.setBackUrl(HtmlUtil.buildAppUrl("finstance"));

            write(page.render());

            write("<div class='formSection'>Add FusionReactor Instance</div>");
            write(HtmlUtil.getBasePath());
            write("<br>");
            write("<div align='center'>");

            // javascript snippet that allows the synchronization of all password fields.
            // the passwords will become read-only.
            write("<script language='javascript'>");
            // While the allthesame box is checked, the manager and observer fields mirror the
            // administrator fields. Their earlier values are saved in the tmpField variables so
            // that unchecking restores them.
            write("var tmpField1='';");
            write("var tempField2='';");
            write("var tmpField3='';");
            write("var tempField4='';");
            write("function clickAllSame()");
                write("{");
                    write("if(document.forms['addinstance'].elements['allthesame'].checked)");
                    write("{");
                        write("tmpField1=document.forms['addinstance'].elements['managerpassword'].value;");
                        write("tmpField2=document.forms['addinstance'].elements['managerconfirm'].value;");
                        write("tmpField3=document.forms['addinstance'].elements['observerpassword'].value;");
                        write("tmpField4=document.forms['addinstance'].elements['observerconfirm'].value;");
                        write("document.forms['addinstance'].elements['managerpassword'].value=document.forms['addinstance'].elements['administratorpassword'].value;");
                        write("document.forms['addinstance'].elements['managerconfirm'].value=document.forms['addinstance'].elements['administratorconfirm'].value;");
                        write("document.forms['addinstance'].elements['observerpassword'].value=document.forms['addinstance'].elements['administratorpassword'].value;");
                        write("document.forms['addinstance'].elements['observerconfirm'].value=document.forms['addinstance'].elements['administratorconfirm'].value;");
                        write("document.forms['addinstance'].elements['managerpassword'].readOnly=true;");
                        write("document.forms['addinstance'].elements['managerconfirm'].readOnly=true;");
                        write("document.forms['addinstance'].elements['observerpassword'].readOnly=true;");
                        write("document.forms['addinstance'].elements['observerconfirm'].readOnly=true;");
                    write("}");
                    write("else");
                    write("{");
                        write("document.forms['addinstance'].elements['managerpassword'].value=tmpField1;");
                        write("document.forms['addinstance'].elements['managerconfirm'].value=tmpField2;");
                        write("document.forms['addinstance'].elements['observerpassword'].value=tmpField3;");
                        write("document.forms['addinstance'].elements['observerconfirm'].value=tmpField4;");
                        write("document.forms['addinstance'].elements['managerpassword'].readOnly=false;");
                        write("document.forms['addinstance'].elements['managerconfirm'].readOnly=false;");
                        write("document.forms['addinstance'].elements['observerpassword'].readOnly=false;");
                        write("document.forms['addinstance'].elements['observerconfirm'].readOnly=false;");
                    write("}");
                write("}");
                // Called on each key press in the administrator fields, so the mirrored copies
                // follow what is typed while the box is checked.
                write("function changePassword()");
                write("{");
                    write("if(document.forms['addinstance'].elements['allthesame'].checked)");
                    write("{");
                        write("document.forms['addinstance'].elements['managerpassword'].value=document.forms['addinstance'].elements['administratorpassword'].value;");
                        write("document.forms['addinstance'].elements['observerpassword'].value=document.forms['addinstance'].elements['administratorpassword'].value;");
                    write("}");
                write("}");
                write("function changeConfirm()");
                write("{");
                    write("if(document.forms['addinstance'].elements['allthesame'].checked)");
                    write("{");
                        write("document.forms['addinstance'].elements['managerconfirm'].value=document.forms['addinstance'].elements['administratorconfirm'].value;");
                        write("document.forms['addinstance'].elements['observerconfirm'].value=document.forms['addinstance'].elements['administratorconfirm'].value;");
                    write("}");
                write("}");
            write("</script>");

            write("<table width='90%' cellspacing='0' cellpadding='0' border='0'>");

            write("<tr>");
            write("<td width='20%' nowrap valign='top'>Name:&nbsp;</td>");
            write("<td width='30%' valign='top' colspan='2'>");
            write("<input ");
                write("style='width:200px;overflow:hidden;'");
                // Request values are HTML-escaped before they go inside single-quoted value
                // attributes; escapeHtml writes a quote as &#39;.
                write(" type='text' name='instancename' value='");write(escapeHtml(idName));write("'>");
            write("<br>");
            write("<td width='50%' valign='top'>The unique name for the instance. " +
                "The instance name must not contain one of the following characters: " +
                "\\, /, :, *, ?, \", >, <, |" +
                "<br><br></td>"
            );
            write("</tr>");

            // the (optional) web application list
            write(webApps.toString());
            // ip addresses field
            write(ipField.toString());

            write("<tr>");
            write("<td width='20%' nowrap valign='top'>Port:&nbsp;</td>");
            write("<td width='30%' valign='top' colspan='2'>");
            write("<input type='text' ");
                write("style='width:200px;overflow:hidden;'");
                write(" name='instanceport' value='"); write(escapeHtml(instancePort)); write("'>");
            write("<br>");
            write("<td width='50%' valign='top'>The port number of the built-in web server " +
                "of the instance. Make sure the number is not already in use. It must " +
                "be an integer value between 1 and 32767" +
                "<br><br></td>"
            );
            write("</tr>");

            write("<tr>");
            write("<td width='20%' nowrap valign='top'>&nbsp;</td>");
            write("<td width='15%' valign='top'>Password</td>");
            write("<td width='15%' valign='top'>Confirm</td>");
            write("<td width='50%' valign='top' rowspan='2'>A password to protect the access to the " +
                "instance. The password must be at least five characters long.<br><br></td>"
            );
            write("</tr>");

            write("<tr>");
            write("<td width='20%' nowrap valign='top' rowspan='2'>Administrator:&nbsp;</td>");
            write("<td width='15%' valign='top'>");
            write("<input type='password' size='10' name='administratorpassword' onkeyup='changePassword()'><br>");
            write("</td>");
            write("<td width='15%' valign='top'>");
            write("<input type='password' size='10' name='administratorconfirm' onkeyup='changeConfirm()'><br>");
            write("</td>");
            write("</tr>");

            write("<tr>");
            write("<td width='30%' valign='top' colspan='2'>");
            write("<input type='checkbox' name='allthesame' onclick='clickAllSame()'> Use the same password for all users.<br>");
            write("</td>");
            write("</tr>");

            write("<tr>");
            write("<td width='20%' nowrap valign='top'>Manager:&nbsp;</td>");
            write("<td width='15%' valign='top'>");
            write("<input type='password' size='10' name='managerpassword'><br>");
            write("</td>");
            write("<td width='15%' valign='top'>");
            write("<input type='password' size='10' name='managerconfirm'><br>");
            write("</td>");
            write("<td width='50%' valign='top' rowspan='2'>Please note that setting the Manager or Observer passwords to an empty string will disable that type of user on the FusionReactor login screen.<br><br></td>");
            write("</tr>");

            write("<tr>");
            write("<td width='20%' nowrap valign='top'>Observer:&nbsp;</td>");
            write("<td width='15%' valign='top'>");
            write("<input type='password' size='10' name='observerpassword'><br>");
            write("</td>");
            write("<td width='15%' valign='top'>");
            write("<input type='password' size='10' name='observerconfirm'><br>");
            write("</td>");
            write("</tr>");

            write("<tr>");
            write("<td colspan='4'><br>");
            write("</td>");
            write("</tr>");
            write("</table>");

            write("</div>");

            write(HtmlUtil.getCommandBasePath());
            write("<br>");
            write(HtmlUtil.getBasePath());

            write("<div align='center'>");
            // parameters.get returns the raw request value; when it is absent, escapeHtml writes
            // the text null.
            write("<input type='hidden' name='uName' value='");write(escapeHtml(parameters.get("uName")));write("'>");
            write("<input type='hidden' name='iName' value='");write(escapeHtml(parameters.get("iName")));write("'><br>");
            write("<input type='submit' value='Install Instance'><br>");
            write("<br>");
            write("</div>");

            write(HtmlUtil.getCommandBasePath());

            write(page.renderFooter());
        }
        else if(mode.equals("modify"))
        {
           // modify only writes a log line and renders no output.
           Configuration.log("modify");
        }
        else
        {
            HtmlPage page = new HtmlPage();

            page.setHeader("Instances &nbsp;|&nbsp; Instance Manager");
            // The whole main list is one form posting to scanOrAdd, so the add and scan buttons
            // from addServerForm both submit it.
            String url = HtmlUtil.buildCommandUrl("finstance", "?mode=scanOrAdd");
            page.setForm("server", url);
            write(page.render());

            // renderScripts supplies the addInstance, removeInstance, addToEnterpriseDashboard and
            // removeServer functions that the links from renderServerList call.
            write(renderScripts());
            write(addServerForm());
            write(renderServerList());

            if(hasError)
            {
                // Double quotes become single quotes first, and escapeJavaScript then escapes
                // those. So Port "8089" in use reaches alert() as 'Port \'8089\' in use'. Clearing
                // hasError and message afterwards keeps a later render by this object from
                // repeating the alert.
                message = message.replaceAll("\"", "'");
                message = escapeJavaScript(message);
                write("<script type='text/javascript'>alert('" + message + "');" +
                    "</script>");
                hasError = false;
                message = null;
                mode = "addinstance";
            }
            if(instanceAdded)
            {
                write("<script type='text/javascript'>alert('Please restart the " +
                    "server to activate the new FusionReactor Instance.');</script>");
                instanceAdded = false;
            }
            if(instanceRemoved)
            {
                write("<script type='text/javascript'>alert('Please restart the " +
                    "server to terminate the FusionReactor instance.');</script>");
                instanceRemoved = false;
            }
            write(page.renderFooter());
        }
    }

    /**
     * Returns the next available enterpise dashboard id.
     *
     * @param config The configuration settings.
     * @return The next available id.
     */
    private int nextRemotingServerId( ConfigSettings config )
    {
        // Returns one more than the largest id among the configured remoting servers, or 0 when
        // there are none. For count 3 and ids 0, 5, 2, the maximum goes to 1, then 6, and stays 6
        // for id 2, so 6 is returned. getInt is used without a default, so each index below the
        // count is expected to have an id.
        int maxId = 0;
        int count = config.getIntWithDefault( "remoting.server.count", 0 );

        for( int i = 0; i < count; i++ )
        {
            int id = config.getInt( "remoting.server." + i + ".id" );

            if( id >= maxId )
                maxId = id + 1;
        }

        return maxId;
    }

    /**
     * Adds a FusionReactor instance to the enterprise dashboard.
     *
     * @param instanceName The name of the instance.
     */
    private void addToEnterpriseDashboard2(String instanceName)
            throws FileNotFoundException, ConfigurationInvalidException, IOException
    {
        // The changes are made on a clone of the live settings, and
        // WriteConfiguration.saveConfiguration receives the clone together with the live settings.
        // The new entry takes the slot at the current count, so with two dashboard servers the
        // keys start with remoting.server.2 and the count becomes 3.
        FusionReactorInstance instance = instanceManager.getInstance(instanceName);

        ConfigSettings settings = (ConfigSettings) Configuration.settings.clone();

        int index = settings.getIntWithDefault("remoting.server.count", 0);

        // add mandatory properties
        settings.setValue( "remoting.server." + index + ".id", String.valueOf( nextRemotingServerId( settings ) ) );
        settings.setValue( "remoting.server." + index + ".name", instanceName);
        // The entry carries the instance's administrator password as returned by the
        // InstanceManager.
        settings.setValue( "remoting.server." + index + ".password", instance.getPassword( AccessLevel.ADMINISTRATOR ) );
        settings.setValue( "remoting.server." + index + ".online", "true");

        // construct URL to the instance
        String url = "http://" + instance.getIpAddress() + ":"
            + instance.getWebServerPort() + j2eePath;
        settings.setValue("remoting.server." + index + ".url", url);
        settings.setValue("remoting.server.count", String.valueOf(index + 1));
        WriteConfiguration.saveConfiguration(settings, null, Configuration.settings,
            "FusionReactor (InstanceManager: " + new Date().toString() + ")");
    }

    /**
     * Set after a successful install and cleared once the main list has shown the restart alert.
     */
    private boolean instanceAdded = false;

    /**
     * Search for J2EE server types in a spezified directory.
     *
     * @param matchPattern The regular expression pattern by which to
     * identify the installation directory.
     * @param serverId The id of the server identified by the regular
     * expression.
     * @param serverKind The kind of server searched for.
     * @param rootDir The root directory from which the search is
     * started.
     * @param searchDepth The search depth to be used.
     * @param timeAmount The amount of time to be used for the search.
     */
    private void searchForServers( String matchPattern,
                                   final int serverId,
                                   final int serverKind,
                                   String rootDir, int searchDepth, long timeAmount )
    {
        // FileSearch is given its root, depth, pattern, listener and duration before startSearch.
        // Each matching file is turned into a ServerInfo of the given id inside the listener.
        FileSearch fileSearch = new FileSearch();

        fileSearch.setRoot( new File( rootDir ) );
        fileSearch.setSearchDepth( searchDepth );
        fileSearch.setMatchPattern( matchPattern );
        fileSearch.addFileSearchEventListener(new FileSearchEventListener()
        {

            @Override
            public void matchedFile( File file )
            {
                ServerInfo serverInfo = new ServerInfo( serverId, file );

                // A match is kept only when ServerInfo finds server instances under it. A home
                // equal to the fixed subfolder of installLocation tested below is skipped.
                InstanceInfo[] instanceInfo = serverInfo.getInstances();
                if( instanceInfo == null || instanceInfo.length <= 0 )
                {
                    // don't list any server if we can't find an instance
                }
                else
                    if( new File(serverInfo.getHome()).equals(new File(installLocation,"tomcat")))
                    {
                        // exclude tomcat FR.
                    }
                    else
                    {
                        // contains and remove use ServerInfo.equals, so a server found again by a
                        // later scan replaces the stored entry instead of adding a second one.
                        if( !targetServers.contains( serverInfo ) )
                        {
                            targetServers.add( serverInfo );
                            Configuration.log( "Instance Manager: Added new target server " + serverInfo + "." );
                        }
                        else
                        {
                            // remove target server, the remove changes the list size and we can easily add new data to it.
                            targetServers.remove( serverInfo );
                            targetServers.add( serverInfo );
                            Configuration.log( "Instance Manager: Updated target server " + serverInfo + "." );
                        }
                    }
            }

            public void skippedFile( File file )
            {
            }

        } );

        fileSearch.setSearchDuration( timeAmount );

        fileSearch.startSearch();
    }

    /**
     * Scans the specified root directory for instances of the
     * specified server and add them to the list of servers.
     *
     * @param matchPattern The regular expression pattern by which to
     * identify the installation directory.
     * @param serverId The id of the server identified by the regular
     * expression.
     * @param rootDir The root directory from which the search is
     * started.
     * @param searchDepth The search depth to be used.
     */
    private void scanForServerType( String matchPattern, int serverId, String rootDir, String searchDepth )
    {
        // A searchDepth that is null or not a number falls back to 3, not to the form's initial 2.
        // Each call is limited to 5 * 60 * 1000 = 300000 milliseconds of search time.
        int depth;

        try
        {
            depth = Integer.parseInt( searchDepth );
        }
        catch( Exception e )
        {
            depth = 3;
        }

        // search for at most five minutes
        searchForServers( matchPattern, serverId, 2, rootDir, depth, 5 * 60 * 1000 );
    }

    /**
     * Construct a link to add a new instance of
     * FusionReactor to the selected
     * instance of the selected server.
     * @param info The selected target server.
     * @param serverInstance The selected server instance.
     * @return The rendered link.
     */
    private String addInstanceLink( ServerInfo info, InstanceInfo serverInstance )
    {
        // The add link is offered only while no reactor instance is installed on this server
        // instance; otherwise an inactive icon is shown. The link passes the server's unique name,
        // the instance name, a suggested name and the port from nextWebServerPort to addInstance,
        // which opens the install form with them as uName, iName, idName and idPort.
        StringBuffer b = new StringBuffer();
        String instanceName = serverInstance.getName();
        if( !isInstalled( info, instanceName ) )
        {
            String title = "Click here to add a new instance of FusionReactor to the " + instanceName + " instance of this server";
            b.append("<a href='javascript:addInstance(\"");
            // Each argument goes through escapeJavaScriptAttribute because it sits in a JavaScript
            // string inside a single-quoted href.
            b.append(escapeJavaScriptAttribute(info.getUniqueName()));
            b.append("\",\"");
            b.append(escapeJavaScriptAttribute(instanceName));
            b.append("\",\"");
            b.append(escapeJavaScriptAttribute(defaultInstanceName(info.getShortName(), instanceName)));
            // get ports
            b.append("\",\"");
            b.append(escapeJavaScriptAttribute(nextWebServerPort()));
            b.append("\")'><img src='");
            b.append(HtmlUtil.buildServeUrl("instance-add.gif"));
            b.append("' ");
            b.append("alt='" + escapeHtml(title) + "' ");
            b.append("title='" + escapeHtml(title) + "' ");
            b.append("border='0'></a>");
        }
        else
        {
            b.append("<img src='");
            b.append(HtmlUtil.buildServeUrl("instance-add-off.gif"));
            b.append("' border='0'>");
        }
        return b.toString();
    }

    /**
     * Add a HTML form to add a new server manually.
     * @return The rendered form.
     */
    private String addServerForm()
    {
        StringBuffer b = new StringBuffer();

        b.append("<div class='formSection'>Add Server</div>");
        b.append(HtmlUtil.getBasePath());
        b.append("<br>");
        b.append("<input type='submit' name='add' value='Add Server'>");
        b.append("&nbsp;");
        b.append("<select name='servertype'>");
        b.append(supportedServerOptions());
        b.append("</select>");

        b.append("&nbsp;&nbsp;&nbsp;");

        b.append("Server Root Directory");
        b.append("&nbsp;");
        b.append("<input type='text' size='35' name='serverpath'>");

        b.append("<br><br>");

        b.append("<input type='submit' name='scan' value='Scan System'>");
        b.append("&nbsp;starting from directory&nbsp;");
        b.append("<input name='rootDir' type='text' size='35' maxlength='512' value='");
        b.append(escapeHtml(scanRootDir));
        b.append("'>");
        b.append("&nbsp;not exceeding&nbsp;");
        b.append("<input name='searchDepth' type='text' size='2' maxlength='2' value='");
        b.append(escapeHtml(searchDepth));
        b.append("'>");
        b.append("&nbsp;sub directory levels.");

        b.append("<br><br>");
        b.append(HtmlUtil.getCommandBasePath());
        b.append("<br><br>");

        return b.toString();
    }

    /**
     * Computes a default name for the FusionReactor instance by
     * combining the instance name, the short name of the server
     * and the host name.
     * @param installLocation The short name of the server.
     * @param instanceName The selected instance name.
     * @return The default name.
     */
    private String defaultInstanceName(String installLocation, String instanceName)
    {
        // Joins the server instance name, the server's short name and the local host name with
        // dots. Instance default, short name abc and host web1 give default.abc.web1. The
        // parameter named installLocation holds the short name and hides the field of that name.
        return instanceName + "." + installLocation + "." + hostAddrUtility.getHostName();
    }

    /**
     * Computes a default web server port for a new FusionReactor
     * instance by incrementing the highest web server port of this
     * server and the already installed FusionReactor instances.
     * @return The default port.
     */
    private String nextWebServerPort()
    {
        // Starts from this installation's own web server port, takes the highest port of any
        // instance known to InstanceManager, and adds one. With webServerPort 8088 and instances
        // on 8089 and 8095 the result is "8096"; with no instances it is "8089". The setting and
        // every instance port must parse as integers, or NumberFormatException is thrown.
        int port = Integer.valueOf(webServerPort).intValue();
        List instances = instanceManager.getInstances();
        for(int i=0; i < instances.size(); i++)
        {
            FusionReactorInstance instance = (FusionReactorInstance) instances.get(i);
            int instancePort = Integer.parseInt(instance.getWebServerPort());
            if(port < instancePort)
            {
                port = instancePort;
            }
        }
        return String.valueOf(port + 1);
    }

    /**
     * Construct a link to remove an instance of
     * FusionReactor from the selected
     * instance of the selected server.
     * @param info The selected target server.
     * @param serverInstance The selected server instance.
     * @return The rendered link.
     */
    private String uninstallLink(ServerInfo info, InstanceInfo serverInstance)
    {
        // The remove link needs an installed instance, its name present in the
        // instancemanager.instances setting, and a port different from this installation's own.
        // The instance on webServerPort therefore cannot be removed from here. The port test
        // compares the strings, not numbers.
        StringBuffer b = new StringBuffer();
        String instanceName = serverInstance.getName();
        FusionReactorInstance fusionInstance = findInstance(info, instanceName);

        if(isInstalled(info, instanceName) &&
                isInstanceConfigured(fusionInstance) &&
                webServerPort.compareTo(fusionInstance.getWebServerPort()) != 0)
        {
            String friName = fusionInstance.getReactorInstanceName();
            String title = "Click here to uninstall the FusionReactor instance " + friName;

            b.append("<a href='javascript:removeInstance(\"");
            b.append(escapeJavaScriptAttribute(friName));
            b.append("\")'><img src='");
            b.append(HtmlUtil.buildServeUrl("iconDelete.gif"));
            b.append("' ");
            b.append("alt='" + escapeHtml(title) + "' ");
            b.append("title='" + escapeHtml(title) + "' ");
            b.append("border='0'></a>");
        }
        else
        {
            b.append("<img src='");
            b.append(HtmlUtil.buildServeUrl("iconDelete-off.gif"));
            b.append("' border='0'>");
        }
        return b.toString();
    }

    private boolean isInstanceConfigured(FusionReactorInstance instance)
    {
        // True when the reactor instance name occurs anywhere in the instancemanager.instances
        // text; a null instance gives false.
        if(instance != null)
        {
            String instances = Configuration.settings.getValueWithDefault("instancemanager.instances", "");
            String instName = instance.getReactorInstanceName();
            int index = instances.indexOf(instName);
            return index != -1;
        }
        return false;
    }

    /**
     * Construct a link to remove the selected server from the list of
     * servers.
     * @param info The selected target server.
     * @return The rendered link.
     */
    private String removeServerLink( ServerInfo info )
    {
        StringBuffer b = new StringBuffer();
        String uniqueName = info.getUniqueName();
        // Removal is offered only for a server other than the one hosting this installation, and
        // only while no reactor instance is recorded on it; otherwise an inactive icon is shown.
        if( !serverUniqueName.equals( uniqueName ) && !hasInstanceOnServer( info ) )
        {
            String title = "Click to remove " + info.getName() + " from this list";
            b.append( "<a href='javascript:removeServer(\"" );
            b.append( escapeJavaScriptAttribute( uniqueName ) );
            b.append( "\")'><img src='" );
            b.append( HtmlUtil.buildServeUrl( "instance-del.gif" ) );
            b.append( "' " );
            b.append( "alt='" + escapeHtml( title ) + "' " );
            b.append( "title='" + escapeHtml( title ) + "' " );
            b.append( "border='0'></a>" );
        }
        else
        {
            b.append( "<img src='" );
            b.append( HtmlUtil.buildServeUrl( "instance-del-off.gif" ) );
            b.append( "' border='0'>" );
        }
        return b.toString();
    }

    /**
     * Lookup an existing instance of FusionReactor.
     * @param info The target server to scan for an instance.
     * @param instanceName The instance name.
     * @return The FusionReactor instance or <tt>null</tt>.
     */
    private FusionReactorInstance findInstance(ServerInfo info, String instanceName)
    {
        // Linear search over every instance known to InstanceManager. A match needs the exact
        // server instance name and a ServerInfo equal to info. Returns the first match, or null.
        List instances = instanceManager.getInstances();
        for(int i = 0; i < instances.size(); i++)
        {
            FusionReactorInstance instance = (FusionReactorInstance) instances.get(i);

            if(instance.getInstanceName().equals(instanceName) &&
                    instance.getServerInfo().equals(info))
            {
                // instance found
                return instance;
            }
        }
        return null;
    }

    /**
     * Construct the HTML list of all supported J2EE servers and their
     * instances.
     * @return The rendered server list.
     */
    private String renderServerList()
    {
        StringBuffer b = new StringBuffer();

        b.append("<div class='formSection'>Manage Instances</div>");

        b.append("<table width='100%' border='0' cellspacing='0' cellpadding='2' class='tableContent'>");

        // sort the server list
        Collections.sort(targetServers);

        // iterate through all availabe servers
        for(int x = 0; x < targetServers.size(); x++)
        {
            // targetServers was sorted in place just above by ServerInfo's natural order. Each
            // visible server gets a header row with its remove link and unique name, then a row
            // holding a nested table of its instances.
            ServerInfo server = (ServerInfo) targetServers.get(x);
            String uniqueName = server.getUniqueName();

            if(isServerVisible(server))
            {
                b.append("<tr>");
                b.append("<td nowrap valign='top' align='center'>");
                b.append(removeServerLink(server));
                b.append("</td>");
                b.append("<td class='largerText'>");
                b.append(escapeHtml(uniqueName));
                b.append("<br>");
                b.append("</td>");
                b.append("</tr>");

                b.append("<tr class='tableRow'><td></td><td>");
                // A server without an instance array gets an empty row instead of a table.
                InstanceInfo[] serverInstances = server.getInstances();
                if(serverInstances != null)
                {
                    b.append("<table width='100%' cellspacing='1' cellpadding='1' class='dataTable'>");
                    for(int i = 0; i < serverInstances.length; i++)
                    {
                        String friName = "-";
                        String webPort = "-";
                        String instanceName = serverInstances[i].getName();
                        // Reactor name and port are filled in only when an installed instance
                        // exists and its ServerInfo has the same id as this server; otherwise both
                        // show "-".
                        FusionReactorInstance instance = findInstance(server, instanceName);
                        if(instance != null)
                        {
                            if(instance.getServerInfo().getId() == server.getId())
                            {
                                friName = instance.getReactorInstanceName();
                                webPort = instance.getWebServerPort();
                            }
                        }

                        if(isInstanceVisible(server, serverInstances[i]))
                        {
                            b.append("<tr>");
                            b.append("<td nowrap align='center'>");
                            b.append(addInstanceLink(server, serverInstances[i]));
                            b.append("</td>");

                                b.append("<td nowrap align='center'>");
                                b.append(uninstallLink(server, serverInstances[i]));
                                b.append("</td>");
                                b.append("<td nowrap align='center'>");
                                b.append(dashboardLink(server, serverInstances[i]));
                                b.append("</td>");

                                b.append("<td width='30%'>" + escapeHtml(instanceName) + "</td>");

                                // For an installed instance, the name links to the
                                // remoting.server.0.url value from that instance's own properties
                                // and opens in a new window; a missing property is written as the
                                // text null.
                                if(friName.compareTo("-") == 0)
                                    b.append("<td width='55%'>" + escapeHtml(friName) + "</td>");
                                else
                                {
                                    Properties prop = instance.getProperties();
                                    String url = prop.getProperty("remoting.server.0.url");
                                    b.append("<td width='55%'><a href='" + escapeHtml(url) + "' target='_blank'>" + escapeHtml(friName) + "</a></td>");
                                }
                                b.append("<td width='10%'>" + escapeHtml(webPort) + "</td>");

                            b.append("</tr>");
                        }
                    }
                    b.append("</table>");
                }
                b.append("</td>");
                b.append("</tr>");
                b.append("<tr>");
                b.append("<td colspan='2'><img src='");
                b.append( HtmlUtil.buildServeUrl( "transparent.gif" ) );
                b.append( "' width='1' height='5'><br></td>" );
                b.append("</tr>");
            }
            else
            {
                // the server or its instances are not visible
                // do not render this server
            }
        }
        b.append("</table>");
        b.append("</div>");

        return b.toString();
    }

    /**
     * Return wether the specified server should be rendered on the
     * HTML page.
     *
     * @param server The server to test for.
     */
    private boolean isServerVisible(ServerInfo server)
    {
        // Returns true for every server, so renderServerList shows all of them.
        return true;
    }

    /**
     * Return wether the specified server and instance should be
     * rendered on the HTML page.
     * @param server The server to test for.
     * @param instance The server instance to test for.
     */
    private boolean isInstanceVisible(ServerInfo server, InstanceInfo instance)
    {
        // Returns true for every instance, so every server instance gets a row.
        return true;
    }

    /**
     * Construct a link to add an instance of FusionReactor to the enterprise dashboard.
     * @param info The selected target server.
     * @param serverInstance The selected server instance.
     * @return The rendered link.
     */
    private String dashboardLink( ServerInfo info, InstanceInfo serverInstance )
    {
        StringBuffer b = new StringBuffer();

        // The dashboard link appears only for an installed instance whose ServerInfo id matches
        // this server's and whose name is not yet used by a remoting server entry. After
        // addToEnterpriseDashboard2 succeeds, the next render shows the inactive icon.
        FusionReactorInstance fusionInstance = findInstance( info, serverInstance.getName() );

        if( fusionInstance != null &&
            fusionInstance.getServerInfo().getId() == info.getId() &&
            !isRemotingServerConfigured( fusionInstance.getReactorInstanceName() ) )
        {
            String friName = fusionInstance.getReactorInstanceName();
            String title = "Click here to add the FusionReactor instance " + friName + " to the enterprise dashboard";

            b.append( "<a href='javascript:addToEnterpriseDashboard(\"" );
            b.append( escapeJavaScriptAttribute( fusionInstance.getReactorInstanceName() ) );
            b.append( "\")'><img src='" );
            b.append( HtmlUtil.buildServeUrl( "instance-link.gif" ) );
            b.append( "' " );
            b.append( "alt='" + escapeHtml( title ) + "' " );
            b.append( "title='" + escapeHtml( title ) + "' " );
            b.append( "border='0'></a>" );
        }
        else
        {
            b.append( "<img src='" );
            b.append( HtmlUtil.buildServeUrl( "instance-link-off.gif" ) );
            b.append( "' border='0'>" );
        }

        return b.toString();
    }

    /**
     * Constructs all javascript code.
     * @return The rendered javascript code.
     */
    private String renderScripts()
    {
        StringBuffer b = new StringBuffer();
        b.append("<script language='javascript'>");
        // Each function finishes the open string from redirectScript with a query and a
        // concatenated argument. For example, addToEnterpriseDashboard("a") sets document.location
        // to the page URL plus ?mode=addToEnterpriseDashboard&friName=a, which handleRequest reads
        // as mode and friName.
        b.append("function addInstance( uniqueName, instanceName, defaultInstanceName, defaultPort ){");
        b.append(redirectScript);
        b.append("?mode=addinstance&uName=\"+uniqueName+\"");
        b.append("&iName=\"+instanceName+\"");
        b.append("&idName=\"+defaultInstanceName+\"");
        b.append("&idPort=\"+defaultPort;}");

        // remove instance handler
        b.append("function removeInstance( friName ){");
        // Only removal asks for confirmation; the other functions navigate at once.
        b.append("var reply=confirm('Are you sure you want to delete this instance?');");
        b.append("if( reply ){");
        b.append(redirectScript);
        b.append("?mode=removeinstancehandler");
        b.append("&friName=\"+friName;}}");

        // add to enterprise dashboard handler
        b.append("function addToEnterpriseDashboard(friName){");
        b.append(redirectScript);
        b.append("?mode=addToEnterpriseDashboard");
        b.append("&friName=\"+friName;}");

        b.append("function removeServer( uniqueName ){");
        b.append(redirectScript);
        b.append("?mode=removeServer");
        b.append("&uniqueName=\"+uniqueName;}");

        b.append("</script>");

        return b.toString();
    }

    /**
     * Lookup a specified server by its unique name.
     *
     * @param uName The unique name of the server.
     * @return The server (or <tt>null</tt>).
     */
    private ServerInfo findServerByUniqueName(String uName)
    {
        // Compares unique names exactly and returns the first match, or null when none matches.
        for(Iterator it=targetServers.iterator(); it.hasNext(); )
        {
            ServerInfo server = (ServerInfo) it.next();
            if(server.getUniqueName().compareTo(uName) == 0)
            {
                return server;
            }
        }
        return null;
    }

    /**
     * Return a list of supported servers.
     * @return The HTML <option> list.
     */
    private String supportedServerOptions()
    {
        StringBuffer options = new StringBuffer();

        // Option values are array indexes, which the scanOrAdd add branch parses back into the
        // server type id passed to ServerInfo.
        for( int x = 0; x < ServerInfo.SUPPORTED_SERVERS.length; x++ )
        {
            options.append( "<option value=" );
            options.append( x );
            options.append( ">" );
            options.append( ServerInfo.SUPPORTED_SERVERS[x] );
            options.append( "</option>" );
        }

        return options.toString();
    }

    /**
     * Convert the stack trace to a string. This is sometimes handy!
     *
     * @param e the catched exception.
     * @return the stack trace as a string.
     */
    private String stackTraceToString(Exception e)
    {
        // Prints the trace into a StringWriter so it can be handed to the logger as text.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }
    /**
     * Checks, if there are configured FusionReactor instances on the
     * specified server.
     * @param server The selected target server to look for
     * instances.
     *
     * @return True, if the server has instances configured.
     */
    private boolean hasInstanceOnServer(ServerInfo server)
    {
        // Unique names are compared ignoring case here, while the lookups by unique name elsewhere
        // in this class compare exactly.
        List instances = instanceManager.getInstances();
        for(int i = 0; i < instances.size(); i++)
        {
            FusionReactorInstance reactorInstance = (FusionReactorInstance) instances.get(i);
            if(reactorInstance.getServerInfo().getUniqueName().compareToIgnoreCase(server.getUniqueName()) == 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks, if there is already a configured installation of
     * FusionReactor on the specified instance.
     * @param server The selected target server.
     * @param instanceName The selected server instance name.
     */
    private boolean isInstalled(ServerInfo server, String instanceName)
    {
        FusionReactorInstance fusionInstance = findInstance(server, instanceName);
        return fusionInstance != null;
    }

    /**
     * Returns true, if the enterprise dashboard has already configured a remoting client for the specified FusionReactor instance.
     * @param instanceName The FusionReactor instance name.
     * @return True, if the remoting client is configured.
     */
    private boolean isRemotingServerConfigured( String instanceName )
    {
        boolean isConfigured = false;

        // Checks every remoting.server.N.name entry below the count without stopping at the first
        // match; each index is expected to have a name.
        int count = Configuration.settings.getIntWithDefault( "remoting.server.count", 0 );
        for( int i = 0; i < count; i++ )
        {
            String key = "remoting.server." + i + ".name";
            if( Configuration.settings.getValue( key ).compareTo( instanceName ) == 0 )
            {
                isConfigured = true;
            }
        }
        return isConfigured;
    }

    /**
     * Initializes the list of available target servers.
     */
    private void loadServers()
    {
        try
        {
            // A missing file is created together with its folders and nothing is loaded, so
            // targetServers keeps its current contents, an empty list for a new page object. If
            // creating the file fails, decoding is still attempted, and that failure lands in the
            // catch below.
            serversFile = new File( installLocation, "etc/conf/server/servers.xml" );

            // the servers.xml file does not exist yet
            if( !serversFile.exists() )
            {
                // create parent directory
                serversFile.getParentFile().mkdirs();

                // create the file; a new empty file has nothing to load
                if( serversFile.createNewFile() )
                {
                    return;
                }
                Configuration.log( "WARNING: Could not create " + serversFile );
            }

            XMLDecoder xmlDecoder = new XMLDecoder( new FileInputStream( serversFile ) );

            // The file must hold one List written with java.beans XML encoding, as saveServers
            // writes it. Any exception is logged, not rethrown.
            targetServers = (List)xmlDecoder.readObject();

            xmlDecoder.close();

            Configuration.logDebug( "List of target servers initialized. Loaded " + targetServers.size() + " servers." );

            assignServerIds();

            // Saving right after loading writes back any ids that assignServerIds changed.
            saveServers();
        }
        catch( Exception e )
        {
            Configuration.log( "Could not initialize list of target servers." );
            Configuration.logDebug( stackTraceToString( e ) );
        }
    }


    /**
     * Removes a specified server.
     * @param uniqueName The unique name of the selected server.
     */
    private void removeServer2( String uniqueName )
    {
        // Uses the iterator's remove so the list can change during the walk; stops and saves after
        // the first match.
        for( Iterator it = targetServers.iterator(); it.hasNext(); )
        {
            ServerInfo server = (ServerInfo)it.next();

            if( server.getUniqueName().equals( uniqueName ) )
            {
                it.remove();
                saveServers();
                return;
            }
        }
    }

    /**
     * Saves the updated list of target servers.
     */
    private void saveServers()
    {
        try
        {
            // Overwrites the whole file with the current list each time. A failure is only logged,
            // so memory and file can differ until the next successful save.
            XMLEncoder xmlEncoder = new XMLEncoder( new FileOutputStream( serversFile ) );

            xmlEncoder.writeObject( targetServers );
            xmlEncoder.close();
            Configuration.logDebug( "List of target servers saved (" + targetServers.size() + " servers)." );
        }
        catch( Exception e )
        {
            Configuration.log( "Could not save list of target servers." );
            Configuration.logDebug( stackTraceToString( e ) );
        }
    }

    /**
     * Scans local directories for all known J2EE servers.
     * @param rootDir The root directory from which the search is
     * started.
     * @param searchDepth The search depth to be used.
     */
    private void scanAllServerTypes( String rootDir, String searchDepth )
    {
        // the numbers are the server ids of ServerInfo
        scanForServerType( ".*[tT][oO][mM][cC][aA][tT].*", 6, rootDir, searchDepth );
        // Each call scans the whole tree again with one case-insensitive directory-name pattern
        // and its ServerInfo id. Several patterns share an id and one is an alternation of two
        // names, so a directory can match more than one call; a later match replaces an equal
        // entry. The list is saved once after all scans.
        scanForServerType( ".*[jJ][bB][oO][sS][sS].*", 7, rootDir, searchDepth );
        scanForServerType( ".*[cC][hH][eE][eE][tT][aA][hH].*", 3, rootDir, searchDepth );
        // This pattern and the two ending in 8 and 9 have no trailing .*, so the directory name
        // must end exactly there, while the next pattern needs a 7 after the same letters.
        scanForServerType( ".*[cC][fF][uU][sS][iI][oO][nN][mM][xX]", 0, rootDir, searchDepth );
        scanForServerType( ".*[cC][fF][uU][sS][iI][oO][nN][mM][xX]7.*", 1, rootDir, searchDepth );
        scanForServerType( ".*[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN].*8", 2, rootDir, searchDepth );
        scanForServerType( ".*[cC][oO][lL][dD][fF][uU][sS][iI][oO][nN].*9", 13, rootDir, searchDepth );

        scanForServerType( ".*[jJ][rR][uU][nN]4.*", 3, rootDir, searchDepth );
        scanForServerType( ".*[lL][cC][dD][sS].*", 8, rootDir, searchDepth );
        scanForServerType( ".*[jJ][eE][tT][tT][yY].*|.*[oO][pP][eE][nN][bB][dD].*", 12, rootDir, searchDepth );
        scanForServerType( ".*[jJ][eE][tT][tT][yY].*", 9, rootDir, searchDepth );
        scanForServerType( ".*[rR][aA][iI][lL][oO].*", 10, rootDir, searchDepth );
        scanForServerType( ".*[rR][eE][sS][iI][nN].*", 10, rootDir, searchDepth );
        scanForServerType( ".*[rR][aA][iI][lL][iI][xX].*", 10, rootDir, searchDepth );

        scanForServerType(".*[sS][eE][rR][vV][lL][eE][tT].*[eE][xX][eE][cC].*", 11, rootDir, searchDepth );

        saveServers();
    }

    /**
     * Trims the specified string.
     * @param parm The string to be trimmed.
     * @return The trimmed string.
     */
    private String trimString(String parm)
    {
        // Null passes through unchanged; any other value loses leading and trailing whitespace.
        if(parm != null)
            parm = parm.trim();
        return parm;
    }

    /**
     * Escapes a value for use inside HTML text or a quoted attribute.
     * @param value The value to be escaped; <tt>null</tt> is rendered as "null".
     * @return The escaped text.
     */
    private static String escapeHtml(Object value)
    {
        // Replaces the five characters that can end an attribute or start markup, so a<b & 'c'
        // becomes a&lt;b &amp; &#39;c&#39;. Any object is accepted through String.valueOf.
        String text = String.valueOf(value);
        StringBuffer b = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Escapes a text for use inside a quoted javascript string.
     * @param text The text to be escaped.
     * @return The escaped text or <tt>null</tt>.
     */
    private static String escapeJavaScript(String text)
    {
        // Escapes backslash, both quote kinds, line breaks and angle brackets. Writing < as \x3C
        // keeps a value such as </script> from closing the script element that holds the string.
        // For example, it's becomes it\'s.
        if(text == null)
            return null;
        StringBuffer b = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '<': b.append("\\x3C"); break;
                case '>': b.append("\\x3E"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Escapes a text for use inside a quoted javascript string within a
     * single quoted javascript: link attribute.
     * @param text The text to be escaped; <tt>null</tt> is rendered as "null".
     * @return The escaped text.
     */
    private static String escapeJavaScriptAttribute(String text)
    {
        // Three steps in order: JavaScript escaping for the string literal, % written as \x25 so
        // the percent decoding applied to javascript: URLs finds nothing to decode, then HTML
        // escaping for the single-quoted href. For it's the result is it\&#39;s; the browser
        // decodes the entity in the attribute and the script then reads it's.
        return escapeHtml(escapeJavaScript(String.valueOf(text)).replace("%", "\\x25"));
    }

    /**
     * Updates the list of target servers and assigns the right server
     * id for newly configured servers.
     */
    private void assignServerIds()
    {
        // For each stored server, finds its name in ServerInfo.SERVER_20_UPDATE and sets the id to
        // the matching index, so a later match wins and an unmatched name keeps its id. The loop
        // bound comes from SUPPORTED_SERVERS, so SERVER_20_UPDATE needs at least that many
        // entries.
        for( Iterator it = targetServers.iterator(); it.hasNext(); )
        {
            ServerInfo server = (ServerInfo)it.next();

            // lookup the server name id
            for( int i = 0; i < ServerInfo.SUPPORTED_SERVERS.length; i++ )
            {
                if( ServerInfo.SERVER_20_UPDATE[i].equals( server.getName() ) )
                    server.setId( i );
            }
        }
    }

    /**
     * Appends properties to the reactor.conf of the new instance.
     * @param server The info of the selected target server.
     * @param instance The selected instance of FusionReactor.
     */
    private void writeInstanceProperties(ServerInfo server, FusionReactorInstance instance)
    {
        // Resolves installLocation/instanceFolder/reactorInstanceName/conf/reactor.conf, loads it,
        // adds the install.* keys and stores it again, which rewrites the whole file in Properties
        // format with a new header comment. The service name and the start and stop commands are
        // written only when present; the descriptor and library folders always are.
        Properties properties = new Properties();
        File instanceFolder = new File(installLocation, instance.getInstanceFolder());
        File fusionReactorFolder = new File(instanceFolder, instance.getReactorInstanceName());
        File reactorFile = new File(fusionReactorFolder, "conf/reactor.conf");
        String instanceName = instance.getInstanceName();
        InstanceInfo instanceInfo = server.getInstance(instanceName);

        try
        {
            // load properties
            properties.load(new FileInputStream(reactorFile));

            // add install properties
            properties.setProperty("install.serverName", server.getName());
            properties.setProperty("install.serverUniqueName", server.getUniqueName());
            properties.setProperty("install.instanceName", instanceName);
            // add install service properties
            String serviceName = instanceInfo.getServiceName();
            if(serviceName != null)
                properties.setProperty("install.serviceName", serviceName);
            String startCommand = instanceInfo.getStartCommand();
            if(startCommand != null)
                properties.setProperty("install.startCommand", startCommand);
            String stopCommand = instanceInfo.getStopCommand();
            if(stopCommand != null)
                properties.setProperty("install.stopCommand", stopCommand);

            // add the default web descriptor
            properties.setProperty("install.defaultWebDescriptor", instanceInfo.getDefaultWebDescriptor());

            // add shared and native library folders
            properties.setProperty("install.nativeLibFolder", instanceInfo.getNativeLibFolder());
            properties.setProperty("install.sharedLibFolder", instanceInfo.getSharedLibFolder());

            // store properties
            properties.store(new FileOutputStream(reactorFile),
                "updated by FusionReactor Instance Manager");

        }
        catch (IOException e)
        {
            // Only IOException is caught here, for example an unreadable reactor.conf; it is
            // logged and the caller carries on.
            Configuration.log("Could not add instance properties to reactor.conf.");
            Configuration.log(stackTraceToString(e));
        }
    }
}
