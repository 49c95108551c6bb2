/*
 * Static helpers that build the HTML, JavaScript and plain-text pieces of the web interface:
 * logos, form and status bars, request tables, Flash embeds and a progress bar. Most layout
 * fragments begin by closing a cell and row of an enclosing three-column table and end by opening
 * a fresh middle cell, so callers must splice them in exactly at that point. Request tables flow
 * through htmlRequestTable, which sorts the array reflectively using sortFieldMap, writes a header
 * of sort links, then emits one HTML row and one escaped raw text line per request. Shared date
 * formatters are static and only used inside synchronized blocks, and served images and command
 * links are built through frLink from configuration values read on each call.
 */
package com.valbevan.fusionreactor.ui;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.commands.FRequestDetail;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.genericcomparator.GenericFieldComparator;
import com.valbevan.fusionreactor.core.genericcomparator.GenericMethodComparator;
import com.valbevan.fusionreactor.core.genericcomparator.IncomparableException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.crashprotection.CrashProtection;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.plugin.caps.IDecorationDescriptor;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Abstract and made up only of static members, so it is used as a set of helpers and cannot be
 * instantiated directly.
 */
public abstract class Layout {

	/**
	 * Maps the sort keys that appear in header links to descriptors naming the FusionRequest
	 * accessor to compare. htmlRequestTable looks the requested key up and skips sorting when it
	 * is absent, while tableHeaderSortLink reads the first direction to offer for a column from
	 * it.
	 */
	private static HashMap<String, SortFieldDescriptior> sortFieldMap = null;

	static {
		// Filled once at class load and only read afterwards, so request threads share it without
		// further setup.
		sortFieldMap = new HashMap<String, SortFieldDescriptior>();
		sortFieldMap.put("DATE", new SortFieldDescriptior("getDateMillis",false,false));
		sortFieldMap.put("STATUSCODE", new SortFieldDescriptior("getStatusCode",false,false));
		sortFieldMap.put("ABORTTYPE", new SortFieldDescriptior("getAbortActionType",false,false));
		sortFieldMap.put("STOPPED", new SortFieldDescriptior("getStopped",false,false));
		sortFieldMap.put("CLIENT", new SortFieldDescriptior("getClientAddress",false,false));
		sortFieldMap.put("REQID", new SortFieldDescriptior("getRequestIdAsLong",false,false));
		sortFieldMap.put("THREAD", new SortFieldDescriptior("getThreadName",false,false));
		sortFieldMap.put("URL", new SortFieldDescriptior("getUrlOrScriptName",false,false));
		sortFieldMap.put("QUERYSTR", new SortFieldDescriptior("getQueryString",false,false));
		// The execution time, CPU time and memory entries differ from the others only in their
		// last constructor flag; the descriptor decides what that flag means.
		sortFieldMap.put("EXECTIME", new SortFieldDescriptior("getExecutionTimeAsLong",false,true));
		sortFieldMap.put("CPUTIME", new SortFieldDescriptior("getThreadCpuTime",false,true));
		sortFieldMap.put("USEDMEM", new SortFieldDescriptior("getUsedMemory",false,true));
	}
	static public String tradeMarkString = "FusionReactor is a trademark of Examplesoft GmbH.";
	static public String copyrightString = "FusionReactor, Copyright (c) 2005-2013 Examplesoft GmbH. All rights reserved.";
	static public String copyrightHtmlString = "FusionReactor, Copyright &copy; 2005-2013 Examplesoft GmbH. All rights reserved.";
	static public String licenses = "Uses JUG, licensed under the Apache License 2.0, and <br/>HTTPClient, licensed under the LGPL.";
        /**
         * SimpleDateFormat keeps mutable state while parsing and formatting, so these shared
         * instances are only touched inside blocks synchronized on the formatter itself. When
         * parsing, the single-letter hour, minute and second fields accept one or more digits, and
         * the two-digit year is placed within the library's sliding century window.
         */
        private static final DateFormat parseFormatter = new SimpleDateFormat ("yy-MM-dd H:m:s.S");
	private static final DateFormat flatFormatter = new SimpleDateFormat("HH:mm:ss.S dd-MMM-yyyy");
	/**
	 * Each doubled single quote inside the quoted literal yields one quote, so the output is the
	 * time, then a <br> and a span of class requestDate holding day, month and year.
	 */
	private static final DateFormat htmlFormatter = new SimpleDateFormat("HH:mm:ss.S'<br><span class=''requestDate''>'dd-MMM-yyyy'</span>'");

        /**
         * Picks the large logo file name by whether the core reports Enterprise Monitor mode; it
         * is a bare file name, not a URL, so callers still pass it through frServe.
         */
        public static String getLogoName(){
          return FusionReactor.isEnterpriseMonitor()?"fram.png":"logo400.gif" ;
        }

        /**
         * @return whether this instance is the Enterprise Monitor (FRAM)
         */
        public static boolean isFram(){
          return FusionReactor.isEnterpriseMonitor();
        }

        /**
         * Same choice as getLogoName but for the login page image; it also returns a bare file
         * name.
         */
        public static String getLoginLogoName(){
          return FusionReactor.isEnterpriseMonitor()?"fram300.png":"logo300.png" ;
        }

      /**
       * Returns a complete img tag whose src comes from frServe; only the Enterprise Monitor
       * variant sets fixed height and width.
       */
      public static String getLogoSmallHtml(){
          if(FusionReactor.isEnterpriseMonitor()) {
              return "<img src='" + Layout.frServe("framtoc.png") + "' height=58px width=150px alt='FusionReactor Administration Manager' title='FusionReactor Administration Manager' border='0'>";
          }
          return "<img src='" + Layout.frServe("logo150.gif") + "' alt='FusionReactor' title='FusionReactor' border='0'>";
      }

	/**
	 * Builds a script that assigns a JavaScript array literal to fieldArray, one [id, label, type]
	 * triple per entry, comma-separated. An empty array yields fieldArray=[]; and a null array
	 * throws when its length is read. For an entry with id port, label Port and type int the
	 * element is ['port','\"Port\"','int'].
	 */
	public static String writeJavaScriptValidationBlock(ValidationEntry[] validationArray) {
		String layoutHtml = new String();
		layoutHtml = "<script language='javascript'>fieldArray=[";
		for (int i = 0; i < validationArray.length; i++) {
			if (i > 0) {
				layoutHtml += ",";
			}

			// The label is wrapped in backslash-quote pairs, so inside its single-quoted
			// JavaScript string it carries literal double quotes; id, label and type are all
			// inserted without escaping.
			layoutHtml += "['"+validationArray[i].id+"','\\\""+validationArray[i].label+"\\\"','"+validationArray[i].type+"']";
		}
		layoutHtml += "];</script>";
		return layoutHtml;
	}

	/**
	 * Wraps the title in the FormTableLayout block markup and adds a line break after the block.
	 */
	public static String pageDivider(String title) {
		return formBlockStart() +"<span class='pageDivider'>"+title+"</span>"+formBlockEnd()+"<br/>";
	}

	/**
	 * Closes the current cell, row and content table, then opens a new full-width content table
	 * whose first row ends in an open cell, letting a page restart the three-column grid partway
	 * down.
	 */
	public static String breakTable() {
		String layoutHtml = new String();
		layoutHtml =
			"</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td></tr></table>"
				+"<table width='100%' cellspacing='0' cellpadding='0' border='0' class='content'>"
					+"<tr><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td><td valign='top' align='left'>";
		return layoutHtml;
	}



	/**
	 * Closes the current cell and row, inserts spacer rows 6, 1 and 3 pixels high around a
	 * separator-class row, then reopens the middle cell with an open font tag that the caller must
	 * close later.
	 */
	public static String separator() {
		String layoutHtml = new String();
		layoutHtml =
			"</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td>"
				+"</tr>"
				+"<tr class='content'><td colspan='3'><img src='"+frServe("transparent.gif")+"' width='1' height='6'><br></td></tr>"
				+"<tr class='separator'><td colspan='3'><img src='"+frServe("transparent.gif")+"' width='1' height='1'><br></td></tr>"
				+"<tr class='content'><td colspan='3'><img src='"+frServe("transparent.gif")+"' width='1' height='3'><br></td></tr>"
				+"<tr>"
					+"<td><img src='"+frServe("transparent.gif")+"'><br></td>"
					+"<td><font face='Arial,Helvetica'>";
		return layoutHtml;
	}

	/**
	 * Must be paired with formBlockEnd; both only delegate to FormTableLayout.
	 */
	public static String formBlockStart() {
		return FormTableLayout.startLayoutBlock();
	}

	public static String formBlockEnd() {
		return FormTableLayout.endLayoutBlock();
	}

	/**
	 * Every overload ends in the six-argument form, filling in the defaults: save label "Save ",
	 * update verb "update ", saved word "updated" and validation switched on.
	 */
	public static String submitButton(String formName,String statusMessage) {
		return submitButton(formName,statusMessage,"Save ","update ","updated");
	}

	public static String submitButton(String formName,String statusMessage,String saveString,String updateString) {
		return submitButton(formName,statusMessage,saveString,updateString,"updated");
	}

	public static String submitButton(String formName,String statusMessage,String saveString,String updateString,String savedString) {
		return submitButton(formName,statusMessage,saveString,updateString,savedString,true);
	}

	public static String submitButton(String formName,String statusMessage,boolean includeVaidation) {
		return submitButton(formName,statusMessage,"Save ","update ","updated",includeVaidation);
	}

	public static String submitButton(String formName,String statusMessage,String saveString,String updateString,boolean includeVaidation) {
		return submitButton(formName,statusMessage,saveString,updateString,"updated",includeVaidation);
	}

	/**
	 * Builds one of three submit bars, each with the button at the right of a nested full-width
	 * table and closed off with the usual reopened middle cell.
	 */
	public static String submitButton(String formName,String statusMessage,String saveString,String updateString,String savedString,boolean includeVaidation) {
		String layoutHtml = new String();
		// With validation the button is a plain button that calls a page-level doSubmit() function
		// instead of submitting the form by itself.
		String buttonType = includeVaidation ? "type='button' onclick='doSubmit()'" : "type='submit'";
		// A null or empty message gives the neutral prompt bar; exactly "Settings Stored." or any
		// message starting with "OK:" gives the success bar; every other message gives the error
		// bar.
		if ((statusMessage != null) && (!statusMessage.equals(""))) {
			if ((statusMessage.equals("Settings Stored.")) || (statusMessage.startsWith("OK:"))) {
				layoutHtml =
						"</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr><tr class='submitBarBorderSuccess'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr class='submitBarContentSuccess'>"
						+"<td valign=\"top\" class='submitBarContentSuccess'>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td>"
						+"<td class='submitBarContentSuccess'>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+"<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td width='100%'>";
						// For "OK:Saved 3 rules" the bar shows "Saved 3 rules"; for "Settings
						// Stored." with formName Settings and the defaults it shows "Settings
						// updated successfully...".
						if (statusMessage.startsWith("OK:")) { layoutHtml += statusMessage.substring(3); }
						else { layoutHtml += formName+" "+savedString+" successfully..."; }
						// The button label is saveString followed directly by formName, so the
						// trailing space in the default "Save " is what turns Settings into "Save
						// Settings".
						layoutHtml += "</td><td><input "+buttonType+" value='"+saveString+formName+"'><br>"
						+"</td></tr></table>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+"</td>"
						+"<td>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td></tr><tr class='submitBarBorderSuccess'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr>"
						+"<td><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"<td><font face=\"Arial,Helvetica\">";
			} else {
				// Error bar: the status message is placed into the cell as raw markup, without
				// escaping.
				layoutHtml =
						"</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr><tr class='submitBarBorderError'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr class='submitBarContentError'>"
						+"<td valign=\"top\" class='submitBarContentError'>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td>"
						+"<td class='submitBarContentError'>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+"<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td width='100%'>"+statusMessage+"</td><td><input "+buttonType+" value='"+saveString+formName+"'><br>"
						+"</td></tr></table>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+"</td>"
						+"<td>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td></tr><tr class='submitBarBorderError'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr>"
						+"<td><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"<td><font face=\"Arial,Helvetica\">";
			}
		} else {
			// Neutral bar: with the defaults and formName Settings the text reads "Click the
			// button on the right to update Settings...".
			layoutHtml =
					"</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td>"
					+"</tr><tr class='submitBarBorder'>"
					+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
					+"</tr>"
					+"<tr class='submitBarContent'>"
					+"<td valign=\"top\" class='submitBarContent'>"
					+"<img src='"+frServe("transparent.gif")+"'><br>"
					+"</td>"
					+"<td class='submitBarContent'>"
					+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
					+"<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td width='100%'>"+"Click the button on the right to "+updateString+formName+"...</td><td><input "+buttonType+" value='"+saveString+formName+"'><br>"
					+"</td></tr></table>"
					+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
					+"</td>"
					+"<td>"
					+"<img src='"+frServe("transparent.gif")+"'><br>"
					+"</td></tr><tr class='submitBarBorder'>"
					+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
					+"</tr>"
					+"<tr>"
					+"<td><img src='"+frServe("transparent.gif")+"'><br></td>"
					+"<td><font face=\"Arial,Helvetica\">";
		}
		return layoutHtml;
	}

	/**
	 * Same bar layout as submitButton but with no button. A null or empty message returns an empty
	 * string, so callers can append the result unconditionally. Only the exact text "Settings
	 * Stored." counts as success here; a message starting with "OK:" gets the error style with the
	 * prefix still shown.
	 */
	public static String statusBar(String formName, String statusMessage) {
		String layoutHtml = new String();
		if ((statusMessage != null) && (!statusMessage.equals(""))) {
			if (statusMessage.equals("Settings Stored.")) {
				layoutHtml =
						"</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr><tr class='submitBarBorderSuccess'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr class='submitBarContentSuccess'>"
						+"<td valign=\"top\" class='submitBarContentSuccess'>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td>"
						+"<td class='submitBarContentSuccess'>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+formName+" updated successfully...<br>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+"</td>"
						+"<td>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td></tr><tr class='submitBarBorderSuccess'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr>"
						+"<td><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"<td><br><font face=\"Arial,Helvetica\">";
			} else {
				layoutHtml =
						"</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr><tr class='submitBarBorderError'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr class='submitBarContentError'>"
						+"<td valign=\"top\" class='submitBarContentError'>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td>"
						+"<td class='submitBarContentError'>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+statusMessage+"<br>"
						+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
						+"</td>"
						+"<td>"
						+"<img src='"+frServe("transparent.gif")+"'><br>"
						+"</td></tr><tr class='submitBarBorderError'>"
						+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"</tr>"
						+"<tr>"
						+"<td><img src='"+frServe("transparent.gif")+"'><br></td>"
						+"<td><br><font face=\"Arial,Helvetica\">";
			}
		}
		return layoutHtml;
	}

	/**
	 * Uses the success style.
	 */
	public static String manualStatusBar(String message) {
		return manualStatusBar(message,false);
	}

	/**
	 * Here the caller picks the style explicitly, and an empty message still produces a bar,
	 * unlike statusBar.
	 */
	public static String manualStatusBar(String message,boolean isError) {
		return "</td><td valign='bottom' align='right'><img src='"+frServe("transparent.gif")+"'><br></td>"
			+"</tr><tr class='"+(isError?"submitBarBorderError":"submitBarBorderSuccess")+"'>"
			+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
			+"</tr>"
			+"<tr class='"+(isError?"submitBarContentError":"submitBarContentSuccess")+"'>"
			+"<td valign=\"top\" class='"+(isError?"submitBarContentError":"submitBarContentSuccess")+"'>"
			+"<img src='"+frServe("transparent.gif")+"'><br>"
			+"</td>"
			+"<td class='"+(isError?"submitBarContentError":"submitBarContentSuccess")+"'>"
			+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
			+message+"<br>"
			+"<img src='"+frServe("transparent.gif")+"' width='1' height='4'><br>"
			+"</td>"
			+"<td>"
			+"<img src='"+frServe("transparent.gif")+"'><br>"
			+"</td></tr><tr class='"+(isError?"submitBarBorderError":"submitBarBorderSuccess")+"'>"
			+"<td colspan=\"3\"><img src='"+frServe("transparent.gif")+"'><br></td>"
			+"</tr>"
			+"<tr>"
			+"<td><img src='"+frServe("transparent.gif")+"'><br></td>"
			+"<td><br><font face=\"Arial,Helvetica\">";
	}

    /**
     * Integer division truncates before grouping: 1536 bytes gives "1" and 1048576 bytes gives
     * "1,024".
     */
    public static String numberInK(long valueBytes) {
	  return addCommas(""+(valueBytes / 1024));
    }

    /**
     * Walks the string from its last character to its first, prepending each one, and inserts a
     * comma before every third character counted from the right. Trace for "1234567": i=0..2 build
     * "567", at i=3 a comma goes in before 4 is added, giving "4,567", and at i=6 another comma
     * before 1, giving "1,234,567". A null input returns an empty string.
     */
    public static String addCommas(String numberString) {
      String finalString = "";
      if (numberString != null) {
        for(int i=0;i<numberString.length();i++) {
          if (i != 0) {
            if (i%3 == 0) { finalString = ","+finalString; }
          }
          finalString = numberString.charAt((numberString.length()-i)-1)+finalString;
        }
      }
      return finalString;
    }

    /**
     * Parses text in the yy-MM-dd H:m:s.S form and reformats it with the flat or HTML formatter;
     * text that fails to parse comes back unchanged instead of raising.
     */
    public static String niceDate(String dateString) { return niceDate(dateString, false); }
    public static String niceDate(String dateString, boolean htmlFormat) {
	    try {
	      Date date;
	      synchronized (parseFormatter) { date = parseFormatter.parse(dateString); }
	      return niceDate(date.getTime(), htmlFormat);
	    } catch (ParseException pe) { return dateString; }
    }

    public static String niceDate(long dateLong) { return niceDate(dateLong, false); }
    /**
     * Formats epoch milliseconds in the JVM default time zone, since none of the formatters is
     * given a zone.
     */
    public static String niceDate(long dateLong, boolean htmlFormat) {
	    Date date = new Date(dateLong);
	    if (htmlFormat) { synchronized (htmlFormatter) { return htmlFormatter.format(date); } }
	    else { synchronized (flatFormatter) { return flatFormatter.format(date); } }
    }

    // make URL for a FusionReactor command, reading j2ee.path and j2ee.command_suffix properties from the
    // FusionReactor configuration
    public static String frLink(String command) { return frLink(command,null); }
    /**
     * Concatenates j2ee.path, the command, j2ee.command_suffix and params with no separators, so
     * params must bring their own leading ? or /. Both properties default to empty strings. With a
     * path of /fr/ and an empty suffix, frServe("logo.gif") yields /fr/fserve/logo.gif?version=2.
     * A null or empty params adds nothing.
     */
    public static final String frLink(String command, String params) {
	String linkString = FusionReactor.configuration.getStringValue("j2ee.path", "") + command +
	    FusionReactor.configuration.getStringValue("j2ee.command_suffix", "");
	if ((params != null) && (!params.equals(""))) { linkString += params; }
	return linkString;
    }

    // version of frLink for fhtml pages
    public static String frHtml(String pageName) { return frLink("fhtml","?mode="+pageName); }

    // version of frLink for fserve'd images
    public static String frServe(String imageName) { return frLink("fserve","/"+imageName+"?version=2"); }

    /**
     * Splits the text into 100-character chunks, HTML-escaping each one and ending each full chunk
     * with <br>; escaping per chunk means an inserted entity is never split by a break. For 250
     * characters wraps is 2, so the result is chars 0-99 and 100-199 each followed by <br>, then
     * 200-249. An exact multiple such as 200 ends with <br> followed by an empty last chunk. Null
     * returns null.
     */
    public static String wrapString(String longString) {
	  if (longString == null) { return null; }
	  String wrappedString = "";
	  int arbritraryLength = 100;
	  int wraps = longString.length()/arbritraryLength;
	  double numberOfLines = Math.floor(wraps);
	  for(int i=0;i<numberOfLines;i++) {
	    wrappedString += htmlEscape(longString.substring(i*arbritraryLength,(i+1)*arbritraryLength)) + "<br>";
	  }
	  wrappedString += htmlEscape(longString.substring((int)numberOfLines*arbritraryLength));
	  return wrappedString;
    }

    /**
     * Returns italic null markup for a null value, otherwise the object's toString() output
     * without escaping.
     */
    public static String nullSafe(Object thisObj) {
        if (thisObj == null) { return "<i>null</i>"; }
	return thisObj.toString();
    }

    /**
     * Calls a public no-argument method by name through reflection and returns its result as a
     * string. Void methods, null results, a null object (whose getClass throws
     * NullPointerException) and exceptions thrown inside the method all give null. Other failures,
     * such as a missing method or denied access, are logged and give a placeholder text instead.
     */
    public static String runMethodNullProtected(Object object, String method) {
	try {
	    // getMethod only finds public methods, inherited ones included, with an empty parameter
	    // list; a name that exists only with parameters raises NoSuchMethodException and falls to
	    // the generic handler.
	    Method m = object.getClass().getMethod(method, (java.lang.Class[])null);
	    Object result = m.invoke(object, (java.lang.Object[])null);
	    if (m.getReturnType() == void.class) { return null; }
	    if (result == null) { return null; }
	    return result.toString();
	} catch (NullPointerException npe) { return null;
	} catch (InvocationTargetException ite) { return null;
	} catch (Exception e) { FusionReactorCoreFilter.log("runMethodNullProtected: ", e); return "[Internal Exception - see servlet log]"; }
    }

    /**
     * Writes one table row for a request: optional icon links, date, status and client, id and
     * thread, URL with query and decorations, execution and CPU time, and memory.
     */
    public static void htmlRequestTableRow(Configuration configuration, AbstractCommand command, int rownumber, FusionRequest fr, boolean showIcons, User orderingUser) {
        // Odd row numbers get the tableRow class, so counting the first displayed row as 0 stripes
        // the second, fourth and so on.
        command.write("<tr style='vertical-align:top;'"+((rownumber%2==1)?" class='tableRow'":"")+">"+
                      "<td>");

        // Icon cell: trace and kill appear only for running requests, details always, exclusion
        // for administrators, and the tracking toggle only for running requests seen by
        // administrators.
        if (showIcons) {
            if (!fr.hasFinished()) {
                // The id is JavaScript-escaped for the double-quoted script argument, then
                // HTML-escaped because it sits inside an href attribute, whose entities the
                // browser decodes before the script runs.
                command.write("<a href='javascript:clickTrace(\""+Layout.htmlEscape(jsEscape(fr.getRequestId()))+"\")'>"+
                    "<img src='"+Layout.frServe("iconExamine.gif")+"' border='0' alt='Stack Trace Request' title='Stack Trace Request' width='17' height='17'></a>");
            }
            command.write("<a href='javascript:clickDetails(\""+Layout.htmlEscape(jsEscape(fr.getRequestId()))+"\")'>"+
                    "<img src='"+Layout.frServe("iconDetails.gif")+"' border='0' alt='Request Details' title='Request Details' width='17' height='17'></a>");
	    if (!fr.hasFinished() && orderingUser.getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
                                        command.write(
                                            "<br><a href='javascript:clickKill(\""+Layout.htmlEscape(jsEscape(fr.getRequestId()))+"\")'>"+
                                                "<img src='"+Layout.frServe("iconDelete.gif")+"' border='0' alt='Kill Request' title='Kill Request' width='17' height='17'></a>");
                                    }
							// orderingUser is read here on every row with icons, so it must be
							// non-null whenever showIcons is true.
							if(orderingUser.getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
								// htmlEscape leaves single quotes alone and jsEscape turns them
								// into backslash-quote, which would still end the single-quoted
								// href; replacing them with &#39; keeps the attribute intact while
								// the script still receives the quote.
								command.write("<a href='javascript:clickExclusion(\""+Layout.htmlEscape(jsEscape(fr.getUrl().toString())).replace("'", "&#39;"));
								// When a query string is present it is added after a ? so the
								// exclusion link carries the full URL with its parameters.
								if ((fr.getServletRequest().getQueryString() != null) &&
									(!fr.getServletRequest().getQueryString().equals(""))) {
									command.write("?"+Layout.htmlEscape(jsEscape(fr.getServletRequest().getQueryString())).replace("'", "&#39;"));
								}
								command.write("\")'>"+
									"<img src='"+Layout.frServe("iconExclude.gif")+"' border='0' alt='Add to CP Restriction List' title='Add to CP Restriction List' width='17' height='17'></a>");
							}

		   	if (!fr.hasFinished() && orderingUser.getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
                // A request still counted in crash protection stats gets a working exempt link;
                // one already untracked gets the greyed icon with an inert link.
                if(fr.getCrashProtectionTrackingFlags().cpIncludeInStats) {
                        command.write(
                                "<a href='javascript:clickExempt(\""+Layout.htmlEscape(jsEscape(fr.getRequestId()))+"\")'>"+
                                    "<img src='"+Layout.frServe("iconIgnore.gif")+"' border='0' alt='Stop tracking this request' title='Stop tracking this request' width='17' height='17'></a>");
                }
                else {
                        command.write(
                                "<a href='javascript:void(0)'>"+
                                    "<img src='"+Layout.frServe("iconIgnore-off.gif")+"' border='0' alt='Stop tracking this request (already untracked)' title='Stop tracking this request (already untracked)' width='17' height='17'></a>");
                }
            }

            command.write("</td><td>");
        }

            // Every row then has the date, status and IP, id and thread, URL, time and memory
            // cells, which together with the icon cell line up with the seven header cells
            // htmlRequestTable writes.
            command.write(Layout.niceDate(fr.getDateMillis(),true)+"</td><td>");
            // Finished requests show the HTTP status code plus either the decoded crash protection
            // action or Killed when stopped; the crash protection check comes first, so it wins
            // when both apply.
            if (fr.hasFinished()) {
                command.write(""+fr.getStatusCode());
                if (fr.lcIsCrashProtectionStatus()) {
                    command.write("&nbsp;<span class='killed'>"+CrashProtection.decodeActionVeryShort(fr.lcGetStatus())+"</span>");
                  } else if (fr.getStopped()) {
                    command.write("&nbsp;<span class='killed'>Killed</span>");
                   }

                command.write("<br><span class='requestDate'>"+htmlEscape(fr.getClientAddress())+"</span>");
                if(!fr.getCrashProtectionTrackingFlags().cpIncludeInStats) {
				   command.write("<br/><span class='killed'>Untracked</span>");
				}
            } else {
                // Running requests: an active soft kill shows Killing; otherwise a lifecycle
                // status of 8 is shown decoded through CrashProtection; otherwise only the client
                // address.
                if (fr.getSoftKillActive()) {
                    command.write("<span class='killed'>Killing</span><br>"+htmlEscape(fr.getClientAddress()));
                } else if (fr.lcGetStatus() == 8) {
                    command.write("<span class='killed'>"+CrashProtection.decodeActionVeryShort(fr.lcGetStatus())+"</span><br>"+htmlEscape(fr.getClientAddress()));
                } else {
                    command.write(htmlEscape(fr.getClientAddress()));
                }

                if(!fr.getCrashProtectionTrackingFlags().cpIncludeInStats) {
                    command.write("<br/><span class='killed'>Untracked</span><br>");
                }
            }
            command.write("<br></td><td nowrap>"+
                    htmlEscape(fr.getRequestId())+
                "<br><span class='requestDate'>"+
                    htmlEscape(fr.getThreadName())+
                "</span>"+
            "</td><td>");
            // With a threshold of 8 the limit is 8000 ms, so a request at 9500 ms has both its URL
            // and its execution time wrapped in warning spans.
            boolean slowReq = (configuration.getIntValue("metrics.slow_threshold", ConfigurationDefaults.METRICS_SLOW_THRESHOLD)*1000) < fr.getExecutionTimeAsLong(); // multiply seconds threshold by 1000 to get millisec
            if (slowReq) { command.write("<span class='warning'>"); }
            command.write(Layout.wrapString(fr.getUrlOrScriptName()));
            if (slowReq) { command.write("</span>"); }
            if ((fr.getServletRequest().getQueryString() != null) &&
                (!fr.getServletRequest().getQueryString().equals(""))) {

                command.write("?<br><span class='requestDate'>"+
                    Layout.wrapString(fr.getServletRequest().getQueryString())+"</span>");
            }
            // Each decoration descriptor for the request can add short text lines under the URL,
            // each wrapped and escaped like the URL; a null or empty list of texts adds nothing.
            IDecorationDescriptor[] descriptors = FRequestDetail.getDecorations(fr);
            for (int i=0;i<descriptors.length;i++){
                IDecorationDescriptor ird = descriptors[i];
                String[] shortTexts = descriptors[i].getShortRequestDecorations();
                if(shortTexts!= null && shortTexts.length > 0){
                    for (int j=0;j<shortTexts.length;j++){
                        command.write("<br><span class='requestDate'>"+Layout.wrapString(shortTexts[j])+"</span>");
                    }
                }
            }

            command.write(
            "</td><td align='right'>");
            if (slowReq) { command.write("<span class='warning'>"); }
            // The execution time arrives as a string and is grouped by addCommas; the CPU time
            // below is left blank when it is exactly "0".
            command.write(addCommas(fr.getExecutionTime()));
            if (slowReq) { command.write("</span>"); }
            command.write(
            "<br><span class='requestDate'>");
            if (!fr.getThreadCpuTime().equals("0")) {
                command.write(addCommas(fr.getThreadCpuTime()));
            }
            // Memory cell: usage percentage and used memory in KB, then free memory in KB, both
            // truncated by numberInK.
            command.write("</span></td><td align='right' nowrap>"+
                "Cur:("+fr.getUsedMemoryPercentageAsString()+")"+Layout.numberInK(fr.getUsedMemory())+
                "<br>"+
                "Free:"+Layout.numberInK(fr.getTotalFree())+
            "</td></tr>");
    }

    /**
     * Plain-text counterpart of htmlRequestTableRow that feeds the rawTableInfo script variable,
     * so nothing here is HTML-escaped; htmlRequestTable escapes each whole line afterwards. Fields
     * are separated by two spaces and prefixed with Finished or Started.
     */
    public static String rawRequestRow(Configuration configuration, AbstractCommand command, int rownumber, FusionRequest fr, boolean showIcons, User orderingUser) {
        String rawString = "";
        if (fr.hasFinished()) {
            rawString += "Finished: "+Layout.niceDate(fr.getDateMillis(),false);
            rawString += "  "+fr.getStatusCode();
            // The markers form a single else-if chain, so Untracked appears only when there is
            // neither a crash protection status nor a stop, unlike the HTML row, which shows it
            // separately.
            if (fr.lcIsCrashProtectionStatus()) {
                rawString += "  "+CrashProtection.decodeActionVeryShort(fr.lcGetStatus());
            } else if (fr.getStopped()) {
                rawString += "  Killed";
            } else if(!fr.getCrashProtectionTrackingFlags().cpIncludeInStats) {
			   		rawString +="  Untracked";
			}
        } else {
            rawString += "Started: "+Layout.niceDate(fr.getDateMillis(),false);
            if (fr.getSoftKillActive()) {
                rawString += "  Killing";
            } else if(!fr.getCrashProtectionTrackingFlags().cpIncludeInStats) {
			   		rawString +="  Untracked";
			}
        }
        rawString += "  "+fr.getClientAddress();
        rawString += "  "+fr.getRequestId();
  	    rawString += "  "+fr.getThreadName();
        rawString += "  "+fr.getUrlOrScriptName();
        // The query string is appended directly after a ?, with no wrapping.
        if ((fr.getServletRequest().getQueryString() != null) && (!fr.getServletRequest().getQueryString().equals(""))) { rawString += "?"+fr.getServletRequest().getQueryString(); }
        rawString += "  "+addCommas(fr.getExecutionTime());
        if (!fr.getThreadCpuTime().equals("0")) { rawString += "  "+addCommas(fr.getThreadCpuTime()); }
        rawString += "  Cur:("+fr.getUsedMemoryPercentageAsString()+")"+Layout.numberInK(fr.getUsedMemory());
        rawString += " Free:"+Layout.numberInK(fr.getTotalFree());
        return rawString;
    }

    /**
     * Row for a queued request: a cancel icon, date, client, id and thread, URL and query, the
     * queue reason, times and memory. The cancel link identifies the request by fr.hashCode()
     * rather than its request id, so whatever handles clickCancel receives that hash value.
     */
    public static void htmlQueuedRequestTableRow(Configuration configuration, AbstractCommand command, int rownumber, FusionRequest fr, String reason) {
        command.write("<tr"+((rownumber%2==1)?" class='tableRow'":"")+">"+
                      "<td>");

            command.write(
            "<a href='javascript:clickCancel(\""+fr.hashCode()+"\")'>"+
            "<img src='"+Layout.frServe("iconDelete.gif")+"' border='0' alt='Cancel Request' title='Cancel Request' width='17' height='17'>"+
            "</a>"+
            "</td><td>");

            command.write(Layout.niceDate(fr.getDateMillis(),true)+"</td><td>");
            command.write(htmlEscape(fr.getClientAddress()));
            command.write("<br></td><td nowrap>"+
                    htmlEscape(fr.getRequestId())+
                "<br><span class='requestDate'>"+
                    htmlEscape(fr.getThreadName())+
                "</span>"+
            "</td><td>");
            boolean slowReq = (configuration.getIntValue("metrics.slow_threshold", ConfigurationDefaults.METRICS_SLOW_THRESHOLD)*1000) < fr.getExecutionTimeAsLong(); // multiply seconds threshold by 1000 to get millisec
            if (slowReq) { command.write("<span class='warning'>"); }
            command.write(Layout.wrapString(fr.getUrlOrScriptName()));
            if (slowReq) { command.write("</span>"); }
            if ((fr.getServletRequest().getQueryString() != null) &&
                (!fr.getServletRequest().getQueryString().equals(""))) {

                command.write("?<br><span class='requestDate'>"+
                    Layout.wrapString(fr.getServletRequest().getQueryString())+"</span>");
            }
            // The reason text is inserted into its cell as raw markup.
            command.write(
            "</td><td align='right'>"+reason+
            "</td><td align='right'>");
            if (slowReq) { command.write("<span class='warning'>"); }
            command.write(addCommas(fr.getExecutionTime()));
            if (slowReq) { command.write("</span>"); }
            command.write(
            "<br><span class='requestDate'>");
            if (!fr.getThreadCpuTime().equals("0")) {
                command.write(addCommas(fr.getThreadCpuTime()));
            }
            command.write("</span></td><td align='right' nowrap>"+
                "Cur:("+fr.getUsedMemoryPercentageAsString()+")"+Layout.numberInK(fr.getUsedMemory())+
                "<br>"+
                "Free:"+Layout.numberInK(fr.getTotalFree())+
            "</td></tr>");
    }

    /**
     * Plain-text line for a queued request in the same two-space layout as rawRequestRow, with the
     * reason placed after the URL.
     */
    public static String rawQueuedRequestRow(Configuration configuration, AbstractCommand command, int rownumber, FusionRequest fr, String reason) {
        String rawString = "";
        rawString += "Queued: "+Layout.niceDate(fr.getDateMillis(),false);
        rawString += "  "+fr.getClientAddress();
        rawString += "  "+fr.getRequestId();
  	    rawString += "  "+fr.getThreadName();
        rawString += "  "+fr.getUrlOrScriptName();
        if ((fr.getServletRequest().getQueryString() != null) && (!fr.getServletRequest().getQueryString().equals(""))) { rawString += "?"+fr.getServletRequest().getQueryString(); }
        rawString += "  "+reason;
        rawString += "  "+addCommas(fr.getExecutionTime());
        if (!fr.getThreadCpuTime().equals("0")) { rawString += "  "+addCommas(fr.getThreadCpuTime()); }
        rawString += "  Cur:("+fr.getUsedMemoryPercentageAsString()+")"+Layout.numberInK(fr.getUsedMemory());
        rawString += " Free:"+Layout.numberInK(fr.getTotalFree());
        return rawString;
    }

    /**
     * Maps listed HTTP status codes in 100-101, 200-206, 300-307, 400-417 and 500-505 to a
     * code-plus-phrase label; any other value comes back as its decimal digits, so 418 gives
     * "418".
     */
    public static String resultCodeToEnglish(int resultchecker) {
		String niceString;

    	     if (resultchecker == 100) { niceString = "100 Continue"; }
    	else if (resultchecker == 101) { niceString = "101 Switching Protocols"; }
    	else if (resultchecker == 200) { niceString = "200 OK"; }
    	else if (resultchecker == 201) { niceString = "201 Created"; }
    	else if (resultchecker == 202) { niceString = "202 Accepted"; }
    	else if (resultchecker == 203) { niceString = "203 Non-Authoritative Information"; }
    	else if (resultchecker == 204) { niceString = "204 No Content"; }
    	else if (resultchecker == 205) { niceString = "205 Reset Content"; }
    	else if (resultchecker == 206) { niceString = "206 Partial Content"; }
    	else if (resultchecker == 300) { niceString = "300 Multiple Choices"; }
    	else if (resultchecker == 301) { niceString = "301 Moved Permanently"; }
    	else if (resultchecker == 302) { niceString = "302 Found"; }
    	else if (resultchecker == 303) { niceString = "303 See Other"; }
    	else if (resultchecker == 304) { niceString = "304 Not Modified"; }
    	else if (resultchecker == 305) { niceString = "305 Use Proxy"; }
    	else if (resultchecker == 306) { niceString = "306 (Unused)"; }
    	else if (resultchecker == 307) { niceString = "307 Temporary Redirect"; }
    	else if (resultchecker == 400) { niceString = "400 Bad Request"; }
    	else if (resultchecker == 401) { niceString = "401 Unauthorized"; }
    	else if (resultchecker == 402) { niceString = "402 Payment Required"; }
    	else if (resultchecker == 403) { niceString = "403 Forbidden"; }
    	else if (resultchecker == 404) { niceString = "404 Not Found"; }
    	else if (resultchecker == 405) { niceString = "405 Method Not Allowed"; }
    	else if (resultchecker == 406) { niceString = "406 Not Acceptable"; }
    	else if (resultchecker == 407) { niceString = "407 Proxy Authentication Required"; }
    	else if (resultchecker == 408) { niceString = "408 Request Timeout"; }
    	else if (resultchecker == 409) { niceString = "409 Gone"; }
    	else if (resultchecker == 410) { niceString = "410 Conflict"; }
    	else if (resultchecker == 411) { niceString = "411 Length Required"; }
    	else if (resultchecker == 412) { niceString = "412 Precondition Failed"; }
    	else if (resultchecker == 413) { niceString = "413 Request Entity Too Large"; }
    	else if (resultchecker == 414) { niceString = "414 Request-URI Too Long"; }
    	else if (resultchecker == 415) { niceString = "415 Unsupported Media Type"; }
    	else if (resultchecker == 416) { niceString = "416 Requested Range Not Satisfiable"; }
    	else if (resultchecker == 417) { niceString = "417 Expectation Failed"; }
    	else if (resultchecker == 500) { niceString = "500 Internal Server Error"; }
    	else if (resultchecker == 501) { niceString = "501 Not Implemented"; }
    	else if (resultchecker == 502) { niceString = "502 Bad Gateway"; }
    	else if (resultchecker == 503) { niceString = "503 Service Unavailable"; }
    	else if (resultchecker == 504) { niceString = "504 Gateway Timeout"; }
    	else if (resultchecker == 505) { niceString = "505 HTTP Version Not Supported"; }
    	else { niceString = ""+resultchecker; }

    	return niceString;
    }

    /**
     * Defaults to no surrounding script tags, for callers that already write inside a script
     * block.
     */
    public static String requestTableJavascript(boolean currentlyRunningTable,String backUrl) {
	  return requestTableJavascript(currentlyRunningTable, backUrl, false);
	}

    /**
     * Running tables get five handlers: trace, details, exempt, exclusion and kill; finished
     * tables get only details and exclusion, which are the only icon links htmlRequestTableRow
     * writes for finished requests. backUrl is placed inside a single-quoted JavaScript literal
     * passed to escape(), so it must not contain an unescaped single quote. The kill handler asks
     * for confirmation and passes no backUrl.
     */
    public static String requestTableJavascript(boolean currentlyRunningTable,String backUrl, boolean includeScriptTags) {
      	if (currentlyRunningTable) {
        return (includeScriptTags?"<script language='javascript'>":"")+
		    "function clickTrace(id)"+
  			"{"+
                "document.location='"+frLink("ftrace")+"?id='+id+'&backUrl='+escape('"+backUrl+"');"+
  			"}\n"+
					 "function clickDetails(id)"+
  			"{"+
                "document.location='"+frLink("frequestdetail")+"?id='+id+'&backUrl='+escape('"+backUrl+"');"+
  			"}\n"+
					 "function clickExempt(id)"+
  			"{"+
                "document.location='"+frLink("frequestdetail")+"?id='+id+'&exempt=true&backUrl='+escape('"+backUrl+"');"+
  			"}\n"+
					 "function clickExclusion(url)"+
  			"{"+
                "document.location='"+frLink("fhtml")+"?mode=exceptions&exclusionURL='+escape(url)+'&backUrl='+escape('"+backUrl+"');"+
  			"}\n"+
					 "function clickKill(id)"+
  			"{"+
                "var reply=confirm('Are you sure you want to kill request: '+id+'?');"+
                "if(reply){"+
 			      	    "document.location='"+frLink("fsoftkill")+"?id='+id;"+
   			    "}"+
  			"}\n"+
      (includeScriptTags?"</script>":"");

		} else {
        return (includeScriptTags?"<script language='javascript'>":"")+
		    "function clickDetails(id)"+
  			"{"+
                "document.location='"+frLink("frequestdetail")+"?id='+id+'&backUrl='+escape('"+backUrl+"');"+
  			"}\n"+
					 "function clickExclusion(url)"+
  			"{"+
                "document.location='"+frLink("fhtml")+"?mode=exceptions&exclusionURL='+escape(url)+'&backUrl='+escape('"+backUrl+"');"+
  			"}\n"+
      (includeScriptTags?"</script>":"");

		}
    }

    /**
     * Loaded the first time a sort is requested; the assignment inside the conditional expressions
     * below stores it for later calls.
     */
    static Class fusionRequestClass;

    /**
     * Sorts the array in place by the requested key, writes the header of sort links and then one
     * row per request, collecting the raw text of each row into a script variable. An unknown or
     * null sortField leaves the array in its given order.
     */
    public static void htmlRequestTable(FusionRequest[] requestsList,String sortOrder,String sortField,String orderUrl, Configuration configuration, AbstractCommand command, boolean currentlyRunningTable, boolean outputTableTags, User orderingUser) {
    	SortFieldDescriptior sfd = sortFieldMap.get(sortField);
    	if (sfd != null) {
    		Comparator gc = null;
    		try {
				// The descriptor chooses between comparing a field directly and calling the named
				// method; an IncomparableException from either constructor is only logged.
				if (sfd.isField()) {
					gc = new GenericFieldComparator( fusionRequestClass == null
				                                 ? fusionRequestClass = classForName("com.valbevan.fusionreactor.core.FusionRequest")
				                                 : fusionRequestClass,sfd.getName());
				} else {
                    gc = new GenericMethodComparator( fusionRequestClass == null
				                                       ? fusionRequestClass = classForName("com.valbevan.fusionreactor.core.FusionRequest")
				                                       : fusionRequestClass,sfd.getName());
				}
			} catch (IncomparableException e) {
				FusionReactorCoreFilter.log(e);
			}
			// Sorting is always by the comparator's own order; the direction shown comes later
			// from the order of iteration.
			Arrays.sort(requestsList,gc);
		}
		if (outputTableTags) { command.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>"); }
				// Running and finished headers differ in the date label and in whether the status
				// code shares the IP column header.
				if (currentlyRunningTable) {
					command.write("<tr class='tableHeader'>"+
					 "<td></td>"+
				     "<td nowrap>"+tableHeaderSortLink("DATE","Started",sortField,sortOrder,orderUrl)+"</td>"+
					 "<td nowrap>"+tableHeaderSortLink("CLIENT","IP",sortField,sortOrder,orderUrl)+"</td>"+
					 "<td nowrap>"+tableHeaderSortLink("REQID","ID",sortField,sortOrder,orderUrl)+"</td>"+
					 "<td nowrap>"+tableHeaderSortLink("URL","URL",sortField,sortOrder,orderUrl)+
						 "/"+tableHeaderSortLink("QUERYSTR","Parameters",sortField,sortOrder,orderUrl)+
					 "</td>"+
					 "<td nowrap align='right'>"+tableHeaderSortLink("EXECTIME","Time(ms)",sortField,sortOrder,orderUrl)+"</td>"+
					 "<td nowrap align='right'>"+tableHeaderSortLink("USEDMEM","Memory(KB)",sortField,sortOrder,orderUrl)+"</td>"+
					"</tr>");
				} else {
					command.write(
					"<tr class='tableHeader'>"+
						 "<td></td>"+
						 "<td nowrap>"+tableHeaderSortLink("DATE","Finished",sortField,sortOrder,orderUrl)+"</td>"+
						 "<td nowrap>"+tableHeaderSortLink("STATUSCODE","Ret.Code",sortField,sortOrder,orderUrl)+
							 "/"+tableHeaderSortLink("CLIENT","IP",sortField,sortOrder,orderUrl)+
						 "</td>"+
						 "<td nowrap>"+tableHeaderSortLink("REQID","ID",sortField,sortOrder,orderUrl)+"</td>"+
						 "<td nowrap>"+tableHeaderSortLink("URL","URL",sortField,sortOrder,orderUrl)+
						 	 "/"+tableHeaderSortLink("QUERYSTR","Parameters",sortField,sortOrder,orderUrl)+
						 "</td>"+
						 "<td nowrap align='right'>"+tableHeaderSortLink("EXECTIME","Time(ms)",sortField,sortOrder,orderUrl)+"</td>"+
						 "<td nowrap align='right'>"+tableHeaderSortLink("USEDMEM","Memory(KB)",sortField,sortOrder,orderUrl)+"</td>"+
					"</tr>"
				);
				}
				String rawString = "";
				// DOWN walks the sorted array from the start; any other value, null included,
				// walks it from the end. The row number passed is always the display position
				// starting at 0, so striping is the same in both directions.
				if ((sortOrder != null) && (sortOrder.equals("DOWN"))) {
					for(int i=0;i<requestsList.length;i++) {
						Layout.htmlRequestTableRow(configuration,command,i,requestsList[i],true,orderingUser);
						// Each raw line is JavaScript-escaped for the single-quoted rawTableInfo
						// literal, then HTML-escaped; the line end appended is the two characters
						// backslash and n, which the JavaScript string turns into a newline.
						rawString += htmlEscape(jsEscape(Layout.rawRequestRow(configuration,command,i,requestsList[i],true,orderingUser)))+"\\n";
					}
				} else {
					for(int i=requestsList.length-1;i>=0;i--) {
						Layout.htmlRequestTableRow(configuration,command,requestsList.length-1-i,requestsList[i],true,orderingUser);
						rawString += htmlEscape(jsEscape(Layout.rawRequestRow(configuration,command,requestsList.length-1-i,requestsList[i],true,orderingUser)))+"\\n";
					}
				}
				// The raw text is written once, after all rows, and before the closing table tag
				// when outputTableTags is set.
				command.write("<script language='javascript'>rawTableInfo='"+rawString+"';</script>");
		if (outputTableTags) { command.write("</table>"); }
    }

    /**
     * Builds a header link that appends the column key straight onto orderUrl, followed by the
     * order parameter, so orderUrl must end where the key belongs. On the active column the link
     * flips the order: with sortField EXECTIME and sortOrder UP it links to order=DOWN and shows
     * the sortDown image. sortOrder is read only for the active column, where it must be non-null.
     */
    public static String tableHeaderSortLink(String sortColumn, String columnlabel, String sortField,String sortOrder, String orderUrl) {
    	if ( (sortField != null) && (sortField.equals(sortColumn)) ) {
    		if (sortOrder.equals("UP")) {
              return "<span class='hilight'><a href='"+orderUrl+sortColumn+"&order=DOWN'>"+columnlabel+"</a></span>"+
              	   "<img src='"+Layout.frServe("sortDown.gif")+"'>";
			} else {
              return "<span class='hilight'><a href='"+orderUrl+sortColumn+"&order=UP'>"+columnlabel+"</a></span>"+
              	   "<img src='"+Layout.frServe("sortUp.gif")+"'>";
			}
		}
		// For a column that is not sorted now, the first click uses the descriptor's default: UP
		// when getStartUp() is true, else DOWN.
		SortFieldDescriptior sfd = sortFieldMap.get(sortColumn);
		return "<a href='"+orderUrl+sortColumn+"&order="+(sfd.getStartUp() ? "UP" : "DOWN")+"'>"+columnlabel+"</a>";
	}

	/**
	 * Puts a backslash before newline, double quote, single quote and backslash, so the text fits
	 * in either kind of JavaScript string literal. A newline becomes a backslash followed by the
	 * newline itself, a line continuation, so the break disappears from the resulting value. Null
	 * returns null.
	 */
	public static String jsEscape(String unescapedString) {
		if (unescapedString == null) { return null; }
		StringBuffer escapedString = new StringBuffer();
		int strlen = unescapedString.length();
		char thisChar;
		for(int i=0;i<strlen;i++) {
			thisChar = unescapedString.charAt(i);
			switch (thisChar) {
				case '\n' : {
					escapedString.append("\\\n");
				} break;
				case '"' : {
					escapedString.append("\\\"");
				} break;
				case '\'' : {
					escapedString.append("\\'");
				} break;
				case '\\' : {
					escapedString.append("\\\\");
				} break;
				default : {
					escapedString.append(thisChar);
				} break;
			}
		}
		return escapedString.toString();
	}

    /**
     * Repeatedly finds the earliest of &, <, > and double quote at or after fromIndex, copies the
     * text before it, appends the matching entity and resumes one past it; once nothing is found,
     * the rest is copied. Single quotes are left unchanged. Trace for a<b&c: < at 1 gives a&lt;, &
     * at 3 adds b&amp;, then no match copies c, giving a&lt;b&amp;c. Null returns null.
     */
    public static String htmlEscape(String html) {
        if (html == null) { return null; }
        StringBuffer escaped = new StringBuffer();
        String append = new String("");
        String lt = new String("&lt;");
        String quot = new String("&quot;");
        String amp = new String("&amp;");
        String gt = new String("&gt;");
        int fromIndex = 0;
        // foundIndex starts at the string length as a no-match marker and is reset to it after
        // each match, so each of the four searches can only lower it.
        int foundIndex = html.length();
        int searchIndex = 0;
        int ampersand = (int)'&';
        int greaterThan = (int)'>';
        int lessThan = (int)'<';
        int doubleQuotes = (int)'"';
        boolean found = true;
        while( (found) && (fromIndex < html.length()) ) {
            found = false;
            searchIndex = html.indexOf(ampersand,fromIndex);
            if ( (searchIndex != -1) && (searchIndex < foundIndex) ) {
                foundIndex = searchIndex;
                found = true;
                append = amp;
            }
            searchIndex = html.indexOf(lessThan,fromIndex);
            if ( (searchIndex != -1) && (searchIndex < foundIndex) ) {
                foundIndex = searchIndex;
                found = true;
                append = lt;
            }
            searchIndex = html.indexOf(greaterThan,fromIndex);
            if ( (searchIndex != -1) && (searchIndex < foundIndex) ) {
                foundIndex = searchIndex;
                found = true;
                append = gt;
            }
            searchIndex = html.indexOf(doubleQuotes,fromIndex);
            if ( (searchIndex != -1) && (searchIndex < foundIndex) ) {
                foundIndex = searchIndex;
                found = true;
                append = quot;
            }

            if (found) {
                escaped.append(html.substring(fromIndex,foundIndex));
                escaped.append(append);
                fromIndex = foundIndex+1;
                foundIndex = html.length();
            }
        }

        // The loop can also end with found still true when the last character was escaped and
        // fromIndex reached the end, leaving nothing to copy. An empty input never enters the loop
        // and, since found starts true, returns an empty string.
        if (!found) {
            escaped.append(html.substring(fromIndex,html.length()));
        }

        return escaped.toString();
    }

/**
 * Uses no extra flash variables.
 */
public static String flashApplet(String id,String src,String width,String height) {
	return flashApplet(id,src,width,height,"");
}

/**
 * Uses a white background.
 */
public static String flashApplet(String id,String src,String width,String height,String flashVars) {
	return flashApplet(id,src,width,height,flashVars,"#ffffff");
}

/**
 * Emits a script that relies on page-level DetectFlashVer, AC_FL_RunContent, isIE, lc_id and the
 * requiredMajorVersion, requiredMinorVersion and requiredRevision variables. It runs the player
 * install movie when only an older player is present, embeds the movie when the required version
 * is present, and writes nothing otherwise. The noscript fallback serves src with a .swf suffix,
 * while the scripted path passes src without it. A hidden _history iframe is appended in every
 * case.
 */
public static String flashApplet(String id,String src,String width,String height,String flashVars,String bgColor) {
	// A non-empty flashVars gets a leading & so it joins the historyUrl and lconid pairs; "a=1"
	// ends the flashvars value with &a=1. All arguments go into the script and attributes
	// unescaped.
	if (!flashVars.equals("")) { flashVars = "&"+flashVars; }
	String layoutHtml = "";
	layoutHtml =
	  "<script language='JavaScript' type='text/javascript'>"+
		"var hasProductInstall = DetectFlashVer(6, 0, 65);"+
		"var hasRequestedVersion = DetectFlashVer(requiredMajorVersion, requiredMinorVersion, requiredRevision);"+
		"if ( hasProductInstall && !hasRequestedVersion ) {"+
		  "var MMPlayerType = (isIE == true) ? 'ActiveX' : 'PlugIn';"+
			"var MMredirectURL = window.location;"+
		  "document.title = document.title.slice(0, 47) + ' - Flash Player Installation';"+
			"var MMdoctitle = document.title;"+
	    "AC_FL_RunContent("+
				"'src', '"+frServe("playerProductInstall")+"',"+
				"'FlashVars', 'MMredirectURL='+MMredirectURL+'&MMplayerType='+MMPlayerType+'&MMdoctitle='+MMdoctitle+'',"+
				"'width', '"+width+"',"+
				"'height', '"+height+"',"+
				"'align', 'middle',"+
				"'id', '"+id+"',"+
				"'quality', 'high',"+
				"'bgcolor', '"+bgColor+"',"+
				"'name', '"+id+"',"+
				"'allowScriptAccess','sameDomain',"+
				"'type', 'application/x-shockwave-flash',"+
				"'wmode','transparent',"+
				"'pluginspage', 'http://www.adobe.com/go/getflashplayer'"+
	    ");"+
	  "} else if (hasRequestedVersion) {"+
		  "AC_FL_RunContent("+
				"'src', '"+frServe(src)+"',"+
				"'width', '"+width+"',"+
				"'height', '"+height+"',"+
				"'align', 'middle',"+
				"'id', '"+id+"',"+
				"'quality', 'high',"+
				"'bgcolor', '"+bgColor+"',"+
				"'name', '"+id+"',"+
				"'flashvars','historyUrl=history.htm%3F&lconid=' + lc_id + '"+flashVars+"',"+
				"'allowScriptAccess','sameDomain',"+
				"'type', 'application/x-shockwave-flash',"+
				"'wmode','transparent',"+
				"'pluginspage', 'http://www.adobe.com/go/getflashplayer'"+
		  ");"+
	  "} else {"+
		  "document.write('');"+
	  "}"+
		"</script>"+
		"<noscript>"+
			"<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' "+
				"id='"+id+"' width='"+width+"' height='"+height+"' "+
				"codebase='http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab'>"+
				"<param name='movie' value='"+frServe(src+".swf")+"' />"+
				"<param name='quality' value='high' />"+
				"<param name='bgcolor' value='"+bgColor+"' />"+
				"<param name='allowScriptAccess' value='sameDomain' />"+
				"<param name='wmode' value='transparent'>"+
				"<embed src='"+frServe(src+".swf")+"' quality='high' bgcolor='"+bgColor+"' "+
					"width='"+width+"' height='"+height+"' name='"+id+"' align='middle' "+
					"play='true' "+
					"loop='false' "+
					"quality='high' "+
					"allowScriptAccess='sameDomain' "+
					"type='application/x-shockwave-flash' "+
					"wmode='transparent' "+
					"pluginspage='http://www.adobe.com/go/getflashplayer'>"+
				"</embed>"+
		    "</object>"+
		"</noscript>"+
		"<iframe name='_history' src='"+frServe("history.htm")+"' frameborder='0' scrolling='no' width='22' height='0'></iframe>";
	return layoutHtml;
}

/**
 * Emits an empty progressbar div, hidden inputs carrying the ping and redirect URLs and the three
 * numeric settings, the jQuery UI stylesheet, and the progress bar script. The inputs come before
 * the script tag, so they are already in the document when that script runs.
 */
public static String waitBar(String pingUrl,String onTimeoutUrl,String onCompleteUrl,int maxWait,int pingInterval,int pingTimeout) {
	StringBuffer sb = new StringBuffer();
	String fsLink = Layout.frServe("jquery-ui-1.8.5.custom.css");
	String pbarLink = Layout.frServe("progressbar-utils.js");
	sb.append("<div id=\"progressbar\" class=\"progressBar2\"></div>");
	sb.append(hiddenParam("pingUrl",pingUrl));
	sb.append(hiddenParam("onTimeoutUrl",onTimeoutUrl));
	sb.append(hiddenParam("onCompleteUrl",onCompleteUrl));
	sb.append(hiddenParam("maxWait",String.valueOf(maxWait)));
	sb.append(hiddenParam("pingInterval",String.valueOf(pingInterval)));
	sb.append(hiddenParam("pingTimeout",String.valueOf(pingTimeout)));
	sb.append("<link type=\"text/css\" href=\"" + fsLink + "\" " + "rel=\"Stylesheet\" />");
	sb.append("<script type=\"text/javascript\" src=\"" + pbarLink + "\"></script>");
	return sb.toString();
}

	/**
	 * Writes a hidden input whose id is the name; the value is placed inside a single-quoted
	 * attribute without escaping.
	 */
	private static final String hiddenParam(String name,String value) {
		return "<input type='hidden' id='"+name+"' value='"+value+"'/>";
	}

    // loads a class by name, rethrowing a missing class as NoClassDefFoundError with the original cause
    static Class classForName(String className) {
        // Turning the checked exception into an error lets htmlRequestTable call this inside a
        // conditional expression whose surrounding try only catches IncomparableException.
        try { return Class.forName(className); } catch (ClassNotFoundException notFound) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(notFound); }
    }
}
