/*
 * Builds the HTML frame around an admin page. Callers set options through setters that store a
 * value and raise a flag, call render() for the opening markup, write their own content, then call
 * renderFooter() to close the frame. render() must run first: it computes showBody from params,
 * and renderFooter() reuses that value. When the request carries refreshMode=contentOnly, both
 * methods return empty strings, so an AJAX reload gets only the page's own content. The flags
 * decide which optional scripts and header buttons are emitted, and two private helpers escape
 * values for HTML attributes and single-quoted JavaScript strings.
 */
package com.valbevan.fusionreactor.html;

import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.instancemanager.AbstractPage;

import java.util.Map;

public class HtmlPage
{
	/**
	 * Only setHeader raises this flag. While it is false, the header rows are skipped, and so are
	 * all the header buttons (refresh, clipboard, home, back) even when their own flags are set.
	 */
	private boolean hasHeader = false;
	private String headerText;
	private boolean hasForm = false;
	/**
	 * Used as the form's name in every generated script. refreshIntervalChanged finds the refresh
	 * select through document.forms[formName], so the form holding that select must carry this
	 * same name.
	 */
	private String formName = "dummy";
	private String formAction = "javascript://";
	private boolean multipartForm = false;
	/**
	 * Controls whether the validation script is emitted. The body's onLoad='doInit()' is added
	 * only when hasForm is also true.
	 */
	private boolean hasFormInit = false;
	/**
	 * A value in milliseconds that only preselects an option in the refresh dropdown. A value
	 * matching none of 1000, 2000, 5000, 10000, 30000 or 60000 leaves the first option, the
	 * placeholder with value 0, showing.
	 */
	private int refreshInterval = 0;
	private boolean hasBack = false;
	private String backUrl;
	private boolean hasJQuery = false;
	/**
	 * Request parameters. render reads only the refreshMode key and casts its value to String.
	 */
	private Map params;
	private boolean hasAutoRefresh = false;
	/**
	 * Name of a JavaScript function. When set, reloadContent calls that function instead of
	 * loading the page again over AJAX.
	 */
	private String reloadCallback;
	/**
	 * Written by render and read by renderFooter. Before any render call it keeps its initial
	 * true, so the footer still closes the frame.
	 */
	private boolean showBody = true;
	private boolean hasClipboard = false;
	private boolean hasManualRefresh = false;
	private String manualRefreshUrl;
	private boolean hasHome = false;
	/**
	 * Must be non-null whenever hasHome is true, because render calls getUserSettings() on it with
	 * no null check.
	 */
	private AbstractPage homeContext;
	private String homeUrl;
	private boolean hasScripts = false;
	private String tableWidth = "100%";
	
	/**
	 * Static, so shared by every instance. When hasScripts is true these are written into the head
	 * as requiredMajorVersion, requiredMinorVersion and requiredRevision.
	 */
	private static int majorVersion = 9;
	private static int minorVersion = 0;
	private static int revision = 0;

	/**
	 * headerText is inserted into the page unescaped, so it may carry markup.
	 */
	public void setHeader(String headerText)
	{
		this.headerText = headerText;
		hasHeader = true;
	}
	
	/**
	 * Also turns on form init, so the page gets the validation script and calls doInit on load.
	 */
	public void setForm(String formName,String action)
	{
		this.formName = formName;
		this.formAction = action;
		hasFormInit = true;
		hasForm = true;
	}
	
	public void enableFormInit()
	{
		hasForm = true;
		hasFormInit = false;
	}
	
	/**
	 * Only adds enctype='multipart/form-data' to the form tag. It has no effect unless hasForm is
	 * true.
	 */
	public void  enableMultipart()
	{
		multipartForm = true;
	}
	
	public void setMultipart(boolean multipart)
	{
		this.multipartForm = multipart;
	}
	
	/**
	 * Call this after setForm to keep the form but drop validation. Calling setForm again
	 * afterwards sets hasFormInit back to true.
	 */
	public void disableFormInit()
	{
		hasFormInit = false;
	}
	
	/**
	 * The URL is passed through escapeAttribute when written into the Back link's href.
	 */
	public void setBackUrl(String backUrl)
	{
		this.backUrl = backUrl;
		hasBack = true;
	}

	/**
	 * Shows a reload button linking straight to this URL (attribute-escaped). It does no AJAX.
	 */
	public void setManualRefreshUrl(String refreshUrl)
	{
		this.manualRefreshUrl = refreshUrl;
		hasManualRefresh = true;
	}

	/**
	 * Also sets hasScripts, so the AC_OETags.js and history.js scripts and the version variables
	 * are written in the head.
	 */
	public void enableClipboard()
	{
		hasScripts = true;
		hasClipboard = true;
	}
	
	public void enableScripts()
	{
		hasScripts = true;
	}
	/**
	 * Affects only which option starts selected. The timer itself is started in the browser when
	 * refreshIntervalChanged reads that selection.
	 */
	public void setRefreshInterval(int interval)
	{
		this.refreshInterval = interval;
	}
	
	/**
	 * Also loads jQuery, because the generated homepage toggle uses $.ajax.
	 */
	public void setHomeContext(AbstractPage context,String url)
	{
		this.homeContext = context;
		this.homeUrl = url;
		hasHome = true;
		hasJQuery = true;
	}
	
	/**
	 * Turns on the auto-refresh dropdown, its script and jQuery. If the map holds
	 * refreshMode=contentOnly, render drops the whole frame.
	 */
	public void setParams(Map params)
	{
		this.params = params;
		hasJQuery = true;
		hasAutoRefresh = true;
	}
	
	/**
	 * Same as setParams, but the refresh script calls the named JavaScript function instead of
	 * doing its own AJAX load.
	 */
	public void setParamsWithCallback(Map params, String callback)
	{
		this.params = params;
		hasJQuery = true;
		hasAutoRefresh = true;
		this.reloadCallback = callback;
	}
	
	/**
	 * Written raw into the outer table's width attribute; the default is "100%".
	 */
	public void setTableWidth(String width)
	{
		tableWidth = width;
	}
	
	public String render()
	{
		StringBuffer content = new StringBuffer();
		// A "contentOnly" refresh request gets no page frame at all
		showBody = params == null || !params.containsKey("refreshMode") || !((String)params.get("refreshMode")).equals("contentOnly");
		// For example, params {refreshMode=contentOnly} makes showBody false and render returns
		// "". Null params, a missing key or any other value keep the full frame.
		if(showBody)
		{
			// The page title ends with the configured "name" property, or nothing when that
			// property is unset.
			content.append("<html><head><title>FusionReactor - "+Configuration.instance.getProperty("name", "")+"</title>");
			content.append("<link rel=StyleSheet href='"+HtmlUtil.buildAppUrl("fcss")+"' type='text/css'>");
			if(hasScripts)
			{
				content.append("<script src='"+HtmlUtil.buildServeUrl("AC_OETags.js")+"' language='javascript'></script>");
				content.append("<script language='JavaScript' type='text/javascript' src='"+HtmlUtil.buildServeUrl("history.js")+"'></script>");
				content.append("<script language='JavaScript' type='text/javascript'>");
				content.append("var requiredMajorVersion = "+majorVersion+";");
				content.append("var requiredMinorVersion = "+minorVersion+";");
				content.append("var requiredRevision = "+revision+";");
				content.append("</script>");
			}
			// jQuery goes into the head so that the $ calls in later body scripts have it
			// available.
			if(hasJQuery)
			{
				content.append("<script src='"+HtmlUtil.buildServeUrl("jquery-1.1.3.1.pack.js")+"' language='javascript'></script>");
			}
			// doInit is defined in the validation block written later in the body. That block
			// exists exactly when hasFormInit is true, so the onLoad is emitted only in that case.
			content.append("</head><body"+(hasForm && hasFormInit ? " onLoad='doInit()'" : "")+">");
			// The refresh animation runs on ten preloaded frames, img[0] to img[9]. The timer
			// period is the chosen interval divided by ten, so one full cycle lasts the chosen
			// interval. For example, 5000 ms gives a tick every 500 ms: ticks 1 to 9 show frames 1
			// to 9, and tick 10 triggers a reload.
			if(hasAutoRefresh)
			{
	    		content.append("<script language=\"javascript\">");
	    		content.append("var intervalObj;");
	    		content.append("var currentlymouseover=false;");
	    		content.append("var stateCounter=0;");
	    		content.append("var img=new Array();");
	    		content.append("img[0]=new Image(20,20);img[0].src='"+HtmlUtil.buildServeUrl("reload0.gif")+"';");
	    		content.append("img[1]=new Image(20,20);img[1].src='"+HtmlUtil.buildServeUrl("reload1.gif")+"';");
	    		content.append("img[2]=new Image(20,20);img[2].src='"+HtmlUtil.buildServeUrl("reload2.gif")+"';");
	    		content.append("img[3]=new Image(20,20);img[3].src='"+HtmlUtil.buildServeUrl("reload3.gif")+"';");
	    		content.append("img[4]=new Image(20,20);img[4].src='"+HtmlUtil.buildServeUrl("reload4.gif")+"';");
	    		content.append("img[5]=new Image(20,20);img[5].src='"+HtmlUtil.buildServeUrl("reload5.gif")+"';");
	    		content.append("img[6]=new Image(20,20);img[6].src='"+HtmlUtil.buildServeUrl("reload6.gif")+"';");
	    		content.append("img[7]=new Image(20,20);img[7].src='"+HtmlUtil.buildServeUrl("reload7.gif")+"';");
	    		content.append("img[8]=new Image(20,20);img[8].src='"+HtmlUtil.buildServeUrl("reload8.gif")+"';");
	    		content.append("img[9]=new Image(20,20);img[9].src='"+HtmlUtil.buildServeUrl("reload9.gif")+"';");
	    		// In the callback variant, the animation is reset only while a timer is running,
	    		// and then the named function is called with no arguments.
	    		if(reloadCallback != null)
	    		{
	    			content.append("function reloadContent()"+
				  		"{"+
				  			"if(intervalObj!=null){stateCounter=0;document.images['reload'].src=img[0].src;}"+
				  			reloadCallback+"();"+
				  		"}\n");
	    		}
	    		else
	    		{
		    		// Keeps the connection-error banner from being added more than once during a
		    		// run of failures. The next success clears it, so a later failure adds the
		    		// banner again.
		    		content.append("var lastUpdateWasGood=true;");
		    		// reloadContent appends refreshMode=contentOnly to the current URL, joining
		    		// with '?' or '&'. For example, /page becomes /page?refreshMode=contentOnly
		    		// and /page?a=1 becomes /page?a=1&refreshMode=contentOnly. The frameless
		    		// response replaces #ajaxContentArea, and the load callback hands every
		    		// textStatus on to ajaxLoadFailed.
		    		content.append(
				  		"function reloadContent()"+
				  		"{"+
				  			"if(intervalObj!=null){stateCounter=0;if(!currentlymouseover){document.images['reload'].src=img[0].src;}}"+
				    		"var contentUrl=''+document.location;"+
				    		"if(contentUrl.indexOf('?')>=0){contentUrl+='&';}else{contentUrl+='?';}"+
				    		"contentUrl+='refreshMode=contentOnly';"+
				    		"$('#ajaxContentArea').load(contentUrl,null,function (responseText, textStatus, XMLHttpRequest){ajaxLoadFailed(textStatus);});"+
				  		"}\n" +
				  		"function ajaxLoadFailed(textStatus){" +
				  			"if(textStatus=='success'){" +
				  				"lastUpdateWasGood=true;" +
				  			"}" +
				  			"else{" +
					  			"if(lastUpdateWasGood){" +
					  				"lastUpdateWasGood=false;" +
					  				"$('#ajaxContentArea').prepend( '<div class=\"connectError\">CONNECT ERROR: Could not contact server. The information you are looking at may be out of date.</div>' );" +
					  			"}" +
				  			"}" +
				  		"}\n");
	    		}
	    		
	    		// animCounter lets stateCounter reach 10, then calls reloadContent, which sets it
	    		// back to 0 because a timer is running. While the mouse is over the button, frames
	    		// stop changing but counting goes on. refreshIntervalChanged clears any existing
	    		// timer before starting a new one, and a timeout of 0 just stops the cycle.
	    		content.append(
			  		"function animCounter()"+
			  		"{"+
		    			"stateCounter++;"+
		    			"if(stateCounter<10){"+
		    				"if(!currentlymouseover){document.images['reload'].src=img[stateCounter].src;}"+
		    			"}"+
		    			"else"+
		    			"{"+
		    				"if(!currentlymouseover){document.images['reload'].src=img[0].src;}"+
		    				"reloadContent();"+
		    			"}"+
		    		"}\n"+
	                "function refreshIntervalChanged()"+
	                "{"+
	                    "if(intervalObj!=null){clearInterval(intervalObj);}\n"+
	                    "var fieldObj=document.forms['"+formName+"'].elements['ignore_refreshinterval'];"+
	                    "var timeout=fieldObj.options[fieldObj.selectedIndex].value;"+
	                    "if(timeout > 0)"+
	                    "{"+
				    		"document.images['reload'].src=img[0].src;"+
				    		"stateCounter=0;"+
	                        "intervalObj=setInterval('animCounter()',Math.round(timeout/10));"+
	                    "}"+
	                    "else"+
	                    "{"+
		    				"stateCounter=0;"+
	                    	"document.images['reload'].src=img[0].src;"+
	                    "}"+
	                "}\n"+
			  		"function mouseoverrefresh()"+
			  		"{"+
			  			"currentlymouseover=true;"+
			  			"document.images['reload'].src = img[9].src;"+
			  		"}\n"+
			  		"function mouseoutrefresh()"+
			  		"{"+
			  			"currentlymouseover=false;"+
			  			"document.images['reload'].src = img[stateCounter].src;"+
			  		"}\n"
				);
				// The select that refreshIntervalChanged reads is written further down the page,
				// so the first call is delayed 400 ms rather than made right away. That call
				// starts the timer for the preselected interval.
				content.append("setTimeout('refreshIntervalChanged()',400);");
	    		content.append("</script>");
			}
			
			// Opened before the frame table so the whole frame sits inside the form; renderFooter
			// closes it.
			if(hasForm)
			{
				content.append("<form name='"+formName+"' action='"+formAction+"' method='post'"+(multipartForm ? " enctype='multipart/form-data'" : "")+">");
			}
			// Each fieldArray entry is read as [fieldName, title, validation]; the array starts
			// empty here. doInit sets a marker for each field. doSubmit adds up every field's
			// errors and submits only when the total is empty, otherwise it shows them all in one
			// alert.
			if(hasFormInit)
			{
				// validate trims leading and trailing spaces, except for 'stringwithspaces', and
				// writes the trimmed value back into the field. Examples: 'integer1+' rejects "0"
				// and "2.5"; 'integer99+' needs at least 100; 'twovaluelist' accepts "10,20" but
				// rejects "10"; the 'optional' types accept an empty value. updateMarker sets the
				// image whose name equals the field name. 'password' compares the field against
				// the 'ignore_password' field.
				content.append("<script language='javascript'>"+
						"var imgValid = new Image(15,15);"+
						"var imgInvalid = new Image(15,15);"+
						"imgValid.src = '"+HtmlUtil.buildServeUrl("valid.gif")+"';"+
						"imgInvalid.src = '"+HtmlUtil.buildServeUrl("invalid.gif")+"';"+
						"var fieldArray=new Array();"+
						"formName='"+formName+"';"+
						"function doInit(){"+
							"for(var i=0; i<fieldArray.length;i++){updateMarker(fieldArray[i][0],fieldArray[i][2]);}"+
						"}\n"+
						"function updateMarker(fieldName){"+
							"var validation='na';"+
							"for(var i=0;i<fieldArray.length;i++){if(fieldArray[i][0]==fieldName){validation=fieldArray[i][2];}}"+
							"if(validate(fieldName,'',validation)==''){document.images[fieldName].src=imgValid.src;}else{document.images[fieldName].src=imgInvalid.src;}"+
						"}\n"+
						"function doSubmit(){"+
							"errors='';for(var i=0; i<fieldArray.length;i++){errors+=validate(fieldArray[i][0],fieldArray[i][1],fieldArray[i][2]);}"+
							"if(errors!=''){alert('The form could not be submitted:\\n'+errors);}else{document.forms[formName].submit();}"+
						"}\n"+
						"function validate(fieldName,title,validation){"+
							"var errorMessage='';"+
							"var fieldValue=document.forms[formName].elements[fieldName].value;"+
							"if(validation!='stringwithspaces'){"+
								"var stripped=stripStr(fieldValue);"+
								"if(fieldValue!=stripped){document.forms[formName].elements[fieldName].value=stripped;fieldValue=stripped;}"+
							"}"+
							"if(validation=='integer'){"+
								"if((fieldValue=='')||((isNaN(fieldValue))||(fieldValue<0)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater or equal to zero.\\n';}"+
							"}"+
							"if(validation=='integer1+'){"+
								"if((fieldValue=='')||((isNaN(fieldValue))||(fieldValue<1)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater than zero.\\n';}"+
							"}"+
							"if(validation=='integer99+'){"+
								"if((fieldValue=='')||(isNaN(fieldValue))||(fieldValue<100)||(fieldValue!=Math.round(fieldValue))){errorMessage+=title+' must be a whole number at least 100.\\n';}"+
							"}"+
							"if(validation=='optionalinteger'){"+
								"if((fieldValue!='')&&((isNaN(fieldValue))||(fieldValue<0)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater or equal to zero.\\n';}"+
							"}"+
							"if(validation=='optionalinteger1+'){"+
								"if((fieldValue!='')&&((isNaN(fieldValue))||(fieldValue<1)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole number greater than zero.\\n';}"+
							"}"+
							"if(validation=='optionalpercentage'){"+
								"if((fieldValue!='')&&((isNaN(fieldValue))||(fieldValue<0)||(fieldValue>100)||(fieldValue!=Math.round(fieldValue)))){errorMessage+=title+' must be a whole percentage (0-100).\\n';}"+
							"}"+
							"if(validation=='percentage'){"+
								"if((fieldValue=='')||(isNaN(fieldValue))||(fieldValue<0)||(fieldValue>100)||(fieldValue!=Math.round(fieldValue))){errorMessage+=title+' must be a whole percentage (0-100).\\n';}"+
							"}"+
							"if(validation=='twovaluelist'){"+
								"if(fieldValue!='')"+
								"{"+
									"var bits=fieldValue.split(',');"+
									"if((bits.length!=2)||(isNaN(bits[0]))||(bits[0]!=Math.round(bits[0]))||(isNaN(bits[1]))||(bits[1]!=Math.round(bits[1]))){"+
										"errorMessage+=title+' must be a list of two whole numbers. (eg 10,20)\\n';"+
									"}"+
								"}else{"+
									"errorMessage+=title+' must be a list of two whole numbers. (eg 10,20)\\n';"+
								"}"+
							"}"+
							"if(validation=='valuelist'){"+
								"if(fieldValue!='')"+
								"{"+
									"var bits=fieldValue.split(',');"+
									"for(var i=0;i<bits.length;i++){"+
										"if((isNaN(bits[i]))||(bits[i]!=Math.round(bits[i]))){"+
											"errorMessage+=title+' must be a list of whole numbers. (eg 20,60,600)\\n';"+
											"i=bits.length"+
										"}"+
									"}"+
								"}else{"+
									"errorMessage+=title+' must be a list of whole numbers. (eg 20,60,600)\\n';"+
								"}"+
							"}"+
							"if(validation=='optionalip'){"+
								"if(fieldValue!=''){"+
									"var ipok=true;"+
									"var bits=fieldValue.split('.');"+
									"if(bits.length==4)"+
									"{for(var i=0;i<4;i++){"+
										"if((bits[i]!=stripStr(bits[i]))||(isNaN(bits[i]))||(bits[i]<0)||(bits[i]>255)){ipok=false;}"+
									"}"+
									"}else{"+
										"ipok=false;"+
									"}"+
									"if(!ipok){"+
										"errorMessage+=title+' must be be a valid IP address.\\n';"+
									"}"+
								"}"+
							"}"+
							"if(validation=='optionalsuffix'){"+
								"if((fieldValue!='')&&(fieldValue.charAt(0)!='.')){errorMessage+=title+' must begin with a \".\" character.\\n';}"+
							"}"+
							"if(validation=='password'){"+
								"var dupValue=document.forms[formName].elements['ignore_password'].value;"+
								"if(fieldValue==('')){errorMessage+=title+' cannot be empty\\n';}"+
								"else{"+
									"if(fieldValue!=dupValue){errorMessage+=title+' does not match confirmation value.\\n';}"+
								"}"+
							"}"+
							"if(validation=='optionalpassword'){"+
								"var dupValue=document.forms[formName].elements['ignore_password'].value;"+
								"if(fieldValue!=dupValue){errorMessage+=title+' does not match confirmation value.\\n';}"+
							"}"+
							"if(validation=='webpath'){"+
								"if((fieldValue.charAt(0)!='/')||(fieldValue.charAt(fieldValue.length-1)!='/')){errorMessage+=title+' must start and end with a \"/\" character.\\n';}"+
							"}"+
							"if(validation=='stringwithspaces'){"+
								"if(fieldValue==('')){errorMessage+=title+' must have a value\\n';}"+
							"}"+
							"if(validation=='email'){"+
								"var onlyCommas=fieldValue.replace(';',',');"+
								"var emailArray=onlyCommas.split(',');"+
								"for(var i=0;i<emailArray.length;i++)"+
								"{"+
									"var thisEmail=stripStr(emailArray[i]);"+
									"var atSplitArray=thisEmail.split('@');"+
									"if(atSplitArray.length!=2)"+
									"{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}"+
									"else"+
									"{"+
										"var dotSplitArray=atSplitArray[1].split('.');"+
										"if((dotSplitArray.length<2)||(dotSplitArray[dotSplitArray.length-1].length<2))"+
										"{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}"+
									"}"+
								"}"+
							"}"+
							"if(validation=='mailserverspecial'){"+
								"var enabledValue=document.forms[formName].elements['crashprotection__email__active'].selectedIndex;"+
								"if((enabledValue==0)&&(fieldValue=='')){"+
									"errorMessage+=title+' must have a value when Notification is enabled.';"+
								"}"+
							"}"+
							"if(validation=='optionalemail'){"+
								"if(fieldValue!='')"+
								"{"+
									"var onlyCommas=fieldValue.replace(';',',');"+
									"var emailArray=onlyCommas.split(',');"+
									"for(var i=0;i<emailArray.length;i++)"+
									"{"+
										"var thisEmail=stripStr(emailArray[i]);"+
										"var atSplitArray=thisEmail.split('@');"+
										"if(atSplitArray.length!=2)"+
										"{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}"+
										"else"+
										"{"+
											"var dotSplitArray=atSplitArray[1].split('.');"+
											"if((dotSplitArray.length<2)||(dotSplitArray[dotSplitArray.length-1].length<2))"+
											"{errorMessage+=title+' does not appear to be valid.\\n';i=emailArray.length;}"+
										"}"+
									"}"+
								"}"+
							"}"+
							"return(errorMessage);"+
						"}\n"+
						"function stripStr(string){"+
							"while((string.length>0)&&(string.charAt(0)==' ')){string=string.slice(1);}"+
							"while((string.length>0)&&(string.slice(-1)==' ')){string=string.slice(0,-1);}"+
							"return(string);}"+
							"</script>");
			}
			
			// The outer frame is three columns: corner image, stretching spacer, corner image.
			// This first row holds the top corners.
			content.append("<table width='"+tableWidth+"' align='center' cellspacing='0' cellpadding='0' border='0' class='content'>");
			content.append("<tr>");
			content.append("<td valign='top' align='left'><img src='"+HtmlUtil.buildServeUrl("cornerNW.gif")+"'><br></td>");
			content.append("<td width='100%'><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
			content.append("<td valign='top' align='right'><img src='"+HtmlUtil.buildServeUrl("cornerNE.gif")+"'><br></td>");
			content.append("</tr>");
			
			if(hasHeader)
			{
				content.append("<tr class='headerBorder'><td colspan='3'><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
				content.append("</tr>");
				content.append("<tr class='header'>");
				content.append("<td><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
				content.append("<td valign='top'>");
				// The header becomes a nested table only when at least one button is wanted;
				// otherwise headerText is written directly into the cell.
				if(hasHome || hasBack || hasAutoRefresh || hasManualRefresh)
				{
					content.append("<table width='100%' cellspacing='0' cellpadding='1' border='0'><tr><td width='100%'>"+
							headerText+
							"</td>");
					if(hasAutoRefresh)
					{
						content.append("<td valign='center'>");
						// With no page form, the select gets its own form named formName. This
						// keeps the document.forms[formName] lookup in refreshIntervalChanged
						// working.
						if(!hasForm)
						{
							content.append("<form name='"+formName+"' action='javascript://' class='refreshForm'>");
						}
						// Option values are in milliseconds. The first option, value 0, is a
						// placeholder that means no timer, the same as "None".
						content.append("<select class='refreshselect' name='ignore_refreshinterval' onchange='refreshIntervalChanged()'><option value='0'"+(refreshInterval==0 ? " selected" : "")+">Refresh every...</option>"+
										"<option value='0'>None</option>"+
										"<option value='1000'"+(refreshInterval==1000 ? " selected" : "")+">1 Second</option>"+
										"<option value='2000'"+(refreshInterval==2000 ? " selected" : "")+">2 Seconds</option>"+
										"<option value='5000'"+(refreshInterval==5000 ? " selected" : "")+">5 Seconds</option>"+
										"<option value='10000'"+(refreshInterval==10000 ? " selected" : "")+">10 Seconds</option>"+
										"<option value='30000'"+(refreshInterval==30000 ? " selected" : "")+">30 Seconds</option>"+
										"<option value='60000'"+(refreshInterval==60000 ? " selected" : "")+">1 Minute</option></select>"+
										"</td><td valign='center'>"+
										"<a href='javascript:reloadContent();' onmouseover='mouseoverrefresh()' onmouseout='mouseoutrefresh()'>"+
											"<img src='"+HtmlUtil.buildServeUrl("reload0.gif")+"' alt='Refresh Now' title='Refresh Now' width='20' height='20' name='reload' border='0'></a><br>"+
										"</td><td>");
						if(!hasForm){content.append("</form>");}
					}
					// Hover swaps between frames 0 and 9 of the reload images on the element with
					// id manualRefreshImage.
					if (hasManualRefresh)
					{
						content.append("<td valign='center'><script language='javascript'>"+
								"manualrefresh=new Image(20,20);manualrefresh.src='"+HtmlUtil.buildServeUrl("reload0.gif")+"';"+
								"manualrefreshover=new Image(20,20);manualrefreshover.src='"+HtmlUtil.buildServeUrl("reload9.gif")+"';"+
								"function mouseovermanualrefresh()"+
								"{"+
									"document.images['manualRefreshImage'].src = manualrefreshover.src;"+
								"}\n"+
								"function mouseoutmanualrefresh()"+
								"{"+
									"document.images['manualRefreshImage'].src = manualrefresh.src;"+
								"}\n"+
								"</script>"+
								"<a href='"+escapeAttribute(manualRefreshUrl)+"' onmouseover='mouseovermanualrefresh()' onmouseout='mouseoutmanualrefresh()'><img id='manualRefreshImage' src='"+HtmlUtil.buildServeUrl("reload0.gif")+"' alt='Reload' title='Reload' border='0' width='20' height='20'></a><br>"+
								"</td>");
					}
					// copytoclipboard returns the global rawTableInfo, which starts empty. The
					// button itself is the embed built by HtmlUtil with a fixed background colour.
					if (hasClipboard)
					{
						content.append("<td>");
						content.append("<script language='javascript'>var rawTableInfo='';function copytoclipboard(){return rawTableInfo;}</script>");
						content.append("<div title='Copy To Clipboard'>");
						content.append(HtmlUtil.buildFlashEmbedWithColor("copyToClipboard", "CopyToClipboardButton", "20", "20", "", "#758c94"));
						content.append("</div>");
						content.append("</td>");
					}
					// currentlyHome is decided on the server by comparing the user's default
					// homepage with homeUrl. The same test runs again below to pick the starting
					// image, so the script state and the icon shown match.
					if (hasHome)
					{
						content.append("<td valign='center'><script language='javascript'>");
						if(homeContext.getUserSettings().getDefaultHomepage() != null && homeContext.getUserSettings().getDefaultHomepage().equals(homeUrl))
						{
							content.append("currentlyHome=true;");
						}
						else
						{
							content.append("currentlyHome=false;");
						}
							// defaultHomepage makes a synchronous request to fsetdefaulthomepage.
							// An empty homepageUrl clears the setting, and a response text of
							// exactly 'true' counts as success. homeUrl is escaped because it sits
							// inside a single-quoted JavaScript string.
							content.append("home=new Image(20,20);home.src='"+HtmlUtil.buildServeUrl("home.gif")+"';"+
								"homeover=new Image(20,20);homeover.src='"+HtmlUtil.buildServeUrl("home-over.gif")+"';"+
								"nohome=new Image(20,20);nohome.src='"+HtmlUtil.buildServeUrl("nohome.gif")+"';"+
								"nohomeover=new Image(20,20);nohomeover.src='"+HtmlUtil.buildServeUrl("nohome-over.gif")+"';"+
								"function defaultHomepage()"+
								"{"+
									"if(currentlyHome)"+
									"{"+
										"if(confirm('Do you want to remove the default homepage?'))"+
										"{"+
											"var returnValue = $.ajax({ url: '"+HtmlUtil.buildAppUrl("fsetdefaulthomepage")+"', data: 'homepageUrl=', async: false }).responseText;"+
											"if(returnValue=='true')"+
											"{"+
												"document.images['homepageImage'].src = home.src;"+
												"document.images['homepageImage'].alt = 'Set as homepage';"+
												"currentlyHome=false;"+
												"alert('Default homepage cleared.');"+
											"}else{"+
												"alert('Could not clear homepage.');"+
											"}"+
										"}"+
									"}else{"+
										"if(confirm('Set this page as your default homepage?'))"+
										"{"+
											"var returnValue = $.ajax({ url: '"+HtmlUtil.buildAppUrl("fsetdefaulthomepage")+"', data: 'homepageUrl="+escapeScriptString(homeUrl)+"', async: false }).responseText;"+
											"if(returnValue=='true')"+
											"{"+
												"document.images['homepageImage'].src = nohome.src;"+
												"document.images['homepageImage'].alt = 'Remove homepage.';"+
												"currentlyHome=true;"+
												"alert('Default homepage set.');"+
											"}else{"+
												"alert('Could not set homepage. ['+returnValue+']');"+
											"}"+
										"}"+
									"}"+
								"}\n"+
								"function mouseoverhome()"+
								"{"+
									"if(currentlyHome)"+
									"{"+
										"document.images['homepageImage'].src = nohomeover.src;"+
									"}"+
									"else"+
									"{"+
										"document.images['homepageImage'].src = homeover.src;"+
									"}"+
								"}\n"+
								"function mouseouthome()"+
								"{"+
									"if(currentlyHome)"+
									"{"+
										"document.images['homepageImage'].src = nohome.src;"+
									"}"+
									"else"+
									"{"+
										"document.images['homepageImage'].src = home.src;"+
									"}"+
								"}\n"+
								"</script>");
						content.append("<a href='javascript:defaultHomepage();' onmouseover='mouseoverhome()' onmouseout='mouseouthome()'><img name='homepageImage' src='");
						if(homeContext.getUserSettings().getDefaultHomepage() != null && homeContext.getUserSettings().getDefaultHomepage().equals(homeUrl))
						{
							content.append(HtmlUtil.buildServeUrl("nohome.gif"));
							content.append("' alt='Clear Homepage' title='Clear Homepage'");
						}
						else
						{
							content.append(HtmlUtil.buildServeUrl("home.gif"));
							content.append("' alt='Set as Homepage' title='Set as Homepage'");
						}
						content.append(" border='0'></a><br>"+
								"</td>");
					}
					// The back link's hover swaps between two preloaded images on the element with
					// id backImage.
					if(hasBack)
					{
						content.append("<td valign='center'><script language='javascript'>"+
								"back=new Image(20,20);back.src='"+HtmlUtil.buildServeUrl("back.gif")+"';"+
								"backover=new Image(20,20);backover.src='"+HtmlUtil.buildServeUrl("back-over.gif")+"';"+
								"function mouseoverback()"+
								"{"+
									"document.images['backImage'].src = backover.src;"+
								"}\n"+
								"function mouseoutback()"+
								"{"+
									"document.images['backImage'].src = back.src;"+
								"}\n"+
								"</script>"+
								"<a href='"+escapeAttribute(backUrl)+"' onmouseover='mouseoverback()' onmouseout='mouseoutback()'><img id='backImage' src='"+HtmlUtil.buildServeUrl("back.gif")+"' alt='Back' title='Back' border='0' width='20' height='20'></a><br>"+
								"</td>");
					}
					content.append("</tr></table>");
				}
				else
				{
					content.append(headerText);
				}
				content.append("</td><td><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
				content.append("</tr>");
				content.append("<tr class='headerBorder'>");
				content.append("<td colspan='4'><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
				content.append("</tr>");
			}
			
			// Opens the content row: a left spacer cell, then the middle cell where the caller's
			// content goes. A <br> is added whenever headerText is non-empty, whatever hasHeader
			// says.
			content.append("<tr><td><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
			content.append("<td>");
			if((headerText != null) && (headerText.length() > 0)){content.append("<br>");}
			// This div is what the AJAX reload fills with the frameless response.
			content.append("<div id='ajaxContentArea'>");
		}
		
		return(content.toString());
	}
	
	/**
	 * An empty message means renderFooter adds no alert.
	 */
	public String renderFooter()
	{
		return renderFooter("");
	}
	
	
	/**
	 * Relies on showBody as set by the latest render call, so a contentOnly request gets an empty
	 * footer as well.
	 */
	public String renderFooter(String colouringMessage)
	{
		StringBuffer content = new StringBuffer();

		if(showBody)
		{
			if(hasAutoRefresh)
			{
				content.append("<div id='ajaxContentArea'>");
			}
			// Mirrors the top of render: closes the content cell, adds the bottom row with the SW
			// and SE corners, and ends the frame table.
			content.append("</td><td valign='bottom' align='right'><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
	        content.append("</tr><tr>");
	        content.append("<td valign='bottom' align='left'><img src='"+HtmlUtil.buildServeUrl("cornerSW.gif")+"'><br></td>");
	        content.append("<td><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
	        content.append("<td valign='bottom' align='right'><img src='"+HtmlUtil.buildServeUrl("cornerSE.gif")+"'><br></td>");
	        content.append("</tr></table>");
	        // After closing the form, it focuses the first element of the document's first form,
	        // unless that element is a button, a single select or a hidden field.
	        if(hasForm)
	        {
	        	content.append("</form><script language='javascript'>if((document.forms[0].elements[0].type!='button')&&(document.forms[0].elements[0].type!='select-one')&&(document.forms[0].elements[0].type!='hidden')){document.forms[0].elements[0].focus();}</script>");
	        }
	        // A non-empty message is shown as a browser alert and is escaped for a single-quoted
	        // JavaScript string.
	        if(!colouringMessage.equals(""))
	        {
	        	content.append("<script language='javascript'>alert('"+escapeScriptString(colouringMessage)+"');</script>");
	        }
	        content.append("</body></html>");
		}
		return(content.toString());
	}
	
	/**
	 * Null comes back as null, and string concatenation then prints it as "null". Both quote
	 * characters are encoded because the attributes here use single quotes. For example, a'b&c
	 * becomes a&#39;b&amp;c.
	 */
	private static String escapeAttribute(String value)
	{
		if(value == null){return null;}
		StringBuffer out = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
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
	
	private static String escapeScriptString(String value)
	{
		if(value == null){return null;}
		StringBuffer out = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '<': out.append("\\u003c"); break;
				case '>': out.append("\\u003e"); break;
				case '&': out.append("\\u0026"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Uses no instance state. From inside the content cell opened by render, it closes the current
	 * frame with its bottom corners, adds a 2-pixel spacer, and opens a second 100%-wide frame
	 * whose content cell is left open. That cell is closed by the next renderFooter.
	 */
	public static String contentStartHtml()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("</td><td valign='bottom' align='right'><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
		buffer.append("</tr><tr>");
		buffer.append("<td valign='bottom' align='left'><img src='"+HtmlUtil.buildServeUrl("cornerSW.gif")+"'><br></td>");
		buffer.append("<td><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
		buffer.append("<td valign='bottom' align='right'><img src='"+HtmlUtil.buildServeUrl("cornerSE.gif")+"'><br></td>");
		buffer.append("</tr></table>");
		buffer.append("<img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"' width='1' height='2'><br>");
		buffer.append("<table width='100%' cellspacing='0' cellpadding='0' border='0' class='content'>");
		buffer.append("<tr>");
		buffer.append("<td valign='top' align='left'><img src='"+HtmlUtil.buildServeUrl("cornerNW.gif")+"'><br></td>");
		buffer.append("<td width='100%'><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
		buffer.append("<td valign='top' align='right'><img src='"+HtmlUtil.buildServeUrl("cornerNE.gif")+"'><br>");
		buffer.append("</td></tr>");
		buffer.append("<tr><td><img src='"+HtmlUtil.buildServeUrl("transparent.gif")+"'><br></td>");
		buffer.append("<td>");
		return(buffer.toString());
	}

}
