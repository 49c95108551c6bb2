package com.valbevan.fusionreactor.commands;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.ui.AjaxPopup;
import com.valbevan.fusionreactor.ui.Layout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FInstance extends AbstractCommand {
    private static InstanceManager instMgr = null;
    private static boolean errorOccured = false;
    private static Map previousParameters = new HashMap();
    private static List instanceActionList;

    private static String escapeHtml(String s)
    {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private abstract class InstanceAction {

        protected FusionReactorInstance fri=null;

        protected AjaxPopup.Stage stage = null;

        protected boolean actionPerformed = false;

        protected String buttons=null;
        
        public boolean isActionPerformed(){
            return actionPerformed;
        }
        
        public String stageButtons()
        {
            return buttons;
        }

        public abstract String processStage(Map params);
        
        
        public void setActionPerformed(boolean actionPerformed){
            this.actionPerformed = actionPerformed;
        }
        
        public FusionReactorInstance getFri()
        {
            return fri;
        }
    }
    
    private class InstanceAdd extends InstanceAction
    {
        private String server = "";        
        private String friName = null;
        private String uName = null;
        private String iName = null;
        
        public InstanceAdd(String server)
        {
            this(server,null,null);
            this.stage = new PreAddInstanceStage();
        }

        /**
         * @param server
         *            the server's unique name, also shown (shortened) as the
         *            popup title
         * @param name
         *            when this is not null it will be used as the default name
         *            for the FR instance
         */
        public InstanceAdd(String server, String name, String iName)
        {
            uName = server;
            server = server.length()>49 ? server.substring(0,46)+"..." : server;
            this.server = server;
            this.friName = name;
            this.iName = iName;
            
            this.stage = new PreAddInstanceStage();
        }

        /**
         * Supplies the FusionReactor instance that the later stages work on.
         */
        public void setFRInstance(FusionReactorInstance fri)
        {
            this.fri = fri;
        }


        public String processStage(Map params)
        {
            String ret = null;
            if (this.stage != null)
            {
                String stageOutput = this.stage.process(params);
                ret = getLargePopupContentTable(stageOutput,server) ;
            }

            return ret;
        }

        // Builds the HTML form for entering the new instance's properties
        private String getAddInstanceForm()
        {
            StringBuffer buf = new StringBuffer();

            String defaultName = "";
            boolean listenAll = true;
            boolean listenExternal = true;

            if(iName!=null){
                parameters.put("iName",iName);
            }

            if(uName!=null){
                parameters.put("uName",uName);
            }

            if (friName != null)
            {
                parameters.put("idName", friName);
            }
            if (errorOccured)
            {
                defaultName = (String) previousParameters.get("instancename");
                listenAll = previousParameters.get("listenAll") != null;// if
                // present
                listenExternal = previousParameters.get("listenExternal") != null;// if
                // present
            }
            else
            {
                defaultName = (String) parameters.get("idName");
            }

            if (defaultName == null)
            {
                defaultName = "";
            }

            boolean selectWebApp = defaultName.indexOf(".servletexec.") > 1;
            StringBuffer selectWebAppUI = new StringBuffer();
            if (selectWebApp)
            {
                String iName = (String) parameters.get("iName");
                String uniqName = (String) parameters.get("uName");
                ServerInfo srvInfo = getServerInfo(uniqName);
                InstanceInfo iInfo = srvInfo.getInstance(iName);

                String[] webApp = (String[]) iInfo.getWebAppFolders().toArray(
                        new String[0]);
                selectWebAppUI.append("<tr>");
                selectWebAppUI
                        .append("<td class='popupTd' width='20%' nowrap valign='top'>Web Application:&nbsp;</td>");
                selectWebAppUI
                        .append("<td class='popupTd' width='30%' valign='top' colspan='2'>");
                selectWebAppUI
                        .append("<select style='width:275px;overflow:hidden;' name='webapp' size='1'>");
                for (int j = 0; j < webApp.length; j++)
                {
                    selectWebAppUI.append("<option>");
                    selectWebAppUI.append(webApp[j].substring(webApp[j]
                            .lastIndexOf("/") + 1));
                    selectWebAppUI.append("</option>");
                }
                selectWebAppUI.append("</select>");
                selectWebAppUI.append("</td>");
                selectWebAppUI.append("</tr>");
                selectWebAppUI.append("<tr><td></td><td class='popupHelptext' colspan='2'>"+
                      "The webapp where FusionReactor should be installed."+
                      "<br><br></td></tr>");
            }
            StringBuffer selectIP = new StringBuffer();
            selectIP.append("<tr>");
            selectIP
                    .append("<td class='popupTd' width='10%' nowrap valign='top'>IP Address:&nbsp;</td>");
            selectIP
                    .append("<td width='30%' valign='top' colspan='2' alt='The IP address used to access the instance' title='The IP address used to access the instance'>");
            selectIP.append(getIpAddressSelect("style='width:275px;overflow:hidden;'",null));

            selectIP.append("</td>");
            selectIP.append("</tr>");

            selectIP
                    .append("<tr><td></td><td class='popupHelptext' colspan='2'>"
                            + "The IP address used to access the instance."
                            + "<br><br></td></tr>");

            //Listen on all addresses option
            selectIP.append("<tr>"
                    + "<td class='popupTd' width='10%' valign='top'>Listen on all addresses:</td>"
                    + "<td colspan='2'>" + "<table>" + "<tr>" + "<td>"
                    + "<input type='checkbox' name='listenAll' id='listenAll'"
                    + (listenAll ? "checked='checked'" : "") + ">");

            selectIP
                    .append("</td>"
                            + "<td><span class='popupHelptext'>If checked, FusionReactor's internal webserver will listen on all IP addresses.</td>"
                            + "</tr>" + "</table>" + "<br>" + "</td>"
                            + "</tr>");

            StringBuffer checkboxJ2eeChannel = new StringBuffer();
                checkboxJ2eeChannel
                        .append("<tr>"
                                + "<td class='popupTd' width='10%' valign='top'>Listen on external web server:</td>"
                                + "<td colspan='2'>"
                                + "<table>"
                                + "<tr>"
                                + "<td>"
                                + "<input type='checkbox' name='listenExternal' id='listenExternal'"
                                + (listenExternal ? "checked='checked'" : "")
                                + ">");

                checkboxJ2eeChannel
                        .append("</td>"
                                + "<td><span class='popupHelptext'>If checked, FusionReactor will be accessible from the J2EE (external) web server.</td>"
                                + "</tr>" + "</table>" + "<br>" + "</td>"
                                + "</tr>");


            String defaultPort = "";
            if (errorOccured)
            {
                defaultPort = (String) previousParameters.get("instanceport");
            }
            else
            {
                defaultPort = (String) parameters.get("idPort") == null
                        ? getDefaultPort()
                        : (String) parameters.get("idPort");
            }

            if (defaultPort == null)
            {
                defaultPort = "";
            }

            buf
                    .append("<div><div class='sectionTitle'>Instance Properties</div>"
                            + "<div class='sectionContent'>");
            buf
                    .append("<form name='addinstance' "
                            + "id='addinstance' "
                            + "acceptCharset='UTF-8' "
                            + "style='margin-bottom: 0px;' "
                            + "action='"
                            + com.valbevan.fusionreactor.ui.Layout.frLink("finstance")
                            + "?mode=addinstancehandler' "
                            + "method='post'>"
                            + "<table cellspacing='0' cellpadding='0' border='0' valign='top'>"
                            + "<tr>"
                            + "<td class='popupTd' width='15%' valign='top'>Name:</td>"
                            + "<td width='30%' valign='top' colspan='2'>"
                            + "<input "
                            + "style='width:275px;overflow:hidden;'"
                            + " type='text' name='instancename'"
                            + "alt='The unique name for the instance. "
                            + "The instance name must not contain one of the following characters: "
                            + "\\, /, :, *, ?, \", >, <, |'"
                            + "title='The unique name for the instance. "
                            + "The instance name must not contain one of the following characters: "
                            + "\\, /, :, *, ?, \", >, <, |' " + "value='"
                            + escapeHtml(defaultName) + "'></td></tr>"

                            + "<tr><td></td><td class='popupHelptext' colspan='2'>"
                            + "The unique name for the instance, " + "which must not contain any of the following characters: "
                            + "\\, /, :, *, ?, \", >, <, |"
                            + "<br><br></td></tr>" + selectWebAppUI.toString() + selectIP.toString() + "<tr>"
                            + "<td class='popupTd' width='10%' nowrap valign='top'>Port:&nbsp;</td>"
                            + "<td width='30%' valign='top' colspan='2'>"

                            + "<input type='text' " + "style='width:275px;overflow:hidden;'"
                            + "alt='The port number of the built-in web server of the instance. "
                            + "Make sure the number is not already in use. It must be an integer value between 1 and 32767' "
                            + " title='The port number of the built-in web server of the instance. "
                            + "Make sure the number is not already in use. It must be an integer value between 1 and 32767' "
                            + "name='instanceport' value='" + escapeHtml(defaultPort)+ "'></td></tr>"

                            + "<tr><td></td><td class='popupHelptext' colspan='2'>"
                            + "The port number of the built-in web server of the instance. "
                            + "<br><br></td></tr>" + checkboxJ2eeChannel.toString() 
                            + "<tr>" + "<td class='popupTd' width='10%' nowrap valign='top'>&nbsp;</td>"
                            + "<td class='popupTd' width='15%' valign='top'>Password</td>"
                            + "<td class='popupTd' width='15%' valign='top'>Confirm</td>"
                            + "</tr>" + "<tr>"
                            + "<td class='popupTd' width='10%' nowrap valign='top' rowspan='1'>"
                            + "Administrator:&nbsp;</td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off'"
                            + " alt='A password to protect the access to the instance. The "
                            + "password must be at least five characters long' title='A password to protect the access to the "
                            + "instance. The password must be at least five characters long'"
                            + "size='10' name='administratorpassword' id='administratorpassword' onkeyup='changePassword()'></td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='administratorconfirm' id='administratorconfirm' onkeyup='changeConfirm()'></td>"
                            + "</tr>"
                            + "<tr><td></td><td class='popupTd' width='30%' valign='top' colspan='2'><input type='checkbox' name='allthesame' id='allthesame' onclick='clickAllSame()'> Use the same password for all users.</td></tr>"
                            + "<tr>" + "<td class='popupTd' width='10%' nowrap valign='top'>"
                            + "Manager:&nbsp;</td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='managerpassword' id='managerpassword'></td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='managerconfirm' id='managerconfirm'></td>"
                            + "</tr>" + "<tr>" + "<td class='popupTd' width='10%' nowrap valign='top'>"
                            + "Observer:</td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='observerpassword' id='observerpassword'></td>"
                            + "<td width='15%' valign='top'><input type='password' autocomplete='off' size='10' name='observerconfirm' id='observerconfirm'></td>"
                            + "</tr>" + "<tr>"
                            + "<td></td>"
                            + "<td class='popupHelptext' colspan='2'>"
                            + "An empty password for the Observer or Manager disables that user from logging in."
                            + "<a href='" + HelpTool.getHelp().getURL("instance.manager.users").toString()
                            + "' target='_blank'>"
                            + HelpTool.getHelp().getDisplayText("instance.manager.users")
                            + "</a>"
                            + "</td>"
                            + "</tr>"
                            + "<input type='hidden'  style='float:left'  name='uName' value='"
                            + escapeHtml(String.valueOf(parameters.get("uName")))
                            + "'>"
                            + "<input type='hidden' style='float:left'  name='iName' value='"
                            + escapeHtml(String.valueOf(parameters.get("iName"))) + "'>"
                            + "</table>" + "</form></div></div></table>");


            return buf.toString();
        }

        private class PreAddInstanceStage extends AjaxPopup.Stage
        {
            public PreAddInstanceStage()
            {


            }

            public String process(Map params)
            {
                stage = new AddInstanceStage();
                errorOccured = false;
                buttons = AjaxPopup.getButtons(new String[] {"skip","install"},
                                              new String[]{"Skip This Instance","Install Instance"},
                                              new String[]{"reloadPopupContent (\"addinstancepopup\", \"install=no\");",
                                                           "return submitForm(\"addinstance\")"});
                return getAddInstanceForm()+AjaxPopup.onEnterScript("install")+"";

            }
        }

        private class AddInstanceStage extends AjaxPopup.Stage
        {
            public AddInstanceStage()
            {
            }

            public String process(Map params)
            {
                String install = (String)params.get("install");
                String msg = "";
                if(install == null){
                    if (actionPerformed)
                    {
                        errorOccured = false;
                        stage = new PreStopStage();
                        InstanceInfo instInfo = fri.getServerInfo().getInstance(fri.getInstanceName());
                        String stopMsg = instInfo.getServiceName()!=null ? "Should FusionReactor attempt to restart the server instance '"+fri.getInstanceName()+"' in "+fri.getServerInfo().getUniqueName()+" automatically?" : "Please restart the server instance '"+fri.getInstanceName()+"' in "+fri.getServerInfo().getUniqueName()+" manually to complete the installation.";
                        msg = "<p>The server instance '"
                                    +fri.getInstanceName()
                                    +"' in "
                                    +fri.getServerInfo().getUniqueName()
                                    + " will need to be restarted to activate the new FusionReactor Instance."
                                    +"<br><br>"+stopMsg+"</p><br>"
                                    +"</td></tr></table>";
                        if(instInfo.getServiceName()!=null){
                            msg += AjaxPopup.onEnterScript("restart");
                            buttons = AjaxPopup.getButtons(new String[]{"skip","restart"},
                                                          new String[]{"Skip","Restart"},
                                                          new String[]{"reloadPopupContent(\"addinstancepopup\", \"restart=no\");",
                                                              "reloadPopupContent(\"addinstancepopup\", \"restart=yes\");"});
                        }
                        else
                        {
                            msg += AjaxPopup.onEnterScript("continue");
                            buttons = AjaxPopup.getButtons(new String[]{"continue"},
                                                          new String[]{"Continue"},
                                                          new String[]{"reloadPopupContent(\"addinstancepopup\", \"restart=no\");"});
                        }
                    }
                    else
                    {
                        stage = new AddInstanceStage();
                        buttons = AjaxPopup.getButtons(new String[] {"skip","install"},
                                              new String[]{"Skip This Instance","Install Instance"},
                                              new String[]{"reloadPopupContent (\"addinstancepopup\", \"install=no\");",
                                                           "return submitForm(\"addinstance\")"});
                        return getAddInstanceForm()+AjaxPopup.onEnterScript("install")+"";
                    }
                }else{
                    stage = null;//finalise
                    msg = null;
                }

                return msg;
            }
        }

        private class PreStopStage extends AjaxPopup.Stage
        {
            public PreStopStage()
            {

            }

            public String process(Map params)
            {

                String restart = (String)params.get("restart");
                if(restart == null){
                    restart = "no";
                }
                if (restart.equals("yes"))
                {
                    stage = new StopStage();
                }else{
                    stage = new PostAddInstanceStage();
                }

                AjaxPopup.PopupCompositeContent content = getPreStopContent(fri,restart.equals("yes"),"addinstancepopup");
                buttons = content.getButtons();
                return content.getContent();
            }
        }

        private class StopStage extends AjaxPopup.Stage
        {
            public StopStage()
            {

            }

            public String process(Map params)
            {

                if (instMgr.stopInstance(fri))
                {
                    //instance stopped okay
                    stage = new StartStage();
                    AjaxPopup.PopupCompositeContent content = getPreStartContent(fri,true,"addinstancepopup");
                    buttons = content.getButtons();
                    return content.getContent();
                }
                else
                {
                    stage = new PreStartStage();
                    AjaxPopup.PopupCompositeContent content = getStopInstanceContent(fri,false,"addinstancepopup","","","");
                    buttons = content.getButtons();
                    return content.getContent();
                }
            }
        }

        private class PreStartStage extends AjaxPopup.Stage
        {
            public PreStartStage()
            {


            }

            public String process(Map params)
            {


                String retry = (String)params.get("retry");
                if(retry == null){
                    retry = "no";
                }
                if (retry.equals("yes"))
                {
                    stage = new StartStage();
                }else{
                    stage = new PostAddInstanceStage();
                }

                AjaxPopup.PopupCompositeContent content = getPreStartContent(fri,retry.equals("yes"),"addinstancepopup");
                buttons = content.getButtons();
                return content.getContent();
            }
        }

        private class StartStage extends AjaxPopup.Stage
        {
            public StartStage()
            {


            }

            public String process(Map params)
            {

                stage = new PostAddInstanceStage();
                AjaxPopup.PopupCompositeContent content = getStartInstanceContent(fri,instMgr.startInstance(fri),"addinstancepopup");
                buttons = content.getButtons();
                return content.getContent();


            }
        }

        private class PostAddInstanceStage extends AjaxPopup.Stage
        {
            public PostAddInstanceStage()
            {


            }

            public String process(Map params)
            {
                stage = null;
                String friName = fri.getReactorInstanceName();
                buttons = AjaxPopup.getButtons(new String[] {"next"},
                                               new String[]{instanceActionList.size() > 1 ? "Next":"Finish"},
                                               new String[]{"showFADCPopup(\""+friName+"\",\""
                                               +(instanceActionList == null ?0:instanceActionList.size())+"\", \"addinstancepopup\" );"});
                return "<p>Instance <b>"+friName+"</b> has been installed successfully</p><br>"

                        +"<div class='sectionTitle'>FusionAnalytics</div>"
                        +"<div class='sectionContent'>"

                        +"<div align='left' style='font-size: 12px; margin-top: 0px'>"
                        +"<table><tr><td>"
                        +"<img src='"+Layout.frServe("fa_20_23.png")+"' name='fa'>"
                        +"</td>"
                        +"<td>"
                        +"<b>&nbsp;Connect to FusionAnalytics</b>"
                        +"</tr>"
                        +"</td></table>"
                        +"</div>"

                        +"<p align='left' style='font-size: 11px; margin-top:2px;'>"
                        +"If you have FusionAnalytics installed, you may now configure the FusionAnalytics Connector in order to load metric data directly from this instance."
                        +"<br>"
                        +"Settings may be changed at a later time via the FusionReactor interface."
                        +"<br>"
                        +"<br>"
                        +"<input type='checkbox' name='configurefac' id='configurefac'>"
                        +"Configure FusionAnalytics Connector</input>"
                        +"</p>"
                        +"</div>"

                    + "</td></tr></table>"

                        +AjaxPopup.onEnterScript("next");
            }
        }
    }
}
