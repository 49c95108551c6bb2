/*
 * Static helpers that render the monitoring pages' HTML and JavaScript, either returning strings
 * or writing straight to an AbstractPage. Every command link and served image URL passes through
 * buildCommandUrl, which reads the shared Configuration settings on each call. writeRequestTable
 * drives the request lists: it sorts the caller's array with a reflective comparator picked from
 * the static sortColumns map and writes sortable headers through buildSortHeaderLink. For each
 * request it then writes an HTML row with writeRequestRow and appends a plain-text line from
 * buildRequestSummary to a JavaScript variable. The row links call page functions such as
 * clickDetails and clickKill, which buildRequestScripts defines, so a page needs both outputs.
 */
package com.valbevan.fusionreactor.html;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.genericcomparator.IncomparableException;
import com.valbevan.fusionreactor.core.genericcomparator.MethodComparator;
import com.valbevan.fusionreactor.core.genericcomparator.NumericMethodComparator;
import com.valbevan.fusionreactor.config.ConfigSettings;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.core.security.SecurityContext;
import com.valbevan.fusionreactor.filter.FusionReactorFilter;
import com.valbevan.fusionreactor.filter.TextEscaper;
import com.valbevan.fusionreactor.tags.RequestTag;
import com.valbevan.fusionreactor.crashprotection.CrashProtection;
import com.valbevan.fusionreactor.instancemanager.AbstractPage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * HTML Utility class.
 * 
 */
public abstract class HtmlUtil {
    /** Invokes accessor method with no parameters on <code>target</code>,
     *  returning result as a String. */
    public static String invokeGetterSafely(Object target, String property) {
        // Any failure inside this block becomes a return value, never an exception, so a page cell
        // can be filled without its own try/catch.
        try {
            Class clazz = target.getClass();

            // The null parameter-types argument asks for the no-argument overload, and property
            // must be the full method name such as "getStatusCode", not a bean property name.
            // getMethod finds only public methods, including inherited ones.
            Method m = clazz.getMethod(property, null);
            Object o = m.invoke(target, null);

            // The void check comes after invoke, so a void method still runs once, side effects
            // included, before null is returned.
            if (m.getReturnType() == void.class)
                return null;

            if (o == null)
                return null;

            return o.toString();
        } catch (NullPointerException e) {
            // A null target fails at getClass and is treated as "no value" rather than as an
            // error.
            return null;
        } catch (InvocationTargetException ite) {
            // The getter itself threw. Its exception is dropped and the caller sees null, the same
            // as a getter that returned null.
            return null;
        } catch (Exception e2) {
            // Other failures, such as NoSuchMethodException for a misspelled name or
            // IllegalAccessException, are logged. They return a visible marker string so the
            // problem shows on the page instead of a blank.
            FusionReactorFilter.log("runMethodNullProtected: ", e2);
            return "[Internal Exception - see servlet log]";
        }
    }

    /**
     * Maps each sort token used in header links and in the sortBy parameter to the SortColumn
     * holding the FusionRequest getter that writeRequestTable's comparator calls.
     */
    private static HashMap sortColumns = null;

    static {
        // Filled once when the class loads and only read afterwards. Keys must match the tokens
        // that writeRequestTable passes to buildSortHeaderLink, because that method looks the
        // token up here for its default direction. The second SortColumn flag is false in every
        // entry, and the third is true only for EXECTIME, CPUTIME and USEDMEM.
        sortColumns = new HashMap();
        sortColumns.put("DATE", new SortColumn("getDateMillis", false, false));
        sortColumns.put("STATUSCODE", new SortColumn("getStatusCode", false, false));
        sortColumns.put("ABORTTYPE", new SortColumn("getAbortActionType", false, false));
        sortColumns.put("STOPPED", new SortColumn("getStopped", false, false));
        sortColumns.put("CLIENT", new SortColumn("getClientAddress", false, false));
        // Request IDs sort on getRequestIdAsLong, while the rows print getRequestId.
        sortColumns.put("REQID", new SortColumn("getRequestIdAsLong", false, false));
        sortColumns.put("THREAD", new SortColumn("getThreadName", false, false));
        sortColumns.put("URL", new SortColumn("getUrlOrScriptName", false, false));
        sortColumns.put("QUERYSTR", new SortColumn("getQueryString", false, false));
        // Execution time sorts on getExecutionTimeAsLong, while the rows print the string from
        // getExecutionTime through groupThousands.
        sortColumns.put("EXECTIME", new SortColumn("getExecutionTimeAsLong", false, true));
        sortColumns.put("CPUTIME", new SortColumn("getThreadCpuTime", false, true));
        sortColumns.put("USEDMEM", new SortColumn("getUsedMemory", false, true));
    }

    //---------------------------------------------------------------------------

    public static String buildFieldArrayScript(FieldSpec[] fieldArray) {
        String result = new String();

        // Emits a global fieldArray holding one [name, value, label] triple per FieldSpec. The
        // comma is added only before the second and later entries, so an empty array yields
        // fieldArray=[].
        result = "<script language='javascript'>fieldArray=[";
        for (int i = 0; i < fieldArray.length; i++) {
            if (i > 0) {
                result += ",";
            }

            // The Java literal "'\\\"" puts '\" into the script, so the JavaScript value string
            // carries its own double quotes. For example, name a, value b, label c becomes
            // ['a','\"b\"','c'].
            result += "['" + fieldArray[i].name + "'," + "'\\\"" + fieldArray[i].value + "\\\"'," + "'" + fieldArray[i].label + "']";
        }
        result += "];</script>";

        return result;
    }

    //---------------------------------------------------------------------------

    public static String getBasePath() {
        // Thin wrapper so page code can reach the resolver's base path through this class.
        return PathResolver.getBasePath();
    }

    //---------------------------------------------------------------------------

    public static String getCommandBasePath() {
        // Same delegation as getBasePath, for the command base path.
        return PathResolver.getCommandBasePath();
    }

    //---------------------------------------------------------------------------

    public static String buildSaveBar(String action, String message) {
        // Fixed wording for settings forms. For example, buildSaveBar("Settings", null) renders
        // the prompt "Click the button on the right to update Settings..." and a button labelled
        // "Save Settings".
        return buildSubmitBarHtml(action, message, "Save ", "update ", "updated", true);
    }

    //---------------------------------------------------------------------------

    public static String buildSubmitBar(String action, String message, String actionPrefix, String actionTitle, String onUpdate) {
        // Caller chooses the wording. onUpdate appears only in the success text, e.g. action
        // "Rules" with onUpdate "deleted" gives "Rules deleted successfully...".
        return buildSubmitBarHtml(action, message, actionPrefix, actionTitle, onUpdate, true);
    }

    //---------------------------------------------------------------------------

    public static String buildUpdateBar(String action, String message, String actionPrefix, String actionTitle, boolean enabled) {
        // Keeps the success verb "updated" but lets the caller switch off the scripted button
        // through enabled.
        return buildSubmitBarHtml(action, message, actionPrefix, actionTitle, "updated", enabled);
    }

    //---------------------------------------------------------------------------

    public static String buildSubmitBarHtml(String action, String message, String actionPrefix, String actionTitle, String onUpdate, boolean enabled) {
        String result = new String();
        // With enabled false the control is an ordinary submit input, so the surrounding form
        // posts without script.
        String actionType = "type='submit'";
        if (enabled) {
            // With enabled true the control is a plain button that calls doSubmit(), a function
            // the page itself has to define.
            actionType = "type='button' onclick='doSubmit()'";
        }
        // In every branch the markup begins with </td> and ends inside an open <td><font>. The
        // caller must have a cell open before the call and must close cell, row and table after
        // it. The branches differ only in the CSS class suffix (none, Success or Error) and in the
        // text beside the button.
        if (message == null || message.equals("")) {// Normal
            // Neutral bar with no feedback, showing only the prompt built from actionTitle and
            // action.
            result = "</td><td valign='bottom' align='right'><img src='" + buildServeUrl("transparent.gif") + "'><br></td>"
                     + "</tr><tr class='submitBarBorder'>"
                     + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>"
                     + "<tr class='submitBarContent'>"
                     + "<td valign=\"top\" class='submitBarContent'>" + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td>"
                     + "<td class='submitBarContent'>" + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>"
                     + "<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td width='100%'>"
                     + "Click the button on the right to " + actionTitle + action + "..." + "</td><td><input " + actionType + " value='" + actionPrefix
                     + action + "'><br>" + "</td></tr></table>"
                     + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>" + "</td>" + "<td>"
                     + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td></tr><tr class='submitBarBorder'>"
                     + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>" + "<tr>"
                     + "<td><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "<td><font face=\"Arial,Helvetica\">";
        } else {
            // Success is decided by text alone: the exact string "Settings Stored." or any message
            // starting with "OK:". Every other message, whatever it says, takes the red error
            // branch.
            if (message.equals("Settings Stored.") || message.startsWith("OK:")) {// Green success message
                result = "</td><td valign='bottom' align='right'><img src='" + buildServeUrl("transparent.gif") + "'><br></td>"
                         + "</tr><tr class='submitBarBorderSuccess'>"
                         + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>"
                         + "<tr class='submitBarContentSuccess'>"
                         + "<td valign=\"top\" class='submitBarContentSuccess'>" + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td>"
                         + "<td class='submitBarContentSuccess'>" + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>"
                         + "<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td width='100%'>";

                // substring(3) drops the three-character "OK:" prefix, so "OK:Rule saved" shows
                // "Rule saved". "Settings Stored." instead shows e.g. "Settings updated
                // successfully..." when onUpdate is "updated".
                if (message.startsWith("OK:")) {
                    result += message.substring(3);
                } else
                    result += action + " " + onUpdate + " successfully...";

                result += "</td><td><input " + actionType + " value='" + actionPrefix + action + "'><br>" + "</td></tr></table>"
                          + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>" + "</td>" + "<td>"
                          + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td></tr><tr class='submitBarBorderSuccess'>"
                          + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>" + "<tr>"
                          + "<td><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "<td><font face=\"Arial,Helvetica\">";
            } else {// Red error message
                // Error branch prints message as given, in place of the prompt, and still offers
                // the button so the user can retry.
                result = "</td><td valign='bottom' align='right'><img src='" + buildServeUrl("transparent.gif") + "'><br></td>"
                         + "</tr><tr class='submitBarBorderError'>"
                         + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>"
                         + "<tr class='submitBarContentError'>"
                         + "<td valign=\"top\" class='submitBarContentError'>" + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td>"
                         + "<td class='submitBarContentError'>" + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>"
                         + "<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td width='100%'>" + message + "</td><td><input " + actionType
                         + " value='" + actionPrefix + action + "'><br>" + "</td></tr></table>"
                         + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>" + "</td>" + "<td>"
                         + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td></tr><tr class='submitBarBorderError'>"
                         + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>" + "<tr>"
                         + "<td><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "<td><font face=\"Arial,Helvetica\">";
            }
        }

        return result;
    }

    //---------------------------------------------------------------------------

    public static String buildStatusMessage(String action, String message) {
        String result = new String();
        // Null or empty input returns the empty string, so callers can concatenate the result
        // unconditionally.
        if (message == null || message.equals(""))
            return result;
        // Unlike buildSubmitBarHtml, only the exact "Settings Stored." counts as success here. A
        // message starting with "OK:" gets the red error style and keeps its prefix.
        if (message.equals("Settings Stored.")) {// Green success message
            // Same shape as the submit bar, opening with </td> and ending inside an open
            // <td><font>, but with no button. The text is always action plus " updated
            // successfully...".
            result = "</td><td valign='bottom' align='right'><img src='" + buildServeUrl("transparent.gif") + "'><br></td>"
                     + "</tr><tr class='submitBarBorderSuccess'>"
                     + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>"
                     + "<tr class='submitBarContentSuccess'>"
                     + "<td valign=\"top\" class='submitBarContentSuccess'>" + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td>"
                     + "<td class='submitBarContentSuccess'>" + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>" + action
                     + " updated successfully...<br>" + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>" + "</td>"
                     + "<td>" + "<img src='" + buildServeUrl("transparent.gif") + "'><br>"
                     + "</td></tr><tr class='submitBarBorderSuccess'>"
                     + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>" + "<tr>"
                     + "<td><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "<td><br><font face=\"Arial,Helvetica\">";
        } else {// Red error message
            // The error text is message itself, followed by a line break and a spacer image.
            result = "</td><td valign='bottom' align='right'><img src='" + buildServeUrl("transparent.gif") + "'><br></td>"
                     + "</tr><tr class='submitBarBorderError'>"
                     + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>"
                     + "<tr class='submitBarContentError'>"
                     + "<td valign=\"top\" class='submitBarContentError'>" + "<img src='" + buildServeUrl("transparent.gif") + "'><br>" + "</td>"
                     + "<td class='submitBarContentError'>" + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>" + message
                     + "<br>" + "<img src='" + buildServeUrl("transparent.gif") + "' width='1' height='4'><br>" + "</td>"
                     + "<td>" + "<img src='" + buildServeUrl("transparent.gif") + "'><br>"
                     + "</td></tr><tr class='submitBarBorderError'>"
                     + "<td colspan=\"3\"><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "</tr>" + "<tr>"
                     + "<td><img src='" + buildServeUrl("transparent.gif") + "'><br></td>" + "<td><br><font face=\"Arial,Helvetica\">";
        }

        return result;
    }

    //---------------------------------------------------------------------------

    public static String formatKilobytes(long n) {
        // Integer division truncates toward zero before grouping, e.g. 1536000 bytes gives 1500
        // and prints "1,500", and 1023 bytes prints "0".
        return groupThousands("" + (n / 1024));
    }

    //---------------------------------------------------------------------------

    public static String groupThousands(String s) {
        // Null input yields the empty string rather than an exception.
        String result = "";
        if (s != null) {
            // Walks the string from its last character to its first, prepending each one. A comma
            // is prepended just before every fourth, seventh and so on character from the right.
            // For example, "1234567" builds "567", then ",567", then "4,567", and ends as
            // "1,234,567". The input is expected to be a plain digit string.
            for (int i = 0; i < s.length(); i++) {
                if (i != 0 && (i % 3) == 0)
                    result = "," + result;
                result = s.charAt(s.length() - i - 1) + result;
            }
        }
        return result;
    }

    //---------------------------------------------------------------------------

    public static String formatTimestamp(long millis) {
        // Uses the single-line time-then-date format, not the two-line request format.
        return formatDateMillis(millis, false);
    }

    //---------------------------------------------------------------------------

    private final static DateFormat shortDateFormat = new SimpleDateFormat("yy-MM-dd H:m:s.S");
    /**
     * The single "S" pattern letter prints milliseconds without zero padding, so 5 ms shows as
     * ".5" and 50 ms as ".50".
     */
    private final static DateFormat timeDateFormat = new SimpleDateFormat("HH:mm:ss.S dd-MMM-yyyy");
    /**
     * Inside a quoted literal, SimpleDateFormat turns '' into one quote. The output is therefore
     * the time, then <br>, then the date wrapped in <span class='requestDate'>, which places the
     * date on its own line in a table cell.
     */
    private final static DateFormat requestDateFormat = new SimpleDateFormat("HH:mm:ss.S'<br><span class=''requestDate''>'dd-MMM-yyyy'</span>'");

    /**
     * requests picks the two-line HTML form used in table rows. Otherwise the plain one-line form
     * is used, as in summaries and timestamps.
     */
    public static String formatDateMillis(long millis, boolean requests) {
        Date out = new Date(millis);

        // SimpleDateFormat keeps mutable state while formatting, and these instances are shared
        // statics. Each format call is therefore locked on its own formatter so concurrent page
        // renders cannot corrupt each other's output.
        if (requests)
            synchronized (requestDateFormat) { return requestDateFormat.format(out); }
        else
            synchronized (timeDateFormat) { return timeDateFormat.format(out); }
    }

    //---------------------------------------------------------------------------

    public static String buildAppUrl(String endPart) {
        // Command URL with no query part, e.g. buildAppUrl("ftrace") as used by the generated
        // click handlers.
        return buildCommandUrl(endPart, null);
    }

    //---------------------------------------------------------------------------

    public final static String buildCommandUrl(String endPart, String queryString) {
        // Layout is configured path, then endPart, then configured suffix, then queryString
        // appended verbatim. With both settings unset, buildCommandUrl("fhtml", "?mode=x") gives
        // "fhtml?mode=x". The suffix comes before the query, so it attaches to the command name,
        // not to the end of the URL.
        String result = Configuration.settings.getStringWithDefault("j2ee.path", "") + endPart
                        + Configuration.settings.getStringWithDefault("j2ee.command_suffix", "");
        // Null and empty queryString behave the same and leave the base URL unchanged.
        if (queryString == null || queryString.equals(""))
            return result;
        else
            return result + queryString;
    }

    //---------------------------------------------------------------------------

    public static String buildHtmlUrl(String type) {
        // The mode is appended unencoded, e.g. type "about" yields "fhtml?mode=about" before any
        // configured path and suffix.
        return buildCommandUrl("fhtml", "?mode=" + type);
    }

    //---------------------------------------------------------------------------

    public static String buildServeUrl(String name) {
        // Served files go after a slash following the suffix, e.g. "fserve/transparent.gif" when
        // no path or suffix is configured. Every spacer image in the bars comes through here.
        return buildCommandUrl("fserve", "/" + name);
    }

    //---------------------------------------------------------------------------

    public static String buildFlashEmbed(String id, String src, String width, String height, String flashVars) {
        // Same embed on a white background.
        return buildFlashEmbedWithColor(id, src, width, height, flashVars, "#ffffff");
    }

    //---------------------------------------------------------------------------

    public static String buildFlashEmbedWithColor(String id, String src, String width, String height, String flashVars, String bgColor) {
        String result = "";

        // flashVars must be non-null. A non-empty value gets a leading "&" because it is appended
        // to the fixed historyUrl and lconid variables in the main embed call, so callers pass
        // "a=1&b=2" without a leading separator.
        if (!flashVars.equals(""))
            flashVars = "&" + flashVars;

        // The generated script depends on page globals it does not define: DetectFlashVer,
        // AC_FL_RunContent, isIE, lc_id and the three requiredMajor/Minor/Revision variables. At
        // run time it takes one of three paths. If an old but upgradeable plug-in is found, it
        // loads the served installer movie. If the required version is present, it loads src.
        // Otherwise it writes a download message. id, width, height and bgColor are inserted into
        // single-quoted script literals as given.
        result = "<script language='JavaScript' type='text/javascript'>" + "var hasProductInstall = DetectFlashVer(6, 0, 65);" + "var hasRequestedVersion = DetectFlashVer(requiredMajorVersion, requiredMinorVersion, requiredRevision);"
                 + "if ( hasProductInstall && !hasRequestedVersion ) {" + "var MMPlayerType = (isIE == true) ? 'ActiveX' : 'PlugIn';"
                 + "var MMredirectURL = window.location;"
                 + "document.title = document.title.slice(0, 47) + ' - Flash Player Installation';"
                 + "var MMdoctitle = document.title;"
                 + "AC_FL_RunContent('src', '" + buildServeUrl("playerProductInstall") + "'," + "'FlashVars', 'MMredirectURL='+MMredirectURL+'&MMplayerType='+MMPlayerType+'&MMdoctitle='+MMdoctitle+'',"
                 + "'width', '" + width + "'," + "'height', '" + height + "'," + "'align', 'middle'," + "'id', '" + id + "'," + "'quality', 'high',"
                 + "'bgcolor', '" + bgColor + "'," + "'name', '" + id + "'," + "'allowScriptAccess','sameDomain'," + "'type', 'application/x-shockwave-flash',"
                 + "'wmode','transparent',"
                 + "'pluginspage', 'http://www.adobe.com/go/getflashplayer'" + ");" + "} else if (hasRequestedVersion) {" + "AC_FL_RunContent("
                 + "'src', '" + buildServeUrl(src) + "'," + "'width', '" + width + "'," + "'height', '" + height + "'," + "'align', 'middle'," + "'id', '" + id
                 + "'," + "'quality', 'high'," + "'bgcolor', '" + bgColor + "'," + "'name', '" + id + "'," + "'flashvars','historyUrl=history.htm%3F&lconid=' + lc_id + '"
                 + flashVars + "'," + "'allowScriptAccess','sameDomain'," + "'type', 'application/x-shockwave-flash',"
                 + "'wmode','transparent',"
                 + "'pluginspage', 'http://www.adobe.com/go/getflashplayer'" + ");" + "} else {"
                 + "document.write('This content requires the Adobe Flash Player. <a href=http://www.adobe.com/go/getflash/>Get Flash</a>');" + "}"
                 + "</script>"
                 + "<noscript>"
                 + "<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' " + "id='" + id + "' width='" + width + "' height='" + height + "' "
                 + "codebase='http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab'>"
                 + "<param name='movie' value='" + buildServeUrl(src + ".swf") + "' />"
                 + "<param name='quality' value='high' />" + "<param name='bgcolor' value='" + bgColor + "' />"
                 + "<param name='allowScriptAccess' value='sameDomain' />"
                 + "<param name='wmode' value='transparent'>"
                 + "<embed src='" + buildServeUrl(src + ".swf") + "' quality='high' bgcolor='" + bgColor + "' " + "width='" + width + "' height='" + height
                 + "' name='" + id + "' align='middle' " + "play='true' " + "loop='false' " + "quality='high' " + "allowScriptAccess='sameDomain' "
                 + "type='application/x-shockwave-flash' "
                 + "wmode='transparent' "
                 + "pluginspage='http://www.adobe.com/go/getflashplayer'>" + "</embed>" + "</object>" + "</noscript>"
                 + "<iframe name='_history' src='" + buildServeUrl("history.htm") + "' frameborder='0' scrolling='no' width='22' height='0'></iframe>";

        // The returned markup also includes a noscript object/embed fallback that appends ".swf"
        // to src, which the scripted path does not. It ends with a zero-height history iframe
        // named _history.
        return result;
    }

    //---------------------------------------------------------------------------

    public static String escapeAndBreakLines(String s) {
        // Lines are broken every 100 characters so long URLs, query strings and tags wrap inside
        // table cells.
        int lineLength = 100;
        String result = "";
        // Integer division already floors, e.g. 250 characters give 2 full slices and a
        // 50-character remainder.
        int slices = (int)Math.floor((s.length() / lineLength));
        for (int i = 0; i < slices; i++) {
            // Each slice is escaped separately after cutting, so an entity produced by TextEscaper
            // is never split across a <br>. s must be non-null.
            result += TextEscaper.escape(s.substring(i * lineLength, (i + 1) * lineLength)) + "<br>";
        }
        // When the length is an exact multiple of 100 the remainder is empty, and the result ends
        // with a trailing <br> followed by the escaped empty string.
        result += TextEscaper.escape(s.substring(slices * lineLength));
        return result;
    }

    //---------------------------------------------------------------------------

    public static void writeRequestRow(ConfigSettings config, AbstractPage p, int count, FusionRequest req, boolean showLinks, SecurityContext ctx) {
        // Odd counts get the tableRow class, so the callers' zero-based counter gives stripes on
        // the second, fourth and so on row.
        String rowClass = count % 2 == 1 ? " class='tableRow'" : "";
        p.write("<tr" + rowClass + "><td>");
        // The icon column exists only when showLinks is set. Without it the date below opens in
        // the first cell.
        if (showLinks) {
            // The stack-trace icon is offered only while the request is still running.
            if (!req.isFinished()) {
                p.write("<a href='javascript:clickTrace(\"" + req.getRequestId()
                        + "\")'><img src='" 
                        + buildServeUrl("iconExamine.gif")
                        + "' border='0' alt='Stack Trace Request' title='Stack Trace Request' width='17' height='17'></a>");
            }

            // The details link is always present and passes the request ID to the page's
            // clickDetails function.
            p.write("<a href='javascript:clickDetails(\"" + req.getRequestId()
                    + "\")'><img src='"
                    + buildServeUrl("iconDetails.gif")
                    + "' border='0' alt='Request Details' title='Request Details' width='17' height='17'></a>");

            // Killing needs both a running request and ADMIN permission.
            if (!req.isFinished() && ctx.getPermissions().allows(AccessLevel.ADMIN)) {
                p.write("<br><a href='javascript:clickKill(\"" + req.getRequestId()
                        + "\")'><img src='"  
                        + buildServeUrl("iconDelete.gif")
                        + "' border='0' alt='Kill Request' title='Kill Request' width='17' height='17'></a>");
            }

            // The exclusion link is written in pieces. The opening quote and URL, the optional
            // query, and the closing quote and image are emitted by three separate writes that
            // together form one anchor.
            if (ctx.getPermissions().allows(AccessLevel.ADMIN)) {
                // The URL sits inside a double-quoted JavaScript string inside a single-quoted
                // href, so it goes through escapeJsHrefString, which leaves no quote or backslash
                // that could end either one.
                p.write("<a href='javascript:clickExclusion(\"" + escapeJsHrefString(req.getRequestUrl().toString()));
                if (req.getServletRequest().getQueryString() != null && !req.getServletRequest().getQueryString().equals("")) {
                    // The "?" joins URL and query into one string passed to clickExclusion, which
                    // the generated script escapes and sends to the exceptions page.
                    p.write("?" + escapeJsHrefString(req.getServletRequest().getQueryString()));
                }
                p.write("\")'><img src='"
                        + buildServeUrl("iconExclude.gif")
                        + "' border='0' alt='Add to CP Restriction List' title='Add to CP Restriction List' width='17' height='17'></a>");
            }

            // Closes the link cell and opens the date cell, which only happens in the showLinks
            // case.
            p.write("</td><td>");
        }

        p.write(formatDateMillis(req.getDateMillis(), true) + "</td><td>");

        // A finished request shows its status code and at most one flag, checked in priority
        // order: crash-protection action, then Killed, then NoStats when statistics were off. The
        // client address follows on a second line.
        if (req.isFinished()) {
            p.write(req.getStatusCode() + "");
            if (req.isCrashProtected()) {
                p.write("&nbsp;<span class='killed'>"
                        + CrashProtection.getActionName(req.getCrashProtectionAction()) 
                        + "</span>");
            } else if (req.getStopped()) {
                p.write("&nbsp;<span class='killed'>" 
                        + "Killed"
                        + "</span>");
            } else if (!req.getStatsInfo().enabled) {
                p.write("&nbsp;<span class='killed'>" 
                        + "NoStats"
                        + "</span>");
            }
            p.write("<br><span class='requestDate'>" 
                    + req.getClientAddress()
                    + "</span>");
        } else {
            // A running request shows at most one label before the client address: Killing first,
            // then a crash-protection label, then NoStats.
            if (req.isKilling()) {
                p.write("<span class='killed'>" 
                        + "Killing"
                        + "</span><br>" 
                        + req.getClientAddress());
            } else if (req.getCrashProtectionAction() == 8) {
                // Only action code 8 gets a label here. Any other code falls through to the
                // NoStats check or to the plain address.
                p.write("<span class='killed'>" 
                        + CrashProtection.getActionName(req.getCrashProtectionAction()) + "</span><br>" 
                        + req.getClientAddress());
            } else if (!req.getStatsInfo().enabled) {
                p.write("<span class='killed'>"
                        + "NoStats"
                        + "</span><br>" 
                        + req.getClientAddress());
            } else {
                p.write(req.getClientAddress());
            }
        }

        // The ID cell stays on one line thanks to nowrap, with the thread name on a second line.
        p.write("<br></td><td nowrap>" 
                + req.getRequestId() 
                + "<br><span class='requestDate'>"
                + req.getThreadName()
                + "</span>"
                + "</td><td>");

        // The setting is read as whole seconds with a default of 8 and scaled to milliseconds.
        // With the default, a request is highlighted once it has run more than 8000 ms. The
        // comparison is strict, so exactly 8000 ms is not highlighted.
        boolean isHighLightTime = 1000 * config.getIntWithDefault("metrics.slow_threshold",
                                                                  8) < req.getExecutionTimeAsLong();

        if (isHighLightTime) {
            p.write("<span class='warning'>");
        }

        // The same highlight flag wraps both the URL and the time cell, so a slow request shows
        // its URL in warning style too.
        p.write(escapeAndBreakLines(req.getUrlOrScriptName()));

        if (isHighLightTime) {
            p.write("</span>");
        }

        // Null and empty query strings are both skipped. A non-empty one goes on its own line,
        // escaped and broken like the URL.
        if (req.getServletRequest().getQueryString() != null && !req.getServletRequest().getQueryString().equals("")) {
            p.write("?<br><span class='requestDate'>"
                    + escapeAndBreakLines(req.getServletRequest().getQueryString())
                    + "</span>");
        }

        // A missing tag list and null entries inside it are both skipped. Each remaining tag gets
        // its own escaped line under the URL.
        if (req.getTagList() != null) {
            List<RequestTag> tags = req.getTagList().getTags();
            for (RequestTag tag : tags) {
                if (tag == null) {
                    continue;
                }
                p.write("<br><span class='requestDate'>"
                        + escapeAndBreakLines(tag.getText())
                        + "</span>");
            }
        }

        p.write("</td><td align='right'>");

        if (isHighLightTime) {
            p.write("<span class='warning'>");
        }

        // Execution time is a string of digits that only gets thousands separators here.
        p.write(groupThousands(req.getExecutionTime()));

        if (isHighLightTime) {
            p.write("</span>");
        }

        // The CPU span is always written, so the cell keeps its second line even when no CPU time
        // is shown.
        p.write("<br><span class='requestDate'>");

        // A CPU time of exactly "0" is left blank rather than printed.
        if (!req.getThreadCpuTime().equals("0")) {
            p.write(groupThousands(req.getThreadCpuTime()));
        }

        // Memory cell: the memory percentage in parentheses, used memory in KB, and free memory in
        // KB on the next line, all through formatKilobytes.
        p.write("</span>"
                + "</td><td align='right' nowrap>" 
                + "Cur:(" + req.getMemoryPercent() + ")"
                + formatKilobytes(req.getUsedMemory())
                + "<br>"
                + "Free:"
                + formatKilobytes(req.getFreeMemory())
                + "</td></tr>");
    }

    //---------------------------------------------------------------------------

    public static String buildRequestSummary(ConfigSettings config, AbstractPage p, int count, FusionRequest req, boolean showLinks, SecurityContext ctx) {
        // Plain-text counterpart of writeRequestRow for one request, with fields separated by two
        // spaces and no HTML or escaping. writeRequestTable escapes it for the page script.
        String result = "";

        // The prefix word tells the state apart, "Finished:" or "Started:", since the text has no
        // column headers. Dates use the one-line format.
        if (req.isFinished()) {
            result += "" + "Finished: " + formatDateMillis(req.getDateMillis(), false) + "  " + req.getStatusCode();

            // The same priority as the HTML row: crash-protection action, then Killed, then
            // NoStats.
            if (req.isCrashProtected()) {
                result += "  " + CrashProtection.getActionName(req.getCrashProtectionAction());
            } else if (req.getStopped()) {
                result += "  Killed";
            } else if (!req.getStatsInfo().enabled) {
                result += "  NoStats";
            }
        } else {
            result += "" + "Started: " + formatDateMillis(req.getDateMillis(), false);
            // Unlike the HTML row, a running request here gets only Killing or NoStats and never a
            // crash-protection label.
            if (req.isKilling()) {
                result += "  Killing";
            } else if (!req.getStatsInfo().enabled) {
                result += "  NoStats";
            }
        }

        // URL and query are printed whole, not broken into 100-character pieces.
        result += "  " + req.getClientAddress() + "  " + req.getRequestId() + "  " + req.getThreadName() + "  " + req.getUrlOrScriptName();

        if (req.getServletRequest().getQueryString() != null && !req.getServletRequest().getQueryString().equals("")) {
            result += "?" + req.getServletRequest().getQueryString();
        }

        if (req.getTagList() != null) {
            List<RequestTag> tags = req.getTagList().getTags();
            for (RequestTag tag : tags) {
                if (tag == null) {
                    continue;
                }
                result += "  " + tag.getText();
            }
        }

        // CPU time follows execution time only when it is not "0", so the field count varies
        // between lines.
        result += "  " + groupThousands(req.getExecutionTime());

        if (!req.getThreadCpuTime().equals("0")) {
            result += "  " + groupThousands(req.getThreadCpuTime());
        }

        result += "  Cur:(" + req.getMemoryPercent() + ")" + formatKilobytes(req.getUsedMemory());
        result += " Free:" + formatKilobytes(req.getFreeMemory());

        return result;
    }

    //---------------------------------------------------------------------------

    public static void writeCancelRow(ConfigSettings config, AbstractPage p, int count, FusionRequest req, String status) {
        // Row for a request that can be cancelled, shown with the caller's status text. The layout
        // matches writeRequestRow but has no status-code column and has an extra status cell
        // before the time.
        String rowClass = count % 2 == 1 ? " class='tableRow'" : "";
        p.write("<tr" + rowClass + "><td>");

        // The cancel link passes req.hashCode(), not getRequestId(), to the page's clickCancel
        // function.
        p.write("<a href='javascript:clickCancel(\"" + req.hashCode() + "\")'>" 
                + "<img src='" 
                + buildServeUrl("iconDelete.gif")
                + "' border='0' alt='Cancel Request' title='Cancel Request' width='17' height='17'>" 
                + "</a>" 
                + "</td><td>");

        // Same two-line date, followed by the client address with no state labels.
        p.write(formatDateMillis(req.getDateMillis(), true) + "</td><td>");

        p.write(req.getClientAddress());

        p.write("<br></td><td nowrap>" 
                + req.getRequestId() 
                + "<br><span class='requestDate'>"
                + req.getThreadName()
                + "</span></td><td>");

        // Same threshold rule as writeRequestRow: configured seconds times 1000, strictly less
        // than the execution time in ms.
        boolean isHighLightTime = 1000 * config.getIntWithDefault("metrics.slow_threshold",
                                                                  8) < req.getExecutionTimeAsLong();

        if (isHighLightTime) {
            p.write("<span class='warning'>");
        }

        p.write(escapeAndBreakLines(req.getUrlOrScriptName()));

        if (isHighLightTime) {
            p.write("</span>");
        }

        if (req.getServletRequest().getQueryString() != null && !req.getServletRequest().getQueryString().equals("")) {
            p.write("?"
                    + "<br>"
                    + "<span class='requestDate'>"
                    + escapeAndBreakLines(req.getServletRequest().getQueryString())
                    + "</span>");
        }

        if (req.getTagList() != null) {
            List<RequestTag> tags = req.getTagList().getTags();
            for (RequestTag tag : tags) {
                if (tag == null) {
                    continue;
                }
                p.write("<br><span class='requestDate'>"
                        + escapeAndBreakLines(tag.getText())
                        + "</span>");
            }
        }

        // status is written into the cell as given.
        p.write("</td><td align='right'>" 
                + status);

        p.write("</td><td align='right'>");

        // The warning span wraps the time cell as well as the URL, as in writeRequestRow.
        if (isHighLightTime) {
            p.write("<span class='warning'>");
        }

        p.write(groupThousands(req.getExecutionTime()));

        if (isHighLightTime) {
            p.write("</span>");
        }

        p.write("<br><span class='requestDate'>");

        if (!req.getThreadCpuTime().equals("0")) {
            p.write(groupThousands(req.getThreadCpuTime()));
        }

        p.write("</span>" 
                + "</td><td align='right' nowrap>"
                + "Cur:(" 
                + req.getMemoryPercent() 
                + ")"
                + formatKilobytes(req.getUsedMemory())
                + "<br>"
                + "Free:"
                + formatKilobytes(req.getFreeMemory())
                + "</td></tr>");
    }

    //---------------------------------------------------------------------------

    public static String buildQueuedSummary(ConfigSettings config, AbstractPage p, int count, FusionRequest req, String status) {
        String result = "";

        // Text line for a queued request, prefixed "Queued:". Its extra status field sits between
        // the tags and the execution time, matching writeCancelRow's column order.
        result = "" + "Queued: " + formatDateMillis(req.getDateMillis(), false);

        result += "  " + req.getClientAddress() + "  " + req.getRequestId() + "  " + req.getThreadName() + "  " + req.getUrlOrScriptName();

        if (req.getServletRequest().getQueryString() != null && !req.getServletRequest().getQueryString().equals("")) {
            result += "?" + req.getServletRequest().getQueryString();
        }

        if (req.getTagList() != null) {
            List<RequestTag> tags = req.getTagList().getTags();
            for (RequestTag tag : tags) {
                if (tag == null) {
                    continue;
                }
                result += "  " + tag.getText();
            }
        }

        result += "  " + status;

        // Same tail as buildRequestSummary: execution time, CPU time unless "0", then memory.
        result += "  " + groupThousands(req.getExecutionTime());

        if (!req.getThreadCpuTime().equals("0")) {
            result += "  " + groupThousands(req.getThreadCpuTime());
        }

        result += "  Cur:(" + req.getMemoryPercent() + ")" + formatKilobytes(req.getUsedMemory());
        result += " Free:" + formatKilobytes(req.getFreeMemory());

        return result;
    }

    //---------------------------------------------------------------------------

    public static String httpStatusText(int status) {
        // Returns the code plus its reason phrase for the 1xx to 5xx codes listed. Any other value
        // is just the number, e.g. 418 returns "418" and 0 returns "0".
        String result = "";

        if (status == 100)
            result = "100 Continue";
        else if (status == 101)
            result = "101 Switching Protocols";
        else if (status == 200)
            result = "200 OK";
        else if (status == 201)
            result = "201 Created";
        else if (status == 202)
            result = "202 Accepted";
        else if (status == 203)
            result = "203 Non-Authoritative Information";
        else if (status == 204)
            result = "204 No Content";
        else if (status == 205)
            result = "205 Reset Content";
        else if (status == 206)
            result = "206 Partial Content";
        else if (status == 300)
            result = "300 Multiple Choices";
        else if (status == 301)
            result = "301 Moved Permanently";
        else if (status == 302)
            result = "302 Found";
        else if (status == 303)
            result = "303 See Other";
        else if (status == 304)
            result = "304 Not Modified";
        else if (status == 305)
            result = "305 Use Proxy";
        else if (status == 306)
            result = "306 (Unused)";
        else if (status == 307)
            result = "307 Temporary Redirect";
        else if (status == 400)
            result = "400 Bad Request";
        else if (status == 401)
            result = "401 Unauthorized";
        else if (status == 402)
            result = "402 Payment Required";
        else if (status == 403)
            result = "403 Forbidden";
        else if (status == 404)
            result = "404 Not Found";
        else if (status == 405)
            result = "405 Method Not Allowed";
        else if (status == 406)
            result = "406 Not Acceptable";
        else if (status == 407)
            result = "407 Proxy Authentication Required";
        else if (status == 408)
            result = "408 Request Timeout";
        else if (status == 409)
            result = "409 Conflict";
        else if (status == 410)
            result = "410 Gone";
        else if (status == 411)
            result = "411 Length Required";
        else if (status == 412)
            result = "412 Precondition Failed";
        else if (status == 413)
            result = "413 Request Entity Too Large";
        else if (status == 414)
            result = "414 Request-URI Too Long";
        else if (status == 415)
            result = "415 Unsupported Media Type";
        else if (status == 416)
            result = "416 Requested Range Not Satisfiable";
        else if (status == 417)
            result = "417 Expectation Failed";
        else if (status == 500)
            result = "500 Internal Server Error";
        else if (status == 501)
            result = "501 Not Implemented";
        else if (status == 502)
            result = "502 Bad Gateway";
        else if (status == 503)
            result = "503 Service Unavailable";
        else if (status == 504)
            result = "504 Gateway Timeout";
        else if (status == 505)
            result = "505 HTTP Version Not Supported";
        else
            result = "" + status;

        return result;
    }

    //---------------------------------------------------------------------------

    public static String buildTraceScripts(boolean showTraceLink, String backUrl) {
        // Returns bare function text without a script element, for callers that already have one
        // open.
        return buildRequestScripts(showTraceLink, backUrl, false);
    }

    //---------------------------------------------------------------------------

    public static String buildRequestScripts(boolean showTraceLink, String backUrl, boolean htmlTags) {
        String result = "";

        // With the trace link enabled, clickTrace, clickDetails, clickExclusion and clickKill are
        // defined. Otherwise only clickDetails and clickExclusion are defined. These names must
        // match the javascript: links that writeRequestRow emits.
        if (showTraceLink) {
            // backUrl is placed inside single-quoted JavaScript literals as given and escaped by
            // the browser's escape() only when a link is clicked. The ID and URL arguments are
            // escaped the same way at click time. clickKill asks for confirmation before it
            // navigates, and it sends no backUrl.
            result = (htmlTags ? "<script language='javascript'>" : "") + "function clickTrace(id)" + "{" + "document.location='"
                     + buildAppUrl("ftrace") + "?id='+id+'&backUrl='+escape('" + backUrl + "');" + "}\n" + "function clickDetails(id)" + "{"
                     + "document.location='" + buildAppUrl("frequestdetail") + "?id='+id+'&backUrl='+escape('" + backUrl + "');" + "}\n"
                     + "function clickExclusion(url)" + "{" + "document.location='" + buildAppUrl("fhtml")
                     + "?mode=exceptions&exclusionURL='+escape(url)+'&backUrl='+escape('" + backUrl + "');" + "}\n" + "function clickKill(id)"
                     + "{" + "var reply=confirm('Are you sure you want to kill request: '+id+'?');" + "if(reply){" + "document.location='"
                     + buildAppUrl("fsoftkill") + "?id='+id;" + "}" + "}\n" + (htmlTags ? "</script>" : "");
        } else {
            result = (htmlTags ? "<script language='javascript'>" : "") + "function clickDetails(id)" + "{" + "document.location='"
                     + buildAppUrl("frequestdetail") + "?id='+id+'&backUrl='+escape('" + backUrl + "');" + "}\n" + "function clickExclusion(url)" + "{"
                     + "document.location='" + buildAppUrl("fhtml") + "?mode=exceptions&exclusionURL='+escape(url)+'&backUrl='+escape('" + backUrl + "');"
                     + "}\n" + (htmlTags ? "</script>" : "");
        }

        return result;
    }

    //---------------------------------------------------------------------------

    public static void writeRequestTable(FusionRequest[] trackers, String order, String sortBy, String backUrl,
                                         ConfigSettings config, AbstractPage p,
                                         boolean activeRequests, boolean writeWholeTable, SecurityContext ctx)
    {
        // An unknown or null sortBy finds no entry, and the array keeps the caller's order.
        SortColumn col = (SortColumn)sortColumns.get(sortBy);

        if (col != null) {
            Comparator comp = null;
            // The third SortColumn flag, checked through isNumeric, picks the numeric comparator
            // over the general one.
            try {
                if (col.isNumeric())
                    comp = new NumericMethodComparator(FusionRequest.class, col.getField());
                else
                    comp = new MethodComparator(FusionRequest.class, col.getField());
            } catch (IncomparableException e) {
                // If comparator construction fails, the error is logged and comp stays null.
                // Arrays.sort then uses the elements' natural ordering.
                FusionReactorFilter.log(e);
            }

            // Sorts the caller's array in place, so the caller sees the new order after this
            // returns.
            Arrays.sort(trackers, comp);
        }

        // writeWholeTable false lets a caller supply its own table element and write only the
        // header and rows into it.
        if (writeWholeTable)
            p.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");

        // Active and finished lists differ only in the first header's label and in the finished
        // list's added Ret.Code sort link. Every header gets the current sortBy and order so the
        // active column can be marked.
        if (activeRequests) {
            p.write("<tr class='tableHeader'><td></td><td nowrap>"
                    + buildSortHeaderLink("DATE", "Started", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap>"
                    + buildSortHeaderLink("CLIENT", "IP", sortBy, order, backUrl)
                    + "</td>"
                    + "<td nowrap>"
                    + buildSortHeaderLink("REQID", "ID", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap>"
                    + buildSortHeaderLink("URL", "URL", sortBy, order, backUrl)
                    + "/" 
                    + buildSortHeaderLink("QUERYSTR", "Parameters", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap align='right'>"
                    + buildSortHeaderLink("EXECTIME", "Time(ms)", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap align='right'>"
                    + buildSortHeaderLink("USEDMEM", "Memory(KB)", sortBy, order, backUrl)
                    + "</td>" 
                    + "</tr>");
        } else {
            p.write("<tr class='tableHeader'><td></td><td nowrap>"
                    + buildSortHeaderLink("DATE", "Finished", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap>"
                    + buildSortHeaderLink("STATUSCODE", "Ret.Code", sortBy, order, backUrl)
                    + "/" 
                    + buildSortHeaderLink("CLIENT", "IP", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap>"
                    + buildSortHeaderLink("REQID", "ID", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap>"
                    + buildSortHeaderLink("URL", "URL", sortBy, order, backUrl)
                    + "/" 
                    + buildSortHeaderLink("QUERYSTR", "Parameters", sortBy, order, backUrl)
                    + "</td>" 
                    + "<td nowrap align='right'>"
                    + buildSortHeaderLink("EXECTIME", "Time(ms)", sortBy, order, backUrl)
                    + "</td>"
                    + "<td nowrap align='right'>"
                    + buildSortHeaderLink("USEDMEM", "Memory(KB)", sortBy, order, backUrl)
                    + "</td>" 
                    + "</tr>");
        }

        // Collects one escaped summary per row for the page's rawTableInfo variable. "\\n" writes
        // a backslash and n into the script, which becomes a newline inside the JavaScript string.
        String rawInfo = "";

        // "DOWN" walks the sorted array from first to last. Any other value, null included, walks
        // it backwards, giving the reversed order without a second sort.
        if (order != null && order.equals("DOWN")) {
            for (int i = 0; i < trackers.length; i++) {
                writeRequestRow(config, p, i, trackers[i], true, ctx);
                rawInfo += escapeJsString(buildRequestSummary(config, p, i, trackers[i], true, ctx)) + "\\n";
            }
        } else {
            for (int i = trackers.length - 1; i >= 0; i--) {
                // The display index still counts up from 0, so striping starts at the top either
                // way. For example, with three requests, i=2 is row 0, i=1 is row 1 (striped) and
                // i=0 is row 2.
                writeRequestRow(config, p, trackers.length - 1 - i, trackers[i], true, ctx);
                rawInfo += escapeJsString(buildRequestSummary(config, p, trackers.length - 1 - i, trackers[i], true, ctx)) + "\\n";
            }
        }

        // The text sits in a single-quoted literal inside a script element, which is why each
        // summary first passes through escapeJsString.
        p.write("<script language='javascript'>rawTableInfo='" + rawInfo + "';</script>");

        if (writeWholeTable)
            p.write("</table>");
    }

    //---------------------------------------------------------------------------

    public static String buildSortHeaderLink(String sortBy, String displayName, String sortByNow, String sortTypeNow, String backUrl) {
        String result = "";

        // The column currently sorted is highlighted and its link flips the direction: UP links to
        // DOWN with a down arrow, and anything else links to UP with an up arrow.
        if ((sortByNow != null) && (sortByNow.equals(sortBy))) {
            if ((sortTypeNow.equals("UP"))) {
                // backUrl is expected to end ready for the sort token, since the token is appended
                // directly and "&order=" follows it.
                result = "<span class='hilight'><a href='" + backUrl + sortBy + "&order=DOWN'>" + displayName
                         + "</a></span><img src='" + buildServeUrl("sortDown.gif") + "'>";
            } else {
                result = "<span class='hilight'><a href='" + backUrl + sortBy + "&order=UP'>" + displayName + "</a></span><img src='"
                         + buildServeUrl("sortUp.gif") + "'>";
            }
        } else {
            // Columns not currently sorted link with their default direction from SortColumn.
            // sortBy must be a key present in sortColumns.
            SortColumn col = (SortColumn)sortColumns.get(sortBy);
            // For example, backUrl "page?sortBy=" and column CLIENT yield
            // "page?sortBy=CLIENT&order=" plus UP or DOWN.
            result = "<a href='" + backUrl + sortBy + "&order=" + (col.isAscendingDefault() ? "UP" : "DOWN") + "'>" + displayName + "</a>";
        }

        return result;
    }

    //---------------------------------------------------------------------------

    public static String escapeJsString(String s) {
        // Escapes text for a single- or double-quoted JavaScript literal written into a script
        // element. The input must be non-null.
        StringBuffer sb = new StringBuffer();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                // A newline becomes a backslash followed by the newline, which JavaScript reads as
                // a line continuation inside the literal, so the newline itself does not appear in
                // the value.
                sb.append("\\\n");
                break;
            case '\'':
                sb.append("\\\'");
                break;
            case '\"':
                sb.append("\\\"");
                break;
            case '<':
                sb.append("\\u003c");
                break;
            case '>':
                sb.append("\\u003e");
                break;
            case '/':
                sb.append("\\/");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /** Encodes a value for a double-quoted JavaScript string inside a javascript: href attribute. */
    private static String escapeJsHrefString(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters, digits and common URL punctuation pass through unchanged, so a typical path
            // and query stays readable in the generated link.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/:.-_~?=,;+@!*()".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public static String toDisplayString(Object obj) {
        // A null value is rendered as italic HTML text so it is visible in a page, and any other
        // value uses its toString.
        if (obj == null)
            return "<i>null</i>";
        else
            return obj.toString();
    }

    public static String trademarkText = "FusionReactor is a trademark of Example Software Inc.";
    public static String copyrightText = "FusionReactor, Copyright (c) 2005-2009 Example Software Inc. All rights reserved.";
    public static String copyrightHtml = "FusionReactor, Copyright &copy; 2005-2009 Example Software Inc. All rights reserved.";
}
