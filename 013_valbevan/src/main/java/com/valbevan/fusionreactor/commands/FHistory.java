/*
 * Renders the request history page for observers and above. The finished-request queue passed as
 * objects[0] may be cleared first. It is then filtered by the returnCode status parameter and
 * handed to Layout.htmlRequestTable along with the order and field parameters. A returnCode that
 * parses to an int turns on filtering and points the back link at the metrics count page;
 * otherwise the whole history is shown, with the history page as home. The Clear History form
 * posts back to this command with clear=rqlist, which triggers the clearing branch on that next
 * call.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.RequestQueue;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.util.ArrayList;

public class FHistory extends AbstractCommand {
    /**
     * Cached FusionReactor Class object, looked up on the first clear and used as the lock for
     * clearing.
     */
    static Class fusionReactorClass;

    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        assertRoleAtLeast(Role.Observer, "Request History");

        RequestQueue finishedRequests = (RequestQueue)objects[0];

        String returnCode = (String)parameters.get("returnCode");
        // The output buffer is sized at about 250 characters per request plus 1024; for 40
        // requests that is 40 * 250 + 1024 = 11024.
        this.setBufferSize(finishedRequests.size() * 250 + 1024);
        // Clearing needs clear=rqlist and must not be a contentOnly refresh; a request with
        // refreshMode=contentOnly never clears, even when clear=rqlist is present.
        if((parameters.get("clear") != null) &&
                (!((parameters.get("refreshMode") != null) && parameters.get("refreshMode").equals("contentOnly"))) &&
                (((String)parameters.get("clear")).equals("rqlist"))) {
            Class c;
            if(fusionReactorClass == null)
                c = fusionReactorClass = classForName("com.valbevan.fusionreactor.core.FusionReactor");
            else
                c = fusionReactorClass;

            // Clearing locks on the FusionReactor Class object, so it only excludes code that
            // synchronizes on that same object.
            synchronized(c) {
                finishedRequests.clear();
            }
        }
        // -999 means no filter. A missing or unparsable returnCode keeps that value, so "abc"
        // shows the full history, and a real status of -999 cannot be filtered on.
        int returnCodeNumber = -999;

        if(returnCode != null) {
            try {
                returnCodeNumber = Integer.parseInt(returnCode);
            } catch(NumberFormatException e) {
                returnCodeNumber = -999;
            }
        }

        PageLayoutEngine layout = new PageLayoutEngine();

        if(returnCodeNumber != -999) {
            layout.setHeaderText("Requests &nbsp;|&nbsp; Requests Returning " + returnCode);
            layout.setBackUrl(Layout.frLink("fmetrics", "?mode=count"));
        } else {
            layout.setHeaderText("Requests &nbsp;|&nbsp; Request History");
            layout.setHomePageUrl(this, Layout.frLink("fhistory"));
        }
        layout.includeClipboardCopyFunction();
        layout.showAjaxRefresh(parameters);

        write(layout.startLayout());

        if(returnCodeNumber != -999)
            write("<div align='center' class='requestHistoryNote'>Note: You will only see requests of this type that are still in the current request history.</div><br>");

        String link = Layout.frLink("fhistory", "?clear=rqlist");

        write("<div align='right'><form method='post' action='" + link + "'>");

        write("<input type='submit' value='Clear History' onclick='return confirm(\"Are you sure you want to clear the request history?\");'>");
        write("</form></div>");

        if(returnCodeNumber == -999)
            write(Layout.requestTableJavascript(false, Layout.frLink("fhistory"), true));
        else
            write(Layout.requestTableJavascript(false, Layout.frLink("fmetrics", "?mode=count"), true));

        ArrayList array = new ArrayList();
        boolean somethingDisplayed = false;
        FusionRequest fr;

        for(int i = 0; i < finishedRequests.size(); i++) {
            fr = finishedRequests.get(i);

            // With no filter every request is kept; otherwise only exact status matches, such as
            // 404, are added.
            if((returnCodeNumber == -999) || (returnCodeNumber == fr.getStatusCode())) {
                somethingDisplayed = true;
                array.add(fr);
            }
        }

        // The sort link keeps the raw returnCode whenever the parameter is present, even if it did
        // not parse, and ends with field= for the column name to follow; with returnCode=404 the
        // query is ?returnCode=404&field=.
        String orderUrl =
                Layout.frLink("fhistory", "?" + (parameters.get("returnCode") != null ? "returnCode=" + returnCode + "&" : "") + "field=");

        Layout.htmlRequestTable((FusionRequest[])array.toArray(new FusionRequest[0]),
                (String) parameters.get("order"),
                (String) parameters.get("field"),
                orderUrl,
                configuration,
                this,
                false,
                true, getUser());

        // somethingDisplayed is true only if at least one request passed the filter; the table has
        // already been written before this message.
        if(!somethingDisplayed) {
            if(returnCodeNumber != -999)
                write("<br>There are no requests of this type left in the request history.<br>");
            else
                write("<br>There are no requests in the request history.<br>");
        }

        // A positive reactor.watchlist.count, which defaults to 0, adds a note linking to the
        // Restrictions page.
        int numberOfrestrictions = getConfiguration().getIntValue("reactor.watchlist.count", 0);

        if(numberOfrestrictions > 0)
            write("<br>Note: Some requests may have been ignored. Go to the <a href='" + Layout.frHtml("globalExceptions") + "'>Restrictions</a> page to change your settings.");

        write("<br>" + layout.endLayout());
    }

    /**
     * Version of Class.forName that converts ClassNotFoundException into something
     * else that we can re-throw without declaring.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
