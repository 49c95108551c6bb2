/*
 * Builds the HTML frame around an admin page as two string halves: startLayout returns everything
 * up to an open content area, the caller writes its own markup, and endLayout closes the frame.
 * Setter methods first record which features the page wants, such as a header bar, a form with
 * client-side validation, Ajax auto-refresh, back, reload and homepage buttons, a clipboard applet
 * and extra scripts, and several of them switch on dependent flags like the Ajax library.
 * startLayout reads those flags and also decides from the request parameters whether to emit the
 * frame at all. It stores that decision in includeHtmlHeaders for endLayout to follow, so setters
 * must come first and endLayout must run after startLayout on the same instance. layoutSeparator
 * can be written between the halves to split the content into stacked panels.
 */
package com.valbevan.fusionreactor.ui;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PageLayoutEngine {

   /**
    * Set only by setHeaderText, and it gates the whole header bar including every button cell
    * inside it, so back, refresh, homepage and clipboard buttons are not shown unless a header
    * text was given.
    */
   private boolean showHeader = false;
   private String headerText;
   private boolean includeForm = false;
   /**
    * formName and formAction keep these defaults when only includeForm() is called; formName is
    * also the name the refresh and validation scripts look up in document.forms, so it must match
    * the form that carries the refresh select.
    */
   private String formName = "dummy";
   private String formAction = "javascript://";
   private boolean multipartFormData = false;
   private boolean formValidation = false;
   /**
    * Interval in milliseconds pre-selected in the refresh dropdown; it marks an option only when
    * it equals one of the listed values (0, 1000, 2000, 5000, 10000, 30000, 60000), otherwise no
    * option is marked and the browser shows the first one.
    */
   private int autoRefreshValue = 0;
   private boolean showBackLink = false;
   private String backUrl;
   private boolean includeAjaxLib = false;
   /**
    * Request parameters passed to showAjaxRefresh; startLayout looks for refreshMode in them, and
    * while they stay null the full page frame is always produced.
    */
   private Map parameters;
   private boolean showAjaxRefresh = false;
   /**
    * Name of a JavaScript function that the generated reloadContent calls, with () appended,
    * instead of the built-in Ajax load.
    */
   private String customAjaxRefreshFunction;
   /**
    * Recomputed by each startLayout call and then read by endLayout; when false, both return an
    * empty string so an Ajax reload receives only the caller's own content.
    */
   private boolean includeHtmlHeaders = true;
   private boolean includeClipboardCopyFunction = false;
   private boolean showManualRefresh = false;
   private String refreshUrl;
   private boolean showHomepage = false;
   private AbstractCommand caller;
   private String homepageUrl;
   private boolean includeActiveContentJS = false;
   private String pageWidth = "100%";
   private String bodyContent;
   private boolean showBodyContent;
   /**
    * Written into the page head as requiredMajorVersion, requiredMinorVersion and requiredRevision
    * when the active-content scripts are included; shared by every instance.
    */
   private static int requiredFlashMajorVersion = 9;
   private static int requiredFlashMinorVersion = 0;
   private static int requiredFlashRevision = 0;
   /**
    * Resource names given to addCustomScript, emitted in the head in insertion order; a name added
    * twice is emitted twice.
    */
   private List customScripts = new ArrayList();

   public void setHeaderText(String text) {
      headerText = text;
      showHeader = true;
   }

   public void addCustomScript(String script) {
      customScripts.add(script);
   }

   /**
    * Turns on both the form and client-side validation, with the form posting to the given action.
    * A later includeForm() call turns validation back off, so call order matters.
    */
   public void setForm(String name, String action) {
      formName = name;
      formAction = action;
      formValidation = true;
      includeForm = true;
   }

   /**
    * Adds the form with whatever name and action are current, which are the defaults unless
    * setForm ran, and disables validation, so the body gets no doInit hook.
    */
   public void includeForm() {
      includeForm = true;
      formValidation = false;
   }

   public void setMultipartFormData() {
      multipartFormData = true;
   }

   public void setMultipartFormData(boolean newv) {
      multipartFormData = newv;
   }

   /**
    * Validation alone still writes the validation script into the page, but the onLoad hook that
    * paints the markers needs includeForm as well.
    */
   public void setFormValidation() {
      formValidation = true;
   }

   public void noFormValidation() {
      formValidation = false;
   }

   public void setFormValidation(boolean newv) {
      formValidation = newv;
   }

   /**
    * Also makes the header, when it is shown, carry a back button linking to this URL.
    */
   public void setBackUrl(String url) {
      backUrl = url;
      showBackLink = true;
   }

   /**
    * Adds a reload button that simply navigates to refreshUrl, independent of the Ajax refresh
    * timer.
    */
   public void setManualRefreshUrl(String url) {
      refreshUrl = url;
      showManualRefresh = true;
   }

   public void includeAjax() {
      includeAjaxLib = true;
   }

   public void includeAjax(boolean newv) {
      includeAjaxLib = newv;
   }

   /**
    * The clipboard cell embeds an applet through Layout.flashApplet, so this also turns on the
    * active-content scripts in the head.
    */
   public void includeClipboardCopyFunction() {
      includeActiveContentJS = true;
      includeClipboardCopyFunction = true;
   }

   public void setActiveContent() {
      includeActiveContentJS = true;
   }

   /**
    * Only preselects a dropdown entry; the timer itself is started in the browser by
    * refreshIntervalChanged, which reads the selected option 400 ms after the script runs.
    */
   public void setAutoRefresh(int interval) {
      autoRefreshValue = interval;
   }

   /**
    * The caller is kept so startLayout can compare the user's preferred homepage with homePageUrl,
    * and startLayout dereferences caller.getUser() when the header is shown, so inCaller must not
    * be null. The Ajax library is enabled because the generated homepage toggle uses $.ajax.
    */
   public void setHomePageUrl(AbstractCommand inCaller, String homePageUrl) {
      caller = inCaller;
      homepageUrl = homePageUrl;
      showHomepage = true;
      includeAjaxLib = true;
   }

   /**
    * The Ajax library is needed by the generated reloadContent, which loads content through
    * jQuery. Keeping parameters here also lets startLayout detect the follow-up contentOnly
    * requests that script makes.
    */
   public void showAjaxRefresh(Map parameters) {
      this.parameters = parameters;
      includeAjaxLib = true;
      showAjaxRefresh = true;
   }

   /**
    * Same as the one-argument form, but the refresh button and timer call customFunction instead
    * of reloading #ajaxContentArea, so the argument must be a bare JavaScript function name.
    */
   public void showAjaxRefresh(Map parameters, String customFunction) {
      this.parameters = parameters;
      includeAjaxLib = true;
      showAjaxRefresh = true;
      customAjaxRefreshFunction = customFunction;
   }

   /**
    * Used only as the width attribute of the outer frame table; panels opened by layoutSeparator
    * are always 100% wide.
    */
   public void setPageWidth(String width) {
      pageWidth = width;
   }

   /**
    * Raw markup written directly after the body tag, before any generated scripts, the form tag or
    * the frame table.
    */
   public void setBodyContent(String text) {
      bodyContent = text;
      showBodyContent = true;
   }

   /**
    * Returns the opening half of the page: the head with its scripts, the body tag, feature
    * scripts, the form tag, the frame table with its header bar, and an open ajaxContentArea div.
    * For a contentOnly request it returns an empty string. A refreshMode value that is not a
    * String fails the cast above.
    */
   public String startLayout() {
      StringBuffer layoutHtml = new StringBuffer();
      // Ajax refresh requests (refreshMode=contentOnly) only get the inner content, no page frame
      includeHtmlHeaders = parameters == null || !parameters.containsKey("refreshMode") || !((String) parameters.get("refreshMode")).equals("contentOnly");
      if (includeHtmlHeaders) {
         layoutHtml.append("<html><head><title>FusionReactor - " + FusionReactor.configuration.getStringValue("name", "") + "</title>" + "<link rel=StyleSheet href='" + Layout.frLink("fcss") + "?version=2' type='text/css'/>");
         // Emits the active-content helper scripts and the three Flash version variables they
         // read.
         if (includeActiveContentJS) {
            layoutHtml.append("<script src='" + Layout.frServe("AC_OETags.js") + "' language='javascript'></script>" + "<script language='JavaScript' type='text/javascript' src='" + Layout.frServe("history.js") + "'></script>" + "<script language='JavaScript' type='text/javascript'>" + "var requiredMajorVersion = " + requiredFlashMajorVersion + ";" + "var requiredMinorVersion = " + requiredFlashMinorVersion + ";" + "var requiredRevision = " + requiredFlashRevision + ";" + "</script>");
         }

         // Loaded before the custom scripts, which can therefore rely on jQuery being present.
         if (includeAjaxLib) {
            layoutHtml.append("<script src='" + Layout.frServe("jquery-1.4.2.min.js") + "' language='javascript'></script>");
            layoutHtml.append("<script src='" + Layout.frServe("jquery-ui-1.8.5.custom.min.js") + "' language='javascript'></script>");
         }

         if (!customScripts.isEmpty()) {
            Iterator i = customScripts.iterator();
            while (i.hasNext()) {
               String script = (String) i.next();
               // Dispatch is by suffix only: 'graph.css' becomes a stylesheet link, 'graph.js' a
               // script tag, and a name ending in anything else, such as 'graph.txt', produces no
               // output.
               if (script.endsWith("css")) {
                  layoutHtml.append("<link rel='stylesheet' href='" + Layout.frServe(script) + "' />");
               } else if (script.endsWith("js")) {
                  layoutHtml.append("<script src='" + Layout.frServe(script) + "' type='text/javascript'></script>");
               }
            }
         }

         layoutHtml.append("</head><body");
         // doInit paints the validity markers, so it is hooked only when both the form and its
         // validation script are written.
         if (includeForm && formValidation) {
            layoutHtml.append(" onLoad='doInit()'");
         }

         layoutHtml.append(">");
         if (showBodyContent) {
            layoutHtml.append(bodyContent);
         }

         if (showAjaxRefresh) {
            // Preloads ten animation frames, img[0] to img[9], for the reload icon; animCounter
            // steps through them and img[9] also serves as the hover image.
            layoutHtml.append("<script language=\"javascript\">var intervalObj;var currentlymouseover=false;var stateCounter=0;var img=new Array();img[0]=new Image(20,20);img[0].src='" + Layout.frServe("reload0.gif") + "';" + "img[1]=new Image(20,20);" + "img[1].src='" + Layout.frServe("reload1.gif") + "';" + "img[2]=new Image(20,20);" + "img[2].src='" + Layout.frServe("reload2.gif") + "';" + "img[3]=new Image(20,20);" + "img[3].src='" + Layout.frServe("reload3.gif") + "';" + "img[4]=new Image(20,20);" + "img[4].src='" + Layout.frServe("reload4.gif") + "';" + "img[5]=new Image(20,20);" + "img[5].src='" + Layout.frServe("reload5.gif") + "';" + "img[6]=new Image(20,20);" + "img[6].src='" + Layout.frServe("reload6.gif") + "';" + "img[7]=new Image(20,20);" + "img[7].src='" + Layout.frServe("reload7.gif") + "';" + "img[8]=new Image(20,20);" + "img[8].src='" + Layout.frServe("reload8.gif") + "';" + "img[9]=new Image(20,20);" + "img[9].src='" + Layout.frServe("reload9.gif") + "';");
            if (customAjaxRefreshFunction != null) {
               // With a custom function the icon is reset to its first frame and the named
               // function is called; no URL is fetched here.
               layoutHtml.append("function reloadContent()" + "{" + "if(intervalObj!=null)" + "{" + "stateCounter=0;" + "document.images['reload'].src=img[0].src;" + "}" + customAjaxRefreshFunction + "();" + "}\n");
            } else {
               // Default reload appends refreshMode=contentOnly to the current URL, so
               // '/status?x=1' becomes '/status?x=1&refreshMode=contentOnly' and '/status' becomes
               // '/status?refreshMode=contentOnly', then loads it into #ajaxContentArea. That
               // request makes startLayout and endLayout return nothing, so only inner content
               // replaces the area. A connection error banner is prepended once per run of
               // failures and re-armed by the next success.
               layoutHtml.append("var lastUpdateWasGood=true;" + "function reloadContent()" + "{" + "if(intervalObj!=null)" + "{" + "stateCounter=0;" + "if(!currentlymouseover)" + "{" + "document.images['reload'].src=img[0].src;" + "}" + "}" + "var contentUrl=''+document.location;" + "if(contentUrl.indexOf('?')>=0)" + "{" + "contentUrl+='&';" + "}else{" + "contentUrl+='?';" + "}" + "contentUrl+='refreshMode=contentOnly';" + "$('#ajaxContentArea').load(contentUrl,null," + "function (responseText, textStatus, XMLHttpRequest)" + "{" + "ajaxLoadFailed(textStatus);" + "});" + "}\n" + "function ajaxLoadFailed(textStatus)" + "{" + "if(textStatus=='success')" + "{" + "lastUpdateWasGood=true;" + "}else{" + "if(lastUpdateWasGood)" + "{" + "lastUpdateWasGood=false;" + "$('#ajaxContentArea').prepend( '<div class=\"connectError\">CONNECT ERROR: Could not contact server. The information you are looking at may be out of date.</div>' );" + "}" + "}" + "}\n");
            }

            // refreshIntervalChanged splits the chosen interval into ten animation steps: for 5000
            // ms setInterval fires every 500 ms, stateCounter climbs through frames 1 to 9, and on
            // the tenth tick reloadContent runs and resets the counter, giving one reload per 5
            // seconds. It reads the select named ignore_refreshinterval in
            // document.forms[formName], which the header writes further down.
            layoutHtml.append("function animCounter(){stateCounter++;" + "if(stateCounter<10)" + "{" + "if(!currentlymouseover)" + "{" + "document.images['reload'].src=img[stateCounter].src;" + "}" + "}else{" + "if(!currentlymouseover)" + "{" + "document.images['reload'].src=img[0].src;" + "}" + "reloadContent();" + "}}\n" + "function refreshIntervalChanged(){if(intervalObj!=null)" + "{" + "clearInterval(intervalObj);" + "}\n" + "var fieldObj=document.forms['" + formName + "'].elements['ignore_refreshinterval'];" + "var timeout=fieldObj.options[fieldObj.selectedIndex].value;" + "if(timeout > 0)" + "{" + "document.images['reload'].src=img[0].src;" + "stateCounter=0;" + "intervalObj=setInterval('animCounter()',Math.round(timeout/10));" + "}" + "else" + "{" + "stateCounter=0;" + "document.images['reload'].src=img[0].src;" + "}" + "}\n" + "function mouseoverrefresh()" + "{" + "currentlymouseover=true;" + "document.images['reload'].src = img[9].src;" + "}\n" + "function mouseoutrefresh()" + "{" + "currentlymouseover=false;" + "document.images['reload'].src = img[stateCounter].src;" + "}\n");
            // Starts the timer for the preselected interval after 400 ms, by which time the
            // header's select has been written into the document.
            layoutHtml.append("setTimeout('refreshIntervalChanged()',400);");
            layoutHtml.append("</script>");
         }

         // Opened before the frame table so the whole framed content lies inside the form;
         // endLayout closes it.
         if (includeForm) {
            layoutHtml.append("<form id='" + formName + "' name='" + formName + "' action='" + formAction + "' method='post'");
            if (multipartFormData) {
               layoutHtml.append(" enctype='multipart/form-data'");
            } else {
               layoutHtml.append("accept-charset='UTF-8'");
            }

            layoutHtml.append(">");
         }

         // Client-side validation library. Pages fill fieldArray with [fieldName, title, rule]
         // triples; doInit sets each field's marker image, updateMarker re-checks one field, and
         // doSubmit concatenates every field's errors and submits only when the result is empty,
         // otherwise it shows them in one alert.
         if (formValidation) {
            // Except for 'stringwithspaces', validate trims leading and trailing spaces and writes
            // the trimmed value back into the field. For rule 'integer1+', ' 5 ' becomes '5' and
            // passes, '0' fails, and '2.5' fails because it differs from its rounded value;
            // 'percentage' accepts 0 to 100, so '101' fails. The optional rules accept an empty
            // value, and both password rules compare against the field named ignore_password.
            layoutHtml.append("<script language='javascript'>var imgValid = new Image(15,15);var imgInvalid = new Image(15,15);imgValid.src = '" + Layout.frServe("valid.gif") + "';" + "imgInvalid.src = '" + Layout.frServe("invalid.gif") + "';" + "var fieldArray=new Array();" + "formName='" + formName + "';" + "function doInit(){" + "for(var i=0; i<fieldArray.length;i++){updateMarker(fieldArray[i][0],fieldArray[i][2]);}" + "}\n" + "function updateMarker(fieldName){" + "var validation='na';" + "for(var i=0;i<fieldArray.length;i++){if(fieldArray[i][0]==fieldName){validation=fieldArray[i][2];}}" + "if(validate(fieldName,'',validation)==''){document.images[fieldName].src=imgValid.src;}else{document.images[fieldName].src=imgInvalid.src;}" + "}\n" + "function doSubmit(){" + "errors='';" + "for(var i=0; i<fieldArray.length;i++){errors+=validate(fieldArray[i][0],fieldArray[i][1],fieldArray[i][2]);}" + "if(errors!=''){alert('The form could not be submitted:\\n'+errors);}else{document.forms[formName].submit();}" + "}\n" + "function validate(fieldName,title,validation){" + "var errorMessage='';" + "var fieldValue=document.forms[formName].elements[fieldName].value;" + "if(validation!='stringwithspaces'){" + "var stripped=stripStr(fieldValue);" + "if(fieldValue!=stripped){document.forms[formName].elements[fieldName].value=stripped;fieldValue=stripped;}}" + "if(validation=='integer'){" + "if((fieldValue=='')||((isNaN(fieldValue))||(fieldValue<0)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater or equal to zero.\\n';}" + "}" + "if(validation=='integer1+'){" + "if((fieldValue=='')||((isNaN(fieldValue))||(fieldValue<1)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater than zero.\\n';}" + "}" + "if(validation=='integer99+'){" + "if((fieldValue=='')||(isNaN(fieldValue))||(fieldValue<100)||(fieldValue!=Math.round(fieldValue))){errorMessage+=title+' must be a whole number at least 100.\\n';}" + "}" + "if(validation=='optionalinteger'){" + "if((fieldValue!='')&&((isNaN(fieldValue))||(fieldValue<0)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater or equal to zero.\\n';}" + "}" + "if(validation=='optionalinteger1+'){" + "if((fieldValue!='')&&((isNaN(fieldValue))||(fieldValue<1)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater than zero.\\n';}" + "}" + "if(validation=='optionalpercentage'){" + "if((fieldValue!='')&&((isNaN(fieldValue))||(fieldValue<0)||(fieldValue>100)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole percentage (0-100).\\n';}" + "}" + "if(validation=='percentage'){" + "if((fieldValue=='')||(isNaN(fieldValue))||(fieldValue<0)||(fieldValue>100)||(fieldValue!=Math.round(fieldValue))){errorMessage+=title+' must be a whole percentage (0-100).\\n';}" + "}" + "if(validation=='twovaluelist'){" + "if(fieldValue!='')" + "{" + "var bits=fieldValue.split(',');" + "if((bits.length!=2)||(isNaN(bits[0]))||(bits[0]!=Math.round(bits[0]))||(isNaN(bits[1]))||(bits[1]!=Math.round(bits[1]))){" + "errorMessage+=title+' must be a list of two whole numbers. (eg 10,20)\\n';" + "}" + "}else{" + "errorMessage+=title+' must be a list of two whole numbers. (eg 10,20)\\n';" + "}}" + "if(validation=='valuelist'){" + "if(fieldValue!='')" + "{" + "var bits=fieldValue.split(',');" + "for(var i=0;i<bits.length;i++){" + "if((isNaN(bits[i]))||(bits[i]!=Math.round(bits[i]))){" + "errorMessage+=title+' must be a list of whole numbers. (eg 20,60,600)\\n';" + "i=bits.length" + "}}" + "}else{" + "errorMessage+=title+' must be a list of whole numbers. (eg 20,60,600)\\n';" + "}}" + "if(validation=='optionalip'){" + "if(fieldValue!=''){" + "var ipok=true;" + "var bits=fieldValue.split('.');" + "if(bits.length==4)" + "{for(var i=0;i<4;i++){" + "if((bits[i]!=stripStr(bits[i]))||(isNaN(bits[i]))||(bits[i]<0)||(bits[i]>255)){ipok=false;}" + "}" + "}else{ipok=false;}" + "if(!ipok){errorMessage+=title+' must be be a valid IP address.\\n';}" + "}}" + "if(validation=='optionalsuffix'){" + "if((fieldValue!='')&&(fieldValue.charAt(0)!='.')){errorMessage+=title+' must begin with a \".\" character.\\n';}" + "}" + "if(validation=='password'){" + "var dupValue=document.forms[formName].elements['ignore_password'].value;" + "if(fieldValue==('')){errorMessage+=title+' cannot be empty\\n';}" + "else{" + "if(fieldValue!=dupValue){errorMessage+=title+' does not match confirmation value.\\n';}" + "}}" + "if(validation=='optionalpassword'){" + "var dupValue=document.forms[formName].elements['ignore_password'].value;" + "if(fieldValue!=dupValue){errorMessage+=title+' does not match confirmation value.\\n';}" + "}" + "if(validation=='webpath'){" + "if((fieldValue.charAt(0)!='/')||(fieldValue.charAt(fieldValue.length-1)!='/')){errorMessage+=title+' must start and end with a \"/\" character.\\n';}" + "}" + "if(validation=='stringwithspaces'){" + "if(fieldValue==('')){errorMessage+=title+' must have a value\\n';}" + "}" + "if(validation=='email'){" + "var onlyCommas=fieldValue.replace(';',',');" + "var emailArray=onlyCommas.split(',');" + "for(var i=0;i<emailArray.length;i++)" + "{" + "var thisEmail=stripStr(emailArray[i]);" + "var atSplitArray=thisEmail.split('@');" + "if(atSplitArray.length!=2)" + "{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}" + "else" + "{" + "var dotSplitArray=atSplitArray[1].split('.');" + "if((dotSplitArray.length<2)||(dotSplitArray[dotSplitArray.length-1].length<2))" + "{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}" + "}" + "}" + "}" + "if(validation=='mailserverspecial'){" + "var enabledValue=document.forms[formName].elements['crashprotection__email__active'].selectedIndex;" + "if((enabledValue==0)&&(fieldValue=='')){" + "errorMessage+=title+' must have a value when Notification is enabled.';" + "}" + "}" + "if(validation=='optionalemail'){" + "if(fieldValue!='')" + "{" + "var onlyCommas=fieldValue.replace(';',',');" + "var emailArray=onlyCommas.split(',');" + "for(var i=0;i<emailArray.length;i++)" + "{" + "var thisEmail=stripStr(emailArray[i]);" + "var atSplitArray=thisEmail.split('@');" + "if(atSplitArray.length!=2)" + "{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}" + "else" + "{" + "var dotSplitArray=atSplitArray[1].split('.');" + "if((dotSplitArray.length<2)||(dotSplitArray[dotSplitArray.length-1].length<2))" + "{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}" + "}" + "}" + "}" + "}" + "return(errorMessage);" + "}\n" + "function stripStr(string)" + "{" + "while((string.length>0)&&(string.charAt(0)==' ')){string=string.slice(1);}" + "while((string.length>0)&&(string.slice(-1)==' ')){string=string.slice(0,-1);}" + "return(string);}</script>");
         }

         // The top row holds three cells with the corner images, which fixes the three-column grid
         // used by the rows below.
         layoutHtml.append("<table width='" + pageWidth + "' align='center' cellspacing='0' cellpadding='0' border='0' class='content'>" + "<tr>" + "<td valign='top' align='left'><img src='" + Layout.frServe("cornerNW.gif") + "'><br></td>" + "<td width='100%'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "<td valign='top' align='right'><img src='" + Layout.frServe("cornerNE.gif") + "'><br></td>" + "</tr>");
         if (showHeader) {
            layoutHtml.append("<tr class='headerBorder'><td colspan='3'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "</tr>" + "<tr class='header'>" + "<td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>");
            layoutHtml.append("<td valign='top'>");
            // With no buttons enabled the header is just the text in a fixed-height table;
            // otherwise a row of button cells follows the text.
            if (!showHomepage && !showBackLink && !showAjaxRefresh && !showManualRefresh) {
               layoutHtml.append("<table width='100%' cellspacing='0' cellpadding='1' border='0' height='21px'><tr><td width='100%'>" + headerText + "</td></tr><td></table>");
               layoutHtml.append("</td><td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "</tr>" + "<tr class='headerBorder'>" + "<td colspan='4'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>");
            } else {
               layoutHtml.append("<table width='100%' cellspacing='0' cellpadding='1' border='0'><tr><td width='100%'>" + headerText + "</td>");
               if (showAjaxRefresh) {
                  layoutHtml.append("<td valign='center'>");
                  // The refresh script finds the select through document.forms[formName]; when the
                  // page has no form of its own, a small form with that name, 'dummy' by default,
                  // is wrapped around the select so the lookup works.
                  if (!includeForm) {
                     layoutHtml.append("<form id='" + formName + "' name='" + formName + "' action='javascript://' class='refreshForm'>");
                  }

                  // Each option is marked selected when autoRefreshValue equals its value, and 0
                  // selects the 'Refresh every...' placeholder. The image named 'reload' is the
                  // one the refresh script animates.
                  layoutHtml.append("<select class='refreshselect' name='ignore_refreshinterval' onchange='refreshIntervalChanged()'>" + "<option value='0'" + (autoRefreshValue == 0 ? " selected" : "") + ">Refresh every...</option>" + "<option value='0'>None</option>" + "<option value='1000'" + (autoRefreshValue == 1000 ? " selected" : "") + ">1 Second</option>" + "<option value='2000'" + (autoRefreshValue == 2000 ? " selected" : "") + ">2 Seconds</option>" + "<option value='5000'" + (autoRefreshValue == 5000 ? " selected" : "") + ">5 Seconds</option>" + "<option value='10000'" + (autoRefreshValue == 10000 ? " selected" : "") + ">10 Seconds</option>" + "<option value='30000'" + (autoRefreshValue == 30000 ? " selected" : "") + ">30 Seconds</option>" + "<option value='60000'" + (autoRefreshValue == 60000 ? " selected" : "") + ">1 Minute</option>" + "</select>" + "</td><td valign='center'>" + "<a href='javascript:reloadContent();' onmouseover='mouseoverrefresh()' onmouseout='mouseoutrefresh()'><img src='" + Layout.frServe("reload0.gif") + "' alt='Refresh Now' title='Refresh Now' width='20' height='20' name='reload' border='0'></a><br>" + "</td><td>");
                  if (!includeForm) {
                     layoutHtml.append("</form>");
                  }
               }

               if (showManualRefresh) {
                  // Plain-link reload: swaps between two images on hover and navigates to
                  // refreshUrl, reloading the whole page.
                  layoutHtml.append("<td valign='center'><script language='javascript'>manualrefresh=new Image(20,20);manualrefresh.src='" + Layout.frServe("reload0.gif") + "';" + "manualrefreshover=new Image(20,20);" + "manualrefreshover.src='" + Layout.frServe("reload9.gif") + "';" + "function mouseovermanualrefresh()" + "{" + "document.images['manualRefreshImage'].src = manualrefreshover.src;" + "}\n" + "function mouseoutmanualrefresh()" + "{" + "document.images['manualRefreshImage'].src = manualrefresh.src;" + "}\n" + "</script>" + "<a href='" + refreshUrl + "' onmouseover='mouseovermanualrefresh()' onmouseout='mouseoutmanualrefresh()'><img id='manualRefreshImage' src='" + Layout.frServe("reload0.gif") + "' alt='Reload' title='Reload' border='0' width='20' height='20'></a><br>" + "</td>");
               }

               if (includeClipboardCopyFunction) {
                  layoutHtml.append("<td>");
                  layoutHtml.append("<script language='javascript'>var rawTableInfo='';function copytoclipboard(){return rawTableInfo;}</script>");
                  layoutHtml.append("<div title='Copy To Clipboard'>");
                  layoutHtml.append(Layout.flashApplet("copyToClipboard", "CopyToClipboardButton", "20", "20", "", "#758c94"));
                  layoutHtml.append("</div>");
                  layoutHtml.append("</td>");
               }

               if (showHomepage) {
                  layoutHtml.append("<td valign='center'><script language='javascript'>");
                  // The initial state is computed on the server: currentlyHome is true when the
                  // user's preferred homepage equals homepageUrl, and the same test at the image
                  // below picks the matching icon and tooltip.
                  if (caller.getUser().getPreferredHomepage() != null && caller.getUser().getPreferredHomepage().equals(homepageUrl)) {
                     layoutHtml.append("currentlyHome=true;");
                  } else {
                     layoutHtml.append("currentlyHome=false;");
                  }

                  // defaultHomepage requests the fsetdefaulthomepage link synchronously, sending
                  // an empty homepageUrl to clear or this page's URL to set, and flips the icon
                  // and currentlyHome only when the response text is exactly 'true'.
                  layoutHtml.append("home=new Image(20,20);home.src='" + Layout.frServe("home.gif") + "';" + "homeover=new Image(20,20);" + "homeover.src='" + Layout.frServe("home-over.gif") + "';" + "nohome=new Image(20,20);" + "nohome.src='" + Layout.frServe("nohome.gif") + "';" + "nohomeover=new Image(20,20);" + "nohomeover.src='" + Layout.frServe("nohome-over.gif") + "';" + "function defaultHomepage()" + "{" + "if(currentlyHome)" + "{" + "if(confirm('Do you want to remove the default homepage?'))" + "{" + "var returnValue = $.ajax({ url: '" + Layout.frLink("fsetdefaulthomepage") + "', data: 'homepageUrl=', async: false }).responseText;" + "if(returnValue=='true')" + "{" + "document.images['homepageImage'].src = home.src;" + "document.images['homepageImage'].alt = 'Set as homepage';" + "currentlyHome=false;" + "alert('Default homepage cleared.');" + "}else{" + "alert('Could not clear homepage.');" + "}" + "}" + "}else{" + "if(confirm('Set this page as your default homepage?'))" + "{" + "var returnValue = $.ajax({ url: '" + Layout.frLink("fsetdefaulthomepage") + "', data: 'homepageUrl=" + homepageUrl + "', async: false }).responseText;" + "if(returnValue=='true')" + "{" + "document.images['homepageImage'].src = nohome.src;" + "document.images['homepageImage'].alt = 'Remove homepage.';" + "currentlyHome=true;" + "alert('Default homepage set.');" + "}else{" + "alert('Could not set homepage. ['+returnValue+']');" + "}" + "}" + "}" + "}\n" + "function mouseoverhome()" + "{" + "if(currentlyHome)" + "{" + "document.images['homepageImage'].src = nohomeover.src;" + "}" + "else" + "{" + "document.images['homepageImage'].src = homeover.src;" + "}" + "}\n" + "function mouseouthome()" + "{" + "if(currentlyHome)" + "{" + "document.images['homepageImage'].src = nohome.src;" + "}" + "else" + "{" + "document.images['homepageImage'].src = home.src;" + "}" + "}\n" + "</script>" + "<a href='javascript:defaultHomepage();' onmouseover='mouseoverhome()' onmouseout='mouseouthome()'><img name='homepageImage' src='");
                  if (caller.getUser().getPreferredHomepage() != null && caller.getUser().getPreferredHomepage().equals(homepageUrl)) {
                     layoutHtml.append(Layout.frServe("nohome.gif"));
                     layoutHtml.append("' alt='Clear Homepage' title='Clear Homepage'");
                  } else {
                     layoutHtml.append(Layout.frServe("home.gif"));
                     layoutHtml.append("' alt='Set as Homepage' title='Set as Homepage'");
                  }

                  layoutHtml.append(" border='0'></a><br></td>");
               }

               if (showBackLink) {
                  // Back button: a hover image swap and a link to backUrl.
                  layoutHtml.append("<td valign='center'><script language='javascript'>back=new Image(20,20);back.src='" + Layout.frServe("back.gif") + "';" + "backover=new Image(20,20);" + "backover.src='" + Layout.frServe("back-over.gif") + "';" + "function mouseoverback()" + "{" + "document.images['backImage'].src = backover.src;" + "}\n" + "function mouseoutback()" + "{" + "document.images['backImage'].src = back.src;" + "}\n" + "</script>" + "<a href='" + backUrl + "' onmouseover='mouseoverback()' onmouseout='mouseoutback()'><img id='backImage' src='" + Layout.frServe("back.gif") + "' alt='Back' title='Back' border='0' width='20' height='20'></a><br>" + "</td>");
               }

               layoutHtml.append("</tr></table>");
               layoutHtml.append("</td><td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "</tr>" + "<tr class='headerBorder'>" + "<td colspan='4'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "</tr>");
            }
         }

         // Opens the content row with a spacer cell and then the middle cell the caller's content
         // fills; endLayout closes this cell.
         layoutHtml.append("<tr><td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "<td>");
         // Adds a spacer line between header and content whenever the header text is non-empty.
         if (headerText != null && headerText.length() > 0) {
            layoutHtml.append("<br>");
         }

         // Target of the Ajax reload; everything the caller writes after startLayout lands inside
         // it.
         layoutHtml.append("<div id='ajaxContentArea'>");
      }

      return layoutHtml.toString();
   }

   /**
    * Closes the page with no alert.
    */
   public String endLayout() {
      return endLayout("");
   }

   /**
    * alertMessage must not be null, since the three-argument form calls equals on it; an empty
    * string means no alert.
    */
   public String endLayout(String alertMessage) {
      return endLayout(alertMessage, null);
   }

   /**
    * Returns the closing half matching startLayout, or an empty string when startLayout chose a
    * content-only response. It relies on includeHtmlHeaders from that call, so on an instance
    * whose startLayout never ran it returns the full footer.
    */
   public String endLayout(String alertMessage, String alertType) {
      StringBuffer layoutHtml = new StringBuffer();
      if (includeHtmlHeaders) {
         if (showAjaxRefresh) {
         }

         // Closes the content cell opened by startLayout, adds the bottom corner row and ends the
         // frame table.
         layoutHtml.append("</td><td valign='bottom' align='right'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "</tr><tr>" + "<td valign='bottom' align='left'><img src='" + Layout.frServe("cornerSW.gif") + "'><br></td>" + "<td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "<td valign='bottom' align='right'><img src='" + Layout.frServe("cornerSE.gif") + "'><br></td>" + "</tr></table>");
         if (includeForm) {
            // After closing the form, focuses the first element of the first form in the document
            // unless it is a button, a single select or a hidden field.
            layoutHtml.append("</form><script language='javascript'>if((document.forms[0].elements[0].type!='button')&&(document.forms[0].elements[0].type!='select-one')&&(document.forms[0].elements[0].type!='hidden')){document.forms[0].elements[0].focus();}</script>");
         }

         if (!alertMessage.equals("")) {
            // A 'jalert' type, compared ignoring case, loads the jQuery alerts plugin and shows
            // the message in a dialog titled Error; any other type, null included, uses the
            // browser alert. The message goes through Layout.jsEscape because it sits inside a
            // single-quoted JavaScript string.
            if ("jalert".equalsIgnoreCase(alertType)) {
               layoutHtml.append("<script src='" + Layout.frServe("jquery.alerts.js") + "' language='javascript'></script>");
               layoutHtml.append("<link rel=\"stylesheet\" type=\"text/css\" href='" + Layout.frServe("jquery.alerts.css") + "' media=\"screen\"/>");
               layoutHtml.append("<script type='text/javascript'>jAlert('" + Layout.jsEscape(alertMessage) + "', 'Error');</script>");
            } else {
               layoutHtml.append("<script language='javascript'>alert('" + Layout.jsEscape(alertMessage) + "');</script>");
            }
         }

         layoutHtml.append("</body></html>");
      }

      return layoutHtml.toString();
   }

   /**
    * Static and stateless: closes the current panel with its bottom corners, leaves a 2-pixel gap
    * and opens a new full-width panel with an open content cell. It belongs between startLayout
    * and endLayout, and the last panel is closed by endLayout.
    */
   public static String layoutSeparator() {
      return "</td><td valign='bottom' align='right'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "</tr><tr>" + "<td valign='bottom' align='left'><img src='" + Layout.frServe("cornerSW.gif") + "'><br></td>" + "<td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "<td valign='bottom' align='right'><img src='" + Layout.frServe("cornerSE.gif") + "'><br></td>" + "</tr></table>" + "<img src='" + Layout.frServe("transparent.gif") + "' width='1' height='2'><br>" + "<table width='100%' cellspacing='0' cellpadding='0' border='0' class='content'>" + "<tr>" + "<td valign='top' align='left'><img src='" + Layout.frServe("cornerNW.gif") + "'><br></td>" + "<td width='100%'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "<td valign='top' align='right'><img src='" + Layout.frServe("cornerNE.gif") + "'><br></td>" + "</tr>" + "<tr>" + "<td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" + "<td>";
   }
}
